package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu (shooter, lander, language, "more games" when the descriptor names a store, and
 * exit), the language list, the pause menu over a running game, and the soft key labels. Items are
 * text ids.
 */
final class Menu
{
	static final int[] MAIN = { 0, 1, 2, 3, 15 };
	static final int[] MAIN_NO_STORE = { 0, 1, 2, 15 };
	static final int[] PAUSE = { 4, 5 };
	static final int[] LANGUAGES = { 9, 10, 11, 12, 13 };
	/** Soft key label k is text id SOFT_LABELS + k: 0 OK, 2 Back. */
	static final int SOFT_LABELS = 6;

	int[] items = MAIN;
	int count;
	int selected;
	boolean paused;

	/** Opens the main menu (true) or the pause menu over the running game (false). */
	void open(boolean main)
	{
		Game.interrupted = false;
		Game.pauseRequested = false;
		selected = 0;
		paused = !main;
		if (main)
		{
			showMain();
			Game.state = Game.MENU;
		}
		else
		{
			items = PAUSE;
			count = PAUSE.length;
		}
	}

	void showMain()
	{
		items = SplashScreen.storeUrl != null ? MAIN : MAIN_NO_STORE;
		count = items.length;
	}

	/** After the shooter's game over: back to the main menu. */
	void endGame(boolean resumed)
	{
		open(true);
	}

	/** After the lander's game over: back to the main menu. */
	void finish(boolean humanPlayer)
	{
		open(true);
	}

	void tick()
	{
		if (Game.upPressed())
			selected = (selected + count - 1) % count;
		if (Game.downPressed())
			selected = (selected + 1) % count;
		if (Game.menuKeyPressed())
		{
			if (items == LANGUAGES)
			{
				showMain();
				selected = 2;
			}
			else if (paused)
				paused = false;
		}
		if (Game.selectKeyPressed())
			choose(items[selected]);
	}

	void choose(int id)
	{
		switch (id)
		{
			case 0:
				Game.shooter.startGame(false);
				Game.state = Game.SHOOTER;
				break;
			case 1:
				Game.lander.initLevel(true);
				Game.state = Game.LANDER_LOADING;
				break;
			case 2:
				items = LANGUAGES;
				count = LANGUAGES.length;
				selected = Game.font.languageIndex;
				break;
			case 3:
				Settings.showStore = true;
				SplashScreen.screenState = Game.STORE;
				Game.state = Game.STORE;
				break;
			case 4:
				paused = false;
				break;
			case 5:
				open(true);
				break;
			case 15:
				GameEngine.running = false;
				break;
			default:
				Game.font.setLanguage(id - LANGUAGES[0]);
				showMain();
				selected = 2;
		}
	}

	void drawItems(Graphics g)
	{
		int top = 110 - count * 10;
		if (paused)
		{
			g.setColor(0x000040);
			g.fillRect(24, top - 8, 128, count * 20 + 16);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}
		for (int i = 0; i < count; i++)
		{
			if (i == selected)
			{
				g.setColor(0x4040C0);
				g.fillRect(28, top + i * 20, 120, 18);
			}
			Game.font.drawString(Texts.table, items[i], 88, top + i * 20 + 15, 17, g);
		}
		draw(g, items != LANGUAGES && !paused ? -1 : 2, 0);
	}

	/** Soft key labels: left and right label numbers, -1 for none. */
	void draw(Graphics g, int left, int right)
	{
		if (left >= 0)
			Game.font.drawString(Texts.table, SOFT_LABELS + left, 2, 218, 20, g);
		if (right >= 0)
			Game.font.drawString(Texts.table, SOFT_LABELS + right, 174, 218, 24, g);
	}

	void drawSoftKeys(Graphics g, int left, int right)
	{
		draw(g, left, right);
	}

	void drawPrompt(Graphics g, int left, int right)
	{
		draw(g, left, right);
	}
}
