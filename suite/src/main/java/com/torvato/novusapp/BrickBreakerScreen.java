/*
 * Runs a single-screen shooter. A 6-by-5 grid of cells sweeps from side to side, steps down at
 * each edge and drops bombs, while the player's paddle moves along the bottom and fires upward.
 * startGame resets the run and calls resetGrid, which starts a wave. Each tick then reveals cells
 * one by one, moves one grid cell, advances shots, tests hits and reads input, and drawScene
 * renders that state with the HUD, explosions and the blinking pause icon. The loop indices row,
 * col and slot are shared fields, so a method that loops on one must not be called from inside
 * another loop over the same field.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BrickBreakerScreen extends BaseScreen
{
	int dropCol, dropRow;
	static int cellX, cellY;
	/**
	 * Indexed [col][row]. Per cell, entries 0 and 1 are x and y, 2 is the sprite frame and 3 the
	 * state (0 empty, 1 moving left, 2 moving right, 3 and 4 drawn with the alternate sprites, 5
	 * flying off after a hit). Entry 4 is horizontal drift and 5 is upward speed while flying off.
	 */
	int[][][] cells = new int[6][5][8];
	static int slideStep = 4;
	int row, col, slot;
	/**
	 * Each slot holds vertical speed, x and y, and speed 0 means the slot is free. Bombs move down
	 * at 4 per tick; bullets in the twin array move up at 8.
	 */
	int[][] bombs = new int[10][4];
	int[][] bullets = new int[10][4];
	int paddleX, paddleY;
	int animFrame;
	static int gridOriginX = 32, gridOriginY = 24;
	static int rowSpacing = 30, colSpacing = 22;
	/**
	 * reloadTime is the bomb interval in ticks, and each wave takes 2 off it while it is above 2.
	 */
	int wave = 0, reloadTime = 34, score = 0, lives = 3;

	boolean introDone = true, gameOver = false;
	boolean resumed, anyCellActive, hitThisFrame, deathAnim, roundRunning = true;
	/**
	 * fireDelay and reloadTimer count down each tick; a new bullet or bomb is allowed only once
	 * they are negative.
	 */
	int fireDelay = -1, reloadTimer = -1, gameOverTimer;
	int activeCol = 0, activeRow = 0, colShift, groupCount, paddleSkin = 0,
			cellSkin = 3, flashTimer = 0, nextCol = 0, nextRow = 0, introDelay = 30,
			deathX, deathY, deathVelX, deathDriftX, deathFrame = 0;

	/**
	 * resetGrid runs last, so the first wave starts with wave at 1 and reloadTime at 28. Setting
	 * iconFlashDelay to 192 gives 160 steady frames of the pause icon before it starts blinking.
	 */
	public final void startGame(boolean resume)
	{
		resumed = resume;
		wave = 0;
		reloadTime = 30;
		score = 0;
		paddleX = 88;
		paddleY = 214;
		lives = 3;
		deathAnim = false;
		introDone = true;
		introDelay = 30;
		gameOver = false;
		roundRunning = true;

		Game.particles.reset();
		resetGrid();
        
		iconFlashDelay = 192;
	}

	// ----------------------------------------------------------------
	public final void resetGrid()
	{
		if (!Effects.fixedBackground)
		{
			Game.background.randomize();
		}


		wave++;
		flashTimer = 24;
		// In resumed mode, reaching a fourth wave ends the game.
		if (resumed && wave > 3)
		{
			gameOver = true;
			gameOverTimer = 0;
		}
		// For example, 28 becomes 26, and so on down to 2, where it stays.
		if (reloadTime > 2)
		{
			reloadTime -= 2;
		}
		clearExplosions();
		for (row = 0; row < 5; row++)
		{
			for (col = 0; col < 6; col++)
			{
				// State 0 hides every cell until advanceCursor reveals it.
				cells[col][row][3] = 0;
				// Home position: col 5, row 4 lands at x = 32 + 110 = 142 and y = 24 + 120 = 144.
				cellX = gridOriginX + (col * colSpacing);
				cellY = gridOriginY + (row * rowSpacing);
				cells[col][row][0] = cellX;
				cells[col][row][1] = cellY;
				cells[col][row][2] = 0;
			}
		}
		clearShots();
		Game.particles.reset();
	}

	// ----------------------------------------------------------------
	public final void advanceCursor()
	{
		// Waits introDelay ticks, then reveals one cell per tick across each row from left to
		// right. After the 30th cell the round starts and tick stops calling this.
		if (introDelay > 0)
		{
			introDelay--;
			nextCol = 0;
			nextRow = 0;
			return;
		}
		try
		{
			cells[nextCol][nextRow][3] = 1;
			if (++nextCol >= 6)
			{
				nextCol = 0;
				if (++nextRow >= 5)
				{
					roundRunning = false;
					introDone = false;
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------
	public final void clearShots()
	{
		// Only speed, x and y are cleared, because speed 0 alone frees the slot.
		for (slot = 0; slot < 10; slot++)
		{
			bombs[slot][0] = bombs[slot][1] = bombs[slot][2] = 0;
			bullets[slot][0] = bullets[slot][1] = bullets[slot][2] = 0;
		}
	}

	// ----------------------------------------------------------------
	public final void tick()
	{  
		if (Game.menuKeyPressed() || Game.interrupted)
		{
			if (!gameOver)
			{
				Game.menu.open(false);
			}
		}

		// Once the game is over, only the select key and the curtain timer used by drawScene
		// advance.
		if (gameOver)
		{
			if (Game.selectKeyPressed())
			{
				Game.menu.endGame(resumed);
			}
			gameOverTimer++;
			return;
		}
		// Cycles 0 to 3, and drawScene halves it for a two-frame sprite animation.
		animFrame = animFrame + 1 & 3;
		if (introDone)
		{
			advanceCursor();
		}
		// deathVelX acts as vertical speed here. It starts at -25 and gains 4 per tick, so the
		// wreck rises for six ticks and then falls. The early return freezes everything else until
		// the wreck passes y 220.
		if (deathAnim)
		{
			deathVelX += slideStep;
			deathX += deathDriftX;
			deathY += deathVelX;
			deathFrame++;
			if (deathFrame > 17)
			{
				deathFrame = 0;
			}
			if (deathY > 220)
			{
				deathAnim = false;
				clearShots();
			}
			return;
		}
		else if (!roundRunning)
		{
			// Only the cell at the cursor activeCol/activeRow moves this tick, so the formation
			// ripples one cell at a time.
			switch (cells[activeCol][activeRow][3])
			{
				// falling group slides left
				case 1:
					cells[activeCol][activeRow][0] -= 4;
					// When the moving cell reaches the left edge, every left-moving cell turns
					// right, steps down 8 and is realigned from the edge. For example, with
					// activeCol 2, col 3 gets x = 16 - 44 + 66 = 38, which is 22 past the edge
					// cell.
					if (cells[activeCol][activeRow][0] <= 16)
					{
						cells[activeCol][activeRow][0] += 4;
						colShift = (activeCol * colSpacing);
						for (row = 0; row < 5; row++)
						{
							for (col = 0; col < 6; col++)
							{
								if (cells[col][row][3] == 1)
								{
									cells[col][row][3] = 2;
									cells[col][row][0] = 16 - colShift + (col * colSpacing);
									cells[col][row][1] += 8;
									if (cells[col][row][1] > 196)
									{
										gameOver = true;
										gameOverTimer = 0;
									}
								}
							}
						}
					}
					// The frame cycles 0, 1, 2.
					cells[activeCol][activeRow][2]++;
					if (cells[activeCol][activeRow][2] > 2)
					{
						cells[activeCol][activeRow][2] = 0;
					}
					break;
					// falling group slides right
				case 2:
					cells[activeCol][activeRow][0] += 4;
					if (cells[activeCol][activeRow][0] >= 160)
					{
						cells[activeCol][activeRow][0] -= 4;
						// Mirrors the left case: x = 160 + (col - activeCol) * 22, so the edge
						// cell sits at 160.
						colShift = ((6 - activeCol) * colSpacing);
						for (row = 0; row < 5; row++)
						{
							for (col = 0; col < 6; col++)
							{
								if (cells[col][row][3] == 2)
								{
									cells[col][row][3] = 1;
									cells[col][row][0] = 160 + colShift - ((6 - col) * colSpacing);
									cells[col][row][1] += 8;
									if (cells[col][row][1] > 196)
									{
										gameOver = true;
										gameOverTimer = 0;
									}
								}
							}
						}
					}
					cells[activeCol][activeRow][2]++;
					if (cells[activeCol][activeRow][2] > 2)
					{
						cells[activeCol][activeRow][2] = 0;
					}
					break;
			}
			// Any nonzero state counts as remaining, including cells that are still flying off.
			anyCellActive = false;
			groupCount = 0;
			for (row = 0; row < 5; row++)
			{
				for (col = 0; col < 6; col++)
				{
					if (cells[col][row][3] != 0)
					{
						anyCellActive = true;
						groupCount++;
					}
				}
			}
			// Steps the cursor once, then skips empty cells, wrapping from the last cell back to
			// 0,0. The skip loop ends because at least one cell is nonzero.
			if (anyCellActive)
			{
				if (++activeCol >= 6)
				{
					activeCol = 0;
					if (++activeRow >= 5)
					{
						activeRow = 0;
					}
				}
				while (cells[activeCol][activeRow][3] == 0)
				{
					if (++activeCol >= 6)
					{
						activeCol = 0;
						if (++activeRow >= 5)
						{
							activeRow = 0;
						}
					}
				}
			}
			else
			{
				// The whole grid is empty, so the next wave and its reveal start.
				resetGrid();
				introDone = true;
				introDelay = 30;
				roundRunning = true;
			}
		}
		for (row = 0; row < 5; row++)
		{
			for (col = 0; col < 6; col++)
			{
				switch (cells[col][row][3])
				{
					// exploding cell flying off
					case 5:
						// Upward speed is set to 20 on a hit and loses 4 before each move, so the
						// cell climbs 16, 12, 8, 4 and then falls. It is freed once y passes 244.
						cells[col][row][5] -= slideStep;
						cells[col][row][0] -= cells[col][row][4];
						cells[col][row][1] -= cells[col][row][5];
						cells[col][row][2]++;
						if (cells[col][row][2] >= 17)
						{
							cells[col][row][2] = 0;
						}
						if (cells[col][row][1] > 244)
						{
							cells[col][row][3] = 0;
						}
						break;
				}
			}
		}
		// Bullets are freed once above the top (y < 0) and bombs once below y 220.
		for (slot = 0; slot < 10; slot++)
		{
			if (bullets[slot][0] != 0)
			{
				bullets[slot][2] += bullets[slot][0];
				if (bullets[slot][2] < 0)
				{
					bullets[slot][0] = 0;
				}
			}
			if (bombs[slot][0] != 0)
			{
				bombs[slot][2] += bombs[slot][0];
				if (bombs[slot][2] > 220)
				{
					bombs[slot][0] = 0;
				}
			}
		}
		// hitThisFrame limits life loss to one per tick, even when several bombs hit together.
		hitThisFrame = false;
		for (slot = 0; slot < 10; slot++)
		{
			// player shots vs cells
			if (bullets[slot][0] != 0)
			{
				for (row = 0; row < 5; row++)
				{
					for (col = 0; col < 6; col++)
					{
						// Rechecking the bullet's speed inside the loop lets each bullet destroy
						// at most one cell. A hit needs a gap under 16 px on both axes.
						if (bullets[slot][0] != 0
								&& (cells[col][row][3] == 1
								|| cells[col][row][3] == 2)
								&& Math.abs(bullets[slot][1] - cells[col][row][0]) < 16
								&& Math.abs(bullets[slot][2] - cells[col][row][1]) < 16)
						{
							cells[col][row][3] = 5;
							cells[col][row][4] = Game.random(10) - 5;
							cells[col][row][5] = 20;
							// Lower rows score more: row 0 gives 15 and row 4 gives 75.
							score += (row + 1) * 15;
							addExplosion(cells[col][row][0], cells[col][row][1]);
							bullets[slot][0] = 0;
						}
					}
				}
			}
			// enemy bombs vs paddle
			if (bombs[slot][0] != 0)
			{
				if (Math.abs(bombs[slot][1] - paddleX) < 16
						&& Math.abs(bombs[slot][2] - paddleY) < 16)
				{
					addExplosion(bombs[slot][1], bombs[slot][2]);
					bombs[slot][0] = 0;
					if (!hitThisFrame)
					{
						deathAnim = true;
						hitThisFrame = true;
						lives--;
						deathDriftX = Game.random(16) - 8;
						deathVelX = -25;
						deathX = paddleX;
						deathY = paddleY - 16;
						deathFrame = 0;
						if (lives < 1)
						{
							gameOverTimer = 0;
							gameOver = true;
						}
					}
				}
			}
		}
		// drop a bomb from random column
		if (reloadTimer < 0)
		{
			// Scans the chosen column from the bottom up for its lowest nonzero cell. If the
			// column is empty, reloadTimer stays negative and the drop is tried again next tick.
			dropCol = Game.random(5);
			for (dropRow = 4; dropRow >= 0; dropRow--)
			{
				if (cells[dropCol][dropRow][3] != 0)
				{
					spawnBomb(cells[dropCol][dropRow][0],
							cells[dropCol][dropRow][1] + 6);
					reloadTimer = reloadTime;
					break;
				}
			}
		}
		else
		{
			reloadTimer--;
		}
		Game.particles.update(512);
		if (!deathAnim)
		{
			if (Game.leftHeld)
			{
				paddleX -= 4;
				if (paddleX < 0)
				{
					paddleX = 0;
				}
			}
			if (Game.rightHeld)
			{
				paddleX += 4;
				// Clamps the paddle to x 0 to 176.
				if (paddleX > 176)
				{
					paddleX = 176;
				}
			}
			// Setting fireDelay to 16 and counting down to -1 spaces shots 17 ticks apart.
			if (Game.fireHeld && fireDelay < 0)
			{
				fireBullet(paddleX, 204);
				fireDelay = 16;
			}
		}
		if (fireDelay >= 0)
		{
			fireDelay--;
		}
	}

	// ----------------------------------------------------------------
	public final void drawScene(Graphics g)
	{
		// Sets the effect area and clip to the 176 by 220 screen before anything is drawn.
		Effects.left = 0;
		Effects.width = 176;
		Effects.height = 220;
		g.setClip(0, 0, 176, 220);
		Game.renderer.setCenter(88, 110);
		Game.background.draw(g, 0);
		// Explosions are drawn first, so cells and shots appear on top of them.
		drawExplosions(g);
		for (row = 0; row < 5; row++)
		{
			for (col = 0; col < 6; col++)
			{
				switch (cells[col][row][3])
				{
					// States 1 and 2 use the same sprites, and only the last argument differs by
					// direction.
					case 1:
						Game.renderer.drawSprite(g, Game.shipSprites[cellSkin], 
								cells[col][row][0],
								cells[col][row][1], 
								cells[col][row][2], 
								1);
						break;
					case 2:
						Game.renderer.drawSprite(g, Game.shipSprites[cellSkin],
								cells[col][row][0],
								cells[col][row][1], 
								cells[col][row][2], 
								0);
						break;
					case 3:
						Game.renderer.drawSprite(g, Game.altShipSprites[cellSkin], cells[col][row][0],
								cells[col][row][1], cells[col][row][2], 1);
						break;
					case 4:
						Game.renderer.drawSprite(g, Game.altShipSprites[cellSkin], cells[col][row][0],
								cells[col][row][1], cells[col][row][2], 0);
						break;
					case 5:
						Game.renderer.drawSprite(g, Game.wreckSprites[cellSkin], cells[col][row][0],
								cells[col][row][1], cells[col][row][2], 0);
						break;
				}
			}
		}
		Game.particles.draw(g, Game.renderer, 512, 0);
		// draw bombs & player shots
		for (slot = 0; slot < 10; slot++)
		{
			if (bombs[slot][0] != 0)
			{
				// A flame trails above each falling bomb and below each rising bullet, jittered by
				// a new random offset every frame.
				Game.renderer.drawSprite(g, Game.flameSprite, bombs[slot][1], bombs[slot][2] - 8
						+ (Game.random(4) - 2), 8, 0);
				Game.renderer.drawSprite(g, Game.shotSprite, bombs[slot][1], bombs[slot][2],
						8, 0);
				Effects.addGlow(bombs[slot][1], bombs[slot][2]);
			}
			if (bullets[slot][0] != 0)
			{
				Game.renderer.drawSprite(g, Game.flameSprite, bullets[slot][1] - 1, bullets[slot][2]
						+ 8 - (Game.random(4) - 2), 0, 0);
				Game.renderer.drawSprite(g, Game.shotSprite, bullets[slot][1], bullets[slot][2],
						0, 0);
				Effects.addGlow(bullets[slot][1], bullets[slot][2]);
			}
		}
		if (!deathAnim)
		{
			Game.renderer.drawSprite(g, Game.shipSprites[paddleSkin], paddleX - 5, paddleY
					- 10, animFrame >> 1, 0);
		}
		Game.renderer.drawSprite(g, Game.playerSprite, paddleX, paddleY,
				animFrame >> 1, 0);
		if (deathAnim)
		{
			Game.renderer.drawSprite(g, Game.wreckSprites[paddleSkin], deathX, deathY,
					deathFrame, 0);
		}
		// HUD - score & lives
		Game.font.drawString(Texts.table, 54, 2, 16, 20, Game.canvasGraphics);
		Game.renderer.drawNumber(score, 24, 40, Game.canvasGraphics);
		Game.font.drawString(Texts.table, 55, 176, 16, 24, Game.canvasGraphics);
		// Centres the lives number under its label at the right edge.
		Game.renderer.drawNumber(lives, 176 - (Game.font.stringWidth(55) >> 1),
				40, Game.canvasGraphics);
		// flashTimer is spent here, once per draw, so the wave banner shows on two of every four
		// frames for 24 frames.
		if (flashTimer > 0)
		{
			if ((flashTimer & 2) > 0)
			{
				Game.font.drawString(Texts.table, 53, 88, 46, 17,
						Game.canvasGraphics);
				Game.renderer.drawNumber(wave, 88, 70, Game.canvasGraphics);
			}
			flashTimer--;
		}
		if (gameOver)
		{
			// The black curtain grows 6 px per tick and reaches 186 px at tick 31. After that the
			// full score screen replaces it.
			if (gameOverTimer < 32)
			{
				g.setColor(0);
				g.fillRect(0, 0, 176, gameOverTimer * 6);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				Game.font.drawString(Texts.table, 54, 88, 110, 17, Game.canvasGraphics);
				Game.renderer.drawNumber(score, 88, 134, Game.canvasGraphics);
				Game.menu.drawSoftKeys(g, -1, 0);
			}
		}
        
        drawBlinkIcon(g);
	}

	// ----------------------------------------------------------------
	public final void spawnBomb(int x, int y)
	{
		// Takes the first free slot; if all 10 are busy, the bomb is not spawned.
		for (slot = 0; slot < 10; slot++)
		{
			if (bombs[slot][0] == 0)
			{
				bombs[slot][0] = 4;
				bombs[slot][1] = x;
				bombs[slot][2] = y;
				return;
			}
		}
	}

	// ----------------------------------------------------------------
	public final void fireBullet(int x, int y)
	{
		// Same first-free-slot rule as spawnBomb, with upward speed -8.
		for (slot = 0; slot < 10; slot++)
		{
			if (bullets[slot][0] == 0)
			{
				bullets[slot][0] = -8;
				bullets[slot][1] = x;
				bullets[slot][2] = y;
				return;
			}
		}
	}

	// ----------------------------------------------------------------
	int explosionSlot;
	/**
	 * Each explosion holds x, y and frame, and frame -1 marks a free slot.
	 */
	int[][] explosions = new int[16][4];

	public final void clearExplosions()
	{
		for (explosionSlot = 0; explosionSlot < explosions.length; explosionSlot++)
		{
			explosions[explosionSlot][2] = -1;
		}
	}

	// ----------------------------------------------------------------
	public final void addExplosion(int x, int y)
	{
		for (explosionSlot = 0; explosionSlot < explosions.length; explosionSlot++)
		{
			// If all 16 slots are in use, the explosion is not shown.
			if (explosions[explosionSlot][2] < 0)
			{
				explosions[explosionSlot][0] = x;
				explosions[explosionSlot][1] = y;
				explosions[explosionSlot][2] = 0;
				return;
			}
		}
	}

	// ----------------------------------------------------------------
	public final void drawExplosions(Graphics g)
	{
		try
		{
			for (explosionSlot = 0; explosionSlot < explosions.length; explosionSlot++)
			{
				if (explosions[explosionSlot][2] >= 0)
				{
					// The frame advances once per draw. Frames 0 to 2 play forward and 3 to 5 play
					// back as 2, 1, 0, with a flash on frame 1; then the slot is freed.
					if (explosions[explosionSlot][2] == 1)
					{
						Effects.addFlash(explosions[explosionSlot][0],
								explosions[explosionSlot][1], 32);
					}
					if (explosions[explosionSlot][2] < 3)
					{
						Game.renderer.drawSprite(g, Game.explosionSprite, explosions[explosionSlot][0],
								explosions[explosionSlot][1] + 32,
								explosions[explosionSlot][2], 0);
					}
					else
					{
						Game.renderer.drawSprite(g, Game.explosionSprite, explosions[explosionSlot][0],
								explosions[explosionSlot][1] + 32, 5
										- explosions[explosionSlot][2], 0);
					}
					explosions[explosionSlot][2]++;
					if (explosions[explosionSlot][2] > 5)
					{
						explosions[explosionSlot][2] = -1;
					}
				}
			}
		} 
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}
    
    /**
     * Counts draw frames: above 32 the icon is steady, from 32 down it blinks, and at -1 it stops.
     */
    int iconFlashDelay = -1;
    long lastTick = 0;
    public final void drawBlinkIcon(Graphics g)
	{
        if (gameOver) {return;}
        // a frame gap over a second restarts the blinking
        if (System.currentTimeMillis() - lastTick > 1000)
        {
            iconFlashDelay =  128; 
        }
        lastTick = System.currentTimeMillis();
    	if (iconFlashDelay < 0){return;}
    	
        iconFlashDelay--;

        // The (iconFlashDelay & 2) test shows the icon on two of every four frames while it
        // blinks.
        if (iconFlashDelay > 32 || (iconFlashDelay & 2) != 0)
        {
			Game.pauseIcon.draw(g, 140, 184, 0, 0, 1);
			// Paints a black square over the icon with two red vertical bars on it.
			g.setColor(0);
			g.fillRect(142, 186, 16, 16);
            g.setColor(255,0,0);
            g.fillRect(145, 189, 3, 10);
            g.fillRect(152, 189, 3, 10);
        }
    }    
}
