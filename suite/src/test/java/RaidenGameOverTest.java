import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Phone;

/** 001's game over: the boss shoots down every plane, and the score goes into the saved table. */
public class RaidenGameOverTest extends Raiden {

    @Test
    public void losingTheLastPlaneSavesTheScore() throws Exception {
        launchToTitle();
        // Sound off, then a new game.
        soundOff();
        Phone.key(LEFT_SOFT);
        Phone.key(RIGHT_SOFT);
        expect("gameState", 7);

        // Volleys on 0 until something is shot down, then the plane waits for the boss's shots.
        assertTrue(Phone.waitFor(() -> {
            Phone.key('0');
            return field("score") > 0;
        }));
        expect("bombs", 0);
        expect("gameState", 8);
        int score = ((int[]) Phone.get(canvas, "highScores"))[0];
        assertTrue(score > 0);
        RecordStore store = RecordStore.openRecordStore("c2sraiden", false);
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(store.getRecord(2))).readInt());
        store.closeRecordStore();
    }
}
