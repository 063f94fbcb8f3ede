package part013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Worms_2 from the launcher: language choice, loading, splash screens, title and main menu. */
public class Part013StartTest {

    static Object canvas() throws Exception {
        return Phone.current();
    }

    static int state() throws Exception {
        return ((Number) Phone.get(canvas(), "state")).intValue();
    }

    static int screen() throws Exception {
        return ((Number) Phone.get(Phone.type("unnamed.SudokuScreen"), "screenState")).intValue();
    }

    static Object game(String field) throws Exception {
        return Phone.get(Phone.type("unnamed.GameState"), field);
    }

    @Test
    public void languageLoadingSplashTitleMenu() throws Exception {
        Phone.launch("Worms.Worms_2");
        assertTrue(Phone.waitFor(() -> canvas() != null && canvas().getClass().getName().equals("unnamed.GameCanvas")));
        assertTrue(Phone.waitFor(() -> state() == 16));
        Phone.key(-2); // French
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> state() == 10));
        assertEquals(20, screen());
        assertEquals("PARTIE RAPIDE", ((String[]) game("strings"))[7]);
        assertTrue(Phone.waitFor(() -> screen() == 0));
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> screen() == 1));
    }
}
