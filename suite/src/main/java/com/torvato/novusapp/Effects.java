package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/** The shooter's view rectangle, background setting and light effects (drawn on the canvas). */
public final class Effects
{
	static boolean fixedBackground;
	static int left, width = 176, height = 220;

	static void addGlow(int x, int y)
	{
		Graphics g = Game.canvasGraphics;
		g.setColor(0xFFFF80);
		g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
	}

	static void addFlash(int x, int y, int r)
	{
		Graphics g = Game.canvasGraphics;
		g.setColor(0xFFFFFF);
		g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
	}
}
