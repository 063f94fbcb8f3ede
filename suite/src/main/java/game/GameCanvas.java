/*
 * Runs a whole MIDP game screen on one Canvas. A background thread requests a repaint and then
 * sleeps out the rest of a 60 ms frame. Each paint draws, and in places also advances, whatever
 * the integer state selects: the splash progress bar, the title image, menus, play, fact pages,
 * effects or the score screen. Key presses are routed by the same state, either handled here or
 * passed on to the menu object, the play controller, a Level or Effects. The menu and controller
 * are anonymous classes that reach back into this canvas and change its state, option,
 * frameCounter, menuIndex and paused fields, so what those fields mean depends on the current
 * state.
 */
package game;

import gamecontrol_view.GameModel;
import gamecontrol_view.GameRenderer;
import util.ScreenConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class implements Runnable so that this same object is the body of the thread started in the
 * constructor. The run loop never returns, so that thread lives as long as the canvas does.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

    /**
     * Owner of the canvas. It is used here for its display, its scores array and showMainMenu, and
     * it is passed on to Level and StageScreen.
     */
    public GameMIDlet midlet;
    /**
     * Shared counter whose meaning depends on state. On the splash it is the progress value. In
     * state -3 it counts up to 20. After a round ends it is the game-over timer. On fact screens
     * it is the page number, 1 or 2.
     */
    int frameCounter;
    /**
     * Screen selector read by paint and keyPressed. The values used are -4 Level, -3 black wait,
     * -1 splash, 0 title, 1 menu, 3 play, 8 fact page, 10 effects and 11 final scores. Menu mode 6
     * sets state 6, which neither paint nor keyPressed has a branch for, and keyPressed also
     * accepts -10.
     */
    int state;
    /**
     * Reused small value. In menu modes 1 and 2 it is the text page (0 or 1). On leaving the score
     * screen it holds the high score passed to StageScreen.setup. In modes -100 and 30 the up and
     * down keys step it between 1 and 3.
     */
    int option;
    /**
     * The single menu object. It is built when the title screen is left or, if still null, when
     * play is paused from the left soft key. Each of its show calls sets state to 1.
     */
    MenuScreen stageScreen;
    /**
     * Full-screen backdrop drawn by drawBackground. It stays null until select is pressed on the
     * title screen loads it.
     */
    Image backImage;
    /**
     * Created on demand by menu mode 7. It is dropped when the main menu is shown or releaseAssets
     * runs, and showDisplay makes it the current displayable.
     */
    StageScreen scene;
    /**
     * Exists only for state -4. It is created by menu mode 4 and set to null again when select
     * leaves that state.
     */
    Level level;
    /**
     * Created on demand by menu mode 7 for state 10, where it both draws and takes keys. It is
     * dropped with scene.
     */
    Effects effects;
    ScreenConfig config;
    /**
     * Built on the first startGame and kept for later rounds, which only reset the model through
     * it.
     */
    GameController controller;
    /**
     * Thread running the frame loop. startGameThread compares it with the calling thread.
     */
    Thread gameThread;
    /**
     * Play state shared with the renderer. The controller's update ticks it once per painted
     * frame.
     */
    GameModel model;
    /**
     * Draws the model. Its mainImage and secondaryImage slots are also reused by the splash, the
     * title screen and the score screen.
     */
    GameRenderer renderer;
    /**
     * Set while play is halted. While set, paint shows the PAUSE text instead of drawing and
     * updating, and run stops adding to secondsPlayed.
     */
    boolean paused;
    /**
     * Index of the next fact to show, cycling 0 to 5. Fact screen key handling reads menuIndex - 1
     * as the fact currently on screen.
     */
    int menuIndex;
    /**
     * Latch that limits facts to one for each multiple of five in the score. It is set by showFact
     * and cleared by update once the score moves off that multiple.
     */
    boolean messageShown;
    /**
     * Static count of unpaused seconds. It is zeroed by startGame and increased by the run loop.
     */
    public static int secondsPlayed;
    /**
     * Time at which the current loop pass began. It is used to size the sleep.
     */
    long frameStart;
    long frameTime;
    /**
     * Start of the current one-second window. It is refreshed on the first pass after timerStarted
     * is cleared.
     */
    long secondStart;
    boolean timerStarted;

    /**
     * Sets up the model before the renderer, because the renderer is built on that model. The
     * splash state and image are set before the thread starts, so the first paint already finds
     * state -1 with an image to draw.
     */
    public GameCanvas(GameMIDlet game, ScreenConfig config) {
        this.midlet = game;
        this.config = config;
        this.model = new GameModel();
        this.model.config = config;
        this.renderer = new GameRenderer(this.model);
        this.state = -1;
        this.renderer.mainImage = ScreenConfig.loadImage("/l_s60");
        // Starting the thread last means run cannot request a paint while fields above are still
        // unset.
        this.startGameThread();
    }

    /**
     * Starts a new frame thread only when the caller is not already that thread. On the first call
     * gameThread is null, so a thread is always started.
     */
    final void startGameThread() {
        if (Thread.currentThread() != this.gameThread) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Begins a round. It is reached from the intro page's select key, from the pause menu's
     * restart, and from state -3. It zeroes the counters, enters play and unpauses.
     */
    final void startGame() {
        // &= 0 clears the value to zero. The game-over timer in update counts frames from this
        // field, so it must start near zero for the image swap at 5 and the switch at 50.
        this.frameCounter &= 0;
        this.state = 3;
        this.paused = false;
        // The static seconds count restarts with each round, because run only ever increases it.
        GameCanvas.secondsPlayed &= 0;
        this.option &= 0;
        // The controller is created once. Later rounds take the else branch and call
        // controller.reset, which resets only the model; renderer.reset runs only inside this
        // first construction.
        if (this.controller == null) {
            this.controller = new GameController() {

                private final GameCanvas canvas;

                {
                    // The initializer runs while startGame is still executing, so the model and
                    // renderer are reset before state 3 is first painted.
                    this.canvas = GameCanvas.this;
                    this.reset();
                    this.canvas.renderer.reset();
                }

                final void reset() {
                    this.canvas.model.reset();
                }

                // Draws the current model through the shared renderer. Paint calls this just
                // before update, so the frame shows the state from before the tick.
                final void draw(Graphics graphics) {
                    this.canvas.renderer.render(graphics);
                }

                // Called once per paint in state 3 while not paused. With countdown above zero it
                // ticks the model and may interrupt play for a fact. Otherwise it runs the
                // game-over timer that leads to the score screen.
                final void update() {
                    if (this.canvas.model.countdown > 0) {
                        this.canvas.model.tick();
                        // A fact is due when the score is a nonzero multiple of five and
                        // stage.phase is not 10. For example, reaching score 5 shows fact 0 and
                        // moves menuIndex to 1. While the score stays 5, messageShown blocks a
                        // repeat.
                        if (this.canvas.model.score != 0
                                && this.canvas.model.score % 5 == 0
                                && this.canvas.model.stage.phase != 10) {
                            if (!this.canvas.messageShown) {
                                // Facts 2 and 5 have two pages. frameCounter set to 1 makes
                                // showFact load the first page and makes drawArrowHint show the
                                // "}" glyph.
                                if (this.canvas.menuIndex == 2
                                        || this.canvas.menuIndex == 5) {
                                    this.canvas.frameCounter = 1;
                                }
                                // showFact sets state to 8. The next paint therefore draws the
                                // fact instead of calling update, and play only resumes when
                                // select sets state 3 again.
                                this.canvas.showFact(this.canvas.menuIndex);
                                // Steps through facts 0 to 5 and wraps. After fact 5, menuIndex
                                // becomes 0.
                                if (this.canvas.menuIndex < 5) {
                                    ++this.canvas.menuIndex;
                                } else {
                                    this.canvas.menuIndex &= 0;
                                }
                                return;
                            }
                        } else if (this.canvas.messageShown
                                && (this.canvas.model.score == 0
                                || this.canvas.model.score % 5 != 0)) {
                            this.canvas.messageShown = !this.canvas.messageShown;
                            return;
                        }
                    } else {
                        // Game-over timer counted in paints. From 0 it reaches 5 after five frames
                        // and 50 after fifty, about three seconds at the 60 ms frame pace.
                        ++this.canvas.frameCounter;
                        if (this.canvas.frameCounter < 50) {
                            // At exactly 5 the game-over image replaces the main image and
                            // blinkState is set to -1. If frameCounter was already past 5 when the
                            // countdown ran out, this step is skipped.
                            if (this.canvas.frameCounter == 5) {
                                this.canvas.renderer.mainImage = ScreenConfig
                                        .loadImage("/go");
                                this.canvas.model.blinkState = -1;
                            }
                        } else {
                            // From 50 onward the score screen takes over. Once state is 11, paint
                            // no longer calls update, so this branch runs only once.
                            this.canvas.state = 11;
                            // Each image slot is cleared before its replacement is loaded, so the
                            // old image is no longer referenced from the renderer while the new
                            // one loads.
                            this.canvas.renderer.mainImage = null;
                            this.canvas.renderer.mainImage = ScreenConfig
                                    .loadImage("/t_l");
                            this.canvas.renderer.secondaryImage = null;
                            this.canvas.renderer.secondaryImage = ScreenConfig
                                    .loadImage("/t_s");
                        }
                    }
                }

                // Maps keys to model actions during play. Direction and select keys only work when
                // model.mode is 2 and inputEnabled is set, and never in phases 9, 10 or 11. The
                // hash and star keys are checked separately and only in phase 3.
                final void keyPressed(int keyCode) {
                    // Phase is read once here for the direction checks. The phase 3 block below
                    // reads it afresh after launch may have run.
                    int phase = this.canvas.model.stage.phase;
                    if (phase != 9 && phase != 10 && phase != 11) {
                        if (this.canvas.model.mode == 2
                                && this.canvas.model.inputEnabled) {
                            if (keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) {
                                // In phase 3 the direction keys do nothing. Otherwise each one
                                // resets the action to 0 and records a pending direction: up 1,
                                // down 2, left 3, right 4.
                                if (phase != 3) {
                                    this.canvas.model.setAction(0);
                                    this.canvas.model.pendingAction = 1;
                                }
                            } else if (keyCode == this.canvas.config.keyDown1 || keyCode == this.canvas.config.keyDown2) {
                                if (phase != 3) {
                                    this.canvas.model.setAction(0);
                                    this.canvas.model.pendingAction = 2;
                                }
                            } else if (keyCode == this.canvas.config.keyLeft1 || keyCode == this.canvas.config.keyLeft2) {
                                if (phase != 3) {
                                    this.canvas.model.setAction(0);
                                    this.canvas.model.pendingAction = 3;
                                }
                            } else if (keyCode == this.canvas.config.keyRight1 || keyCode == this.canvas.config.keyRight2) {
                                if (phase != 3) {
                                    this.canvas.model.setAction(0);
                                    this.canvas.model.pendingAction = 4;
                                }
                            } else if (keyCode == this.canvas.config.keySelect1
                                    || keyCode == this.canvas.config.keySelect2) {
                                // Select always clears engineOn when it gets this far. It sets
                                // action 2 outside phase 3, and in phase 0 it also calls launch.
                                this.canvas.model.engineOn = false;
                                if (phase != 3) {
                                    this.canvas.model.setAction(2);
                                }
                                if (phase == 0) {
                                    this.canvas.model.launch();
                                }
                            }
                        }
                    }

                    if (this.canvas.model.stage.phase == 3) {
                        // The hash key spends one boostCount: it clears engineOn and sets action
                        // -2. At zero the key does nothing.
                        if (keyCode == this.canvas.config.keyHash) {
                            if (this.canvas.model.boostCount > 0) {
                                this.canvas.model.engineOn = false;
                                this.canvas.model.setAction(-2);
                                --this.canvas.model.boostCount;
                                return;
                            }
                        } else if (keyCode == this.canvas.config.keyStar
                                && this.canvas.model.brakeCount > 0) {
                            this.canvas.model.engineOn = true;
                            --this.canvas.model.brakeCount;
                        }
                    }
                }

                // Any key release clears the pending direction, whichever key it was. Releasing
                // another key while a direction key is held therefore also stops that direction.
                final void keyReleased(int keyCode) {
                    this.canvas.model.pendingAction &= 0;
                }
            };
        } else {
            this.controller.reset();
        }
    }

    /**
     * Drops the stage and effects objects and asks the VM to collect. It is used by the pause menu
     * before returning to the main menu.
     */
    final void releaseAssets() {
        this.scene = null;
        this.effects = null;
        System.gc();
    }

    /**
     * Canvas.repaint only queues a paint and returns. The run loop's timing therefore measures the
     * request, not the drawing.
     */
    private void requestRepaint() {
        this.repaint();
    }

    /**
     * Draws by state. States without a case, such as 6 and -10, draw nothing. In state 3 this is
     * also where play logic advances, so game speed follows the paint rate.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case -4: {
                this.drawBackground(graphics);
                this.level.draw(graphics);
                break;
            }
            // Black screen that counts paints up to 20 and holds there. At 20, the increment gives
            // 21 and the case below brings it back to 20.
            case -3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                ++this.frameCounter;
                switch (this.frameCounter) {
                    case 21: {
                        --this.frameCounter;
                    }
                }
                break;
            }
            case -1: {
                this.drawSplash(graphics);
                break;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the title image's top-left corner sits
            // at the screen origin.
            case 0: {
                graphics.drawImage(this.renderer.mainImage, 0, 0, 20);
                break;
            }
            case 1: {
                this.stageScreen.draw(graphics);
                break;
            }
            // Draws first, then updates. If update switches to state 8 or 11, the change is seen
            // on the next paint.
            case 3: {
                if (!this.paused) {
                    this.controller.draw(graphics);
                    this.controller.update();
                    break;
                }

                // The text is centred on the horizontal midpoint, 15 pixels above the vertical
                // midpoint, and uses the highlighted font image.
                TextRenderer.drawText(graphics, "- PAUSE -", (ScreenConfig.width >> 1), 
                        (ScreenConfig.height >> 1) - 15,
                        this.config.selectedImage);
                break;
            }
            case 8: {
                this.drawBackground(graphics);
                this.drawArrowHint(graphics);
                break;
            }
            case 10: {
                this.drawBackground(graphics);
                this.effects.draw(graphics);
                break;
            }
            // Clears to black, then draws the backdrop and the final score block over it.
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                this.drawBackground(graphics);
                this.drawScores(graphics);
            }
        }
    }

    /**
     * Each block is drawn with anchor 17 (Graphics.TOP | Graphics.HCENTER) on the horizontal
     * centre line. The score label image is at y 80 with the score at 95. The second image is at
     * 140 with the high score at 155. drawNumber receives 7 and 24 as its last two arguments.
     */
    private void drawScores(Graphics graphics) {
        graphics.drawImage(this.renderer.mainImage,
                ScreenConfig.width >> 1, 80, 17);
        GameRenderer.drawNumber(graphics,
                this.renderer.digitImage,
                ScreenConfig.width >> 1,
                95, this.model.score, 7, 24);
        graphics.drawImage(this.renderer.secondaryImage,
                ScreenConfig.width >> 1,
                140, 17);
        GameRenderer.drawNumber(graphics, this.renderer.digitImage, ScreenConfig.width >> 1, 155, this.model.highScore, 7, 24);
    }

    /**
     * Splash with a progress bar. Each paint moves frameCounter on and the red bar grows to
     * frameCounter - 5 pixels. When the counter reaches 106 the title state is entered and the
     * menu assets are loaded once.
     */
    private void drawSplash(Graphics graphics) {
        // 16777215 is 0xFFFFFF, white. The logo is drawn with anchor 3 (HCENTER | VCENTER) at the
        // screen centre.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        graphics.drawImage(this.renderer.mainImage,
                (ScreenConfig.width >> 1),
                (ScreenConfig.height >> 1), 3);
        ++this.frameCounter;
        // The black track, 100 pixels wide and 10 high, sits 20 pixels above the bottom edge. At
        // 105 it is no longer drawn, but the red bar is 100 wide by then and covers it.
        if (this.frameCounter < 105) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect((ScreenConfig.width - 100) / 2, 
                    ScreenConfig.height - 20, 100, 10);
        }

        // The extra step changes the bar's speed. Above 10 and up to 90 another unit is added, and
        // from 16 up to 60 one is taken back. Traced from 10, the values run 12, 14, 15, 16, 17
        // and so on. From 59 they run 61, 63 and on by twos to 91, then by ones to 106.
        if (this.frameCounter <= 105 && this.frameCounter >= 5) {
            if (this.frameCounter > 10 && this.frameCounter <= 90) {
                ++this.frameCounter;
            }

            if (this.frameCounter > 15 && this.frameCounter <= 60) {
                --this.frameCounter;
            }

            // 16711680 is 0xFF0000, red. The width is 0 at frameCounter 5 and 100 at 105, so the
            // bar exactly fills the track.
            graphics.setColor(16711680);
            graphics.fillRect((ScreenConfig.width - 100) / 2, 
                    ScreenConfig.height - 20,
                    this.frameCounter - 5, 10);
        }

        // The counter reaches 106 exactly, because above 91 it only moves by one. This runs once:
        // it switches to the title, swaps in the title image, and has config load assets, mark
        // itself loaded and rebuild its menu before loading sprites.
        switch (this.frameCounter) {
            case 106: {
                this.state = 0;
                this.frameCounter = 0;
                this.renderer.mainImage = null;
                this.renderer.mainImage = ScreenConfig
                        .loadImage("/it");
                this.config.loadAssets();
                this.config.loaded = 1;
                this.config.clearMenu();
                this.config.buildMenu();
                this.config.loadSprites();
            }
        }
    }

    /**
     * Fact page drawing. The text comes from the shared text renderer, placed at config textX and
     * textY. A glyph near the bottom edge reflects frameCounter: "}" on 1 and "{" on 2. Any other
     * value draws no glyph.
     */
    private void drawArrowHint(Graphics graphics) {
        ScreenConfig.textRenderer.drawPage(
                graphics,
                this.config.textX,
                this.config.textY, ScreenConfig.normalImage);
        switch (this.frameCounter) {
            case 1: {
                TextRenderer.drawText(graphics, "}",
                        (ScreenConfig.width >> 1),
                        ScreenConfig.height - 15, 
                        ScreenConfig.normalImage);
            }
            break;
            case 2:
                TextRenderer.drawText(graphics, "{",
                        (ScreenConfig.width >> 1),
                        ScreenConfig.height - 15, 
                        ScreenConfig.normalImage);
        }
    }

    /**
     * Loads the text for one fact into the shared text renderer, sets the common 74, 50, 13
     * layout, marks the fact as shown and enters state 8. For two-page facts, frameCounter chooses
     * the page.
     */
    public final void showFact(int factIndex) {
        this.messageShown = true;
        switch (factIndex) {
            case 0: {
                // Single-page facts 0 and 3 zero frameCounter, so drawArrowHint shows no glyph for
                // them. Facts 1 and 4 leave frameCounter as it is.
                ScreenConfig.textRenderer.setText("A single dairy cow belches and farts 114 kilos of  methane a year which is  equivalent to 2,622 kilos of carbon dioxide.", 25);
                this.config.setLayout(74, 50, 13);
                this.frameCounter &= 0;
                break;
            }
            case 1: {
                ScreenConfig.textRenderer.setText("China has set up the world’s largest cow-dung methane power plant. With an investment of   $US5.7 million, the plant is  able to supply 10 million  kilowatt-hours of electricity to the national power grid.", 25);
                this.config.setLayout(74, 50, 13);
                break;
            }
            case 2: {
                // Page 1 or 2 is chosen by frameCounter. With any other value the text renderer
                // keeps its previous text and only the layout is set.
                if (this.frameCounter == 1) {
                    ScreenConfig.textRenderer.setText("Worldwide, 1.2 billion large  ruminants, including cows,  produce an estimated 80 million tons of methane annually, accounting for some 28 percent of global methane emissions from human-related activities,", 25);
                } else if (this.frameCounter == 2) {
                    ScreenConfig.textRenderer.setText(" according to the U.S. Environmental Protection Agency.", 25);
                }
                this.config.setLayout(74, 50, 13);
                break;
            }
            case 3: {
                ScreenConfig.textRenderer.setText("About one cubic foot of gas may be generated from one pound of cow manure at 75 F. This is enough gas to cook a day's  meals for 4-6 people.", 25);
                this.config.setLayout(74, 50, 13);
                this.frameCounter &= 0;
                break;
            }
            case 4: {
                ScreenConfig.textRenderer.setText("A Japanese university has  obtained a patent for the  technique of reducing methane emissions from cows by  supplementing the animals' diet with cysteine, a type of amino acid, and nitrate.", 25);
                this.config.setLayout(74, 50, 13);
                break;
            }
            case 5: {
                // Same paging as fact 2. The else branch still sets the layout when frameCounter
                // is neither 1 nor 2.
                if (this.frameCounter == 1) {
                    ScreenConfig.textRenderer.setText("Methane gas from cows kills  5 on a dairy farm in Virginia. The incident occured when farmer Tom Miller climbed into a manure pit to clear a clogged  pipe. The deadly methane gas that filled the pit claimed his life ", 25);
                    this.config.setLayout(74, 50, 13);
                } else if (this.frameCounter == 2) {
                    ScreenConfig.textRenderer.setText(" along with 4 others that struggled to rescue him.", 25);
                    this.config.setLayout(74, 50, 13);
                } else {
                    this.config.setLayout(74, 50, 13);
                }
            }
        }
        // Every index, including ones with no case, switches to state 8. An unknown index
        // therefore shows whatever text was last set.
        this.state = 8;
    }

    /**
     * Routes keys by state. States with no case, such as the splash (-1) and 6, ignore keys.
     */
    public final void keyPressed(int keyCode) {
        switch (this.state) {
            // Select leaves for the menu state and drops the main image. state 1 needs stageScreen
            // to be non-null before the next paint.
            case -10: {
                if (keyCode == this.config.keySelect1 || keyCode == this.config.keySelect2) {
                    this.state = 1;
                    this.renderer.mainImage = null;
                }
                break;
            }
            // Select returns to the main menu and drops the level. The return skips passing select
            // on. Every other key goes to the level.
            case -4: {
                if (keyCode == this.config.keySelect1 
                        || keyCode == this.config.keySelect2) {
                    this.state = 1;
                    this.stageScreen.show(0);
                    this.level = null;
                    return;
                }
                this.level.handleKey(keyCode);
                break;
            }
            case -3: {
                if (keyCode == this.config.keySelect1 
                        || keyCode == this.config.keySelect2) {
                    // A menu mode of -99 sends select back to the main menu. Any other mode starts
                    // a new round.
                    if(this.stageScreen.mode == -99) {
                        this.stageScreen.show(0);
                    } else {
                        this.startGame();
                    }
                    return;
                }
                break;
            }
            case 0: {
                // Select on the title screen frees the title image, then builds the menu, whose
                // initializer shows the main menu and sets state 1. The backdrop image is loaded
                // afterwards.
                if (keyCode == this.config.keySelect1 
                        || keyCode == this.config.keySelect2) {
                    this.renderer.mainImage = null;
                    // Menu object for all non-play screens. Its mode picks the text and drawing.
                    // Its index is the highlighted row in the list modes 0, 10 and 99.
                    this.stageScreen = new MenuScreen() {
                        // Highlighted row. show zeroes it, and the up and down keys wrap it within
                        // the menuItems length.
                        int index;
                        private final GameCanvas canvas;

                        {
                            this.canvas = GameCanvas.this;
                            this.show(0);
                        }

                        // Switches the menu to a mode. It always sets the canvas state to 1 and
                        // zeroes index. Modes without a case here (3, 6, 20, 66, -20 and others)
                        // change only the mode, state and index.
                        final void show(int newMode) {
                            this.canvas.state = 1;
                            this.mode = newMode;
                            switch (this.mode) {
                                case 0: {
                                    // Returning to the main menu drops the stage and effects
                                    // objects, so mode 7 creates fresh ones later.
                                    if (this.canvas.scene != null) {
                                        this.canvas.scene = null;
                                    }
                                    if (this.canvas.effects != null) {
                                        this.canvas.effects = null;
                                    }
                                    this.canvas.config.setMode(this.mode);
                                    this.canvas.config.setLayout(74, 25, 18);
                                    break;
                                }
                                case 1: {
                                    // The intro's first page. The down key in handleKey swaps in
                                    // the second page and sets option to 1.
                                    ScreenConfig.textRenderer.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually releasing toxic methane vapours, quietly responsible for an", 25);
                                    this.canvas.config.setLayout(80, 50, 12);
                                    break;
                                }
                                case 2: {
                                    ScreenConfig.textRenderer.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power. Press 5 to launch. Press 4 to", 25);
                                    this.canvas.config.setLayout(79, 50, 12);
                                    // The help screen always opens on its first page, because
                                    // option 0 selects both the text shown and the glyph drawn.
                                    this.canvas.option &= 0;
                                    break;
                                }
                                case 30: {
                                    this.canvas.option = 1;
                                    break;
                                }
                                case 4: {
                                    ScreenConfig.textRenderer.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                                    this.canvas.config.setLayout(74, 50, 15);
                                    // softOffset sets how far above the bottom edge the soft key
                                    // labels are drawn. Modes 4 and 7 set it to 23.
                                    this.canvas.config.softOffset = 23;
                                    break;
                                }
                                case 5: {
                                    ScreenConfig.textRenderer.setText("Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but  yet deliciously prepared menu of games  @www.mobilegames.example. What r u waiting  for? Get Hooked!", 22);
                                    this.canvas.config.setLayout(75, 50, 12);
                                    break;
                                }
                                case 7: {
                                    ScreenConfig.textRenderer.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                                    this.canvas.config.setLayout(74, 50, 12);
                                    this.canvas.config.softOffset = 23;
                                    break;
                                }
                                // Pause menu. config is given mode 99 and the same layout as the
                                // main menu, and draw lists its items the same way.
                                case 99: {
                                    this.canvas.config.setMode(this.mode);
                                    this.canvas.config.setLayout(74, 25, 18);
                                }
                            }
                            this.index &= 0;
                        }

                        // Clears to black, draws the backdrop, then draws by mode. Modes 10, 99
                        // and 0 are lists. 1, 2, 6, 7 and 30 are text pages through drawInfo. 4
                        // and 5 are plain pages. 3 is the score table.
                        final void draw(Graphics graphics) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                            this.canvas.drawBackground(graphics);
                            switch (this.mode) {
                                case 10:
                                case 99:
                                case 0: {
                                    // drawMenu takes the first row's y and the row gap in its last
                                    // two parameters, and is passed config.textX and config.textY
                                    // for them.
                                    this.drawMenu(graphics, this.canvas.config.menuItems, this.canvas.config.textX, this.canvas.config.textY);
                                    break;
                                }
                                case 1:
                                case 2:
                                case 6:
                                case 7:
                                case 30: {
                                    this.drawInfo(graphics);
                                    break;
                                }
                                case 4:
                                case 5: {
                                    ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                    // Only mode 4 adds the soft key labels. "Back(#)" is inset by
                                    // softMargin from the right edge and "Continue(*)" from the
                                    // left.
                                    if (this.mode == 4) {
                                        TextRenderer.drawText(graphics, "Back(#)", ScreenConfig.width - this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                        TextRenderer.drawText(graphics, "Continue(*)", this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                    }
                                    break;
                                }
                                // Top-five table. Row r has a 1-pixel white rule 156 wide at y 105
                                // + 17r, and its rank and score at y 109 + 17r. For example, row 2
                                // has its rule at 139 and its text at 143. It reads
                                // midlet.scores[0] to [4].
                                case 3: {
                                    TextRenderer.drawText(graphics, "Top Score", (ScreenConfig.width >> 1), 70, ScreenConfig.normalImage);
                                    TextRenderer.drawText(graphics, "Top 5", 50, 90, ScreenConfig.normalImage);
                                    TextRenderer.drawText(graphics, "Score", 132, 90, ScreenConfig.normalImage);
                                    graphics.setColor(16777215);
                                    for (int row = 0; row < 5; ++row) {
                                        graphics.fillRect(10, 95 + 17 * row + 10, 156, 1);
                                    }
                                    for (int row = 0; row < 5; ++row) {
                                        TextRenderer.drawText(graphics, row + 1 + "", 55, 39 + 17 * row + 60 + 10, ScreenConfig.normalImage);
                                    }
                                    for (int row = 0; row < 5; ++row) {
                                        TextRenderer.drawText(graphics, this.canvas.midlet.scores[row] + "", 132, 39 + 17 * row + 60 + 10, ScreenConfig.normalImage);
                                    }
                                }
                            }
                        }

                        // Each item is centred horizontally at startY + itemIndex * spacing. For
                        // example, with startY 74 and spacing 25, item 2 is at y 124. Only the row
                        // equal to index uses the highlighted font image.
                        private void drawMenu(Graphics graphics, String[] items, int startY, int spacing) {
                            for (int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                                if (itemIndex == this.index) {
                                    TextRenderer.drawText(graphics, items[itemIndex], ScreenConfig.width >> 1, startY + itemIndex * spacing, this.canvas.config.selectedImage);
                                    continue;
                                }
                                TextRenderer.drawText(graphics, items[itemIndex], ScreenConfig.width >> 1, startY + itemIndex * spacing, ScreenConfig.normalImage);
                            }
                        }

                        private void drawInfo(Graphics graphics) {
                            switch (this.mode) {
                                case 5: {
                                    ScreenConfig.textRenderer.drawPage(graphics, 70, 12, ScreenConfig.normalImage);
                                    break;
                                }
                                case 1:
                                case 2: {
                                    ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                    // The glyph below the text follows the current page: "}" while
                                    // option is 0 (first page) and "{" while it is 1.
                                    switch (this.canvas.option) {
                                        case 0: {
                                            TextRenderer.drawText(graphics, "}", ScreenConfig.width >> 1, 190, ScreenConfig.normalImage);
                                            break;
                                        }
                                        case 1: {
                                            TextRenderer.drawText(graphics, "{", ScreenConfig.width >> 1, 190, ScreenConfig.normalImage);
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                    // 3917055 is the RGB value for a strip 10 pixels high, inset
                                    // 20 pixels on each side. It starts 2 pixels above the soft
                                    // key label line, and the "No(#)" and "Yes(*)" labels are
                                    // drawn over it.
                                    graphics.setColor(3917055);
                                    graphics.fillRect(20, ScreenConfig.height - this.canvas.config.softOffset - 2, ScreenConfig.width - 40, 10);
                                    TextRenderer.drawText(graphics, "No(#)", ScreenConfig.width - this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                    TextRenderer.drawText(graphics, "Yes(*)", this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                    break;
                                }
                                default: {
                                    ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                }
                            }
                        }

                        // Handles modes that act on specific keys. All other modes, including the
                        // lists 0, 10 and 99, fall through to handleMenuKey.
                        final void handleKey(int keyCode) {
                            switch (this.mode) {
                                case -200: {
                                    if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                        this.show(-20);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Select starts play from the intro. Either down key code
                                    // moves from page 0 to page 1. The nested ifs send keyDown1
                                    // and keyDown2 to the same page swap, and any other key only
                                    // counts if it is an up key while on page 1.
                                    if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                        this.canvas.startGame();
                                    } else if (keyCode != this.canvas.config.keyDown1) {
                                        if (keyCode != this.canvas.config.keyDown2) {
                                            if ((keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) && this.canvas.option == 1) {
                                                this.canvas.option = 0;
                                                ScreenConfig.textRenderer.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually releasing toxic methane vapours, quietly responsible for an",25);
                                            }
                                        } else if (this.canvas.option == 0) {
                                            this.canvas.option = 1;
                                            // The second page passes 26 to setText where the first
                                            // passes 25.
                                            ScreenConfig.textRenderer.setText("astonishing proportion of global warming gases - 18 per cent of the total, to be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.",26);
                                        }
                                    } else if (this.canvas.option == 0) {
                                        this.canvas.option = 1;
                                        ScreenConfig.textRenderer.setText("astonishing proportion of global warming gases - 18 per cent of the total, to be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.",26);
                                    }
                                    break;
                                }
                                case 2: {
                                    // Same paging as the intro. Select here returns to the main
                                    // menu instead of starting play.
                                    if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                        this.show(0);
                                    } else if (keyCode != this.canvas.config.keyDown1) {
                                        if (keyCode != this.canvas.config.keyDown2) {
                                            if ((keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) && this.canvas.option == 1) {
                                                this.canvas.option = 0;
                                                ScreenConfig.textRenderer.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power. Press 5 to launch. Press 4 to",25);
                                            }
                                        } else if (this.canvas.option == 0) {
                                            this.canvas.option = 1;
                                            ScreenConfig.textRenderer.setText(" activate brakes to make  Daisy stop instantly and  fal straight down.  Press 6 during flight  to give her a boost. Collect flowers and milk cartons  to replenish boost and brake power.",25);
                                        }
                                    } else if (this.canvas.option == 0) {
                                        this.canvas.option = 1;
                                        ScreenConfig.textRenderer.setText(" activate brakes to make  Daisy stop instantly and  fal straight down.  Press 6 during flight  to give her a boost. Collect flowers and milk cartons  to replenish boost and brake power.",25);
                                    }
                                    break;
                                }
                                case 5: 
                                case 3: {
                                    if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                        this.show(0);
                                    }
                                    break;
                                }
                                // Any key moves to mode 66 and state 6.
                                case 6: {
                                    this.show(66);
                                    this.canvas.state = 6;
                                    break;
                                }
                                case 4: {
                                    // The right soft key goes back to the main menu. The left one
                                    // creates a Level, passing 80, and enters state -4, where
                                    // paint draws the level and keys go to it.
                                    if (keyCode == this.canvas.config.keySoftRight1 || keyCode == this.canvas.config.keySoftRight2) {
                                        this.show(0);
                                    } else if (keyCode == this.canvas.config.keySoftLeft1 || keyCode == this.canvas.config.keySoftLeft2) {
                                        this.canvas.level = new Level(this.canvas.midlet, this.canvas.config, 80);
                                        this.canvas.state = -4;
                                    }
                                    break;
                                }
                                case 7: {
                                    // The left soft key creates effects and scene if they are
                                    // missing, sets the scene up with true and option, and enters
                                    // state 10. Here option holds the high score copied in when
                                    // state 11 was left.
                                    if (keyCode == this.canvas.config.keySoftLeft1 || keyCode == this.canvas.config.keySoftLeft2) {
                                        if (this.canvas.effects == null) {
                                            this.canvas.effects = new Effects(this.canvas);
                                        }
                                        if (this.canvas.scene == null) {
                                            this.canvas.scene = new StageScreen(this.canvas.midlet);
                                        }
                                        this.canvas.scene.setup(true, this.canvas.option);
                                        this.canvas.state = 10;
                                    } else if (keyCode == this.canvas.config.keySoftRight1 || keyCode == this.canvas.config.keySoftRight2) {
                                        if (this.canvas.scene == null) {
                                            this.canvas.scene = new StageScreen(this.canvas.midlet);
                                        }
                                        this.canvas.scene.setup(false, this.canvas.option);
                                        this.canvas.scene.start();
                                        this.show(0);
                                        this.canvas.state = 1;
                                    }
                                    break;
                                }
                                default: {
                                    this.handleMenuKey(keyCode);
                                }
                            }
                        }

                        // Select, down and up handling for the list and choice modes. Select acts
                        // on index or option according to mode. Down and up move index in modes 0
                        // and 99 and step option in -100 and 30.
                        private void handleMenuKey(int keyCode) {
                            if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                switch (this.mode) {
                                    // Row 0 goes to the main menu. Any other row zeroes
                                    // frameCounter, sets option 1 and switches to mode -200
                                    // directly, without show, so index and state keep their
                                    // values.
                                    case -20: {
                                        switch (this.index) {
                                            case 0: {
                                                this.show(0);
                                                break;
                                            }
                                            default: {
                                                this.canvas.frameCounter &= 0;
                                                this.canvas.option = 1;
                                                this.mode = -200;
                                            }
                                        }
                                        break;
                                    }
                                    case -30: {
                                        break;
                                    }
                                    case 1: {
                                        if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                            this.show(0);
                                        }
                                        break;
                                    }
                                    // Pause menu. Index 0 resumes and clears paused directly,
                                    // because the soft key that opened this menu set it. Index
                                    // 1 restarts. Index 2 frees scene and effects and returns to
                                    // the main menu. Index 3 hands over to the MIDlet's main menu.
                                    case 99: {
                                        switch (this.index) {
                                            case 0: {
                                                this.canvas.state = 3;
                                                this.canvas.paused = false;
                                                break;
                                            }
                                            case 1: {
                                                this.canvas.startGame();
                                                break;
                                            }
                                            case 2: {
                                                this.canvas.releaseAssets();
                                                this.canvas.stageScreen.show(0);
                                                this.canvas.state = 1;
                                                break;
                                            }
                                            case 3: {
                                                this.canvas.midlet.showMainMenu();
                                            }
                                        }
                                        break;
                                    }
                                    // Rows 0, 1 and 2 open modes 0, 30 and 20.
                                    case 10: {
                                        switch (this.index) {
                                            case 0: {
                                                this.show(0);
                                                break;
                                            }
                                            case 1: {
                                                this.show(30);
                                                break;
                                            }
                                            case 2: {
                                                this.show(20);
                                            }
                                        }
                                        break;
                                    }
                                    // Select in mode 30 resumes play (state 3) and clears option.
                                    case 30: {
                                        this.canvas.state = 3;
                                        this.canvas.option = 0;
                                        break;
                                    }
                                    case 0: {
                                        // Main menu rows: 0 intro, 1 help, 2 config.resetLayout, 3
                                        // top scores, 4 mode 4, 5 mode 5, 6 leave through the
                                        // owner's main menu.
                                        switch (this.index) {
                                            case 0: {
                                                // show(1) runs before menuItems is nulled, so the
                                                // list is not drawn again while mode 1 is shown.
                                                this.show(1);
                                                this.canvas.option = 0;
                                                this.canvas.config.menuItems = null;
                                                this.canvas.config.clearMenu();
                                                break;
                                            }
                                            case 1: {
                                                this.show(2);
                                                break;
                                            }
                                            case 2: {
                                                // Row 2 stays in mode 0 and only resets config's
                                                // layout.
                                                this.canvas.config.resetLayout();
                                                break;
                                            }
                                            case 3: {
                                                this.show(3);
                                                break;
                                            }
                                            case 4: {
                                                this.show(4);
                                                break;
                                            }
                                            case 5: {
                                                this.show(5);
                                                break;
                                            }
                                            case 6: {
                                                // The return skips everything after the switch, so
                                                // nothing more runs on this menu after control
                                                // passes to the owner.
                                                this.canvas.config.clearMenu();
                                                this.canvas.midlet.showMainMenu();
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else if (keyCode == this.canvas.config.keyDown1 || keyCode == this.canvas.config.keyDown2) {
                                switch (this.mode) {
                                    case -100: {
                                        // option moves down from 1 to 2 to 3 and then stays at 3.
                                        switch (this.canvas.option) {
                                            case 1: {
                                                this.canvas.option = 2;
                                                break;
                                            }
                                            case 2: {
                                                this.canvas.option = 3;
                                            }
                                        }
                                        break;
                                    }
                                    case 0: 
                                    case 99: {
                                        // The modulo wraps the last row to the first. For example,
                                        // with 7 items, index 6 plus 1 gives 7 % 7 = 0.
                                        this.index = (this.index + 1) % this.canvas.config.menuItems.length;
                                        break;
                                    }
                                    case 30: {
                                        this.canvas.option = 2;
                                    }
                                }
                            } else if (keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) {
                                switch (this.mode) {
                                    case -100: {
                                        switch (this.canvas.option) {
                                            case 3: {
                                                this.canvas.option = 2;
                                                break;
                                            }
                                            case 2: {
                                                this.canvas.option = 1;
                                            }
                                        }
                                        break;
                                    }
                                    case 99: 
                                    case 0: {
                                        // Moving up from row 0 gives -1, and adding the length
                                        // wraps it to the last row. For example, with 7 items it
                                        // gives 6.
                                        --this.index;
                                        if (this.index >= 0) break;
                                        this.index += this.canvas.config.menuItems.length;
                                        break;
                                    }
                                    case 30: {
                                        this.canvas.option = 1;
                                    }
                                }
                            }
                        }
                    };
                    // The backdrop is loaded after the menu exists, so drawBackground has an image
                    // from here on. state 1 is set again here, as show already did.
                    this.backImage = ScreenConfig.loadImage("/mbg");
                    this.state = 1;
                }
                break;
            }
            case 1: {
                // All menu screens get keys through the menu's mode dispatch.
                this.stageScreen.handleKey(keyCode);
                break;
            }
            // Play keys. The left soft key sets paused and opens the pause menu (mode 99) in
            // state 1. The right soft key pauses in place: state stays 3, paint shows the PAUSE
            // text and the seconds count stops. All other keys go to the controller.
            case 3: {
                if (keyCode == this.config.keySoftLeft1 
                        || keyCode == this.config.keySoftLeft2) {
                    this.paused = true;
                    // When no menu was built before play, for example when a round was started
                    // from state -3, one is created here. Its initializer opens the pause menu.
                    if (this.stageScreen == null) {
                        // Menu object for play paused from the left soft key. Its members behave
                        // as those of the menu built on the title screen; only the initializer's
                        // first mode differs, 99 instead of 0.
                        this.stageScreen = new MenuScreen() {

                            int index;
                            private final GameCanvas canvas;

                            {
                                this.canvas = GameCanvas.this;
                                this.show(99);
                            }

                            // Same mode setup as the title-screen menu. It always sets canvas
                            // state 1 and zeroes index.
                            final void show(int newMode) {
                                this.canvas.state = 1;
                                this.mode = newMode;
                                switch (this.mode) {
                                    case 0: {
                                        if (this.canvas.scene != null) {
                                            this.canvas.scene = null;
                                        }
                                        if (this.canvas.effects != null) {
                                            this.canvas.effects = null;
                                        }
                                        this.canvas.config.setMode(this.mode);
                                        this.canvas.config.setLayout(74, 25, 18);
                                        break;
                                    }
                                    case 1: {
                                        ScreenConfig.textRenderer.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually releasing toxic methane vapours, quietly responsible for an", 25);
                                        this.canvas.config.setLayout(80, 50, 12);
                                        break;
                                    }
                                    case 2: {
                                        ScreenConfig.textRenderer.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power. Press 5 to launch. Press 4 to", 25);
                                        this.canvas.config.setLayout(79, 50, 12);
                                        this.canvas.option &= 0;
                                        break;
                                    }
                                    case 30: {
                                        this.canvas.option = 1;
                                        break;
                                    }
                                    case 4: {
                                        ScreenConfig.textRenderer.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                                        this.canvas.config.setLayout(74, 50, 15);
                                        this.canvas.config.softOffset = 23;
                                        break;
                                    }
                                    case 5: {
                                        ScreenConfig.textRenderer.setText("Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but  yet deliciously prepared menu of games  @www.mobilegames.example. What r u waiting  for? Get Hooked!", 22);
                                        this.canvas.config.setLayout(75, 50, 12);
                                        break;
                                    }
                                    case 7: {
                                        ScreenConfig.textRenderer.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                                        this.canvas.config.setLayout(74, 50, 12);
                                        this.canvas.config.softOffset = 23;
                                        break;
                                    }
                                    case 99: {
                                        this.canvas.config.setMode(this.mode);
                                        this.canvas.config.setLayout(74, 25, 18);
                                    }
                                }
                                this.index &= 0;
                            }

                            // Same drawing by mode as the title-screen menu: lists, text pages,
                            // plain pages or the top-five table.
                            final void draw(Graphics graphics) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
                                this.canvas.drawBackground(graphics);
                                switch (this.mode) {
                                    case 10:
                                    case 99:
                                    case 0: {
                                        this.drawMenu(graphics, this.canvas.config.menuItems, this.canvas.config.textX, this.canvas.config.textY);
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 6:
                                    case 7:
                                    case 30: {
                                        this.drawInfo(graphics);
                                        break;
                                    }
                                    case 4:
                                    case 5: {
                                        ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                        if (this.mode == 4) {
                                            TextRenderer.drawText(graphics, "Back(#)", ScreenConfig.width - this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                            TextRenderer.drawText(graphics, "Continue(*)", this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        TextRenderer.drawText(graphics, "Top Score", (ScreenConfig.width >> 1), 70, ScreenConfig.normalImage);
                                        TextRenderer.drawText(graphics, "Top 5", 50, 90, ScreenConfig.normalImage);
                                        TextRenderer.drawText(graphics, "Score", 132, 90, ScreenConfig.normalImage);
                                        graphics.setColor(16777215);
                                        for (int row = 0; row < 5; ++row) {
                                            graphics.fillRect(10, 95 + 17 * row + 10, 156, 1);
                                        }
                                        for (int row = 0; row < 5; ++row) {
                                            TextRenderer.drawText(graphics, row + 1 + "", 55, 39 + 17 * row + 60 + 10, ScreenConfig.normalImage);
                                        }
                                        for (int row = 0; row < 5; ++row) {
                                            TextRenderer.drawText(graphics, this.canvas.midlet.scores[row] + "", 132, 39 + 17 * row + 60 + 10, ScreenConfig.normalImage);
                                        }
                                    }
                                }
                            }

                            // Rows are centred horizontally. They are spaced by the last
                            // parameter, starting at the second-to-last, and the row equal to
                            // index is highlighted.
                            private void drawMenu(Graphics graphics, String[] items, int startY, int spacing) {
                                for (int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                                    if (itemIndex == this.index) {
                                        TextRenderer.drawText(graphics, items[itemIndex], ScreenConfig.width >> 1, startY + itemIndex * spacing, this.canvas.config.selectedImage);
                                        continue;
                                    }
                                    TextRenderer.drawText(graphics, items[itemIndex], ScreenConfig.width >> 1, startY + itemIndex * spacing, ScreenConfig.normalImage);
                                }
                            }

                            // Page, glyph, and the strip with Yes and No labels, chosen by mode as
                            // in the title-screen menu.
                            private void drawInfo(Graphics graphics) {
                                switch (this.mode) {
                                    case 5: {
                                        ScreenConfig.textRenderer.drawPage(graphics, 70, 12, ScreenConfig.normalImage);
                                        break;
                                    }
                                    case 1:
                                    case 2: {
                                        ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                        switch (this.canvas.option) {
                                            case 0: {
                                                TextRenderer.drawText(graphics, "}", ScreenConfig.width >> 1, 190, ScreenConfig.normalImage);
                                                break;
                                            }
                                            case 1: {
                                                TextRenderer.drawText(graphics, "{", ScreenConfig.width >> 1, 190, ScreenConfig.normalImage);
                                            }
                                        }
                                        break;
                                    }
                                    case 7: {
                                        ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                        graphics.setColor(3917055);
                                        graphics.fillRect(20, ScreenConfig.height - this.canvas.config.softOffset - 2, ScreenConfig.width - 40, 10);
                                        TextRenderer.drawText(graphics, "No(#)", ScreenConfig.width - this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                        TextRenderer.drawText(graphics, "Yes(*)", this.canvas.config.softMargin, ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
                                        break;
                                    }
                                    default: {
                                        ScreenConfig.textRenderer.drawPage(graphics, this.canvas.config.textX, this.canvas.config.textY, ScreenConfig.normalImage);
                                    }
                                }
                            }

                            // Key handling for single-key modes. Intro and help paging, score and
                            // mode 5 exits, Level entry and the stage submit choice work as in the
                            // title-screen menu.
                            final void handleKey(int keyCode) {
                                switch (this.mode) {
                                    case -200: {
                                        if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                            this.show(-20);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                            this.canvas.startGame();
                                        } else if (keyCode != this.canvas.config.keyDown1) {
                                            if (keyCode != this.canvas.config.keyDown2) {
                                                if ((keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) && this.canvas.option == 1) {
                                                    this.canvas.option = 0;
                                                    ScreenConfig.textRenderer.setText("Daisy the Cow leads a typical bovine lifestyle soaking in the sun, munching cud and farting. Yes,farting!!.That seemingly innocent cow is actually releasing toxic methane vapours, quietly responsible for an",25);
                                                }
                                            } else if (this.canvas.option == 0) {
                                                this.canvas.option = 1;
                                                ScreenConfig.textRenderer.setText("astonishing proportion of global warming gases - 18 per cent of the total, to be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.",26);
                                            }
                                        } else if (this.canvas.option == 0) {
                                            this.canvas.option = 1;
                                            ScreenConfig.textRenderer.setText("astonishing proportion of global warming gases - 18 per cent of the total, to be precise.With each fart capable of propelling her from one grassy platform to another,Daisy is making our world a warmer place to live in.",26);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                            this.show(0);
                                        } else if (keyCode != this.canvas.config.keyDown1) {
                                            if (keyCode != this.canvas.config.keyDown2) {
                                                if ((keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) && this.canvas.option == 1) {
                                                    this.canvas.option = 0;
                                                    ScreenConfig.textRenderer.setText("Guide Daisy the Cow from one grassy platform to another. Control the power and direction of each fart to propel her. 4 & 6 control the direction while 2 & 8 control power. Press 5 to launch. Press 4 to",25);
                                                }
                                            } else if (this.canvas.option == 0) {
                                                this.canvas.option = 1;
                                                ScreenConfig.textRenderer.setText(" activate brakes to make  Daisy stop instantly and  fal straight down.  Press 6 during flight  to give her a boost. Collect flowers and milk cartons  to replenish boost and brake power.",25);
                                            }
                                        } else if (this.canvas.option == 0) {
                                            this.canvas.option = 1;
                                            ScreenConfig.textRenderer.setText(" activate brakes to make  Daisy stop instantly and  fal straight down.  Press 6 during flight  to give her a boost. Collect flowers and milk cartons  to replenish boost and brake power.",25);
                                        }
                                        break;
                                    }
                                    case 5: 
                                    case 3: {
                                        if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                            this.show(0);
                                        }
                                        break;
                                    }
                                    case 6: {
                                        this.show(66);
                                        this.canvas.state = 6;
                                        break;
                                    }
                                    case 4: {
                                        if (keyCode == this.canvas.config.keySoftRight1 || keyCode == this.canvas.config.keySoftRight2) {
                                            this.show(0);
                                        } else if (keyCode == this.canvas.config.keySoftLeft1 || keyCode == this.canvas.config.keySoftLeft2) {
                                            this.canvas.level = new Level(this.canvas.midlet, this.canvas.config, 80);
                                            this.canvas.state = -4;
                                        }
                                        break;
                                    }
                                    case 7: {
                                        // The left soft key opens the effects state with the scene
                                        // set up with true. The right soft key sets the scene up
                                        // with false, starts it and returns to the main menu.
                                        if (keyCode == this.canvas.config.keySoftLeft1 
                                                || keyCode == this.canvas.config.keySoftLeft2) {
                                            if (this.canvas.effects == null) {
                                                this.canvas.effects = new Effects(this.canvas);
                                            }
                                            if (this.canvas.scene == null) {
                                                this.canvas.scene = new StageScreen(this.canvas.midlet);
                                            }
                                            this.canvas.scene.setup(true, this.canvas.option);
                                            this.canvas.state = 10;
                                        } else if (keyCode == this.canvas.config.keySoftRight1 
                                                || keyCode == this.canvas.config.keySoftRight2) {
                                            if (this.canvas.scene == null) {
                                                this.canvas.scene = new StageScreen(this.canvas.midlet);
                                            }
                                            this.canvas.scene.setup(false, this.canvas.option);
                                            this.canvas.scene.start();
                                            this.show(0);
                                            this.canvas.state = 1;
                                        }
                                        break;
                                    }
                                    default: {
                                        this.handleMenuKey(keyCode);
                                    }
                                }
                            }

                            // Select actions on the current row. Index and option stepping for
                            // down and up. These match the title-screen menu, including the pause
                            // menu's resume, restart, release and exit rows.
                            private void handleMenuKey(int keyCode) {
                                if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                    switch (this.mode) {
                                        case -20: {
                                            switch (this.index) {
                                                case 0: {
                                                    this.show(0);
                                                    break;
                                                }
                                                default: {
                                                    this.canvas.frameCounter &= 0;
                                                    this.canvas.option = 1;
                                                    this.mode = -200;
                                                }
                                            }
                                            break;
                                        }
                                        case -30: {
                                            break;
                                        }
                                        case 1: {
                                            if (keyCode == this.canvas.config.keySelect1 || keyCode == this.canvas.config.keySelect2) {
                                                this.show(0);
                                            }
                                            break;
                                        }
                                        case 99: {
                                            // Resume writes state 3 and clears paused. Restart
                                            // goes through startGame. Row 2 frees the stage and
                                            // effects objects before the main menu. Row 3 hands
                                            // over to the owner.
                                            switch (this.index) {
                                                case 0: {
                                                    this.canvas.state = 3;
                                                    this.canvas.paused = false;
                                                    break;
                                                }
                                                case 1: {
                                                    this.canvas.startGame();
                                                    break;
                                                }
                                                case 2: {
                                                    this.canvas.releaseAssets();
                                                    this.canvas.stageScreen.show(0);
                                                    this.canvas.state = 1;
                                                    break;
                                                }
                                                case 3: {
                                                    this.canvas.midlet.showMainMenu();
                                                }
                                            }
                                            break;
                                        }
                                        case 10: {
                                            switch (this.index) {
                                                case 0: {
                                                    this.show(0);
                                                    break;
                                                }
                                                case 1: {
                                                    this.show(30);
                                                    break;
                                                }
                                                case 2: {
                                                    this.show(20);
                                                }
                                            }
                                            break;
                                        }
                                        case 30: {
                                            this.canvas.state = 3;
                                            this.canvas.option = 0;
                                            break;
                                        }
                                        case 0: {
                                            switch (this.index) {
                                                case 0: {
                                                    this.show(1);
                                                    this.canvas.option = 0;
                                                    this.canvas.config.menuItems = null;
                                                    this.canvas.config.clearMenu();
                                                    break;
                                                }
                                                case 1: {
                                                    this.show(2);
                                                    break;
                                                }
                                                case 2: {
                                                    this.canvas.config.resetLayout();
                                                    break;
                                                }
                                                case 3: {
                                                    this.show(3);
                                                    break;
                                                }
                                                case 4: {
                                                    this.show(4);
                                                    break;
                                                }
                                                case 5: {
                                                    this.show(5);
                                                    break;
                                                }
                                                case 6: {
                                                    this.canvas.config.clearMenu();
                                                    this.canvas.midlet.showMainMenu();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } else if (keyCode == this.canvas.config.keyDown1 || keyCode == this.canvas.config.keyDown2) {
                                    switch (this.mode) {
                                        case -100: {
                                            switch (this.canvas.option) {
                                                case 1: {
                                                    this.canvas.option = 2;
                                                    break;
                                                }
                                                case 2: {
                                                    this.canvas.option = 3;
                                                }
                                            }
                                            break;
                                        }
                                        case 0: 
                                        case 99: {
                                            // The modulo wraps from the last row back to row 0.
                                            this.index = (this.index + 1) % this.canvas.config.menuItems.length;
                                            break;
                                        }
                                        case 30: {
                                            this.canvas.option = 2;
                                        }
                                    }
                                } else if (keyCode == this.canvas.config.keyUp1 || keyCode == this.canvas.config.keyUp2) {
                                    switch (this.mode) {
                                        case -100: {
                                            switch (this.canvas.option) {
                                                case 3: {
                                                    this.canvas.option = 2;
                                                    break;
                                                }
                                                case 2: {
                                                    this.canvas.option = 1;
                                                }
                                            }
                                            break;
                                        }
                                        case 99: 
                                        case 0: {
                                            // A negative index after moving up wraps to the last
                                            // row by adding the item count.
                                            --this.index;
                                            if (this.index >= 0) break;
                                            this.index += this.canvas.config.menuItems.length;
                                            break;
                                        }
                                        case 30: {
                                            this.canvas.option = 1;
                                        }
                                    }
                                }
                            }
                        };
                    } else {
                        // An existing menu is reused. show(99) switches it to the pause list and
                        // zeroes its highlighted row.
                        this.stageScreen.show(99);
                    }
                    this.state = 1;
                    break;
                }
                if (keyCode == this.config.keySoftRight1 
                        || keyCode == this.config.keySoftRight2) {
                    this.paused = !this.paused;
                    break;
                }
                // Any key other than the two soft keys goes to the controller, which ignores keys
                // it does not map.
                this.controller.keyPressed(keyCode);
                break;
            }
            case 10: {
                // In state 10 all keys go to the effects object.
                this.effects.handleKey(keyCode);
                break;
            }
            case 11: {
                if (keyCode == this.config.keySelect1 
                        || keyCode == this.config.keySelect2) {
                    // Leaving the score screen copies the high score into option for the stage
                    // submit screen's setup call. It then opens mode 7 and drops both score
                    // images. stageScreen must already exist here.
                    this.option = this.model.highScore;
                    this.stageScreen.show(7);
                    this.renderer.mainImage = null;
                    this.renderer.secondaryImage = null;
                    break;
                }
                break;
            }
            case 8: {
                if (keyCode == this.config.keySelect1 
                        || keyCode == this.config.keySelect2) {
                    // Select closes the fact and resumes play. update then runs again, and the
                    // messageShown latch stops the same fact from reappearing.
                    this.state = 3;
                    break;
                }
                if (keyCode == this.config.keyDown1 || keyCode == this.config.keyDown2) {
                    // Paging applies only to facts 2 and 5. update has already advanced menuIndex,
                    // so menuIndex - 1 is the fact on screen. After fact 5, menuIndex wrapped to 0
                    // and 0 - 1 gives -1. Down loads page 2 and up loads page 1.
                    if (this.menuIndex - 1 == 2) {
                        this.frameCounter = 2;
                        this.showFact(2);
                    } else if (this.menuIndex - 1 == -1) {
                        this.frameCounter = 2;
                        this.showFact(5);
                    }
                } else if (keyCode == this.config.keyUp1 || keyCode == this.config.keyUp2) {
                    if (this.menuIndex - 1 == 2) {
                        this.frameCounter = 1;
                        this.showFact(2);
                    } else if (this.menuIndex - 1 == -1) {
                        this.frameCounter = 1;
                        this.showFact(5);
                    }
                }
            }
        }
    }

    /**
     * Only play forwards releases, so the pending direction is cleared when a key is let go. Other
     * states ignore releases.
     */
    public final void keyReleased(int keyCode) {
        switch (this.state) {
            case 3: {
                this.controller.keyReleased(keyCode);
            }
        }
    }

    /**
     * Frame loop. It requests a paint, then sleeps so that each pass lasts at least 60 ms. Once a
     * second has passed since secondStart it counts the second unless paused, then reopens the
     * window.
     */
    public final void run() {
        while (true) {
            this.frameStart = System.currentTimeMillis();
            // The window is (re)opened at the start of a pass. Each counted second therefore spans
            // at least 1000 ms, plus whatever was left of the pass that closed it.
            if (!this.timerStarted) {
                this.secondStart = System.currentTimeMillis();
                this.timerStarted = true;
            }
            this.requestRepaint();
            this.frameTime = System.currentTimeMillis() - this.frameStart;
            // For example, if the paint request took 4 ms, the thread sleeps 56. Passes that
            // already took 60 ms or more do not sleep.
            if (this.frameTime < 60) {
                try {
                    Thread.sleep(60 - this.frameTime);
                } catch (InterruptedException e) {
                    //do nothing
                }
            }
            // While paused the window still closes and reopens, but no second is added. A pause
            // therefore stops the count within about one frame of one second.
            if (System.currentTimeMillis() - this.secondStart >= 1000) {
                if (!this.paused) {
                    ++GameCanvas.secondsPlayed;
                }
                this.timerStarted = false;
            }
        }
    }

    /**
     * Anchor 20 (TOP | LEFT) puts the backdrop at the origin. backImage is null until the title
     * screen is left.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.backImage, 0, 0, 20);
    }

    /**
     * Makes the stage object the current displayable of the owner's display, in place of this
     * canvas.
     */
    public final void showDisplay() {
        this.midlet.display.setCurrent(this.scene);
    }
}
