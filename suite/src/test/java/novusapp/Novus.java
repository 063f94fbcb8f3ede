package novusapp;

import java.lang.reflect.Array;

import phone.Phone;

/** Shared steps of 011's tests: start the suite's NovusMidlet, read its state, pick menu items. */
final class Novus {

    static final int SPLASH = 1, MENU = 2, SHOOTER = 3, STORE = 4, LANDER_LOADING = 5, LANDER = 6;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Novus() {
    }

    static Class<?> game() throws Exception {
        return Phone.type("com.torvato.novusapp.Game");
    }

    /** A static field of Game, or a field of the object in one of Game's static fields ("menu.paused"). */
    static Object game(String path) throws Exception {
        Object value = game();
        for (String name : path.split("\\.")) {
            value = Phone.get(value, name);
        }
        return value;
    }

    static int gameInt(String path) throws Exception {
        return (Integer) game(path);
    }

    static int state() throws Exception {
        return gameInt("state");
    }

    /** A static field of LandscapeLevel. */
    static Object level(String field) throws Exception {
        return Phone.get(Phone.type("com.torvato.novusapp.LandscapeLevel"), field);
    }

    /** A field of the running LandscapeLevel. */
    static int lander(String field) throws Exception {
        return (Integer) Phone.get(game("lander"), field);
    }

    /** Launches NovusMidlet and waits for the logo screen. */
    static void launch() throws Exception {
        Phone.launch("com.torvato.novusapp.NovusMidlet");
        Phone.waitFor(() -> state() == SPLASH);
    }

    /** Launches and leaves the logo screen for the menu. */
    static void toMenu() throws Exception {
        launch();
        Phone.key(SELECT);
        if (!Phone.waitFor(() -> state() == MENU)) {
            throw new AssertionError("no menu");
        }
    }

    /** Launches, leaves the logo screen and starts the menu item (0 shooter, 1 lander) until its state. */
    static void play(int item, int state) throws Exception {
        toMenu();
        pick(item);
        if (!Phone.waitFor(() -> state() == state)) {
            throw new AssertionError("not started: " + item);
        }
    }

    /** Moves the menu cursor to the item with the text id and selects it. */
    static void pick(int textId) throws Exception {
        int[] items = (int[]) game("menu.items");
        int at = 0;
        while (items[at] != textId) {
            at++;
        }
        while (gameInt("menu.selected") != at) {
            Phone.key(DOWN);
        }
        Phone.key(SELECT);
    }

    /** Waits for the MIDlet to end and the launcher to show. */
    static boolean ended() throws Exception {
        return Phone.waitFor(() -> Phone.display() != null && Phone.current() instanceof javax.microedition.lcdui.List);
    }

    static void hold(int key) {
        Phone.display().keyPressed(key);
    }

    static void release(int key) {
        Phone.display().keyReleased(key);
    }

    static int cell(Object cells, int col, int row, int field) {
        return Array.getInt(Array.get(Array.get(cells, col), row), field);
    }
}
