/*
 * Tests the start-up and main menu of the game launched as M, collecting the emulator log's
 * messages and reading fields of a, SoundPlayer and LocalizedText by name. start() waits for the
 * log line "Game loaded 6" and for a to be showing, so each test begins after loading. Menu
 * entries are reached by pressing down until a's selected field matches, then selecting with -5.
 * The After step closes the phone and removes the appender so one test's log lines do not reach
 * the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import phone.Phone;

public class Part008BombMenuTest {

    /**
     * Menu entry indices as a's selected field counts them.
     */
    private static final int HELP = 0, ABOUT = 1, SOUND = 2, VIBRATE = 3, LANGUAGE = 4, QUIT = 5;

    private final List<String> printed = new ArrayList<String>();
    /**
     * Keeps every logged message so tests can look for lines such as "Game loaded 6" or "play 2";
     * a second launch in one test needs printed cleared first, as the saved-game test does.
     */
    private final LoggerAppender log = event -> printed.add(event.getMessage());

    private Displayable start() throws Exception {
        Phone.launch("M");
        assertTrue(Phone.waitFor(() -> printed.contains("Game loaded 6")));
        assertTrue(Phone.waitFor(() -> Phone.showing("a")));
        return Phone.current();
    }

    private static Object a(String field) throws Exception {
        return Phone.get(Phone.type("a"), field);
    }

    private static Object sound(String field) throws Exception {
        return Phone.get(Phone.type("SoundPlayer"), field);
    }

    private static String text(int id) throws Exception {
        return (String) Phone.type("LocalizedText").getMethod("getString", int.class).invoke(null, id);
    }

    /** Moves the menu selection down to entry and selects it. */
    private static void choose(int entry) throws Exception {
        moveTo(entry);
        Phone.key(-5);
    }

    private static void moveTo(int entry) throws Exception {
        // Presses down with no bound until the selection equals entry, so entry must be reachable
        // by moving down.
        while ((Integer) a("selected") != entry) {
            Phone.key(-2);
        }
    }

    @Before
    public void listen() {
        Logger.addAppender(log);
    }

    @After
    public void close() throws Exception {
        Phone.close();
        Logger.removeAppender(log);
    }

    @Test
    public void startLoadsStringsAndSoundsAndChecksTheSavedGame() throws Exception {
        Displayable screen = start();
        assertEquals(6, a("loadedSteps"));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (String line : lines("copyright")) {
            assertTrue(font.stringWidth(line) <= screen.getWidth());
        }
        assertEquals(text(55), String.join(" ", lines("copyright")));
        assertEquals(true, Phone.get(Phone.type("LocalizedText"), "initialized"));
        assertNotNull(sound("instance"));
        assertNotNull(((Object[]) sound("midiPlayers"))[0]);
        Object[] sounds = (Object[]) sound("sounds");
        for (int i = 2; i < 12; i++) {
            assertNotNull(sounds[i]);
        }
        assertEquals(false, a("savedGame"));
        assertEquals(97, a("av"));

        // An empty SG record store created before the second start makes a report a saved game,
        // and av changes from 97 to 96 with it.
        RecordStore.openRecordStore("SG", true).closeRecordStore();
        Phone.close();
        printed.clear();
        start();
        assertEquals(true, a("savedGame"));
        assertEquals(96, a("av"));
    }

    @Test
    public void theMenuIsInEnglishAndTheLanguageEntrySwitchesAmongFive() throws Exception {
        Displayable screen = start();
        assertEquals("HELP", text(45));
        moveTo(LANGUAGE);
        List<int[]> shots = new ArrayList<int[]>();
        shots.add(Phone.screen(screen.getWidth(), screen.getHeight()));
        // Each pass selects LANGUAGE once: passes 1 to 4 set languages 1 to 4 and pass 5 wraps to
        // 5 % 5 = 0. Shots 0 to 4 must all differ, and shot 5, taken after the wrap, must equal
        // shot 0.
        for (int language = 1; language <= 5; language++) {
            choose(LANGUAGE);
            assertEquals(language % 5, Phone.get(Phone.type("LocalizedText"), "language"));
            shots.add(Phone.screen(screen.getWidth(), screen.getHeight()));
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                assertFalse(java.util.Arrays.equals(shots.get(i), shots.get(j)));
            }
        }
        assertArrayEquals(shots.get(0), shots.get(5));
    }

    @Test
    public void soundAndVibrateTogglesActOnWhatSoundPlayerPlays() throws Exception {
        start();
        // Selecting SOUND turns sound off; once nothing is pending, lastPlayed must still be 0
        // after a 200 ms pause.
        choose(SOUND);
        assertEquals(false, sound("soundEnabled"));
        assertTrue(Phone.waitFor(() -> (Integer) sound("pendingSound") == -1));
        Thread.sleep(200);
        assertEquals(0, sound("lastPlayed"));

        // The selection is still on SOUND, so -5 turns sound back on, and sound 2 must be played
        // and logged.
        Phone.key(-5);
        assertEquals(true, sound("soundEnabled"));
        assertTrue(Phone.waitFor(() -> (Integer) sound("lastPlayed") == 2));
        assertTrue(printed.contains("play 2"));

        choose(VIBRATE);
        assertEquals(false, sound("vibrationEnabled"));
        Thread.sleep(1100);
        Phone.key(-5);
        assertEquals(true, sound("vibrationEnabled"));
        assertTrue(Phone.waitFor(() -> (Integer) sound("pendingSound") == -1));
        // Sound 3 only vibrates, and the empty triggers after it leave the last sound alone.
        Thread.sleep(1200);
        assertEquals(2, sound("lastPlayed"));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndQuitEndsTheMidlet() throws Exception {
        start();
        choose(HELP);
        // The help page's lines joined with spaces equal string 8 followed by strings 71 to 78;
        // '#' closes it and leaves a's page null.
        assertEquals(text(8) + " " + text(71) + " " + text(72) + " " + text(73) + " " + text(74) + " " + text(75) + " "
                + text(76) + " " + text(77) + " " + text(78), String.join(" ", lines("page")));
        Phone.key('#');
        assertNull(a("page"));

        choose(ABOUT);
        assertEquals(text(55) + " " + text(56), String.join(" ", lines("page")));
        Phone.key('#');

        choose(QUIT);
        // Quit ends the MIDlet, and the launcher's List shows again.
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List));
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines(String field) throws Exception {
        // Copies the Vector held in a's field into an ArrayList; the unchecked cast takes the
        // elements to be strings, and a null field makes the copy throw NullPointerException.
        return new ArrayList<String>((Vector<String>) a(field));
    }
}
