package fenbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

/** Part 004: FenbeVan_2, started from the suite's launcher and driven by keys. */
public class Part004FenbeVanTest {

    static final String NAME = "FenbeVan.FenbeVan_2";
    MIDlet midlet;
    Object canvas;

    int i(String field) throws Exception {
        return ((Number) Phone.get(canvas, field)).intValue();
    }

    long l(String field) throws Exception {
        return ((Number) Phone.get(canvas, field)).longValue();
    }

    int at(String array, int index) throws Exception {
        return Array.getInt(Phone.get(canvas, array), index);
    }

    Object hs(String field) throws Exception {
        return Phone.get(Phone.get(canvas, "highScores"), field);
    }

    int state() throws Exception {
        return i("state");
    }

    /** Sets a canvas field, or an element of a canvas array when index >= 0, as the game's own code would. */
    void set(String field, int index, Object value) throws Exception {
        if (index >= 0) {
            Array.set(Phone.get(canvas, field), index, value);
        } else {
            Phone.set(canvas, field, value);
        }
    }

    void waitState(int wanted) throws Exception {
        assertTrue("state " + wanted + " (is " + state() + ")", Phone.waitFor(() -> state() == wanted));
    }

    void launchToTitle() throws Exception {
        midlet = Phone.launch(NAME);
        assertTrue(Phone.waitFor(() -> Phone.get(midlet, "canvas") != null));
        canvas = Phone.get(midlet, "canvas");
        waitState(1);
    }

    void toMenu() throws Exception {
        launchToTitle();
        press(-5, () -> state() == 6);
    }

    /** Menu to play: the launch, the story skipped with fire, then the intro flight until the ship answers. */
    void play() throws Exception {
        toMenu();
        press(-5, () -> i("startSequence") > 0);
        waitState(3);
        assertEquals(1, i("storyVisible"));
        assertTrue(Phone.waitFor(() -> i("launchProgress") == 9400));
        press(-5, () -> i("storyVisible") == 0);
        assertTrue(l("levelMessageUntil") > System.currentTimeMillis());
        assertTrue(Phone.waitFor(() -> i("introFlight") > 20));
        assertTrue(Phone.waitFor(() -> i("introFlight") == 0));
        assertEquals(5, i("messageIndex"));
    }

    /** Puts entity slot i of the given type on the ship, so the next frame's collision test meets it. */
    void onShip(int slot, int type) throws Exception {
        int x = i("shipX");
        int y = i("shipY");
        set("posX", slot, x * 1000);
        set("posY", slot, y << 10);
        set("screenX", slot, x);
        set("screenY", slot, y);
        set("hitPoints", slot, 10000);
        set("entityType", slot, type);
    }

    void clearField() throws Exception {
        for (int s = 0; s < 20; s++) {
            set("entityType", s, 0);
        }
    }

    void playOnAnEmptyField() throws Exception {
        play();
        holdWaves();
        clearField();
    }

    /** No wave comes while the level banner is up; the frame under way, which may still bring one, has ended. */
    void holdWaves() throws Exception {
        set("levelMessageUntil", -1, Long.MAX_VALUE);
        Phone.settle();
    }

    /** Clears the field and sets the wave index, with no wave coming in between. */
    void atWave(int wave) throws Exception {
        holdWaves();
        clearField();
        set("waveIndex", -1, wave);
        set("levelMessageUntil", -1, 0L);
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    /** Holds the key until the game has reacted, then lets it go and waits for a frame painted after the release. */
    void press(int code, Phone.Condition reacted) throws Exception {
        Phone.display().keyPressed(code);
        assertTrue("reaction to key " + code, Phone.waitFor(reacted));
        Phone.display().keyReleased(code);
        // out of play the release clears keyCode; the menus free their latch on the next frame
        assertTrue(Phone.waitFor(() -> state() == 3 || i("keyCode") == 0));
        Phone.display().repaint();
        Phone.display().serviceRepaints();
    }

    @Test
    public void loadsEveryImageAndModelThenShowsTheSpinningTitle() throws Exception {
        launchToTitle();
        assertEquals(10, i("loadStep"));
        // the last image of each loading stage
        assertNotNull(Phone.get(canvas, "titleLogo"));
        assertNotNull(((Object[]) Phone.get(canvas, "backgrounds"))[9]);
        assertNotNull(((Object[]) Phone.get(canvas, "shipImages"))[7]);
        assertNotNull(((Object[]) Phone.get(canvas, "bulletImages"))[2]);
        assertNotNull(((Object[]) Phone.get(canvas, "objectImages"))[7]);
        assertNotNull(((Object[]) Phone.get(canvas, "bossImages"))[4]);
        assertNotNull(Phone.get(canvas, "nodeShape"));
        assertEquals(256, ((short[]) Phone.get(canvas, "sinTable"))[90]);
        assertEquals(-256, ((short[]) Phone.get(canvas, "cosTable"))[180]);
        set("demoTimer", -1, Long.MAX_VALUE); // the title stays, however slow the frames
        int yaw = i("shipYaw");
        assertTrue(Phone.waitFor(() -> i("shipYaw") != yaw));
        assertTrue(Phone.waitFor(() -> i("titleY") == 0));
        // the model is drawn over the flat backdrop around (88, 70)
        int[] screen = Phone.screen(176, 208);
        int drawn = 0;
        for (int y = 40; y < 110; y++) {
            for (int x = 50; x < 126; x++) {
                int c = screen[y * 176 + x];
                if ((c & 0xFF00) > 0x2000) {
                    drawn++;
                }
            }
        }
        assertTrue("model pixels: " + drawn, drawn > 300);
    }

    @Test
    public void attractCycleRunsCreditsInstructionsTableAndDemoUntilAKey() throws Exception {
        launchToTitle();
        int[] cycle = {5, 2, 4, 3};
        for (int wanted : cycle) {
            set("demoTimer", -1, 0L);
            waitState(wanted);
        }
        assertTrue(Phone.waitFor(() -> i("orbiterCount") == 4));
        assertEquals(9400, i("launchProgress"));
        int level = i("level");
        assertTrue(level >= 2 && level <= 4);
        // the demo plays by itself: a wave comes and the ship moves
        int x = i("shipX");
        assertTrue(Phone.waitFor(() -> i("shipX") != x && i("waveIndex") > 0));
        press(-3, () -> state() == 1);
    }

    @Test
    public void menuQuitAsksFirstNoReturnsAndYesEndsTheGame() throws Exception {
        toMenu();
        for (int k = 1; k <= 3; k++) {
            int row = k;
            press(-2, () -> i("menuSelection") == row);
        }
        press(-5, () -> i("quitPrompt") == 2);
        press(-5, () -> i("quitPrompt") == 0);
        assertEquals(6, state());
        press(-5, () -> i("quitPrompt") == 2);
        press(-1, () -> i("quitPrompt") == 1);
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof List));
        assertEquals(false, Phone.get(midlet.getClass(), "running"));
    }

    @Test
    public void optionsToggleSoundAndRedefineKeysRefusingAClashAndKeepThemInPtable() throws Exception {
        toMenu();
        Object[] sounds = (Object[]) Phone.get(canvas, "sounds");
        press(-2, () -> i("menuSelection") == 1);
        assertEquals(0, Phone.get(sounds[1], "state")); // playing
        press(-5, () -> state() == 8);
        press(-6, () -> i("soundOn") == 0);
        press(-2, () -> i("optionsSelection") == 1);
        press(-6, () -> state() == 7);
        // left becomes 5, the fire key: leaving is refused and both rows blink
        press(-4, () -> at("keyBindings", 0) == 5);
        press(-7, () -> i("clashTimer") > 0);
        assertEquals(7, state());
        assertEquals(1, at("keyClash", 0));
        assertEquals(1, at("keyClash", 4));
        press(-4, () -> at("keyBindings", 0) == 6);
        press(-4, () -> at("keyBindings", 0) == 7);
        press(-7, () -> state() == 8);
        press(-7, () -> state() == 6);
        press(-2, () -> i("menuSelection") == 2);
        assertEquals(1, Phone.get(sounds[1], "state")); // stopped since the select, silent now
        byte[] record = (byte[]) hs("recordData");
        assertEquals(7, record[72]);
        assertEquals(0, record[77]);

        // a later launch reads them back from the record store
        Phone.close();
        launchToTitle();
        assertTrue(Phone.waitFor(() -> at("keyBindings", 0) == 7 && i("soundOn") == 0));
        // the new left key steers in play
        assertEquals(55, at("keyCodes", at("keyBindings", 0)));
    }

    @Test
    public void helpShowsTheControlsAndBackReturnsToTheMenu() throws Exception {
        toMenu();
        press(-2, () -> i("menuSelection") == 1);
        press(-2, () -> i("menuSelection") == 2);
        press(-5, () -> state() == 9);
        Thread.sleep(100);
        int[] screen = Phone.screen(176, 208);
        int cyan = 0;
        for (int c : screen) {
            if (c == 0x00FFFF) {
                cyan++;
            }
        }
        assertTrue("help text pixels: " + cyan, cyan > 100);
        press(-7, () -> state() == 6);
    }

    @Test
    public void playStartsAfterTheIntroFlightAndTheShipMovesAndFires() throws Exception {
        play();
        // the first wave of level 1 is in
        assertTrue(Phone.waitFor(() -> i("waveIndex") == 1));
        boolean weavers = false;
        for (int s = 0; s < 16; s++) {
            weavers |= at("entityType", s) == 1;
        }
        assertTrue(weavers);
        Phone.display().keyPressed(-3);
        assertTrue(Phone.waitFor(() -> i("shipX") == 10));
        Phone.display().keyReleased(-3);
        Phone.display().keyPressed(-1);
        assertTrue(Phone.waitFor(() -> i("shipY") <= 30));
        Phone.display().keyReleased(-1);
        press(-5, () -> at("bulletLife", 0) > 0 || at("bulletLife", 1) > 0);
    }

    @Test
    public void pickupsGiveTheirPowersAndTheNitroLaserAndOrbitersFire() throws Exception {
        playOnAnEmptyField();
        set("energy", -1, 2);
        int[][] pickups = {{13, 2}, {12, 3}, {23, 6}, {29, 9}, {26, 8}, {30, 10}};
        for (int[] p : pickups) {
            onShip(16, p[0]);
            assertTrue("pickup " + p[0], Phone.waitFor(() -> at("entityType", 16) == 0 && i("messageIndex") == p[1]));
        }
        assertEquals(5, i("energy"));
        assertEquals(8, i("fireDelay"));
        assertTrue(i("shieldTime") > 0);
        assertEquals(1, i("spreadShot"));
        assertEquals(1, i("orbiterCount"));
        assertEquals(200, i("nitro"));
        // fire: the main shot, two side blasters, and the orbiter's shot next frame
        Phone.display().keyPressed(-5);
        assertTrue(Phone.waitFor(() -> {
            int[] types = new int[3];
            for (int b = 0; b < 16; b++) {
                if (at("bulletLife", b) > 0) {
                    types[at("bulletType", b)]++;
                }
            }
            return types[0] == 1 && types[2] == 2 && types[1] == 1;
        }));
        Phone.display().keyReleased(-5);
        // holding the left soft key burns nitro on the laser, locking onto what is on screen
        onShip(0, 22);
        set("screenY", 0, 40);
        Phone.display().keyPressed(-6);
        assertTrue(Phone.waitFor(() -> i("nitro") < 180));
        assertEquals(1, i("laserActive"));
        Phone.display().keyReleased(-6);
        assertTrue(Phone.waitFor(() -> i("laserActive") == 0));
        int left = i("nitro");
        Thread.sleep(200);
        assertEquals(left, i("nitro"));
    }

    @Test
    public void lastWaveCompletesTheLevelWithAQuipAndLevelNineLoopsToOne() throws Exception {
        play();
        atWave(6);
        assertTrue(Phone.waitFor(() -> i("level") == 2));
        assertTrue(Phone.waitFor(() -> i("introFlight") > 0));
        assertTrue(i("commentTimer") > 0);
        assertEquals(4, i("commentIndex"));
        assertEquals(0, i("waveIndex"));
        assertTrue(Phone.waitFor(() -> i("introFlight") == 0));
        assertTrue(Phone.waitFor(() -> i("waveIndex") == 1));

        set("level", -1, 9);
        atWave(6);
        assertTrue(Phone.waitFor(() -> i("loop") == 1));
        assertEquals(1, i("level"));
    }

    @Test
    public void bossPiecesFallTenHitsEachThenTheHeadAndANewBossStartsAfresh() throws Exception {
        play();
        set("level", -1, 3);
        atWave(5);
        assertTrue(Phone.waitFor(() -> at("entityType", 14) == 32));
        for (int s = 0; s < 14; s++) {
            assertEquals(33, at("entityType", s));
        }
        // pieces trail the head
        assertTrue(Phone.waitFor(() -> at("posY", 13) != -60 << 10));
        // ten hit frames on a shown piece remove the first piece for 1000 points
        int score = i("score");
        assertTrue(Phone.waitFor(() -> {
            set("objFlags", 13, 1);
            return i("bossSegment") == 1;
        }));
        assertEquals(0, at("entityType", 0));
        assertEquals(-10, i("bossHealth"));
        assertTrue(Phone.waitFor(() -> i("score") >= score + 1000));
        // the last piece takes the head with it
        set("bossSegment", -1, 13);
        set("bossHealth", -1, -129);
        set("objFlags", 13, 1);
        assertTrue(Phone.waitFor(() -> at("entityType", 14) == 0));
        assertEquals(14, i("bossSegment"));

        // the next boss counts its pieces from the first again
        atWave(5);
        assertTrue(Phone.waitFor(() -> at("entityType", 14) == 32));
        assertEquals(0, i("bossSegment"));
        assertEquals(0, i("bossHealth"));
    }

    @Test
    public void deathRespawnsAtTheCheckpointReplayingTheWave() throws Exception {
        play();
        assertTrue(Phone.waitFor(() -> i("waveIndex") == 1));
        int checkpoint = i("checkpointRow");
        set("energy", -1, 0);
        set("shieldTime", -1, 0);
        onShip(0, 1);
        assertTrue(Phone.waitFor(() -> i("deathTimer") > 0));
        set("checkpointOffset", -1, 0); // the row then holds for 100 frames after the respawn
        // the respawn sets the row last, after the fresh ship
        assertTrue(Phone.waitFor(() -> i("lives") == 1 && i("scrollRow") == checkpoint));
        assertEquals(80, i("shipX"));
        assertEquals(5, i("energy"));
        assertTrue(Phone.waitFor(() -> i("waveIndex") == 1));

        // a death before the level's first wave leaves the wave index at 0
        set("levelCompleteUntil", -1, Long.MAX_VALUE); // no wave comes meanwhile
        Phone.settle();
        clearField();
        set("waveIndex", -1, 0);
        set("deathTimer", -1, 90);
        assertTrue(Phone.waitFor(() -> i("lives") == 0));
        assertEquals(0, i("waveIndex"));
        set("levelCompleteUntil", -1, 0L);
        assertTrue(Phone.waitFor(() -> i("waveIndex") == 1));
    }

    @Test
    public void pausePanelContinuesOrAbortsToTheTitle() throws Exception {
        play();
        press(-7, () -> i("paused") == 1);
        int frame = i("frame");
        Thread.sleep(200);
        assertEquals(frame, i("frame"));
        press(-5, () -> i("paused") == 0);
        press(-7, () -> i("paused") == 1);
        press(-2, () -> i("pauseSelection") == 1);
        press(-5, () -> state() == 1);
        assertEquals(1, i("demoStep"));
    }

    @Test
    public void gameOverEntersTheNameSavesTheTableAndTheAttractTableStaysShown() throws Exception {
        play();
        set("score", -1, 50000);
        set("lives", -1, 0);
        set("deathTimer", -1, 90);
        assertTrue(Phone.waitFor(() -> l("gameOverUntil") > 0));
        assertTrue(Phone.waitFor(() -> state() == 4));
        Thread.sleep(200);
        assertEquals(4, state());
        assertEquals(1, hs("editing"));
        assertEquals(3, hs("editIndex"));
        press(-2, () -> hs("letterIndex").equals(1));
        press(-4, () -> hs("cursor").equals(1));
        press(-2, () -> hs("letterIndex").equals(1));
        press(-2, () -> hs("letterIndex").equals(2));
        press(-4, () -> hs("cursor").equals(2));
        press(-5, () -> hs("editing").equals(0));
        assertEquals("BC      ", ((String[]) hs("names"))[3]);
        waitState(1);
        assertTrue(Phone.waitFor(() -> hs("deadline").equals(0L)));

        // the table comes back in the attract cycle and stays until the demo
        for (int wanted : new int[] {5, 2, 4}) {
            set("demoTimer", -1, 0L);
            waitState(wanted);
        }
        Thread.sleep(300);
        assertEquals(4, state());

        Phone.close();
        launchToTitle();
        assertTrue(Phone.waitFor(() -> ((int[]) hs("scores"))[3] == 50000));
        assertEquals("BC      ", ((String[]) hs("names"))[3]);
    }

    @Test
    public void resumeKeepsTheCanvasAndItsOneLoop() throws Exception {
        launchToTitle();
        Object thread = Phone.get(midlet, "thread");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, Phone.get(midlet, "canvas"));
        assertSame(thread, Phone.get(midlet, "thread"));
    }

    @Test
    public void nodesTakeFourShotsAndHurtTheShipThatTouchesThem() throws Exception {
        playOnAnEmptyField();
        // a row of nodes (tile type 6) scrolls in
        set("scrollRow", -1, 237);
        assertTrue(Phone.waitFor(() -> at("nodePositions", 0) != 0 && at("nodePositions", 1) > 20));
        int score = i("score");
        for (int hit = 1; hit <= 4; hit++) {
            int wanted = hit;
            set("bulletX", 0, at("nodePositions", 0) - 1);
            set("bulletY", 0, at("nodePositions", 1) + 4);
            set("bulletType", 0, 0);
            set("bulletLife", 0, 1);
            assertTrue("hit " + hit, Phone.waitFor(() -> at("nodeHits", 0) == wanted));
        }
        assertTrue(Phone.waitFor(() -> i("score") >= score + 500));
        // flying into the next node costs energy
        set("shieldTime", -1, 0);
        int energy = i("energy");
        set("shipX", -1, at("nodePositions", 2) - 1);
        set("shipY", -1, at("nodePositions", 3) + 2);
        assertTrue(Phone.waitFor(() -> i("energy") < energy));
    }
}
