/**
 * Values shared between the game canvas and the menu.
 */
public final class Globals{
    // The latest score, copied by GameCanvas on every frame and shown by the menu.
    public static int score;
}
