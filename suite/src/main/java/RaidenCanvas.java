/*
 * Runs a vertically scrolling shooter on a 176x205 canvas. The game thread in run() steps a
 * numbered state machine (intro, loading, intro scroll, play, menus) and repaints on each pass,
 * while key callbacks on the UI thread change flags, cursors and states that the loop reads. In
 * play, mapData holds a level's tiles, spawn stream, object definitions and movement scripts. New
 * map rows spawn objects into enemyObjs, enemies run their scripts, and playerBullets (slot 0 is
 * the plane) move and collide through findHit. Objects are three packed ints with quarter-pixel
 * positions, sprites are cut from PNG strips, and scores and settings persist in a record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most work happens on the game thread in run(). Key callbacks mostly change flags, cursors and
 * states that the loop picks up. The int fields from tmpX down are scratch registers shared by the
 * update loops and helpers: one object is decoded into them, changed, and packed back before the
 * next object is touched, so their values only mean something within that window.
 */
class RaidenCanvas extends GameCanvas implements Runnable, PlayerListener {

    Midlet midlet;
    /**
     * Holds 162 images once loading finishes. Indices 0-63 are 22x22 map tiles. The rest are
     * object sprites, addressed as 64 plus an object's sprite id plus any per-frame offset.
     */
    Image[] sprites;
    Font smallFont;
    protected final Font boldSmallFont = Font.getFont(0, 0, 8);
    /**
     * Font.getFont takes face, style and size; style 1 is bold, size 8 is small and size 0 is
     * medium. This font's height sets bottomBarY and spaces the menu rows.
     */
    protected final Font plainMediumFont = Font.getFont(0, 1, 8);
    protected final Font boldMediumFont = Font.getFont(0, 1, 0);
    protected final Font largeFont = Font.getFont(0, 0, 0);
    private Thread thread;
    private int frameFlag = 0;
    /**
     * Per-frame draw list written by the enemy loop in run(). Entry i says whether the i-th enemy
     * slot, counting down from index 105, is drawn, and bulletPos[i] holds its sprite index,
     * screen x and screen y. Both lists are cleared at the start of each pass.
     */
    private byte[] bulletActive = new byte[37];
    /**
     * Per-frame draw list for the playerBullets loop, including the plane in slot 0. paint() draws
     * it after the enemy list, so these sprites sit on top.
     */
    private byte[] enemyActive = new byte[37];
    private int[][] bulletPos = new int[37][3];
    private int[][] enemyPos = new int[37][3];
    /**
     * These match the literals used by the movement code and resetPlane: the plane starts at x 78
     * and is clamped to 0..156 horizontally and 0..183 vertically.
     */
    protected final int homeX;
    protected final int homeY;
    protected final int moveMaxX;
    protected final int moveMaxY;
    protected int softKeyLeft;
    protected int softKeyRight;
    /**
     * Top y of the soft-key label bar. The constructor sets it to 205 minus the label font height
     * minus one, e.g. 189 for a 15-pixel font.
     */
    protected int bottomBarY;
    /**
     * Held direction bits, set by keyPressed and cleared by keyReleased: 1 left, 2 right, 4 up, 8
     * down. When opposite keys are both held, left wins over right and up wins over down.
     */
    private int keyState;
    /**
     * Scratch index reused by run(), resetLevel and drawLevelIntro. Depending on the state, it is
     * an enemy slot index, a spawn-stream byte, a tile row, or the number of the next sprite to
     * load.
     */
    private int cellValue;
    private int col;
    /**
     * Sprites handled in the current load; paint() turns it into the loading bar width.
     */
    private int loadedCount;
    private String hudMessage;
    private String[] creditLines;
    /**
     * 0 during normal play and -1 while the game is paused behind the menu. Menu drawing, cursor
     * bounds and the soft-key commands branch on it.
     */
    private int pauseMode;
    /**
     * Sum of the operands of script opcode 254 for the current stage. At 4 or more the stage is
     * cleared and spawning stops, and resetPlane then keeps weapons and specials for the next
     * level.
     */
    private int damage;
    /**
     * Current state: 1 intro, 2 read level file, 3 load sprites, 4 advance level, 5 start play, 6
     * and 8 scrolling intro screen, 7 play, 10 scores, 11 options, 12 help, 13 about, 15 menu.
     */
    private int gameState;
    /**
     * State taken when stageTimer expires: 4 after a stage clear, 6 after the last plane is lost.
     * While loading, a non-zero value means play resumes afterwards instead of returning to the
     * intro screen.
     */
    private int nextState;
    /**
     * Set to 1 for the first load, which draws the splash images and loads every sprite set. It is
     * set to 0 afterwards, so sprites 64-117 are kept and not loaded again.
     */
    private int splashMode;
    /**
     * Plane position in screen pixels. Objects use world quarter pixels, so converting code adds
     * scrollX and shifts left by 2.
     */
    private int planeX;
    private int planeY;
    /**
     * Added to the plane's sprite id each frame: 0 while not moving sideways, 1 while moving left,
     * 2 while moving right.
     */
    private int moveDir;
    /**
     * Continue point kept in the record store. When it is level 1, stage 0, the menu hides its
     * first entry.
     */
    private int startLevel;
    private int startStage;
    /**
     * level 1..3 selects the level file and sprite sets. stage 0..1 counts loops through all three
     * levels; it raises enemy hit points and enables the spawn commands marked for it.
     */
    private int level;
    private int stage;
    /**
     * Capped at 99999999 when kills are awarded, and reset to 0 once it has been inserted into the
     * high scores.
     */
    private int score;
    /**
     * Planes remaining. paint() shows bombs-1 icons, each lost plane decrements it, and reaching 0
     * ends the game.
     */
    private int bombs;
    /**
     * Special shots left. launchSpecial spends one, each destroyed type 40 object adds one, and
     * resetPlane refills it to 3 except after a stage clear.
     */
    private int autoShots;
    /**
     * Gate for the special shot: 0 ready, 1 while a type 43 shot flies, 2 while it explodes and
     * damages everything in its area. It returns to 0 when the shot disappears.
     */
    private int fireCooldown;
    /**
     * Becomes non-zero when the plane collides outside the bonus phase. The player loop then shows
     * the hit sprite and handles the loss of a plane.
     */
    private int bossPhase;
    /**
     * Frames left before gameState switches to nextState. 0 means no switch is pending, and
     * fireWeapons only fires while it is 0.
     */
    private int stageTimer;
    /**
     * Frames until the next main or side volley. Both fall by one per play frame, and fireWeapons
     * reloads them with 3 and 15.
     */
    private int mainFireTimer;
    private int sideFireTimer;
    /**
     * Offsets into mapData, read big-endian from the level file header at bytes 18, 20, 22, 24 and
     * 26. They locate the spawn stream, a header value, the 7-byte object definitions, the table
     * of 16-bit script offsets, and the script base.
     */
    private int levelDataOff;
    private int mapHeaderValue;
    private int spriteDefOff;
    private int paletteOff;
    private int tableOff2;
    /**
     * Frames of plane respawn left. While it is non-zero the plane ignores input and takes no
     * collisions, and enemy fire opcodes spawn nothing.
     */
    private int respawnTimer;
    private int unusedFlag;
    private boolean unusedToggle;
    /**
     * Toggled by key '5' during play; while it is 1, run() calls fireWeapons on every pass.
     */
    private int autoFireOn;
    /**
     * Set on the UI thread by key presses and consumed by the game thread after each repaint.
     */
    private boolean fireRequested;
    private boolean specialRequested;
    /**
     * Index 0 is the main gun: type 0 or 1, level 0..3. Index 1 is the side weapon: type 0 (none),
     * 1 or 2, level 1..3.
     */
    private int[] weaponLevel;
    private int[] weaponType;
    // three ints per object: state word, position/velocity word, attribute word
    private static final int[] playerBullets = new int[99];
    /**
     * 36 slots, at indices 0..105 in steps of 3. allocObject mode 1 puts defined objects into
     * 69..0, or into 105..72 when the definition has kind bit 3 set. Mode 0, used for enemy
     * bullets and drops, searches upward from 3. playerBullets holds 33 slots, with slot 0
     * reserved for the plane.
     */
    private static final int[] enemyObjs = new int[108];
    /**
     * Newest visible map row; rows mapRow-10 through mapRow are drawn.
     */
    private int mapRow;
    /**
     * Read position in the spawn stream, relative to levelDataOff.
     */
    private int mapCol;
    private int scrollOffset;
    /**
     * Horizontal view offset in pixels, 0..44, so the 176-pixel screen shows part of the
     * 220-pixel-wide map.
     */
    private int scrollX;
    /**
     * Counts 1..22 and wraps. Each wrap advances mapRow by one, so the map scrolls one pixel per
     * frame.
     */
    private int scrollTick;
    /**
     * Set to 1 once the newest row starts with 255. Scrolling then stops, but spawn batches are
     * still read.
     */
    private int mapEnded;
    /**
     * Level file contents: header offsets at bytes 18-27, then tile rows from byte 32 at 10 bytes
     * per row (low 6 bits the tile, 0 empty), then the areas named by the header.
     */
    byte[] mapData;
    /**
     * Set when a stage is cleared. While it is set the plane cannot be hit, and resetPlane uses it
     * to decide what to keep.
     */
    private boolean bonusActive;
    /**
     * 32-step direction table in quarter pixels per frame. x uses sinTable[d] and y uses
     * sinTable[(d + 24) & 31], so d 0 is up, 8 right, 16 down and 24 left, with a top speed of 28
     * (7 pixels).
     */
    private static final int[] sinTable = {0, 7, 12, 15, 19, 22, 24, 26, 28, 26, 24, 22, 19, 15, 13, 8, 0, -7, -12, -15, -19, -22, -24, -26, -28, -26, -24, -22, -19, -15, -13, -8};
    /**
     * Points per kill, selected by bits 28-29 of an object's attribute word.
     */
    private static final short[] scoreBonus = {100, 300, 500, 1000};
    /**
     * Soft-key labels indexed by the command numbers passed to setSoftLabels. Index 0 is blank and
     * drawHud skips it.
     */
    protected String[] menuItems;
    protected Display display;
    private boolean paused;
    private int introTimer;
    int tmpX;
    int tmpY;
    int tmpOffset;
    int tmpType;
    int tmpState;
    int tmpIndex;
    int tmpOffX;
    int tmpOffY;
    int tmpHitW;
    int tmpCode;
    int velX;
    int velY;
    int dirX;
    int dirY;
    int spriteId;
    int palette;
    int rowOffset;
    int bonusAdd;
    int drawX;
    int drawY;
    int loopIdx;
    protected int menuCursor;
    protected int pauseCursor;
    /**
     * Menu entries in the order onMenuSelect handles them: 0 resume the saved point, 1 start at
     * level 1, 2 help, 3 scores, 4 options, 5 about, 6 quit or leave play.
     */
    protected static final String[] menuLabels = {"\u8bfb     \u53d6", "\u5f00     \u59cb", "\u8bf4     \u660e",
            "\u9ad8\u5206\u699c", "\u9009     \u9879", "\u5173     \u4e8e", "\u7ed3     \u675f"};
    private boolean switching;
    protected String[] aboutLines;
    protected int aboutLineCount;
    protected int scrollLine;
    /**
     * Byte 0 is the sound switch: 0 on, 1 off. It is stored as record 1.
     */
    protected byte[] settings;
    private Player[] players;
    /**
     * Single MIDI player shared by all sound methods; playTrack creates it and stopMusic closes
     * it.
     */
    private static Player currentPlayer = null;
    /**
     * Track the current player was built for, or -1 after stopMusic. playTrack compares against it
     * so a running track is not rebuilt.
     */
    protected int currentMidi;
    /**
     * Track wanted during play: level-1 normally, 3 or 4 after a script command or a stage clear,
     * and -1 after game over.
     */
    protected int musicTrack;
    /**
     * Five best scores, highest first; stored in record 2 as big-endian ints.
     */
    protected int[] highScores;
    /**
     * Screen images decoded from common.dat. 0 is drawn during the intro, 1-2 on the first loading
     * screen, and 3-5 on the intro screen; 4 also heads the menu.
     */
    public Image[] images;
    /**
     * Byte lengths of the PNG files packed back to back in the level 1 sprite strips, indexed by
     * frame minus 64. An entry of 35 marks a frame not present: its sprite is left null and the
     * read offset does not advance.
     */
    private static final short[] frameSizesA = {35, 312, 299, 299, 268, 218, 190, 200, 35, 35, 35, 35, 179, 182, 188, 188, 185, 35, 221, 221, 224, 209, 35, 35, 35, 35, 215, 164, 178, 194, 253, 199, 202, 198, 190, 191, 190, 189, 198, 186, 193, 191, 192, 192, 192, 185, 217, 307, 225, 676, 451, 596, 1725, 2562, 278, 35, 35, 35, 504, 407, 220, 484, 451, 319, 342, 795, 1090, 35, 35, 352, 285, 307, 291, 296, 305, 300, 296, 304};
    /**
     * Same role for levels 2 and 3, indexed by frame minus 118. An entry of 1 skips the frame
     * without touching its sprite slot.
     */
    private static final short[] frameSizesB = {1, 35, 35, 35, 1, 274, 707, 529, 35, 408, 35, 445, 1120, 342, 209, 360, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final short[] frameSizesC = {1, 35, 35, 35, 1, 35, 35, 35, 795, 395, 288, 451, 1474, 684, 378, 377, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Raw strip file for the current sprite set: 14300 bytes for sprites 64-117 and 8200 bytes for
     * 118 onward.
     */
    protected byte[] pngBuffer;
    protected InputStream pngStream;
    protected String loadedSet;
    /**
     * Read offset into pngBuffer for plain sprites; dataPos is the offset for recolored copies.
     * Both restart when a new strip is read.
     */
    protected int bufPos;
    Image sheetImage;
    Image tileImage;
    protected int dataPos;
    public final int maxSprites;
    /**
     * CRC-32 lookup table, built on first use by updateCrc; crcReady records that it is filled.
     */
    long[] crcTable;
    int crcReady;

    /**
     * Fixes layout values, allocates the object tables and the 3408-byte level buffer, switches to
     * full screen and reads the saved records. run() is started separately through startThread().
     */
    public RaidenCanvas(Midlet midlet) {
        // Passing false keeps normal key events, so keyPressed and keyReleased are called.
        super(false);
        this.homeX = 78;
        this.homeY = 177;
        this.moveMaxX = 156;
        this.moveMaxY = 183;
        this.softKeyLeft = 0;
        this.softKeyRight = 0;
        this.bottomBarY = 205 - this.plainMediumFont.getHeight() - 1;
        this.keyState = 0;
        this.creditLines = new String[3];
        this.pauseMode = 0;
        this.unusedFlag = 0;
        this.unusedToggle = false;
        this.weaponLevel = new int[]{0, 0};
        this.weaponType = new int[]{0, 0};
        this.mapData = new byte[3408];
        this.bonusActive = false;
        this.menuItems = new String[]{" ", "\u83dc\u5355", "\u5f00\u59cb", "\u9009\u62e9", "\u53d8\u66f4", "\u8fd4\u56de", "\u91cd\u8bd5", "\u83dc\u5355"};
        this.paused = false;
        this.menuCursor = 1;
        this.pauseCursor = 2;
        this.switching = false;
        this.settings = new byte[1];
        this.players = new Player[5];
        this.currentMidi = -1;
        this.musicTrack = -1;
        this.highScores = new int[5];
        this.images = new Image[6];
        this.pngBuffer = null;
        this.pngStream = null;
        this.loadedSet = null;
        this.bufPos = 0;
        this.sheetImage = null;
        this.tileImage = null;
        this.maxSprites = 25;
        this.crcTable = new long[256];
        this.crcReady = 0;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Runs after settings and highScores are allocated, because it fills them.
        this.loadRecords();
    }

    /**
     * Losing visibility pauses play and opens the menu through pauseGame.
     */
    public void hideNotify() {
        this.pauseGame();
    }

    public void showNotify() {
        // Replaces the music player with a fresh one for musicTrack; any failure is ignored.
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.close();
                currentPlayer = null;
            }
            currentPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.musicTrack).append(".mid").toString()), "audio/midi");
        }
        catch (Exception ex) {
        }
        // Clearing paused lets run() continue. Re-entering the current state refreshes the soft
        // keys and, in state 7, restarts the music.
        this.paused = false;
        this.setState(this.gameState);
        // Releases at most one held direction: the first one set, in the order left, right, up,
        // down.
        if ((this.keyState & 1) != 0) {
            this.keyState &= 0xFE;
        } else if ((this.keyState & 2) != 0) {
            this.keyState &= 0xFD;
        } else if ((this.keyState & 4) != 0) {
            this.keyState &= 0xFB;
        } else if ((this.keyState & 8) != 0) {
            this.keyState &= 0xF7;
        }
    }

    /**
     * Safe to call more than once; only the first call creates the game thread.
     */
    protected void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Starts the intro (state 1) and the first full load. The sprite array is created here, before
     * run() reaches the loading states.
     */
    public void initScreen() {
        this.splashMode = 1;
        this.setState(1);
        this.level = 1;
        this.smallFont = Font.getFont(0, 0, 8);
        this.repaint();
        this.sprites = new Image[162];
    }

    protected void sleep(long times) {
        try {
            Thread.sleep(times);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Game loop. Each pass clears the draw lists, runs the work for the current state, repaints
     * synchronously and then applies fire requests. It ends only when an exception reaches the
     * catch at the bottom.
     */
    public void run() {
        this.initScreen();
        // The help text uses '&' for forced breaks and is wrapped once to 164 pixels.
        // aboutLineCount counts one extra line and bounds help scrolling and the scroll bar.
        this.aboutLines = wrapText(this.smallFont, "\u66fe\u7ecf\u98ce\u9761\u4e16\u754c\u7684'\u96f7\u7535'&\u4ee5\u5d2d\u65b0\u7684\u9762\u8c8c\u5728\u624b\u673a&\u5e73\u53f0\u4e0a\u518d\u5ea6\u51fa\u51fb\u3002\u4ece&\u800c\u4f7f\u5e7f\u5927\u73a9\u5bb6\u80fd\u591f\u968f&\u65f6\u968f\u5730\u7684\u5c55\u5f00'\u96f7\u7535'\u5927&\u6218\u3002\u96f7\u7535\u6e38\u620f\u7b2c\u4e09\u90e8&\u5171\u6709\u4e09\u5173\u3002\u5e76\u8f6e\u56de\u4e24&\u6b21\uff0c   \u6bcf\u6b21\u8f6e\u56de\u96be\u5ea6\u52a0&\u5927\u3002\u6e38\u620f\u5f00\u5c40\u65f6\uff0c    \u60a8&\u6709\u4e09\u67b6\u96f7\u7535\u6218\u673a\u548c\u4e09&\u679a\u70b8\u5f39\u3002[*]\u952e\u662f\u6254\u70b8&\u5f39\uff1b   [0]\u952e\u662f\u53d1\u5c04\u5b50\u5f39;&[5]\u952e\u662f\u81ea\u52a8\u53d1\u5c04\u3002\u7834&\u574f\u654c\u4eba\u7684\u7279\u5b9a\u98de\u884c\u7269\uff0c&\u80fd\u83b7\u5f97\u65b0\u7684\u6b66\u5668\u5e76\u53ef&\u4ee5\u66f4\u6362\u6b66\u5668\u79cd\u7c7b\u3002\u7ea2&\u8272\u6b66\u5668\u4e3a\u6269\u6563\u5b50\u5f39\u53d1&\u5c04\u7684\u65b9\u5411\u3002\u84dd\u8272\u6b66\u5668&\u4e3a\u5c06\u96f7\u7535\u6218\u673a\u7684\u5b50\u5f39&\u52a0\u5f3a\u4e3a\u5f3a\u6709\u529b\u7684\u6fc0\u5149&\u675f\u3002\u6e38\u620f\u4e2d\u51fa\u73b0\u7684[M]&\u6b66\u5668\u662f\u76f4\u5c04\u5bfc\u5f39\uff0c    \u83b7&\u5f97[H]\u5219\u662f\u8ffd\u8e2a\u5bfc\u5f39\u3002&\u6bcf\u5173\u7684\u6700\u540e\u90fd\u6709\u654c\u4eba&\u7684\u5173\u5e95\uff0c  \u6253\u8d25\u5173\u5e95\u80fd\u8fdb&\u884c\u5230\u4e0b\u4e00\u5173\u3002\u4e0d\u65ad\u5347&\u7ea7\u96f7\u7535\u6218\u673a\u7684\u6b66\u5668\u80fd&\u66f4\u5bb9\u6613\u6253\u8d25\u5173\u5e95\u3002&1.  \u96f7\u7535\u6218\u673a\u79fb\u52a8\uff1a&     \u65b9\u5411\u952e\u6216\u6570\u5b57\u952e&      [2\u30014\u30016\u30018]&2.  \u53d1\u5c04\u5b50\u5f39\uff1a [0]\u952e &3.  \u6570\u5b57\u952e[5]\u53ef\u4ee5\u5f00/\u5173&     \u81ea\u52a8\u53d1\u5c04 &4.  \u6309[*]\u952e\u6254\u70b8\u5f39&5.  \u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u83dc\u5355", 164);
        this.aboutLineCount = this.aboutLines.length + 1;
        try {
            while (true) {
                // While paused, the loop does no work and goes round again until showNotify clears
                // the flag.
                if (this.paused) {
                    continue;
                }
                // States 1 to 3 pace themselves: the intro sleeps, and the loaders do one step per
                // pass. All other states wait about 60 ms per pass on top of their work.
                if (this.gameState != 3 && this.gameState != 2 && this.gameState != 1) {
                    this.sleep(60L);
                }
                this.frameFlag = 0;
                this.loopIdx = 0;
                // Both draw lists start empty; only objects reached by this pass's loops become
                // visible.
                while (this.loopIdx < 37) {
                    this.bulletActive[this.loopIdx] = 0;
                    this.enemyActive[this.loopIdx] = 0;
                    this.loopIdx++;
                }
                if (this.gameState == 7) {
                    // The fire timers count down on every play frame, even without firing, so a
                    // volley is ready once they reach 0.
                    --this.mainFireTimer;
                    --this.sideFireTimer;
                    if (this.pauseMode == 0) {
                        // Re-issued each frame; playTrack builds a new player only when the track
                        // changes or none exists.
                        if (this.musicTrack >= 0) {
                            this.playTrack(this.musicTrack);
                        }
                        this.moveDir = 0;
                        // During respawn, input is ignored and the view drifts one pixel per frame
                        // back to scrollX 20. The plane rises from y 205 to 177, since planeY is
                        // 177 plus the timer. With no planes left the timer is frozen and the
                        // plane stays below the screen.
                        if (this.respawnTimer != 0) {
                            if (this.scrollX > 20) {
                                --this.scrollX;
                            } else if (this.scrollX < 20) {
                                ++this.scrollX;
                            }
                            if (this.bombs != 0) {
                                --this.respawnTimer;
                            }
                            this.planeY = 177 + this.respawnTimer;
                        } else if (this.keyState != 0) {
                            // Left and right steps of 6 pixels also pan the 220-pixel map: scrollX
                            // = planeX/3 + 3, capped at 44. For example, planeX 78 gives 29, and
                            // planeX 156 gives 55, which is clamped to 44.
                            if ((this.keyState & 1) != 0) {
                                this.planeX -= 6;
                                if (this.planeX < 0) {
                                    this.planeX = 0;
                                }
                                this.scrollX = this.planeX / 3 + 3;
                                if (this.scrollX > 44) {
                                    this.scrollX = 44;
                                }
                                this.moveDir = 1;
                            } else if ((this.keyState & 2) != 0) {
                                this.planeX += 6;
                                if (this.planeX > 156) {
                                    this.planeX = 156;
                                }
                                this.scrollX = this.planeX / 3 + 3;
                                if (this.scrollX > 44) {
                                    this.scrollX = 44;
                                }
                                this.moveDir = 2;
                            }
                            // Vertical movement is independent of horizontal, in 5-pixel steps.
                            if ((this.keyState & 4) != 0) {
                                this.planeY -= 5;
                                if (this.planeY < 0) {
                                    this.planeY = 0;
                                }
                            } else if ((this.keyState & 8) != 0) {
                                this.planeY += 5;
                                if (this.planeY > 183) {
                                    this.planeY = 183;
                                }
                            }
                        }
                        // First byte of the newest map row; 255 marks the end of the map.
                        this.tmpOffset = (this.mapData[this.mapRow * 10 + 32] & 0xFF);
                        this.tmpY = (this.tmpOffset & 0xC0);
                        // scrollOffset follows scrollTick as the pixel offset inside a 22-pixel
                        // row, and stops changing once the map has ended.
                        ++this.scrollTick;
                        if (this.tmpOffset != 255) {
                            this.scrollOffset = this.scrollTick;
                        } else {
                            this.mapEnded = 1;
                        }
                        // Every 22 frames a new row scrolls in, and that row's spawn batch is read
                        // even after the map has ended.
                        if (this.scrollTick > 22) {
                            this.scrollTick -= 22;
                            if (this.mapEnded == 0) {
                                this.scrollOffset = this.scrollTick;
                                ++this.mapRow;
                            }
                            // spawn commands for the new map row
                            while (true) {
                                // Each command starts at the byte after mapCol. 255 ends this
                                // row's batch and leaves mapCol on it, so the next batch starts
                                // right after.
                                this.cellValue = this.mapData[++this.mapCol + this.levelDataOff] & 0xFF;
                                if (this.cellValue == 255) {
                                    break;
                                }
                                // Command 0 skips ahead. The compound assignment reads mapCol
                                // before the pre-increment on its right, so mapCol becomes the old
                                // position plus the stored byte. For example, mapCol 10 with byte
                                // 5 at position 11 gives 15.
                                if (this.cellValue == 0) {
                                    this.mapCol += this.mapData[++this.mapCol + this.levelDataOff];
                                    continue;
                                }
                                // Command 61 takes no operands and does nothing; 62 switches the
                                // music to track 3.
                                if (this.cellValue != 61) {
                                    if (this.cellValue == 62) {
                                        this.playTrack(3);
                                        this.musicTrack = 3;
                                        continue;
                                    }
                                    // Other commands take two position bytes, y biased by 127 and
                                    // x by 120. The low six bits are the object type, and bits 6-7
                                    // give the lowest stage on which it appears. For example, 0x45
                                    // spawns type 5 only when stage is 1.
                                    this.tmpY = (this.mapData[++this.mapCol + this.levelDataOff] & 0xFF) - 127;
                                    this.tmpX = (this.mapData[++this.mapCol + this.levelDataOff] & 0xFF) - 120;
                                    // No spawns once damage has reached 4. x becomes a world
                                    // position by adding scrollX and 15, then both are scaled to
                                    // quarter pixels; mode 1 picks the slot range from the
                                    // definition.
                                    if (this.damage < 4 && (this.cellValue >> 6 & 3) <= this.stage) {
                                        this.allocObject(this.tmpX + this.scrollX + 15 << 2, this.tmpY << 2, this.cellValue & 0x3F, 1, enemyObjs);
                                    }
                                }
                            }
                        }
                        // Walks the 36 enemy slots from index 105 down to 0; loopIdx is the
                        // matching draw-list entry.
                        this.cellValue = 105;
                        this.loopIdx = 0;
                        while (this.cellValue >= 0) {
                            enemy: {
                                if (enemyObjs[this.cellValue] != 0) {
                                    // Word 1 packs x+180 in bits 0-9, velX+32 in bits 10-15, y+180
                                    // in bits 16-25 and velY+32 in bits 26-31. Positions are
                                    // quarter pixels, so x covers -45..210 pixels.
                                    this.tmpX = (enemyObjs[this.cellValue + 1] & 0x3FF) - 180;
                                    this.tmpY = (enemyObjs[this.cellValue + 1] >> 16 & 0x3FF) - 180;
                                    // Word 0 packs the type (bits 0-5), script number (6-11),
                                    // sprite id (12-18), timer state (19-23) and script position
                                    // or animation frame (24-31).
                                    this.tmpOffset = (enemyObjs[this.cellValue] >> 24 & 0xFF);
                                    this.tmpState = (enemyObjs[this.cellValue] >> 19 & 0x1F);
                                    this.tmpType = (enemyObjs[this.cellValue] & 0x3F);
                                    this.spriteId = (enemyObjs[this.cellValue] >> 12 & 0x7F);
                                    this.palette = (enemyObjs[this.cellValue] >> 6 & 0x3F);
                                    this.velX = (enemyObjs[this.cellValue + 1] >> 10 & 0x3F) - 32;
                                    this.velY = (enemyObjs[this.cellValue + 1] >> 26 & 0x3F) - 32;
                                    this.bonusAdd = 0;
                                    // Types 21-24 compute a coarse aim at the plane (0..7). It is
                                    // added to their sprite index and used by their fire opcodes.
                                    if (this.tmpType >= 21 && this.tmpType <= 24) {
                                        this.bonusAdd = this.directionIndex(this.tmpX >> 2, this.tmpY >> 2, this.planeX, this.planeY) >> 2;
                                    }
                                    if (this.tmpType == 31) {
                                        // explosion animation
                                        if ((enemyObjs[this.cellValue + 2] & 0x3F) >= 12) {
                                            if (this.tmpOffset > 2) {
                                                this.awardKill(this.cellValue);
                                                enemyObjs[this.cellValue] = 0;
                                                break enemy;
                                            }
                                            if (this.tmpOffset == 2) {
                                                this.spriteId = 50;
                                            } else if (this.tmpOffset == 1) {
                                                this.spriteId = 49;
                                            } else {
                                                this.spriteId = 48;
                                            }
                                        } else {
                                            if (this.tmpOffset > 1) {
                                                this.awardKill(this.cellValue);
                                                enemyObjs[this.cellValue] = 0;
                                                break enemy;
                                            }
                                            if (this.tmpOffset == 1) {
                                                this.spriteId = 47;
                                            } else {
                                                this.spriteId = 46;
                                            }
                                        }
                                        // Advances the explosion frame counter, which is stored
                                        // back in the top byte.
                                        ++this.tmpOffset;
                                    } else if (this.tmpState == 0) {
                                        // run the object's movement script
                                        this.rowOffset = ((this.mapData[(this.palette << 1) + this.paletteOff] & 0xFF) << 8)
                                                + (this.mapData[(this.palette << 1) + this.paletteOff + 1] & 0xFF);
                                        // The script starts at tableOff2 plus a big-endian 16-bit
                                        // offset read from the paletteOff table entry for the
                                        // object's script number. tmpOffset is the program counter
                                        // and is kept in the object's top byte, so a script spans
                                        // at most 256 bytes. The loop executes control opcodes
                                        // until one ends the object's turn for this frame.
                                        while (true) {
                                            this.tmpCode = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                            this.tmpOffset++;
                                            // 255 ends the script, and the object is removed
                                            // below. Types 21-24, and type 11 on level 1, instead
                                            // step back two bytes so the byte before the end
                                            // marker runs again next frame, and they drift down
                                            // one pixel this frame.
                                            if (this.tmpCode == 255) {
                                                if ((this.tmpType < 21 || this.tmpType > 24) && (this.tmpType != 11 || this.level != 1)) {
                                                    break;
                                                }
                                                this.tmpOffset -= 2;
                                                this.tmpCode = 1;
                                            } else if (this.tmpCode == 254) {
                                                this.tmpCode = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                this.tmpOffset++;
                                                this.damage += this.tmpCode;
                                                // The stage is cleared when damage reaches 4 while
                                                // planes remain: bonus music, every on-screen enemy
                                                // destroyed, 10000 points, and a 65-frame countdown
                                                // to state 4.
                                                if (this.damage >= 4 && this.bombs != 0) {
                                                    this.bonusActive = true;
                                                    this.playTrack(4);
                                                    this.musicTrack = 4;
                                                    // The area from (-40, -44) of size 256x249 covers
                                                    // the whole 176x205 screen. Mask 0xB000000 makes
                                                    // findHit keep going past the first hit, and
                                                    // instantKill drops hit points to 1.
                                                    this.findHit(-40, -44, 184549376, 256, 249, 1);
                                                    this.score += 10000;
                                                    this.stageTimer = 65;
                                                    this.nextState = 4;
                                                    this.setState(7);
                                                    break;
                                                }
                                            }
                                            // A byte with bit 7 clear is a plain move that ends
                                            // the object's turn; it is decoded after the loop.
                                            if ((this.tmpCode & 0x80) == 0) {
                                                break;
                                            }
                                            this.tmpIndex = this.tmpCode & 0xF;
                                            // Opcode 0xBn starts a timed velocity: n*4 frames,
                                            // with speed and direction from the next byte. For
                                            // example, 0xB3 followed by 0x29 moves 3 pixels
                                            // down-left per frame for 12 frames. The operand is
                                            // also applied below as this frame's move.
                                            if ((this.tmpCode & 0xF0) == 176) {
                                                this.tmpState = this.tmpIndex << 2;
                                                this.tmpCode = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                this.tmpOffset++;
                                                this.tmpIndex = (this.tmpCode >> 4 & 7) + 1;
                                                this.velY = 0;
                                                this.velX = 0;
                                                if ((this.tmpCode & 1) != 0) {
                                                    this.velY += this.tmpIndex << 2;
                                                }
                                                if ((this.tmpCode & 2) != 0) {
                                                    this.velY -= this.tmpIndex << 2;
                                                }
                                                if ((this.tmpCode & 4) != 0) {
                                                    this.velX += this.tmpIndex << 2;
                                                }
                                                if ((this.tmpCode & 8) != 0) {
                                                    this.velX -= this.tmpIndex << 2;
                                                }
                                                break;
                                            }
                                            // Opcode 0xAn jumps: the next byte becomes the new
                                            // program counter.
                                            if ((this.tmpCode & 0xF0) == 160) {
                                                this.tmpOffset = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                continue;
                                            }
                                            // Opcode 0x9n spawns a child: a type byte, then signed
                                            // dy and dx in pixels relative to this object, with dx
                                            // shifted by scrollX.
                                            if ((this.tmpCode & 0xF0) == 144) {
                                                this.tmpCode = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                this.tmpOffset++;
                                                this.drawX = this.tmpCode;
                                                this.drawX &= 0x3F;
                                                this.tmpOffY = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset];
                                                this.tmpOffset++;
                                                this.tmpOffX = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] + this.scrollX;
                                                this.tmpOffset++;
                                                this.drawY = this.allocObject(this.tmpX + (this.tmpOffX << 2), this.tmpY + (this.tmpOffY << 2), this.drawX, 1, enemyObjs);
                                                // A spawned type 44 has the low nibble of its kind
                                                // forced to 1, provided a slot was found.
                                                if (this.drawX == 44 && this.drawY >= 0) {
                                                    enemyObjs[this.drawY + 2] &= 0xF0FFFFFF;
                                                    enemyObjs[this.drawY + 2] += 16777216;
                                                }
                                                continue;
                                            }
                                            // Opcode 0xCn is a hit-point threshold. drawY is twice
                                            // the flag field and drawX is the current hit points.
                                            // While hp is above the threshold the operand is
                                            // skipped; otherwise the object restarts with the
                                            // script and definition named by the operand.
                                            if ((this.tmpCode & 0xF0) == 192) {
                                                this.drawX = enemyObjs[this.cellValue + 2] >> 17 & 0x7F;
                                                this.drawY = enemyObjs[this.cellValue + 2] >> 11 & 0x3E;
                                                if (this.drawY < this.drawX) {
                                                    this.tmpOffset++;
                                                    continue;
                                                }
                                                this.palette = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                this.tmpOffset = 0;
                                                this.tmpState = 0;
                                                this.tmpIndex = this.spriteDefOff + this.palette * 7;
                                                this.drawX = this.mapData[this.tmpIndex + 2] & 0x7F;
                                                this.drawY = this.mapData[this.tmpIndex + 3] & 0xF;
                                                this.tmpIndex = this.mapData[this.tmpIndex + 4] & 0xF;
                                                // Keeps the size bits and bits 28-31 of the
                                                // attribute word, and takes the new hit points,
                                                // flags and kind nibble from the definition.
                                                enemyObjs[this.cellValue + 2] &= 0xF0000FFF;
                                                enemyObjs[this.cellValue + 2] += (this.tmpIndex << 24) + (this.drawX << 17) + (this.drawY << 12);
                                            } else {
                                                // Opcode 0xDn sets the sprite id from the next byte.
                                                if ((this.tmpCode & 0xF0) == 208) {
                                                    this.spriteId = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                    this.tmpOffset++;
                                                    continue;
                                                }
                                                if ((this.tmpCode & 0xF0) != 224) {
                                                    // fire an enemy bullet
                                                    this.tmpIndex = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                    this.tmpOffset++;
                                                    // Direction byte: with bit 7 set the shot is aimed.
                                                    // Types 21-24 use their 8-way aim; other types
                                                    // offset the exact aim by the byte minus 144.
                                                    // Otherwise the byte is a fixed direction in
                                                    // sinTable.
                                                    if ((this.tmpIndex & 0x80) != 0) {
                                                        if (this.tmpType >= 21 && this.tmpType <= 24) {
                                                            this.dirX = sinTable[this.bonusAdd << 2];
                                                            this.dirY = sinTable[(this.bonusAdd << 2) + 24 & 0x1F];
                                                        } else {
                                                            // For example, byte 146 with the plane straight
                                                            // below (direction 16) gives (146 - 144 + 16) & 31 =
                                                            // 18, two steps clockwise of straight down.
                                                            this.tmpIndex = this.tmpIndex - 144 + this.directionIndex(this.tmpX >> 2, this.tmpY >> 2, this.planeX, this.planeY) & 0x1F;
                                                            this.dirX = sinTable[this.tmpIndex];
                                                            this.dirY = sinTable[this.tmpIndex + 24 & 0x1F];
                                                        }
                                                    } else {
                                                        this.dirX = sinTable[this.tmpIndex];
                                                        this.dirY = sinTable[this.tmpIndex + 24 & 0x1F];
                                                    }
                                                    this.dirX += 32;
                                                    this.dirY += 32;
                                                    // Two more unsigned bytes give the bullet's spawn
                                                    // offset from this object in pixels.
                                                    this.tmpOffX = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                    this.tmpOffset++;
                                                    this.tmpOffY = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                    this.tmpOffset++;
                                                    // No enemy shots are created while the plane is
                                                    // respawning.
                                                    if (this.respawnTimer == 0) {
                                                        this.tmpIndex = this.allocObject(this.tmpX + (this.tmpOffX << 2), this.tmpY + (this.tmpOffY << 2), 33, 0, enemyObjs);
                                                        // allocObject mode 0 returns 105 when every searched
                                                        // slot is taken, so smaller values mean a bullet was
                                                        // written.
                                                        if (this.tmpIndex < enemyObjs.length - 3) {
                                                            // Sets the timer to 31 and adds the direction,
                                                            // biased by 32, into the zero velocity bits left by
                                                            // writeObject. For direction 16 that is x 32 and y
                                                            // 60, i.e. 7 pixels down per frame.
                                                            enemyObjs[this.tmpIndex] += 16252928;
                                                            enemyObjs[this.tmpIndex + 1] = (this.dirY << 26) + (this.dirX << 10) + enemyObjs[this.tmpIndex + 1];
                                                        }
                                                    }
                                                    continue;
                                                }
                                                // Opcode 0xEn aims at the plane: the next byte times
                                                // 4 is the number of frames to move along that
                                                // direction.
                                                this.tmpIndex = this.mapData[this.tmpOffset + this.tableOff2 + this.rowOffset] & 0xFF;
                                                this.tmpOffset++;
                                                this.tmpState = this.tmpIndex << 2;
                                                this.tmpIndex = this.directionIndex(this.tmpX >> 2, this.tmpY >> 2, this.planeX, this.planeY);
                                                this.velX = sinTable[this.tmpIndex];
                                                this.velY = sinTable[this.tmpIndex + 24 & 0x1F];
                                            }
                                            // When the loop ends on an opcode rather than a plain
                                            // move, the byte left in tmpCode is still decoded as a
                                            // move below, so its low four bits and bits 4-6 still
                                            // take effect.
                                            break;
                                        }
                                        // Reaching the end marker removes the object, except for
                                        // the types that loop at their script's end.
                                        if ((this.tmpCode & 0xFE) == 254 && (this.tmpType < 21 || this.tmpType > 24) && (this.tmpType != 11 || this.level != 1)) {
                                            enemyObjs[this.cellValue] = 0;
                                            break enemy;
                                        }
                                        // Move byte: bits 4-6 plus one give the step in pixels;
                                        // bit 0 moves down, 1 up, 2 right, 3 left. For example,
                                        // 0x25 moves 3 pixels down and 3 right.
                                        this.tmpOffY = (this.tmpCode >> 4 & 7) + 1;
                                        if ((this.tmpCode & 1) != 0) {
                                            this.tmpY += this.tmpOffY << 2;
                                        }
                                        if ((this.tmpCode & 2) != 0) {
                                            this.tmpY -= this.tmpOffY << 2;
                                        }
                                        if ((this.tmpCode & 4) != 0) {
                                            this.tmpX += this.tmpOffY << 2;
                                        }
                                        if ((this.tmpCode & 8) != 0) {
                                            this.tmpX -= this.tmpOffY << 2;
                                        }
                                    } else {
                                        // An object with a running timer moves by its velocity
                                        // instead of its script. Type 33 uses sprite offset 1 on
                                        // its first frame, and its timer stops at 1, so it keeps
                                        // flying until culled.
                                        if (this.tmpType == 33 && this.tmpState == 31) {
                                            this.bonusAdd = 1;
                                        }
                                        this.tmpX += this.velX;
                                        this.tmpY += this.velY;
                                        if (this.tmpType != 33 || this.tmpState > 1) {
                                            --this.tmpState;
                                        }
                                    }
                                    // Converts to screen pixels; the vertical position is already
                                    // screen-relative.
                                    this.drawX = this.tmpX >> 2;
                                    this.drawY = this.tmpY >> 2;
                                    this.drawX -= this.scrollX;
                                    // Culls objects that are wholly off-screen. The upper limit is
                                    // twice the height field plus 8 above the top; the bottom edge
                                    // is 205.
                                    if (this.drawY >= -((enemyObjs[this.cellValue + 2] >> 5 & 0x7E) + 8) && this.drawY <= 205) {
                                        // Objects of kind 8 may stray 64 pixels further left and
                                        // up to x 240 before they are dropped; other kinds must
                                        // stay within twice their width left of 0 and at most 176.
                                        if ((enemyObjs[this.cellValue + 2] & 0xF000000) == 134217728) {
                                            if (this.drawX < -((enemyObjs[this.cellValue + 2] << 1 & 0x7F) + 64) || this.drawX > 240) {
                                                enemyObjs[this.cellValue] = 0;
                                                break enemy;
                                            }
                                        } else if (this.drawX < -(enemyObjs[this.cellValue + 2] << 1 & 0x7F) || this.drawX > 176) {
                                            enemyObjs[this.cellValue] = 0;
                                            break enemy;
                                        }
                                        // The hit flag set by findHit lasts one frame. For sprite
                                        // ids from 58 up it shows the sprite 20 entries later.
                                        if ((enemyObjs[this.cellValue + 2] & 0x40000000) != 0) {
                                            enemyObjs[this.cellValue + 2] &= 0xBFFFFFFF;
                                            if (this.spriteId >= 58) {
                                                this.bonusAdd += 20;
                                            }
                                        }
                                        // Enemy slots go into the bulletActive/bulletPos list;
                                        // sprites from 64 on are object graphics.
                                        this.bulletActive[this.loopIdx] = 1;
                                        this.bulletPos[this.loopIdx][0] = 64 + this.spriteId + this.bonusAdd;
                                        this.bulletPos[this.loopIdx][1] = 0 + this.drawX;
                                        this.bulletPos[this.loopIdx][2] = 0 + this.drawY;
                                        // Re-applies the 180 position bias and 32 velocity bias
                                        // before packing; word 2 is left unchanged here.
                                        this.tmpX += 180;
                                        this.tmpY += 180;
                                        this.velX += 32;
                                        this.velY += 32;
                                        enemyObjs[this.cellValue] = (this.tmpOffset << 24) + (this.tmpState << 19) + (this.spriteId << 12) + (this.palette << 6) + this.tmpType;
                                        enemyObjs[this.cellValue + 1] = (this.velY << 26) + (this.tmpY << 16) + (this.velX << 10) + this.tmpX;
                                    } else {
                                        enemyObjs[this.cellValue] = 0;
                                    }
                                }
                            }
                            this.cellValue -= 3;
                            ++this.loopIdx;
                        }
                        // Walks the 33 player slots from index 96 down to 0; slot 0 is the plane.
                        this.cellValue = 96;
                        this.loopIdx = 0;
                        while (this.cellValue >= 0) {
                            bullet: {
                                if (playerBullets[this.cellValue] != 0) {
                                    this.tmpX = (playerBullets[this.cellValue + 1] & 0x3FF) - 180;
                                    this.tmpY = (playerBullets[this.cellValue + 1] >> 16 & 0x3FF) - 180;
                                    this.tmpType = (playerBullets[this.cellValue] & 0x3F);
                                    this.tmpOffset = (playerBullets[this.cellValue] >> 24 & 0xFF);
                                    this.tmpState = (playerBullets[this.cellValue] >> 19 & 0x1F);
                                    this.velX = (playerBullets[this.cellValue + 1] >> 10 & 0x3F) - 32;
                                    // Player velY has no bias and is subtracted from y, so player
                                    // shots only move up or stay level.
                                    this.velY = (playerBullets[this.cellValue + 1] >> 26 & 0x3F);
                                    this.spriteId = (playerBullets[this.cellValue] >> 12 & 0x7F);
                                    this.drawX = this.tmpX;
                                    this.drawY = this.tmpY;
                                    // Hitbox from the attribute word: twice the width field and
                                    // twice the height field.
                                    this.tmpOffY = (playerBullets[this.cellValue + 2] & 0x3F) << 1;
                                    this.tmpHitW = (playerBullets[this.cellValue + 2] & 0xFC0) >> 5;
                                    this.tmpOffX = 0;
                                    this.tmpIndex = 0;
                                    if (this.tmpType == 30) {
                                        // the player's plane
                                        this.tmpX = this.planeX << 2;
                                        this.tmpY = this.planeY << 2;
                                        this.spriteId += this.moveDir;
                                        // Odd respawnTimer values skip drawing and collision, so
                                        // the plane blinks while respawning.
                                        if ((this.respawnTimer & 1) != 0) {
                                            break bullet;
                                        }
                                        // The plane's hitbox is 10x10 pixels, inset 3 pixels from
                                        // its sprite's corner.
                                        this.tmpOffX = 3;
                                        this.tmpIndex = 3;
                                        this.tmpHitW = 10;
                                        this.tmpOffY = 10;
                                    } else if (this.tmpType == 32) {
                                        // Straight shots (types 32, 34, 35) move by their fixed
                                        // velocity; the draw position is shifted from world to
                                        // screen by scrollX.
                                        this.tmpX += this.velX;
                                        this.tmpY -= this.velY;
                                        this.drawX -= this.scrollX << 2;
                                    } else if (this.tmpType != 34 && this.tmpType != 35) {
                                        // Type 41 accelerates: each frame it rises by velY plus a
                                        // timer that grows by 2 up to 31, from 4 pixels per frame
                                        // up to about 12.
                                        if (this.tmpType == 41) {
                                            this.tmpX += this.velX;
                                            this.tmpY = this.tmpY - this.velY - this.tmpState;
                                            this.tmpState += 2;
                                            if (this.tmpState > 31) {
                                                this.tmpState = 31;
                                            }
                                            this.drawX -= this.scrollX << 2;
                                        } else if (this.tmpType == 42) {
                                            // homing missile steers towards the nearest enemy
                                            this.tmpCode = this.findNearestEnemy(this.tmpX, this.tmpY, this.cellValue);
                                            // Turns one of 32 steps per frame toward the target,
                                            // the shorter way round. With no target it drifts back
                                            // to heading 0 (up). For example, heading 20 with
                                            // target 8 decrements toward 8 rather than wrapping
                                            // through 31.
                                            if (this.tmpCode < 0) {
                                                this.tmpCode = 0;
                                                if (this.tmpState > 16) {
                                                    if (++this.tmpState > 31) {
                                                        this.tmpState = 0;
                                                    }
                                                } else if (--this.tmpState < 0) {
                                                    this.tmpState = 0;
                                                }
                                            } else if (this.tmpCode > 16) {
                                                if (this.tmpState < this.tmpCode && this.tmpState > this.tmpCode - 16) {
                                                    if (++this.tmpState > 31) {
                                                        this.tmpState = 0;
                                                    }
                                                } else if (--this.tmpState < 0) {
                                                    this.tmpState = 31;
                                                }
                                            } else if (this.tmpState > this.tmpCode && this.tmpState < this.tmpCode + 16) {
                                                if (--this.tmpState < 0) {
                                                    this.tmpState = 31;
                                                }
                                            } else if (++this.tmpState > 31) {
                                                this.tmpState = 0;
                                            }
                                            // 16 sprites cover the 32 headings, two headings each,
                                            // starting at sprite id 30.
                                            this.spriteId = ((this.tmpState + 1 & 0x1F) >> 1) + 30;
                                            this.tmpX += sinTable[this.tmpState];
                                            this.tmpY += sinTable[this.tmpState + 24 & 0x1F];
                                            this.drawX -= this.scrollX << 2;
                                        } else if (this.tmpType == 43) {
                                            // The special flies for 11 frames, then explodes for
                                            // frames 12 to 16 at an offset of -54 and -110 pixels.
                                            // On the 17th frame it is removed and the special gate
                                            // reopens.
                                            ++this.tmpState;
                                            if (this.tmpState > 16) {
                                                this.fireCooldown = 0;
                                                playerBullets[this.cellValue] = 0;
                                                break bullet;
                                            }
                                            if (this.tmpState > 15) {
                                                this.spriteId = 53;
                                                this.drawX -= 216;
                                                this.drawY -= 440;
                                            } else if (this.tmpState > 14) {
                                                this.spriteId = 52;
                                                this.drawX -= 216;
                                                this.drawY -= 440;
                                            } else if (this.tmpState > 13) {
                                                this.spriteId = 53;
                                                this.drawX -= 216;
                                                this.drawY -= 440;
                                            } else if (this.tmpState > 12) {
                                                this.spriteId = 52;
                                                this.drawX -= 216;
                                                this.drawY -= 440;
                                            } else if (this.tmpState > 11) {
                                                this.spriteId = 51;
                                                this.drawX -= 216;
                                                this.drawY -= 440;
                                                // fireCooldown 2 makes the collision code below hit
                                                // everything in a 130x130 area on each explosion
                                                // frame.
                                                this.fireCooldown = 2;
                                            } else {
                                                this.tmpX += this.velX;
                                                this.tmpY -= this.velY;
                                            }
                                            this.drawX -= this.scrollX << 2;
                                        }
                                    } else {
                                        this.tmpX += this.velX;
                                        this.tmpY -= this.velY;
                                        this.drawX -= this.scrollX << 2;
                                    }
                                    // Quarter pixels to pixels for drawing and hit tests.
                                    this.drawX >>= 2;
                                    this.drawY >>= 2;
                                    // Collision is skipped while the plane is already being lost,
                                    // and for the plane while it respawns.
                                    if (this.bossPhase == 0 && (this.tmpType == 30 && this.respawnTimer != 0 ? 1 : 0) == 0) {
                                        this.tmpCode = playerBullets[this.cellValue + 2] & 0xF000000;
                                        // Kind 0xB000000 belongs to the special shot, which only
                                        // hits during its explosion, around its position rather
                                        // than its own hitbox.
                                        if (this.tmpCode == 184549376) {
                                            if (this.fireCooldown == 2) {
                                                this.findHit((this.tmpX >> 2) - 64, (this.tmpY >> 2) - 90, this.tmpCode, 130, 130, 0);
                                            }
                                        } else {
                                            // findHit returns a slot on contact, 256 when the
                                            // shot's rectangle is off-screen, or -1; any
                                            // non-negative result removes a shot.
                                            this.tmpCode = this.findHit(this.drawX + this.tmpIndex, this.drawY + this.tmpOffX, this.tmpCode, this.tmpOffY, this.tmpHitW, 0);
                                            if (this.tmpCode >= 0) {
                                                if (this.tmpType != 30) {
                                                    playerBullets[this.cellValue] = 0;
                                                    break bullet;
                                                }
                                                // A plane contact starts the hit sequence unless the
                                                // stage has just been cleared.
                                                if (!this.bonusActive) {
                                                    this.bossPhase = 1;
                                                }
                                            }
                                        }
                                    }
                                    // The hit sprite shows and the counter reaches 2 in the same
                                    // pass, so the plane is lost right away.
                                    if (this.bossPhase != 0 && this.tmpType == 30) {
                                        this.spriteId = 46 + this.bossPhase - 1;
                                        if (++this.bossPhase >= 2) {
                                            this.bossPhase = 0;
                                            --this.bombs;
                                            // With no planes left: a game-over text, a 40-frame
                                            // countdown to state 6, the music stopped, and the
                                            // plane slot freed.
                                            if (this.bombs <= 0) {
                                                this.autoShots = 0;
                                                this.bombs = 0;
                                                this.respawnTimer = 28;
                                                this.hudMessage = "\u7ed3   \u675f";
                                                this.stageTimer = 40;
                                                this.nextState = 6;
                                                this.musicTrack = -1;
                                                this.stopMusic();
                                                this.setState(7);
                                                playerBullets[this.cellValue] = 0;
                                                break bullet;
                                            }
                                            // Otherwise the plane restarts at the bottom with a
                                            // new respawn period.
                                            this.resetPlane();
                                            break bullet;
                                        }
                                    }
                                    this.enemyActive[this.loopIdx] = 1;
                                    this.enemyPos[this.loopIdx][0] = 64 + this.spriteId;
                                    this.enemyPos[this.loopIdx][1] = 0 + this.drawX;
                                    this.enemyPos[this.loopIdx][2] = 0 + this.drawY;
                                    this.tmpX += 180;
                                    this.tmpY += 180;
                                    this.velX += 32;
                                    // Only the timer and frame bytes of word 0 are written back,
                                    // so sprite changes made above (plane tilt, missile heading,
                                    // explosion frames) are recomputed on each frame.
                                    playerBullets[this.cellValue] &= 0x7FFFF;
                                    playerBullets[this.cellValue] |= (this.tmpOffset << 24) + (this.tmpState << 19);
                                    // Keeps the packed velocities and rewrites only the two
                                    // positions.
                                    playerBullets[this.cellValue + 1] &= 0xFC00FC00;
                                    playerBullets[this.cellValue + 1] |= (this.tmpY << 16) + this.tmpX;
                                }
                            }
                            this.cellValue -= 3;
                            ++this.loopIdx;
                        }
                        // Counts down the stage-clear or game-over delay; on expiry the music
                        // stops and the move to nextState happens.
                        if (this.stageTimer != 0 && --this.stageTimer == 0) {
                            this.stopMusic();
                            if (this.nextState == 4) {
                                // After a stage clear, the score is inserted only after the last
                                // level of the second loop, and the continue point goes back to
                                // stage 0.
                                if (this.stage == 1 && this.level == 3) {
                                    this.insertScore();
                                    this.startStage = 0;
                                }
                            } else {
                                this.insertScore();
                            }
                            this.saveRecords();
                            // Game over goes through startLevel, which rewinds the map and shows
                            // the intro screen.
                            this.gameState = this.nextState;
                            if (this.gameState == 6) {
                                this.startLevel();
                            }
                        }
                    }
                } else if (this.gameState == 1) {
                    this.repaint();
                    this.sleep(30L);
                    this.introTimer++;
                    // The intro runs about 20 passes of at least 30 ms. A key press jumps the
                    // timer to 21, which ends it on the next pass and loads the splash images for
                    // the first load.
                    if (this.introTimer > 20) {
                        this.gameState = 2;
                        this.releaseImage(0);
                        if (this.images[1] == null || this.images[2] == null) {
                            this.loadImage(1, 837, 572);
                            this.loadImage(2, 1409, 719);
                            this.sleep(10L);
                        }
                    }
                } else if (this.gameState == 4) {
                    // Advances to the next level. After level 3 it wraps to level 1 of the next
                    // loop; after the second loop nextState becomes 0, so loading ends at the
                    // intro screen.
                    if (++this.level > 3) {
                        this.level = 1;
                        if (++this.stage >= 2) {
                            this.stage = 0;
                            this.nextState = 0;
                        }
                    }
                    // The level about to load becomes the continue point, and it is saved when it
                    // starts a new loop.
                    this.startLevel = this.level;
                    this.startStage = this.stage;
                    if (this.startStage == 0) {
                        this.saveRecords();
                    }
                    this.bonusActive = false;
                    this.setState(2);
                } else if (this.gameState == 2) {
                    // Drops the previous level's tiles, then reads the level file; sprite loading
                    // follows in state 3.
                    this.cellValue = 0;
                    while (this.cellValue < 64) {
                        this.sprites[this.cellValue] = null;
                        this.cellValue++;
                    }
                    this.gameState = 3;
                    this.loadedCount = 0;
                    this.cellValue = 0;
                    this.col = 0;
                    try {
                        // A missing file or read error is ignored, leaving the previous contents
                        // in mapData.
                        InputStream is = this.getClass().getResourceAsStream(new StringBuffer().append("d").append(this.level).append(".dat").toString());
                        readFully(is, this.mapData);
                        is.close();
                        System.gc();
                        this.sleep(10L);
                    } catch (Exception ex2) {
                    }
                    this.mapHeaderValue = this.readShort(20);
                } else if (this.gameState == 3) {
                    // Loads one sprite per pass: 0-63 tiles from p<level>0, 64-117 from p11, and
                    // 118-161 from p<level>2.
                    if (this.cellValue >= 0 && this.cellValue < 162) {
                        String baseName;
                        if (this.cellValue < 64) {
                            baseName = new StringBuffer().append("p").append(this.level).append("0").toString();
                        } else if (this.cellValue < 118) {
                            baseName = "p11";
                        } else {
                            baseName = new StringBuffer().append("p").append(this.level).append("2").toString();
                        }
                        if (this.splashMode != 0) {
                            this.loadSprite(this.cellValue, baseName);
                        } else if (this.cellValue < 64 || this.cellValue >= 118) {
                            this.loadSprite(this.cellValue, baseName);
                        }
                        ++this.cellValue;
                        ++this.loadedCount;
                    } else {
                        // When loading finishes, the splash images are released. Play resumes
                        // directly when nextState is set; otherwise the intro screen follows.
                        this.splashMode = 0;
                        this.gameState = 5;
                        this.releaseImage(1);
                        this.releaseImage(2);
                        if (this.nextState != 0) {
                            this.resetLevel();
                            this.resetPlane();
                        } else {
                            this.startLevel();
                        }
                    }
                } else if (this.gameState == 6) {
                    // State 6 only hands over to the intro screen, setting its soft keys.
                    this.setState(8);
                } else if (this.gameState == 5) {
                    // Starts play with the level's own music track.
                    this.hudMessage = "";
                    this.musicTrack = this.level - 1;
                    this.setState(7);
                } else if (this.gameState == 13) {
                    this.sleep(200L);
                } else if (this.gameState == 15) {
                    // In the menu the music is held stopped; an unrealized player (state 100) is
                    // realized again so it can be started later.
                    try {
                        if (currentPlayer != null) {
                            currentPlayer.stop();
                            if (currentPlayer.getState() == 100) {
                                currentPlayer.realize();
                            }
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                // Drawing finishes before fire requests run, so shots created now are first drawn
                // on the next pass.
                this.repaint();
                this.serviceRepaints();
                if (this.autoFireOn != 0) {
                    this.fireWeapons();
                }
                if (this.fireRequested) {
                    this.fireRequested = false;
                    this.fireWeapons();
                }
                if (this.specialRequested) {
                    this.specialRequested = false;
                    this.launchSpecial();
                }
            }
        }
        catch (Exception ex3) {
            // Any exception ends the loop and the game thread.
            return;
        }
    }

    private void launchSpecial() {
        // Needs play, a special left, and no special already in flight.
        if (this.gameState == 7 && this.autoShots > 0 && this.fireCooldown == 0) {
            this.fireCooldown = 1;
            --this.autoShots;
            // Spawns a type 43 just ahead of the plane with velY 16 (4 pixels up per frame) and no
            // sideways speed.
            playerBullets[this.allocObject(this.planeX + 2 + this.scrollX << 2, this.planeY + 4 << 2, 43, 0, playerBullets) + 1] |= 0x40008000;
        }
    }

    private void awardKill(int index) {
        // Bits 28-29 of the attribute word pick the points, e.g. 0x20000000 gives index 2, worth
        // 500.
        int bonusIndex = (enemyObjs[index + 2] & 0x30000000) >> 28;
        this.score += scoreBonus[bonusIndex];
        if (this.score > 99999999) {
            this.score = 99999999;
        }
    }

    private int findNearestEnemy(int x, int y, int ignored) {
        // Returns the sinTable direction from (x, y), in quarter pixels, toward a chosen enemy
        // with type below 30, or -1 when none exists. A candidate replaces the current choice only
        // if it is strictly closer horizontally and not farther vertically, so this is not a true
        // nearest search.
        int best = 0;
        int bestDy = 1024;
        int bestDx = 1024;
        for (int idx = 105; idx >= 0; idx -= 3) {
            if (enemyObjs[idx] != 0 && (enemyObjs[idx] & 0x3F) < 30) {
                int ex = (enemyObjs[idx + 1] & 0x3FF) - 180;
                int ey = (enemyObjs[idx + 1] >> 16 & 0x3FF) - 180;
                int dx;
                if ((dx = x - ex) < 0) {
                    dx = 0 - dx;
                }
                if (dx < bestDx) {
                    int dy;
                    if ((dy = y - ey) < 0) {
                        dy = 0 - dy;
                    }
                    if (dy <= bestDy) {
                        bestDx = dx;
                        bestDy = dy;
                        best = idx;
                    }
                }
            }
        }
        int direction;
        if (bestDx != 1024) {
            direction = this.directionIndex(x, y, (enemyObjs[best + 1] & 0x3FF) - 180, (enemyObjs[best + 1] >> 16 & 0x3FF) - 180);
        } else {
            direction = -1;
        }
        return direction;
    }

    /**
     * Tests the rectangle (x, y, width, height), in screen pixels, against every live enemy slot
     * whose kind shares a bit with mask, and damages each overlapping object by one hit point. It
     * returns the last slot damaged or -1; with mask 0xB000000 it damages all overlaps, otherwise
     * it stops at the first.
     */
    private int findHit(int x, int y, int mask, int width, int height, int instantKill) {
        int result = -1;
        for (int idx = 105; idx >= 0; idx -= 3) {
            int kind;
            int type;
            // Explosions (type 31) cannot be hit again.
            if (enemyObjs[idx] != 0 && ((kind = enemyObjs[idx + 2] & 0xF000000) & mask) != 0 && (type = enemyObjs[idx] & 0x3F) != 31) {
                int ex = (enemyObjs[idx + 1] & 0x3FF) - 180 >> 2;
                int hitWidth = (enemyObjs[idx + 2] & 0x3F) << 1;
                int screenX = ex - this.scrollX;
                // On level 2, types 13-16 showing sprite 62 use a wider hitbox: 67 pixels,
                // starting 23 pixels right.
                if (this.level == 2 && type >= 13 && type <= 16 && (enemyObjs[idx] >> 12 & 0x7F) == 62) {
                    screenX += 23;
                    hitWidth = 67;
                }
                // Standard overlap test on the screen x range first, then on y.
                if (screenX + hitWidth > x && screenX < x + width) {
                    int ey = (enemyObjs[idx + 1] >> 16 & 0x3FF) - 180 >> 2;
                    int hitHeight;
                    if ((hitHeight = (enemyObjs[idx + 2] & 0xFC0) >> 5) < 0) {
                        hitHeight = 0 - hitHeight;
                    }
                    if (ey + hitHeight > y && ey < y + height) {
                        int hitFlag = 0;
                        int hp = enemyObjs[idx + 2] >> 17 & 0x7F;
                        int highBits = enemyObjs[idx] & ~0xFFFFFF;
                        // instantKill sets hit points to 1 before the decrement, except for types
                        // 13-16, which still lose only one.
                        if (instantKill != 0 && (type >= 13 && type <= 16 ? 1 : 0) == 0) {
                            hp = 1;
                        }
                        if (--hp <= 0) {
                            // A destroyed type 2 leaves a type 36 pickup at its position.
                            if (type == 2) {
                                this.allocObject(screenX + this.scrollX << 2, ey << 2, 36, 0, enemyObjs);
                            } else {
                                // Pickups change weapons instead of exploding. Sprite 18 raises
                                // main type 0 up to level 3 or switches to it; sprite 19 does the
                                // same for type 1. Because of the continue, result is not set, so
                                // the caller sees no hit.
                                if (type == 36) {
                                    int weapon;
                                    if ((weapon = enemyObjs[idx] >> 12 & 0x7F) == 18) {
                                        if (this.weaponType[0] == 0) {
                                            if (++this.weaponLevel[0] > 3) {
                                                this.weaponLevel[0] = 3;
                                            }
                                        } else {
                                            this.weaponType[0] = 0;
                                        }
                                    } else if (weapon == 19) {
                                        if (this.weaponType[0] == 1) {
                                            if (++this.weaponLevel[0] > 3) {
                                                this.weaponLevel[0] = 3;
                                            }
                                        } else {
                                            this.weaponType[0] = 1;
                                        }
                                    }
                                    enemyObjs[idx] = 0;
                                    continue;
                                }
                                // Side pickups: sprite 20 selects or upgrades side type 1 and
                                // sprite 21 side type 2. The first side pickup starts at level 1,
                                // and switching type keeps the level.
                                if (type == 38) {
                                    int weapon;
                                    if ((weapon = enemyObjs[idx] >> 12 & 0x7F) == 20) {
                                        if (this.weaponType[1] == 0) {
                                            this.weaponType[1] = 1;
                                            this.weaponLevel[1] = 1;
                                        } else if (this.weaponType[1] == 1) {
                                            if (++this.weaponLevel[1] > 3) {
                                                this.weaponLevel[1] = 3;
                                            }
                                        } else if (this.weaponType[1] == 2) {
                                            this.weaponType[1] = 1;
                                        }
                                    } else if (weapon == 21) {
                                        if (this.weaponType[1] == 0) {
                                            this.weaponType[1] = 2;
                                            this.weaponLevel[1] = 1;
                                        } else if (this.weaponType[1] == 2) {
                                            if (++this.weaponLevel[1] > 3) {
                                                this.weaponLevel[1] = 3;
                                            }
                                        } else if (this.weaponType[1] == 1) {
                                            this.weaponType[1] = 2;
                                        }
                                    }
                                    enemyObjs[idx] = 0;
                                    continue;
                                }
                                // Type 44 scores at once and vanishes without an explosion or a
                                // reported hit.
                                if (type == 44) {
                                    this.awardKill(idx);
                                    enemyObjs[idx] = 0;
                                    continue;
                                }
                                if (type == 40) {
                                    ++this.autoShots;
                                }
                            }
                            // turn the object into an explosion
                            type = 31;
                            // Clearing the top byte restarts the animation at frame 0, and type 31
                            // turns the object into an explosion.
                            highBits = 0;
                            hp = 0;
                            // Large objects move their position by (hitWidth-32)/2 and
                            // (hitHeight-32)/2 pixels, e.g. +8 pixels for a 48-pixel width, so the
                            // explosion sits inside them.
                            if (hitWidth >= 32) {
                                enemyObjs[idx + 1] = enemyObjs[idx + 1] + (hitHeight - 32 << 17) + (hitWidth - 32 << 1);
                            }
                        } else {
                            // A damaged survivor gets bit 30, which makes the enemy loop flash it
                            // for one frame.
                            hitFlag = 1073741824;
                        }
                        // Keeps bits 6-23 of word 0 (script, sprite, timer) and replaces the type
                        // and top byte.
                        enemyObjs[idx] &= 0xFFFFC0;
                        enemyObjs[idx] += highBits + type;
                        // Keeps the size, flags and score-index bits, then adds back the new hit
                        // points, the hit flag and the kind nibble.
                        enemyObjs[idx + 2] &= 0x3001FFFF;
                        enemyObjs[idx + 2] += (hp << 17) + hitFlag + kind;
                        result = idx;
                        if (mask != 184549376) {
                            break;
                        }
                    }
                }
            }
        }
        // Except for mask 0x7000000, an off-screen test rectangle returns 256, which makes the
        // caller remove a shot that has left the screen.
        if (mask != 117440512 && (x < -width || x > 176 || y < -height || y > 205)) {
            result = 256;
        }
        return result;
    }

    private void writeObject(int x, int y, int type, int slot, int[] array) {
        // Fills one object from its 7-byte definition: sprite id, script number, hit points,
        // flags, kind, width and height. The timer, script position and velocity fields start at
        // zero, so scripted objects run their script on the next update.
        int posX = x + 180;
        int posY = y + 180;
        int def = this.spriteDefOff + type * 7;
        array[slot] = ((this.mapData[def++] & 0x7F) << 12) + ((this.mapData[def++] & 0x3F) << 6) + type;
        int hp = this.mapData[def++] & 0x7F;
        int flags = this.mapData[def++] & 0x1F;
        int kind = this.mapData[def++] & 0xFF;
        int width = this.mapData[def++] & 0x3F;
        int height = this.mapData[def] & 0x3F;
        // Enemies below type 30, other than types 13-16, gain one hit point per loop, e.g. 5
        // becomes 6 on stage 1.
        if (hp > 0 && type < 30 && (type < 13 || type > 16)) {
            hp += this.stage;
        }
        array[slot + 2] = (kind << 24) + (hp << 17) + (flags << 12) + (height << 6) + width;
        // For kind nibble 8, the current scroll is subtracted from x.
        if ((kind & 0xF) == 8) {
            posX -= this.scrollX << 2;
        }
        array[slot + 1] = (posY << 16) + posX;
    }

    private int allocObject(int x, int y, int type, int mode, int[] array) {
        int slot;
        // Mode 0 takes the lowest free slot from 3 up, leaving slot 0 to the plane. When all are
        // taken it returns the index just past the searched range without writing anything.
        if (mode == 0) {
            for (slot = 3; array.length - 3 > slot; slot += 3) {
                if (array[slot] == 0) {
                    this.writeObject(x, y, type, slot, array);
                    return slot;
                }
            }
            return slot;
        }
        int first;
        int last;
        // Mode 1 searches downward, in 105..72 for definitions with kind bit 3 and 69..0
        // otherwise. If nothing is free the result is one step past the range (69 or -3) and
        // nothing is written.
        if ((this.mapData[this.spriteDefOff + type * 7 + 4] & 8) != 0) {
            first = 105;
            last = 72;
        } else {
            first = 69;
            last = 0;
        }
        for (slot = first; slot >= last; slot -= 3) {
            if (array[slot] == 0) {
                this.writeObject(x, y, type, slot, array);
                break;
            }
        }
        return slot;
    }

    private void fireWeapons() {
        // Fires only during play, unpaused, and with no stage-end countdown running.
        if (this.stageTimer == 0 && this.gameState == 7 && this.pauseMode == 0) {
            if (this.mainFireTimer <= 0) {
                this.mainFireTimer = 3;
                // Main type 0 is a spread gun with 1, 2, 3 or 5 shots by level. The x offsets keep
                // the volley centered on the plane in world quarter pixels; note that a + b << 2
                // shifts the whole sum.
                if (this.weaponType[0] == 0) {
                    if (this.weaponLevel[0] == 0) {
                        int shot1 = this.allocObject(this.planeX + 7 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        // 0xF0008000 packs velY 60 and velX 0 (32 minus the bias): 15 pixels
                        // straight up per frame.
                        playerBullets[shot1 + 1] |= 0xF0008000;
                    } else if (this.weaponLevel[0] == 1) {
                        int shot1 = this.allocObject(this.planeX + 3 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot1 + 1] |= 0xF0008000;
                        int shot2 = this.allocObject(this.planeX + 11 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot2 + 1] |= 0xF0008000;
                    } else if (this.weaponLevel[0] == 2) {
                        int shot1 = this.allocObject(this.planeX + 5 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot1 + 1] |= 0xF0008000;
                        int shot2 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        // 0xC0004000 packs velY 48 and velX -16, i.e. 12 pixels up and 4 left per
                        // frame. Sprite 13 replaces the default; the mirrored shot uses velX +16
                        // and sprite 15.
                        playerBullets[shot2 + 1] |= 0xC0004000;
                        playerBullets[shot2 + 0] &= ~0x7F000;
                        playerBullets[shot2 + 0] |= 0xD000;
                        int shot3 = this.allocObject(this.planeX + 9 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot3 + 1] |= 0xC000C000;
                        playerBullets[shot3 + 0] &= ~0x7F000;
                        playerBullets[shot3 + 0] |= 0xF000;
                    } else if (this.weaponLevel[0] == 3) {
                        int shot1 = this.allocObject(this.planeX + 4 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot1 + 1] |= 0xF0008000;
                        int shot2 = this.allocObject(this.planeX + 0 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot2 + 1] |= 0xC0004000;
                        playerBullets[shot2 + 0] &= ~0x7F000;
                        playerBullets[shot2 + 0] |= 0xD000;
                        int shot3 = this.allocObject(this.planeX + 8 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot3 + 1] |= 0xC000C000;
                        playerBullets[shot3 + 0] &= ~0x7F000;
                        playerBullets[shot3 + 0] |= 0xF000;
                        int shot4 = this.allocObject(this.planeX - 4 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        // Outer shots at level 3 fly 7 pixels up and 6 sideways per frame (velY
                        // 28, velX -24 or +24), with sprites 14 and 16.
                        playerBullets[shot4 + 1] |= 0x70002000;
                        playerBullets[shot4 + 0] &= ~0x7F000;
                        playerBullets[shot4 + 0] |= 0xE000;
                        int shot5 = this.allocObject(this.planeX + 12 + this.scrollX << 2, this.planeY + 4 << 2, 32, 0, playerBullets);
                        playerBullets[shot5 + 1] |= 0x7000E000;
                        playerBullets[shot5 + 0] &= ~0x7F000;
                        playerBullets[shot5 + 0] |= 0x10000;
                    }
                } else if (this.weaponLevel[0] == 0) {
                    // Main type 1 fires a vertical column instead of a spread: one shot, or three
                    // spaced 15 pixels apart.
                    int shot1 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 1 << 2, 34, 0, playerBullets);
                    playerBullets[shot1 + 1] |= 0xF0008000;
                } else if (this.weaponLevel[0] == 1) {
                    int shot1 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 1 << 2, 34, 0, playerBullets);
                    playerBullets[shot1 + 1] |= 0xF0008000;
                    int shot2 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 1 - 15 << 2, 34, 0, playerBullets);
                    playerBullets[shot2 + 1] |= 0xF0008000;
                    int shot3 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 1 - 30 << 2, 34, 0, playerBullets);
                    playerBullets[shot3 + 1] |= 0xF0008000;
                } else if (this.weaponLevel[0] == 2) {
                    int shot1 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 << 2, 35, 0, playerBullets);
                    playerBullets[shot1 + 1] |= 0xF0008000;
                    // Adding 4096 raises the sprite id by one (bits 12-18); level 3 adds 8192 for
                    // two, and the column also starts 5 pixels higher.
                    playerBullets[shot1 + 0] += 4096;
                    int shot2 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 - 15 << 2, 35, 0, playerBullets);
                    playerBullets[shot2 + 1] |= 0xF0008000;
                    playerBullets[shot2 + 0] += 4096;
                    int shot3 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 - 30 << 2, 35, 0, playerBullets);
                    playerBullets[shot3 + 1] |= 0xF0008000;
                    playerBullets[shot3 + 0] += 4096;
                } else if (this.weaponLevel[0] == 3) {
                    int shot1 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 - 5 << 2, 35, 0, playerBullets);
                    playerBullets[shot1 + 1] |= 0xF0008000;
                    playerBullets[shot1 + 0] += 8192;
                    int shot2 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 - 15 - 5 << 2, 35, 0, playerBullets);
                    playerBullets[shot2 + 1] |= 0xF0008000;
                    playerBullets[shot2 + 0] += 8192;
                    int shot3 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 1 - 30 - 5 << 2, 35, 0, playerBullets);
                    playerBullets[shot3 + 1] |= 0xF0008000;
                    playerBullets[shot3 + 0] += 8192;
                }
            }
            if (this.sideFireTimer <= 0) {
                // Side weapons fire every 15 frames at most, independent of the main gun.
                this.sideFireTimer = 15;
                if (this.weaponType[1] == 1) {
                    if (this.weaponLevel[1] == 1) {
                        int shot1 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        playerBullets[shot1 + 1] |= 0x40008000;
                    } else if (this.weaponLevel[1] == 2) {
                        int shot1 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        // 0x40007000 and 0x40009000 give velX -4 and +4 (one pixel sideways per
                        // frame) on top of velY 16.
                        playerBullets[shot1 + 1] |= 0x40007000;
                        int shot2 = this.allocObject(this.planeX + 1 - 6 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        playerBullets[shot2 + 1] |= 0x40009000;
                    } else if (this.weaponLevel[1] == 3) {
                        int shot1 = this.allocObject(this.planeX + 1 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        playerBullets[shot1 + 1] |= 0x40008000;
                        int shot2 = this.allocObject(this.planeX + 1 + 6 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        playerBullets[shot2 + 1] |= 0x40007000;
                        int shot3 = this.allocObject(this.planeX + 1 - 6 + this.scrollX << 2, this.planeY + 4 << 2, 41, 0, playerBullets);
                        playerBullets[shot3 + 1] |= 0x40009000;
                    }
                }
                // Side type 2 launches homing missiles with the returns below, which end the call
                // once its last volley is made.
                if (this.weaponType[1] == 2) {
                    if (this.weaponLevel[1] == 1) {
                        this.allocObject(this.planeX + 2 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        return;
                    }
                    if (this.weaponLevel[1] == 2) {
                        int shot1 = this.allocObject(this.planeX + 2 - 5 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        // 14680064 sets the timer field to 28 (up-left) and 2097152 sets it to 4
                        // (up-right), so the outer missiles start angled away from each other.
                        playerBullets[shot1 + 0] += 14680064;
                        int shot2 = this.allocObject(this.planeX + 2 + 5 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        playerBullets[shot2 + 0] += 2097152;
                        return;
                    }
                    if (this.weaponLevel[1] == 3) {
                        this.allocObject(this.planeX + 2 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        int shot2 = this.allocObject(this.planeX + 2 - 5 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        playerBullets[shot2 + 0] += 14680064;
                        int shot3 = this.allocObject(this.planeX + 2 + 5 + this.scrollX << 2, this.planeY + 4 << 2, 42, 0, playerBullets);
                        playerBullets[shot3 + 0] += 2097152;
                    }
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.gameState == 7) {
            if (this.pauseMode == 0) {
                // Draws rows mapRow-10 to mapRow, newest at the top. Row mapRow-i sits at y
                // 22*(i-1) plus the scroll offset, and only columns within the screen, whose tiles
                // are loaded, are drawn.
                for (int i = 10; i >= 0; --i) {
                    for (int j = 9; j >= 0; --j) {
                        int sprite;
                        int tileX;
                        if ((sprite = this.mapData[(this.mapRow - i) * 10 + j + 32] & 0x3F) != 0 && (tileX = 22 * j - this.scrollX) >= -22 && tileX <= 176
                                && this.sprites[sprite] != null) {
                            graphics.drawImage(this.sprites[sprite], 0 + tileX, 0 + 22 * (i - 1) + this.scrollOffset - 1, 0);
                        }
                    }
                }
                // Enemies are drawn first, then the player's objects over them.
                for (int i = 0; i < 37; ++i) {
                    if (this.bulletActive[i] == 1 && this.sprites[this.bulletPos[i][0]] != null) {
                        graphics.drawImage(this.sprites[this.bulletPos[i][0]], this.bulletPos[i][1], this.bulletPos[i][2], 0);
                    }
                }
                for (int i = 0; i < 37; ++i) {
                    if (this.enemyActive[i] == 1 && this.sprites[this.enemyPos[i][0]] != null) {
                        graphics.drawImage(this.sprites[this.enemyPos[i][0]], this.enemyPos[i][1], this.enemyPos[i][2], 0);
                    }
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append("").append(this.score).toString(), 8, 4, 0);
                graphics.setFont(this.smallFont);
                graphics.drawString(new StringBuffer().append("").append(this.stage + 1).append("-").append(this.level).toString(), 174, 203, 40);
                // One icon per spare plane, right to left from x 161: bombs 3 shows two.
                for (int i = 1; i < this.bombs; ++i) {
                    graphics.drawImage(this.sprites[68], 176 - i * 15, 6, 0);
                }
                // One icon per special shot left along the bottom edge, 15 pixels apart.
                for (int i = 0; i < this.autoShots; ++i) {
                    graphics.drawImage(this.sprites[69], 0 + i * 15 + 1, 191, 0);
                }
                // During a stage-clear countdown, the last level of the second loop shows three
                // lines; other levels show two.
                if (this.stageTimer != 0 && this.nextState == 4) {
                    this.clearCredits();
                    if (this.stage + 1 == 2 && this.level == 3) {
                        this.creditLines[0] = "  \u606d\u559c!";
                        this.creditLines[1] = "  \u5b8c\u6210\u4efb\u52a1";
                        this.creditLines[2] = "  \u5956\u91d1 10000";
                        this.drawCredits(graphics, 72);
                    } else {
                        this.creditLines[0] = "  \u5b8c\u6210\u4efb\u52a1";
                        this.creditLines[1] = "  \u5956\u91d1 10000";
                        this.drawCredits(graphics, 72);
                    }
                }
                if (this.hudMessage != "") {
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(this.boldMediumFont);
                    graphics.drawString(this.hudMessage, 88, 78, 17);
                }
            }
        } else if (this.gameState == 3) {
            if (this.splashMode == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 205);
                graphics.drawImage(this.images[1], 0, 0, 20);
                graphics.drawImage(this.images[2], 88, 112, 3);
                graphics.setColor(0);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 205);
                graphics.setColor(16777215);
            }
            graphics.setFont(this.smallFont);
            graphics.drawString("\u8f7d\u5165\u4e2d...", 43, 155, 20);
            int loadWidth;
            // For example, 81 sprites loaded gives 81*90/161 = 45 pixels of bar, capped at 90.
            if ((loadWidth = this.loadedCount * 90 / 161) > 90) {
                loadWidth = 90;
            }
            graphics.setColor(4210752);
            graphics.fillRect(42, 174, 92, 11);
            graphics.setColor(16777215);
            graphics.fillRect(43, 175, loadWidth, 9);
            graphics.setColor(12632256);
            graphics.fillRect(43, 175, loadWidth, 9);
        } else if (this.gameState == 8) {
            graphics.setFont(this.smallFont);
            this.drawLevelIntro(graphics);
        } else if (this.gameState == 15) {
            this.drawMenu(graphics);
        } else if (this.gameState == 10) {
            this.drawScores(graphics);
        } else if (this.gameState == 13) {
            this.drawAbout(graphics);
        } else if (this.gameState == 11) {
            this.drawOptions(graphics);
        } else if (this.gameState == 12) {
            this.drawHelp(graphics);
        } else if (this.gameState == 1) {
            this.clearScreen(graphics, 16777215);
            graphics.setFont(this.largeFont);
            graphics.setColor(16711680);
            int introX = 22;
            graphics.drawString("\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", introX, 130, 20);
            // Drawing the text twice, one pixel apart, thickens it.
            graphics.drawString("\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", introX + 1, 130, 20);
            graphics.setColor(255, 255, 255);
            // A white box shrinking from the left uncovers the text 10 pixels per tick. From tick
            // 13 the image is loaded once and drawn.
            if (this.introTimer < 13) {
                graphics.fillRect(introX + this.introTimer * 10, 130, (13 - this.introTimer) * 12, 30);
            } else if (this.introTimer >= 13) {
                if (this.images[0] == null) {
                    this.loadImage(0, 0, 837);
                    this.sleep(10L);
                }
                graphics.drawImage(this.images[0], 88, 122, 33);
            }
        }
        // Menu-type screens get the soft-key bar and labels.
        if (this.gameState > 7) {
            this.drawHud(graphics, 0);
        }
    }

    private int readShort(int offset) {
        // Big-endian unsigned 16-bit value from the level header, e.g. bytes 0x01 0x2C give 300.
        return (this.mapData[offset] << 8 & 0xFF00) + (this.mapData[offset + 1] & 0xFF);
    }

    private void resetPlane() {
        // Puts the plane back at x 78 with a 28-frame respawn, starting at y 205 (stored as
        // 820+180 = 1000, just inside the 10-bit field).
        this.planeX = 78;
        this.respawnTimer = 28;
        this.planeY = 177 + this.respawnTimer;
        this.writeObject(this.planeX << 2, this.planeY << 2, 30, 0, playerBullets);
        // After a stage clear (damage at least 4 with bonusActive already cleared by state 4),
        // weapons and specials carry over and damage restarts at 0. Otherwise the plane gets 3
        // specials and base weapons.
        if (this.damage >= 4 && !this.bonusActive) {
            this.damage = 0;
            return;
        }
        this.autoShots = 3;
        for (int i = 0; i < 2; ++i) {
            this.weaponLevel[i] = 0;
            this.weaponType[i] = 0;
        }
    }

    private void resetLevel() {
        // damage is 0 only for a fresh start, which resets score, planes and auto fire. After a
        // stage clear the score and planes carry over.
        if (this.damage == 0) {
            this.score = 0;
            this.bombs = 3;
            this.autoFireOn = 0;
            this.fireCooldown = 0;
        }
        this.fireCooldown = 0;
        this.bossPhase = 0;
        this.stageTimer = 0;
        this.nextState = 0;
        this.mainFireTimer = 0;
        this.sideFireTimer = 0;
        this.mapEnded = 0;
        this.scrollTick = 0;
        this.scrollOffset = 0;
        this.scrollX = 20;
        // Header offsets must be read before the spawn search and script execution use them.
        this.levelDataOff = this.readShort(18);
        this.spriteDefOff = this.readShort(22);
        this.paletteOff = this.readShort(24);
        this.tableOff2 = this.readShort(26);
        this.mapRow = 10;
        this.mapCol = 0;
        // Advances mapCol to the first 255 at or after index mapRow (10), so the next spawn batch
        // starts after it.
        while ((this.mapData[this.mapCol + this.levelDataOff] & 0xFF) != 255 || this.mapRow > this.mapCol) {
            ++this.mapCol;
        }
        // Empties all enemy and player slots, including the plane's slot 0, which resetPlane fills
        // again.
        this.cellValue = 105;
        while (this.cellValue >= 0) {
            enemyObjs[this.cellValue] = 0;
            this.cellValue -= 3;
        }
        this.cellValue = 96;
        while (this.cellValue >= 0) {
            playerBullets[this.cellValue] = 0;
            this.cellValue -= 3;
        }
    }

    // returns one of 32 directions from the target to the given point
    private int directionIndex(int x, int y, int targetX, int targetY) {
        // The target is moved 16 units right before comparing. The result is the sinTable
        // direction that points from (x, y) toward it.
        targetX += 16;
        int dx = x - targetX;
        int dy = y - targetY;
        int direction;
        if (dx == 0) {
            if (dy < 0) {
                direction = 16;
            } else {
                direction = 0;
            }
        } else {
            int slope;
            // slope is |dy/dx| in 1/256 units, and the thresholds split a quadrant into 8 steps
            // from steep (0) to flat (8). For example, dx -10 and dy -20 give 512, hence 2, then
            // 16-2 = 14: right and down.
            if ((slope = (dy << 8) / dx) < 0) {
                slope = 0 - slope;
            }
            if (slope > 896) {
                direction = 0;
            } else if (slope > 640) {
                direction = 1;
            } else if (slope > 448) {
                direction = 2;
            } else if (slope > 320) {
                direction = 3;
            } else if (slope > 224) {
                direction = 4;
            } else if (slope > 160) {
                direction = 5;
            } else if (slope > 96) {
                direction = 6;
            } else if (slope > 32) {
                direction = 7;
            } else {
                direction = 8;
            }
            // Maps the step into the right quadrant: point up-left of the target gives 8..16,
            // up-right 16..24, down-right 24..32 (32 wraps to 0), down-left 0..8.
            if (dx < 0) {
                if (dy < 0) {
                    direction = 16 - direction;
                }
            } else if (dy < 0) {
                direction += 16;
            } else {
                direction = 32 - direction;
            }
        }
        return direction & 0x1F;
    }

    private void resetLevelState() {
        // Used when returning to the intro screen: clears pause and the stage-clear counter,
        // empties the weapons and sets state 6.
        this.pauseMode = 0;
        this.damage = 0;
        this.gameState = 6;
        for (int i = 0; i < 2; ++i) {
            this.weaponLevel[i] = 0;
            this.weaponType[i] = 0;
        }
    }

    private void drawCredits(Graphics graphics, int top) {
        // Three lines, 25 pixels apart, centered at x 88; empty lines are skipped but keep their
        // space.
        int lineY = top;
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < 3; ++i) {
            if (this.creditLines[i].length() > 0) {
                graphics.drawString(this.creditLines[i], 88, 12 + lineY - 10, 17);
            }
            lineY += 25;
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key skips the intro.
        if (this.gameState == 1) {
            this.introTimer = 21;
            return;
        }
        int mapKey = this.mapKey(keyCode);
        // Soft keys (-21 left, -22 right) are handled as the commands shown on them.
        if (keyCode == -21) {
            this.handleCommand(this.softKeyLeft);
            return;
        }
        if (keyCode == -22) {
            this.handleCommand(this.softKeyRight);
            return;
        }
        if (this.gameState == 7) {
            // In play, directions only set or clear held bits, and shots are requested for the
            // game thread; '0' fires once, '5' toggles auto fire.
            switch (mapKey) {
                case 1:
                    this.keyState |= 0x4;
                    return;
                case 2:
                    this.keyState |= 0x1;
                    return;
                case 5:
                    this.keyState |= 0x2;
                    return;
                case 6:
                    this.keyState |= 0x8;
                    return;
                case 15:
                    this.fireRequested = true;
                    return;
                default:
                    if (keyCode == 53) {
                        this.autoFireOn ^= 0x1;
                        return;
                    }
                    if (keyCode == 42) {
                        // The game thread launches the special shot on its next frame.
                        this.specialRequested = true;
                        return;
                    }
                    break;
            }
        } else if (this.gameState == 15) {
            // The pause menu starts at entry 2, a fresh save hides entry 0, and the cursor wraps
            // between the first entry and 6.
            int cursor = (this.pauseMode == -1) ? this.pauseCursor : this.menuCursor;
            int minCursor;
            if (this.pauseMode == -1) {
                minCursor = 2;
            } else if (this.pauseMode == 0 && this.startLevel == 1 && this.startStage == 0) {
                minCursor = 1;
            } else {
                minCursor = 0;
            }
            if (mapKey == 6) {
                if (++cursor > 6) {
                    cursor = minCursor;
                }
            } else if (mapKey == 1 && --cursor < minCursor) {
                cursor = 6;
            }
            if (this.pauseMode == -1) {
                this.pauseCursor = cursor;
            } else {
                this.menuCursor = cursor;
            }
            if (mapKey == 8) {
                this.onMenuSelect(cursor);
                return;
            }
        } else if (this.gameState != 10 && this.gameState != 11 && this.gameState != 13) {
            if (this.gameState == 12) {
                // Help pages by about one screen of lines. For example, 185/15-2 = 10 lines per
                // page with a 15-pixel font, and scrolling down is clamped near the end.
                int pageLines = 185 / this.smallFont.getHeight() - 2;
                if (mapKey == 1) {
                    this.scrollLine -= pageLines;
                    if (this.scrollLine < 0) {
                        this.scrollLine = 0;
                    }
                    return;
                }
                if (mapKey == 6) {
                    this.scrollLine += pageLines;
                    if (this.scrollLine > this.aboutLineCount - pageLines) {
                        this.scrollLine = this.aboutLineCount - pageLines - 1;
                    }
                    return;
                }
                if (mapKey == 8) {
                    this.showMenu();
                    return;
                }
            } else if (this.gameState == 8 && mapKey == 8) {
                this.onMenuSelect(1);
            }
        } else if (mapKey == 8) {
            this.showMenu();
            return;
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        // Clears the bit set by the matching press; the '0' fire and '5' keys need no release
        // handling.
        switch (this.mapKey(keyCode)) {
            case 1:
                this.keyState &= 0xFB;
                return;
            case 2:
                this.keyState &= 0xFE;
                return;
            case 5:
                this.keyState &= 0xFD;
                return;
            case 6:
                this.keyState &= 0xF7;
                break;
            default:
                break;
        }
    }

    private int mapKey(int keyCode) {
        // Number keys map to MIDP game actions ('2' UP 1, '4' LEFT 2, '6' RIGHT 5, '8' DOWN 6, '5'
        // FIRE 8). '0' maps to 15, which is not a game action, and soft keys pass through
        // unchanged.
        switch (keyCode) {
            case -22:
                return -22;
            case -21:
                return -21;
            case 48:
                return 15;
            case 50:
                return 1;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 56:
                return 6;
            default:
                return this.getGameAction(keyCode);
        }
    }

    protected void quitGame() {
        // Stores the current score and settings before the application is destroyed.
        this.insertScore();
        this.saveRecords();
        this.midlet.notifyDestroyed();
    }

    private void clearCredits() {
        for (int i = 0; i < 3; ++i) {
            this.creditLines[i] = "";
        }
    }

    protected void pauseGame() {
        this.paused = true;
        // Only live play (or state 17) switches to the pause menu and holds the music; paused is
        // set in every case.
        if ((this.gameState == 7 && this.pauseMode == 0) || this.gameState == 17) {
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    if (currentPlayer.getState() == 100) {
                        currentPlayer.realize();
                    }
                }
            }
            catch (Exception ex) {
            }
            this.pauseMode = -1;
            this.showMenu();
        }
    }

    protected void startLevel() {
        // Rewinds the intro scroll to row 10 and view offset 20, and sets the menu cursor to its
        // first visible entry.
        this.mapRow = 10;
        this.scrollX = 20;
        this.menuCursor = ((this.startLevel == 1 && this.startStage == 0) ? 1 : 0);
        this.pauseCursor = 2;
        this.resetLevelState();
        this.repaint();
    }

    protected void drawLevelIntro(Graphics graphics) {
        graphics.fillRect(0, 0, 176, 205);
        // Scrolls the loaded level map one pixel per frame behind the intro images, restarting at
        // row 10 when the map's end row is reached.
        this.tmpOffset = (this.mapData[this.mapRow * 10 + 32] & 0xFF);
        ++this.scrollTick;
        if (this.tmpOffset != 255) {
            this.scrollOffset = this.scrollTick;
        } else {
            this.mapRow = 10;
            this.scrollX = 20;
        }
        if (this.scrollTick > 22) {
            this.scrollTick -= 22;
            if (this.mapEnded == 0) {
                this.scrollOffset = this.scrollTick;
                ++this.mapRow;
            }
        }
        this.cellValue = 10;
        while (this.cellValue >= 0) {
            this.col = 9;
            while (this.col >= 0) {
                this.tmpX = (this.mapData[(this.mapRow - this.cellValue) * 10 + this.col + 32] & 0x3F);
                if (this.tmpX != 0) {
                    this.tmpY = 22 * this.col - this.scrollX;
                    if (this.tmpY >= -22 && this.tmpY <= 176) {
                        graphics.drawImage(this.sprites[this.tmpX], 0 + this.tmpY, 0 + 22 * (this.cellValue - 1) + this.scrollOffset - 1, 0);
                    }
                }
                this.col--;
            }
            this.cellValue--;
        }
        // The three intro images are loaded the first time this screen is drawn.
        if (this.images[3] == null) {
            this.loadImage(3, 2128, 2108);
            this.loadImage(4, 4236, 1046);
            this.loadImage(5, 5282, 494);
            this.sleep(10L);
        }
        graphics.drawImage(this.images[3], 88, 82, 3);
        graphics.drawImage(this.images[4], 86, 81, 3);
        graphics.drawImage(this.images[5], 88, 165, 17);
    }

    protected void showMenu() {
        this.setState(15);
    }

    protected void onMenuSelect(int item) {
        switch (item) {
            case 0:
                this.startStage(this.startLevel, this.startStage);
                return;
            case 1:
                this.startStage(1, 0);
                return;
            case 2:
                this.showHelp();
                return;
            case 3:
                this.showScores();
                return;
            case 4:
                this.showOptions();
                return;
            case 5:
                this.showAbout();
                return;
            case 6:
                // Entry 6 from the pause menu records the score and returns to the intro screen;
                // from the main menu it quits.
                if (this.pauseMode == -1) {
                    this.insertScore();
                    this.saveRecords();
                    this.startLevel();
                    return;
                }
                this.quitGame();
                break;
            default:
                break;
        }
    }

    protected void startStage(int level, int stage) {
        // If this level is already loaded, play restarts at once without reloading. Otherwise
        // level and stage are set and state 2 reloads everything; nextState 2 makes loading finish
        // into play.
        if (this.level == level && this.stage == stage) {
            if (!this.switching) {
                this.setState(5);
                this.resetLevel();
                this.resetPlane();
                this.musicTrack = this.level - 1;
                return;
            }
            this.setState(2);
            this.nextState = 2;
            this.switching = false;
            return;
        }
        this.switching = true;
        this.level = level;
        this.stage = stage;
        this.setState(2);
        this.nextState = 2;
        this.switching = false;
    }

    protected void drawMenu(Graphics graphics) {
        int lineHeight = this.plainMediumFont.getHeight() + 1;
        int first;
        int selected;
        // first is the first visible entry and selected is the highlighted row relative to it.
        if (this.pauseMode == -1) {
            first = 2;
            selected = this.pauseCursor - 2;
        } else if (this.pauseMode == 0 && this.startLevel == 1 && this.startStage == 0) {
            first = 1;
            selected = this.menuCursor - 1;
        } else {
            first = 0;
            selected = this.menuCursor;
        }
        // Centers the list above the soft-key bar. For example, bottomBarY 189, line height 16 and
        // 7 entries give (189-23-112)/2+33 = 60.
        int top = (this.bottomBarY - 23 - (7 - first) * lineHeight) / 2 + 33;
        this.clearScreen(graphics, 0);
        graphics.translate(0, 8);
        graphics.setFont(this.plainMediumFont);
        graphics.setColor(4210752);
        graphics.fillRect(0, top + selected * lineHeight - 1, 176, lineHeight - 1);
        graphics.setColor(16777215);
        int i = first;
        int row = 0;
        while (i < 7) {
            graphics.drawString(menuLabels[i], 88, top + row * lineHeight, 17);
            ++i;
            ++row;
        }
        graphics.translate(0, -8);
        graphics.drawImage(this.images[4], 88, 0, 17);
    }

    protected void showScores() {
        this.setState(10);
    }

    protected void drawScores(Graphics graphics) {
        this.clearScreen(graphics, 0);
        graphics.setColor(16711680);
        graphics.drawString("\u9ad8\u5206\u699c", 88, 3, 17);
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        for (int i = 0; i < 5; ++i) {
            // Ranks are drawn 25 pixels apart from y 35.
            graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(this.highScores[i]).toString(), 65, 35 + i * 25, 20);
        }
    }

    protected void showOptions() {
        this.setState(11);
    }

    protected void drawOptions(Graphics graphics) {
        this.clearScreen(graphics, 0);
        graphics.setColor(16711680);
        graphics.drawString("\u9009     \u9879", 88, 3, 17);
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        // The label depends on settings[0]: 0 shows one text, any other value the other.
        graphics.drawString((this.settings[0] == 0) ? "\u58f0\u97f3  \u5f00" : "\u58f0\u97f3  \u5173", 88, 80, 17);
    }

    protected void showHelp() {
        this.scrollLine = 0;
        this.setState(12);
    }

    private void drawHelp(Graphics graphics) {
        // Title and text move up by the scroll position in pixels, and the clip keeps the text
        // clear of the scroll bar and soft-key bar.
        int scrollPixels = this.scrollLine * (this.smallFont.getHeight() + 1);
        int pageLines = 185 / this.smallFont.getHeight() - 2;
        this.clearScreen(graphics, 0);
        this.drawBar(graphics, this.bottomBarY, 8, this.scrollLine, this.scrollLine + pageLines, this.aboutLineCount, 0, 12632256, 255);
        graphics.setColor(16711680);
        graphics.drawString("\u8bf4     \u660e", 83, 4 - scrollPixels, 17);
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 166, this.bottomBarY - 4);
        drawLines(graphics, 30, this.bottomBarY - 18, this.smallFont, this.aboutLines, 7, 30 - scrollPixels, 20);
        graphics.setClip(0, 0, 176, 205);
    }

    // splits text into lines of at most maxWidth pixels; '&' forces a line break
    public static String[] wrapText(Font font, String text, int maxWidth) {
        int length = text.length();
        int capacity;
        // Initial line capacity is three times the number of maxWidth-wide pieces, at least 5; it
        // doubles whenever it fills.
        if ((capacity = font.stringWidth(text) / maxWidth * 3) < 5) {
            capacity = 5;
        }
        String[] lines = new String[capacity];
        int forceBreak = 0;
        int count = 0;
        int start = 0;
        int space = 0;
        int nextSpace = 0;
        // A missing '&' is treated as one at the end of the text, so the final piece goes out
        // through the forced-break path.
        int amp = text.indexOf('&');
        if (-1 == amp) {
            amp = length;
        }
        do {
            // Finds the next space; nextSpace is the space or '&' after it, used to check whether
            // one more word still fits.
            space = text.indexOf(' ', space + 1);
            if (-1 == space) {
                space = length;
            } else {
                nextSpace = text.indexOf(' ', space + 1);
                if (-1 == nextSpace) {
                    nextSpace = length;
                }
                int nextAmp;
                if (amp != length && (nextAmp = text.indexOf('&', space + 1)) < nextSpace) {
                    nextSpace = nextAmp;
                }
            }
            // An '&' before the next space forces a break at the '&', and the search moves on to
            // the following '&'.
            if (amp <= space) {
                forceBreak = 1;
                space = amp;
                amp = text.indexOf('&', amp + 1);
                if (-1 == amp) {
                    amp = length;
                }
            }
            if (1 == forceBreak || maxWidth < font.substringWidth(text, start, nextSpace - start)) {
                forceBreak = 0;
                // A single piece wider than maxWidth is cut back until it fits in maxWidth-10,
                // then ends with '-'. The next line starts at the first character that did not
                // fit.
                if (maxWidth < font.substringWidth(text, start, space - start)) {
                    do {
                        --space;
                    } while (maxWidth - 10 < font.substringWidth(text, start, space - start));
                    lines[count] = new StringBuffer().append(text.substring(start, space)).append("-").toString();
                    --space;
                } else {
                    lines[count] = text.substring(start, space);
                }
                if (++count >= capacity) {
                    String[] old = new String[capacity];
                    System.arraycopy(lines, 0, old, 0, capacity);
                    lines = new String[capacity <<= 1];
                    System.arraycopy(old, 0, lines, 0, old.length);
                }
                // Otherwise the break character (space or '&') is skipped and the next line starts
                // after it.
                ++space;
                start = space;
            }
        } while (space < length);
        // Trims the working array to the lines produced. For example, "ab&cd" with a wide limit
        // gives ["ab", "cd"].
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public static int drawLines(Graphics graphics, int top, int bottom, Font font, String[] lines, int x, int y, int anchor) {
        // Advances y by one line per entry but draws only lines with top <= y < bottom. It returns
        // the y after the last line.
        int lineHeight = font.getHeight() + 1;
        for (int i = 0; i < lines.length; ++i) {
            if (top <= y && y < bottom) {
                graphics.drawString(lines[i], x, y, anchor);
            }
            y += lineHeight;
        }
        return y;
    }

    private void drawBar(Graphics graphics, int height, int width, int first, int last, int total, int borderColor, int trackColor, int thumbColor) {
        // Scroll indicator: thumb top = height*first/total and length = height*last/total - top +
        // 15. For example, 189, 10, 20 and 41 give top 46 and length 61.
        int thumbTop = height * first / total;
        if (last > total) {
            last = total;
        }
        graphics.setColor(borderColor);
        graphics.fillRect(176 - width, 0, width, height);
        graphics.setColor(trackColor);
        graphics.fillRect(177 - width, 1, width - 2, height - 2);
        graphics.setColor(thumbColor);
        graphics.fillRect(177 - width, thumbTop + 1, width - 2, height * last / total - thumbTop + 15);
    }

    protected void showAbout() {
        this.setState(13);
    }

    protected void drawAbout(Graphics graphics) {
        // Contact lines are placed at 30 plus multiples of the font height minus 3.
        int titleTop = (185 - (this.plainMediumFont.getHeight() + 5 << 2)) / 4 + 20;
        int rowHeight = this.plainMediumFont.getHeight() + 2;
        this.clearScreen(graphics, 0);
        graphics.setColor(16711680);
        graphics.drawString("\u5173     \u4e8e", 88, 3, 17);
        graphics.setFont(this.smallFont);
        graphics.setColor(16777215);
        int lineStep = this.plainMediumFont.getHeight() - 3;
        graphics.drawString("\u5ba2\u670d\u7535\u8bdd", 88, 0 + 30, 17);
        graphics.drawString("000-00000000", 88, lineStep + 30, 17);
        graphics.drawString("\u7535\u5b50\u90ae\u4ef6", 88, (lineStep << 1) + 30, 17);
        graphics.drawString("support@game.example", 88, lineStep * 3 + 30, 17);
        graphics.drawString("\u516c\u53f8\u4e3b\u9875", 88, (lineStep << 2) + 30, 17);
        graphics.drawString("www.game.example", 88, lineStep * 5 + 30, 17);
        graphics.drawString("\u67d0\u67d0\u516c\u53f8", 88, lineStep * 7 + 30, 17);
        graphics.setColor(16711680);
        graphics.drawString("GameStudio", 88, lineStep * 6 + 30, 17);
    }

    protected void playMusic(int track) {
        try {
            currentPlayer = null;
            InputStream resourceAsStream;
            // Creates a player from "/<track>.mid" without starting it; the stream is closed right
            // after creation.
            currentPlayer = Manager.createPlayer(resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()), "audio/midi");
            resourceAsStream.close();
        }
        catch (Exception ex) {
        }
    }

    protected void playTrack(int track) {
        // With sound off (settings[0] == 1) nothing is played and currentMidi keeps its old value.
        if (this.settings[0] != 1) {
            try {
                // A new player is built only when the track changed or none exists; start() is
                // issued on every call.
                if (this.currentMidi != track || currentPlayer == null) {
                    this.stopMusic();
                    currentPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()), "audio/midi");
                }
                currentPlayer.start();
            }
            catch (Exception ex) {
            }
            // Recorded even if creation failed; a null player still forces a rebuild on the next
            // call.
            this.currentMidi = track;
        }
    }

    protected void stopMusic() {
        // Only acts while sound is on; closes the player and marks no track as current.
        if (this.settings[0] != 1) {
            try {
                if (currentPlayer != null) {
                    this.currentMidi = -1;
                    currentPlayer.stop();
                    currentPlayer.close();
                    currentPlayer = null;
                }
            }
            catch (Exception ex) {
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (this.settings[0] == 0 && event == "stopped") {
            try {
                this.stopMusic();
                if (currentPlayer.getState() == 100) {
                    currentPlayer.realize();
                }
                currentPlayer.start();
            }
            catch (Exception ex) {
            }
        }
    }

    protected void loadRecords() {
        try {
            byte[] array = new byte[20];
            RecordStore open;
            // A store with fewer than 2 records is treated as new. Records are added in order, so
            // ids 1, 2 and 3 hold settings, five 4-byte scores and an 8-byte continue point.
            if ((open = RecordStore.openRecordStore("c2sraiden", true)).getNumRecords() < 2) {
                this.settings[0] = 0;
                for (int i = array.length - 1; i >= 0; --i) {
                    array[i] = 0;
                }
                open.addRecord(this.settings, 0, this.settings.length);
                open.addRecord(array, 0, array.length);
                open.addRecord(array, 0, 8);
                for (int i = 0; i < 5; ++i) {
                    this.highScores[i] = 0;
                }
                this.startLevel = 1;
                this.startStage = 0;
            } else {
                this.settings = open.getRecord(1);
                byte[] record = open.getRecord(2);
                for (int i = 0; i < 5; ++i) {
                    this.highScores[i] = this.readInt(record, i);
                }
                byte[] record2 = open.getRecord(3);
                this.startLevel = this.readInt(record2, 0);
                this.startStage = this.readInt(record2, 1);
            }
            open.closeRecordStore();
            // Out-of-range continue points fall back to level 1, stage 0.
            if (this.startLevel < 1 || this.startLevel > 3) {
                this.startLevel = 1;
            }
            if (this.startStage < 0 || this.startStage >= 2) {
                this.startStage = 0;
            }
        }
        catch (RecordStoreException ex) {
        }
    }

    protected void insertScore() {
        // Inserts the score above the first lower entry and shifts the rest down. For example,
        // [500,300,200,100,50] with 250 becomes [500,300,250,200,100]. Zeroing the score keeps a
        // second call from inserting it twice.
        for (int i = 0; i < 5; ++i) {
            if (this.highScores[i] < this.score) {
                if (4 != i) {
                    int[] array = new int[4 - i];
                    System.arraycopy(this.highScores, i, array, 0, array.length);
                    System.arraycopy(array, 0, this.highScores, i + 1, array.length);
                }
                this.highScores[i] = this.score;
                this.score = 0;
                return;
            }
        }
    }

    protected void saveRecords() {
        try {
            byte[] array = new byte[20];
            RecordStore open;
            (open = RecordStore.openRecordStore("c2sraiden", false)).setRecord(1, this.settings, 0, this.settings.length);
            for (int i = 0; i < 5; ++i) {
                this.writeInt(array, this.highScores[i], i);
            }
            open.setRecord(2, array, 0, array.length);
            this.writeInt(array, this.startLevel, 0);
            this.writeInt(array, this.startStage, 1);
            open.setRecord(3, array, 0, 8);
            open.closeRecordStore();
        }
        catch (RecordStoreException ex) {
        }
    }

    protected int readInt(byte[] array, int index) {
        // Big-endian int at byte index*4, e.g. bytes 00 00 01 2C at index 1 give 300.
        return (array[(index << 2) + 0] & 0xFF) << 24 | (array[(index << 2) + 1] & 0xFF) << 16 | (array[(index << 2) + 2] & 0xFF) << 8 | (array[(index << 2) + 3] & 0xFF);
    }

    protected void writeInt(byte[] array, int value, int index) {
        // Writes the big-endian bytes of value at byte index*4, the inverse of readInt.
        array[(index << 2) + 0] = (byte)(value >>> 24 & 0xFF);
        array[(index << 2) + 1] = (byte)(value >>> 16 & 0xFF);
        array[(index << 2) + 2] = (byte)(value >>> 8 & 0xFF);
        array[(index << 2) + 3] = (byte)(value >>> 0 & 0xFF);
    }

    protected void clearScreen(Graphics graphics, int color) {
        // Resets the clip to the full screen before filling, so earlier clipping does not leave
        // parts uncleared.
        graphics.setClip(0, 0, 176, 205);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 205);
    }

    private void drawHud(Graphics graphics, int color) {
        // States 6, 8 and 15 draw their labels without first filling the bar.
        if (this.gameState != 6 && this.gameState != 8 && this.gameState != 15) {
            graphics.setColor(color);
            graphics.fillRect(0, this.bottomBarY, 176, 205 - this.bottomBarY);
        }
        graphics.setColor(16777215);
        graphics.setFont(this.plainMediumFont);
        if (this.softKeyLeft != 0) {
            graphics.drawString(this.menuItems[this.softKeyLeft], 2, 204, 36);
        }
        if (this.softKeyRight != 0) {
            graphics.drawString(this.menuItems[this.softKeyRight], 174, 204, 40);
        }
    }

    protected void setState(int gameState) {
        this.gameState = gameState;
        switch (gameState) {
            case 7:
                // Entering play starts the wanted track when it is 0..5; every state change
                // refreshes the soft keys.
                if (this.musicTrack >= 0 && this.musicTrack <= 5) {
                    this.playTrack(this.musicTrack);
                }
                break;
            default:
                break;
        }
        this.setSoftKeys(this.gameState);
    }

    public void handleCommand(int command) {
        // During the intro any command just skips it.
        if (this.gameState == 1) {
            this.introTimer = 21;
            return;
        }
        if (command == 2) {
            this.startStage(1, 0);
            return;
        }
        // Commands 1 and 10 open the menu, first marking live play as paused and holding the
        // music.
        if (command == 1 || command == 10) {
            if (this.gameState == 7 && this.pauseMode == 0) {
                this.pauseMode = -1;
                this.pauseCursor = 2;
            }
            try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                    if (currentPlayer.getState() == 100) {
                        currentPlayer.realize();
                    }
                }
            }
            catch (Exception ex) {
            }
            this.showMenu();
            return;
        }
        if (command == 3) {
            this.onMenuSelect((this.pauseMode == -1) ? this.pauseCursor : this.menuCursor);
            return;
        }
        // Command 5 resumes a paused game or, from the main menu, returns to the intro screen;
        // from other screens it opens the menu.
        if (command == 5) {
            if (this.gameState == 15) {
                if (this.pauseMode == -1) {
                    this.pauseMode = 0;
                    this.setState(7);
                } else {
                    this.startLevel();
                }
            } else {
                this.showMenu();
            }
            return;
        }
        if (command != 4) {
            // Command 9 shows the menu while paused and quits otherwise.
            if (command == 9) {
                if (this.pauseMode == -1) {
                    this.showMenu();
                } else {
                    this.quitGame();
                }
            }
            return;
        }
        // Command 4 flips the sound switch between 0 and 1 and saves it.
        this.settings[0] = (byte)(1 - this.settings[0]);
        this.saveRecords();
    }

    public void setSoftKeys(int state) {
        switch (state) {
            case 1:
                this.setSoftLabels(0, 0);
                break;
            case 2:
                this.setSoftLabels(0, 0);
                break;
            case 4:
            case 5:
                this.setSoftLabels(0, 0);
                break;
            // During play the left key opens the menu, but no labels are shown during a
            // stage-clear or game-over countdown.
            case 7:
                if (this.nextState == 4) {
                    this.setSoftLabels(0, 0);
                    break;
                }
                if (this.nextState != 6 || state != 7) {
                    this.setSoftLabels(10, 0);
                } else {
                    this.setSoftLabels(0, 0);
                }
                break;
            case 8:
                this.setSoftLabels(1, 2);
                break;
            case 10:
            case 12:
            case 13:
                this.setSoftLabels(5, 0);
                break;
            case 11:
                this.setSoftLabels(5, 4);
                break;
            case 15:
                this.setSoftLabels(5, 3);
                break;
            case 17:
                this.setSoftLabels(10, 0);
                break;
            default:
                break;
        }
    }

    public void setSoftLabels(int softKeyLeft, int softKeyRight) {
        this.softKeyLeft = softKeyLeft;
        this.softKeyRight = softKeyRight;
    }

    protected void loadImage(int index, int offset, int length) {
        try {
            // Reads up to 8000 bytes of common.dat and decodes one PNG from it. The images lie
            // back to back: 0 at 0 for 837 bytes, 1 at 837 for 572, and so on up to 5 ending at
            // 5776.
            InputStream resourceAsStream = this.getClass().getResourceAsStream("common.dat");
            byte[] buffer = new byte[8000];
            readFully(resourceAsStream, buffer);
            this.images[index] = Image.createImage(buffer, offset, length);
            resourceAsStream.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Fills buffer from the stream until it is full or the stream ends; one read() may return
     * fewer bytes than the resource holds.
     */
    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int got = 0;
        int n;
        // Stops when read returns 0 or -1, so a shorter resource leaves the rest of the buffer
        // unchanged.
        while (got < buffer.length && (n = in.read(buffer, got, buffer.length - got)) > 0) {
            got += n;
        }
    }

    public void releaseImage(int imageId) {
        // Drops the image and lets the collector reclaim it before the next allocation.
        if (this.images[imageId] != null) {
            this.images[imageId] = null;
            System.gc();
            this.sleep(15L);
        }
    }

    private void loadSprite(int frameNum, String loadedSet) {
        System.gc();
        try {
            // Sprite 0 starts a load: the tile sheet for this level is decoded whole and the plain
            // read offset restarts.
            if (frameNum == 0) {
                this.bufPos = 0;
                this.sheetImage = Image.createImage(new StringBuffer().append("/p").append(this.level).append("0.png").toString());
            }
            // A new strip other than the tile sheet releases the sheet, then reads the whole strip
            // file into a buffer sized for its range.
            if (!loadedSet.equals(this.loadedSet) && !loadedSet.equals(new StringBuffer().append("p").append(this.level).append("0").toString())) {
                this.sheetImage = null;
                System.gc();
                this.sleep(10L);
                this.bufPos = 0;
                this.dataPos = 0;
                this.pngBuffer = null;
                if (frameNum >= 64) {
                    if (frameNum < 118) {
                        this.pngBuffer = new byte[14300];
                    } else {
                        this.pngBuffer = new byte[8200];
                    }
                }
                this.pngStream = this.getClass().getResourceAsStream(new StringBuffer().append(loadedSet).append(".png").toString());
                readFully(this.pngStream, this.pngBuffer);
                this.pngStream.close();
                this.pngStream = null;
                System.gc();
            }
            this.loadedSet = loadedSet;
            if (frameNum < 64) {
                // cut a 22x22 map tile out of the sheet
                this.tileImage = Image.createImage(22, 22);
                // Sprite n is the 22x22 cell at column n%8, row n/8 of the sheet. For example,
                // sprite 13 is drawn at (-110, -22) into the tile.
                this.tileImage.getGraphics().drawImage(this.sheetImage, -(frameNum % 8) * 22, -(frameNum / 8) * 22, 0);
                // createImage(Image) yields an immutable copy, so the tile buffer can be dropped.
                this.sprites[frameNum] = Image.createImage(this.tileImage);
                this.tileImage = null;
                System.gc();
                return;
            }
            if (this.level == 1) {
                if (frameNum == 118) {
                    // Level 1's recolor pass starts after the 278-byte first PNG of its strip.
                    // Sprites 142-161 are recolored copies of sprites 122-141, using the same size
                    // entries.
                    this.dataPos = 278;
                }
                if (frameNum >= 142) {
                    // Missing frames (size 35) are skipped here without advancing dataPos.
                    if (frameSizesA[frameNum - 20 - 64] != 35) {
                        this.recolorSprite(this.pngBuffer, this.dataPos, frameSizesA[frameNum - 64 - 20], frameNum);
                        this.dataPos += frameSizesA[frameNum - 20 - 64];
                    }
                    return;
                }
                if (frameSizesA[frameNum - 64] == 35) {
                    this.sprites[frameNum] = null;
                    return;
                }
                // Plain sprites are decoded in table order from bufPos, which then moves past
                // their bytes.
                this.sprites[frameNum] = Image.createImage(this.pngBuffer, this.bufPos, frameSizesA[frameNum - 64]);
                this.bufPos += frameSizesA[frameNum - 64];
                return;
            }
            if (this.level == 2) {
                // Levels 2 and 3 use the same scheme: sprites 142-161 reuse the sizes of 122-141
                // (index minus 20), and size 1 leaves the slot alone.
                if (frameNum >= 142) {
                    if (frameSizesB[frameNum - 20 - 64 - 54] == 35) {
                        this.sprites[frameNum] = null;
                        return;
                    }
                    if (frameSizesB[frameNum - 20 - 64 - 54] != 1) {
                        this.recolorSprite(this.pngBuffer, this.dataPos, frameSizesB[frameNum - 64 - 54 - 20], frameNum);
                        this.dataPos += frameSizesB[frameNum - 20 - 64 - 54];
                    }
                    return;
                }
                if (frameSizesB[frameNum - 64 - 54] != 1) {
                    if (frameSizesB[frameNum - 64 - 54] == 35) {
                        this.sprites[frameNum] = null;
                        return;
                    }
                    this.sprites[frameNum] = Image.createImage(this.pngBuffer, this.bufPos, frameSizesB[frameNum - 64 - 54]);
                    this.bufPos += frameSizesB[frameNum - 64 - 54];
                }
                return;
            }
            if (this.level == 3) {
                if (frameNum >= 142) {
                    if (frameSizesC[frameNum - 20 - 64 - 54] == 35) {
                        this.sprites[frameNum] = null;
                        return;
                    }
                    if (frameSizesC[frameNum - 20 - 64 - 54] != 1) {
                        this.recolorSprite(this.pngBuffer, this.dataPos, frameSizesC[frameNum - 64 - 54 - 20], frameNum);
                        this.dataPos += frameSizesC[frameNum - 20 - 64 - 54];
                    }
                    return;
                }
                if (frameSizesC[frameNum - 64 - 54] == 1) {
                    return;
                }
                if (frameSizesC[frameNum - 64 - 54] == 35) {
                    this.sprites[frameNum] = null;
                    return;
                }
                this.sprites[frameNum] = Image.createImage(this.pngBuffer, this.bufPos, frameSizesC[frameNum - 64 - 54]);
                this.bufPos += frameSizesC[frameNum - 64 - 54];
            }
        }
        catch (Exception ex2) {
        }
    }

    public byte channelOf(int color, int channel) {
        // Returns the red (0), green (1) or blue (2) byte of a 0xRRGGBB value, or 0 for any other
        // channel.
        byte b = 0;
        switch (channel) {
            case 0:
                b = (byte)((color & 0xFF0000) >> 16);
                break;
            case 1:
                b = (byte)((color & 0xFF00) >> 8);
                break;
            case 2:
                b = (byte)(color & 0xFF);
                break;
            default:
                break;
        }
        return b;
    }

    // copies an indexed PNG, rewrites its PLTE chunk to a brightened gray palette and fixes the chunk CRC
    public void recolorSprite(byte[] source, int offset, int length, int frameNum) {
        // Works on a copy so the strip buffer stays unchanged for later sprites.
        byte[] png = new byte[length];
        int lastIndex = length - 1;
        System.arraycopy(source, offset, png, 0, length);
        // Byte 25 is the IHDR color type; only type 3 (indexed color) is recolored, and other PNGs
        // give no sprite here.
        if (png[25] == 3) {
            int plte = 0;
            // Finds the ASCII chunk type "PLTE"; plte points at its type field.
            for (int i = 25; i < png.length; ++i) {
                if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                    plte = i;
                    break;
                }
            }
            png[plte + 4] = -8;
            png[plte + 5] = -65;
            png[plte + 6] = 36;
            int chunkLength;
            // The chunk copy holds the 4 type bytes plus the palette data, the span the PNG CRC
            // covers. Only the low length byte is read, which covers palettes up to 127 bytes.
            byte[] chunk = new byte[chunkLength = 4 + png[plte - 1]];
            for (int j = 0; j < chunk.length; ++j) {
                chunk[j] = png[plte + j];
            }
            int colorPos = 0;
            int value = 0;
            int[] rgb = new int[3];
            int base = 0;
            for (int k = plte + 4; k < plte + chunkLength; k += 3) {
                for (int c = 0; c < 3; ++c) {
                    // Turns the signed byte into 0..255, e.g. -8 becomes 248.
                    if (png[k + c] < 0) {
                        rgb[c] = 127 + png[k + c] + 129;
                    } else {
                        rgb[c] = png[k + c];
                    }
                }
                // Each entry becomes a gray equal to its largest channel plus 50, capped at 255.
                // For example, (200, 100, 30) becomes (250, 250, 250).
                if (rgb[base] >= rgb[base + 1] && rgb[base] >= rgb[base + 2]) {
                    value = rgb[base];
                    colorPos = k - plte;
                } else if (rgb[base + 1] >= rgb[base] && rgb[base + 1] >= rgb[base + 2]) {
                    value = rgb[base + 1];
                    colorPos = k - plte;
                } else if (rgb[base + 2] >= rgb[base] && rgb[base + 2] >= rgb[base + 1]) {
                    value = rgb[base + 2];
                    colorPos = k - plte;
                }
                int gray;
                value = ((gray = value + 50 > 255 ? 255 : value + 50) & 0xFF) << 16 | (gray & 0xFF) << 8 | (gray & 0xFF) << 0;
                chunk[colorPos] = this.channelOf(value, 0);
                chunk[colorPos + 1] = this.channelOf(value, 1);
                chunk[colorPos + 2] = this.channelOf(value, 2);
                png[plte + colorPos] = this.channelOf(value, 0);
                png[plte + colorPos + 1] = this.channelOf(value, 1);
                png[plte + colorPos + 2] = this.channelOf(value, 2);
            }
            // The new CRC is written big-endian right after the palette data, so the decoder
            // accepts the changed chunk.
            int crcPos = plte + chunkLength;
            long crc;
            Long.toString(crc = this.crc32(chunk, chunk.length), 16);
            png[crcPos] = (byte)(int)((crc & ~0xFFFFFFL) >> 24);
            png[crcPos + 1] = (byte)(int)((crc & 0xFF0000L) >> 16);
            png[crcPos + 2] = (byte)(int)((crc & 0xFF00L) >> 8);
            png[crcPos + 3] = (byte)(int)(crc & 0xFFL);
            try {
                this.sprites[frameNum] = Image.createImage(png, 0, lastIndex + 1);
            }
            catch (Exception ex) {
            }
        }
    }

    public long crc32(byte[] array, int length) {
        // Standard CRC-32 as used by PNG: start from all ones and invert at the end. For the ASCII
        // bytes "123456789" this gives 0xCBF43926.
        return this.updateCrc(4294967295L, array, length) ^ 0xFFFFFFFFL;
    }

    public void initCrcTable() {
        // Table entry i is i run through 8 shift steps of the reflected polynomial 0xEDB88320.
        for (int i = 0; i < 256; ++i) {
            long n = i;
            for (int j = 0; j < 8; ++j) {
                if ((n & 0x1L) != 0x0L) {
                    n = 0xEDB88320L ^ n >> 1;
                } else {
                    n >>= 1;
                }
            }
            this.crcTable[i] = n;
        }
        this.crcReady = 1;
    }

    public long updateCrc(long crc, byte[] array, int length) {
        long value = crc;
        if (this.crcReady == 0) {
            this.initCrcTable();
        }
        for (int i = 0; i < length; ++i) {
            // The byte is sign-extended in the XOR, but masking with 0xFF keeps only the low 8
            // bits, which are unaffected.
            int tableIndex = (int)(value ^ array[i]) & 0xFF;
            value = this.crcTable[tableIndex] ^ value >> 8;
        }
        return value;
    }
}
