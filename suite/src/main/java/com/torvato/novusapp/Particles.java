/*
 * Keeps a fixed pool of 48 particles in parallel arrays, where a slot is free while its life is
 * zero or less. Spawn fills the first free slot, update moves and ages the live ones, and draw
 * paints them as grey circles shifted by the camera.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/** Short-lived puffs in world pixels, with 16.16 speeds; a step of 512 is one tick. */
final class Particles
{
	static final int MAX = 48;
	int[] x = new int[MAX], y = new int[MAX], vx = new int[MAX], vy = new int[MAX], life = new int[MAX];

	void reset()
	{
		for (int i = 0; i < MAX; i++)
			life[i] = 0;
	}

	void spawn(int kind, int px, int py, int pvx, int pvy, int plife, int flags)
	{
		for (int i = 0; i < MAX; i++)
		{
			// When all 48 slots are live, the new particle is dropped.
			if (life[i] <= 0)
			{
				x[i] = px << 16;
				y[i] = py << 16;
				vx[i] = pvx;
				vy[i] = pvy;
				life[i] = plife;
				return;
			}
		}
	}

	void update(int step)
	{
		for (int i = 0; i < MAX; i++)
		{
			if (life[i] > 0)
			{
				// A vx of 65536 gives (65536>>9)*512 = 65536, so the particle moves one pixel per
				// tick.
				x[i] += (vx[i] >> 9) * step;
				y[i] += (vy[i] >> 9) * step;
				life[i]--;
			}
		}
	}

	void draw(Graphics g, SpriteRenderer r, int step, int layer)
	{
		g.setColor(0xA0A0A0);
		for (int i = 0; i < MAX; i++)
		{
			if (life[i] > 0)
			{
				// The circle shrinks as life runs out: life 20 gives size 7, drawn 3 pixels up and
				// left of the point.
				int size = (life[i] >> 2) + 2;
				g.fillArc((x[i] >> 16) - r.camX - (size >> 1), (y[i] >> 16) - r.camY - (size >> 1), size, size, 0, 360);
			}
		}
	}
}
