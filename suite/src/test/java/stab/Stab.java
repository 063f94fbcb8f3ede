package stab;

import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import phone.Phone;

/** 015's test steps: start the shooter, walk its menus, reach a stage. */
final class Stab {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;

    private Stab() {
    }

    static Object game() throws Exception {
        return Phone.get(midlet, "canvas");
    }

    static Object g(String field) throws Exception {
        return Phone.get(game(), field);
    }

    static int i(Object target, String field) throws Exception {
        return ((Number) Phone.get(target, field)).intValue();
    }

    static int size(Object target, String vector) throws Exception {
        return ((java.util.Vector<?>) Phone.get(target, vector)).size();
    }

    /** Holds a key down until the game has done what it should. */
    static void hold(int keyCode, Phone.Condition done) throws Exception {
        Phone.display().keyPressed(keyCode);
        assertTrue(Phone.waitFor(done));
        Phone.display().keyReleased(keyCode);
    }

    /** Presses a key and waits until the game has done what it should. */
    static void press(int keyCode, Phone.Condition done) throws Exception {
        Phone.key(keyCode);
        assertTrue(Phone.waitFor(done));
    }

    /** Presses a key in the in-game menu and waits for its cursor on row. */
    static void move(int keyCode, int row) throws Exception {
        press(keyCode, () -> i(g("menu"), "selectedIndex") == row);
    }

    /** Launches and waits for the sound question. */
    static Object launch() throws Exception {
        midlet = Phone.launch("ru.newedge.stab.STABMIDlet");
        assertTrue(Phone.waitFor(() -> game() != null));
        title(16);
        return game();
    }

    /** Waits until the title menus show screen id, open and taking keys. */
    static void title(int id) throws Exception {
        assertTrue("title screen " + id, Phone.waitFor(() -> g("menu2") != null && i(g("menu2"), "screenId") == id
                && i(g("menu2"), "phase") == 1 && i(game(), "screen") == 0));
    }

    /** Moves the title cursor to row and selects it. */
    static void choose(int row) throws Exception {
        while (i(g("menu2"), "selectedIndex") != row) {
            int was = i(g("menu2"), "selectedIndex");
            press(DOWN, () -> i(g("menu2"), "selectedIndex") != was);
        }
        Phone.key(FIRE);
    }

    /** The in-game screen's state once it stands still (phase 2). */
    static void overlay(int screenState) throws Exception {
        assertTrue("overlay " + screenState, Phone.waitFor(() -> i(game(), "screen") == 1
                && i(g("menu"), "screenState") == screenState && i(g("menu"), "phase") == 2
                && i(g("menu"), "subState") != 1));
    }

    /** New campaign from the title: play, campaign, new game when asked. */
    static void newCampaign() throws Exception {
        title(1);
        choose(0);
        title(2);
        choose(0);
        if (i(game(), "progress") > 0) {
            title(5);
            choose(1);
        }
    }

    /** From the title, after the sound question: unlocks the mission, starts it from the missions list. */
    static Object mission(int level) throws Exception {
        ((boolean[]) Phone.get(game(), "levelUnlocked"))[level] = true;
        Phone.key(RIGHT_SOFT);
        title(1);
        choose(0);
        title(2);
        choose(1);
        title(4);
        choose(level);
        return skipBriefing();
    }

    /** Waits for a stage to run. */
    static Object stage() throws Exception {
        assertTrue("stage", Phone.waitFor(() -> i(game(), "screen") == 2));
        return g("engine");
    }

    /** Skips the briefing and waits for the stage. */
    static Object skipBriefing() throws Exception {
        overlay(0);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(g("menu"), "labelsVisible")));
        Phone.key(i(game(), "mode") == 2 ? LEFT_SOFT : RIGHT_SOFT);
        if (i(game(), "mode") == 0 && i(game(), "rank") <= 2) {
            overlay(14);
            Phone.key(LEFT_SOFT);
        }
        return stage();
    }

    /** Jumps the stage to its end and waits (keeping the player alive) for its end or its boss. */
    static void finishStage(Object engine) throws Exception {
        int[] lengths = (int[]) Phone.get(engine.getClass(), "areaLengths");
        assertTrue(Phone.waitFor(() -> i(game(), "stageSpawns") > 0));
        Phone.set(engine, "distance", lengths[i(game(), "stageLevel")] << 10);
        for (int k = 0; k < 4 && i(game(), "screen") == 2 && i(engine, "state") != 2; k++) {
            Phone.set(game(), "lives", 50);
            Phone.waitFor(() -> i(game(), "screen") != 2 || i(engine, "state") == 2);
        }
    }

    /** Waits for the player to be hit down to game over. */
    static void die() throws Exception {
        Phone.set(game(), "lives", 1);
        for (int k = 0; k < 4 && i(game(), "screen") == 2; k++) {
            Phone.waitFor(() -> i(game(), "screen") != 2);
        }
    }

    /** Waits for the new record's name box, types name into it and confirms it. */
    static void enterName(String name) throws Exception {
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextBox));
        TextBox box = (TextBox) Phone.current();
        box.setString(name);
        Phone.display().commandAction((Command) g("ok"), box);
    }

    /** Presses a soft key until the briefing's panel has closed. */
    static void pageThrough(Object menu, int key) throws Exception {
        while (Stab.i(menu, "subState") != 3 && Stab.i(menu, "screenState") == 0) {
            assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(menu, "labelsVisible")));
            Phone.key(key);
        }
    }
}
