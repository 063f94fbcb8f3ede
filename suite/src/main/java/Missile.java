import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The low threat on the water, announced by the danger warning: it runs in from the left at its speed
 * (height 1: a can, 2: a mine, each of two frames). Touching the player costs him 20 health (state 0),
 * reaching the boat costs the boat 25 (state 0); past the right edge it is gone (state -1).
 */
public final class Missile{
    private GameCanvas gameCanvas;
    private int x;
    private int y;
    private int speed;
    private int height;
    private int state = 2;

    public Missile(GameCanvas gameCanvas, int x, int y, int speed, int height){
        this.gameCanvas = gameCanvas;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.height = height;
    }

    public void draw(Graphics g){
        x += speed;
        Image[] images = height == 1 ? GameCanvas.getCanImages(gameCanvas) : GameCanvas.getMineImages(gameCanvas);
        Image image = images[GameCanvas.getFrameCounter(gameCanvas)/3%2];
        g.drawImage(image, x, y, Graphics.VCENTER|Graphics.HCENTER);
        if(gameCanvas.player.touches(x, y, image.getWidth()/2, image.getHeight()/2)){
            gameCanvas.player.hit(20);
            state = 0;
        }
        else if(gameCanvas.boat.touches(x, y, image.getWidth()/2, image.getHeight()/2)){
            gameCanvas.boat.hit(25);
            state = 0;
        }
        else if(x > GameCanvas.getScreenWidth(gameCanvas) + 10){
            state = -1;
        }
    }

    static int getState(Missile m){
        return m.state;
    }
}
