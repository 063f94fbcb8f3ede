package stab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** A new campaign: loading with the spinner, the briefing's pages, the stage, the pause menu. */
public class Part015PlayTest {

    @Test
    public void loadingBriefingStageAndPause() throws Exception {
        Object game = Stab.launch();
        Phone.key(Stab.RIGHT_SOFT); // no sound
        Stab.newCampaign();

        // Loading: one step per frame, the spinner moving with the step.
        Object menu = Stab.g("menu");
        int most = 0;
        assertTrue(Phone.waitFor(() -> Stab.i(menu, "screenState") == 1));
        while (Stab.i(menu, "screenState") != 0) {
            if (Stab.i(menu, "screenState") == 10) {
                most = Math.max(most, Stab.i(menu, "spinnerIndex"));
            }
            Thread.sleep(20);
        }
        assertTrue("spinner steps " + most, most >= 14);

        // Briefing: "Mission 1: Stage 1", the portrait, pages added by Next; the last one offers Start.
        Stab.overlay(0);
        assertEquals("Mission 1: Stage 1", String.join(" ", (String[]) Phone.get(menu, "textLines")));
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(menu, "labelsVisible")));
        int x = Stab.i(menu, "panelX") + 5, y = Stab.i(menu, "panelY") + 5;
        assertEquals(0x556677, Phone.screen(176, 208)[y * 176 + x]);
        String[] labels = (String[]) Phone.get(menu, "softKeyLabels");
        for (int page = 1; page < 4; page++) {
            assertEquals("Next", labels[0]);
            Phone.key(Stab.LEFT_SOFT);
            assertEquals(page, Stab.i(menu, "menuIndex"));
        }
        assertEquals("Start", labels[0]);
        assertEquals(4, Stab.size(menu, "items"));
        Phone.key(Stab.LEFT_SOFT);
        // A beginner gets the controls page before the stage.
        Stab.overlay(14);
        Phone.key(Stab.LEFT_SOFT);
        Object engine = Stab.stage();

        // The stage scrolls; the player drives right; the turret aims up and fires; waves come.
        Object player = Phone.get(engine, "player");
        Object turret = Phone.get(engine, "turret");
        int distance = Stab.i(engine, "distance");
        int px = Stab.i(player, "h");
        Stab.hold(Stab.RIGHT, 500);
        assertTrue(Stab.i(engine, "distance") > distance);
        assertTrue(Stab.i(player, "h") > px);
        // A ground unit coming along the road is shot by the turret aimed forward and counted in the kills.
        engine.getClass().getMethod("spawnProjectile", int.class, int.class, int.class, int.class).invoke(engine, 6, 170, 0, 1);
        Phone.display().keyPressed(Stab.FIRE);
        assertTrue(Phone.waitFor(() -> Stab.i(game, "i") > 0));
        Phone.display().keyReleased(Stab.FIRE);
        Phone.key(Stab.UP);
        assertEquals(1, Stab.i(turret, "aim"));
        assertTrue((Boolean) Phone.get(player.getClass(), "c_4"));
        Phone.display().keyPressed(Stab.FIRE);
        assertTrue(Phone.waitFor(() -> Stab.size(engine, "actors") >= 2));
        Phone.display().keyReleased(Stab.FIRE);
        assertTrue(Phone.waitFor(() -> Stab.size(engine, "projectiles") > 0 && Stab.i(game, "t") > 0));

        // A pickup comes along the ground to the player: five more hits.
        Phone.set(game, "d_3", 8);
        java.lang.reflect.Method spawn = engine.getClass().getMethod("spawnActor", Phone.type("ru.newedge.stab.Bullet"), int.class);
        spawn.invoke(engine, null, 26);
        int before = 0;
        long end = System.currentTimeMillis() + 10000;
        while (Stab.size(engine, "decoys") > 0 && System.currentTimeMillis() < end) {
            before = Stab.i(game, "d_3");
            Thread.sleep(5);
        }
        assertTrue("lives " + before + " then " + Stab.i(game, "d_3"), Stab.i(game, "d_3") >= before + 4);

        // HUD: the progress bar in green; the low-lives icon at three or fewer.
        int[] screen = Phone.screen(176, 208);
        assertEquals(0x55AA55, screen[6 * 176 + 36]);
        assertNotEquals(0xCC3333, screen[104 * 176 + 88]);
        Phone.set(game, "d_3", 3);
        assertEquals(0xCC3333, Phone.screen(176, 208)[104 * 176 + 88]);
        Phone.set(game, "d_3", 10);

        // Pause: sound toggles in place, Controls and back keep the cursor, Continue plays on.
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(2);
        Phone.key(Stab.DOWN);
        Phone.key(Stab.DOWN);
        Phone.key(Stab.FIRE);
        assertTrue((Boolean) Phone.get(game, "soundEnabled"));
        assertEquals(2, Stab.i(menu, "selectedIndex"));
        Phone.key(Stab.DOWN);
        Phone.key(Stab.FIRE);
        Stab.overlay(14);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.overlay(2);
        assertEquals(3, Stab.i(menu, "selectedIndex"));
        Phone.key(Stab.UP);
        Phone.key(Stab.UP);
        Phone.key(Stab.UP);
        int paused = Stab.i(engine, "distance");
        Phone.key(Stab.FIRE);
        Stab.stage();
        assertTrue((Boolean) Phone.get(game, "c_7"));
        assertTrue(Phone.waitFor(() -> Stab.i(engine, "distance") > paused));

        // Restart loads the stage afresh; Quit goes back to the title.
        Phone.key(Stab.RIGHT_SOFT);
        Stab.overlay(2);
        Phone.key(Stab.DOWN);
        Phone.key(Stab.FIRE);
        Stab.overlay(0);
        assertNotEquals(engine, Stab.g("engine"));
        assertEquals(0, Stab.i(Stab.g("engine"), "distance"));
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(menu, "labelsVisible")));
        Phone.key(Stab.RIGHT_SOFT);
        Stab.overlay(14);
        Phone.key(Stab.LEFT_SOFT);
        Stab.stage();
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(2);
        Phone.key(Stab.UP);
        Phone.key(Stab.FIRE);
        Stab.title(1);
        assertEquals(null, Stab.g("engine"));
    }
}
