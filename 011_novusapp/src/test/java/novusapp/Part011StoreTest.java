package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import phone.Phone;

/**
 * A JAD that sets GMG_Property_4 (beside the suite's JAD, same JAR, the URL on this machine):
 * the menu offers "more games"; back returns from the store screen, select opens the link and
 * ends the MIDlet.
 */
public class Part011StoreTest {

    static final String URL = "http://localhost/more-games";

    @Test
    public void storeScreenBackReturnsSelectOpensTheLinkAndEnds() throws Exception {
        File suite = new File(System.getProperty("suite.jad"));
        File jad = new File(suite.getParentFile(), "novus-store.jad");
        String text = new String(Files.readAllBytes(suite.toPath()), "UTF-8");
        Files.write(jad.toPath(), (text.trim() + "\nGMG_Property_4: " + URL + "\n").getBytes("UTF-8"));
        System.setProperty("suite.jad", jad.getPath());

        Novus.toMenu();
        assertEquals(URL, Phone.get(Phone.type("com.torvato.novusapp.SplashScreen"), "storeUrl"));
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
        Files.delete(Paths.get(jad.getPath()));
    }
}
