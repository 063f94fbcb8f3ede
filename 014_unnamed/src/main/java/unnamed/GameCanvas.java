package unnamed;

import Worms.Worms_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game as a state machine on its own thread. States seen here: 16 language
 * choice, 0 language chosen, 1 loading, 9 and 2/14 transitions into 10, 10 menu, 11 level rebuild,
 * 12 round intro, 13 play.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private Worms_2             midlet;
	private volatile Thread     gameThread;
	private long                frameStartTime;
	private long                frameEndTime;
	public  long                frameTime;
	public  byte                state;
	public  boolean             initialized;
	public  boolean             quitRequested;

	public  long            pauseStartTime = 0;   // Time when pause started, then pause duration

	private int             fpsFrames     = 0;
	private int             fpsTimer      = 0;
	public GameMenu         mainMenu;
	public GameData         gameData;
	private ScreenRenderer  screenRenderer;
	public GameScreen       levelScreen;
	public long             freeMemoryAtStart;
	
	// ── Game pause / transition flags ────────────────────────────────────────
	public static boolean    gamePaused;
	public static boolean    transitionActive;
	public static boolean    pauseSuspended;
	
	// Constructor
	public GameCanvas(Worms_2 midlet) {
		this.setFullScreenMode(true);
		freeMemoryAtStart = Runtime.getRuntime().freeMemory();
		this.midlet   = midlet;
		this.initialized = false;
		this.quitRequested = false;
		gameData = null;
		mainMenu = null;
		screenRenderer = null;
		gamePaused     = false;
		transitionActive = false;

	}
	
	public final void initGame() {
		// Create screen manager
		this.screenRenderer = new ScreenRenderer(this);

		// Create game data
		this.gameData = new GameData(this, "rpWoRmS2RMS_21");

		// Create level
		this.gameData.level = new Level(this, this.gameData);

		// Create level screen
		this.levelScreen = new GameScreen(this, this.gameData);
		GameScreen.loadFonts();

		// Create main menu
		this.mainMenu = new GameMenu(this, this.gameData);

		// Start menu animation
		this.mainMenu.startTimer();

		// Go to language selection screen first
		state = 16;
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		// The loop ends when gameThread no longer refers to this thread. Calling startThread again
		// ends the old loop after its current frame.
		while (currentThread == gameThread) {
			// Timing starts before throttleFrame, so frameTime covers the update, the sleep and
			// the paint of the whole iteration.
			frameStartTime = System.currentTimeMillis();
			throttleFrame();
			// Render frame
			this.repaint(0, 0, 176, 208);   // request a call to paint()
			// Blocks until paint() returns, so frameTime includes drawing and the next update
			// never overlaps this frame's paint.
			this.serviceRepaints(); // block until the paint() drawing is complete so you know it's done before proceeding.
			// Log FPS
			frameEndTime = System.currentTimeMillis();
			frameTime = frameEndTime - frameStartTime;
			fpsTimer = (int)(fpsTimer + frameTime);
			fpsFrames++;

			// Subtracting keeps the overshoot, so 1030 ms carries 30 ms into the next second.
			if (fpsTimer > 1000) {
				fpsTimer = fpsTimer - 1000;
				fpsFrames = 0;
			}

			// Checked after painting, so the last frame is drawn before cleanup and destroyApp.
			if (quitRequested) {
				// Clean up
				if (this.mainMenu != null) {
					this.mainMenu.stopTimer();
				}

				if (this.levelScreen != null) {
					this.levelScreen.dispose();
				}

				// Request MIDlet to destroy
				this.midlet.destroyApp(false);

				break;
			}
		}
	}

	private void throttleFrame() {

			// Update game state
			this.updateState();

			// Throttle to 35 ms per frame
			try {

				// Uses the time spent since this iteration started. For example, 20 ms gives a
				// 15 ms sleep, and 35 ms or more only yields.
				long elapsed = System.currentTimeMillis() - frameStartTime;
				if (elapsed < 35) {
					long sleepTime = 35 - elapsed;
					Thread.sleep(sleepTime);
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	private synchronized void updateState() {
		switch (this.state) {
			case 0:
				// Language chosen
				if (!this.gameData.empty) {
					this.screenRenderer.setScreen(45);
				} else {
					this.screenRenderer.setScreen(126);
					this.gameData.saveProgress();
					GameData.savedSlot = this.gameData.getSlot();
				}
				this.state = 1;
				break;
			case 1:
				// Loading
				this.gameData.loadGame();
				this.screenRenderer.update();
			    // Trigger repaint
			    this.repaint(0, 0, 176, 208);
				break;
			case 2:
				this.state = 9;
				break;
			case 9:
				this.state = 10;
				transitionActive = false;
				break;
			case 10:
				// Menu
				this.repaint(0, 0, 176, 208);
				break;
			case 11:
				transitionActive = true;

				if (transitionActive) {
				    if (GameData.bonusMode)
				        this.screenRenderer.setScreen(41);
				    else
				        this.screenRenderer.setScreen(13);
				    this.gameData.level.reset();
				    this.levelScreen.resetState();
				    this.state = 12;
				}
				break;
			case 12:
			    // Stays in state 12, redrawing the intro, until startRound reports it is done.
			    if (this.levelScreen.startRound()) {

			        this.state = 13;
			    } else {
			        // Intro not finished yet — keep showing it
			        this.screenRenderer.update();
			    }
				break;
			case 13:
				// Update game
				if (GameData.teams[GameScreen.selectedIndex].active) {
				    if (!gamePaused)
			        this.levelScreen.updateState();
				}
				else {
			    if (!gamePaused)
					this.levelScreen.updateGame();
				}

			// Smooth time in case of slow device
			this.levelScreen.heading = FixedMath.toFixed((int)this.frameTime);
			this.levelScreen.heading = FixedMath.divide(this.levelScreen.heading, FixedMath.toFixed(1000));
				break;
			case 14:
				this.state = 9;
				break;
			case 15:
				// Reset and show main menu
				this.mainMenu.reset();
			    this.state = 10;
				break;
		}
	}


	// Paint
	public final void paint(Graphics g) {
		// Nothing is drawn until initialized is true.
		if (!this.initialized) return;
		switch (this.state) {
			case 16:
			    {
			        int[] col1 = {20, 10, 100}, col2 = {102, 91, 196};
			        // One-pixel rows from col1 at the top to col2 at the bottom. Row i is filled
			        // at y = i - 1.
			        for (int i = 0; i <= 208; i++) {
			            int[] color = GameData.interpolateColor(col1, col2, 208, i);
			            g.setColor(color[0], color[1], color[2]);
			            g.fillRect(0, i - 1, 176, 1);
			        }

			        g.drawImage(GameData.logo, 40, 20, 0);
			        String s = "ENGLISH";
			        if(GameData.languageIndex == 0)
				        s = ">> ENGLISH <<";
			        // 88 is half the 176-pixel width, so each label is centred horizontally.
			        GameData.font.drawText(g, s, 88 - (GameData.font.measure(s) >> 1), 70);
			        s = "FRANÇAIS";
			        if(GameData.languageIndex == 1)
				        s = ">> FRANÇAIS <<";
			        GameData.font.drawText(g, s, 88 - (GameData.font.measure(s) >> 1), 90);
			        s = "ITALIANO";
			        if(GameData.languageIndex == 2)
				        s = ">> ITALIANO <<";
			        GameData.font.drawText(g, s, 88 - (GameData.font.measure(s) >> 1), 110);
			        s = "DEUTSCH";
			        if(GameData.languageIndex == 3)
				        s = ">> DEUTSCH <<";
			        GameData.font.drawText(g, s, 88 - (GameData.font.measure(s) >> 1), 130);
			        s = "ESPAÑOL";
			        if(GameData.languageIndex == 4)
				        s = ">> ESPAÑOL <<";
			        GameData.font.drawText(g, s, 88 - (GameData.font.measure(s) >> 1), 150);
			        GameData.drawFooter(g);
			    }
				break;
			case 11:
				break;
			case 12:
			case 1:
			    this.screenRenderer.draw(g);
			    break;
			case 13:
			    this.levelScreen.render(g);
				break;
			case 10:
			    this.mainMenu.paint(g);
				break;
		}
	}

	// Input handling
	public final void keyPressed(int key) {
		int action = this.toKey(key);
		// Codes that toKey passes through unchanged can be negative, so -1 becomes 1 and matches
		// "up" below.
		if (action < 0) action = -action;

		switch (this.state) {
			case 16:
				// 50, 56 and 53 are the keypad '2', '8' and '5' codes. Choices wrap within 0..4.
				if ((action == 50) || (action == 1))
				{
			        GameData.languageIndex--;
			        if (GameData.languageIndex < 0)
				        GameData.languageIndex = 4;
				}
				if ((action == 56) || (action == 6))
				{
		           GameData.languageIndex++;
		           if (GameData.languageIndex > 4)
			           GameData.languageIndex = 0;
				}
				if ((action == 53)
				 || (action == 22)
				 || (action == 20))
				{
		           GameData.resetSettings();
		           GameData.saveSettings();
		           this.state = 0;
				}
				break;
			case 13:
			    this.levelScreen.onKey(action);
				break;
			case 10:
				this.mainMenu.onKey(action);
				break;
			case 11:
			    break;
		}
	}

	public final void keyReleased(int key) {
		int action = this.toKey(key);
		if (action < 0) action = -action;

		switch (this.state) {
			case 13:
			    this.levelScreen.resetShot(action);
				break;
		}
	}

	// Helper static method for garbage collection
	private static void collectGarbage() {
		// Runs on the caller's thread, so resumeGame blocks for about 500 ms. An interrupted sleep
		// is ignored.
		try {
			System.gc();
			System.gc();
			Thread.sleep(500);
		} catch (Exception ex) {
			// Ignore
		}
	}

	// Thread management
	public final synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void pauseThread() {
		System.out.println("PAUSE THREAD");
		pauseGame();

		if (gameThread != null) {
			// Give the game loop a chance to run
			Thread.yield();
		}
	}

	public final void hideNotify() {
		// Called when the canvas is hidden
		pauseGame();
	}


	public final synchronized void pauseGame() {
		Runtime runtime = Runtime.getRuntime();
		runtime.freeMemory();

		if (this.state == 1) {
			System.out.println("STATE_LOADING_UPDATE");
		}

		if (this.state == 13) {
			// Reset pending ticks while playing
		    gameData.pendingTicks = 0;
		}

		// If the round intro was showing, go back and rebuild the level
		if (this.state == 12) {
		    this.state = 11;
			System.out.println("PAUSE GAME AND RECREATING LEVEL");
		    this.gameData.level.reset();
		    this.levelScreen.resetState();
		}

		// State fixes above still apply on this early return. Repeated calls keep the first
		// pauseStartTime.
		if (gamePaused
		 || (GameMenu.screenState == 20)
		 || (GameMenu.screenState == 0)) return;
		    gamePaused = true;
			System.out.println("m_bGamePaused: " + gamePaused);
			pauseSuspended = false;
		    // Record when pause started
			pauseStartTime = System.currentTimeMillis();
	}

	public final void resumeGame() {
		if (!gamePaused)
			return;

		gamePaused = false;

		// Calculate pause duration
		pauseStartTime = System.currentTimeMillis() - pauseStartTime;

		// Add to total paused time
		GameData.pausedTime += pauseStartTime;

		pauseSuspended = false;

		// Runs after the duration is taken, so its 500 ms sleep is not counted as paused time.
		collectGarbage();

		// Shift the phase start so paused time doesn't count
		GameScreen.phaseStart    += pauseStartTime;
	}

	// Key code conversion
	public int toKey(int keyCode) {
		// Maps these device codes to the action values keyPressed and the screens handle. All
		// other codes are returned unchanged.
		if (keyCode == -6) return 21;
		if (keyCode == -7) return 22;
		if (keyCode == -2) return 6;
		if (keyCode == -3) return 2;
		if (keyCode == -4) return 5;
		if (keyCode == -5) return 20;
		return keyCode;
	}
}
