/*
 * Runs a landing level in which the player steers from the top of a 1024 by 512 pixel world onto a
 * fixed pad, against gravity and wind, using a limited power budget. initLevel resets the state
 * and loads the backdrop, tickLoad starts landscape loading and then polls it, and then updateGame
 * and renderScene run once per frame. Positions and velocities are 16.16 fixed point. The phase
 * field selects flight (1), a crash pause (2) or a landing pause (3). renderScene writes the
 * static cameraX/cameraY that the next updateGame reads for the pad test, and it also moves the
 * crash debris, so both methods must run every frame.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class LandscapeLevel extends BaseScreen {

	/**
	 * These fields are static, so the phase, camera, round and turn count are shared by every
	 * instance of the class.
	 */
	static int phase = 1;
	static int cameraX, cameraY;
	static int round,turnsLeft;
	int score;
	boolean humanPlayer;

	int flashTimer = 24;
	boolean assetsLoaded = false;

	/**
	 * power is the remaining budget, 0..1024; it is spent 4 per sideways tick and 8 per upward
	 * tick, and what is left is added to the score on landing. thrust is overwritten with the
	 * gravity step on each flight tick.
	 */
	int power = 1024, thrust = 65536;
	/**
	 * Position, velocity and previous position are in 16.16 fixed point, so posX >> 16 is the
	 * pixel column. lastX/lastY mark the start of the path tested against the terrain.
	 */
	int posX = 0, posY = 0;
	int velX = 0, velY = 0;
	int lastX = 0, lastY = 0;
	int settleTimer = 0;
	int endTimer = 0;
	/**
	 * wind is the horizontal push per tick, kept within -100..100. windLevel is its random spread
	 * and grows by 3 per landing from round 3 on.
	 */
	int wind = 0, windLevel = 0;
	int i, x, y;
	int tickStep;
	int j;

	int longLine = 6, shortLine = 3;
	/**
	 * A single landing pad as {x, y, width, height} in world pixels; isInsideRect and drawGround
	 * both read entry 0.
	 */
	int[][] landingRects = {{225,150,63,16}};
	int frameIndex = 0;
	int frame03 = 0;
	boolean menuKeyDown = false;
	int x1, y1;
	int x2, y2;
	/**
	 * Crash debris: x1/y1 with wormVel* move the tumbling player sprite, and x2/y2 with packVel*
	 * move the pack, all in screen pixels.
	 */
	int wormVelX, packVelX;
	int packVelY, wormVelY;
	int tumbleFrame = 0;
	boolean gameOver = false;
	int overTimer;
	/**
	 * A hintTimer of -1 means no hint is showing. ticks holds the time of the previous drawHint
	 * call and starts at 0, so the first call always shows the hint.
	 */
	int hintTimer = -1;
	long ticks = 0;

	public LandscapeLevel() {
	}


	final public void initLevel(boolean humanPlayer) {
		Game.particles.reset();

		this.humanPlayer = humanPlayer;
		phase = 1;

		score = 0;
		Game.landscape.resetObjects();
		World.turnCounter = 0;
		round = 1;
		turnsLeft = 3;

		windLevel = 0;
		wind = 0;
		power = 1024;
		thrust = 65536;
		// 0x1000000 >> 16 puts the start point 256 pixels across, at the top of the world.
		posX = 0x1000000;
		posY = 0;
		velX = 0;
		velY = 0;
		lastX = 0;
		lastY = 0;
		gameOver = false;

		World.levelMode = 1;
		Game.landscape.landscapeType = 4;
		
		
		try {
			// The old backdrop reference is dropped before the new image is decoded. A load
			// failure is only printed, which leaves backdrop null while the level still starts.
			Game.landscape.backdrop = null;
			Thread.sleep(250);
			
			Game.landscape.backdrop = Image.createImage("/landscape2_backdrop.png");
			new Sprite(Game.landscape.backdrop,Game.landscape.backdrop.getWidth(),Game.landscape.backdrop.getHeight());
			Image.createImage("/worms_landscape2cap.png");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Makes the next tickLoad call start landscape.load() once.
		assetsLoaded = false;
		
		Game.landscape.prepare(0);

	}

	final public boolean tickLoad() {
		// Loading is started on the first call only; later calls just poll for readiness.
		if (assetsLoaded == false) {
			Game.landscape.load();
			assetsLoaded = true;
		}
		return Game.landscape.isReady();
	}

	final public void drawPowerBar(Graphics g) {
		// The colour steps down with the remaining power: green above 512, yellow above 256, dark
		// red above 128, bright red otherwise.
		g.setColor(0xff0000);
		if (power > 128) {
			g.setColor(0xa00000);
		}
		if (power > 256) {
			g.setColor(0xa0a000);
		}
		if (power > 512) {
			g.setColor(0xa000);
		}

		// The bar fills from the bottom of a 204-pixel track; at power 512, y3 = 102 and the fill
		// is 102 pixels high, starting at y 110.
		int y3 = (204 * (1024 - power)) >> 10;
		g.fillRect(4, 8 + y3, 4, (204 * power) >> 10);
		g.drawRect(4, 8, 4, 203);

	}

	final public void updateGame() {

		// Back or pause opens the menu only while playing; after game over, only confirm has an
		// effect.
		if ((Game.backPressed() || Game.pauseRequested) && !gameOver) {
			Game.menu.open(false);
		}

		// Game over freezes the level: particles and landscape effects stop updating, and
		// overTimer drives the fade in renderScene.
		if (gameOver) {
			if (Game.confirmPressed()) {
				Game.menu.finish(humanPlayer);
			}
			overTimer++;
			return;
		}
		else
		switch (phase) {
		case 1:
			
			// Gravity adds 0x2000, one eighth of a pixel per tick, to velY on every tick, and the
			// fall speed is capped at 8 pixels per tick.
			thrust = 0x2000;
			// The pre-move position is saved so the terrain test below covers this tick's whole
			// path and cannot step over thin ground at speed.
			lastX = posX;
			lastY = posY;
			posX += velX;
			posY += velY;

			// look for left/ right / top / bottom collision
			if ((posX >> 16) > 1024 - 1) {
				posX = 1023 << 16;
			}
			if (posX < 0) {
				posX = 0;
			}
			// Reaching the bottom row counts as a crash, with a 100-tick pause instead of the 64
			// ticks used for the other crashes.
			if ((posY >> 16) > 512 - 1) {
				posY = 511 << 16;
				Game.landscape.explode(posX >> 16, posY >> 16, 32);
				settleTimer = 100;
				phase = 2;
				// Debris starts at the screen spot where the pack is drawn. renderScene adds 1 per
				// frame to the upward speeds of -6 and -10, so the player sprite rises for 10
				// frames before falling.
				x2 = 88;
				y2 = 110;
				x1 = 88;
				y1 = 110;
				wormVelX = Game.random(8) - 4;
				packVelX = Game.random(8) - 4;
				packVelY = -6;
				wormVelY = -10;
			}
			if (posY < 0) {
				posY = 0;
			}

			velY += thrust;
			if ((velY >> 16) > 8) {
				velY = 8 << 16;
			}

			// Wind adds wind << 9 per tick; at wind 100 that is 51200, about 0.78 pixels per tick.
			velX += wind << 9;
			if ((velX >> 16) < -8) {
				velX = -8 << 16;
			}
			if ((velX >> 16) > 8) {
				velX = 8 << 16;
			}


			
			
			// touched the landing pad: a slow touchdown lands, a fast one crashes
			if (isInsideRect(0, cameraX, cameraY) == true) {
				// The test uses cameraX/cameraY from the last renderScene, which is the previous
				// frame's pixel position. A soft touchdown needs velY >> 15 within -1..1, that is
				// velY from -0x8000 to just under 0x10000: 0xC000 gives 1 and lands, while 0x10000
				// gives 2 and crashes. It also needs velX >> 18 within -1..1, that is from -4 up
				// to just under 8 pixels per tick.
				if (Math.abs(velY >> 15) <= 1 && Math.abs(velX >> 18) <= 1) {
					endTimer = 64;
					phase = 3;
				}
				else {
					Game.landscape.explode(posX >> 16, posY >> 16, 32);
					settleTimer = 64;
					phase = 2;
					x2 = 88;
					y2 = 110;
					x1 = 88;
					y1 = 110;
					wormVelX = Game.random(8) - 4;
					packVelX = Game.random(8) - 4;
					packVelY = -6;
					wormVelY = -10;
				}
			}

			// terrain hit along the path since the last frame
			if (Game.terrain.intersects(lastX >> 16, lastY >> 16, posX >> 16, posY >> 16) == true) {
				// This test runs after the pad test, so a terrain hit on the same tick turns a
				// landing into a crash. The position snaps to the hit point reported by terrain.
				posX = Game.terrain.hitX<<16;
				posY = Game.terrain.hitY<<16;
				lastX = Game.terrain.hitX<<16;
				lastY = Game.terrain.hitY<<16;

				velX = velX >> 1;
				velY = velY >> 1;
				Game.landscape.explode(Game.terrain.hitX, Game.terrain.hitY, 32);
				settleTimer = 64;
				phase = 2;
				x2 = 88;
				y2 = 110;
				x1 = 88;
				y1 = 110;
				wormVelX = Game.random(8) - 4;
				packVelX = Game.random(8) - 4;
				packVelY = -6;
				wormVelY = -10;
			}

			// Each side key pushes 0.25 pixels per tick (0x4000), spends 4 power, and emits smoke
			// on the opposite side moving away at 4 pixels per tick. Power moves in steps of 4
			// from 1024 and is tested before each spend, so it never drops below 0.
			if (Game.leftKey && power > 0) {
				power -= 4;
				velX -= 0x4000;
				if ((velX >> 16) < -8) {
					velX = -8 << 16;
				}

				Game.particles.spawn(World.smokeParticle,(posX >>16) +Game.random(8),(posY>>16)+(Game.random(8)-4), 0x40000,(Game.random(4)-2)<<15, 0x14, 0);
				Game.particles.spawn(World.smokeParticle,(posX >>16) +Game.random(8),(posY>>16)+(Game.random(8)-4), 0x40000, (Game.random(4)-2)<<15, 0x14, 0);
			}
			if (Game.rightKey && power > 0) {
				power -= 4;
				velX += 0x4000;
				if ((velX >> 16) > 8) {
					velX = 8 << 16;
				}
				Game.particles.spawn(World.smokeParticle,(posX >>16) -Game.random(8),(posY>>16)+(Game.random(8)-4), -0x40000,(Game.random(4)-2)<<15, 0x14, 0);
				Game.particles.spawn(World.smokeParticle,(posX >>16) -Game.random(8),(posY>>16)+(Game.random(8)-4), -0x40000, (Game.random(4)-2)<<15, 0x14, 0);
			}
			// Upward thrust costs 8 power for a 0x4000 push, twice the gravity step added earlier
			// this tick, so holding up gives a net climb of 0x2000 per tick.
			if (Game.upKey && power > 0) {
				power -= 8;
				velY -= 0x4000;
				if ((velY >> 16) < -8) {
					velY = -8 << 16;
				}

				Game.particles.spawn(World.smokeParticle,(posX >>16) + (Game.random(8)-4),(posY>>16)+Game.random(8),(Game.random(4)-2)<<15,(0x40000), 0x14, 0);
				Game.particles.spawn(World.smokeParticle,(posX >>16) + (Game.random(8)-4),(posY>>16)+Game.random(8), (Game.random(4)-2)<<15,(0x40000), 0x14, 0);
				Game.particles.spawn(World.smokeParticle,(posX >>16) +(Game.random(8)-4),(posY>>16)+Game.random(8),(Game.random(4)-2)<<15,(0x40000), 0x14, 0);
				Game.particles.spawn(World.smokeParticle,(posX >>16) + (Game.random(8)-4),(posY>>16)+Game.random(8), (Game.random(4)-2)<<15,(0x40000), 0x14, 0);
			}

			if (Game.selectKey) {
				menuKeyDown = true;
			}

			if (!Game.selectKey && menuKeyDown) {
				menuKeyDown = false;
			}

			break;

		case 2:
			// When the crash pause ends, the player restarts at the top with full power and loses
			// a turn; because turnsLeft starts at 3, the third loss ends the game.
			settleTimer--;
			if (settleTimer <= 0) {
				phase = 1;
				posX = 0x1000000;
				posY = 0;
				velX = 0;
				velY = 0;
				lastX = 0;
				lastY = 0;
				power = 1024;
				turnsLeft--;
				if (turnsLeft == 0) {
					overTimer = 0;
					gameOver = true;
				}
			}

			break;

		case 3:
			endTimer--;
			if (endTimer <= 0) {
				// The remaining power is scored, so a landing with 600 power left adds 600.
				score += power;
				phase = 1;
				posX = 0x1000000;
				posY = 0;
				velX = 0;
				velY = 0;
				lastX = 0;
				lastY = 0;
				power = 1024;

				round++;
				flashTimer = 24;
				// From round 3 on, each landing widens the wind spread by 3: round 3 gives 3 and
				// round 4 gives 6.
				if (round > 2) {
					windLevel += 3;
				}
				// Only a human player is limited to 4 rounds; otherwise the level ends only
				// through lost turns.
				if (humanPlayer == true) {
					if (round > 4) {
						gameOver = true;
						overTimer = 0;
					}

				}

				// Wind is drawn as Game.random(2 * windLevel) - windLevel, clamped to ±100 and
				// passed to the landscape.
				wind = Game.random(windLevel << 1) - windLevel;
				if (wind > 100) {
					wind = 100;
				}
				if (wind < -100) {
					wind = -100;
				}
				Game.landscape.setWind(wind);
			}

			break;
		}

		Game.particles.update(512);
		Game.landscape.updateDebris();
		Game.landscape.updateEffects();

	}

	final public void drawGround(int groundX, int groundY, int segments) {
		// Draws a left cap (tile 0), segments - 1 middle tiles (tile 1) and a right cap (tile 2)
		// in 32-pixel steps, 32 pixels below groundY. The loop leaves j equal to segments, which
		// places the right cap; with segments 4 that is five tiles covering 160 pixels.
		Game.sprites.queueTile(Game.groundTiles, groundX, groundY + 32, 0, 0);
		for (j = 1; j < segments; j++) {
			Game.sprites.queueTile(Game.groundTiles, groundX + (j << 5), groundY + 32, 1, 0);
		}
		Game.sprites.queueTile(Game.groundTiles, groundX + (j << 5), groundY + 32, 2, 0);
	}

	final public boolean isInsideRect(int rn, int nx, int ny) {
		// The bounds are exclusive: pad {225,150,63,16} accepts x 226..287 and y 151..165.
		if (nx > landingRects[rn][0] && nx < landingRects[rn][0]+landingRects[rn][2] && ny > landingRects[rn][1] && ny < landingRects[rn][1]+landingRects[rn][3]) return true;
		return false;
	}

	final public void drawWindIndicator(Graphics g, int arrowCX, int arrowCY, int arrowEdgeToCenter) {

		// Draws two scaled edges of a square with half-size arrowEdgeToCenter around the centre,
		// then two triangle markers for the current velocity.
		g.setColor(0xa000);
		// left edge
		g.drawLine(arrowCX - arrowEdgeToCenter, arrowCY + arrowEdgeToCenter, arrowCX - arrowEdgeToCenter, arrowCY
			- arrowEdgeToCenter);
		// bottom edge
		g.drawLine(arrowCX - arrowEdgeToCenter, arrowCY + arrowEdgeToCenter, arrowCX + arrowEdgeToCenter, arrowCY
			+ arrowEdgeToCenter);

		// Ticks are arrowEdgeToCenter / 16 apart, and each pass draws one long tick and three
		// short ones. With 64 the ticks are 4 pixels apart over 8 passes, and i ends at 128 for
		// the closing tick. The half-size must be at least 16, or tickStep is 0 and i never
		// advances.
		tickStep = arrowEdgeToCenter >> 4;
		i = 0;
		while (i < arrowEdgeToCenter << 1) {
			// long ticks
			g.drawLine(arrowCX - arrowEdgeToCenter - longLine, arrowCY - arrowEdgeToCenter + i, arrowCX
				- arrowEdgeToCenter, arrowCY - arrowEdgeToCenter + i);

			g.drawLine(arrowCX - arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter + longLine, arrowCX
				- arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter);

			i = i + tickStep;
			// short ticks
			g.drawLine(arrowCX - arrowEdgeToCenter - shortLine, arrowCY - arrowEdgeToCenter + i, arrowCX
				- arrowEdgeToCenter, arrowCY - arrowEdgeToCenter + i);

			g.drawLine(arrowCX - arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter + shortLine, arrowCX
				- arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter);

			i = i + tickStep;

			// short ticks
			g.drawLine(arrowCX - arrowEdgeToCenter - shortLine, arrowCY - arrowEdgeToCenter + i, arrowCX
				- arrowEdgeToCenter, arrowCY - arrowEdgeToCenter + i);

			g.drawLine(arrowCX - arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter + shortLine, arrowCX
				- arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter);

			i = i + tickStep;

			// short ticks
			g.drawLine(arrowCX - arrowEdgeToCenter - shortLine, arrowCY - arrowEdgeToCenter + i, arrowCX
				- arrowEdgeToCenter, arrowCY - arrowEdgeToCenter + i);

			g.drawLine(arrowCX - arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter + shortLine, arrowCX
				- arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter);

			i = i + tickStep;

		}

		// closing long ticks
		g.drawLine(arrowCX - arrowEdgeToCenter - longLine, arrowCY - arrowEdgeToCenter + i, arrowCX
			- arrowEdgeToCenter, arrowCY - arrowEdgeToCenter + i);
		g.drawLine(arrowCX - arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter + longLine, arrowCX
			- arrowEdgeToCenter + i, arrowCY + arrowEdgeToCenter);

		// crosshair lines
		g.drawLine(arrowCX - arrowEdgeToCenter - (longLine << 1), arrowCY, arrowCX - arrowEdgeToCenter, arrowCY);
		g.drawLine(arrowCX, arrowCY + arrowEdgeToCenter + (longLine << 1), arrowCX, arrowCY + arrowEdgeToCenter);

		// marker offsets from the velocity
		if (velX == 0) {
			x = 0;
		}
		else {
			// velX >> 13 maps the ±8 pixels per tick clamp to ±64 pixels, the half-size that
			// renderScene passes.
			x = velX >> 13;
		}
		if (velY == 0) {
			y = 0;
		}
		else {
			y = velY >> 13;
		}

		// The red or green colour uses the same speed thresholds as the pad test in updateGame, so
		// two green markers mean a touchdown now would pass the speed check.
		if (Math.abs(velX >> 18) > 1) {
			g.setColor(0xff0000);
		}
		else {
			g.setColor(0xff00);
		}

		// bottom edge arrow line
		g.fillTriangle(arrowCX + x, arrowCY + arrowEdgeToCenter, arrowCX + x + shortLine, arrowCY + arrowEdgeToCenter
			+ longLine, arrowCX + x - shortLine, arrowCY + arrowEdgeToCenter + longLine);

		if (Math.abs(velY >> 15) > 1) {
			g.setColor(0xff0000);
		}
		else {
			g.setColor(0xff00);
		}

		// left edge arrow line
		g.fillTriangle(arrowCX - arrowEdgeToCenter, arrowCY + y, arrowCX - arrowEdgeToCenter - longLine, arrowCY + y
			+ shortLine, arrowCX - arrowEdgeToCenter - longLine, arrowCY + y - shortLine);
	}

	final public void renderScene(Graphics g) {
		// The player is drawn at a fixed screen spot and the world scrolls beneath it: the camera
		// is the player's pixel position, which the next updateGame also reads for the pad test.
		World.viewOffset = 0;
		World.viewWidth = 176;
		World.viewHeight = 220;

		cameraX = posX >> 16;
		cameraY = posY >> 16;

		g.setClip(0, 0, 176, 220);
		Game.sprites.setCamera(cameraX, cameraY);

		Game.landscape.drawSky(g);
		Game.landscape.drawBackdrop(g);
		Game.landscape.drawTerrain(g);

		// draw ground
		drawGround(landingRects[0][0], landingRects[0][1], 4);

		Game.particles.draw(g, Game.sprites, 512, 0);

		switch (phase) {

		case 1:
			// frame03 cycles 1, 2, 0, so frame03 >> 1 shows animation frame 1 on one frame in
			// three.
			frame03++;
			if (frame03 > 2) {
				frame03 = 0;
			}

			Game.sprites.drawFrame(g, Game.wormFlyFrames[frameIndex], 83, 100, frame03 >> 1, 0);

			Game.sprites.drawFrame(g, Game.jetpackFrames, 88, 110, frame03 >> 1, 0);
			drawWindIndicator(g, 88, 110, 64);

			drawPowerBar(g);

			break;

		case 2:
			// Crash debris moves here, once per drawn frame, with 1 added to each upward speed as
			// gravity.
			x2 += packVelX;
			x1 += wormVelX;
			y2 += packVelY;
			y1 += wormVelY;
			packVelY++;
			wormVelY++;
			tumbleFrame = tumbleFrame + 1;
			// Masking with 15 cycles the tumble frame through 0..15.
			tumbleFrame = tumbleFrame & 15;
			Game.sprites.drawFrame(g, Game.wormTumbleFrames[frameIndex], x1, y1, tumbleFrame, 0);
			Game.sprites.drawFrame(g, Game.jetpackFrames, x2, y2, 0, 0);
			break;

		case 3:
			frame03++;
			if (frame03 > 2) {
				frame03 = 0;
			}

			Game.sprites.drawFrame(g, Game.wormLandFrames[frameIndex], 88, 100, frame03 >> 1, 0);
			Game.sprites.drawFrame(g, Game.jetpackFrames, 88, 110, 0, 0);

			break;

		}

		Game.landscape.prepareForeground();
		// The foreground is offset by 110, the screen row where the pack is drawn.
		Game.landscape.foregroundY = cameraY - 110;
		Game.landscape.drawWater(g);
		Game.landscape.drawOverlay(g);

		Game.font.drawString(Lang.strings, 54, 2, 16, 20, Game.canvasGraphics);
		Game.sprites.drawNumber(score,24,40,Game.canvasGraphics);

		Game.font.drawString(Lang.strings, 55, 176, 16, 24, Game.canvasGraphics);
		// The turn count is centred under the right-aligned label by subtracting half the label's
		// width from the right edge.
		Game.sprites.drawNumber(turnsLeft,176-(Game.font.stringWidth(55)>>1),40,Game.canvasGraphics);

		if (flashTimer > 0) {
			// The round number shows for 24 frames after each landing and is visible on the frames
			// where bit 1 of flashTimer is set, so it blinks in pairs.
			if ((flashTimer & 2) > 0) {
				Game.font.drawString(Lang.strings, 53, 88, 46, 17, Game.canvasGraphics);
				Game.sprites.drawNumber(round, 88, 70, Game.canvasGraphics);
			}
			flashTimer--;
		}


		if (gameOver) {
			// During the fade-out, a black band grows 13 pixels per tick of overTimer and reaches
			// 195 at 15. After that the whole screen is black, with the score and a prompt on it.
			if (overTimer < 16) {
				g.setColor(0);
				g.fillRect(0, 0, 176, overTimer * 13);
			}
			else {
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);

				Game.font.drawString(Lang.strings, 54, 88, 110, 17, Game.canvasGraphics);
				Game.sprites.drawNumber(score, 88, 134, Game.canvasGraphics);

				Game.menu.drawPrompt(g, -1, 0);
			}
		}

		drawHint(g);
		
		
	}

	final public void drawHint(Graphics g) {
		if (gameOver == true) return;
		
		// after a gap of over a second between frames, flash a pause marker for a while
		if (System.currentTimeMillis()-ticks > 1000) {
			// This also fires on the first call, because ticks starts at 0.
			hintTimer = 128;
		}
		ticks = System.currentTimeMillis();
		if (hintTimer < 0) return;
		hintTimer--;
		// Over 128 frames, the marker is steady while hintTimer is above 32 and then blinks on bit
		// 1 for the rest.
		if (hintTimer > 32 || (hintTimer & 2) != 0)
		{
			Game.terrain.drawIcon(g,140,184,0,0,1);

			g.setColor(0);
			g.fillRect(142, 186, 16, 16);
			g.setColor(0xff, 0, 0);
			g.fillRect(145, 189, 3, 10);
			g.fillRect(152, 189, 3, 10);
		}
	}

}
