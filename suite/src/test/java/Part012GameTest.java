import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;
import scoreserver.ScoreServer;

/** game.GameMIDlet's hop game, started from the suite's launcher. */
public class Part012GameTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static ScoreServer server;
    private static int port;

    /** Starts the stand-in score server on a free port, so that another run on this machine keeps its own. */
    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ScoreServer(port);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Object canvas;

    /** Launches the game and waits through the splash (its loading bar drawn) to the title. */
    private static MIDlet start() throws Exception {
        MIDlet midlet = Phone.launch("game.GameMIDlet");
        // The suite's properties as the emulator read them (the JAR's manifest over the JAD) name this test's server.
        Manifest suite = (Manifest) Phone.get(MIDletBridge.getMicroEmulator(), "jad");
        suite.getMainAttributes().putValue("Score-Server", "http://127.0.0.1:" + port + "/scores");
        assertTrue(Phone.waitFor(() -> Phone.showing("game.GameCanvas")));
        canvas = Phone.current();
        return midlet;
    }

    private static int state() throws Exception {
        return (Integer) Phone.get(canvas, "state");
    }

    private static Object menu() throws Exception {
        return Phone.get(canvas, "stageScreen");
    }

    private static int mode() throws Exception {
        return (Integer) Phone.get(menu(), "mode");
    }

    private static Object model() throws Exception {
        return Phone.get(canvas, "model");
    }

    private static int modelInt(String name) throws Exception {
        return (Integer) Phone.get(model(), name);
    }

    private static String[] pageLines() throws Exception {
        Object renderer = Phone.get(Phone.type("util.ScreenConfig"), "textRenderer");
        return (String[]) Phone.get(renderer, "lines");
    }

    private interface Value {
        Object get() throws Exception;
    }

    /** Waits for a value the game sets on the display thread, which handles a key after Phone.key returns. */
    private static void await(Object expected, Value value) throws Exception {
        Phone.waitFor(() -> expected.equals(value.get()));
        assertEquals(expected, value.get());
    }

    /** Continue (left soft key) on the scorecard prompt: the Global Scorecard's screen (state -4) and its level. */
    private static Object scorecard() throws Exception {
        Phone.key(SOFT_LEFT);
        await(-4, () -> state());
        return Phone.get(canvas, "level");
    }

    /** From the title into the main menu, cursor on the first item. */
    private static void toMenu() throws Exception {
        assertTrue(Phone.waitFor(() -> state() == 0));
        Phone.key(SELECT);
        assertTrue(Phone.waitFor(() -> state() == 1 && menu() != null));
        assertEquals(0, mode());
    }

    /** Main menu item 0 (story), select: play starts, and waits for the model's input mode. */
    private static void play() throws Exception {
        Phone.key(SELECT);
        await(1, () -> mode());
        Phone.key(SELECT);
        await(3, () -> state());
        assertTrue(Phone.waitFor(() -> modelInt("mode") == 2));
    }

    private static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Phone.key(DOWN);
        }
        Phone.key(SELECT);
    }

    /** Select on an item that ends the MIDlet (no key release follows): the launcher is back. */
    private static void quit() throws Exception {
        Phone.display().keyPressed(SELECT);
        assertTrue(Phone.waitFor(() -> Phone.display() != null
                && Phone.current() instanceof javax.microedition.lcdui.List));
    }

    @Test
    public void splashTitleMenuPagesAndExit() throws Exception {
        start();
        // Splash: the red loading bar grows at the bottom while state is -1.
        assertEquals(-1, state());
        assertTrue(Phone.waitFor(() -> {
            int[] screen = Phone.screen(176, 220);
            return state() == -1 && screen[205 * 176 + 40] == 0xFF0000;
        }));
        toMenu();
        Object config = Phone.get(canvas, "config");
        String[] items = (String[]) Phone.get(config, "menuItems");
        assertEquals(7, items.length);

        // Up and down wrap.
        Phone.key(UP);
        await(6, () -> Phone.get(menu(), "index"));
        Phone.key(DOWN);
        await(0, () -> Phone.get(menu(), "index"));

        // Story: two pages.
        Phone.key(SELECT);
        await(1, () -> mode());
        assertTrue(Phone.waitFor(() -> pageLines().length > 0));
        String[] first = pageLines();
        Phone.key(DOWN);
        await(1, () -> Phone.get(canvas, "option"));
        assertTrue(Phone.waitFor(() -> !first[0].equals(pageLines()[0])));
        Phone.key(UP);
        assertTrue(Phone.waitFor(() -> first[0].equals(pageLines()[0])));
        assertArrayEquals(first, pageLines());
        // Back to the menu by the pause menu's "Main Menu" after play starts.
        Phone.key(SELECT);
        await(3, () -> state());
        Phone.key(SOFT_LEFT);
        await(99, () -> mode());
        choose(2);
        await(0, () -> mode());

        // Help: two pages, select returns.
        choose(1);
        await(2, () -> mode());
        Phone.key(DOWN);
        assertTrue(Phone.waitFor(() -> pageLines()[0].startsWith("activate brakes")));
        Phone.key(SELECT);
        await(0, () -> mode());

        // Item 2 flips the sound setting's label.
        choose(2);
        await("Sound: Off", () -> ((String[]) Phone.get(config, "menuItems"))[2]);

        // The promo page, and back.
        Phone.key(UP);
        Phone.key(UP);
        choose(5);
        await(5, () -> mode());
        assertTrue(Phone.waitFor(() -> pageLines()[0].startsWith("Did you know")));
        Phone.key(SELECT);
        await(0, () -> mode());

        // The last item ends the MIDlet: the launcher is back.
        Phone.key(UP);
        quit();
    }

    @Test
    public void aimLaunchBoostBrakeScoreFactsAndPause() throws Exception {
        start();
        toMenu();
        play();
        // Aim: held 2/up raises power, 4/left steepens the angle.
        int power = modelInt("power");
        int angle = modelInt("angle");
        Phone.display().keyPressed(UP);
        assertTrue(Phone.waitFor(() -> modelInt("power") > power));
        Phone.display().keyReleased(UP);
        Phone.display().keyPressed(LEFT);
        assertTrue(Phone.waitFor(() -> modelInt("angle") > angle));
        Phone.display().keyReleased(LEFT);
        Object stage = Phone.get(model(), "stage");
        assertEquals(0, Phone.get(stage, "phase"));

        // Launch, boost with 6 and brake with 4 in flight: counts drop, the brake stops the cow.
        Phone.key(SELECT);
        await(3, () -> Phone.get(stage, "phase"));
        // 6 and 4 are sent together: the brake must come before the cow is over the next platform.
        Phone.display().keyPressed('6');
        Phone.display().keyReleased('6');
        Phone.display().keyPressed('4');
        Phone.display().keyReleased('4');
        await(2, () -> modelInt("boostCount"));
        await(2, () -> modelInt("brakeCount"));
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(stage, "speedX") == 0));
        // Straight down: the cow lands back or falls and is put back on its platform, no score.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(stage, "phase") == 0));
        assertEquals(0, modelInt("score"));

        // Right soft key pauses in place: nothing moves, PAUSE is drawn.
        Phone.key(SOFT_RIGHT);
        await(true, () -> Phone.get(canvas, "paused"));
        assertEquals(3, state());
        Phone.key(SOFT_RIGHT);
        await(false, () -> Phone.get(canvas, "paused"));

        // Pause menu, also from a pause in place: play time stays stopped in it.
        Phone.key(SOFT_RIGHT);
        Phone.key(SOFT_LEFT);
        await(99, () -> mode());
        assertTrue((Boolean) Phone.get(canvas, "paused"));
        // Restart gives a new round whose default aim lands the first hop.
        choose(1);
        await(3, () -> state());
        assertTrue(Phone.waitFor(() -> modelInt("mode") == 2));
        Phone.key(SELECT);
        assertTrue(Phone.waitFor(() -> modelInt("score") == 1));
        await(1, () -> modelInt("highScore"));

        // Resume from the pause menu goes back to play.
        Phone.key(SOFT_LEFT);
        await(1, () -> state());
        Phone.key(SELECT);
        await(3, () -> state());
        await(false, () -> Phone.get(canvas, "paused"));

        // Every 5 points a fact: the first has one page, select goes back to play.
        Phone.set(model(), "score", 5);
        assertTrue(Phone.waitFor(() -> state() == 8));
        assertTrue(pageLines()[0].startsWith("A single dairy cow"));
        Phone.key(SELECT);
        await(3, () -> state());
        // Fact 2 has two pages, turned with down and up.
        Phone.set(model(), "score", 6);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(canvas, "messageShown")));
        Phone.set(canvas, "menuIndex", 2);
        Phone.set(model(), "score", 10);
        assertTrue(Phone.waitFor(() -> state() == 8));
        assertTrue(pageLines()[0].startsWith("Worldwide"));
        Phone.key(DOWN);
        assertTrue(Phone.waitFor(() -> pageLines()[0].startsWith("according to")));
        Phone.key(UP);
        assertTrue(Phone.waitFor(() -> pageLines()[0].startsWith("Worldwide")));
        Phone.key(SELECT);
        await(3, () -> state());

        // Pause menu "Quit" ends the MIDlet.
        Phone.key(SOFT_LEFT);
        Phone.key(UP);
        quit();
    }

    /** Plays the first hop, lets the time run out and answers the submit prompt with key. */
    private static void roundTo(int answer) throws Exception {
        play();
        Phone.key(SELECT);
        assertTrue(Phone.waitFor(() -> modelInt("score") == 1));
        Phone.set(Phone.type("game.GameCanvas"), "secondsPlayed", 60);
        assertTrue(Phone.waitFor(() -> modelInt("countdown") == 0));
        assertTrue(Phone.waitFor(() -> state() == 11));
        Phone.key(SELECT);
        await(7, () -> mode());
        assertEquals(1, Phone.get(canvas, "option"));
        Phone.key(answer);
    }

    /** A round answered Yes: the submitting screen, then the answer form; OK back to the menu. */
    private static void submit(String answerText) throws Exception {
        roundTo('*');
        await(10, () -> state());
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof Form));
        Form answer = (Form) Phone.current();
        assertEquals(answerText, ((StringItem) answer.get(0)).getText());
        Phone.display().commandAction(new Command("OK", Command.OK, 1), answer);
        assertTrue(Phone.waitFor(() -> Phone.current() == canvas));
        assertEquals(0, mode());
    }

    @Test
    public void roundEndSubmitAndScorecards() throws Exception {
        MIDlet midlet = start();
        toMenu();
        // The global scorecard: prompt, then the server's (empty) list; select returns.
        choose(4);
        await(4, () -> mode());
        Object level = scorecard();
        assertTrue(Phone.waitFor(() -> "No scores yet".equals(Phone.get(level, "status"))));
        Phone.key(SELECT);
        await(0, () -> mode());

        // No (#): the score goes into the local top 5 only.
        roundTo('#');
        await(0, () -> mode());
        assertEquals(1, state());
        assertArrayEquals(new int[] {1, 0, 0, 0, 0}, (int[]) Phone.get(midlet, "scores"));

        // Server down: the scorecard says so, and a submitted score is still kept locally.
        server.stop();
        choose(4);
        Object offline = scorecard();
        assertTrue(Phone.waitFor(() -> "No connection".equals(Phone.get(offline, "status"))));
        Phone.key(SELECT);
        submit("Could not reach the Global Scorecard. Your score is kept on this phone.");
        assertArrayEquals(new int[] {1, 1, 0, 0, 0}, (int[]) Phone.get(midlet, "scores"));

        // Yes (*): the submitting screen, then the server's answer; OK back to the menu.
        server = new ScoreServer(port);
        server.start();
        submit("Your score 1 is on the Global Scorecard.");
        assertArrayEquals(new int[] {1, 1, 1, 0, 0}, (int[]) Phone.get(midlet, "scores"));

        // The scorecard now lists the submitted score.
        choose(4);
        Object level2 = scorecard();
        assertTrue(Phone.waitFor(() -> Phone.get(level2, "status") == null));
        assertEquals("1", Phone.get(level2, "rows").toString().replaceAll("[\\[\\] ]", ""));
        Phone.key(SELECT);

        // The top 5 are kept across starts.
        Phone.close();
        MIDlet again = start();
        assertNotEquals(midlet, again);
        assertArrayEquals(new int[] {1, 1, 1, 0, 0}, (int[]) Phone.get(again, "scores"));
        toMenu();
        choose(3);
        await(3, () -> mode());
    }
}
