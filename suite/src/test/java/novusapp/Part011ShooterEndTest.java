/*
 * Plays the shooter by steering toward falling bombs until three hits end the game, then checks
 * zero lives, waits for the game-over timer to reach 32 and presses the right soft key to return
 * to the menu.
 */
package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

import phone.Phone;

/** Each bomb that reaches the player costs a life; the third ends the game, and OK returns to the menu. */
public class Part011ShooterEndTest {

    @Test
    public void threeHitsEndTheGameThenOkReturnsToTheMenu() throws Exception {
        Novus.play(0, Novus.SHOOTER);
        Object shooter = Novus.game("shooter");
        Object bombs = Phone.get(shooter, "bombs");
        int held = 0;
        // A 40 s cap ends the loop if the game never ends; the gameOver assertion below then
        // fails.
        long end = System.currentTimeMillis() + 40000;
        // Steer under the lowest falling bomb.
        while (!(Boolean) Phone.get(shooter, "gameOver") && System.currentTimeMillis() < end) {
            int target = -1, lowest = -1;
            for (int slot = 0; slot < 10; slot++) {
                Object bomb = Array.get(bombs, slot);
                // A slot counts as live when its field 0 is nonzero; field 2 is compared to find
                // the lowest bomb and field 1 is taken as the target x.
                if (Array.getInt(bomb, 0) != 0 && Array.getInt(bomb, 2) > lowest) {
                    lowest = Array.getInt(bomb, 2);
                    target = Array.getInt(bomb, 1);
                }
            }
            int x = (Integer) Phone.get(shooter, "paddleX");
            // Zero means no key: no live bomb, or the paddle within 3 px of it; target 50 with
            // paddleX 60 gives LEFT.
            int want = target < 0 || Math.abs(target - x) < 4 ? 0 : target < x ? Novus.LEFT : Novus.RIGHT;
            if (want != held) {
                if (held != 0) {
                    Novus.release(held);
                }
                if (want != 0) {
                    Novus.hold(want);
                }
                held = want;
            }
            Thread.sleep(10);
        }
        if (held != 0) {
            Novus.release(held);
        }
        assertTrue((Boolean) Phone.get(shooter, "gameOver"));
        assertEquals(0, Phone.get(shooter, "lives"));
        // The curtain falls, then the score screen offers OK.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(shooter, "gameOverTimer") >= 32));
        assertEquals(Novus.SHOOTER, Novus.state());
        Phone.key(Novus.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
    }
}
