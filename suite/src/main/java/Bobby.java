import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet
{
    public static Display display;
    // The screen size (taken from the game canvas), 1 once a game has been left for the menu, and the menu.
    public static int screenWidth;
    public static int screenHeight;
    public static int gameInProgress;
    public static MenuController menu;
    private GameCanvas gameCanvas;
    private Thread thread = null;

    public Bobby(){
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        menu = new MenuController(this, gameCanvas);
    }
    
    public final void startApp(){
        display.setCurrent(gameCanvas);
        // startApp can run again after a pause; this check keeps only one game thread.
        if(thread == null){
            thread = new Thread(gameCanvas);
            thread.start();
        }
    }   

    public final void pauseApp(){
    }

    public final void destroyApp(boolean unconditional){
        // Only sets the flag; the thread is not joined here.
        gameCanvas.stopped = true;
    }
}
