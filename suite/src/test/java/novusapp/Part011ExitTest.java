package novusapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's exit ends the MIDlet: the launcher shows again. */
public class Part011ExitTest {

    @Test
    public void exitReturnsToTheLauncher() throws Exception {
        Novus.toMenu();
        Novus.pick(15);
        assertTrue(Novus.ended());
    }
}
