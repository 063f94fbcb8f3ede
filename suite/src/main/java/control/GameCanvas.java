/*
 * A full-screen Canvas that hands its thread body and its painting to GameControl. It turns key
 * codes into single bits and forwards show, hide and size changes. A static idle counter is
 * cleared by every key press, and once it passes GameControl.idleThreshold it pauses the game.
 */
package control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: its thread, paint and keys go to GameControl.
 * Keys become GameControl's key bits.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Each key is one bit, so several held keys can be kept in one int; Ui's select tests FIRE as
	 * the literal 16.
	 */
	public static final int UP = 0x1, DOWN = 0x2, FIRE = 16, RIGHT = 0x20, LEFT = 0x40,
		OTHER = 0x80, STAR = 0x200, POUND = 0x400, ZERO = 0x100000;

	public static boolean swapSoftKeys;

	private static long idleTime;

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public static void setSoftKeysSwapped(boolean swapped)
	{
		swapSoftKeys = swapped;
	}

	// pauses the game when no key came for longer than the threshold
	public static void checkIdle(long ms)
	{
		idleTime += ms;
		if (idleTime > GameControl.idleThreshold)
		{
			// The counter restarts, so pauseGame fires once per idle period rather than on every
			// later call.
			idleTime = 0;
			GameControl.pauseGame();
		}
	}

	public static void openUrl(MIDlet midlet, String url)
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception e)
		{
		}
	}

	public void run()
	{
		GameControl.run();
	}

	protected void paint(Graphics g)
	{
		GameControl.paint(g);
	}

	private static int keyBit(int keyCode)
	{
		// Codes -1 to -5 and number keys 2, 8, 4, 6 and 5 map to the same bits, so both keypads
		// steer alike; every unlisted code becomes OTHER.
		switch (keyCode)
		{
			case -1: case KEY_NUM2: return UP;
			case -2: case KEY_NUM8: return DOWN;
			case -3: case KEY_NUM4: return LEFT;
			case -4: case KEY_NUM6: return RIGHT;
			case -5: case KEY_NUM5: return FIRE;
			case KEY_STAR: return STAR;
			case KEY_POUND: return POUND;
			case KEY_NUM0: return ZERO;
			default: return OTHER;
		}
	}

	protected void keyPressed(int keyCode)
	{
		idleTime = 0;
		// Soft keys go to GameControl first; only a key it does not take is turned into a bit and
		// given to both pressKey and addKey.
		if (!GameControl.handleSoftKey(keyCode))
		{
			int bit = keyBit(keyCode);
			GameControl.pressKey(bit);
			GameControl.addKey(bit);
		}
	}

	protected void keyReleased(int keyCode)
	{
		// Releases skip handleSoftKey, so every release is reported as a bit.
		GameControl.releaseKey(keyBit(keyCode));
	}

	protected void sizeChanged(int w, int h)
	{
		GameControl.setSize(w, h);
	}

	protected void hideNotify()
	{
		GameControl.pauseGame();
	}

	protected void showNotify()
	{
		GameControl.resumeGame();
	}
}
