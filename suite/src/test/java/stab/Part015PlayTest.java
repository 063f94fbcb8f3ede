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

        // Loading: one step per frame, the spinner moving with the step; it stays on the last step.
        Object menu = Stab.g("menu");
        Stab.overlay(0);
        assertTrue("spinner steps " + Stab.i(menu, "spinnerIndex"), Stab.i(menu, "spinnerIndex") >= 14);

        // Briefing: "Mission 1: Stage 1", the portrait, pages added by Next; the last one offers Start.
        assertEquals("Mission 1: Stage 1", String.join(" ", (String[]) Phone.get(menu, "textLines")));
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(menu, "labelsVisible")));
        int x = Stab.i(menu, "panelX") + 5, y = Stab.i(menu, "panelY") + 5;
        assertEquals(0x556677, Phone.screen(176, 208)[y * 176 + x]);
        String[] labels = (String[]) Phone.get(menu, "softKeyLabels");
        for (int page = 1; page < 4; page++) {
            assertEquals("Next", labels[0]);
            int shown = page;
            Stab.press(Stab.LEFT_SOFT, () -> Stab.i(menu, "menuIndex") == shown);
        }
        assertTrue(Phone.waitFor(() -> "Start".equals(labels[0])));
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
        int px = Stab.i(player, "fixedX");
        Stab.hold(Stab.RIGHT, () -> Stab.i(engine, "distance") > distance && Stab.i(player, "fixedX") > px);
        // A ground unit coming along the road is shot by the turret aimed forward and counted in the kills.
        engine.getClass().getMethod("spawnProjectile", int.class, int.class, int.class, int.class).invoke(engine, 6, 170, 0, 1);
        Stab.hold(Stab.FIRE, () -> Stab.i(game, "stageKills") > 0);
        Stab.press(Stab.UP, () -> Stab.i(turret, "aim") == 1 && (Boolean) Phone.get(player.getClass(), "aimMarkerShown"));
        Stab.hold(Stab.FIRE, () -> Stab.size(engine, "actors") >= 2);
        assertTrue(Phone.waitFor(() -> Stab.size(engine, "projectiles") > 0 && Stab.i(game, "stageSpawns") > 0));

        // A pickup comes along the ground to the player: five more hits.
        Phone.set(game, "lives", 8);
        java.lang.reflect.Method spawn = engine.getClass().getMethod("spawnActor", Phone.type("ru.newedge.stab.Bullet"), int.class);
        spawn.invoke(engine, null, 26);
        java.util.Vector<?> decoys = (java.util.Vector<?>) Phone.get(engine, "decoys");
        Object pickup = decoys.lastElement();
        // Its flag "removed" is set before the hits are added, and it leaves the list after.
        java.lang.reflect.Field taken = Phone.type("ru.newedge.stab.Bullet").getField("removed");
        int before = 0;
        long end = System.currentTimeMillis() + 10000;
        while (decoys.contains(pickup) && System.currentTimeMillis() < end) {
            int lives = Stab.i(game, "lives");
            if (!taken.getBoolean(pickup)) {
                before = lives;
            }
            Thread.sleep(5);
        }
        assertTrue("lives " + before + " then " + Stab.i(game, "lives"), Stab.i(game, "lives") >= before + 4);

        // HUD: the progress bar in green; the low-lives icon at three or fewer.
        int[] screen = Phone.screen(176, 208);
        assertEquals(0x55AA55, screen[6 * 176 + 36]);
        assertNotEquals(0xCC3333, screen[104 * 176 + 88]);
        Phone.set(game, "lives", 3);
        assertEquals(0xCC3333, Phone.screen(176, 208)[104 * 176 + 88]);
        Phone.set(game, "lives", 10);

        // Pause: sound toggles in place, Controls and back keep the cursor, Continue plays on.
        Phone.key(Stab.LEFT_SOFT);
        Stab.overlay(2);
        Stab.move(Stab.DOWN, 1);
        Stab.move(Stab.DOWN, 2);
        Stab.press(Stab.FIRE, () -> (Boolean) Phone.get(game, "soundEnabled") && Stab.i(menu, "selectedIndex") == 2);
        Stab.move(Stab.DOWN, 3);
        Phone.key(Stab.FIRE);
        Stab.overlay(14);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.overlay(2);
        assertTrue(Phone.waitFor(() -> Stab.i(menu, "selectedIndex") == 3));
        Stab.move(Stab.UP, 2);
        Stab.move(Stab.UP, 1);
        Stab.move(Stab.UP, 0);
        int paused = Stab.i(engine, "distance");
        Phone.key(Stab.FIRE);
        Stab.stage();
        assertTrue((Boolean) Phone.get(game, "soundOn"));
        assertTrue(Phone.waitFor(() -> Stab.i(engine, "distance") > paused));

        // Restart loads the stage afresh; Quit goes back to the title.
        Phone.key(Stab.RIGHT_SOFT);
        Stab.overlay(2);
        Stab.move(Stab.DOWN, 1);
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
        Stab.move(Stab.UP, 4);
        Phone.key(Stab.FIRE);
        Stab.title(1);
        assertEquals(null, Stab.g("engine"));
    }
}
