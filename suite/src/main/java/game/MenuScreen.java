package game;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the menu screen; GameCanvas's subclasses draw each mode and handle its keys.
 */
abstract class MenuScreen {

    /** The page shown: 0 main menu, 99 pause menu, 1 story, 2 help, 3 top scores, ... */
    int mode;

    abstract void show(int newMode);

    abstract void draw(Graphics graphics);

    abstract void handleKey(int keyCode);
}
