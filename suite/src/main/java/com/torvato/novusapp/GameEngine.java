package com.torvato.novusapp;

/**
 * The loop flag, the text shadow colour, the key edges and the soft keys as the logo screen and
 * the text engine name them. The edges and soft keys are Game's.
 */
public final class GameEngine
{
	static boolean running = true;
	/** TextRenderer colour index of text shadows: 0 is black. */
	static int shadowColor = 0;
	static Menu softKeys;

	static boolean backRequested()
	{
		return Game.menuKeyPressed();
	}

	static boolean selectRequested()
	{
		return Game.selectKeyPressed();
	}
}
