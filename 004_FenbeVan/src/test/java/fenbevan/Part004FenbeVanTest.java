package fenbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Part 004: FenbeVan_2, started from the suite's launcher and driven by keys. */
public class Part004FenbeVanTest {

    static final String NAME = "FenbeVan.FenbeVan_2";
    MIDlet midlet;
    Object canvas;

    Object canvas() throws Exception {
        return Phone.get(midlet, "canvas");
    }

    int i(String field) throws Exception {
        return ((Number) Phone.get(canvas, field)).intValue();
    }

    int state() throws Exception {
        return i("state");
    }

    void set(String field, Object value) throws Exception {
        Class<?> type = canvas.getClass();
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** Launches the game and waits for the title after loading. */
    void launchToTitle() throws Exception {
        midlet = Phone.launch(NAME);
        assertTrue(Phone.waitFor(() -> Phone.get(midlet, "canvas") != null));
        canvas = canvas();
        assertTrue(Phone.waitFor(() -> state() == 1));
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    @Test
    public void loadsEveryImageAndModelThenShowsTheSpinningTitle() throws Exception {
        launchToTitle();
        assertEquals(10, i("loadStep"));
        // the last image of each loading stage
        assertNotNull(Phone.get(canvas, "titleLogo"));
        assertNotNull(Phone.get(canvas, "backgrounds"));
        assertNotNull(((Object[]) Phone.get(canvas, "shipImages"))[7]);
        assertNotNull(((Object[]) Phone.get(canvas, "bulletImages"))[2]);
        assertNotNull(((Object[]) Phone.get(canvas, "objectImages"))[7]);
        assertNotNull(((Object[]) Phone.get(canvas, "bossImages"))[4]);
        assertEquals(256, ((short[]) Phone.get(canvas, "sinTable"))[90]);
        assertEquals(-256, ((short[]) Phone.get(canvas, "cosTable"))[180]);
        int yaw = i("shipYaw");
        assertTrue(Phone.waitFor(() -> i("shipYaw") != yaw));
        assertTrue(Phone.waitFor(() -> i("titleY") == 0));
        // the model is drawn over the flat backdrop around (88, 70)
        int[] screen = Phone.screen(176, 208);
        int drawn = 0;
        for (int y = 40; y < 110; y++) {
            for (int x = 50; x < 126; x++) {
                if (screen[y * 176 + x] != 0x000020 && screen[y * 176 + x] != 0) {
                    drawn++;
                }
            }
        }
        assertTrue("model pixels: " + drawn, drawn > 100);
    }
}
