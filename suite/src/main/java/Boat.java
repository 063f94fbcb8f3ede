import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The boat at the right end of the water: it rocks over its wake and fires the player's selected weapon
 * from the player's position towards the left. When its health is gone it blows up and is not drawn again.
 */
public final class Boat{
    private GameCanvas gameCanvas;
    private int health = 100;
    private int x;
    private int y;

    public Boat(GameCanvas gameCanvas){
        this.gameCanvas = gameCanvas;
    }

    public void draw(Graphics g){
        int frame = GameCanvas.getFrameCounter(gameCanvas);
        x = GameCanvas.getScreenWidth(gameCanvas) - 44;
        y = GameCanvas.getHeight(gameCanvas) - 12;
        if(health > 0){
            Image[] water = {GameCanvas.getWater1Image(gameCanvas), GameCanvas.getWater2Image(gameCanvas), GameCanvas.getWater3Image(gameCanvas)};
            g.drawImage(water[frame/2%3], x, y + 4, Graphics.BOTTOM|Graphics.LEFT);
            Image boat = frame/4%2 == 0 ? GameCanvas.getBoatImage(gameCanvas) : GameCanvas.getBoat1Image(gameCanvas);
            g.drawImage(boat, x, y, Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    public void shoot(){
        PlayerStatus player = gameCanvas.player;
        if(health > 0 && player.useAmmo()){
            gameCanvas.addBullet(player.x, player.y + GameCanvas.getEd1Image(gameCanvas).getHeight()/2, -8, 0);
        }
    }

    // True when the box of half sizes w, h around (cx, cy) touches the boat while it floats.
    boolean touches(int cx, int cy, int w, int h){
        Image image = GameCanvas.getBoatImage(gameCanvas);
        return health > 0 && GameCanvas.collides(x + image.getWidth()/2, y - image.getHeight()/2, image.getWidth()/2, image.getHeight()/2, cx, cy, w, h);
    }

    void hit(int damage){
        health = Math.max(0, health - damage);
        if(health == 0){
            GameCanvas.setExploding(gameCanvas, true);
        }
    }

    static int getHealth(Boat boat){
        return boat.health;
    }

    static void setHealth(Boat boat, int health){
        boat.health = health;
    }

    static int getX(Boat boat){
        return boat.x;
    }

    static int getY(Boat boat){
        return boat.y;
    }
}
