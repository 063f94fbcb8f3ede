package FenbeVan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FenbeVan_2 extends MIDlet implements Runnable{
	Command exitCommand = new Command("Exit", Command.EXIT, 1);
	FenbeVanCanvas canvas;
	Thread thread;
	public static boolean running = false;
	
	protected final void startApp() {
		// A resume after pauseApp keeps the canvas and its running loop.
		if (canvas != null) {
			return;
		}
		canvas = new FenbeVanCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		thread = new Thread(this);
		// This is set before the thread starts so the loop's first check sees true and does not
		// exit at once.
		running = true;
		thread.start();
	}

	public final void run() {
		// game loop: keeps stepping the canvas until running is cleared
		while(running){
			canvas.frameTick();
		} 
		// This is reached only once running is cleared, and tells the platform the MIDlet has
		// finished, unless the platform already destroyed it.
		if (thread != null) {
			notifyDestroyed();
		}
	}
	
	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		thread = null;
		running = false;
		canvas.releaseImages();
	}

}
