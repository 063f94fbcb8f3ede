/*
 * Launches the MIDlet, checks the logo screen's white corner and black middle pixel, enters the
 * menu, then picks each of five languages through item 2 and collects the text with id 54 in each;
 * four distinct texts are expected.
 */
package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import phone.Phone;

/** Logo screen, menu, five languages. */
public class Part011StartTest {

    @Test
    public void logoThenMenuWithoutStoreThenFiveLanguages() throws Exception {
        Novus.launch();
        assertTrue(Phone.waitFor(() -> Phone.screen(176, 220)[5 * 176 + 5] == 0xFFFFFF));
        assertEquals(0, Phone.screen(176, 220)[100 * 176 + 5]);
        Phone.key(Novus.SELECT);
        assertTrue(Phone.waitFor(() -> Novus.state() == Novus.MENU));

        Set<String> scores = new HashSet<>();
        for (int language = 4; language >= 0; language--) {
            Novus.pick(2);
            // The language list has five items; picking before it shows would search the old menu.
            assertTrue(Phone.waitFor(() -> ((int[]) Novus.game("menu.items")).length == 5));
            Novus.pick(9 + language);
            int chosen = language;
            assertTrue(Phone.waitFor(() -> Novus.gameInt("font.languageIndex") == chosen
                    && ((int[]) Novus.game("menu.items")).length == 5));
            Object table = Phone.get(Phone.type("com.torvato.novusapp.Texts"), "table");
            // Game.font and Lang.strings must both equal the table held by Texts.
            assertEquals(table, Novus.game("font"));
            assertEquals(table, Phone.get(Phone.type("com.torvato.novusapp.Lang"), "strings"));
            byte[] data = (byte[]) Phone.get(table, "textData");
            short[] offsets = (short[]) Phone.get(table, "textOffsets");
            StringBuilder score = new StringBuilder();
            // The text starts at offsets[54] and stops at the first byte not above zero; each byte
            // becomes one char.
            for (int at = offsets[54]; data[at] > 0; at++) {
                score.append((char) data[at]);
            }
            scores.add(score.toString());
        }
        // "Score" reads the same in English and French; the other three differ.
        assertEquals(4, scores.size());
    }
}
