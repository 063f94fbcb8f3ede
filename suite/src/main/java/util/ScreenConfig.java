package util;

import game.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Screen size, key codes, fonts, text layout and the menu items of the hop game.
 */
public class ScreenConfig {

    /** Set by the MIDlet from the full-screen canvas before the canvas is shown. */
    public static int width;
    public static int height;
    /** The image fonts: TextRenderer draws with the system font and tells them apart. */
    public static Image normalImage;
    public static TextRenderer textRenderer;

    // First codes: the handset's arrow, select and soft keys. Second codes: the digit keys, with
    // '*' and '#' standing in for the soft keys (the prompts say "Yes(*)" and "No(#)").
    public int keyUp1 = -1;
    public int keyUp2 = 50;
    public int keyDown1 = -2;
    public int keyDown2 = 56;
    public int keyLeft1 = -3;
    public int keyLeft2 = 52;
    public int keyRight1 = -4;
    public int keyRight2 = 54;
    public int keySelect1 = -5;
    public int keySelect2 = 53;
    public int keySoftLeft1 = -6;
    public int keySoftLeft2 = 42;
    public int keySoftRight1 = -7;
    public int keySoftRight2 = 35;
    /** Boost in flight: 6, as the help text says. */
    public int keyHash = 54;
    /** Brake in flight: 4, as the help text says. */
    public int keyStar = 52;

    public int loaded;
    /** Top line of a text page or menu. */
    public int textX;
    /** Line spacing of a text page or menu. */
    public int textY;
    /** Distance of the soft key labels from the screen's side edges and bottom. */
    public int softMargin = 32;
    public int softOffset = 23;
    public String[] menuItems;
    public Image selectedImage;
    /** Play sprites: cow, flower, milk carton. */
    public Image[] sprites;
    private boolean soundOn = true;

    /** Loads a PNG from the JAR; names are given without the extension. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public void loadAssets() {
        ScreenConfig.normalImage = ScreenConfig.loadImage("/fn");
        this.selectedImage = ScreenConfig.loadImage("/fs");
        ScreenConfig.textRenderer = new TextRenderer();
    }

    public void clearMenu() {
        this.menuItems = null;
    }

    public void buildMenu() {
        this.setMode(0);
    }

    public void loadSprites() {
        this.sprites = new Image[] {ScreenConfig.loadImage("/cow"),
                ScreenConfig.loadImage("/fl"), ScreenConfig.loadImage("/mk")};
    }

    /** Menu items of mode 99 (pause menu) or the main menu. */
    public void setMode(int mode) {
        if (mode == 99) {
            this.menuItems = new String[] {"Resume", "Restart", "Main Menu", "Quit"};
        } else {
            this.menuItems = new String[] {"Play", "Help", this.soundOn ? "Sound: On" : "Sound: Off",
                    "Top Scores", "Global Scorecard", "More Games", "Exit"};
        }
    }

    /** The middle value belongs to the image font's glyph layout; the system font needs none. */
    public void setLayout(int top, int glyphLayout, int spacing) {
        this.textX = top;
        this.textY = spacing;
    }

    /** Main menu item 2: flips the sound setting and rebuilds the menu with its new label. */
    public void resetLayout() {
        this.soundOn = !this.soundOn;
        this.setMode(0);
    }
}
