package control;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It starts GameControl and is also the loader that
 * GameControl.startLoading runs on a thread of its own.
 */
public class GameMidlet extends MIDlet implements Runnable
{
	private boolean started;

	protected void startApp()
	{
		if (!started)
		{
			started = true;
			GameControl.midlet = this;
			GameControl.display = Display.getDisplay(this);
			GameCanvas canvas = GameControl.init();

			// the start-up loads, then the one-time init event
			GameControl.releaseResources();
			GameControl.loadResources();
			GameControl.checkDemo();
			GameControl.handleMenuEvent(-2000000004, 0, null);
			GameControl.handleLevelEvent(-2000000004, 0, null);
			GameControl.handleGameEvent(-2000000004, 0, null);

			GameControl.display.setCurrent(canvas);
		}
		GameControl.resumeGame();
	}

	protected void pauseApp()
	{
		GameControl.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameControl.pauseGame();
	}

	public void run()
	{
		switch (GameControl.loadingType)
		{
			case 3:
				GameControl.updateLevel();
				GameControl.introShown = false;
				break;
			case 2:
				GameControl.enterMenu(false);
				break;
		}
	}
}
