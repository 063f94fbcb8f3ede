/*
 * Walks the main menu of control.GameMidlet with the Part006Phone helpers, which read
 * GameControl's state and screen and the Ui and Sound fields by name. One test passes the splash,
 * visits Help, About and Options, turns sound off, then launches again to see that setting read
 * back. The other opens Quit, backs out with the right soft key, then confirms and waits for the
 * launcher's List.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

public class Part006MenuTest {

    /**
     * The current list entries as one string, compared whole with the expected menu.
     */
    private static String texts() throws Exception {
        return java.util.Arrays.toString((String[]) Part006Phone.get("Ui", "items"));
    }

    @Test
    public void splashThenMenuHelpAboutOptionsSaved() throws Exception {
        Phone.launch("control.GameMidlet");
        // The splash's state and screen pair is reached first, then the main menu at state 1,
        // screen 0.
        assertTrue(Phone.waitFor(() -> Part006Phone.at(0, 2000000000)));
        Part006Phone.waitAt(1, 0);
        assertEquals("[Play, Options, Help, About, Quit]", texts());

        Part006Phone.choose("Help", 1, 6);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 1, 0);

        Part006Phone.choose("About", 1, 7);
        assertTrue((String) Part006Phone.get("Ui", "text"), ((String) Part006Phone.get("Ui", "text")).contains("V 1.0"));
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 1, 0);

        assertTrue((Boolean) Part006Phone.get("Sound", "enabled"));
        Part006Phone.choose("Options", 1, 5);
        Phone.key(Part006Phone.SELECT);
        assertTrue(Phone.waitFor(() -> !(Boolean) Part006Phone.get("Sound", "enabled")));
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 1, 0);

        // the setting is saved: a new start reads it back
        Phone.close();
        Part006Phone.menu();
        assertFalse((Boolean) Part006Phone.get("Sound", "enabled"));
        Phone.close();
    }

    @Test
    public void quitAsksThenEnds() throws Exception {
        Part006Phone.menu();
        Part006Phone.choose("Quit", 3, 2);
        assertEquals("Quit the game?", Part006Phone.get("Ui", "title"));
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 1, 0);

        Part006Phone.choose("Quit", 3, 2);
        Phone.key(Part006Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List));
    }
}
