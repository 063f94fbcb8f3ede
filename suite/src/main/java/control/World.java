/*
 * Runs one level as a flat side-scroller. build creates the player actor, and entityEvent or
 * resetActors places it along with up to three hazards from a level table. update moves and tests
 * the player each frame, postUpdate marks the first visible actor per layer, and paintLayer draws
 * the scenery. Positions are kept in world units and turned into screen pixels relative to the
 * camera and the view centre. All state is static, so levels must be set and build called before
 * resetActors.
 */
package control;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the game's missing level engine, the levels in their plainest
 * form: flat ground, the player (layer 0), hazards (layer 2) and a finish line, from
 * the level table's ints, in pixels:
 * pair 0 = player start x, ground y; pair 1 = finish x; pairs 2-4 = hazard x, width
 * (width 0 = none). World units are pixels << 6.
 * Reaching the finish ends the level (GameControl.subState 5); touching a hazard on
 * the ground costs the life (GameControl screen 7, retry or quit).
 */
public final class World
{
	public static int viewX, viewY, viewWidth, viewHeight, centerX, centerY;
	public static int cameraX, cameraY, dirtyFlags;
	/**
	 * Level tables indexed by level number; resetActors reads entries 15 to 24 of each.
	 */
	public static int[][] levels;
	public static int[] triggers, spawns;
	public static final int[] actorCounts = new int[8], firstVisible = new int[8];
	/**
	 * actors[layer][i][0] is that actor's int[SIZE] state array.
	 */
	public static Object[][][] actors;
	public static boolean ready, loaded;
	public static int levelState;

	private static final int SHIFT = 6, SPEED = 5, JUMP = -205, SIZE = 48;
	private static int targetX, targetY, groundY;
	static int startX, endX;

	public static int scale(int px)
	{
		return px << SHIFT;
	}

	static int screenX(int x)
	{
		// Subtraction binds before >>, so a point 640 units right of the camera lands 10 px right
		// of the view centre.
		return viewX + centerX + (x - cameraX >> SHIFT);
	}

	static int screenY(int y)
	{
		return viewY + centerY + (y - cameraY >> SHIFT);
	}

	public static void build()
	{
		actors = new Object[8][][];
		for (int layer = 0; layer < 8; layer++)
		{
			actors[layer] = new Object[0][];
		}
		// Layer 0 holds one player, and its state array is reused across resets.
		actors[0] = new Object[][]{{new int[SIZE]}};
		actorCounts[0] = 1;
		loaded = true;
	}

	public static void tileEvent(int eventId, int level)
	{
	}

	public static void systemEvent(int eventId, int level)
	{
		if (eventId == -2000000008)
		{
			ready = false;
		}
	}

	public static void entityEvent(int eventId, int level)
	{
		if (eventId == -2000000006)
		{
			levelState = level;
			resetActors(levelState, true);
		}
	}

	public static void resetActors(int level, boolean isNew)
	{
		int[] l = levels[level];
		int[] p = (int[]) actors[0][0][0];
		for (int i = 0; i < SIZE; i++)
		{
			p[i] = 0;
		}
		// In the player state, [1] is the collision width in px, [5] and [6] are x and y in units,
		// [16] is the previous x, bit 4 of [7] marks facing left and [8] is vertical velocity.
		p[1] = 12;
		p[2] = 16;
		p[5] = p[16] = startX = scale(l[15]);
		p[6] = groundY = scale(l[16]);
		endX = scale(l[17]);

		int count = 0;
		Object[][] hazards = new Object[3][];
		// Pair n sits at l[15 + 2n] for x and l[16 + 2n] for width, so n = 2 reads l[19] and
		// l[20]. Hazards of width 0 are skipped and the rest are packed from index 0.
		for (int n = 2; n < 5; n++)
		{
			if (l[16 + 2 * n] > 0)
			{
				int[] h = new int[SIZE];
				h[0] = 1;
				h[1] = l[16 + 2 * n];
				h[2] = 8;
				h[5] = scale(l[15 + 2 * n]);
				h[6] = groundY;
				hazards[count++] = new Object[]{h};
			}
		}
		actors[2] = hazards;
		actorCounts[2] = count;
	}

	public static void resetTiles(int level, boolean isNew)
	{
	}

	public static void update(int dt, int edgeKeys, int heldKeys)
	{
		int[] p = (int[]) actors[0][0][0];
		p[16] = p[5];
		if ((heldKeys & GameCanvas.LEFT) != 0)
		{
			// With dt 4 a step is 20 units, about 0.3 px.
			p[5] -= dt * SPEED;
			p[7] |= 4;
		}
		else if ((heldKeys & GameCanvas.RIGHT) != 0)
		{
			p[5] += dt * SPEED;
			p[7] &= ~4;
		}
		// A jump starts only on a new key press and only while standing exactly on the ground.
		if ((edgeKeys & (GameCanvas.UP | GameCanvas.FIRE)) != 0 && p[6] == groundY)
		{
			p[8] = JUMP;
		}
		if (p[6] < groundY || p[8] < 0)
		{
			// With dt 16, the first frame of a jump gives v = -205 + 8 = -197, and y then changes
			// by (-197 * 16) >> 4 = -197 units. Landing clamps y to the ground and stops the fall.
			p[8] += dt >> 1;
			p[6] += p[8] * dt >> 4;
			if (p[6] >= groundY)
			{
				p[6] = groundY;
				p[8] = 0;
			}
		}

		// The finish is checked before hazards, so reaching it while over a hazard still completes
		// the level.
		if (p[5] >= endX)
		{
			Hud.progress++;
			GameControl.subState = 5;
			return;
		}
		for (int i = 0; i < actorCounts[2] && p[6] == groundY; i++)
		{
			int[] h = (int[]) actors[2][i][0];
			// Hazards are tested only while the player is on the ground. Spans overlap in units: a
			// hazard at 100 px with width 10 covers 6400..7040, and a player at x 6000 reaches
			// 6768, so it hits.
			if (p[5] + scale(p[1]) > h[5] && p[5] < h[5] + scale(h[1]))
			{
				GameControl.switchScreen(7);
				return;
			}
		}
	}

	public static void postUpdate()
	{
		// The limit lies 64 px beyond the left edge of the view. The scan stops at the first actor
		// at or right of it, so later actors further left still count as visible.
		int left = cameraX - scale(centerX + 64);
		for (int layer = 0; layer < 8; layer++)
		{
			int index = 0;
			while (index < actorCounts[layer] && ((int[]) actors[layer][index][0])[5] < left)
			{
				index++;
			}
			firstVisible[layer] = index;
		}
	}

	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	public static void setCameraTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}

	public static void moveCamera(int maxDelta)
	{
		// Each axis moves at most maxDelta per call: a target 300 away with maxDelta 100 moves the
		// camera 100.
		cameraX += Math.max(-maxDelta, Math.min(maxDelta, targetX - cameraX));
		cameraY += Math.max(-maxDelta, Math.min(maxDelta, targetY - cameraY));
	}

	public static void cheat(int n)
	{
		// Ignores n and, unlike reaching the finish line, leaves Hud.progress unchanged.
		GameControl.subState = 5;
	}

	// layer 1: sky and ground; layer 4: the finish line
	public static void paintLayer(Graphics g, int layer)
	{
		int ground = screenY(groundY);
		if (layer == 1)
		{
			g.setColor(0x6090c0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			g.setColor(0x806040);
			// The ground band runs from the ground's screen y down for a full view height.
			g.fillRect(viewX, ground, viewWidth, viewHeight);
		}
		else if (layer == 4)
		{
			g.setColor(0x30c030);
			// A post 4 px wide and 40 px tall standing on the ground line.
			g.fillRect(screenX(endX), ground - 40, 4, 40);
		}
	}
}
