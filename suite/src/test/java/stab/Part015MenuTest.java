package stab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** The sound question and the title menus: options, help, about, exit, the play menu's locks, records. */
public class Part015MenuTest {

    @Test
    public void soundQuestionThenTitleMenus() throws Exception {
        Object game = Stab.launch();
        Phone.key(Stab.LEFT_SOFT); // Yes
        Stab.title(1);
        assertTrue((Boolean) Phone.get(game, "soundEnabled"));
        assertTrue((Boolean) Phone.get(game, "isLocked"));

        // Options: the sound line toggles in place; the lights setting takes the chosen value.
        Stab.choose(2);
        Stab.title(11);
        Stab.press(Stab.FIRE, () -> ((String[]) Phone.get(Stab.g("menu2"), "items"))[0].endsWith("(Off)"));
        assertFalse((Boolean) Phone.get(game, "soundEnabled"));
        Stab.choose(1);
        Stab.title(12);
        Stab.choose(1);
        Stab.title(11);
        assertEquals(0, Stab.i(game, "lights"));
        assertTrue(((String[]) Phone.get(Stab.g("menu2"), "items"))[1].endsWith("(Off)"));
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);

        // Help: three topics, the third a submenu; About; the cursor is kept per screen.
        Stab.choose(3);
        Stab.title(13);
        Stab.choose(2);
        Stab.title(23);
        Stab.choose(0);
        Stab.title(24);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(23);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(13);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);
        assertEquals(3, Stab.i(Stab.g("menu2"), "selectedIndex"));
        Stab.choose(4);
        Stab.title(14);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);

        // Play menu with no progress: missions past the first and all extras are locked.
        Stab.choose(0);
        Stab.title(2);
        assertEquals(21, ((int[]) Phone.get(Stab.g("menu2"), "itemValues"))[0]);
        Stab.choose(1);
        Stab.title(4);
        assertEquals("???", ((String[]) Phone.get(Stab.g("menu2"), "items"))[1]);
        Stab.choose(1);
        Stab.title(28);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(4);
        // Back on the list, a row past the sixth is still in the six rows shown.
        Stab.choose(7);
        Stab.title(28);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(4);
        assertTrue(7 - Stab.i(Stab.g("menu2"), "scrollOffset") < 6);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(2);
        Stab.choose(2);
        Stab.title(20);
        Phone.key(Stab.FIRE);
        Stab.title(27);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(20);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(2);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);

        // Records: the campaign list slides in over the title and goes back to the records menu.
        Stab.choose(1);
        Stab.title(7);
        Stab.choose(0);
        Stab.overlay(12);
        assertEquals(1, Stab.size(Stab.g("menu"), "items"));
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(7);
        Stab.choose(1);
        Stab.overlay(13);
        assertEquals(10, Stab.size(Stab.g("menu"), "items"));
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(7);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);

        // Exit asks first: No goes back, Yes ends the MIDlet.
        Stab.choose(5);
        Stab.title(15);
        Phone.key(Stab.RIGHT_SOFT);
        Stab.title(1);
        Stab.choose(5);
        Stab.title(15);
        Phone.key(Stab.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List));
    }
}
