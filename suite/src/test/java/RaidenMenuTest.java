import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Phone;

/** 001's screens around play: intro, loading, title, the main menu and what it opens, exit. */
public class RaidenMenuTest extends Raiden {

    @Test
    public void menuScreensAndExit() throws Exception {
        launch();

        // Intro splash (a key skips it), loading of 162 frames, then the title.
        Phone.key('1');
        expect("gameState", 8);
        expect("loadedCount", 162);
        assertTrue(Phone.waitFor(() -> ((Object[]) Phone.get(canvas, "images"))[3] != null));

        // The title scrolls the map behind the logo.
        int row = field("mapRow");
        assertTrue(Phone.waitFor(() -> field("mapRow") != row));

        // Main menu from the left soft key; without a continue point the cursor stops at item 1.
        Phone.key(LEFT_SOFT);
        expect("gameState", 15);
        expect("menuCursor", 1);
        Phone.key('2');
        expect("menuCursor", 6);
        Phone.key('8');
        expect("menuCursor", 1);

        // Options: the right soft key toggles sound, and the setting is saved at once.
        Phone.key('8');
        Phone.key('8');
        Phone.key('8');
        Phone.key(RIGHT_SOFT);
        expect("gameState", 11);
        Phone.key(RIGHT_SOFT);
        RecordStore store = RecordStore.openRecordStore("c2sraiden", false);
        assertArrayEquals(new byte[] {1}, store.getRecord(1));
        store.closeRecordStore();
        Phone.key('5');
        expect("gameState", 15);

        // Help pages down and back up, and never past its last page.
        Phone.key('2');
        Phone.key('2');
        Phone.key('5');
        expect("gameState", 12);
        Phone.key('8');
        int page = field("scrollLine");
        assertTrue(page > 0);
        for (int i = 0; i < 20; i++) {
            Phone.key('8');
        }
        int lines = field("aboutLineCount");
        assertTrue(field("scrollLine") < lines);
        Phone.key('2');
        assertTrue(field("scrollLine") < lines - page);
        Phone.key(LEFT_SOFT);

        // High scores and about, each back to the menu with FIRE.
        Phone.key('8');
        Phone.key('5');
        expect("gameState", 10);
        Phone.key('5');
        Phone.key('8');
        Phone.key('8');
        Phone.key('5');
        expect("gameState", 13);
        Phone.key('5');

        // Back from the main menu goes to the title; exit ends the MIDlet.
        Phone.key(LEFT_SOFT);
        expect("gameState", 8);
        Phone.key(LEFT_SOFT);
        Phone.key('2');
        Phone.key('5');
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List));
    }
}
