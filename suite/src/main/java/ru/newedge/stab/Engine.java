/*
 * Runs one side-scrolling stage of the game. A series of load steps builds the area images, the
 * spawn templates, the sprites and the object lists. After that, each update call advances a
 * fixed-point distance, scrolls the road and side layers, updates and cross-tests the projectile,
 * actor, enemy, decoy and effect lists, and starts waves whose distance window is open. A small
 * state machine then takes the stage from the race through timed waits and the boss phase to stage
 * completion, or to game over once lives run out. render draws the same shared state, and its HUD
 * also writes the elapsed time to game.stageTime.
 */
package ru.newedge.stab;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.newedge.stab.STABMIDlet;

public class Engine
{
    /**
     * Values held in state and nextState. The race runs first. WAIT_BOSS is a timed pause that
     * counts down only once the field is empty, and then moves to whatever nextState holds.
     * PRE_BOSS lasts while the boss is alive. STAGE_COMPLETE and PRE_GAMEOVER hand control to game
     * on each update.
     */
    private static final int STATE_WAIT_BOSS      = 0;
    private static final int STATE_RACE           = 1;
    private static final int STATE_PRE_BOSS       = 2;
    private static final int STATE_STAGE_COMPLETE = 3;
    private static final int STATE_PRE_GAMEOVER   = 4;

    private final int baseSpeed;

    /**
     * setGame and the load steps must run before update or render, because both read game and the
     * lists that the load steps build.
     */
    public Engine()
    {
        baseSpeed = 2048;
    }

    /**
     * game must be set before load step 0, which writes its lives and stage counters.
     */
    public void setGame(GameCanvas game) { this.game = game; }

    /**
     * The null checks allow a call before load step 12 has created the player and turret.
     */
    public void stopAll()
    {
        if (player != null)  player.stop();

        if (turret != null) turret.stop();
    }

    /**
     * One game tick, with elapsedTime counted in the same milliseconds as the 3000 ms and 1000 ms
     * timers below. The order matters: distance and scrolling move first, then each list is
     * updated and cross-tested, then new waves may start and the bar is recomputed. The state
     * switch runs last, so it sees the lists after this tick's removals.
     */
    public void update(long elapsedTime)
    {
        /////////////////////////////////////////////////////////////////////////
        if ( (game.stageKeys&1) != 0 || (game.stageKeys&2) != 0)  game.pause();
        /////////////////////////////////////////////////////////////////////////
        distance += speed;

        // Distance grows in every state, including the waits and the boss phase. It is fixed point
        // with 10 fractional bits, so at the step 13 speed of 2<<10 it gains two whole units per
        // update.
        if (state==1)
        {
            // segment counts blocks of 176 whole units, so distance 400<<10 gives segment 2.
            // lastSegment starts at 0 in step 0, so the first roll comes once 176 units are
            // passed. Each new block gets one roll, and nextRandom(100) below 7 gives a type 26
            // decoy 7 times in 100.
            int segment = distance/(176<<10);
            if (segment > lastSegment)
            {
                lastSegment = segment;
                if (nextRandom(100) < 7)  spawnActor(null, 26);
            }
        }
        /////////////////////////////////////////////////////////////////////////
        idle();
        /////////////////////////////////////////////////////////////////////////
        scrollGround();
        scrollSide();
        /////////////////////////////////////////////////////////////////////////
        updateProjectiles(elapsedTime);
        // Projectiles were updated first, so any projectile flagged by its own update is already
        // gone before the hit tests in updateEnemies.
        updateEnemies(elapsedTime);
        // The player and turret are updated on every tick, even after game over has stopped them
        // being drawn.
        player.update(elapsedTime);
        turret.update(elapsedTime);
        updateEffects(elapsedTime);
        updateDecoys(elapsedTime);
        // updateSpawns runs after all the lists are updated, so its empty-field test sees this
        // tick's removals.
        updateSpawns();
        updateHealthBar();
        /////////////////////////////////////////////////////////////////////////
        switch (state)
        {
            // In stageMode 2 the race never ends by distance. Otherwise, reaching the current level's
            // length (areaLengths[game.stageLevel]) closes the wave, drops all templates and waits 3000 ms.
            // It then goes to the boss if one was created, or straight to stage completion.
            case STATE_RACE : if (game.stageMode != 2
                                 && distance>>10 >= areaLengths[game.stageLevel])
                              {
                                  // Setting finished makes updateSpawns drop the wave on its next call.
                                  // The wait state cannot count down until wave is null.
                                  if (wave != null) wave.finished = true;

                                  pendingSpawns.removeAllElements();
                                  eligibleSpawns.removeAllElements();
                                  state = STATE_WAIT_BOSS;

                                  if (boss != null)
                                  {
                                      timer = 3000; nextState = STATE_PRE_BOSS;
                                  }
                                  else
                                  {
                                      timer = 3000; nextState = STATE_STAGE_COMPLETE;
                                  }
                              }
                              break;
            // Effects and actors are not part of this test. Remaining enemies, projectiles or
            // decoys, a running wave, or any template still listed hold the stage here with the
            // timer frozen.
            case STATE_WAIT_BOSS: if (decoys.size()==0 && enemies.size()==0 && projectiles.size()==0
                                      && wave == null
                                      && eligibleSpawns.size()==0
                                      && pendingSpawns.size()==0)
                                  {
                                      timer -= elapsedTime;
                                      if (timer <= 0)
                                      {
                                          switch (nextState)
                                          {
                                              // On level 8 the boss start is tied to the road
                                              // images. If roadIndexA is 0 when the timer ends,
                                              // only bossPending is set. The boss then launches on
                                              // a later update once roadIndexA has flipped away
                                              // from 0. If roadIndexA is non-zero while
                                              // bossPending is still false, it waits for a full
                                              // 0-then-non-zero cycle. The timer stays at or below
                                              // zero meanwhile, so this branch is retried on each
                                              // update.
                                              case STATE_PRE_BOSS: if (game.stageLevel == 8)
                                                                   {

                                                                       if (roadIndexA != 0)
                                                                       {
                                                                           if (bossPending == true)
                                                                           {
                                                                               // Rounds distance down to a whole number of 176-unit
                                                                               // blocks, so 1000 units becomes 880. The boss is
                                                                               // then anchored bossOffset beyond that rounded
                                                                               // distance.
                                                                               distance = (distance/(176<<10))*(176<<10);

                                                                               launchBoss();
                                                                               boss.anchor(distance + bossOffset);

                                                                               state = nextState;
                                                                           }
                                                                       }
                                                                       else
                                                                       {
                                                                           bossPending=true;
                                                                       }
                                                                   }
                                                                   else
                                                                   {
                                                                       launchBoss();
                                                                       state = nextState;
                                                                   }
                                                                   break;
                                              // Any other nextState is entered directly once the
                                              // timer runs out; in this code that can only be
                                              // STATE_STAGE_COMPLETE.
                                              default:  state = nextState;
                                                        break;
                                          }
                                      }
                                  }

                                  break;

            // The boss counts as finished once its removed flag is set, the same flag that gets it
            // removed from projectiles. A further 3000 ms wait then leads to stage completion.
            case STATE_PRE_BOSS: if (((Bullet)boss).removed)
                                 {
                                     // This state is entered only through the launchBoss branches
                                     // above, so boss is set here.
                                     timer = 3000; state = STATE_WAIT_BOSS; nextState = STATE_STAGE_COMPLETE;
                                 }
                                 break;

            // game.completeStage() is called on every update while in this state, not just once.
            case STATE_STAGE_COMPLETE: game.completeStage();
                                       break;

            // onGameOver set timer to 0, and it counts up here. From 1000 ms on, game.failStage() is
            // called on every update.
            case STATE_PRE_GAMEOVER: timer += elapsedTime;
                                     if (timer >= 1000)  game.failStage();
                                     break;

            default: break;
        }
    }

    /**
     * Draws the playfield first and the HUD over it.
     */
    public void render(Graphics g)
    {
        drawFrame(g);

        drawHud(g);
    }

    /**
     * The unsigned shift clears the sign bit, so for positive m the result lies in 0 to m-1; m 3
     * gives 0, 1 or 2. An m of zero throws ArithmeticException. The generator is static and seeded
     * once from the clock, so every Engine shares it.
     */
    public static int nextRandom(int m)
    {
        return (random.nextInt() >>> 1) % m ;
    }

    /**
     * Works in two passes. Each actor is updated and then tested against every projectile and
     * enemy until it is flagged, and any projectile or enemy flagged by those tests is removed.
     * Then each remaining enemy is updated and tested against the turret and the player. Each
     * removal by index is followed by a decrement, so the element shifted into that slot is not
     * skipped.
     */
    private void updateEnemies(long elapsedTime)
    {
        ////////////////////////////////////////////////////////////////////
        // actors    ///////////////////////////////////////////////////////
        for (int i = 0; i < actors.size(); i++)
        {
            Actor a = (Actor)(actors.elementAt(i));
            // If this update flags the actor, the loop conditions below skip both hit tests and
            // the actor is dropped at the end of its pass.
            a.update(elapsedTime);
            ///////////////////////////////////////////////////////////////////////////
            // actors vs projectiles, while the actor is still alive:
            for (int j = 0; j < projectiles.size() && ((Bullet)a).removed == false; j++)
            {
                Bullet b = (Bullet)(projectiles.elementAt(j));
                b.collide(a);
                if (b.removed)
                {
                    // The projectile leaves the list as soon as a hit flags it, so later actors in
                    // this pass no longer meet it.
                    projectiles.removeElementAt(j);
                    j--;
                }
            }
            // actors vs enemies, while the actor is still alive:
            for (int j = 0; j < enemies.size() && ((Bullet)a).removed == false; j++)
            {
                // Actor objects are read through Bullet for the shared removed flag. The hit test is
                // called on the enemy with the actor as argument. The enemy is removed here if it
                // ends up flagged; the actor is removed only after both passes.
                Bullet e = (Actor)(enemies.elementAt(j));
                e.collide(a);
                if (e.removed)
                {
                    enemies.removeElementAt(j);
                    j--;
                }
            }
            if (((Bullet)a).removed)
            {
                actors.removeElementAt(i);
                i--;
                a = null;
            }
        }

        ////////////////////////////////////////////////////////////////////
        // enemies   ///////////////////////////////////////////////////////
        for (int i = 0; i < enemies.size(); i++)
        {
            // Enemies flagged during the actor pass were already removed there and are not updated
            // this tick.
            Actor e = (Actor)(enemies.elementAt(i));
            e.update(elapsedTime);
            //enemy vs. turret:
            if ( !((Bullet)e).removed)  turret.collide(e);
            //enemy vs. player, if still alive:
            if ( !((Bullet)e).removed)  player.collide(e);
            if (((Bullet)e).removed)
            {
                enemies.removeElementAt(i);
                i--;
                e = null;
            }
        }

    }

    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Used by spawnActor as the y value from which a type 26 decoy's height is subtracted; step 13
     * sets it to 202.
     */
    public int spawnX;
    /**
     * Both lists hold int[3] entries {min, max, wave id} from addTemplate. pendingSpawns holds
     * entries whose start has not been passed yet. updateSpawns moves them to eligibleSpawns, and
     * waves are picked at random from there.
     */
    private Vector pendingSpawns, eligibleSpawns;
    /**
     * The running wave, or null. While it is set no other wave starts, and updateSpawns clears it
     * once finished is set.
     */
    private Wave wave;

    /**
     * Enemies are drawn before actors, so actors appear on top where the two overlap.
     */
    private void drawEnemies(Graphics g)
    {
        //draw enemies:
        for (int i = 0, size = enemies.size(); i < size; i++)
            ((Actor)(enemies.elementAt(i))).draw(g);
        //draw actors:
        for (int i = 0, size = actors.size(); i < size; i++)
            ((Actor)(actors.elementAt(i))).draw(g);
    }
    
    /**
     * Length of each level in whole distance units, indexed by level (game.stageLevel at run time). areaOf
     * maps each level to its image area, 0 to 2.
     */
    public static final int[] areaLengths = { 2464, 3168, 4224, 4224, 4224, 4224, 3520, 5280, 5280 };
    /**
     * Both tables are indexed by level 0 to 8. A levelId or game.stageLevel outside that range
     * throws in step 0, step 14, update or updateHealthBar.
     */
    public static final int[] areaOf =      {    0,    0,    0,    1,    1,    1,    2,    2,    2 };

    /**
     * Only farImages[0] is drawn, fixed at the top left and never scrolled.
     */
    private void drawSky(Graphics g)
    {
        g.drawImage(farImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The seam between the two road images sits at x = 176 - groundScroll. groundFront ends at the
     * seam and groundBack starts there, and both rest on y 192. As groundScroll grows from 0 to
     * 175, the seam moves left across the 176-pixel screen; groundScroll 76 puts it at 100.
     */
    private void drawGround(Graphics g)
    {
        int dx = 176-groundScroll;

        g.drawImage(groundFront, dx, 192, Graphics.BOTTOM|Graphics.RIGHT);
        g.drawImage(groundBack,  dx, 192, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * Uses the same layout as the ground, but rests on y 208, the bottom of the clip, with the
     * seam at 176 - sideScroll.
     */
    private void drawSide(Graphics g)
    {
        int dx = 176-sideScroll;

        g.drawImage(sideImageA, dx, 208, Graphics.BOTTOM|Graphics.RIGHT);
        g.drawImage(sideImageB, dx, 208, Graphics.BOTTOM|Graphics.LEFT);
    }


    /**
     * The ground moves one pixel per two whole units, so j cycles from 0 to 175 every 352 units.
     * When j is smaller than last time it has wrapped, and both road indexes advance. With the two
     * road images from step 0 they simply swap, and since they start at 0 and 1 they always
     * differ. For example, 350 units gives j 175, and 352 gives 0 and a swap.
     */
    private void scrollGround()
    {
        int j = ( ((distance>>10)>>1)%176 );
        if (groundScroll > j)
        {
            if (roadIndexA < roadImages.length-1)  roadIndexA++;
            else                                   roadIndexA = 0;

            if (roadIndexB < roadImages.length-1)  roadIndexB++;
            else                                   roadIndexB = 0;

            groundFront = roadImages[roadIndexA];
            groundBack  = roadImages[roadIndexB];
        }
        groundScroll = j;
    }

    /**
     * The side layer moves two pixels per whole unit, so it wraps every 88 units, four times as
     * often as the ground. On a wrap the old right image becomes the left one, and the next entry
     * of sideImages enters on the right, cycling through the array.
     */
    private void scrollSide()
    {
        int j = ((((distance>>10)<<1)%176));
        if (sideScroll > j)
        {
            prevSideIndex = sideIndex;

            if (sideIndex < sideImages.length-1)  sideIndex++;
            else                                  sideIndex = 0;

            sideImageA = sideImageB;
            sideImageB = sideImages[sideIndex];
        }
        sideScroll = j;
    }

    private void idle()
    {

    }

    /**
     * These getters forward to the player sprite, so they work only after load step 12 has created
     * it.
     */
    public int getTurretX()  { return player.getTurretX(); }

    public int getTurretY()  { return player.getTurretY(); }

    public int getPlayerX()  { return player.getX(); }

    public int getPlayerY()  { return player.getY(); }

    /**
     * Type 0 goes to actors, which are tested against projectiles and enemies. Any other type goes
     * to enemies, which are tested against the turret and the player.
     */
    public void addActor(Actor a, int type)
    {
        if (type == 0)   actors.addElement(a);
        else             enemies.addElement(a);
    }

    //////////////////////////////////////////////////////////////////////////////

    private void updateProjectiles(long elapsedTime)
    {
        // Each projectile, including the boss once launched, is updated and dropped if that update
        // flags it. Its hit tests come later, in updateEnemies.
        for (int i = 0; i < projectiles.size(); i++)
        {
            Bullet bullet = (Bullet)projectiles.elementAt(i);
            bullet.update(elapsedTime);
            if (bullet.removed)
            {
                projectiles.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * The boss lives in this list, so it is drawn behind enemies, actors and decoys.
     */
    private void drawProjectiles(Graphics g)
    {
        for (int i = 0; i < projectiles.size(); i++)
            ((Bullet)projectiles.elementAt(i)).draw(g);
    }

    /**
     * Only projectile kind 1 creates a Sprite. It is placed at x, y, given param through
     * setMovement, and appended to projectiles.
     */
    public void spawnProjectile(int type, int x, int y, int param)
    {
        // game.stageSpawns is counted even when Bullet.projectileKind(type) is not 1 and nothing is created. launchBoss
        // counts the boss the same way.
        game.stageSpawns++;

        switch (Bullet.projectileKind(type))
        {
            case 1    : Sprite b = new Sprite(this, game, type);
                        b.setPosition(x,y);
                        b.setMovement(param);
                        projectiles.addElement(b);
                        break;
             default: break;
        }
    }

    /**
     * Creates a sprite of b's own effect type at b's position. It is updated and drawn with the
     * other effects until its own update flags it removed.
     */
    public void addEffect(Bullet b)
    {
        Sprite be = null;
        be = new Sprite(this, game, b.effectType());
        be.placeAt(b);
        effects.addElement(be);
    }

    public void addExplosion(Bullet b)
    {
        Sprite explosion;

        // Picks one of three explosion sprite types and scatters it from the source by up to b.width
        // and b.height whole units, shifted into fixed point. Both sizes must be positive for
        // nextRandom.
        switch (Math.abs(nextRandom(3)))
        {
            case 0 : explosion = new Sprite(this, game, 4);  break;
            case 1 : explosion = new Sprite(this, game, 3);  break;
            default : explosion = new Sprite(this, game, 5); break;
        }
        // placeAt sets a base position, and then the fixed-point coordinates are overwritten with
        // b's plus the random offset. A width of 16, for example, adds 0 to 15 units, which is 0
        // to 15360 in fixed point.
        explosion.placeAt(b);
        ((Bullet)explosion).fixedX = b.fixedX + Math.abs(nextRandom(b.width) <<10);
        ((Bullet)explosion).fixedY = b.fixedY + Math.abs(nextRandom(b.height) <<10);

        effects.addElement(explosion);
    }

    /**
     * Effects take no part in hit tests. Each is only updated, and dropped once its own update
     * flags it.
     */
    private void updateEffects(long elapsedTime)
    {
       for (int i = 0; i < effects.size(); i++)
        {
            Sprite e = (Sprite)(effects.elementAt(i));
            e.update(elapsedTime);
            if (((Bullet)e).removed)
            {
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    private void drawEffects(Graphics g)
    {
        for (int i = 0; i < effects.size(); i++)
            ((Sprite)(effects.elementAt(i))).draw(g);
    }

    public void onGameOver(Actor a)
    {
        // Acts only once game.lives has dropped to zero or below. It leaves effects at the player
        // and turret, whose own drawing then stops in drawFrame, and starts the 1000 ms wait.
        if (game.lives <= 0)
        {
            addEffect(player);
            addEffect(turret);
            state = STATE_PRE_GAMEOVER;
            timer = 0;
        }
    }

    /**
     * The drawing order sets the layering: sky, road and side scenery first, then projectiles,
     * enemies and actors, decoys, the player and turret, and effects last on top. The clip keeps
     * everything inside the 176 by 208 playfield.
     */
    private void drawFrame(Graphics g)
    {
        ///////////////////////////////////////////////////////////////////////
        g.setClip(0, 0, 176, 208);
        drawSky(g);
        drawGround(g);
        drawSide(g);
        ///////////////////////////////////////////////////////////////////////
        drawProjectiles(g);
        drawEnemies(g);
        drawDecoys(g);
        ///////////////////////////////////////////////////////////////////////
        if (game.lives > 0)
        {
            player.draw(g);
            turret.draw(g);
        }
        ///////////////////////////////////////////////////////////////////////
        drawEffects(g);
        ///////////////////////////////////////////////////////////////////////
    }

    /**
     * Music track chosen in step 14: 1 to 3, or -1 if no case matched. launchBoss passes it along
     * with track 4.
     */
    public int mode;

    /**
     * The black 106 by 9 bar background at (35, 4) is drawn in every mode. Outside stageMode 2 it
     * is filled to healthWidth in the current bar colour and the banner is drawn over it.
     * stageMode 2 draws the banner and the running time instead.
     */
    private void drawHud(Graphics g)
    {
        String s; int sec, msec;

        g.setColor(0);
        g.fillRect(35, 4, 106, 9);

        if ( game.stageMode != 2 )
        {

            g.setColor(barR, barG, barB);
            g.fillRect(35, 4, healthWidth, 9);

            g.drawImage(MenuScreen.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawImage(MenuScreen.bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // In stageMode 2 the HUD shows distance/4 as seconds and milliseconds, with milliseconds
            // zero-padded to three digits. For example, 10040 units gives d = 2510, shown as 2 and
            // 510, and 20 units gives 0 and 005. game.stageTime receives the same total: sec*1000 + msec =
            // d.
            sec = ((distance>>10)/4)/1000;
            int d = (distance>>10)/4;
            msec = d%1000;
            if (msec < 10)
            {
                s = sec + Strings.values[0] + "00" + msec + Strings.values[4] + Strings.values[66];
            }
            else if (msec < 100)
            {
                     s = sec + Strings.values[0] + "0" + msec + Strings.values[4] + Strings.values[66];
                 }
                 else
                 {
                     s = sec + Strings.values[0] + msec + Strings.values[4] + Strings.values[66];
                 }

            // This is written during render, so game.stageTime follows the last drawn frame rather
            // than the last update.
            game.stageTime = sec*1000 + msec;
            g.setColor(0x66DD66);
            g.setFont(GameCanvas.timeFont);
            g.drawString(s, 88, 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Lives and score are drawn in every mode, centred at x 19 and x 157 on baseline 19.
        g.setFont(GameCanvas.hudFont);
        g.setColor(0x55AA55);
        s = "" + game.lives;
        g.drawString(s, 19, 19, Graphics.BOTTOM | Graphics.HCENTER);
        s = "" + Sprite.score;
        g.drawString(s, 157, 19, Graphics.BOTTOM | Graphics.HCENTER);



        // While lives remain, the aim marker appears when Sprite.aimMarkerShown is set. At 3 lives
        // or fewer, an image is also centred on the playfield around (88, 104).
        if (game.lives > 0)
        {
            if (Sprite.aimMarkerShown)  player.drawAimMarker(g);
            if (game.lives <= 3)  g.drawImage(MenuScreen.coginImage,88,104-MenuScreen.coginImage.getHeight()/2,Graphics.TOP|Graphics.HCENTER);

        }
    }

    /**
     * Stores the window as {min, max, n}. min is exclusive, so the template opens only once
     * distance>>10 is above it. A max of -1 means the window never closes.
     */
    private void addTemplate(int n, int min, int max)
    {
        int[] e = new int[3];
        e[0] = min;
        e[1] = max;
        e[2] = n;
        pendingSpawns.addElement(e);
    }

    /**
     * Set by setGame. Most methods read or write its counters and flags.
     */
    private GameCanvas game;

    /**
     * player and turret are created in step 12 and updated on every tick. boss is created in step
     * 9, and only for levels 2, 5 and 8.
     */
    public Sprite player;
    public Sprite turret;
    public Sprite boss;
    /*
     * projectiles are kept in this container
     */
    private Vector projectiles;
    /*
     * all shortliving(actors) object are kept in this container
     */
    private Vector actors;
    /*
     * enemies are kept in this container
     */
    private Vector enemies;
    /*
     * explosions and other effects
     */
    private Vector effects;

    /**
     * Decoys are tested only against the turret and the player, never against projectiles or
     * enemies.
     */
    private Vector decoys;

    public boolean[] actorRoles;
    public boolean[][] bulletRoles;
    /**
     * Filled from the area file in step 0 and released by releaseAssets.
     */
    private Image farImages[];
    private Image roadImages[];
    private Image sideImages[];
    private Image bgFront, bgBack;
    private int bgIndex, bgNextIndex, counter;

    /**
     * The road images on screen, their indexes into roadImages, and the 0 to 175 pixel scroll
     * computed by scrollGround.
     */
    private Image groundFront, groundBack;
    private int roadIndexA, roadIndexB;
    private int groundScroll;

    /**
     * The side images on screen, the indexes of the last two taken from sideImages, and the scroll
     * computed by scrollSide.
     */
    private Image sideImageA, sideImageB;
    private int prevSideIndex, sideIndex;
    private int sideScroll;

    /**
     * Fixed point with 10 fractional bits, so whole units are distance>>10. An int holds up to
     * 2,097,151 whole units. Only step 0 and the level 8 boss rounding reset or lower it.
     */
    public int distance;
    public int speed;
    /**
     * lastSegment is the last 176-unit block that had its decoy roll. It only advances during the
     * race.
     */
    public int lastIndex, lastSegment;

    public int extra;

    /**
     * Starts at STATE_RACE in step 0.
     */
    public int state;
    private int nextState;
    /**
     * Milliseconds. It counts down in the wait state and up in the game-over state.
     */
    private int timer;

    /**
     * Width of the HUD bar in pixels (0 to 106) and its colour, recomputed by updateHealthBar on
     * every tick.
     */
    private int healthWidth, barR, barG, barB;

    ///////////////////    load   ///////////////////
    public boolean loaded;
    /**
     * bossX and spawnOffset give the boss's launch position, bossOffset its anchor beyond the
     * rounded distance on level 8, and bossMaxHp the health scale of the boss bar.
     */
    public int spawnOffset, bossOffset, bossX, bossMaxHp;
    /**
     * Set on level 8 when the wait ends while roadIndexA is 0; cleared in step 0.
     */
    public boolean bossPending;
    
    /**
     * The field mode is not this parameter. The level entry point passes mode 0, which step 0 and
     * step 14 replace whenever game.stageMode is not 2.
     */
    public boolean loadStageSub(int mode, int loadStep)
    {
        // levelId is 0 here, so outside stageMode 2 the level tables read entry 0.
        return (load(0, mode, loadStep));
    }

    public boolean load(int levelId, int loadStep)
    {
        return (load(levelId, 0, loadStep));
    }
    /**
     * Returns true only for step 15; step 11 and unknown steps do nothing and return false. The
     * steps depend on their order: step 0 loads images used by step 13, and step 1 creates the
     * role tables that steps 2, 9 and 10 write. Steps 3 to 8 preload sprite banks and then null
     * actorRoles. Step 10 preloads bullets and then nulls bulletRoles, so any later write to
     * either table would throw. Step 12 must come before 13, which calls player.startPlayer().
     */
    private boolean load(int levelId, int mode, int loadStep)
    {
        boolean done = false;

        switch (loadStep)
        {
            case 0: STABMIDlet.log("loading sequence begin");

                    // The starting bar colour matches the race-phase values that updateHealthBar
                    // writes, so the bar begins green and empty.
                    game.a_6 = -1;
                    bossPending = false;
                    loaded = false;
                    lastSegment = 0;
                    healthWidth = 0;
                    barR = 85;
                    barG = 170;
                    barB = 85;

                    // In stageMode 0 the count lives starts at game.campaignLives, first raised to at least 10 (and
                    // stored back). Other modes start at 20.
                    if (game.stageMode == 0)
                    {if ( game.campaignLives < 10 )  game.campaignLives = 10;
                    
                    game.lives = game.campaignLives; }
                    else                                  game.lives = 20;

                    // All per-stage counters and the three trophy flags are cleared, so a reload
                    // starts from zero.
                    game.stageScore = 0; game.stageSpawns = 0;
                    game.stageKills = 0; game.b = false;
                    game.stageTime = 0; for (int i=0; i<3; i++) game.trophiesWon[i] = false;
                    // distance is reset here, but the scroll positions and road indexes are reset
                    // only in step 13.
                    distance = 0;
                    state = STATE_RACE;
                    lastIndex = -1;

                    System.out.print("Sky, Ground, Road... "); String path = "";
                    
                    // Outside stageMode 2, the area, and so the image file, comes from the level via
                    // areaOf (three levels per area). In stageMode 2 the passed mode chooses it.
                    if (game.stageMode != 2)  mode = areaOf[levelId];

                    // Each area maps to one image file. An unhandled area is only logged.
                    switch (mode)
                    {
                        case 0 : path = "/border.dat"; break;
                        case 1 : path = "/nsk.dat"; break;
                        case 2 : path = "/ukraine.dat"; break;
                        default: STABMIDlet.log("Engine::load() : unhandled area : "+mode);
                                 break;
                    }
                    // Reads in a fixed order: two road images, then two side images from one entry
                    // (indexes 0 and 2), then one far image. Only farImages[0] is filled.
                    ImageLoader.open(path, 0);
                    roadImages = new Image[2];
                    sideImages = new Image[2];
                    farImages = new Image[2];
                    ImageLoader.next();
                    roadImages[0] = ImageLoader.load(0);
                    ImageLoader.next();
                    roadImages[1] = ImageLoader.load(0);
                    ImageLoader.next();
                    sideImages[0] = ImageLoader.load(0);
                    sideImages[1] = ImageLoader.load(2);
                    ImageLoader.next();
                    farImages[0] = ImageLoader.load(0);
                    ImageLoader.release(); System.out.println("ok");
                    break;
            case 1: System.out.print("Default Actor roles... ");
                    // Creates 27 actor roles and 18 by 4 bullet roles, all false. Steps 2, 9 and
                    // 10 then switch on only the ones this level or mode lists.
                    actorRoles = new boolean[27];
                    for (int i = 0; i < 27; i++)   actorRoles[i] = false;
                    System.out.println("ok");
                    System.out.print("Default Bullet roles... ");
                    bulletRoles = new boolean[18][4];
                    for (int i = 0; i < 18; i++)   for (int j=0; j < 4; j++) bulletRoles[i][j] = false;
                    System.out.println("ok");
                    break;
            case 2: System.out.print("Templates... ");
                    // Both template lists are created new, so entries from an earlier load are not
                    // kept.
                    eligibleSpawns = new Vector();
                    pendingSpawns = new Vector();
                    if (game.stageMode != 2)
                    {
                        switch (levelId)
                        {
                            // Each level's templates run in order of start distance, and the last
                            // one ends at the level length, where update ends the race. Level 0's
                            // first window is 32 to 800 units, so no wave starts before 33 units.
                            case 0 : addTemplate(6,     32, 800);
                                     addTemplate(9,    100, 800);
                                     addTemplate(7,    800, 900);
                                     addTemplate(5,   900, 1100);
                                     addTemplate(7,  1100, 1200);
                                     addTemplate(9,  1200, 1500);
                                     addTemplate(5,  1400, 1700);
                                     addTemplate(7,  1700, 1800);
                                     addTemplate(9,  1900, 2100);
                                     addTemplate(6,  2100, 2300);
                                     addTemplate(4,  2300, areaLengths[0]);

                                     actorRoles[6]  = true; bulletRoles[12][2] = true;
                                     actorRoles[7]  = true; bulletRoles[11][2] = true;
                                     actorRoles[8]  = true; bulletRoles[5][2] = true;
                                     actorRoles[12] = true; bulletRoles[0][2] = true;
                                     break;
                            case 1 : addTemplate(14,    32, 200);
                                     addTemplate(5,    200, 400);
                                     addTemplate(8,    400, 600);
                                     addTemplate(13,   600, 800);
                                     addTemplate(11,  800, 1000);
                                     addTemplate(15, 1000, 1700);
                                     addTemplate(11, 1700, 1900);
                                     addTemplate(12, 1900, 2100);
                                     addTemplate(16, 2100, 2800);
                                     addTemplate(8,  2800, 3000);
                                     addTemplate(12, 3000, areaLengths[1]);

                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     break;
                            case 2 : addTemplate(22,    32, 100);
                                     addTemplate(19,  100, 1200);
                                     addTemplate(17, 1200, 1400);
                                     addTemplate(17, 1400, 1700);
                                     addTemplate(20, 1700, 3500);
                                     addTemplate(17, 3500, 3700);
                                     addTemplate(18, 3700, areaLengths[2]);

                                     actorRoles[8]  = true;  bulletRoles[5][2]  = true;
                                     actorRoles[15] = true;  bulletRoles[10][1] = true;
                                                             bulletRoles[10][0] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     actorRoles[7]  = true;  bulletRoles[11][2] = true;
                                     break;
                            case 3 : addTemplate(25,    32, 200);
                                     addTemplate(28,  200, 1200);
                                     addTemplate(24, 1200, 1400);
                                     addTemplate(29, 1400, 3100);
                                     addTemplate(30, 3300, areaLengths[3]);

                                     actorRoles[10] = true;  bulletRoles[13][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     actorRoles[15] = true;  bulletRoles[10][1] = true;
                                                             bulletRoles[10][0] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     actorRoles[11] = true;  bulletRoles[14][2] = true;
                                                             bulletRoles[15][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     break;
                            case 4 : addTemplate(31,    32, 400);
                                     addTemplate(33,   400, 700);
                                     addTemplate(35,  700, 2400);
                                     addTemplate(32, 2400, 2600);
                                     addTemplate(34, 2600, 3000);
                                     addTemplate(36, 3000, areaLengths[4]);

                                     actorRoles[10] = true;  bulletRoles[13][2] = true;
                                     actorRoles[11] = true;  bulletRoles[14][2] = true;
                                                             bulletRoles[15][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     actorRoles[16] = true;  bulletRoles[2][2] = true;
                                     actorRoles[7]  = true;  bulletRoles[11][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     break;
                            case 5 : addTemplate(38,    32, 300);
                                     addTemplate(40,   400, 700);
                                     addTemplate(41,  700, 2000);
                                     addTemplate(37, 2000, 2200);
                                     addTemplate(39, 2200, 2400);
                                     addTemplate(33, 2400, 2700);
                                     addTemplate(42, 2700, areaLengths[5]);

                                     actorRoles[14] = true;  bulletRoles[16][2] = true;
                                     actorRoles[16] = true;  bulletRoles[2][2] = true;
                                     actorRoles[7]  = true;  bulletRoles[11][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     break;
                            case 6 : addTemplate(43,    32, 300);
                                     addTemplate(45,   300, 700);
                                     addTemplate(47,  700, 2200);
                                     addTemplate(44, 2200, 2400);
                                     addTemplate(46, 2400, 2600);
                                     addTemplate(48, 2600, areaLengths[6]);

                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[14] = true;  bulletRoles[16][2] = true;
                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[10] = true;  bulletRoles[13][2] = true;
                                     actorRoles[11] = true;  bulletRoles[14][2] = true;
                                                             bulletRoles[15][2] = true;
                                     actorRoles[15] = true;  bulletRoles[10][1] = true;
                                                             bulletRoles[10][0] = true;
                                     actorRoles[17] = true;  bulletRoles[0][2] = true;
                                     break;
                            case 7 : addTemplate(49,    32, 200);
                                     addTemplate(50,   200, 300);
                                     addTemplate(53,  300, 2400);
                                     addTemplate(51, 2400, 2500);
                                     addTemplate(52, 2500, 2800);
                                     addTemplate(54, 2800, areaLengths[7]);

                                     actorRoles[18] = true;  bulletRoles[4][2] = true;
                                     actorRoles[14] = true;  bulletRoles[16][2] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     actorRoles[16] = true;  bulletRoles[2][2] = true;
                                     actorRoles[15] = true;  bulletRoles[10][1] = true;
                                                             bulletRoles[10][0] = true;
                                     actorRoles[17] = true;  bulletRoles[0][2] = true;
                                     break;
                            // This window starts at 0, so it opens on the first update, once
                            // distance reaches one whole unit.
                            case 8 : addTemplate(55,     0, 800);
                                     addTemplate(56,  800, 1000);
                                     addTemplate(60, 1000, 2800);
                                     addTemplate(57, 2800, 3100);
                                     addTemplate(59, 3100, 3900);
                                     addTemplate(61, 3900, areaLengths[8]);

                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[7]  = true;  bulletRoles[11][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     actorRoles[18] = true;  bulletRoles[4][2] = true;
                                     actorRoles[14] = true;  bulletRoles[16][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     actorRoles[16] = true;  bulletRoles[2][2] = true;
                                     actorRoles[17] = true;  bulletRoles[0][2] = true;
                                     break;
                            default: break;
                        }
                    }
                    else
                    {
                                     // The endless mode chains windows from 32 units up to 37400.
                                     // Several are open at once, such as the three that share 32
                                     // to 400, and a random pick chooses among them.
                                     addTemplate(6,      32, 400);
                                     addTemplate(9,      32, 400);
                                     addTemplate(7,      32, 400);
                                     addTemplate(5,     400, 600);
                                     addTemplate(7,     400, 600);
                                     addTemplate(6,     600, 800);
                                     addTemplate(4,    800, 1700);
                                     addTemplate(5,   1700, 1900);
                                     addTemplate(8,   1900, 2100);
                                     addTemplate(13,  2100, 2300);
                                     addTemplate(11,  2300, 2500);
                                     addTemplate(15,  2500, 3200);
                                     addTemplate(11,  3200, 3400);
                                     addTemplate(12,  3400, 3600);
                                     addTemplate(16,  3600, 4300);
                                     addTemplate(8,   4300, 4500);
                                     addTemplate(12,  4500, 5800);
                                     addTemplate(25,  5800, 6000);
                                     addTemplate(28,  6000, 7000);
                                     addTemplate(24,  7000, 7200);
                                     addTemplate(29,  7200, 8900);
                                     addTemplate(30,  8900, 10500);
                                     addTemplate(38, 10500, 10900);
                                     addTemplate(40, 10900, 11300);
                                     addTemplate(41, 11300, 12600);
                                     addTemplate(37, 12600, 12800);
                                     addTemplate(39, 12800, 13000);
                                     addTemplate(65, 13000, 14800);
                                     addTemplate(33, 14800, 15200);
                                     addTemplate(42, 15200, 15500);
                                     addTemplate(59, 15500, 16300);
                                     addTemplate(43, 16300, 16600);
                                     addTemplate(45, 16600, 17000);
                                     addTemplate(47, 17000, 18600);
                                     addTemplate(65, 18600, 19600);
                                     addTemplate(44, 19600, 19800);
                                     addTemplate(46, 19800, 20000);
                                     addTemplate(55, 20000, 21000);
                                     addTemplate(48, 21000, 23000);
                                     addTemplate(49, 23000, 23200);
                                     addTemplate(50, 23200, 23600);
                                     addTemplate(53, 23600, 26100);
                                     addTemplate(51, 26100, 26300);
                                     addTemplate(59, 26300, 27100);
                                     addTemplate(52, 27100, 27500);
                                     addTemplate(54, 27500, 29900);
                                     addTemplate(55, 29900, 30900);
                                     addTemplate(56, 30900, 31200);
                                     addTemplate(55, 31200, 32200);
                                     addTemplate(60, 32200, 34200);
                                     addTemplate(57, 34200, 34500);
                                     addTemplate(65, 34500, 36300);
                                     addTemplate(58, 36300, 36500);
                                     addTemplate(61, 36500, 37400);
                                     // Templates with max -1 never expire. In stageMode 2 these two
                                     // stay eligible once the distance passes 37400 units.
                                     addTemplate(62, 37400, -1);
                                     addTemplate(63, 37400, -1);

                                     actorRoles[6]  = true;  bulletRoles[12][2] = true;
                                     actorRoles[7]  = true;  bulletRoles[11][2] = true;
                                     actorRoles[8]  = true;  bulletRoles[5][2] = true;
                                     actorRoles[9]  = true;  bulletRoles[3][2] = true;
                                     actorRoles[11] = true;  bulletRoles[14][2] = true;
                                                             bulletRoles[15][2] = true;
                                     actorRoles[10] = true;  bulletRoles[13][2] = true;
                                     actorRoles[15] = true;  bulletRoles[10][1] = true;
                                                             bulletRoles[10][0] = true;
                                     actorRoles[17] = true;  bulletRoles[0][2] = true;
                                     actorRoles[16] = true;  bulletRoles[2][2] = true;
                                     actorRoles[13] = true;  bulletRoles[1][2] = true;
                                     actorRoles[14] = true;  bulletRoles[16][2] = true;
                                     actorRoles[12] = true;  bulletRoles[0][2] = true;
                                     actorRoles[18] = true;  bulletRoles[4][2] = true;
                    }
                    System.out.println("ok"); break;
            // Steps 3 to 8 preload sprite banks 0 to 5, one per step, while actorRoles still
            // exists.
            case 3: System.out.print("AnimatedActors preload... "); Sprite.preloadBank(this, game, 0); break;
            case 4: Sprite.preloadBank(this, game, 1); break;
            case 5: Sprite.preloadBank(this, game, 2); break;
            case 6: Sprite.preloadBank(this, game, 3); break;
            case 7: Sprite.preloadBank(this, game, 4); break;
            case 8: Sprite.preloadBank(this, game, 5);

                    actorRoles = null;             System.out.println("ok"); break;
            // No boss is created in stageMode 2 or for levels without a case here. At the end of
            // the race, update waits for a boss only if the boss field is non-null.
            case 9: if (game.stageMode != 2)
                    {
                        switch (levelId)
                        {
                            // Each boss case also switches on extra bullet roles, before step 10
                            // preloads bullets and drops the table.
                            case 2: System.out.print("new Boss..."); boss = new Sprite(this, game, 20);
                                    bulletRoles[5][2] = true; System.out.println("ok"); break;
                            case 5 : System.out.print("new Boss..."); boss = new Sprite(this, game, 21);

                                     bulletRoles[2][2] = true; bulletRoles[13][1] = true;
                                     bulletRoles[17][2] = true;
                                     System.out.println("ok"); break;
                            case 8 : System.out.print("new Boss..."); boss = new Sprite(this, game, 22);

                                     bulletRoles[Sprite.bossRows[0]][2] = true; bulletRoles[Sprite.bossRows[1]][2] = true;
                                     bulletRoles[Sprite.bossRows[2]][2] = true;
                                     System.out.println("ok"); break;
                            default : STABMIDlet.log("No boss for this mission..."); break;
                        }
                    }
                    break;
            case 10: System.out.print("Bullets roles... ");

                     // Row 7 is switched on in every level and mode, for columns 0, 1 and 3.
                     bulletRoles[7][0] = true; bulletRoles[7][1] = true; bulletRoles[7][3] = true;
                     System.out.println("ok");
                     System.out.print("Bullets preload... ");
                     Actor.preloadShotImages();
                     bulletRoles = null; System.out.println("ok");
                     break;
            // Creates the player as sprite type 0 and the turret as type 1; step 13 then starts
            // the player.
            case 12: System.out.print("new Player...");
                     player = new Sprite(this, game, 0);
                     System.out.print("ok new Turret..."); turret = new Sprite(this, game, 1);
                     System.out.println("ok"); break;
            // Needs the images from step 0 and the player from step 12. The road and side layers
            // start at indexes 0 and 1 with zero scroll, the lists start empty and no wave runs,
            // so the first update begins from an empty field.
            case 13: bgIndex = 0; bgNextIndex = 1;
                     bgFront = farImages[bgIndex];
                     bgBack = farImages[bgNextIndex];
                     counter = 0;

                     roadIndexA = 0; roadIndexB = 1;
                     groundFront = roadImages[roadIndexA];
                     groundBack  = roadImages[roadIndexB];
                     groundScroll = 0;

                     prevSideIndex = 0; sideIndex = 1;
                     sideImageA = sideImages[prevSideIndex];
                     sideImageB = sideImages[sideIndex];
                     sideScroll = 0;

                     // Two whole units per update in fixed point. Scrolling, decoy rolls and spawn
                     // windows are all paced by this value.
                     speed = (2<<10);
                     player.startPlayer();
                     enemies = new Vector();
                     actors = new Vector();
                     projectiles = new Vector();
                     effects = new Vector();
                     decoys = new Vector();
                     spawnX = 202;
                     wave = null;
                     break;
            // this.mode gets 1 to 3. In stageMode 2 it is the area plus one; for levels it is levelId
            // % 3 plus one, e.g. level 4 gives 2 while areaOf[4] is 1.
            case 14: if (game.stageMode != 2)  mode = areaOf[levelId];
                     // Track 4 is loaded in every mode. launchBoss plays it when the boss appears,
                     // and releaseAssets unloads it.
                     Navigator.loadMusic(4);
                     this.mode = -1;
                     if (game.stageMode == 2)
                     {
                         switch (mode)
                         {
                             case 0: this.mode = 1;  break;
                             case 1: this.mode = 2;  break;
                             case 2: this.mode = 3;  break;
                             default : break;
                         }
                     }
                     else                  {
                     switch (levelId % 3)  {
                         case 0: this.mode = 1;  break;
                         case 1: this.mode = 2;  break;
                         case 2: this.mode = 3;  break;
                         default : break;
                     }                   }
                     Navigator.loadMusic(this.mode); Navigator.pick(this.mode);
                     Navigator.setActive(true);
                     break;
            case 15: done = true;
                     
                     STABMIDlet.log("loading sequence completed");
                     break;
            default: break;
       }
       return done;
    }
    
    /**
     * Unloads the four tracks that step 14 can load and releases the sprite and shot images. It
     * then drops the area images and the layer references so that System.gc() can reclaim them. It
     * indexes the image arrays before nulling them, so it needs step 0 to have run, and a second
     * call without a reload would throw.
     */
    public void releaseAssets()
    {
        Navigator.unload(4);
        Navigator.unload(1);
        Navigator.unload(2);
        Navigator.unload(3);
        Sprite.releasePics();
        Actor.releaseShotImages();

        roadImages[0] = null;     roadImages[1] = null;
        roadImages = null;

        sideImages[0] = null;     sideImages[1] = null;
        sideImages = null;

        farImages[0] = null;      farImages[1] = null;
        farImages = null;

        sideImageA = null;          sideImageB = null;
        groundFront = null;         groundBack = null;
        bgFront = null;             bgBack = null;
        System.gc();
    }

    /**
     * Switches the music to track 4 with the current mode, but only when sound is on. It counts
     * the boss as a spawn and places it at (bossX, spawnOffset). Because the boss sits in
     * projectiles, the projectile pass updates it and removes it once flagged, and while it is
     * there no wave starts and the wait timer cannot count down.
     */
    public void launchBoss()
    {
        if (game.soundOn)
        {
            Navigator.stop();
            Navigator.play(4, mode, true);
        }
        game.stageSpawns++;

        boss.setPosition(bossX, spawnOffset);
        projectiles.addElement(boss);
    }

    ///////////////////////    spawn     /////////////////////
    private void updateSpawns()
    {
        //advance the running wave, if any:
        if (wave != null)
        {
            // A running wave is advanced once per update. Windows are examined only on an update
            // with no wave, projectile or enemy left, so waves never overlap. A wave that finishes
            // during this call is dropped here, which lets the next call pick a new one.
            wave.advance();
            if (wave.finished) wave = null;
        }
        else if (projectiles.size() == 0
                && enemies.size() == 0)
        {
            //CLEANUP eligible spawns:
            for (int i = 0; i < eligibleSpawns.size(); i++)
            {
                int e[] = (int[])eligibleSpawns.elementAt(i);
                // Expiry runs before the pending scan and compares with >, so a window stays open
                // through its max. At 850 units, entries ending at 800 are removed, while one with
                // max 900 stays.
                if (e[1] >= 0 && (distance>>10) > e[1])
                {
                    eligibleSpawns.removeElementAt(i);
                    i--;
                }
            }
            //ESTABLISH spawns:
            for (int i = 0; i < pendingSpawns.size(); i++)
            {
                int e[] = (int[])pendingSpawns.elementAt(i);
                // A pending entry leaves the list once its min is passed. It joins eligibleSpawns
                // only if its window is still open; otherwise it is dropped for good. At 1250
                // units, an entry {1100, 1200} is dropped, while {1200, 1500} becomes eligible.
                if ((distance>>10) > e[0])
                {
                    pendingSpawns.removeElementAt(i);
                    i--;
                    if ((distance>>10) < e[1] || e[1] < 0)   eligibleSpawns.addElement(e);
                }
            }
            //START a random wave:
            if (eligibleSpawns.size() > 0 && state == STATE_RACE)
            {
                // The pick is uniform over the open windows and leaves the entry in place, so the
                // same template can start again after its wave ends, for as long as its window
                // lasts. No wave starts outside the race state.
                int index = nextRandom(eligibleSpawns.size());
                int e[] = (int[])eligibleSpawns.elementAt(index);
                wave = new Wave(this, e[2]);
                wave.startAt( (distance>>10) );
            }
        }
    }

    /**
     * With a source bullet, it spawns a decoy of the given type at that bullet's position. With
     * null, it spawns only type 26: placed at the player, anchored 168 units beyond the current
     * distance, and set on the spawnX baseline. Any other type with a null source creates nothing.
     */
    public void spawnActor(Bullet a, int type)
    {
        Sprite actor;

        if (a != null)
        {
            actor = new Sprite(this, game, type);
            actor.placeAt(a);
            decoys.addElement(actor);
            actor = null;
        }
        else if (type == 26)
        {
            actor = new Sprite(this, game, type);
            actor.placeAt((Bullet)player);
            actor.anchor(distance + (168<<10));
            // Shift binds looser than minus, so this is (spawnX - actor.getHeight())<<10. For example,
            // spawnX 202 and getHeight() 20 give 182<<10.
            actor.setFixedY(spawnX - actor.getHeight()<<10);
            decoys.addElement(actor);
            actor = null;
        }
    }

    private void updateDecoys(long elapsedTime)
    {
        for (int i = 0; i < decoys.size(); i++)
        {
            Sprite a = (Sprite)decoys.elementAt(i);
            // Decoys keep being updated after the player has died; only their hit tests stop.
            a.update(elapsedTime);
            //collide with turret and player while the player is alive:
            if (game.lives > 0 && ((Bullet)a).removed == false)
            {
                // Reached only while game.lives is above zero. The player is tested only if the
                // turret check left the decoy unflagged.
                turret.collide( a );
                if (((Bullet)a).removed == false)  player.collide( a );
            }
            if (((Bullet)a).removed)
            {
                decoys.removeElementAt(i);
                i--;
                a = null;
            }
        }
    }

    private void drawDecoys(Graphics g)
    {
        for (int i = 0; i < decoys.size(); i++)
            ((Sprite)(decoys.elementAt(i))).draw(g);
    }

    /**
     * Chooses between boss health and race progress by state. The boss branch covers PRE_BOSS, the
     * waits before and after the boss, and STAGE_COMPLETE. So the bar switches to boss health as
     * soon as the race ends, before the boss appears.
     */
    private void updateHealthBar()
    {
        //boss phase: the bar shows the boss health
        if (state == STATE_PRE_BOSS
            || (state == STATE_WAIT_BOSS && nextState == STATE_PRE_BOSS)
            || (state == STATE_WAIT_BOSS && nextState == STATE_STAGE_COMPLETE)
            || state == STATE_STAGE_COMPLETE)
        {

            if (bossMaxHp > 0)
            {
                // m is the bar width per health point in fixed point. For example, bossMaxHp 200
                // gives m 542, and hp 100 then gives w 52 and a width of 53. Any hp at or below
                // zero empties the bar.
                int m = (106<<10)/bossMaxHp;
                int hp = boss.getHp();
                int w = (((hp * m)>>10));
                // The colour moves one step per update from (85, 170, 85) towards (170, 0, 0), and
                // gets there after 170 updates.
                if (barR < 170) { barR++; if (barR > 170) barR = 170; }
                if (barG >  0) { barG--; if (barG < 0)   barG = 0; }
                if (barB >  0) { barB--; if (barB < 0)   barB = 0; }

                if (hp > 0) healthWidth = w + 1;
                else        healthWidth = 0;
            }
            else
            {
                // When bossMaxHp is zero or below, the bar is shown full and green.
                healthWidth = 106;

                barR = 85;
                barG = 170;
                barB = 85;
            }
        }

        else
        {
            //race phase: the bar shows the stage progress
            int e = areaLengths[game.stageLevel];
            // m is the progress per whole unit in fixed point, and the +1 below makes the clamped
            // end fill all 106 pixels. On level 0, m = 108544/2464 = 44. Then 1232 units give 52 +
            // 1 = 53 pixels, and 2464 units give 105 + 1 = 106.
            int m = (106<<10)/e;
            int d = (distance>>10);
            // Clamp so the bar stops at 106 pixels. In stageMode 2 the race never ends, so the
            // distance grows past the area length.
            if (d > e) d = e;
            int w = ( (d * m) >>10);

            w += 1;

            // During the race the colour is reset to green on each tick.
            barR = 85;
            barG = 170;
            barB = 85;

            healthWidth = w;
        }

    }

}
