package stab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import phone.Phone;

/**
 * The campaign: stage stats, a trophy, the next mission, results on a death, progress kept across
 * starts, and at the end the medal, the debrief and a new record entered into the campaign list.
 */
public class Part015CampaignTest {

    @Test
    public void campaign() throws Exception {
        Object game = Stab.launch();
        Phone.key(Stab.RIGHT_SOFT);
        Stab.newCampaign();
        Object menu = Stab.g("menu");
        Object engine = Stab.skipBriefing();

        // Stage complete: the stats take the engine's score, kills and spawns.
        Stab.finishStage(engine);
        Stab.overlay(4);
        assertEquals(Stab.i(game, "stageScore"), Stab.i(game, "count"));
        assertEquals(Stab.i(game, "stageKills"), Stab.i(game, "hits"));
        assertEquals(Stab.i(game, "stageSpawns"), Stab.i(game, "total"));
        assertTrue(Stab.i(game, "total") > 0);
        int kills = Stab.i(game, "hits");

        // Next: the level advances, a trophy for taking no hit shows, then the next-mission prompt.
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(0);
        assertEquals(1, Stab.i(game, "level"));
        assertEquals(1, Stab.i(game, "progress"));
        assertEquals(kills, Stab.i(game, "bonusA"));
        assertTrue(((boolean[]) Phone.get(game, "levelUnlocked"))[1]);
        assertFalse(((boolean[]) Phone.get(game, "awardPending"))[1]);
        assertEquals(((Object[]) Phone.get(menu, "trophyImages"))[1], Phone.get(menu, "awardImage"));
        Stab.pageThrough(menu, Stab.RIGHT_SOFT);
        Stab.overlay(9);
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(0);
        assertEquals("Mission 2: Stage 2", String.join(" ", (String[]) Phone.get(menu, "textLines")));
        engine = Stab.skipBriefing();

        // A death: results; no restart goes back to the title.
        Stab.die();
        Stab.overlay(8);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);

        // Closed and started again: the campaign continues at mission 2.
        Phone.close();
        game = Stab.launch();
        assertEquals(1, Stab.i(game, "progress"));
        assertTrue(((boolean[]) Phone.get(game, "levelUnlocked"))[1]);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);
        Stab.choose(0);
        Stab.title(2);
        Stab.choose(0);
        Stab.title(5);
        Stab.choose(0);
        menu = Stab.g("menu");
        Stab.overlay(0);
        assertEquals(1, Stab.i(game, "level"));
        engine = Stab.skipBriefing();

        // As if it were the last mission: the medal, trophies, the debrief, then the new record.
        Phone.set(game, "stageScore", 500);
        Stab.finishStage(engine);
        Stab.overlay(4);
        Phone.set(game, "level", 8);
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(0);
        assertTrue((Boolean) Phone.get(game, "gameOver"));
        assertTrue(((boolean[]) Phone.get(game, "extraUnlocked"))[2]);
        int medal = Stab.i(game, "medalIndex");
        assertEquals(((Object[]) Phone.get(menu, "medalImages"))[medal - 1], Phone.get(menu, "awardImage"));
        while (Stab.i(menu, "screenState") == 0 && Phone.get(menu, "awardImage") != null) {
            Stab.pageThrough(menu, Stab.RIGHT_SOFT);
            Thread.sleep(300);
        }
        Stab.overlay(0);
        assertEquals("Campaign complete", String.join(" ", (String[]) Phone.get(menu, "textLines")));
        Stab.pageThrough(menu, Stab.LEFT_SOFT);
        assertTrue("state " + Stab.i(menu, "screenState") + " " + Stab.i(menu, "phase") + " " + Stab.i(game, "screen") + " " + Stab.i(game, "loadIndex") + " " + Phone.current(), Phone.waitFor(() -> Phone.current() instanceof TextBox));
        assertEquals(0, Stab.i(game, "loadIndex"));
        Stab.enterName("ACE");
        Stab.overlay(12);
        assertEquals("ACE", ((String[]) Phone.get(game, "medalNames"))[0]);
        assertEquals(Stab.i(game, "bonusB"), ((int[]) Phone.get(game, "medalValues"))[0]);
        assertEquals("ACE", Phone.get(menu, "items").toString().replaceAll(".*, ", "").replace("]", ""));
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);
        assertEquals(0, Stab.i(game, "progress"));
        assertEquals(-1, Stab.i(game, "loadIndex"));
    }
}
