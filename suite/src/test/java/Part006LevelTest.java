import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

public class Part006LevelTest {

    private static int cameraX() throws Exception {
        return Part006Phone.num("World", "cameraX");
    }

    @Test
    public void captionLevelPlayPauseMenuAndLostLife() throws Exception {
        Part006Phone.menu();
        Part006Phone.choose("Play");

        // the story caption before the level
        Part006Phone.caption("Stage 1");
        Phone.key(Part006Phone.SELECT);

        // level play: the player moves, the camera follows, the HUD is drawn
        assertTrue(Phone.waitFor(() -> Part006Phone.num("GameControl", "subState") == 4));
        assertTrue(Phone.waitFor(() -> !(Boolean) Part006Phone.get("Ui", "hudDirty")));
        int x0 = Part006Phone.player()[5];
        int camera0 = cameraX();
        assertTrue(Part006Phone.hold(Part006Phone.RIGHT, () -> Part006Phone.player()[5] > x0 + (40 << 6)));
        assertTrue(Phone.waitFor(() -> cameraX() > camera0 + (30 << 6)));
        assertTrue(Phone.waitFor(() -> Math.abs(cameraX() - Part006Phone.player()[5]) <= 2048));

        // the pause menu from the right soft key: resume, options, help, quit
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 2, 2);
        assertEquals("[Resume, Options, Help, Quit to menu]",
                java.util.Arrays.toString((String[]) Part006Phone.get("Ui", "items")));
        Part006Phone.press(Part006Phone.SELECT, 2, 1);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 2, 2);
        Part006Phone.choose("Options", 2, 4);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 2, 2);
        Part006Phone.choose("Help", 2, 3);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 2, 2);
        Part006Phone.press(Part006Phone.RIGHT_SOFT, 2, 1);

        // walking into the trap costs the life: retry puts the player back at the start
        assertTrue(Part006Phone.hold(Part006Phone.RIGHT, () -> Part006Phone.at(2, 7)));
        assertEquals("You lost a life", Part006Phone.get("Ui", "title"));
        Part006Phone.press(Part006Phone.SELECT, 2, 1);
        assertEquals(40 << 6, Part006Phone.player()[5]);

        // and quit, confirmed, goes back to the menu
        assertTrue(Part006Phone.hold(Part006Phone.RIGHT, () -> Part006Phone.at(2, 7)));
        Part006Phone.choose("Quit to menu", 2, 5);
        Part006Phone.press(Part006Phone.SELECT, 1, 0);
        Phone.close();
    }
}
