import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

public class Part006ProgressTest {

    private static String items() throws Exception {
        return java.util.Arrays.toString((String[]) Part006Phone.get("Ui", "items"));
    }

    @Test
    public void finishedLevelSavesProgressContinueInterruptionAndEnding() throws Exception {
        Part006Phone.menu();
        Part006Phone.choose("Play");
        Part006Phone.caption("Stage 1");
        Phone.key(Part006Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Part006Phone.num("GameControl", "subState") == 4));

        // level finished: select leads to the next level's caption and saves the progress
        Part006Phone.jumpAndFinish(140);
        Phone.key(Part006Phone.SELECT);
        Part006Phone.caption("Stage 2");
        assertEquals(1, Part006Phone.num("GameControl", "levelIndex"));

        // a new start offers Continue; Play over the saved game asks first
        Phone.close();
        Part006Phone.menu();
        assertEquals("[Continue, Play, Options, Help, About, Quit]", items());
        Part006Phone.choose("Play", 1, 13);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 1, 0);

        // Continue goes straight into the saved level
        Part006Phone.choose("Continue");
        assertTrue(Phone.waitFor(() -> Part006Phone.at(2, 1) && Part006Phone.num("GameControl", "subState") == 4));
        assertEquals(1, Part006Phone.num("GameControl", "levelIndex"));

        // hiding the screen: the "press any key" page, then the pause menu
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().pauseApp();
        Part006Phone.waitAt(2, 8);
        MIDletBridge.getMIDletAccess().startApp();
        Part006Phone.press('7', 2, 2);
        Part006Phone.press(Part006Phone.SELECT, 2, 1);

        // after the last level: the ending caption, then the menu
        Part006Phone.jumpAndFinish(120);
        Phone.key(Part006Phone.SELECT);
        Part006Phone.caption("The end");
        Part006Phone.press(Part006Phone.SELECT, 1, 0);
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());

        // confirming Play over the saved game starts again from the first level
        Part006Phone.choose("Play", 1, 13);
        Phone.key(Part006Phone.SELECT);
        assertTrue(Phone.waitFor(() -> "Stage 1".equals(Part006Phone.get("Ui", "title"))));
        assertEquals(0, Part006Phone.num("GameControl", "levelIndex"));
        Phone.close();
    }
}
