import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the handset's fonts.
 */
public final class TextRenderer{
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static void drawString(Graphics g, String text, int x, int y, int anchor, Font font){
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    // Draws the text one character at a time, with spacing extra pixels between the characters.
    public static void drawStringSpaced(Graphics g, String text, int x, int y, int anchor, int spacing, Font font){
        g.setFont(font);
        for(int i = 0; i < text.length(); ++i){
            g.drawChar(text.charAt(i), x, y, anchor);
            x += font.charWidth(text.charAt(i)) + spacing;
        }
    }
}
