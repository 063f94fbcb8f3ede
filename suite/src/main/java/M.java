/*
 * MIDlet entry point that stores itself in a static field, shows the canvas on start, and in run
 * performs a loading sequence whose steps stop at the first exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet implements Runnable {

	public static M instance;

	public M() {
		instance = this;
		new a();
	}
	public final void startApp() {
		Display.getDisplay(this).setCurrent(a.canvas);
	}
	public final void pauseApp() {
		notifyPaused();
	}
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	public void run() {
		try {
			// Exactly one of two values goes to av: 96 when store "SG" exists, otherwise 97.
			if (a.hasStore("SG")) {
				a.savedGame=true;
				a.av=96;
			}else{
				a.av=97;
			}
			a.loadStrings();
			a.startSoundPlayer();
			a.loadSounds();
			a.buildMenu();
			a.showMenu();
			System.out.println("Game loaded " + a.loadedSteps);
		}catch (Exception e) {
			System.out.println("LOADING ERROR!!!");
		}
	}
}
