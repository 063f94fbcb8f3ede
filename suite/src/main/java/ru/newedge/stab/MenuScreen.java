/*
 * Drives the full-screen menu layer of a 176x208 game canvas: briefing and award dialogs, loading
 * screens, the options menu, stats and results pages and the scrolling record lists.
 * update(deltaMs) advances a two-level state machine, with phase for the slide-in, active and
 * slide-out animation and screenState for the page shown; paint(g) draws the same states. Soft-key
 * and arrow input is read from game.keyState and dispatched through performAction, whose numeric
 * ids chain the pages together. Dialog text comes from menuTable rows that advanceTextPage wraps
 * into the shared items list, which drawList scrolls via scrollOffset.
 */
package ru.newedge.stab;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one page at a time. The open*, show* and enter* methods fill items, soft keys and state
 * fields; update and paint then run from those fields.
 */
public class MenuScreen {

	/**
	 * Owning canvas. It supplies key bits, game mode, level, record tables and the load/unload
	 * steps this screen drives.
	 */
	private GameCanvas game;
	/**
	 * Loaded once in the constructor from ui.dat and held in static fields, so every reader of
	 * MenuScreen.bannerImage or coginImage gets the same image.
	 */
	public static Image bannerImage;
	public static Image coginImage;
	/**
	 * Step counter of the current loading sequence. -1 means the level must still be unloaded;
	 * after that 0, 1, 2 and so on go to loadMenuStep or loadLevelStep, one per frame. paint uses
	 * it modulo 3 to move the spinner across the three button slots.
	 */
	public int spinnerIndex;
	/**
	 * Set true in the constructor and whenever the screen slides out towards game.openSelect, and
	 * false once a slide-in lands.
	 */
	public boolean visible;
	/**
	 * Top-left of the portrait panel: two pixels right of the ground strip and two pixels below
	 * the sky strip.
	 */
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	/**
	 * Half-width and half-height of the panel's reveal rectangle while it opens or closes. They
	 * grow from 1 up to (panelWidth + 2) / 2 and (panelHeight + 2) / 2.
	 */
	private int openWidth;
	private int openHeight;
	/**
	 * Milliseconds spent in the current blinkFrame. It restarts at a random value each time the
	 * frame flips.
	 */
	private int blinkTimer;
	private int blinkFrame;
	/**
	 * Index into markerFrames. 0 is the resting frame; 1 to 3 are picked during a flicker burst.
	 */
	private int markerFrame;
	/**
	 * Action ids behind the five options-menu rows, indexed by selectedIndex.
	 */
	private int[] optionIds;
	private int selectedIndex = 0;

	private int listX;
	private int listY;
	private int listWidth;
	/**
	 * Number of list lines visible at once: 6 for the small list below the panel, 10 for the large
	 * full-height list.
	 */
	private int pageSize = 6;

	private int previewX;
	private int previewY;
	private int previewWidth;
	private int previewHeight;
	/**
	 * Half-extents of the preview box's reveal rectangle. updatePreview drives them the same way
	 * openWidth and openHeight are driven.
	 */
	private int previewOpenWidth;
	private int previewOpenHeight;
	private int textX;
	private int textY;
	private int textWidth;
	/**
	 * Set when a slide is started by openConfirmMenu, openMainMenu, enterOptionsMenu or action 2,
	 * and cleared when a slide-in lands or a page opens without a slide.
	 */
	public boolean fadeActive = false;
	/**
	 * Active page: 0 panel dialog, 1/3/5/10 loading, 2 options menu, 4 drawStats page, 8
	 * drawResults page, 9 drawTitle page, 11 to 13 record lists, 14 info text.
	 */
	private int screenState;
	/**
	 * Animation phase: 0 nothing is updated or drawn, 1 sliding in, 2 page active, 3 sliding out
	 * and then running performAction(nextPhase).
	 */
	private int phase;
	private int leftLabelX;
	private int rightLabelX;
	private int labelY;
	private boolean labelsVisible;
	/**
	 * Vertical offset of the whole background. -208 keeps it one screen height above the display;
	 * 0 means fully in place.
	 */
	private int slideOffset;
	/**
	 * Panel reveal state: 0 closed, 1 opening, 2 open (blink and flicker run), 3 closing.
	 */
	private int panelState;
	/**
	 * The same 0 to 3 states for the preview box. It only advances while awardImage is set.
	 */
	private int previewState;
	/**
	 * Dialog sequence for screenState 0: 0 starts the reveal, 1 waits until panel and preview are
	 * open, 2 is idle, 3 waits until both are closed and then runs pendingAction.
	 */
	private int subState;
	private Image bottomImage;
	private Image[] blinkFrames;
	private Image[] markerFrames;
	private Image skyImage;
	private Image groundImage;
	private Image rightImage;
	private Image buttonImage;
	private Image spinnerImage;
	private Image panelImage;
	/**
	 * Medal or trophy picture for the preview box. Null means the dialog has no preview, and the
	 * open/close checks then ignore previewState.
	 */
	private Image awardImage;
	private Image[] trophyImages;
	private Image[] medalImages;
	private int skyHeight;
	/**
	 * Horizontal shift of the background, set to 0 in the constructor and applied by
	 * drawBackground.
	 */
	private int offsetX;
	/**
	 * Left [0] and right [1] soft-key captions. A caption set to the empty literal is not drawn
	 * and is paired with action -1.
	 */
	private String[] softKeyLabels = new String[2];
	/**
	 * Action ids fired by the left and right soft keys. A negative id disables the key.
	 */
	private int[] softKeyActions = new int[2];
	/**
	 * Action fired by key bit 4. It is kept equal to the page's main soft-key action.
	 */
	private int currentAction;
	/**
	 * Lines shown by drawList: wrapped dialog text, options rows, or record names with a header at
	 * index 0.
	 */
	private Vector items;
	/**
	 * Row of menuTable whose text was last appended to items.
	 */
	private int menuIndex;
	/**
	 * Dialog script with rows of {flag, string index}. Every row except the last is a text page,
	 * and flag 1 makes the marker flicker while that page shows. The last row holds the action id
	 * and caption index of the final left soft key.
	 */
	private int[][] menuTable;
	/**
	 * Heading lines drawn beside the panel by drawInfoText. Used only while showTextList is set.
	 */
	private String[] textLines;
	private boolean showTextList;
	private boolean listVisible;
	/**
	 * Action performAction runs once a slide-out (phase 3) finishes.
	 */
	private int nextPhase;
	/**
	 * Action run once the panel and preview have finished closing (subState 3).
	 */
	private int pendingAction;

	/**
	 * Index of the first items entry drawn. The scroll code keeps it between 0 and items.size() -
	 * pageSize.
	 */
	private int scrollOffset;
	/**
	 * Length in milliseconds of the current page's flicker animation: 5 per character of its text.
	 */
	private int animDuration;
	private int animElapsed;
	private boolean animating;
	/**
	 * True during a flicker burst, when marker frames toggle; false during the quiet gap between
	 * bursts.
	 */
	private boolean flickerOn;
	private int flickerTimer;
	private int flickerLimit;
	/**
	 * Milliseconds since the last marker toggle in a burst. A toggle happens once this reaches
	 * 300.
	 */
	private int pauseCounter;

	/**
	 * Loads all menu and award images and derives every layout coordinate from their sizes, so
	 * nothing can be drawn before this constructor finishes.
	 */
	public MenuScreen(GameCanvas gameCanvas) {
		this.visible = true;
		this.game = gameCanvas;
		this.phase = 0;
		this.offsetX = 0;
		// Starts one screen height above the display, ready for a slide-in.
		this.slideOffset = -208;
		items = new Vector();

		// Each identical next()/load(0) pair yields the following image, so the order of these
		// assignments decides which picture each field receives.
		ImageLoader.open("/ui.dat", 0);
		ImageLoader.next();
		this.bottomImage = ImageLoader.load(0);

		this.blinkFrames = new Image[2];
		ImageLoader.next();
		this.blinkFrames[0] = ImageLoader.load(0);
		ImageLoader.next();
		this.blinkFrames[1] = ImageLoader.load(0);
		ImageLoader.next();
		this.panelImage = ImageLoader.load(0);
		ImageLoader.next();
		this.groundImage = ImageLoader.load(0);

		this.markerFrames = new Image[4];
		for (int i = 0; i < this.markerFrames.length; i++) {
			ImageLoader.next();
			this.markerFrames[i] = ImageLoader.load(0);
		}
		ImageLoader.next();
		this.buttonImage = ImageLoader.load(0);
		ImageLoader.next();
		this.spinnerImage = ImageLoader.load(0);
		ImageLoader.next();
		this.rightImage = ImageLoader.load(0);
		ImageLoader.next();
		coginImage = ImageLoader.load(0);
		ImageLoader.next();
		bannerImage = ImageLoader.load(0);
		ImageLoader.next();
		this.skyImage = ImageLoader.load(0);
		ImageLoader.release();

		// The panel starts on blink frame 1, which updateFlicker holds far longer than frame 0.
		this.blinkFrame = 1;
		this.markerFrame = 0;
		this.skyHeight = this.skyImage.getHeight();
		// Each 1 + 1 is a one-pixel outline plus a one-pixel gap, matching the drawRect frames
		// drawn one pixel outside the panel and the preview.
		this.panelX = this.groundImage.getWidth() + 1 + 1;
		this.panelY = this.skyHeight + 1 + 1;
		this.panelWidth = this.panelImage.getWidth();
		this.panelHeight = this.panelImage.getHeight();
		// The heading column sits between the panel and the right strip. For example, a 40-pixel
		// panel at x 30 and a 20-pixel right image give textX 73 and textWidth 176 - 20 - 2 - 73 =
		// 81.
		this.textX = this.panelX + this.panelWidth + 1 + 1 + 1;
		this.textY = this.panelY;
		this.textWidth = 176 - this.rightImage.getWidth() - 1 - 1 - this.textX;
		this.previewWidth = this.panelWidth;
		this.previewHeight = this.panelHeight;
		// The preview box has the panel's size and is right-aligned two pixels left of the right
		// strip.
		this.previewX = 176 - this.rightImage.getWidth() - 1 - 1 - this.previewWidth;
		this.previewY = this.panelY;
		// Must run after panelY and panelHeight are set, because the small list is placed below
		// the panel.
		this.layoutSmallList();
		this.leftLabelX = this.groundImage.getWidth() + 1;
		this.rightLabelX = 176 - this.rightImage.getWidth() - 1;
		// Soft-key captions are anchored at their bottom edge, one pixel above the bottom strip.
		this.labelY = 208 - this.bottomImage.getHeight() - 1;

		trophyImages = new Image[3];
		medalImages = new Image[4];
		// Reads three trophy pictures and then four medal pictures in that sequence;
		// openTrophyView and openMedalView index the arrays accordingly.
		ImageLoader.open("/awards.dat", 0);
		for (int i = 0; i < 3; i++) {
			ImageLoader.next();
			trophyImages[i] = ImageLoader.load(0);
		}

		for (int i = 0; i < 4; i++) {
			ImageLoader.next();
			medalImages[i] = ImageLoader.load(0);
		}

		ImageLoader.release();
	}

	/**
	 * Advances one frame. Phase 1 slides the page down, phase 2 runs the page's logic and key
	 * handling, and phase 3 slides it back up. deltaMs is used only by the panel blink and flicker
	 * timers.
	 */
	public void update(long deltaMs) {
		switch (this.phase) {
		case 1:
			// The drawStats page (screenState 4) slides at half speed: 13 frames of 16 pixels
			// instead of 7 frames of 32. The last 32-pixel step overshoots from -16 to 16 and is
			// clamped to 0.
			if (this.screenState == 4) {
				this.slideOffset += 16;
			} else {
				this.slideOffset += 32;
			}

			// On landing, soft-key captions are switched on for the options, stats and results
			// pages. Other pages keep what their open method set.
			if (this.slideOffset >= 0) {
				this.slideOffset = 0;
				this.phase = 2;
				this.visible = false;
				this.fadeActive = false;
				switch (this.screenState) {
				case 2:
					this.labelsVisible = true;
					break;
				case 4:
				case 8:
					this.labelsVisible = true;
				}
			}
			break;
		case 2:
			switch (this.screenState) {
			case 0:
				switch (this.subState) {
				case 0:
					// The reveal starts from a 1x1 rectangle at the centre of each box.
					this.openWidth = 1;
					this.openHeight = 1;
					this.panelState = 1;
					if (this.awardImage != null) {
						this.previewOpenWidth = 1;
						this.previewOpenHeight = 1;
						this.previewState = 1;
					}
					this.subState = 1;
					break;
				case 1:
					this.updateFlicker(deltaMs);
					if (this.awardImage != null) {
						this.updatePreview();
					}
					// The list and soft keys appear only after both boxes are fully open, so key
					// input is ignored during the reveal.
					if (this.panelState == 2 && (this.previewState == 2 || this.awardImage == null)) {
						this.subState = 2;
						this.listVisible = true;
						this.labelsVisible = true;
					}
					break;
				case 2:
					this.updateFlicker(deltaMs);
					if (this.awardImage != null) {
						this.updatePreview();
					}
					break;
				case 3:
					this.updateFlicker(deltaMs);
					if (this.awardImage != null) {
						this.updatePreview();
					}
					// The queued action runs only after both boxes have shrunk back. subState is
					// reset first so any state the action sets is not overwritten.
					if (this.panelState == 0 && (this.previewState == 0 || this.awardImage == null)) {
						this.subState = 0;
						performAction(this.pendingAction);
					}
					break;
				}
				break;
			// Loading screens: one loading step per frame, spinnerIndex counts the steps
			case 1:
				// Frees the menu assets and switches to screenState 10, so the level loads from
				// step 0 on the following frames.
				this.game.unloadMenu();
				System.gc();
				this.spinnerIndex = 0;
				this.screenState = 10;
				break;
			case 3:
				// Entered from performAction(4). The first frame unloads the level; menu loading
				// then starts at step 0.
				if (this.spinnerIndex == -1) {
					this.game.unloadLevel();
					System.gc();
					this.spinnerIndex++;
					break;
				}
				// loadMenuStep returns true once the last step is done. Until then spinnerIndex
				// advances one step per frame.
				if (this.game.loadMenuStep(this.spinnerIndex)) {
					// A non-negative loadIndex hands over to game.openRecordEntry instead of
					// starting the music and the slide-out.
					if (this.game.loadIndex >= 0) {
						this.game.openRecordEntry();
						break;
					}
					Navigator.loadMusic(0);
					Navigator.setActive(true);
					if (this.game.soundEnabled) {
						Navigator.play(0, true);
					}
					this.visible = true;
					// After the slide-out, action 5 calls game.openSelect.
					this.phase = 3;
					this.nextPhase = 5;
				} else {
					this.spinnerIndex++;
				}
				break;
			case 5:
				// Reached through action 6. It unloads the level and then reloads it through
				// screenState 10.
				this.game.unloadLevel();
				System.gc();
				this.spinnerIndex = 0;
				this.screenState = 10;
				break;
			case 10:
				if (this.game.loadLevelStep(this.spinnerIndex)) {
					// When loading finishes, the briefing dialog replaces the loading screen
					// without a slide.
					this.showLevelBriefing();
				} else {
					this.spinnerIndex++;
				}
				break;
			}

			// Soft keys are ignored on loading screens and until the page turns labelsVisible on.
			// Bit 1 fires the left key, bit 4 the current action and bit 2 the right key, in that
			// order and within the same frame.
			if (this.labelsVisible && this.screenState != 10 && this.screenState != 5 && this.screenState != 3
					&& this.screenState != 1) {
				if ((this.game.keyState & 1) != 0 && this.softKeyLabels[0] != "" && this.softKeyActions[0] >= 0) {
					this.performAction(this.softKeyActions[0]);
				}
				if ((this.game.keyState & 4) != 0) {
					this.performAction(this.currentAction);
				}
				if ((this.game.keyState & 2) != 0 && this.softKeyLabels[1] != "" && this.softKeyActions[1] >= 0) {
					this.performAction(this.softKeyActions[1]);
				}
			}

			// Outside the options menu, the arrow bits scroll one line per frame. In the options
			// menu (screenState 2) they move the selection with wrap-around, so up from row 0
			// selects row 4 of the five rows.
			if (this.listVisible) {
				if (this.screenState != 2) {
					if ((this.game.keyState & 8) != 0 && this.scrollOffset > 0) {
						this.scrollOffset--;
					}
					if ((this.game.keyState & 16) != 0 && this.scrollOffset < this.items.size() - this.pageSize) {
						this.scrollOffset++;
					}
				} else {
					if ((this.game.keyState & 8) != 0) {
						if (this.selectedIndex > 0) {
							this.selectedIndex--;
						} else {
							this.selectedIndex = this.items.size() - 1;
						}
					}

					if ((this.game.keyState & 16) != 0) {
						if (this.selectedIndex < this.items.size() - 1) {
							this.selectedIndex++;
						} else {
							this.selectedIndex = 0;
						}
					}

					// The left key and bit 4 always act on the row currently selected.
					this.softKeyActions[0] = this.optionIds[this.selectedIndex];
					this.currentAction = this.softKeyActions[0];
				}
			}
			break;
		case 3:
			// Slides up 32 pixels per frame. At -208 the screen goes idle (phase 0) and the queued
			// nextPhase action runs.
			this.slideOffset -= 32;
			if (this.slideOffset <= -208) {
				this.slideOffset = -208;
				this.phase = 0;
				this.performAction(this.nextPhase);
			}
			break;
		}
	}

	/**
	 * Draws whatever state update last left. Phase 0 draws nothing; phases 1 and 3 draw only the
	 * sliding background. Anchors are MIDP Graphics flags: 20 top-left, 17 top-centre, 24
	 * top-right, 36 bottom-left, 40 bottom-right, 33 bottom-centre. Colour 11206570 is 0xAAFFAA
	 * and 16711680 is pure red.
	 */
	public void paint(Graphics g) {
		switch (this.phase) {
		case 1:
		case 3:
			this.drawBackground(g);
			break;
		case 2:
			switch (this.screenState) {
			// Dialog page, drawn back to front: background, panel, optional preview, heading text,
			// wrapped list, soft keys.
			case 0:
				this.drawBackground(g);
				this.drawPanel(g);
				if (this.awardImage != null) {
					this.drawPreview(g);
				}
				this.drawInfoText(g);
				this.drawList(g);
				this.drawSoftKeys(g);
				break;
			case 1:
			case 3:
			case 5:
			case 10:
				drawBackground(g);
				g.setColor(11206570);
				g.drawString(((new StringBuffer()).append(Strings.values[8]).append(Strings.values[0]))
						.append(Strings.values[0]).append(Strings.values[0]).toString(),
						88, labelY, 33);
				// The spinner covers one of the three button slots drawn by drawBackground, chosen
				// by spinnerIndex % 3, so it steps left, centre, right as loading advances.
				int spriteY = 208 - (bottomImage.getHeight() + buttonImage.getHeight()) / 2 + slideOffset;
				switch (spinnerIndex % 3) {
				case 0:
					g.drawImage(spinnerImage, 88 - buttonImage.getWidth() / 2 - 8, spriteY, 24);
					break;
				case 1:
					g.drawImage(spinnerImage, 88, spriteY, 17);
					break;
				case 2:
					g.drawImage(spinnerImage, 88 + buttonImage.getWidth() / 2 + 8, spriteY, 20);
					break;
				}
				break;
			case 2:
				this.drawBackground(g);
				g.setColor(11206570);
				g.setFont(GameCanvas.largeFont);
				// The caption is centred vertically between the bottom of the sky strip and the
				// top of the options list.
				g.drawString(Strings.values[69], 88, skyImage.getHeight()+(listY - skyImage.getHeight())/2, 17);
				this.drawList(g);
				this.drawSoftKeys(g);
				break;
			case 4:
				this.drawBackground(g);
				this.drawStats(g);
				this.drawSoftKeys(g);
				break;
			case 8:
				this.drawBackground(g);
				this.drawResults(g);
				this.drawSoftKeys(g);
				break;
			case 9:
				this.drawBackground(g);
				this.drawTitle(g);
				this.drawSoftKeys(g);
				break;
			case 11:
			case 12:
			case 13:
				this.drawBackground(g);
				this.drawList(g);
				this.drawSoftKeys(g);
				break;
			case 14:
				this.drawBackground(g);
				this.drawList(g);
				this.drawSoftKeys(g);
				break;
			}
			break;
		}
	}

	/**
	 * Sets up the briefing after a level has loaded: heading lines, a per-level menuTable and the
	 * right soft key. It then loads the first text page and restarts the panel reveal from
	 * subState 0, with no preview.
	 */
	private void showLevelBriefing() {
		this.layoutSmallList();
		this.labelsVisible = false;
		this.scrollOffset = 0;
		this.listVisible = false;
		this.showTextList = true;
		// In mode 2 the briefing has one fixed page and no right key. Otherwise the heading shows
		// level + 1 and the stage name (level 0 shows 1), and the right key (action 13) closes the
		// dialog at once.
		if (this.game.mode == 2) {
			this.textLines = TextWrapper.wrap(Strings.values[23], GameCanvas.largeFont, this.textWidth - 4);
			this.menuTable = new int[2][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 155;
			this.menuTable[1][0] = 1;
			this.menuTable[1][1] = 36;
			this.softKeyLabels[1] = "";
			this.softKeyActions[1] = -1;
		} else {
			this.softKeyLabels[1] = Strings.values[46];
			this.softKeyActions[1] = 13;
			this.textLines = TextWrapper.wrap((new StringBuffer()).append(Strings.values[41])
					.append(Strings.values[4]).append(this.game.level + 1).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.stageNames[this.game.level]).toString(),
					GameCanvas.largeFont, this.textWidth - 4);
			// Text rows are mostly alternating flicker (1) and still (0) pages. The closing {1,
			// 36} row makes the final left key action 1, which pages through the remaining text
			// and then closes the panel.
			switch (this.game.level) {
			case 0:
				this.menuTable = new int[5][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 102;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 103;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 104;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 105;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 36;
				break;
			case 1:
				this.menuTable = new int[7][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 106;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 107;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 108;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 109;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 110;
				this.menuTable[5][0] = 0;
				this.menuTable[5][1] = 111;
				this.menuTable[6][0] = 1;
				this.menuTable[6][1] = 36;
				break;
			case 2:
				this.menuTable = new int[7][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 112;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 113;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 114;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 115;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 116;
				this.menuTable[5][0] = 0;
				this.menuTable[5][1] = 117;
				this.menuTable[6][0] = 1;
				this.menuTable[6][1] = 36;
				break;
			case 3:
				this.menuTable = new int[7][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 118;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 119;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 120;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 121;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 122;
				this.menuTable[5][0] = 0;
				this.menuTable[5][1] = 123;
				this.menuTable[6][0] = 1;
				this.menuTable[6][1] = 36;
				break;
			case 4:
				this.menuTable = new int[5][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 124;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 125;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 126;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 127;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 36;
				break;
			case 5:
				this.menuTable = new int[6][2];
				this.menuTable[0][0] = 0;
				this.menuTable[0][1] = 128;
				this.menuTable[1][0] = 1;
				this.menuTable[1][1] = 129;
				this.menuTable[2][0] = 0;
				this.menuTable[2][1] = 130;
				this.menuTable[3][0] = 1;
				this.menuTable[3][1] = 131;
				this.menuTable[4][0] = 0;
				this.menuTable[4][1] = 132;
				this.menuTable[5][0] = 1;
				this.menuTable[5][1] = 36;
				break;
			case 6:
				this.menuTable = new int[7][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 133;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 134;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 135;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 136;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 137;
				this.menuTable[5][0] = 0;
				this.menuTable[5][1] = 138;
				this.menuTable[6][0] = 1;
				this.menuTable[6][1] = 36;
				break;
			case 7:
				this.menuTable = new int[3][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 139;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 140;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 36;
				break;
			case 8:
				this.menuTable = new int[9][2];
				this.menuTable[0][0] = 1;
				this.menuTable[0][1] = 141;
				this.menuTable[1][0] = 0;
				this.menuTable[1][1] = 142;
				this.menuTable[2][0] = 1;
				this.menuTable[2][1] = 143;
				this.menuTable[3][0] = 0;
				this.menuTable[3][1] = 144;
				this.menuTable[4][0] = 1;
				this.menuTable[4][1] = 145;
				this.menuTable[5][0] = 0;
				this.menuTable[5][1] = 146;
				this.menuTable[6][0] = 1;
				this.menuTable[6][1] = 147;
				this.menuTable[7][0] = 0;
				this.menuTable[7][1] = 148;
				this.menuTable[8][0] = 1;
				this.menuTable[8][1] = 36;
				break;
			}
		}

		// menuIndex -1 makes advanceTextPage load row 0. items and the scroll position must be
		// reset before that call.
		this.items.removeAllElements();
		this.menuIndex = -1;
		this.advanceTextPage();
		this.phase = 2;
		this.screenState = 0;
		this.panelState = 0;
		this.previewState = 0;
		this.awardImage = null;
		this.subState = 0;
	}

	/**
	 * Hides the list and keys, drops the dialog text and starts the panel's closing animation;
	 * update runs pendingAction once the panel is closed. In mode 0 with rank 2 or lower that
	 * action is 17; otherwise it is 2, which slides out and then calls game.startGame.
	 */
	private void closePanel() {
		this.labelsVisible = false;
		this.listVisible = false;
		this.menuTable = null;
		this.items.removeAllElements();
		this.panelState = 3;
		this.subState = 3;
		if (this.game.mode == 0 && this.game.rank <= 2) {
			this.pendingAction = 17;
		} else {
			this.pendingAction = 2;
		}
	}

	/**
	 * Appends the next menuTable page to items, scrolls so the new text is visible, sets up the
	 * flicker for that page and relabels the left key.
	 */
	private void advanceTextPage() {
		this.menuIndex++;
		String string = this.game.localize(Strings.values[this.menuTable[this.menuIndex][1]]);
		String[] array = TextWrapper.wrap(string, GameCanvas.smallFont, this.listWidth);
		final int oldSize = this.items.size();
		for (int i = 0; i < array.length; i++) {
			this.items.addElement(array[i]);
		}

		if (this.scrollOffset + this.pageSize < this.items.size()) {
			if (array.length < this.pageSize) {
				this.scrollOffset = this.items.size() - this.pageSize;
			} else {
				this.scrollOffset = oldSize - 1;
			}
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
		}

		this.markerFrame = 0;
		if (this.menuTable[this.menuIndex][0] == 1) {
			this.animating = true;
			this.flickerOn = false;
			this.flickerTimer = 0;
			this.flickerLimit = 0;
			this.animElapsed = 0;
			// A 40-character page flickers for 200 ms. Because flickerLimit is 0, the first burst
			// starts on the next open-panel frame.
			this.animDuration = 5 * string.length();
		} else {
			this.animating = false;
		}

		// While at least one more text page remains, the left key is the next-page action 0; on
		// the last text page it takes the final row's action and caption. With 5 rows, indices 0
		// to 2 get action 0 and index 3 gets row 4.
		if (this.menuIndex < this.menuTable.length - 2) {
			this.softKeyLabels[0] = Strings.values[37];
			this.softKeyActions[0] = 0;
		} else {
			this.softKeyActions[0] = this.menuTable[this.menuTable.length - 1][0];
			this.softKeyLabels[0] = Strings.values[this.menuTable[this.menuTable.length - 1][1]];
		}
		this.currentAction = this.softKeyActions[0];
	}

	/**
	 * Animates the panel for the current panelState. Opening grows width and then height by 8
	 * pixels per frame; state 2 runs the blink and marker timers; closing shrinks width and then
	 * height and ends at panelState 0.
	 */
	private void updateFlicker(long deltaMs) {
		switch (this.panelState) {
		case 1:
			// Height starts growing only after width reaches its clamped maximum. A 40-pixel-wide
			// panel reaches half-width 21 in three frames: 1, 9, 17, then 21.
			if (this.openWidth < (this.panelWidth + 2) / 2) {
				this.openWidth += 8;
				if (this.openWidth > (this.panelWidth + 2) / 2) {
					this.openWidth = (this.panelWidth + 2) / 2;
				}
			} else {
				this.openHeight += 8;
				if (this.openHeight > (this.panelHeight + 2) / 2) {
					this.openHeight = (this.panelHeight + 2) / 2;
					this.panelState = 2;
				}
			}
			break;
		case 2:
			// blinkFrame 0 lasts 350 ms of accumulated time, and frame 1 lasts until the timer
			// reaches 3000. Each flip restarts the timer at a random value, so the interval
			// varies.
			this.blinkTimer += deltaMs;
			if (this.blinkFrame == 0) {
				if (this.blinkTimer >= 350) {
					this.blinkTimer = Utils.randomInt(2000);
					this.blinkFrame = 1;
				}
			} else if (this.blinkTimer >= 3000) {
				this.blinkTimer = Utils.randomInt(250);
				this.blinkFrame = 0;
			}
			// The marker alternates bursts and gaps. A burst starts once the gap timer reaches
			// flickerLimit, lasts until its own timer reaches 8000, and toggles markerFrame at
			// most every 300 ms. The gap that follows runs until 1500. The page animation can end
			// only during a gap, with the marker back on frame 0.
			if (this.animating) {
				this.animElapsed += deltaMs;
				this.flickerTimer += deltaMs;
				if (this.flickerOn) {
					this.pauseCounter += deltaMs;
					if (this.pauseCounter >= 300) {
						if (this.flickerTimer >= this.flickerLimit) {
							this.flickerOn = false;
							this.flickerTimer = Utils.randomInt(750);
							this.flickerLimit = 1500;
							this.markerFrame = 0;
						} else {
							this.pauseCounter = Utils.randomInt(150);
							if (this.markerFrame == 0) {
								this.markerFrame = Utils.randomInt(3) + 1;
							} else {
								this.markerFrame = 0;
							}
						}
					}
				} else {
					if (this.animElapsed >= this.animDuration) {
						this.animating = false;
						break;
					}
					if (this.flickerTimer >= this.flickerLimit) {
						this.flickerOn = true;
						this.flickerTimer = Utils.randomInt(3000);
						this.flickerLimit = 8000;
						this.markerFrame = Utils.randomInt(3) + 1;
						this.pauseCounter = Utils.randomInt(150);
					}
				}
			}
			break;
		case 3:
			// Closing reverses the order: width shrinks to 1 first, then height. Height reaching 1
			// sets panelState 0, which subState 3 waits for.
			if (this.openWidth > 1) {
				this.openWidth -= 8;
				if (this.openWidth < 1) {
					this.openWidth = 1;
				}
			} else {
				this.openHeight -= 8;
				if (this.openHeight < 1) {
					this.openHeight = 1;
					this.panelState = 0;
				}
			}
			break;
		}
	}

	/**
	 * Reveals and collapses the preview box the same way updateFlicker does for the panel, without
	 * blink or flicker. State 2 needs no per-frame work.
	 */
	private void updatePreview() {
		switch (this.previewState) {
		case 1:
			if (this.previewOpenWidth < (this.previewWidth + 2) / 2) {
				this.previewOpenWidth += 8;
				if (this.previewOpenWidth > (this.previewWidth + 2) / 2) {
					this.previewOpenWidth = (this.previewWidth + 2) / 2;
				}
			} else {
				this.previewOpenHeight += 8;
				if (this.previewOpenHeight > (this.previewHeight + 2) / 2) {
					this.previewOpenHeight = (this.previewHeight + 2) / 2;
					this.previewState = 2;
				}
			}
			break;
		case 3:
			if (this.previewOpenWidth > 1) {
				this.previewOpenWidth -= 8;
				if (this.previewOpenWidth < 1) {
					this.previewOpenWidth = 1;
				}
			} else {
				this.previewOpenHeight -= 8;
				if (this.previewOpenHeight < 1) {
					this.previewOpenHeight = 1;
					this.previewState = 0;
				}
			}
			break;
		}
	}

	/**
	 * Dispatches the action ids stored in soft keys, optionIds, menuTable final rows,
	 * pendingAction and nextPhase. Ids not handled here, including -1, do nothing.
	 */
	private void performAction(int actionIndex) {
		switch (actionIndex) {
		// Ids 0, 1 and 16 first page the text forward. Once the last page is visible, 0 appends
		// the next menuTable page, 1 closes the briefing panel and 16 closes the final result
		// panel.
		case 0:
			// While more than a page remains beyond the view, paging moves forward with one line
			// of overlap; otherwise it jumps to the last full page. With pageSize 6 and 20 items
			// the offsets go 0, 5, 10, 14.
			if (this.scrollOffset + this.pageSize < this.items.size()) {
				if (this.items.size() > this.scrollOffset + this.pageSize + this.pageSize) {
					this.scrollOffset += this.pageSize - 1;
				} else {
					this.scrollOffset = this.items.size() - this.pageSize;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
				}
			} else {
				this.advanceTextPage();
			}
			break;
		case 1:
			if (this.scrollOffset + this.pageSize < this.items.size()) {
				if (this.items.size() > this.scrollOffset + this.pageSize + this.pageSize) {
					this.scrollOffset += this.pageSize - 1;
				} else {
					this.scrollOffset = this.items.size() - this.pageSize;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
				}
			} else {
				this.closePanel();
			}
			break;
		case 2:
			// Slides out with fadeActive set, then action 3 starts the game.
			this.phase = 3;
			this.fadeActive = true;
			this.nextPhase = 3;
			break;
		case 3:
			this.game.startGame();
			break;
		case 4:
			// Starts the menu loading sequence at step -1, which first unloads the level.
			this.spinnerIndex = -1;
			this.screenState = 3;
			break;
		case 5:
			this.game.openSelect();
			break;
		case 6:
			// Unloads and reloads the current level, ending in its briefing.
			this.screenState = 5;
			break;
		case 7:
			this.performAction(6);
			break;
		case 8:
			// In mode 0 the order is: game over shows the medal dialog; otherwise a pending award
			// shows a trophy dialog; otherwise the next step runs. Other modes go straight to
			// loading the menu.
			this.game.prepareStage();

			if (this.game.mode == 0) {
				if (this.game.gameOver) {
					this.openMedalView();
				} else if (this.game.awardPending[0] || this.game.awardPending[1] || this.game.awardPending[2]) {
					this.openTrophyView();
				} else {
					this.nextLevelOrReset();
				}
			} else {
				this.performAction(4);
			}
			break;
		case 9:
			this.exitToMenu();
			break;
		case 10:
			this.exitWithSelection();
			break;
		case 11:
			// Shows the next pending trophy dialog, if there is one, before moving on.
			if (!this.game.awardPending[0] && !this.game.awardPending[1] && !this.game.awardPending[2]) {
				this.nextLevelOrReset();
			} else {
				this.openTrophyView();
			}
			break;
		case 12:
			this.nextLevelOrReset();
			break;
		case 13:
			this.closePanel();
			break;
		case 16:
			if (this.scrollOffset + this.pageSize < this.items.size()) {
				if (this.items.size() > this.scrollOffset + this.pageSize + this.pageSize) {
					this.scrollOffset += this.pageSize - 1;
				} else {
					this.scrollOffset = this.items.size() - this.pageSize;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
				}
			} else {
				this.closeResultPanel();
			}
			break;
		case 17:
			openCreditsList();
			break;
		case 18:
			// Slides out without fade, then action 5 calls game.openSelect.
			this.visible = true;
			this.phase = 3;
			this.nextPhase = 5;
			break;
		case 19:
			// Flips sound and rebuilds the options menu so the sound row shows the new state.
			// Index 2 is that row.
			this.game.soundEnabled = !this.game.soundEnabled;
			this.showOptionsMenu();
			this.selectedIndex = 2;
			break;
		case 21:
			this.openInfoList();
			break;
		case 22:
			// Rebuilds the options menu, which resets selectedIndex to 0, then restores the
			// earlier selection.
			int prev = this.selectedIndex;
			this.showOptionsMenu();
			this.selectedIndex = prev;
			break;
		case 23:
			// In mode 2 the stage is prepared before the menu loading sequence starts.
			if (this.game.mode == 2) {
				this.game.prepareStage();
			}

			this.performAction(4);
			break;
		}
	}

	/**
	 * Draws the frame shared by every page, shifted down by slideOffset: black fill, sky strip on
	 * top, ground strip on the left, right strip anchored at x 176, bottom strip anchored to the
	 * lower edge, and three buttons.
	 */
	private void drawBackground(Graphics g) {

		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(this.offsetX, this.slideOffset, 176, 208);
		g.drawImage(this.skyImage, this.offsetX, this.slideOffset, 20);
		g.drawImage(this.groundImage, this.offsetX, this.slideOffset + this.skyHeight, 20);
		g.drawImage(this.rightImage, this.offsetX + 176, this.slideOffset + this.skyHeight, 24);
		g.drawImage(this.bottomImage, this.offsetX, this.slideOffset + 208, 36);
		// This top edge centres the buttons vertically in the bottom strip. The side buttons sit 8
		// pixels beyond the half-width of the centre button.
		int spriteY = 208 - (this.bottomImage.getHeight() + this.buttonImage.getHeight()) / 2
				+ this.slideOffset;
		g.drawImage(this.buttonImage, 88 - this.buttonImage.getWidth() / 2 - 8, spriteY, 24);
		g.drawImage(this.buttonImage, 88, spriteY, 17);
		g.drawImage(this.buttonImage, 88 + this.buttonImage.getWidth() / 2 + 8, spriteY,
				20);
	}

	/**
	 * While opening or closing, the clip limits drawing to the current reveal rectangle centred on
	 * the panel, and that rectangle is outlined. Once open, the outline is drawn one pixel outside
	 * the panel. Blink and marker frames are overlaid at fixed offsets inside the panel.
	 */
	private void drawPanel(Graphics g) {
		switch (this.panelState) {
		case 1:
		case 3:
			g.setClip(this.panelX + this.panelWidth / 2 - this.openWidth, this.panelY + this.panelHeight / 2
					- this.openHeight, this.openWidth * 2, this.openHeight * 2);
			g.drawImage(this.panelImage, this.panelX, this.panelY, 20);
			g.drawImage(this.blinkFrames[this.blinkFrame], this.panelX + 23, this.panelY + 29, 20);
			g.drawImage(this.markerFrames[this.markerFrame], this.panelX + 20, this.panelY + 32,
					20);
			g.setColor(11206570);
			g.drawRect(this.panelX + this.panelWidth / 2 - this.openWidth, this.panelY + this.panelHeight / 2
					- this.openHeight, this.openWidth * 2 - 1, this.openHeight * 2 - 1);
			break;
		case 2:
			g.setClip(0, 0, 176, 208);
			g.setColor(11206570);
			g.drawRect(this.panelX - 1, this.panelY - 1, this.panelWidth + 2 - 1, this.panelHeight + 2
					- 1);
			g.drawImage(this.panelImage, this.panelX, this.panelY, 20);
			g.drawImage(this.blinkFrames[this.blinkFrame], this.panelX + 23, this.panelY + 29, 20);
			g.drawImage(this.markerFrames[this.markerFrame], this.panelX + 20, this.panelY + 32,
					20);
			break;
		}
	}

	/**
	 * Draws awardImage centred in the preview box, clipped to the reveal rectangle the same way
	 * drawPanel clips the panel.
	 */
	private void drawPreview(Graphics g) {
		if (this.awardImage == null) {
			return;
		}
		switch (this.previewState) {
		case 1:
		case 3:
			g.setClip(this.previewX + this.previewWidth / 2 - this.previewOpenWidth, this.previewY
					+ this.previewHeight / 2 - this.previewOpenHeight, this.previewOpenWidth * 2,
					this.previewOpenHeight * 2);
			g.drawImage(this.awardImage, this.previewX + (this.previewWidth - this.awardImage.getWidth())
					/ 2, this.previewY
					+ (this.previewHeight - this.awardImage.getHeight()) / 2, 20);
			g.setColor(11206570);
			g.drawRect(this.previewX + this.previewWidth / 2 - this.previewOpenWidth, this.previewY
					+ this.previewHeight / 2 - this.previewOpenHeight, this.previewOpenWidth * 2 - 1,
					this.previewOpenHeight * 2 - 1);
			break;
		case 2:
			g.setClip(0, 0, 176, 208);
			g.setColor(11206570);
			g.drawRect(this.previewX - 1, this.previewY - 1, this.previewWidth + 2 - 1, this.previewHeight
					+ 2 - 1);
			g.drawImage(this.awardImage, this.previewX + (this.previewWidth - this.awardImage.getWidth())
					/ 2, this.previewY
					+ (this.previewHeight - this.awardImage.getHeight()) / 2, 20);
			break;
		}
	}

	/**
	 * Draws the heading lines centred over the text column, one small-font line apart, starting
	 * level with the panel's top.
	 */
	private void drawInfoText(Graphics g) {
		if (!this.showTextList) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(11206570);
		g.setFont(GameCanvas.smallFont);
		int font_height = GameCanvas.smallFont.getHeight();
		for (int i = 0; i < this.textLines.length; i++) {
			g.drawString(this.textLines[i], this.textX + this.textWidth / 2, this.textY + i * font_height, 17);
		}
	}

	/**
	 * Draws up to pageSize items from scrollOffset, one small-font line apart, in a layout chosen
	 * by screenState. A scrollbar follows when the items exceed one page.
	 */
	private void drawList(Graphics g) {
		if (!this.listVisible) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(11206570);
		g.setFont(GameCanvas.smallFont);
		int lineHeight = GameCanvas.smallFont.getHeight();

		int end = this.scrollOffset + this.pageSize;

		for (int i = this.scrollOffset; i < end && i < this.items.size(); i++) {
			switch (this.screenState) {
			// Dialog and info text are drawn left-aligned.
			case 0:
			case 14:
				g.drawString((String) this.items.elementAt(i), this.listX, this.listY + lineHeight
						* (i - this.scrollOffset), 20);
				break;
			// Options rows are centred, with the selected row in red.
			case 2:
				if (i == this.selectedIndex) {
					g.setColor(16711680);
				} else {
					g.setColor(11206570);
				}
				g.drawString((String) this.items.elementAt(i), this.listX + this.listWidth / 2,
						this.listY + lineHeight * (i - this.scrollOffset), 17);
				break;
			// In the record lists, row 0 is a header with two column captions. Later rows show
			// rank i on the left and the value on the right. Row loadIndex + 1 is drawn in red
			// when loadIndex is non-negative and game.mode matches the list (2 here, 0 for medals,
			// 1 for trophies).
			case 11:
				if (i == this.game.loadIndex + 1 && this.game.loadIndex >= 0 && this.game.mode == 2) {
					g.setColor(16711680);
				} else {
					g.setColor(11206570);
				}
				g.drawString((String) this.items.elementAt(i), this.listX + this.listWidth / 2, this.listY
						+ lineHeight * (i - this.scrollOffset), 17);
				if (i == 0) {
					g.drawString(Strings.values[70], this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					g.drawString(Strings.values[66], this.listX + this.listWidth, this.listY
							+ lineHeight * (i - this.scrollOffset), 24);
				} else {
					g.drawString((new StringBuffer()).append("").append(i).append(Strings.values[0])
							.toString(), this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					// Times are split into whole thousands and the remainder, so 12345 prints 12
					// and 345 around Strings.values[0].
					g.drawString(
							(new StringBuffer()).append("").append(this.game.awardTimes[i - 1]
									/ 1000).append(Strings.values[0]).append(this.game.awardTimes[i - 1]
											% 1000).toString(),
							this.listX + this.listWidth, this.listY + lineHeight * (i - this.scrollOffset), 24);
				}
				break;
			// Same layout, showing game.medalValues.
			case 12:
				if (i == this.game.loadIndex + 1 && this.game.loadIndex >= 0 && this.game.mode == 0) {
					g.setColor(16711680);
				} else {
					g.setColor(11206570);
				}
				g.drawString((String) this.items.elementAt(i), this.listX + this.listWidth / 2, this.listY
						+ lineHeight * (i - this.scrollOffset), 17);
				if (i == 0) {
					g.drawString(Strings.values[70], this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					g.drawString(Strings.values[48], this.listX + this.listWidth, this.listY
							+ lineHeight * (i - this.scrollOffset), 24);
				} else {
					g.drawString((new StringBuffer()).append("").append(i).append(Strings.values[0])
							.toString(), this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					g.drawString((new StringBuffer()).append("").append(this.game.medalValues[i - 1])
							.toString(), this.listX + this.listWidth,
							this.listY + lineHeight * (i - this.scrollOffset), 24);
				}
				break;
			// Same layout, showing game.trophyValues.
			case 13:
				if (i == this.game.loadIndex + 1 && this.game.loadIndex >= 0 && this.game.mode == 1) {
					g.setColor(16711680);
				} else {
					g.setColor(11206570);
				}
				g.drawString((String) this.items.elementAt(i), this.listX + this.listWidth / 2, this.listY
						+ lineHeight * (i - this.scrollOffset), 17);
				if (i == 0) {
					g.drawString(Strings.values[41], this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					g.drawString(Strings.values[48], this.listX + this.listWidth, this.listY
							+ lineHeight * (i - this.scrollOffset), 24);
				} else {
					g.drawString((new StringBuffer()).append("").append(i).append(Strings.values[0])
							.toString(), this.listX, this.listY
							+ lineHeight * (i - this.scrollOffset), 20);
					g.drawString((new StringBuffer()).append("").append(this.game.trophyValues[i - 1])
							.toString(), this.listX + this.listWidth,
							this.listY + lineHeight * (i - this.scrollOffset), 24);
				}
				break;
			}
		}
		// The scrollbar uses 10-bit fixed point. The track is pageSize lines minus 2 pixels high,
		// each item gets (track - 2 px) / count of it, and the thumb is pageSize items long,
		// placed scrollOffset items down. With pageSize 6, a 14-pixel font and 12 items: track 82
		// px, item share 6826/1024 px, thumb 39 px, and at offset 6 the thumb starts 39 px down.
		if (this.items.size() > this.pageSize) {
			// Scrollbar sizes in 10-bit fixed point
			int g_height = (this.pageSize * lineHeight - 2) << 10;
			int count = this.items.size();
			if (count < this.pageSize) {
				count = this.pageSize;
			}
			int cube_h = (g_height - 2048) / count;
			int lmao = ((this.pageSize * cube_h) >> 10);
			int draw_y = this.scrollOffset * cube_h >> 10;
			g.drawRect(this.listX + this.listWidth + 1, this.listY, 6, g_height >> 10);
			g.fillRect(this.listX + this.listWidth + 3, this.listY + 2 + draw_y, 3, lmao);
		}
	}

	/**
	 * Draws the left caption bottom-left and the right caption bottom-right on labelY, only while
	 * labelsVisible is set. Captions equal to the empty literal are skipped.
	 */
	private void drawSoftKeys(Graphics g) {
		if (this.labelsVisible) {
			g.setClip(0, 0, 176, 208);
			g.setColor(11206570);
			g.setFont(GameCanvas.softKeyFont);
			if (this.softKeyLabels[0] != "") {
				g.drawString(this.softKeyLabels[0], this.leftLabelX, this.labelY, 36);
			}
			if (this.softKeyLabels[1] != "") {
				g.drawString(this.softKeyLabels[1], this.rightLabelX, this.labelY, 40);
			}
		}
	}

	/**
	 * Shows Strings.values[47] as a large scrollable list without a slide. Only the right key is
	 * shown (action 22, back to the options menu); bit 4 also fires action 22.
	 */
	public void openInfoList() {
		this.layoutLargeList();
		this.scrollOffset = 0;
		this.items.removeAllElements();
		String[] textLines = TextWrapper.wrap(Strings.values[47],
				GameCanvas.smallFont, this.listWidth);
		for (int i = 0; i < textLines.length; i++) {
			this.items.addElement(textLines[i]);
		}
		this.fadeActive = false;
		this.listVisible = true;
		this.labelsVisible = true;
		this.slideOffset = 0;
		this.phase = 2;
		this.screenState = 14;
		this.softKeyLabels[0] = "";
		this.softKeyActions[0] = -1;
		this.softKeyLabels[1] = Strings.values[32];
		this.softKeyActions[1] = 22;
		this.currentAction = this.softKeyActions[1];
	}

	/**
	 * Slides in the drawStats page at half speed. In mode 0 the left key gives action 8 and the
	 * right key action 7, which reloads the level; other modes offer only action 8.
	 */
	public void openConfirmMenu() {
		this.fadeActive = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.screenState = 4;
		if (this.game.mode == 0) {
			this.softKeyLabels[0] = Strings.values[37];
			this.softKeyActions[0] = 8;
			this.softKeyLabels[1] = Strings.values[40];
			this.softKeyActions[1] = 7;
		} else {
			this.softKeyLabels[0] = Strings.values[36];
			this.softKeyActions[0] = 8;
			this.softKeyLabels[1] = "";
			this.softKeyActions[1] = -1;
		}
		this.currentAction = this.softKeyActions[0];
	}

	/**
	 * Draws the stats page starting 11 small-font lines above labelY: title, count, and hits with
	 * a percentage. In mode 0 running totals that include the bonus fields follow. Percentages are
	 * integer hits * 100 / total and print 0 when total is 0; 7 of 9 gives 77.
	 */
	public void drawStats(Graphics g) {
		g.setColor(11206570);
		g.setClip(0, 0, 176, 208);
		int h = GameCanvas.smallFont.getHeight();
		int center_y = this.labelY - 11 * h;
		g.setFont(GameCanvas.largeFont);
		g.drawString(Strings.values[42], 88, center_y, 17);
		center_y += h * 2;
		g.setFont(GameCanvas.smallFont);
		g.drawString((new StringBuffer()).append(Strings.values[48]).append(Strings.values[1])
				.append(Strings.values[4]).append(this.game.count).toString(),
				88, center_y, 17);
		center_y += h;
		if (this.game.total > 0) {
			g.drawString((new StringBuffer()).append(Strings.values[50]).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.hits).append(" (")
					.append(this.game.hits * 100 / this.game.total).append(Strings.values[7])
					.append(")").toString(), 88, center_y, 17);
		} else {
			g.drawString((new StringBuffer()).append(Strings.values[50]).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.hits).append(" (").append("0")
					.append(Strings.values[7]).append(")").toString(), 88, center_y, 17);
		}
		if (this.game.mode == 0) {
			final int acc = this.game.bonusA + this.game.hits;
			final int total = this.game.bonusTotal + this.game.total;
			final int count = this.game.bonusB + this.game.count;
			center_y += h * 2;
			g.drawString((new StringBuffer()).append(Strings.values[49]).append(Strings.values[1])
					.append(Strings.values[4]).append(count).toString(), 88, center_y, 17);
			center_y += h;
			if (total > 0) {
				g.drawString((new StringBuffer()).append(Strings.values[51]).append(Strings.values[1])
						.append(Strings.values[4]).append(acc).append(" (").append(acc * 100 / total)
						.append(Strings.values[7]).append(")").toString(), 88, center_y, 17);
			} else {
				g.drawString(
						(new StringBuffer()).append(Strings.values[51]).append(Strings.values[1])
						.append(Strings.values[4]).append(acc).append(" (").append("0")
						.append(Strings.values[7]).append(")").toString(), 88, center_y, 17);
			}
		}
	}

	/**
	 * Stops all sound, plays sound 5 once if sound is enabled, and slides in the drawResults page.
	 * In mode 0 the left key (action 7) reloads the level and the right key (action 4) loads the
	 * menu; other modes offer only action 23.
	 */
	public void openMainMenu() {
		Navigator.stopAll();
		Navigator.loadSound(5);
		if (this.game.soundEnabled) {
			Navigator.play(5, false);
		}
		this.fadeActive = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.screenState = 8;
		if (this.game.mode == 0) {
			this.softKeyLabels[0] = Strings.values[33];
			this.softKeyActions[0] = 7;
			this.softKeyLabels[1] = Strings.values[34];
			this.softKeyActions[1] = 4;
			this.currentAction = this.softKeyActions[0];
		} else {
			this.softKeyLabels[0] = Strings.values[36];
			this.softKeyActions[0] = 23;
			this.softKeyLabels[1] = "";
			this.softKeyActions[1] = -1;
			this.currentAction = this.softKeyActions[0];
		}
	}

	/**
	 * Same layout as drawStats, with a red title, an extra elapsed-time line in mode 2 built from
	 * game.timeMs, and a closing large-font line in mode 0.
	 */
	private void drawResults(Graphics g) {
		int h = GameCanvas.smallFont.getHeight();
		int center_y = this.labelY - 11 * h;
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.largeFont);
		g.setColor(16711680);
		g.drawString(Strings.values[43], 88, center_y, 17);
		center_y += h * 2;
		g.setFont(GameCanvas.smallFont);
		g.setColor(11206570);
		if (this.game.mode == 2) {
			g.drawString(
					(new StringBuffer()).append(Strings.values[67]).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.timeMs / 1000)
					.append(Strings.values[0]).append(this.game.timeMs % 1000)
					.append(Strings.values[4]).append(Strings.values[66]).toString(), 88, center_y, 17);
			center_y += h;
		}

		g.drawString((new StringBuffer()).append(Strings.values[48]).append(Strings.values[1])
				.append(Strings.values[4]).append(this.game.count).toString(),
				88, center_y, 17);
		center_y += h;
		if (this.game.total > 0) {
			g.drawString((new StringBuffer()).append(Strings.values[50]).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.hits).append(" (")
					.append(this.game.hits * 100 / this.game.total).append(Strings.values[7])
					.append(")").toString(), 88, center_y, 17);
		} else {
			g.drawString((new StringBuffer()).append(Strings.values[50]).append(Strings.values[1])
					.append(Strings.values[4]).append(this.game.hits).append(" (").append("0")
					.append(Strings.values[7]).append(")").toString(), 88, center_y, 17);
		}
		if (this.game.mode == 0) {
			final int totalPresses = this.game.bonusA + this.game.hits;
			final int totalTargets = this.game.bonusTotal + this.game.total;
			final int totalHits = this.game.bonusB + this.game.count;
			center_y += h * 2;
			g.drawString((new StringBuffer()).append(Strings.values[49]).append(Strings.values[1])
					.append(Strings.values[4]).append(totalHits).toString(), 88, center_y, 17);
			center_y += h;
			if (totalTargets > 0) {
				g.drawString(
						(new StringBuffer()).append(Strings.values[51]).append(Strings.values[1])
						.append(Strings.values[4]).append(totalPresses).append(" (")
						.append(totalPresses * 100 / totalTargets).append(Strings.values[7])
						.append(")").toString(), 88, center_y, 17);
			} else {
				g.drawString(
						(new StringBuffer()).append(Strings.values[51]).append(Strings.values[1])
						.append(Strings.values[4]).append(totalPresses).append(" (").append("0")
						.append(Strings.values[7]).append(")").toString(), 88, center_y, 17);
			}
			center_y += h * 2;
			g.setFont(GameCanvas.largeFont);
			g.drawString((new StringBuffer()).append(Strings.values[40]).append(Strings.values[5])
					.toString(), 88, center_y, 17);
		}
	}

	/**
	 * Slides in with screenState 1. After landing, the menu assets are freed and the level loads
	 * step by step.
	 */
	public void beginFadeIn() {
		this.slideOffset = -208;
		this.phase = 1;
		this.screenState = 1;
	}

	/**
	 * Builds the medal dialog for game.medalIndex 1 to 4: two text pages, the matching medal
	 * picture in the preview and a final left key with action 9. The right key also fires action
	 * 9, skipping any remaining pages.
	 */
	private void openMedalView() {
		Navigator.stopAll();
		Navigator.loadSound(7);
		if (this.game.soundEnabled) {
			Navigator.play(7, false);
		}

		this.layoutSmallList();
		this.labelsVisible = false;
		this.scrollOffset = 0;
		this.listVisible = false;
		this.showTextList = false;
		this.textLines = null;
		switch (this.game.medalIndex) {
		case 1:
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 88;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 89;
			this.menuTable[2][0] = 9;
			this.menuTable[2][1] = 37;
			this.awardImage = medalImages[0];
			break;
		case 2:
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 90;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 91;
			this.menuTable[2][0] = 9;
			this.menuTable[2][1] = 37;
			this.awardImage = medalImages[1];
			break;
		case 3:
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 92;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 93;
			this.menuTable[2][0] = 9;
			this.menuTable[2][1] = 37;
			this.awardImage = medalImages[2];
			break;
		case 4:
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 94;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 95;
			this.menuTable[2][0] = 9;
			this.menuTable[2][1] = 37;
			this.awardImage = medalImages[3];
			break;
		}

		this.items.removeAllElements();
		this.menuIndex = -1;
		this.advanceTextPage();
		this.phase = 2;
		this.screenState = 0;
		this.panelState = 0;
		this.previewState = 0;
		this.subState = 0;
		this.softKeyLabels[1] = Strings.values[46];
		this.softKeyActions[1] = 9;
	}

	/**
	 * Shows the first pending trophy among awardPending[0] to [2] and clears that flag, so
	 * repeated calls through action 11 walk the flags in order. Both the final left key and the
	 * right key fire action 10.
	 */
	private void openTrophyView() {
		Navigator.stopAll();
		Navigator.loadSound(6);
		if (this.game.soundEnabled) {
			Navigator.play(6, false);
		}
		this.layoutSmallList();
		this.labelsVisible = false;
		this.scrollOffset = 0;
		this.listVisible = false;
		this.showTextList = false;
		this.textLines = null;
		if (this.game.awardPending[0]) {
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 96;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 97;
			this.menuTable[2][0] = 10;
			this.menuTable[2][1] = 37;
			this.awardImage = trophyImages[0];
			this.game.awardPending[0] = false;
		} else if (this.game.awardPending[1]) {
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 98;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 99;
			this.menuTable[2][0] = 10;
			this.menuTable[2][1] = 37;
			this.awardImage = trophyImages[1];
			this.game.awardPending[1] = false;
		} else if (this.game.awardPending[2]) {
			this.menuTable = new int[3][2];
			this.menuTable[0][0] = 1;
			this.menuTable[0][1] = 100;
			this.menuTable[1][0] = 0;
			this.menuTable[1][1] = 101;
			this.menuTable[2][0] = 10;
			this.menuTable[2][1] = 37;
			this.awardImage = trophyImages[2];
			this.game.awardPending[2] = false;
		}

		this.items.removeAllElements();
		this.menuIndex = -1;
		this.advanceTextPage();
		this.phase = 2;
		this.screenState = 0;
		this.panelState = 0;
		this.previewState = 0;
		this.subState = 0;
		this.softKeyLabels[1] = Strings.values[46];
		this.softKeyActions[1] = 10;
	}

	/**
	 * At level 9 or above, resets level and rank to 0 and shows the closing result dialog.
	 * Otherwise it switches in place to the drawTitle page, with left action 6 (level reload
	 * through screenState 5) and right action 4 (menu loading).
	 */
	private void nextLevelOrReset() {
		if (this.game.level >= 9) {
			this.game.level = 0;
			this.game.rank = 0;
			this.showStageResultLabels();
		} else {
			this.screenState = 9;
			this.listVisible = false;
			this.labelsVisible = true;
			this.panelState = 0;
			this.previewState = 0;
			this.awardImage = null;
			this.showTextList = false;
			this.softKeyLabels[0] = Strings.values[33];
			this.softKeyActions[0] = 6;
			this.softKeyLabels[1] = Strings.values[34];
			this.softKeyActions[1] = 4;
			this.currentAction = this.softKeyActions[0];
		}
	}

	private void drawTitle(Graphics g) {
		g.setFont(GameCanvas.largeFont);
		g.setColor(11206570);
		g.drawString(Strings.values[52], 88, 104, 17);
	}

	/**
	 * Action 9 from the medal dialog. It stops the music if sound is on, clears game.gameOver and
	 * collapses panel and preview; action 11 then shows any pending trophy or moves on.
	 */
	private void exitToMenu() {
		if (this.game.soundEnabled) {
			Navigator.stop();
		}

		this.game.gameOver = false;
		this.labelsVisible = false;
		this.listVisible = false;
		this.menuTable = null;
		this.items.removeAllElements();
		this.panelState = 3;
		this.previewState = 3;
		this.subState = 3;
		this.pendingAction = 11;
	}

	/**
	 * Action 10 from a trophy dialog. It collapses the dialog and queues action 11 while another
	 * award is pending, otherwise action 12.
	 */
	private void exitWithSelection() {
		if (this.game.soundEnabled) {
			Navigator.stop();
		}
		this.labelsVisible = false;
		this.listVisible = false;
		this.menuTable = null;
		this.items.removeAllElements();
		this.panelState = 3;
		this.previewState = 3;
		this.subState = 3;
		this.pendingAction = 12;
		if (!this.game.awardPending[0] && !this.game.awardPending[1] && !this.game.awardPending[2]) {
			this.pendingAction = 12;
		} else {
			this.pendingAction = 11;
		}
	}

	/**
	 * Full-height list directly under the sky strip, 10 lines tall. The width leaves 2 pixels
	 * beside the right strip plus 6 for the scrollbar and a 1-pixel gap.
	 */
	private void layoutLargeList() {
		this.listX = this.groundImage.getWidth() + 1 + 1;
		this.listY = this.skyImage.getHeight() + 4;
		this.listWidth = 176 - this.listX - this.rightImage.getWidth() - 1 - 1 - 6 - 1;
		this.pageSize = 10;
	}

	/**
	 * Six-line list starting three pixels below the panel, as wide as the large list.
	 */
	private void layoutSmallList() {
		this.listX = this.groundImage.getWidth() + 1 + 1;
		this.listY = this.panelY + this.panelHeight + 1 + 1 + 1;
		this.listWidth = 176 - this.listX - this.rightImage.getWidth() - 1 - 1 - 6 - 1;
		this.pageSize = 6;
	}

	/**
	 * Closing dialog after the last level: a fixed heading and six text pages. Its final row uses
	 * action 16, which pages through the text and then closes through closeResultPanel into menu
	 * loading.
	 */
	private void showStageResultLabels() {
		this.layoutSmallList();
		this.labelsVisible = false;
		this.scrollOffset = 0;
		this.listVisible = false;
		this.showTextList = true;
		this.textLines = TextWrapper.wrap(Strings.values[65], GameCanvas.largeFont, this.textWidth - 4);
		this.menuTable = new int[7][2];
		this.menuTable[0][0] = 1;
		this.menuTable[0][1] = 149;
		this.menuTable[1][0] = 0;
		this.menuTable[1][1] = 150;
		this.menuTable[2][0] = 1;
		this.menuTable[2][1] = 151;
		this.menuTable[3][0] = 0;
		this.menuTable[3][1] = 152;
		this.menuTable[4][0] = 1;
		this.menuTable[4][1] = 153;
		this.menuTable[5][0] = 0;
		this.menuTable[5][1] = 154;
		this.menuTable[6][0] = 16;
		this.menuTable[6][1] = 36;
		this.items.removeAllElements();
		this.menuIndex = -1;
		this.advanceTextPage();
		this.phase = 2;
		this.screenState = 0;
		this.panelState = 0;
		this.previewState = 0;
		this.awardImage = null;
		this.subState = 0;
		this.softKeyLabels[1] = "";
		this.softKeyActions[1] = -1;
	}

	/**
	 * Works like closePanel but queues action 4, so the menu loads once the panel has closed.
	 */
	private void closeResultPanel() {
		this.labelsVisible = false;
		this.listVisible = false;
		this.menuTable = null;
		this.items.removeAllElements();
		this.panelState = 3;
		this.subState = 3;
		this.pendingAction = 4;
	}

	/**
	 * Reuses the info list and replaces its keys: the left key gets action 2, which slides out and
	 * starts the game, and the right key is hidden.
	 */
	private void openCreditsList() {
		this.openInfoList();
		this.softKeyLabels[0] = Strings.values[63];
		this.softKeyActions[0] = 2;
		this.softKeyLabels[1] = "";
		this.softKeyActions[1] = -1;
		this.currentAction = this.softKeyActions[0];
	}

	/**
	 * Builds the slide-in list for screenState 11: a header row, then each of the 10 names whose
	 * awardTimes entry is positive. Only the right key is shown, with action 18, which leads to
	 * game.openSelect.
	 */
	public void showAwardList() {
		this.layoutLargeList();
		this.scrollOffset = 0;
		this.fadeActive = false;
		this.labelsVisible = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.softKeyLabels[0] = "";
		this.softKeyActions[0] = -1;
		this.softKeyLabels[1] = Strings.values[38];
		this.softKeyActions[1] = 18;
		this.currentAction = this.softKeyActions[1];
		this.listVisible = true;
		this.items.removeAllElements();
		this.items.addElement(Strings.values[68]);

		for (int i = 0; i < 10; i++) {
			if (this.game.awardTimes[i] > 0) {
				this.items.addElement(this.game.awardNames[i]);
			}
		}
		this.screenState = 11;
	}

	/**
	 * Shows the same list at once, without the slide.
	 */
	public void enterAwardList() {
		this.showAwardList();
		this.slideOffset = 0;
		this.phase = 2;
	}

	/**
	 * Same as showAwardList for screenState 12, listing names whose medalValues entry is positive.
	 */
	public void showMedalList() {
		this.layoutLargeList();
		this.scrollOffset = 0;
		this.fadeActive = false;
		this.labelsVisible = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.softKeyLabels[0] = "";
		this.softKeyActions[0] = -1;
		this.softKeyLabels[1] = Strings.values[38];
		this.softKeyActions[1] = 18;
		this.currentAction = this.softKeyActions[1];
		this.listVisible = true;
		this.items.removeAllElements();
		this.items.addElement(Strings.values[68]);

		for (int i = 0; i < 10; i++) {
			if (this.game.medalValues[i] > 0) {
				this.items.addElement(this.game.medalNames[i]);
			}
		}

		this.screenState = 12;
	}

	public void enterMedalList() {
		this.showMedalList();
		this.slideOffset = 0;
		this.phase = 2;
	}

	/**
	 * Same for screenState 13, but lists all nine trophy names without filtering.
	 */
	public void showTrophyList() {
		this.layoutLargeList();
		this.scrollOffset = 0;
		this.fadeActive = false;
		this.labelsVisible = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.softKeyLabels[0] = "";
		this.softKeyActions[0] = -1;
		this.softKeyLabels[1] = Strings.values[38];
		this.softKeyActions[1] = 18;
		this.currentAction = this.softKeyActions[1];
		this.listVisible = true;
		this.items.removeAllElements();
		this.items.addElement(Strings.values[68]);

		for (int i = 0; i < 9; i++) {
			this.items.addElement(this.game.trophyNames[i]);
		}

		this.screenState = 13;
	}

	public void enterTrophyList() {
		this.showTrophyList();
		this.slideOffset = 0;
		this.phase = 2;
	}

	/**
	 * Builds the five-row options menu with a slide-in. listY sits 16 pixels above the small-list
	 * position, and the left key always carries the selected row's action from optionIds.
	 */
	public void enterOptionsMenu() {
		this.layoutSmallList();
		this.listY = listY - 16;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.items.removeAllElements();
		this.items.addElement(Strings.values[24]);
		this.items.addElement(Strings.values[40]);
		// Suffixes for the sound row's on and off states; only one of them is appended.
		final String enabled = (new StringBuffer()).append(Strings.values[1]).append(Strings.values[4])
				.append(Strings.values[2]).append(Strings.values[28]).append(Strings.values[3])
				.toString();
		final String disabled = (new StringBuffer()).append(Strings.values[1]).append(Strings.values[4])
				.append(Strings.values[2]).append(Strings.values[29]).append(Strings.values[3])
				.toString();
		if (this.game.soundEnabled) {
			this.items.addElement((new StringBuffer()).append(Strings.values[26]).append(enabled).toString());
		} else {
			this.items.addElement((new StringBuffer()).append(Strings.values[26]).append(disabled).toString());
		}
		this.items.addElement(Strings.values[55]);
		this.items.addElement(Strings.values[39]);

		this.optionIds = new int[5];

		this.optionIds[0] = 2;
		this.optionIds[1] = 7;
		this.optionIds[2] = 19;
		this.optionIds[3] = 21;
		this.optionIds[4] = 4;

		this.fadeActive = true;
		this.listVisible = true;
		this.labelsVisible = true;
		this.slideOffset = -208;
		this.phase = 1;
		this.softKeyLabels[0] = Strings.values[31];
		this.softKeyActions[0] = this.optionIds[this.selectedIndex];
		this.softKeyLabels[1] = "";
		this.softKeyActions[1] = -1;
		this.currentAction = this.softKeyActions[0];
		this.screenState = 2;
	}

	/**
	 * Rebuilds the options menu and shows it at once, with no slide and no fade.
	 */
	public void showOptionsMenu() {
		this.enterOptionsMenu();
		this.fadeActive = false;
		this.slideOffset = 0;
		this.phase = 2;
	}
}
