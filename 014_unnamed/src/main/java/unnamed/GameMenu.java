/*
 * Drives the menu and setup screens: a three-image splash, title and main menus, a two-stage match
 * setup, an options page, a name editor, three value-grid pages and two scrollable text pages. The
 * public static screenState selects both what paint draws and how onKey reacts, so each screen
 * needs a matching case in both; play itself is started by setting the canvas's own state field
 * instead. A 100 ms Timer from startTimer flips the blink and flash flags that paint uses for
 * highlights, and in state 20 it advances the splash until it falls back to state 0. Most settings
 * live in static arrays on GameData, which the setup and grid screens edit in place and saveData
 * persists through data.save(). While GameCanvas.gamePaused is set, paint lays a tiled message
 * screen over everything and onKey only honours key 22, which resumes.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class GameMenu {

    /**
     * Canvas that owns this menu; onKey writes its quitRequested and state fields and calls
     * resumeGame, and drawBackground reads its frameTime.
     */
    private GameCanvas screen;
    /**
     * Game data instance used for random numbers, the player name list, message drawing and
     * saving; most settings are read through GameData's static fields instead.
     */
    private GameData data;

    /**
     * When set, the title and main menus show message 56 at the bottom, main-menu navigation is
     * frozen, and the confirm keys become a quit request.
     */
    private static boolean helpVisible;
    /**
     * Main-menu highlight, 0 to 4; entry g is drawn from GameData.texts[7 + g].
     */
    private static byte menuIndex;
    /**
     * Highlighted entry on the options screen (state 5), kept at 0 or 1 by the key handler.
     */
    private static int optionIndex;

    /**
     * Name-editor row, 0 to 4; row 0 is drawn apart at y 48 and rows 1 to 4 below it, 28 pixels
     * apart.
     */
    private static int rowIndex;
    /**
     * True while the name editor changes single characters rather than moving between rows.
     */
    private static boolean editing;
    /**
     * Column, 0 to 7, of the character being changed in the name editor; clamped at both ends, not
     * wrapped.
     */
    private static int charIndex;

    /**
     * Cursor on the setup screen (state 4). In stage 0 it is a navTable position: 0 to 3 pick a
     * slot's value box, 8 to 11 its colour box and 12 to 15 its count; in stage 1 it is a row from
     * 0 to 4.
     */
    private static byte cursorPos;
    /**
     * True while up and down change the selected slot's value instead of moving the cursor; paint
     * then holds the blink flag on so the arrows stay visible.
     */
    private static boolean selecting;

    /**
     * Bit set of slot values already claimed, consulted by incrementDigit and decrementDigit to
     * skip values another slot holds; those two methods never add bit 9.
     */
    private static int usedMask;
    // next cursor position per position: up, down, left, right
    private static final byte[][] navTable;

    /**
     * Created anew by each startTimer call and dropped by stopTimer; its task runs on the Timer's
     * own background thread.
     */
    private Timer timer;
    private TimerTask tickTask;

    /**
     * Which menu screen is active; paint and onKey both switch on it, and the timer task also
     * writes it to leave the splash.
     */
    public static int screenState;

    /**
     * Toggled every 100 ms by the timer task; paint uses it to flash highlights, arrows and
     * cursors.
     */
    private static boolean blinkOn;
    /**
     * Flipped alongside blinkOn; paint uses it only for the colour of the name editor's character
     * box.
     */
    private static boolean flashOn;

    /**
     * Five editable copies of the player names, each padded to exactly 8 characters so the editor
     * can index columns 0 to 7; built when the options screen enters state 10 and trimmed back
     * into data.playerNames on key 22.
     */
    public String[] nameRows;
    /**
     * Five drifting background sprites, each {x, y, step}; step is a signed horizontal speed
     * chosen at construction.
     */
    private int[][] sprites;

    /**
     * Accumulated frame time for drawBackground; the sprites move on the call where it wraps back
     * to 0.
     */
    private int animTick;

    /**
     * Editing buffer for the value grids: each of the 18 rows is {sheet x, sheet y, value}.
     * loadGrid fills rows 0 to 11 from one column of GameData.savedGrid and marks rows 12 to 17
     * with -2, which drawGridMenu skips.
     */
    private static int[][] gridCells;
    /**
     * Grid-page cursor, 0 to 12: 0 is the page title, where left and right switch pages, and n
     * selects gridCells[n - 1].
     */
    private static int gridCursor;

    /**
     * Which of the three texts starting at GameData.texts[50] the state 18 page shows, cycling 0
     * to 2.
     */
    private static int alphabetIndex;
    /**
     * First visible line on the state 18 page; the key handler only stops it at 0, and paint pulls
     * it back so the last window stays full.
     */
    private static int listOffset;
    /**
     * Same role as listOffset, for the state 17 page.
     */
    private static int textOffset;

    /**
     * Setup step: 0 edits the four slots, 1 edits the game settings; key 22 advances and key 21
     * goes back.
     */
    private static int stage;
    /**
     * Splash image shown in state 20, 0 to 2; advanced by the timer task and by any key press.
     */
    private static int splashStep;
    /**
     * Timer ticks spent on the current splash image; cleared by a key press, or by the timer once
     * it passes 10.
     */
    private static int tickCount;

    /**
     * Wrapped lines for the state 17 page, from wrapText; the last element is null and never
     * drawn.
     */
    private String[] textLines;
    /**
     * Wrapped lines for the state 18 page, rebuilt whenever alphabetIndex changes.
     */
    private String[] lines;

    /**
     * Stores the canvas and data, clears the cursors through reset (which reads
     * GameData.slotValues[0], so that array must already exist), starts at state 0 with blink on
     * and scatters the background sprites.
     */
    public GameMenu(GameCanvas canvas, GameData gameData) {
        screen = canvas;
        data = gameData;

        reset();
        screenState = 0;
        setBlinkOn(true);
        nameRows = new String[5];
        sprites = new int[5][3];
        
        // Each sprite gets a start point from data.nextInt(0, 186) and nextInt(0, 184) and a speed
        // from nextInt(1, 2) whose sign is picked by a nextInt(0, 1) call, so it drifts left or
        // right.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][0] = gameData.nextInt(0, 186);
            sprites[i][1] = gameData.nextInt(0, 184);
            
            if (gameData.nextInt(0, 1) == 1)
                sprites[i][2] = gameData.nextInt(1, 2);
            else
                sprites[i][2] = -gameData.nextInt(1, 2);
        }
        
        animTick = 0;
        // These fields are static, so building a second GameMenu also resets the grid, list and
        // splash state the first one held.
        gridCells = new int[18][3];
        gridCursor = 0;
        alphabetIndex = 0;
        listOffset = 0;
        textOffset = 0;
        stage = 0;
        splashStep = 0;
    }

    /**
     * Schedules a task every 100 ms, first run at once. Each run flips blinkOn and flashOn; in
     * state 20, unless paused, it counts ticks and on the eleventh moves to the next splash image,
     * and after the third image it puts splashStep back to 0 and switches to state 0. Each call
     * builds a new Timer, so pair it with stopTimer.
     */
    public final void startTimer() {
        tickTask = new TimerTask() {
            public final void run() {
                GameMenu.setBlinkOn(!GameMenu.getBlinkOn());
                GameMenu.setFlashOn(!GameMenu.getFlashOn());

                if (screenState == 20 && !GameCanvas.gamePaused) {
                    GameMenu.nextTickCount();

                    if (GameMenu.getTickCount() > 10) {
                        setTickCount(0);
                        GameMenu.nextSplashStep();

                        if (GameMenu.getSplashStep() > 2) {
                            setSplashStep(0);
                            screenState = 0;
                        }
                    }
                }
            }
        };
        
        timer = new Timer();
        timer.scheduleAtFixedRate(tickTask, 0L, 100L);
    }

    /**
     * Cancels the Timer so no further blink or splash ticks happen, drops both references and asks
     * for garbage collection; when no timer was started it leaves the timer alone.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (tickTask != null)
            tickTask = null;

        System.gc();
    }

    /**
     * Fills the 176 by 204 screen, then draws the screen chosen by screenState; the point 88,102
     * used throughout is the centre of that area. Any exception while drawing is caught and
     * dropped, leaving what was drawn so far and skipping the paused overlay that is otherwise
     * drawn last.
     */
    public final void paint(Graphics graphics) {
        String header = new String();
        
        try {
            graphics.setColor(92, 81, 186);
            graphics.fillRect(0, 0, 176, 204);

            // While paused, both toggles are forced off on every frame, so blinking markers stay
            // hidden under the overlay.
            if (GameCanvas.gamePaused) {
                setBlinkOn(false);
                setFlashOn(false);
            }

            switch (screenState) {
                case 0:
                    // Anchor 20 is Graphics.TOP | LEFT, so subtracting half the image size centres
                    // the logo on 88,102.
                    graphics.drawImage(GameData.logoImage, 88 - GameData.logoImage.getWidth() / 2, 102 - GameData.logoImage.getHeight() / 2, 20);
                    graphics.setColor(16776960);

                    if (helpVisible) {
                        header = GameData.texts[56];
                        GameData.textFont.drawText(graphics, header, 88 - GameData.textFont.textWidth(header) / 2, 184);
                    }

                    GameData.drawBorder(graphics);
                    GameData.drawOverlay(graphics);
                    break;

                case 1:
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    int menuItem = 7;

                    // With the help text up, the blink flag is forced off, so the highlighted
                    // entry loses its >> << markers.
                    if (helpVisible)
                        setBlinkOn(false);

                    drawBackground(graphics);
                    graphics.drawImage(GameData.logoImage, 4, 5, 20);

                    for (int g = 0; g < 5; g++) {
                        // Only the highlighted entry gains >> and << markers, and only while
                        // blinkOn is set.
                        header = menuIndex == g ? (getBlinkOn() ? ">> " + GameData.texts[menuItem + g] + " <<" : GameData.texts[menuItem + g]) : GameData.texts[g + menuItem];
                        GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 20 * g + 60);
                    }

                    graphics.setColor(16777215);
                    header = helpVisible ? GameData.texts[56] : "";
                    
                    GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 184);
                    GameData.drawBorder(graphics);
                    GameData.drawOverlay(graphics);
                    break;

                case 4:
                    // While a slot is being changed the blink flag is held on, so the outline and
                    // its arrows stay lit instead of flashing.
                    if (selecting)
                        setBlinkOn(true);

                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    drawBackground(graphics);

                    header = GameData.texts[8] + " " + (stage + 1);
                    
                    GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 0);
                    
                    if (stage == 0) {
                        header = GameData.texts[17];
                        GameData.textFont.drawText(graphics, header, 10, 30);
                        header = GameData.texts[42];
                        GameData.textFont.drawText(graphics, header, 80, 30);
                        // Sum of the four per-slot counts, shown against the cap of 9 that the
                        // count keys enforce.
                        int availableSlots = GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3];
                        header = "" + availableSlots + "/9";
                        GameData.textFont.drawText(graphics, header, 90, 42);
                        header = GameData.texts[41];
                        GameData.textFont.drawText(graphics, header, 166 - GameData.textFont.textWidth(header), 30);

                        for (int x = 0; x < 4; x++) {
                            drawFrame(graphics, 10, 70 + x * 25, 50, 15);

                            // Value box of slot x; the blinking outline marks cursor positions 0
                            // to 3, and while selecting two arrow frames sit above and below it.
                            if (cursorPos == x && getBlinkOn()) {
                                graphics.setColor(16777215);
                                graphics.drawRect(10, 70 + x * 25, 50, 15);

                                if (selecting) {
                                    GameData.arrowIcons.drawFrame(graphics, 0, 30, 63 + x * 25);
                                    GameData.arrowIcons.drawFrame(graphics, 1, 30, 87 + x * 25);
                                }
                            }

                            drawFrame(graphics, 62, 70 + x * 25, 10, 15);

                            // Values 0 to 3 all show H, 4 to 8 show the value minus 3, and 9 shows
                            // nothing; for example value 6 draws 3.
                            switch (GameData.slotValues[x]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    GameData.boldFont.drawText(graphics, "H", 65, 73 + x * 25);
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    GameData.boldFont.drawText(graphics, "" + (GameData.slotValues[x] - 3), 65, 73 + x * 25);
                                    break;
                                default:
                                    break;
                            }

                            // A value of 9 leaves the name box empty; any lower value also prints
                            // an entry of data.playerNames picked by the value.
                            if (GameData.slotValues[x] < 9)
                                GameData.boldFont.drawText(graphics, data.playerNames[5 * GameData.slotValues[x]], 13, 73 + x * 25);

                            drawFrame(graphics, 157, 73 + x * 25, 9, 9);
                            graphics.setColor(GameData.colorPalette[GameData.slotColors[x]]);
                            graphics.fillRect(158, 74 + x * 25, 8, 8);

                            // Cursor positions 8 to 11 outline the colour box of slots 0 to 3,
                            // whose fill comes from GameData.colorPalette through slotColors.
                            if (cursorPos == x + 8 && getBlinkOn()) {
                                graphics.setColor(16777215);
                                graphics.drawRect(157, 73 + x * 25, 9, 9);
                            }

                            // The count under cursor positions 12 to 15 is drawn only while
                            // blinkOn is off, so it flashes in step with the other highlights.
                            if (cursorPos == x + 12) {
                                if (!getBlinkOn())
                                    GameData.textFont.drawText(graphics, "" + GameData.slotCounts[x] + "/4", 90, 69 + x * 25);
                            } else
                                GameData.textFont.drawText(graphics, "" + GameData.slotCounts[x] + "/4", 90, 69 + x * 25);
                        }

                        // The bottom hint follows the cursor group: texts[40] for value boxes, 41
                        // for colours and 42 for counts; other positions print nothing.
                        switch (cursorPos) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                header = GameData.texts[40];
                                GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 184);
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                header = GameData.texts[41];
                                GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 184);
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                header = GameData.texts[42];
                                GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 184);
                        }
                    } else {
                        // Stage 1: a blinking >> marks row cursorPos, 20 pixels per row from y 45,
                        // beside five label and value pairs whose values are right-aligned 10
                        // pixels from the edge.
                        if (getBlinkOn())
                            GameData.textFont.drawText(graphics, ">>", 2, 45 + (cursorPos * 20));

                        header = GameData.texts[19] + ":";
                        GameData.textFont.drawText(graphics, header, 20, 45);
                        header = "" + GameData.getMoves();
                        GameData.textFont.drawText(graphics, header, 176 - GameData.textFont.textWidth(header) - 10, 45);
                        header = GameData.texts[20] + ":";
                        GameData.textFont.drawText(graphics, header, 20, 65);
                        // Seconds are shown as whole minutes, e.g. 150 seconds shows 2.
                        header = "" + (GameData.getElapsedSeconds() / 60);
                        GameData.textFont.drawText(graphics, header, 176 - GameData.textFont.textWidth(header) - 10, 65);
                        header = GameData.texts[21] + ":";
                        GameData.textFont.drawText(graphics, header, 20, 85);
                        // Shows 100 plus 50 per difficulty step, so difficulty 0, 1 and 2 show
                        // 100, 150 and 200.
                        header = "" + (100 + GameData.difficulty * 50);
                        GameData.textFont.drawText(graphics, header, 176 - GameData.textFont.textWidth(header) - 10, 85);
                        header = GameData.texts[22] + ":";
                        GameData.textFont.drawText(graphics, header, 20, 105);
                        header = "" + (GameData.levelIndex + 1);
                        GameData.textFont.drawText(graphics, header, 176 - GameData.textFont.textWidth(header) - 10, 105);
                        header = GameData.texts[45] + ":";
                        GameData.textFont.drawText(graphics, header, 20, 125);
                        header = GameData.soundOn ? GameData.texts[43] : GameData.texts[44];
                        GameData.textFont.drawText(graphics, header, 176 - GameData.textFont.textWidth(header) - 10, 125);
                    }

                    // The overlay is drawn only while canStart accepts the slots; canStart also
                    // rewrites slotCounts, so painting this screen normalises the counts.
                    if (canStart())
                        GameData.drawOverlay(graphics);

                    if (stage == 0)
                        GameData.drawBorder(graphics);
                    else
                        GameData.drawBorder(graphics);

                    break;

                case 5:
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    drawBackground(graphics);

                    header = GameData.texts[9];
                    GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 8);

                    for (int o = 0; o < 2; o++) {
                        header = GameData.texts[12 + o];

                        // Markers appear only on the selected option and only while blinkOn is
                        // set.
                        if (optionIndex == o && getBlinkOn())
                            header = ">> " + GameData.texts[12 + o] + " <<";

                        GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 20 * o + 60);
                    }

                    graphics.setColor(16777215);
                    GameData.drawBorder(graphics);

                    if (optionIndex != 2)
                        GameData.drawOverlay(graphics);

                    break;

                case 13:
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    GameData.drawBorder(graphics);
                    break;

                case 8:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    GameData.drawBorder(graphics);
                    break;

                case 16:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    GameData.drawBorder(graphics);
                    break;

                case 18:
                    graphics.setColor(92, 81, 186);
                    graphics.fillRect(0, 0, 176, 204);
                    drawBackground(graphics);

                    // The blinking < > marks sit around the page name; the number shown is
                    // alphabetIndex + 1.
                    header = !getBlinkOn() ? GameData.texts[11] + " " + (alphabetIndex + 1) : "< " + GameData.texts[11] + " " + (alphabetIndex + 1) + " >";

                    GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 8);
                    drawFrame(graphics, 10, 30, 156, 148);

                    if (listOffset != 0)
                        GameData.arrowIcons.drawFrame(graphics, 0, 155, 35);

                    int textRow = 14 + listOffset;

                    if (textRow > lines.length - 1) {
                        textRow = lines.length - 1;
                        listOffset = textRow - 14;
                    }

                    // Up and down arrows appear only when more lines lie above or below the
                    // window.
                    if (textRow < lines.length - 1)
                        GameData.arrowIcons.drawFrame(graphics, 1, 155, 170);

                    int n = 0;

                    for (int u = listOffset; u < textRow; u++) {
                        GameData.boldFont.drawText(graphics, lines[u], 14, 34 + n * 10);
                        n++;
                    }

                    GameData.drawBorder(graphics);
                    break;

                case 17:
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    drawBackground(graphics);

                    for (int a = 0; a < 3; a++) {
                        header = GameData.texts[1 + a];
                        GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 5 + a * 15);
                    }

                    drawFrame(graphics, 10, 60, 156, 118);

                    if (textOffset != 0)
                        GameData.arrowIcons.drawFrame(graphics, 0, 155, 65);

                    // Same 14-line window as state 18, over textLines with textOffset and 8-pixel
                    // spacing.
                    textRow = 14 + textOffset;

                    if (textRow > textLines.length - 1) {
                        textRow = textLines.length - 1;
                        textOffset = textRow - 14;
                    }

                    if (textRow < textLines.length - 1)
                        GameData.arrowIcons.drawFrame(graphics, 1, 155, 170);

                    n = 0;

                    for (int h = textOffset; h < textRow; h++) {
                        GameData.boldFont.drawText(graphics, textLines[h], 14, 64 + n * 8);
                        n++;
                    }

                    GameData.drawBorder(graphics);
                    break;

                // The three grid pages share one drawer; state 11 uses style 1, state 14 style 0
                // and state 15 style 2, which set bar width and segment count in drawSlot.
                case 11:
                    drawGridMenu(graphics, (byte) 1);
                    break;

                case 14:
                    drawGridMenu(graphics, (byte) 0);
                    break;

                case 15:
                    drawGridMenu(graphics, (byte) 2);
                    break;

                case 10:
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, 176, 204);
                    drawBackground(graphics);

                    header = GameData.texts[12];
                    GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 8);

                    graphics.setColor(9211020);
                    graphics.drawRect(70, 48, 81, 11);
                    graphics.setColor(5910339);
                    graphics.fillRect(71, 49, 80, 10);
                    graphics.setColor(16776960);
                    header = GameData.texts[17];
                    GameData.textFont.drawText(graphics, header, 5, 48);

                    // Each of the 8 characters is drawn in its own 10-pixel cell so the editor box
                    // at 70 + charIndex * 10 lines up with it; every nameRows entry must hold at
                    // least 8 characters.
                    for (int s = 0; s < 8; s++) {
                        header = "" + nameRows[0].charAt(s);
                        GameData.boldFont.drawText(graphics, header, 71 + s * 10 + 2, 49);
                    }

                    if (rowIndex == 0 && getBlinkOn()) {
                        graphics.setColor(16777215);
                        graphics.drawRect(70, 48, 81, 11);
                    }

                    for (int y = 0; y < 4; y++) {
                        graphics.setColor(9211020);
                        graphics.drawRect(70, 80 + y * 28, 81, 11);
                        graphics.setColor(5910339);
                        graphics.fillRect(71, 80 + y * 28 + 1, 80, 10);
                        graphics.setColor(16776960);

                        for (int x = 0; x < 8; x++) {
                            header = "" + nameRows[y + 1].charAt(x);
                            GameData.boldFont.drawText(graphics, header, 71 + x * 10 + 2, 80 + y * 28 + 1);
                        }

                        header = GameData.texts[18] + " " + (y + 1);
                        GameData.textFont.drawText(graphics, header, 5, 80 + y * 28 + 1);

                        if (rowIndex == y + 1 && getBlinkOn()) {
                            graphics.setColor(16777215);
                            graphics.drawRect(70, 80 + y * 28, 81, 11);
                        }
                    }

                    // While editing, the current character cell alternates colour with flashOn and
                    // gets arrow frames above and below; row 0 uses its own fixed y values.
                    if (editing) {
                        if (getFlashOn())
                            graphics.setColor(16777215);
                        else
                            graphics.setColor(16776960);

                        if (rowIndex != 0) {
                            graphics.drawRect(70 + charIndex * 10, 80 + (rowIndex - 1) * 28, 10, 11);
                            GameData.arrowIcons.drawFrame(graphics, 0, 70 + charIndex * 10, 80 + (rowIndex - 1) * 28 - 8);
                            GameData.arrowIcons.drawFrame(graphics, 1, 70 + charIndex * 10, 80 + (rowIndex - 1) * 28 + 14);
                        } else {
                            graphics.drawRect(70 + charIndex * 10, 48, 10, 11);
                            GameData.arrowIcons.drawFrame(graphics, 0, 70 + charIndex * 10, 40);
                            GameData.arrowIcons.drawFrame(graphics, 1, 70 + charIndex * 10, 62);
                        }
                    }

                    GameData.drawOverlay(graphics);
                    break;

                case 20:
                    // Each splash step fills the screen with its own colour and centres one title
                    // image frame on 88,88.
                    switch (splashStep) {
                        case 0:
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 176, 204);
                            GameData.titleWhite.drawFrame(graphics, 0, 88 - (GameData.titleWhite.frameWidth >> 1), 88 - (GameData.titleWhite.frameHeight >> 1));
                            break;

                        case 1:
                            graphics.setColor(7963813);
                            graphics.fillRect(0, 0, 176, 204);
                            GameData.titleBlue.drawFrame(graphics, 0, 88 - (GameData.titleBlue.frameWidth >> 1), 88 - (GameData.titleBlue.frameHeight >> 1));
                            break;

                        case 2:
                            graphics.setColor(3628466);
                            graphics.fillRect(0, 0, 176, 204);
                            GameData.titleGreen.drawFrame(graphics, 0, 88 - (GameData.titleGreen.frameWidth >> 1), 88 - (GameData.titleGreen.frameHeight >> 1));
                    }
                    break;

                case 19:
                
                default:
                    break;
            }
            
            // The paused overlay goes over whichever screen was just drawn, the splash included.
            if (GameCanvas.gamePaused)
                drawTitleScreen(graphics);

        } catch (Exception exception) {
        }
    }

    /**
     * Swaps slots 2 and 3 only when no neighbouring pair taken round the ring, 0-1, 1-2, 2-3 and
     * 3-0, shares a colour; if any pair matches it returns with the slots unchanged. Called when
     * the setup screen starts play.
     */
    private void swapIfDuplicate() {
        if (GameData.slotColors[0] == GameData.slotColors[3])
            return;
        if (GameData.slotColors[0] == GameData.slotColors[1])
            return;
        if (GameData.slotColors[1] == GameData.slotColors[2])
            return;
        if (GameData.slotColors[2] == GameData.slotColors[3])
            return;

        swapSlots();
    }

    /**
     * Exchanges value, colour and count of slots 2 and 3 together so each slot's three fields stay
     * matched.
     */
    private void swapSlots() {
        int value = GameData.slotValues[3];
        int color = GameData.slotColors[3];
        int count = GameData.slotCounts[3];
        GameData.slotValues[3] = GameData.slotValues[2];
        GameData.slotColors[3] = GameData.slotColors[2];
        GameData.slotCounts[3] = GameData.slotCounts[2];
        GameData.slotValues[2] = value;
        GameData.slotColors[2] = color;
        GameData.slotCounts[2] = count;
    }

    /**
     * Handles one key press for the current screenState. Screens change only by assigning
     * screenState here or in the timer task; starting play instead sets screen.state to 11 and
     * leaves screenState as it was.
     */
    public final void onKey(int keyCode) {
        if (!GameCanvas.gamePaused) {
            switch (screenState) {
                case 0:
                    // On the title screen, keys 53, 20 and 22 request quitting when the help text
                    // is up; otherwise they open the main menu after GameData.newGame and then
                    // loadSaved.
                    if (keyCode == 53 || keyCode == 20 || keyCode == 22) {
                        if (helpVisible) {
                            screen.quitRequested = true;
                        } else {
                            screenState = 1;
                            GameData.newGame();
                            GameData.loadSaved();
                            // In this class only the state 20 splash draws these three images, so
                            // their references are released once the menu opens.
                            GameData.titleWhite = null;
                            GameData.titleBlue = null;
                            GameData.titleGreen = null;
                        }
                    }

                    // Key 21 toggles the help text; the early return just ends the handler.
                    if (keyCode == 21) {
                        if (helpVisible) {
                            helpVisible = false;
                            return;
                        }

                        helpVisible = true;
                    }
                    break;

                case 1:
                    if (!helpVisible) {
                        // Keys 50 or 1 step the highlight back and 56 or 6 forward, wrapping
                        // through 0 to 4: back from 0 gives 4, forward from 4 gives 0.
                        if (keyCode == 50 || keyCode == 1)
                            menuIndex = menuIndex < 1 ? (byte) (menuIndex + 4) : (byte) (menuIndex - 1);

                        if (keyCode == 56 || keyCode == 6)
                            menuIndex = menuIndex > 3 ? (byte) (menuIndex - 4) : (byte) (menuIndex + 1);
                    }

                    if (keyCode == 21)
                        helpVisible = !helpVisible;

                    // Confirm runs the highlighted entry, or requests quitting while the help text
                    // is showing.
                    if (keyCode == 53 || keyCode == 20 || keyCode == 22) {
                        if (!helpVisible) {
                            int nextState;

                            switch (menuIndex) {
                                case 0:
                                    // Entry 0 sets up a fixed match and hands straight to the
                                    // canvas: levelIndex -1, a random sound flag, slot 0 with
                                    // value 0 and slot 1 with value 8, four each. It returns
                                    // early, so screenState stays 1.
                                    GameData.levelIndex = -1;
                                    GameData.soundOn = data.nextInt(0, 1) == 1;
                                    GameData.resetBoard();
                                    GameData.slotValues[0] = 0;
                                    GameData.slotCounts[0] = 4;
                                    GameData.slotValues[1] = 8;
                                    GameData.slotCounts[1] = 4;
                                    screen.state = 11;
                                    return;

                                case 1:
                                    GameData.resetBoard();
                                    GameData.levelIndex = 0;
                                    // Entry 1 clears the board, sets levelIndex 0 and opens the
                                    // setup screen with the cursor on slot 1.
                                    cursorPos = 1;
                                    nextState = 4;
                                    break;

                                case 2:
                                    nextState = 5;
                                    break;

                                case 3:
                                    // Entries 3 and 4 wrap their text before switching, because
                                    // paint expects textLines and lines to be ready in states 17
                                    // and 18.
                                    textLines = wrapText(GameData.boldFont, GameData.introText, 135, 900, 2);
                                    nextState = 17;
                                    break;

                                case 4:
                                    String introText = GameData.texts[alphabetIndex + 50];
                                    lines = wrapText(GameData.boldFont, introText, 135, 900, 2);
                                    nextState = 18;
                                    break;
                                default:
                                    return;
                            }

                            screenState = nextState;
                        } else
                            screen.quitRequested = true;
                    }
                    break;

                case 4:
                    if (stage == 0) {
                        // Stage 0 with no slot selected: each direction key moves cursorPos along
                        // the matching navTable column.
                        if (!selecting) {
                            if (keyCode == 50 || keyCode == 1)
                                cursorPos = navTable[cursorPos][0];

                            if (keyCode == 56 || keyCode == 6)
                                cursorPos = navTable[cursorPos][1];

                            if (keyCode == 52 || keyCode == 2)
                                cursorPos = navTable[cursorPos][2];

                            if (keyCode == 54 || keyCode == 5)
                                cursorPos = navTable[cursorPos][3];
                        } else {
                            // While selecting, up and down step the slot's value through
                            // decrementDigit and incrementDigit, skipping values other slots hold;
                            // slot 0 is excluded.
                            if ((keyCode == 50 || keyCode == 1) && cursorPos != 0) {
                                decrementDigit();
                            }

                            if ((keyCode == 56 || keyCode == 6) && cursorPos != 0) {
                                incrementDigit();
                            }
                        }

                        // Keys 53 or 20 act on the cursor group: colour boxes cycle 0 to 3, count
                        // boxes step their count, and value boxes toggle selecting.
                        if (keyCode == 53 || keyCode == 20) {
                            switch (cursorPos) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    if (++GameData.slotColors[cursorPos - 8] >= 4) {
                                        GameData.slotColors[cursorPos - 8] = 0;
                                    }
                                    break;

                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    // Counts cycle 1 to 4 while the total is under 9; at 9, a
                                    // count of 2 or more drops to 1 to free room. With counts 4,
                                    // 4, 1, 0, pressing on slot 0 makes it 1, while pressing on
                                    // slot 2 changes nothing.
                                    if (GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3] < 9) {
                                        if (++GameData.slotCounts[cursorPos - 12] >= 5) {
                                            GameData.slotCounts[cursorPos - 12] = 1;
                                        }
                                    } else if (GameData.slotCounts[cursorPos - 12] >= 2) {
                                        GameData.slotCounts[cursorPos - 12] = 1;
                                    }
                                    break;

                                default:
                                    selecting = !selecting;
                                    break;
                            }
                        }
                    } else {
                        // Stage 1 moves the row cursor through 0 to 4 with wrap-around; cursorPos
                        // is a byte, so stepping back from 0 gives -1, which adding 5 turns into
                        // 4.
                        if (keyCode == 50 || keyCode == 1) {
                            cursorPos--;

                            if (cursorPos < 0) {
                                cursorPos += 5;
                            }
                        }

                        if (keyCode == 56 || keyCode == 6) {
                            cursorPos++;

                            if (cursorPos > 4) {
                                cursorPos -= 5;
                            }
                        }

                        // Confirm cycles the value behind the current row: rows 0 and 1 through 0
                        // to 5, row 2 through 0 to 2, row 3 through 0 to 1, and row 4 toggles the
                        // sound flag.
                        if (keyCode == 53 || keyCode == 20) {
                            switch (cursorPos) {
                                case 0:
                                    if (++GameData.playerColor >= 6) {
                                        GameData.playerColor = 0;
                                    }
                                    break;

                                case 1:
                                    if (++GameData.playerSpeed >= 6) {
                                        GameData.playerSpeed = 0;
                                    }
                                    break;

                                case 2:
                                    if (++GameData.difficulty >= 3) {
                                        GameData.difficulty = 0;
                                    }
                                    break;

                                case 3:
                                    if (++GameData.levelIndex >= 2) {
                                        GameData.levelIndex = 0;
                                    }
                                    break;

                                case 4:
                                    GameData.soundOn = !GameData.soundOn;
                                    break;
                            }
                        }
                    }

                    // Key 22 moves forward only when canStart accepts the slots: from stage 0 into
                    // stage 1, or from stage 1 into play, resetting Level.stage and setting the
                    // canvas state to 11, with the cursor back on slot 1 for the next visit.
                    if (keyCode == 22) {
                        if (canStart()) {
                            if (stage == 0) {
                                stage++;
                                cursorPos = 0;
                                selecting = false;
                            } else {
                                swapIfDuplicate();
                                Level.stage = 0;
                                screen.state = 11;
                                stage = 0;
                                cursorPos = 1;
                            }
                        }
                    }

                    // Key 21 steps back: from stage 0 to the main menu with a reset, from stage 1
                    // to stage 0 with the cursor on position 0.
                    if (keyCode == 21) {
                        if (stage == 0) {
                            selecting = false;
                            screenState = 1;
                            reset();
                        } else {
                            stage--;
                            cursorPos = 0;
                            selecting = false;
                        }
                    }
                    break;

                case 5:
                    // optionIndex toggles between 0 and 1; key 21 returns to the main menu and
                    // saves.
                    if (keyCode == 50 || keyCode == 1)
                        optionIndex = optionIndex == 0 ? 1 : optionIndex - 1;

                    if (keyCode == 56 || keyCode == 6)
                        optionIndex = optionIndex == 1 ? 0 : optionIndex + 1;

                    if (keyCode == 21) {
                        screenState = 1;
                        reset();
                        saveData();
                    }

                    if (keyCode == 22 || keyCode == 20 || keyCode == 53) {
                        if (optionIndex == 0) {
                            // Rebuilds each editor row as 8 spaces overwritten from the start by
                            // the stored name, e.g. BOB becomes BOB followed by five spaces, so
                            // the editor always has 8 columns to work in.
                            for (int j = 0; j < 5; j++) {
                                nameRows[j] = "";

                                for (int x = 0; x < 8; x++)
                                    nameRows[j] = nameRows[j] + " ";

                                char[] chars = nameRows[j].toCharArray();

                                for (int x = 0; x < data.playerNames[j].length(); x++)
                                    chars[x] = data.playerNames[j].charAt(x);

                                nameRows[j] = new String(chars);
                            }
                        }

                        if (optionIndex == 0)
                            screenState = 10;

                        // Option 1 opens the first grid page on savedGrid column 0 with the cursor
                        // on the page title.
                        if (optionIndex == 1) {
                            screenState = 11;
                            loadGrid((byte) 0);
                            gridCursor = 0;
                        }
                    }
                    break;

                // State 8 only answers key 21, moving to state 2 with a reset.
                case 8:
                    if (keyCode == 21) {
                        screenState = 2;
                        reset();
                    }
                    break;

                case 17:
                    if (keyCode == 50 || keyCode == 1) {
                        textOffset--;

                        if (textOffset < 0)
                            textOffset = 0;
                    }

                    // Scrolling down has no bound here; paint clamps textOffset to the last full
                    // window.
                    if (keyCode == 56 || keyCode == 6)
                        textOffset++;

                    if (keyCode == 21) {
                        textOffset = 0;
                        screenState = 1;
                        reset();
                    }
                    break;

                case 18:
                    if (keyCode == 50 || keyCode == 1) {
                        listOffset--;

                        if (listOffset < 0)
                            listOffset = 0;
                    }

                    if (keyCode == 56 || keyCode == 6)
                        listOffset++;

                    // Left and right cycle alphabetIndex through 0 to 2 and rewrap the chosen
                    // text, upper-cased, starting again from its top.
                    if (keyCode == 52 || keyCode == 2) {
                        listOffset = 0;
                        alphabetIndex--;

                        if (alphabetIndex < 0)
                            alphabetIndex = 2;

                        String introText = GameData.texts[alphabetIndex + 50].toUpperCase();
                        lines = wrapText(GameData.boldFont, introText, 135, 900, 2);
                    }

                    if (keyCode == 54 || keyCode == 5) {
                        listOffset = 0;
                        alphabetIndex++;

                        if (alphabetIndex > 2)
                            alphabetIndex = 0;

                        String introText = GameData.texts[alphabetIndex + 50].toUpperCase();
                        lines = wrapText(GameData.boldFont, introText, 135, 900, 2);
                    }

                    if (keyCode == 21) {
                        alphabetIndex = 0;
                        listOffset = 0;
                        screenState = 1;
                        reset();
                    }
                    break;

                case 11:
                    // Grid page for savedGrid column 0. Up and down move gridCursor through 0 to
                    // 12 with wrap-around.
                    if (keyCode == 50 || keyCode == 1) {
                        gridCursor--;

                        if (gridCursor < 0)
                            gridCursor = 12;
                    }

                    if (keyCode == 56 || keyCode == 6) {
                        gridCursor++;

                        if (gridCursor > 12)
                            gridCursor = 0;
                    }

                    if (keyCode == 52 || keyCode == 2) {
                        // On a row, left and right step its value through -1 to 9 with
                        // wrap-around. On the title, the current values are written back to column
                        // 0 and the page changes: left to state 15, right to state 14.
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]--;

                            if (gridCells[gridCursor - 1][2] < -1)
                                gridCells[gridCursor - 1][2] = 9;
                        } else {
                            screenState = 15;
                            // The write-back mirrors loadGrid: cell 1 goes to savedGrid row 12,
                            // cell 0 to row 13, and cells 2 to 11 to the rows of the same number.
                            GameData.savedGrid[12][0] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][0] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][0] = (byte) gridCells[k][2];

                            loadGrid((byte) 2);
                        }
                    }

                    if (keyCode == 54 || keyCode == 5) {
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]++;

                            if (gridCells[gridCursor - 1][2] > 9)
                                gridCells[gridCursor - 1][2] = -1;
                        } else {
                            screenState = 14;
                            GameData.savedGrid[12][0] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][0] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][0] = (byte) gridCells[k][2];

                            loadGrid((byte) 1);
                        }
                    }

                    // Key 22 stores this page's values, returns to the options screen and saves.
                    if (keyCode == 22) {
                        GameData.savedGrid[12][0] = (byte) gridCells[1][2];
                        GameData.savedGrid[13][0] = (byte) gridCells[0][2];

                        for (int k = 2; k < 12; k++)
                            GameData.savedGrid[k][0] = (byte) gridCells[k][2];

                        enterNameScreen();
                        saveData();
                    }
                    break;

                // Grid page for savedGrid column 2, values 0 to 5; left on the title goes to state
                // 11, right to state 15.
                case 14:
                    if (keyCode == 50 || keyCode == 1) {
                        gridCursor--;

                        if (gridCursor < 0)
                            gridCursor = 12;
                    }

                    if (keyCode == 56 || keyCode == 6) {
                        gridCursor++;

                        if (gridCursor > 12)
                            gridCursor = 0;
                    }

                    if (keyCode == 52 || keyCode == 2) {
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]--;

                            if (gridCells[gridCursor - 1][2] < 0)
                                gridCells[gridCursor - 1][2] = 5;
                        } else {
                            screenState = 11;
                            GameData.savedGrid[12][2] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][2] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][2] = (byte) gridCells[k][2];

                            loadGrid((byte) 0);
                        }
                    }

                    if (keyCode == 54 || keyCode == 5) {
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]++;

                            if (gridCells[gridCursor - 1][2] > 5)
                                gridCells[gridCursor - 1][2] = 0;
                        } else {
                            screenState = 15;
                            GameData.savedGrid[12][2] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][2] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][2] = (byte) gridCells[k][2];

                            loadGrid((byte) 2);
                        }
                    }

                    if (keyCode == 22) {
                        GameData.savedGrid[12][2] = (byte) gridCells[1][2];
                        GameData.savedGrid[13][2] = (byte) gridCells[0][2];

                        for (int k = 2; k < 12; k++)
                            GameData.savedGrid[k][2] = (byte) gridCells[k][2];

                        enterNameScreen();
                        saveData();
                    }
                    break;

                // Grid page for savedGrid column 1, values 0 to 9; left on the title goes to state
                // 14, right to state 11. Right on the title therefore cycles 11, 14, 15 and left
                // runs the reverse.
                case 15:
                    if (keyCode == 50 || keyCode == 1) {
                        gridCursor--;

                        if (gridCursor < 0)
                            gridCursor = 12;
                    }

                    if (keyCode == 56 || keyCode == 6) {
                        gridCursor++;

                        if (gridCursor > 12)
                            gridCursor = 0;
                    }

                    if (keyCode == 52 || keyCode == 2) {
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]--;

                            if (gridCells[gridCursor - 1][2] < 0)
                                gridCells[gridCursor - 1][2] = 9;
                        } else {
                            screenState = 14;
                            GameData.savedGrid[12][1] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][1] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][1] = (byte) gridCells[k][2];

                            loadGrid((byte) 1);
                        }
                    }

                    if (keyCode == 54 || keyCode == 5) {
                        if (gridCursor != 0) {
                            gridCells[gridCursor - 1][2]++;

                            if (gridCells[gridCursor - 1][2] > 9)
                                gridCells[gridCursor - 1][2] = 0;
                        } else {
                            screenState = 11;
                            GameData.savedGrid[12][1] = (byte) gridCells[1][2];
                            GameData.savedGrid[13][1] = (byte) gridCells[0][2];

                            for (int k = 2; k < 12; k++)
                                GameData.savedGrid[k][1] = (byte) gridCells[k][2];

                            loadGrid((byte) 0);
                        }
                    }

                    if (keyCode == 22) {
                        GameData.savedGrid[12][1] = (byte) gridCells[1][2];
                        GameData.savedGrid[13][1] = (byte) gridCells[0][2];

                        for (int k = 2; k < 12; k++)
                            GameData.savedGrid[k][1] = (byte) gridCells[k][2];

                        enterNameScreen();
                        saveData();
                    }
                    break;

                case 10:
                    // Outside editing, up and down move between the five name rows with
                    // wrap-around.
                    if (!editing) {
                        if (keyCode == 50 || keyCode == 1) {
                            rowIndex--;
                            if (rowIndex < 0)
                                rowIndex = 4;
                        }else if (keyCode == 56 || keyCode == 6) {
                            rowIndex++;
                            if (rowIndex > 4)
                                rowIndex = 0;
                        }
                    } else {
                        if (keyCode == 50 || keyCode == 1) {
                            // Up steps the character forward through space, 0 to 9, then A to Z,
                            // and back to space: code 33 after space jumps to 0, the colon after 9
                            // jumps to A, and anything past Z becomes space.
                            char character = nameRows[rowIndex].charAt(charIndex);
                            ++character;
                            if(character > 'Z')
                                character = 32;
                            if(character == 33)
                                character = 48;
                            if(character > '9' && character < 'A')
                                character = 65;
                            char[] chars = nameRows[rowIndex].toCharArray();
                            chars[charIndex] = character;
                            nameRows[rowIndex] = new String(chars);
                        }
                    
                        if (keyCode == 56 || keyCode == 6) {
                            // Down walks the same cycle backwards: the @ before A becomes 9, the /
                            // before 0 becomes space, and code 31 below space becomes Z.
                            char character = nameRows[rowIndex].charAt(charIndex);
                            --character;
                            if(character < 'A' && character > '9')
                                character = 57;
                            if(character < '0' && character > ' ')
                                character = 32;
                            if(character == '\037')
                                character = 90;
                            char[] chars = nameRows[rowIndex].toCharArray();
                            chars[charIndex] = character;
                            nameRows[rowIndex] = new String(chars);
                        }
                    
                        // Left and right move the character column and stop at 0 and 7.
                        if(keyCode == 52 || keyCode == 2) {
                            --charIndex;
                            if(charIndex < 0)
                                charIndex = 0;
                        }
                    
                        if(keyCode == 54 || keyCode == 5) {
                            ++charIndex;
                            if(charIndex > 7)
                                charIndex = 7;
                        }
                    }
                    
                    // Key 22 trims each row's trailing spaces into data.playerNames, then saves
                    // and returns to the options screen. The scan stops at column 1, so BOB
                    // followed by spaces gives BOB while a row of only spaces keeps a single
                    // space.
                    if(keyCode == 22) {
                        for(int row = 0; row < 5; row++) {
                            int previewIndex = 0;
                            for(int col = 7; col > 0; col--) {
                                if(nameRows[row].charAt(col) != ' ') {
                                    previewIndex = col;
                                    break;
                                }
                            }
                            data.playerNames[row] = nameRows[row].substring(0, previewIndex + 1);
                        }
                    
                        editing = false;
                        screenState = 5;
                        saveData();
                        reset();
                    }
                    
                    // Keys 20 or 53 toggle editing; starting an edit puts the cursor on the first
                    // column.
                    if(keyCode == 20 || keyCode == 53) {
                        if(!editing) {
                            charIndex = 0;
                            editing = true;
                        } else {
                            editing = false;
                        }
                    }
                    break;

                case 2:
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 19:
                default:
                    break;

                // Any key on the splash moves to the next image and restarts its tick count; past
                // the last image the step stays at 2 and the screen switches to state 0.
                case 20:
                    splashStep++;
                    tickCount = 0;
                    if (splashStep > 2) {
                        splashStep--;
                        screenState = 0;
                    }
                    break;
            }
        } else if (keyCode == 22) {
            screen.resumeGame();
            return;
        }
    }

    /**
     * Leaves a grid page for the options screen and clears the cursors; callers save afterwards.
     */
    private void enterNameScreen() {
        screenState = 5;
        reset();
    }

    /**
     * Moves the selected slot's value down to the next value not claimed in usedMask, wrapping
     * below 0 to 9, then frees the old bit and claims the new one unless it is 9. With bits 0, 3
     * and 4 set and value 4, value 3 is taken, so the value becomes 2 and the mask becomes bits 0,
     * 2 and 3.
     */
    private void decrementDigit() {
        // When the counts already total 9, a slot at value 9 may not take a value, since canStart
        // would then give it a count of at least 1.
        if (GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3] == 9 && GameData.slotValues[cursorPos] == 9)
            return;

        boolean wrapped = false;
        int oldVal = GameData.slotValues[cursorPos];

        // step until a value not taken by another slot is found
        while (!wrapped) {
            GameData.slotValues[cursorPos]--;

            if (GameData.slotValues[cursorPos] < 0)
                GameData.slotValues[cursorPos] = 9;

            // A value is free when its bit is clear; these methods never set bit 9, so 9 stays
            // open to several slots at once unless reset claimed it for slot 0.
            if ((usedMask & 1 << GameData.slotValues[cursorPos]) != 1 << GameData.slotValues[cursorPos]) {
                usedMask &= ~(1 << oldVal);

                if (GameData.slotValues[cursorPos] != 9)
                    usedMask |= 1 << GameData.slotValues[cursorPos];

                wrapped = true;
            }
        }

        return;
    }

    /**
     * Same search as decrementDigit in the upward direction, wrapping above 9 to 0; from 9 with
     * bit 0 set it lands on 1.
     */
    private void incrementDigit() {
        if (GameData.slotCounts[0] + GameData.slotCounts[1] + GameData.slotCounts[2] + GameData.slotCounts[3] == 9 && GameData.slotValues[cursorPos] == 9)
            return;

        boolean wrapped = false;
        int oldVal = GameData.slotValues[cursorPos];

        while (!wrapped) {
            GameData.slotValues[cursorPos]++;

            if (GameData.slotValues[cursorPos] > 9)
                GameData.slotValues[cursorPos] = 0;

            if ((usedMask & 1 << GameData.slotValues[cursorPos]) != 1 << GameData.slotValues[cursorPos]) {
                usedMask &= ~(1 << oldVal);

                if (GameData.slotValues[cursorPos] != 9)
                    usedMask |= 1 << GameData.slotValues[cursorPos];

                wrapped = true;
            }
        }

        return;
    }

    /**
     * Puts every menu cursor back to its start and rebuilds usedMask with only slot 0's current
     * value claimed; slots 1 to 3 are recorded only when they are next stepped.
     */
    public final void reset() {
        menuIndex = 0;
        optionIndex = 0;
        rowIndex = 0;
        editing = false;
        charIndex = 0;
        cursorPos = 0;
        selecting = false;
        usedMask = 0;
        usedMask |= 1 << GameData.slotValues[0];
    }

    /**
     * Decides whether the four slots make a playable setup, fixing counts on the way: a slot with
     * value below 9 gets a count of at least 1, and a slot at 9 gets 0.
     */
    private boolean canStart() {
        boolean valid = true;
        int filledSlots = 0;
        int uniqueColors = 0;
        int nonEmpty = 0;
        int prevColor = -1;

        for (int i = 0; i < 4; i++) {
            if (GameData.slotValues[i] < 9) {
                if (GameData.slotCounts[i] < 1)
                    GameData.slotCounts[i] = 1;
            } else {
                GameData.slotCounts[i] = 0;
            }

            if (GameData.slotValues[i] < 9) {
                filledSlots++;

                // Colours are compared only with the previous slot in use, so uniqueColors counts
                // colour changes in slot order rather than distinct colours: colours 0, 1, 0 count
                // as 3.
                if (GameData.slotColors[i] != prevColor) {
                    uniqueColors++;
                    prevColor = GameData.slotColors[i];
                }
            }
        }

        // Values 0 to 3, the ones drawn as H, are counted in nonEmpty.
        for (int i = 0; i < 4; i++) {
            if (GameData.slotValues[i] < 4)
                nonEmpty++;
        }

        // A setup passes with at least two slots in use, at least one colour change between them,
        // and at least one slot valued 0 to 3. Values 0, 5, 9, 9 with colours 1 and 2 pass; values
        // 5, 6, 9, 9 fail on the last rule.
        if (filledSlots < 2)
            valid = false;
        if (uniqueColors < 2)
            valid = false;
        if (nonEmpty == 0)
            valid = false;

        return valid;
    }

    // splits text into lines no wider than width; '|' forces a line break
    private static String[] wrapText(Animation font, String text, int width, int height, int lineSpacing) {
        // The line array size comes from the font height plus spacing, with 10 spare: a frame
        // height of 8 with spacing 2 gives 900 / 10 + 10 = 100 entries. Running out returns a
        // one-element array holding only the error text.
        int maxLines = height / (font.frameHeight + lineSpacing);
        maxLines += 10;
        String[] lines = new String[maxLines];
        int wordStart = 0;
        int lineCount = 0;
        int lastSpace = 0;
        String buffer = "";

        // buffer holds the current line so far and is measured after each character is added;
        // lastSpace remembers the latest space so the line can break there.
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);

            if (c == 32)
                lastSpace = pos;

            // A '|' ends the line at once without being copied, and the next line starts just
            // after it.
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
                    // When the line grows too wide it is cut at the last space, and pos is moved
                    // back so scanning resumes at the character after that space; the space itself
                    // is dropped.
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

        // Whatever follows the last break becomes the final line. The result has one more element
        // than there are lines, left null, which the length - 1 limits in paint rely on.
        lines[lineCount] = text.substring(wordStart, text.length());
        lineCount++;
        String result[] = new String[lineCount + 1];

        for (int l = 0; l < lineCount; l++)
            result[l] = lines[l];

        return result;
    }

    /**
     * Draws a bevelled box: an outer outline, an inner outline one pixel in, and a fill starting
     * two pixels in.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(9211020);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(5910339);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * Draws the five background sprites, first moving them if the accumulated frame time has just
     * wrapped.
     */
    private void drawBackground(Graphics graphics) {
        animTick += screen.frameTime;
        
        // animTick sums screen.frameTime and resets at 100, so the sprites step once per 100 units
        // of frame time rather than every frame, and not at all while paused.
        if (animTick >= 100)
            animTick = 0;

        int spritePaletteId = 0;
        int spriteTransformId = 0;
        int speed = 0;

        for (int i = 0; i < sprites.length; i++) {

            if (animTick == 0 && !GameCanvas.gamePaused) {
                sprites[i][0] += sprites[i][2];

                // A sprite passing x 186 re-enters at -50 and one passing -50 re-enters at 186,
                // each at a new random height, so the sprites keep crossing the screen.
                if (sprites[i][0] > 186) {
                    sprites[i][0] = -50;
                    sprites[i][1] = data.nextInt(0, 184);
                }

                if (sprites[i][0] < -50) {
                    sprites[i][0] = 186;
                    sprites[i][1] = data.nextInt(0, 184);
                }
            }

            int variant = 0;

            // Even-numbered sprites use frame 1 and odd-numbered ones frame 0.
            if (i % 2 == 0)
                variant = 1;

            int x = sprites[i][0];
            int y = sprites[i][1];
            
            GameData.cloudSprite.drawFrame(graphics, variant, x, y);
        }
    }

    /**
     * Draws one grid value as a segmented bar at x, y; slotId is the page style. Style 0 has 5
     * segments over width 44, styles 1 and 2 have 9 over widths 40 and 49 with different bar
     * images. The first value segments are lit, so value 3 lights segments 0 to 2.
     */
    private void drawSlot(Graphics graphics, int x, int y, byte value, byte slotId, boolean isSelected) {
        int borderColor = 0;
        int width = 0;
        int slotCount = 0;
        Animation slotBar = GameData.slotBarSmall;

        switch (slotId) {
            case 0:
                width = 44;
                slotCount = 5;
                slotBar = GameData.slotBarPlain;
                borderColor = 5025348;
                break;
            case 1:
                width = 40;
                slotCount = 9;
                slotBar = GameData.slotBarSmall;
                borderColor = 2391732;
                break;
            case 2:
                width = 49;
                slotCount = 9;
                slotBar = GameData.slotBarLarge;
                borderColor = 2391732;
                break;
            default:
                break;
        }

        graphics.setColor(borderColor);
        graphics.fillRect(x + 1, y, width - 2, 13);

        // A value of -1, which the state 11 page allows, replaces the bar with a plain fill and
        // the cursor icon.
        for (int s = 0; s < slotCount; s++) {
            if (value == -1) {
                graphics.setColor(36, 126, 180);
                graphics.fillRect(x + 1, y, width - 2, 13);
                GameData.cursorIcon.drawAt(graphics, x + 11, y + 2);

                if (!isSelected)
                    continue;
            } else {
                if (s < value)
                    slotBar.drawFrame(graphics, 1, x + s * slotBar.frameWidth + 2, y);
                else
                    slotBar.drawFrame(graphics, 0, x + s * slotBar.frameWidth + 2, y);

                if (!isSelected)
                    continue;
            }

            // On the selected row only, side icons are drawn 28 pixels left of the bar and 2
            // pixels past its right end.
            GameData.sideIcons.drawFrame(graphics, 1, x + width + 2, y + 2);
            GameData.sideIcons.drawFrame(graphics, 0, x - 28, y + 2);
        }

        // The outline blinks between two colours on the selected row and stays grey on the others.
        if (isSelected) {
            if (getBlinkOn())
                graphics.setColor(16776960);
            else
                graphics.setColor(140, 140, 140);
        } else {
            graphics.setColor(140, 140, 140);
        }

        graphics.drawRect(x, y, width - 1, 13);
    }

    /**
     * Fills gridCells from one column of GameData.savedGrid: mode 0 reads column 0, mode 1 column
     * 2 and mode 2 column 1. Rows 0 to 11 also get the fixed sprite-sheet offsets of their icons;
     * rows 12 to 17 are marked -2 so drawGridMenu skips them.
     */
    private void loadGrid(byte mode) {
        int index = 0;

        switch (mode) {
            default:
                break;

            case 0:
                index = 0;
                break;

            case 1:
                index = 2;
                break;

            case 2:
                index = 1;
                break;
        }

        gridCells[0][0] = 2;
        gridCells[0][1] = 2;
        // Cells 0 and 1 read savedGrid rows 13 and 12, and cells 2 to 11 read the rows of the same
        // number; the write-back in onKey uses the same mapping.
        gridCells[0][2] = GameData.savedGrid[13][index];
        gridCells[1][0] = 2;
        gridCells[1][1] = 47;
        gridCells[1][2] = GameData.savedGrid[12][index];
        gridCells[2][0] = 32;
        gridCells[2][1] = 2;
        gridCells[2][2] = GameData.savedGrid[2][index];
        gridCells[3][0] = 32;
        gridCells[3][1] = 17;
        gridCells[3][2] = GameData.savedGrid[3][index];
        gridCells[4][0] = 77;
        gridCells[4][1] = 47;
        gridCells[4][2] = GameData.savedGrid[4][index];
        gridCells[5][0] = 17;
        gridCells[5][1] = 92;
        gridCells[5][2] = GameData.savedGrid[5][index];
        gridCells[6][0] = 17;
        gridCells[6][1] = 32;
        gridCells[6][2] = GameData.savedGrid[6][index];
        gridCells[7][0] = 47;
        gridCells[7][1] = 32;
        gridCells[7][2] = GameData.savedGrid[7][index];
        gridCells[8][0] = 62;
        gridCells[8][1] = 32;
        gridCells[8][2] = GameData.savedGrid[8][index];
        gridCells[9][0] = 2;
        gridCells[9][1] = 62;
        gridCells[9][2] = GameData.savedGrid[9][index];
        gridCells[10][0] = 62;
        gridCells[10][1] = 77;
        gridCells[10][2] = GameData.savedGrid[10][index];
        gridCells[11][0] = 77;
        gridCells[11][1] = 77;
        gridCells[11][2] = GameData.savedGrid[11][index];
        gridCells[12][2] = -2;
        gridCells[13][2] = -2;
        gridCells[14][2] = -2;
        gridCells[15][2] = -2;
        gridCells[16][2] = -2;
        gridCells[17][2] = -2;
    }

    /**
     * Draws one grid page: the title with the page name from texts[23 + mode], then rows 0 to 7 in
     * a left column and rows 8 to 16 in a right column, 17 pixels apart, each with an icon and a
     * value bar.
     */
    private void drawGridMenu(Graphics graphics, byte mode) {
        // Flips the blink flag on every paint as well as on the timer, so the grid highlights
        // change with the frame rate, not only the timer.
        setBlinkOn(!getBlinkOn());
        graphics.setColor(102, 91, 196);
        graphics.fillRect(0, 0, 176, 204);
        drawBackground(graphics);
        String header = GameData.texts[13];
        GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 8);

        // With the cursor on the title, the arrows move in by one space while blinkOn is set, so
        // the page name appears to pulse.
        if (gridCursor == 0)
            if (getBlinkOn())
                header = "< " + GameData.texts[23 + mode] + " >";
            else
                header = "<  " + GameData.texts[23 + mode] + "  >";
        else
            header = "<  " + GameData.texts[23 + mode] + "  >";

        GameData.textFont.drawText(graphics, header, 88 - (GameData.textFont.textWidth(header) >> 1), 28);

        for (int g = 0; g < 8; g++) {
            if (gridCells[g][2] != -2) {
                graphics.setClip(20, 48 + g * 17, 16, 16);
                // The clip limits drawing to a 16-pixel square and the sheet is offset by the
                // cell's sheet position, so only that icon shows: cell 1 at 2,47 on row y 65 puts
                // sheet pixel 2,47 at 20,65. The clip is then reset to the full screen.
                graphics.drawImage(GameData.spriteSheet, 20 - gridCells[g][0], 48 + g * 17 - gridCells[g][1], 0);
                graphics.setClip(0, 0, 176, 204);

                if (gridCursor == g + 1)
                    drawSlot(graphics, 40, 48 + g * 17 + 1, (byte) gridCells[g][2], mode, true);
                else
                    drawSlot(graphics, 40, 48 + g * 17 + 1, (byte) gridCells[g][2], mode, false);
            }
        }

        // The right column starts at cell 8; since loadGrid marks cells 12 to 16 with -2, only
        // cells 8 to 11 show, selected by gridCursor 9 to 12.
        for (int u = 8; u < 17; u++) {
            if (gridCells[u][2] != -2) {
                graphics.setClip(100, 48 + (u - 8) * 17, 16, 16);
                graphics.drawImage(GameData.spriteSheet, 100 - gridCells[u][0], 48 + (u - 8) * 17 - gridCells[u][1], 0);
                graphics.setClip(0, 0, 176, 204);

                if (gridCursor == u + 1)
                    drawSlot(graphics, 120, 48 + (u - 8) * 17 + 1, (byte) gridCells[u][2], mode, true);
                else
                    drawSlot(graphics, 120, 48 + (u - 8) * 17 + 1, (byte) gridCells[u][2], mode, false);
            }
        }

        GameData.drawOverlay(graphics);
    }

    /**
     * Paused overlay: tiles the screen with a tile every 14 pixels, then draws texts[53] at the
     * centre and texts[54] right-aligned near the bottom through data.drawMessage.
     */
    private void drawTitleScreen(Graphics graphics) {

        for (int x = 0; x < 176; x += 14) {
            for (int y = 0; y < 204; y += 14)
                GameData.tileSprite.drawFrame(graphics, 0, x, y);
        }

        String header = GameData.texts[53];
        data.drawMessage(graphics, 88, 102, header, 16777215, true);
        header = GameData.texts[54];
        data.drawMessage(graphics, 176 - GameData.boldFont.textWidth(header) - 5, 190, header, 16777215, false);
    }

    /**
     * Saves through data.save() and drops any exception, so a failed save leaves the menus running
     * without notice.
     */
    private void saveData() {
        try {
            data.save();
        } catch (Exception exception) {
        }
    }

    /**
     * Static setters and getters give the timer task access to the flags; each setter returns the
     * value it stored.
     */
    public static boolean setBlinkOn(boolean value) {
        blinkOn = value;
        return value;
    }

    public static boolean getBlinkOn() {
        return blinkOn;
    }

    public static boolean setFlashOn(boolean value) {
        flashOn = value;
        return value;
    }

    public static boolean getFlashOn() {
        return flashOn;
    }

    /**
     * Returns the count before incrementing, as postfix ++ does; the timer task ignores the result
     * and reads getTickCount afterwards.
     */
    public static int nextTickCount() {
        return tickCount++;
    }

    public static int getTickCount() {
        return tickCount;
    }

    public static int setTickCount(int count) {
        tickCount = count;
        return count;
    }

    /**
     * Also postfix: returns the step from before the increment.
     */
    public static int nextSplashStep() {
        return splashStep++;
    }

    public static int getSplashStep() {
        return splashStep;
    }

    public static int setSplashStep(int step) {
        splashStep = step;
        return step;
    }

    static {
        byte set11[] = {40, 78, 116};
        int set12[] = {40, 80, 120};
        short set13[] = {80, 156};

        usedMask = 0;
        // Rows 0 to 3 and 8 to 15 only lead to positions 1 to 3 and 8 to 15, and no row lists 0,
        // so once the cursor leaves position 0 it only returns there by direct assignment. From
        // slot 1, left goes to colour box 9 and right to count box 13.
        navTable = (new byte[][] {
                {3, 1, 8, 12}, {3, 2, 9, 13}, {1, 3, 10, 14}, {2, 1, 11, 15},
                {20, 5, 1, 8}, {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11},
                {11, 9, 12, 12}, {8, 10, 13, 1}, {9, 11, 14, 2}, {10, 8, 15, 3},
                {15, 13, 8, 8}, {12, 14, 1, 9}, {13, 15, 2, 10}, {14, 12, 3, 11},
                {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20},
                {17, 8, 19, 21}, {17, 12, 20, 18}
        });

        int set21[] = {10, 85, 9, 11, 88};
        int set22[] = {55 ,51 ,81 ,167 ,161};
    }
}
