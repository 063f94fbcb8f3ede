package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Falling without thrust crashes: a crater, a turn lost; the third ends the game, and OK returns to the menu. */
public class Part011LanderCrashTest {

    static Object level(String field) throws Exception {
        return Phone.get(Phone.type("com.torvato.novusapp.LandscapeLevel"), field);
    }

    @Test
    public void crashesLeaveCratersAndCostTurnsUntilGameOver() throws Exception {
        Novus.toMenu();
        Novus.pick(1);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.LANDER));
        short[] surface = (short[]) Novus.game("landscape.surface");
        int ground = surface[256];
        assertTrue(Phone.waitFor(() -> (Integer) level("phase") == 2));
        int crashY = (Integer) Phone.get(Novus.game("lander"), "posY") >> 16;
        assertTrue(surface[256] > ground);
        assertEquals(crashY + 32, surface[256]);
        assertEquals(3, level("turnsLeft"));
        for (int turn = 2; turn >= 0; turn--) {
            int left = turn;
            assertTrue(Phone.waitFor(() -> (Integer) level("turnsLeft") == left));
        }
        Object lander = Novus.game("lander");
        assertTrue((Boolean) Phone.get(lander, "gameOver"));
        assertEquals(0, Phone.get(lander, "score"));
        Phone.key(Novus.SELECT);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
    }
}
