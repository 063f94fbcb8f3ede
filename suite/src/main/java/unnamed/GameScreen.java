/*
 * Runs one battle of a turn-based game in which teams' units fire projectiles that gravity and
 * wind act on, drawn with MIDP Graphics. startRound builds the level in stages and then creates
 * the groups, scores and a 100 ms java.util.Timer task. After that a byte state machine in state
 * moves each turn along: paint advances and draws the current state every frame, handleKey reacts
 * to single presses, tick repeats the last key as a held key, and updateState carries out the plan
 * that the computer player's search left on its group. Nearly all turn data lives in static fields
 * here and in GameState, so the timer thread, the paint path and key handling read and write the
 * same values. paint relies on spriteWorld and teamScores, which only startRound creates.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold the timer, the world and the scores of one round. Most turn state is
 * static, so it outlives any one GameScreen object and is reset by resetState and startRound
 * rather than by construction.
 */
public final class GameScreen {

    /**
     * Going by the code, midlet is the GameCanvas that supplies frameTime and the outer screen
     * state, and gameCanvas is the GameState that supplies terrain, text drawing and random
     * numbers.
     */
    private GameCanvas midlet;
    private GameState gameCanvas;
    /**
     * Created in startRound and cancelled by stopTimer; it runs timerTask every 100 ms on the
     * Timer's own thread.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Milliseconds spent in the current wait of states 7, 8, 31 and 32, each compared with 3000;
     * tick state 5 and updateState state 29 set it back to 0.
     */
    public int stateTimer;
    private static Font largeFont;
    private static Font smallFont;
    /**
     * Aim in degrees, -90..90, relative to the unit's facing; tick moves it 6 degrees per call and
     * getAimAngle turns it into a 0..359 direction.
     */
    public static int aimAngle;
    private static int pressCount;
    /**
     * Last key handled, which tick replays as a held key; -99 means none and is set by cancelAim
     * and startRound.
     */
    private static int lastKey;
    /**
     * Index into GameState.groups of the group whose turn it is.
     */
    public static int activeIndex;
    /**
     * selectedSprite is what updateCamera follows and what states 7 and 31 test for landing;
     * activeSprite is the last projectile fired, restored as selectedSprite when a flight times
     * out.
     */
    public static Actor selectedSprite;
    public static Actor activeSprite;
    /**
     * World point the camera centres on in free-camera mode; scrollWithKeys clamps it to 0..768 by
     * 0..512.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Inventory cursor, 0..48, over a 7 by 7 grid read row by row.
     */
    private static byte menuCursor;
    /**
     * When true the camera stays at scrollX/scrollY instead of following selectedSprite, and
     * drawHud shows cameraImage.
     */
    private static boolean cameraFollow;
    private static boolean showMap;
    /**
     * True until the opening turn of a battle has been started; afterwards state 1 calls jumpTurn
     * for each turn, and startRound advances activeIndex when it finds this false.
     */
    private static boolean firstTurn;
    /**
     * flashing opens a 3 s window: the timer adds 1 to blinkTimer every 100 ms and clears flashing
     * at 30. States 1, 8, 15 and 32 wait for it to end before moving on.
     */
    public static int blinkTimer;
    public static boolean flashing;
    /**
     * Shots fired this turn; item 26 allows a second shot while it is below 2, and jumpTurn sets
     * it back to 0.
     */
    private static byte shotCount;
    public int randomSeed;
    /**
     * Seconds left in the current turn, taken away once a second in paint; at 0 powerDepleted
     * makes drawHud force the resolve state. jumpTurn refills it from GameState.randomItem.
     */
    public static byte power;
    private static boolean powerDepleted;
    /**
     * charging and fireCounter form a window of about 700 ms after a star-key jump in which a
     * second star press changes the jump; the timer counts fireCounter and closes it.
     */
    private static boolean charging;
    private static byte fireCounter;
    /**
     * aimLocked and lockCounter wait about 300 ms for a second pound press; if none comes, the
     * timer performs the single-press jump.
     */
    private static boolean aimLocked;
    private static byte lockCounter;
    /**
     * Launch speed charged while fire is held in state 6, 0..400 in steps of 10; drawDetail sets
     * it back to 0 in every other state.
     */
    private static int offsetX;
    /**
     * Timer steps since startTurnAnim, capped at 3; in state 18 it also picks the frame of
     * sparkImage.
     */
    private static int stepCount;
    /**
     * Set when a human group's turn starts: state 16 holds until a key arrives and tick then moves
     * to state 2. While set, drawHud shows -- instead of the turn seconds.
     */
    private static boolean waitingForTurn;
    /**
     * Centred message and its life in 100 ms timer ticks; showBanner sets both and the timer
     * clears banner when the count runs out.
     */
    private static String banner;
    private static byte bannerTimer;
    /**
     * Direction chosen for item 28: false sends the type-22 actor in from the left edge, true from
     * the right.
     */
    public static boolean facingRight;
    /**
     * Point marked with cursorSprite when targetActive is set; simulateShot pulls sprites with
     * flag 262144 toward it.
     */
    public static int targetX;
    public static int targetY;
    public static boolean targetActive;
    /**
     * Holds every unit, projectile and object of the round; recreated at build step 0.
     */
    public BattleField spriteWorld;
    /**
     * Screen state machine. Human turns use 2 to 9, 14 and 16, the computer player uses 17 to 34,
     * and states 1, 10, 11 and 15 serve both.
     */
    public byte state;
    /**
     * Round outcome set before state 10: 2 sends the surviving units to unit state 99, 1 goes
     * straight to the prompt.
     */
    private byte turnResult;
    /**
     * Time at which applyDamage began showing the current unit's damage; 0 means no popup is
     * running.
     */
    private long lastTime;
    /**
     * Fuse in ms given to items 14, 15 and 17, cycling 1000..5000; each turn start puts it back to
     * 3000.
     */
    private static int countdown;
    /**
     * Largest starting team total, used as the full scale of the HUD score bars.
     */
    private static int maxTeamTotal;
    /**
     * Milliseconds toward the next bullet of item 26 in state 6; a bullet leaves once it passes
     * 1000.
     */
    private static int spawnTimer;
    /**
     * Screen shake start time and length in ms, set by setShake; updateCamera clears shakeTime
     * once it has passed.
     */
    private static long pulseStart;
    private static int shakeTime;
    /**
     * Seconds left in the whole battle, from roundLength; at 0, timeUp is set once and every unit
     * is brought down to 1 point.
     */
    public static int timeRemaining;
    public static boolean timeUp;
    /**
     * One row per team whose starting total is nonzero: [current total, owner index].
     * updateTeamScore changes it and drawHud draws it.
     */
    public int[][] teamScores;
    /**
     * subState is the step of the computer turn in updateSubState; bestScore ranks the plan found
     * so far, with 0 meaning no plan.
     */
    private static int subState;
    private static int bestScore;
    /**
     * Start of the computer turn; the shot searches give up 20000 ms after it.
     */
    public static long startTime;
    /**
     * Milliseconds collected toward the next one-second tick of power and timeRemaining.
     */
    private static int tickAccum;

    /**
     * Stores the two collaborators and clears turn state; the 1800 given to timeRemaining here is
     * replaced by roundLength when startRound finishes.
     */
    public GameScreen(GameCanvas midlet, GameState gameCanvas) {
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        timeRemaining = 1800;
        resetState();
    }

    /**
     * Fills the two fonts that drawExplosion selects on every frame; they are static, so every
     * GameScreen shares them.
     */
    public static void loadFonts() {
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Puts the round back to its starting values so the next startRound call begins at build step
     * 0 and rebuilds the level; firstTurn true keeps the opening group from being advanced past.
     */
    public final void resetState() {
        countdown = 3000;
        maxTeamTotal = 0;
        tickAccum = 0;
        activeIndex = 0;
        firstTurn = true;
        lastTime = 0L;
        stateTimer = 0;
        spawnTimer = 0;
        Terrain.buildStep = 0;
    }

    /**
     * Cancels the 100 ms timer and drops both references; a second call does nothing because of
     * the null checks.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }
    }

    /**
     * Pause screen: draws the world, covers it with tileSprite frame 0 on a 14-pixel grid, and
     * shows one of two prompt sets chosen by GameCanvas.resumeFlag, which handleKey switches with
     * key -6.
     */
    private void drawTitle(Graphics g) {
        // When terrain.freshFrame is false the terrain only draws its tiles, so the background
        // colour is filled first.
        if (!gameCanvas.terrain.freshFrame) {
            drawBackground(g);
        }
        updateCamera();
        if (!showMap) {
            if (gameCanvas.terrain.freshFrame) {
                gameCanvas.terrain.paint(g);
            } else {
                gameCanvas.terrain.drawTiles(g);
            }
        }
        for (int y = 0; y < GameCanvas.screenWidth; y += 14) {
            for (int x = 0; x < GameCanvas.screenHeight; x += 14) {
                GameState.tileSprite.draw(g, 0, y, x);
            }
        }
        if (GameCanvas.resumeFlag) {
            gameCanvas.drawText(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, GameState.strings[73], 0xFFFFFF, true);
            String dir = GameState.strings[4];
            gameCanvas.drawText(g, GameCanvas.screenWidth - GameState.font.width(dir) - 5, GameCanvas.screenHeight - 14, dir, 0xFFFFFF, false);
            gameCanvas.drawText(g, 2, GameCanvas.screenHeight - 14, GameState.strings[5], 0xFFFFFF, false);
        } else {
            gameCanvas.drawText(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, GameState.strings[71], 0xFFFFFF, true);
            String dir = GameState.strings[72];
            gameCanvas.drawText(g, GameCanvas.screenWidth - GameState.font.width(dir) - 5, GameCanvas.screenHeight - 14, dir, 0xFFFFFF, false);
            gameCanvas.drawText(g, 4, GameCanvas.screenHeight - 14, GameState.strings[6].toUpperCase(), 0xFFFFFF, false);
        }
    }

    /**
     * Called once per frame: charges the turn clock in the states where a turn is live, advances
     * and draws the current state, then draws the charge trail. Any exception is printed and the
     * rest of the frame is skipped rather than passed to the caller.
     */
    public final void paint(Graphics g) {
        try {
            // While paused only the pause screen is drawn and no clock advances.
            if (GameCanvas.paused) {
                drawTitle(g);
                return;
            }
            switch (state) {
                case 2:
                case 5:
                case 8:
                case 9:
                case 14:
                    // Example: tickAccum 900 plus a 300 ms frame gives 1200, so one second is
                    // taken from power and timeRemaining and 200 is kept.
                    tickAccum += midlet.frameTime;
                    if (tickAccum > 1000) {
                        power--;
                        tickAccum -= 1000;
                        // More than 1000 left over means the frame took over two seconds: the
                        // remainder is dropped and the changes are undone. Example: 900 + 1300 =
                        // 2200, less 1000 is 1200, so tickAccum becomes 0 and power and
                        // timeRemaining end unchanged.
                        if (tickAccum > 1000) {
                            tickAccum = 0;
                            power++;
                            timeRemaining++;
                        }
                        // The turn's seconds are used up: items 2, 43 and 45 fall back to the
                        // default item, and drawHud sees powerDepleted and moves to state 15.
                        if (power <= 0) {
                            power = 0;
                            powerDepleted = true;
                            byte item = GameState.groups[activeIndex].cellCursor;
                            if (item == 2 || item == 43 || item == 45) {
                                GameState.groups[activeIndex].cellCursor = GameState.defaultItem;
                            }
                        }
                        timeRemaining--;
                    }
                    break;
            }

            switch (state) {
                // Turn start: waits until the world has settled and the flash is over. If the
                // world is still moving, a new flash begins, so the check repeats after 3 s.
                case 1:
                    if (spriteWorld.isFinished() && !flashing) {
                        // The opening turn keeps the activeIndex chosen in startRound; later turns
                        // call jumpTurn, which removes dead units and picks the next group.
                        if (firstTurn) {
                            // Groups with large set are played by the computer path from state 17;
                            // the others wait in state 16 for a key.
                            if (GameState.groups[activeIndex].large) {
                                startTurnAnim();
                                firstTurn = false;
                            } else {
                                waitingForTurn = true;
                                state = 16;
                                firstTurn = false;
                            }
                        } else {
                            jumpTurn();
                        }
                        showBanner(GameState.groups[activeIndex].label + " " + GameState.strings[48], (byte) 3);
                        // The cursor starts on the group's current item when it has stock above 0,
                        // otherwise on GameState.defaultItem.
                        menuCursor = GameState.groups[activeIndex].cellFlags[GameState.groups[activeIndex].cellCursor] > 0
                            ? GameState.groups[activeIndex].cellCursor
                            : GameState.defaultItem;
                        aimAngle = 0;
                        selectedSprite = activeSprite = GameState.groups[activeIndex].current;
                        countdown = 3000;
                    } else if (!flashing) {
                        blinkTimer = 0;
                        flashing = true;
                    }
                    drawExplosion(g);
                    drawHud(g, false);
                    break;
                // Aiming and moving. Keys act in handleKey and tick, and drawExplosion leaves to
                // state 8 once damage is pending or the round is decided.
                case 2:
                    drawExplosion(g);
                    if (GameState.groups[activeIndex].current.state == 0) {
                        drawAimIndicator(g);
                    }
                    drawHud(g, true);
                    break;
                // Inventory grid; handleKey state 3 moves the cursor and makes the choice.
                case 3:
                    drawExplosion(g);
                    drawInventory(g);
                    break;
                // Free camera, scrolled by tick with the direction keys until key 1 is pressed
                // again.
                case 4:
                    drawExplosion(g);
                    drawHud(g, true);
                    break;
                // State 5 is the launch step and 6 the charge; tick moves both on.
                case 5:
                    drawExplosion(g);
                    drawHud(g, true);
                    break;
                case 6:
                    drawExplosion(g);
                    drawHud(g, true);
                    break;
                // Projectile in flight. After 3000 ms the flight is given up and control goes to
                // state 8 with activeSprite back as the target; a landing (flag 8 on
                // selectedSprite) goes there at once with a flash.
                case 7:
                    drawExplosion(g);
                    stateTimer += midlet.frameTime;
                    if (stateTimer > 3000) {
                        cancelAim(0);
                        state = 8;
                        selectedSprite = activeSprite;
                        break;
                    }
                    if ((selectedSprite.flags & 0x8) == 0x8) {
                        state = 8;
                        blinkTimer = 0;
                        flashing = true;
                    }
                    drawHud(g, true);
                    break;
                // After a shot: once the flash ends, pending damage on the active unit goes to
                // resolve; otherwise the selected item decides whether to wait, allow a second
                // shot or resolve.
                case 8:
                    drawExplosion(g);
                    if (!flashing) {
                        if (hasPendingDamage()) {
                            state = 15;
                        } else {
                            switch (GameState.groups[activeIndex].cellCursor) {
                                case 0:
                                    break;
                                // These items keep the turn open for a further 3000 ms, during
                                // which tick state 8 still lets the unit walk, then call
                                // advanceCell and resolve.
                                case 7:
                                case 9:
                                case 15:
                                case 17:
                                case 18:
                                case 21:
                                case 39:
                                    stateTimer += midlet.frameTime;
                                    if (stateTimer > 3000) {
                                        cancelAim(0);
                                        GameState.groups[activeIndex].advanceCell();
                                        state = 15;
                                    }
                                    break;
                                // Item 26 fires up to two shots: after the first, once applyDamage
                                // reports nothing pending, the unit aims again in state 9; after
                                // the second the turn resolves.
                                case 26:
                                    if (shotCount < 2) {
                                        if (applyDamage(g)) {
                                            state = 9;
                                            selectedSprite = GameState.groups[activeIndex].current;
                                        }
                                    } else {
                                        GameState.groups[activeIndex].advanceCell();
                                        state = 15;
                                    }
                                    break;
                                // Item 40 already called advanceCell when it launched in tick
                                // state 5, so only the wait remains.
                                case 40:
                                    stateTimer += midlet.frameTime;
                                    if (stateTimer > 3000) {
                                        cancelAim(0);
                                        state = 15;
                                    }
                                    break;
                                default:
                                    cancelAim(0);
                                    GameState.groups[activeIndex].advanceCell();
                                    state = 15;
                                    break;
                            }
                        }
                        // Items 2, 43 and 45 never stay selected after use; like the turn timeout,
                        // this falls back to GameState.defaultItem.
                        switch (GameState.groups[activeIndex].cellCursor) {
                            case 2:
                            case 43:
                            case 45:
                                GameState.groups[activeIndex].cellCursor = GameState.defaultItem;
                                break;
                        }
                        // A decided round overrides whatever state was chosen above.
                        if (allSpritesDone()) {
                            state = 10;
                        }
                    }
                    drawHud(g, true);
                    break;
                case 9:
                    drawExplosion(g);
                    if (GameState.groups[activeIndex].current.state == 0) {
                        drawAimIndicator(g);
                    }
                    drawHud(g, true);
                    break;
                // Round over. With turnResult 2 each active unit is sent to unit state 99 with
                // flag bit 1, except that in newGame mode only group 0's units qualify, or group
                // 1's once group 0 has no slots left. activeIndex and that group's current unit
                // move to each such unit in turn, ending on the last one found.
                case 10:
                    switch (turnResult) {
                        case 2:
                            for (int g_owner = 0; g_owner < GameState.groupCount; g_owner++) {
                                for (int idx = 0; idx < GameState.groups[g_owner].sprites.size(); idx++) {
                                    if ((GameState.groups[g_owner].activeMask & (1 << idx)) == (1 << idx)) {
                                        Actor spr = selectedSprite = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                                        if (!gameCanvas.newGame || (g_owner == 1 && GameState.groups[0].slotCount <= 0) || g_owner == 0) {
                                            spr.setState(99);
                                            spr.flags |= 0x1;
                                        }
                                        if (activeIndex != g_owner) {
                                            activeIndex = g_owner;
                                            GameState.groups[g_owner].current = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                                        }
                                    }
                                }
                            }
                            state = 11;
                            break;
                        case 1:
                            state = 11;
                            break;
                    }
                    drawExplosion(g);
                    cameraFollow = true;
                    break;
                // Result prompt; its keys are read in handleKey state 11.
                case 11:
                    drawExplosion(g);
                    drawTurnPrompt(g);
                    break;
                // Target placement: selectedSprite is a cursor actor that is never added to
                // spriteWorld, so its screen position is worked out here from its world position,
                // its centre and the scroll, and it is updated and drawn by hand.
                case 14:
                    drawExplosion(g);
                    selectedSprite.posX = FixedMath.toInt(selectedSprite.mover.position.x) - selectedSprite.centerX - Terrain.getScrollX();
                    selectedSprite.posY = FixedMath.toInt(selectedSprite.mover.position.y) - selectedSprite.centerY - Terrain.getScrollY();
                    selectedSprite.update(null);
                    selectedSprite.draw(g, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawHud(g, true);
                    break;
                // Resolve: pending damage is shown only once every object has stopped; until then
                // the player may scroll and the flash keeps restarting.
                case 15:
                    drawExplosion(g);
                    drawHud(g, false);
                    if (spriteWorld.isFinished()) {
                        // applyDamage returns true only when no unit has damage left; each call
                        // before that plays one unit's popup.
                        if (applyDamage(g)) {
                            if (timeUp) {
                                if (gameCanvas.terrain.isTransitionDone()) {
                                    targetActive = false;
                                    state = 1;
                                }
                            } else if (timeRemaining <= 0) {
                                timeUp = true;
                                for (int g_owner = 0; g_owner < GameState.groupCount; g_owner++) {
                                    for (int idx = 0; idx < GameState.groups[g_owner].sprites.size(); idx++) {
                                        if ((GameState.groups[g_owner].activeMask & (1 << idx)) == (1 << idx)) {
                                            Actor spr = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                                            if (spr.value > 1) {
                                                spr.extra = -(spr.value - 1);
                                            }
                                        }
                                    }
                                }
                                showBanner(GameState.strings[49], (byte) 5);
                            } else {
                                targetActive = false;
                                state = 1;
                            }
                        }
                    } else {
                        scrollWithKeys();
                        if (!flashing) {
                            blinkTimer = 0;
                            flashing = true;
                        }
                    }
                    break;
                // Human turn waiting for its first key; tick leaves this state.
                case 16:
                    drawExplosion(g);
                    drawHud(g, true);
                    break;
                // Computer turn delay: the timer raises stepCount every 100 ms up to 3, so the
                // search starts about 300 ms after startTurnAnim, with subState held at 0
                // meanwhile.
                case 17:
                    drawExplosion(g);
                    drawHud(g, false);
                    subState = 0;
                    if (stepCount == 3) {
                        startFirePhase();
                    }
                    break;
                case 18:
                    // Runs one step of the computer's decision per frame, so the shot search is
                    // spread over several frames.
                    updateSubState();
                    // A step above 7 means the computer's decision is over, and the turn resolves
                    // unless the decision was a walk (states 20 and 21).
                    if (subState > 7 && state == 18) {
                        state = 15;
                    }
                    drawExplosion(g);
                    // Clips to a 24 by 25 cell and shifts sparkImage left by 24 per stepCount,
                    // which shows frame stepCount of a horizontal strip; with stepCount held at 3
                    // that is the fourth frame.
                    g.setClip(selectedSprite.posX + 10, selectedSprite.posY - 16, 24, 25);
                    g.drawImage(GameState.sparkImage,
                        selectedSprite.posX + 10 - stepCount * 24,
                        selectedSprite.posY - 16, 0);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenWidth);
                    break;
                // Computer plan states, carried out in updateState; drawn like state 2, and
                // drawExplosion moves them to 32 once damage is pending or the round is decided.
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    drawExplosion(g);
                    if (GameState.groups[activeIndex].current.state == 0) {
                        drawAimIndicator(g);
                    }
                    drawHud(g, true);
                    break;
                // Computer projectile in flight, as in state 7 but leading to state 32.
                case 31:
                    drawExplosion(g);
                    stateTimer += midlet.frameTime;
                    if (stateTimer > 3000) {
                        cancelAim(0);
                        state = 32;
                        selectedSprite = activeSprite;
                        break;
                    }
                    if ((selectedSprite.flags & 0x8) == 0x8) {
                        state = 32;
                        blinkTimer = 0;
                        flashing = true;
                    }
                    drawHud(g, true);
                    break;
                // After a computer shot, as in state 8, except that item 26's second shot goes
                // through state 33, where updateState restarts the computer sequence.
                case 32:
                    stateTimer += midlet.frameTime;
                    if (stateTimer > 3000) {
                        cancelAim(0);
                        selectedSprite = GameState.groups[activeIndex].current;
                    }
                    drawExplosion(g);
                    if (!flashing) {
                        if (!hasPendingDamage()) {
                            switch (GameState.groups[activeIndex].cellCursor) {
                                case 26:
                                    if (shotCount < 2) {
                                        state = 33;
                                    } else {
                                        GameState.groups[activeIndex].advanceCell();
                                        state = 15;
                                    }
                                    break;
                                default:
                                    GameState.groups[activeIndex].advanceCell();
                                    state = 15;
                                    break;
                            }
                        } else {
                            state = 15;
                        }
                        switch (GameState.groups[activeIndex].cellCursor) {
                            case 2:
                            case 43:
                            case 45:
                                GameState.groups[activeIndex].cellCursor = GameState.defaultItem;
                                break;
                        }
                        if (allSpritesDone()) {
                            state = 10;
                        }
                    }
                    drawHud(g, true);
                    break;
                case 33:
                    drawExplosion(g);
                    if (GameState.groups[activeIndex].current.state == 0) {
                        drawAimIndicator(g);
                    }
                    drawHud(g, true);
                    break;
                case 34:
                    drawExplosion(g);
                    drawHud(g, true);
                    break;
            }
            // Runs after every state so the charge trail is drawn over the world and the HUD.
            drawDetail(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Charge trail shown while a shot is being powered up.
    private void drawDetail(Graphics g) {
        // Only state 6 charges; setting offsetX to 0 here is what makes each charge start from
        // nothing.
        if (state != 6) {
            offsetX = 0;
            return;
        }
        // Trail colours move from start to end as step goes from 0 toward 400, through
        // GameState.blendColor.
        int[] start = {0xAA, 0, 0};
        int[] end = {0xE8, 0xBF, 0x5A};
        int[] c = null;
        // Turns the aim in degrees into the angle FixedMath.sin and cos take, scaled by
        // GameState.angleTable; drawAimIndicator and offsetByAngle use the same formula.
        int angle = FixedMath.fromInt(getAimAngle());
        int radians = FixedMath.mul((angle / 360) * 2, GameState.angleTable);
        int baseX = FixedMath.fromInt(GameState.groups[activeIndex].current.posX + 10);
        int baseY = FixedMath.fromInt(GameState.groups[activeIndex].current.posY + 16);
        int dx = 0;
        int dy = 0;
        // One dot every 8 units of charge, from the outermost inward. Example: offsetX 200 gives
        // steps 199, 191, down to 7; the outer dot sits 199 / 5, about 39.8 pixels, from the unit
        // along the aim and is 199 / 20 = 9 pixels wide.
        for (int step = offsetX - 1; step > 0; step -= 8) {
            c = GameState.blendColor(start, end, 400, step);
            g.setColor(c[0], c[1], c[2]);
            int dist = FixedMath.div(FixedMath.fromInt(step), FixedMath.fromInt(5));
            dx = FixedMath.mul(dist, FixedMath.cos(radians));
            dy = FixedMath.mul(dist, -FixedMath.sin(radians));
            g.fillArc(
                FixedMath.toInt(dx + baseX) - step / 40,
                FixedMath.toInt(dy + baseY) - step / 40,
                step / 20,
                step / 20,
                0,
                360
            );
        }
    }

    /**
     * Plain fill used when the terrain does not repaint the whole screen itself.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0x384261);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The timer takes 1 from bannerTimer every 100 ms, so duration is in seconds: 3 gives 30
     * ticks, about 3 s. Through the byte cast, durations up to 12 keep a positive count.
     */
    public static void showBanner(String text, byte duration) {
        banner = text.toUpperCase();
        bannerTimer = (byte) (duration * 10);
    }

    /**
     * Overlay for most states: camera icon, banner, turn seconds for human groups, wind bar and
     * one score bar per team stacked up from the bottom edge. It also ends a timed-out turn, so
     * only states that call it react to powerDepleted.
     */
    private void drawHud(Graphics g, boolean showControls) {
        if (cameraFollow) {
            g.drawImage(GameState.cameraImage, 2, GameCanvas.screenHeight - 41, 20);
        }
        if (banner != null) {
            gameCanvas.drawText(g, GameCanvas.screenWidth / 2, 4, banner, 0xFFFFFF, true);
        }
        if (showControls && !GameState.groups[activeIndex].large) {
            if (waitingForTurn) {
                gameCanvas.drawText(g, 3, GameCanvas.screenHeight - 13, "--", 0xFFFFFF, false);
            } else {
                gameCanvas.drawText(g, 3, GameCanvas.screenHeight - 13, "" + power, 0xFFFFFF, false);
            }
        }
        drawWindBar(g, GameCanvas.screenWidth - 52, GameCanvas.screenHeight - 14, 40, 10);

        // Only teams whose total is above 0 get a bar, so teams brought to 0 drop off the HUD.
        int activeTeams = 0;
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][0] > 0) {
                activeTeams++;
            }
        }
        int[][] sortedAsc = new int[activeTeams][2];
        int[][] teams = new int[activeTeams][2];
        int k = 0;
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][0] > 0) {
                teams[k][0] = teamScores[i][0];
                teams[k][1] = teamScores[i][1];
                k++;
            }
        }
        int[] temp = new int[2];
        // Moves each team into sortedAsc wherever it beats the entry there, carrying the displaced
        // entry on. Example with totals 30 (team a) and 50 (team b): after the first pass
        // sortedAsc is [30a, 0]; the second swaps 50b into slot 0 and carries 30a into slot 1,
        // giving [50b, 30a].
        for (int i = 0; i < teams.length; i++) {
            for (int j = 0; j < teams.length; j++) {
                if (teams[i][0] > sortedAsc[j][0]) {
                    temp[0] = sortedAsc[j][0];
                    temp[1] = sortedAsc[j][1];
                    sortedAsc[j][0] = teams[i][0];
                    sortedAsc[j][1] = teams[i][1];
                    teams[i][0] = temp[0];
                    teams[i][1] = temp[1];
                    j = 0;
                }
            }
        }
        // Bars are drawn from the end of sortedAsc, one 12-pixel row higher each time; in the
        // example 30a takes the bottom row and 50b the row above.
        int row = 1;
        for (int i = sortedAsc.length - 1; i >= 0; i--) {
            drawPowerBar(
                g,
                (GameCanvas.screenWidth >> 1) - 25,
                GameCanvas.screenHeight - 12 * row,
                50,
                GameState.barColors[sortedAsc[i][1]],
                sortedAsc[i][0],
                maxTeamTotal
            );
            row++;
        }
        // A timed-out turn is forced to resolve here on every frame that draws the HUD, until
        // jumpTurn clears powerDepleted.
        if (powerDepleted) {
            state = 15;
        }
    }

    /**
     * Draws the wind as a bar growing left or right from a centre line, scaled so a wind of 300
     * fills about half the width.
     */
    private void drawWindBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        GameState.drawPanel(g, x, y, w, h);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(0x0FA3FF);
        int wt = FixedMath.toInt(BattleField.wind.x);
        // Uses 8-bit fixed point: with w 40, (40 << 8) / 300 = 34, so wind 150 gives 34 * 150 >> 8
        // = 19 and a bar 9 pixels right of centre. Wind -150 gives -20 after the arithmetic shift,
        // negated to 20, so 10 pixels left of centre.
        int px = ((w << 8) / 300 * wt) >> 8;
        if (wt < 0) {
            px = -px;
            g.fillRect(x + (w >> 1) - (px >> 1), y + 1, px >> 1, h - 1);
        }
        if (wt > 0) {
            g.fillRect(x + (w >> 1), y + 1, px >> 1, h - 1);
        }
        g.setColor(0xFFFFFF);
        g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
    }

    /**
     * Draws a bar filled to val / maxVal of w inside a white and a black frame, using 16-bit fixed
     * point: w 50, maxVal 200 and val 100 give (3276800 / 200) * 100 >> 16 = 25 pixels. maxVal 0
     * throws ArithmeticException, which paint's catch prints.
     */
    private void drawPowerBar(Graphics g, int x, int y, int w, int color, int val, int maxVal) {
        int filled = ((w << 16) / maxVal * val) >> 16;
        g.setColor(color);
        g.fillRect(x + 2, y + 2, filled + 2, 7);
        g.setColor(0xFFFFFF);
        GameState.drawPanel(g, x, y, w + 4, 10);
        g.setColor(0);
        GameState.drawPanel(g, x + 1, y + 1, w + 2, 8);
    }

    /**
     * Pending damage lives in extra until applyDamage folds it into value; any nonzero extra on
     * the active unit counts, and the turn waits on it before moving on.
     */
    private boolean hasPendingDamage() {
        return GameState.groups[activeIndex].current.extra != 0;
    }

    // Removes dead units and reports whether the round is over.
    private boolean allSpritesDone() {
        // In newGame mode with levelNumber below 3, holding stock of item 48 wins the round at
        // once; startRound adds a type-6 actor carrying item 48 on those levels.
        if (gameCanvas.newGame && gameCanvas.levelNumber - 1 < 2 && GameState.groups[activeIndex].cellFlags[48] > 0) {
            turnResult = 2;
            return true;
        }
        int aliveCount = 0;
        int oneOwner = 1;
        int check = -1;
        for (int g_owner = 0; g_owner < GameState.groupCount; g_owner++) {
            int deadInGroup = 0;
            for (int idx = 0; idx < GameState.groups[g_owner].sprites.size(); idx++) {
                Actor spr = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                // A unit counts as dead with flag 2048, flag 8 or no value left; flag 4096 marks
                // it as already removed, so it is deactivated and counted only once. jumpTurn
                // repeats the same test.
                if (((spr.flags & 2048) == 2048 || (spr.flags & 8) == 8 || spr.value <= 0) && (spr.flags & 4096) != 4096) {
                    spr.flags |= 4096;
                    GameState.groups[g_owner].deactivate(idx);
                    deadInGroup++;
                    // If the dead unit is the one whose turn it is, the turn goes straight to
                    // resolve and the check ends; this group's slotCount drops by the dead found
                    // so far, and the remaining groups are swept on a later call.
                    if (activeIndex == g_owner && GameState.groups[activeIndex].selectedIndex == idx) {
                        GameState.groups[g_owner].slotCount -= deadInGroup;
                        state = 15;
                        return false;
                    }
                }
            }
            GameState.groups[g_owner].slotCount -= deadInGroup;
        }
        // Counts groups that still have an active unit (the inner loop stops at the first) and
        // checks whether they all share one owner. Example: living groups of owners 0, 1 and 0
        // give aliveCount 3 and oneOwner 0, so play goes on.
        for (int i = 0; i < GameState.groupCount; i++) {
            for (int idx = 0; idx < GameState.groups[i].sprites.size(); idx++) {
                if ((GameState.groups[i].activeMask & (1 << idx)) != (1 << idx)) {
                    continue;
                }
                aliveCount++;
                if (check == -1) {
                    check = GameState.groups[i].owner;
                }
                if (GameState.groups[i].owner != check) {
                    oneOwner = 0;
                }
                break;
            }
        }
        // All remaining groups on one side, or a single group left, is a win with turnResult 2.
        if (oneOwner != 0) {
            turnResult = 2;
            return true;
        }
        if (aliveCount == 1) {
            turnResult = 2;
            return true;
        }
        if (aliveCount == 0) {
            turnResult = 1;
            return true;
        }
        return false;
    }

    // Draws the battlefield and moves to the resolve state once a shot has landed.
    private void drawExplosion(Graphics g) {
        if (!gameCanvas.terrain.freshFrame) {
            drawBackground(g);
        }
        updateCamera();
        int sx = Terrain.getScrollX();
        int sy = Terrain.getScrollY();
        if (!showMap) {
            if (gameCanvas.terrain.freshFrame) {
                gameCanvas.terrain.paint(g);
            } else {
                gameCanvas.terrain.drawTiles(g);
            }
        }
        // The world is stepped here, once per painted frame, with randomSeed passed to the
        // particle and unit updates before they are drawn.
        gameCanvas.particles.update(randomSeed);
        gameCanvas.particles.render(g);
        spriteWorld.updateUnits(randomSeed);
        spriteWorld.resolveCollisions();
        spriteWorld.render(g, Terrain.getScrollX(), Terrain.getScrollY());
        // The marker is centred on targetX/targetY in world coordinates, shifted by the scroll.
        if (targetActive) {
            GameState.cursorSprite.draw(g, 0, targetX - (GameState.cursorSprite.width >> 1) - sx, targetY - (GameState.cursorSprite.height >> 1) - sy);
        }
        // Leaves the live states as soon as damage is pending on the active unit or the round is
        // decided: human states go to 8, computer states to 32, each with a fresh 3 s flash.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                if (hasPendingDamage() || allSpritesDone()) {
                    state = 8;
                    blinkTimer = 0;
                    flashing = true;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
                if (hasPendingDamage() || allSpritesDone()) {
                    state = 32;
                    blinkTimer = 0;
                    flashing = true;
                }
                break;
        }
        g.setFont(smallFont);
        g.setColor(255, 255, 255);
        Runtime.getRuntime().freeMemory();
        g.setFont(largeFont);
    }

    // Follows the selected sprite and applies screen shake.
    private void updateCamera() {
        // Nothing to follow before a unit has been chosen.
        if (selectedSprite == null) {
            return;
        }
        // In free-camera mode scrollX/scrollY stay where the keys left them; otherwise they are
        // copied from selectedSprite's world position every frame.
        if (cameraFollow) {
            gameCanvas.terrain.centerCamera(scrollX, scrollY);
        } else {
            scrollX = FixedMath.toInt(selectedSprite.mover.position.x);
            scrollY = FixedMath.toInt(selectedSprite.mover.position.y);
        }
        // A shake moves the centre 2 to 8 pixels on each axis in a random direction every frame
        // until shakeTime ms have passed since setShake.
        if (shakeTime != 0) {
            if (System.currentTimeMillis() - pulseStart < shakeTime) {
                scrollX = gameCanvas.randomInt(0, 1) == 1
                    ? scrollX + gameCanvas.randomInt(2, 8)
                    : scrollX - gameCanvas.randomInt(2, 8);
                scrollY = gameCanvas.randomInt(0, 1) == 1
                    ? scrollY + gameCanvas.randomInt(2, 8)
                    : scrollY - gameCanvas.randomInt(2, 8);
            } else {
                shakeTime = 0;
            }
        }
        gameCanvas.terrain.centerCamera(scrollX, scrollY);
    }

    /**
     * End-of-round text. In newGame mode it shows one message in yellow if group 0's first unit is
     * still active, or another in red if not, with one soft-key label; otherwise it shows a
     * neutral message with two soft-key labels.
     */
    private void drawTurnPrompt(Graphics g) {
        if (gameCanvas.newGame) {
            if ((GameState.groups[0].activeMask & 1) == 1) {
                gameCanvas.drawText(g, 0, GameCanvas.screenHeight - 16, GameState.strings[51], 0xFFFF00, true);
                // unlockedMask holds one bit per level, so the save runs once per level rather
                // than every frame. Save errors are ignored so drawing carries on.
                if ((gameCanvas.unlockedMask & (1 << gameCanvas.levelNumber)) != (1 << gameCanvas.levelNumber)) {
                    gameCanvas.unlockedMask |= (1 << gameCanvas.levelNumber);
                    try {
                        gameCanvas.saveGame();
                    } catch (Exception ex) {
                    }
                }
            } else {
                gameCanvas.drawText(g, 0, GameCanvas.screenHeight - 16, GameState.strings[52], 0xFF0000, true);
            }
            String s = GameState.strings[54];
            gameCanvas.drawText(g, GameCanvas.screenWidth - GameState.font.width(s) - 5, GameCanvas.screenHeight - 14, s, 0xFFFFFF, false);
        } else {
            gameCanvas.drawText(g, 0, GameCanvas.screenHeight - 20, GameState.strings[53], 0xFFFFFF, true);
            gameCanvas.drawText(g, 2, GameCanvas.screenHeight - 12, GameState.strings[5], 0xFFFFFF, false);
            String s = GameState.strings[4];
            gameCanvas.drawText(g, GameCanvas.screenWidth - GameState.font.width(s) - 5, GameCanvas.screenHeight - 12, s, 0xFFFFFF, false);
        }
    }

    // 7x7 item grid with cursor.
    private void drawInventory(Graphics g) {
        // Item 28 is offered only in hard mode; otherwise its stock is forced to 0 on each draw,
        // which also stops handleKey from choosing it.
        if (!GameState.hardMode) {
            GameState.groups[activeIndex].cellFlags[28] = 0;
        }
        facingRight = false;
        g.drawImage(GameState.panelImage, 33, 43, 0);
        g.setColor(0);
        for (int i = 0; i < 49; i++) {
            if (GameState.groups[activeIndex].cellFlags[i] == 0) {
                // Cell i sits in column i % 7, written as i - 7 * (i / 7), and row i / 7 on a
                // 15-pixel grid from (36, 46); e.g. i 17 is column 3, row 2, at (81, 76). Empty
                // cells are blacked out.
                g.fillRect(36 + (i - 0x7 * (i / 0x7)) * 0xf, 46 + (i / 0x7) * 0xf, 14, 14);
            } else {
                // Outside newGame, items whose unlock round, itemWeights[..][1], is above the
                // rounds each group has played are covered by the tile sprite; item 0 is covered
                // once used this turn.
                if (GameState.roundsPlayed / GameState.groupCount < GameState.itemWeights[GameState.itemIndex(i)][1] && !gameCanvas.newGame) {
                    GameState.tileSprite.draw(g, 0, 36 + (i - 0x7 * (i / 0x7)) * 0xf, 46 + (i / 0x7) * 0xf);
                }
                if (i == 0 && GameState.firstUsed) {
                    GameState.tileSprite.draw(g, 0, 36 + (i - 0x7 * (i / 0x7)) * 0xf, 46 + (i / 0x7) * 0xf);
                }
            }
        }
        // The cursor colour follows the parity of the current millisecond, so it flickers between
        // yellow and white.
        g.setColor((System.currentTimeMillis() % 2L == 1L) ? 0xFFFF00 : 0xFFFFFF);
        g.drawRect(35 + (menuCursor - 7 * (menuCursor / 7)) * 15, 45 + (menuCursor / 7) * 15, 15, 15);
        if (GameState.groups[activeIndex].cellFlags[menuCursor] != 0) {
            // The name is right-aligned to end at x 141; a negative stock is shown as 99.
            String name = GameState.itemNames[menuCursor];
            int h = GameState.metrics.width(name);
            GameState.font.draw(g, name, 143 - h - 2, 155);
            if (GameState.groups[activeIndex].cellFlags[menuCursor] < 0) {
                GameState.font.draw(g, "99", 35, 155);
            } else {
                GameState.font.draw(g, "" + GameState.groups[activeIndex].cellFlags[menuCursor], 35, 155);
            }
        }
        // Battle clock as m:ss, e.g. 605 seconds becomes 10:05; roundLength's 30-minute maximum
        // keeps minutes well inside a byte.
        if (timeRemaining > 0) {
            byte minutes = (byte) (timeRemaining / 60);
            byte seconds = (byte) (timeRemaining - minutes * 60);
            String timeStr = "";
            if (seconds < 10) {
                timeStr = timeStr + minutes + ":0" + seconds;
            } else {
                timeStr = timeStr + minutes + ":" + seconds;
            }
            gameCanvas.drawText(g, 1, 3, timeStr, 0xFFFFFF, false);
        }
    }

    // Builds the level step by step; returns true once the round has been set up.
    public final boolean startRound() {
        // Build step 0 creates a new BattleField and prepares the level; newGame always uses
        // resetLevel, and otherwise hard mode passes 1 instead of 0 to loadLevel.
        if (Terrain.buildStep == 0) {
            spriteWorld = new BattleField(midlet, gameCanvas);
            if (GameState.hardMode) {
                if (gameCanvas.newGame) {
                    gameCanvas.terrain.resetLevel();
                } else {
                    gameCanvas.terrain.loadLevel((byte) GameState.speed, 1);
                }
            } else if (gameCanvas.newGame) {
                gameCanvas.terrain.resetLevel();
            } else {
                gameCanvas.terrain.loadLevel((byte) GameState.speed, 0);
            }
        }
        // One build step per call: it returns false until Terrain.buildStep passes 88, so the
        // caller keeps calling while the level forms. terrain.levelIndex and newGame choose which
        // step method runs.
        if (Terrain.buildStep < 89) {
            if (gameCanvas.terrain.levelIndex == 0) {
                if (gameCanvas.newGame) {
                    gameCanvas.terrain.stepFill();
                } else {
                    gameCanvas.terrain.stepSpread();
                }
            } else if (gameCanvas.terrain.levelIndex == 1) {
                if (gameCanvas.newGame) {
                    gameCanvas.terrain.stepFill();
                } else {
                    gameCanvas.terrain.stepBuild();
                }
            }
            return false;
        }
        // Final step, run once the terrain is complete: it sets up groups, scores, objects, the
        // timer and the opening turn, then returns true.
        if (Terrain.buildStep > 88) {
            if (!gameCanvas.newGame) {
                gameCanvas.terrain.spawnForTheme();
            }
            gameCanvas.terrain.forceDraw = false;
            if (gameCanvas.terrain.freshFrame) {
                gameCanvas.terrain.renderAll();
            }
            // One EnemyGroup is created for each of the four slots whose teamTypes value is below
            // 9, packed from index 0, so groupCount ends between 0 and 4.
            GameState.groupCount = 0;
            for (int i = 0; i < 4; i++) {
                if (GameState.teamTypes[i] < 9) {
                    GameState.groups[GameState.groupCount] = new EnemyGroup(
                        midlet, gameCanvas, gameCanvas.terrain, GameState.teamTypes[i],
                        GameState.teamX[i], GameState.teamY[i]
                    );
                    GameState.groupCount++;
                }
            }
            // When the first two slots share an x position, every created group starts
            // unselectable; the opening group is made selectable again below.
            if (GameState.teamX[0] == GameState.teamX[1]) {
                int packed = 0;
                for (int i = 0; i < 4; i++) {
                    if (GameState.teamTypes[i] < 9) {
                        GameState.groups[packed++].selectable = false;
                    }
                }
            }
            // ready comes from isLaneFree here and after every turn in jumpTurn, which skips
            // groups that are selectable but not ready.
            for (int i = 0; i < GameState.groupCount; i++) {
                GameState.groups[i].ready = GameState.groups[i].isLaneFree();
            }
            // Each unit joins spriteWorld and records its index and group; values are summed per
            // group and per owner, e.g. an owner with groups totalling 100 and 150 gets teamTotal
            // 250.
            int[] teamTotal = new int[4];
            for (int g_owner = 0; g_owner < GameState.groupCount; g_owner++) {
                int groupTotal = 0;
                for (int idx = 0; idx < GameState.groups[g_owner].sprites.size(); idx++) {
                    Actor spr = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                    spriteWorld.addUnit(spr);
                    spr.index = idx;
                    spr.slot = g_owner;
                    groupTotal += spr.value;
                }
                GameState.groups[g_owner].totalWeight = groupTotal;
                teamTotal[GameState.groups[g_owner].owner] += groupTotal;
            }
            int teamCount = 0;
            for (int t = 0; t < 4; t++) {
                int teamTot = teamTotal[t];
                if (teamTot != 0) {
                    teamCount++;
                }
                // maxTeamTotal is only raised here and set to 0 by resetState, so the bars are
                // scaled to the largest starting team.
                if (teamTot > maxTeamTotal) {
                    maxTeamTotal = teamTot;
                }
            }
            // Owners whose total is 0 get no row.
            teamScores = new int[teamCount][2];
            int idx = 0;
            for (int t = 0; t < 4; t++) {
                if (teamTotal[t] != 0) {
                    teamScores[idx][0] = teamTotal[t];
                    teamScores[idx][1] = t;
                    idx++;
                }
            }
            System.out.println("Attempting Object Placement");
            // Outside newGame, four objects each of types 12 and 21 are placed on free ground.
            if (!gameCanvas.newGame) {
                spawnObjects(4, 12);
            }
            if (!gameCanvas.newGame) {
                spawnObjects(4, 21);
            }
            System.out.println("Object Placement Successfull");
            // In newGame mode with levelNumber below 3, a type-6 actor carrying item 48 is placed
            // at (704, 150); stock of item 48 ends the round in allSpritesDone.
            if (gameCanvas.newGame && gameCanvas.levelNumber - 1 < 2) {
                Actor crate = new Actor(midlet, gameCanvas, 6, 704, 150, 0, (byte) 48);
                spriteWorld.addUnit(crate);
            }
            pressCount = 0;
            // Runs every 100 ms on the Timer thread and shares the static fields with paint and
            // handleKey; it is the clock for banners, the computer-turn delay, both jump windows
            // and the flash. It does nothing while paused.
            timerTask = new TimerTask() {
                private final GameScreen owner = GameScreen.this;

                public void run() {
                    if (GameCanvas.paused) {
                        return;
                    }
                    // decayBannerTimer subtracts before the test, so a banner shown with duration
                    // 3 clears on the 30th tick.
                    if (getBanner() != null && decayBannerTimer() <= 0) {
                        setBanner(null);
                        setBannerTimer((byte) 0);
                    }
                    // nextStep adds 1 before the test, so stepCount settles at 3.
                    if (this.owner.state == 17 && nextStep() > 3) {
                        setStep(3);
                    }
                    // takeFireCounter returns the count before adding 1, so the window closes on
                    // the seventh tick, about 700 ms after fireCounter was set to 0.
                    if (isCharging() && takeFireCounter() >= 6) {
                        setCharging(false);
                    }
                    // With no second pound press by the third tick, about 300 ms, the single-press
                    // jump is done: flag bit 2 cleared, unit state 2, speed 120 at 130 degrees
                    // with flag bit 1 set or 50 degrees without.
                    if (isAimLocked() && takeLockCounter() >= 2) {
                        GameState.groups[activeIndex].current.flags &= -3;
                        GameState.groups[activeIndex].current.setState(2);
                        if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                            GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(130));
                        } else {
                            GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(50));
                        }
                        setAimLocked(false);
                    }
                    // pressCount cycles through 1..10.
                    if (nextPress() >= 10) {
                        setPressCount(0);
                    }
                    if (flashing) {
                        blinkTimer++;
                        if (blinkTimer >= 30) {
                            blinkTimer = 0;
                            flashing = false;
                        }
                        // Ten ticks, about 1 s, into a flash, if the world has settled,
                        // spawnObstacle may drop an object; item 26 turns skip it.
                        if (blinkTimer == 10 && this.owner.spriteWorld.isFinished()) {
                            if (GameState.groups[activeIndex].cellCursor != 26) {
                                refreshObstacles(this.owner);
                            }
                        }
                    }
                }
            };
            // Fixed-rate schedule with no delay and a 100 ms period; stopTimer cancels it.
            timer = new Timer();
            timer.scheduleAtFixedRate(timerTask, 0L, 100L);
            scrollX = 0;
            scrollY = 0;
            cameraFollow = false;
            showMap = false;
            aimAngle = 0;
            menuCursor = GameState.defaultItem;
            turnResult = 0;
            blinkTimer = 0;
            flashing = false;
            // Turn seconds for the opening turn.
            power = GameState.randomItem();
            powerDepleted = false;
            facingRight = false;
            shotCount = 0;
            tickAccum = 0;
            // No key counts as held when the battle starts.
            lastKey = -99;
            GameState.roundsPlayed = 0;
            timeRemaining = roundLength();
            timeUp = false;
            GameState.firstUsed = false;
            BattleField.wind.x = FixedMath.fromInt(0);
            // When firstTurn is false, the opening group is the one after activeIndex, wrapping to
            // 0.
            if (!firstTurn) {
                activeIndex++;
                if (activeIndex >= GameState.groupCount) {
                    activeIndex = 0;
                }
            }
            // The opening group is made selectable whatever the shared-x rule above did, and picks
            // its unit with selectNext.
            GameState.groups[activeIndex].selectable = true;
            GameState.groups[activeIndex].selectNext();
            for (int i = 0; i < GameState.groupCount; i++) {
                GameState.groupCounts[GameState.groups[i].owner]++;
            }
            System.gc();
            randomSeed = FixedMath.fromInt(0);
            state = 1;
            // selectedSprite becomes the group's selected unit, so updateCamera has a target from
            // the first frame.
            selectedSprite = (Actor) GameState.groups[activeIndex].sprites.elementAt(GameState.groups[activeIndex].selectedIndex);
            GameState.lastRoundTime = 0L;
            try {
                gameCanvas.stopMusic();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    // Round length in seconds for the chosen difficulty.
    private int roundLength() {
        int seconds;
        // GameState.music selects 5 to 30 minutes in 5-minute steps, and any other value gives 30
        // minutes; e.g. 2 gives 900 seconds.
        switch (GameState.music) {
            case 0: seconds = 5 * 60; break;
            case 1: seconds = 10 * 60; break;
            case 2: seconds = 15 * 60; break;
            case 3: seconds = 20 * 60; break;
            case 4: seconds = 25 * 60; break;
            case 5: seconds = 30 * 60; break;
            default: seconds = 30 * 60; break;
        }
        return seconds;
    }

    // Cycles the fuse time between one and five seconds.
    private void bumpCountdown() {
        // Steps through 1000, 2000 and so on up to 5000 and wraps: from 5000 the next press gives
        // 6000, which becomes 1000. The banner shows whole seconds, e.g. 4000 as 4.
        countdown += 1000;
        if (countdown > 5000) {
            countdown = 1000;
        }
        showBanner(countdown / 1000 + " " + GameState.strings[50], (byte) 3);
    }

    /**
     * Reacts to one key press. Positive codes are MIDP Canvas codes (48 to 57 for the digits, 35
     * pound, 42 star), paired with negative device codes that the code treats the same. The key
     * ends up in lastKey, which tick repeats as a held key.
     */
    public final void handleKey(int key) {
        if (GameCanvas.paused) {
            // Pause screen: -6 switches between the two prompts; with resumeFlag already set it
            // instead sets midlet.state to 13 and clears the flag.
            if (key == -6) {
                boolean flag;
                if (GameCanvas.resumeFlag) {
                    midlet.state = 13;
                    flag = false;
                } else {
                    flag = true;
                }
                GameCanvas.resumeFlag = flag;
            }
            // -7 resumes; with resumeFlag set it also moves the outer screen to state 14 and stops
            // this screen's timer.
            if (key == -7) {
                if (GameCanvas.resumeFlag) {
                    midlet.resumeGame();
                    midlet.state = 14;
                    stopTimer();
                } else {
                    midlet.state = 13;
                    midlet.resumeGame();
                }
            }
        } else {
            // Keys 55 and 57 (Canvas.KEY_NUM7 and KEY_NUM9) work in every unpaused state. labelMode
            // cycles through 0..3 and showClouds toggles.
            if (key == 55) {
                GameState.labelMode++;
                if (GameState.labelMode > 3) {
                    GameState.labelMode = 0;
                }
            }
            if (key == 57) {
                GameState.showClouds = !GameState.showClouds;
            }
            // -7 pauses in every state except the result prompt, where handleKey state 11 uses it
            // for a menu action.
            if (key == -7) {
                switch (state) {
                    case 11:
                        break;
                    default:
                        midlet.pauseGame();
                        break;
                }
            }
            switch (state) {
                case 1:
                    break;
                case 2:
                    // Most actions need flag bit 2 on the active unit, and every jump clears it.
                    if (key == -6 && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                        targetActive = false;
                        state = 3;
                    }
                    // Key 1 opens the free camera, state 4.
                    if (key == 49 && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                        state = 4;
                        cameraFollow = true;
                    }
                    // Key 3 changes the fuse of items 14, 15 and 17.
                    if (key == 51) {
                        switch (GameState.groups[activeIndex].cellCursor) {
                            case 14:
                            case 15:
                            case 17:
                                bumpCountdown();
                                break;
                        }
                    }
                    // Fire needs stock of the selected item; item 0 fires only once per turn,
                    // since firstUsed is cleared only in jumpTurn.
                    if ((key == -5 || key == 53)
                        && (GameState.groups[activeIndex].current.flags & 2) == 2
                        && GameState.groups[activeIndex].cellFlags[GameState.groups[activeIndex].cellCursor] != 0) {
                        if (GameState.groups[activeIndex].cellCursor == 0 && !GameState.firstUsed) {
                            GameState.firstUsed = true;
                            state = 5;
                            cameraFollow = false;
                        } else if (GameState.groups[activeIndex].cellCursor != 0) {
                            state = 5;
                            cameraFollow = false;
                        }
                    }
                    // Pound jumps. A first press opens a window of about 300 ms; a second press
                    // inside it jumps at speed 90 with angle 70 or 110 by flag bit 1, while the
                    // timer performs the other jump if the window runs out.
                    if (key == 35 && !GameState.groups[activeIndex].large && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                        if (aimLocked) {
                            aimLocked = false;
                            GameState.groups[activeIndex].current.flags &= -3;
                            GameState.groups[activeIndex].current.setState(2);
                            if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                            } else {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                            }
                        } else {
                            aimLocked = true;
                            lockCounter = 0;
                        }
                    }
                    // Star jumps straight up at speed 120 and 90 degrees and opens a window of
                    // about 700 ms; a second star press while flag bit 2 is still clear turns it
                    // into a speed-100 jump at 70 or 110 degrees with unit state 14.
                    if (key == 42 && !GameState.groups[activeIndex].large) {
                        if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                            GameState.groups[activeIndex].current.flags &= -3;
                            GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));
                            GameState.groups[activeIndex].current.setState(2);
                            charging = true;
                            fireCounter = 0;
                        } else if (charging) {
                            charging = false;
                            if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                            } else {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                            }
                            GameState.groups[activeIndex].current.setState(14);
                        }
                    }
                    break;
                case 3:
                    // Row moves wrap through all 49 cells: up from 3 gives -4 + 49 = 45, and down
                    // from 45 gives 52 - 49 = 3.
                    if (key == 50 || key == -1) {
                        menuCursor -= 7;
                        if (menuCursor < 0) {
                            menuCursor += 49;
                        }
                    }
                    if (key == 56 || key == -2) {
                        menuCursor += 7;
                        if (menuCursor > 48) {
                            menuCursor -= 49;
                        }
                    }
                    // Column moves step one cell and wrap between 0 and 48, so they run on into
                    // the next or previous row.
                    if (key == 52 || key == -3) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 48;
                        }
                    }
                    if (key == 54 || key == -4) {
                        menuCursor++;
                        if (menuCursor > 48) {
                            menuCursor = 0;
                        }
                    }
                    // Choosing a locked item, or item 0 after its use this turn, leaves the menu
                    // open, because the break leaves the whole state-3 case.
                    if (key == -6 || key == 53 || key == -5) {
                        if (GameState.groups[activeIndex].cellFlags[menuCursor] != 0) {
                            if (GameState.roundsPlayed / GameState.groupCount < GameState.itemWeights[GameState.itemIndex(menuCursor)][1] && !gameCanvas.newGame
                                || menuCursor == 0 && GameState.firstUsed) {
                                break;
                            }
                            GameState.groups[activeIndex].cellCursor = menuCursor;
                            // In newGame mode the chosen item becomes the default for later turns,
                            // except items 2, 9, 28 and 43.
                            if (gameCanvas.newGame) {
                                if (menuCursor != 2 && menuCursor != 9 && menuCursor != 28 && menuCursor != 43) {
                                    GameState.defaultItem = menuCursor;
                                }
                            }
                        }
                        // With an empty slot chosen, cellCursor keeps the old item and the switch
                        // acts on that. Items 2, 9 and 28 place a type-10 cursor, and items 43 and
                        // 45 a type-5 cursor, at the unit for state 14; the rest go back to
                        // aiming.
                        switch (GameState.groups[activeIndex].cellCursor) {
                            case 2:
                            case 9:
                            case 28:
                                state = 14;
                                selectedSprite = new Actor(
                                    midlet, gameCanvas, 10,
                                    FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                                    FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y), 0, (byte) 0);
                                break;
                            case 43:
                            case 45:
                                state = 14;
                                selectedSprite = new Actor(
                                    midlet, gameCanvas, 5,
                                    FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                                    FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y), 0, (byte) 0);
                                break;
                            default:
                                state = 2;
                                break;
                        }
                    }
                    break;
                case 4:
                    // Leaving the free camera returns to second-shot aiming, state 9, if a shot
                    // was already fired this turn.
                    if (key == 49) {
                        if (shotCount > 0) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                        cameraFollow = false;
                    }
                    break;
                case 5:
                case 6:
                    break;
                case 7:
                    // Once damage is pending or the round is decided, keys are ignored until the
                    // flash passes.
                    if (hasPendingDamage() || allSpritesDone()) {
                        break;
                    }
                    // During the flight of these items the firer may still jump, under the same
                    // rules as in state 2.
                    switch (GameState.groups[activeIndex].cellCursor) {
                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 39:
                        case 40:
                            if (key == 35 && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                if (aimLocked) {
                                    aimLocked = false;
                                    GameState.groups[activeIndex].current.flags &= -3;
                                    GameState.groups[activeIndex].current.setState(2);
                                    if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                    } else {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                    }
                                } else {
                                    aimLocked = true;
                                    lockCounter = 0;
                                }
                            }
                            if (key == 42) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags &= -3;
                                    GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));
                                    GameState.groups[activeIndex].current.setState(2);
                                    charging = true;
                                    fireCounter = 0;
                                } else if (charging) {
                                    charging = false;
                                    if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                    } else {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                    }
                                    GameState.groups[activeIndex].current.setState(14);
                                }
                            }
                            break;
                    }
                    break;
                case 8:
                    if (hasPendingDamage() || allSpritesDone()) {
                        break;
                    }
                    switch (GameState.groups[activeIndex].cellCursor) {
                        case 0:
                            // Item 0 ends on fire, when count drops below 0, or with fewer than 2
                            // turn seconds left, putting the unit in unit state 6 and returning to
                            // aiming.
                            if (key == -5 || key == 53 || selectedSprite.count < 0 || power < 2) {
                                selectedSprite.setState(6);
                                state = 2;
                            }
                            break;
                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 26:
                        case 39:
                        case 40:
                        case 43:
                        case 45:
                            if (key == 35 && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                if (aimLocked) {
                                    aimLocked = false;
                                    GameState.groups[activeIndex].current.flags &= -3;
                                    GameState.groups[activeIndex].current.setState(2);
                                    if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                    } else {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                    }
                                } else {
                                    aimLocked = true;
                                    lockCounter = 0;
                                }
                            }
                            if (key == 42) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags &= -3;
                                    GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));
                                    GameState.groups[activeIndex].current.setState(2);
                                    charging = true;
                                    fireCounter = 0;
                                } else if (charging) {
                                    charging = false;
                                    if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                    } else {
                                        GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                    }
                                    GameState.groups[activeIndex].current.setState(14);
                                }
                            }
                            break;
                    }
                    break;
                case 9:
                    // Second-shot aiming: key 1 opens the free camera, fire launches, and pound
                    // and star jump as in state 2, each gated by flag bit 2.
                    if (key == 49 && (GameState.groups[activeIndex].current.flags & 2) == 2) {
                        state = 4;
                        cameraFollow = true;
                    }
                    if (key == -5 || key == 53) {
                        selectedSprite = GameState.groups[activeIndex].current;
                        if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                            state = 5;
                            cameraFollow = false;
                        }
                    }
                    if (key == 35) {
                        selectedSprite = GameState.groups[activeIndex].current;
                        if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                            if (aimLocked) {
                                aimLocked = false;
                                GameState.groups[activeIndex].current.flags &= -3;
                                GameState.groups[activeIndex].current.setState(2);
                                if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                    GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                } else {
                                    GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                }
                            } else {
                                aimLocked = true;
                                lockCounter = 0;
                            }
                        }
                    }
                    if (key == 42) {
                        selectedSprite = GameState.groups[activeIndex].current;
                        if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                            GameState.groups[activeIndex].current.flags &= -3;
                            GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(120), FixedMath.fromInt(90));
                            GameState.groups[activeIndex].current.setState(2);
                            charging = true;
                            fireCounter = 0;
                        } else if (charging) {
                            charging = false;
                            if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(70));
                            } else {
                                GameState.groups[activeIndex].current.setVelocity(FixedMath.fromInt(100), FixedMath.fromInt(110));
                            }
                            GameState.groups[activeIndex].current.setState(14);
                        }
                    }
                    break;
                case 10:
                    break;
                case 11:
                    // newGame results only offer -7, which sets outer state 15. Otherwise -6 sets
                    // outer state 14, and -7 sets buildStep 0 so the next startRound rebuilds,
                    // then outer state 11. Each stops the timer.
                    if (gameCanvas.newGame) {
                        if (key == -7) {
                            midlet.state = 15;
                            stopTimer();
                        }
                    } else {
                        if (key == -6) {
                            midlet.state = 14;
                            stopTimer();
                        }
                        if (key == -7) {
                            Terrain.buildStep = 0;
                            midlet.state = 11;
                            stopTimer();
                        }
                    }
                    break;
                case 12:
                case 13:
                    break;
                case 14:
                    switch (GameState.groups[activeIndex].cellCursor) {
                        // Item 2 is confirmed only on solid terrain at the cursor: it adds a
                        // type-9 actor at the unit, puts the unit in unit state 11 with the cursor
                        // position in savedX/savedY, and launches through state 5.
                        case 2:
                            if (key == -5 || key == 53) {
                                if (Terrain.isSolid((short) FixedMath.toInt(selectedSprite.mover.position.x),
                                    (short) FixedMath.toInt(selectedSprite.mover.position.y))) {
                                    Actor extra = new Actor(
                                        midlet, gameCanvas, 9,
                                        FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                                        FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y), 0, (byte) 0);
                                    spriteWorld.addUnit(extra);
                                    GameState.groups[activeIndex].current.setState(11);
                                    GameState.groups[activeIndex].current.savedX = selectedSprite.mover.position.x;
                                    GameState.groups[activeIndex].current.savedY = selectedSprite.mover.position.y;
                                    state = 5;
                                }
                            }
                            break;
                        // Item 9 sets the target marker at the cursor and returns to aiming with
                        // the marker kept.
                        case 9:
                            if (key == -5 || key == 53) {
                                targetX = FixedMath.toInt(selectedSprite.mover.position.x);
                                targetY = FixedMath.toInt(selectedSprite.mover.position.y);
                                targetActive = true;
                                selectedSprite = GameState.groups[activeIndex].current;
                                state = 2;
                            }
                            break;
                        // Item 28: star and pound pick the direction and cursor frame; confirming
                        // sets the target, with y raised to at least 40, and goes straight to
                        // state 6.
                        case 28:
                            if (key == 42) {
                                selectedSprite.frame = 0;
                                facingRight = false;
                            }
                            if (key == 35) {
                                selectedSprite.frame = 1;
                                facingRight = true;
                            }
                            if (key == -5 || key == 53) {
                                targetX = FixedMath.toInt(selectedSprite.mover.position.x);
                                targetY = FixedMath.toInt(selectedSprite.mover.position.y);
                                if (targetY < 40) {
                                    targetY = 40;
                                }
                                targetActive = true;
                                selectedSprite = GameState.groups[activeIndex].current;
                                state = 6;
                            }
                            break;
                        // Items 43 and 45 rotate through frames 0..3 and place terrain piece frame
                        // + 8, only within 100 pixels of the unit and where isClearFor allows.
                        case 43:
                        case 45:
                            if (key == 42) {
                                selectedSprite.frame--;
                                if (selectedSprite.frame < 0) {
                                    selectedSprite.frame = 3;
                                }
                            }
                            if (key == 35) {
                                selectedSprite.frame++;
                                if (selectedSprite.frame > 3) {
                                    selectedSprite.frame = 0;
                                }
                            }
                            if (key == -5 || key == 53) {
                                boolean ok = true;
                                if (FixedMath.toInt(Vector2.delta(
                                    GameState.groups[activeIndex].current.mover.position, selectedSprite.mover.position)) > 100) {
                                    ok = false;
                                }
                                if (ok && !gameCanvas.terrain.isClearFor(
                                    (short) FixedMath.toInt(selectedSprite.mover.position.x),
                                    (short) FixedMath.toInt(selectedSprite.mover.position.y),
                                    (byte) (selectedSprite.frame + 8))) {
                                    ok = false;
                                }
                                if (ok) {
                                    gameCanvas.terrain.tryPlacePiece(
                                        (short) FixedMath.toInt(selectedSprite.mover.position.x),
                                        (short) FixedMath.toInt(selectedSprite.mover.position.y),
                                        (byte) (selectedSprite.frame + 8), true);
                                    Actor effect = new Actor(
                                        midlet, gameCanvas, 9,
                                        FixedMath.toInt(selectedSprite.mover.position.x),
                                        FixedMath.toInt(selectedSprite.mover.position.y), 0, (byte) 0);
                                    spriteWorld.addUnit(effect);
                                    state = 5;
                                }
                            }
                            break;
                    }
                    // -6 returns to the inventory unless a placement has just succeeded.
                    if (key == -6 && state != 5) {
                        state = 3;
                    }
                    break;
            }
        }
        // tick reads lastKey, so a press keeps acting on every tick until cancelAim sets it back
        // to -99.
        lastKey = key;
    }

    /**
     * Starts a screen shake lasting ms milliseconds from now; a new call restarts it.
     */
    public static void setShake(int ms) {
        shakeTime = ms;
        pulseStart = System.currentTimeMillis();
    }

    /**
     * Stops key repetition by setting lastKey to -99, and halts a walking unit (unit state 1) by
     * setting unit state 0 and horizontal speed 0. The key argument is not read.
     */
    public final void cancelAim(int key) {
        lastKey = -99;
        switch (GameState.groups[activeIndex].current.state) {
            case 1:
                GameState.groups[activeIndex].current.setState(0);
                GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
                break;
        }
    }

    // Handles held keys for the current state.
    public final void tick() {
        // A human group's turn in state 16 begins on any recorded key, that is, any lastKey other
        // than -99.
        if (waitingForTurn && state == 16 && lastKey != -99) {
            waitingForTurn = false;
            state = 2;
            return;
        }
        switch (state) {
            case 0:
            case 1:
                break;
            case 2:
                // Up and down change aimAngle by 6 degrees per call within -90..90; left and right
                // set or clear flag bit 1, which getAimAngle reads as facing, and start the walk,
                // unit state 1.
                if (lastKey == 50 || lastKey == -1) {
                    aimAngle += 6;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKey == 56 || lastKey == -2) {
                    aimAngle -= 6;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                if (lastKey == 52 || lastKey == -3) {
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags |= 1;
                        GameState.groups[activeIndex].current.setState(1);
                        selectedSprite = GameState.groups[activeIndex].current;
                    }
                }
                if (lastKey == 54 || lastKey == -4) {
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags &= -2;
                        GameState.groups[activeIndex].current.setState(1);
                        selectedSprite = GameState.groups[activeIndex].current;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                scrollWithKeys();
                break;
            // Launch: every listed item goes to charge and fire in state 6, item 40 calling
            // advanceCell on the way; items 43 and 45 finish at once in state 8 with a flash.
            // stateTimer starts again for the waits that follow.
            case 5:
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 0:
                        state = 6;
                        break;
                    case 2:
                        state = 6;
                        break;
                    case 7:
                    case 9:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                        state = 6;
                        break;
                    case 21:
                        state = 6;
                        break;
                    case 26:
                        state = 6;
                        break;
                    case 39:
                        state = 6;
                        break;
                    case 40:
                        state = 6;
                        GameState.groups[activeIndex].advanceCell();
                        break;
                    case 43:
                    case 45:
                        state = 8;
                        blinkTimer = 0;
                        flashing = true;
                        shotCount++;
                        break;
                }
                stateTimer = 0;
                break;
            case 6:
                // Each item fires in its own way; cases that return stay in state 6 and try again
                // on the next call, and cases that break count a shot below.
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 0:
                        // Item 0 puts the unit in unit state 16 with count 200, picks frame 45 or
                        // 22 from counter, takes one stock when stock is above 0, and moves to
                        // state 8, where tick applies thrust.
                        GameState.groups[activeIndex].current.setState(16);
                        GameState.groups[activeIndex].current.count = 200;
                        GameState.groups[activeIndex].current.frame = (byte) (
                            GameState.groups[activeIndex].current.counter == 1 ? 45 : 22);
                        if (GameState.groups[activeIndex].cellFlags[GameState.groups[activeIndex].cellCursor] > 0) {
                            GameState.groups[activeIndex].cellFlags[GameState.groups[activeIndex].cellCursor]--;
                        }
                        state = 8;
                        return;
                    case 2:
                        // Item 2 waits until the unit reaches unit state 13, then ends the shot
                        // with a flash.
                        if (GameState.groups[activeIndex].current.state == 13) {
                            state = 8;
                            blinkTimer = 0;
                            flashing = true;
                            break;
                        }
                        return;
                    // Thrown items go through spawnSprite, which charges while fire is held. Items
                    // 14, 15 and 17 then take their fuse from countdown; the type check matters
                    // because spawnSprite may return without firing, leaving an older
                    // selectedSprite in place.
                    case 7:
                        spawnSprite(13);
                        return;
                    case 9:
                        spawnSprite(20);
                        return;
                    case 14:
                        spawnSprite(14);
                        if (selectedSprite.type == 14) {
                            selectedSprite.duration = countdown;
                        }
                        return;
                    case 15:
                        spawnSprite(16);
                        if (selectedSprite.type == 16) {
                            selectedSprite.duration = countdown;
                        }
                        return;
                    case 17:
                        spawnSprite(18);
                        if (selectedSprite.type == 18) {
                            selectedSprite.duration = countdown;
                        }
                        return;
                    case 18:
                        spawnSprite(15);
                        return;
                    case 21:
                        GameState.groups[activeIndex].current.setState(15);
                        state = 8;
                        return;
                    // Item 26 fires one type-1 bullet per second at speed 200, from 12 pixels
                    // above the unit, moved 10 pixels along the aim.
                    case 26:
                        spawnTimer += midlet.frameTime;
                        if (spawnTimer > 1000) {
                            spawnTimer = 0;
                            Actor bullet = new Actor(
                                midlet, gameCanvas, 1,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
                                0, (byte) 0);
                            offsetByAngle(bullet, 10);
                            bullet.setVelocity(FixedMath.fromInt(200), FixedMath.fromInt(getAimAngle()));
                            spriteWorld.addUnit(bullet);
                            selectedSprite = activeSprite = spriteWorld.lastUnit();
                            state = 7;
                        } else {
                            return;
                        }
                        break;
                    case 28:
                        // Item 28 sends a type-22 actor across at speed 300 and height 30, from x
                        // -200 or from x 968 as chosen by facingRight.
                        Actor special;
                        if (!facingRight) {
                            special = new Actor(midlet, gameCanvas, 22, -200, 30, 0, (byte) 0);
                            special.mover.velocity.x = FixedMath.fromInt(300);
                        } else {
                            special = new Actor(midlet, gameCanvas, 22, 968, 30, 0, (byte) 0);
                            special.mover.velocity.x = FixedMath.fromInt(-300);
                        }
                        facingRight = false;
                        spriteWorld.addUnit(special);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 7;
                        break;
                    // Items 39 and 40 place their actor 10 pixels along the aim from the unit;
                    // item 40 skips the flight state and goes to state 8.
                    case 39:
                        Actor bomb = new Actor(
                            midlet, gameCanvas, 19,
                            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
                            0, (byte) 0);
                        offsetByAngle(bomb, 10);
                        spriteWorld.addUnit(bomb);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 7;
                        break;
                    case 40:
                        Actor rocket = new Actor(
                            midlet, gameCanvas, 12,
                            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
                            0, (byte) 0);
                        offsetByAngle(rocket, 10);
                        spriteWorld.addUnit(rocket);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 8;
                        break;
                    default:
                        return;
                }
                // Only cases that break reach this count; spawnSprite counts its own shots.
                shotCount++;
                break;
            case 7:
                // While the shot flies and nothing is decided, the firer may still walk left or
                // right.
                if (hasPendingDamage() || allSpritesDone()) {
                    break;
                }
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 7:
                    case 9:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 26:
                    case 39:
                        if (lastKey == 52 || lastKey == -3) {
                            if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                GameState.groups[activeIndex].current.flags |= 1;
                                GameState.groups[activeIndex].current.setState(1);
                            }
                        }
                        if (lastKey == 54 || lastKey == -4) {
                            if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                GameState.groups[activeIndex].current.flags &= -2;
                                GameState.groups[activeIndex].current.setState(1);
                            }
                        }
                        break;
                }
                break;
            case 8:
                if (hasPendingDamage() || allSpritesDone()) {
                    break;
                }
                // Item 0 thrust: cleared on each call, then the up, left or right key sets
                // BattleField.thrust, uses one count and calls shoot(1), with left and right also
                // choosing frames 45 and 22. When count falls below 0 or fewer than 2 turn seconds
                // remain, the unit goes to unit state 6 and aiming resumes.
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 0:
                        BattleField.thrust.x = 0;
                        BattleField.thrust.y = 0;
                        selectedSprite = GameState.groups[activeIndex].current;
                        selectedSprite.setState(16);
                        if (lastKey == 50 || lastKey == -1) {
                            BattleField.thrust.y = -FixedMath.fromInt(350);
                            selectedSprite.count--;
                            selectedSprite.shoot((byte) 1);
                        }
                        if (lastKey == 52 || lastKey == -3) {
                            BattleField.thrust.x = -FixedMath.fromInt(300);
                            selectedSprite.frame = 45;
                            selectedSprite.count--;
                            selectedSprite.shoot((byte) 1);
                        }
                        if (lastKey == 54 || lastKey == -4) {
                            BattleField.thrust.x = FixedMath.fromInt(300);
                            selectedSprite.frame = 22;
                            selectedSprite.count--;
                            selectedSprite.shoot((byte) 1);
                        }
                        if (selectedSprite.count < 0 || power < 2) {
                            selectedSprite.setState(6);
                            state = 2;
                        }
                        break;
                    case 7:
                    case 9:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 26:
                    case 39:
                    case 40:
                    case 43:
                    case 45:
                        if (lastKey == 52 || lastKey == -3) {
                            if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                GameState.groups[activeIndex].current.flags |= 1;
                                GameState.groups[activeIndex].current.setState(1);
                            }
                        }
                        if (lastKey == 54 || lastKey == -4) {
                            if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                selectedSprite = GameState.groups[activeIndex].current;
                                GameState.groups[activeIndex].current.flags &= -2;
                                GameState.groups[activeIndex].current.setState(1);
                            }
                        }
                        break;
                }
                break;
            // Second-shot aiming: like state 2, but each key also points the camera back at the
            // active unit.
            case 9:
                if (lastKey == 50 || lastKey == -1) {
                    selectedSprite = GameState.groups[activeIndex].current;
                    aimAngle += 6;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKey == 56 || lastKey == -2) {
                    selectedSprite = GameState.groups[activeIndex].current;
                    aimAngle -= 6;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                if (lastKey == 52 || lastKey == -3) {
                    selectedSprite = GameState.groups[activeIndex].current;
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags |= 1;
                        GameState.groups[activeIndex].current.setState(1);
                    }
                }
                if (lastKey == 54 || lastKey == -4) {
                    selectedSprite = GameState.groups[activeIndex].current;
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags &= -2;
                        GameState.groups[activeIndex].current.setState(1);
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                break;
            case 14:
                // The cursor moves 4 pixels per call, or 2 for items 43 and 45, clamped to the
                // 0..768 by 0..512 world.
                int step = 4;
                if (GameState.groups[activeIndex].cellCursor == 43 || GameState.groups[activeIndex].cellCursor == 45) {
                    step = 2;
                }
                if (lastKey == 50 || lastKey == -1) {
                    selectedSprite.mover.position.y = FixedMath.sub(selectedSprite.mover.position.y, FixedMath.fromInt(step));
                    if (FixedMath.toInt(selectedSprite.mover.position.y) < 0) {
                        selectedSprite.mover.position.y = FixedMath.fromInt(0);
                    }
                }
                if (lastKey == 56 || lastKey == -2) {
                    selectedSprite.mover.position.y = FixedMath.add(selectedSprite.mover.position.y, FixedMath.fromInt(step));
                    if (FixedMath.toInt(selectedSprite.mover.position.y) > 512) {
                        selectedSprite.mover.position.y = FixedMath.fromInt(512);
                    }
                }
                if (lastKey == 52 || lastKey == -3) {
                    selectedSprite.mover.position.x = FixedMath.sub(selectedSprite.mover.position.x, FixedMath.fromInt(step));
                    if (FixedMath.toInt(selectedSprite.mover.position.x) < 0) {
                        selectedSprite.mover.position.x = FixedMath.fromInt(0);
                    }
                }
                if (lastKey == 54 || lastKey == -4) {
                    selectedSprite.mover.position.x = FixedMath.add(selectedSprite.mover.position.x, FixedMath.fromInt(step));
                    if (FixedMath.toInt(selectedSprite.mover.position.x) > 768) {
                        selectedSprite.mover.position.x = FixedMath.fromInt(768);
                    }
                }
                break;
        }
        return;
    }

    // Free camera scrolling with the arrow keys.
    private void scrollWithKeys() {
        // Each repeated direction moves the camera 8 pixels within 0..768 by 0..512 and turns on
        // the free camera, so updateCamera stops following selectedSprite.
        if (lastKey == 50 || lastKey == -1) {
            scrollY -= 8;
            if (scrollY < 0) {
                scrollY = 0;
            }
            cameraFollow = true;
        }
        if (lastKey == 56 || lastKey == -2) {
            scrollY += 8;
            if (scrollY > 512) {
                scrollY = 512;
            }
            cameraFollow = true;
        }
        if (lastKey == 52 || lastKey == -3) {
            scrollX -= 8;
            if (scrollX < 0) {
                scrollX = 0;
            }
            cameraFollow = true;
        }
        if (lastKey == 54 || lastKey == -4) {
            scrollX += 8;
            if (scrollX > 768) {
                scrollX = 768;
            }
            cameraFollow = true;
        }
    }

    // Sometimes drops a random crate at a free spot.
    private void spawnObstacle() {
        // Never in newGame mode, and only when randomInt(0, 1) gives 0.
        if (gameCanvas.newGame) {
            return;
        }
        if (gameCanvas.randomInt(0, 1) != 0) {
            return;
        }
        // Pools for pickWeighted; each item's weight comes from GameState.itemWeights.
        byte[] obstacles1 = {14, 7, 9, 26, 15, 17, 18, 28, 39, 40, 21};
        byte[] obstacles2 = {43, 2, 0};
        Actor crate = null;
        Actor deco = null;
        int x = 0;
        int y = 0;
        boolean found = false;
        int attempts = 0;
        // Up to 100 tries for a spot. Coordinates are made even because the occupancy bitmap is at
        // half resolution: row y >> 1, word (x >> 1) / 32, bit (x >> 1) % 32. Example: x 200 and y
        // 101, raised to 102, give row 51, word 3, bit 4.
        do {
            if (found || attempts >= 100) break;
            attempts++;
            x = gameCanvas.randomInt(80, 688);
            y = gameCanvas.randomInt(20, 364);
            boolean odd = x % 2 == 1;
            if (odd) { x++; }
            odd = y % 2 == 1;
            if (odd) { y++; }
            int rawY = y >> 1;
            int rawYPrev = (y - 20) >> 1;
            int col = (x >> 1) / 32;
            int bit = (x >> 1) - col * 32;
            // The spot and the point 20 pixels above it must be in bounds and empty, and the spot
            // must be more than 4 pixels above Terrain.groundY.
            boolean empty = Terrain.inBounds(col, rawY, bit)
                && (Terrain.occupancy[rawY][col] & (1 << bit)) != (1 << bit)
                && Terrain.inBounds(col, rawYPrev, bit)
                && (Terrain.occupancy[rawYPrev][col] & (1 << bit)) != (1 << bit)
                && y < Terrain.groundY - 4;
            if (empty) {
                found = true;
            }
        } while (true);

        // randomInt(0, 9) picks the kind: 0 or 1 gives a type-7 actor from obstacles2, 2 to 8 a
        // type-6 actor from obstacles1 (item 28 only in hard mode), anything else a type-8 actor.
        // Each comes with a type-9 actor at the same spot, and the new one becomes selectedSprite.
        if (found) {
            byte r = (byte) gameCanvas.randomInt(0, 9);
            if (r < 2) {
                byte crateType = pickWeighted(obstacles2);
                // pickWeighted gives -1 when the pool weighs nothing or the roll matches no range,
                // and then nothing spawns.
                if (crateType < 0) {
                    return;
                }
                crate = new Actor(midlet, gameCanvas, 7, x, y, 0, crateType);
                deco = new Actor(midlet, gameCanvas, 9, x, y, 0, (byte) 0);
            } else if (r < 9) {
                byte crateType = pickWeighted(obstacles1);
                if (crateType < 0) {
                    return;
                }
                if (!GameState.hardMode && crateType == 28) {
                    return;
                }
                crate = new Actor(midlet, gameCanvas, 6, x, y, 0, crateType);
                deco = new Actor(midlet, gameCanvas, 9, x, y, 0, (byte) 0);
            } else {
                crate = new Actor(midlet, gameCanvas, 8, x, y, 0, (byte) 0);
                deco = new Actor(midlet, gameCanvas, 9, x, y, 0, (byte) 0);
            }
            spriteWorld.addUnit(crate);
            spriteWorld.addUnit(deco);
            selectedSprite = crate;
        }
    }

    // Picks an item from the pool by its weight.
    private byte pickWeighted(byte[] pool) {
        // Each item gets a share of 1000 in proportion to its weight. Example: weights 2, 3 and 5
        // sum to 10, so pct is 100 and the open ranges are 0..200, 200..500 and 500..1000; roll
        // 350 picks the second. A roll on an edge such as 0 or 200, or in any share lost to
        // integer division, matches nothing and returns -1.
        int weightSum = 0;
        for (int i = 0; i < pool.length; i++) {
            int weight = GameState.itemWeights[GameState.itemIndex(pool[i])][2];
            weightSum += weight;
        }
        if (weightSum == 0) {
            return -1;
        }
        int pct = 1000 / weightSum;
        int cursor = 0;
        byte chosen = -1;
        int roll = gameCanvas.randomInt(0, 1000);
        for (int i = 0; i < pool.length; i++) {
            int weight = GameState.itemWeights[GameState.itemIndex(pool[i])][2];
            if (roll > cursor && roll < cursor + weight * pct) {
                chosen = pool[i];
                break;
            }
            cursor += weight * pct;
        }
        return chosen;
    }

    // Ends the current turn and hands over to the next group of another team.
    private void jumpTurn() {
        int aliveTeams = 0;
        boolean switched = false;
        int next = activeIndex;
        boolean wrapped = false;
        // Per-turn values are cleared for whoever moves next: the walk marker, item 0's use and
        // the selection; roundsPlayed, which unlocks items, rises by one.
        GameState.groups[activeIndex].spawned = false;
        GameState.firstUsed = false;
        GameState.roundsPlayed++;
        GameState.groups[activeIndex].cellCursor = GameState.defaultItem;
        // Wind for the next turn: newGame level 6 is fixed at 300 and level 5 has none, while
        // other cases take randomInt(0, 300) with a random sign.
        if (gameCanvas.newGame) {
            if (gameCanvas.levelNumber == 6) {
                BattleField.wind.x = FixedMath.fromInt(300);
            } else if (gameCanvas.levelNumber == 5) {
                BattleField.wind.x = 0;
            } else {
                BattleField.wind.x = FixedMath.fromInt(gameCanvas.randomInt(0, 300));
                if (gameCanvas.randomInt(0, 1) == 0) {
                    BattleField.wind.x = -BattleField.wind.x;
                }
            }
        } else {
            BattleField.wind.x = FixedMath.fromInt(gameCanvas.randomInt(0, 300));
            if (gameCanvas.randomInt(0, 1) == 0) {
                BattleField.wind.x = -BattleField.wind.x;
            }
        }

        // New turn seconds from GameState.randomItem; clearing powerDepleted stops drawHud forcing
        // state 15.
        shotCount = 0;
        power = GameState.randomItem();
        powerDepleted = false;

        // A unit still walking is stopped, as cancelAim does.
        if (GameState.groups[activeIndex].current.state == 1) {
            GameState.groups[activeIndex].current.setState(0);
            GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
        }
        cameraFollow = false;

        // The same dead-unit sweep as allSpritesDone, but over every group without stopping early.
        for (int i = 0; i < GameState.groupCount; i++) {
            int deadCount = 0;
            for (int idx = 0; idx < GameState.groups[i].sprites.size(); idx++) {
                Actor spr = (Actor) GameState.groups[i].sprites.elementAt(idx);
                if (((spr.flags & 2048) == 2048 || (spr.flags & 8) == 8 || spr.value <= 0) && (spr.flags & 4096) != 4096) {
                    spr.flags |= 4096;
                    GameState.groups[i].deactivate(idx);
                    deadCount++;
                }
            }
            GameState.groups[i].slotCount -= deadCount;
        }

        for (int i = 0; i < GameState.groupCount; i++) {
            GameState.groups[i].ready = GameState.groups[i].isLaneFree();
        }

        // Counts groups with an active unit: one left wins with turnResult 2, and none ends with
        // turnResult 1.
        for (int i = 0; i < GameState.groupCount; i++) {
            for (int idx = 0; idx < GameState.groups[i].sprites.size(); idx++) {
                if ((GameState.groups[i].activeMask & (1 << idx)) == (1 << idx)) {
                    aliveTeams++;
                    break;
                }
            }
        }
        if (aliveTeams == 1) {
            state = 10;
            turnResult = 2;
            return;
        }
        if (aliveTeams == 0) {
            state = 10;
            turnResult = 1;
            return;
        }

        // Searches forward from activeIndex for the next group. When every group is selectable,
        // all are cleared so a new cycle begins; coming back to activeIndex once clears them too,
        // and a second time ends the round. A group is skipped if it is selectable but not ready,
        // has no slots, or has the same owner as the group that just played.
        while (!switched) {
            next++;
            if (next == GameState.groupCount) {
                next = 0;
            }
            int readyCount = 0;
            for (int i = 0; i < GameState.groupCount; i++) {
                if (GameState.groups[i].selectable) {
                    readyCount++;
                }
            }
            if (readyCount == GameState.groupCount) {
                for (int i = 0; i < GameState.groupCount; i++) {
                    GameState.groups[i].selectable = false;
                }
            }
            if (next == activeIndex) {
                if (wrapped) {
                    state = 10;
                    turnResult = 2;
                    return;
                }
                wrapped = true;
                for (int i = 0; i < GameState.groupCount; i++) {
                    GameState.groups[i].selectable = false;
                }
            }
            if (GameState.groups[next].selectable && !GameState.groups[next].ready
                || GameState.groups[next].slotCount <= 0
                || GameState.groups[next].owner == GameState.groups[activeIndex].owner) {
                continue;
            }
            activeIndex = next;
            GameState.groups[activeIndex].selectable = true;
            GameState.groups[activeIndex].selectNext();
            // Computer groups start at state 17; human groups wait in state 16 for a key.
            if (GameState.groups[activeIndex].large) {
                startTurnAnim();
            } else {
                waitingForTurn = true;
                state = 16;
            }
            switched = true;
        }

        // Reached only when a next group was found; the round-ending returns above skip
        // sumWeights.
        for (int i = 0; i < GameState.groupCount; i++) {
            GameState.groups[i].sumWeights();
        }
    }

    // Aim marker drawn in front of the active unit for aimed weapons.
    private void drawAimIndicator(Graphics g) {
        // The listed items have no aim marker; every other item draws bannerImage 40 pixels from
        // the unit in the aim direction, with the sine negated because screen y grows downward.
        switch (GameState.groups[activeIndex].cellCursor) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 47:
                break;
            default: {
                int a = FixedMath.fromInt(getAimAngle());
                int radians = FixedMath.mul((a / 360) * 2, GameState.angleTable);
                int dist = FixedMath.fromInt(40);
                int dx = FixedMath.mul(dist, FixedMath.cos(radians));
                int dy = FixedMath.mul(dist, -FixedMath.sin(radians));
                g.drawImage(gameCanvas.bannerImage,
                    GameState.groups[activeIndex].current.posX + 4 + FixedMath.toInt(dx),
                    GameState.groups[activeIndex].current.posY + 4 + FixedMath.toInt(dy),
                    20);
                break;
            }
        }
    }

    // Moves a spawned actor along the aim direction.
    private void offsetByAngle(Actor sprite, int radius) {
        // Uses the same angle conversion as drawDetail and moves the actor radius pixels along the
        // aim, with the y part negated because screen y grows downward.
        int a = FixedMath.fromInt(getAimAngle());
        int radians = FixedMath.mul((a / 360) * 2, GameState.angleTable);
        int dist = FixedMath.fromInt(radius);
        int dx = FixedMath.mul(dist, FixedMath.cos(radians));
        int dy = FixedMath.mul(dist, -FixedMath.sin(radians));
        sprite.mover.position.x = FixedMath.add(sprite.mover.position.x, dx);
        sprite.mover.position.y = FixedMath.add(sprite.mover.position.y, dy);
    }

    // Aim angle in degrees, mirrored when the active unit faces left.
    private int getAimAngle() {
        // Negative aim is wrapped into 270..359, and flag bit 1 mirrors the direction about the
        // vertical. Examples: aimAngle 30 gives 30, or 150 mirrored; aimAngle -30 gives 330, or
        // 210 mirrored.
        int angle = aimAngle < 0 ? 360 + aimAngle : aimAngle;
        if ((GameState.groups[activeIndex].current.flags & 1) == 1) {
            angle = angle < 180 ? 180 - angle : 180 + (360 - angle);
        }
        return angle;
    }

    // Maps a 0..359 angle to an aim angle in -90..90.
    private static int normalizeAngle(int a) {
        // Undoes getAimAngle's mirroring: 150 gives 30, 210 and 330 give -30, and 30 stays 30.
        // Values of 360 or more count as 0, and negative values give 0.
        int m = 0;
        if (a >= 360) {
            a = 0;
        }
        if (a >= 0 && a <= 90) {
            m = a;
        }
        if (a > 90 && a <= 180) {
            m = Math.abs(a - 180);
        }
        if (a > 180 && a <= 270) {
            m = -(a - 180);
        }
        if (a > 270 && a <= 359) {
            m = a - 360;
        }
        return m;
    }

    // Fires a projectile; holding fire charges the launch speed.
    private void spawnSprite(int type) {
        Actor sprite;
        // While fire is still the last key, each call adds 10 to offsetX and returns; the shot
        // leaves when the charge reaches 400 or when lastKey changes. Example: 25 held calls and
        // then a change fire at speed 250.
        if (lastKey == -5 || lastKey == 53) {
            offsetX += 10;
            if (offsetX < 400) {
                return;
            }
            offsetX = 400;
            sprite = new Actor(
                midlet, gameCanvas, type,
                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
                0, (byte) 0);
            selectedSprite = activeSprite = sprite;
            // A fully charged shot records its firer in partner and starts 40 pixels out along the
            // aim for types 13 and 20; a shorter one starts 15 pixels out and gets no partner.
            sprite.partner = GameState.groups[activeIndex].current;
            if (type == 13 || type == 20) {
                offsetByAngle(sprite, 40);
            }
        } else {
            sprite = new Actor(
                midlet, gameCanvas, type,
                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
                0, (byte) 0);
            selectedSprite = activeSprite = sprite;
            if (type == 13 || type == 20) {
                offsetByAngle(sprite, 15);
            }
        }
        // Speed is the charge and direction the mirrored aim; the shot is counted and state 7
        // follows its flight.
        sprite.setVelocity(FixedMath.fromInt(offsetX), FixedMath.fromInt(getAimAngle()));
        spriteWorld.addUnit(sprite);
        state = 7;
        shotCount++;
    }

    // Applies pending damage one unit at a time with a rising number; true when none is left.
    private boolean applyDamage(Graphics g) {
        // Works on the first active unit that has a sprite and a nonzero extra, and returns false
        // so the caller keeps calling until none are left.
        for (int g_owner = 0; g_owner < GameState.groupCount; g_owner++) {
            for (int idx = 0; idx < GameState.groups[g_owner].sprites.size(); idx++) {
                if ((GameState.groups[g_owner].activeMask & (1 << idx)) != (1 << idx)) {
                    continue;
                }
                Actor spr = (Actor) GameState.groups[g_owner].sprites.elementAt(idx);
                if (spr.sprite == null) {
                    continue;
                }
                if (spr.extra == 0) {
                    continue;
                }
                selectedSprite = spr;
                cameraFollow = false;
                // First phase (lastTime 0): starts the clock, updates the team score and renders
                // the label with the new value, floored at 0, before putting value back, so only
                // the label changes yet. Example: value 50 with extra -20 labels 30; with extra
                // -70 it labels 0.
                if (lastTime == 0L) {
                    lastTime = System.currentTimeMillis();
                    updateTeamScore(spr, g_owner);
                    spr.value += spr.extra;
                    if (spr.value < 0) {
                        spr.value = 0;
                    }
                    spr.renderLabel();
                    spr.value -= spr.extra;
                } else if (System.currentTimeMillis() - lastTime <= 2000L) {
                    String popup = "" + -spr.extra;
                    int pw = GameState.metrics.width(popup);
                    int ySlide = GameState.lerp(System.currentTimeMillis(), lastTime, 2000, spr.posY - 13, spr.posY - 60);
                    gameCanvas.drawText(g, spr.posX + (spr.sprite.width >> 1) - (pw >> 1) - 4, ySlide, popup, 0xFFFFFF, false);
                } else {
                    spr.value += spr.extra;
                    if (spr.value <= 0) {
                        spr.setState(4);
                    }
                    spr.extra = 0;
                    lastTime = 0L;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a unit's pending change to its owner's row of teamScores, counting at most the value
     * the unit has left. Example: value 50 with extra -20 adds -20, but with extra -70 it takes
     * away 50, not 70. A positive extra adds to the total.
     */
    public final void updateTeamScore(Actor sprite, int groupIndex) {
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][1] == GameState.groups[groupIndex].owner) {
                if (sprite.value + sprite.extra <= 0) {
                    int[] scoreRow = teamScores[i];
                    scoreRow[0] -= sprite.value;
                } else {
                    int[] scoreRow = teamScores[i];
                    scoreRow[0] += sprite.extra;
                }
            }
        }
    }

    // Places objects of the given type on free ground.
    private void spawnObjects(int count, int type) {
        // Each object gets up to 100 random tries, and an object that finds no spot is skipped.
        // Coordinates are made even and mapped onto the half-resolution occupancy bitmap as in
        // spawnObstacle.
        for (int n = 0; n < count; n++) {
            boolean found = false;
            int attempts = 0;
            while (!found && attempts < 100) {
                attempts++;
                int x = gameCanvas.randomInt(20, 748);
                int y = gameCanvas.randomInt(20, 364);
                if (x % 2 == 1) {
                    x++;
                }
                if (y % 2 == 1) {
                    y++;
                }
                int rawY = y >> 1;
                int col = (x >> 1) / 32;
                int bit = (x >> 1) - col * 32;
                // The cell must be empty with solid ground in the row below, and the step - 1 rows
                // above must lie inside the map and be empty: 3 rows (6 pixels) normally, 31 rows
                // (62 pixels) for type 21. spriteWorld.isAreaFree has the final say.
                if (Terrain.inBounds(col, rawY, bit)
                    && (Terrain.occupancy[rawY][col] & (1 << bit)) != (1 << bit)
                    && (Terrain.occupancy[rawY + 1][col] & (1 << bit)) == (1 << bit)) {
                    int step = 4;
                    if (type == 21) {
                        step = 32;
                    }
                    boolean clear = true;
                    for (int i = 1; i < step; i++) {
                        if (rawY - i < 0 || (Terrain.occupancy[rawY - i][col] & (1 << bit)) == (1 << bit)) {
                            clear = false;
                        }
                    }
                    if (clear && spriteWorld.isAreaFree(x, y, type)) {
                        Actor obj = new Actor(midlet, gameCanvas, type, x, y, 0, (byte) 0);
                        spriteWorld.addUnit(obj);
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * Begins a computer turn: state 17 waits for the timer to raise stepCount to 3. In newGame
     * mode the group's item is first set to 47.
     */
    private void startTurnAnim() {
        if (gameCanvas.newGame) {
            GameState.groups[activeIndex].cellCursor = 47;
        }
        state = 17;
        stepCount = 0;
    }

    // Starts the computer player's turn.
    private void startFirePhase() {
        // Resets the search so that step 0 looks for a target and bestScore 0 means no plan yet;
        // startTime bounds the search to 20 s.
        subState = 0;
        bestScore = 0;
        startTime = System.currentTimeMillis();
        state = 18;
    }

    // Computer player: find a target, search for a shot, otherwise walk.
    private void updateSubState() {
        // Step 0: in newGame mode the computer turn resolves at once; otherwise a target is
        // chosen, and the turn resolves if none is found.
        if (subState == 0) {
            if (gameCanvas.newGame) {
                state = 15;
                return;
            }
            if (findNearestEnemy()) {
                subState++;
                return;
            }
            state = 15;
        }
        // Steps 1 to 5 each run one kind of shot search in searchBestShot, one per frame; a plan
        // found after 20 s skips straight to step 6.
        if (subState > 0 && subState < 6) {
            if (searchBestShot() && System.currentTimeMillis() - startTime > 20000L) {
                subState = 6;
            }
            subState++;
            return;
        }
        // Step 6 carries out a plan if one was found, through state 29 in updateState; otherwise
        // step 7 tries a walk.
        if (subState == 6) {
            if (bestScore != 0) {
                state = 29;
            }
            subState++;
            return;
        }
        // Step 7 allows at most one walk per turn, marked by spawned. prevIndex alternates between
        // 0 and 1; a walk to the left is tried first when the target is left of the unit and
        // prevIndex was not 1, or when the target is to the right and prevIndex was 0. The other
        // direction is tried if the first ends where it started; state 20 walks left and 21 right.
        if (subState == 7) {
            if (!GameState.groups[activeIndex].spawned) {
                GameState.groups[activeIndex].spawned = true;
                Actor unit = (Actor) GameState.groups[activeIndex].sprites.elementAt(GameState.groups[activeIndex].selectedIndex);
                boolean facingLeft = false;
                if (FixedMath.toInt(GameState.groups[activeIndex].lastSprite.mover.position.x) < FixedMath.toInt(unit.mover.position.x)) {
                    if (GameState.groups[activeIndex].prevIndex != 1) {
                        facingLeft = true;
                        GameState.groups[activeIndex].prevIndex = 1;
                    } else {
                        GameState.groups[activeIndex].prevIndex = 0;
                    }
                } else {
                    if (GameState.groups[activeIndex].prevIndex == 0) {
                        facingLeft = true;
                        GameState.groups[activeIndex].prevIndex = 1;
                    } else {
                        GameState.groups[activeIndex].prevIndex = 0;
                    }
                }
                if (tryTrajectory(unit, facingLeft)) {
                    state = (byte) (facingLeft ? 20 : 21);
                } else if (tryTrajectory(unit, !facingLeft)) {
                    state = (byte) (facingLeft ? 21 : 20);
                } else {
                    state = 15;
                }
            } else {
                state = 15;
            }
        }
        subState++;
        return;
    }

    // Finds the closest living unit of another team.
    private boolean findNearestEnemy() {
        // pendingCount holds the best distance so far, starting at 1000, so only units closer than
        // 1000 pixels count, and the nearest is kept in lastSprite. Groups of the same owner and
        // units flagged 4096 are skipped.
        GameState.groups[activeIndex].pendingCount = 1000;
        boolean found = false;
        Actor active = (Actor) GameState.groups[activeIndex].sprites.elementAt(GameState.groups[activeIndex].selectedIndex);
        for (int i = 0; i < GameState.groupCount; i++) {
            if (GameState.groups[i].owner == GameState.groups[activeIndex].owner) {
                continue;
            }
            for (int idx = 0; idx < GameState.groups[i].sprites.size(); idx++) {
                Actor target = (Actor) GameState.groups[i].sprites.elementAt(idx);
                if ((target.flags & 4096) == 4096) {
                    continue;
                }
                int dist = Math.abs(FixedMath.toInt(Vector2.delta(active.mover.position, target.mover.position)));
                if (dist < GameState.groups[activeIndex].pendingCount) {
                    GameState.groups[activeIndex].pendingCount = dist;
                    found = true;
                    GameState.groups[activeIndex].lastSprite = target;
                }
            }
        }
        return found;
    }

    // Simulates a walk with a probe unit; true when it ends somewhere else.
    private boolean tryTrajectory(Actor unit, boolean faceLeft) {
        // The probe is a new unit of type unitTypes[0] carrying the unit's name. The real unit's
        // facing is set along with the probe's, so a walk in updateState goes the way that was
        // tested, and simulateWalk's end x is kept in missCount as the walk's goal.
        Actor probe = new Actor(midlet, gameCanvas, gameCanvas.unitTypes[0], 0,
            FixedMath.toInt(unit.mover.position.x), FixedMath.toInt(unit.mover.position.y),
            100 + 50 * GameState.multiplier, (byte) 0);
        probe.name = unit.name;
        if (faceLeft) {
            unit.flags |= 1;
            probe.flags |= 1;
        } else {
            unit.flags &= ~1;
            probe.flags &= ~1;
        }
        probe.setState(1);
        GameState.groups[activeIndex].missCount = simulateWalk(probe, randomSeed);
        if (FixedMath.toInt(GameState.groups[activeIndex].missCount) != FixedMath.toInt(unit.mover.position.x)) {
            return true;
        }
        return false;
    }

    // Walks the unit until it stops and returns its final x position.
    private int simulateWalk(Actor unit, int stepTime) {
        // Steps the unit with gravity and a walking speed of 30 until it ends. Each time step is
        // split into sub-steps of at most 0.1: steps = stepTime / 0.1 + 1, so 0.25 gives 3
        // sub-steps of about 0.083.
        int time = stepTime;
        int lastX = unit.mover.position.x;
        int stuckCount = 0;
        while ((unit.flags & 0x800) != 0x800) {
            int k = time;
            if ((unit.flags & 1) == 1) {
                unit.mover.velocity.x = -FixedMath.fromInt(30);
            } else {
                unit.mover.velocity.x = FixedMath.fromInt(30);
            }
            if ((unit.flags & 8) == 8) {
                unit.flags |= 0x800;
                return unit.mover.position.x;
            }
            if ((unit.flags & 0x80) != 0x80) {
                int steps = FixedMath.toInt(FixedMath.div(k, FixedMath.parseFixed("0.1"))) + 1;
                if (steps != 0) {
                    k = FixedMath.div(k, FixedMath.fromInt(steps));
                }
                for (int i = 0; i < steps; i++) {
                    unit.mover.clearForce();
                    if ((unit.flags & 0x40) != 0x40) {
                        unit.mover.addForce(BattleField.gravity);
                    }
                    if (unit.mover.position.x == lastX) {
                        stuckCount++;
                    }
                    lastX = unit.mover.position.x;
                    int lastY = unit.mover.position.y;
                    unit.mover.moveWithCollision(unit, k);
                    // The walk ends, back at the previous position, when flag 0x80 is set, the
                    // fall speed passes 80, flag 0x400000 is set, or x has been unchanged on 20
                    // sub-steps in all; flag 8 then returns x on the next pass.
                    if ((unit.flags & 0x80) == 0x80) {
                        unit.mover.position.x = lastX;
                        unit.mover.position.y = lastY;
                        unit.flags |= 8;
                        break;
                    }
                    if (FixedMath.toInt(unit.mover.velocity.y) > 80) {
                        unit.mover.position.x = lastX;
                        unit.mover.position.y = lastY;
                        unit.flags |= 8;
                        break;
                    }
                    if (FixedMath.toInt(unit.mover.position.x) == FixedMath.toInt(lastX)
                        && FixedMath.toInt(unit.mover.position.y) == FixedMath.toInt(lastY)
                        && (unit.flags & 0x400000) == 0x400000) {
                        unit.mover.position.x = lastX;
                        unit.mover.position.y = lastY;
                        unit.flags |= 8;
                        break;
                    }
                    if ((unit.flags & 0x400000) == 0x400000) {
                        unit.mover.position.x = lastX;
                        unit.mover.position.y = lastY;
                        unit.flags |= 8;
                        break;
                    }
                    if (stuckCount >= 20) {
                        unit.mover.position.x = lastX;
                        unit.mover.position.y = lastY;
                        unit.flags |= 8;
                        break;
                    }
                }
            }
        }
        return 0;
    }

    // Tries one kind of shot per step and keeps the best one found.
    private boolean searchBestShot() {
        boolean found = false;
        int bestDist = 1000;
        Actor unit = (Actor) GameState.groups[activeIndex].sprites.elementAt(GameState.groups[activeIndex].selectedIndex);
        // subState picks the search. A plan is stored on the group: pendingStart is the angle,
        // cooldown the speed, hitCount the fuse in ms and cellCursor the item. Each accepted plan
        // raises bestScore, so later searches with a lower score skip themselves.
        switch (subState) {
            case 1:
                // Search 1 runs only when exactly one shot has been fired this turn: a type-1
                // probe is aimed at the point 10 pixels below the target's position at speed 200.
                // If it ends more than 40 pixels from the shooter, item 26 is planned with that
                // angle and facing; either way bestScore 10000 blocks the other searches.
                if (shotCount == 1) {
                    Actor probe = new Actor(midlet, gameCanvas, 1, FixedMath.toInt(unit.mover.position.x),
                        FixedMath.toInt(unit.mover.position.y) - 12, 0, (byte) 0);
                    Vector2 aimPoint = new Vector2(GameState.groups[activeIndex].lastSprite.mover.position.x,
                        FixedMath.add(GameState.groups[activeIndex].lastSprite.mover.position.y, FixedMath.fromInt(10)));
                    int angle = FixedMath.toInt(probe.mover.position.angleTo(aimPoint));
                    probe.setVelocity(FixedMath.fromInt(200), FixedMath.fromInt(angle));
                    simulateShot(probe, randomSeed);
                    if (Math.abs(FixedMath.toInt(Vector2.delta(probe.mover.position, unit.mover.position))) > 40) {
                        GameState.groups[activeIndex].pendingStart = angle;
                        GameState.groups[activeIndex].cooldown = 200;
                        GameState.groups[activeIndex].hitCount = 0;
                        GameState.groups[activeIndex].cellCursor = 26;
                        found = true;
                        if (angle > 90 && angle <= 270) {
                            unit.flags |= 1;
                        } else {
                            unit.flags &= ~1;
                        }
                    } else {
                        found = true;
                    }
                    bestScore = 10000;
                }
                break;
            case 2:
                // Search 2, for a target within 15 pixels: item 21, carried out by dropStrike, is
                // planned with score 100.
                if (bestScore > 100 || GameState.groups[activeIndex].pendingCount > 15) {
                    break;
                }
                if (unit.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                    unit.flags &= ~1;
                } else {
                    unit.flags |= 1;
                }
                bestScore = 100;
                GameState.groups[activeIndex].pendingStart = 0;
                GameState.groups[activeIndex].cooldown = 0;
                GameState.groups[activeIndex].hitCount = 3000;
                GameState.groups[activeIndex].cellCursor = 21;
                found = true;
                break;
            case 3: {
                int weapon;
                int score;
                // Search 3 picks its item by stock and unlock round: 17 (score 35) if it has stock
                // and is unlocked, else 18 (score 32), else 30 (score 30). It runs only for
                // targets more than 40 pixels away.
                if (GameState.groups[activeIndex].cellFlags[17] >= 0 && GameState.groups[activeIndex].cellFlags[17] <= 0
                    || GameState.roundsPlayed / GameState.groupCount < GameState.itemWeights[GameState.itemIndex(17)][1]) {
                    if (GameState.groups[activeIndex].cellFlags[18] >= 0 && GameState.groups[activeIndex].cellFlags[18] <= 0
                        || GameState.roundsPlayed / GameState.groupCount < GameState.itemWeights[GameState.itemIndex(18)][1]) {
                        weapon = 30;
                        score = 30;
                    } else {
                        weapon = 18;
                        score = 32;
                    }
                } else {
                    weapon = 17;
                    score = 35;
                }
                if (bestScore > score || GameState.groups[activeIndex].pendingCount <= 40) {
                    break;
                }
                // Angles start just past horizontal on the target's side: from -5 rising by 10 (5,
                // 15, up to 75) or from 185 falling by 10 (175 down to 105).
                int angle;
                if (unit.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                    unit.flags &= ~1;
                    angle = -5;
                } else {
                    unit.flags |= 1;
                    angle = 185;
                }
                Actor probe = new Actor(midlet, gameCanvas, 14, FixedMath.toInt(unit.mover.position.x),
                    FixedMath.toInt(unit.mover.position.y) - 12, 0, (byte) 0);
                for (int tries = 0; tries < 8; tries++) {
                    if ((unit.flags & 1) == 1) {
                        angle -= 10;
                    } else {
                        angle += 10;
                    }
                    // Each angle is tried at speeds 400 down to 50; before each flight the probe
                    // is put back at the shooter and its end flags cleared.
                    for (int speed = 400; speed > 0; speed -= 50) {
                        probe.setVelocity(FixedMath.fromInt(speed), FixedMath.fromInt(angle));
                        probe.mover.position.x = unit.mover.position.x;
                        probe.mover.position.y = unit.mover.position.y;
                        probe.flags &= ~4;
                        probe.flags &= ~8;
                        probe.flags &= ~0x80;
                        probe.flags &= ~0x800;
                        if (System.currentTimeMillis() - startTime > 20000L) {
                            subState = 6;
                            return false;
                        }
                        int fuse = simulateShot(probe, randomSeed);
                        int dist;
                        // A landing is kept when it is nearer the target than the best so far,
                        // within 100 pixels of it and more than 80 from the shooter. The fuse from
                        // simulateShot is clamped to 1000..5000 ms. A landing within 64 pixels
                        // stops both loops, since tries 16 ends the outer one.
                        if ((dist = Math.abs(FixedMath.toInt(Vector2.delta(probe.mover.position, GameState.groups[activeIndex].lastSprite.mover.position)))) < bestDist
                            && dist < 100
                            && Math.abs(FixedMath.toInt(Vector2.delta(probe.mover.position, unit.mover.position))) > 80
                            && score >= bestScore) {
                            bestScore = score;
                            bestDist = dist;
                            GameState.groups[activeIndex].pendingStart = angle;
                            GameState.groups[activeIndex].cooldown = speed;
                            GameState.groups[activeIndex].hitCount = fuse;
                            if (GameState.groups[activeIndex].hitCount <= 0) {
                                GameState.groups[activeIndex].hitCount = 1000;
                            }
                            if (GameState.groups[activeIndex].hitCount > 5000) {
                                GameState.groups[activeIndex].hitCount = 5000;
                            }
                            GameState.groups[activeIndex].cellCursor = (byte) weapon;
                            found = true;
                            if (bestDist <= 64) {
                                tries = 16;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // Search 4 plans item 7 (score 25) with a type-13 probe over 16 angles and speeds
                // 400, 300, 200 and 100, needing a landing more than 100 pixels from the shooter;
                // one within 32 pixels ends the search.
                if (bestScore > 25 || GameState.groups[activeIndex].pendingCount <= 40) {
                    break;
                }
                int angle;
                if (unit.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                    unit.flags &= ~1;
                    angle = -5;
                } else {
                    unit.flags |= 1;
                    angle = 185;
                }
                Actor probe = new Actor(midlet, gameCanvas, 13, FixedMath.toInt(unit.mover.position.x),
                    FixedMath.toInt(unit.mover.position.y) - 12, 0, (byte) 0);
                for (int tries = 0; tries < 16; tries++) {
                    if ((unit.flags & 1) == 1) {
                        angle -= 10;
                    } else {
                        angle += 10;
                    }
                    for (int speed = 400; speed > 0; speed -= 100) {
                        probe.setVelocity(FixedMath.fromInt(speed), FixedMath.fromInt(angle));
                        probe.mover.position.x = unit.mover.position.x;
                        probe.mover.position.y = unit.mover.position.y;
                        probe.flags &= ~4;
                        probe.flags &= ~8;
                        probe.flags &= ~0x80;
                        probe.flags &= ~0x800;
                        if (System.currentTimeMillis() - startTime > 20000L) {
                            subState = 6;
                            return false;
                        }
                        simulateShot(probe, randomSeed);
                        int dist;
                        if ((dist = Math.abs(FixedMath.toInt(Vector2.delta(probe.mover.position, GameState.groups[activeIndex].lastSprite.mover.position)))) < bestDist
                            && dist < 100
                            && Math.abs(FixedMath.toInt(Vector2.delta(probe.mover.position, unit.mover.position))) > 100
                            && 25 >= bestScore) {
                            bestScore = 25;
                            bestDist = dist;
                            GameState.groups[activeIndex].pendingStart = angle;
                            GameState.groups[activeIndex].cooldown = speed;
                            GameState.groups[activeIndex].hitCount = 3000;
                            GameState.groups[activeIndex].cellCursor = 7;
                            found = true;
                            if (angle > 90 && angle <= 270) {
                                unit.flags |= 1;
                            } else {
                                unit.flags &= ~1;
                            }
                            if (bestDist <= 32) {
                                tries = 32;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return found;
    }

    /**
     * Returns 0; updateState states 31 and 32 compare it with -1 and 1 to choose a walk direction.
     */
    private static int getWind() {
        return 0;
    }

    /**
     * Restarts the computer sequence at state 17 for item 26's second shot.
     */
    private void advanceState() {
        startTurnAnim();
    }

    // Carries out the computer player's chosen move and shot.
    public final void updateState() {
        switch (state) {
            case 19:
                break;
            case 20:
                // State 20 walks left toward missCount + 8, or stops early when flag 0x400000 is
                // set; the unit is then placed exactly at that x with zero speed and the turn
                // resolves.
                if ((GameState.groups[activeIndex].current.flags & 4194304) == 4194304) {
                    GameState.groups[activeIndex].current.setState(0);
                    GameState.groups[activeIndex].current.mover.position.x = FixedMath.add(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8));
                    GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
                    GameState.groups[activeIndex].current.mover.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                    return;
                }
                if (GameState.groups[activeIndex].current.mover.position.x > FixedMath.add(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8))) {
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags |= 1;
                        GameState.groups[activeIndex].current.setState(1);
                    }
                } else {
                    GameState.groups[activeIndex].current.setState(0);
                    GameState.groups[activeIndex].current.mover.position.x = FixedMath.add(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8));
                    GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
                    GameState.groups[activeIndex].current.mover.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                }
                break;
            case 21:
                // State 21 mirrors state 20, walking right toward missCount - 8.
                if ((GameState.groups[activeIndex].current.flags & 4194304) == 4194304) {
                    GameState.groups[activeIndex].current.setState(0);
                    GameState.groups[activeIndex].current.mover.position.x = FixedMath.sub(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8));
                    GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
                    GameState.groups[activeIndex].current.mover.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                    return;
                }
                if (GameState.groups[activeIndex].current.mover.position.x < FixedMath.sub(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8))) {
                    if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                        GameState.groups[activeIndex].current.flags &= -2;
                        GameState.groups[activeIndex].current.setState(1);
                    }
                } else {
                    GameState.groups[activeIndex].current.setState(0);
                    GameState.groups[activeIndex].current.mover.position.x = FixedMath.sub(GameState.groups[activeIndex].missCount, FixedMath.fromInt(8));
                    GameState.groups[activeIndex].current.mover.velocity.x = FixedMath.fromInt(0);
                    GameState.groups[activeIndex].current.mover.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                break;
            case 26:
                // States 26 and 27 move the aim 6 degrees up or down within -90..90.
                aimAngle += 6;
                if (aimAngle > 90) {
                    aimAngle = 90;
                    break;
                }
                break;
            case 27:
                aimAngle -= 6;
                if (aimAngle < -90) {
                    aimAngle = -90;
                    break;
                }
                break;
            case 28:
                break;
            case 29:
                // State 29 sets the aim from the plan's angle, turned back into -90..90 by
                // normalizeAngle, and goes on to firing (30) for the listed items; any other item
                // resolves.
                state = 15;
                if (bestScore == 0) {
                    state = 15;
                    break;
                }
                aimAngle = normalizeAngle(GameState.groups[activeIndex].pendingStart);
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 2:
                    case 7:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                        state = 30;
                        break;
                }
                stateTimer = 0;
                break;
            case 30:
                // state is set to 15 first, so an item that neither fires nor sets another state
                // resolves the turn. spawnChild and dropStrike move to 31, and item 2 goes to 32
                // only if the unit is already in unit state 13.
                state = 15;
                if (bestScore == 0) {
                    state = 15;
                    break;
                }
                Actor fired;
                switch (GameState.groups[activeIndex].cellCursor) {
                    case 2:
                        if (GameState.groups[activeIndex].current.state == 13) {
                            state = 32;
                            blinkTimer = 0;
                            flashing = true;
                            break;
                        }
                        return;
                    case 7:
                        spawnChild(13);
                        return;
                    case 14:
                        spawnChild(14);
                        return;
                    case 15:
                        spawnChild(16);
                        return;
                    case 17:
                    case 19:
                        spawnChild(18);
                        return;
                    case 18:
                        spawnChild(15);
                        return;
                    case 21:
                        dropStrike();
                        return;
                    case 26:
                        spawnChild(1);
                        return;
                    case 38:
                        // Items 38, 39 and 40 place their actor 12 pixels to the target's side of
                        // the unit and 12 pixels above it.
                        if (GameState.groups[activeIndex].current.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                            fired = new Actor(midlet, gameCanvas, 19, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) + 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        } else {
                            fired = new Actor(midlet, gameCanvas, 19, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) - 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        }
                        spriteWorld.addUnit(fired);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 31;
                        break;
                    case 39:
                        if (GameState.groups[activeIndex].current.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                            fired = new Actor(midlet, gameCanvas, 19, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) + 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        } else {
                            fired = new Actor(midlet, gameCanvas, 19, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) - 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        }
                        spriteWorld.addUnit(fired);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 31;
                        break;
                    case 40:
                        if (GameState.groups[activeIndex].current.mover.position.x <= GameState.groups[activeIndex].lastSprite.mover.position.x) {
                            fired = new Actor(midlet, gameCanvas, 12, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) + 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        } else {
                            fired = new Actor(midlet, gameCanvas, 12, FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x) - 12,
                                FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12, 0, (byte) 0);
                        }
                        spriteWorld.addUnit(fired);
                        selectedSprite = activeSprite = spriteWorld.lastUnit();
                        state = 31;
                        break;
                    default:
                        return;
                }
                shotCount++;
                break;
            case 31:
                // While nothing is decided in the computer's flight and after-shot states,
                // getWind's result chooses a walk: -1 left, 1 right.
                if (!hasPendingDamage() && !allSpritesDone()) {
                    switch (GameState.groups[activeIndex].cellCursor) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                            int wind = getWind();
                            if (wind == -1) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags |= 1;
                                    GameState.groups[activeIndex].current.setState(1);
                                }
                            }
                            if (wind == 1) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags &= -2;
                                    GameState.groups[activeIndex].current.setState(1);
                                }
                            }
                            break;
                    }
                }
                break;
            case 32:
                if (!hasPendingDamage() && !allSpritesDone()) {
                    switch (GameState.groups[activeIndex].cellCursor) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                            int wind = getWind();
                            if (wind == -1) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags |= 1;
                                    GameState.groups[activeIndex].current.setState(1);
                                }
                            }
                            if (wind == 1) {
                                if ((GameState.groups[activeIndex].current.flags & 2) == 2) {
                                    selectedSprite = GameState.groups[activeIndex].current;
                                    GameState.groups[activeIndex].current.flags &= -2;
                                    GameState.groups[activeIndex].current.setState(1);
                                }
                            }
                            break;
                    }
                }
                break;
            // State 33 starts a second computer shot for item 26.
            case 33:
                advanceState();
                break;
        }
    }

    // Simulates a projectile flight; returns an estimated fuse time in ms.
    private int simulateShot(Actor sprite, int stepTime) {
        int score = 0;
        // A missing sprite gives the default fuse of 3000 ms.
        if (sprite == null) {
            return 3000;
        }
        int p = stepTime;
        // Each pass splits the step into sub-steps of at most 0.1 and applies gravity and wind
        // unless flags 64 or 32 are set, plus, for flag 262144, a pull of four times the offset
        // toward targetX/targetY.
        while ((sprite.flags & 2048) != 2048) {
            int k = p;
            // Once landed (flag 8), the fuse is the simulated time, stepTime times the number of
            // passes, in ms; e.g. stepTime 0.05 over 40 passes gives 2000.
            if ((sprite.flags & 8) == 8) {
                sprite.flags |= 2048;
                return FixedMath.toInt(FixedMath.mul(p, FixedMath.fromInt(score))) * 1000;
            }
            if ((sprite.flags & 128) != 128) {
                int steps = FixedMath.toInt(FixedMath.div(k, FixedMath.parseFixed("0.1"))) + 1;
                if (steps != 0) {
                    k = FixedMath.div(k, FixedMath.fromInt(steps));
                }
                for (int i = 0; i < steps; i++) {
                    sprite.mover.clearForce();
                    if ((sprite.flags & 64) != 64) {
                        sprite.mover.addForce(BattleField.gravity);
                    }
                    if ((sprite.flags & 32) != 32) {
                        sprite.mover.addForce(BattleField.wind);
                    }
                    if ((sprite.flags & 262144) == 262144) {
                        Vector2 delta = new Vector2();
                        delta.x = FixedMath.sub(FixedMath.fromInt(targetX), sprite.mover.position.x) << 2;
                        delta.y = FixedMath.sub(FixedMath.fromInt(targetY), sprite.mover.position.y) << 2;
                        sprite.mover.addForce(delta);
                    }
                    // Only these projectile types move here; after moveAlongSlope, flag 128 or 4
                    // marks a landing.
                    switch (sprite.type) {
                        case 1:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 19:
                            sprite.mover.moveAlongSlope(sprite, k);
                            if ((sprite.flags & 128) != 128 && (sprite.flags & 4) != 4) {
                                break;
                            }
                            sprite.flags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                // More than 200 passes without a landing gives up with 3000 ms.
                if (++score > 200) {
                    return 3000;
                }
            }
        }
        return 3000;
    }

    /**
     * Computer version of item 21: puts the unit in unit state 15, counts the shot and then waits
     * in state 31 like a flight.
     */
    private void dropStrike() {
        GameState.groups[activeIndex].current.setState(15);
        state = 31;
        shotCount++;
    }

    // Fires the computer player's chosen projectile.
    private void spawnChild(int type) {
        // The projectile starts 12 pixels above the unit with the plan's speed (cooldown), angle
        // (pendingStart) and fuse (hitCount), records its firer in partner, and becomes both the
        // camera target and the flight being watched.
        Actor sprite = new Actor(
            midlet, gameCanvas, type,
            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.x),
            FixedMath.toInt(GameState.groups[activeIndex].current.mover.position.y) - 12,
            0, (byte) 0);
        activeSprite = sprite;
        selectedSprite = sprite;
        sprite.partner = GameState.groups[activeIndex].current;
        sprite.setVelocity(FixedMath.fromInt(GameState.groups[activeIndex].cooldown),
            FixedMath.fromInt(GameState.groups[activeIndex].pendingStart));
        sprite.duration = GameState.groups[activeIndex].hitCount;
        spriteWorld.addUnit(sprite);
        state = 31;
        shotCount++;
    }

    /**
     * Accessors through which the timer task reaches the private static fields.
     */
    public static String getBanner() { return banner; }
    /**
     * Subtracts before returning, so the count reaches 0 after duration * 10 calls.
     */
    public static byte decayBannerTimer() { return --bannerTimer; }
    public static String setBanner(String v) { banner = v; return v; }
    public static byte setBannerTimer(byte v) { bannerTimer = v; return v; }
    /**
     * Adds before returning, so the first call after startTurnAnim returns 1.
     */
    public static int nextStep() { return ++stepCount; }
    public static int setStep(int v) { stepCount = v; return v; }
    public static boolean isCharging() { return charging; }
    /**
     * Returns the count before adding 1.
     */
    public static byte takeFireCounter() { return fireCounter++; }
    public static boolean setCharging(boolean v) { charging = v; return v; }
    public static boolean isAimLocked() { return aimLocked; }
    /**
     * Returns the count before adding 1, so the third call returns 2.
     */
    public static byte takeLockCounter() { return lockCounter++; }
    public static boolean setAimLocked(boolean v) { aimLocked = v; return v; }
    public static int nextPress() { return ++pressCount; }
    public static int setPressCount(int v) { pressCount = v; return v; }
    /**
     * Lets the timer task reach the private spawnObstacle.
     */
    public static void refreshObstacles(GameScreen screen) { screen.spawnObstacle(); }
}
