package ru.newedge.stab;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's units: player 0 (left/right drive), turret 1 (up/down aims forward, diagonal, up;
 * fire shoots), explosions 3 to 5, enemy units 6 to 18 (ground or air, they come from the right
 * and shoot), bosses 20 to 22, and the pickup 26 (five more hits). The art is missing: each type
 * is a flat-colour box of its size.
 */
public class Sprite extends Actor
{
    /** The HUD's right number: the stage score. */
    public static int score;
    /** The turret's aim marker is shown (drawn by the player's drawAimMarker(Graphics)). */
    public static boolean aimMarkerShown;
    /** Bullet rows of boss 22. */
    public static int[] bossRows = { 4, 16, 2 };

    static Image[] pics = new Image[27];

    /** Ground units and the player stand on y 202, where Engine puts the pickups (spawnX). */
    private static final int ROAD = 202;

    private static final int[] W = new int[27], H = new int[27], COLOUR = new int[27], HP = new int[27];
    /** Shot row of enemy types 6 to 18. */
    private static final int[] ROW = { 12, 11, 5, 3, 13, 14, 0, 1, 16, 10, 2, 0, 4 };
    /** Enemy types that drive on the ground; the others fly. */
    private static final String GROUND = "\6\10\11\14\15\20";
    /** Turret aims 0 forward, 1 diagonal, 2 up: shot variant and direction. */
    private static final int[] VARIANT = { 3, 1, 0 }, AIM_X = { 307, 217, 0 }, AIM_Y = { 0, -217, -307 };

    static
    {
        box(0, 40, 14, 0x3060C0, 0);
        box(1, 14, 7, 0x204080, 0);
        box(3, 16, 16, 0xFFA000, 0);
        box(4, 20, 20, 0xFF6000, 0);
        box(5, 12, 12, 0xFFE040, 0);
        for (int t = 6; t <= 18; t++)
        {
            if (GROUND.indexOf(t) >= 0)  box(t, 26, 22, 0x806040 + t * 8, 1 + t % 3);
            else                          box(t, 22, 10, 0x607080 + t * 8, 1 + t % 3);
        }
        box(20, 44, 26, 0xA02020, 30);
        box(21, 48, 28, 0xA02060, 40);
        box(22, 56, 30, 0x802000, 50);
        box(26, 12, 12, 0x40FF40, 0);
    }

    private static void box(int type, int w, int h, int colour, int hp)
    {
        W[type] = w;  H[type] = h;  COLOUR[type] = colour;  HP[type] = hp;
    }

    private static Image pic(int type)
    {
        if (pics[type] == null)  pics[type] = box(W[type], H[type], COLOUR[type]);
        return pics[type];
    }

    private Engine engine;
    private GameCanvas game;
    private int type, hp, timer, fireTimer, param, baseY, aim, shots;
    private boolean world;
    private int worldX;
    private Image image;

    public Sprite(Engine engine, GameCanvas game, int type)
    {
        this.engine = engine;
        this.game = game;
        this.type = type;
        image = pic(type);
        width = W[type];
        height = H[type];
        hp = HP[type];
        fireTimer = 1500 + Engine.nextRandom(1500);
        if (type >= 20 && type <= 22)
        {
            engine.bossX = 180;
            engine.bossMaxHp = hp;
            engine.spawnOffset = type == 22 ? ROAD - height : 50;
            engine.bossOffset = type == 22 ? 200 << 10 : 0;
        }
    }

    /** Preloads a bank of sprite images: 0 player and turret, 1 effects and pickup, 2 to 4 the
     * enemy types the stage uses (Engine.actorRoles), 5 the bosses. */
    public static void preloadBank(Engine engine, GameCanvas game, int bank)
    {
        Actor.engine = engine;
        int[][] banks = { { 0, 1 }, { 3, 4, 5, 26 }, { 6, 7, 8, 9, 10 }, { 11, 12, 13, 14 }, { 15, 16, 17, 18 }, { 20, 21, 22 } };
        for (int i = 0; i < banks[bank].length; i++)
        {
            int t = banks[bank][i];
            if (bank < 2 || bank == 5 || engine.actorRoles[t])  pic(t);
        }
    }

    public static void releasePics()
    {
        pics = new Image[27];
    }

    public int effectType()
    {
        return type == 0 ? 5 : type == 1 ? 4 : 3;
    }

    /** Stop: the turret's aim marker goes. */
    public void stop()
    {
        aimMarkerShown = false;
    }

    /** Player start, on the ground at the left. */
    public void startPlayer()
    {
        setPosition(20, ROAD - height);
        score = 0;
        aimMarkerShown = false;
    }

    /** Turret mount on the player. */
    public int getTurretX()  { return (fixedX >> 10) + 26; }

    public int getTurretY()  { return fixedY >> 10; }

    public int getX()  { return fixedX >> 10; }

    public int getY()  { return fixedY >> 10; }

    public int getHeight()  { return height; }

    public int getHp()  { return hp; }

    public void setPosition(int x, int y)
    {
        fixedX = x << 10;
        fixedY = y << 10;
        baseY = y;
    }

    /** Movement: 1 bobs up and down, else straight. Ground units keep to the ground. */
    public void setMovement(int param)
    {
        if (GROUND.indexOf(type) >= 0)  setPosition(fixedX >> 10, ROAD - height);
        else  this.param = param;
    }

    public void placeAt(Bullet src)
    {
        fixedX = src.fixedX;
        fixedY = src.fixedY;
    }

    /** Anchors the sprite to the ground at world distance xFixed. */
    public void anchor(int xFixed)
    {
        world = true;
        worldX = xFixed;
        fixedX = worldX - engine.distance;
    }

    public void setFixedY(int yFixed)
    {
        fixedY = yFixed;
    }

    public void update(long ms)
    {
        timer += ms;
        switch (type)
        {
            case 0:
                if ((game.held & 32) != 0)  fixedX -= 82 * (int)ms;
                if ((game.held & 64) != 0)  fixedX += 82 * (int)ms;
                if (fixedX < 0)  fixedX = 0;
                if (fixedX > 120 << 10)  fixedX = 120 << 10;
                break;
            case 1:
                fixedX = (engine.getTurretX() - width / 2) << 10;
                fixedY = (engine.getTurretY() - height) << 10;
                if ((game.stageKeys & 8) != 0 && aim < 2)  { aim++;  timer = 0; }
                if ((game.stageKeys & 16) != 0 && aim > 0) { aim--;  timer = 0; }
                aimMarkerShown = timer < 1000;
                fireTimer -= ms;
                if ((game.held & 4) != 0 && fireTimer <= 0 && game.lives > 0)
                {
                    fireTimer = 200;
                    engine.addActor(new Actor(7, VARIANT[aim], fixedX + (width << 10), fixedY, AIM_X[aim], AIM_Y[aim]), 0);
                }
                break;
            case 3: case 4: case 5:
                if (timer >= 400)  ((Bullet)this).removed = true;
                break;
            default:
                move(ms);
                if (type != 26)  fire(ms);
        }
    }

    private void move(long ms)
    {
        if (world)
        {
            // Boss 22 rolls in and then keeps pace with the player at x 110.
            if (type != 22 || (fixedX >> 10) > 110)  fixedX = worldX - engine.distance;
        }
        else if (type < 20 || (fixedX >> 10) > 120)  fixedX -= (40 + type * 3) * (int)ms;
        if (param == 1 || type == 20 || type == 21)
        {
            int t = (int)(timer / 40 % 40);
            fixedY = (baseY + (t < 20 ? t : 40 - t)) << 10;
        }
        if ((fixedX >> 10) + width < 0)  ((Bullet)this).removed = true;
    }

    private void fire(long ms)
    {
        int x = fixedX >> 10;
        if (x > 170 || x < 0)  return;
        fireTimer -= ms;
        if (fireTimer > 0)  return;
        shots++;
        if (type >= 20)
        {
            fireTimer = 900;
            if (type == 20)       shoot(5, 2);
            else if (type == 21)  shoot(new int[] { 2, 13, 17 }[shots % 3], shots % 3 == 1 ? 1 : 2);
            else                  shoot(bossRows[shots % 3], 2);
        }
        else
        {
            fireTimer = 2500 + Engine.nextRandom(2000);
            int row = type == 11 && shots % 2 == 0 ? 15 : ROW[type - 6];
            shoot(row, type == 15 ? shots % 2 : 2);
        }
    }

    private void shoot(int row, int variant)
    {
        int x = (fixedX >> 10) + width / 2, y = (fixedY >> 10) + height / 2;
        int vx = -92, vy = 0;
        if (variant == 0)  { vx = 0;  vy = 92; }
        if (variant == 1)  { vx = -65;  vy = 65; }
        if (variant == 2)
        {
            int dx = engine.getPlayerX() + 20 - x, dy = engine.getPlayerY() + 7 - y;
            int m = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
            vx = dx * 92 / m;
            vy = dy * 92 / m;
        }
        engine.addActor(new Actor(row, variant, x << 10, y << 10, vx, vy), 1);
    }

    /** Player and turret: an enemy shot or a pickup. Enemy units and bosses: a player's shot. */
    public void collide(Actor other)
    {
        if (!touches(other))  return;
        if (type == 0 || type == 1)
        {
            if (game.lives <= 0)  return;
            ((Bullet)other).removed = true;
            if (other instanceof Sprite)  game.lives += 5;
            else
            {
                game.lives--;
                engine.addExplosion(other);
                engine.onGameOver(other);
            }
        }
        else if (hp > 0)
        {
            ((Bullet)other).removed = true;
            if (--hp <= 0)
            {
                ((Bullet)this).removed = true;
                game.stageKills++;
                game.stageScore += 10 * HP[type];
                score = game.stageScore;
                engine.addExplosion(this);
            }
        }
    }

    public void draw(Graphics g)
    {
        g.drawImage(image, fixedX >> 10, fixedY >> 10, Graphics.TOP | Graphics.LEFT);
    }

    /** The player's aim marker, 30 px along the turret's aim. */
    public void drawAimMarker(Graphics g)
    {
        Sprite turret = engine.turret;
        int x = (turret.fixedX >> 10) + turret.width + AIM_X[turret.aim] * 30 / 307;
        int y = (turret.fixedY >> 10) + AIM_Y[turret.aim] * 30 / 307;
        g.setColor(0xFFFF40);
        g.drawLine(x - 3, y, x + 3, y);
        g.drawLine(x, y - 3, x, y + 3);
    }
}
