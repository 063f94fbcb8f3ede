/*
 * Checks one human turn of a quick match by sending keys and then reading or setting the game's
 * fields through Phone. Each test starts from the menu with a fresh quick match in match() and
 * ends the MIDlet in close(). Some tests press and release keys separately on the display, or
 * switch painting off, to catch the game between frames. Others add a sprite or move one through
 * reflection so an event happens at once. Positions and velocities carry 12 fraction bits, so >>
 * 12 or / 4096 gives pixels.
 */
package part013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import static part013.Part013.unit;
import static part013.Part013.unitX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import phone.Phone;

/** The human's turn in a quick match: aim, walk, fire, jumps, inventory, fuse, camera, jet, pause. */
public class Part013PlayTest {

    @Before
    public void match() throws Exception {
        toMenu(0);
        quickMatch();
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    /**
     * Group 0's stock of item i, indexed by the same cell numbers the inventory cursor and crates
     * use.
     */
    private static int cell(int i) throws Exception {
        return ((byte[]) Phone.get(group(0), "cellFlags"))[i];
    }

    /**
     * The unit's height in whole pixels: position y carries 12 fraction bits, so 409600 >> 12 is
     * 100. Larger values are lower down, as the water test shows.
     */
    private static int unitY() throws Exception {
        return num(Phone.get(Phone.get(unit(), "mover"), "position"), "y") >> 12;
    }

    @Test
    public void theRoundIsBuiltWithBothTeams() throws Exception {
        // By the time the match is up, the terrain build has run at least 89 steps.
        assertTrue(((Number) stat("Terrain", "buildStep")).intValue() >= 89);
        assertEquals(2, ((Number) Part013.game("groupCount")).intValue());
        assertFalse((Boolean) Phone.get(group(0), "large"));
        assertTrue((Boolean) Phone.get(group(1), "large"));
        assertEquals(4, num(group(1), "slotCount"));
    }

    @Test
    public void sevenCyclesTheLabelsAndNineTheClouds() throws Exception {
        // Key codes 55 and 57 are the '7' and '9' digit keys.
        Phone.key(55);
        assertTrue(Phone.waitFor(() -> ((Number) Part013.game("labelMode")).intValue() == 1));
        // The clouds flag is read first because the test only checks that the press flips it.
        boolean clouds = (Boolean) Part013.game("showClouds");
        Phone.key(57);
        assertTrue(Phone.waitFor(() -> Part013.game("showClouds").equals(!clouds)));
    }

    @Test
    public void aimAndWalk() throws Exception {
        // The unit first turns its aim up, then walks with -4 until its x changes.
        hold(-1, () -> playInt("aimAngle") > 0);
        int x = unitX();
        hold(-4, () -> unitX() != x);
    }

    @Test
    public void holdingFireChargesTheShotsSpeed() throws Exception {
        // Aimed straight up, so the shot's speed comes from the charge alone.
        hold(-1, () -> playInt("aimAngle") == 90);
        Part013.fire();
        assertTrue(Phone.waitFor(() -> playInt("offsetX") > 100));
        // Only a painted frame moves the shot and clears the charge: with painting held, the
        // released shot keeps its launch speed and the charge stays the one the shot got.
        Phone.set(Part013.canvas(), "canDraw", false);
        // Released directly on the display, without Phone.key's settle and sleeps.
        Phone.display().keyReleased(-5);
        assertTrue(Phone.waitFor(() -> playInt("shotCount") == 1));
        int charge = playInt("offsetX");
        Object v = Phone.get(Phone.get(play("activeSprite"), "mover"), "velocity");
        double speed = Math.hypot(num(v, "x") / 4096.0, num(v, "y") / 4096.0);
        // The bounds are loose: with a charge of 120, the speed must be above 60 and below 150.
        // charge / 2 is integer division.
        assertTrue(speed > charge / 2 && speed < charge + 30);
    }

    @Test
    public void poundJumps() throws Exception {
        Part013.openSky(); // a rock right over the unit, on some maps, turns the jump back at once
        // The timer task launches the unit on its third tick. Like fire, a press counts only while the unit stands.
        assertTrue(Phone.waitFor(() -> {
            // Key 35 is '#'. The press is repeated on each poll while the unit is not in state 2
            // and aim is unlocked, because a press made while the unit does not stand is lost. A y
            // velocity below zero means the unit is moving up.
            if (num(unit(), "state") != 2 && !(Boolean) play("aimLocked")) {
                Phone.key(35);
            }
            return num(unit(), "state") == 2 && num(Phone.get(Phone.get(unit(), "mover"), "velocity"), "y") < 0;
        }));
    }

    @Test
    public void starTwiceFlipsBack() throws Exception {
        // Key 42 is '*'. The first press and release are sent by hand so that the second, through
        // Phone.key, arrives while the first jump is still charging.
        Phone.display().keyPressed(42); // the second press must come while the first one's jump charges
        Phone.display().keyReleased(42);
        Phone.key(42);
        assertTrue(Phone.waitFor(() -> num(unit(), "state") == 14));
    }

    @Test
    public void theInventoryPicksAnItemAndThreeSetsItsFuse() throws Exception {
        // -6 opens the inventory (play state 3). Its cursor starts on cell 7 and rows are seven
        // cells wide, so -2 moves it to 14.
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> playInt("state") == 3));
        Phone.key(-2); // cell 7 -> 14
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> playInt("state") == 2));
        assertEquals(14, num(group(0), "cellCursor"));
        Phone.key(51);
        // Key 51 is '3'; after it the fuse countdown reads 4000.
        assertTrue(Phone.waitFor(() -> playInt("countdown") == 4000));
    }

    @Test
    public void theFreeCameraScrolls() throws Exception {
        Phone.key(49);
        assertTrue(Phone.waitFor(() -> playInt("state") == 4));
        int x = playInt("scrollX");
        // Scrolls with -3 when scrollX is above 300 and with -4 otherwise, so the camera has room
        // to move.
        hold(x > 300 ? -3 : -4, () -> playInt("scrollX") != x);
        Phone.key(49);
        assertTrue(Phone.waitFor(() -> playInt("state") == 2));
    }

    @Test
    public void theJetThrustsUp() throws Exception {
        Phone.key(-6);
        // Moving up from cell 7 gives cell 0, the jet.
        Phone.key(-1); // cell 7 -> 0
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> num(group(0), "cellCursor") == 0));
        Part013.fire();
        Phone.display().keyReleased(-5);
        assertTrue(Phone.waitFor(() -> playInt("state") == 8));
        Part013.openSky();
        int y = unitY();
        // Held down with no release until thrust and height show the jet working; the release
        // comes afterwards.
        Phone.display().keyPressed(-1);
        assertTrue(Phone.waitFor(() -> num(stat("BattleField", "thrust"), "y") < 0));
        assertTrue(Phone.waitFor(() -> unitY() < y));
        Phone.display().keyReleased(-1);
        assertTrue(num(unit(), "count") < 200);
    }

    @Test
    public void aCrateGivesItsItemToTheUnitThatTakesIt() throws Exception {
        int stock = cell(7);
        Object canvas = Part013.canvas();
        Class<?> actor = Phone.type("unnamed.Actor");
        // An Actor of type 6 carrying item 7, placed 8 px above the unit. Once the unit takes it,
        // the stock in cell 7 grows by one and the banner names the item.
        Object crate = actor.getConstructor(Phone.type("unnamed.GameCanvas"), Phone.type("unnamed.GameState"), int.class,
                int.class, int.class, int.class, byte.class)
                .newInstance(canvas, Phone.get(canvas, "gameState"), 6, unitX(), unitY() - 8, 0, (byte) 7);
        Object field = play("spriteWorld");
        field.getClass().getMethod("addUnit", actor).invoke(field, crate);
        assertTrue(Phone.waitFor(() -> cell(7) == stock + 1));
        // Built as the game shows it: " 1 X ", then the item's name, then a space.
        String banner = " 1 X " + ((String[]) Part013.game("itemNames"))[7] + " ";
        assertTrue(Phone.waitFor(() -> banner.equals(stat("GameScreen", "banner"))));
    }

    @Test
    public void aUnitThatFallsIntoTheWaterIsLost() throws Exception {
        Object enemy = ((java.util.Vector<?>) Phone.get(group(1), "sprites")).elementAt(0);
        Object position = Phone.get(Phone.get(enemy, "mover"), "position");
        java.lang.reflect.Field y = position.getClass().getField("y");
        // Six pixels below groundY, shifted back into fixed point.
        y.setInt(position, (((Number) stat("Terrain", "groundY")).intValue() + 6) << 12);
        assertTrue(Phone.waitFor(() -> num(enemy, "value") == 0));
        // Besides health falling to 0, the unit's flags gain bit value 8.
        assertTrue((num(enemy, "flags") & 8) == 8);
    }

    @Test
    public void pauseResumeThenQuitToTheMenu() throws Exception {
        // -7 toggles pause. Later, a third press pauses again before -6 opens the quit prompt and
        // -7 confirms it.
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> (Boolean) stat("GameCanvas", "paused")));
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> !(Boolean) stat("GameCanvas", "paused")));
        Phone.key(-7);
        Phone.key(-6); // the quit prompt
        Phone.key(-7);
        // Quitting leaves state 10 on main menu screen 1, with the pause flag cleared.
        assertTrue(Phone.waitFor(() -> state() == 10));
        assertFalse((Boolean) stat("GameCanvas", "paused"));
        assertEquals(1, screen());
    }
}
