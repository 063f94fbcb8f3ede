/*
 * Keeps the game's settings and loaded resources, mostly in static fields, so any screen can reach
 * them without holding an instance. The constructor sets up the record store and then loads the
 * two fonts and the base image. loadSettings must run after that, because it wraps the help texts
 * with smallFont. update is then called repeatedly and loads one group of images per call until it
 * switches the canvas state. load and save move the saved fields through record 1 in one fixed
 * order; the rest are random, colour, timing and text-wrapping helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's shared state, also known to the menu and the battlefield as GameData: settings, team
 * and unit names, the item table and challenge progress (kept in one record of the store), the
 * texts of the chosen language, the images, sheets and fonts, the music, and the random and colour
 * helpers. The step loader (update) runs while the loading overlay shows.
 */
public final class GameState extends RecordStoreBase {

	/**
	 * Set by the constructor so that static methods such as saveSettings can reach the instance's
	 * save.
	 */
	private static GameState self;
	private static GameCanvas canvas;

	/**
	 * Step counter for update: it goes from 0 up to 10 and stays at 10 once loading has finished.
	 */
	public int resetTimer;
	public static int savedSnapshot;

	// --- settings, saved ---
	public static int language;
	public static boolean soundOn = true;
	/**
	 * weightTable and itemWeights point to this same array object, so a write through any of the
	 * three names is seen through the others. Each of the 14 rows holds three bytes, in the order
	 * stock, delay, weight.
	 */
	public static byte[][] layoutData = new byte[14][3];
	public static byte[][] weightTable = layoutData;
	public static byte[][] itemWeights = layoutData;
	public static int unlockedMask;
	public static int skin = 2;
	public static int music = 2;
	public static int multiplier;
	public static int speed;
	public static boolean hardMode;

	// --- setup and round state ---
	public static int[] slotDigits = new int[4];
	/**
	 * Each alias here shares its array with the name before it, so teamTypes[i] and slotDigits[i]
	 * are the same element.
	 */
	public static int[] teamTypes = slotDigits;
	public static int[] slotColors = new int[4];
	public static int[] teamX = slotColors;
	public static int[] slotCounts = new int[4];
	public static int[] teamY = slotCounts;
	public static boolean newGame;
	public static int levelNumber;
	public static int labelMode;
	public static boolean showClouds = true;
	public static EnemyGroup[] groups = new EnemyGroup[4];
	public static int groupCount;
	public static int[] groupCounts = new int[4];
	public static byte defaultItem = 7;
	public static byte selectedSlot;
	public static int roundsPlayed;
	public static boolean firstUsed;
	public static long startMillis;
	public static long pausedTotal;
	public static long lastRoundTime;
	public static boolean levelDone;
	public static boolean playerWon;
	public static boolean muted;
	public Terrain terrain;
	public ParticleSystem particles;
	public Random random = new Random();

	// --- audio ---
	public static boolean running;
	private Player player;

	// --- texts ---
	public static String[] strings;
	public static String[] itemNames;
	/**
	 * Slots 0 to 4 are saved in the record. loadSettings fills any of them that are null, and all
	 * of slots 5 to 44, from the language file.
	 */
	public static String[] names = new String[45];
	public static String[] spriteNames = names;
	public static String[] unitTypes = names;
	public static String[] helpA;
	public static String[] helpB;
	public static String[] helpC;
	public static String[] lines;

	// --- images ---
	public static Image image;
	public static Image logo;
	public static Image cameraImage;
	public static Image panelImage;
	public static Image sprites;
	public static Image sparkImage;
	public Image bannerImage;
	public Image objectImage1;
	public Image objectImage2;
	public Image objectImage3;
	public Image objectImage4;
	public Image objectImage5;
	public Image tileSheet1;
	public Image tileSheet2;
	public Image tileSheet3;
	public Image tileSheet4;
	public Image tileSheet5;
	public static int tileSheetWidth = 160;
	public static int tileSheetHeight = 32;
	public Image terrainImage;
	public Graphics terrainGraphics;
	public Image[] tileImages;

	// --- fonts and sheets ---
	public static Drawable font;
	public static Drawable metrics;
	public static Drawable smallFont;
	public static Drawable arrows, toggle, cursor, cloud, tile, tileSprite, cellA, cellB, cellC;
	public static Drawable splash0, splash1, splash2;
	public static Drawable cursorSprite, cloudSprite, waterSprite, girderSprite;
	public static Drawable idleAnim, swingAnim, shootAnim, chargeAnim, fireAnim, hitAnim, hurtAnim,
			deathAnim, specialAnim, flyAnim, dropAnim, stunAnim, jumpAnim, landAnim, pauseAnim,
			dizzyAnim, liftAnim, blinkAnim, jumpStartAnim, drillAnim, screwAnim, spikeAnim,
			puffAnim, dotAnim, trailAnim, flashAnim, ringAnim;

	// --- frame tables ---
	public static byte[] idleFrames = { 0, 0 };
	public static byte[] walkFrames = { 0, 1, 2, 3, 4, 5, 0 };
	public static byte[] pulseFrames = { 0, 1, 2, 1 };
	public static byte[] aimFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 7 };
	public static byte[] fireFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13 };
	public static byte[] landFrames = { 0, 1, 2, 3, 3 };
	public static byte[] chargeFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 7 };
	public static byte[] fallFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 7 };
	public static byte[] hurtFrames = { 0, 1, 2, 2 };
	public static byte[] rollFrames = { 0, 1, 2, 3, 4, 5, 5 };

	// --- colours ---
	public static int[] colorTable = { 0xE02020, 0x2060E0, 0x20C020, 0xE0E020 };
	public static int[] barColors = colorTable;
	public static int[] teamColors = colorTable;
	/**
	 * Each row is one colour split into red, green and blue components from 0 to 255, in the form
	 * the array interpolate expects.
	 */
	public static int[][] skyTopColors = { { 0x10, 0x10, 0x50 }, { 0x30, 0x60, 0xC0 }, { 0x60, 0x20, 0x40 } };
	public static int[][] skyBottomColors = { { 0x60, 0x60, 0xC0 }, { 0xA0, 0xD0, 0xF0 }, { 0xF0, 0xA0, 0x60 } };
	public static byte skyTopIndex;
	public static byte skyBottomIndex;
	public static int[][] themeColors = { { 0x80, 0x50, 0x20 }, { 0x50, 0x80, 0x30 }, { 0x90, 0x90, 0xA0 },
			{ 0xC0, 0xA0, 0x60 }, { 0x60, 0x40, 0x70 } };
	public static int angleTable = 12868;

	/** Turn seconds for the turn-time option skin 0..5. */
	private static final byte[] TURN_SECONDS = { 15, 20, 30, 45, 60, 90 };

	/** The item table's default stock, delay and crate weight per row (see itemIndex). */
	private static final byte[][] DEFAULT_ITEMS = { { -1, 0, 0 }, { 3, 0, 3 }, { 2, 1, 2 }, { 2, 0, 2 },
			{ 1, 2, 2 }, { 2, 0, 2 }, { 3, 0, 3 }, { 2, 1, 3 }, { 1, 1, 2 }, { 1, 3, 1 }, { 2, 0, 2 },
			{ 1, 2, 1 }, { 1, 2, 2 }, { 1, 0, 2 } };

	/**
	 * If setting up the store throws, the exception is only printed and construction goes on. A
	 * missing image, by contrast, ends construction with load's RuntimeException.
	 */
	public GameState(GameCanvas canvas, String storeName) {
		super(storeName);
		self = this;
		GameState.canvas = canvas;
		try {
			checkEmpty();
			open(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		font = font("/gfx/font.png", 7, 10);
		metrics = font;
		smallFont = font("/gfx/smallfont.png", 5, 8);
		image = load("/gfx/image.png");
		particles = new ParticleSystem(canvas, this, 40);
	}

	// --- record store ---

	public final void load() throws Exception {
		// The reads must keep the exact order and types that save writes. Otherwise every later
		// field is read from the wrong offset.
		byte[] data = store.getRecord(1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		language = in.readInt();
		soundOn = in.readBoolean();
		for (int i = 0; i < 5; i++) {
			String s = in.readUTF();
			// An empty string stands for a name that was never set. loadSettings then replaces it
			// with the language file's default.
			names[i] = s.length() == 0 ? null : s;
		}
		for (int i = 0; i < 14; i++) {
			// Fills each 3-byte row in place, so the aliases of layoutData see the loaded values.
			in.read(layoutData[i]);
		}
		unlockedMask = in.readInt();
		skin = in.readInt();
		music = in.readInt();
		multiplier = in.readInt();
		hardMode = in.readBoolean();
	}

	public final void createDefaults() throws Exception {
		language = 0;
		soundOn = true;
		for (int i = 0; i < 14; i++) {
			// Copies element by element, so later edits to layoutData leave DEFAULT_ITEMS
			// unchanged.
			System.arraycopy(DEFAULT_ITEMS[i], 0, layoutData[i], 0, 3);
		}
		// Only bit 0 is set, so a new store starts with just the first entry of the mask unlocked.
		unlockedMask = 1;
	}

	/** Writes the settings, names, item table and progress into the store's one record. */
	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(language);
			out.writeBoolean(soundOn);
			for (int i = 0; i < 5; i++) {
				out.writeUTF(names[i] == null ? "" : names[i]);
			}
			for (int i = 0; i < 14; i++) {
				out.write(layoutData[i]);
			}
			out.writeInt(unlockedMask);
			out.writeInt(skin);
			out.writeInt(music);
			out.writeInt(multiplier);
			out.writeBoolean(hardMode);
			byte[] data = bytes.toByteArray();
			// The first record added to a new store gets id 1. Later saves can therefore always
			// overwrite id 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void saveGame() {
		save();
	}

	/** Writes the defaults into a store that holds nothing yet. */
	public final void refresh() {
		save();
	}

	public final int snapshot() {
		return unlockedMask;
	}

	/** Loads the chosen language's texts. */
	public static void loadSettings() {
		// There are 170 line slots: 75 texts, 49 item names, 45 unit names and one long text at
		// index 169. Any lines past 170 are ignored.
		String[] all = new String[170];
		try {
			InputStream in = GameState.class.getResourceAsStream("/lang/" + language + ".txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int n = 0;
			int c;
			while ((c = reader.read()) != -1 && n < all.length) {
				// Splits only on '\n' and drops every '\r', so files with either line ending give
				// the same lines.
				if (c == '\n') {
					all[n++] = line.toString();
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			// Keeps a last line that has no newline after it.
			if (line.length() > 0 && n < all.length) {
				all[n] = line.toString();
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		strings = new String[75];
		itemNames = new String[49];
		System.arraycopy(all, 0, strings, 0, 75);
		System.arraycopy(all, 75, itemNames, 0, 49);
		for (int i = 0; i < 45; i++) {
			if (i >= 5 || names[i] == null) {
				names[i] = all[124 + i];
			}
		}
		// With smallFont (5 by 8) and spacing 2, wrapText allows 900 / 10 + 10 = 100 lines of at
		// most 28 characters (140 / 5).
		helpA = wrapText(smallFont, strings[68], 140, 900, 2);
		helpB = wrapText(smallFont, strings[69], 140, 900, 2);
		helpC = wrapText(smallFont, strings[70], 140, 900, 2);
		lines = wrapText(smallFont, all[169], 140, 900, 0);
	}

	/** Stores the chosen language. */
	public static void saveSettings() {
		self.save();
	}

	/**
	 * One loading step per call, counted by resetTimer: the menu's images and sheets, the play
	 * sheets, the terrain images. The last step hands over to the menu's splash screens.
	 */
	public final void update() {
		switch (resetTimer) {
		case 0:
			logo = load("/gfx/logo.png");
			cameraImage = load("/gfx/camera.png");
			panelImage = load("/gfx/panel.png");
			sprites = panelImage;
			sparkImage = load("/gfx/spark.png");
			bannerImage = load("/gfx/banner.png");
			break;
		case 1:
			arrows = sheet("arrows", 8, 6);
			toggle = sheet("toggle", 8, 8);
			cursor = sheet("cursor", 8, 8);
			cloud = sheet("cloud", 32, 16);
			tile = sheet("tile", 14, 14);
			tileSprite = tile;
			cellA = sheet("cella", 6, 13);
			cellB = sheet("cellb", 6, 13);
			cellC = sheet("cellc", 6, 13);
			break;
		case 2:
			splash0 = sheet("splash0", 96, 64);
			splash1 = sheet("splash1", 96, 64);
			splash2 = sheet("splash2", 176, 208);
			break;
		case 3:
			cursorSprite = sheet("cursorsprite", 16, 16);
			cloudSprite = sheet("cloudsprite", 48, 24);
			waterSprite = sheet("water", 32, 16);
			girderSprite = sheet("girder", 24, 24);
			break;
		case 4:
			idleAnim = sheet("idle", 16, 16);
			swingAnim = sheet("swing", 16, 16);
			shootAnim = sheet("shoot", 16, 16);
			chargeAnim = sheet("charge", 16, 16);
			fireAnim = sheet("fire", 16, 16);
			hitAnim = sheet("hit", 16, 16);
			hurtAnim = sheet("hurt", 16, 16);
			deathAnim = sheet("death", 16, 16);
			specialAnim = sheet("special", 16, 16);
			break;
		case 5:
			flyAnim = sheet("fly", 16, 16);
			dropAnim = sheet("drop", 16, 16);
			stunAnim = sheet("stun", 16, 16);
			jumpAnim = sheet("jump", 16, 16);
			landAnim = sheet("land", 16, 16);
			pauseAnim = sheet("pause", 16, 16);
			dizzyAnim = sheet("dizzy", 16, 16);
			liftAnim = sheet("lift", 16, 16);
			blinkAnim = sheet("blink", 16, 16);
			break;
		case 6:
			jumpStartAnim = sheet("jumpstart", 16, 16);
			drillAnim = sheet("drill", 16, 16);
			screwAnim = sheet("screw", 16, 16);
			spikeAnim = sheet("spike", 16, 16);
			puffAnim = sheet("puff", 16, 16);
			dotAnim = sheet("dot", 16, 16);
			trailAnim = sheet("trail", 16, 16);
			flashAnim = sheet("flash", 16, 16);
			ringAnim = sheet("ring", 16, 16);
			break;
		case 7:
			objectImage1 = load("/gfx/object1.png");
			objectImage2 = load("/gfx/object2.png");
			objectImage3 = load("/gfx/object3.png");
			objectImage4 = load("/gfx/object4.png");
			objectImage5 = load("/gfx/object5.png");
			break;
		case 8:
			tileSheet1 = load("/gfx/tiles1.png");
			tileSheet2 = load("/gfx/tiles2.png");
			tileSheet3 = load("/gfx/tiles3.png");
			tileSheet4 = load("/gfx/tiles4.png");
			tileSheet5 = load("/gfx/tiles5.png");
			break;
		case 9:
			if (terrainImage == null) {
				terrainImage = Image.createImage(768, 384);
				// The 768 by 384 mutable image is created only on the first pass, so loading again
				// keeps the existing terrain drawing.
				terrainGraphics = terrainImage.getGraphics();
			}
			break;
		default:
			// This branch returns before resetTimer++, so each later call repeats only this switch
			// to canvas state 2 and screen state 20.
			canvas.state = 2;
			SudokuScreen.screenState = 20;
			return;
		}
		resetTimer++;
	}

	private static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// Turns any failure into an unchecked exception that carries the path, so callers need
			// no try block.
			throw new RuntimeException(path + " " + e);
		}
	}

	private static Drawable sheet(String name, int frameWidth, int frameHeight) {
		return new Drawable(load("/gfx/" + name + ".png"), frameWidth, frameHeight);
	}

	private static Drawable font(String path, int glyphWidth, int glyphHeight) {
		// A glyph's frame number is its index in this map. Drawable draws only indexes above 0, so
		// a space (index 0) or a character that is not in the map leaves one blank cell.
		return new Drawable(load(path), glyphWidth, glyphHeight,
				" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()<>%*#=\u00c0\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3\u00d6\u00d9\u00da\u00dc\u00df\u00a1\u00bf");
	}

	/** Resets the game setup: one human team against one computer team, four units each. */
	public static void generate() {
		// Slots 2 and 3 get digit 9 and one unit. Each slot's colour index equals its slot number.
		for (int i = 0; i < 4; i++) {
			slotDigits[i] = 9;
			slotColors[i] = i;
			slotCounts[i] = 1;
		}
		slotDigits[0] = 0;
		slotDigits[1] = 4;
		slotCounts[0] = 4;
		slotCounts[1] = 4;
	}

	/** On entering the menu: the setup starts from its defaults. */
	public static void resetGame() {
		generate();
		newGame = false;
	}

	// --- audio ---

	public final void startMusic() {
		try {
			stopMusic();
			// stopMusic has already closed any earlier player, so only one track is ever held. A
			// loop count of -1 makes it repeat without end.
			player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			player.setLoopCount(-1);
			running = true;
			player.start();
		} catch (Exception e) {
			// no sound device: the game plays on silently
		}
	}

	public final void stopMusic() {
		// Clears running before closing, so the flag never reports a player that is being closed.
		running = false;
		stopAudio();
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public final void stopAudio() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public final void resumeAudio() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
		}
	}

	// --- random: inclusive ranges ---

	public final int nextInt(int lo, int hi) {
		// The span is hi - lo + 1, and the absolute value of the remainder lies in 0 to span - 1.
		// For example, lo 2, hi 5 and a random value of -7 give -7 % 4 = -3, so 2 + 3 = 5. hi must
		// not be lo - 1, or the span is zero.
		return lo + Math.abs(random.nextInt() % (hi - lo + 1));
	}

	public final int nextRange(int lo, int hi) {
		return nextInt(lo, hi);
	}

	public final int random(int lo, int hi) {
		return nextInt(lo, hi);
	}

	public final int randomBetween(int lo, int hi) {
		return nextInt(lo, hi);
	}

	public final int randomInt(int lo, int hi) {
		return nextInt(lo, hi);
	}

	public final int randomRange(int lo, int hi) {
		return nextInt(lo, hi);
	}

	/** Seconds of a turn for the chosen turn time. */
	public static byte randomItem() {
		// skin must lie between 0 and 5. The default skin 2 gives 30 seconds.
		return TURN_SECONDS[skin];
	}

	public static int getScore() {
		return randomItem();
	}

	/** Seconds of a round for the chosen round length. */
	public static int getTime() {
		// The default music value 2 gives (2 + 1) * 300 = 900 seconds.
		return (music + 1) * 300;
	}

	/** The item table's row for an inventory cell. */
	public static int itemIndex(int cell) {
		switch (cell) {
		case 14: return 0;
		case 7: return 1;
		case 2: return 2;
		case 9: return 3;
		case 26: return 4;
		case 43: return 5;
		case 15: return 6;
		case 17: return 7;
		case 18: return 8;
		case 28: return 9;
		case 39: return 10;
		case 40: return 11;
		case 21: return 12;
		// Any cell not listed above falls to the last row, 13.
		default: return 13;
		}
	}

	// --- drawing helpers ---

	/** Draws text in the handset's font; centred text is centred on the screen. */
	public final void drawText(Graphics g, int x, int y, String text, int rgb, boolean centred) {
		g.setColor(rgb);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (centred) {
			// When centred, x is ignored and the text is centred on half the screen width.
			g.drawString(text, GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The left soft key's mark. */
	public static void drawFooter(Graphics g) {
		g.setColor(0xFFFFFF);
		// The tip is at x 3 and the base at x 9, so the triangle points left. It is 8 px tall and
		// centred 7 px above the bottom edge.
		g.fillTriangle(3, GameCanvas.screenHeight - 7, 9, GameCanvas.screenHeight - 11, 9, GameCanvas.screenHeight - 3);
	}

	/** The right soft key's mark. */
	public static void drawCursor(Graphics g) {
		int w = GameCanvas.screenWidth;
		g.setColor(0xFFFFFF);
		// This mirrors drawFooter at the right edge, with the tip at width - 3, so it points
		// right.
		g.fillTriangle(w - 3, GameCanvas.screenHeight - 7, w - 9, GameCanvas.screenHeight - 11, w - 9, GameCanvas.screenHeight - 3);
	}

	/** An outline in the current colour. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	/** The colour step i of steps from a to b. */
	public static int[] interpolate(int[] a, int[] b, int steps, int i) {
		int[] c = new int[3];
		for (int k = 0; k < 3; k++) {
			// Integer division truncates the result. For example, 0x10 to 0x60 in 4 steps gives 16
			// + 80 * 1 / 4 = 36 at step 1, and exactly b at step == steps.
			c[k] = a[k] + (b[k] - a[k]) * i / steps;
		}
		return c;
	}

	public static int[] blendColor(int[] a, int[] b, int steps, int i) {
		return interpolate(a, b, steps, i);
	}

	public static int[] gradientColor(int[] a, int[] b, int steps, int i) {
		return interpolate(a, b, steps, i);
	}

	/** The value from from to to, duration ms after start; to once the time is over. */
	public static int interpolate(long now, long start, int duration, int from, int to) {
		long t = now - start;
		if (t >= duration) {
			return to;
		}
		// t is a long, so the product (to - from) * t is computed in long and cannot overflow int.
		// For example, 0 to 100 over 500 ms gives 50 at t = 250.
		return from + (int) ((to - from) * t / duration);
	}

	public static int lerp(long now, long start, int duration, int from, int to) {
		return interpolate(now, start, duration, from, to);
	}

	/** Cuts the area (x, y, w, h) of img into tiles, row by row. */
	public static Image[] sliceImage(Image img, int x, int y, int w, int h, int tileW, int tileH) {
		// Any leftover width or height that does not fill a whole tile is dropped. For example, a
		// 160 by 32 area with 32 by 16 tiles gives 5 columns and 2 rows; tile 7 then sits at
		// column 2, row 1.
		int cols = w / tileW;
		Image[] tiles = new Image[cols * (h / tileH)];
		for (int i = 0; i < tiles.length; i++) {
			// Transform 0 copies the tile without turning or mirroring it.
			tiles[i] = Image.createImage(img, x + (i % cols) * tileW, y + (i / cols) * tileH, tileW, tileH, 0);
		}
		return tiles;
	}

	// splits text into lines no wider than width; '|' forces a line break
	public static String[] wrapText(Drawable font, String text, int width, int height, int lineSpacing) {
		// Ten lines are added on top of what the height allows. The early returns below stop once
		// even that many lines are filled.
		int maxLines = height / (font.frameHeight + lineSpacing);
		maxLines += 10;
		String[] lines = new String[maxLines];
		int wordStart = 0;
		int lineCount = 0;
		int lastSpace = 0;
		String buffer = "";

		for (int pos = 0; pos < text.length(); pos++) {
			char c = text.charAt(pos);

			// Records where the last space before the current position is, so a line that gets too
			// wide can be cut back to a word boundary.
			if (c == 32)
				lastSpace = pos;

			if (c == '|') {
				lines[lineCount] = buffer;
				wordStart = pos + 1;
				buffer = "";
				lastSpace = wordStart;
				lineCount++;

				if (lineCount >= maxLines) {
					String error[] = {"INPUT STRING TOO LARGE"};
					return error;
				}
			} else {
				buffer = buffer + c;

				if (font.textWidth(buffer) > width) {
					// The line runs from wordStart up to, but not including, the last space. pos
					// is set back so that the loop's pos++ resumes scanning at the first character
					// after that space.
					lines[lineCount] = text.substring(wordStart, lastSpace);
					wordStart = lastSpace + 1;
					pos = wordStart - 1;
					buffer = "";
					lastSpace = wordStart;
					lineCount++;

					if (lineCount >= maxLines) {
						String e[] = {"INPUT STRING TOO LARGE"};
						return e;
					}
				}
			}
		}

		// Whatever remains after the last break becomes the final line, even if it is empty.
		lines[lineCount] = text.substring(wordStart, text.length());
		lineCount++;
		// The result has one slot more than lineCount, so its final entry is always null.
		String result[] = new String[lineCount + 1];

		for (int l = 0; l < lineCount; l++)
			result[l] = lines[l];

		return result;
	}
}
