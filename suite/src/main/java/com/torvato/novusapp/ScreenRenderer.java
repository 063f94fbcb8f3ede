package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/** Draws one text entry, word-wrapped, inside a message area (the logo and store screens). */
public final class ScreenRenderer
{
	static int areaX, areaY, areaWidth, areaHeight;
	static int messageId, scroll;

	static void setMessageArea(int x, int y, int width, int height)
	{
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
	}

	static void setMessage(int textId, int scrollOffset)
	{
		messageId = textId;
		scroll = scrollOffset;
	}

	static void drawMessage(Graphics g)
	{
		Game.font.drawWrapped(g, messageId, areaX, areaY, areaWidth, areaHeight, TextRenderer.lineHeight, 3, 0, scroll);
	}

	/** The message centred, blinking on the logo screen's frame counter. */
	static void drawPrompt(Graphics g)
	{
		if ((SplashScreen.frameCounter & 16) == 0)
			Game.font.drawWrappedCentered(g, messageId, areaX, areaY, areaWidth, areaHeight, TextRenderer.lineHeight, 4, 0, scroll);
	}
}
