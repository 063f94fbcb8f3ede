package ru.newedge.stab;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shots: bullet row 0 to 17, variant 0 to 3 (Engine.bulletRoles). Variants are directions: 0 up,
 * 1 up-right, 3 right for the player's row 7, mirrored (down, down-left, left) for enemy rows, and
 * 2 aimed at the player. The art is missing: each shot is a flat-colour box.
 */
public class Actor extends Bullet
{
    static Engine engine;
    static Image[][] images = new Image[18][4];

    private int vx, vy;
    private Image image;

    protected Actor()
    {
    }

    /** A shot of row/variant from (x, y) fixed, moving vx, vy fixed units per ms. */
    public Actor(int row, int variant, int x, int y, int vx, int vy)
    {
        if (images[row][variant] == null)  images[row][variant] = shotImage(row);
        image = images[row][variant];
        fixedX = x;  fixedY = y;
        this.vx = vx;  this.vy = vy;
        width = image.getWidth();  height = image.getHeight();
    }

    private static Image shotImage(int row)
    {
        return row == 7 ? box(6, 3, 0xFFFF40) : box(4, 4, 0xFF5020);
    }

    static Image box(int w, int h, int colour)
    {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        return image;
    }

    public int effectType()  { return 3; }

    public void update(long ms)
    {
        fixedX += vx * (int)ms;
        fixedY += vy * (int)ms;
        int x = fixedX >> 10, y = fixedY >> 10;
        if (x < -20 || x > 196 || y < -20 || y > 220)  removed = true;
    }

    public void draw(Graphics g)
    {
        g.drawImage(image, fixedX >> 10, fixedY >> 10, Graphics.TOP | Graphics.LEFT);
    }

    /** An enemy shot met by a player's shot: both go. */
    public void collide(Actor other)
    {
        if (touches(other))
        {
            removed = true;
            other.removed = true;
        }
    }

    /** Preloads the shot images Engine.bulletRoles asks for. */
    public static void preloadShotImages()
    {
        for (int i = 0; i < 18; i++)
            for (int j = 0; j < 4; j++)
                if (engine.bulletRoles[i][j] && images[i][j] == null)  images[i][j] = shotImage(i);
    }

    public static void releaseShotImages()
    {
        images = new Image[18][4];
    }
}
