package game;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen's controller; GameCanvas's subclass joins it to the model and renderer.
 */
abstract class GameController {

    abstract void reset();

    abstract void draw(Graphics graphics);

    abstract void update();

    abstract void keyPressed(int keyCode);

    abstract void keyReleased(int keyCode);
}
