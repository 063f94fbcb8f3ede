/*
 * Runs a full-screen canvas driven by its own thread. Each loop pass steps a byte state machine in
 * updateState, sleeps so the pass lasts at least 35 ms, then repaints and waits for the paint to
 * finish. paint, keyPressed and keyReleased dispatch on the same state to the message overlay, the
 * level controller or the game screen. init must run before startThread, because it builds those
 * collaborators and reads the screen size. Pausing stops audio and records a timestamp, and
 * resumeGame pushes GameScreen.startTime forward by the time spent paused.
 */
package unnamed;

import Worms.Worms_2;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Receives destroyApp when the loop sees exitRequested.
	 */
	private Worms_2 midlet;

	
	/**
	 * paint returns without drawing while this is false.
	 */
	public boolean canDraw;

	/**
	 * Checked after each frame's repaint; when true the loop shuts the game down and ends.
	 */
	public boolean exitRequested;

	private long frameStart;

	private long frameEnd;

	/**
	 * Milliseconds the previous loop pass took, including sleep and paint; the in-game state turns
	 * it into randomSeed.
	 */
	public long frameTime;

	/**
	 * Holds one of the STATE_ constants and is read by updateState, paint and both key handlers.
	 */
	public byte state;

	public static int screenHeight;

	public static int screenWidth;
	
	/**
	 * Together with elapsedMs this counts frames inside a one-second window.
	 */
	private int frameCount = 0;

	/**
	 * Keeps the overflow past 1000 ms: 990 + 40 gives 1030, which becomes 30 in the next window.
	 */
	private int elapsedMs = 0;

	public SudokuScreen levelController;

	public GameState gameState;

	private MessageOverlay messageOverlay;

	/**
	 * Volatile so that the running loop sees stopThread or startThread replace it and leaves at
	 * its next check.
	 */
	private volatile Thread gameThread;

	public GameScreen gameScreen;
	
	/**
	 * Holds the moment the pause began, and resumeGame reuses it to hold the pause length.
	 */
	public long pauseStartTime = 0L;
	
	public long freeMemoryAtStart;
    public static boolean paused;
	public static boolean wasRunningBeforePause;
	public static boolean levelRebuild;
	public static boolean resumeFlag;
	
	public GameCanvas(Worms_2 midlet) {
		this.freeMemoryAtStart = Runtime.getRuntime().freeMemory();
		this.midlet = midlet;
		canDraw = false;
		exitRequested = false;
		gameState = null;
		levelController = null;
		messageOverlay = null;
		paused = false;
		levelRebuild = false;
	}

	public final void init() {

		// Screen size is stored first because paint and the loop use these statics for every
		// frame.
		screenHeight = getHeight();
		screenWidth = getWidth();
		messageOverlay = new MessageOverlay(this);
		gameState = new GameState(this, "rpWoRmS2RMS_23");
		// GameState is built before Terrain, GameScreen and SudokuScreen because each of their
		// constructors takes it.
		gameState.terrain = new Terrain(this, gameState);
		gameScreen = new GameScreen(this, gameState);
		GameScreen.loadFonts();
		levelController = new SudokuScreen(this, gameState);
		levelController.startTimer();
		// The loop begins on the language picker drawn by paint.
		state = STATE_LOADING;
	}

	public void run() {
		// Once the field is nulled or replaced, this thread finishes its pass and stops.
		while (Thread.currentThread() == gameThread) {
			frameStart = System.currentTimeMillis();
			limitFrameRate();
			repaint(0, 0, screenWidth, screenHeight);
			// serviceRepaints blocks until paint returns, so frameTime covers the paint.
			serviceRepaints();
			frameEnd = System.currentTimeMillis();
			frameTime = frameEnd - frameStart;
			elapsedMs += frameTime;
			++frameCount;
			if (elapsedMs > 1000) {
				elapsedMs = elapsedMs - 1000;
				frameCount = 0;
			}
			// Shutdown order: stop audio, clear running, close the store (any error is swallowed
			// so shutdown goes on), stop the timers, destroy the midlet.
			if (exitRequested) {
				gameState.stopAudio();

				GameState.running = false;

				try { gameState.close(); } catch (Exception e) { }
				
				// Null checks cover an exit that comes before init has created these.
				if(levelController != null)
	    		{
	        		levelController.stopTimer();
	    		}
	    		if(gameScreen != null)
	    		{
	    			gameScreen.stopTimer();
	    		}
				
				midlet.destroyApp(false);
				break;
			}
		}
	}

	/**
	 * Steps the state, then pads the frame to 35 ms: if the step took 10 ms it sleeps 25 ms, and
	 * at 35 ms or more it only yields.
	 */
	private void limitFrameRate() {
		updateState();
		int frameDelay = 35;
		// Only the time this frame has taken so far counts, not the last frame's sleep.
		long elapsed = System.currentTimeMillis() - frameStart;
		try {
			if (elapsed < (long) frameDelay) {
				Thread.sleep((long) frameDelay - elapsed);
			} else {
				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized with pauseGame and the thread methods, so a pause cannot interleave with a
	 * state step.
	 */
	private synchronized void updateState() {

		switch (state) {
		case STATE_READY:
			
			// The empty flag decides between message 56 and message 150; only the latter refreshes
			// and stores a snapshot.
			if (!((RecordStoreBase) gameState).empty) {
				messageOverlay.show(56);
			} else {
				messageOverlay.show(150);
				gameState.refresh();
				GameState.savedSnapshot = gameState.snapshot();
			}
			state = STATE_MAIN_MENU;
			break;
		case STATE_MAIN_MENU:
			// The state is left unchanged here, so this update, clear and repaint repeat every
			// frame.
			gameState.update();
			messageOverlay.clear();
			repaint(0, 0, screenWidth, screenHeight);

			break;
		case STATE_MAIN_GAME:
			// Each transient state advances by one step per frame: MAIN_GAME, then
			// ENTER_MAIN_MENU, then BACK_FROM_CHILD.
			state = STATE_ENTER_MAIN_MENU;
			break;
		case STATE_ENTER_MAIN_MENU:
			state = STATE_BACK_FROM_CHILD;

			levelRebuild = false;

			// Audio resumes only while running, not paused, and with screenState other than 20 or
			// 0; BACK_FROM_CHILD, PAUSED and resumeGame use the same guard.
			if (!GameState.running || paused) {
				break;
			}
			
			if(SudokuScreen.screenState == 20 || SudokuScreen.screenState == 0) {
				break;
			}
			
			gameState.resumeAudio();

			break;
		case STATE_BACK_FROM_CHILD:

			if (!GameState.running || paused) {
				break;
			}
			
			if(SudokuScreen.screenState == 20 || SudokuScreen.screenState == 0) {
				break;
			}
			
			gameState.resumeAudio();

			break;
		case STATE_LARGE_CHILD_GAME_OVER:

			levelRebuild = true;
			
			if (levelRebuild) {
				// The message depends on the outcome: 18 when the level is done and the player
				// won, 53 when done and lost, 25 when not done.
				if (GameState.levelDone) {

					if (gameState.playerWon) {
						messageOverlay
								.show(18);
					} else {
						messageOverlay
								.show(53);
					}

				} else {
					messageOverlay
							.show(25);
				}
				gameState.terrain.reset();
				gameScreen.resetState();
				gameState.stopAudio();

				// The terrain and screen reset above let CAMPAIGN_SPROG start a fresh round.
				state = STATE_CAMPAIGN_SPROG;
			}

			break;
		case STATE_CAMPAIGN_SPROG:
			// Retried every frame until startRound succeeds; the overlay is cleared while it
			// fails.
			if (gameScreen.startRound()) {
				state = STATE_INGAME;
			} else {
				messageOverlay.clear();
			}

			break;
		case STATE_INGAME:
			// The active group's large flag chooses between updateState and tick, and both are
			// skipped while paused.
			if (GameState.groups[GameScreen.activeIndex].large) {
				if (!paused)
					gameScreen.updateState();
			} else {
				if (!paused)
					gameScreen.tick();
			}

			// fixed-point frame time in seconds
			gameScreen.randomSeed = FixedMath.fromInt((int) frameTime);
			// A 35 ms frame gives 35 / 1000, i.e. 0.035 s in FixedMath form.
			gameScreen.randomSeed = FixedMath.div(gameScreen.randomSeed,
					FixedMath.fromInt(1000));
			break;
		case STATE_LARGE_CHILD_CONTINUE:
			state = STATE_ENTER_MAIN_MENU;
			break;
		case STATE_PAUSED:

			// Input is reset before returning to the level controller so that no stale key carries
			// over.
			levelController.resetInput();
			if (GameState.running && !paused
					&& SudokuScreen.screenState != 20 && SudokuScreen.screenState != 0) {
				gameState.resumeAudio();
			}

			state = STATE_BACK_FROM_CHILD;

			break;
		}
	}

	/**
	 * States with no case here, including GAME_OVER and the transient ones, draw nothing for that
	 * frame.
	 */
	public final void paint(Graphics g) {
		if (!canDraw) {
			return;
		}
		/*
		 * The layer we want to show depends on the game state.
		 */

		switch (state) {

		case STATE_MAIN_MENU:
		case STATE_CAMPAIGN_SPROG:
			messageOverlay.paint(g);
			break;

		case STATE_BACK_FROM_CHILD:

			levelController.render(g);
			break;

		case STATE_LARGE_CHILD_GAME_OVER:

			break;
		case STATE_INGAME:
			gameScreen.paint(g);
			break;

		case STATE_LOADING:

			int topColors[] = { 0x14, 0x0A, 0x64 };
			int bottomColors[] = { 0x66, 0x5B, 0xC4 };
			int c[] = null;
			
			// Draws one 1-pixel row per y with a colour interpolated from top to bottom; rows land
			// at y - 1, so they cover -1 through screenHeight - 1.
			for (int y = 0; y <= screenHeight; y++) {

				c = GameState.interpolate(topColors, bottomColors,
						GameCanvas.screenHeight, y);
				g.setColor(c[0], c[1], c[2]);
				g.fillRect(0, y - 1, GameCanvas.screenWidth, 1);
			}

			// The logo's left edge sits 48 px left of centre: on a screen 176 wide that is x = 40.
			g.drawImage(GameState.image, (screenWidth >> 1) - 48, 20, 0);

			String textEnglish = "ENGLISH";
			String textFrench = "FRAN\u00c7AIS";
			String textItalian = "ITALIANO";
			String textDeutsch = "DEUTSCH";
			String textSpanish = "ESPA\u00d1OL";
			
			// The selected language is wrapped in ">> <<", and each line is centred by subtracting
			// half its width; lines sit 20 px apart from y = 70 to 150.
			if (GameState.language == 0)
				textEnglish = ">> " + textEnglish + " <<";
			GameState.font.drawText(g, textEnglish, (screenWidth >> 1)
					- (GameState.font.width(textEnglish) >> 1), 70);
			if (GameState.language == 1)
				textFrench = ">> " + textFrench + " <<";
			GameState.font.drawText(g, textFrench, (screenWidth >> 1)
					- (GameState.font.width(textFrench) >> 1), 90);
			if (GameState.language == 2)
				textItalian = ">> " + textItalian + " <<";
			GameState.font.drawText(g, textItalian, (screenWidth >> 1)
					- (GameState.font.width(textItalian) >> 1), 110);
			if (GameState.language == 3)
				textDeutsch = ">> " + textDeutsch + " <<";
			GameState.font.drawText(g, textDeutsch, (screenWidth >> 1)
					- (GameState.font.width(textDeutsch) >> 1), 130);
			if (GameState.language == 4)
				textSpanish = ">> " + textSpanish + " <<";
			GameState.font.drawText(g, textSpanish, (screenWidth >> 1)
					- (GameState.font.width(textSpanish) >> 1), 150);

			GameState.drawFooter(g);

			break;
		default:

			break;
		}
	}

	public final void keyPressed(int key) {
		/*
		 * How we handle keys depends on the game state.
		 */

		switch (state) {
		case STATE_INGAME:
			gameScreen.handleKey(key);
			break;
		case STATE_LARGE_CHILD_GAME_OVER:
			break;
		case STATE_BACK_FROM_CHILD:
			levelController.handleKey(key);
			break;
		case STATE_LOADING:
			// NUM2 or -1 moves the selection up and wraps from 0 to 4; NUM8 or -2 moves it down
			// and wraps from 4 to 0.
			if (key == Canvas.KEY_NUM2
					|| key == -1) {
				GameState.language--;
				if (GameState.language < 0)
					GameState.language = 4;
			}
			if (key == Canvas.KEY_NUM8
					|| key == -2) {
				GameState.language++;
				if (GameState.language > 4)
					GameState.language = 0;

			}

			if (key == Canvas.KEY_NUM5
					|| key == -7
					|| key == -5) {
				// Confirming loads the settings, saves them with the chosen language, and hands
				// over to READY on the next frame.
				GameState.loadSettings();
				GameState.saveSettings();
				state = STATE_READY;
			}

			break;
		default:
			/*
			 * Any other key, we just ignore.
			 */
			break;
		}
	}

	/**
	 * On release, keys reach the level controller, or cancelAim while in game; other states ignore
	 * them.
	 */
	public final void keyReleased(int key) {
		switch (state) {
		case STATE_BACK_FROM_CHILD:
			levelController.handleSystemKey(key);
			break;
		case STATE_INGAME:
			gameScreen.cancelAim(key);
			break;
		}
	}

	public final synchronized void startThread() {
		// Replacing the field makes any earlier thread's loop fail its identity check and stop.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void stopThread() {
		// Returns without waiting; the loop ends after its current pass.
		if (gameThread != null) {
			gameThread = null;
			Thread.yield();
		}
	}

	public final void hideNotify() {
		
		// On the main menu, hiding resets the timer and repeats READY's message and snapshot logic
		// instead of pausing.
		if (state == STATE_MAIN_MENU) {
		
			gameState.resetTimer = 0;
			
			if (!((RecordStoreBase) gameState).empty) {
				messageOverlay.show(56);
			} else {
				messageOverlay.show(150);
				gameState.refresh();
				GameState.savedSnapshot = gameState.snapshot();
			}
			
		} else 
			pauseGame();
	}
	
	public final synchronized void pauseGame() {
		
		Runtime runtime = Runtime.getRuntime();
		
		long availableMemory = runtime.freeMemory();
		
		if(state == STATE_INGAME) {
			
			gameState.resetTimer = 0;
		
		} else if (state == STATE_CAMPAIGN_SPROG) {

			// A round that had not started yet goes back to GAME_OVER, which rebuilds the level
			// and tries the round again.
			state = STATE_LARGE_CHILD_GAME_OVER;
			System.out.println("PAUSE GAME AND RECREATING LEVEL");
			gameState.terrain.reset();
			gameScreen.resetState();
		}
		
		// The !paused guard keeps a repeated call from overwriting wasRunningBeforePause or
		// pauseStartTime; when screenState is 20 or 0, paused stays false.
		if(!paused && SudokuScreen.screenState != 20 && SudokuScreen.screenState != 0) {
			
    		wasRunningBeforePause = GameState.running;
    		
    		gameState.stopAudio();
    	
    		GameState.running = false;

    		paused = true;
    		
    		System.out.println("m_bGamePaused: " + paused);
        	
    		resumeFlag = false;
    		
    		pauseStartTime = System.currentTimeMillis();
    	}
        
	}
	
	public final void resumeGame() {
		
		if(paused) {
			
			paused = false;
			
			// Paused at 10000 ms and resumed at 13500 ms gives 3500, which is added to pausedTotal
			// and GameScreen.startTime.
			pauseStartTime = System.currentTimeMillis() - pauseStartTime;
	
			GameState.pausedTotal += pauseStartTime;
			
			resumeFlag = false;
			
			// Running is restored to what it was before the pause, and audio resumes only in
			// BACK_FROM_CHILD under the usual guard.
			GameState.running = wasRunningBeforePause;
			
			if(GameState.running && state == STATE_BACK_FROM_CHILD) {
				
				
				if(!paused && SudokuScreen.screenState != 20 && SudokuScreen.screenState != 0) {
			    	  
					gameState.resumeAudio();
					
			    }
			}
			
			GameScreen.startTime += pauseStartTime;

		}
		 
	}

	/**
	 * Distinct codes compared only against state; READY is 0, the byte default, so state reads
	 * READY until init sets LOADING.
	 */
	private final static byte STATE_MAIN_MENU = 1;

	private final static byte STATE_MAIN_GAME = 2;

	private final static byte STATE_ENTER_MAIN_MENU = 9;

	private final static byte STATE_LARGE_CHILD_CONTINUE = 14;

	private final static byte STATE_LARGE_CHILD_GAME_OVER = 11;

	private final static byte STATE_BACK_FROM_CHILD = 10;


	private final static byte STATE_LOADING = 16;

	private final static byte STATE_READY = 0;

	private final static byte STATE_PAUSED = 15;

	private final static byte STATE_CAMPAIGN_SPROG = 12;

	private final static byte STATE_INGAME = 13;

}
