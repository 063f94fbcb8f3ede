package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The loading and round-building overlay: a plain background with a progress bar. show(n) starts
 * a bar of n steps; each clear() advances it by one step.
 */
public final class MessageOverlay {

	private int steps;

	private int done;

	public MessageOverlay(GameCanvas canvas) {
	}

	public final void show(int n) {
		steps = n;
		done = 0;
	}

	public final void clear() {
		if (done < steps) {
			done++;
		}
	}

	public final void paint(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setColor(0x14, 0x0A, 0x64);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(20, h / 2 - 4, w - 41, 8);
		if (steps > 0) {
			g.fillRect(22, h / 2 - 2, (w - 44) * done / steps, 5);
		}
	}
}
