package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/**
 * The suite's JAD sets GMG_Property_4 (the address on this machine): the menu offers "more games";
 * back returns from the store screen, select hands the address to the handset and ends the MIDlet.
 */
public class Part011StoreTest {

    @Test
    public void storeScreenBackReturnsSelectOpensTheLinkAndEnds() throws Exception {
        Novus.toMenu();
        assertEquals("http://127.0.0.1/more-games", Phone.get(Phone.type("com.torvato.novusapp.SplashScreen"), "storeUrl"));
        assertEquals(5, Novus.gameInt("menu.count"));

        Novus.pick(3);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.STORE));
        assertTrue((Boolean) Phone.get(Phone.type("com.torvato.novusapp.Settings"), "showStore"));
        assertEquals(4, Phone.get(Phone.type("com.torvato.novusapp.SplashScreen"), "screenState"));
        Phone.key(Novus.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));
        assertFalse((Boolean) Phone.get(Phone.type("com.torvato.novusapp.Settings"), "showStore"));

        Novus.pick(3);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.STORE));
        Class<?> engine = Phone.type("com.torvato.novusapp.GameEngine");
        Novus.hold(Novus.SELECT);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(engine, "running")));
        assertTrue(Novus.ended());
    }
}
