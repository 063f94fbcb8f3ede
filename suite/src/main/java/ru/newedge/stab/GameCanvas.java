/*
 * Runs a game thread that about every 50 ms takes the keys gathered since the last pass, updates
 * the object selected by screen, then repaints and waits for the paint to finish. The key
 * callbacks on the UI thread and the loop share the pending bits under the canvas's own lock.
 * Engine moves play to the in-game screens through pause, completeStage and failStage. MenuScreen
 * drives stage and title loading step by step and calls prepareStage to turn a finished stage into
 * records and unlocks. store writes every setting and table into a single record and reads them
 * back in the same order.
 */
package ru.newedge.stab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The loop: about 20 updates a second it hands the keys pressed since the last one to the active
 * screen (the title menus MenuScreen2, the in-game screens MenuScreen, or the stage Engine),
 * updates it and paints it. The three files name the same values differently: the key bits are
 * stageKeys, keyState and pressedKeys (1 left soft, 2 right soft, 4 fire, 8 up, 16 down, 32 left, 64
 * right); the stage's level, mode, score, kills, spawns and time are Engine's stageLevel,
 * stageMode, stageScore, stageKills, stageSpawns and stageTime and are handed over to level, mode,
 * count, hits, total and timeMs. Progress, unlocks, records and the settings live in the record
 * store "stab".
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Filled in the constructor; largeFont is the same Font as font, and timeFont and hudFont are
     * the same as softKeyFont.
     */
    public static Font font, smallFont, largeFont, softKeyFont, timeFont, hudFont;
    public static String messages = "Placeholder about text.";

    /** Key bits pressed since the last update, under each file's name. */
    public int stageKeys, keyState, pressedKeys;
    /** Key bits held down. */
    public int held;
    /**
     * Bits gathered by keyPressed between updates; run moves them into the three public names and
     * clears them under the same lock, so each press is seen by one update.
     */
    private int pending;

    // Engine's names
    public int stageLevel, stageMode, lives, campaignLives, a_6, stageScore, stageSpawns, stageKills, stageTime;
    public boolean b, soundOn;
    public boolean[] trophiesWon = new boolean[3];

    // MenuScreen's names
    public int loadIndex = -1;
    public boolean soundEnabled;
    public int mode, level, rank;
    public String[] stageNames = new String[9];
    public boolean gameOver;
    /**
     * Same array object as trophiesWon, so the flags prepareStage sets are the ones MenuScreen
     * reads and clears.
     */
    public boolean[] awardPending = trophiesWon;
    /**
     * awardTimes and medalValues are ten-row tables kept in falling order by insert; trophyValues
     * holds one best score per level, indexed by level.
     */
    public int[] awardTimes = new int[10], medalValues = new int[10], trophyValues = new int[9];
    public String[] awardNames = new String[10], medalNames = new String[10], trophyNames = new String[9];
    /**
     * count, hits, total and timeMs are copied from Engine's stage values in endStage.
     */
    public int count, total, hits, bonusA, bonusB, bonusTotal, timeMs, medalIndex;

    // MenuScreen2's names
    public int progress;
    public boolean[] levelUnlocked = new boolean[9];
    /**
     * Same array as stageNames.
     */
    public String[] levelNames = stageNames;
    public boolean[] extraUnlocked = new boolean[3];
    public boolean isLocked;
    public Image skyImage, groundImage;
    private int lights = 100;

    /**
     * ENTRY matches no case in run, so nothing is updated while the name box is on the display.
     */
    private static final int TITLE = 0, OVERLAY = 1, PLAY = 2, ENTRY = 3;
    private int screen;
    private STABMIDlet midlet;
    private MenuScreen2 menu2;
    private MenuScreen menu;
    private Engine engine;
    private boolean levelReady;
    private int extraIndex;
    private boolean running = true;
    private Command ok;

    public GameCanvas(STABMIDlet midlet)
    {
        // The order matters: saved data is read before the screens are built, menu2 exists before
        // the thread starts, so run never meets a null menu2 on the title screen.
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = font;
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        softKeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        timeFont = softKeyFont;
        hudFont = softKeyFont;
        for (int k = 0; k < 10; k++)
        {
            awardNames[k] = "";
            medalNames[k] = "";
            // The trophy and stage tables have nine rows against ten for the others.
            if (k < 9)  { trophyNames[k] = "";  stageNames[k] = Strings.values[71 + k]; }
        }
        // Set before store(false), which overwrites it when a saved record exists.
        levelUnlocked[0] = true;
        store(false);
        menu = new MenuScreen(this);
        loadMenuStep(0);
        openSelect();
        menu2.resume();
        new Thread(this).start();
    }

    public void stop()
    {
        running = false;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            // A long stall counts as at most 200 ms, so moving objects do not jump far in one
            // update.
            long dt = Math.min(now - last, 200);
            last = now;
            synchronized (this)
            {
                stageKeys = keyState = pressedKeys = pending;
                pending = 0;
            }
            switch (screen)
            {
                case TITLE:   menu2.update(dt);  break;
                case OVERLAY: menu.update(dt);   break;
                case PLAY:    engine.update(dt); break;
                default:      break;
            }
            repaint();
            serviceRepaints();
            // Aims at 50 ms per pass. Example: 35 ms of work sleeps 15 ms; 60 ms of work still
            // sleeps the minimum of 10.
            try { Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - now))); }
            catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (screen)
        {
            case TITLE: menu2.paint(g);    break;
            case PLAY:  engine.render(g);  break;
            default:
                // While the in-game screen slides, what it slides over shows beneath it.
                if (menu.visible)
                {
                    // menu2 is null after unloadMenu, so during loading the saved sky image is the
                    // fallback.
                    if (menu.fadeActive && levelReady)  engine.render(g);
                    else if (menu2 != null)             menu2.paint(g);
                    else if (skyImage != null)          g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                menu.paint(g);
        }
    }

    private int bit(int keyCode)
    {
        // These two raw codes are checked before getGameAction and give the left and right soft
        // key bits.
        if (keyCode == -6)  return 1;
        if (keyCode == -7)  return 2;
        try
        {
            switch (getGameAction(keyCode))
            {
                case FIRE:  return 4;
                case UP:    return 8;
                case DOWN:  return 16;
                case LEFT:  return 32;
                case RIGHT: return 64;
                default:    return 0;
            }
        }
        catch (IllegalArgumentException e)
        {
            // getGameAction rejects codes that are not valid key codes; such keys add no bit.
            return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        // OR-ing merges several presses between two updates into one set of bits.
        pending |= bit(keyCode);
        held |= bit(keyCode);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only held is cleared, so a tap released before the next update still reaches it through
        // pending.
        held &= ~bit(keyCode);
    }

    // ---- Engine's calls ----

    /** Pause. */
    public void pause()
    {
        if (screen != PLAY)  return;
        engine.stopAll();
        Navigator.stop();
        screen = OVERLAY;
        menu.enterOptionsMenu();
    }

    /** Stage complete; called on every update, acts once. */
    public void completeStage()
    {
        // endStage sets screen to OVERLAY, so later calls return here.
        if (screen != PLAY)  return;
        endStage();
        Navigator.stop();
        menu.openConfirmMenu();
    }

    /** Game over; called on every update, acts once. */
    public void failStage()
    {
        if (screen != PLAY)  return;
        endStage();
        menu.openMainMenu();
    }

    private void endStage()
    {
        engine.stopAll();
        // Hands the stage figures to the names MenuScreen reads for its results.
        count = stageScore;
        hits = stageKills;
        total = stageSpawns;
        timeMs = stageTime;
        screen = OVERLAY;
    }

    // ---- MenuScreen's calls ----

    public void startGame()
    {
        // All three sound flags follow soundEnabled; the stage music is chosen by Engine's mode.
        soundOn = isLocked = soundEnabled;
        screen = PLAY;
        if (soundEnabled)  Navigator.play(engine.mode, true);
    }

    public void unloadMenu()
    {
        if (menu2 != null)  menu2.release();
        menu2 = null;
    }

    public void unloadLevel()
    {
        if (engine != null)  engine.releaseAssets();
        engine = null;
        levelReady = false;
    }

    /** One loading step of a stage; true when done. A fresh Engine serves each stage. */
    public boolean loadLevelStep(int step)
    {
        if (step == 0)
        {
            // Each stage gets a new Engine, which is given the level and mode before its first
            // load step.
            engine = new Engine();
            engine.setGame(this);
            stageLevel = level;
            stageMode = mode;
        }
        // Time runs load by extra index; the other modes load by level.
        boolean done = mode == 2 ? engine.loadStageSub(extraIndex, step) : engine.load(level, step);
        // Engine's a_6 is read once, after the first load step.
        if (step == 0)  loadIndex = a_6;
        levelReady = done;
        return done;
    }

    /** One loading step of the title menus; true when done. */
    public boolean loadMenuStep(int step)
    {
        // The title images are read once and kept; the pack holds sky first, then ground.
        if (step == 0 && skyImage == null)
        {
            ImageLoader.open("/title.dat", 0);
            ImageLoader.next();
            skyImage = ImageLoader.load(0);
            ImageLoader.next();
            groundImage = ImageLoader.load(0);
            ImageLoader.release();
        }
        if (step == 1)  store(true);
        // Loading takes steps 0 and 1; step 1 also saves.
        return step >= 1;
    }

    /** Back to the title menus (the screen they were on, or the main menu). */
    public void openSelect()
    {
        // Clears any record row left from the last stage, so no list row stays highlighted.
        loadIndex = -1;
        isLocked = soundEnabled;
        if (menu2 == null)
        {
            menu2 = new MenuScreen2();
            menu2.setGame(this);
        }
        screen = TITLE;
    }

    /** After a stage: records, awards and, in the campaign, the next level. */
    public void prepareStage()
    {
        gameOver = false;
        // insert's row, or -1, becomes loadIndex, which decides whether the name entry opens.
        if (mode == 2)  loadIndex = insert(awardTimes, awardNames, timeMs);
        else if (mode == 1)
        {
            if (count > trophyValues[level])
            {
                trophyValues[level] = count;
                loadIndex = level;
            }
        }
        else
        {
            // Trophies: every unit shot down, no hit taken, a boss beaten.
            trophiesWon[0] = total > 0 && hits >= total;
            // campaignLives holds the lives count saved at the end of the previous stage, or 0
            // after startNewGame.
            trophiesWon[1] = lives >= campaignLives;
            trophiesWon[2] = level == 2 || level == 5 || level == 8;
            bonusA += hits;
            bonusB += count;
            bonusTotal += total;
            campaignLives = lives;
            level++;
            rank++;
            // Every third level opens an extra: reaching level 6 sets extraUnlocked[1].
            if (level % 3 == 0)  extraUnlocked[level / 3 - 1] = true;
            if (level >= 9)
            {
                gameOver = true;
                // Example: bonusA 45 of bonusTotal 50 gives 90 percent and medal 1; under 50
                // percent gives medal 4.
                int pct = bonusTotal > 0 ? bonusA * 100 / bonusTotal : 0;
                medalIndex = pct >= 90 ? 1 : pct >= 75 ? 2 : pct >= 50 ? 3 : 4;
                loadIndex = insert(medalValues, medalNames, bonusB);
                progress = 0;
            }
            else
            {
                // level is below 9 here, so the index is in range.
                levelUnlocked[level] = true;
                progress = level;
            }
        }
        store(true);
    }

    /** Puts value into a table kept in falling order; its row, or -1 when it is not a record. */
    private static int insert(int[] values, String[] names, int value)
    {
        // The first row with a strictly smaller value takes the new one, so ties go below the
        // older entry. Example: {50, 30, 10} with 40 gives {50, 40, 30, 10}; the last row drops
        // off. A value of 0 never enters a table that starts at zeros.
        for (int k = 0; k < values.length; k++)
        {
            if (value > values[k])
            {
                System.arraycopy(values, k, values, k + 1, values.length - k - 1);
                System.arraycopy(names, k, names, k + 1, names.length - k - 1);
                values[k] = value;
                // Blank until commandAction fills in the entered name.
                names[k] = "";
                return k;
            }
        }
        return -1;
    }

    /** Asks the name for the new record at loadIndex, then shows its list. */
    public void openRecordEntry()
    {
        screen = ENTRY;
        // Names are limited to ten characters.
        TextBox box = new TextBox(Strings.values[68], "", 10, TextField.ANY);
        ok = new Command(Strings.values[36], Command.OK, 1);
        box.addCommand(ok);
        box.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(box);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Writes into row loadIndex of the current mode's table, so loadIndex must still hold the
        // row prepareStage returned.
        String name = ((TextBox) d).getString();
        if (mode == 2)       { awardNames[loadIndex] = name;  menu.enterAwardList(); }
        else if (mode == 1)  { trophyNames[loadIndex] = name; menu.enterTrophyList(); }
        else                 { medalNames[loadIndex] = name;  menu.enterMedalList(); }
        store(true);
        Navigator.loadMusic(0);
        if (soundEnabled)  Navigator.play(0, true);
        screen = OVERLAY;
        // screen is set back before the canvas returns, so the loop resumes updating the in-game
        // screen.
        Display.getDisplay(midlet).setCurrent(this);
    }

    public String localize(String s)
    {
        return s;
    }

    // ---- MenuScreen2's calls ----

    public int getLevel()            { return lights; }

    /** The lights setting (100, 0 or 1); there is no backlight to drive here, it is kept. */
    public void setLevel(int level)  { lights = level;  store(true); }

    public void lock()               { applyChoice(true); }

    public void unlock()             { applyChoice(false); }

    /** The sound setting. */
    public void applyChoice(boolean on)
    {
        // The three sound flags change together and are saved at once.
        soundEnabled = isLocked = soundOn = on;
        if (on)  Navigator.play(0, true);
        else     Navigator.stop();
        store(true);
    }

    public void exitGame()
    {
        // Saves before stopping the loop and ending the MIDlet.
        store(true);
        running = false;
        midlet.notifyDestroyed();
    }

    public void continueGame()
    {
        mode = 0;
        // Resumes the campaign at the saved progress; the campaign totals read by store stay as
        // they are.
        level = progress;
        play();
    }

    public void startNewGame()
    {
        mode = 0;
        level = 0;
        rank = 0;
        campaignLives = 0;
        // A new campaign clears the running totals that feed the medal.
        bonusA = bonusB = bonusTotal = 0;
        progress = 0;
        play();
    }

    public void loadLevel(int level)
    {
        mode = 1;
        this.level = level;
        play();
    }

    /** The time run of area extra. */
    public void openExtra(int extra)
    {
        mode = 2;
        extraIndex = extra;
        // Each extra starts at its area's first level: extra 1 gives level 3.
        level = extra * 3;
        play();
    }

    private void play()
    {
        // MenuScreen slides in, unloads the title menus and then loads the stage one step per
        // update.
        screen = OVERLAY;
        menu.beginFadeIn();
    }

    /** Records: campaign scores. */
    public void selectFirstOption()   { screen = OVERLAY;  menu.showMedalList(); }

    /** Records: mission scores. */
    public void selectSecondOption()  { screen = OVERLAY;  menu.showTrophyList(); }

    /** Records: time-run times. */
    public void selectThirdOption()   { screen = OVERLAY;  menu.showAwardList(); }

    /** Writes (write) or reads the record store. */
    private void store(boolean write)
    {
        try
        {
            // The read branch must take the fields in exactly the order the write branch puts
            // them; adding or moving a field shifts every later value.
            RecordStore rs = RecordStore.openRecordStore("stab", true);
            try
            {
                if (write)
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    int[] ints = { progress, campaignLives, rank, bonusA, bonusB, bonusTotal, lights };
                    for (int k = 0; k < ints.length; k++)  out.writeInt(ints[k]);
                    out.writeBoolean(soundEnabled);
                    for (int k = 0; k < 9; k++)  out.writeBoolean(levelUnlocked[k]);
                    for (int k = 0; k < 3; k++)  out.writeBoolean(extraUnlocked[k]);
                    for (int k = 0; k < 10; k++)
                    {
                        out.writeInt(medalValues[k]);   out.writeUTF(medalNames[k]);
                        out.writeInt(awardTimes[k]);    out.writeUTF(awardNames[k]);
                        if (k < 9)  { out.writeInt(trophyValues[k]);  out.writeUTF(trophyNames[k]); }
                    }
                    byte[] data = bytes.toByteArray();
                    // The first write adds the store's only record; later writes replace record 1,
                    // which the read branch uses.
                    if (rs.getNumRecords() == 0)  rs.addRecord(data, 0, data.length);
                    else                          rs.setRecord(1, data, 0, data.length);
                }
                else if (rs.getNumRecords() > 0)
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    progress = in.readInt();  campaignLives = in.readInt();  rank = in.readInt();
                    bonusA = in.readInt();  bonusB = in.readInt();  bonusTotal = in.readInt();  lights = in.readInt();
                    // The sound flags are restored together, as applyChoice sets them.
                    soundEnabled = isLocked = soundOn = in.readBoolean();
                    for (int k = 0; k < 9; k++)  levelUnlocked[k] = in.readBoolean();
                    for (int k = 0; k < 3; k++)  extraUnlocked[k] = in.readBoolean();
                    for (int k = 0; k < 10; k++)
                    {
                        medalValues[k] = in.readInt();   medalNames[k] = in.readUTF();
                        awardTimes[k] = in.readInt();    awardNames[k] = in.readUTF();
                        if (k < 9)  { trophyValues[k] = in.readInt();  trophyNames[k] = in.readUTF(); }
                    }
                }
            }
            finally
            {
                // Closed in finally so the store is released even when a read or write fails.
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // Failures are only logged: the values in memory stay as they were, and a read that
            // stops partway keeps the fields it already read.
            STABMIDlet.log("record store: " + e);
        }
    }
}
