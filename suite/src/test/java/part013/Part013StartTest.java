package part013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static part013.Part013.game;
import static part013.Part013.screen;
import static part013.Part013.state;

import org.junit.Test;

import phone.Phone;

/** Worms_2 from the launcher: language choice, loading, splash screens, title, exit prompt, menu. */
public class Part013StartTest {

    @Test
    public void languageLoadingSplashTitleMenuAndTheLanguageIsKept() throws Exception {
        Phone.launch("Worms.Worms_2");
        assertTrue(Phone.waitFor(() -> state() == 16));
        Phone.key(-1); // up from English wraps to Spanish
        Phone.key(-1);
        Phone.key(-5); // German
        assertTrue(Phone.waitFor(() -> state() == 10));
        assertEquals(20, screen());
        assertEquals("SCHNELLES SPIEL", ((String[]) game("strings"))[7]);
        assertTrue(((String[]) game("helpA")).length > 15);
        assertTrue(Phone.waitFor(() -> screen() == 0)); // the splash screens time out
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> screen() == 1));

        Phone.close();
        Phone.launch("Worms.Worms_2");
        assertTrue(Phone.waitFor(() -> state() == 16));
        assertEquals(3, ((Number) game("language")).intValue());
    }

    @Test
    public void theTitlesExitPromptEndsTheGame() throws Exception {
        Object canvasBefore;
        Phone.launch("Worms.Worms_2");
        assertTrue(Phone.waitFor(() -> state() == 16));
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 10));
        Phone.key(-1); // a key skips a splash screen, and does nothing on the title if they have timed out
        assertTrue(Phone.waitFor(() -> screen() == 0));
        Phone.key(-6);
        Phone.key(-6); // the prompt toggles off and on
        Phone.key(-6);
        assertTrue((Boolean) Part013.stat("SudokuScreen", "helpVisible"));
        canvasBefore = Part013.canvas();
        Phone.display().keyPressed(-5); // the MIDlet ends before the key is released
        assertTrue(Phone.waitFor(() -> Phone.display() != null && Phone.current() instanceof javax.microedition.lcdui.List));
        assertTrue((Boolean) Phone.get(canvasBefore, "exitRequested"));
    }
}
