package com.torvato.novusapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loop; the loop ends the MIDlet once
 * GameEngine.running goes false.
 */
public class NovusMidlet extends MIDlet
{
	static NovusMidlet instance;
	Game game;
	/** Set when the emulator ends the MIDlet; then the loop does not notify again. */
	boolean destroyed;

	public NovusMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (game == null)
		{
			GameEngine.running = true;
			game = new Game();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp()
	{
		Game.interrupted = true;
		Game.pauseRequested = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		destroyed = true;
		GameEngine.running = false;
	}
}
