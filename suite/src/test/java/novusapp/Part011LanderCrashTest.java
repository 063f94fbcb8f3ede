/*
 * Starts the lander and lets it fall with no key pressed, then checks the crater dug at column
 * 256, three turns lost one by one, a zero score at game over and OK's return to the menu.
 */
package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Falling without thrust crashes: a crater, a turn lost; the third ends the game, and OK returns to the menu. */
public class Part011LanderCrashTest {

    @Test
    public void crashesLeaveCratersAndCostTurnsUntilGameOver() throws Exception {
        Novus.play(1, Novus.LANDER);
        short[] surface = (short[]) Novus.game("landscape.surface");
        int ground = surface[256];
        assertTrue(Phone.waitFor(() -> (Integer) Novus.level("phase") == 2));
        // posY has 16 fraction bits; the shift keeps the whole pixels.
        int crashY = Novus.lander("posY") >> 16;
        assertTrue(surface[256] > ground);
        assertEquals(crashY + 32, surface[256]);
        assertEquals(3, Novus.level("turnsLeft"));
        // Waits for 2, then 1, then 0 in order; left copies turn because the lambda needs an
        // effectively final local.
        for (int turn = 2; turn >= 0; turn--) {
            int left = turn;
            assertTrue(Phone.waitFor(() -> (Integer) Novus.level("turnsLeft") == left));
        }
        Object lander = Novus.game("lander");
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(lander, "gameOver")));
        assertEquals(0, Phone.get(lander, "score"));
        Phone.key(Novus.SELECT);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
    }
}
