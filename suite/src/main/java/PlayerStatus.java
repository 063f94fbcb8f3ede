import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player: moves by dx/dy below the status panel, has a health of 0 to 100, the selected weapon (1 to 5)
 * and the ammo of weapons 2 to 5 (weapon 1 is unlimited).
 */
public final class PlayerStatus{
    private GameCanvas gameCanvas;
    public int dx;
    public int dy;
    int x = 100;
    int y = 120;
    private int health = 100;
    private int weapon = 1;
    // 0 none, 1 up, 2 left, 3 right, 4 down
    private int direction;
    private int[] ammo = new int[6];

    public PlayerStatus(GameCanvas gameCanvas){
        this.gameCanvas = gameCanvas;
    }

    private Image image(){
        if(direction == 0){
            return GameCanvas.getEd1Image(gameCanvas);
        }
        if(direction == 1){
            return GameCanvas.getEdbImage(gameCanvas);
        }
        return GameCanvas.getEdwImages(gameCanvas)[GameCanvas.getFrameCounter(gameCanvas)/3%3];
    }

    public void draw(Graphics g){
        Image image = image();
        x = Math.max(0, Math.min(GameCanvas.getScreenWidth(gameCanvas) - image.getWidth(), x + dx));
        y = Math.max(50, Math.min(GameCanvas.getHeight(gameCanvas) - image.getHeight(), y + dy));
        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
    }

    // True when the box of half sizes w, h around (cx, cy) touches the player.
    boolean touches(int cx, int cy, int w, int h){
        Image image = GameCanvas.getEd1Image(gameCanvas);
        return GameCanvas.collides(x + image.getWidth()/2, y + image.getHeight()/2, image.getWidth()/2, image.getHeight()/2, cx, cy, w, h);
    }

    void hit(int damage){
        health = Math.max(0, health - damage);
    }

    // Weapon 1 always fires; weapons 2 to 5 fire while they have ammo, one round a shot.
    boolean useAmmo(){
        if(weapon == 1){
            return true;
        }
        if(ammo[weapon] > 0){
            --ammo[weapon];
            return true;
        }
        return false;
    }

    // A supply box: types 2 to 5 give 30 rounds of that weapon, type 6 gives 30 health.
    void supply(int type){
        if(type < 6){
            ammo[type] = Math.min(999, ammo[type] + 30);
        }
        else{
            health = Math.min(100, health + 30);
        }
    }

    static int getHealth(PlayerStatus p){
        return p.health;
    }

    static void setHealth(PlayerStatus p, int health){
        p.health = health;
    }

    static int getWeapon(PlayerStatus p){
        return p.weapon;
    }

    static void setWeapon(PlayerStatus p, int weapon){
        p.weapon = weapon;
    }

    static void setDirection(PlayerStatus p, int direction){
        p.direction = direction;
    }

    static int getAmmo2(PlayerStatus p){
        return p.ammo[2];
    }

    static int getAmmo3(PlayerStatus p){
        return p.ammo[3];
    }

    static int getAmmo4(PlayerStatus p){
        return p.ammo[4];
    }

    static int getAmmo5(PlayerStatus p){
        return p.ammo[5];
    }

    static void setAmmo2(PlayerStatus p, int n){
        p.ammo[2] = n;
    }

    static void setAmmo3(PlayerStatus p, int n){
        p.ammo[3] = n;
    }

    static void setAmmo4(PlayerStatus p, int n){
        p.ammo[4] = n;
    }

    static void setAmmo5(PlayerStatus p, int n){
        p.ammo[5] = n;
    }
}
