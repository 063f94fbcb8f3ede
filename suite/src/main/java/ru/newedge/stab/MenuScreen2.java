/*
 * Runs a menu panel drawn over a sky image. Each screen is either a titled list of rows or wrapped
 * read-only text, shown inside a rectangle that grows open, takes key input, shrinks shut, and
 * then gives way to the next screen. Each update call advances that phase machine, and paint draws
 * whatever state it has reached. runAction turns soft-key, fire and row choices into either a
 * screen change or a GameCanvas call. Most game calls are deferred through pendingAction until the
 * panel is fully closed, and phase 3 runs them just before enterScreen builds screen nextAction.
 */
package ru.newedge.stab;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen2 {
   private static final int INDEX_IDLE = 0;
   private static final int INDEX_OPEN_FROM_ADV = 1;
   private static final int INDEX_CONTINUE = 2;
   private static final int INDEX_OPEN_FROM_IN_GAME = 1;
   private static final int INDEX_OPEN_FROM_OPEN_MENU_SELECTION = 2;
   private static final int INDEX_ENTER_FROM_TITLE_OPTIONS = 4;
   private static final int INDEX_ENTER_FROM_TITLE_HELP = 5;
   private static final int INDEX_ENTER_FROM_IN_GAME_HELP_SELECTION = 7;
   private static final int INDEX_ENTER_FROM_OPTIONS_GAME_SELECTION = 11;
   private static final int INDEX_LEAVE_CURRENT_AND_CLEAR = 12;
   private static final int INDEX_LEAVE_CURRENT_AND_RELEASE = 13;
   private static final int INDEX_ENTER_FROM_LEVEL_SELECTION = 14;
   private static final int INDEX_OPEN_FROM_SELECTION = 15;
   private static final int INDEX_ENTER_FROM_CONTINUE_SELECTION_YES = 16;
   private static final int INDEX_OPEN_FROM_DELETE_SELECTION = 20;
   private static final int INDEX_ENTER_FROM_CONTINUE_DELETE_SELECTION = 21;
   private static final int INDEX_ENTER_FROM_CONTINUE_OPEN_SELECTION = 22;
   private static final int INDEX_ENTER_FROM_SELECTION_RESUME = 23;
   private static final int INDEX_ENTER_FROM_SELECTION_MORE_GAMES = 24;
   private static final int INDEX_ENTER_FROM_SELECTION_QUIT = 25;
   private static final int INDEX_ENTER_FROM_IN_GAME_HELP_SCREEN = 26;
   private static final int INDEX_ENTER_FROM_TITLE_MORE_GAMES = 27;
   private static final int INDEX_ENTER_FROM_SELECTION_BACK = 28;
   private static final int INDEX_ENTER_FORM_IN_GAME_MENU_SELECTION_YES = 29;
   private static final int INDEX_ACTION_GOTO_OTHER_SCREEN = 0;
   private static final int INDEX_ACTION_EXECUTE_SCREEN_ITEM = 1;
   private static final int INDEX_ACTION_QUIT_GAME = 3;
   private static final int INDEX_ACTION_RESTORE_DEFAULT_OPTIONS = 5;
   private static final int INDEX_ACTION_START_NEW_GAME_IN_FADE_OUT = 6;
   private static final int INDEX_ACTION_START_NEW_GAME = 9;
   private static final int INDEX_ACTION_DELETE_PROGRESS = 10;
   private static final int INDEX_ACTION_RESET_CURRENT_LEVEL = 11;
   private static final int INDEX_ACTION_RESET_LEVEL = 12;
   private static final int INDEX_ACTION_LOAD_SELECTED_LEVEL = 13;
   private static final int INDEX_ACTION_LOAD_LEVEL = 14;
   private static final int INDEX_ACTION_DELETE_LEVEL = 15;
   private static final int INDEX_ACTION_LOAD_LEVEL_FOR_CONTINUE = 16;
   private static final int INDEX_ACTION_OPEN_GAME_WITH_SUBSCREEN_SHOWN = 17;
   private static final int INDEX_ACTION_OPEN_GAME = 18;
   private static final int INDEX_ACTION_ENTER_GAME = 19;
   private static final int INDEX_ACTION_EXIT_GAME = 20;
   private static final int INDEX_ACTION_RESUME_GAME = 21;
   private static final int INDEX_ACTION_QUIT_GAME_WITH_CONFIRMATION = 22;
   private static final int INDEX_ACTION_CONTINUE_GAME = 23;
   private static final int INDEX_ACTION_SHOW_PLAYER = 24;
   private static final int NULL = -1;
   /**
    * Supplies pressed keys, images, lock, level and unlock state, and receives the game calls made
    * from runAction; set by setGame.
    */
   private GameCanvas gameCanvas;
   private final int PANEL_BORDER_SCROLLBAR = 6;
   /**
    * Half the panel's width and height in pixels. The panel is centred at (88, 130), grows to 80
    * by 72 (160 by 144) while opening and shrinks to 1 by 1 while closing.
    */
   private int panelHalfWidth;
   private int panelHalfHeight;
   /**
    * Id of the screen last built by enterScreen; it also indexes savedCursors, so it must stay
    * below 29.
    */
   private int screenId;
   /**
    * Cursor row in list screens; it indexes itemValues, itemTargets, levelUnlocked and
    * extraUnlocked.
    */
   private int selectedIndex;
   /**
    * First row drawn; at most 6 rows show from here.
    */
   private int scrollOffset;
   private int visibleCount;
   /**
    * 0 is a selectable list drawn centred with the cursor row in red; 1 is read-only text drawn
    * left-aligned, where the move keys only scroll.
    */
   private int scrollMode;
   /**
    * Which axis animates first: 0 opens width then height and closes height then width, and 1 does
    * the reverse.
    */
   private int layoutDirection;
   private int phase;
   /**
    * Screen id that phase 3 enters. Actions that do not set it leave the previous value, so the
    * same screen opens again.
    */
   private int nextAction;
   /**
    * Action run by phase 3 once the panel is closed, with pendingValue as its argument; -1 means
    * none.
    */
   private int pendingAction;
   private int pendingValue;
   private Font currentFont;
   private String title;
   private String[] items;
   /**
    * Per-row action code that action 1 passes to runAction for the cursor row.
    */
   private int[] itemValues;
   private String[] softKeyLabels;
   /**
    * Index 0 is the left soft key and index 1 the right; -1 matches no case in runAction and does
    * nothing.
    */
   private int[] softKeyActions;
   private int primaryAction;
   private int primaryValue;
   private int[] softKeyValues;
   /**
    * Per-row value paired with itemValues, usually a screen id or a level. When this array is
    * null, action 1 passes -1.
    */
   private int[] itemTargets;
   /**
    * Pixel width that TextWrapper.wrap uses to split text screens into rows. It stays 0 until
    * setGame runs.
    */
   private int wrapWidth;
   /**
    * One remembered cursor row per screen id 0 to 28, written on each move key and restored by
    * enterScreen.
    */
   private int[] savedCursors;

   /**
    * Starts in phase 3 with nextAction 1 and no pending action, so the first update enters screen
    * 1 directly without a closing animation.
    */
   public MenuScreen2() {
      this.softKeyLabels = new String[2];
      this.softKeyActions = new int[2];
      this.softKeyValues = new int[2];
      this.savedCursors = new int[29];

      for(int index = 0; index < 29; ++index) {
         this.savedCursors[index] = 0;
      }

      // MathUtil.randomInt(2) picks the starting axis order; phase 3 flips it before the first
      // screen opens.
      this.layoutDirection = MathUtil.randomInt(2);
      this.phase = 3;
      this.nextAction = 1;
      this.pendingAction = -1;
      this.pendingValue = -1;
      DeviceControl.setMode(0);
      DeviceControl.setVisible(true);
   }

   /**
    * Must run before update reaches phase 1 or enters a screen that reads the canvas, such as 2,
    * 4, 11 or 20. With text drawn from x 12, a 145-pixel width ends by x 157, just left of the
    * scroll bar at 159.
    */
   public void setGame(GameCanvas gameCanvas) {
      this.gameCanvas = gameCanvas;
      this.wrapWidth = 145;
   }

   /**
    * Advances the phase machine by one step per call. In phase 1 each key bit in pressedKeys is
    * tested separately, so several keys pressed in one call all take effect.
    */
   public void update(long time) {
      // 0: panel opens, 1: panel takes input, 2: panel closes, 3: panel hidden, next screen is entered
      switch(this.phase) {
      case 0:
         // Opening trace for direction 0 from 1 by 1: width goes 21, 41, 61, 81, which clamps to
         // 80 because 162 > 160. Height then goes 21, 41, 61, 81, which clamps to 72. Opening
         // therefore takes eight calls.
         if (this.layoutDirection == 0) {
            if (this.panelHalfWidth * 2 < 160) {
               this.panelHalfWidth += 20;
               if (this.panelHalfWidth * 2 > 160) {
                  this.panelHalfWidth = 80;
               }
            } else if (this.panelHalfHeight * 2 < 144) {
               this.panelHalfHeight += 20;
               if (this.panelHalfHeight * 2 > 144) {
                  this.panelHalfHeight = 72;
               }
            }
         } else if (this.layoutDirection == 1) {
            if (this.panelHalfHeight * 2 < 144) {
               this.panelHalfHeight += 20;
               if (this.panelHalfHeight * 2 > 144) {
                  this.panelHalfHeight = 72;
               }
            } else if (this.panelHalfWidth * 2 < 160) {
               this.panelHalfWidth += 20;
               if (this.panelHalfWidth * 2 > 160) {
                  this.panelHalfWidth = 80;
               }
            }
         }

         // Input starts only once both axes are full size, so keys pressed during the animation
         // are ignored.
         if (this.panelHalfWidth * 2 >= 160 && this.panelHalfHeight * 2 >= 144) {
            this.phase = 1;
         }
         break;
      case 1:
         // Bit 8 moves backwards. In text mode it scrolls one line; in list mode it moves the
         // cursor up and wraps from row 0 to the last row.
         if ((this.gameCanvas.pressedKeys & 8) != 0) {
            if (this.scrollMode == 1 && this.scrollOffset > 0) {
               --this.scrollOffset;
            }

            if (this.scrollMode == 0) {
               if (this.selectedIndex > 0) {
                  --this.selectedIndex;
                  // Scrolls back when the cursor reaches the top visible row, keeping one earlier
                  // row in view while one exists. For example, offset 3 and cursor 4 to 3 gives
                  // offset 2.
                  if (this.selectedIndex < this.scrollOffset + 1 && this.scrollOffset > 0) {
                     --this.scrollOffset;
                  }
               } else if (this.items != null) {
                  // Wrap example with 9 rows: the cursor goes to row 8 and the window shows rows 3
                  // through 8. With 4 rows the offset clamps to 0.
                  this.selectedIndex = this.items.length - 1;
                  this.scrollOffset = this.items.length - 6;
                  if (this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }
               }
            }

            // Saved so that re-entering this screen restores the cursor.
            this.savedCursors[this.screenId] = this.selectedIndex;
         }

         // Bit 16 moves forwards. Text mode stops scrolling once the last 6 lines are showing.
         if ((this.gameCanvas.pressedKeys & 16) != 0) {
            if (this.scrollMode == 1 && this.scrollOffset < this.items.length - 6) {
               ++this.scrollOffset;
            }

            if (this.scrollMode == 0) {
               if (this.selectedIndex < this.items.length - 1) {
                  ++this.selectedIndex;
                  // Scrolls once the cursor is more than 4 rows below the window top while later
                  // rows remain. With 9 rows, offset 0 and cursor 5, the offset becomes 1 and the
                  // cursor sits on the fifth visible row.
                  if (this.scrollOffset < this.items.length - 6 && this.selectedIndex - this.scrollOffset > 4) {
                     ++this.scrollOffset;
                  }
               } else {
                  // Past the last row the cursor wraps to row 0 and the window returns to the top.
                  this.selectedIndex = 0;
                  this.scrollOffset = 0;
               }
            }

            this.savedCursors[this.screenId] = this.selectedIndex;
         }

         // Bits 1 and 2 fire the left and right soft keys, and bit 4 the fire key; each passes its
         // stored value to runAction.
         if ((this.gameCanvas.pressedKeys & 1) != 0) {
            this.runAction(this.softKeyActions[0], this.softKeyValues[0]);
         }

         if ((this.gameCanvas.pressedKeys & 2) != 0) {
            this.runAction(this.softKeyActions[1], this.softKeyValues[1]);
         }

         if ((this.gameCanvas.pressedKeys & 4) != 0) {
            this.runAction(this.primaryAction, this.primaryValue);
         }
         break;
      case 2:
         // Shrinks the axis that opened last first. From 80 by 72, each axis takes four steps of
         // 20, the last one clamped to 1, so closing takes eight calls.
         if (this.layoutDirection == 0) {
            if (this.panelHalfHeight > 1) {
               this.panelHalfHeight -= 20;
               if (this.panelHalfHeight < 1) {
                  this.panelHalfHeight = 1;
               }
            } else if (this.panelHalfWidth > 1) {
               this.panelHalfWidth -= 20;
               if (this.panelHalfWidth < 1) {
                  this.panelHalfWidth = 1;
               }
            }
         } else if (this.layoutDirection == 1) {
            if (this.panelHalfWidth > 1) {
               this.panelHalfWidth -= 20;
               if (this.panelHalfWidth < 1) {
                  this.panelHalfWidth = 1;
               }
            } else if (this.panelHalfHeight > 1) {
               this.panelHalfHeight -= 20;
               if (this.panelHalfHeight < 1) {
                  this.panelHalfHeight = 1;
               }
            }
         }

         // Phase 3 runs on the next call, so deferred actions happen with the panel fully shut.
         if (this.panelHalfWidth <= 1 && this.panelHalfHeight <= 1) {
            this.phase = 3;
         }
         break;
      case 3:
         // Runs before the next screen is built, so a screen that reads canvas state, such as 11
         // after setLevel, shows the value just changed.
         if (this.pendingAction >= 0) {
            this.runAction(this.pendingAction, this.pendingValue);
         }

         // Flipping the order makes consecutive screens open along alternating axes.
         if (this.layoutDirection == 0) {
            this.layoutDirection = 1;
         } else {
            this.layoutDirection = 0;
         }

         // enterScreen sets phase 0, so the next call starts opening the new screen.
         this.enterScreen(this.nextAction);
      }

   }

   /**
    * Every screen id draws through drawScreen.
    */
   public void paint(Graphics graphics) {
      switch(this.screenId) {
         default:
            this.drawScreen(graphics);
      }
   }

   /**
    * Resets every per-screen field so that no label or action carries over from the previous
    * screen, then fills them in for the given id.
    */
   private void enterScreen(int screenId) {
      this.pendingAction = -1;
      this.pendingValue = -1;
      this.currentFont = GameCanvas.font;
      this.title = "";
      this.items = null;
      this.itemValues = null;
      this.itemTargets = null;
      this.softKeyLabels[0] = "";
      this.softKeyLabels[1] = "";
      this.softKeyActions[0] = -1;
      this.softKeyActions[1] = -1;
      this.primaryAction = -1;
      this.primaryValue = -1;
      this.softKeyValues[0] = -1;
      this.softKeyValues[1] = -1;
      this.screenId = screenId;
      this.scrollOffset = 0;
      // The cursor comes back from savedCursors; the scroll offset is recomputed after the rows
      // exist.
      this.selectedIndex = this.savedCursors[this.screenId];
      // The panel restarts as a 2 by 2 rectangle, and phase 0 grows it.
      this.panelHalfWidth = 1;
      this.panelHalfHeight = 1;
      this.phase = 0;
      switch(screenId) {
      // Every row uses action 0 (change screen), with itemTargets giving the screen. The right
      // soft key goes straight to screen 15, like the last row.
      case 1:
         this.title = Texts.values[13];
         this.items = new String[]{Texts.values[14], Texts.values[15], Texts.values[16], Texts.values[17], Texts.values[18], Texts.values[19]};
         this.itemValues = new int[]{0, 0, 0, 0, 0, 0};
         this.itemTargets = new int[]{2, 7, 11, 13, 14, 15};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[19];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 15;
         this.scrollMode = 0;
         break;
      case 2:
         this.title = Texts.values[20];
         this.items = new String[]{Texts.values[21], Texts.values[22], Texts.values[23]};
         // With no progress, the first row runs action 21 and starts a new game at once. Otherwise
         // it leads to screen 5, which offers action 9 (continue) or 21.
         if (this.gameCanvas.progress > 0) {
            this.itemValues = new int[]{0, 0, 0};
         } else {
            this.itemValues = new int[]{21, 0, 0};
         }

         this.itemTargets = new int[]{5, 4, 20};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 0;
         break;
      case 3:
      case 6:
      case 8:
      case 9:
      case 10:
      case 18:
      case 19:
      default:
         break;
      // itemValues stays null here, so the left soft key and fire run action 15 directly on the
      // cursor row. Locked levels show three copies of Texts.values[5] instead of their name.
      case 4:
         this.title = Texts.values[22];
         this.items = new String[9];

         for(int level = 0; level < 9; ++level) {
            if (this.gameCanvas.levelUnlocked[level]) {
               this.items[level] = this.gameCanvas.levelNames[level];
            } else {
               this.items[level] = Texts.values[5] + Texts.values[5] + Texts.values[5];
            }
         }

         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 15;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 2;
         this.scrollMode = 0;
         break;
      // This screen sets no itemTargets, so action 1 passes -1, which actions 9 and 21 do not use.
      case 5:
         this.title = Texts.values[21];
         this.items = new String[]{Texts.values[24], Texts.values[25]};
         this.itemValues = new int[]{9, 21};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 2;
         this.scrollMode = 0;
         break;
      // All three rows run action 23 with option 0, 1 or 2, which is applied on the canvas after
      // the panel closes.
      case 7:
         this.title = Texts.values[15];
         this.items = new String[]{Texts.values[21], Texts.values[22], Texts.values[23]};
         this.itemValues = new int[]{23, 23, 23};
         this.itemTargets = new int[]{0, 1, 2};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 0;
         break;
      // Row 0 runs action 3, which toggles the lock and rebuilds both rows in place without
      // closing. Row 1 goes to screen 12.
      case 11:
         this.title = Texts.values[16];
         this.buildMessages();
         this.itemValues = new int[]{3, 0};
         this.itemTargets = new int[]{-1, 12};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 0;
         break;
      // Each row runs action 11 with level 100, 0 or 1. buildMessages maps getLevel 0 to label 11,
      // 1 to label 12 and anything else to label 10, so each label here matches what screen 11
      // then shows.
      case 12:
         this.title = Texts.values[9];
         this.items = new String[]{Texts.values[10], Texts.values[11], Texts.values[12]};
         this.itemValues = new int[]{11, 11, 11};
         this.itemTargets = new int[]{100, 0, 1};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 1;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 11;
         this.scrollMode = 0;
         break;
      // Rows lead to screens 21, 22 and 23, whose Back keys return here with value 13.
      case 13:
         this.title = Texts.values[17];
         this.items = new String[]{Texts.values[54], Texts.values[55], Texts.values[56]};
         this.itemValues = new int[]{0, 0, 0};
         this.itemTargets = new int[]{21, 22, 23};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyActions[0] = 1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 0;
         break;
      // Text screens use scrollMode 1 and wrap their string to wrapWidth, giving one row per line.
      case 14:
         this.title = Texts.values[18];
         this.items = TextWrapper.wrap(GameCanvas.messages, GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 1;
         break;
      // The left key runs action 5, which closes the panel and then calls exitGame; the right key
      // returns to screen 1.
      case 15:
         this.title = Texts.values[19];
         this.items = TextWrapper.wrap(Texts.values[30], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = Texts.values[33];
         this.softKeyLabels[1] = Texts.values[34];
         this.softKeyActions[0] = 5;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 1;
         this.scrollMode = 1;
         break;
      // Reached through resume. Both keys return to screen 1, the left after applyChoice(true) and
      // the right after applyChoice(false). Actions 17 and 18 choose the screen themselves, so no
      // key value is set.
      case 16:
         this.title = Texts.values[26];
         this.items = TextWrapper.wrap(Texts.values[57], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = Texts.values[33];
         this.softKeyLabels[1] = Texts.values[34];
         this.softKeyActions[0] = 17;
         this.softKeyActions[1] = 18;
         this.scrollMode = 1;
         break;
      // Handled like the level list, through action 13 and extraUnlocked; a locked row leads to
      // screen 27.
      case 20:
         this.title = Texts.values[45];
         this.items = new String[3];
         this.items[0] = Texts.values[85];
         this.items[1] = Texts.values[86];
         this.items[2] = Texts.values[87];

         for(int extra = 0; extra < 3; ++extra) {
            if (!this.gameCanvas.extraUnlocked[extra]) {
               this.items[extra] = Texts.values[5] + Texts.values[5] + Texts.values[5];
            }
         }

         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[0] = 13;
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 2;
         this.scrollMode = 0;
         break;
      case 21:
         this.title = Texts.values[54];
         this.items = TextWrapper.wrap(Texts.values[159], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 13;
         this.scrollMode = 1;
         break;
      case 22:
         this.title = Texts.values[55];
         this.items = TextWrapper.wrap(Texts.values[160], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 13;
         this.scrollMode = 1;
         break;
      case 23:
         this.title = Texts.values[56];
         this.items = new String[]{Texts.values[21], Texts.values[22], Texts.values[23]};
         this.itemValues = new int[]{0, 0, 0};
         this.itemTargets = new int[]{24, 25, 26};
         this.softKeyLabels[0] = Texts.values[31];
         this.softKeyActions[0] = 1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 13;
         this.scrollMode = 0;
         break;
      case 24:
         this.title = Texts.values[21];
         this.items = TextWrapper.wrap(Texts.values[161], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 23;
         this.scrollMode = 1;
         break;
      case 25:
         this.title = Texts.values[22];
         this.items = TextWrapper.wrap(Texts.values[162], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 23;
         this.scrollMode = 1;
         break;
      case 26:
         this.title = Texts.values[23];
         this.items = TextWrapper.wrap(Texts.values[163], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 23;
         this.scrollMode = 1;
         break;
      case 27:
         this.title = Texts.values[58];
         this.items = TextWrapper.wrap(Texts.values[60], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 20;
         this.scrollMode = 1;
         break;
      case 28:
         this.title = Texts.values[59];
         this.items = TextWrapper.wrap(Texts.values[61], GameCanvas.font, this.wrapWidth);
         this.softKeyLabels[0] = "";
         this.softKeyActions[0] = -1;
         this.softKeyLabels[1] = Texts.values[32];
         this.softKeyActions[1] = 0;
         this.softKeyValues[1] = 4;
         this.scrollMode = 1;
      }

      // At most 6 rows show at once.
      this.visibleCount = this.items.length;
      if (this.visibleCount > 6) {
         this.visibleCount = 6;
      }

      // Places the restored cursor near the window bottom. With 9 rows and cursor 7 the offset is
      // min(3, 3) = 3; with cursor 2 it is max(0, -2) = 0.
      this.scrollOffset = Math.max(0, Math.min(this.selectedIndex - 4, this.items.length - 6));

      // the fire key does what the left soft key does unless a screen set its own action
      if (this.primaryAction == -1) {
         this.primaryAction = this.softKeyActions[0];
         this.primaryValue = this.softKeyValues[0];
      }

   }

   /**
    * Builds screen 11's two rows from canvas state: the lock flag and the current level. Each row
    * is a prefix followed by a label placed between Texts.values[2] and Texts.values[3].
    */
   private void buildMessages() {
      String optionPrefix = Texts.values[26] + Texts.values[1] + Texts.values[4];
      String levelPrefix = Texts.values[9] + Texts.values[1] + Texts.values[4];
      String lockedSuffix = Texts.values[2] + Texts.values[28] + Texts.values[3];
      String unlockedSuffix = Texts.values[2] + Texts.values[29] + Texts.values[3];
      String optionLine;
      if (this.gameCanvas.isLocked) {
         optionLine = optionPrefix + lockedSuffix;
      } else {
         optionLine = optionPrefix + unlockedSuffix;
      }

      String levelLine;
      switch(this.gameCanvas.getLevel()) {
      case 0:
         levelLine = levelPrefix + Texts.values[2] + Texts.values[11] + Texts.values[3];
         break;
      case 1:
         levelLine = levelPrefix + Texts.values[2] + Texts.values[12] + Texts.values[3];
         break;
      default:
         levelLine = levelPrefix + Texts.values[2] + Texts.values[10] + Texts.values[3];
      }

      this.items = new String[]{optionLine, levelLine};
   }

   /**
    * Except action 3, each action that touches the game only closes the panel and sets a pending
    * code. The pairs are 5 to 6, 9 to 10, 11 to 12, 13 to 14, 15 to 16, 17 to 19, 18 to 20, 21 to
    * 22 and 23 to 24, and phase 3 then makes the canvas call.
    */
   private void runAction(int action, int value) {
      switch(action) {
      // Closes the panel and then opens screen value.
      case 0:
         this.phase = 2;
         this.nextAction = value;
         break;
      case 1:
         // Re-enters runAction with the cursor row's action and target. Every screen that binds
         // action 1 also sets itemValues.
         int itemAction = this.itemValues[this.selectedIndex];
         int itemValue;
         if (this.itemTargets != null) {
            itemValue = this.itemTargets[this.selectedIndex];
         } else {
            itemValue = -1;
         }

         this.runAction(itemAction, itemValue);
         break;
      case 2:
      case 4:
      case 7:
      case 8:
      default:
         break;
      // Acts immediately and rebuilds the rows, so screen 11 shows the new state without closing.
      case 3:
         if (this.gameCanvas.isLocked) {
            this.gameCanvas.unlock();
         } else {
            this.gameCanvas.lock();
         }

         this.buildMessages();
         break;
      // nextAction is left unchanged, so after exitGame phase 3 still enters the previous screen.
      case 5:
         this.phase = 2;
         this.pendingAction = 6;
         break;
      case 6:
         this.gameCanvas.exitGame();
         break;
      case 9:
         this.pendingAction = 10;
         this.phase = 2;
         break;
      case 10:
         this.gameCanvas.continueGame();
         break;
      // Reopens screen 11 after setLevel runs, so its level row reflects the new value.
      case 11:
         this.phase = 2;
         this.nextAction = 11;
         this.pendingAction = 12;
         this.pendingValue = value;
         break;
      case 12:
         this.gameCanvas.setLevel(value);
         break;
      // The cursor row, not value, picks the extra, because the soft key calls this with value -1.
      // A locked row goes to screen 27 with nothing pending.
      case 13:
         if (this.gameCanvas.extraUnlocked[this.selectedIndex]) {
            this.phase = 2;
            this.pendingAction = 14;
            this.pendingValue = this.selectedIndex;
         } else {
            this.nextAction = 27;
            this.phase = 2;
         }
         break;
      case 14:
         this.gameCanvas.openExtra(value);
         break;
      case 15:
         // Same pattern for levels; a locked level leads to screen 28.
         if (this.gameCanvas.levelUnlocked[this.selectedIndex]) {
            this.phase = 2;
            this.pendingAction = 16;
            this.pendingValue = this.selectedIndex;
         } else {
            this.phase = 2;
            this.nextAction = 28;
         }
         break;
      case 16:
         this.gameCanvas.loadLevel(value);
         break;
      // Both return to screen 1 and differ only in the flag later passed to applyChoice.
      case 17:
         this.phase = 2;
         this.nextAction = 1;
         this.pendingAction = 19;
         break;
      case 18:
         this.phase = 2;
         this.nextAction = 1;
         this.pendingAction = 20;
         break;
      case 19:
         this.gameCanvas.applyChoice(true);
         break;
      case 20:
         this.gameCanvas.applyChoice(false);
         break;
      case 21:
         this.phase = 2;
         this.pendingAction = 22;
         break;
      case 22:
         this.gameCanvas.startNewGame();
         break;
      // Stores the option index so that action 24 can pick one of three canvas calls; any other
      // value does nothing there.
      case 23:
         this.phase = 2;
         this.pendingAction = 24;
         this.pendingValue = value;
         break;
      case 24:
         switch(value) {
         case 0:
            this.gameCanvas.selectFirstOption();
            return;
         case 1:
            this.gameCanvas.selectSecondOption();
            return;
         case 2:
            this.gameCanvas.selectThirdOption();
            return;
         default:
            return;
         }
      }

   }

   /**
    * Draws the sky over the whole 176 by 208 area, then clips to the panel rectangle so that the
    * ground image, text and soft-key labels appear only inside it.
    */
   private void drawScreen(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(this.gameCanvas.skyImage, 0, 0, 20);
      // only the part inside the growing or shrinking panel rectangle is drawn
      graphics.setClip(88 - this.panelHalfWidth, 130 - this.panelHalfHeight, this.panelHalfWidth * 2, this.panelHalfHeight * 2);
      graphics.drawImage(this.gameCanvas.groundImage, 0, 0, 20);
      // The title is drawn in RGB 0xAAAAFF, centred at x 88 with its top at y 60 (anchor 17 is
      // HCENTER or TOP).
      if (this.title != null && this.title != "") {
         graphics.setColor(11184895);
         graphics.setFont(GameCanvas.font);
         graphics.drawString(this.title, 88, 60, 17);
      }

      if (this.items != null) {
         graphics.setFont(this.currentFont);
         graphics.setColor(16777215);
         int lineHeight = this.currentFont.getHeight();
         // Rows start one line height plus 2 pixels below the title's top.
         int textY = 60 + lineHeight + 2;

         // Starts at the window top. After 6 rows it sets row past the end to stop, and null or
         // empty rows still use up a line.
         for(int row = this.scrollOffset; row < this.items.length; ++row) {
            if (row - this.scrollOffset < 6) {
               if (this.items[row] != null && this.items[row] != "") {
                  // List mode centres rows and draws the cursor row in red 0xFF0000. Text mode
                  // draws from x 12 (anchor 20 is TOP or LEFT).
                  if (this.scrollMode == 0) {
                     if (row == this.selectedIndex) {
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(16777215);
                     }

                     graphics.drawString(this.items[row], 88, textY, 17);
                  } else if (this.scrollMode == 1) {
                     graphics.drawString(this.items[row], 12, textY, 20);
                  } else {
                     graphics.drawString(this.items[row], 88, textY, 17);
                  }
               }

               textY += lineHeight;
            } else {
               row = this.items.length;
            }
         }

         // The scroll bar appears only when there are more rows than fit.
         if (this.items.length > 6) {
            // scroll bar sizes are computed with 10 fractional bits
            int trackHeight = 6 * lineHeight - 8 - 6 << 10;
            int itemCount = this.items.length;
            if (itemCount < 6) {
               itemCount = 6;
            }

            // Trace with lineHeight 16 and 9 rows: the track is (96 - 14) << 10 = 83968 and step
            // is (83968 - 2048) / 9 = 9102. The thumb is 6 * 9102 >> 10 = 53 pixels; at offset 3
            // it starts 2 + 26 pixels into the track and ends at 81 of its 82 pixels.
            int step = (trackHeight - 2048) / itemCount;
            int thumbHeight = 6 * step >> 10;
            int thumbOffset = this.scrollOffset * step >> 10;
            int listTop = 60 + lineHeight + 2;
            graphics.setColor(16711680);
            graphics.drawRect(159, listTop + 4, 6, trackHeight >> 10);
            graphics.fillRect(161, listTop + 4 + 2 + thumbOffset, 3, thumbHeight);
         }
      }

      graphics.setColor(16711680);
      // Drawn after the rows so it lies on top. The width and height minus 1 keep the right and
      // bottom edges inside the clip.
      graphics.drawRect(88 - this.panelHalfWidth, 130 - this.panelHalfHeight, this.panelHalfWidth * 2 - 1, this.panelHalfHeight * 2 - 1);
      graphics.setColor(16777215);
      // Labels sit at y 200, the left one bottom-left at x 10 (anchor 36) and the right one
      // bottom-right at x 166 (anchor 40), inside the full panel that ends at y 202.
      graphics.setFont(GameCanvas.smallFont);
      if (this.softKeyLabels[0] != null && this.softKeyLabels[0] != "") {
         graphics.drawString(this.softKeyLabels[0], 10, 200, 36);
      }

      if (this.softKeyLabels[1] != null && this.softKeyLabels[1] != "") {
         graphics.drawString(this.softKeyLabels[1], 166, 200, 40);
      }

   }

   /**
    * Skips closing: the next update is in phase 3 with nothing pending, so it flips the axis order
    * and opens screen 16 straight away.
    */
   public void resume() {
      this.pendingAction = -1;
      this.phase = 3;
      this.nextAction = 16;
   }

   /**
    * Drops the canvas's two images, which drawScreen draws, so painting must not run afterwards
    * unless they are set again.
    */
   public void release() {
      DeviceControl.clearMode(0);
      this.gameCanvas.skyImage = null;
      this.gameCanvas.groundImage = null;
   }
}
