package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import util.ScreenConfig;

/**
 * The Global Scorecard: fetches the score list from the score server and shows five rows of it
 * from y = top; up and down scroll. Select (handled by GameCanvas) goes back to the menu.
 */
final class Level implements Runnable {

    private final GameMIDlet midlet;
    private final ScreenConfig config;
    private final int top;
    /** Shown instead of the list while loading or when the list cannot be shown. */
    private String status = "Connecting...";
    private final Vector rows = new Vector();
    private int first;

    Level(GameMIDlet midlet, ScreenConfig config, int top) {
        this.midlet = midlet;
        this.config = config;
        this.top = top;
        new Thread(this).start();
    }

    public void run() {
        String reply = this.midlet.callServer(null);
        if (reply == null) {
            this.status = "No connection";
            return;
        }
        int start = 0;
        while (start < reply.length()) {
            int end = reply.indexOf('\n', start);
            if (end < 0) {
                end = reply.length();
            }
            if (end > start) {
                this.rows.addElement(reply.substring(start, end));
            }
            start = end + 1;
        }
        this.status = this.rows.isEmpty() ? "No scores yet" : null;
    }

    void draw(Graphics graphics) {
        TextRenderer.drawText(graphics, "Global Scorecard", ScreenConfig.width >> 1, this.top - 20, ScreenConfig.normalImage);
        if (this.status != null) {
            TextRenderer.drawText(graphics, this.status, ScreenConfig.width >> 1, this.top, ScreenConfig.normalImage);
            return;
        }
        for (int row = this.first; row < this.rows.size() && row < this.first + 5; ++row) {
            int y = this.top + 17 * (row - this.first);
            TextRenderer.drawText(graphics, row + 1 + "", 55, y, ScreenConfig.normalImage);
            TextRenderer.drawText(graphics, (String) this.rows.elementAt(row), 132, y, ScreenConfig.normalImage);
        }
    }

    void handleKey(int keyCode) {
        if ((keyCode == this.config.keyDown1 || keyCode == this.config.keyDown2) && this.first + 5 < this.rows.size()) {
            ++this.first;
        } else if ((keyCode == this.config.keyUp1 || keyCode == this.config.keyUp2) && this.first > 0) {
            --this.first;
        }
    }
}
