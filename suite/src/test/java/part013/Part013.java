package part013;

import static org.junit.Assert.assertTrue;

import phone.Phone;

/** Reaches Worms_2's screens through its own keys and reads what the game computed. */
final class Part013 {

    private Part013() {
    }

    static Object canvas() {
        return Phone.current();
    }

    /** GameCanvas.state. */
    static int state() throws Exception {
        Object c = canvas();
        return c != null && c.getClass().getName().equals("unnamed.GameCanvas")
                ? ((Number) Phone.get(c, "state")).intValue() : -1;
    }

    /** SudokuScreen.screenState: the menu's screen. */
    static int screen() throws Exception {
        return ((Number) stat("SudokuScreen", "screenState")).intValue();
    }

    static Object stat(String type, String field) throws Exception {
        return Phone.get(Phone.type("unnamed." + type), field);
    }

    static Object game(String field) throws Exception {
        return stat("GameState", field);
    }

    static Object play(String field) throws Exception {
        return Phone.get(Phone.get(canvas(), "gameScreen"), field);
    }

    static int playInt(String field) throws Exception {
        return ((Number) play(field)).intValue();
    }

    static Object group(int i) throws Exception {
        return ((Object[]) game("groups"))[i];
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Phone.get(target, field)).intValue();
    }

    /** Launches the game, picks the language (downs presses), skips the splash and opens the menu. */
    static void toMenu(int downs) throws Exception {
        Phone.launch("Worms.Worms_2");
        assertTrue(Phone.waitFor(() -> state() == 16));
        for (int i = 0; i < downs; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 10));
        assertTrue(Phone.waitFor(() -> {
            if (screen() == 20) {
                Phone.key(-1); // a key skips a splash screen; one still queued at the title does nothing
            }
            return screen() == 0;
        }));
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> screen() == 1));
    }

    /** From the menu, quick match until the human's first unit may act. */
    static void quickMatch() throws Exception {
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 13));
        startTurn();
    }

    /** Holds a key on the turn's prompt until the game's tick has seen it, then waits until the unit may act. */
    static void startTurn() throws Exception {
        assertTrue(Phone.waitFor(() -> playInt("state") == 16)); // the turn waits for a key
        hold(48, () -> playInt("state") == 2);
        assertTrue(Phone.waitFor(() -> (num(unit(), "flags") & 2) == 2));
    }

    /**
     * Open sky above the active unit, whatever the map: no rock in a column over it, and nothing but the units on the
     * field (the game drops every crate and object flagged 8), so nothing stops what rises from it. A unit that stood
     * on the rock that went falls first, out of the way.
     */
    static void openSky() throws Exception {
        Object self = unit();
        Object at = Phone.get(Phone.get(self, "mover"), "position");
        int x = unitX() >> 1;
        int top = (num(at, "y") >> 13) - 1;
        int[][] grid = (int[][]) stat("Terrain", "occupancy");
        for (int row = 0; row < top; row++) {
            for (int col = Math.max(0, x - 24); col < Math.min(384, x + 24); col++) {
                grid[row][col / 32] &= ~(1 << (col % 32));
            }
        }
        Object units = Phone.get(play("spriteWorld"), "units");
        Object[] actors = (Object[]) Phone.get(units, "items");
        for (int k = 0; k < num(units, "size"); k++) {
            if (num(actors[k], "type") != 0) {
                Phone.set(actors[k], "flags", num(actors[k], "flags") | 8);
            }
        }
        assertTrue(Phone.waitFor(() -> {
            for (Object actor : (Object[]) Phone.get(units, "items")) {
                Object p = actor == null || actor == self ? null : Phone.get(Phone.get(actor, "mover"), "position");
                if (p != null && Math.abs(num(p, "x") - num(at, "x")) < 32 << 12 && num(p, "y") < num(at, "y") - (12 << 12)) {
                    return false;
                }
            }
            return true;
        }));
    }

    /** The active group's current unit. */
    static Object unit() throws Exception {
        return Phone.get(group(((Number) stat("GameScreen", "activeIndex")).intValue()), "current");
    }

    static int unitX() throws Exception {
        return num(Phone.get(Phone.get(unit(), "mover"), "position"), "x") >> 12;
    }

    /**
     * Presses fire until the game takes it, and leaves it held: a press counts only while the unit stands (its flag 2),
     * which the game's physics step clears now and then.
     */
    static void fire() throws Exception {
        assertTrue(Phone.waitFor(() -> {
            if (playInt("state") == 2) {
                Phone.display().keyReleased(-5);
                Phone.display().keyPressed(-5);
                Phone.settle();
            }
            return playInt("state") != 2;
        }));
    }

    /** Holds a key until the game shows its effect. */
    static void hold(int key, Phone.Condition until) throws Exception {
        Phone.display().keyPressed(key);
        assertTrue(Phone.waitFor(until));
        Phone.display().keyReleased(key);
    }
}
