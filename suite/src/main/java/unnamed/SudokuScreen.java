/*
 * Runs the game's front-end screens: a title screen, a six-entry main menu, a two-page game setup,
 * settings with name entry and three layout editors, level selection, scrolling credits and help
 * pages, and timed splash images. One static screenState decides both what render draws and how
 * handleKey reacts. Nearly all screen variables are static, so every instance and the timer thread
 * share them. A TimerTask fires every 100 ms to flip the blink and flashOn flags behind every
 * flashing highlight, and to step the splash sequence. Choices are written straight into static
 * GameState arrays, gameplay starts by setting canvas.state, and edits are saved through
 * saveProgress.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class SudokuScreen {
  /**
   * Runs on the Timer's background thread started by startTimer, and writes the same static flags
   * and counters that render and handleKey read on the drawing side.
   */
  class TickTask extends TimerTask {
    public final void run() {
      // Both flags are inverted once per tick, giving a 200 ms on/off cycle at the 100 ms rate;
      // while paused they stay as render left them, which is false.
      if (!GameCanvas.paused) {
        SudokuScreen.setBlink(!SudokuScreen.isBlink());
        SudokuScreen.setFlashOn(!SudokuScreen.isFlashOn());
      }
      // Splash timing: tickCount goes from 0 up to 11 before the check passes, so each splash
      // stays about 1.1 s. After levelIndex passes 2 (three splashes) the sequence resets and the
      // title screen (state 0) takes over.
      if (SudokuScreen.screenState == 20 && !GameCanvas.paused) {
        SudokuScreen.nextTick();
        if (SudokuScreen.getTick() > 10) {
          SudokuScreen.setTick(0);
          SudokuScreen.nextLevel();
          if (SudokuScreen.getLevel() > 2) {
            SudokuScreen.setLevel(0);
            SudokuScreen.screenState = 0;
          }
        }
      }
    }
  }

  /**
   * Owner canvas: read for frameTime, written for state and exitRequested, and called for
   * resumeGame and hideNotify.
   */
  private GameCanvas canvas;
  private GameState game;
  /**
   * Toggled by key -6 on the title and menu screens; while set, strings[74] shows at the bottom
   * and the confirm keys request exit instead of acting.
   */
  private static boolean helpVisible;
  /**
   * Selected main-menu entry, 0 to 5, wrapping at both ends.
   */
  private static byte menuIndex;
  /**
   * Baseline for the bottom hint text, 20 px above the screen bottom, set in the constructor.
   */
  private static short bottomTextY;
  /**
   * Settings row, 0 to 2; row 2 is the sound toggle.
   */
  private static int optionIndex;
  /**
   * Name-entry row, 0 to 4; row 0 is the single name field at y 48, rows 1 to 4 are the numbered
   * fields below it.
   */
  private static int rowIndex;
  private static boolean editing;
  /**
   * Character column being edited in the current name row, clamped to 0..7 to match the
   * 8-character rows.
   */
  private static int charIndex;
  /**
   * On setup page 0 this holds navTable codes: 0-3 pick a slot's name/digit box, 8-11 its colour
   * swatch, 12-15 its count. On page 1 it is the row 0 to 4.
   */
  private static byte gridCursor;
  /**
   * While true on setup page 0, up/down change the digit of the selected slot instead of moving
   * the cursor.
   */
  private static boolean selectMode;
  /**
   * Bit n is set when a slot holds digit n; incrementCell and decrementCell skip set digits, and
   * digit 9 is never added by them, so several slots can rest on 9 at once.
   */
  private static int usedDigitsMask;
  /**
   * One row per cursor code; columns are the target codes for up, down, left and right.
   */
  private static final byte navTable[][];

  private Timer timer;
  private TimerTask tickTask;
  /**
   * Selects the screen; render and handleKey both switch on it, and TickTask resets it to 0 when
   * the splashes end.
   */
  public static int screenState;

  private static boolean blink;
  private static boolean flashOn;

  /**
   * Positions used by the level-select screen: index 0 for the label, 1 for the name box, 2 for
   * the description box.
   */
  private static final int labelX[];
  private static final int labelY[];
  /**
   * Five 8-character rows copied from game.names when name entry opens; edits stay here until key
   * -7 writes them back.
   */
  public String entryRows[];
  /**
   * Each background cloud as {x, y, horizontal step}; the step is negative for leftward drift.
   */
  private int particles[][];
  /**
   * Sums canvas.frameTime; clouds only move on frames where it has just been reset to 0.
   */
  private int particleTick;
  /**
   * Rows for the layout editors as {x offset into the sprite sheet, y offset, value}; a value of
   * -2 hides the row.
   */
  private static int cellData[][];

  /**
   * Layout-editor cursor: 0 is the title row that switches layouts, 1 to 12 select
   * cellData[menuCursor - 1].
   */
  private static int menuCursor;
  /**
   * Help page 0 to 2, choosing helpA, helpB or helpC.
   */
  private static int pageIndex;
  /**
   * First visible help line; render clamps it so the 14-line window stays inside the page.
   */
  private static int itemCount;
  /**
   * Setup page: 0 for slots, 1 for game options.
   */
  private static int subScreen;
  /**
   * First visible credits line, clamped by render like itemCount.
   */
  private static int listIndex;
  /**
   * Splash image index 0 to 2 for state 20.
   */
  private static int levelIndex;
  private static int tickCount;

  /**
   * resetInput runs first, so the level it derives from unlockedMask is then overwritten by
   * levelNumber = 1. Level 1's bit is also set here, so it is always unlocked.
   */
  public SudokuScreen(GameCanvas gc, GameState g) {
    canvas = gc;
    game = g;
    resetInput();
    screenState = 0;
    game.levelNumber = 1;
    game.unlockedMask |= 1;
    blink = true;
    // Rows are filled only when name entry opens from settings; render for state 10 calls charAt
    // on them, so that path must run first.
    entryRows = new String[5];
    particles = new int[5][3];
    // Clouds start at a random x up to 10 px past the right edge and a random y that keeps them 20
    // px above the bottom, with a step of 1 to 2 in a random direction.
    for (int i = 0; i < particles.length; i++) {
      particles[i][0] = g.nextInt(0, GameCanvas.screenWidth + 10);
      particles[i][1] = g.nextInt(0, GameCanvas.screenHeight - 20);
      if (g.nextInt(0, 1) == 1) {
        particles[i][2] = g.nextInt(1, 2);
      }
      else {
        particles[i][2] = -g.nextInt(1, 2);
      }
    }
    particleTick = 0;
    // 18 rows because loadCellLayout writes indices 0 to 17.
    cellData = new int[18][3];
    menuCursor = 0;
    pageIndex = 0;
    itemCount = 0;
    subScreen = 0;
    listIndex = 0;
    levelIndex = 0;
    bottomTextY = (short)(GameCanvas.screenHeight - 20);
  }

  /**
   * Runs the tick task at once and then every 100 ms at a fixed rate. Each call creates a fresh
   * Timer, so stopTimer must run before calling it again.
   */
  public final void startTimer() {
    tickTask = new TickTask();
    timer = new Timer();
    timer.scheduleAtFixedRate(tickTask, 0, 100);
  }

  /**
   * Cancelling the Timer stops further ticks; both references are dropped, and System.gc asks the
   * VM to reclaim them.
   */
  public final void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (tickTask != null) {
      tickTask = null;
    }
    System.gc();
  }

  /**
   * Paints one frame: a base fill, then the screen chosen by screenState, then the pause overlay
   * on top when paused. Any exception raised while drawing is caught, so the frame simply ends.
   */
  public final void render(Graphics g) {
    int w = GameCanvas.screenWidth;
    int h = GameCanvas.screenHeight;
    // d is reused as the scratch string for every text item below.
    String d = new String();
    try {
      g.setColor(0x5c51ba);
      g.fillRect(0, 0, w, h);

      // Forcing both flags off while paused stops highlights and edit cursors from flashing under
      // the pause overlay.
      if (GameCanvas.paused) {
        blink = false;
        flashOn = false;
      }

      switch (screenState) {
        case 0:
          // The title logo is centred by subtracting half of its width and height from the screen
          // centre.
          g.drawImage(GameState.logo, w / 2 - GameState.logo.getWidth() / 2,
                             h / 2 - GameState.logo.getHeight() / 2,
                             Graphics.TOP | Graphics.LEFT);
          g.setColor(0xffff00);
          if (helpVisible) {
            d = GameState.strings[74];
            GameState.font.drawText(g, d, w / 2 - GameState.font.textWidth(d) / 2, bottomTextY);
          }
          GameState.drawFooter(g);
          GameState.drawCursor(g);
          break;

        case 1: // Main menu
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          // With help shown, blink is held false so no menu entry gets the ">> <<" marks.
          if (helpVisible) {
            blink = false;
          }
          drawBackground(g);
          g.drawImage(GameState.logo, 4, 5, Graphics.TOP | Graphics.LEFT);
          // Entries are strings[7] to strings[12] at y = 60 + 20i. The selected one gains ">> ...
          // <<" only on blink frames, so it flashes; for example menuIndex 2 shows ">> " +
          // strings[9] + " <<".
          for (int i = 0; i < 6; i++) {
            if (menuIndex == i) {
              if (blink) {
                d = ">> " + GameState.strings[7 + i] + " <<";
              }
              else {
                d = GameState.strings[7 + i];
              }
            }
            else {
              d = GameState.strings[7 + i];
            }
            GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 60 + i * 20);
          }
          g.setColor(0xffffff);
          d = "";
          if (helpVisible) {
            d = GameState.strings[74];
          }
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), bottomTextY);
          GameState.drawFooter(g);
          GameState.drawCursor(g);
          break;

        case 4: // Game setup
          // In select mode blink is held true, so the chosen slot's outline and arrows stay steady
          // instead of flashing.
          if (selectMode) {
            blink = true;
          }
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);

          // The title shows the page number: subScreen 0 reads strings[9] + " 1".
          d = GameState.strings[9] + " " + (subScreen + 1);
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 0);

          if (subScreen == 0) {
            d = GameState.strings[18];
            GameState.font.drawText(g, d, 10, 30);
            d = GameState.strings[44];
            GameState.font.drawText(g, d, 80, 30);
            // Total of the four slot counts, shown against the limit of 9 that the count and digit
            // rules enforce.
            int count = GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3];
            d = count + "/9";
            GameState.font.drawText(g, d, 90, 42);

            d = GameState.strings[43];
            GameState.font.drawText(g, d, GameCanvas.screenWidth - 10 - GameState.font.textWidth(d), 30);

            // One row per slot, 25 px apart from y 70: the name box, the digit box, the colour
            // swatch and the count.
            for (int i = 0; i < 4; i++) {
              drawBox(g, 10, 70 + i * 25, 50, 15);
              if (gridCursor == i) {
                if (blink) {
                  g.setColor(0xffffff);
                  g.drawRect(10, 70 + i * 25, 50, 15);
                  // The up/down arrows beside the name box only appear while the slot is in select
                  // mode.
                  if (selectMode) {
                    GameState.arrows.drawFrame(g, 0, 30, 63 + i * 25);
                    GameState.arrows.drawFrame(g, 1, 30, 87 + i * 25);
                  }
                }
              }
              drawBox(g, 62, 70 + i * 25, 10, 15);
              // Digits 0 to 3 all show "H", digits 4 to 8 show digit - 3 (for example 6 shows
              // "3"), and digit 9 shows nothing.
              switch (GameState.slotDigits[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                  GameState.smallFont.drawText(g, "H", 65, 73 + i * 25);
                  break;

                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                  GameState.smallFont.drawText(g, "" + (GameState.slotDigits[i] + (-3)), 65, 73 + i * 25);
                  break;
              }

              // A slot on digit 9 is empty, so it gets no name text.
              if (GameState.slotDigits[i] < 9) {
                GameState.smallFont.drawText(g, game.names[GameState.slotDigits[i] * 5], 13, 73 + i * 25);
              }
              drawBox(g, w - 19, 73 + i * 25, 9, 9);
              g.setColor(GameState.colorTable[GameState.slotColors[i]]);
              g.fillRect(w - 18, 74 + i * 25, 8, 8);

              if (gridCursor == i + 8) {
                if (blink) {
                  g.setColor(0xffffff);
                  g.drawRect(w - 19, 73 + i * 25, 9, 9);
                }
              }
              // When the cursor is on this slot's count, continue skips the count on blink frames
              // so the number flashes.
              if (gridCursor == i + 12) {
                if (blink) {
                  continue;
                }
                GameState.font.drawText(g, "" + GameState.slotCounts[i] + "/4", 90,
                                   69 + i * 25);
              }
              else {
                GameState.font.drawText(g, "" + GameState.slotCounts[i] + "/4", 90,
                                   69 + i * 25);
              }
            }
            // The bottom hint follows the cursor's group: name/digit, colour or count. Codes
            // outside those groups show no hint.
            switch (gridCursor) {
              case 0:
              case 1:
              case 2:
              case 3:
                d = GameState.strings[42];
                GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), bottomTextY);
                break;

              case 8:
              case 9:
              case 10:
              case 11:
                d = GameState.strings[43];
                GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), bottomTextY);
                break;

              case 12:
              case 13:
              case 14:
              case 15:
                d = GameState.strings[44];
                GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), bottomTextY);
                break;
            }
          }
          else {
            // The ">>" marker sits on row gridCursor, at y = 45 + 20 * gridCursor, matching the
            // five option rows below.
            if (blink) {
              GameState.font.drawText(g, ">>", 2, 45 + gridCursor * 20);
            }

            d = GameState.strings[20] + ":";
            GameState.font.drawText(g, d, 20, 45);
            d = "" + GameState.getScore();
            GameState.font.drawText(g, d, w - GameState.font.textWidth(d) - 10, 45);

            d = GameState.strings[21] + ":";
            GameState.font.drawText(g, d, 20, 65);
            // getTime is shown divided by 60, so 180 displays as 3.
            d = "" + GameState.getTime() / 60;
            GameState.font.drawText(g, d, w - GameState.font.textWidth(d) - 10, 65);

            d = GameState.strings[22] + ":";
            GameState.font.drawText(g, d, 20, 85);
            // multiplier 0, 1 or 2 is shown as 100, 150 or 200.
            d = "" + (100 + GameState.multiplier * 50);
            GameState.font.drawText(g, d, w - GameState.font.textWidth(d) - 10, 85);

            d = GameState.strings[23] + ":";
            GameState.font.drawText(g, d, 20, 105);
            // speed is stored 0-based and shown 1-based.
            d = "" + (GameState.speed + 1);
            GameState.font.drawText(g, d, w - GameState.font.textWidth(d) - 10, 105);

            d = GameState.strings[47] + ":";
            GameState.font.drawText(g, d, 20, 125);
            d = "";
            if (GameState.hardMode) {
              d = GameState.strings[45];
            }
            else {
              d = GameState.strings[46];
            }
            GameState.font.drawText(g, d, w - GameState.font.textWidth(d) - 10, 125);
          }
          // isValidSetup runs every frame and also normalises slot counts. The cursor appears only
          // when the same check that gates key -7 passes.
          if (isValidSetup()) {
            if (subScreen == 0);
            GameState.drawCursor(g);
          }
          if (subScreen == 0) {
            GameState.drawFooter(g);
          }
          else {
            GameState.drawFooter(g);
          }
          break;

        case 5: // Settings
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);

          d = GameState.strings[10];
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 8);

          // The sound row appends the on or off string and keeps it inside the ">> <<" marks when
          // highlighted.
          String soundText = GameState.soundOn ? GameState.strings[16] : GameState.strings[17];

          for (int i = 0; i < 3; i++) {
            d = GameState.strings[13 + i];
            if (i == 2) {
              d = d + ": " + soundText;
            }

            if (optionIndex == i) {
              if (blink) {
                if (i == 2) {
                  d = ">> " + GameState.strings[13 + i] + ": " + soundText + " <<";
                }
                else {
                  d = ">> " + GameState.strings[13 + i] + " <<";
                }
              }
            }
            GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 60 + i * 20);
          }
          g.setColor(0xffffff);
          GameState.drawFooter(g);
          // The cursor graphic is hidden on the sound row, where key -7 does nothing.
          if (optionIndex != 2) {
            GameState.drawCursor(g);
          }
          break;

        case 7: // Level selection
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);
          g.setColor(0xffffff);

          d = GameState.strings[8];
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 8);

          d = "< " + GameState.strings[55] + " " + game.levelNumber + " >";
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 28);

          d = GameState.strings[18];
          GameState.font.drawText(g, d, labelX[0], labelY[0]);

          drawBox(g, labelX[1], labelY[1], 80, 21);
          d = game.names[0];
          GameState.smallFont.drawText(g, d, labelX[1] + 8, labelY[1] + 4);

          drawBox(g, labelX[2], labelY[2], 159, 94);

          g.setColor(0xffffff);
          // Level n is unlocked when bit n-1 of unlockedMask is set; level 3 tests 1 << 2 = 4.
          // Unlocked levels show their uppercased text from strings[56 + n - 1], locked ones
          // strings[41].
          d = (game.unlockedMask & (1 << (game.levelNumber - 1))) == (1 << (game.levelNumber - 1)) ? GameState.strings[56 + (game.levelNumber - 1)].toUpperCase() : GameState.strings[41];
          // The text is wrapped by GameState.wrapText, and every returned line except the last is
          // drawn 9 px apart.
          String[] lines = GameState.wrapText(GameState.smallFont, d, 150, 70, 2);
          for (int i = 0; i < lines.length - 1; i++) {
            GameState.smallFont.drawText(g, lines[i], labelX[2] + 4, labelY[2] + 4 + i * 9);
          }

          // The cursor appears only for unlocked levels, the same test that lets confirm start the
          // level.
          if ( (game.unlockedMask & (1 << (game.levelNumber - 1))) == (1 << (game.levelNumber - 1))) {
            GameState.drawCursor(g);
          }
          GameState.drawFooter(g);
          break;

        case 8:
          // States 8 and 16 draw only a black screen with the footer.
          g.setColor(0x000000);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          GameState.drawFooter(g);
          break;

        case 10: // Name entry
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);

          d = GameState.strings[13];
          GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 8);

          g.setColor(0x8c8c8c);
          g.drawRect(70, 48, 81, 11);
          g.setColor(0x5a2f43);
          g.fillRect(71, 49, 80, 10);
          g.setColor(0xffff00);

          d = GameState.strings[18];
          GameState.font.drawText(g, d, 5, 48);

          // Row 0 is drawn one character per 10 px cell, 2 px into each cell.
          for (int i = 0; i < 8; i++) {
            d = "" + entryRows[0].charAt(i);
            GameState.smallFont.drawText(g, d, 71 + i * 10 + 2, 49);
          }

          if (rowIndex == 0) {
            if (blink) {
              g.setColor(0xffffff);
              g.drawRect(70, 48, 81, 11);
            }
          }

          // Rows 1 to 4 sit 28 px apart from y 80, each labelled strings[19] plus its 1-based
          // number.
          for (int i = 0; i < 4; i++) {
            g.setColor(0x8c8c8c);
            g.drawRect(70, 80 + i * 28, 81, 11);
            g.setColor(0x5a2f43);
            g.fillRect(71, 80 + i * 28 + 1, 80, 10);
            g.setColor(0xffff00);

            for (int j = 0; j < 8; j++) {
              d = "" + entryRows[i + 1].charAt(j);
              GameState.smallFont.drawText(g, d, 71 + j * 10 + 2, 80 + i * 28 + 1);
            }
            d = GameState.strings[19] + " " + (i + 1);
            GameState.font.drawText(g, d, 5, 80 + i * 28 + 1);

            if (rowIndex == i + 1) {
              if (blink) {
                g.setColor(0xffffff);
                g.drawRect(70, 80 + i * 28, 81, 11);
              }
            }
          }

          // The edited character gets a box 10 px wide at 70 + 10 * charIndex, with arrows above
          // and below. Its colour alternates between white and yellow with flashOn.
          if (editing) {
            if (flashOn) {
              g.setColor(0xffffff);
            }
            else {
              g.setColor(0xffff00);
            }
            if (rowIndex != 0) {
              g.drawRect(70 + charIndex * 10, 80 + (rowIndex - 1) * 28, 10, 11);
              GameState.arrows.drawFrame(g, 0, 70 + charIndex * 10, 80 + (rowIndex - 1) * 28 - 8);
              GameState.arrows.drawFrame(g, 1, 70 + charIndex * 10, 80 + (rowIndex - 1) * 28 + 14);
            }
            else {
              g.drawRect(70 + charIndex * 10, 48, 10, 11);
              GameState.arrows.drawFrame(g, 0, 70 + charIndex * 10, 40);
              GameState.arrows.drawFrame(g, 1, 70 + charIndex * 10, 62);
            }
          }
          GameState.drawCursor(g);
          break;

        case 11: // Grid editor
          // States map to draw modes: 11 uses mode 1, 14 mode 0 and 15 mode 2.
          drawLayoutScreen(g, (byte) 1);
          break;

        case 13:
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          GameState.drawFooter(g);
          break;

        case 14: // Layout B
          drawLayoutScreen(g, (byte) 0);
          break;

        case 15: // Layout C
          drawLayoutScreen(g, (byte) 2);
          break;

        case 16:
          g.setColor(0x000000);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          GameState.drawFooter(g);
          break;

        case 17: // Credits
          g.setColor(0x665bc4);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);

          for (int i = 0; i < 3; i++) {
            d = GameState.strings[1 + i];
            GameState.font.drawText(g, d, (w >> 1) - (GameState.font.textWidth(d) >> 1), 5 + i * 15);
          }
          drawBox(g, 10, 60, 156, 118);
          // The up arrow appears once the list has been scrolled.
          if (listIndex != 0) {
            GameState.arrows.drawFrame(g, 0, 155, 65);
          }

          if (listIndex + 14 > game.lines.length - 1) {
            listIndex = game.lines.length - 1;
            listIndex -= 14;
          }
          // The down arrow appears while more lines lie past the window.
          int lim = listIndex + 14;
          if (lim < game.lines.length - 1) {
            GameState.arrows.drawFrame(g, 1, 155, 170);
          }

          int row = 0;
          for (int i = listIndex; i < lim; i++) {
            GameState.smallFont.drawText(g, game.lines[i], 14, 64 + row * 8);
            row++;
          }
          GameState.drawFooter(g);
          break;

        case 18: // Help pages
          g.setColor(0x5c51ba);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          drawBackground(g);

          String o = GameState.strings[12] + " " + (pageIndex + 1);

          if (blink) {
            o = "< " + GameState.strings[12] + " " + (pageIndex + 1) + " >";
          }

          GameState.font.drawText(g, o, (w >> 1) - (GameState.font.textWidth(o) >> 1), 8);
          drawBox(g, 10, 30, 156, 148);

          if (itemCount != 0) {
            GameState.arrows.drawFrame(g, 0, 155, 35);
          }

          // lim1 is taken from the unclamped itemCount and only chooses whether to clamp; lim2 is
          // the real window end.
          int lim1 = itemCount + 14;

          switch (pageIndex) {
            case 0:

              if (lim1 > game.helpA.length - 1) {
                itemCount = game.helpA.length - 1;
                itemCount -= 14;
              }
              int lim2 = itemCount + 14;
              if (lim2 < game.helpA.length - 1) {
                GameState.arrows.drawFrame(g, 1, 155, 170);
              }
              int lineRow = 0;
              for (int i = itemCount; i < lim2; i++) {
                GameState.smallFont.drawText(g, game.helpA[i], 14, 34 + lineRow * 10);
                lineRow++;
              }
              break;

            case 1:

              if (lim1 > game.helpB.length - 1) {
                itemCount = game.helpB.length - 1;
                itemCount -= 14;
              }
              lim2 = itemCount + 14;
              if (lim2 < game.helpB.length - 1) {
                GameState.arrows.drawFrame(g, 1, 155, 170);
              }
              int n = 0;
              for (int i = itemCount; i < lim2; i++) {
                GameState.smallFont.drawText(g, game.helpB[i], 14, 34 + n * 10);
                n++;
              }
              break;

            case 2:

              if (lim1 > game.helpC.length - 1) {
                itemCount = game.helpC.length - 1;
                itemCount -= 14;
              }
              lim2 = itemCount + 14;
              if (lim2 < game.helpC.length - 1) {
                GameState.arrows.drawFrame(g, 1, 155, 170);
              }
              int lineNo = 0;
              for (int i = itemCount; i < lim2; i++) {
                GameState.smallFont.drawText(g, game.helpC[i], 14, 34 + lineNo * 10);
                lineNo++;
              }
              break;
          }
          GameState.drawFooter(g);
          break;

        case 20: // Splash screens
          // Each splash fills its own background colour; splashes 0 and 1 are centred, splash 2 is
          // drawn at the origin.
          switch (levelIndex) {
            case 0:
              g.setColor(0xffffff);
              g.fillRect(0, 0, w, h);
              GameState.splash0.drawFrame(g, 0, (w >> 1) - (GameState.splash0.width >> 1), (h >> 1) - (GameState.splash0.height >> 1));
              break;

            case 1:
              g.setColor(0x7984a5);
              g.fillRect(0, 0, w, h);
              GameState.splash1.drawFrame(g, 0, (w >> 1) - (GameState.splash1.width >> 1), (h >> 1) - (GameState.splash1.height >> 1));
              break;

            case 2:
              g.setColor(0x375db2);
              g.fillRect(0, 0, w, h);
              GameState.splash2.drawFrame(g, 0, 0, 0);
              break;
          }
          break;
      }

      // The pause overlay is drawn last, covering whatever screen was painted.
      if (GameCanvas.paused) {
        drawIntro(g);
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * Returns without change if any slot shares its colour with a neighbour in the ring 0-1, 1-2,
   * 2-3, 3-0. Otherwise slots 2 and 3 swap places, so colours 0,1,2,3 become 0,1,3,2.
   */
  private void swapIfDuplicate() {
    if (GameState.slotColors[0] == GameState.slotColors[3]) {
      return;
    }
    if (GameState.slotColors[0] == GameState.slotColors[1]) {
      return;
    }
    if (GameState.slotColors[1] == GameState.slotColors[2]) {
      return;
    }
    if (GameState.slotColors[2] == GameState.slotColors[3]) {
      return;
    }
    swapLastPair();
  }

  /**
   * Moves the digit, colour and count of slot 3 and slot 2 together, so each slot keeps its three
   * values matched.
   */
  private void swapLastPair() {
    int dig = GameState.slotDigits[3];
    int col = GameState.slotColors[3];
    int cnt = GameState.slotCounts[3];
    GameState.slotDigits[3] = GameState.slotDigits[2];
    GameState.slotColors[3] = GameState.slotColors[2];
    GameState.slotCounts[3] = GameState.slotCounts[2];
    GameState.slotDigits[2] = dig;
    GameState.slotColors[2] = col;
    GameState.slotCounts[2] = cnt;
  }

  /**
   * Reacts to one key code for the current screenState. Codes 50, 56, 52, 54 and 53 are MIDP's 2,
   * 8, 4, 6 and 5 keys, each paired with a negative code for the same action; -6 and -7 act as
   * back and accept per screen.
   */
  public final void handleKey(int k) {
    // While paused, only -7 does anything: it resumes the game. Every other key is dropped.
    if (GameCanvas.paused) {
      if (k == -7) {
        canvas.resumeGame();
      }
      return;
    }

    switch (screenState) {
      case 0:
        // With help shown, confirming asks the canvas to exit. Otherwise the menu opens, music
        // starts if sound is on, and the splash images are released.
        if (k == 53 || k == -5 || k == -7) {
          if (helpVisible) {
            canvas.exitRequested = true;
          }
          else {
            screenState = 1;
            if (GameState.soundOn) {
              game.startMusic();
            }
            GameState.resetGame();
            GameState.splash0 = null;
            GameState.splash1 = null;
            GameState.splash2 = null;
          }
        }
        if (k == -6) {
          if (helpVisible) {
            helpVisible = false;
          }
          else {
            helpVisible = true;
          }
        }
        break;

      case 1:
        if (!helpVisible) {
          // Up from 0 wraps to 5; down from 5 wraps to 0.
          if (k == 50 || k == -1) {
            menuIndex = menuIndex < 1 ? (byte) (menuIndex + 5) : (byte) (menuIndex - 1);
          }
          if (k == 56 || k == -2) {
            menuIndex = menuIndex > 4 ? (byte) (menuIndex - 5) : (byte) (menuIndex + 1);
          }
        }
        if (k == -6) {
          helpVisible = !helpVisible;
        }

        if (k == 53 || k == -5 || k == -7) {
          if (!helpVisible) {
            switch (menuIndex) {
              case 0: // New game
                // Starting at once: speed -1, a random hard mode, a fresh generate, slot 0 on
                // digit 0 with 4 and slot 1 on digit 8 with 4. Then canvas.state 11 hands control
                // away from this screen.
                GameState.speed = -1;
                GameState.hardMode = game.nextInt(0, 1) == 1 ? true : false;
                GameState.generate();
                game.newGame = false;
                GameState.slotDigits[0] = 0;
                GameState.slotCounts[0] = 4;
                GameState.slotDigits[1] = 8;
                GameState.slotCounts[1] = 4;
                canvas.state = 11;
                break;

              case 1: // Level select
                screenState = 7;
                break;

              case 2: // Game setup
                // Setup opens on page 0 with the cursor on slot 1, since slot 0's digit cannot be
                // changed in select mode.
                GameState.generate();
                GameState.speed = 0;
                gridCursor = 1;
                screenState = 4;
                break;

              case 3: // Settings
                screenState = 5;
                break;

              case 4: // Credits
                screenState = 17;
                break;

              case 5: // Help screen
                screenState = 18;
                break;
            }
          }
          else {
            canvas.exitRequested = true;
          }
        }
        break;

      case 4:
        game.newGame = false;
        if (subScreen == 0) {
          // Outside select mode, arrows follow navTable: from code 0, up goes to 3, down to 1,
          // left to colour 8 and right to count 12.
          if (!selectMode) {
            if (k == 50 || k == -1) {
              gridCursor = navTable[gridCursor][0];
            }
            if (k == 56 || k == -2) {
              gridCursor = navTable[gridCursor][1];
            }
            if (k == 52 || k == -3) {
              gridCursor = navTable[gridCursor][2];
            }
            if (k == 54 || k == -4) {
              gridCursor = navTable[gridCursor][3];
            }
          }
          else {
            // Slot 0's digit is locked; slots 1 to 3 step through digits that no other slot holds.
            if (k == 50 || k == -1) {
              if (gridCursor != 0) {
                decrementCell();
              }
            }
            if (k == 56 || k == -2) {
              if (gridCursor != 0) {
                incrementCell();
              }
            }
          }
          if (k == 53 || k == -5) {
            switch (gridCursor) {
              case 8:
              case 9:
              case 10:
              case 11:
                // Colours cycle 0, 1, 2, 3, 0.
                if (++GameState.slotColors[gridCursor - 8] >= 4) {
                  GameState.slotColors[gridCursor - 8] = 0;
                }
                break;

              case 12:
              case 13:
              case 14:
              case 15:
                // Counts cycle 1 to 4 while the total is under 9. At 9 a press can only lower a
                // count of 2 or more back to 1. With counts 4,4,1,0, a press on the third slot's
                // count leaves it at 1.
                int sum = GameState.slotCounts[0] + GameState.slotCounts[1] +
                    GameState.slotCounts[2] + GameState.slotCounts[3];
                if (sum < 9) {
                  if (++GameState.slotCounts[gridCursor - 12] >= 5) {
                    GameState.slotCounts[gridCursor - 12] = 1;
                  }
                }
                else {
                  if (GameState.slotCounts[gridCursor - 12] >= 2) {
                    GameState.slotCounts[gridCursor - 12] = 1;
                  }
                }
                break;

              default:
                // Codes 0 to 3 reach here and toggle select mode for that slot.
                selectMode = !selectMode;
                break;
            }
          }
        }
        else { /* Sub-screen B */
          // Page 1 rows wrap through 0 to 4.
          if (k == 50 || k == -1) {
            gridCursor--;
            if (gridCursor < 0) {
              gridCursor += 5;
            }
          }
          if (k == 56 || k == -2) {
            gridCursor++;
            if (gridCursor > 4) {
              gridCursor -= 5;
            }
          }
          if (k == 53 || k == -5) {
            switch (gridCursor) {
              case 0:
                // Each press cycles its option: skin and music 0 to 5, multiplier 0 to 2, speed 0
                // to 4, hard mode on or off.
                ++GameState.skin;
                if (GameState.skin >= 6) {
                  GameState.skin = 0;
                }
                break;

              case 1:
                ++GameState.music;
                if (GameState.music >= 6) {
                  GameState.music = 0;
                }
                break;

              case 2:
                ++GameState.multiplier;
                if (GameState.multiplier >= 3) {
                  GameState.multiplier = 0;
                }
                break;

              case 3:
                ++GameState.speed;
                if (GameState.speed >= 5) {
                  GameState.speed = 0;
                }
                break;

              case 4:
                GameState.hardMode = !GameState.hardMode;
                break;

              default:

                break;
            }
          }
        }
        // Only a valid setup moves forward: page 0 goes to page 1, and page 1 hands off to
        // gameplay through canvas.state 11.
        if (k == -7 && isValidSetup()) {
          if (subScreen == 0) {
            ++subScreen;
            gridCursor = 0;
            selectMode = false;
          }
          else {
            // Colours are checked and reordered before the slots go to gameplay, and page 0 is
            // restored for the next visit.
            swapIfDuplicate();
            Terrain.buildStep = 0;
            canvas.state = 11;
            subScreen = 0;
            gridCursor = 1;
          }
        }

        // Back on page 0 returns to the main menu and resets cursors; on page 1 it returns to page
        // 0.
        if (k == -6) {
          if (subScreen == 0) {
            selectMode = false;
            screenState = 1;
            resetInput();
          }
          else {
            subScreen--;
            gridCursor = 0;
            selectMode = false;
          }
        }
        break;

      case 5: // Settings
        if (k == 50 || k == -1) {
          // Rows wrap through 0, 1, 2.
          optionIndex = optionIndex == 0 ? 2 : optionIndex - 1;
        }
        if (k == 56 || k == -2) {
          optionIndex = optionIndex == 2 ? 0 : optionIndex + 1;
        }
        // Leaving settings also saves, which keeps sound changes.
        if (k == -6) {
          screenState = 1;
          resetInput();
          saveProgress();
        }

        if (k == -7 || k == -5 || k == 53) {
          if (optionIndex == 0) {
            // Each row becomes 8 spaces with game.names[i] copied over the start, so every row is
            // exactly 8 characters for the editor.
            for (int i = 0; i < 5; i++) {
              entryRows[i] = "";
              for (int j = 0; j < 8; j++) {
                entryRows[i] = entryRows[i] + " ";
              }
              char rowChars[] = entryRows[i].toCharArray();
              for (int j = 0; j < game.names[i].length(); j++) {
                rowChars[j] = game.names[i].charAt(j);
              }
              entryRows[i] = new String(rowChars);
            }
          }
          if (optionIndex == 0) {
            screenState = 10;
          }
          if (optionIndex == 1) {
            screenState = 11;
            loadCellLayout((byte) 0);
            menuCursor = 0;
          }
          if (optionIndex == 2) {
            // Key -7 on the sound row leaves the switch without toggling.
            if (k == -7) {
              break;
            }
            if (GameState.soundOn) {
              game.stopMusic();
              GameState.soundOn = false;
            }
            else {
              GameState.soundOn = true;
              game.startMusic();
            }
          }
        }
        break;

      case 7: // Level select
        // Levels wrap through 1 to 12 in both directions.
        if (k == 52 || k == -3) {
          game.levelNumber--;
          if (game.levelNumber < 1) {
            game.levelNumber = 12;
          }
        }

        if (k == 54 || k == -4) {
          game.levelNumber++;
          if (game.levelNumber > 12) {
            game.levelNumber = 1;
          }
        }
        if (k == -6) {
          screenState = 1;
          resetInput();
        }

        if (k == 53 || k == -5 || k == -7) {
          // Locked levels ignore confirm.
          if ( (game.unlockedMask & (1 << (game.levelNumber - 1))) == (1 << (game.levelNumber - 1))) {
            game.newGame = true;
            // Level play presets differ from a new game: slot 0 gets count 1 and slot 1 count 3.
            GameState.slotDigits[0] = 0;
            GameState.slotCounts[0] = 1;
            GameState.slotDigits[1] = 8;
            GameState.slotCounts[1] = 3;
            canvas.state = 11;
          }
        }
        break;

      case 8:
        // Back from state 8 goes to state 2, which neither method here handles.
        if (k == -6) {
          screenState = 2;
          resetInput();
        }
        break;

      case 10: // Name entry
        if (!editing) {
          // Outside edit mode, up and down move between the five rows with wrap.
          if (k == 50 || k == -1) {
            rowIndex--;
            if (rowIndex < 0) {
              rowIndex = 4;
            }
          }
          if (k == 56 || k == -2) {
            rowIndex++;
            if (rowIndex > 4) {
              rowIndex = 0;
            }
          }
        }
        else {
          // Up steps the character forward through space, 0-9, A-Z and wraps. 'Z' + 1 becomes
          // space, '!' jumps to '0', and ':' jumps to 'A'.
          if (k == 50 || k == -1) {
            char ch = entryRows[rowIndex].charAt(charIndex);
            ch++;
            if (ch > 'Z') {
              ch = ' ';
            }
            if (ch == '!') {
              ch = '0';
            }
            if (ch > '9' && ch < 'A') {
              ch = 'A';
            }
            char charArr[] = entryRows[rowIndex].toCharArray();
            charArr[charIndex] = ch;
            entryRows[rowIndex] = new String(charArr);
          }
          // Down runs the same cycle backward: 'A' - 1 becomes '9', '/' becomes space, and a space
          // (code 31 after the decrement) becomes 'Z'.
          if (k == 56 || k == -2) {
            char ch = entryRows[rowIndex].charAt(charIndex);
            ch--;
            if (ch < 'A' && ch > '9') {
              ch = '9';
            }
            if (ch < '0' && ch > ' ') {
              ch = ' ';
            }
            if (ch == 31) {
              ch = 'Z';
            }

            char charArr[] = entryRows[rowIndex].toCharArray();
            charArr[charIndex] = ch;
            entryRows[rowIndex] = new String(charArr);
          }
          // The column stops at 0 and 7 instead of wrapping.
          if (k == 52 || k == -3) {
            charIndex--;
            if (charIndex < 0) {
              charIndex = 0;
            }
          }
          if (k == 54 || k == -4) {
            charIndex++;
            if (charIndex > 7) {
              charIndex = 7;
            }
          }
        }

        // Saves each row with trailing spaces trimmed, scanning from column 7 down to 1. "AB
        // " keeps columns 0 and 1 as "AB". A row with no other non-space keeps just its first
        // character.
        if (k == -7) {
          int lastIndex = 0;
          for (int i = 0; i < 5; i++) {
            lastIndex = 0;
            for (int j = 7; j > 0; j--) {
              if (entryRows[i].charAt(j) != ' ') {
                lastIndex = j;
                break;
              }
            }
            game.names[i] = entryRows[i].substring(0, lastIndex + 1);
          }
          editing = false;
          screenState = 5;
          saveProgress();
          resetInput();
        }

        // The centre key toggles edit mode on the current row; starting an edit always begins at
        // column 0.
        if (k == 53 || k == -5) {
          if (!editing) {
            charIndex = 0;
            editing = true;
          }
          else {
            editing = false;
          }
        }
        break;

      case 11: // Grid editor
        // States 11, 14 and 15 share this layout: the cursor wraps through 0 to 12, left/right on
        // a cell change its value, and left/right on row 0 save the values and switch to the
        // neighbouring layout.
        if (k == 50 || k == -1) {
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = 12;
          }
        }
        if (k == 56 || k == -2) {
          menuCursor++;
          if (menuCursor > 12) {
            menuCursor = 0;
          }
        }
        // In state 11 cell values wrap between -1 and 9; -1 draws as the cursor bar instead of
        // slots.
        if (k == 52 || k == -3) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]--;
            if (cellData[menuCursor - 1][2] < -1) {
              cellData[menuCursor - 1][2] = 9;
            }
          }
          else {
            screenState = 15;
            // Values go back to layoutData column 0 with the first two rows swapped: cellData[1]
            // to row 12, cellData[0] to row 13, rows 2 to 11 directly. loadCellLayout uses the
            // same mapping when reading.
            GameState.layoutData[12][0] = (byte) cellData[1][2];
            GameState.layoutData[13][0] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][0] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 2);
          }
        }
        if (k == 54 || k == -4) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]++;
            if (cellData[menuCursor - 1][2] > 9) {
              cellData[menuCursor - 1][2] = -1;
            }
          }
          else {
            screenState = 14;
            GameState.layoutData[12][0] = (byte) cellData[1][2];
            GameState.layoutData[13][0] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][0] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 1);
          }
        }
        // Key -7 saves the values, returns to settings and writes progress.
        if (k == -7) {
          GameState.layoutData[12][0] = (byte) cellData[1][2];
          GameState.layoutData[13][0] = (byte) cellData[0][2];
          for (int i = 2; i < 12; i++) {
            GameState.layoutData[i][0] = (byte) cellData[i][2];
          }
          setCharging();
          saveProgress();
        }
        break;

      // State 14 edits layoutData column 2 with values 0 to 5. Left goes to state 11, right to
      // state 15.
      case 14: // Layout B navigation
        if (k == 50 || k == -1) {
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = 12;
          }
        }
        if (k == 56 || k == -2) {
          menuCursor++;
          if (menuCursor > 12) {
            menuCursor = 0;
          }
        }
        if (k == 52 || k == -3) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]--;
            if (cellData[menuCursor - 1][2] < 0) {
              cellData[menuCursor - 1][2] = 5;
            }
          }
          else {
            screenState = 11;
            GameState.layoutData[12][2] = (byte) cellData[1][2];
            GameState.layoutData[13][2] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][2] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 0);
          }
        }
        if (k == 54 || k == -4) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]++;
            if (cellData[menuCursor - 1][2] > 5) {
              cellData[menuCursor - 1][2] = 0;
            }
          }
          else {
            screenState = 15;
            GameState.layoutData[12][2] = (byte) cellData[1][2];
            GameState.layoutData[13][2] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][2] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 2);
          }
        }
        if (k == -7) {
          GameState.layoutData[12][2] = (byte) cellData[1][2];
          GameState.layoutData[13][2] = (byte) cellData[0][2];
          for (int i = 2; i < 12; i++) {
            GameState.layoutData[i][2] = (byte) cellData[i][2];
          }
          setCharging();
          saveProgress();
        }
        break;

      // State 15 edits layoutData column 1 with values 0 to 9. Left goes to state 14, right to
      // state 11, so right moves 11, 14, 15 and left reverses that.
      case 15: // Layout C navigation
        if (k == 50 || k == -1) {
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = 12;
          }
        }
        if (k == 56 || k == -2) {
          menuCursor++;
          if (menuCursor > 12) {
            menuCursor = 0;
          }
        }
        if (k == 52 || k == -3) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]--;
            if (cellData[menuCursor - 1][2] < 0) {
              cellData[menuCursor - 1][2] = 9;
            }
          }
          else {
            screenState = 14;
            GameState.layoutData[12][1] = (byte) cellData[1][2];
            GameState.layoutData[13][1] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][1] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 1);
          }
        }
        if (k == 54 || k == -4) {
          if (menuCursor != 0) {
            cellData[menuCursor - 1][2]++;
            if (cellData[menuCursor - 1][2] > 9) {
              cellData[menuCursor - 1][2] = 0;
            }
          }
          else {
            screenState = 11;
            GameState.layoutData[12][1] = (byte) cellData[1][2];
            GameState.layoutData[13][1] = (byte) cellData[0][2];
            for (int i = 2; i < 12; i++) {
              GameState.layoutData[i][1] = (byte) cellData[i][2];
            }
            loadCellLayout((byte) 0);
          }
        }
        if (k == -7) {
          GameState.layoutData[12][1] = (byte) cellData[1][2];
          GameState.layoutData[13][1] = (byte) cellData[0][2];
          for (int i = 2; i < 12; i++) {
            GameState.layoutData[i][1] = (byte) cellData[i][2];
          }
          setCharging();
          saveProgress();
        }
        break;

      case 17: // Credits screen
        // Up stops at 0; down has no upper limit here because render clamps listIndex to the last
        // full window.
        if (k == 50 || k == -1) {
          listIndex--;
          if (listIndex < 0) {
            listIndex = 0;
          }
        }
        if (k == 56 || k == -2) {
          listIndex++;
        }
        if (k == -6) {
          listIndex = 0;
          screenState = 1;
          resetInput();
        }
        break;

      case 18: // Help pages
        // Same scrolling as the credits, applied to the current help page.
        if (k == 50 || k == -1) {
          itemCount--;
          if (itemCount < 0) {
            itemCount = 0;
          }
        }
        if (k == 56 || k == -2) {
          itemCount++;
        }
        // Changing page wraps through 0 to 2 and returns to the top.
        if (k == 52 || k == -3) {
          itemCount = 0;
          pageIndex--;
          if (pageIndex < 0) {
            pageIndex = 2;
          }
          String title = GameState.strings[68 + pageIndex].toUpperCase();
        }
        if (k == 54 || k == -4) {
          itemCount = 0;
          pageIndex++;
          if (pageIndex > 2) {
            pageIndex = 0;
          }
          String title = GameState.strings[68 + pageIndex].toUpperCase();
        }
        if (k == -6) {
          pageIndex = 0;
          itemCount = 0;
          screenState = 1;
          resetInput();
        }
        break;

      case 19:
        return;

      case 20: // Splash
        // Any key skips to the next splash and restarts its timer. Past the last one, levelIndex
        // stays at 2 and the title screen opens.
        ++levelIndex;
        tickCount = 0;
        if (levelIndex > 2) {
          --levelIndex;
          screenState = 0;
        }
        break;
    }

  }

  /**
   * Closes a layout editor by returning to settings with fresh cursors.
   */
  private void setCharging() {
    screenState = 5;
    resetInput();
  }

  /**
   * Key 42, MIDP's star key, calls the canvas's hideNotify.
   */
  public final void handleSystemKey(int k) {
    if (k == 42) {
      canvas.hideNotify();
    }
  }

  /**
   * Moves the selected slot to the next digit no other slot holds, wrapping 9 to 0, and moves the
   * slot's bit in usedDigitsMask with it. From 9 with digits 0 and 8 in use, it skips 0 and stops
   * at 1.
   */
  private void incrementCell() {
    // Once the counts total 9, an empty slot (digit 9) cannot be filled.
    if ( (GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3]) == 9) {
      if (GameState.slotDigits[gridCursor] == 9) {
        return;
      }
    }
    boolean isValid = false;
    int prev = GameState.slotDigits[gridCursor];
    while (!isValid) {
      ++GameState.slotDigits[gridCursor];
      if (GameState.slotDigits[gridCursor] > 9) {
        GameState.slotDigits[gridCursor] = 0;
      }
      // A digit is free when its bit is clear. The old digit's bit is freed, and the new one is
      // marked unless it is 9.
      if ( (usedDigitsMask & (1 << GameState.slotDigits[gridCursor])) != (1 << GameState.slotDigits[gridCursor])) {
        usedDigitsMask &= ~ (1 << prev);
        if (GameState.slotDigits[gridCursor] != 9) {
          usedDigitsMask |= 1 << GameState.slotDigits[gridCursor];
        }
        isValid = true;
      }
    }
  }

  /**
   * Mirror of incrementCell, stepping downward and wrapping 0 to 9.
   */
  private void decrementCell() {
    if ( (GameState.slotCounts[0] + GameState.slotCounts[1] + GameState.slotCounts[2] + GameState.slotCounts[3]) == 9) {
      if (GameState.slotDigits[gridCursor] == 9) {
        return;
      }
    }
    boolean found = false;
    int prev = GameState.slotDigits[gridCursor];
    while (!found) {
      --GameState.slotDigits[gridCursor];
      if (GameState.slotDigits[gridCursor] < 0) {
        GameState.slotDigits[gridCursor] = 9;
      }
      if ( (usedDigitsMask & (1 << GameState.slotDigits[gridCursor])) != (1 << GameState.slotDigits[gridCursor])) {
        usedDigitsMask &= ~ (1 << prev);
        if (GameState.slotDigits[gridCursor] != 9) {
          usedDigitsMask |= 1 << GameState.slotDigits[gridCursor];
        }
        found = true;
      }
    }
  }

  /**
   * Clears all cursors and edit flags. usedDigitsMask is seeded with slot 0's digit only, before
   * slots 1 to 3 are changed in select mode.
   */
  public final void resetInput() {
    menuIndex = 0;
    optionIndex = 0;
    rowIndex = 0;
    editing = false;
    charIndex = 0;
    gridCursor = 0;
    selectMode = false;
    usedDigitsMask = 0;
    usedDigitsMask |= 1 << GameState.slotDigits[0];
    // levelNumber ends on the highest unlocked level among the 12 bits: a mask of binary 101 gives
    // level 3.
    for (int i = 0; i < 12; i++) {
      if ( (game.unlockedMask & (1 << i)) == (1 << i)) {
        game.levelNumber = (byte) (i + 1);
      }
    }
  }

  /**
   * Normalises counts and then tests the setup. A slot with digit 9 gets count 0, other slots get
   * at least 1. Passing needs two or more non-empty slots, at least one colour change between
   * them, and at least one slot on digits 0 to 3.
   */
  private boolean isValidSetup() {
    boolean result = true;
    int validDigits = 0;
    int distinctColors = 0;
    int hardNumbers = 0;
    int lastColor = -1;
    for (int i = 0; i < 4; i++) {
      if (GameState.slotDigits[i] < 9) {
        if (GameState.slotCounts[i] < 1) {
          GameState.slotCounts[i] = 1;
        }
      }
      else {
        GameState.slotCounts[i] = 0;
      }
      if (GameState.slotDigits[i] < 9) {
        validDigits++;
        // Counts colour changes from one non-empty slot to the next, starting from -1: colours 0,0
        // give 1 and fail, colours 0,1,0 give 3.
        if (GameState.slotColors[i] != lastColor) {
          distinctColors++;
          lastColor = GameState.slotColors[i];
        }
      }
    }
    for (int i = 0; i < 4; i++) {
      // Digits below 4 are the ones the setup page labels "H".
      if (GameState.slotDigits[i] < 4) {
        hardNumbers++;
      }
    }
    if (validDigits < 2) {
      result = false;
    }
    if (distinctColors < 2) {
      result = false;
    }
    if (hardNumbers == 0) {
      result = false;
    }
    return result;
  }

  /**
   * Grey outer frame, black inner frame 1 px in, then a fill 2 px in.
   */
  private static void drawBox(Graphics g, int x, int y, int w, int h) {
    g.setColor(0x8c8c8c);
    g.drawRect(x, y, w, h);
    g.setColor(0x000000);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(0x5a2f43);
    g.fillRect(x + 2, y + 2, w - 3, h - 3);
  }

  /**
   * Moves and draws the background clouds. Its state is kept per instance, and it is called from
   * most screens' render paths.
   */
  private void drawBackground(Graphics g) {
    // particleTick counts up by frame time and resets at 100, so clouds advance about every 100 ms
    // of rendered time, or on every frame while it stays 0.
    particleTick += canvas.frameTime;
    if (particleTick >= 100) {
      particleTick = 0;
    }
    int targetX = 0;
    int targetY = 0;
    int targetFrame = 0;
    for (int i = 0; i < particles.length; i++) {
      // Clouds wrap sideways: past width + 10 a cloud restarts at -50 with a new random y, and
      // below -50 it jumps to width + 10.
      if (particleTick == 0 && !GameCanvas.paused) {
        particles[i][0] += particles[i][2];
        if (particles[i][0] > GameCanvas.screenWidth + 10) {
          particles[i][0] = -50;
          particles[i][1] = game.nextInt(0, GameCanvas.screenHeight - 20);
        }
        if (particles[i][0] < -50) {
          particles[i][0] = GameCanvas.screenWidth + 10;
          particles[i][1] = game.nextInt(0, GameCanvas.screenHeight - 20);
        }
      }
      targetFrame = 0;
      // Even-indexed clouds use frame 1 and odd ones frame 0.
      if (i % 2 == 0) {
        targetFrame = 1;
      }
      targetX = particles[i][0];
      targetY = particles[i][1];
      GameState.cloud.drawFrame(g, targetFrame, targetX, targetY);
    }
  }

  /**
   * Draws one layout value as a row of slot sprites inside a bar. Highlighted rows get toggle
   * arrows on both sides and a border that flashes with blink.
   */
  private void drawCell(Graphics g, int cellX, int cellY, byte value,
                               byte mode, boolean highlighted) {
    int bodyColor = 0x000000;
    int cellW = 0;
    int numSlots = 0;
    Drawable cellSprite = GameState.cellA;
    // Mode 0 draws 5 green slots in a 44 px bar, mode 1 nine slots in a 40 px bar, and mode 2 nine
    // slots in a 49 px bar, each with its own sprite.
    switch (mode) {
      case 0:
        cellW = 44;
        numSlots = 5;
        bodyColor = 0x4cae44;
        cellSprite = GameState.cellC;
        break;

      case 1:
        cellW = 40;
        numSlots = 9;
        bodyColor = 0x247eb4;
        cellSprite = GameState.cellA;
        break;

      case 2:
        cellW = 49;
        numSlots = 9;
        bodyColor = 0x247eb4;
        cellSprite = GameState.cellB;
        break;
    }

    g.setColor(bodyColor);
    g.fillRect(cellX + 1, cellY, cellW - 2, 13);
    for (int i = 0; i < numSlots; i++) {
      // A value of -1 draws a filled bar with the cursor icon instead of slots.
      if (value == -1) {
        g.setColor(0x247eb4);
        g.fillRect(cellX + 1, cellY, cellW - 2, 13);
        GameState.cursor.drawAt(g, cellX + 11, cellY + 2);
        if (!highlighted) {
          continue;
        }
      }
      else {
        // Slots below the value use the filled frame 1: value 3 in mode 0 fills slots 0 to 2 and
        // leaves 3 and 4 empty.
        if (i < value) {
          cellSprite.drawFrame(g, 1, cellX + i * cellSprite.width + 2, cellY);
        }
        else {
          cellSprite.drawFrame(g, 0, cellX + i * cellSprite.width + 2, cellY);
        }
        if (!highlighted) {
          continue;
        }
      }
      // The arrows sit 2 px right of the bar and 28 px left of it.
      GameState.toggle.drawFrame(g, 1, cellX + cellW + 2, cellY + 2);
      GameState.toggle.drawFrame(g, 0, cellX - 28, cellY + 2);
    }
    // Only the highlighted row's border turns yellow, and only on blink frames.
    if (highlighted) {
      if (blink) {
        g.setColor(0xffff00);
      }
      else {
        g.setColor(0x8c8c8c);
      }
    }
    else {
      g.setColor(0x8c8c8c);
    }
    g.drawRect(cellX, cellY, cellW - 1, 13);
  }

  /**
   * Fills cellData for an editor. Editor modes map to layoutData columns: mode 0 to 0, mode 1 to
   * 2, mode 2 to 1. Each row gets fixed sprite-sheet offsets, rows 12 and 13 of layoutData swap
   * into cellData 1 and 0, and cellData rows 12 to 17 are hidden.
   */
  private void loadCellLayout(byte mode) {
    int srcMode = 0;
    switch (mode) {
      case 0:
        srcMode = 0;
        break;

      case 1:
        srcMode = 2;
        break;

      case 2:
        srcMode = 1;
        break;
    }

    cellData[0][0] = 2;
    cellData[0][1] = 2;
    cellData[0][2] = GameState.layoutData[13][srcMode];

    cellData[1][0] = 2;
    cellData[1][1] = 47;
    cellData[1][2] = GameState.layoutData[12][srcMode];

    cellData[2][0] = 32;
    cellData[2][1] = 2;
    cellData[2][2] = GameState.layoutData[2][srcMode];

    cellData[3][0] = 32;
    cellData[3][1] = 17;
    cellData[3][2] = GameState.layoutData[3][srcMode];

    cellData[4][0] = 77;
    cellData[4][1] = 47;
    cellData[4][2] = GameState.layoutData[4][srcMode];

    cellData[5][0] = 17;
    cellData[5][1] = 92;
    cellData[5][2] = GameState.layoutData[5][srcMode];

    cellData[6][0] = 17;
    cellData[6][1] = 32;
    cellData[6][2] = GameState.layoutData[6][srcMode];

    cellData[7][0] = 47;
    cellData[7][1] = 32;
    cellData[7][2] = GameState.layoutData[7][srcMode];

    cellData[8][0] = 62;
    cellData[8][1] = 32;
    cellData[8][2] = GameState.layoutData[8][srcMode];

    cellData[9][0] = 2;
    cellData[9][1] = 62;
    cellData[9][2] = GameState.layoutData[9][srcMode];

    cellData[10][0] = 62;
    cellData[10][1] = 77;
    cellData[10][2] = GameState.layoutData[10][srcMode];

    cellData[11][0] = 77;
    cellData[11][1] = 77;
    cellData[11][2] = GameState.layoutData[11][srcMode];

    // -2 tells drawLayoutScreen to skip the row, leaving 12 visible rows that match menuCursor's
    // range of 1 to 12.
    cellData[12][2] = -2;
    cellData[13][2] = -2;
    cellData[14][2] = -2;
    cellData[15][2] = -2;
    cellData[16][2] = -2;
    cellData[17][2] = -2;
  }

  /**
   * Draws a layout editor: the title, the switchable layout name, then each visible cellData row
   * as a 16x16 icon and a drawCell bar. The left column holds rows 0 to 7, the right column rows 8
   * onward.
   */
  private void drawLayoutScreen(Graphics g, byte mode) {
    // blink is also inverted each frame here, on top of the timer's toggling.
    blink = !blink;
    String label;
    // This local labelY shadows the static labelY array inside this method.
    int labelY = 48;
    int labelYSmall = 17;
    int titleY = 8;
    int subtitleY = 28;

    int w = GameCanvas.screenWidth;
    g.setColor(0x665bc4);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    drawBackground(g);

    String modeTitle = GameState.strings[14];
    GameState.font.drawText(g, modeTitle, (w >> 1) - (GameState.font.textWidth(modeTitle) >> 1), titleY);

    // On row 0 the brackets move between "< " and "<  " with blink, showing that left/right switch
    // layouts.
    if (menuCursor == 0) {
      if (blink) {
        label = "< " + GameState.strings[24 + mode] + " >";
      }
      else {
        label = "<  " + GameState.strings[24 + mode] + "  >";
      }
    }
    else {
      label = "<  " + GameState.strings[24 + mode] + "  >";
    }

    String modeLabel = label;
    GameState.font.drawText(g, modeLabel, (w >> 1) - (GameState.font.textWidth(modeLabel) >> 1), subtitleY);

    for (int i = 0; i < 8; i++) {
      if (cellData[i][2] != -2) {
        // The icon is cut from the shared sprite sheet by clipping to a 16x16 window and shifting
        // the image by the row's offsets. The full-screen clip is restored before the bar is
        // drawn.
        g.setClip(20, labelY + i * labelYSmall, 16, 16);
        g.drawImage(GameState.sprites, 20 - cellData[i][0], labelY + i * labelYSmall - cellData[i][1], 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (menuCursor == i + 1) {
          drawCell(g, 40, labelY + i * labelYSmall + 1, (byte) cellData[i][2], mode, true);
        }
        else {
          drawCell(g, 40, labelY + i * labelYSmall + 1, (byte) cellData[i][2], mode, false);
        }
      }
    }
    // Right-column rows start again at the top; rows 12 onward are -2 and are skipped.
    for (int i = 8; i < 17; i++) {
      if (cellData[i][2] != -2) {
        g.setClip(100, labelY + (i - 8) * labelYSmall, 16, 16);
        g.drawImage(GameState.sprites, 100 - cellData[i][0], labelY + (i - 8) * labelYSmall - cellData[i][1], 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (menuCursor == i + 1) {
          drawCell(g, 120, labelY + (i - 8) * labelYSmall + 1, (byte) cellData[i][2], mode, true);
        }
        else {
          drawCell(g, 120, labelY + (i - 8) * labelYSmall + 1, (byte) cellData[i][2], mode, false);
        }
      }
    }

    GameState.drawCursor(g);
  }

  // Overlay drawn while the game is paused
  private void drawIntro(Graphics g) {
    // Music is stopped on every frame the overlay draws, then 14 px tiles cover the screen before
    // the two texts.
    game.stopMusic();
    int sx = 0;
    int sy = 0;
    while (sx < GameCanvas.screenWidth) {
      sy = 0;
      while (sy < GameCanvas.screenHeight) {
        GameState.tile.drawFrame(g, 0, sx, sy);
        sy += 14;
      }
      sx += 14;
    }
    // strings[71] is drawn centred, and strings[72] at the bottom right, 5 px from the edge.
    game.drawText(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                      GameState.strings[71], 0xffffff, true);
    String bottomText = GameState.strings[72];
    game.drawText(g,
                      GameCanvas.screenWidth - GameState.smallFont.textWidth(bottomText) - 5,
                      GameCanvas.screenHeight - 14, bottomText, 0xffffff, false);

  }

  /**
   * A failed save is ignored, so the calling screen still changes.
   */
  private void saveProgress() {
    try {
      game.save();
    }
    catch (Exception ex) {}
  }

  /**
   * Each setter returns the value just stored.
   */
  public static boolean setBlink(boolean blink) {
    return SudokuScreen.blink = blink;
  }

  public static boolean isBlink() {
    return blink;
  }

  public static boolean setFlashOn(boolean isFlashOn) {
    return flashOn = isFlashOn;
  }

  public static boolean isFlashOn() {
    return flashOn;
  }

  /**
   * Returns the count before the increment.
   */
  public static int nextTick() {
    return tickCount++;
  }

  public static int getTick() {
    return tickCount;
  }

  public static int setTick(int tickCount) {
    return SudokuScreen.tickCount = tickCount;
  }

  /**
   * Returns the splash index before the increment.
   */
  public static int nextLevel() {
    return levelIndex++;
  }

  public static int getLevel() {
    return levelIndex;
  }

  public static int setLevel(int levelIndex) {
    return SudokuScreen.levelIndex = levelIndex;
  }

  static {
    final byte byteOffsets[] = {40, 78, 116};
    final int intOffsets[] = {40, 80, 120};
    final short shortOffsets[] = {80, 156};
    usedDigitsMask = 0;
    // navTable rows follow cursor codes: row 8, a colour swatch, sends up to 11, down to 9, and
    // left or right to 12.
    navTable = new byte[][] {
        {3, 1, 8, 12}
        , {3, 2, 9, 13}, {1, 3, 10, 14}, {2, 1, 11, 15}, {20, 5, 1, 8},
        {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11}, {11, 9, 12, 12}, {8, 10, 13, 1},
        {9, 11, 14, 2}, {10, 8, 15, 3}, {15, 13, 8, 8}, {12, 14, 1, 9}, {13, 15, 2, 10},
        {14, 12, 3, 11}, {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20},
        {17, 8, 19, 21}, {17, 12, 20, 18}
        };
    // Level-select positions, matched by index with labelY.
    labelX = new int[] {10, 85, 9, 11, 88};
    labelY = new int[] {55, 51, 81, 167, 161};
  }

}
