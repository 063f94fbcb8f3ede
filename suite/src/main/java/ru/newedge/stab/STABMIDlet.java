package ru.newedge.stab;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the vehicle shooter: creates the GameCanvas once and shows it.
 */
public class STABMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)  canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)  canvas.stop();
    }

    /**
     * Debug log.
     */
    public static void log(String s)
    {
        System.out.println(s);
    }
}
