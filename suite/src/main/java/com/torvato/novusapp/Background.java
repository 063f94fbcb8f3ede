package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/** The shooter's backdrop: one dark colour, picked at random per wave. */
final class Background
{
	static final int[] COLORS = { 0x000020, 0x200010, 0x002010, 0x101010 };
	int color = COLORS[0];

	void randomize()
	{
		color = COLORS[Game.random(COLORS.length - 1)];
	}

	void draw(Graphics g, int y)
	{
		g.setColor(color);
		g.fillRect(Effects.left, y, Effects.width, Effects.height);
	}
}
