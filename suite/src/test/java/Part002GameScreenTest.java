/*
 * Drives GameMidlet through the emulator and reads SoundCanvas and GameScreen fields by name to
 * check the help text, the screen pixels and which sound player runs. Each test starts a fresh
 * launch, and close() shuts the phone after each one. Sound ids run from 4, and id 5 is the loop
 * that plays whenever sound is on and nothing else runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

public class Part002GameScreenTest {

    private Displayable start() throws Exception {
        Phone.launch("GameMidlet");
        assertTrue(Phone.waitFor(() -> Phone.showing("GameScreen")));
        return Phone.current();
    }

    private static Object sound(String field) throws Exception {
        return Phone.get(Phone.type("SoundCanvas"), field);
    }

    private static Player player(int id) throws Exception {
        // Ids start at 4, so id 4 is entry 0 and id 14 is entry 10 of players.
        return ((Player[]) sound("players"))[id - 4];
    }

    private static boolean playing(int id) throws Exception {
        // Both checks are needed: a player can be current but not yet started, or started yet no
        // longer current.
        return sound("currentPlayer") == player(id) && player(id).getState() == Player.STARTED;
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    @Test
    public void startShowsTheStringTableWithTheKeyLabelsAndPlaysTheLoop() throws Exception {
        Displayable screen = start();
        assertArrayEquals(new String[] {"Move 2 8 4 6", "Diagonals 1 3 7 9", "Fire 5", "Sound 0: on",
                "Exit: right soft key"}, (String[]) Phone.get(screen, "text"));
        // More than 100 pure white pixels is taken as proof that the text was drawn.
        int white = 0;
        for (int pixel : Phone.screen(screen.getWidth(), screen.getHeight())) {
            white += pixel == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 100);
        for (int id = 4; id <= 14; id++) {
            assertTrue(player(id) != null);
        }
        assertEquals(5, Phone.get(Phone.type("GameScreen"), "lastSound"));
        assertTrue(Phone.waitFor(() -> playing(5)));
    }

    @Test
    public void fireKeyPlaysItsSoundAndSoundOffSilencesIt() throws Exception {
        Displayable screen = start();
        Phone.key('5');
        assertTrue(Phone.waitFor(() -> playing(4)));
        // The fire sound is set to play once, while the loop player waits in PREFETCHED rather
        // than STARTED.
        assertEquals(1, Phone.get(player(4), "iLoopCount"));
        assertEquals(Player.PREFETCHED, player(5).getState());

        Phone.key('0');
        assertTrue(Phone.waitFor(() -> "Sound 0: off".equals(((String[]) Phone.get(screen, "text"))[3])));
        assertEquals(false, sound("soundOn"));
        // With sound off no player is current, and pressing fire afterwards must not make one
        // current.
        assertNull(sound("currentPlayer"));
        Phone.key('5');
        assertNull(sound("currentPlayer"));

        Phone.key('0');
        assertTrue(Phone.waitFor(() -> playing(5)));
        assertEquals(true, sound("soundOn"));
    }

    @Test
    public void pauseStopsTheSoundAndResumeStartsTheLoopAgain() throws Exception {
        start();
        Phone.key('5');
        assertTrue(Phone.waitFor(() -> playing(4)));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Phone.waitFor(() -> sound("currentPlayer") == null));
        assertEquals(Player.PREFETCHED, player(4).getState());
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.waitFor(() -> playing(5)));
    }

    @Test
    public void exitKeepsTheSoundSettingForTheNextStart() throws Exception {
        start();
        Class<?> first = Phone.type("GameScreen");
        Phone.key('0');
        Phone.key(-7);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List));
        assertEquals(false, Phone.get(first, "running"));

        start();
        // A new class object means static fields start over, so the off setting checked next must
        // come from something other than the first class's statics.
        assertNotSame(first, Phone.type("GameScreen"));
        assertEquals(false, sound("soundOn"));
        assertFalse(playing(5));
        Phone.key('0');
        assertTrue(Phone.waitFor(() -> (Boolean) sound("soundOn")));
    }
}
