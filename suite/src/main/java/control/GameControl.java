/*
 * Runs a MIDP game from one static controller. init reads the descriptor properties, loads the
 * saved settings and progress records and enters the splash state. run is the frame loop: it sends
 * a tick through event, repaints and sleeps. event hands each tick and paint first to the handler
 * of the current gameState (splash, menu, game or text dialog) and then to Ui. A negative
 * currentScreen makes run call changeState, which picks the next gameState and loads its assets
 * through the enterMenu events. Input arrives as bit masks in pressedKeys and newKeys and is taken
 * with consumeKey.
 */
package control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameControl
{
	/**
	 * When true, run skips ticks and paint draws only the overlay. It is set by init and pauseGame
	 * and cleared by resumeGame.
	 */
	public static boolean paused;
	/**
	 * paint draws nothing unless repaintPending is set; run sets it from drawEnabled before each
	 * serviceRepaints. loading is set through setRepaintFlag, and while it holds, run stops
	 * ticking and paint shows the loading box.
	 */
	private static boolean drawEnabled = true, repaintPending, loading;

	public static boolean hasProgress;
	public static long lastTime;

	public static String version, selectLabel, okLabel, cancelLabel,
		exitLabel, leftLabel, rightLabel, commonLabel;
	public static int languageIndex;

	/**
	 * pressedKeys collects bits from pressKey until consumeKey or clearInputFlags removes them;
	 * newKeys collects bits from addKey until releaseKey clears them.
	 */
	public static int pressedKeys, newKeys;

	public static Ui softKeyImage1,
		softKeyImage2,
		softKeyImage3,
		softKeyImage4,
		softKeyImage5,
		softKeyImage6;

	public static GameMidlet midlet;


	/**
	 * Starts as -1 so that no case in event matches; init sets -2 so the first changeState moves
	 * to the splash state 0.
	 */
	public static int gameState = 0xffffffff, demoMode, adType;
	/**
	 * The idle check in run only runs when this is above zero, so the default of zero turns it
	 * off.
	 */
	public static int canvasVariance, idleThreshold = 00000;
	private static int[] menuKeys;

	public static int screenWidth, screenHeight;
	/**
	 * Fallback dialog sequence: show screen 2, then go to -2000000000, which in the dialog state
	 * leads to exitGame.
	 */
	public static final int[] defaultKeys = {2, -2000000000};

	public static String upSellUrl, pendingUrl = null, demoUrl;


	public static boolean noSettings = false;
	public static boolean firstFrame = true;
	public static boolean repaintNeeded = false;
	private static boolean textsLoaded = false;
	private static boolean quitShown = false;
	public static boolean cheatsEnabled = false;
	public static boolean legacyFlag = false;
	public static boolean useOffscreen = false;
	public static boolean resumeFlag;

	public static Image offscreenImage = null;


	public static GameCanvas gameCanvas;

	public static Thread mainThread, gameThread;


	private static long lastLeftPress = -1, lastRightPress = -1;

	public static Command leftCommand, rightCommand;
	public static int leftPriority, rightPriority;
	public static Ui leftSoftKey, rightSoftKey;
	public static Display display;


	/**
	 * Shared dialog arguments. Integer entries are text ids, queued by the -2000000005 dialog
	 * event and replaced by their strings on -2000000006; index 1 is caption text, 2 page title, 3
	 * the last label.
	 */
	private static Object[] params = {null, null, new Integer(570360464), null};

	public static int frameCounter;
	// screens shown one after another by the dialog state
	private static int[] keyList = defaultKeys;
	/**
	 * Position in keyList; handleDialogAction reads and advances it, and the -2000000007 dialog
	 * event resets it to 0.
	 */
	private static int keyIndex;

	public static int loadingType = 0;


	public static byte[] padBuffer = new byte[53];

	public static int busyFlag = 0;

	public static String menuLabelA, menuLabelB;


	public static String demoMessage, upSellMessage;

	public static long lastHintTime = 0;
	/**
	 * Tick counters for the double-press detection in pressKey. They are set to 4 there and
	 * lowered by one on each unpaused tick in run, down to 0.
	 */
	private static final byte[] keyCooldown = new byte[3];

	public static int tapCount;


	/**
	 * Set to 1 when the game is left with -1, so the next menu start opens screen 2 with the main
	 * menu pushed beneath it.
	 */
	private static int pendingAction = 0;


	/**
	 * Parallel stacks of previous screen ids and list selections. startScreen(8) pops one of each,
	 * so they must always be pushed together.
	 */
	private static Stack screenStack, paramStack;

	/**
	 * Twenty boxed integers 0 to 19, filled by the -2000000004 menu event. pushState indexes it
	 * directly, so pushed values must stay in that range.
	 */
	private static Integer[] intCache;

	public static byte demoState;


	/**
	 * The offscreen buffer is rebuilt only when useOffscreen is set and a dimension really
	 * changes; a call with the same size just stores the values.
	 */
	public static void setSize(int width, int height)
	{
		if (useOffscreen && (height != screenHeight || width != screenWidth))
		{
			offscreenImage = Image.createImage(width, height);
		}
		screenWidth = width;
		screenHeight = height;
	}


	/**
	 * lastTime is reset before the thread starts, so its first tick measures from now and not from
	 * the pause. Joining the previous main thread, unless it is the caller, keeps two frame loops
	 * from running at once.
	 */
	private static void startGameThread()
	{
		lastTime = System.currentTimeMillis();
		gameThread = new Thread(gameCanvas);
		if (mainThread != null && mainThread != Thread.currentThread())
		{
			try { mainThread.join(); } catch (Exception e) {}
		}
		gameThread.start();
	}


	/**
	 * Reads the application descriptor once during init. Bad numbers for the ad and demo modes
	 * fall back to 0 instead of failing.
	 */
	private static void readDescriptor()
	{
		version = Util.getAppProperty(midlet, "MIDlet-Version");
		GameCanvas.setSoftKeysSwapped(Util.parseFlag(Util.getAppProperty(midlet, "")));
		String _canvasVariance = Util.getAppProperty(midlet, "Glu-Canvas-Variance");
		canvasVariance = (_canvasVariance == null) ? 0 : Integer.parseInt(_canvasVariance);

		String _adType = Util.getAppProperty(midlet, "");
		upSellUrl = Util.getAppProperty(midlet, "ms-upSellUrl");
		try
		{
			// Values outside 0 to 2 become 0, and mode 2 without an up-sell URL drops to 1. For
			// example, "2" with no URL gives adType 1.
			adType = _adType == null ? 0 : Integer.parseInt(_adType);
			if (adType < 0 || adType > 2)
			{
				adType = 0;
			}
			if (upSellUrl == null && adType == 2)
			{
				adType = 1;
			}
		}

		catch (Exception e)
		{
			adType = 0;
		}

		String _demoMode = Util.getAppProperty(midlet, "ms-demoMode");
		demoUrl = Util.getAppProperty(midlet, "ms-demoUrl");
		try
		{
			demoMode = _demoMode == null ? 0 : Integer.parseInt(_demoMode);
			// Mode 2 needs a demo URL; without one it is lowered to 1, and a value that is not a
			// number gives 0.
			if (demoMode == 2 && demoUrl == null)
			{
				demoMode = 1;
			}
		}
		catch (Exception e)
		{
			demoMode = 0;
		}
		// Any nonzero demo mode turns demo handling on and marks the demo as already ended, which
		// decides the buy text built in the menu events.
		if (demoMode != 0)
		{
			demoEnabled = true;
			demoEnded = true;
			demoState = -1;
		}

		legacyFlag = false;
		noSettings = Util.parseFlag(Util.getAppProperty(midlet, "Glu-No-Settings"));
		useOffscreen = false;
		cheatsEnabled = Util.parseFlag(Util.getAppProperty(midlet, "Glu-Cheats-Enable"));
		String _idleThreshold = Util.getAppProperty(midlet, "Glu-Idle-Threshold");
		// Unlike the two modes above, this parse is not caught, so a malformed threshold throws
		// out of init.
		if (_idleThreshold != null) idleThreshold = Integer.parseInt(_idleThreshold);
		Util.getAppProperty(midlet, "Glu-Sound-Type");

		String _skipAutoplay = Util.getAppProperty(midlet, "ms-multiLang");
		// The value "1" is passed on as "multi" and a missing property as an empty string; any
		// other value is passed as it stands.
		setLanguage(_skipAutoplay == null ? "" : _skipAutoplay.equals("1") ? "multi" : _skipAutoplay);
		String _skipKeyCheck = Util.getAppProperty(midlet, "");
		if (_skipKeyCheck == null) return;
		Integer.parseInt(_skipKeyCheck);
	}


	/**
	 * Queues the soft-key sprites and text resources, loads them in one batch with loadQueued,
	 * then reads strings and sprites out of the loaded set. getSprite and getString here depend on
	 * those ids having been queued first. finishLoading closes the batch after the preloads.
	 */
	public static void loadResources()
	{
		Util.queue(628884950);
		Util.queue(628884338);

		Util.queue(33555163);
		Util.queue(33555164);
		Util.queue(33555165);
		Util.queue(33555166);
		Util.queue(33555167);
		Util.queue(33555168);
		Util.loadQueued();
		{
			selectLabel = Util.getString(1644102271);
			okLabel = Util.getString(1644102274);
			cancelLabel = Util.getString(1644102272);
			Util.getString(1644102273);
			leftLabel = Util.getString(1644102275);
			rightLabel = Util.getString(1644102277);
			commonLabel = Util.getString(1644102276);
			menuKeys = Util.getInts(32767);
		}

		Ui.pleaseWaitText = Util.getString(570360515);
		Ui.loadingText = Util.getString(570360516);

		//	HUD
		Ui.trackText = Util.getString(570360509);
		Ui.scoreText = Util.getString(570360513);
		Ui.livesText = Util.getString(570360514);
		Ui.timesText = Util.getString(570360511);
		Ui.onText = Util.getString(570360512);

		softKeyImage1 = Util.getSprite(33555163);
		softKeyImage2 = Util.getSprite(33555164);
		softKeyImage3 = Util.getSprite(33555165);
		softKeyImage4 = Util.getSprite(33555166);
		softKeyImage5 = Util.getSprite(33555167);
		softKeyImage6 = Util.getSprite(33555168);

		// Maps one resource id to another; releaseResources queues both ids again.
		Util.mapResource(1107297147, 1124074362);

		menuLabelA = Util.getString(570360519);
		menuLabelB = Util.getString(570360519);
		// The up-sell text with the URL text inserted is used only in ad mode 2 with a URL; mode 1
		// uses a plain message, and mode 0 leaves upSellMessage null.
		if (upSellUrl != null && adType == 2)
		{
			upSellMessage = Util.format(Util.getString(570360521), new String[]{Util.getString(570360517)});
		}
		else
		if (adType == 1)
		{
			upSellMessage = Util.getString(570360522);
		}

		Util.getString(570360523);

		// Same choice for the demo text: mode 2 with a URL gets the formatted message, mode 1 the
		// plain one, and otherwise it stays null until checkDemo.
		if (demoUrl != null && demoMode == 2)
		{
			demoMessage = Util.format(Util.getString(570360529), new String[]{Util.getString(570360517)});
		}
		else if (demoMode == 1)
		{
			demoMessage = Util.getString(570360528);
		}

		Util.getInts(628884476);
		int[] sprites = Util.getInts(628884571);

		// Each id in the loaded list is preloaded before finishLoading ends the batch.
		for (int i = 0; i < sprites.length; i += 1)
		{
			Util.preload(sprites[i]);
		}

		Util.finishLoading();
	}


	/**
	 * The order matters. readDescriptor sets the soft-key swap that decides the command
	 * priorities, the canvas height is increased by canvasVariance, Util.init must come before the
	 * record reads, and changeState(0) moves from -2 to the splash state.
	 */
	public static GameCanvas init()
	{
		gameState = -2;
		paused = true;

		gameCanvas = new GameCanvas();

		readDescriptor();
		// Swapped soft keys trade priorities 1 and 2; handleCommand maps a command back to a side
		// by comparing its priority with these.
		leftPriority = GameCanvas.swapSoftKeys ? 2 : 1;
		rightPriority = GameCanvas.swapSoftKeys ? 1 : 2;

		setSize(gameCanvas.getWidth(), gameCanvas.getHeight()
			+ canvasVariance);
		Util.init(4);

		loadSettings();
		loadProgress();

		changeState(0);

		return gameCanvas;
	}


	/**
	 * Record 0 holds the sound flag followed by Ui's settings. A missing record gives the
	 * defaults. A record that cannot be read is deleted and a RuntimeException is thrown, so the
	 * next start falls back to the defaults.
	 */
	private static void loadSettings()
	{
		boolean loaded = false;
		if (Util.hasRecord(0))
		{
			try
			{
				byte[] data = Util.readRecord(0, 1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				Sound.enabled = stream.readBoolean();
				Ui.loadSettings(stream);
				stream.close();
				loaded = true;
			}
			catch (IOException e)
			{
				Util.deleteRecord(0);
				throw new RuntimeException();
			}
		}
		if (!loaded)
		{
			Sound.enabled = true;
			Ui.defaultSettings(commonLabel);
		}
	}


	/**
	 * Writes the same layout that loadSettings reads. If the content ever passes 512 bytes, the
	 * padding loop does not run and the record is written unpadded.
	 */
	private static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeBoolean(Sound.enabled);
			Ui.saveSettings(stream);
			// records are padded to a fixed size
			int padding = 512 - buffer.size();
			while (padding-- > 0)
			{
				buffer.write(0);
			}
			Util.writeRecord(0, 1, buffer.toByteArray());
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}


	/**
	 * Record 1 holds hasProgress, Hud.progress and levelIndex. A missing record is created through
	 * resetProgress; a record that cannot be read is deleted and a RuntimeException is thrown.
	 */
	private static void loadProgress()
	{
		boolean loaded = false;
		if (Util.hasRecord(1))
		{
			try
			{
				byte[] data = Util.readRecord(1, 1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				hasProgress = stream.readBoolean();
				Hud.progress = stream.readByte();
				// Stored as a signed byte, so only levelIndex values from -128 to 127 survive a
				// save and load unchanged.
				levelIndex = stream.readByte();
				stream.close();
				loaded = true;
			}
			catch (IOException e)
			{
				Util.deleteRecord(1);
				throw new RuntimeException();
			}
		}
		if (!loaded)
		{
			resetProgress();
		}
	}


	private static void saveProgress()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeBoolean(hasProgress);
			stream.writeByte(Hud.progress);
			stream.writeByte(levelIndex);
			// Three bytes of content, so 509 zero bytes follow.
			int padding = 512 - buffer.size();
			while (padding-- > 0)
			{
				buffer.write(0);
			}
			Util.writeRecord(1, 1, buffer.toByteArray());
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}


	/**
	 * Clears the progress flag and counter and saves right away. levelIndex is not reset here and
	 * is written with its current value.
	 */
	private static void resetProgress()
	{
		hasProgress = false;
		Hud.progress = 0;
		demoState = -1;
		saveProgress();
	}


	/**
	 * "multi" selects index 7; any other name is looked up by its position in a token list, and a
	 * name that is not found uses position 0.
	 */
	public static void setLanguage(String language)
	{
		if (language == null)
		{
			language = " ";
		}
		int index;
		if (language.equals("multi"))
		{
			index = 7;
		}
		else
		{
			int count = 0;
			int start = 0;
			int end;
			while ((end = "".indexOf(0, start)) != -1
				&& !"".substring(start, end).equals(language))
			{
				start = end + 1;
				count++;
			}
			if (end == -1)
			{
				count = 0;
			}
			Util.setLanguage(Util.parseToken("", count));
			index = Util.parseToken("", count);
		}
		languageIndex = index;
	}


	/**
	 * The loop runs only while gameThread is the thread that entered run. pauseGame, a caught
	 * exception, a change to exit state or a newer game thread end it.
	 */
	public static void run()
	{
		mainThread = Thread.currentThread();
		do
		{
			try
			{
				long timeNow = System.currentTimeMillis();
				// The +1 keeps the step at least 1 ms when two frames fall in the same
				// millisecond.
				long timePassed = timeNow - lastTime + 1;
				lastTime = timeNow;
				// If the idle check pauses a running game, resumeGame is called and this loop
				// returns.
				if (idleThreshold > 0)
				{
					boolean savedPaused = paused;
					GameCanvas.checkIdle(timePassed);
					if (!savedPaused && paused)
					{
						resumeGame();
						return;
					}
				}
				// The tick event goes to the state handler; in the game state, handleTick receives
				// the elapsed milliseconds.
				if (!paused && !loading)
				{
					event(-2000000009, (int) timePassed, null);

					for (int i = 0; i < 3; ++i)
					{
						if (keyCooldown[i] > 0)
						{
							keyCooldown[i]--;
						}
					}

					// Screens below zero are requests for a gameState change. For example,
					// startScreen(-1) from the menu leads here to changeState(-1), which enters
					// the game state.
					if (currentScreen < 0)
					{
						changeState(currentScreen);
					}
				}
				else
				{
					// While paused or loading, no tick is sent and the loop only idles for 50 ms
					// before repainting.
					Util.sleep(50L);
				}
				gameCanvas.repaint();
				// Repaint and serviceRepaints are called together, so paint runs before the sleep
				// and sees repaintPending set.
				repaintPending = drawEnabled;
				gameCanvas.serviceRepaints();
				long threadSleepTime = 100;

				if (busyFlag == 0)
				{
					timeNow = System.currentTimeMillis() - timeNow;

					drawEnabled = true;

					// When not busy, the sleep is max of minus the frame time and 10; for any
					// frame time of zero or more this is 10 ms. Busy frames keep the 100 ms set
					// above.
					threadSleepTime = Math.max(0 - timeNow, 10);
				}
				else
				{
					drawEnabled = true;
				}

				if (threadSleepTime > 0)
				{
					Util.sleep(threadSleepTime);
				}
			}
			catch (Exception e)
			{
				// Any exception is logged with the Ui trace and ends the frame loop by clearing
				// gameThread.
				Ui.log("Ex in Control.run() (trace=\"" + Ui.trace + "" +
					e.toString(), true);
				gameThread = null;
			}
		} while (gameThread == mainThread);
	}


	/**
	 * Synchronized so that ticks from run and calls from other threads, such as paint, never enter
	 * the state handlers at the same time. Returns whether any handler consumed the event.
	 */
	public static synchronized boolean event(int eventId, int param, Object data)
	{
		boolean isConsumed = false;
		try
		{
			switch (gameState)
			{
				case 0:
					isConsumed = Ui.splashEvent(eventId, param, data);
					break;
				case 1:
					isConsumed = handleMenuEvent(eventId, param, data);
					break;
				case 2:
					isConsumed = handleGameEvent(eventId, param, data);
					break;
				case 3:
					isConsumed = handleLevelEvent(eventId, param, data);
					break;
			}

			// Ui's key handling and its own event handler see an event only when the state handler
			// did not consume it; both are asked, and their results are combined.
			if (!isConsumed)
			{
				isConsumed |= Ui.handleKeys(eventId, param);
				isConsumed |= Ui.event(eventId, param, data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Ui.log("Ex in Control.event() [" + Ui.getScreenName() +
				"] (trace=\"" + Ui.getTrace() + "" + e.toString(), true);
			gameThread = null;
		}
		return isConsumed;
	}


	/**
	 * The transition table. The event -2000000008 with the new state is sent while gameState still
	 * holds the old value, so the state being left handles it. The value is then changed, input is
	 * cleared and enterMenu runs the load events for the new state.
	 */
	private static void changeState(int eventParam)
	{
		int screenToBeSet = -1;

		switch (gameState)
		{
			case -2: // splash screen
				screenToBeSet = 0;
				break;

			case 0:
				// Leaving the splash state plays a sound and sets quitShown, so that the later
				// move into the game also unloads that sound.
				Sound.play(721486081, 1);
				quitShown = true;
				screenToBeSet = 1;
				break;

			case 1:
				if (eventParam == -1)
				{
					clearInputFlags();
					newKeys = 0;

					Sound.stop();
					Sound.unload(721486080);
					if (quitShown)
					{
						Sound.unload(721486081);
					}
					screenToBeSet = 2;
					break;
				}

				// In the menu, -2 first fills the dialog arguments with the up-sell text; any
				// value other than -1 then moves to dialog state 3.
				if (eventParam == -2)
				{
					showDialog(adType, upSellUrl, 0, upSellMessage, null, null);
				}
				screenToBeSet = 3;
				break;

			case 2:
				switch (eventParam)
				{
					case -2000000003: // demo screen hit
						showDialog(demoMode, demoUrl, 0, demoMessage, null, Util.getString(570360527));
						screenToBeSet = 3;
						break;
					case -1: // exit while playing
						// Leaving a running game saves the score and settings and sets
						// pendingAction 1, then falls through to the menu state like -2000000000.
						Ui.saveScore(getScore(), getTitle());
						saveSettings();
						setPendingAction(1);
						// falls through
					case -2000000000:
						screenToBeSet = 1;
						break;
					default:
						break;
				}
				break;

			case 3:
				// In dialog state 3, -1 returns to the menu and drops any URL; any other negative
				// screen leads to exitGame, which opens pendingUrl if one is set.
				if (eventParam == -1)
				{
					pendingUrl = null;
					screenToBeSet = 1;
				}
				else
				{
					screenToBeSet = -3;
				}
				break;
		}

		if (screenToBeSet == -3)
		{
			// Clearing gameThread ends run's loop before the MIDlet is destroyed.
			gameThread = null;

			exitGame();
			return;
		}
		if (screenToBeSet != -1)
		{
			event(-2000000008, screenToBeSet, null);

			System.gc();
			gameState = screenToBeSet;
			clearInputFlags();
			newKeys = 0;

			enterMenu(false);
		}
	}


	/**
	 * Builds a two-step dialog in the shared params array. With a caption and no numeric id,
	 * keyList becomes {1, next}: screen 1 shows the caption, and then next is -2000000000 if a URL
	 * is pending, which exits and opens it, or -1, which returns to the menu.
	 */
	private static void showDialog(int adId, String url, int params, String caption, String okLabel, String cancelLabel)
	{
		if (adId == 2) pendingUrl = url;

		int[] keys = new int[10];
		Object[] p = getLevelData();
		keys[1] = pendingUrl != null ? -2000000000 : -1;
		Object lastValue;
		if (params != 0)
		{
			keys[0] = 0;
			p[0] = new Integer(params);
			lastValue = null;
		}
		else
		if (caption != null)
		{
			keys[0] = 1;
			// The caption is prepared and a placeholder in it is replaced by the URL, or by an
			// empty string when there is none.
			p[1] = Util.replace(Util.prepareText(caption), "", url == null ? "" : url);
			lastValue = cancelLabel;
		}
		else
		{
			keys = defaultKeys;
			lastValue = null;
		}
		// The last slot always gets lastValue, which is the cancel label in the caption case and
		// null in the others.
		p[p.length - 1] = lastValue;
		if (okLabel != null)
		{
			p[2] = okLabel;
		}
		setParams(keys, p);
	}


	/**
	 * A refresh only shows the loading box and starts a loader thread. A full entry sends the
	 * queue, resolve and start events around one loadQueued and finishLoading batch, in that
	 * order, and then clears the loading flag.
	 */
	public static void enterMenu(boolean isRefreshedOnly)
	{
		if (isRefreshedOnly)
		{
			setRepaintFlag(true);
			startLoading(2, null);
		}
		else
		{
			event(-2000000005, 0, null);
			Util.loadQueued();
			event(-2000000006, 0, null);
			Util.finishLoading();
			event(-2000000007, 0, null);
			setRepaintFlag(false);
		}
	}


	/**
	 * Sends the menu queue event and then queues the menu resources, including each id in
	 * menuKeys; menuKeys is dropped afterwards, so a second call queues only the fixed ids.
	 */
	public static void releaseResources()
	{
		handleMenuEvent(-2000000005, 0, null);

		Util.queue(1107297147);
		Util.queue(1124074362);
		if (menuKeys != null)
		{
			for (int i = 0; i < menuKeys.length; i++)
			{
				Util.queue(menuKeys[i]);
			}
		}
		Util.queue(0);
		Util.queue(32767);
		menuKeys = null;
	}


	/**
	 * Runs the menu text-loading event and then fills the demo and up-sell messages only if they
	 * are still null.
	 */
	public static void checkDemo()
	{
		handleMenuEvent(-2000000006, 0, null);
		if (demoEnabled && demoMessage == null) demoMessage = Util.getString(0);
		if (upSellMessage == null) upSellMessage = Util.getString(32767);
	}


	private static void exitGame()
	{
		if (pendingUrl != null) GameCanvas.openUrl(midlet, pendingUrl);

		((MIDlet) midlet).notifyDestroyed();
	}


	/**
	 * Key codes 6 and 7 and their negatives select the left or right soft key, trading sides when
	 * soft keys are swapped. It returns true for those codes even when the command has no label or
	 * is null, and false for every other code.
	 */
	public static boolean handleSoftKey(int keyCode)
	{
		Command action;
		switch (keyCode)
		{
			case -7:
			case 7:
				action = GameCanvas.swapSoftKeys ? leftCommand : rightCommand;
				break;
			case -6:
			case 6:
				action = GameCanvas.swapSoftKeys ? rightCommand : leftCommand;
				break;
			default:
				return false;
		}
		// soft keys without a label do nothing
		if (action != null && !action.getLabel().trim().equals(""))
		{
			handleCommand(action);
		}
		return true;
	}


	/**
	 * Draws into the offscreen image when there is one and copies it to the screen at the end.
	 * Nothing is drawn unless run or requestRepaint set repaintPending, which is cleared here.
	 */
	public static void paint(Graphics g)
	{
		if (!repaintPending)
		{
			return;
		}

		Graphics g2;

		if (offscreenImage != null)
		{
			g2 = offscreenImage.getGraphics();
		}
		else
		{
			g2 = g;
		}

		if (!paused)
		{
			if (loading)
			{
				String caption;
				switch (loadingType)
				{
					// Any type not listed, such as the 3 passed by the level intro, shows the
					// first caption.
					default:
					case 0:
						caption = "Processing";
						break;
					case 1:
						caption = "Connecting";
						break;
					case 2:
						caption = Util.getString(570360516);
						break;
				}

				int h = 30;
				int w = 100;
				// A 100 by 30 box centred on the screen; for a 240 by 320 screen it starts at 70,
				// 145.
				int cx = (screenWidth - w) / 2;
				int cy = (screenHeight - h) / 2;

				// The box and its double border are drawn only on the first loading frame; later
				// frames redraw only the caption, in a random colour.
				if (loadingFrame == 0)
				{
					g2.setColor(0x0);
					g2.fillRoundRect(cx, cy, w, h, 5, 5);
					g2.setColor(0xf2b700);
					g2.drawRoundRect(cx, cy, w, h, 5, 5);
					g2.drawRoundRect(cx + 1, cy + 1, w - 2, h - 2, 5, 5);

					loadingFrame++;
				}

				g2.setColor(Util.random(0xffffff));

				int hd = 0;
				Font bf = Font.getDefaultFont();
				// Centres the text vertically: a 16-pixel font gives an offset of (30 - 16) / 2 =
				// 7.
				hd = (h - bf.getHeight()) / 2;
				cx = cx + (w - bf.stringWidth(caption)) / 2;
				cy = cy + hd;
				int options = 0;
				g2.drawString(caption, cx, cy, options);
			}

			else
			{
				// On the first frame after firstFrame is set, the screen and frame are painted
				// once before the state's own paint event.
				if (firstFrame)
				{
					Ui.paintScreen(g2);
					Ui.paintFrame(g2, 0);
					firstFrame = false;
				}

				event(-2000000010, 0, g2);

				Ui.paintScreen(g2);
				paintSoftKeys(g2);
			}
		}

		Ui.paintOverlay(g2);
		if (offscreenImage != null)
		{
			g.drawImage(offscreenImage, 0, 0, 0);
		}

		repaintPending = false;
	}


	/**
	 * Forces a paint right away, even when run has not marked a frame for drawing.
	 */
	public static void requestRepaint()
	{

		repaintPending = true;
		gameCanvas.repaint();

		gameCanvas.serviceRepaints();
	}


	public static int loadingFrame;

	/**
	 * Besides switching the loading state, this resets loadingFrame so the next loading box
	 * redraws its border.
	 */
	private static void setRepaintFlag(boolean isRepaintNeeded)
	{
		loading = isRepaintNeeded;
		loadingFrame = 0;
	}


	/**
	 * Does nothing if already paused. Otherwise the state handlers get the pause event before
	 * sound stops and input is cleared, and clearing gameThread ends the frame loop.
	 */
	public static void pauseGame()
	{
		if (!paused)
		{
			event(-2000000001, 0, null);

			Util.setPaused(true);
			Sound.stop();
			clearPauseFlag();
			gameThread = null;
			paused = true;
		}
	}


	/**
	 * A full repaint is requested even if the game was not paused. The new game thread starts
	 * before the resume event is sent.
	 */
	public static void resumeGame()
	{
		Ui.fullRepaint = true;
		if (paused)
		{
			paused = false;

			startGameThread();

			Util.setPaused(false);
			event(-2000000002, 0, null);
		}
	}


	// ** Checks if the key is pressed. Then pull it up and return true
	//    Used for one-shot reaction.
	public static boolean consumeKey(int moveId)
	{
		boolean retVal;
		// All bits of moveId must be set for true, but they are cleared in every case. With
		// pressedKeys 0x14, consumeKey(0x10) returns true and leaves 0x4; consumeKey(0x30) on 0x10
		// returns false and still clears 0x10.
		retVal = ((pressedKeys & moveId) == moveId);
		pressedKeys &= (~moveId);
		return retVal;
	}


	/**
	 * Time is measured with lastTime, the start of the current frame, not the moment of the key
	 * press.
	 */
	public static void pressKey(int moveId)
	{
		pressedKeys |= moveId;

		// quick repeated presses set an extra "double press" flag
		if ((moveId & 0x40) != 0)
		{
			// With lastTime 1000 and a previous press at 800, the gap of 200 is under 300, so the
			// extra flag is set; it is also set while the cooldown from the last press is still
			// running.
			if (lastTime - lastLeftPress < 300 || keyCooldown[0] > 0)
			{
				pressedKeys |= 0x4000000;
			}
			lastLeftPress = lastTime;
			keyCooldown[0] = 4;
		}

		if ((moveId & 0x20) != 0)
		{
			if (lastTime - lastRightPress < 300 || keyCooldown[1] > 0)
			{
				pressedKeys |= 0x8000000;
			}
			lastRightPress = lastTime;
			keyCooldown[1] = 4;
		}
	}

	/**
	 * The low two bits pick the left label and image, and bits 0x1c pick the right one: 4, 8 and
	 * 16 select three labels. For example, 5 gives the cancel label on the left and leftLabel on
	 * the right, and 0 gives blank labels on both.
	 */
	public static void setSoftKeys(int softKeys)
	{
		String leftText;
		Ui l;
		switch (softKeys & 3)
		{
			case 1:
			case 2:
				// currentScreen still holds the previous screen here, because callers update it
				// only after this returns.
				leftText = currentScreen == 2000000001 ? " " : cancelLabel;
				l = softKeyImage1;
				break;
			default:
				leftText = " ";
				l = null;
				break;
		}
		leftSoftKey = l;

		String rightText;
		Ui r;
		switch (softKeys & 0x1c)
		{
			case 4:
				rightText = leftLabel;
				r = softKeyImage2;
				break;

			case 8:
				rightText = rightLabel;
				r = softKeyImage3;
				break;

			case 16:
				rightText = exitLabel;
				r = softKeyImage4;
				break;

			default:
				rightText = " ";
				r = null;
				break;
		}
		rightSoftKey = r;
		// Only the images are swapped here; the commands keep their sides and get their swapped
		// meaning through the priorities.
		if (GameCanvas.swapSoftKeys)
		{
			Ui tmp = rightSoftKey;
			rightSoftKey = leftSoftKey;
			leftSoftKey = tmp;
		}

		// New commands are made only when a label text changes, and only then is menuTimer reset.
		if (leftCommand == null || !leftText.equals(leftCommand.getLabel()) ||
			rightCommand == null || !rightText.equals(rightCommand.getLabel()))
		{
			leftCommand = new Command(leftText, Command.SCREEN, leftPriority);
			rightCommand = new Command(rightText, Command.SCREEN, rightPriority);

			menuTimer = 0;
		}
	}


	public static void addKey(int key)
	{
		// The two soft-key bits are kept out of newKeys; they reach pressedKeys only through
		// handleCommand.
		if (key != 4194304 && key != 2097152)
		{
			newKeys |= key;
		}
	}


	public static void clearInputFlags()
	{
		pressedKeys = 0;
	}


	/**
	 * releaseKey with -1 clears every bit of newKeys, because ~(-1) is 0.
	 */
	private static void clearPauseFlag()
	{
		releaseKey(-1);
	}


	public static void releaseKey(int moveId)
	{
		newKeys &= (~moveId);
	}


	/**
	 * Turns a command into a key bit by its priority: leftPriority gives 4194304 and rightPriority
	 * gives 2097152. A command with any other priority is ignored.
	 */
	public static void handleCommand(Command command)
	{
		if (command != null)
		{
			int priority = command.getPriority();
			int action;
			if (priority == leftPriority)
			{
				action = 4194304;
			}
			else
			if (priority == rightPriority)
			{
				action = 2097152;
			}
			else
			{
				return;
			}

			pressKey(action);
		}
	}

	/**
	 * Records the type for the loading caption in paint and starts a new thread on the MIDlet;
	 * params is not used.
	 */
	public static Thread startLoading(int type, Object[] params)
	{
		loadingType = type;

		Thread thread = new Thread(midlet);
		thread.start();
		return thread;
	}

	public static int menuTimer;
	/**
	 * The soft-key images are drawn only while menuTimer is below 6000, 2 pixels in from the
	 * bottom corners.
	 */
	private static void paintSoftKeys(Graphics g)
	{

		if (menuTimer < 6000)
		{
			final int PADDING = 2;
			if (leftSoftKey != null)
			{
				final int x = PADDING;
				final int y = screenHeight - PADDING;

				leftSoftKey.draw(g, x, y, Graphics.LEFT | Graphics.BOTTOM);
			}

			if (rightSoftKey != null)
			{
				final int x = screenWidth - PADDING;
				final int y = screenHeight - PADDING;
				rightSoftKey.draw(g, x, y, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	public static int lives = 0, livesLimit;
	/**
	 * Does nothing when there is no lives limit. Otherwise the new count is saved as a single byte
	 * in record 2.
	 */
	private static void decrementLives()
	{
		if (livesLimit <= 0) return;
		lives--;

		Util.writeRecord(2, 1, new byte[]{(byte) (lives)});
	}

	public static int demoTime;
	public static boolean demoEnded, demoEnabled = false;
	/**
	 * Only in demo mode: clears the level, makes sure the menu sprite is loaded and moves to
	 * -2000000003, the demo dialog request.
	 */
	public static void initCheats()
	{
		if (!demoEnabled) return;

		Ui.messageActive = true;
		resetLevel();
		if (menuSprites[0] == null)
		{
			menuSprites[0] = Util.getSprite(570557303);
		}
		switchScreen(-2000000003);
	}


	/**
	 * The order of entries here is the order shown in the list. Optional entries are added only
	 * when their condition holds: the purchase entry in demo mode 2, settings unless disabled, and
	 * the upgrade entry when its label exists.
	 */
	private static String[] buildMenuItems(boolean withContinue)
	{
		Vector items = new Vector(10);
		if (demoEnabled && demoMode == 2)
		{
			items.addElement(demoPurchaseLabel);
		}
		if (withContinue)
		{
			items.addElement(continueLabel);
		}
		items.addElement(playLabel);
		if (!noSettings)
		{
			items.addElement(optionsLabel);
		}
		items.addElement(helpLabel);
		items.addElement(aboutLabel);
		if (upgradeLabel != null)
		{
			items.addElement(upgradeLabel);
		}
		items.addElement(quitLabel);
		return Util.toArray(items);
	}


	/**
	 * The menu state handler. Its event ids follow enterMenu: -2000000005 queues what is missing,
	 * -2000000006 reads texts once, -2000000007 clears the back stacks and opens screen
	 * 2000000001, and -2000000009 is run's tick.
	 */
	public static boolean handleMenuEvent(int eventId, int param, Object data)
	{
		boolean isConsumed = false;
		switch (eventId)
		{
			case -2000000009:
				handleStateChange();
				break;

			case -2000000008:
				// Entering the game state drops the menu sprite, so -2000000006 fetches it again
				// on the way back.
				if (param == 2)
				{
					menuSprites[0] = null;
				}
				break;

			case -2000000007:
				screenStack.removeAllElements();
				paramStack.removeAllElements();
				startScreen(2000000001);
				break;

			case -2000000006:
				// Texts and both menu lists are built only once, guarded by textsLoaded; later
				// calls only reload the sprite.
				if (!textsLoaded)
				{
					hintText = Util.getString(570360465);
					playLabel = Util.getString(demoEnabled ? 570360526 : 570360454);
					continueLabel = Util.getString(570360455);
					Util.getString(570360456);
					optionsLabel = Util.getString(570360458);
					helpLabel = Util.getString(570360457);
					aboutLabel = Util.getString(570360459);
					quitLabel = Util.getString(570360460);
					if (demoEnabled && demoMode == 2)
					{
						demoPurchaseLabel = Util.getString(570360525);
					}
					if (adType != 0)
					{
						upgradeLabel = menuLabelB;
					}
					// The second list includes the continue entry; startScreen shows it when saved
					// progress exists outside demo mode.
					menuItemsFull = buildMenuItems(false);
					menuItemsDemo = buildMenuItems(true);
					scoreTitle = Util.getString(570360466);
					scoreFooter = Util.getString(570360467);
					String[] scoreTexts = {scoreTitle, scoreFooter};
					(new String[1])[0] = "Scores";
					resetWarning = Util.getString(570360461);
					Util.getString(570360469);
					contactInfo = Util.getString(570360462);
					contactInfo = Util.replace(contactInfo, "@", Util.getString(570360446));
					copyrightLine = Util.getString(570360463);
					aboutText = "Transformers\nv " + version + "\n" + "Example Games"
						+ "\n\n" + contactInfo + "\n\n" + copyrightLine;
					aboutText = aboutText.toUpperCase();
					if (demoEnabled)
					{
						// The buy text is the ended message when the demo has ended; otherwise
						// demoTime is inserted in whole seconds, so 45000 shows as 45.
						buyText = demoEnded ? Util.getString(570360535)
							: Util.replace(Util.getString(570360530), "", "" + demoTime / 1000);
						buyLabel = Util.getString(570360526);
					}
					textsLoaded = true;
				}
				if (menuSprites[0] == null)
				{
					menuSprites[0] = Util.getSprite(570557303);
				}
				break;

			case -2000000005:
				if (!textsLoaded)
				{
					Util.queue(628884336);
				}
				if (menuSprites[0] == null)
				{
					Util.queue(570557303);
				}
				break;

			case -2000000004:
				screenStack = new Stack();
				paramStack = new Stack();
				if (intCache == null)
				{
					intCache = new Integer[20];
					for (int i = 0; i < intCache.length; i++)
					{
						intCache[i] = new Integer(i);
					}
				}
				isConsumed = true;
				break;
		}
		return isConsumed;
	}


	private static void setPendingAction(int action)
	{
		pendingAction = action;
	}


	public static byte[] levelData;
	public static int trackIndex, levelIndex, levelPhase;
	public static int subState, spareCounter, nextMode;

	public static boolean restartFlag;

	public static String playLabel, continueLabel,
		optionsLabel, helpLabel,
		aboutLabel, quitLabel,
		upgradeLabel, resetWarning, demoPurchaseLabel;

	public static String loadingText;
	private static String retryText;
	private static String firstChoice, secondChoice,
		thirdChoice, fourthChoice, fifthChoice;
	private static String[] menuItemsFull, menuItemsDemo;

	public static Ui[] menuSprites = new Ui[1];

	public static String hintText;

	private static String[] menuLabels;

	private static String scoreTitle, scoreFooter;

	private static String choiceHeader;

	private static String[] choiceLabels = new String[2];

	private static String gameTitle, contactInfo, copyrightLine;
	private static String aboutText, buyText, buyLabel;

	public static boolean showIntro = false, introShown = false;

	private static int score;


	/**
	 * Shows menu screen nextState. 8 means back: the screen and selection are popped from the
	 * stacks. -1 or 0 clears both stacks. A screen with no case still sets the selection, soft
	 * keys and currentScreen, which is how negative requests reach run.
	 */
	private static void startScreen(int nextState)
	{
		int selection = 0;
		int softKeys = 0;
		Ui.fullRepaint = true;

		Ui.dialogResult = -1;
		if (nextState != -1 && nextState != 0)
		{
			if (nextState == 8)
			{
				nextState = ((Integer) screenStack.pop()).intValue();
				selection = ((Integer) paramStack.pop()).intValue();
			}
		}
		else
		{
			screenStack.removeAllElements();
			paramStack.removeAllElements();
		}

		switch (nextState)
		{

			// Main Menu
			case 0:
				// The list with the continue entry is shown only when saved progress exists
				// outside demo mode.
				Ui.showList(1,
					hasProgress && !demoEnabled ? menuItemsDemo : menuItemsFull, menuSprites,
					1107297147, 0, null);

				softKeys = 5;
				break;

			case 2:
				showMenu(Ui.getMenuItems(), Ui.getMenuKeys());
				break;
			case 5:
				Ui.showPage(1, 1, optionsLabel, null, menuSprites);
				softKeys = 6;
				break;
			case 6:
				Ui.showPage(0, 1, helpLabel, null, menuSprites);
				softKeys = 4;
				break;
			case 7:
				Ui.showText(1, aboutText, menuSprites, 1107297147, aboutLabel);
				softKeys = 4;
				break;

			case 13:
				Ui.showText(1, resetWarning, menuSprites, 1107297147, null);
				softKeys = 5;
				break;

			case 14:
				Ui.showText(1, upSellMessage, menuSprites, 1107297147, null);
				softKeys = 4;
				break;

			case 16:
				Ui.showText(1, buyText, menuSprites, 1107297147, buyLabel);
				softKeys = 5;
				break;

		}

		Ui.setSelection(selection);

		// Screen 2000000001 is a start marker handled on the next tick, so the soft keys are left
		// as they are.
		if (nextState != 2000000001)
		{
			setSoftKeys(softKeys);
		}

		currentScreen = nextState;
		clearInputFlags();
		firstFrame = false;
	}


	/**
	 * One menu tick. A back press is handled first: it saves settings when leaving the options
	 * screen, pops a screen when one is stacked and asks to leave the menu from the main list.
	 * Otherwise select on the current screen is handled. The value 2000000000 means no screen
	 * change.
	 */
	private static void handleStateChange()
	{
		int nextState = 2000000000;	// no change
		int sm = currentScreen;

		if (consumeKey(2097152))
		{
			if (sm == 5)
			{
				saveSettings();
			}

			// back from the demo screen returns to the menu
			if (demoEnabled && sm == -2000000003)
			{
				nextState = 0;
			}
			else if (sm != 0)
			{
				// With an empty stack, back on a screen other than the main list keeps the current
				// screen.
				if (!screenStack.empty())
				{
					nextState = 8; // go back to the previous state
				}
			}
			else
			{
				nextState = -2000000000; // exit while on menu
			}
		}
		else
		{
			switch (sm)
			{
				case 0: // menu
				case 14: // visit webpage
				{
					if (!consumeKey(16) && !consumeKey(4194304))
					{
						break;
					}
					// The screen and selection are pushed before acting, so back returns to the
					// same entry. Screen 14 stops here after the push.
					pushState(sm, Ui.selectedIndex);
					String itemName = Ui.selectedText();
					if (sm != 0)
					{
						break;
					}

					// The entries are told apart by their text, so two labels with the same text
					// cannot be told apart.
					if (itemName.equals(demoPurchaseLabel))
					{
						pendingUrl = demoUrl;
						startScreen(-2000000000);
						exitGame();
					}

					if (itemName.equals(playLabel) || itemName.equals(continueLabel))
					{
						// Continue sets resumeFlag false and starts at once. Play sets it true and
						// first asks for confirmation on screen 13 when saved progress would be
						// lost.
						if (itemName.equals(continueLabel))
						{
							resumeFlag = false;
							nextState = -1;
						}
						else
						{
							resumeFlag = true;
							if (hasProgress && !demoEnabled)
							{
								nextState = 13;
							}
							else
							{
								resetProgress();
								nextState = -1;
							}
						}
						// In demo mode with a lives limit, each start uses one life and an empty
						// count leads to the demo dialog. Without a limit, time left or an ended
						// demo shows the buy screen 16 first.
						if (demoEnabled)
						{
							if (livesLimit > 0)
							{
								if (lives > 0)
								{
									decrementLives();
								}
								else
								{
									nextState = -2000000003;
								}
							}
							else if (demoTime > 0)
							{
								nextState = 16;
							}
							else if (demoEnded)
							{
								nextState = 16;
							}
						}
					}

					else if (itemName.equals(optionsLabel))
					{
						nextState = 5;
					}

					else if (itemName.equals(helpLabel))
					{
						nextState = 6;
					}

					else if (itemName.equals(aboutLabel))
					{
						nextState = 7;
					}

					else if (itemName.equals(upgradeLabel))
					{
						nextState = 14;
						if (adType == 2)
						{
							pendingUrl = upSellUrl;
							startScreen(-2000000000);
							exitGame();
						}
					}
					else
					{
						nextState = -2000000000;
					}
				}
					break;

				case 13: // start a new game over the saved one
					if (!consumeKey(16) && !consumeKey(4194304))
					{
						break;
					}
					// Confirming here wipes the saved progress before the game starts through -1.
					resetProgress();
					startScreen(-1);
					break;

				case 16:
					if (!consumeKey(16) && !consumeKey(4194304))
					{
						break;
					}
					startScreen(-1);
					break;

				case 2000000001:
					// After a game is left with -1, the main menu is pushed under screen 2 so that
					// back returns to it; otherwise the main list opens.
					switch (pendingAction)
					{
						case 1:
							pushState(0, 0);
							nextState = 2;
							break;
						default:
							nextState = 0;
							break;
					}
					pendingAction = 0;
					break;

				default: break;
			}
		}

		if (nextState != 2000000000)
		{
			startScreen(nextState);
		}
	}


	private static void showMenu(String[] items, int[] keys)
	{
		Ui.showMenu(items, keys, 1107297147, null);
	}


	public static int currentScreen = 2000000000;
	private static int pendingScreen = 2000000000;


	/**
	 * Both values index intCache, so each must be from 0 to 19.
	 */
	private static void pushState(int samplesOffset, int arg)
	{
		screenStack.push(intCache[samplesOffset]);
		paramStack.push(intCache[arg]);
	}


	/**
	 * Id 0 is ignored, and a new sound plays only if more than 2000 ms have passed since the last
	 * one started. A request 1500 ms after the last is dropped.
	 */
	public static void playSound(int soundId)
	{
		long now;
		if (soundId != 0 && (now = System.currentTimeMillis()) - lastHintTime > 2000L)
		{
			Sound.stop();
			Sound.play(soundId, 1);
			lastHintTime = now;
		}
	}


	public static void loadLevelList()
	{
		Util.queue(628884348);
		Util.loadQueued();
		Util.getInts(628884348);
		Util.finishLoading();
	}


	/**
	 * The game state handler: -2000000010 paints, -2000000009 ticks, -2000000007 opens the start
	 * marker screen, -2000000001 is pause. The load events set up the texts, the view and the
	 * level table. Every path returns false, so Ui always sees game events too.
	 */
	public static boolean handleGameEvent(int eventId, int param, Object data)
	{
		int nextScreen;
		switch (eventId)
		{
			case -2000000010:
				paintHud((Graphics) data);
				return false;

			case -2000000009:
				handleTick(param);
				return false;

			case -2000000007:
				// levelPhase 5 and subState 0 are placeholders; the first tick on 2000000001
				// decides between continuing and starting again.
				levelPhase = 5;
				subState = 0;
				nextScreen = 2000000001;
				break;

			case -2000000006:
			{
				System.gc();
				loadingText = Util.getString(570360475);
				retryText = Util.getString(570360474);
				firstChoice = Util.getString(570360472);
				secondChoice = Util.getString(570360471);
				thirdChoice = Util.getString(570360457);
				fourthChoice = Util.getString(570360458);
				fifthChoice = Util.getString(570360473);
				// The pause list holds the first choice, options unless settings are disabled, the
				// third choice and the fifth; the second choice is read but not added.
				Vector items = new Vector(5);
				items.addElement(firstChoice);
				if (!noSettings)
				{
					items.addElement(fourthChoice);
				}
				items.addElement(thirdChoice);
				items.addElement(fifthChoice);
				menuLabels = Util.toArray(items);
				choiceHeader = Util.getString(570360477);
				choiceLabels[0] = Util.getString(570360476);
				choiceLabels[1] = Util.getString(570360473);
				return false;
			}

			case -2000000005:
				Util.queue(628884337);
				return false;

			case -2000000004:
				LevelAssets.load();
				World.viewX = 0;
				World.viewY = 0;
				// The bottom 20 pixels are left out of the world view. Subtraction binds before
				// the shift, so a 320-pixel screen gives centerY (300 >> 1) = 150.
				World.viewWidth = screenWidth;
				World.viewHeight = screenHeight - 20;
				World.centerX = screenWidth >> 1;
				World.centerY = (screenHeight - 20 >> 1) + 0;
				World.tileEvent(-2000000004, 0);
				World.systemEvent(-2000000004, 0);
				try
				{
					// Level table layout: 43 bytes are skipped, then an unsigned track count with
					// two bytes per track (start line, next track), then a signed level count.
					// Each level fills a 25-int record: slots 0 and 11 to 14, a count at 6 with
					// entries from 7, a count at 1 with entries from 2, one skipped byte, then
					// five int pairs in slots 15 to 24.
					DataInputStream stream = new DataInputStream(Util.openStream(1124074201));
					stream.skipBytes(43);
					int trackCount = stream.readUnsignedByte();
					levelData = new byte[trackCount * 2];
					for (int i = 0; i < levelData.length; i += 2)
					{
						levelData[i + 0] = stream.readByte();
						levelData[i + 1] = stream.readByte();
					}
					byte levelCount = stream.readByte();
					World.levels = new int[levelCount][25];
					for (int i = 0; i < levelCount; i++)
					{
						int[] level = World.levels[i];
						level[0] = stream.readByte();
						level[11] = stream.readByte();
						level[12] = stream.readByte();
						level[13] = stream.readByte();
						level[14] = stream.readByte();
						level[6] = stream.readByte();
						for (int n = 0; n < level[6]; n++)
						{
							level[7 + n] = stream.readByte();
						}
						level[1] = stream.readByte();
						for (int n = 0; n < level[1]; n++)
						{
							level[2 + n] = stream.readByte();
						}
						stream.skipBytes(1);
						for (int n = 0; n < 5; n++)
						{
							level[15 + 2 * n + 0] = stream.readInt();
							level[15 + 2 * n + 1] = stream.readInt();
						}
					}
					stream.close();
					World.triggers = new int[]{};
					World.spawns = new int[]{};
					System.gc();
					World.build();
					System.gc();
					return false;
				}
				catch (Throwable e)
				{
					// Any failure while reading or building turns into an Error carrying the
					// message.
					throw new Error(e.toString());
				}

			case -2000000001:
				// Pause during play (screen 1 with a back target) switches to screen 8; in any
				// other screen, pause changes nothing.
				if (currentScreen != 8 && currentScreen == 1 && pendingScreen != 2000000000)
				{
					nextScreen = 8;
					break;
				}
				return false;

			default:
				return false;
		}
		switchScreen(nextScreen);
		return false;
	}


	private static String getTitle()
	{
		return gameTitle;
	}


	private static int getScore()
	{
		return score;
	}


	/**
	 * Shows the loading text as a message, centred horizontally and pushed down by the text
	 * offset.
	 */
	private static void showLevelIntro()
	{
		Ui.messageActive = true;
		Ui.showMessage(Ui.loadingText);
		Ui.setBounds(screenWidth / 2, screenHeight / 2 + Util.textOffset, screenWidth / 2, 6, Graphics.TOP);
	}


	/**
	 * Sends -2000000008 with the current level to the entity, tile and system parts of World, then
	 * unloads the level assets.
	 */
	private static void hideOverlay()
	{
		World.entityEvent(-2000000008, levelIndex);
		World.tileEvent(-2000000008, levelIndex);
		World.systemEvent(-2000000008, levelIndex);

		LevelAssets.unload();
	}


	private static void resetLevel()
	{
		hideOverlay();
	}


	/**
	 * Phase 0 starts the level through World's -2000000006 events, points the camera at the first
	 * actor and sets subState 4 for play. Phase 4 loads the track texts for the caption and sets
	 * subState 3. A collection runs first in both cases.
	 */
	public static void updateLevel()
	{
		System.gc();
		switch (levelPhase)
		{
			case 0:
			{
				World.ready = false;
				World.entityEvent(-2000000006, levelIndex);
				World.tileEvent(-2000000006, levelIndex);
				World.systemEvent(-2000000006, levelIndex);
				Ui.reset();
				// The first actor's slots 5 and 6 are used as the camera position.
				int[] ts = (int[]) World.actors[0][0][0];
				World.setCamera(ts[5], ts[6]);
				World.update(0, 0, 0);

				World.ready = true;
				World.dirtyFlags |= 5;
				subState = 4;
				System.gc();
				return;
			}
			case 4:

				if (subState != 3)
				{
					repaintNeeded = true;

					// load the chain of tracks starting at the current one
					int trackId = trackIndex;
					// Follows the next-track bytes until one is 255. With track 0 leading to 1 and
					// track 1 holding 255, tracks 0 and 1 are queued. The >= 0 test always holds
					// after & 255, so 255 is the only stop.
					do
					{
						Util.queue(1644102075 + trackId);
					} while ((trackId = levelData[trackId * 2 + 1] & 255) >= 0 && trackId < 255);

					// The ten line texts are queued every time, together with the chain.
					for (int i = 0; i < 10; ++i)
					{
						Util.queue(1644102260 + i);
					}
					Util.loadQueued();
				}
				// Phase 4 always ends in subState 3, even when loading was skipped because
				// subState was already 3.
				subState = 3;
				setSoftKeys(0);
				break;
		}
	}


	/**
	 * Shows the caption for the current track. The last flag is true when the track has no next
	 * track (next byte 255).
	 */
	private static void showLevelLabel(boolean isHurtMode)
	{
		int trackId = levelData[trackIndex * 2 + 1] & 255;
		boolean isLoop = trackId >= 0 && trackId < 255;
		int lineNo = getLevelStart();
		// Start lines of 10 and above wrap into 1 to 10: 12 gives 3 and 10 gives 1.
		lineNo = lineNo < 10 ? lineNo : lineNo % 10 + 1;
		Ui.showLevelCaption(Util.getString(1644102075 + trackIndex), 1107297147,
			Util.getString(1644102260 + lineNo), !isLoop, isHurtMode);
		// The caption sound plays only once after each track load, because updateLevel sets
		// repaintNeeded and this clears it.
		if (repaintNeeded)
		{
			playSound(721486082);
			repaintNeeded = false;
		}
	}


	/**
	 * Opens game screen newScreen and sets pendingScreen, the screen that the back key in
	 * handleTick returns to; 2000000000 means back does nothing. Screens with no case, such as the
	 * negative requests, only update the soft keys and currentScreen.
	 */
	public static void switchScreen(int newScreen)
	{
		int softKeys = 0;
		Ui.dialogResult = -1;
		switch (newScreen)
		{
			case 1:
				pendingScreen = 2;
				softKeys = 8;
				Ui.messageActive = false;
				// While a track caption is up (subState 3) or the level is finished (subState 5),
				// the left soft key is shown as well.
				if (subState == 3 || subState == 5)
				{
					softKeys = 9;
				}
				break;

			case 2:
				pendingScreen = 1;
				Ui.showList(2, menuLabels, null, 1107297147, 1107297147, retryText);
				Ui.setBounds(screenWidth / 2, screenHeight / 2, screenWidth, screenHeight, 176);
				softKeys = 5;
				break;

			case 3:
				pendingScreen = 2;
				Ui.showPage(0, 2, thirdChoice, null, null);
				softKeys = 4;
				break;

			case 4:
				pendingScreen = 2;
				Ui.showPage(1, 2, fourthChoice, null, null);
				softKeys = 5;
				break;

			case 5:
				// The hint page returns to whatever screen was open when it was shown.
				pendingScreen = currentScreen;
				Ui.showPage(2, 2, hintText, null, null);
				softKeys = 5;
				break;

			case 6:
				pendingScreen = 2000000000;
				frameCounter = 0;
				showIntro = true;
				// No loading intro is needed in phase 4 once the track texts are loaded (subState
				// 3); otherwise the intro message shows while a loader thread of type 3 runs.
				if (levelPhase == 4 && subState == 3)
				{
					showIntro = false;
				}
				if (showIntro)
				{
					showLevelIntro();
					introShown = true;
					startLoading(3, null);
				}
				break;

			case 7:
				Ui.showList(2, choiceLabels, null, 1107297147, 1107297147, choiceHeader);
				Ui.setBounds(screenWidth / 2, screenHeight / 2, screenWidth, screenHeight, 176);
				pendingScreen = 5;
				softKeys = 5;
				break;

			case 8:
				pendingScreen = 2000000000;
				clearInputFlags();
				newKeys = 0;
				Ui.showPage(3, 2, "", null, null);
				break;
		}


		// Input is cleared before currentScreen changes, so a key from the old screen cannot act
		// on the new one.
		if (newScreen != 2000000001) setSoftKeys(softKeys);
		clearInputFlags();
		currentScreen = newScreen;
	}


	private static int getLevelStart()
	{
		return levelData[(trackIndex * 2 + 0)];
	}


	/**
	 * Restarts the current level: actors and tiles are reset to World.levelState instead of going
	 * through the start events used in phase 0.
	 */
	private static void prepareLevel()
	{
		World.ready = false;
		World.resetActors(World.levelState, false);
		World.resetTiles(World.levelState, false);
		Ui.reset();
		int[] current = (int[]) World.actors[0][0][0];
		World.setCamera(current[5], current[6]);
		World.update(0, 0, 0);

		World.ready = true;
		World.dirtyFlags |= 5;
		System.gc();
	}


	/**
	 * With subState 3 the track caption is shown again. With subState 4 any message is cleared,
	 * and other values only mark the HUD for redraw.
	 */
	private static void confirmLevel()
	{
		Ui.hudDirty = true;
		if (subState == 3)
		{
			showLevelLabel(false);
			return;
		}
		if (subState == 4)
		{
			Ui.messageActive = false;
		}
	}


	/**
	 * One game tick. The back key is handled first, saving options or restoring the caption when
	 * leaving those screens, and then the current screen runs its own step. Each path except one
	 * leaves firstFrame cleared at the end.
	 */
	private static void handleTick(int timePassed)
	{
		int nextScreen;

		if (pendingScreen != 2000000000 && consumeKey(2097152))
		{
			if (currentScreen == 4)
			{
				saveSettings();
			}
			else if (currentScreen == 2)
			{
				confirmLevel();
			}
			switchScreen(pendingScreen);
		}

		switch (currentScreen)
		{

			case 1:	// level
			{
				frameCounter += timePassed;

				int moveId = pressedKeys;
				int newKeysId = newKeys;
				int cheat = -10;
				// With cheats on, one new-key bit, or a held bit for cheat 0, picks a cheat from 0
				// to 3; -10 means none. In play, a chosen cheat replaces the whole world update
				// for that tick.
				if (cheatsEnabled)
				{
					if ((newKeysId & 0x200) != 0)
					{
						cheat = 1;
					}
					else if ((newKeysId & 0x100000) != 0)
					{
						cheat = 2;
					}
					else if ((newKeysId & 0x400) != 0)
					{
						cheat = 3;
					}
					else if ((moveId & 0x400000) != 0)
					{
						cheat = 0;
					}
				}

				switch (subState)
				{
					case 3: // complete
						Ui.messageActive = true;
						// Each tap raises tapCount. On the count of 2 the next track is taken; any
						// other count replays the current one. A valid track (below 255) goes back
						// through the intro in phase 4.
						if (Ui.messageStatus == -2000000000)	// tapped
						{
							tapCount++;

							int tmpTrackId = trackIndex;
							if (tapCount == 2)
							{
								tmpTrackId = levelData[(trackIndex * 2 + 1)] & 255;
							}

							if (tmpTrackId >= 0 && tmpTrackId < 255)
							{
								levelPhase = 4;
								trackIndex = tmpTrackId;
								switchScreen(6);
								break;
							}

							// With no track left, every track and line text is released before
							// nextMode decides where to go.
							int totalTracks = levelData.length / 2;
							for (int i = 0; i < totalTracks; ++i)
							{
								Util.release(1644102075 + i);
							}
							for (int i = 0; i < 10; ++i)
							{
								Util.release(1644102260 + i);
							}
							// nextMode 4 starts the level again from phase 0 when restartFlag or
							// an unready World calls for it; 0 resets the level and returns to the
							// menu; any other value becomes the new subState.
							if (nextMode == 4 && restartFlag)
							{
								restartFlag = false;
								levelPhase = 0;
								switchScreen(6);
								break;
							}
							if (nextMode == 0)
							{
								resetLevel();
								switchScreen(-2000000000);
								return;
							}
							if (nextMode == 4 && !World.ready)
							{
								levelPhase = 0;
								switchScreen(6);
							}
							else
							{
								subState = nextMode;
								clearInputFlags();
								setSoftKeys(8);
							}
							Ui.hudDirty = true;
						}
						break;

					case 4: // level
					{
						Ui.messageActive = false;
						int keys = pressedKeys;
						int freshKeys = newKeys;
						clearInputFlags();

						if (cheatsEnabled && cheat >= 0)
						{
							World.cheat(cheat);
							break;
						}

						// Long frames are clamped to 100 ms for the world update, so a 250 ms
						// stall advances the world as 100 ms.
						if (timePassed > 100)
						{
							timePassed = 100;
						}

						World.update(timePassed, keys, freshKeys);

						int[] ts;
						// Camera follow runs only while the first actor's slot 46 is zero or less.
						// The target is 1024 units ahead on the side picked by bit 4 of slot 7, so
						// a flipped actor at x 5000 aims at 4000.
						if ((ts = (int[]) World.actors[0][0][0])[46] <= 0)
						{
							if (World.actorCounts[5] > 0)
							{
								int targetX = ts[5];
								targetX += 1024;
								if ((ts[7] & 4) != 0)
								{
									targetX -= 2048;
								}
								int targetY = ts[6];
								// The camera step is twice the frame time, 200 for 100 ms, and
								// quarters to 50 when an actor in layer 5 with field 15 at 2 or 3
								// and a different state takes over the X target.
								int maxDelta = timePassed << 1;
								int[] ts3 = (int[]) World.actors[5][0][0];
								int state = ts3[11 + ts3[9]];
								switch (ts3[15])
								{
									case 2:
										if (state != 2)
										{
											targetX = ts3[5];
											maxDelta >>= 2;
										}
										break;
									case 3:
										if (state != 3)
										{
											targetX = ts3[5];
											maxDelta >>= 2;
										}
										break;
								}
								World.setCameraTarget(targetX, targetY);

								World.moveCamera(maxDelta);
							}
							else
							{
								// Without layer-5 actors, the camera first moves by the actor's
								// own movement since the last frame (slot 5 minus slot 16), then
								// eases toward the target at half the frame time per tick.
								World.setCamera(World.cameraX + (ts[5] - ts[16]), ts[6]);
								int targetX = ts[5] + 1024;
								if ((ts[7] & 4) != 0)
								{
									targetX -= 2048;
								}
								if (targetX != World.cameraX || World.cameraY != ts[6])
								{
									World.setCameraTarget(targetX, ts[6]);
									World.moveCamera(timePassed >> 1);
								}
							}
						}
						World.postUpdate();

						frameCounter += timePassed;
						Hud.update(timePassed);

						Ui.update(timePassed);
						break;
					}

					case 5:	// level finished
						Ui.messageActive = false;
						if (!consumeKey(16) && !consumeKey(4194304))
						{
							break;
						}
						hideOverlay();
						// After the last level, the last track's caption is shown with nextMode 0,
						// so the taps on it end in the menu. Other levels save progress and move
						// on one level, using the level number as the track.
						if (levelIndex == World.levels.length - 1)
						{
							trackIndex = levelData.length / 2 - 1;
							levelPhase = 4;
							nextMode = 0;
							switchScreen(6);
							break;
						}
						levelIndex++;
						hasProgress = true;
						saveProgress();
						trackIndex = levelIndex;
						levelPhase = 4;
						nextMode = 4;
						switchScreen(6);
						break;
				}
				// Outside play, input is dropped unless a message is waiting for a tap.
				if (subState != 4 && !Ui.messageActive)
				{
					clearInputFlags();
				}
				break;
			}

			case 2: // level menu
			{
				boolean selected = consumeKey(16);
				if (!consumeKey(4194304) && !selected)
				{
					break;
				}
				String choice = Ui.selectedText();
				// The first choice returns to the back target and restores the caption; the second
				// keeps nextState 1 and so also returns to play. The others open their screens.
				int nextState = 1;
				if (choice.equals(firstChoice))
				{
					nextState = pendingScreen;
					confirmLevel();
				}
				else if (!choice.equals(secondChoice))
				{
					if (choice.equals(thirdChoice))
					{
						nextState = 3;
					}
					else if (choice.equals(fourthChoice))
					{
						nextState = 4;
					}
					else if (choice.equals(fifthChoice))
					{
						nextState = 5;
					}
				}
				switchScreen(nextState);
				// Both select bits (4194304 and 16) are cleared from newKeys so the choice does
				// not carry over.
				releaseKey(4194320);
				break;
			}

			case 5:
				// -2 returns to the back target and -1 ends the level and asks for the menu. While
				// no result is chosen, the tick returns early, after clearing firstFrame itself.
				switch (Ui.dialogResult)
				{
					case -2:
						nextScreen = pendingScreen;
						break;

					case -1:
						resetLevel();
						nextScreen = -2000000000;
						break;

					default:
						firstFrame = false;
						return;
				}
				switchScreen(nextScreen);
				break;

			case 6: // level intro
				if (frameCounter == 0)
				{
					frameCounter += timePassed;
				}
				// While both introShown and showIntro are set, this screen waits and does nothing.
				if (introShown && showIntro)
				{
					break;
				}
				// Without a loading intro, the level phase runs at once and play opens. In phase
				// 4, tapCount is set to 1 so that the first tap reaches 2 and follows the next
				// track.
				if (!showIntro)
				{
					updateLevel();
					switchScreen(1);
					if (levelPhase == 4)
					{
						tapCount = 1;
						showLevelLabel(true);
						Ui.messageActive = true;
					}
					break;
				}
				switchScreen(1);
				if (levelPhase == 4)
				{
					tapCount = 1;
					showLevelLabel(true);
					Ui.messageActive = true;
				}
				else if (levelPhase == 0)
				{
					playSound(721486083 + Util.random(3));
				}
				clearInputFlags();
				break;

			case 7:
			{
				boolean selected = consumeKey(16);
				if (!consumeKey(4194304) && !selected)
				{
					break;
				}
				// List entry 0 restarts the level in place; any other entry opens the confirm
				// page.
				if (Ui.selectedIndex == 0)
				{
					prepareLevel();
					subState = 4;
					switchScreen(1);
					playSound(721486083 + Util.random(3));
					break;
				}
				switchScreen(5);
				break;
			}

			case 8:
				// Any held key on the pause page returns to the level menu.
				if (pressedKeys != 0)
				{
					switchScreen(2);
				}
				break;

			case 2000000001:
				restartFlag = false;
				Ui.focusIndex = -1;
				// resumeFlag false (continue) reloads saved progress and starts at phase 0; true
				// (play) starts a new game at level 0, track 0, with the track caption first.
				if (!resumeFlag)
				{
					loadProgress();
					levelPhase = 0;
				}
				else
				{
					levelPhase = 4;
					trackIndex = 0;
					nextMode = 4;
					levelIndex = 0;
				}
				switchScreen(6);	// intro
				break;
		}
		firstFrame = false;
	}


	/**
	 * Paints the game view for the tick's paint event. During a loading intro only the frame is
	 * drawn. In play the world is drawn in the clipped view, and the clip is restored to the full
	 * screen before the HUD.
	 */
	private static void paintHud(Graphics g)
	{
		if (currentScreen == 6)
		{
			if (showIntro)
			{
				Ui.paintFrame(g, 0);
				return;
			}
		}
		else
		{
			switch (subState)
			{
				case 3: return; // complete

				case 4: // level
					g.setClip(World.viewX, World.viewY, World.viewWidth, World.viewHeight);
					if (World.loaded && World.ready)
					{
						World.paintLayer(g, 1);
						// Right edge used for drawing: the camera x plus the scaled distance from
						// the view centre to its right side, plus a 3072-unit margin.
						int x0 = World.cameraX + World.scale(World.viewWidth - World.centerX) + 3072;

						for (int layer = 0; layer < 8; ++layer)
						{
							Object[][] ps = World.actors[layer];
							int size = World.actorCounts[layer];
							// Each layer is drawn from its first visible actor and stops at the
							// first actor whose x passes x0, so actors in a layer must be kept in
							// ascending x order.
							for (int index = World.firstVisible[layer];
								index < size && ((int[]) ps[index][0])[5] <= x0; index++)
							{
								Ui.paintActor(ps[index], g);
							}
						}
						World.paintLayer(g, 4);
						// Clears the two dirty bits that updateLevel and prepareLevel set (mask 5)
						// once the world has been drawn.
						World.dirtyFlags &= ~5;

						Hud.paint(g);

						g.setClip(0, 0, screenWidth, screenHeight);

						Ui.paintHud(g);
					}
					break;

				case 5: // loading
					Ui.paintFrame(g, 0);
					Util.setFont(1107297147);
					Util.drawString(g, loadingText, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
					return;
			}
		}
	}


	/**
	 * Replaces the dialog sequence and its arguments together; keyIndex is left as it is.
	 */
	private static void setParams(int[] keyList, Object[] params)
	{
		GameControl.keyList = keyList;
		GameControl.params = params;
	}


	private static Object[] getLevelData()
	{
		return params;
	}


	/**
	 * The dialog state handler. On -2000000005 it queues each Integer in params, and on
	 * -2000000006 it replaces each with its text. -2000000007 starts the sequence at index 0, and
	 * each tick advances it.
	 */
	public static boolean handleLevelEvent(int eventId, int eventParam, Object data)
	{
		boolean isConsumed = false;
		Object[] l;
		switch (eventId)
		{
			case -2000000009:
				handleDialogAction();
				break;

			case -2000000008:
				// Leaving the dialog state puts back the default sequence, keeping the current
				// argument array.
				setParams(defaultKeys, getLevelData());
				break;

			case -2000000007:
				keyIndex = 0;
				showLevelDialog(2000000001);
				break;

			case -2000000006: // resolve text ids
				l = getLevelData();

				// Entries are replaced in place, so after this step the array holds strings where
				// the ids were.
				for (eventId = 0; eventId < l.length; ++eventId)
				{
					if (l[eventId] instanceof Integer)
					{
						l[eventId] = Util.resolveText(((Integer) l[eventId]));
					}
				}
				break;

			case -2000000005: // request the texts
				l = getLevelData();
				for (eventId = 0; eventId < l.length; ++eventId)
				{
					if (l[eventId] instanceof Integer)
					{
						Util.queue(((Integer) l[eventId]));
					}
				}
				break;

			case -2000000004:
				setParams(defaultKeys, getLevelData());
				isConsumed = true;
				break;
		}
		return isConsumed;
	}


	/**
	 * Shows dialog screen mode: 1 is the caption text in the lower half of the screen, and 2 is a
	 * page titled by params[2]. Any other mode, including negative requests for run, only sets
	 * soft keys and currentScreen.
	 */
	private static void showLevelDialog(int mode)
	{
		Ui.fullRepaint = true;
		Ui.dialogResult = -1;
		// The soft keys depend on the step after this one: 4 when it is -1, the return to the
		// menu, and 5 otherwise.
		int softKeys = (keyList[keyIndex] == 0xffffffff) ? 4 : 5;
		switch (mode)
		{
			case 1:
				Ui.showText(1, (String) params[1],
					menuSprites,
					1107297147, (String) params[3]);

				Ui.setBounds(0, screenHeight / 2, screenWidth, screenHeight / 2, 288);
				break;

			case 2:
				Ui.showPage(2, 1, (String) params[2],
					null, menuSprites);
				break;
		}

		if (mode != 2000000001)
		{
			setSoftKeys(softKeys);
		}

		currentScreen = mode;
	}


	/**
	 * Advances the dialog sequence. On screens 0 and 1 a select press takes the next keyList
	 * entry, and the start marker takes one right away. On screen 2 the dialog result picks -1 or
	 * -2000000000.
	 */
	private static void handleDialogAction()
	{
		boolean change = true;
		int nextScreen = 0;
		switch (currentScreen)
		{
			case 0:
			case 1:
				if (!consumeKey(4194304) && !consumeKey(16))
				{
					change = false;
					break;
				}
				nextScreen = keyList[keyIndex++];
				break;

			case 2:
				switch (Ui.dialogResult)
				{
					case -2:
						nextScreen = -1;
						break;
					case -1:
						nextScreen = -2000000000;
						break;
					default:
						change = false;
						break;
				}
				break;

			case 2000000001:
				nextScreen = keyList[keyIndex++];
				break;

			default:
				change = false;
				break;
		}
		if (change)
		{
			showLevelDialog(nextScreen);
		}
		// Back at any point requests -1, which returns to the menu.
		if (consumeKey(2097152))
		{
			showLevelDialog(-1);
		}
	}
}
