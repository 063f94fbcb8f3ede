/*
 * Draws the menu items over the latest score and moves a red highlight through them on key
 * presses. Choosing EXIT ends the midlet; any other item hands the display back to the game
 * canvas. The item list is rebuilt from Bobby.gameInProgress on every paint and key press, and the
 * inner canvas shares the controller's selected index into that list. Choosing also resets state
 * and selected, so the next opening starts at the top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu the star key hands the screen to: CONTINUE (while a game is in progress), NEW GAME and EXIT,
 * chosen with up/down (or 2/8) and select (or 5).
 */
public final class MenuController{
    // 4: the menu was opened from a running game; 0: the game is shown again.
    public static int state;
    public Canvas canvas = new MenuCanvas();
    private Bobby midlet;
    private GameCanvas game;
    private int selected;

    public MenuController(Bobby midlet, GameCanvas game){
        this.midlet = midlet;
        this.game = game;
    }

    private String[] items(){
        if(Bobby.gameInProgress == 1){
            return new String[]{"CONTINUE", "NEW GAME", "EXIT"};
        }
        return new String[]{"NEW GAME", "EXIT"};
    }

    private void choose(String item){
        if(item.equals("EXIT")){
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            return;
        }
        if(item.equals("NEW GAME")){
            game.reset();
        }
        // CONTINUE and NEW GAME both reach this point. Only NEW GAME resets the game first, then
        // both resume it and show it again.
        game.paused = false;
        game.active = true;
        state = 0;
        selected = 0;
        Bobby.display.setCurrent(game);
    }

    private final class MenuCanvas extends Canvas{
        protected void paint(Graphics g){
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            String[] items = items();
            for(int i = 0; i < items.length; ++i){
                g.setColor(i == selected ? 0xff0000 : 0xffffff);
                TextRenderer.drawString(g, items[i], getWidth()/2, 60 + i*25, Graphics.TOP|Graphics.HCENTER, TextRenderer.largeFont);
            }
            g.setColor(0xffffff);
            TextRenderer.drawString(g, "SCORE " + Globals.score, getWidth()/2, 160, Graphics.TOP|Graphics.HCENTER, TextRenderer.smallFont);
        }

        protected void keyPressed(int keyCode){
            String[] items = items();
            if(keyCode == -1 || keyCode == KEY_NUM2){
                // Adding items.length before subtracting keeps the remainder non-negative: with
                // three items, 0 wraps to 2.
                selected = (selected + items.length - 1) % items.length;
            }
            else if(keyCode == -2 || keyCode == KEY_NUM8){
                selected = (selected + 1) % items.length;
            }
            else if(keyCode == -5 || keyCode == KEY_NUM5){
                choose(items[selected]);
                return;
            }
            repaint();
        }
    }
}
