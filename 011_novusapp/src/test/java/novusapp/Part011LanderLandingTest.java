package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Slow landings on the pad score the fuel left and start the next round; wind blows from round 3. */
public class Part011LanderLandingTest {

    static Object level(String field) throws Exception {
        return Phone.get(Phone.type("com.torvato.novusapp.LandscapeLevel"), field);
    }

    static int lander(String field) throws Exception {
        return (Integer) Phone.get(Novus.game("lander"), field);
    }

    /** Brakes with the up key so that the speed stays within what the distance to the pad allows. */
    static int land() throws Exception {
        boolean held = false;
        long end = System.currentTimeMillis() + 20000;
        while ((Integer) level("phase") == 1 && System.currentTimeMillis() < end) {
            double distance = 150 - (lander("posY") / 65536.0);
            double allowed = Math.max(0.4, 0.6 * Math.sqrt(Math.max(distance, 0) / 4));
            boolean brake = lander("velY") / 65536.0 > allowed;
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
        assertEquals(3, level("phase"));
        return lander("power");
    }

    @Test
    public void landingsScoreTheFuelLeftAndWindStartsInRoundThree() throws Exception {
        Novus.toMenu();
        Novus.pick(1);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.LANDER));

        int first = land();
        assertTrue(first < 1024);
        assertTrue(Phone.waitFor(() -> (Integer) level("round") == 2));
        assertEquals(first, lander("score"));
        assertEquals(1024, lander("power"));
        assertEquals(0, lander("windLevel"));
        assertEquals(0, lander("wind"));
        assertEquals(3, level("turnsLeft"));

        int second = land();
        assertTrue(Phone.waitFor(() -> (Integer) level("round") == 3));
        assertEquals(first + second, lander("score"));
        assertEquals(3, lander("windLevel"));
        int wind = lander("wind");
        assertTrue(wind >= -3 && wind <= 3);
        assertEquals(wind, Novus.game("landscape.wind"));
    }
}
