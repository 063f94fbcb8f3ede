/*
 * Drives the boat shooter through the suite's Phone helper. Each test launches Bobby, waits for
 * the GameCanvas, and keeps the canvas and its player object. It then sends key codes, reads and
 * writes game fields by name, builds game objects reflectively and checks pixels of a 176 by 220
 * screen capture. Most checks poll a condition with Phone.waitFor rather than sleep, since the
 * game changes state on its own thread, and several writes are made while holding the game's
 * monitor. The After step closes the phone so that every test starts from a fresh launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import phone.Phone;

/** 003's Bobby started from the suite's launcher, playing 005's boat shooter. */
public class Part005BoatShooterTest {

    /**
     * Kept so the menu test can read the MIDlet's thread field and see it end.
     */
    private MIDlet bobby;
    /**
     * The displayable current once GameCanvas shows, and the object read from its player field;
     * every test works on these two.
     */
    private Object game;
    private Object player;

    @Before
    public void launch() throws Exception {
        bobby = Phone.launch("Bobby");
        // The wait makes sure that Phone.current() below returns the game canvas and not a screen
        // shown before it.
        assertTrue(Phone.waitFor(() -> Phone.showing("GameCanvas")));
        game = Phone.current();
        player = Phone.get(game, "player");
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    /**
     * Takes the first declared method with this name and argument count, makes it accessible and
     * invokes it with a null receiver, so only static methods work; the player or boat is passed
     * as the first argument instead. Overloads of equal arity are not told apart, since
     * getDeclaredMethods returns no fixed order, and no match throws NoSuchMethodException.
     */
    private static Object call(String type, String name, Object... args) throws Exception {
        for (Method m : Phone.type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int intOf(Object target, String name) throws Exception {
        // The field must hold an Integer; a null value makes the unboxing throw
        // NullPointerException.
        return (Integer) Phone.get(target, name);
    }

    private Object make(String type, Object... args) throws Exception {
        // Uses the first declared constructor, and reflection gives them in no fixed order, so it
        // is meant for types with one constructor; args must match its parameters.
        return Phone.type(type).getDeclaredConstructors()[0].newInstance(args);
    }

    @Test
    public void theGameRunsOnItsThreadAtTheCanvasSizeAndScrolls() throws Exception {
        // screenHeight is read from Bobby's class rather than from an instance.
        assertEquals(176, intOf(game, "screenWidth"));
        assertEquals(220, intOf(Phone.type("Bobby"), "screenHeight"));
        int frame = intOf(game, "frameCounter");
        int scroll = intOf(game, "scrollOffset");
        // Both must change, more than five frames and a new scroll offset, so the loop is seen
        // running and scrolling, not just painted once.
        assertTrue(Phone.waitFor(() -> intOf(game, "frameCounter") > frame + 5 && intOf(game, "scrollOffset") != scroll));
        int[] pixels = Phone.screen(176, 220);
        // Index is row * 176 + column: row 10, column 27 + 9 * 4 = 63; the boat's probe below is
        // column 116 + 36 = 152.
        assertEquals(0xff0000, pixels[10 * 176 + 27 + 9 * 4]); // player's health bar full
        assertEquals(0x00ff00, pixels[10 * 176 + 116 + 9 * 4]); // boat's health bar full
    }

    @Test
    public void arrowsAndDigitsMoveThePlayerUntilReleased() throws Exception {
        // Each row is {key code, expected sign of the x change, expected sign of the y change}:
        // {-4, 1, 0} wants x to grow and {50, 0, -1} wants y to shrink, so each direction is tried
        // with an arrow and a digit.
        int[][] keys = {{-4, 1, 0}, {54, 1, 0}, {-3, -1, 0}, {52, -1, 0}, {-2, 0, 1}, {56, 0, 1}, {-1, 0, -1}, {50, 0, -1}};
        for (int[] k : keys) {
            int x = intOf(player, "x");
            int y = intOf(player, "y");
            Phone.display().keyPressed(k[0]);
            // Multiplying the change by the expected sign means movement the wrong way never
            // satisfies the wait.
            assertTrue(Phone.waitFor(() -> (intOf(player, "x") - x) * k[1] > 0 || (intOf(player, "y") - y) * k[2] > 0));
            Phone.display().keyReleased(k[0]);
            // After release, dx, dy and direction must come back to a sum of zero.
            assertTrue(Phone.waitFor(() -> intOf(player, "dx") + intOf(player, "dy") + intOf(player, "direction") == 0));
        }
    }

    @Test
    public void shotsKillEnemiesAndTheScoreCountsAndShowsFourDigits() throws Exception {
        // The first shot takes slot 0 and moves toward lower x by 8; shots() below counts player
        // shots by that negative incX.
        Phone.key(-5);
        Object[] bullets = (Object[]) Phone.get(game, "bullets");
        assertTrue(Phone.waitFor(() -> bullets[0] != null));
        assertEquals(-8, intOf(bullets[0], "incX"));
        Object[] enemies = (Object[]) Phone.get(game, "enemies");
        // Each poll moves the player to the first enemy's row and fires with 53, until a hit
        // raises the score.
        assertTrue(Phone.waitFor(() -> {
            if (enemies[0] != null) {
                Phone.set(player, "y", intOf(enemies[0], "y"));
            }
            Phone.key(53);
            return intOf(game, "score") > 0;
        }));

        // Swapping the digit images for flat 9 by 11 blocks whose red channel is i * 20 lets the
        // painted score be read back from pixels.
        Image[] digits = (Image[]) Phone.get(game, "scoreDigits");
        for (int i = 0; i < 10; i++) {
            digits[i] = Image.createImage(9, 11);
            Graphics g = digits[i].getGraphics();
            g.setColor(i * 20, 0, 0);
            g.fillRect(0, 0, 9, 11);
        }
        synchronized (game) {
            java.util.Arrays.fill(enemies, null); // no points come in before the frame painted below
            Phone.set(game, "score", 1234);
        }
        int[] pixels = Phone.screen(176, 220);
        for (int i = 0; i < 4; i++) {
            // For 1234 the digit in place i is i + 1, so the probe at column 131 + 10i on row 215
            // must have red (i + 1) * 20; the 3 at column 151 gives 60 << 16 = 0x3C0000.
            assertEquals((i + 1) * 20 << 16, pixels[215 * 176 + 131 + i * 10]);
        }
    }

    @Test
    public void zeroCyclesTheWeaponsAndShotsUseTheirAmmo() throws Exception {
        // Five presses of 48 give weapons 2, 3, 4, 5 and then 1, so the index wraps after 5.
        for (int w : new int[] {2, 3, 4, 5, 1}) {
            Phone.key(48);
            assertTrue(Phone.waitFor(() -> intOf(player, "weapon") == w));
        }
        // A sixth press selects weapon 2, whose ammo the static setAmmo2 then sets to 2.
        Phone.key(48);
        call("PlayerStatus", "setAmmo2", player, 2);
        Phone.key(53);
        // One shot with 53 spends one round and puts one weapon-2 shot in flight; the -5 shot then
        // spends the last round.
        assertTrue(Phone.waitFor(() -> ((int[]) Phone.get(player, "ammo"))[2] == 1));
        assertTrue(Phone.waitFor(() -> shots(2) == 1));
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> ((int[]) Phone.get(player, "ammo"))[2] == 0));
        // Waiting until no weapon-2 shot is left means the zero checked after the sleep is about
        // the ammo-less press only.
        assertTrue(Phone.waitFor(() -> shots(2) == 0));
        Phone.key(53); // no ammo left: no shot
        // A fixed sleep, not a poll, because the check is that nothing appears.
        Thread.sleep(200);
        assertEquals(0, shots(2));
    }

    /** The player's shots of the weapon in flight. */
    private int shots(int weapon) throws Exception {
        // Counts non-null bullet slots moving toward lower x with the given weapon; empty slots
        // are skipped, and 0 is returned when none match.
        int n = 0;
        for (Object b : (Object[]) Phone.get(game, "bullets")) {
            if (b != null && intOf(b, "incX") < 0 && intOf(b, "weapon") == weapon) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void enemiesHelicopterAndWarnedMissileComeAndBoxesSupply() throws Exception {
        Object[] enemies = (Object[]) Phone.get(game, "enemies");
        synchronized (game) {
            // The waits below expect an enemy in slot 0, the helicopter and the missile to arrive
            // once the counter is at 110.
            Phone.set(game, "frameCounter", 110);
        }
        assertTrue(Phone.waitFor(() -> enemies[0] != null && Phone.get(game, "helicopter") != null));
        // The warning is set while the missile is there and must be cleared again afterwards.
        assertTrue(Phone.waitFor(() -> Phone.get(game, "missile") != null && (Boolean) Phone.get(game, "warning")));
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(game, "warning")));

        // A new Helicopter replaces the running one so this test can follow its box from the
        // start.
        Object helicopter = make("Helicopter", game, 3);
        synchronized (game) {
            Phone.set(game, "helicopter", helicopter);
        }
        assertTrue(Phone.waitFor(() -> {
            // While boxY is 0 or more, each poll puts the player 8 left of and 6 above the box,
            // until ammo[3] reads 30; afterwards boxY must return to -1.
            int boxY = intOf(helicopter, "boxY");
            if (boxY >= 0) {
                Phone.set(player, "x", intOf(helicopter, "boxX") - 8);
                Phone.set(player, "y", boxY - 6);
            }
            return ((int[]) Phone.get(player, "ammo"))[3] == 30;
        }));
        assertTrue(Phone.waitFor(() -> intOf(helicopter, "boxY") == -1));
    }

    @Test
    public void theLastSlotTakesATruckEveryNinetyFramesWorthTwentyWhenShot() throws Exception {
        Object[] enemies = (Object[]) Phone.get(game, "enemies");
        // Slots 0 to 3 get enemies of kind 0 at x -20 and slot 4 is freed; from frame 29 the
        // frames 30 and 31 must leave slot 4 empty.
        synchronized (game) {
            for (int i = 0; i < 4; i++) {
                enemies[i] = make("Enemy", game, -20, 100, 0, i);
            }
            enemies[4] = null;
            Phone.set(game, "frameCounter", 29);
        }
        assertTrue(Phone.waitFor(() -> intOf(game, "frameCounter") > 31));
        assertEquals(null, enemies[4]);
        synchronized (game) {
            // From frame 89 the next frame is 90, and slot 4 must then fill with an enemy of type
            // 2.
            Phone.set(game, "frameCounter", 89);
        }
        assertTrue(Phone.waitFor(() -> enemies[4] != null));
        assertEquals(2, intOf(enemies[4], "type"));
        synchronized (game) {
            Phone.set(game, "score", 0);
            Phone.set(enemies[4], "x", 176); // drives off the screen: no points
        }
        assertTrue(Phone.waitFor(() -> enemies[4] == null));
        assertEquals(0, intOf(game, "score"));
        synchronized (game) {
            // An enemy of type 2 placed in slot 4 with health 0 must vanish and score exactly 20.
            enemies[4] = make("Enemy", game, -20, 100, 2, 4);
            Phone.set(enemies[4], "health", 0);
        }
        assertTrue(Phone.waitFor(() -> enemies[4] == null));
        assertEquals(20, intOf(game, "score"));
    }

    @Test
    public void hitsLowerTheHealthBarsAndTheBoatBlowsUp() throws Exception {
        synchronized (game) {
            // The public addBullet is called directly, placing a shot 10 left of and 12 below the
            // player; health must end at 95.
            game.getClass().getMethod("addBullet", int.class, int.class, int.class, int.class)
                    .invoke(game, intOf(player, "x") - 10, intOf(player, "y") + 12, 5, 0);
        }
        assertTrue(Phone.waitFor(() -> intOf(player, "health") == 95));
        synchronized (game) {
            java.util.Arrays.fill((Object[]) Phone.get(game, "enemies"), null); // no other shots on the way
            // The player moves to row 185 and a missile starts at x -20 on row 197; the hit must
            // take health from 95 to 75.
            Phone.set(player, "y", 185);
            Phone.set(game, "missile", make("Missile", game, -20, 197, 6, 1));
        }
        assertTrue(Phone.waitFor(() -> intOf(player, "health") == 75));
        int[] pixels = Phone.screen(176, 220);
        // At 75 health the probe at column 27 + 24 = 51 is still red and the one at 27 + 28 = 55
        // is white.
        assertEquals(0xff0000, pixels[10 * 176 + 27 + 6 * 4]);
        assertEquals(0xffffff, pixels[10 * 176 + 27 + 7 * 4]);

        Object boat = Phone.get(game, "boat");
        synchronized (game) {
            Phone.set(player, "y", 60);
            // The boat's health is set to 25 through the static helper before a second missile;
            // the hit must start the explosion with boat health at 0 and its bar's first probe,
            // column 116, white.
            call("Boat", "setHealth", boat, 25);
            Phone.set(game, "missile", make("Missile", game, -20, 197, 6, 2));
        }
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(game, "exploding")));
        assertEquals(0, intOf(boat, "health"));
        pixels = Phone.screen(176, 220);
        assertEquals(0xffffff, pixels[10 * 176 + 116]);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(game, "exploding")));
    }

    @Test
    public void poundAndRightSoftKeyPauseWithPauseAndResume() throws Exception {
        // Each of 35 and -7 must pause the game and, pressed again, resume it.
        for (int key : new int[] {35, -7}) {
            Phone.key(key);
            assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(game, "paused")));
            int frame = intOf(game, "frameCounter");
            // A 300 ms sleep with an unchanged frame counter shows the loop has stopped counting.
            Thread.sleep(300);
            assertEquals(frame, intOf(game, "frameCounter"));
            int[] pixels = Phone.screen(176, 220);
            // The probe at column 5 of row 108 must be black, and some pixel in columns 88 to 175
            // of row 115 white, taken as the pause text.
            assertEquals(0, pixels[108 * 176 + 5]);
            boolean text = false;
            for (int x = 88; x < 176; x++) {
                text |= pixels[115 * 176 + x] == 0xffffff;
            }
            assertTrue(text);
            Phone.key(key);
            assertTrue(Phone.waitFor(() -> intOf(game, "frameCounter") > frame + 3));
        }
    }

    @Test
    public void menuContinuesTheSameGameStartsAfreshAndExitsTheThread() throws Exception {
        synchronized (game) {
            // Score 30 and frame 2000 mark this game, so Continue can be told apart from New game.
            Phone.set(game, "score", 30);
            Phone.set(game, "frameCounter", 2000); // far from the count a new game starts with
        }
        // 42 opens the menu; gameInProgress must be 1 and MenuController's state 4 while it shows.
        Phone.key(42);
        Object menu = Phone.get(Phone.type("Bobby"), "menu");
        Phone.Condition inMenu = () -> Phone.current() == Phone.get(menu, "canvas");
        assertTrue(Phone.waitFor(inMenu));
        assertEquals(1, intOf(Phone.type("Bobby"), "gameInProgress"));
        assertEquals(4, intOf(Phone.type("MenuController"), "state"));
        Phone.key(-5); // CONTINUE
        assertTrue(Phone.waitFor(() -> Phone.current() == game));
        int frame = intOf(game, "frameCounter");
        assertTrue(Phone.waitFor(() -> intOf(game, "frameCounter") > frame + 3));
        assertEquals(30, intOf(game, "score"));

        // -6 returns to the menu, -2 moves down one entry and -5 starts a new game on the same
        // canvas object, with frame counter and score reset.
        Phone.key(-6);
        assertTrue(Phone.waitFor(inMenu));
        Phone.key(-2);
        Phone.key(-5); // NEW GAME
        assertTrue(Phone.waitFor(() -> Phone.current() == game));
        assertTrue(intOf(game, "frameCounter") < frame);
        assertEquals(0, intOf(game, "score"));

        Phone.key(42);
        assertTrue(Phone.waitFor(inMenu));
        // Two presses of 56 move down to EXIT and 53 selects it; Bobby's thread must end, stopped
        // must be true and the game must leave the display.
        Phone.key(56);
        Phone.key(56);
        Phone.key(53); // EXIT
        Thread thread = (Thread) Phone.get(bobby, "thread");
        assertTrue(Phone.waitFor(() -> !thread.isAlive()));
        assertTrue((Boolean) Phone.get(game, "stopped"));
        assertTrue(Phone.waitFor(() -> Phone.current() != game));
    }
}
