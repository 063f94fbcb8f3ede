import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A helicopter crossing the sky from the left. Types 2 to 6 drop a supply box under a ballute at a random
 * point: it sinks to the water, floats there for 60 frames and is taken when the player touches it (types
 * 2 to 5: ammo of that weapon, 6: health). Types 7 and 8 carry nothing. State 1 once the helicopter has left
 * and its box is gone.
 */
public final class Helicopter{
    private GameCanvas gameCanvas;
    private int type;
    private int x = -32;
    private int y = 55;
    private int dropX;
    private boolean dropped;
    private int boxX;
    private int boxY = -1;
    private int floatFrames;
    private int state;

    public Helicopter(GameCanvas gameCanvas, int type){
        this.gameCanvas = gameCanvas;
        this.type = type;
        dropX = Math.abs(GameCanvas.getRandom(gameCanvas).nextInt()%120) + 20;
    }

    public void draw(Graphics g){
        int width = GameCanvas.getScreenWidth(gameCanvas);
        if(x < width){
            x += 3;
            g.drawImage(GameCanvas.getAerocraftImage(gameCanvas), x, y, Graphics.TOP|Graphics.HCENTER);
            if(type <= 6 && !dropped && x >= dropX){
                dropped = true;
                boxX = x;
                boxY = y + 16;
            }
        }
        if(boxY >= 0){
            Image box = GameCanvas.getBoxImages(gameCanvas)[type-2];
            if(boxY < GameCanvas.getHeight(gameCanvas) - 20){
                boxY += 2;
                g.drawImage(GameCanvas.getBallutImage(gameCanvas), boxX, boxY, Graphics.BOTTOM|Graphics.HCENTER);
            }
            else{
                ++floatFrames;
            }
            g.drawImage(box, boxX, boxY, Graphics.TOP|Graphics.HCENTER);
            if(gameCanvas.player.touches(boxX, boxY + box.getHeight()/2, box.getWidth()/2, box.getHeight()/2)){
                gameCanvas.player.supply(type);
                boxY = -1;
            }
            else if(floatFrames > 60){
                boxY = -1;
            }
        }
        if(x >= width && boxY < 0){
            state = 1;
        }
    }

    static int getState(Helicopter h){
        return h.state;
    }
}
