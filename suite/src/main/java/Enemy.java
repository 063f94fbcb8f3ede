import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy coming in from the left. Types 0 and 1 are soldiers: they walk in to a spot of their slot, then
 * follow the player up and down and shoot at him (type 0 fires straight, type 1 throws towards him); shot
 * dead, they burn for ten frames and are then finished. Type 2 is a truck that drives across the screen
 * (state 1 once it has left it).
 */
public final class Enemy{
    private GameCanvas gameCanvas;
    int x;
    int y;
    private int type;
    private int slot;
    // 0 walking in, 2 at its spot; 1 a truck that has left the screen
    public int state;
    int health;
    private boolean dead;
    private int frame;
    private int attackFrame = 10;

    public Enemy(GameCanvas gameCanvas, int x, int y, int type, int slot){
        this.gameCanvas = gameCanvas;
        this.x = x;
        this.y = y;
        this.type = type;
        this.slot = slot;
        health = type == 2 ? 40 : 20;
    }

    public void draw(Graphics g){
        ++frame;
        if(type == 2){
            x += 2;
            if(x > GameCanvas.getScreenWidth(gameCanvas)){
                state = 1;
            }
            g.drawImage(GameCanvas.getTruckImage(gameCanvas), x, y, Graphics.TOP|Graphics.LEFT);
            return;
        }
        if(dead){
            g.drawImage(GameCanvas.getFireImages(gameCanvas)[frame%2], x, y, Graphics.TOP|Graphics.LEFT);
            return;
        }
        Image image = GameCanvas.getEnemyImage(gameCanvas);
        PlayerStatus player = gameCanvas.player;
        if(state == 0){
            x += 2;
            if(x >= 10 + slot*12){
                state = 2;
            }
        }
        else if(player.y < y && y > 60){
            --y;
            image = GameCanvas.getEnemyUpImage(gameCanvas);
        }
        else if(player.y > y && y < 180){
            ++y;
            image = GameCanvas.getEnemyDownImage(gameCanvas);
        }
        if(state == 2 && (frame + slot*5) % 25 == 0){
            attackFrame = 0;
            gameCanvas.addBullet(x + image.getWidth(), y + image.getHeight()/2, 5, type == 0 ? 0 : (player.y - y)/20);
        }
        if(attackFrame < 3 && type == 1){
            image = GameCanvas.getHandImages(gameCanvas)[attackFrame];
        }
        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
        if(attackFrame < 3 && type == 0){
            g.drawImage(GameCanvas.getGunfireImages(gameCanvas)[attackFrame], x + image.getWidth(), y + image.getHeight()/2, Graphics.VCENTER|Graphics.LEFT);
        }
        ++attackFrame;
    }

    // True when the box of half sizes w, h around (cx, cy) touches this enemy.
    boolean touches(int cx, int cy, int w, int h){
        Image image = type == 2 ? GameCanvas.getTruckImage(gameCanvas) : GameCanvas.getEnemyImage(gameCanvas);
        return GameCanvas.collides(x + image.getWidth()/2, y + image.getHeight()/2, image.getWidth()/2, image.getHeight()/2, cx, cy, w, h);
    }

    static int getHealth(Enemy e){
        return e.health;
    }

    static boolean isDead(Enemy e){
        return e.dead;
    }

    static void setDead(Enemy e, boolean dead){
        e.dead = dead;
        e.frame = 0;
    }

    static int getType(Enemy e){
        return e.type;
    }

    static boolean isFinished(Enemy e){
        return e.dead && e.frame >= 10;
    }
}
