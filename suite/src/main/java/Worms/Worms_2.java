package Worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game canvas once, shows it and starts its loop. A later startApp after a
 * pause resumes the game.
 */
public class Worms_2 extends MIDlet {

	private GameCanvas c;

	protected void startApp() {
		if (c == null) {
			c = new GameCanvas(this);
			c.init();
			c.canDraw = true;
			Display.getDisplay(this).setCurrent(c);
			c.startThread();
		} else {
			Display.getDisplay(this).setCurrent(c);
			c.resumeGame();
		}
	}

	protected void pauseApp() {
		if (c != null) {
			c.pauseGame();
		}
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
