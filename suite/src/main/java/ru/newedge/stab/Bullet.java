package ru.newedge.stab;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything on the stage: position in 10-bit fixed point, size in whole units, and the
 * flag removed that gets an object removed from its list.
 */
public abstract class Bullet
{
    /** Remove me. */
    public boolean removed;
    /** x and y, value<<10. */
    public int fixedX, fixedY;
    /** Width and height in whole units. */
    public int width, height;

    /** Type of the effect Sprite left when this one goes. */
    public abstract int effectType();

    /** Update by ms milliseconds. */
    public abstract void update(long ms);

    public abstract void draw(Graphics g);

    /** Collision with other. */
    public abstract void collide(Actor other);

    /** 1 when a projectile of this type is made as a Sprite (the enemy units 6 to 18). */
    public static int projectileKind(int type)
    {
        return (type >= 6 && type <= 18) ? 1 : 0;
    }

    boolean touches(Bullet o)
    {
        int x = fixedX >> 10, y = fixedY >> 10, ox = o.fixedX >> 10, oy = o.fixedY >> 10;
        return x < ox + o.width && ox < x + width && y < oy + o.height && oy < y + height;
    }
}
