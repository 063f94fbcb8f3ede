/*
 * Runs the in-game screen as a full-screen canvas. Its run loop repaints about every 50 ms while
 * the canvas is ready and active, so each call to paint is one game frame. In paint, layered
 * backgrounds scroll, the player and boat are drawn, and enemies, bullets, the helicopter and the
 * missile are advanced in fixed slots. New ones spawn on multiples of the frame counter, the score
 * grows as enemies are removed, and the status panel is drawn on top. Key handlers set player
 * movement, weapon choice, boat shooting and pause, or hand control to the menu canvas. The
 * constructor loads every image once, static getters that take the canvas expose them and other
 * state to other classes, and reset restores everything for a new game.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{
	//ステータス表示用のパネル
	private Image panelImage;
    //プレイヤ用
    public PlayerStatus player;
    public Boat boat;
    //敵用
    private Missile missile;
    /**
     * Thirty bullet slots where null means free: addBullet fills the first free slot, and paint
     * frees a slot when its bullet reports state 6.
     */
    private Bullet[] bullets = new Bullet[30];
    /**
     * Five enemy slots: slots 0 to 3 receive type 0 or 1 enemies, and the last slot only ever
     * receives type 2, on multiples of 90 frames.
     */
    public Enemy[] enemies = new Enemy[5];
    private Helicopter helicopter;
    //画像配列
    private Image[] bgLayers = new Image[5];
    private Image[] bgLayersAlt = new Image[5];
    private Image[] scoreDigits = new Image[10];
    private Image[] digitImages = new Image[10];
    //各種描画用変数
    private int screenWidth;
    /**
     * Steps from 0 to 240 and then wraps to 0, one step per frame; each background layer
     * multiplies it by its own speed before taking a remainder.
     */
    private int scrollOffset;
    /**
     * Counts from 0 to 3000 and then wraps to 0; spawns and blinking depend on its remainders, so
     * an enemy spawn check runs when it is a multiple of 30.
     */
    private int frameCounter;
    private int screenHeight;
    private int mode;
    /**
     * Set only at the end of the no-arg constructor, after all images, the player and the boat
     * exist; run repaints only while this and active are both true.
     */
    public boolean ready;
    public boolean active = true;
    private boolean running = true;
    public boolean paused = false;
    /**
     * Together with explosionFrame, this drives a blast animation over the boat, one image per
     * paint for blast frames 0 to 9.
     */
    private boolean exploding;
    /**
     * Together with warningFrame, this shows the blinking danger image for ten paints after a
     * missile timer fires.
     */
    private boolean warning;
    private int explosionFrame;
    private int warningFrame;
    private int score;
    // Set when the MIDlet is destroyed; ends the frame loop of run().
    public boolean stopped;

// The size is known once the canvas is full screen, so it is taken from the canvas here.
public GameCanvas(Bobby midlet){
    // this() runs first, so the image loads and the PlayerStatus and Boat built there see the
    // older Bobby sizes; the sizes are written back to Bobby here so a later no-arg canvas reuses
    // them.
    this();
    screenWidth = Bobby.screenWidth = getWidth();
    screenHeight = Bobby.screenHeight = getHeight();
}

public GameCanvas(){
    screenWidth = Bobby.screenWidth;
    screenHeight = Bobby.screenHeight;
    // Full-screen mode is set before anything is loaded, and ready stays false until the whole
    // body finishes.
    setFullScreenMode(true);
    // Field initializers such as boxImages run before this body even though they are declared
    // lower in the class, so every array here already exists. The box files start at 2: slot 0
    // loads /box/2.png and slot 4 loads /box/6.png.
    for (int i=0; i<boxImages.length; i++)
        boxImages[i] = ImageLoader.load("/box/"+(i+2)+".png");
    panelImage = ImageLoader.load("/panel/panel.png");
    danger0Image = ImageLoader.load("/danger0.png");
    danger1Image = ImageLoader.load("/danger1.png");
    // Each index fills both background sets: slot i takes bg(i+1) and bg4_(i+1), so slot 0 is bg1
    // and bg4_1.
    for(int i = 0; i<5; i++){
        bgLayersAlt[i] = ImageLoader.load("/bg4_"+(i+1)+".png");
        bgLayers[i] = ImageLoader.load("/bg"+(i+1)+".png");
    }
    for(int i = 0; i<5; i++){
        bulletImages[i] = ImageLoader.load("/bullet/"+(i+1)+".png");
    }
    for(int i = 0; i<10; i++){
        blastImages[i] = ImageLoader.load("/blast/"+(i)+".png");
    }
    boatImage = ImageLoader.load("/boat/boat.png");
    boat1Image = ImageLoader.load("/boat/boat1.png");
    water1Image = ImageLoader.load("/boat/water1.png");
    water2Image = ImageLoader.load("/boat/water2.png");
    water3Image = ImageLoader.load("/boat/water3.png");
    aerocraftImage = ImageLoader.load("/enemy/aerocraft.png");
    ballutImage = ImageLoader.load("/enemy/ballut.png");
    enemyDownImage = ImageLoader.load("/enemy/enemy_down.png");
    enemyUpImage = ImageLoader.load("/enemy/enemy_up.png");
    enemyImage = ImageLoader.load("/enemy/enemy.png");
    for(int i = 0; i<2; i++){
        fireImages[i] = ImageLoader.load("/enemy/fire"+(i+1)+".png");
    }
    for(int i = 0; i<3; i++){
        gunfireImages[i] = ImageLoader.load("/enemy/gunfire"+(i+1)+".png");
    }
    for(int i = 0; i<3; i++){
        handImages[i] = ImageLoader.load("/enemy/hand"+(i+1)+".png");
    }
    for(int i = 0; i<2; i++){
        if(canImages[i]==null){
            canImages[i] = ImageLoader.load("/mine/can"+(i+1)+".png");
        }
    }
    for(int i = 0; i<2; i++){
        if(mineImages[i]==null){
            mineImages[i] = ImageLoader.load("/mine/mine"+(i+1)+".png");
        }
    }
    for(int i = 0; i<10; i++){
        digitImages[i] = ImageLoader.load("/panel/"+(i)+".png");
    }
    unlimitedImage = ImageLoader.load("/panel/unlimited.png");
    for(int i = 0; i<scoreDigits.length; i++){
        scoreDigits[i] = ImageLoader.load("/score/"+i+".png");
    }
    for(int i = 0; i<edwImages.length; i++){
        edwImages[i] = ImageLoader.load("/ed/edw"+(i+1)+".png");
    }
    ed1Image = ImageLoader.load("/ed/ed1.png");
    edbImage = ImageLoader.load("/ed/edb.png");
    truckImage = ImageLoader.load("/enemy/truck.png");
    // The player and boat are built last and receive this canvas, after every image they might ask
    // for through the getters has been loaded.
    player = new PlayerStatus(this);
    boat = new Boat(this);
    ready = true;
}

//プレイヤの体力バー
private void drawPlayerHealth(Graphics g){
    // Ten white 3x7 cells 4 px apart start at x=27, then one red cell is painted over them for
    // each full 10 health; health 45 gives 4 red cells.
    if(player != null){
        g.setColor(0xffffff);
        for(int i = 0; i < 10; ++i){
            g.fillRect(27+(i*4), 8, 3, 7);
        }
        g.setColor(0xff, 0x00, 0x00);
        for(int i = 0; i < (PlayerStatus.getHealth(player)/10); ++i){
            g.fillRect(27+(i*4), 8, 3, 7);
        }
    }
}
//ボートの体力バー
private void drawBoatHealth(Graphics g){
    // Uses the same cell layout as the player bar, starting at x=116 in green; boat health 100
    // fills all ten cells and 9 fills none.
    if(boat != null){
        g.setColor(0xffffff);
        for(int i = 0; i < 10; ++i){
            g.fillRect(116+(i*4), 8, 3, 7);
        }
        g.setColor(0x00, 0xff, 0x00);
        for(int i = 0; i < (Boat.getHealth(boat)/10); ++i){
            g.fillRect(116+(i*4), 8, 3, 7);
        }
    }
}

private Image[] bulletImages = new Image[5];
private Image[] blastImages = new Image[10];
private Image boatImage;
private Image boat1Image;
private Image water1Image;
private Image water2Image;
private Image water3Image;
private Image aerocraftImage;
private Image ballutImage;
private Image enemyDownImage;
private Image enemyUpImage;
private Image enemyImage;
private Image[] fireImages = new Image[2];
private Image[] gunfireImages = new Image[3];
private Image[] handImages = new Image[3];
private Image[] canImages = new Image[2];
private Image[] mineImages = new Image[2];
/**
 * Setting i to 900 ends the scan after the first free slot is filled, so only one slot is used.
 * When all 30 slots are taken, the bullet is not stored.
 */
public void addBullet(int x, int y, int incX, int incY){
    for(int i = 0; i < bullets.length; ++i){
        if(bullets[i] == null){
            bullets[i] = new Bullet(this, x, y, incX, incY);
            i = 900;
        }
    }
}
/**
 * Shared with other classes through getRandom, so all spawning and effects draw from one sequence.
 */
private Random random = new Random();
private Image danger0Image;
private Image danger1Image;

/**
 * One call is one game frame. Synchronized keeps a frame from overlapping another synchronized
 * call on this canvas.
 */
protected final synchronized void paint(Graphics g){
    // Globals.score is copied on every paint, paused or not, so it always holds the latest total.
    Globals.score = score;
    if(!paused){
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        //Outer space
        g.fillRect(0,0,screenWidth, screenHeight+30);
        if(frameCounter < 3000){
            ++frameCounter;
        }
        else{
            frameCounter = 0;
        }
        //星
        g.drawImage(bgLayers[4],screenWidth+(scrollOffset%177),345-180,g.BOTTOM|g.RIGHT);
        // Each layer is drawn twice, right-anchored: one copy at the offset remainder and one a
        // full screen width further right. The layers move at different rates: bgLayers[4] at 1x
        // mod 177, [3] at 2x mod 178, the alt clouds and [2] at 3x, [1] at 4x mod 182 and [0] at
        // 8x mod 184. With scrollOffset 100, layer 0 sits at 800%184 = 64.
        g.drawImage(bgLayers[4],(scrollOffset%177),345-180,g.BOTTOM|g.RIGHT);
        //星
        g.drawImage(bgLayers[3],screenWidth+((scrollOffset*2)%178),256-180,g.BOTTOM|g.RIGHT);
        g.drawImage(bgLayers[3],(((scrollOffset*2)%178)),256-180,g.BOTTOM|g.RIGHT);
        //白い雲
        for(int i = 0; i < bgLayersAlt.length; ++i){
            // Each of the five alt images is shifted 20 px further left than the one before, so
            // image 4 sits 80 px left of image 0.
            g.drawImage(bgLayersAlt[i],(scrollOffset*3)%179-(i*20),180-20,g.BOTTOM|g.RIGHT);
            g.drawImage(bgLayersAlt[i],screenWidth+((scrollOffset*3)%179)-(i*20),180-20,g.BOTTOM|g.RIGHT);
        }
        //白い雲
		g.drawImage(bgLayers[2],screenWidth+((scrollOffset*3)%180),242-180,g.BOTTOM|g.RIGHT);
        g.drawImage(bgLayers[2],(scrollOffset*3)%180,242-180,g.BOTTOM|g.RIGHT);
        //黒い雲
    	g.drawImage(bgLayers[1],screenWidth+(((scrollOffset*4)%182)),339-180,g.TOP|g.RIGHT);
    	g.drawImage(bgLayers[1],(((scrollOffset*4)%182)),339-180,g.TOP|g.RIGHT);
    	//黒い雲
   		g.drawImage(bgLayers[0],screenWidth+(((scrollOffset*8)%184)),screenHeight+10,g.BOTTOM|g.RIGHT);
    	g.drawImage(bgLayers[0],(((scrollOffset*8)%184)),screenHeight+10,g.BOTTOM|g.RIGHT);
        // The wrap resets every layer's position together, once every 241 frames.
        if(scrollOffset < 240){
            ++scrollOffset;
        }
        else{
            scrollOffset = 0;
        }
		if(player != null){
			player.draw(g);
		}
        // An enemy at zero health is marked dead before its draw so the draw sees it. A type 2
        // enemy is removed with 20 points when dead, or without points once its state is 1. Other
        // types are removed with 10 points once finished, which frees the slot for the spawn check
        // later in this same frame.
        for(int i = 0; i < enemies.length; ++i){
            if(enemies[i] != null){
                if(Enemy.getHealth(enemies[i]) <= 0){
                    if(!Enemy.isDead(enemies[i])){
                        Enemy.setDead(enemies[i], true);
                    }
                }
                enemies[i].draw(g);
                if(Enemy.getType(enemies[i]) == 2){
                    if(Enemy.isDead(enemies[i])){
                        score +=20;
                        enemies[i]  = null;
                    }
                    if(enemies[i] != null && enemies[i].state == 1){
                        enemies[i]  = null;
                    }
                }
                else{
                    if(Enemy.isFinished(enemies[i])){
                        enemies[i]  = null;
                        score +=10;
                    }
                }
            }
        }
        boat.draw(g);
        // The boat's position is read each paint, so the blast follows the boat. Frames 0 to 9 are
        // drawn on ten paints, and the eleventh paint draws nothing and clears the flag.
        if(exploding){
            int x = Boat.getX(boat);
            int y = Boat.getY(boat);
            if(explosionFrame < 10){
                g.drawImage(blastImages[explosionFrame],(x),(y),g.BOTTOM|g.LEFT);
                ++explosionFrame;
            }
            else{
                explosionFrame = 0;
                exploding = false;
            }
        }
        // A bullet in state 6 is removed without being drawn that frame.
        for(int i = 0; i < bullets.length; ++i){
            if(bullets[i] != null){
                if(bullets[i].getState() != 6){
                    bullets[i].draw(g);
                }
                else{
                    bullets[i] = null;
                }
            }
        }
        // Every 30 frames, y = |r % 80| + 90 gives a height from 90 to 169, and the first empty
        // slot gets a new enemy at x=-20. Slots are scanned in order, so the last slot is reached
        // only when slots 0 to 3 are full, and even then only on multiples of 90. Setting i to 900
        // stops the scan after one spawn.
        if(frameCounter%30 == 0){
            int y = random.nextInt();
            y = Math.abs(y%80) + 90;
            for(int i = 0; i < enemies.length; ++i){
                if(enemies[i] == null){
                    if(i == enemies.length -1){
                        if(frameCounter%90 == 0){
                            enemies[i] = new Enemy(this, -20, y,2,i);
                            i = 900;
                        }
                    }
                    else{
                        int e = random.nextInt();
                        e %=2;
                        enemies[i] = new Enemy(this, -20, y, Math.abs(e),i);
                        i = 900;
                    }
                }
            }
        }
        // Every 120 frames, type = |r % 7| + 2 lies in 2 to 8, but a helicopter is created only
        // when none exists. It is drawn each frame and dropped once its state is 1.
        if(frameCounter%120 == 0){
            int type = random.nextInt();
            type = Math.abs(type%7)+2;
            if(helicopter == null){
                helicopter = new Helicopter(this, type);
            }
        }
        if(helicopter != null){
            helicopter.draw(g);
            if(Helicopter.getState(helicopter) == 1){
                helicopter = null;
            }
        }
        // Every 160 frames, speed 4 to 6 and height 1 to 2 are picked for a missile starting at
        // (-20, 197). A missile is created only when none exists, but the warning is raised either
        // way.
        if(frameCounter%160 == 0){
            int speed = random.nextInt();
            speed = Math.abs(speed%3)+4;
            int height = random.nextInt();
            height = Math.abs(height%2)+1;
            if(missile == null){
                missile = new Missile(this, -20, 197, speed, height);
            }
            warning = true;
        }
        if(warning){
            if(warningFrame < 10){
                // frameCounter % 6 switches the image every three frames; the warning shows for
                // ten paints and is cleared on the eleventh.
                if(frameCounter%6 < 3){
                    g.drawImage(danger0Image,(20),(179),g.HCENTER|g.VCENTER);
                }
                else{
                    g.drawImage(danger1Image,(20),(179),g.HCENTER|g.VCENTER);
                }
                ++warningFrame;
            }
            else{
                warningFrame = 0;
                warning = false;
            }
        }
        if(missile != null){
            missile.draw(g);
            // A missile whose state is -1 or 0 is dropped after this frame's draw.
            if(Missile.getState(missile) == -1 || Missile.getState(missile) == 0){
                missile = null;
            }
        }
        
        //Debug
        
        TextRenderer.drawString(g, "memory:", 20, 200, 20, TextRenderer.smallFont);
        // Shows free and total heap in bytes next to the label.
        TextRenderer.drawString(g, Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory(), 80, 200, 20, TextRenderer.smallFont);
        g.setColor(200,200,200);
        // In about 3 of 10 frames (t from 0 to 2), twenty grey 20 px diagonal streaks are drawn
        // from random points toward the lower left.
        int t = random.nextInt();
        t = Math.abs(t)%10;
        if(t < 3){
            for(int i = 0; i < 20; ++i){
                int x = random.nextInt();
                x = Math.abs(x)%screenWidth;
                int y = random.nextInt();
                y = Math.abs(y)%screenHeight;
                g.drawLine(x,y,x-20,y+20);
            }
        }
            // The panel is drawn after the scene, so it covers whatever lies under it.
            g.drawImage(panelImage,0,0,g.TOP|g.LEFT);
            //選択中の武器枠
            if(player != null){
                g.setColor(255,0,0);
                // The red frame moves 35 px per weapon: weapon 1 at x=0, weapon 5 at x=140.
                g.drawRect(35*(PlayerStatus.getWeapon(player)-1),23,32,25);
            }
            // Four digits are drawn, with anchor 36 meaning BOTTOM|LEFT. For example, 457 shows as
            // 0,4,5,7. A score of 10000 or more shows as 9999.
            if(score < 10000){
                g.drawImage(scoreDigits[score/1000],130, screenHeight, 36);
                g.drawImage(scoreDigits[(score-score/1000*1000)/100],140, screenHeight, 36);
                g.drawImage(scoreDigits[(score-score/100*100)/10],150, screenHeight, 36);
                g.drawImage(scoreDigits[(score-score/10*10)%10],160, screenHeight, 36);
            }
            else{
                g.drawImage(scoreDigits[9],130, screenHeight, 36);
                g.drawImage(scoreDigits[9],140, screenHeight, 36);
                g.drawImage(scoreDigits[9],150, screenHeight, 36);
                g.drawImage(scoreDigits[9],160, screenHeight, 36);
            }
            drawBoatHealth(g);
            drawPlayerHealth(g);
            // Each ammo count is drawn as three digits 4 px apart, at x=48, 79, 113 and 150 for
            // weapons 2 to 5. The last digit is n - n/10*10, the ones place, so 57 shows as 0,5,7.
            // A count of 999 or more shows as 999.
            g.drawImage(unlimitedImage, 20, 40, g.TOP|g.LEFT);
                if(PlayerStatus.getAmmo2(player) <999){
                    g.drawImage(digitImages[PlayerStatus.getAmmo2(player)/100], 48, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo2(player)/10%10], 52, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo2(player)-PlayerStatus.getAmmo2(player)/10*10], 56, 40, g.TOP|g.LEFT);
                }
                else{
                    g.drawImage(digitImages[9], 48, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 52, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 56, 40, g.TOP|g.LEFT);
                }
                if(PlayerStatus.getAmmo3(player) < 999){
                    g.drawImage(digitImages[PlayerStatus.getAmmo3(player)/100], 79, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo3(player)/10%10], 83, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo3(player)-PlayerStatus.getAmmo3(player)/10*10], 87, 40, g.TOP|g.LEFT);
                }
                else{
                    g.drawImage(digitImages[9], 79, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 83, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 87, 40, g.TOP|g.LEFT);
                }
                if(PlayerStatus.getAmmo4(player) <999){
                    g.drawImage(digitImages[PlayerStatus.getAmmo4(player)/100], 113, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo4(player)/10%10], 117, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo4(player)-PlayerStatus.getAmmo4(player)/10*10], 121, 40, g.TOP|g.LEFT);
                }
                else{
                    g.drawImage(digitImages[9], 113, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 117, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 121, 40, g.TOP|g.LEFT);
                }
                if(PlayerStatus.getAmmo5(player) <999){
                    g.drawImage(digitImages[PlayerStatus.getAmmo5(player)/100], 150, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo5(player)/10%10], 154, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[PlayerStatus.getAmmo5(player)-PlayerStatus.getAmmo5(player)/10*10], 158, 40, g.TOP|g.LEFT);
                }
                else{
                    g.drawImage(digitImages[9], 150, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 154, 40, g.TOP|g.LEFT);
                    g.drawImage(digitImages[9], 158, 40, g.TOP|g.LEFT);
                }
    }
    else{
        // While paused, only the black strip and the PAUSE label are drawn. Counters, scrolling,
        // spawns and the score do not advance.
        if(paused){
            g.setColor(0x000000);
            g.fillRect(0,(screenHeight/2)-5, screenWidth, 15);
            g.setColor(0xffffff);
            TextRenderer.drawStringSpaced(g, "PAUSE", (screenWidth/2), (screenHeight/2), 20, 0, TextRenderer.largeFont);
        }
    }
}

private Image[] boxImages = new Image[5];
private Image[] edwImages = new Image[3];
private Image edbImage;
private Image ed1Image;
private Image truckImage;
private Image unlimitedImage;

/**
 * Key codes are matched both as negative values and as keypad constants, so either key in a pair
 * does the same thing.
 */
protected final void keyPressed(int keyCode){
	switch (keyCode){
		case -6:
		case KEY_STAR:
			// Clearing active stops run from repainting this canvas. The menu state and
			// game-in-progress flag are set before the menu canvas is shown.
			paused = true;
			active = false;
			Bobby.gameInProgress = 1;
			MenuController.state = 4;
			Bobby.menu.canvas.setFullScreenMode(true);
			Bobby.display.setCurrent(Bobby.menu.canvas);
			return;
		case -7:
		case KEY_POUND:
			// Toggles pause on each press. Paint then shows only the PAUSE strip until the key is
			// pressed again.
			paused = !paused;
			return;
		case -5://OK
		case KEY_NUM5:
            // Break, not return, ends this case; nothing follows the switch, so the effect is the
            // same.
            if(boat != null){
                boat.shoot();
            }
            break;
		case -4://右
		case KEY_NUM6:
			if(player != null){
				// Movement is 5 px in the pressed direction. Direction codes are 3 right, 2 left,
				// 4 down and 1 up, and keyReleased resets the direction to 0.
				player.dx = 5;
				PlayerStatus.setDirection(player, 3);
				return;
			}
		case -3://左
		case KEY_NUM4:
			if(player != null){
				player.dx = -5;
				PlayerStatus.setDirection(player, 2);
				return;
			}
		case -2://下
		case KEY_NUM8:
			if(player != null){
				player.dy = 5;
				PlayerStatus.setDirection(player, 4);
				return;
			}
		case -1://上
		case KEY_NUM2:
			if(player != null){
				player.dy = -5;
				PlayerStatus.setDirection(player, 1);
				return;
			}
		//武器切り替え
		case KEY_NUM0:
			if(player != null){
            	int charaM;
                // Weapons cycle 1 to 5 and wrap, so weapon 5 goes back to 1; the panel frame
                // follows through getWeapon.
                if(PlayerStatus.getWeapon(player) < 5){
                    charaM = PlayerStatus.getWeapon(player) + 1;
                }
                else{
                    charaM = 1;
                }
            	PlayerStatus.setWeapon(player, charaM);
				return;
			}
	}
}

/**
 * Horizontal keys clear only dx and vertical keys clear only dy, so releasing one axis leaves
 * motion on the other axis running. The direction is reset to 0 in both cases.
 */
protected final void keyReleased(int keyCode){
    switch (keyCode){
        case -4://右
        case -3://左
        case KEY_NUM4:
        case KEY_NUM6:
            if(player != null){
				player.dx = 0;
				PlayerStatus.setDirection(player, 0);
			}
            break;
        case -2://下
        case -1://上
        case KEY_NUM2:
        case KEY_NUM8:
            if(player != null){
				player.dy = 0;
				PlayerStatus.setDirection(player, 0);
				return;
			}
    }
}
/**
 * Treats each object as a box around its centre: two objects collide when their distance on each
 * axis is at most the sum of their extents. For example, x=10, xx=20, h=5 and hh=6 passes, because
 * 10 <= 11. x is compared with h and y with w, so callers must pass the extents in that order.
 */
public static boolean collides(int x, int y, int h, int w, int xx, int yy, int hh, int ww){
	boolean collided = false;
	if(Math.abs(x-xx)<=(h+hh))
    {
		if(Math.abs(y-yy)<=(w+ww))
		{
			collided = true;
		}
    }
    return collided;
}
/**
 * Empties every object slot and restores the player to weapon 1 with no ammo for weapons 2 to 5.
 * It also resets both healths to 100, the counters, the effects, pause and the score. active,
 * ready and mode keep their values.
 */
public final void reset(){
    for(int i = 0; i < bullets.length; ++i){
        if(bullets[i] != null){
            bullets[i] = null;
        }
    }
    if(missile != null)
        missile = null;
    for(int i = 0; i < enemies.length; ++i){
        if(enemies[i] != null)
            enemies[i] = null;
    }
    if(helicopter != null)
        helicopter = null;
    if(player != null){
        PlayerStatus.setWeapon(player, 1);
    	PlayerStatus.setAmmo2(player, 0);
    	PlayerStatus.setAmmo3(player, 0);
    	PlayerStatus.setAmmo4(player, 0);
        PlayerStatus.setAmmo5(player, 0);
    }
    scrollOffset = 0;
    frameCounter = 0;
    PlayerStatus.setHealth(player, 100);
    Boat.setHealth(boat, 100);
    paused = false;
    explosionFrame = 0;
    exploding = false;
    warning = false;
    warningFrame = 0;
    score = 0;
}
public void run(){
    // One repaint is one frame, while the game is shown; stopped ends the loop.
    while(running && !stopped){
        if(ready && active){
            // serviceRepaints makes the queued paint finish before the sleep, so frames do not
            // pile up. With the 50 ms sleep this gives at most about 20 frames a second, and fewer
            // when paint is slow.
            repaint();
            serviceRepaints();
        }
        try{
            // An interrupt only shortens this sleep; the loop carries on.
            Thread.sleep(50);
        }catch(InterruptedException e){
        }
    }
}
/**
 * These static accessors take the canvas as an argument and read its private fields. The array
 * getters return the arrays themselves, so a caller's writes change what paint and other readers
 * see.
 */
static int getFrameCounter(GameCanvas gameCanvas) {
    return gameCanvas.frameCounter;
}

static int getScreenWidth(GameCanvas gameCanvas) {
    return gameCanvas.screenWidth;
}

static boolean isExploding(GameCanvas gameCanvas) {
    return gameCanvas.exploding;
}

static Image getBoatImage(GameCanvas gameCanvas) {
    return gameCanvas.boatImage;
}

static Image getWater1Image(GameCanvas gameCanvas) {
    return gameCanvas.water1Image;
}

static Image getWater2Image(GameCanvas gameCanvas) {
    return gameCanvas.water2Image;
}

static Image getWater3Image(GameCanvas gameCanvas) {
    return gameCanvas.water3Image;
}

static Image getBoat1Image(GameCanvas gameCanvas) {
    return gameCanvas.boat1Image;
}

static Image getEdbImage(GameCanvas gameCanvas) {
    return gameCanvas.edbImage;
}

static Image getEd1Image(GameCanvas gameCanvas) {
    return gameCanvas.ed1Image;
}

static Image[] getEdwImages(GameCanvas gameCanvas) {
    return gameCanvas.edwImages;
}

static Image[] getBlastImages(GameCanvas gameCanvas) {
    return gameCanvas.blastImages;
}

static Image getTruckImage(GameCanvas gameCanvas) {
    return gameCanvas.truckImage;
}

/**
 * Returns the one Random the canvas uses for spawning, so callers share its sequence.
 */
static Random getRandom(GameCanvas gameCanvas) {
    return gameCanvas.random;
}

static Image getEnemyImage(GameCanvas gameCanvas) {
    return gameCanvas.enemyImage;
}

static Image getEnemyUpImage(GameCanvas gameCanvas) {
    return gameCanvas.enemyUpImage;
}

static Image[] getFireImages(GameCanvas gameCanvas) {
    return gameCanvas.fireImages;
}

static Image getEnemyDownImage(GameCanvas gameCanvas) {
    return gameCanvas.enemyDownImage;
}

static Image getAerocraftImage(GameCanvas gameCanvas) {
    return gameCanvas.aerocraftImage;
}

static Image[] getHandImages(GameCanvas gameCanvas) {
    return gameCanvas.handImages;
}

static Image[] getGunfireImages(GameCanvas gameCanvas) {
    return gameCanvas.gunfireImages;
}

static Image getBallutImage(GameCanvas gameCanvas) {
    return gameCanvas.ballutImage;
}

static Image[] getCanImages(GameCanvas gameCanvas) {
    return gameCanvas.canImages;
}

static Image[] getMineImages(GameCanvas gameCanvas) {
    return gameCanvas.mineImages;
}

/**
 * Starts the blast animation over the boat from the current explosionFrame; paint clears the flag
 * after the tenth image.
 */
static void setExploding(GameCanvas gameCanvas, boolean exploding) {
    gameCanvas.exploding = true;
}

static Image[] getBulletImages(GameCanvas gameCanvas) {
    return gameCanvas.bulletImages;
}

static void setMode(GameCanvas gameCanvas, int mode) {
    gameCanvas.mode = mode;
}

static int getMode(GameCanvas gameCanvas) {
    return gameCanvas.mode;
}

static Image[] getBoxImages(GameCanvas gameCanvas) {
    return gameCanvas.boxImages;
}

/**
 * A static method taking the canvas, separate from Canvas.getHeight(); it returns the height
 * stored at construction.
 */
static int getHeight(GameCanvas gameCanvas) {
    return gameCanvas.screenHeight;
}
}
