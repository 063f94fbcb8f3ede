package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lander's destructible landscape: a 1024x512 world kept as the ground's height per column,
 * with craters, flying clods, a flash, water at the bottom and a backdrop. It is also the terrain
 * the lander's path is tested against. The camera is Game.sprites'.
 */
final class Landscape
{
	static final int WIDTH = 1024, HEIGHT = 512, WATER = 496;
	static final int DEBRIS = 16;

	int landscapeType;
	Image backdrop;
	int foregroundY;
	int hitX, hitY;

	short[] surface = new short[WIDTH];
	boolean ready;
	int wind;
	int[] debrisX = new int[DEBRIS], debrisY = new int[DEBRIS], debrisVX = new int[DEBRIS], debrisVY = new int[DEBRIS];
	int[] debrisLife = new int[DEBRIS];
	int flashX, flashY, flashTimer;
	int waveTimer, waterTop = WATER;

	void resetObjects()
	{
		for (int i = 0; i < DEBRIS; i++)
			debrisLife[i] = 0;
		flashTimer = 0;
	}

	/** Marks the landscape as not built; load builds it. */
	void prepare(int landscape)
	{
		ready = false;
	}

	/** Rolling hills, with flat ground under the landing pad (world x 225..288). */
	void load()
	{
		int h = 300, slope = 0;
		for (int x = 0; x < WIDTH; x++)
		{
			slope += Game.random(2) - 1;
			if (slope < -2 || slope > 2)
				slope = 0;
			h += slope;
			if (h < 200 || h > 440)
				h = h < 200 ? 200 : 440;
			surface[x] = (short) (x >= 200 && x < 400 ? 182 : h);
		}
		ready = true;
	}

	boolean isReady()
	{
		return ready;
	}

	boolean solid(int x, int y)
	{
		return x >= 0 && x < WIDTH && y >= surface[x];
	}

	/** Walks the segment; the first solid point goes to hitX, hitY. */
	boolean intersects(int x0, int y0, int x1, int y1)
	{
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		for (int i = 0; i <= steps; i++)
		{
			int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
			int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
			if (solid(x, y))
			{
				hitX = x;
				hitY = y;
				return true;
			}
		}
		return false;
	}

	/** Digs a crater of the radius, throws clods and flashes. */
	void explode(int x, int y, int radius)
	{
		for (int dx = -radius; dx <= radius; dx++)
		{
			int column = x + dx;
			if (column < 0 || column >= WIDTH)
				continue;
			int depth = 0;
			while ((depth + 1) * (depth + 1) <= radius * radius - dx * dx)
				depth++;
			int bottom = Math.min(y + depth, HEIGHT - 1);
			if (surface[column] < bottom)
				surface[column] = (short) bottom;
		}
		for (int i = 0; i < DEBRIS; i++)
		{
			debrisX[i] = x;
			debrisY[i] = y;
			debrisVX[i] = Game.random(12) - 6;
			debrisVY[i] = -Game.random(10) - 2;
			debrisLife[i] = 40;
		}
		flashX = x;
		flashY = y;
		flashTimer = 6;
	}

	void updateDebris()
	{
		for (int i = 0; i < DEBRIS; i++)
		{
			if (debrisLife[i] > 0)
			{
				debrisX[i] += debrisVX[i] + wind / 32;
				debrisY[i] += debrisVY[i]++;
				debrisLife[i]--;
				if (solid(debrisX[i], debrisY[i]))
					debrisLife[i] = 0;
			}
		}
	}

	void updateEffects()
	{
		if (flashTimer > 0)
			flashTimer--;
		waveTimer++;
	}

	void setWind(int wind)
	{
		this.wind = wind;
	}

	void drawSky(Graphics g)
	{
		g.setColor(0x6080C0);
		g.fillRect(World.viewOffset, 0, World.viewWidth, World.viewHeight);
	}

	/** The backdrop scrolls at a quarter of the camera's speed. */
	void drawBackdrop(Graphics g)
	{
		if (backdrop == null)
			return;
		int w = backdrop.getWidth();
		int y = 256 - backdrop.getHeight() - (Game.sprites.camY >> 2);
		for (int x = -((Game.sprites.camX >> 2) % w); x < World.viewWidth; x += w)
			g.drawImage(backdrop, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawTerrain(Graphics g)
	{
		int camX = Game.sprites.camX, camY = Game.sprites.camY;
		for (int x = 0; x < World.viewWidth; x++)
		{
			int column = camX + x;
			if (column < 0 || column >= WIDTH)
				continue;
			int top = surface[column] - camY;
			g.setColor(0x806040);
			g.fillRect(x, top, 1, HEIGHT - camY - top);
			g.setColor(0x40A040);
			g.fillRect(x, top, 1, 3);
		}
	}

	void prepareForeground()
	{
		waterTop = WATER + ((waveTimer >> 2) & 1);
	}

	void drawWater(Graphics g)
	{
		g.setColor(0x2040C0);
		g.fillRect(0, waterTop - foregroundY, World.viewWidth, World.viewHeight);
	}

	void drawOverlay(Graphics g)
	{
		int camX = Game.sprites.camX, camY = Game.sprites.camY;
		g.setColor(0x604020);
		for (int i = 0; i < DEBRIS; i++)
		{
			if (debrisLife[i] > 0)
				g.fillRect(debrisX[i] - camX, debrisY[i] - camY, 3, 3);
		}
		if (flashTimer > 0)
		{
			g.setColor(0xFFFFA0);
			g.fillArc(flashX - camX - flashTimer * 4, flashY - camY - flashTimer * 4, flashTimer * 8, flashTimer * 8, 0, 360);
		}
	}

	void drawIcon(Graphics g, int x, int y, int frame, int row, int flip)
	{
		Game.pauseIcon.draw(g, x, y, frame, row, flip);
	}
}
