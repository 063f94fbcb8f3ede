package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

/** The shooter's HUD and wave banner, the next wave after an empty grid, and the pause menu. */
public class Part011ShooterRoundsTest {

    static boolean yellowIn(int[] screen, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (screen[y * 176 + x] == 0xFFFF00) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void hudWavesAndPause() throws Exception {
        Novus.play(0, Novus.SHOOTER);
        Object shooter = Novus.game("shooter");
        // The score label top left, the lives label top right, both in one frame.
        assertTrue(Phone.waitFor(() -> {
            int[] screen = Phone.screen(176, 220);
            return yellowIn(screen, 0, 2, 60, 17) && yellowIn(screen, 116, 2, 176, 17);
        }));

        // Every cell shot down: the empty grid starts wave 2, with its banner, sooner bombs and a new reveal.
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(shooter, "roundRunning")));
        Object cells = Phone.get(shooter, "cells");
        Phone.key(Novus.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> (Boolean) Novus.game("menu.paused")));
        // The menu opens inside a shooter tick that still runs on; a key the menu takes shows that tick is over.
        Phone.key(Novus.DOWN);
        assertTrue(Phone.waitFor(() -> Novus.gameInt("menu.selected") == 1));
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                Array.setInt(Array.get(Array.get(cells, col), row), 3, 0);
            }
        }
        int animFrame = (Integer) Phone.get(shooter, "animFrame");
        Thread.sleep(200);
        assertEquals(animFrame, Phone.get(shooter, "animFrame"));
        assertEquals(1, Phone.get(shooter, "wave"));
        Novus.pick(4);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(shooter, "wave") == 2 && (Boolean) Phone.get(shooter, "roundRunning")));
        assertFalse((Boolean) Novus.game("menu.paused"));
        assertEquals(26, Phone.get(shooter, "reloadTime"));
        assertTrue(Phone.waitFor(() -> yellowIn(Phone.screen(176, 220), 60, 30, 116, 47)));

        // An interruption (the MIDlet paused and resumed) opens the pause menu; Quit goes to the menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.waitFor(() -> (Boolean) Novus.game("menu.paused")));
        assertFalse((Boolean) Novus.game("interrupted"));
        Novus.pick(5);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
        assertFalse((Boolean) Novus.game("menu.paused"));
    }
}
