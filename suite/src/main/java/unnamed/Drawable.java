package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet of equal frames, also used as a fixed-width bitmap font. Frame f sits at column
 * f % segment and row f / segment; a unit's mirrored frames are its second row. As a font, the
 * glyph of a character is the frame at its index in the character map.
 */
public final class Drawable {

	public int width;
	public int height;
	public int frameWidth;
	public int frameHeight;
	public int originX;
	public int originY;
	/** Frames per row. */
	public int segment;
	/** Rows. */
	public int segments;

	private Image image;
	private String chars;

	public Drawable(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		width = this.frameWidth = originX = frameWidth;
		height = this.frameHeight = originY = frameHeight;
		segment = image.getWidth() / frameWidth;
		segments = image.getHeight() / frameHeight;
	}

	/** A font: the sheet's frames are the glyphs of chars, in order. */
	public Drawable(Image image, int frameWidth, int frameHeight, String chars) {
		this(image, frameWidth, frameHeight);
		this.chars = chars;
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - (frame % segment) * frameWidth, y - (frame / segment) * frameHeight,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		draw(g, frame, x, y);
	}

	public final void drawAt(Graphics g, int x, int y) {
		draw(g, 0, x, y);
	}

	public final void draw(Graphics g, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = chars.indexOf(Character.toUpperCase(text.charAt(i)));
			if (glyph > 0) {
				draw(g, glyph, x + i * frameWidth, y);
			}
		}
	}

	public final void drawText(Graphics g, String text, int x, int y) {
		draw(g, text, x, y);
	}

	public final int textWidth(String text) {
		return text.length() * frameWidth;
	}

	public final int width(String text) {
		return textWidth(text);
	}
}
