/*
 * Runs a vertical-scrolling shooter on a Nokia full-screen canvas. frameTick requests a repaint,
 * advances frame and sleeps. paint and drawFrame then draw and update whichever screen the static
 * state selects: loading, title, menu, options, key setup, help, high scores or play. keyPressed
 * and keyReleased only record keyCode, the keyState bits and fireHeld, which the screens read on
 * the next paint; latch fields make each press act once. Enemies, bullets, particles and orbiters
 * live in fixed-size parallel arrays shared with the calls made through highScores and data. Ship
 * and node models are flat-shaded triangles projected with fixed-point sine and cosine tables.
 */
package FenbeVan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FenbeVanCanvas extends FullCanvas {

    /**
     * Drawn at the foot of the loading screen and appended to the title line of the help screens.
     */
    String version = "v1.0.4";
    static final byte opAppend = 1;
    static final byte opConcat = 2;
    static final byte opCurrentTimeMillis = 3;
    static final byte opDrawImage = 4;
    static final byte opDrawLine = 5;
    static final byte opDrawRect = 6;
    static final byte opDrawString = 7;
    static final byte opFillArc = 8;
    static final byte opFillPolygon = 9;
    static final byte opFillRect = 10;
    static final byte opFillTriangle = 11;
    static final byte opGc = 12;
    static final byte opGetDirectGraphics = 13;
    static final byte opGetFont = 14;
    static final byte opGetHeight = 15;
    static final byte opGetWidth = 16;
    static final byte opInit = 17;
    static final byte opIsShown = 18;
    static final byte opNextInt = 19;
    static final byte opPlay = 20;
    static final byte opRepaint = 21;
    static final byte opSetColor = 22;
    static final byte opSetFont = 23;
    static final byte opSleep = 24;
    static final byte opStop = 25;
    static final byte opStringWidth = 26;
    static final byte opValueOf = 27;
    static final byte opInt = 28;
    static final byte opBoolean = 29;
    static final byte opChar = 30;
    static final byte opByte = 31;
    static final byte opDouble = 32;
    static final byte opFloat = 33;
    int[] packedData = {66564, 263169, 66051, 65793, 65793, 262404, 262404, 262404, 4198464, 66564, 263169, 66051, 65793, 65793,
            262404, 262404, 262404, 4198464, 66564, 263169, 66051, 65793, 65793, 262404, 262404, 262404, 4198464, 66564,
            263169, 66051, 65793, 65793, 262404, 262404, 262404, 4198464, 66564, 263169, 66051, 65793, 65793, 262404,
            262404, 262404, 4198464};
    /**
     * Length of every per-object array below. allocSlot falls back to slot 19, which is the last
     * valid index only while this stays 20.
     */
    int maxObjects = 20;
    int[] levelStarts = {0, 18, 36, 54, 80, 114, 142, 184, 236, 236, 236};
    // Background tile type for each scroll row
    int[] tileTypes = {0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 1, 1, 0, 5, 0, 1, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 5, 0, 0, 1, 0, 0, 5, 0, 0, 0, 1, 0, 0, 1, 0, 0,
            0, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 5, 0, 1, 1, 0, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 0, 5, 0, 4, 0, 4, 0, 0, 0, 4, 0, 5, 0, 4, 4, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0,
            0, 5, 0, 0, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0,
            5, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 5, 0, 5, 0, 0, 0, 0, 0, 0, 0, 6, 0, 6, 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0,
            1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    short[] timings = {600, 450, 300, 480};
    byte[] buffer = new byte[16384];
    /**
     * Size, margin and score tables are indexed by entityType, so types must stay below 34. The laser
     * aims at the centre these sizes give.
     */
    int[] typeWidth = {16, 16, 24, 100, 12, 0, 48, 48, 32, 16, 0, 16, 12, 12, 60, 8, 16, 36, 8, 100, 100, 100, 48, 16, 28, 8,
            16, 16, 16, 16, 16, 0, 46, 30};
    int[] typeHeight = {16, 16, 24, 52, 12, 0, 48, 48, 32, 16, 0, 16, 12, 12, 43, 8, 16, 36, 8, 28, 28, 20, 48, 16, 28, 8, 16,
            16, 16, 16, 16, 0, 56, 43};
    int[] hitMarginX = {0, 0, 0, 14, 0, 0, 3, 3, 2, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] hitMarginY = {0, 0, 0, 10, 0, 0, 3, 3, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] objectScores = {0, 100, 200, 500, 50, 0, 1000, 1000, 1000, 100, 100, 100, 0, 0, 1000, 0, 100, 500, 100, 2000, 2000, 0,
            1000, 0, 500, 1000, 0, 500, 500, 0, 0, 0, 5000, 1000};
    int[] objectSolid = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1,
            1, 1, 1};
    // Ship sprite frame for each bank position
    int[] shipBankFrames = {5, 4, 0, 6, 7};
    /**
     * Index into shipBankFrames, from 0 to 4 with 2 as level flight. Holding left lowers it and
     * holding right raises it by one per drawn frame; with neither held it eases back to 2 one
     * step at a time.
     */
    int shipBank = 2;
    /**
     * Parallel per-slot arrays indexed by object slot; an entityType of 0 marks a free slot, which
     * is what allocSlot searches for and what the laser targeting loop skips.
     */
    int[] entityType = new int[maxObjects];
    int[] posX = new int[maxObjects];
    int[] posY = new int[maxObjects];
    int[] offsetX = new int[maxObjects];
    int[] fireTimer = new int[maxObjects];
    int[] screenX = new int[maxObjects];
    int[] screenY = new int[maxObjects];
    int[] angle = new int[maxObjects];
    int[] objPrevAngle = new int[maxObjects];
    int[] objDx = new int[maxObjects];
    int[] offsetY = new int[maxObjects];
    int[] roll = new int[maxObjects];
    int[] yaw = new int[maxObjects];
    int[] speed = new int[maxObjects];
    int[] moveMode = new int[maxObjects];
    int[] lifetime = new int[maxObjects];
    int[] hitPoints = new int[maxObjects];
    int[] explodeFrame = new int[maxObjects];
    int[] objFlags = new int[maxObjects];
    int[] objTargeted = new int[maxObjects];
    /**
     * Screen points of up to three laser targets, rebuilt each drawn frame while the laser is
     * active and read back when the zigzag beams are drawn.
     */
    int[] laserX = new int[3];
    int[] laserY = new int[3];
    /**
     * Per-slot counter, zeroed when allocSlot hands out the slot and when clearEntities empties
     * the slots.
     */
    int[] counter = new int[maxObjects];
    /**
     * Replacement palette for flashing models: reset fills all 64 entries with 0x80FF80, and
     * drawModel, drawFacesFlat and projectFaces use it when flash is 1, as drawShadedFaces does
     * for a distance of exactly 9001. A model drawn this way needs no more than 64 faces.
     */
    int[] flashColours = new int[64];
    // Game states held in state
    static final byte stateLoading = 0;
    static final byte stateTitle = 1;
    static final byte stateInstructions = 2;
    static final byte stateGame = 3;
    static final byte stateHighScore = 4;
    static final byte stateCredits = 5;
    static final byte stateMenu = 6;
    static final byte stateKeys = 7;
    static final byte stateOptions = 8;
    static final byte stateHelp = 9;
    /**
     * Launch sequence on the title and menu screens: 0 means idle, any positive value animates the
     * departure, and the value 500 is the signal that starts a game.
     */
    int startSequence = 0;
    int waveIndex = 0;
    /**
     * Attract-mode step; 0 means off, and any positive value makes drawFrame call advanceSequence
     * before drawing, which steps through its screen tables on demoTimer.
     */
    int demoStep = 0;
    long demoTimer = 0L;
    long demoKeyTimer = 0L;
    int spareInt = 0;
    int spareFlag = 0;
    /**
     * Spare ships; reset sets this to 2, and a loss at 0 goes below zero, which drawFrame treats
     * as game over.
     */
    int lives = 3;
    int killCount = 0;
    /**
     * Ship energy; the HUD draws it as a bar energy * 4 pixels wide inside a 20-pixel outline, so
     * 5 fills it. The end-of-level comment is chosen from this value.
     */
    int energy = 0;
    int targetIndex = -1;
    int orbiterCount = 0;
    int orbitAngle = 0;
    int[] orbiterX = new int[4];
    int[] orbiterY = new int[4];
    int[] orbiterPosX = new int[4];
    int[] orbiterPosY = new int[4];
    /**
     * When 1, each shot also launches two type 2 bullets, which addBullet and drawBubbles send
     * sideways.
     */
    int spreadShot = 0;
    int bonusTimer = 0;
    int speedFactor = 1;
    int deathTimer = 0;
    /**
     * Non-zero while the level intro runs: player input is zeroed, layers scroll faster, entity
     * updates are skipped and the ship floats 1 pixel higher per unit.
     */
    int introFlight = 0;
    /**
     * Steps 1 to 5 of the flash drawn over the ship by drawHud; it advances by one per HUD draw
     * and returns to 0 after step 5.
     */
    int hitFlash = 0;
    int introStep = 0;
    int warpSkipped = 0;
    /**
     * Chosen start level; when above 0, reset starts play there and the first intro runs 20
     * backdrop passes per drawn frame instead of one.
     */
    int cheatLevel = 0;
    long warpMessageUntil = 0L;
    int bonusLevel = 0;
    int bonusWait = 0;
    /**
     * Index into shakeOffsets for the screen-shake jitter, counted down by one at the end of every
     * drawFrame, so it must stay between 0 and 10.
     */
    int shake = 0;
    /**
     * Projection depth for the large ship model; bigger values draw it smaller, and the menu
     * pushes it out by 1000 a frame until it passes 20000 and stops being drawn.
     */
    int shipDistance = 1600;
    /**
     * Launch progress of the player ship: it rises by 100 per drawn frame from 2000 and stops at
     * 9400, so a launch takes 74 frames, and only at 9400 is the ship drawn as a sprite and
     * allowed to use the laser and orbiters.
     */
    int launchProgress = 2000;
    /**
     * 1 while play is paused; paint then draws the pause box instead of drawFrame, and frameTick
     * stops advancing frame.
     */
    int paused = 0;
    int pauseSelection = 0;
    /**
     * Index into tileTypes of the background row whose top is at scrollY[0]; the row above it on
     * screen is scrollRow + 1.
     */
    int scrollRow = 0;
    /**
     * Row and offset restored into scrollRow and scrollY[0] after a lost life.
     */
    int checkpointRow = 0;
    int checkpointOffset = 0;
    /**
     * Shield frames left; while positive the ship uses the flashing shield sprites and the HUD
     * draws a red bar shieldTime / 10 wide.
     */
    int shieldTime = 0;
    int comboTimer = 0;
    /**
     * Left edge of the sliding face panel drawn by drawComment, moving between about -60 (hidden)
     * and 0 (fully in).
     */
    int commentX = -60;
    int commentTimer = 0;
    int commentIndex = 0;
    int orbiterFrame = 0;
    /**
     * Set while the laser key is held and nitro remains; each active frame spends one unit of
     * nitro and any key release turns it off.
     */
    int laserActive = 0;
    /**
     * Laser fuel; the HUD bar is nitro / 10 pixels wide, so 200 fills its 20-pixel outline.
     */
    int nitro = 0;
    int spawnRate = 8;
    /**
     * Quit confirmation on the main menu: 0 shows the normal menu, otherwise
     * RDText.yesNo[quitPrompt - 1] is highlighted. Confirming with 1 stops FenbeVan_2.running and
     * confirming with 2 closes the prompt.
     */
    int quitPrompt = 0;
    /**
     * Scroll position, visibility and end-wait time of the story text that drawHud shows before
     * play.
     */
    int storyY;
    int storyVisible;
    long storyWait;
    int optionsSelection = 0;
    int menuSelection = 0;
    int hudCounter = 50;
    /**
     * Rotated depth of each ship part, filled by drawShapes and used to sort parts back to front.
     */
    int[] partDepths = new int[16];
    long lastFrameTime = 0L;
    int weaponLevel = 0;
    /**
     * Frames between player shots; fireCooldown is loaded from it after each shot, and
     * clearEntities sets it to 10.
     */
    int fireDelay = 0;
    int titleKeyCount = 0;
    /**
     * X,Y pairs for the three nodes of a type 6 row at indices 0, 2 and 4, with nodeHits using the
     * same even indices; projectFaces fills both as it draws each node and the zigzags read them.
     */
    int[] nodePositions = new int[16];
    int[] nodeHits = new int[16];
    int nodeIndex = 0;
    int spareValue;
    int[] trailX = new int[64];
    int[] trailY = new int[64];
    int pathLength = 0;
    int pathIndex = 0;
    /**
     * When non-zero, the time at which the game-over text ends; drawHud then sends the player to
     * name entry or back to the title.
     */
    long gameOverUntil = 0L;
    /**
     * Vertical offsets of the scroll layers: layer 0 positions the tile rows and layers 1 to 3
     * place decorative images. The starting values match layerStarts in drawBackdrop.
     */
    int[] scrollY = new int[6];
    /**
     * Set to minus a quarter of shipX each play frame; shipX 80 gives -20.
     */
    int scrollX = 0;
    int[] scoreDigits = new int[16];
    HS highScores = new HS();
    Data data = new Data();
    /**
     * Sound slots; loadSounds fills indices 0 to 3 and playSound indexes them directly.
     */
    Sound[] sounds;
    Random random = new Random();
    Image[] objectImages = new Image[8];
    Image companyLogo;
    Image titleBanner;
    Image titleLogo = null;
    Image[] backgrounds = new Image[10];
    Image[] pickupImages = new Image[4];
    Image[] shipImages = new Image[8];
    Image exhaustImage;
    Image thrustImage;
    Image livesIcon;
    Image[] flashImages = new Image[2];
    Image panelImage;
    Image cursorImage;
    Image[] orbiterImages = new Image[2];
    Image[] faceImages = new Image[9];
    Image hudImage;
    Image arrowImage;
    Image keyImage;
    Image boxImage;
    Image[] nodeImages = new Image[3];
    Image[] explosionImages = new Image[4];
    Image[] debrisImages = new Image[4];
    /**
     * Current screen, one of the state constants above; static, and changed by drawFrame, drawHud,
     * keyPressed and advanceSequence.
     */
    public static int state = 0;
    /**
     * Loading progress: steps 0 and 1 only draw, steps 2 to 9 each load a batch of images, and at
     * 10 the models are built. The bar grows 10 pixels per step.
     */
    int loadStep = 0;
    int menuOffset = 0;
    int menuTarget = 0;
    int[] particleLife = new int[64];
    int[] particleX = new int[64];
    int[] particleY = new int[64];
    int[] particleAngle = new int[64];
    int[] particleSpeed = new int[64];
    int[] particleFade = new int[64];
    long levelStart = 0L;
    long levelMessageUntil = 0L;
    long levelCompleteUntil = 0L;
    long messageUntil = 0L;
    int messageIndex = 0;
    boolean messageBlink = false;
    int difficulty = 10;
    /**
     * 1 while fire is pressed (or pulsed by the demo); play clears it after each shot, so holding
     * the key does not auto-fire.
     */
    public static int fireHeld = 0;
    /**
     * Frames until the next shot is allowed; counts down once per play frame.
     */
    public static int fireCooldown = 0;
    /**
     * Keeps the title screen from counting one held key more than once; cleared when keyCode
     * returns to 0 or the fire key is released.
     */
    int fireLatch = 0;
    int scoreBonus = 0;
    int hitCount = 0;
    int killStreak = 0;
    /**
     * Current level 1 to 9; loop counts passes through all nine, and the shown level number is
     * level + loop * 9.
     */
    int level = 1;
    int loop = 0;
    int[] starX = new int[16];
    int[] starY = new int[16];
    int[] starSpeed = new int[16];
    int[] starColour = new int[16];
    int textOffset;
    int shipX;
    int shipY;
    int hurtTimer = 0;
    int fuel = 100;
    int boost = 0;
    int rotX;
    int rotY;
    int rotZ;
    int[] pressed = new int[4];
    /**
     * Player bullet slots; bulletLife 0 marks a free slot, and a live bullet's life counts up each
     * drawn frame.
     */
    int[] bulletX = new int[16];
    int[] bulletY = new int[16];
    int[] bulletLife = new int[16];
    int[] bulletType = new int[16];
    int[] lookup = new int[64];
    /**
     * Triangle lists for the ship model's eleven parts used by drawShapes, with a palette for each
     * in shipPartColours.
     */
    short[][] shipParts = new short[16][];
    int[][] shipPartColours = new int[16][];
    short[] craftShape;
    short[] largeDroneShape;
    short[] largeDroneCopy;
    short[] droneShape;
    short[] rockShape;
    short[] nodeShape;
    /**
     * Held-direction bits set by keyPressed and cleared by keyReleased: 1 left, 2 right, 4 up, 8
     * down. The attract demo overwrites the whole value with random picks.
     */
    public static int keyState = 0;
    int keyRepeat = 0;
    int justStarted = 0;
    /**
     * Last key code pressed; keyReleased clears it only outside play, so in play it keeps the last
     * key until another press.
     */
    int keyCode = 0;
    int releasedKey = 0;
    /**
     * Blocks repeated pause toggling until any key is released.
     */
    int pauseLatch = 0;
    /**
     * Set when a menu action fires and cleared once keyCode is 0, so a held key acts only once per
     * press.
     */
    int menuLatch = 0;
    int keySelection = 0;
    int entryCursor = 0;
    int entryChar = 0;
    long frameStart;
    long frameEnd;
    /**
     * Logical screen size used for layout, fixed at 176 by 208 whatever getWidth and getHeight
     * return.
     */
    int screenWidth;
    int screenHeight;
    int tick = 0;
    int subTick = 0;
    int shipYaw = 0;
    int shipPitch = 180;
    int viewAngle = 90;
    /**
     * -16777216 is 0xFF000000, the opaque alpha byte that the DirectGraphics fills in this class
     * add to an RGB value by subtracting the same number.
     */
    int alphaMask = -16777216;
    int centreX;
    int centreY;
    /**
     * Frame counter, advanced by frameTick only while not paused; blinking, firing pulses and
     * sprite choices read its low bits.
     */
    public static int frame = 0;
    int frameSkip = 0;
    int titleY;
    int backgroundY = 0;
    int menuY = 108;
    public static int score = 0;
    public static int bonusScore = 0;
    public static int bonusStep = 0;
    int lastState = -1;
    long pauseTime = 0L;
    long resumeTime = 0L;
    long playTime = 0L;
    // Fixed-point sine and cosine tables (x256), one entry per degree
    short[] sinTable = new short[360];
    short[] cosTable = new short[360];
    /**
     * Set only after showNotify finishes setup without an exception; paint and drawFrame draw
     * nothing until then.
     */
    private boolean initialised = false;
    Image[] g1Images = new Image[4];
    Image[] g2Images = new Image[7];
    Image[] mineImages = new Image[4];
    Image[] g5Images = new Image[4];
    Image[] bigImages = new Image[4];
    Image[] clawImages = new Image[4];
    Image[] bossImages = new Image[6];
    Image[] alienShotImages = new Image[4];
    Image[] bulletImages = new Image[4];
    Image[] g4Images = new Image[2];
    Image[] g3Images = new Image[6];
    Image[] mothershipImages = new Image[2];
    /**
     * 1 when sounds play; the options screen toggles it with 1 - soundOn, and playSound returns at
     * once when it is 0.
     */
    int soundOn = 1;
    /**
     * Face image for each end-of-level comment, indexed by commentIndex; the 28 entries cover
     * indices 1 to 27 that drawHud can produce.
     */
    int[] commentFaces = {0, 5, 2, 4, 2, 4, 0, 4, 0, 3, 3, 5, 8, 0, 3, 1, 7, 6, 2, 5, 2, 0, 3, 4, 2, 5, 6, 0};
    /**
     * Labels for the rebindable keys, parallel to keyCodes; 48 to 57 are the character codes of
     * '0' to '9', 35 is '#' and 42 is '*'.
     */
    String[] keyNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "*", "c"};
    int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -8};
    // Indices into keyCodes for left, right, up, down and fire
    int[] keyBindings = {4, 6, 2, 8, 5};
    /**
     * 1 for each binding row found sharing a key with another row; those rows flash until
     * clashTimer runs out.
     */
    int[] keyClash = {0, 0, 0, 0, 0};
    int clashTimer = 0;
    /**
     * Horizontal jitter added to drawing positions during screen shake; index 0 is no jitter and
     * larger indices swing wider.
     */
    int[] shakeOffsets = {0, -1, 1, -1, 1, -2, 2, -2, 2, -3, 3};
    int shakeTimer = 0;
    // The segmented boss: its movement phase, frame in the 500-frame cycle, exit pattern, shared
    // health count and the next piece to remove
    int bossState = 0;
    int bossTimer = 0;
    int bossPattern = 0;
    int bossHealth = 0;
    int bossSegment = 0;

    /**
     * Runs setup once, on the first show. If any step throws, it returns before setting
     * initialised or running, so the next showNotify tries again.
     */
    protected final void showNotify() {
        if (!initialised) {
            try {
                state = 0;
                centreX = getWidth() / 2;
                centreY = getHeight() / 2;
                // reset reads screenHeight for the story position, so the fixed size is set before
                // reset runs.
                screenWidth = 176;
                screenHeight = 208;
                reset();
                // The trig tables are filled here, before anything projects a model or moves a
                // particle.
                highScores.initTrig(this);
                textOffset = getHeight();
                data.setup(this);
                loadSounds();
                state = 0;
                initialised = true;
            } catch (Exception e) {
                // Leaves running unset, so nothing is drawn until a later show succeeds.
                return;
            }
        }
        FenbeVan_2.running = true;
    }

    /**
     * Losing the display during play pauses the game; other screens carry on when shown again.
     */
    protected final void hideNotify() {
        if (state == 3) {
            paused = 1;
        }
    }

    /**
     * Stops the run flag and drops references to the loaded images so their memory can be
     * reclaimed; System.gc only requests a collection. They are loaded again by the loading
     * screen's steps.
     */
    public final void releaseImages() {
        FenbeVan_2.running = false;
        clearImages(objectImages);
        clearImages(shipImages);
        clearImages(g1Images);
        clearImages(g2Images);
        clearImages(mineImages);
        clearImages(g5Images);
        clearImages(bigImages);
        clearImages(clawImages);
        clearImages(bossImages);
        clearImages(alienShotImages);
        clearImages(g4Images);
        clearImages(bulletImages);
        clearImages(g3Images);
        clearImages(mothershipImages);
        clearImages(backgrounds);
        clearImages(debrisImages);
        clearImages(faceImages);
        clearImages(orbiterImages);
        clearImages(nodeImages);
        clearImages(explosionImages);
        clearImages(flashImages);
        titleBanner = null;
        titleLogo = null;
        livesIcon = null;
        companyLogo = null;
        exhaustImage = null;
        thrustImage = null;
        panelImage = null;
        cursorImage = null;
        hudImage = null;
        arrowImage = null;
        keyImage = null;
        boxImage = null;
        System.gc();
    }

    /**
     * Nulls every element but keeps the array, so later loads can refill the same slots.
     */
    public final void clearImages(Image[] imageArr) {
        for (int i = 0; i < imageArr.length; i++) {
            imageArr[i] = null;
        }
    }

    /**
     * Sets up a new game: scores, timers and scroll positions go back to their starting values,
     * the level comes from cheatLevel when set, and clearEntities then clears the per-life state.
     */
    public final void reset() {
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 >= flashColours.length) {
                break;
            }
            // Fills the flash palette with 0x80FF80 so any flashing model draws in that single
            // colour.
            flashColours[i2] = 8454016;
            i = i2 + 1;
        }
        storyY = screenHeight;
        storyVisible = 1;
        storyWait = 0L;
        score = 0;
        comboTimer = 0;
        paused = 0;
        loop = 0;
        bonusScore = 0;
        bonusStep = 0;
        orbiterCount = 0;
        nitro = 0;
        if (cheatLevel > 0) {
            level = cheatLevel;
        } else {
            level = 1;
        }
        titleY = 200;
        menuY = 108;
        scrollRow = 0;
        // Shows the level number for two seconds; drawHud suppresses it while the story text is up
        // and sets a fresh two seconds when the story ends.
        levelMessageUntil = System.currentTimeMillis() + 2000;
        introFlight = 1;
        introStep = 0;
        warpSkipped = 0;
        difficulty = 5;
        levelCompleteUntil = 0L;
        waveIndex = 0;
        // Set before clearEntities, which reads lives.
        lives = 2;
        clearEntities();
        shake = 0;
        // Layer offsets 0, 20, 100 and 180 match layerStarts in drawBackdrop, where layers that
        // wrap restart relative to the same values.
        scrollY[0] = 0;
        scrollY[1] = 20;
        scrollY[2] = 100;
        scrollY[3] = 180;
        shipDistance = 1800;
        launchProgress = 2000;
        startSequence = 0;
        shipYaw = 0;
        shipPitch = 180;
    }

    /**
     * Restores the per-life state used after a lost life, by reset and by the demo: full energy
     * and fuel, ship at 80,166, no weapons or orbiters, a 10-frame fire delay, every object slot
     * free, every bullet slot free and all node hit counts at 0.
     */
    private void clearEntities() {
        energy = 5;
        fuel = 100;
        boost = 0;
        shipX = 80;
        if (lives == 2) {
            shipY = 166;
        } else {
            shipY = 166;
        }
        deathTimer = 0;
        hurtTimer = 0;
        orbiterCount = 0;
        spreadShot = 0;
        weaponLevel = 0;
        fireDelay = 10;
        nitro = 0;
        // Only type, screen position and counter are cleared; other per-slot arrays keep old
        // values until a spawn overwrites them.
        for (int i = 0; i < maxObjects; i++) {
            entityType[i] = 0;
            screenX[i] = 0;
            screenY[i] = 0;
            counter[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            bulletLife[i] = 0;
            nodeHits[i] = 0;
        }
    }

    /**
     * Drives one frame: repaint only queues a paint, so the drawing itself happens later in paint.
     * frame advances only while unpaused, and every state but loading sleeps 40 ms, which caps
     * play at about 25 frames per second; loading runs its steps back to back.
     */
    public final void frameTick() {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        if (paused == 0) {
            // frame stops while paused, which freezes every effect timed from it.
            frame++;
        }
        frameEnd = System.currentTimeMillis();
        if (state != 0) {
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }
        // Pauses play when the canvas is no longer shown, in case hideNotify was not delivered.
        if (!isShown() && state == 3) {
            paused = 1;
        }
    }

    /**
     * Draws the current screen, or while paused a two-option box whose highlight follows the up
     * and down bits of keyState; keyPressed applies the chosen option.
     */
    public final void paint(Graphics graphics) {
        if (initialised) {
            if (paused == 0) {
                drawFrame(graphics);
            } else {
                // Font.getFont(64, 1, 8) asks for the proportional face, bold style and small size
                // from the MIDP Font constants.
                graphics.setFont(Font.getFont(64, 1, 8));
                graphics.setColor(8421504);
                graphics.fillRect(40, 66, 95, 84);
                graphics.setColor(8388608);
                graphics.fillRect(42, 68, 91, 80);
                drawShadowText(graphics, RDText.gamePaused, 72, 16777215);
                for (int i = 0; i < 2; i++) {
                    if (pauseSelection == i) {
                        drawShadowText(graphics, RDText.pauseMenu[i], 100 + (i * 22), 16777088);
                    } else {
                        drawShadowText(graphics, RDText.pauseMenu[i], 100 + (i * 22), 8421376);
                    }
                }
                drawText(graphics, RDText.select, 4, 194, 16776960);
                // Up selects the first option (resume) and down the second (quit to title).
                if (keyState == 4) {
                    pauseSelection = 0;
                } else if (keyState == 8) {
                    pauseSelection = 1;
                }
            }
        }
    }

    /**
     * Draws and updates one frame of the current screen; each state case both renders and moves
     * its own animation, so it must run exactly once per frame.
     */
    private void drawFrame(Graphics graphics) {
        if (!initialised) {
            return;
        }
        // DirectGraphics is used for the translucent ARGB boxes drawn by fillBox.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The attract sequence runs first so a state change it makes is drawn in the same frame.
        if (demoStep > 0) {
            advanceSequence(graphics);
        }
        switch (state) {
            // Loading screen: each frame draws the progress bar and performs one load step, then
            // advances to the title and starts the attract timer.
            case 0:
                if (backgrounds[0] != null) {
                    graphics.drawImage(backgrounds[0], 0, 0, 0);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                graphics.setFont(Font.getFont(64, 1, 16));
                if (titleLogo != null) {
                    graphics.drawImage(titleLogo, 56, 34, 0);
                } else {
                    drawShadowText(graphics, "RED DWARF", 70, 16711680);
                }
                graphics.setColor(16711680);
                graphics.drawRect(32, 110, 112, 12);
                graphics.drawRect(31, 109, 114, 14);
                graphics.setColor(16777215);
                graphics.drawRect(33, 111, 110, 10);
                // The bar is loadStep * 10 pixels wide inside a 110-pixel outline, so the final
                // step shows 100 pixels.
                graphics.fillRect(33, 111, loadStep * 10, 10);
                graphics.setFont(Font.getFont(64, 0, 8));
                drawShadowText(graphics, "www.studio.example", 14, 16776960);
                graphics.setFont(Font.getFont(64, 1, 8));
                drawShadowText(graphics, "\u00ae & \u00a9 Acme Co 2003", 140, 16776960);
                drawShadowText(graphics, "All rights reserved", 156, 16776960);
                graphics.setFont(Font.getFont(64, 0, 8));
                drawText(graphics, version, 2, 190, 16776960);
                // Steps 0 and 1 only draw, so the screen appears before any slow loading starts.
                if (loadStep < 2) {
                    loadStep++;
                    break;
                }
                try {
                    // One image batch per frame keeps each step short enough for the bar to move
                    // between loads.
                    if (loadStep >= 2 && loadStep < 10) {
                        highScores.loadImages(this, loadStep);
                        loadStep++;
                        break;
                    }
                    // The same drone data is built at scale 2 for both large drone arrays and at
                    // scale 1 for droneShape; the node model is stretched four times along z.
                    craftShape = buildShape(Data.craftVertices, Data.craftFaces, 1, 1, 1);
                    largeDroneShape = buildShape(Data.droneVertices, Data.droneFaces, 2, 2, 2);
                    largeDroneCopy = buildShape(Data.droneVertices, Data.droneFaces, 2, 2, 2);
                    droneShape = buildShape(Data.droneVertices, Data.droneFaces, 1, 1, 1);
                    rockShape = buildShape(Data.rockVertices, Data.rockFaces, 1, 1, 1);
                    nodeShape = buildShape(Data.nodeVertices, Data.nodeFaces, 2, 2, 4);
                    shipParts[0] = buildShape(Data.shipPart0Vertices, Data.shipPart0Faces, 1, 1, 1);
                    shipParts[1] = buildShape(Data.shipPart1Vertices, Data.shipPart1Faces, 1, 1, 1);
                    shipParts[2] = buildShape(Data.shipPart2Vertices, Data.shipPart2Faces, 1, 1, 1);
                    shipParts[3] = buildShape(Data.shipPart3Vertices, Data.shipPart3Faces, 1, 1, 1);
                    shipParts[4] = buildShape(Data.shipPart4Vertices, Data.shipPart4Faces, 1, 1, 1);
                    shipParts[5] = buildShape(Data.shipPart5Vertices, Data.shipPart5Faces, 1, 1, 1);
                    shipParts[6] = buildShape(Data.shipPart6Vertices, Data.shipPart6Faces, 1, 1, 1);
                    shipParts[7] = buildShape(Data.shipPart7Vertices, Data.shipPart7Faces, 1, 1, 1);
                    shipParts[8] = buildShape(Data.shipPart8Vertices, Data.shipPart8Faces, 1, 1, 1);
                    shipParts[9] = buildShape(Data.shipPart9Vertices, Data.shipPart9Faces, 1, 1, 1);
                    shipParts[10] = buildShape(Data.shipPart10Vertices, Data.shipPart10Faces, 1, 1, 1);
                    shipPartColours[0] = Data.sphereColours;
                    shipPartColours[1] = Data.sphereColours;
                    shipPartColours[2] = Data.sphereColours;
                    shipPartColours[3] = Data.hullColours;
                    shipPartColours[4] = Data.hullColours;
                    shipPartColours[5] = Data.hullColours;
                    shipPartColours[6] = Data.hullColours;
                    shipPartColours[7] = Data.finColours;
                    shipPartColours[8] = Data.finColours;
                    shipPartColours[9] = Data.finColours;
                    shipPartColours[10] = Data.finColours;
                    // Starts the title with the attract sequence due 10 seconds later.
                    state = 1;
                    demoTimer = System.currentTimeMillis() + 10000;
                    demoStep = 1;
                    highScores.syncScores(this, 0);
                    break;
                } catch (Exception e) {
                    break;
                }
            // Title screen: the background and banner scroll in, the spinning ship model sits
            // under the banner, and a non-zero startSequence plays the launch instead.
            case 1:
                introFlight = 0;
                if ((frame & 0x3f) == 0) {
                }
                // Two copies 208 pixels apart make the 2-pixel-per-frame scroll wrap without a
                // gap.
                graphics.drawImage(backgrounds[0], 0, backgroundY, 0);
                graphics.drawImage(backgrounds[0], 0, backgroundY - screenHeight, 0);
                data.drawScenery(this, graphics, false);
                graphics.drawImage(titleBanner, 20, titleY + 70, 0);
                backgroundY += 2;
                if (backgroundY >= screenHeight) {
                    backgroundY = 0;
                }
                // Launch: the banner slides down, any spin finishes at 20 degrees a frame, and the
                // ship drops 4 pixels a frame.
                if (startSequence >= 1) {
                    titleY += 8;
                    if (shipYaw != 0) {
                        shipYaw += 20;
                        if (shipYaw >= 360) {
                            shipYaw = 0;
                        }
                    }
                    startSequence += 4;
                    // The ship starts at 74 and reaches the 170 stop after 26 frames (70 + 104);
                    // the game then begins once the spin is back to 0.
                    int shipTop = 70 + startSequence;
                    if (shipTop > 170) {
                        shipTop = 170;
                        if (shipYaw == 0) {
                            startSequence = 500;
                        }
                    }
                    drawShapes(graphics, 88, shipTop, shipDistance);
                    // Hands over to play with a fresh game at launch progress 2000, the ship at
                    // the bottom of the screen.
                    if (startSequence == 500) {
                        textOffset = getHeight();
                        graphics.setFont(Font.getFont(64, 1, 8));
                        reset();
                        launchProgress = 2000;
                        state = 3;
                        justStarted = 1;
                        shipY = 170;
                    }
                    break;
                }
                // The banner slides up 4 pixels a frame and stops at 0.
                if (titleY > 0) {
                    titleY -= 4;
                    if (titleY < 0) {
                        titleY = 0;
                    }
                }
                graphics.drawImage(companyLogo, 38, titleY - 80, 0);
                drawShadowText(graphics, RDText.presents, titleY - 40, 16776960);
                graphics.setColor(65280);
                drawShapes(graphics, 88, 70 + titleY, shipDistance);
                shipYaw += 5;
                if (shipYaw >= 360) {
                    shipYaw -= 360;
                }
                // Counts separate key presses on the title, wrapping at 60; fireLatch keeps a held
                // key from counting more than once.
                if (keyCode != 0 && fireLatch == 0) {
                    titleKeyCount++;
                    if (titleKeyCount >= 60) {
                        titleKeyCount = 0;
                    }
                    fireLatch = 1;
                }
                if (keyCode == 0) {
                    fireLatch = 0;
                }
                checkSkipKey();
                break;
            // Instructions (state 2, reached from the attract sequence) and help (state 9, reached
            // from the menu) share this layout. Help returns to the menu on -7; instructions go to
            // the menu through checkSkipKey.
            case 2:
            case 9:
                drawScrollingBackground(graphics);
                textOffset = 0;
                drawShadowText(graphics, "RED DWARF ".concat(String.valueOf(String.valueOf(version))), 6 + textOffset, 16776960);
                graphics.drawLine(34, 20 + textOffset, 140, 20 + textOffset);
                drawShadowText(graphics, "support@studio.example", 24 + textOffset, 16776960);
                for (int row = 0; row < RDText.controlLabels.length; row++) {
                    drawText(graphics, RDText.controlLabels[row], 4, 50 + textOffset + (row * 20), 16777215);
                }
                for (int row = 0; row < RDText.keyHelp.length; row++) {
                    drawText(graphics, RDText.keyHelp[row], 90, 50 + textOffset + (row * 20), 65535);
                }
                if (state == 2) {
                    checkSkipKey();
                } else {
                    drawText(graphics, RDText.back, 144, 194, 16776960);
                    if (keyCode == -7) {
                        menuLatch = 1;
                        state = 6;
                    }
                }
                if (keyCode == 0) {
                    justStarted = 0;
                }
                break;
            // Play: scrolls and draws the backdrop, updates the objects, then moves, draws and
            // fires the player ship, or runs the death countdown.
            case 3: {
                graphics.setFont(Font.getFont(64, 1, 8));
                scrollX = -(shipX / 4);
                // Warping to a chosen level fast-forwards the intro scroll
                int passes = 1;
                // While warping to a chosen level, the intro's backdrop passes run 20 times a
                // frame to skip ahead.
                if (introFlight > 0 && warpSkipped == 0 && cheatLevel > 0) {
                    passes = 20;
                }
                // Each pass scrolls the layers, but only pass 0 draws the backdrop; objects update
                // on every pass once the intro is over.
                for (int pass = 0; pass < passes; pass++) {
                    drawBackdrop(graphics, pass);
                    if (introFlight == 0) {
                        highScores.updateEntities(this, graphics);
                    }
                }
                drawComment(graphics);
                // deathTimer 0 means the ship is alive and under control.
                if (deathTimer == 0) {
                    if (introFlight > 0) {
                        // Clearing keyState during the intro means held keys do nothing until the
                        // intro ends.
                        keyState = 0;
                    }
                    // Left wins when both left and right are held. The ship moves 5 pixels a step,
                    // between 10 and 140 across and between 30 and 165 down.
                    if ((keyState & 1) == 1) {
                        if (shipBank > 0) {
                            shipBank--;
                        }
                        if (shipX > 10) {
                            shipX -= 5;
                        }
                    } else if ((keyState & 2) == 2) {
                        if (shipBank < 4) {
                            shipBank++;
                        }
                        if (shipX < 140) {
                            shipX += 5;
                        }
                    } else if (shipBank < 2) {
                        shipBank++;
                    } else if (shipBank > 2) {
                        shipBank--;
                    }
                    if ((keyState & 4) == 4) {
                        if (shipY > 30) {
                            shipY -= 5;
                        }
                    } else if ((keyState & 8) == 8 && shipY < 165) {
                        shipY += 5;
                    }
                    // During the intro, four exhaust streaks trail below the ship; their length
                    // grows with launchProgress / 500 until the launch completes, then only with
                    // introFlight.
                    if (introFlight > 0) {
                        int trail;
                        if (launchProgress < 9400) {
                            trail = launchProgress / 500;
                        } else {
                            trail = 0;
                        }
                        graphics.setColor(65280);
                        graphics.drawLine(shipX + 2, shipY + 20, shipX + 2, shipY + introFlight + 20 + trail);
                        graphics.drawLine(shipX + 16, shipY + 20, shipX + 16, shipY + introFlight + 28 + trail);
                        graphics.setColor(32768);
                        graphics.drawLine(shipX + 6, shipY + 14, shipX + 6, shipY + introFlight + 24 + trail);
                        graphics.drawLine(shipX + 12, shipY + 6, shipX + 12, shipY + introFlight + 16 + trail);
                    }
                    // Damage shows the hurt sprite for hurtTimer frames in place of every other
                    // ship image.
                    if (hurtTimer > 0) {
                        graphics.drawImage(shipImages[1], shipX + shakeOffsets[shake], shipY + 4, 0);
                        hurtTimer--;
                    } else if (launchProgress == 9400) {
                        if (hitFlash == 0) {
                            if (shieldTime > 0) {
                                graphics.drawImage(shipImages[2 + (frame >> 1 & 1)], shipX + shakeOffsets[shake] - 4, shipY + 4 - 4, 0);
                                shieldTime--;
                            } else {
                                graphics.drawImage(shipImages[shipBankFrames[shipBank]], shipX + shakeOffsets[shake], shipY + 4, 0);
                            }
                            if ((frame & 1) == 1) {
                                graphics.drawImage(exhaustImage, shipX + shakeOffsets[shake] + 7, shipY + 26, 0);
                            } else if ((keyState & 4) == 4) {
                                graphics.drawImage(thrustImage, shipX + shakeOffsets[shake] + 3, shipY + 26, 0);
                            }
                        }
                        // Target marks are cleared for slots 0 to 15 each frame before the laser
                        // marks new ones.
                        for (int slot = 0; slot < 16; slot++) {
                            objTargeted[slot] = 0;
                        }
                        // Targets are the first three occupied slots among 0 to 15 inside a border
                        // of about 30 pixels; each beam ends at the centre from typeWidth and
                        // typeHeight.
                        if (laserActive > 0) {
                            // The laser locks on to at most three visible objects
                            int targets = 0;
                            for (int obj = 0; obj < 16; obj++) {
                                if (entityType[obj] > 0 && screenX[obj] > -30 && screenX[obj] < 200 && screenY[obj] > -30 && screenY[obj] < 230) {
                                    laserX[targets] = screenX[obj] + typeWidth[entityType[obj]] / 2;
                                    laserY[targets] = screenY[obj] + typeHeight[entityType[obj]] / 2;
                                    objTargeted[obj] = 1;
                                    if (++targets == 3) {
                                        break;
                                    }
                                }
                            }
                            // Each beam runs from just above the ship's nose to one target, drawn
                            // through the highScores helper.
                            for (int target = 0; target < targets; target++) {
                                highScores.drawZigzag(this, graphics, shipX + shakeOffsets[shake] + 10, shipY + 4, laserX[target], laserY[target], 0);
                            }
                            nitro--;
                            if (nitro == 0) {
                                laserActive = 0;
                            }
                        }
                        // Orbiters are spaced 360 / orbiterCount degrees apart around their
                        // trailing point, at about 21 pixels radius (the x256 tables divided by
                        // 12). Example: with 4 orbiters and orbitAngle 350, the second sits at
                        // 440, wrapped to 80 degrees.
                        for (int orb = 0; orb < orbiterCount; orb++) {
                            int angle = orbitAngle + orb * (360 / orbiterCount);
                            if (angle >= 360) {
                                angle -= 360;
                            }
                            // orbiterPosX and orbiterPosY hold positions shifted left by 8 bits,
                            // so >> 8 gives pixels.
                            orbiterX[orb] = (orbiterPosX[orb] >> 8) + shakeOffsets[shake] + cosTable[angle] / 12 - 4 + 10;
                            orbiterY[orb] = (orbiterPosY[orb] >> 8) + 4 + sinTable[angle] / 12 - 4 + 10;
                            graphics.drawImage(orbiterImages[orbiterFrame], orbiterX[orb], orbiterY[orb], 0);
                            // orbiterFrame is set by the ship's own shot later in the frame, so
                            // orbiters fire on the frame after the player.
                            if (orbiterFrame == 1) {
                                addBullet((orbiterPosX[orb] >> 8) + shakeOffsets[shake] + cosTable[angle] / 12 - 4 + 12,
                                        (orbiterPosY[orb] >> 8) + 4 + sinTable[angle] / 12 - 4 + 4, 1);
                            }
                        }
                        // Each orbiter closes part of its gap to the ship: a divisor of 8, 6, 4
                        // and 2 for orbiters 0 to 3. Example: a gap of 800 (3 pixels and a bit)
                        // moves orbiter 0 by 100.
                        for (int orb = 0; orb < orbiterCount; orb++) {
                            orbiterPosX[orb] += ((shipX << 8) - orbiterPosX[orb]) / (8 - orb - orb);
                            orbiterPosY[orb] += ((shipY << 8) - orbiterPosY[orb]) / (8 - orb - orb);
                        }
                        // The firing frame lasts one frame; the orbit turns 10 degrees a frame.
                        orbiterFrame = 0;
                        orbitAngle += 10;
                        if (orbitAngle >= 360) {
                            orbitAngle -= 360;
                        }
                    } else {
                        // Before the launch completes, the ship model is drawn 500 deeper and
                        // pulled away by 100 a frame while it pitches toward 270 degrees.
                        drawShapes(graphics, 90, shipY + 6, shipDistance + 500);
                        if (launchProgress < 9400) {
                            shipDistance += 100;
                            shipPitch++;
                            if (shipPitch >= 270) {
                                shipPitch = 270;
                            }
                        }
                    }
                    if (launchProgress < 9400) {
                        launchProgress += 100;
                    }
                    if (introFlight <= 0 && (keyState & 4) == 4) {
                    }
                    // The ship drifts up 1 pixel a frame while below 166 - introFlight, so
                    // launching from 170 it rises to its start line.
                    if (shipY > 166 - introFlight) {
                        shipY--;
                    }
                    // Fires once per press: fireHeld is cleared after the shot, and fireCooldown
                    // blocks another for fireDelay frames.
                    if (fireHeld == 1 && introFlight == 0 && fireCooldown == 0) {
                        addBullet(shipX + 4, shipY - 2, 0);
                        playSound(0);
                        if (spreadShot == 1) {
                            addBullet(shipX + 4, shipY - 2, 2);
                            addBullet(shipX + 4, shipY - 2, 2);
                        }
                        orbiterFrame = 1;
                        fireHeld = 0;
                        fireCooldown = fireDelay;
                    }
                    if (fireCooldown > 0) {
                        fireCooldown--;
                    }
                } else {
                    // Death: particles burst from the ship on the first frame, and 99 frames later
                    // a life is taken.
                    if (deathTimer == 1) {
                        highScores.spawnParticles(this, (shipX + 7) * 1000, (shipY + 12) * 1000, 64, 0);
                    }
                    deathTimer++;
                    if (deathTimer == 100) {
                        fireHeld = 0;
                        lives--;
                        // Out of lives: lives is clamped to 0 and the game-over text runs for 5
                        // seconds before drawHud ends the game.
                        if (lives < 0) {
                            lives = 0;
                            gameOverUntil = System.currentTimeMillis() + 5000;
                        } else {
                            // Otherwise the ship restarts from the last checkpoint with one wave
                            // less, so part of the last wave repeats.
                            clearEntities();
                            if (waveIndex > 0) {
                                waveIndex--;
                            }
                            scrollRow = checkpointRow;
                            scrollY[0] = checkpointOffset;
                        }
                    }
                }
                // Bullets, particles and the HUD are drawn last so they sit above the ship and
                // objects.
                drawBubbles(graphics);
                drawParticles(graphics);
                drawHud(graphics);
                break;
            }
            // High-score screen, drawn by the highScores field; any skip key goes to the menu.
            case 4:
                drawScrollingBackground(graphics);
                highScores.render(this, graphics);
                checkSkipKey();
                break;
            // Credits screen shown by the attract sequence; any skip key goes to the menu.
            case 5:
                drawScrollingBackground(graphics);
                graphics.setFont(Font.getFont(64, 1, 8));
                graphics.drawImage(titleLogo, 56, 4, 0);
                drawShadowText(graphics, "\u00ae & \u00a9 Acme Co 2003", 80, 16776960);
                drawShadowText(graphics, "All rights reserved", 96, 16776960);
                drawShadowText(graphics, RDText.designedAnd, 122, 16776960);
                drawShadowText(graphics, RDText.developedBy, 135, 16776960);
                graphics.drawImage(companyLogo, 38, 144, 0);
                graphics.setFont(Font.getFont(64, 0, 8));
                drawShadowText(graphics, "www.studio.example", 190, 16776960);
                checkSkipKey();
                break;
            // Main menu: the banner moves up and the menu box rises into place; choosing Start
            // sets startSequence, which slides both away before the game starts.
            case 6:
                drawScrollingBackground(graphics);
                graphics.drawImage(titleBanner, 20, titleY + 70, 0);
                if (shipDistance < 20000) {
                    drawShapes(graphics, 88, 70 + titleY, shipDistance);
                }
                shipYaw += 5;
                if (shipYaw >= 360) {
                    shipYaw -= 360;
                }
                // Leaving: menuY grows 5 a frame and the game starts once it reaches 120.
                if (startSequence > 0) {
                    titleY -= 6;
                    menuY += 5;
                    if (menuY >= 120) {
                        startSequence = 500;
                    }
                } else {
                    // Arriving: the banner stops at -65 and the box rises 7 pixels a frame to 0
                    // (16 frames from 108).
                    if (titleY > -65) {
                        titleY -= 5;
                    }
                    if (menuY > 0) {
                        menuY -= 7;
                        if (menuY < 0) {
                            menuY = 0;
                        }
                    }
                }
                if (shipDistance < 20000) {
                    shipDistance += 1000;
                }
                graphics.setFont(Font.getFont(64, 1, 8));
                // The ARGB values carry alpha 0x80, so both boxes are half-transparent over the
                // scrolling background.
                fillBox(directGraphics, 50, 138 + menuY, 75, 64, -2139062144);
                fillBox(directGraphics, 52, 140 + menuY, 71, 60, -2139095040);
                // With quitPrompt set, the box shows the question and its two answers instead of
                // the menu rows.
                if (quitPrompt == 0) {
                    for (int row = 0; row < RDText.mainMenu.length; row++) {
                        if (menuSelection == row) {
                            drawShadowText(graphics, RDText.mainMenu[row], 144 + row * 14 + menuY, 16777215);
                        } else {
                            drawShadowText(graphics, RDText.mainMenu[row], 144 + row * 14 + menuY, 8421504);
                        }
                    }
                } else {
                    drawShadowText(graphics, RDText.quitGame, 144 + menuY, 16777215);
                    for (int row = 0; row < RDText.yesNo.length; row++) {
                        if (quitPrompt - 1 == row) {
                            drawShadowText(graphics, RDText.yesNo[row], 160 + row * 18 + menuY, 16777215);
                        } else {
                            drawShadowText(graphics, RDText.yesNo[row], 160 + row * 18 + menuY, 8421504);
                        }
                    }
                }
                // The select hint appears only once the box has finished rising.
                if (menuY == 0) {
                    drawText(graphics, RDText.select, 4, 194, 16776960);
                }
                // Same hand-over as from the title: fresh game, launch progress 2000, ship at 170,
                // level start sound.
                if (startSequence == 500) {
                    shipDistance = 1600;
                    shipYaw = 0;
                    textOffset = getHeight();
                    graphics.setFont(Font.getFont(64, 1, 8));
                    reset();
                    launchProgress = 2000;
                    state = 3;
                    playSound(3);
                    justStarted = 1;
                    shipY = 170;
                }
                // Menu keys act only once per press and not while the menu is sliding away.
                if (menuLatch == 0 && startSequence == 0) {
                    if ((keyState & 8) == 8) {
                        playSound(1);
                        menuLatch = 1;
                        if (quitPrompt > 0) {
                            quitPrompt = 2;
                        } else {
                            menuSelection++;
                            if (menuSelection >= RDText.mainMenu.length) {
                                menuSelection = 0;
                            }
                        }
                    }
                    if ((keyState & 4) == 4) {
                        playSound(1);
                        menuLatch = 1;
                        if (quitPrompt > 0) {
                            quitPrompt = 1;
                        } else {
                            menuSelection--;
                            if (menuSelection < 0) {
                                menuSelection = RDText.mainMenu.length - 1;
                            }
                        }
                    }
                    // -5 and -6 both confirm; with the prompt open they answer it, otherwise they
                    // act on the highlighted row.
                    if (keyCode == -5 || keyCode == -6) {
                        menuLatch = 1;
                        if (quitPrompt > 0) {
                            if (quitPrompt == 2) {
                                quitPrompt = 0;
                            } else {
                                FenbeVan_2.running = false;
                            }
                        } else {
                            playSound(0);
                            switch (menuSelection) {
                                case 0:
                                    startSequence = 1;
                                    break;
                                case 1:
                                    state = 8;
                                    break;
                                case 2:
                                    state = 9;
                                    break;
                                case 3:
                                    // Quit opens the prompt on its second answer, so confirming
                                    // straight away cancels.
                                    quitPrompt = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Releasing every key re-arms the menu for the next press.
                if (keyCode == 0) {
                    menuLatch = 0;
                }
                break;
            // Key redefinition: up and down (raw codes -1 and -2) choose a row, left and right (-3
            // and -4) step through keyNames for that row, and -7 leaves if no two rows share a
            // key.
            case 7:
                graphics.setFont(Font.getFont(64, 1, 8));
                drawScrollingBackground(graphics);
                // After a clash the warning blinks every 256 ms for clashTimer frames, and the
                // clash marks are cleared when it runs out.
                if (clashTimer > 0) {
                    if ((System.currentTimeMillis() & 255) < 128) {
                        drawShadowText(graphics, RDText.invalidKeys, 20, 16777215);
                    }
                    clashTimer--;
                    if (clashTimer == 0) {
                        for (int k = 0; k < 5; k++) {
                            keyClash[k] = 0;
                        }
                    }
                } else {
                    drawShadowText(graphics, RDText.redefineKeys, 20, 16777215);
                }
                for (int row = 0; row < RDText.directionLabels.length; row++) {
                    // The selected row and any clashing row flash in white for half of each 512 ms
                    // cycle.
                    if (keySelection != row && keyClash[row] != 1 || (System.currentTimeMillis() & 511) >= 256) {
                        fillBox(directGraphics, 18, 46 + (row * 30), 140, 26, -2139095040);
                    } else {
                        fillBox(directGraphics, 18, 46 + (row * 30), 140, 26, -2130706433);
                    }
                    fillBox(directGraphics, 20, 48 + (row * 30), 136, 22, -2139062144);
                    drawText(graphics, RDText.directionLabels[row], 30, 53 + (row * 30), 16777215);
                    drawText(graphics, keyNames[keyBindings[row]], 130, 53 + (row * 30), 16777088);
                }
                drawText(graphics, RDText.back, 144, 194, 16776960);
                if (menuLatch == 0) {
                    if (keyCode == -2) {
                        playSound(0);
                        keySelection++;
                        if (keySelection == 5) {
                            keySelection = 0;
                        }
                        menuLatch = 1;
                    }
                    if (keyCode == -1) {
                        playSound(0);
                        keySelection--;
                        if (keySelection < 0) {
                            keySelection = 4;
                        }
                        menuLatch = 1;
                    }
                    // Bindings wrap across all 13 entries of keyNames in either direction.
                    if (keyCode == -4) {
                        playSound(0);
                        menuLatch = 1;
                        keyBindings[keySelection]++;
                        if (keyBindings[keySelection] >= keyNames.length) {
                            keyBindings[keySelection] = 0;
                        }
                    }
                    if (keyCode == -3) {
                        playSound(0);
                        menuLatch = 1;
                        keyBindings[keySelection]--;
                        if (keyBindings[keySelection] < 0) {
                            keyBindings[keySelection] = keyNames.length - 1;
                        }
                    }
                    // -7 leaves only when every pair of rows has a different binding; clashing
                    // rows are marked for the warning instead.
                    if (keyCode == -7) {
                        // Refuse to leave while two actions share a key
                        int clash = 0;
                        for (int k = 0; k < 5; k++) {
                            keyClash[k] = 0;
                        }
                        for (int first = 0; first < 5; first++) {
                            for (int second = 0; second < 5; second++) {
                                if (first != second && keyBindings[first] == keyBindings[second]) {
                                    clash = 1;
                                    keyClash[first] = 1;
                                    keyClash[second] = 1;
                                }
                            }
                        }
                        // 50 frames of warning, about two seconds at the frame pacing in
                        // frameTick.
                        if (clash == 1) {
                            clashTimer = 50;
                        } else {
                            menuLatch = 1;
                            highScores.syncScores(this, 1);
                            state = 8;
                        }
                    }
                }
                if (keyCode == 0) {
                    menuLatch = 0;
                }
                break;
            // Options: row 0 toggles sound, row 1 opens key redefinition, and -7 returns to the
            // menu.
            case 8:
                drawScrollingBackground(graphics);
                graphics.setFont(Font.getFont(64, 1, 8));
                fillBox(directGraphics, 40, 86, 95, 64, -2139062144);
                fillBox(directGraphics, 42, 88, 91, 60, -2139095040);
                // Row 0 shows the current sound setting appended to its label.
                for (int row = 0; row < RDText.soundOptions.length; row++) {
                    if (optionsSelection == row) {
                        if (row == 0) {
                            drawShadowText(graphics, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(RDText.soundOptions[row]))).append(" ").append(RDText.onOff[soundOn]))), 105 + (row * 18) + menuY, 16777215);
                        } else {
                            drawShadowText(graphics, RDText.soundOptions[row], 105 + (row * 18) + menuY, 16777215);
                        }
                    } else if (row == 0) {
                        drawShadowText(graphics, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(RDText.soundOptions[row]))).append(" ").append(RDText.onOff[soundOn]))), 105 + (row * 18) + menuY, 12632256);
                    } else {
                        drawShadowText(graphics, RDText.soundOptions[row], 105 + (row * 18) + menuY, 12632256);
                    }
                }
                drawText(graphics, RDText.back, 144, 194, 16776960);
                drawText(graphics, RDText.select, 4, 194, 16776960);
                if (menuLatch == 0 && startSequence == 0) {
                    if ((keyState & 8) == 8) {
                        menuLatch = 1;
                        optionsSelection++;
                        if (optionsSelection >= RDText.soundOptions.length) {
                            optionsSelection = 0;
                        }
                    }
                    if ((keyState & 4) == 4) {
                        menuLatch = 1;
                        optionsSelection--;
                        if (optionsSelection < 0) {
                            optionsSelection = RDText.soundOptions.length - 1;
                        }
                    }
                    if (keyCode == -7) {
                        highScores.syncScores(this, 1);
                        state = 6;
                    }
                    // Only -6 selects here; -5 does not act on this screen.
                    if (keyCode == -6) {
                        switch (optionsSelection) {
                            case 0:
                                menuLatch = 1;
                                soundOn = 1 - soundOn;
                                break;
                            case 1:
                                menuLatch = 1;
                                state = 7;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (keyCode == 0) {
                    menuLatch = 0;
                }
                break;
            default:
                break;
        }
        // Shake decays by one step each frame whatever the state.
        if (shake > 0) {
            shake--;
        }
        // The warp notice is drawn over any screen until its time passes.
        if (warpMessageUntil > System.currentTimeMillis()) {
            drawShadowText(graphics, "WARP TO LEVEL ".concat(String.valueOf(String.valueOf(cheatLevel))), 60, 16777215);
        }
    }

    /**
     * Draws the play overlay and runs the story, level-complete and game-over timers; during the
     * demo it only blinks the demo label.
     */
    private void drawHud(Graphics graphics) {
        if (demoStep > 0) {
            if ((frame & 7) < 4) {
                drawText(graphics, RDText.demo, 4, 196, 16776960);
            }
            return;
        }
        // Story text scrolls up 1 pixel a frame until its last line is 20 pixels above the bottom,
        // then waits 5 seconds; fire ends it early. While it shows, nothing else of the HUD is
        // drawn.
        if (storyVisible > 0) {
            int i;
            for (i = 0; i < RDText.storyLines.length; i++) {
                drawText(graphics, RDText.storyLines[i], 8, storyY + 14 * i, 16777215);
            }
            if (storyWait <= 0 && fireHeld != 1) {
                if (storyY + 14 * (i - 1) < screenHeight - 20) {
                    storyWait = System.currentTimeMillis() + 5000;
                } else {
                    storyY--;
                }
            } else if (storyWait < System.currentTimeMillis() || fireHeld == 1) {
                storyVisible = 0;
                levelMessageUntil = System.currentTimeMillis() + 2000;
            }
            return;
        }
        graphics.setColor(16776960);
        graphics.drawString("".concat(String.valueOf(String.valueOf(score))), 8, 3, 0);
        graphics.setColor(65280);
        // Energy is drawn 4 pixels per unit, so 5 units fill the 20-pixel outline.
        graphics.fillRect(8, 20, energy << 2, 5);
        graphics.drawRect(8, 20, 20, 5);
        if (shieldTime > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(8, 30, shieldTime / 10, 5);
            graphics.drawRect(8, 30, 20, 5);
        }
        if (nitro > 0) {
            graphics.setColor(16711935);
            graphics.fillRect(18, 186, nitro / 10, 5);
            graphics.drawRect(18, 186, 20, 5);
            drawText(graphics, "nitro", 15, 194, frame * 1052688);
        }
        graphics.setColor(65535);
        graphics.drawImage(livesIcon, 124, 1, 0);
        graphics.drawString("x".concat(String.valueOf(String.valueOf(lives))), 156, 5, 0);
        // Flash sequence: steps 1, 2 and 5 draw the first flash image, step 3 the second, step 4
        // fills the screen yellow, and after step 5 it resets to 0.
        if (hitFlash > 0) {
            if (hitFlash > 2 && hitFlash != 5) {
                if (hitFlash == 3) {
                    graphics.drawImage(flashImages[1], shipX - 22, shipY - 20, 0);
                } else if (hitFlash == 4) {
                    graphics.setColor(16776960);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else {
                graphics.drawImage(flashImages[0], shipX - 22, shipY - 20, 0);
            }
            hitFlash++;
            if (hitFlash == 6) {
                hitFlash = 0;
            }
        }
        // Levels shown count on across loops: level 3 on the second loop (loop 1) shows 12.
        int displayLevel = level + loop * 9;
        if (levelMessageUntil > System.currentTimeMillis()) {
            drawShadowText(graphics, String.valueOf(String.valueOf(RDText.levelPrefix)).concat(String.valueOf(String.valueOf(displayLevel))), centreY, 16776960);
        } else {
            levelMessageUntil = 0L;
        }
        if (levelCompleteUntil > System.currentTimeMillis()) {
            drawShadowText(graphics, String.valueOf(String.valueOf(RDText.levelPrefix)).concat(String.valueOf(String.valueOf(displayLevel))), centreY - 6, 16776960);
            drawShadowText(graphics, RDText.complete, centreY + 10, 16776960);
        } else if (levelCompleteUntil > 0) {
            levelCompleteUntil = 0L;
            level++;
            if (level == 10) {
                level = 1;
                scrollRow = 0;
                loop++;
            }
            // Comment depends on the energy left at the end of the level
            commentTimer = 1;
            if (energy == 5) {
                commentIndex = 1;
            } else if (energy >= 3) {
                commentIndex = 2;
            } else {
                commentIndex = 3;
            }
            // The comment is picked for the new level: 1, 2 or 3 by energy left (5, 3 or 4, or
            // less), plus 3 per level above 1. Example: entering level 2 with full energy gives 1
            // + 3 = 4.
            commentIndex += 3 * (level - 1);
            introFlight = 1;
            warpSkipped = 0;
            introStep = 0;
            playSound(3);
        }
        // A blinking message shows only in the first half of each 256 ms cycle.
        if (messageUntil > System.currentTimeMillis() && (!messageBlink || (System.currentTimeMillis() & 255) < 128)) {
            drawShadowText(graphics, RDText.bonusMessages[messageIndex], centreY - 30, 16777215);
        }
        // When the game-over time passes, the score either opens name entry on the high-score
        // screen or returns to the title.
        if (gameOverUntil > System.currentTimeMillis()) {
            drawShadowText(graphics, RDText.gameOver, centreY + 10, 16776960);
        } else if (gameOverUntil > 0) {
            gameOverUntil = 0L;
            // The last key of play is still in keyCode, so the next screen waits for a new press.
            menuLatch = 1;
            if (highScores.tryRecordScore()) {
                highScores.editing = 1;
                highScores.deadline = 0L;
                state = 4;
                entryCursor = 0;
                entryChar = 0;
            } else {
                state = 1;
                returnToMenu();
            }
        }
        // Counts down to 0, one per HUD draw.
        if (hudCounter > 0) {
            hudCounter--;
        }
    }

    /**
     * Back to the title after the name entry, with attract mode in 10 seconds, as after a game
     * without a high score. The entry's pending return is cleared.
     */
    public final void returnToMenu() {
        shipPitch = 180;
        shipYaw = 0;
        justStarted = 1;
        reset();
        demoTimer = System.currentTimeMillis() + 10000;
        demoStep = 1;
        highScores.deadline = 0L;
    }

    /**
     * Skip keys (-6, -5 and code 53, the '5' character) stop the attract sequence and jump to the
     * menu with the banner at the top; menuLatch keeps the same press from also acting on the
     * menu.
     */
    private void checkSkipKey() {
        if (menuLatch == 0 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
            menuLatch = 1;
            demoStep = 0;
            state = 6;
            titleY = 0;
        }
        if (keyCode == 0) {
            menuLatch = 0;
        }
    }

    /**
     * Slides a face and its comment lines in from the left, 2 pixels a frame, shows the text once
     * fully in, and from the 80th frame slides it out 4 a frame until it passes -60.
     */
    private void drawComment(Graphics graphics) {
        if (commentTimer > 0) {
            graphics.drawImage(faceImages[commentFaces[commentIndex]], -4 + commentX, 40, 0);
            if (commentX == 0) {
                for (int i = 0; i < RDText.scoreComments[commentIndex].length; i++) {
                    drawText(graphics, RDText.scoreComments[commentIndex][i], 54, 60 + (i * 14), 16776960);
                }
            }
            commentTimer++;
            if (commentTimer < 80) {
                if (commentX < 0) {
                    commentX += 2;
                }
            } else {
                commentX -= 4;
                if (commentX < -60) {
                    commentTimer = 0;
                }
            }
        }
    }

    /**
     * Fills a box as two triangles through DirectGraphics, which honours the alpha byte in argb.
     * The second triangle is placed 2 pixels further right than the first.
     */
    private void fillBox(DirectGraphics directGraphics, int left, int top, int width, int height, int argb) {
        directGraphics.fillTriangle(left, top, left + width, top, left, top + height, argb);
        directGraphics.fillTriangle(left + width + 2, top, left + width + 2, top + height, left + 2, top + height, argb);
    }

    /**
     * Shared moving background for the menu screens: two copies 208 pixels apart scroll down 2 a
     * frame, so the image repeats every 104 frames.
     */
    private void drawScrollingBackground(Graphics graphics) {
        graphics.drawImage(backgrounds[0], 0, backgroundY, 0);
        graphics.drawImage(backgrounds[0], 0, backgroundY - screenHeight, 0);
        backgroundY += 2;
        if (backgroundY >= screenHeight) {
            backgroundY = 0;
        }
    }

    /**
     * Draws the tile rows, nodes and scenery on pass 0, then scrolls all four layers on every
     * pass. When layer 0 wraps, the next tile row becomes current.
     */
    private void drawBackdrop(Graphics graphics, int pass) {
        int hitLimit = 4;
        // Restart offsets for layers 1 to 3, the same values reset uses.
        int[] layerStarts = {0, 20, 100, 180};
        if (pass == 0) {
            graphics.drawImage(backgrounds[tileTypes[scrollRow]], shakeOffsets[shake], scrollY[0], 0);
            graphics.drawImage(backgrounds[tileTypes[scrollRow + 1]], shakeOffsets[shake], scrollY[0] - screenHeight, 0);
            // Type 4 rows are drawn three times, 70 pixels apart, to fill the row with a shorter
            // image.
            if (tileTypes[scrollRow] == 4) {
                graphics.drawImage(backgrounds[tileTypes[scrollRow]], shakeOffsets[shake], scrollY[0] + 70, 0);
                graphics.drawImage(backgrounds[tileTypes[scrollRow]], shakeOffsets[shake], scrollY[0] + 140, 0);
            }
            if (tileTypes[scrollRow + 1] == 4) {
                graphics.drawImage(backgrounds[tileTypes[scrollRow + 1]], shakeOffsets[shake], scrollY[0] - screenHeight, 0);
                graphics.drawImage(backgrounds[tileTypes[scrollRow + 1]], shakeOffsets[shake], scrollY[0] - screenHeight + 70, 0);
                graphics.drawImage(backgrounds[tileTypes[scrollRow + 1]], shakeOffsets[shake], scrollY[0] - screenHeight + 140, 0);
            }
            // Type 6 rows hold three node models; nodeIndex is reset so projectFaces refills
            // positions 0, 2 and 4 in order. Zigzags link each pair of nodes that both have fewer
            // than 4 hits, visible for 1024 ms of every 2048.
            if (tileTypes[scrollRow] == 6) {
                nodeIndex = 0;
                projectFaces(graphics, nodeShape, Data.nodeColours, -50, scrollY[0], 7000, 0, 0, 0);
                projectFaces(graphics, nodeShape, Data.nodeColours, 50, scrollY[0] - 50, 7000, 0, 0, 0);
                projectFaces(graphics, nodeShape, Data.nodeColours, 0, scrollY[0] + 50, 7000, 0, 0, 0);
                if ((System.currentTimeMillis() & 2047) < 1024) {
                    if (nodeHits[0] < hitLimit && nodeHits[2] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[0], nodePositions[1], nodePositions[2], nodePositions[3], 1);
                    }
                    if (nodeHits[4] < hitLimit && nodeHits[2] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[4], nodePositions[5], nodePositions[2], nodePositions[3], 1);
                    }
                    if (nodeHits[0] < hitLimit && nodeHits[4] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[0], nodePositions[1], nodePositions[4], nodePositions[5], 1);
                    }
                }
            }
            // The row above gets the same nodes; the scrollRow > 0 check skips it at the start of
            // the level.
            if (scrollRow > 0 && tileTypes[scrollRow + 1] == 6) {
                nodeIndex = 0;
                projectFaces(graphics, nodeShape, Data.nodeColours, -50, scrollY[0] - screenHeight, 7000, 0, 0, 0);
                projectFaces(graphics, nodeShape, Data.nodeColours, 50, scrollY[0] - screenHeight - 50, 7000, 0, 0, 0);
                projectFaces(graphics, nodeShape, Data.nodeColours, 0, scrollY[0] - screenHeight + 50, 7000, 0, 0, 0);
                if ((System.currentTimeMillis() & 2047) < 1024) {
                    if (nodeHits[0] < hitLimit && nodeHits[2] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[0], nodePositions[1], nodePositions[2], nodePositions[3], 1);
                    }
                    if (nodeHits[4] < hitLimit && nodeHits[2] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[4], nodePositions[5], nodePositions[2], nodePositions[3], 1);
                    }
                    if (nodeHits[0] < hitLimit && nodeHits[4] < hitLimit) {
                        highScores.drawZigzag(this, graphics, nodePositions[0], nodePositions[1], nodePositions[4], nodePositions[5], 1);
                    }
                }
            }
            // backgrounds[2] is drawn where a plain row meets a type 1 or type 6 row above it, and
            // backgrounds[3] where such a row gives way to a plain row, so the change between rows
            // has an edge image.
            if (tileTypes[scrollRow] == 0 && (tileTypes[scrollRow + 1] == 1 || tileTypes[scrollRow + 1] == 6)) {
                graphics.drawImage(backgrounds[2], shakeOffsets[shake], scrollY[0], 0);
            } else if (tileTypes[scrollRow + 1] == 0 && (tileTypes[scrollRow + 2] == 1 || tileTypes[scrollRow + 2] == 6)) {
                graphics.drawImage(backgrounds[2], shakeOffsets[shake], scrollY[0] - screenHeight, 0);
            }
            if (tileTypes[scrollRow] != 1 && tileTypes[scrollRow] != 6 || tileTypes[scrollRow + 1] != 0) {
                if (scrollRow > 0 && (tileTypes[scrollRow - 1] == 1 || tileTypes[scrollRow - 1] == 6) && tileTypes[scrollRow] == 0) {
                    graphics.drawImage(backgrounds[3], shakeOffsets[shake], scrollY[0] - 24 + screenHeight, 0);
                }
            } else {
                graphics.drawImage(backgrounds[3], shakeOffsets[shake], scrollY[0] - 24, 0);
            }
            graphics.setColor(16777215);
            graphics.drawImage(backgrounds[8], shakeOffsets[shake] + 20, scrollY[1], 0);
            graphics.drawImage(backgrounds[9], shakeOffsets[shake] + 120, scrollY[2], 0);
            graphics.drawImage(backgrounds[8], shakeOffsets[shake] + 70, scrollY[3], 0);
            data.drawScenery(this, graphics, false);
        }
        // Layer 0 scrolls 2 pixels a pass and the others 3; during the intro they scroll 8 to 11.
        for (int layer = 0; layer < 4; layer++) {
            int speed = 2;
            if (layer > 0) {
                speed = 3;
            }
            if (introFlight > 0) {
                scrollY[layer] += 8 + layer;
            } else {
                scrollY[layer] += speed;
            }
            if (scrollY[layer] >= screenHeight) {
                if (layer == 0) {
                    scrollRow++;
                    // While the story text is up, the current row does not advance.
                    if (storyVisible > 0) {
                        scrollRow--;
                    }
                    // Near the end of the table, the row jumps back 8, so the last rows repeat and
                    // the lookups of scrollRow + 2 stay inside the array.
                    if (scrollRow >= tileTypes.length - 8) {
                        scrollRow = tileTypes.length - 16;
                    }
                    scrollY[layer] -= screenHeight;
                } else if (tileTypes[scrollRow] == 0 && tileTypes[scrollRow + 1] == 0) {
                    scrollY[layer] = -208 + layerStarts[layer];
                } else {
                    scrollY[layer] = 210;
                }
            }
        }
    }

    /**
     * Attract mode: when demoTimer expires it moves to the next step, switching state. Steps 1 to
     * 5 show title, credits, instructions, high scores (5 seconds each) and a 20-second play demo,
     * then return to step 1.
     */
    private void advanceSequence(Graphics graphics) {
        // Indexed by demoStep; entry 0 is never reached again, because the step wraps to 1.
        int[] demoStates = {1, 1, 5, 2, 4, 3};
        int[] demoDurations = {0, 5000, 5000, 5000, 5000, 20000};
        DirectUtils.getDirectGraphics(graphics);
        if (demoTimer < System.currentTimeMillis()) {
            demoStep++;
            if (demoStep >= demoStates.length) {
                demoStep = 1;
            }
            state = demoStates[demoStep];
            // The play demo starts from a fresh ship already launched, with four orbiters, on a
            // random level from 2 to 4 (the absolute value of nextInt() % 3 is 0 to 2).
            if (state == 3) {
                clearEntities();
                launchProgress = 9400;
                introFlight = 0;
                hitFlash = 0;
                levelMessageUntil = 0L;
                level = 2 + Math.abs(random.nextInt() % 3);
                orbiterCount = 4;
                demoTimer = System.currentTimeMillis() + demoDurations[demoStep];
            } else {
                demoTimer = System.currentTimeMillis() + demoDurations[demoStep];
            }
        }
        if (state == 3) {
            // Random key presses steer the ship during the attract demo
            int[] demoKeys = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 4, 8, 0, 0};
            // keyPressed ignores keys during the demo except for storing keyCode, so any key ends
            // the demo back on the title.
            if (keyCode != 0) {
                state = 1;
                demoStep = 1;
                demoTimer = System.currentTimeMillis() + demoDurations[demoStep];
                menuLatch = 1;
            }
            fireHeld = 0;
            // Fire is pulsed on 2 of every 16 frames so the demo ship shoots.
            if ((frame & 0xf) < 2) {
                fireHeld = 1;
            }
            if (demoKeyTimer < System.currentTimeMillis()) {
                // Every 200 ms a new direction is picked from entries 0 to 13 (the absolute value
                // of nextInt() % 14): none, left, right, up or down.
                keyState = demoKeys[Math.abs(random.nextInt() % 14)];
                demoKeyTimer = System.currentTimeMillis() + 200;
            }
            return;
        }
    }

    /**
     * Draws the eleven ship parts sorted by the depth of each part's first triangle, farthest
     * first. Parts 0 to 2 are drawn as spheres of growing size.
     */
    private void drawShapes(Graphics graphics, int x, int y, int distance) {
        int[] order = new int[16];
        // Depths use the shared shipPitch and shipYaw, the same angles the parts are then drawn
        // with.
        for (int part = 0; part < 11; part++) {
            partDepths[part] = averageDepth(shipParts[part], shipPitch, shipYaw);
        }
        for (int part = 0; part < 11; part++) {
            order[part] = part;
        }
        // Sort parts back to front
        for (int pass = 0; pass < 11; pass++) {
            for (int k = 0; k < 10; k++) {
                if (partDepths[order[k]] < partDepths[order[k + 1]]) {
                    int swap = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = swap;
                }
            }
        }
        for (int n = 0; n < 11; n++) {
            if (order[n] < 3) {
                drawShadedFaces(graphics, shipParts[order[n]], shipPartColours[order[n]], x, y, distance, shipPitch, shipYaw, 1 + order[n]);
            } else {
                drawShadedFaces(graphics, shipParts[order[n]], shipPartColours[order[n]], x, y, distance, shipPitch, shipYaw, 0);
            }
        }
    }

    /**
     * Depth of a part, taken as the mean rotated z of its first triangle (the first nine values).
     * The yaw rotation turns x and z, then the pitch rotation turns y and z; both use tables
     * scaled by 256 and shift back by 8 bits.
     */
    private int averageDepth(short[] faces, int pitch, int yaw) {
        int total = 0;
        for (int v = 0; v < 9; v += 3) {
            rotX = cosTable[yaw] * faces[v] + sinTable[yaw] * faces[v + 2] >> 8;
            rotZ = -sinTable[yaw] * faces[v] + cosTable[yaw] * faces[v + 2] >> 8;
            rotY = faces[v + 1];
            rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
            rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
            total += rotZ;
        }
        return total / 3;
    }

    /**
     * Moves and draws live particles: positions keep 10 fractional bits, so a speed of 4 at an
     * angle with cosine 256 moves 4 * 256 / 1024 = 1 pixel a frame. Colour darkens from white by
     * particleFade per frame of life, and a particle is freed at life 50.
     */
    private void drawParticles(Graphics graphics) {
        for (int i = 0; i < 64; i++) {
            if (particleLife[i] != 0) {
                particleX[i] += cosTable[particleAngle[i]] * particleSpeed[i];
                particleY[i] += sinTable[particleAngle[i]] * particleSpeed[i];
                int screenX = particleX[i] >> 10;
                int screenY = particleY[i] >> 10;
                graphics.setColor(16777215 - particleLife[i] * particleFade[i]);
                graphics.fillRect(screenX, screenY, 2, 2);
                particleLife[i]++;
                if (particleLife[i] == 50) {
                    particleLife[i] = 0;
                }
            }
        }
    }

    /**
     * Puts a bullet in the first free slot, 4 pixels below y (12 for a spread bullet); when all 16
     * are in use the shot is dropped.
     */
    private void addBullet(int x, int y, int type) {
        for (int i = 0; i < 16; i++) {
            if (bulletLife[i] == 0) {
                bulletLife[i] = 1;
                bulletX[i] = x;
                bulletY[i] = y + 4;
                if (type == 2) {
                    bulletY[i] = y + 12;
                }
                bulletType[i] = type;
                return;
            }
        }
    }

    /**
     * Draws and moves player bullets: normal and orbiter bullets rise 8 pixels a frame, spread
     * bullets move 8 sideways, and a bullet is freed above the top or outside 0 to 180 across.
     */
    private void drawBubbles(Graphics graphics) {
        int[] driftX = {-2, 2, -5, 5};
        int[] driftOffset = {0, 0, 2, 2};
        int[] speeds = {2, 2, 5, 5};
        int[] widths = {2, 2, 4, 4};
        // speeds has four entries, so weaponLevel must stay from 0 to 3.
        int speed = speeds[weaponLevel];
        for (int i = 0; i < 16; i++) {
            if (bulletLife[i] > 0) {
                if (bulletType[i] == 2) {
                    graphics.drawImage(bulletImages[2], bulletX[i] - 1, bulletY[i], 0);
                } else if (bulletType[i] == 1) {
                    graphics.drawImage(bulletImages[1], bulletX[i] - 1, bulletY[i], 0);
                } else {
                    graphics.drawImage(bulletImages[0], bulletX[i] - 1, bulletY[i], 0);
                    // Player shots trail two lines that lengthen with life; the colour starts at
                    // 0xFFC0C0 and loses 4 from both green and blue each frame.
                    graphics.setColor(16761024 - 1028 * bulletLife[i]);
                    graphics.drawLine(bulletX[i] + 2, bulletY[i] + 8, bulletX[i] + 2, bulletY[i] + 8 + bulletLife[i]);
                    graphics.drawLine(bulletX[i] + 10, bulletY[i] + 8, bulletX[i] + 10, bulletY[i] + 8 + bulletLife[i]);
                }
                // Spread shots fly sideways, alternating left and right
                if (bulletType[i] == 2) {
                    if ((i & 1) == 0) {
                        bulletX[i] += 8;
                    } else {
                        bulletX[i] -= 8;
                    }
                } else {
                    bulletY[i] -= 8;
                }
                bulletLife[i]++;
                if (bulletY[i] < 0 || bulletX[i] < 0 || bulletX[i] > 180) {
                    bulletLife[i] = 0;
                }
            }
        }
    }

    /**
     * Records the key and applies it to shared state: pause and its menu, direction bits, fire and
     * the laser. During the demo only keyCode is stored, which advanceSequence reads to end it.
     */
    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        if (state == 3 && demoStep > 0) {
            return;
        }
        // -7 toggles pause in play; pauseLatch stops a repeat until some key is released.
        if (this.keyCode == -7 && pauseLatch == 0 && state == 3) {
            paused = 1 - paused;
            pauseLatch = 1;
            if (paused == 1) {
                pauseSelection = 0;
            }
        }
        // With the pause box up, confirm resumes on option 0; option 1 abandons the game, back to
        // the title with the attract timer restarted.
        if (paused == 1 && (this.keyCode == -6 || this.keyCode == -5 || this.keyCode == 53)) {
            if (pauseSelection == 0) {
                paused = 0;
                return;
            }
            reset();
            state = 1;
            menuLatch = 1;
            demoTimer = System.currentTimeMillis() + 10000;
            demoStep = 1;
        }
        // The fixed codes -1 to -4 and the bound keys each set one direction bit; only one
        // direction is set per press.
        if (this.keyCode == -1 || this.keyCode == keyCodes[keyBindings[2]]) {
            keyState |= 4;
        } else if (this.keyCode == -2 || this.keyCode == keyCodes[keyBindings[3]]) {
            keyState |= 8;
        } else if (this.keyCode == -3 || this.keyCode == keyCodes[keyBindings[0]]) {
            keyState |= 1;
        } else if (this.keyCode == -4 || this.keyCode == keyCodes[keyBindings[1]]) {
            keyState |= 2;
        }
        if (this.keyCode == -5 || this.keyCode == keyCodes[keyBindings[4]]) {
            fireHeld = 1;
        }
        // -6 fires the laser in play while nitro remains.
        if (this.keyCode == -6 && state == 3 && nitro > 0) {
            laserActive = 1;
            playSound(0);
        }
    }

    /**
     * Clears the released key's direction bit with a mask that keeps the others (0xfb drops bit
     * 4). Any release also re-arms pause and stops the laser.
     */
    public final void keyReleased(int releasedKey) {
        this.releasedKey = releasedKey;
        if (this.releasedKey == -1 || this.releasedKey == keyCodes[keyBindings[2]]) {
            keyState &= 0xfb;
        } else if (this.releasedKey == -2 || this.releasedKey == keyCodes[keyBindings[3]]) {
            keyState &= 0xf7;
        } else if (this.releasedKey == -3 || this.releasedKey == keyCodes[keyBindings[0]]) {
            keyState &= 0xfe;
        } else if (this.releasedKey == -4 || this.releasedKey == keyCodes[keyBindings[1]]) {
            keyState &= 0xfd;
        }
        if (this.releasedKey == -5 || this.releasedKey == keyCodes[keyBindings[4]]) {
            fireHeld = 0;
            fireLatch = 0;
        }
        // In play keyCode stays set after release, so the demo and game-over checks still see the
        // last press.
        if (state != 3) {
            keyCode = 0;
        }
        pauseLatch = 0;
        laserActive = 0;
    }

    /**
     * Stops the first four sounds and then plays the requested one once, so sounds never overlap;
     * nothing happens with sound off.
     */
    public final void playSound(int index) {
        if (soundOn == 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            sounds[i].stop();
        }
        sounds[index].play(1);
    }

    /**
     * Centres text across the logical width, with a black copy 1 pixel left and down as a shadow;
     * the caller sets the font first.
     */
    public final void drawShadowText(Graphics graphics, String str, int y, int colour) {
        Font font = graphics.getFont();
        graphics.setColor(0);
        graphics.drawString(str, ((screenWidth - font.stringWidth(str)) / 2) - 1, y + 1, 0);
        graphics.setColor(colour);
        graphics.drawString(str, (screenWidth - font.stringWidth(str)) / 2, y, 0);
    }

    /**
     * Draws text at a fixed position with no shadow.
     */
    public static final void drawText(Graphics graphics, String str, int x, int y, int colour) {
        graphics.setColor(colour);
        graphics.drawString(str, x, y, 0);
    }

    /**
     * Searches [from, to) for a slot with entityType 0. If none is free, slot 19 is returned and
     * reused whatever it holds. Its counter is cleared either way.
     */
    public final int allocSlot(int from, int to) {
        int slot = 19;
        for (int i = from; i < to; i++) {
            if (entityType[i] == 0) {
                slot = i;
                break;
            }
        }
        counter[slot] = 0;
        return slot;
    }

    /**
     * Sets the banner drawn by drawHud: RDText.bonusMessages[index] for duration milliseconds,
     * blinking every 256 ms when blink is true.
     */
    public final void showMessage(int index, long duration, boolean blink) {
        messageIndex = index;
        messageUntil = System.currentTimeMillis() + duration;
        messageBlink = blink;
    }

    /**
     * Expands an indexed mesh into a flat list of 9 values per triangle (three vertices of x, y,
     * z), scaling each axis. Example: face indices 0, 1, 2 copy vertices 0, 1 and 2, each starting
     * at vertex index * 3. faceIndices must hold whole triples.
     */
    private short[] buildShape(int[] vertices, int[] faceIndices, int scaleX, int scaleY, int scaleZ) {
        int k = 0;
        short[] sArr = new short[faceIndices.length * 3];
        for (int i = 0; i < faceIndices.length; i += 3) {
            sArr[k] = (short) (vertices[faceIndices[i] * 3] * scaleX);
            sArr[k + 1] = (short) (vertices[faceIndices[i] * 3 + 1] * scaleY);
            sArr[k + 2] = (short) (vertices[faceIndices[i] * 3 + 2] * scaleZ);
            sArr[k + 3] = (short) (vertices[faceIndices[i + 1] * 3] * scaleX);
            sArr[k + 4] = (short) (vertices[faceIndices[i + 1] * 3 + 1] * scaleY);
            sArr[k + 5] = (short) (vertices[faceIndices[i + 1] * 3 + 2] * scaleZ);
            sArr[k + 6] = (short) (vertices[faceIndices[i + 2] * 3] * scaleX);
            sArr[k + 7] = (short) (vertices[faceIndices[i + 2] * 3 + 1] * scaleY);
            sArr[k + 8] = (short) (vertices[faceIndices[i + 2] * 3 + 2] * scaleZ);
            k += 9;
        }
        return sArr;
    }

    /**
     * Projects and fills the triangles of one ship part. Parts with sphereType above 0 draw their
     * first face as three nested circles; other faces fill only when their screen winding passes
     * the cross-product test. Brightness depends on how far left the triangle sits on screen.
     */
    public final void drawShadedFaces(Graphics graphics, short[] faces, int[] colours, int x, int y, int distance, int pitch, int yaw, int sphereType) {
        int unusedCount = 0;
        int length = faces.length;
        int faceCount = length / 9;
        int[] cornerX = new int[16];
        int[] cornerY = new int[16];
        Object unused = null;
        int cornerIndex = 0;
        int[] screenX = new int[length / 3];
        int[] screenY = new int[length / 3];
        int visibleCount = 0;
        int[] faceDepths = new int[faceCount];
        int depthIndex = 0;
        int sortIndex = 0;
        int[] faceOrder = new int[faceCount];
        int minDepth = -1000;
        // Projected sizes of the sphere parts, by sphereType
        int[] sphereSizes = {0, 300000, 350000, 400000};
        int drawnCount = 0;
        int[] palette = colours;
        int face = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // A distance of exactly 9001 swaps in the flash palette.
        if (distance == 9001) {
            palette = flashColours;
        }
        int end = faceCount * 9;
        // Each vertex is turned by yaw, then by pitch, then projected: x and y shift left 10 bits,
        // divide by depth and scale by 228. Example: rotated x 50 at depth 1600 gives 51200 / 1600
        // = 32, * 228 = 7296, >> 10 = 7 pixels right of x.
        for (int v = 0; v < end; v += 9) {
            rotX = cosTable[yaw] * faces[v] + sinTable[yaw] * faces[v + 2] >> 8;
            rotZ = -sinTable[yaw] * faces[v] + cosTable[yaw] * faces[v + 2] >> 8;
            rotY = faces[v + 1];
            rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
            rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
            int depth0 = distance + rotZ;
            rotX <<= 10;
            // Every vertex is moved 100 units down before projection.
            rotY = rotY + 100 << 10;
            data.polyX[0] = x + (rotX / depth0 * 228 >> 10);
            data.polyY[0] = y + (rotY / depth0 * 228 >> 10);
            rotX = cosTable[yaw] * faces[v + 3] + sinTable[yaw] * faces[v + 5] >> 8;
            rotZ = -sinTable[yaw] * faces[v + 3] + cosTable[yaw] * faces[v + 5] >> 8;
            rotY = faces[v + 4];
            rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
            rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
            int depth1 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            data.polyX[1] = x + (rotX / depth1 * 228 >> 10);
            data.polyY[1] = y + (rotY / depth1 * 228 >> 10);
            rotX = cosTable[yaw] * faces[v + 6] + sinTable[yaw] * faces[v + 8] >> 8;
            rotZ = -sinTable[yaw] * faces[v + 6] + cosTable[yaw] * faces[v + 8] >> 8;
            rotY = faces[v + 7];
            rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
            rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
            int depth2 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            data.polyX[2] = x + (rotX / depth2 * 228 >> 10);
            data.polyY[2] = y + (rotY / depth2 * 228 >> 10);
            // Sphere parts always draw their first face; others only when facing the viewer
            if (sphereType > 0 && face == 0
                    || (data.polyX[2] - data.polyX[1]) * (data.polyY[0] - data.polyY[1]) - (data.polyX[0] - data.polyX[1]) * (data.polyY[2] - data.polyY[1]) < 0) {
                // Reached for the first face of a sphere part, and for faces whose on-screen edge
                // cross product is negative. drawModel and drawFacesFlat draw on a positive
                // product, so a model moved between the methods shows its opposite faces.
                int red = (palette[face] & 0xff0000) >> 16;
                int green = (palette[face] & 0xff00) >> 8;
                int blue = palette[face] & 0xff;
                // Faces are brightened by 100 minus their mean screen x, clamped to 0 to 255 per
                // channel: a face centred at x 88 gains 12, one at x 150 loses 50.
                int shade = -((data.polyX[0] + data.polyX[1] + data.polyX[2]) / 3) + 100;
                int shadedRed = red + shade;
                if (shadedRed > 255) {
                    shadedRed = 255;
                } else if (shadedRed < 0) {
                    shadedRed = 0;
                }
                int shadedGreen = green + shade;
                if (shadedGreen > 255) {
                    shadedGreen = 255;
                } else if (shadedGreen < 0) {
                    shadedGreen = 0;
                }
                int shadedBlue = blue + shade;
                if (shadedBlue > 255) {
                    shadedBlue = 255;
                } else if (shadedBlue < 0) {
                    shadedBlue = 0;
                }
                if (sphereType > 0 && face == 0) {
                    // Circle size scales with depth like the vertices: 300000 at depth 1600 gives
                    // 187 * 228 >> 10 = 41 pixels. The two inner circles are smaller, shifted up
                    // and right and 16 brighter per channel, drawn as highlights.
                    int size = 0 + (sphereSizes[sphereType] / depth2 * 228 >> 10);
                    graphics.setColor((shadedRed << 16) + (shadedGreen << 8) + shadedBlue);
                    graphics.fillArc(data.polyX[0] - (size >> 1), data.polyY[0] - (size >> 1), size, size, 0, 360);
                    int midSize = 0 + (sphereSizes[sphereType] / depth2 * 170 >> 10);
                    int midShift = midSize / 10;
                    shadedRed = Math.min(shadedRed + 16, 255);
                    shadedGreen = Math.min(shadedGreen + 16, 255);
                    shadedBlue = Math.min(shadedBlue + 16, 255);
                    graphics.setColor((shadedRed << 16) + (shadedGreen << 8) + shadedBlue);
                    graphics.fillArc(data.polyX[0] - (midSize >> 1) + midShift, data.polyY[0] - (midSize >> 1) - midShift, midSize, midSize, 0, 360);
                    int highlightSize = 0 + (sphereSizes[sphereType] / depth2 * 100 >> 10);
                    int highlightShift = highlightSize / 4;
                    shadedRed = Math.min(shadedRed + 16, 255);
                    shadedGreen = Math.min(shadedGreen + 16, 255);
                    shadedBlue = Math.min(shadedBlue + 16, 255);
                    graphics.setColor((shadedRed << 16) + (shadedGreen << 8) + shadedBlue);
                    graphics.fillArc(data.polyX[0] - (highlightSize >> 1) + highlightShift, data.polyY[0] - (highlightSize >> 1) - highlightShift, highlightSize, highlightSize, 0, 360);
                } else {
                    // fillPolygon takes ARGB, so subtracting 16777216 adds an opaque alpha byte.
                    directGraphics.fillPolygon(data.polyX, 0, data.polyY, 0, 3, (shadedRed << 16) + (shadedGreen << 8) + shadedBlue - 16777216);
                }
            }
            face++;
        }
    }

    /**
     * Projects and fills a model rotated by yaw then pitch, skipping it entirely when x or y falls
     * outside the margins below. Faces fill on a positive screen cross product, and each face's
     * shade is minus one third of a running sum of rotated y values.
     */
    public final void drawModel(Graphics graphics, short[] faces, int[] colours, int x, int y, int distance, int pitch, int yaw, int flash) {
        int faceCount = faces.length / 9;
        int shade = 0;
        int[] pointsX = new int[4];
        int[] pointsY = new int[4];
        Object unused = null;
        int[] palette = colours;
        int face = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Objects more than 30 pixels off the 176-by-208 area (190 and 220 at the far edges) are
        // not drawn.
        if (y >= -30 && y <= 220 && x >= -30 && x <= 190) {
            if (flash == 1) {
                palette = flashColours;
            }
            int end = faceCount * 9;
            for (int v = 0; v < end; v += 9) {
                rotX = cosTable[yaw] * faces[v] + sinTable[yaw] * faces[v + 2] >> 8;
                rotZ = -sinTable[yaw] * faces[v] + cosTable[yaw] * faces[v + 2] >> 8;
                rotY = faces[v + 1];
                rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
                rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
                // The sum starts from the previous face's shade value (0 for the first face), then
                // adds the three rotated y values.
                int ySum0 = shade + rotY;
                int depth0 = distance + rotZ;
                rotX <<= 10;
                rotY = rotY + 100 << 10;
                pointsX[0] = x + (rotX / depth0 * 228 >> 10);
                pointsY[0] = y + (rotY / depth0 * 228 >> 10);
                rotX = cosTable[yaw] * faces[v + 3] + sinTable[yaw] * faces[v + 5] >> 8;
                rotZ = -sinTable[yaw] * faces[v + 3] + cosTable[yaw] * faces[v + 5] >> 8;
                rotY = faces[v + 4];
                rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
                rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
                int ySum1 = ySum0 + rotY;
                int depth1 = distance + rotZ;
                rotX <<= 10;
                rotY = rotY + 100 << 10;
                pointsX[1] = x + (rotX / depth1 * 228 >> 10);
                pointsY[1] = y + (rotY / depth1 * 228 >> 10);
                rotX = cosTable[yaw] * faces[v + 6] + sinTable[yaw] * faces[v + 8] >> 8;
                rotZ = -sinTable[yaw] * faces[v + 6] + cosTable[yaw] * faces[v + 8] >> 8;
                rotY = faces[v + 7];
                rotY = cosTable[pitch] * rotY + -sinTable[pitch] * rotZ >> 8;
                rotZ = sinTable[pitch] * rotY + cosTable[pitch] * rotZ >> 8;
                int ySum2 = ySum1 + rotY;
                int depth2 = distance + rotZ;
                rotX <<= 10;
                rotY = rotY + 100 << 10;
                pointsX[2] = x + (rotX / depth2 * 228 >> 10);
                pointsY[2] = y + (rotY / depth2 * 228 >> 10);
                int red = (palette[face] & 0xff0000) >> 16;
                int green = (palette[face] & 0xff00) >> 8;
                int blue = palette[face] & 0xff;
                // Higher vertices (smaller y) give a positive shade and a brighter face, clamped
                // per channel to 0 to 255.
                shade = -ySum2 / 3;
                int shadedRed = red + shade;
                int shadedGreen = green + shade;
                int shadedBlue = blue + shade;
                if (shadedRed < 0) {
                    shadedRed = 0;
                } else if (shadedRed > 255) {
                    shadedRed = 255;
                }
                if (shadedGreen < 0) {
                    shadedGreen = 0;
                } else if (shadedGreen > 255) {
                    shadedGreen = 255;
                }
                if (shadedBlue < 0) {
                    shadedBlue = 0;
                } else if (shadedBlue > 255) {
                    shadedBlue = 255;
                }
                if ((pointsX[2] - pointsX[1]) * (pointsY[0] - pointsY[1]) - (pointsX[0] - pointsX[1]) * (pointsY[2] - pointsY[1]) > 0) {
                    directGraphics.fillPolygon(pointsX, 0, pointsY, 0, 3, (shadedRed << 16) + (shadedGreen << 8) + shadedBlue - 16777216);
                }
                face++;
            }
            return;
        }
    }

    /**
     * Same projection and shading as drawModel, but the model is turned only in the screen plane
     * by roll, z stays as given, and no off-screen check is made.
     */
    public final void drawFacesFlat(Graphics graphics, short[] faces, int[] colours, int x, int y, int distance, int roll, int yaw, int flash) {
        int faceCount = faces.length / 9;
        int shade = 0;
        int[] pointsX = new int[4];
        int[] pointsY = new int[4];
        Object unused = null;
        int[] palette = colours;
        int face = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (flash == 1) {
            palette = flashColours;
        }
        int end = faceCount * 9;
        for (int v = 0; v < end; v += 9) {
            // Rotation in the x-y plane; z passes through unchanged.
            rotX = cosTable[roll] * faces[v] + -sinTable[roll] * faces[v + 1] >> 8;
            rotY = sinTable[roll] * faces[v] + cosTable[roll] * faces[v + 1] >> 8;
            rotZ = faces[v + 2];
            int ySum0 = shade + rotY;
            int depth0 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[0] = x + (rotX / depth0 * 228 >> 10);
            pointsY[0] = y + (rotY / depth0 * 228 >> 10);
            rotX = cosTable[roll] * faces[v + 3] + -sinTable[roll] * faces[v + 4] >> 8;
            rotY = sinTable[roll] * faces[v + 3] + cosTable[roll] * faces[v + 4] >> 8;
            rotZ = faces[v + 5];
            int ySum1 = ySum0 + rotY;
            int depth1 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[1] = x + (rotX / depth1 * 228 >> 10);
            pointsY[1] = y + (rotY / depth1 * 228 >> 10);
            rotX = cosTable[roll] * faces[v + 6] + -sinTable[roll] * faces[v + 7] >> 8;
            rotY = sinTable[roll] * faces[v + 6] + cosTable[roll] * faces[v + 7] >> 8;
            rotZ = faces[v + 8];
            int ySum2 = ySum1 + rotY;
            int depth2 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[2] = x + (rotX / depth2 * 228 >> 10);
            pointsY[2] = y + (rotY / depth2 * 228 >> 10);
            int red = (palette[face] & 0xff0000) >> 16;
            int green = (palette[face] & 0xff00) >> 8;
            int blue = palette[face] & 0xff;
            shade = -ySum2 / 3;
            int shadedRed = red + shade;
            int shadedGreen = green + shade;
            int shadedBlue = blue + shade;
            if (shadedRed < 0) {
                shadedRed = 0;
            } else if (shadedRed > 255) {
                shadedRed = 255;
            }
            if (shadedGreen < 0) {
                shadedGreen = 0;
            } else if (shadedGreen > 255) {
                shadedGreen = 255;
            }
            if (shadedBlue < 0) {
                shadedBlue = 0;
            } else if (shadedBlue > 255) {
                shadedBlue = 255;
            }
            if ((pointsX[2] - pointsX[1]) * (pointsY[0] - pointsY[1]) - (pointsX[0] - pointsX[1]) * (pointsY[2] - pointsY[1]) > 0) {
                directGraphics.fillPolygon(pointsX, 0, pointsY, 0, 3, (shadedRed << 16) + (shadedGreen << 8) + shadedBlue - 16777216);
            }
            face++;
        }
    }

    /**
     * Draws a model placed by screen offset from the point 88,104 instead of by screen position: x
     * and y are scaled by distance / 228 so that projection brings them back to pixels, with a
     * fixed 5-degree tilt. For the node model it also tracks node positions and handles ship and
     * bullet collisions.
     */
    public final void projectFaces(Graphics graphics, short[] faces, int[] colours, int x, int y, int distance, int pitch, int yaw, int flash) {
        int faceCount = faces.length / 9;
        int ySum = 0;
        int[] pointsX = new int[4];
        int[] pointsY = new int[4];
        int anchorX = 0;
        int anchorY = 0;
        Object unused = null;
        int originY = y;
        int[] palette = colours;
        int face = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (flash == 1) {
            palette = flashColours;
        }
        // Example: x 50 at distance 7000 becomes 51200 * 7000 / 228 = 1571929, which projects back
        // to about 50 pixels right of 88. y is negated here and subtracted when projected, so a
        // positive y lands below 104.
        int shiftedX = x << 10;
        int shiftedY = -y << 10;
        int offsetX = shiftedX * distance / 228;
        int offsetY = shiftedY * distance / 228;
        int end = faceCount * 9;
        // Fixed tilt angle for these objects
        int tilt = 5;
        for (int v = 0; v < end; v += 9) {
            rotX = cosTable[yaw] * faces[v] + sinTable[yaw] * faces[v + 2] >> 8;
            rotZ = -sinTable[yaw] * faces[v] + cosTable[yaw] * faces[v + 2] >> 8;
            rotY = faces[v + 1];
            rotY = cosTable[tilt] * rotY + -sinTable[tilt] * rotZ >> 8;
            rotZ = sinTable[tilt] * rotY + cosTable[tilt] * rotZ >> 8;
            int ySum0 = ySum + rotY;
            int depth0 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[0] = 88 + ((offsetX + rotX) / depth0 * 228 >> 10);
            pointsY[0] = 104 - ((offsetY + rotY) / depth0 * 228 >> 10);
            rotX = cosTable[yaw] * faces[v + 3] + sinTable[yaw] * faces[v + 5] >> 8;
            rotZ = -sinTable[yaw] * faces[v + 3] + cosTable[yaw] * faces[v + 5] >> 8;
            rotY = faces[v + 4];
            rotY = cosTable[tilt] * rotY + -sinTable[tilt] * rotZ >> 8;
            rotZ = sinTable[tilt] * rotY + cosTable[tilt] * rotZ >> 8;
            int ySum1 = ySum0 + rotY;
            int depth1 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[1] = 88 + ((offsetX + rotX) / depth1 * 228 >> 10);
            pointsY[1] = 104 - ((offsetY + rotY) / depth1 * 228 >> 10);
            rotX = cosTable[yaw] * faces[v + 6] + sinTable[yaw] * faces[v + 8] >> 8;
            rotZ = -sinTable[yaw] * faces[v + 6] + cosTable[yaw] * faces[v + 8] >> 8;
            rotY = faces[v + 7];
            rotY = cosTable[tilt] * rotY + -sinTable[tilt] * rotZ >> 8;
            rotZ = sinTable[tilt] * rotY + cosTable[tilt] * rotZ >> 8;
            ySum = ySum1 + rotY;
            int depth2 = distance + rotZ;
            rotX <<= 10;
            rotY = rotY + 100 << 10;
            pointsX[2] = 88 + ((offsetX + rotX) / depth2 * 228 >> 10);
            pointsY[2] = 104 - ((offsetY + rotY) / depth2 * 228 >> 10);
            // Faces fill only when they face the viewer and the origin y lies within 124 of the
            // centre.
            if ((pointsX[2] - pointsX[1]) * (pointsY[0] - pointsY[1]) - (pointsX[0] - pointsX[1]) * (pointsY[2] - pointsY[1]) > 0 && originY >= -124
                    && originY <= 124) {
                directGraphics.fillPolygon(pointsX, 0, pointsY, 0, 3, palette[face] - 16777216);
            }
            // The first vertex of face 1 is the anchor used to place the node sprites and to test
            // collisions.
            if (face == 1) {
                anchorX = pointsX[0];
                anchorY = pointsY[0];
            }
            face++;
        }
        // Each node uses the next pair in nodePositions and nodeHits, in the order drawBackdrop
        // draws them.
        if (faces == nodeShape) {
            // A node scrolled well below the screen has its hits cleared, so it appears whole next
            // time.
            if (anchorY > 308) {
                nodeHits[nodeIndex] = 0;
            }
            // A node with 4 hits shows its wreck sprite and no longer collides.
            if (nodeHits[nodeIndex] >= 4) {
                graphics.drawImage(nodeImages[2], anchorX - 18, anchorY - 18, 0);
                nodeIndex += 2;
                return;
            }
            graphics.drawImage(nodeImages[0], anchorX - 18, anchorY - 18, 0);
            nodePositions[nodeIndex] = anchorX - 9;
            nodePositions[nodeIndex + 1] = anchorY - 9;
            nodeIndex += 2;
            // The ship is hit when its position comes within 16 pixels of the node centre, only
            // while alive.
            if (Data.distance(shipX, shipY, anchorX - 10, anchorY - 10) < 16 && deathTimer == 0) {
                highScores.onShipHit(this);
            }
            // Each bullet within 16 pixels of the node is used up. Hits 1 to 3 throw 2 particles;
            // the fourth throws 32 and calls advanceStage with 500.
            for (int b = 0; b < 16; b++) {
                if (bulletLife[b] > 0 && Data.distance(bulletX[b], bulletY[b], anchorX - 10, anchorY - 10) < 16) {
                    graphics.drawImage(nodeImages[1], anchorX - 18, anchorY - 18, 0);
                    bulletLife[b] = 0;
                    // nodeIndex has already moved past this node, so its hit count is at nodeIndex
                    // - 2.
                    nodeHits[nodeIndex - 2]++;
                    if (nodeHits[nodeIndex - 2] == 4) {
                        highScores.spawnParticles(this, anchorX << 10, anchorY << 10, 32, 0);
                        highScores.advanceStage(this, 500);
                    } else {
                        highScores.spawnParticles(this, anchorX << 10, anchorY << 10, 2, 0);
                    }
                }
            }
        }
    }

    /**
     * Builds the four Nokia Sound objects from Data's byte arrays; an exception ends loading, and
     * slots after the failure stay null.
     */
    private void loadSounds() {
        sounds = new Sound[6];
        try {
            sounds[0] = new Sound(Data.fireSound, 1);
            sounds[0].init(Data.fireSound, 1);
            sounds[1] = new Sound(Data.moveSound, 1);
            sounds[1].init(Data.moveSound, 1);
            sounds[2] = new Sound(Data.effectSound, 1);
            sounds[2].init(Data.effectSound, 1);
            sounds[3] = new Sound(Data.levelSound, 1);
            sounds[3].init(Data.levelSound, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Turns angle one step toward target by the shorter way round. Returns true only when the
     * angle already equals target. Example: 350 toward 10 gives diff 340 and delta 20, so with
     * divisor 4 the angle moves 5 to 355 and later wraps past 359.
     */
    public final boolean steerTo(int obj, int target, int divisor) {
        int steps = 0;
        if (angle[obj] == target) {
            return true;
        }
        // diff is reduced to the shortest turn: a diff of 340 becomes a delta of 20 and -300
        // becomes 60, so the angle never goes the long way round.
        int diff = angle[obj] - target;
        int delta;
        if (diff <= -180) {
            delta = -360 - diff;
        } else if (diff >= 180) {
            delta = 360 - diff;
        } else {
            delta = -diff;
        }
        // step is the size of the turn; a gap smaller than divisor gives 0 and the angle stays put
        // that call.
        int step = delta / divisor;
        if (delta < 0) {
            step = -step;
        }
        if (delta < 0) {
            angle[obj] -= step;
            // If the angle passed the target since the last call, it is set to the target, so
            // steering never oscillates around it.
            if (objPrevAngle[obj] > target && angle[obj] < target || angle[obj] < target && objPrevAngle[obj] < angle[obj]) {
                angle[obj] = target;
            } else if (angle[obj] < 0) {
                angle[obj] += 360;
            }
        } else {
            angle[obj] += step;
            if (objPrevAngle[obj] < target && angle[obj] > target || angle[obj] > target && objPrevAngle[obj] > angle[obj]) {
                angle[obj] = target;
            }
            if (angle[obj] > 359) {
                angle[obj] -= 360;
            }
        }
        // Remembered for the overshoot test of the next call.
        objPrevAngle[obj] = angle[obj];
        return false;
    }
}
