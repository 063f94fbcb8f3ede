package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** The lander from the menu: loading, gravity, thrust burning fuel, the HUD, pause and a fresh restart. */
public class Part011LanderTest {

    @Test
    public void flightThrustFuelHudPauseAndRestart() throws Exception {
        Novus.play(1, Novus.LANDER);
        assertTrue((Boolean) Novus.game("landscape.ready"));
        assertEquals(1, Novus.level("phase"));
        assertTrue(Phone.waitFor(() -> Novus.lander("posY") > 10 << 16));

        Novus.hold(Novus.UP);
        assertTrue(Phone.waitFor(() -> Novus.lander("velY") < 0));
        Novus.release(Novus.UP);
        int power = Novus.lander("power");
        assertTrue(power < 1024);
        assertEquals(0, (1024 - power) % 8);
        int[] life = (int[]) Novus.game("particles.life");
        int puffs = 0;
        for (int l : life) {
            puffs += l > 0 ? 1 : 0;
        }
        assertTrue(puffs > 0);

        Novus.hold(Novus.LEFT);
        assertTrue(Phone.waitFor(() -> Novus.lander("velX") < 0));
        Novus.release(Novus.LEFT);
        int spent = power - Novus.lander("power");
        assertTrue(spent > 0 && spent % 4 == 0);

        // The fuel bar (green while over half full) and the gauge's frame at 88-64.
        int[] screen = Phone.screen(176, 220);
        assertEquals(0x00A000, screen[200 * 176 + 5]);
        assertEquals(0x00A000, screen[100 * 176 + 24]);

        // A crash, then the pause menu's Quit, then a new flight starts fresh in phase 1.
        assertTrue(Phone.waitFor(() -> (Integer) Novus.level("phase") == 2));
        Phone.key(Novus.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> (Boolean) Novus.game("menu.paused")));
        Novus.pick(5);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
        Novus.pick(1);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.LANDER));
        assertEquals(1, Novus.level("phase"));
        assertEquals(3, Novus.level("turnsLeft"));
    }
}
