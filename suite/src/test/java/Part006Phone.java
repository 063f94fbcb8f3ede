import static org.junit.Assert.assertTrue;

import phone.Phone;

/** Reads 006's game state (package control) and drives it with keys. */
final class Part006Phone {

    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Part006Phone() {
    }

    static Object get(String type, String field) throws Exception {
        return Phone.get(Phone.type("control." + type), field);
    }

    static int num(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    /** GameControl's state and screen. */
    static boolean at(int state, int screen) throws Exception {
        return num("GameControl", "gameState") == state && num("GameControl", "currentScreen") == screen;
    }

    static void waitAt(int state, int screen) throws Exception {
        assertTrue("state " + state + " screen " + screen, Phone.waitFor(() -> at(state, screen)));
    }

    /** Presses a key and waits for the state and screen it leads to. */
    static void press(int keyCode, int state, int screen) throws Exception {
        Phone.key(keyCode);
        waitAt(state, screen);
    }

    static String selected() throws Exception {
        String[] items = (String[]) get("Ui", "items");
        return items[num("Ui", "selectedIndex")];
    }

    /** Moves the list's selection down to the item and selects it. */
    static void choose(String item) throws Exception {
        for (int i = 0; i < 8 && !item.equals(selected()); i++) {
            int index = num("Ui", "selectedIndex");
            Phone.key(DOWN);
            assertTrue(Phone.waitFor(() -> num("Ui", "selectedIndex") != index));
        }
        assertTrue(item, item.equals(selected()));
        Phone.key(SELECT);
    }

    static void choose(String item, int state, int screen) throws Exception {
        choose(item);
        waitAt(state, screen);
    }

    /**
     * Waits for the story caption before a level, then for the next game tick (the frame counter
     * moves): the tick that shows the caption clears the keys after it.
     */
    static void caption(String title) throws Exception {
        assertTrue(title, Phone.waitFor(() -> at(2, 1) && num("GameControl", "subState") == 3
                && title.equals(get("Ui", "title"))));
        int frame = num("GameControl", "frameCounter");
        assertTrue(Phone.waitFor(() -> num("GameControl", "frameCounter") != frame));
    }

    /** The player's state array (World layer 0, actor 0). */
    static int[] player() throws Exception {
        return (int[]) ((Object[][][]) get("World", "actors"))[0][0][0];
    }

    /** Holds a key until the condition holds. */
    static boolean hold(int keyCode, Phone.Condition until) throws Exception {
        Phone.display().keyPressed(keyCode);
        try {
            return Phone.waitFor(until);
        } finally {
            Phone.display().keyReleased(keyCode);
        }
    }

    /** Starts the game and waits for the main menu. */
    static void menu() throws Exception {
        Phone.launch("control.GameMidlet");
        waitAt(1, 0);
    }

    /** In a level: walks right, jumps the hazard of the given pixel x, and reaches the finish. */
    static void jumpAndFinish(int hazardX) throws Exception {
        Phone.display().keyPressed(RIGHT);
        try {
            assertTrue(Phone.waitFor(() -> player()[5] >= (hazardX - 30) << 6));
            Phone.key(UP);
            assertTrue(Phone.waitFor(() -> num("GameControl", "subState") == 5));
        } finally {
            Phone.display().keyReleased(RIGHT);
        }
    }
}
