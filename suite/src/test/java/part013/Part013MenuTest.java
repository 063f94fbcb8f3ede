/*
 * Drives the main menu with key codes and checks the game's fields. It covers a locked challenge
 * level against an open one, the setup screen's team check and its rules reaching the round,
 * settings that survive a restart, and the credits and help screens. Every test starts with
 * toMenu(0), and close() ends the MIDlet afterwards. Record stores are kept in memory for the
 * whole JVM, which is what lets the saved settings carry across a relaunch.
 */
package part013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static part013.Part013.game;
import static part013.Part013.group;
import static part013.Part013.num;
import static part013.Part013.screen;
import static part013.Part013.stat;
import static part013.Part013.state;
import static part013.Part013.toMenu;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** The main menu's screens: challenge levels, game setup, settings, credits and help. */
public class Part013MenuTest {

    @After
    public void close() throws Exception {
        // Returns to the emulator's launcher even after a failed assertion, so no test finds the
        // previous test's MIDlet still running.
        Phone.close();
    }

    /**
     * Steps the cursor down item entries with key -2, then selects with -5. For example, menu(3)
     * moves three entries down before choosing, which opens the settings screen (5). Each key
     * waits for the event thread and sleeps, so the presses land in order.
     */
    private static void menu(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    @Test
    public void aLockedLevelDoesNotStartAnUnlockedOneDoes() throws Exception {
        toMenu(0);
        menu(1);
        assertTrue(Phone.waitFor(() -> screen() == 7));
        Phone.key(-4);
        // Key -4 moves to the next level; waiting on levelNumber ensures the move happened before
        // the locked level is tried.
        assertTrue(Phone.waitFor(() -> ((Number) game("levelNumber")).intValue() == 2));
        Phone.key(-5); // level 2 is locked
        // A fixed pause is needed because waitFor cannot show that nothing happens; after it, the
        // game must still be on screen 7 in state 10.
        Thread.sleep(200);
        assertEquals(7, screen());
        assertEquals(10, state());
        // Moves back to level 1, which is open, and selects it; state 13 is the running round.
        Phone.key(-3);
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 13));
        assertTrue((Boolean) game("newGame"));
        // Level 1 puts one unit against three large ones.
        assertEquals(1, num(group(0), "slotCount"));
        assertEquals(3, num(group(1), "slotCount"));
        assertTrue((Boolean) Phone.get(group(1), "large"));
    }

    @Test
    public void gameSetupChecksTheTeamsThenItsRulesReachTheRound() throws Exception {
        toMenu(0);
        menu(2);
        assertTrue(Phone.waitFor(() -> screen() == 4));
        Phone.key(-3); // slot 1's colour
        for (int i = 0; i < 3; i++) {
            Phone.key(-5); // colour 1 -> 2 -> 3 -> 0, the same as slot 0
        }
        // With both slots on colour 0, the setup stays on its first sub-screen.
        Phone.key(-7);
        assertEquals(0, ((Number) stat("SudokuScreen", "subScreen")).intValue());
        // One more press puts slot 1 on colour 1, so the teams differ and -7 now reaches the
        // rules.
        Phone.key(-5);
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> ((Number) stat("SudokuScreen", "subScreen")).intValue() == 1));
        Phone.key(-5); // turn time 30 s -> 45 s
        Phone.key(-2);
        Phone.key(-5); // round time 15 -> 20 minutes
        Phone.key(-2);
        Phone.key(-5); // health 100 -> 150
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> state() == 13));
        // The round time is held in seconds, so 20 minutes reads as 1200.
        assertEquals(20 * 60, Part013.playInt("timeRemaining"));
        assertEquals(45, Part013.playInt("power"));
        assertEquals(150, num(Part013.unit(), "value"));
    }

    @Test
    public void namesItemStockAndSoundAreSaved() throws Exception {
        toMenu(0);
        menu(3);
        assertTrue(Phone.waitFor(() -> screen() == 5));
        Phone.key(-5); // names
        assertTrue(Phone.waitFor(() -> screen() == 10));
        Phone.key(-5); // edit the team's name
        Phone.key(-1); // H -> I
        Phone.key(-5);
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> screen() == 5));
        // The first name began with H, and one press of -1 turned it into IEROES.
        assertEquals("IEROES", ((String[]) game("names"))[0]);
        Phone.key(-2);
        Phone.key(-5); // the item stock editor
        assertTrue(Phone.waitFor(() -> screen() == 11));
        Phone.key(-2);
        Phone.key(-4); // the first row's stock 1 -> 2
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> screen() == 5));
        // Row 13 of layoutData holds the stock the editor changed, with its first entry now 2.
        assertEquals(2, ((byte[][]) game("layoutData"))[13][0]);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5); // sound off
        assertTrue(Phone.waitFor(() -> !(Boolean) game("soundOn")));
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> screen() == 1));

        // A full close and relaunch, so the values checked below come from what was saved rather
        // than from the earlier run's fields.
        Phone.close();
        toMenu(0);
        assertEquals("IEROES", ((String[]) game("names"))[0]);
        assertEquals(2, ((byte[][]) game("layoutData"))[13][0]);
        assertFalse((Boolean) game("soundOn"));
    }

    @Test
    public void creditsScrollWithinTheirLinesAndHelpHasThreePages() throws Exception {
        toMenu(0);
        menu(4);
        assertTrue(Phone.waitFor(() -> screen() == 17));
        for (int i = 0; i < 10; i++) {
            Phone.key(-2);
        }
        // the frame after the last key pulls the list back within its lines
        int lines = ((String[]) game("lines")).length;
        // lines is read once, before the wait. With 20 lines, for example, the ten presses
        // overshoot and the index settles back at 20 - 1 - 14 = 5.
        assertTrue(Phone.waitFor(() -> ((Number) stat("SudokuScreen", "listIndex")).intValue() == lines - 1 - 14));
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> screen() == 1));
        menu(5); // help
        assertTrue(Phone.waitFor(() -> screen() == 18));
        for (String page : new String[] {"helpA", "helpB", "helpC", "lines"}) {
            for (String line : (String[]) game(page)) {
                // Checked for each of the three help pages and for the line list.
                assertFalse(line != null && line.indexOf('|') >= 0); // a forced break is not drawn
            }
        }
        // Two presses of -4 reach page 2, and a third wraps back to page 0, so help has three
        // pages.
        Phone.key(-4);
        Phone.key(-4);
        assertTrue(Phone.waitFor(() -> ((Number) stat("SudokuScreen", "pageIndex")).intValue() == 2));
        Phone.key(-4);
        assertTrue(Phone.waitFor(() -> ((Number) stat("SudokuScreen", "pageIndex")).intValue() == 0));
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> screen() == 1));
    }
}
