package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Slow landings on the pad score the fuel left and start the next round; wind blows from round 3. */
public class Part011LanderLandingTest {

    /** Brakes with the up key so that the speed stays within what the distance to the pad allows. */
    static int land() throws Exception {
        boolean held = false;
        long end = System.currentTimeMillis() + 20000;
        while ((Integer) Novus.level("phase") == 1 && System.currentTimeMillis() < end) {
            double distance = 150 - (Novus.lander("posY") / 65536.0);
            double allowed = Math.max(0.4, 0.6 * Math.sqrt(Math.max(distance, 0) / 4));
            boolean brake = Novus.lander("velY") / 65536.0 > allowed;
            if (brake != held) {
                if (brake) {
                    Novus.hold(Novus.UP);
                } else {
                    Novus.release(Novus.UP);
                }
                held = brake;
            }
            Thread.sleep(5);
        }
        if (held) {
            Novus.release(Novus.UP);
        }
        assertEquals(3, Novus.level("phase"));
        return Novus.lander("power");
    }

    @Test
    public void landingsScoreTheFuelLeftAndWindStartsInRoundThree() throws Exception {
        Novus.play(1, Novus.LANDER);

        int first = land();
        assertTrue(first < 1024);
        assertTrue(Phone.waitFor(() -> (Integer) Novus.level("round") == 2));
        assertEquals(first, Novus.lander("score"));
        assertEquals(1024, Novus.lander("power"));
        assertEquals(0, Novus.lander("windLevel"));
        assertEquals(0, Novus.lander("wind"));
        assertEquals(3, Novus.level("turnsLeft"));

        int second = land();
        // The wind is set after the round count, in the tick that starts the round; the lander falls in the next.
        assertTrue(Phone.waitFor(() -> (Integer) Novus.level("round") == 3 && Novus.lander("posY") > 0));
        assertEquals(first + second, Novus.lander("score"));
        assertEquals(3, Novus.lander("windLevel"));
        int wind = Novus.lander("wind");
        assertTrue(wind >= -3 && wind <= 3);
        assertEquals(wind, Novus.game("landscape.wind"));
    }
}
