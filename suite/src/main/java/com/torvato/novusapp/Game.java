/*
 * Runs the game: run loads every resource once, then repeats tick, repaint and serviceRepaints
 * about every 40 ms until GameEngine.running is false. tick and paint each switch on state, and
 * paint draws the pause menu over any screen. Key events from the event thread set held flags and
 * latch one-shot edge bits. Screens take those bits with pressed during tick, and tick then clears
 * any that were not taken.
 */
package com.torvato.novusapp;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop: loads the logo screen, texts and sprites, then runs the logo screen,
 * the menu, the store screen, the shooter and the lander. It holds the key flags under the names
 * each screen uses and the objects the screens draw with.
 */
public final class Game extends Canvas implements Runnable
{
	/** SPLASH and STORE are SplashScreen.screenState's values. */
	static final int LOADING = 0, SPLASH = 1, MENU = 2, SHOOTER = 3, STORE = 4, LANDER_LOADING = 5, LANDER = 6;
	static final int TICK_MS = 40;
	static final int LOADING_TEXT = 14;

	static int state = LOADING;
	static Random generator = new Random();

	static boolean leftHeld, rightHeld, fireHeld;
	static boolean leftKey, rightKey, upKey, selectKey;
	static boolean interrupted, pauseRequested;
	static final int MENU_EDGE = 1, SELECT_EDGE = 2, UP_EDGE = 4, DOWN_EDGE = 8;
	static int edges;

	static Particles particles;
	static Background background;
	static Menu menu;
	static SpriteRenderer renderer, sprites;
	static TextRenderer font;
	static Graphics canvasGraphics;
	static SpriteSet pauseIcon;
	static Landscape terrain, landscape;

	static SpriteSet[] shipSprites, altShipSprites, wreckSprites;
	static SpriteSet flameSprite, shotSprite, playerSprite, explosionSprite;
	static SpriteSet[] wormFlyFrames, wormLandFrames, wormTumbleFrames;
	static SpriteSet jetpackFrames, groundTiles;

	static BrickBreakerScreen shooter;
	static LandscapeLevel lander;

	Game()
	{
		setFullScreenMode(true);
	}

	/** A number from 0 to n, both included. */
	static int random(int n)
	{
		// nextInt(n + 1) yields 0..n, so n must be at least 0; random(3) can return each of 0, 1,
		// 2 and 3.
		return generator.nextInt(n + 1);
	}

	static synchronized void press(int edge)
	{
		// Static synchronized, so it shares the Game.class lock with pressed and the clearing
		// block in tick, which run on the loop thread.
		edges |= edge;
	}

	/** Takes a key edge: true once per press. */
	static synchronized boolean pressed(int edge)
	{
		// Reading and clearing the bit under one lock reports a press once: a second
		// pressed(SELECT_EDGE) in the same tick returns false.
		boolean was = (edges & edge) != 0;
		edges &= ~edge;
		return was;
	}

	static boolean menuKeyPressed()
	{
		return pressed(MENU_EDGE);
	}

	static boolean backPressed()
	{
		return menuKeyPressed();
	}

	static boolean selectKeyPressed()
	{
		return pressed(SELECT_EDGE);
	}

	static boolean confirmPressed()
	{
		return selectKeyPressed();
	}

	static boolean upPressed()
	{
		return pressed(UP_EDGE);
	}

	static boolean downPressed()
	{
		return pressed(DOWN_EDGE);
	}

	public void run()
	{
		load();
		while (GameEngine.running)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Sleeps for whatever is left of the tick, e.g. 40 - 30 = 10 ms; a 38 ms tick gives 2,
			// raised to the 5 ms floor.
			long wait = TICK_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (!NovusMidlet.instance.destroyed)
			NovusMidlet.instance.notifyDestroyed();
	}

	void load()
	{
		SplashScreen.loadResources();
		font = new TextRenderer();
		font.setLanguage(0);
		Texts.table = font;
		Lang.strings = font;
		particles = new Particles();
		background = new Background();
		menu = new Menu();
		GameEngine.softKeys = menu;
		renderer = sprites = new SpriteRenderer();
		terrain = landscape = new Landscape();

		SpriteSet enemy = new SpriteSet("/novus_enemy.png", 16);
		shipSprites = new SpriteSet[] { new SpriteSet("/novus_rider.png", 10), null, null, enemy };
		altShipSprites = new SpriteSet[] { null, null, null, enemy };
		wreckSprites = new SpriteSet[] { new SpriteSet("/novus_wreck.png", 12), null, null, new SpriteSet("/novus_debris.png", 8) };
		flameSprite = new SpriteSet("/novus_flame.png", 4);
		shotSprite = new SpriteSet("/novus_shot.png", 2);
		playerSprite = new SpriteSet("/novus_player.png", 16);
		explosionSprite = new SpriteSet("/novus_explosion.png", 24);
		SpriteSet worm = new SpriteSet("/novus_worm.png", 10);
		wormFlyFrames = wormLandFrames = wormTumbleFrames = new SpriteSet[] { worm };
		jetpackFrames = new SpriteSet("/novus_jetpack.png", 12);
		groundTiles = new SpriteSet("/novus_ground.png", 32);
		pauseIcon = new SpriteSet("/novus_pause.png", 20);

		shooter = new BrickBreakerScreen();
		lander = new LandscapeLevel();
		// state becomes SPLASH only after every load above, so until then tick matches no case and
		// paint just fills black.
		state = SPLASH;
	}

	void tick()
	{
		switch (state)
		{
			case SPLASH:
				if (selectKeyPressed())
					menu.open(true);
				break;
			case MENU:
				menu.tick();
				break;
			case STORE:
				SplashScreen.openStoreUrl();
				// Once Settings.showStore is false, the main menu opens and state becomes MENU.
				if (!Settings.showStore)
					menu.open(true);
				break;
			case LANDER_LOADING:
				if (lander.tickLoad())
					state = LANDER;
				break;
			case SHOOTER:
			case LANDER:
				// While paused, the pause menu takes the key edges and the game itself does not
				// advance.
				if (menu.paused)
					menu.tick();
				else if (state == SHOOTER)
					shooter.tick();
				else
					lander.updateGame();
				break;
		}
		// Pause requests raised by hideNotify outside the shooter or lander are dropped, so they
		// cannot pause a game started later.
		if (state != SHOOTER && state != LANDER)
			interrupted = pauseRequested = false;
		// Edges not taken during this tick are discarded here, so a press counts only in the tick
		// that follows it.
		synchronized (Game.class) { edges = 0; }
	}

	protected void paint(Graphics g)
	{
		canvasGraphics = g;
		switch (state)
		{
			case SPLASH:
			case STORE:
				SplashScreen.render(g);
				break;
			case MENU:
				menu.drawItems(g);
				break;
			case SHOOTER:
				shooter.drawScene(g);
				break;
			case LANDER:
				lander.renderScene(g);
				break;
			default:
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the text at 88, 110 in
				// the 176x220 frame.
				if (state == LANDER_LOADING)
					font.drawString(Texts.table, LOADING_TEXT, 88, 110, 17, g);
		}
		// Drawn after the scene so the pause box sits on top of it.
		if (menu != null && menu.paused)
			menu.drawItems(g);
	}

	protected void hideNotify()
	{
		interrupted = true;
		pauseRequested = true;
	}

	protected void keyPressed(int key)
	{
		setKey(key, true);
	}

	protected void keyReleased(int key)
	{
		setKey(key, false);
	}

	/** Left soft key: back / menu; right soft key: OK; select and 5: fire and OK. */
	void setKey(int key, boolean down)
	{
		if (key == -6 || key == -7)
		{
			// Soft keys latch an edge only on press; their release is ignored, and they never
			// reach the game-action switch.
			if (down)
				press(key == -6 ? MENU_EDGE : SELECT_EDGE);
			return;
		}
		int action = 0;
		try
		{
			// For a key code with no game action, getGameAction may throw; action then stays 0 and
			// no case below matches.
			action = getGameAction(key);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
			case LEFT:
				// The held flags follow both press and release, unlike the edges, which are only
				// set.
				leftHeld = leftKey = down;
				break;
			case RIGHT:
				rightHeld = rightKey = down;
				break;
			case UP:
				upKey = down;
				// On release press(0) sets no bit, so it leaves the edges unchanged.
				press(down ? UP_EDGE : 0);
				break;
			case DOWN:
				press(down ? DOWN_EDGE : 0);
				break;
			case FIRE:
				fireHeld = selectKey = down;
				press(down ? SELECT_EDGE : 0);
				break;
		}
	}
}
