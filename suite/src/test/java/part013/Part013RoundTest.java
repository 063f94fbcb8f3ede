package part013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static part013.Part013.game;
import static part013.Part013.group;
import static part013.Part013.hold;
import static part013.Part013.num;
import static part013.Part013.play;
import static part013.Part013.playInt;
import static part013.Part013.quickMatch;
import static part013.Part013.screen;
import static part013.Part013.stat;
import static part013.Part013.state;
import static part013.Part013.toMenu;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/**
 * Turns and rounds: the turn timer, the computer's turn, wind, sudden death, round end and replay,
 * challenge progress. Long waits are cut short by setting the game's own counters low.
 */
public class Part013RoundTest {

    @After
    public void close() throws Exception {
        Phone.close();
    }

    private static int active() throws Exception {
        return ((Number) stat("GameScreen", "activeIndex")).intValue();
    }

    /** Sets a field of every unit of group g. */
    private static void units(int g, String field, int value) throws Exception {
        Vector<?> units = (Vector<?>) Phone.get(group(g), "sprites");
        for (Object u : units) {
            Phone.set(u, field, value);
        }
    }

    private static boolean longWait(Phone.Condition c) throws Exception {
        for (int i = 0; i < 4; i++) {
            if (Phone.waitFor(c)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTurnTimeRunsOutThenTheComputerPlaysItsTurn() throws Exception {
        toMenu(0);
        quickMatch();
        Phone.set(Phone.get(Part013.canvas(), "gameScreen"), "power", (byte) 2);
        assertTrue(Phone.waitFor(() -> active() == 1));
        assertTrue((Boolean) Phone.get(group(1), "large"));
        int wind = num(stat("BattleField", "wind"), "x") >> 12;
        assertTrue(Math.abs(wind) <= 300);
        assertTrue(longWait(() -> active() == 0 && playInt("state") == 16));
        assertEquals(30, playInt("power"));
    }

    @Test
    public void theWindPushesAShot() throws Exception {
        toMenu(0);
        quickMatch();
        hold(-1, () -> playInt("aimAngle") == 90); // straight up
        Part013.openSky();
        Phone.set(stat("BattleField", "wind"), "x", 300 << 12);
        Part013.fire();
        assertTrue(Phone.waitFor(() -> playInt("offsetX") > 150));
        Phone.display().keyReleased(-5);
        assertTrue(Phone.waitFor(() -> playInt("shotCount") == 1));
        Object v = Phone.get(Phone.get(play("activeSprite"), "mover"), "velocity");
        assertTrue(Phone.waitFor(() -> num(v, "x") > (30 << 12))); // it left straight up, with no speed sideways
    }

    @Test
    public void whenTheRoundTimeIsUpEveryUnitDropsToOne() throws Exception {
        toMenu(0);
        quickMatch();
        Object screenObj = Phone.get(Part013.canvas(), "gameScreen");
        Phone.set(screenObj, "timeRemaining", 1);
        Phone.set(screenObj, "power", (byte) 2);
        assertTrue(Phone.waitFor(() -> (Boolean) play("timeUp")));
        assertTrue(longWait(() -> {
            for (int g = 0; g < 2; g++) {
                for (Object u : (Vector<?>) Phone.get(group(g), "sprites")) {
                    if (num(u, "value") > 1) {
                        return false;
                    }
                }
            }
            return true;
        }));
        assertTrue(longWait(() -> ((Number) stat("Terrain", "groundY")).intValue() < 368)); // the water rises
    }

    @Test
    public void theRoundEndsWhenOneTeamIsLeftAndReplays() throws Exception {
        toMenu(0);
        quickMatch();
        units(1, "value", 0);
        Phone.set(Phone.get(Part013.canvas(), "gameScreen"), "power", (byte) 2);
        assertTrue(longWait(() -> playInt("state") == 11));
        Object firstGroup = group(1);
        Phone.key(-7); // replay
        assertTrue(longWait(() -> state() == 13 && group(1) != firstGroup));
        assertEquals(4, num(group(1), "slotCount"));
        Phone.key(-7); // pause
        Phone.key(-6);
        Phone.key(-7); // quit
        assertTrue(Phone.waitFor(() -> state() == 10 && screen() == 1));
    }

    @Test
    public void aWonChallengeUnlocksTheNextLevelForGood() throws Exception {
        toMenu(0);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5); // level 1
        assertTrue(Phone.waitFor(() -> state() == 13));
        Part013.startTurn();
        units(1, "value", 0);
        Phone.set(Phone.get(Part013.canvas(), "gameScreen"), "power", (byte) 2);
        assertTrue(longWait(() -> playInt("state") == 11));
        assertTrue(Phone.waitFor(() -> (((Number) game("unlockedMask")).intValue() & 2) == 2));
        Phone.key(-7); // back to the menu
        assertTrue(Phone.waitFor(() -> state() == 10));

        Phone.close();
        toMenu(0);
        assertEquals(3, ((Number) game("unlockedMask")).intValue());
    }

    /** Challenge level 2 (with girders: its fort map is always the same), the girder chosen and its cursor moved up into the open. */
    private static Object girderCursor() throws Exception {
        toMenu(0);
        Phone.set(Phone.type("unnamed.GameState"), "unlockedMask", 3);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 13));
        Part013.startTurn();
        Phone.key(-6);
        for (int i = 0; i < 5; i++) {
            Phone.key(-2); // cell 7 -> 42
        }
        Phone.key(-4); // cell 43
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> playInt("state") == 14 && num(play("selectedSprite"), "type") == 5));
        Object cursor = play("selectedSprite");
        Object position = Phone.get(Phone.get(cursor, "mover"), "position");
        int y = num(position, "y");
        hold(-1, () -> num(position, "y") < y && free(position)); // up, into the open
        Phone.key(35);
        assertTrue(Phone.waitFor(() -> num(cursor, "frame") == 1)); // the cursor has stopped: the key came after the release
        return cursor;
    }

    @Test
    public void aGirderIsTurnedAndPlacedWithTheCursor() throws Exception {
        Object position = Phone.get(Phone.get(girderCursor(), "mover"), "position");
        int x = num(position, "x") >> 12; // the middle of the 24 px piece
        int middle = num(position, "y") >> 12;
        assertFalse(solid(x, middle));
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> playInt("state") != 14)); // placed
        assertTrue(solid(x, middle));
    }

    @Test
    public void aFlatGirderIsCheckedAgainstItsOwnShape() throws Exception {
        Object cursor = girderCursor();
        Phone.key(42);
        assertTrue(Phone.waitFor(() -> num(cursor, "frame") == 0)); // flat: its mask's rows 4 to 7
        Object position = Phone.get(Phone.get(cursor, "mover"), "position");
        int x = num(position, "x") >> 12;
        int y = num(position, "y") >> 12;
        int cellX = x >> 1;
        int cellY = y >> 1;
        int[][] grid = (int[][]) stat("Terrain", "occupancy");
        for (int row = cellY; row < cellY + 4; row++) { // rock in the upright girder's columns 4 to 7, above the flat bar
            for (int col = cellX + 4; col < cellX + 8; col++) {
                grid[row][col / 32] |= 1 << (col % 32);
            }
        }
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> playInt("state") != 14));
        assertTrue(solid(x, y)); // placed
    }

    @Test
    public void shapesAtTheWorldsEdgesStayInTheGrid() throws Exception {
        toMenu(0);
        quickMatch();
        Object terrain = Phone.get(Phone.get(Part013.canvas(), "gameState"), "terrain");
        Class<?> type = terrain.getClass();
        Method place = type.getMethod("tryPlacePiece", short.class, short.class, byte.class, boolean.class);
        Method clear = type.getMethod("isClearFor", short.class, short.class, byte.class);
        place.invoke(terrain, (short) 100, (short) -2, (byte) 2, true); // the side ledges' climb from the top row
        int[][] grid = (int[][]) stat("Terrain", "occupancy");
        for (int row = 176; row < 192; row++) {
            grid[row][1] = 0;
        }
        assertTrue((Boolean) clear.invoke(terrain, (short) 70, (short) 376, (byte) 8)); // a girder's cursor low in the world
        assertTrue((Boolean) place.invoke(terrain, (short) 70, (short) 376, (byte) 8, true));
        assertTrue(solid(70, 378));
        assertFalse((Boolean) place.invoke(terrain, (short) 70, (short) 400, (byte) 8, true)); // the cursor below the world
    }

    /**
     * No solid cell where the piece goes (24 px around the position) nor where isClearFor looks
     * (24 px below and right of it).
     */
    private static boolean free(Object position) throws Exception {
        int x = (num(position, "x") >> 12) - 12;
        int y = (num(position, "y") >> 12) - 12;
        for (int dy = 0; dy < 36; dy += 2) {
            for (int dx = 0; dx < 36; dx += 2) {
                if (solid(x + dx, y + dy)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A set bit of the terrain's occupancy grid (2 px cells) is solid ground. */
    private static boolean solid(int x, int y) throws Exception {
        int[][] grid = (int[][]) stat("Terrain", "occupancy");
        return (grid[y >> 1][(x >> 1) / 32] & (1 << ((x >> 1) % 32))) != 0;
    }

}
