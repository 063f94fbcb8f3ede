/*
 * Checks a trial limit across two launches: the first launch of Midlet reaches a RaidenCanvas,
 * while a second launch after closing shows a Form with the expiry text as its first item. The
 * second MIDlet's canvas field stays null throughout, even across a pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

public class MidletTrialTest {

    @Test
    public void firstLaunchPlaysThenTheTrialHasExpired() throws Exception {
        Phone.launch("Midlet");
        assertTrue(Phone.waitFor(() -> Phone.showing("RaidenCanvas")));

        Phone.close();
        // The second MIDlet instance is kept so its canvas field can be read by name at both
        // checks.
        MIDlet second = Phone.launch("Midlet");
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof Form));
        Form expired = (Form) Phone.current();
        assertEquals("This trial application has expired. Please download the full version",
                ((StringItem) expired.get(0)).getText());
        assertEquals(null, Phone.get(second, "canvas"));

        // A pause and resume after the expired check must not start the game.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.settle();
        assertEquals(null, Phone.get(second, "canvas"));
        assertFalse(Phone.current().getClass().getName().equals("RaidenCanvas"));
    }
}
