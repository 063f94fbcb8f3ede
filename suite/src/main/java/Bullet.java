import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot of the 30-slot pool. Shots flying left are the player's: they take the selected weapon's image
 * and hit enemies for 10 times the weapon's number. Shots flying right are the enemies': they hit the
 * player or the boat for 5. A shot that hits or leaves the screen ends in state 6.
 */
public final class Bullet{
    private GameCanvas gameCanvas;
    private int x;
    private int y;
    private int incX;
    private int incY;
    private int weapon = 1;
    private int state;

    public Bullet(GameCanvas gameCanvas, int x, int y, int incX, int incY){
        this.gameCanvas = gameCanvas;
        this.x = x;
        this.y = y;
        this.incX = incX;
        this.incY = incY;
        if(incX < 0){
            weapon = PlayerStatus.getWeapon(gameCanvas.player);
        }
    }

    public int getState(){
        return state;
    }

    public void draw(Graphics g){
        x += incX;
        y += incY;
        if(x < -10 || x > GameCanvas.getScreenWidth(gameCanvas) + 10 || y < 0 || y > GameCanvas.getHeight(gameCanvas)){
            state = 6;
            return;
        }
        Image image = GameCanvas.getBulletImages(gameCanvas)[weapon-1];
        g.drawImage(image, x, y, Graphics.VCENTER|Graphics.HCENTER);
        if(incX < 0){
            for(int i = 0; i < gameCanvas.enemies.length; ++i){
                Enemy e = gameCanvas.enemies[i];
                if(e != null && !Enemy.isDead(e) && e.touches(x, y, 2, 2)){
                    e.health -= 10*weapon;
                    state = 6;
                    return;
                }
            }
        }
        else if(gameCanvas.player.touches(x, y, 2, 2)){
            gameCanvas.player.hit(5);
            state = 6;
        }
        else if(gameCanvas.boat.touches(x, y, 2, 2)){
            gameCanvas.boat.hit(5);
            state = 6;
        }
    }
}
