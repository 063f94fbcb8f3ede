package gamecontrol_view;

import game.TextRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.ScreenConfig;

/**
 * Draws the play field of the model: sky, platforms, the pickup, the cow with its aim arrow and
 * puffs, the score, the time left and the boost and brake counts; at the end of a round the
 * mainImage banner.
 */
public class GameRenderer {

    public Image mainImage;
    public Image secondaryImage;
    public Image digitImage;
    private final GameModel model;

    public GameRenderer(GameModel model) {
        this.model = model;
    }

    public void reset() {
        this.digitImage = ScreenConfig.loadImage("/num");
    }

    public void render(Graphics graphics) {
        GameModel m = this.model;
        Stage s = m.stage;
        Image[] sprites = m.config.sprites;
        graphics.setColor(0x80C8F0);
        graphics.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        for (int i = 0; i < 2; ++i) {
            graphics.setColor(0x30A030);
            graphics.fillRect(s.platformX[i] - s.cameraX, s.platformY[i], s.platformW[i], 6);
            graphics.setColor(0x806040);
            graphics.fillRect(s.platformX[i] - s.cameraX + 4, s.platformY[i] + 6, s.platformW[i] - 8, 10);
        }
        if (s.pickupType >= 0) {
            graphics.drawImage(sprites[1 + s.pickupType], s.pickupX - s.cameraX, s.pickupY, Graphics.HCENTER | Graphics.VCENTER);
        }
        int x = s.cowX / GameModel.FP - s.cameraX;
        int y = s.cowY / GameModel.FP;
        if (m.actionTimer > 0) {
            graphics.setColor(m.action == -2 ? 0xC0C040 : 0xA0A0A0);
            graphics.fillArc(x - 16 - m.actionTimer, y - 8 - m.actionTimer, 8 + 2 * m.actionTimer, 8 + 2 * m.actionTimer, 0, 360);
        }
        graphics.drawImage(sprites[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        if (s.phase == 0) {
            double radians = Math.toRadians(m.angle);
            int length = 10 + 3 * m.power;
            graphics.setColor(0xFF0000);
            graphics.drawLine(x, y - 7, x + (int) (length * Math.cos(radians)), y - 7 - (int) (length * Math.sin(radians)));
        }
        if (m.blinkState == -1) {
            if (this.mainImage != null) {
                graphics.drawImage(this.mainImage, ScreenConfig.width >> 1, ScreenConfig.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        GameRenderer.drawNumber(graphics, this.digitImage, 30, 4, m.score, 7, 24);
        if (m.countdown > 10 || m.blinkState % 8 < 4) {
            GameRenderer.drawNumber(graphics, this.digitImage, ScreenConfig.width - 30, 4, m.countdown, 7, 24);
        }
        TextRenderer.drawText(graphics, "Boost " + m.boostCount + "   Brake " + m.brakeCount,
                ScreenConfig.width >> 1, ScreenConfig.height - 14, ScreenConfig.normalImage);
        if (m.mode == 1) {
            TextRenderer.drawText(graphics, "READY", ScreenConfig.width >> 1, 60, ScreenConfig.normalImage);
        }
    }

    /**
     * Draws value centred on x in a row of digits digitWidth by digitHeight from y down. The
     * system font stands in for the digit image, as in TextRenderer, and sets its own widths.
     */
    public static void drawNumber(Graphics graphics, Image digits, int x, int y, int value, int digitWidth, int digitHeight) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Integer.toString(value), x, y + (digitHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
