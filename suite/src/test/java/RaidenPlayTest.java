import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Phone;

/** 001's play: a new game, moving and firing, pickups, the special bomb, the pause menu, stage
 * clear into the next level with its continue point, and continuing from it. */
public class RaidenPlayTest extends Raiden {

    @Test
    public void playClearsTheStageAndContinuesFromIt() throws Exception {
        launchToTitle();

        // Sound off, then a new game from the menu with level 1's music.
        soundOff();
        for (int i = 0; i < 3; i++) {
            Phone.key('2');
        }
        Phone.key('5');
        expect("gameState", 7);
        expect("musicTrack", 0);
        expect("bombs", 3);

        // Hold right to move, then back to the middle.
        Phone.display().keyPressed('6');
        assertTrue(Phone.waitFor(() -> field("planeX") > 100));
        Phone.display().keyReleased('6');
        Phone.display().keyPressed('4');
        assertTrue(Phone.waitFor(() -> field("planeX") <= 78));
        Phone.display().keyReleased('4');

        // The special bomb costs one of three.
        Phone.key('*');
        expect("autoShots", 2);

        // Pause from the left soft key, resume with Back.
        Phone.key(LEFT_SOFT);
        expect("gameState", 15);
        expect("pauseMode", -1);
        Phone.key(LEFT_SOFT);
        expect("gameState", 7);

        // Auto-fire on: enemies die for points, the carrier's pickup and the side pickup upgrade
        // the weapons, the boss brings its music and its defeat clears the stage.
        Phone.key('5');
        expect("autoFireOn", 1);
        assertTrue(Phone.waitFor(() -> field("score") > 0));
        assertTrue(Phone.waitFor(() -> ((int[]) Phone.get(canvas, "weaponType"))[1] != 0
                && ((int[]) Phone.get(canvas, "weaponLevel"))[0] > 0));
        expect("musicTrack", 3);
        expect("musicTrack", 4);
        assertTrue(Phone.waitFor(() -> field("score") >= 10000));

        // The next level loads and its continue point is saved.
        assertTrue(Phone.waitFor(() -> field("level") == 2 && field("gameState") == 7));
        expect("musicTrack", 1);
        RecordStore store = RecordStore.openRecordStore("c2sraiden", false);
        assertEquals(2, store.getRecord(3)[3]);
        store.closeRecordStore();

        // Exit from the pause menu goes to the title, and the menu then offers Continue (item 0),
        // which starts at level 2.
        Phone.key(LEFT_SOFT);
        expect("gameState", 15);
        for (int i = 0; i < 4; i++) {
            Phone.key('8');
        }
        expect("pauseCursor", 6);
        Phone.key('5');
        expect("gameState", 8);
        Phone.key(LEFT_SOFT);
        expect("menuCursor", 0);
        Phone.key('5');
        expect("gameState", 7);
        expect("level", 2);

        // Hiding the screen shows the pause menu; Back plays on.
        Phone.display().setCurrent(new javax.microedition.lcdui.Form("call"));
        expect("gameState", 15);
        Phone.display().setCurrent(canvas);
        assertTrue(Phone.waitFor(() -> Phone.current() == canvas));
        Phone.key(LEFT_SOFT);
        expect("gameState", 7);
    }
}
