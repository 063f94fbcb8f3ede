package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.ScreenConfig;

/**
 * Draws text centred on the screen. The system font stands in for the image font each call is
 * handed: ScreenConfig.normalImage draws white, any other font image (the selected one) yellow.
 * The glyphs '{' and '}' of the image font are the up and down arrows.
 */
public final class TextRenderer {

    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String[] lines = new String[0];

    /** Breaks the text into lines of at most charsPerLine characters, at spaces. */
    public void setText(String text, int charsPerLine) {
        Vector page = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (word.length() == 0) {
                continue;
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > charsPerLine) {
                page.addElement(line);
                line = word;
            } else {
                line = line.length() == 0 ? word : line + " " + word;
            }
        }
        if (line.length() > 0) {
            page.addElement(line);
        }
        this.lines = new String[page.size()];
        page.copyInto(this.lines);
    }

    public void drawPage(Graphics graphics, int top, int lineSpacing, Image font) {
        for (int i = 0; i < this.lines.length; ++i) {
            TextRenderer.drawText(graphics, this.lines[i], ScreenConfig.width >> 1, top + i * lineSpacing, font);
        }
    }

    public static void drawText(Graphics graphics, String text, int centerX, int top, Image font) {
        graphics.setColor(font == ScreenConfig.normalImage ? 0xFFFFFF : 0xFFFF00);
        if (text.equals("{") || text.equals("}")) {
            int tip = text.equals("{") ? top : top + 6;
            int base = text.equals("{") ? top + 6 : top;
            graphics.fillTriangle(centerX, tip, centerX - 5, base, centerX + 5, base);
            return;
        }
        graphics.setFont(FONT);
        graphics.drawString(text, centerX, top, Graphics.TOP | Graphics.HCENTER);
    }
}
