package game;

import javax.microedition.lcdui.Graphics;

import util.ScreenConfig;

/**
 * The screen while a score is sent: it starts the submission on its first frame and, once the
 * server has answered, shows the answer (the scene). The right soft key goes back to the menu.
 */
final class Effects {

    private final GameCanvas canvas;
    private int frame;

    Effects(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void draw(Graphics graphics) {
        if (this.frame++ == 0) {
            this.canvas.scene.start();
        }
        TextRenderer.drawText(graphics, "Submitting score" + "...".substring(0, this.frame / 5 % 4),
                ScreenConfig.width >> 1, 100, ScreenConfig.normalImage);
        TextRenderer.drawText(graphics, "Back(#)", ScreenConfig.width - this.canvas.config.softMargin,
                ScreenConfig.height - this.canvas.config.softOffset, ScreenConfig.normalImage);
        if (this.canvas.scene.done) {
            this.canvas.showDisplay();
        }
    }

    void handleKey(int keyCode) {
        if (keyCode == this.canvas.config.keySoftRight1 || keyCode == this.canvas.config.keySoftRight2) {
            this.canvas.stageScreen.show(0);
        }
    }
}
