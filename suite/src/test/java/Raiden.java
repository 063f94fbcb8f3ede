import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import phone.Phone;

/** Shared steps of 001's tests: launch to the title, read and wait for RaidenCanvas's fields. */
abstract class Raiden {

    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;

    Displayable canvas;

    /** Launches Midlet from the suite and waits for its RaidenCanvas behind the trial check. */
    void launch() throws Exception {
        Phone.launch("Midlet");
        assertTrue(Phone.waitFor(() -> Phone.showing("RaidenCanvas")));
        canvas = Phone.current();
    }

    /** Launches Midlet from the suite and waits for the title behind the trial check. */
    void launchToTitle() throws Exception {
        launch();
        expect("gameState", 8);
    }

    /** From the title: sound off in the options (this machine has no sound device), back to the menu. */
    void soundOff() throws Exception {
        Phone.key(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.key('8');
        }
        Phone.key('5');
        Phone.key(RIGHT_SOFT);
        Phone.key(LEFT_SOFT);
    }

    int field(String name) throws Exception {
        return (Integer) Phone.get(canvas, name);
    }

    void expect(String name, int value) throws Exception {
        assertTrue(name + " " + field(name), Phone.waitFor(() -> field(name) == value));
    }
}
