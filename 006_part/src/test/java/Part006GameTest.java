import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

public class Part006GameTest {

    static Object get(String type, String field) throws Exception {
        return Phone.get(Phone.type("control." + type), field);
    }

    static int num(String type, String field) throws Exception {
        return ((Number) get(type, field)).intValue();
    }

    static boolean at(int state, int screen) throws Exception {
        return num("GameControl", "gameState") == state && num("GameControl", "currentScreen") == screen;
    }

    @Test
    public void splashThenMainMenu() throws Exception {
        Phone.launch("control.GameMidlet");
        assertTrue(Phone.waitFor(() -> at(0, 2000000000)));
        assertTrue(Phone.waitFor(() -> at(1, 0)));
        String[] items = (String[]) get("Ui", "items");
        assertEquals("[Play, Options, Help, About, Quit]", java.util.Arrays.toString(items));
    }
}
