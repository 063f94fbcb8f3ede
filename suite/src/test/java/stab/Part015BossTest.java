package stab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** A mission with a boss (level 3, index 2): its health bar, shooting it down, the mission record. */
public class Part015BossTest {

    @Test
    public void bossMission() throws Exception {
        Object game = Stab.launch();
        Object engine = Stab.mission(2);
        assertEquals(1, Stab.i(game, "stageMode"));
        assertEquals(2, Stab.i(game, "stageLevel"));

        // At the end of the race the boss comes; the bar shows its health and turns red.
        Phone.set(game, "stageScore", 300);
        Stab.finishStage(engine);
        assertTrue(Phone.waitFor(() -> Stab.i(engine, "state") == 2));
        Object boss = Phone.get(engine, "boss");
        assertEquals(30, Stab.i(engine, "bossMaxHp"));
        Phone.set(boss, "hp", 15);
        assertTrue(Phone.waitFor(() -> Stab.i(engine, "healthWidth") == 53 && Stab.i(engine, "barR") > 100));

        // Driven under it with the turret straight up, the player shoots it down.
        Object turret = Phone.get(engine, "turret");
        Stab.hold(Stab.RIGHT, () -> Stab.i(Phone.get(engine, "player"), "fixedX") == 120 << 10);
        Stab.press(Stab.UP, () -> Stab.i(turret, "aim") == 1);
        Stab.press(Stab.UP, () -> Stab.i(turret, "aim") == 2);
        Phone.set(boss, "hp", 2);
        Phone.set(game, "lives", 50);
        Stab.hold(Stab.FIRE, () -> Stab.i(boss, "hp") == 0 && Stab.i(engine, "healthWidth") == 0);

        // Mission complete: the stats, then the mission's record with a name.
        Phone.set(game, "lives", 50);
        assertTrue(Phone.waitFor(() -> Stab.i(game, "screen") == 1));
        Stab.overlay(4);
        int score = Stab.i(game, "count");
        Phone.key(Stab.LEFT_SOFT);
        Stab.enterName("BOSS");
        Stab.overlay(13);
        assertEquals(2, Stab.i(game, "loadIndex"));
        assertEquals(score, ((int[]) Phone.get(game, "trophyValues"))[2]);
        assertEquals("BOSS", ((String[]) Phone.get(game, "trophyNames"))[2]);
    }

    @Test
    public void lastMissionBossRollsInOnTheGround() throws Exception {
        Object game = Stab.launch();
        Object engine = Stab.mission(8);

        // The boss waits for the road tile, then comes in on the ground and keeps pace at x 110.
        Stab.finishStage(engine);
        assertTrue(Phone.waitFor(() -> Stab.i(engine, "state") == 2));
        Object boss = Phone.get(engine, "boss");
        assertEquals(50, Stab.i(engine, "bossMaxHp"));
        assertTrue(Phone.waitFor(() -> Stab.i(boss, "fixedX") >> 10 <= 110));
        int x = Stab.i(boss, "fixedX");
        Thread.sleep(500);
        assertEquals(x, Stab.i(boss, "fixedX"));
        assertEquals(202, (Stab.i(boss, "fixedY") >> 10) + Stab.i(boss, "height"));
        assertEquals(106, Stab.i(engine, "healthWidth"));
    }
}
