package stab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** An extra: the time run of area 1, its time on the HUD, the results and the time record. */
public class Part015TimeRunTest {

    @Test
    public void timeRun() throws Exception {
        Object game = Stab.launch();
        ((boolean[]) Phone.get(game, "extraUnlocked"))[0] = true;
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);
        Stab.choose(0);
        Stab.title(2);
        Stab.choose(2);
        Stab.title(20);
        Stab.choose(0);
        Object menu = Stab.g("menu");
        Stab.overlay(0);
        assertEquals("Extras", String.join(" ", (String[]) Phone.get(menu, "textLines")));
        Object engine = Stab.skipBriefing();
        assertEquals(2, Stab.i(game, "stageMode"));

        // The HUD counts the run's time from the distance.
        assertTrue(Phone.waitFor(() -> Stab.i(game, "stageTime") > 10));
        assertTrue(Phone.waitFor(() -> Math.abs((Stab.i(engine, "distance") >> 10) / 4 - Stab.i(game, "stageTime")) <= 20));

        // Passing the area's length does not end a time run.
        int[] lengths = (int[]) Phone.get(engine.getClass(), "areaLengths");
        Phone.set(engine, "distance", (lengths[0] + 10) << 10);
        Thread.sleep(500);
        assertEquals(1, Stab.i(engine, "state"));

        Stab.die();
        Stab.overlay(8);
        int time = Stab.i(game, "timeMs");
        assertTrue(time > 600); // the jump past the area length counts
        Phone.key(Stab.LEFT_SOFT);
        Stab.enterName("RUN");
        Stab.overlay(11);
        assertEquals(0, Stab.i(game, "loadIndex"));
        assertEquals(time, ((int[]) Phone.get(game, "awardTimes"))[0]);
        assertEquals("RUN", ((String[]) Phone.get(game, "awardNames"))[0]);
        assertEquals(2, Stab.size(menu, "items"));
    }
}
