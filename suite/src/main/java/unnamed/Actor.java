/*
 * Models every animated object on the battlefield in one class: team members built by the name
 * constructor (type 0), and effects, projectiles and blasts built by the type constructor. Each
 * frame, update(BattleField) runs a state machine chosen by type over the fixed-point Kinematics
 * mover. It advances animation steps from canvas.frameTime, sets and clears bits in the flags
 * word, and spawns child actors through spawnChild. draw then renders the chosen frame, held item
 * and labels at posX/posY. State is shared through static fields of GameState, GameScreen and
 * Terrain, and setState is the guarded way to change state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
  // Flag constants
  static final int DYING_STATE = 2048;
  static final int HURT_STATE = 512;
  static final int DELETEME_FLAG = 1024;
  static final int NUKE_FLAG = 4096;
  static final int DEAD_FLAG = 8;
  static final int JUMP_FLAG = 4;
  static final int ROTATE_ANIM_FLAG = 64;

  // Reference to canvas
  private GameCanvas canvas;
  /**
   * Supplies the particle system, random source, terrain and text drawing used by update, draw and
   * the spawn helpers.
   */
  private GameState resources;

  /**
   * Position of this member inside its group; drawItemIcon compares it with the group's
   * selectedIndex. The type constructor sets it to -1.
   */
  public int index;
  /**
   * Team array index, compared with GameScreen.activeIndex and passed to updateTeamScore. Team
   * state 2 lands at once when it is 4 or more. The type constructor sets it to -1.
   */
  public int slot;
  /**
   * Selects both the constructor branch and the update branch. Only the name constructor produces
   * a fully set-up type 0 actor.
   */
  public int type;
  /**
   * Per-type mode bits set by the type constructor. Types 6 to 8 switch to 3 after unfolding. For
   * type 18, mode 2 marks a scattered child, which skips the timer and splits no further.
   */
  public int mode;
  /**
   * Half the width; with hitHeight it gives the anchor values copied into centerX and centerY.
   */
  public int halfWidth;
  public int hitHeight;
  /**
   * Bounds of overall sprite
   */
  public int width;
  public int height;
  public String name;
  /**
   * Index into GameState.teamColors used to fill both label images.
   */
  private int colorIndex;
  /**
   * Shown on the value badge. In team state 3, a value of 0 or less turns coming to rest into
   * death, and falling below the ground zeroes it.
   */
  public int value;
  public int speed;
  /**
   * Holds position and velocity in fixed point; every pixel value in this class comes from
   * FixedMath.toInt on its fields.
   */
  public Kinematics mover;
  /**
   * Restored straight into mover.position during team state 12, so these must already be in the
   * same fixed-point units as the position.
   */
  public int savedX;
  public int savedY;
  /**
   * Screen coordinates read by draw for the sprite, labels and off-screen markers.
   */
  public int posX;
  public int posY;
  public int centerX;
  public int centerY;
  /**
   * Current step of this type's state machine. The value 99 makes setState a permanent no-op.
   */
  public int state;
  /**
   * Bit word read by draw and update. 0x0001 is facing left, 0x0002 the landed bit, 0x8000 is
   * cleared at the start of every update, and 0x0200000 hides the frame offset and badges.
   */
  public int flags;
  public Drawable sprite;
  /**
   * Recomputed from bit 0x0001 at the start of each draw, so setting it directly has no lasting
   * effect.
   */
  public byte flipped;
  public byte frame;
  /**
   * Highest stepIndex a state allows before wrapping or moving on; each state sets it before the
   * check.
   */
  private byte frameLimit;
  /**
   * Animation step
   */
  public byte stepIndex;
  /**
   * Type 12 counts hurt flashes up to 8 with it; type 22 counts dropped actors, up to 5.
   */
  public byte counter;
  public int rate;
  /**
   * Milliseconds since GameState.startMillis at construction. Every timed state measures elapsed
   * time against duration from this fixed origin.
   */
  public long startTime;
  /**
   * Lifetime in ms for timed types. When it is nonzero and bit 0x00020000 is set, draw shows a
   * seconds countdown.
   */
  public int duration;
  /**
   * Accumulates canvas.frameTime. Once it exceeds 80 ms (240 for the type 12 flash) it is zeroed
   * and the step advances, so any extra time is discarded.
   */
  private int animTimer;
  /**
   * To moderate shooting rates
   */
  public int shotTimer;
  /**
   * Speed-weighted accumulator; one animation frame advances each time it passes 80, both in team
   * state 3 and in animate.
   */
  public int moveAccum;
  /**
   * Frame of the held item, chosen from the aim angle
   */
  public byte drawOffset;
  /**
   * Holds the score change for updateTeamScore when a team actor falls below the ground, and is
   * zeroed again right after.
   */
  public int extra;
  /**
   * Copied to every child created by spawnChild.
   */
  public int heightOffset;
  /**
   * Alternates while rolling on the ground, so skid particles are spawned at most every other
   * qualifying update.
   */
  public boolean toggled;
  /**
   * Render name
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  /**
   * Render value
   */
  private Image countImage;
  private Graphics countGraphics;
  /**
   * Drawn as plain text in place of the badges while bit 0x0200000 is set.
   */
  public int count;
  public Actor partner;
  /**
   * Builds a team member: idle sprite, bottom-centre anchor, 1.0 speed, bits 0x0020 and 0x4000
   * (the latter enables the held item icon). It also draws both label images once.
   * GameState.idleAnim, font and teamColors must already be loaded, and colorIdx must index
   * teamColors.
   */
  public Actor(GameCanvas canvas, GameState resources,String name, int colorIdx, int initialX, int initialY, int value, byte trailCounter) {
    this.canvas = canvas;
    this.resources = resources;
    type = 0;
    mode = 1;
    sprite = GameState.idleAnim;
    width = sprite.width;
    height = sprite.height;
    this.halfWidth = width >> 1;
    hitHeight = height - 1;
    centerX = halfWidth;
    centerY = hitHeight;
    flags = 0;
    flags |= 0x0020;
    flags |= 0x4000;
    state = 0;
    this.frame = 0;
    moveAccum = 0;
    duration = 0;
    extra = 0;
    count = 0;

    speed = FixedMath.fromInt(1);

    rate = FixedMath.parseFixed("0.2");

    toggled = true;

    this.name = name;
    this.colorIndex = colorIdx;

    // Same time origin as every later elapsed-time check.
    startTime = System.currentTimeMillis() - GameState.startMillis;
    
    // Coordinates arrive as whole pixels and are converted to fixed point for the mover.
    Vector2 pos = new Vector2(FixedMath.fromInt(initialX), FixedMath.fromInt(initialY));
    mover = new Kinematics(canvas, resources, pos, speed);

    // Width is text width + 3 to match renderLabel's outer border. For a 30-pixel name,
    // drawRect(0,0,32,12) covers columns 0 to 32 and rows 0 to 12, exactly 33 by 13.
    bufferImage = Image.createImage(GameState.font.width(name) + 3, 13);
    bufferGraphics = bufferImage.getGraphics();

    // 18 by 11, the exact extent of renderLabel's final drawRect(0,0,17,10).
    countImage = Image.createImage(18, 11);
    countGraphics = countImage.getGraphics();

    this.value = value;
    this.counter = trailCounter;
    // Must come after both images and value exist, since renderLabel draws into them.
    renderLabel();
  }

  /**
   * Builds a non-team actor whose size, anchor, mode, sprite and flags depend on type. Types not
   * listed in the switch, and type 22 for speed, keep the Java defaults: zero size, null sprite,
   * speed 0.
   */
  public Actor(GameCanvas canvas, GameState resources, int type, int initialX, int initialY, int value, byte counter) {
    this.canvas = canvas;
    this.resources = resources;
    startTime = System.currentTimeMillis() - GameState.startMillis;
    this.duration = 0;
    // -1 keeps these actors from matching a team position in drawItemIcon.
    index = -1;
    slot = -1;
    this.type = type;
    this.flags = 0;
    state = 0;
    frame = 0;
    moveAccum = 0;
    this.value = value;
    this.counter = counter;
    this.shotTimer = 0;
    this.extra = 0;
    switch (this.type) {
      case 1:
        this.mode = 0x0002;
        this.halfWidth = 2;
        this.hitHeight = 2;
        this.width = 4;
        this.height = 4;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        // Type 1 has 4 by 4 bounds but an anchor of 8,8 and no sprite.
        centerX = 8;
        centerY = 8;
        this.speed = FixedMath.fromInt(1);
        heightOffset = -25;
        break;
      case 2:
        this.mode = 0x0005;
        this.halfWidth = 24;
        this.hitHeight = 24;
        this.width = 48;
        this.height = 48;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        centerX = 15;
        centerY = 28;
        this.speed = FixedMath.fromInt(1);
        // Blast types 2, 3 and 4 spray particles at birth with effect levels 1, 2 and 3, matching
        // their growing bounds of 48, 100 and 120.
        spawnEffect((byte)1, initialX, initialY);
        break;
      case 3:
        this.mode = 0x0005;
        this.halfWidth = 50;
        this.hitHeight = 50;
        this.width = 100;
        this.height = 100;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        centerX = 32;
        centerY = 56;
        this.speed = FixedMath.fromInt(1);
        spawnEffect((byte)2, initialX, initialY);
        break;
      case 4:
        this.mode = 0x0005;
        this.halfWidth = 60;
        this.hitHeight = 60;
        this.width = 120;
        this.height = 120;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        centerX = 32;
        centerY = 56;
        this.speed = FixedMath.fromInt(1);
        spawnEffect((byte)3, initialX, initialY);
        break;
      case 5:
        this.mode = 0x0000;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = GameState.swingAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        
        // Odd coordinates are bumped to even before the mover is built. Java's % keeps the sign,
        // so a negative odd value such as -3 gives -1 and is left as is.
        if (initialX % 2 == 1) {
          initialX++;
        }
        if (initialY % 2 == 1) {
          initialY++;
        }
        break;
      case 6:
        this.mode = 0x0000;
        this.width = 15;
        this.height = 14;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height - 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        this.speed = FixedMath.fromInt(1);
        break;
      case 7:
        this.mode = 0x0000;
        this.width = 15;
        this.height = 10;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height - 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        this.speed = FixedMath.fromInt(1);
        break;
      case 8:
        this.mode = 0x0000;
        this.width = 16;
        this.height = 16;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height - 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = null;
        this.speed = FixedMath.fromInt(1);
        break;
      case 9:
        this.mode = 0x0000;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = GameState.shootAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        break;
      case 10:
        this.mode = 0x0000;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        this.sprite = GameState.chargeAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        if (initialX % 2 == 1) {
          initialX++;
        }
        if (initialY % 2 == 1) {
          initialY++;
        }
        break;
      case 12:
        this.mode = 0x0004;
        this.flags |= 0x0020;
        this.sprite = GameState.fireAnim;
        this.width = sprite.width;
        // The height is one less than the sprite, and hitHeight equals height, so the anchor sits
        // on the bottom row.
        this.height = sprite.height - 1;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.rate = FixedMath.parseFixed("0.2");
        // Countdown bit. Type 12 keeps duration 0, so draw still shows no timer for it.
        this.flags |= 0x00020000;
        heightOffset = -35;
        break;
      case 13:
        this.mode = 0x0002;
        this.sprite = GameState.hitAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        heightOffset = -45;
        break;
      case 14:
        this.mode = 0x0006;
        this.flags |= 0x0020;
        this.sprite = GameState.hurtAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.rate = FixedMath.parseFixed("0.3");
        // Three-second lifetime; update explodes the actor once elapsed time reaches it.
        this.duration = 3 * 1000;
        this.flags |= 0x00020000;
        heightOffset = -45;
        break;
      case 15:
        this.mode = 0x0006;
        this.flags |= 0x0020;
        this.sprite = GameState.deathAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.rate = FixedMath.parseFixed("0.5");
        this.duration = 3 * 1000;
        this.flags |= 0x00020000;
        heightOffset = -90;
        break;
      case 16:
        this.mode = 0x0006;
        this.flags |= 0x0020;
        this.sprite = GameState.specialAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.rate = FixedMath.parseFixed("0.2");
        this.duration = 3 * 1000;
        this.flags |= 0x00020000;
        heightOffset = -15;
        break;
      case 17:
        this.mode = 0x0002;
        this.flags |= 0x0020;
        this.sprite = GameState.flyAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        heightOffset = -15;
        break;
      case 18:
        this.mode = 0x0006;
        this.flags |= 0x0020;
        this.sprite = GameState.dropAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.rate = FixedMath.parseFixed("0.6");
        this.duration = 5 * 1000;
        this.flags |= 0x00020000;
        heightOffset = -60;
        break;
      case 19:
        this.mode = 0x0004;
        this.flags |= 0x0020;
        this.sprite = GameState.stunAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        this.duration = 5 * 1000;
        this.flags |= 0x00020000;
        heightOffset = -70;
        break;
      case 20:
        this.mode = 0x0002;
        this.flags |= 0x0020;
        this.sprite = GameState.jumpAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        // Type 20 first switches to its aiming state after 500 ms.
        this.duration = 500;
        heightOffset = -45;
        break;
      case 21:
        this.mode = 0x0004;
        this.flags |= 0x0020;
        this.sprite = GameState.landAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        heightOffset = -35;
        break;
      case 22:
        this.mode = 0x0000;
        this.flags |= 0x0020;
        this.flags |= ROTATE_ANIM_FLAG;
        // No speed is set for type 22, so its Kinematics gets 0.
        this.sprite = GameState.pauseAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        break;
      case 23:
        this.mode = 0x0002;
        this.flags |= 0x0020;
        this.sprite = GameState.dizzyAnim;
        this.width = sprite.width;
        this.height = sprite.height;
        this.halfWidth = this.width >> 1;
        this.hitHeight = this.height >> 1;
        this.centerX = this.halfWidth;
        this.centerY = this.hitHeight;
        this.speed = FixedMath.fromInt(1);
        heightOffset = -40;
        break;
      default:
        break;
    }
    // Initialize Kinematics
    Vector2 pos = new Vector2(FixedMath.fromInt(initialX), FixedMath.fromInt(initialY));
    mover = new Kinematics(canvas, resources, pos, speed);
  }
  /**
   * Redraws both cached badges from name, value and colorIndex; call it again after changing any
   * of them. For a name 30 pixels wide, labelWidth is 28, the black frame spans 1..31 and the
   * colour fill spans 2..30.
   */
  public final void renderLabel() {
    String label = name;
    int labelWidth = GameState.font.width(label) - 2;
    // border
    bufferGraphics.setColor(0x000000);
    bufferGraphics.drawRect(1, 1, labelWidth + 2, 10);
    // fill
    bufferGraphics.setColor(GameState.teamColors[colorIndex]);
    bufferGraphics.fillRect(2, 2, labelWidth + 1, 9);
    // border
    bufferGraphics.drawRect(0, 0, labelWidth + 3 + 1, 12);
    // text
    GameState.font.draw(bufferGraphics, label, 2, 2);
    
    // The value text is centred in the 18-pixel image: a 10-pixel label starts at x = 9 - 5 = 4,
    // over a colour strip of the same width.
    label = "" + value;
    labelWidth = GameState.font.width(label);
    // background
    countGraphics.setColor(0x000000);
    // Black backing over the interior; the outer colour border is drawn last.
    countGraphics.fillRect(1, 1, countImage.getWidth() - 1, 9);
    // fill
    countGraphics.setColor(GameState.teamColors[colorIndex]);
    countGraphics.fillRect((countImage.getWidth() >> 1) - (labelWidth >> 1), 2, labelWidth, 7);
    // text
    GameState.font.draw(countGraphics, label, (countImage.getWidth() >> 1) - (labelWidth >> 1), 2);
    // border
    countGraphics.drawRect(0, 0, countImage.getWidth() - 1, 10);

  }
  // draw sprite
  public final void draw(Graphics g, int clientWidth, int clientHeight) {
    // Bit 0x0001 decides mirroring each draw.
    flipped = ((flags & 0x0001) == 0x0001) ? (byte)1 : (byte)0;

    // Blast types flash a white disc during their first frames.
    if ((type == 2 || type == 3) || type == 4) {
      drawHighlight(g);
    }

    // 1. Draw off-screen indicators
    if ((flags & 0x0080) == 0x0080 && sprite != null) {
      if (posX > GameCanvas.screenWidth) {
        g.setColor(0xffffff);
        String distLabel = "" + (FixedMath.toInt(mover.position.x) - 768);
        g.drawLine(GameCanvas.screenWidth - 5, posY, GameCanvas.screenWidth, posY);
        resources.drawText(g, GameCanvas.screenWidth - 18, posY - 6, distLabel, 0xffffff, false);
      }
      if (posX < 0) {
        g.setColor(0xffffff);
        g.drawLine(0, posY, 5, posY);
        String distLabel = "" + (-FixedMath.toInt(mover.position.x));
        resources.drawText(g, 5, posY - 6, distLabel, 0xffffff, false);
      }
    }

    // 2. Sprite
    if (sprite != null) {
      // Mirrored frames sit one sprite.segment after the plain ones. The offset is skipped while
      // bit 0x0200000 is set, and team actors in states 4, 5 and 10 are drawn unmirrored instead.
      if (flipped != 0) {
        if ((flags & 0x0200000) != 0x0200000) {
          if (type == 0) {
            if (state == 4 || state == 5 || state == 10) {
              flipped = 0;
            }else
              frame += sprite.segment;
          }else{
            frame += sprite.segment;
          }
        }
      }
      sprite.draw(g, frame, posX, posY);
      // Draw item on team sprites
      if (type == 0) {
        switch (state) {
          case 0:
          case 11:
          case 12:
          case 13:
            if ((flags & 0x2000) != 0x2000) {
              drawItemIcon(g);
            }
            break;
          default:
            break;
        }
      }
      // Resets the clip to the whole client area so labels drawn next are not cut by a clip left
      // from sprite drawing.
      g.setClip(0, 0, clientWidth, clientHeight);
    }

    // 3. Standard labels
    if (type == 0 && (flags & 0x0400) != DELETEME_FLAG && (flags & 0x0800) != DYING_STATE) {
      if ((flags & 0x2000) != 0x2000 && sprite != null) {
        if ((flags & 0x200000) != 0x200000) {
          if (GameState.labelMode == 0 || GameState.labelMode == 2) { // 2 = names, 0 = both
            // Both badges are centred on posX + 10; the name sits 26 pixels above posY and the
            // value 15 pixels below that.
            g.drawImage(bufferImage, posX + 10 - (bufferImage.getWidth() >> 1), posY - 26, 0);
          }
          if (GameState.labelMode == 0 || GameState.labelMode == 1) { // 1 = values, 0 = both
            g.drawImage(countImage, posX + 10 - (countImage.getWidth() >> 1), posY - 26 + 15, 0);
          }
        }else{
          String label = "" + count;
          resources.drawText(g, posX - 5, posY - 13, label, 0xffffff, false);
        }
      }
    }else {  // 4. Effects labels
      if (duration != 0 && sprite != null) {
        if ((flags & 0x00020000) == 0x00020000) {
          // Remaining whole seconds, truncated. With duration 3000 and 1200 ms elapsed, (3000 + 1
          // - 1200) / 1000 = 1, and up to a second past expiry it still reads 0.
          String label = "" + ((duration + 1 - (System.currentTimeMillis() - GameState.startMillis - startTime)) / 1000);
          int labelWidth = GameState.font.width(label);
          resources.drawText(g, posX + (sprite.width >> 1) - (labelWidth >> 1) - 4, posY - 13, label, 0xffffff, false);
        }
      }
    }
  }
  // draws the held item, its frame chosen from the aim angle
  private void drawItemIcon(Graphics g) {
    // Bit 0x4000 is cleared in team state 12, which hides the item until something sets it again.
    if ((flags & 0x4000) != 0x4000) {
      return;
    }
    Drawable spriteSheet = null;
    drawOffset = (byte)0;
    // is this sprite currently selected?
    if (slot == GameScreen.activeIndex) { // uses team array index
      if (index == GameState.groups[GameScreen.activeIndex].selectedIndex) {
        // The last passing test wins. An angle above 54 gives 0, 18..54 gives 1, -18..18 gives 2,
        // -54..-18 gives 3, -90..-54 gives 4, and below -90 stays 0. For example, 30 passes the
        // first four tests and ends at 1.
        if (GameScreen.aimAngle >= -90) {
          drawOffset = (byte)4;
        }
        if (GameScreen.aimAngle > -54) {
          drawOffset = (byte)3;
        }
        if (GameScreen.aimAngle > -18) {
          drawOffset = (byte)2;
        }
        if (GameScreen.aimAngle > 18) {
          drawOffset = (byte)1;
        }
        if (GameScreen.aimAngle > 54) {
          drawOffset = (byte)0;
        }
        int offx = 0;
        int offy = 0;

        // The group's cellCursor picks the item sheet and its pixel offset; any other value draws
        // nothing.
        switch (GameState.groups[GameScreen.activeIndex].cellCursor) {
          case 7:
          case 9:
            spriteSheet = GameState.liftAnim;
            offy = 3;
            offx = -2;
            // Lift and blink sheets store mirrored frames one segment later. The sheets below
            // mirror by segment - drawOffset, so with segment 5 an offset of 1 becomes 4.
            if (flipped != 0) {
              offx = 4;
              drawOffset += spriteSheet.segment;
            }
            break;
          case 14:
            spriteSheet = GameState.hurtAnim;
            offy = 7;
            if (flipped != 0) {
              offx = 3;
              drawOffset = (byte)(spriteSheet.segment - drawOffset);
            }
            break;
          case 15:
            spriteSheet = GameState.specialAnim;
            offy = 7;
            if (flipped != 0) {
              offx = 3;
              drawOffset = (byte)(spriteSheet.segment - drawOffset);
            }
            break;
          case 17:
            spriteSheet = GameState.dropAnim;
            offy = 7;
            if (flipped != 0) {
              offx = 3;
              drawOffset = (byte)(spriteSheet.segment - drawOffset);
            }
            break;
          case 18:
            spriteSheet = GameState.deathAnim;
            offy = 7;
            if (flipped != 0) {
              offx = 5;
              drawOffset = (byte)(spriteSheet.segment - drawOffset);
            }
            break;
          case 26:
            spriteSheet = GameState.blinkAnim;
            offx = -1;
            offy = 3;
            if (flipped != 0) {
              offx = 2;
              drawOffset += spriteSheet.segment;
            }
            break;
          case 39:
            // Stun and fire sheets always use frame 0; only the x offset changes when mirrored.
            spriteSheet = GameState.stunAnim;
            offx = 3;
            drawOffset = 0;
            offy = 7;
            if (flipped != 0) {
              offx = 8;
            }
            break;
          case 40:
            spriteSheet = GameState.fireAnim;
            drawOffset = 0;
            offy = 9;
            if (flipped != 0) {
              offx = 4;
            }
            break;
          default:
            break;
        }
        if (spriteSheet != null) {
          spriteSheet.draw(g, drawOffset, posX + offx, posY + offy);
        }
      }
    }
  }

  /**
   * Changes state unless it is 99 or the 0x0400 or 0x0800 bits are set, resetting stepIndex only
   * on a real change, so repeating the same state does not restart its animation. Direct writes to
   * state elsewhere bypass all of these guards.
   */
  public final void setState(int newState) {
    if (state == 99) {
      return;
    }
    if ((flags & 0x0400) != DELETEME_FLAG && (flags & 0x0800) != DYING_STATE) {
      if (state != newState) {
        stepIndex = 0;
        state = newState;
      }
    }
  }

  /**
   * Per-frame step. First any actor below ground is removed from play, then 0x8000 is cleared, and
   * then the branch for this type runs. States that need 0x8000 set it again on every call.
   */
  public final void update(BattleField field) {
    // Convert fixed-point to integer pixels
    int px = FixedMath.toInt(mover.position.x);
    int py = FixedMath.toInt(mover.position.y);
    // Integer y at or below groundY + 5 kills the actor, except for types 5, 10 and 11 and actors
    // already dying.
    if ((py >= (Terrain.groundY + 5)) && (this.type != 11) && ((this.flags & DYING_STATE) != DYING_STATE) && (type != 5) && (type != 10)) {
      // fell below the ground
      this.flags |= DEAD_FLAG;
      this.flags |= 0x0020;
      this.flags |= ROTATE_ANIM_FLAG;
      this.flags &= ~NUKE_FLAG;
      
      if (this.type == 0) {
        // extra holds -value while updateTeamScore runs, and is cleared right after.
        this.extra = -(this.value);
        this.canvas.gameScreen.updateTeamScore(this, this.slot);
        this.setState(5);
      }
      extra = 0;
      this.value = 0;
      // A null sprite makes draw skip the frame and badges, so the actor vanishes at once.
      this.sprite = null;
      return;
    }
    flags &= ~0x8000;
    switch (this.type) {
      case 0:
        // Being hurt sends a team actor to state 3, unless it is deleting, dying or rolling
        // (0x00010000 is set in state 9), so a roll is not interrupted.
        if ((this.flags & HURT_STATE) == HURT_STATE) {
          if ((this.flags & DELETEME_FLAG) != DELETEME_FLAG && (this.flags & DYING_STATE) != DYING_STATE && (this.flags & 0x00010000) != 0x00010000) {
            this.setState(3);
          }
        }
        // The hidden bit lasts only one update unless state 16 sets it again.
        this.flags &= ~0x0200000;
        switch (this.state) {
          case 0x00: // wait State
            // A limit of 0 holds idle on idleFrames[0].
            frameLimit = 0;
            if (stepIndex > frameLimit) {
              stepIndex = 0;
            }
            this.frame = GameState.idleFrames[stepIndex];
            break;

          case 0x01: // walk State
            flags |= 0x8000;
            if ((this.flags & 0x0001) == 0x0001) {
              mover.velocity.x = -FixedMath.fromInt(30);
            } else {
              mover.velocity.x = FixedMath.fromInt(30);
            }
            // Step timing. With a 50 ms frameTime the timer reads 50 then 100, and 100 > 80
            // advances one step every second update.
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            // Six walk frames, steps 0 to 5, then wrap.
            this.frameLimit = 5;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
            }
            this.frame = GameState.walkFrames[this.stepIndex];
            break;
          case 0x02:
            // Slots 4 and above skip the airborne animation: velocity is zeroed, the landed bit is
            // set and the actor goes idle.
            if (slot >= 4) {
              this.setVelocity(FixedMath.fromInt(0), FixedMath.fromInt(0));
              this.flags |= 0x00000002; // landed
              this.setState(0);
              break;
            }
            this.flags |= 0x8000;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.frameLimit = 2;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
            }
            this.frame = GameState.pulseFrames[this.stepIndex];
            // wait for landing before continue
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.setState(0);
            }
            break;
          case 0x03:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.flags |= 0x8000;

            // Roll protection from state 9 ends once the actor is knocked.
            this.flags &= ~0x00010000;
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.frameLimit = 0;
              if (this.stepIndex > this.frameLimit) {
                this.stepIndex = 0;
              }
              this.frame = GameState.idleFrames[this.stepIndex];
            } else {
              if (FixedMath.toInt(mover.velocity.x) <= 0) {
                this.flags |= 0x0001;
              }else
                this.flags &= ~0x0001;
              // Tumble speed grows with horizontal speed: |vx| = 150 gives a factor of 1.0, so
              // each update adds randomSeed, and with a seed of 30 the frame steps every third
              // update (30, 60, 90 > 80).
              int vel = FixedMath.div(FixedMath.abs(mover.velocity.x),FixedMath.parseFixed("150"));
              this.moveAccum += FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(canvas.gameScreen.randomSeed), vel));
              if (this.moveAccum > 80) {
                this.stepIndex++;
                this.moveAccum = 0;
              }
              if (this.stepIndex > 7) {
                this.stepIndex = 0;
              }
              this.frame = GameState.aimFrames[this.stepIndex];
            }

            // Coming to rest on the ground clears the hurt bit; a value of 0 or less then starts
            // death (state 4), otherwise the actor goes idle.
            if(FixedMath.toInt(mover.velocity.x) == 0 && FixedMath.toInt(mover.velocity.y) == 0 && (this.flags & 0x00000002) == 0x00000002){

              this.flags &= ~0x0200;
              if(this.value<=0){
                this.flags |= DEAD_FLAG;
                this.setState(4);
              }else
                this.setState(0);
            }
          break;

          // Death animation: it switches to jumpStartAnim and sets 0x0400, which blocks setState,
          // so the move to state 5 below writes state directly.
          case 0x04:
            this.extra = 0;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            flags |= 0x8000;
            this.sprite = GameState.jumpStartAnim;
            this.width = sprite.width;
            this.height = sprite.height;
            this.halfWidth = this.width >> 1;
            this.hitHeight = this.height - 1;
            this.centerX = this.halfWidth;
            this.centerY = this.hitHeight;
            flags |= 0x0400;
            this.frameLimit = 13;
            // Step 8 lasts several updates, but animTimer is 0 only on the update where the step
            // advanced, so exactly one crater child is spawned, 5 pixels above the position.
            if (this.stepIndex == 8 && this.animTimer == 0) {
              spawnChild(FixedMath.toInt(mover.position.x),(FixedMath.toInt(mover.position.y) - 15) + 10, (byte) 2);
            }

            if (this.stepIndex > this.frameLimit) {
              state = 5;
              // Step 13 is kept so fireFrames[13] stays the final pose.
              stepIndex = 13;
            }

            this.frame = GameState.fireFrames[stepIndex];
            break;

          case 0x05:
            this.extra = 0;
            this.flags &= ~0x8000;
            // Setting 0x0800 marks the actor as dying; the ground check and setState ignore it
            // from now on.
            this.flags |= 0x800;
            flags &= ~0x40;
            this.frame = GameState.fireFrames[13];
            if (py >= (Terrain.groundY + 5)) {
              this.sprite = null;
            }
            break;

          case 0x06:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            flags |= 0x8000;
            this.frameLimit = 2;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
            }
            this.frame = GameState.pulseFrames[this.stepIndex];
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.setState(0);
            }
            break;

          case 0x07:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.frameLimit = 7;
            this.flags |= 0x8000;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
            }
            this.frame = GameState.aimFrames[stepIndex];
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.setState(8);
            }
            break;

          case 0x08:
            this.flags |= 0x8000;
            // check direction
            if (((flipped != 0 && sprite != null) ? this.frame - sprite.segment : this.frame) < 7) {
              this.setState(9);
            } else {
              this.setState(10);
            }
          break;

          case 0x09: // roll state
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.flags |= 0x8000;
            // Blocks the hurt check at the top of update while rolling.
            this.flags |= 0x00010000;
            this.frameLimit = 3;
            if (FixedMath.toInt(mover.velocity.x) <= 0) { // direction based on velocity
              this.flags |= 0x0001;
            } else {
              this.flags &= ~0x0001;
            }
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
            }
            this.frame = GameState.landFrames[this.stepIndex];
            // bouncing
            if ((this.flags & 0x00000002) == 0x00000002 || FixedMath.toInt(mover.velocity.y) < 10) {
              if (this.toggled) {
                if (FixedMath.toInt(mover.velocity.x) < -10 || FixedMath.toInt(mover.velocity.x) > 10) { // skid on ground when bounce
                  resources.particles.spawn((byte) 0,FixedMath.toInt(mover.position.x),(FixedMath.toInt(mover.position.y) - 4), 0, -1, 1500);
                }else{
                  return;
                }
                this.toggled = false;
              }
              else
                this.toggled = true;
            }
            break;

          case 0x0a:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.flags |= 0x8000;
            this.frameLimit = 7;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 0;
              // setState resets stepIndex to 0, so this update shows chargeFrames[0] before idle
              // takes over.
              this.setState(0);
            }
            this.frame = GameState.chargeFrames[this.stepIndex];
            break;

          case 0x0b:
            this.flags |= 0x8000;
            this.frameLimit = 3;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            if (this.stepIndex > this.frameLimit) {
              // After four steps the sprite is hidden and bit 0x0040 set while the move plays out
              // in state 12.
              this.setState(12);
              this.sprite = null;
              this.flags |= 0x0040;
            }
            this.frame = 0;
            break;

          case 0x0c:
            this.flags |= 0x8000;
            this.frameLimit = 8;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }

            // Every update spent on step 2 rewrites the position from savedX and savedY.
            if (this.stepIndex == 2) {
              this.mover.position.x = savedX;
              this.mover.position.y = savedY;
            }

            if (this.stepIndex > this.frameLimit) {
              this.setState(13);
              // Hides the held item and adds a type 9 effect at the new spot when a field is
              // given.
              this.flags &= ~0x4000;

              Actor fx = new Actor(this.canvas, resources, 9, FixedMath.toInt(mover.position.x),FixedMath.toInt(mover.position.y), 0, (byte)0);
              if (field != null) {
                field.addUnit(fx);
              }
            }
            this.frame = 0;
            break;

          case 0x0d:
            this.flags |= 0x8000;
            this.frameLimit = 5;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            // The idle sprite returns on step 3 and idle state after step 5.
            if (this.stepIndex == 3) {
              this.sprite = GameState.idleAnim;
              this.flags &= ~0x0040;

            }
            if (this.stepIndex > this.frameLimit) {
              this.setState(0);
            }
            this.frame = 0;
            break;

          case 0x0e:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.flags |= 0x8000;
            // Non-negative vertical velocity uses three pulse frames; negative velocity cycles
            // eight fall frames.
            if (FixedMath.toInt(mover.velocity.y) >= 0) {
              this.frameLimit = 2;
              if (this.stepIndex > this.frameLimit) {
                this.stepIndex = 0;
              }
              this.frame = GameState.pulseFrames[this.stepIndex];
            } else {
              this.frameLimit = 7;
              if (this.stepIndex > this.frameLimit) {
                this.stepIndex = 0;
              }
              this.frame = GameState.fallFrames[this.stepIndex];
            }
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.setState(0);
            }
            break;

          case 0x0f:
            this.flags |= 0x8000;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            // Steps 0 and 1 hold frame 20 and leave update early. Each update on step 2 sets an
            // upward velocity of -140 and skips the rest.
            if (this.stepIndex < 2) {
              this.frame = 20;
              return;
            } else if (this.stepIndex == 2) {
              this.mover.velocity.y = FixedMath.fromInt(-140);
              break;
            }
            frame = 21;
            // Emit particles
            if (this.mover.velocity.y < 0) {
              // While rising, every 20 ms three type-4 particles spawn with delays 0, 50 and 100.
              // A roll of 0 gives direction 1, 1 gives -1, and anything else 0.
              this.shotTimer += canvas.frameTime;
              if (shotTimer > 20) {
                this.shotTimer = 0;
                int x = FixedMath.toInt(mover.position.x);
                // When not mirrored, the jet starts half a sprite width to the left.
                if (flipped == 0) {
                  x -= sprite.width >> 1;
                }
                int y = FixedMath.toInt(mover.position.y);
                int direction = 0;
                int index = resources.nextRange(0, 1);
                int roll = resources.nextRange(0, 2);
                if (roll == 0) {
                  direction = 1;
                }
                else if (roll == 1) {
                  direction = -1;
                }
                resources.particles.spawn((byte) 4, x, y, direction, index, 0);

                direction = 0;
                index = resources.nextRange(0, 1);
                roll = resources.nextRange(0, 2);
                if (roll == 0) {
                  direction = 1;
                }
                else if (roll == 1) {
                  direction = -1;
                }
                resources.particles.spawn((byte) 4, x, y, direction, index, 50);

                direction = 0;
                index = resources.nextRange(0, 1);
                roll = resources.nextRange(0, 2);
                if (roll == 0) {
                  direction = 1;
                }
                else if (roll == 1) {
                  direction = -1;
                }
                resources.particles.spawn((byte) 4, x, y, direction, index, 100);
              }
            }
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.setState(0);
            }
            break;

          case 0x10:
            this.flags |= 0x8000;
            // The hidden bit is cleared at the top of each update, so it must be set here every
            // time.
            this.flags |= 0x0200000; // invisible
            break;

          // setState refuses to leave 99. Each landing clears the landed bit, restarts the three
          // hurt frames and relaunches with setVelocity(60, 90). The last frame is held, not
          // wrapped.
          case 99:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            if ((flags & 0x00000002) == 0x00000002) {
              flags &= ~0x00000002;
              this.stepIndex = 0;
              this.setVelocity(FixedMath.fromInt(60), FixedMath.fromInt(90));
            }
            this.frameLimit = 2;
            if (this.stepIndex > this.frameLimit) {
              this.stepIndex = 2;
            }
            this.frame = GameState.hurtFrames[this.stepIndex];
            break;
          default:
            break;
        }
      break;
      case 1:
        switch (this.state) {
          case 0:
            // Waits for JUMP_FLAG or bit 0x80, then detonates on the next update.
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG || (this.flags & 0x80) == 0x80) {
              this.state = 1;
            }
            this.flags |= 0x8000;
            break;
          case 1:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            // The crater point is clamped to x 0..765 and y at least 0 before spawnChild.
            if (px < 0) {
              px = 0;
            }
            if (px > 765) {
              px = 765;
            }
            if (py < 0) {
              py = 0;
            }

            spawnChild(px,py,(byte) 2);
            this.state =2;
            break;
          case 2:
            this.flags |= 0x8000;
            // Waits for the dying bit 0x0800 before moving to state 3.
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 3;
            }
            break;
          default:
            break;
        }

      break;
      // Blasts age by one frame per update, not by time. From frame 2 they set bit 0x0200, and the
      // update that lifts frame past 5 marks them dead. drawHighlight flashes while frame is under
      // 4.
      case 2:
      case 3:
      case 4:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            if (this.frame >= 2) {
              this.flags |= 0x0200;
            }

            this.frame++;
            if (this.frame > 5) {
              this.flags |= DEAD_FLAG;
              this.state = 1;
            }
            break;
          default:
            break;
        }
      break;
      case 5:
        // Types 5 and 10 never animate and are exempt from the ground check.
        return;
      case 6:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            // Types 6 to 8 unfold for four steps, then swap to their working sprite and mode 3.
            // Once landed they drop 0x8000, and state 2 detonates them with a type 4 child.
            this.frameLimit = 3;
            if (this.stepIndex > this.frameLimit) {
              this.setState(1);
              this.sprite = GameState.drillAnim;
            }
            this.frame = 0;
            break;
          case 1:
            this.flags |= 0x8000;
            this.frame = 0;
            this.mode = 3;
            this.flags &= ~0x0040;
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.flags &= ~0x8000;
            }
            break;
          case 2:
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 4);
            this.setState(3);
            break;
          default:
            break;
        }
      break;
      case 7:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.frameLimit = 3;
            if (this.stepIndex > this.frameLimit) {
              this.setState(1);
              this.sprite = GameState.spikeAnim;
            }
            this.frame = 0;
            break;
          case 1:
            this.flags |= 0x8000;
            this.frame = 0;
            this.mode = 3;
            this.flags &= ~0x0040;
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.flags &= ~0x8000;
            }
            break;
          case 2:
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 4);
            this.setState(3);
            break;
          default:
            break;
        }
      break;
      case 8:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            this.frameLimit = 3;
            if (this.stepIndex > this.frameLimit) {
              this.setState(1);
              this.sprite = GameState.screwAnim;
            }
            this.frame = 0;
            break;
          case 1:
            this.flags |= 0x8000;
            this.frame = 0;
            this.mode = 3;
            this.flags &= ~0x0040;
            if ((this.flags & 0x00000002) == 0x00000002) {
              this.flags &= ~0x8000;
            }
            break;
          case 2:
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 4);
            this.setState(3);
            break;
          default:
            break;
        }
      break;
      case 9:
        switch (this.state) {
          case 0:
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              this.stepIndex++;
            }
            // Plays rollFrames 0 to 5 once, then marks itself dead and hides the sprite; setState
            // resets stepIndex, so the last read is rollFrames[0].
            this.frameLimit = 5;
            if (this.stepIndex > this.frameLimit) {
              this.setState(1);
              this.flags |= DEAD_FLAG;
              this.sprite = null;
            }
            this.frame = GameState.rollFrames[this.stepIndex];
            break;
          default:
            break;
        }
      break;
      case 10:
        return;
      case 12:
        switch (this.state) {
          case 0:
            // A stationary type 12 drops 0x8000. Moving, it steps frames with animate and wraps
            // them into 0..7.
            if (mover.velocity.x == 0)
              flags &= ~0x8000;
            else {
              flags |= 0x8000;
              animate(false);
              if (this.frame > 7) {
                this.frame = 0;
              }
              if (this.frame < 0) {
                this.frame = 7;
              }
            }

            // on start HURT
            if ((this.flags & HURT_STATE) == HURT_STATE) {
              flags |= 0x8000;
              this.animTimer += canvas.frameTime;
              if (this.animTimer > 240) { // slow it a bit
                this.animTimer = 0;
                if (this.frame > 7)
                  this.frame -= 8;
                else
                  this.frame += 8;
                this.counter++;
                if (this.counter == 8) {
                  this.setState(2);
                }
              }
            }

            break;
          case 2:
            flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            spawnChild(px,py, (byte) 3);
            this.setState(6);
            break;
          default:
            break;
        }
      break;
      case 13:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 1;
              break;
            }
            // The velocity angle divided by 45 gives a sector. Sector s below sprite.segment
            // becomes segment - s; otherwise segment + segment * segments - s, wrapping the full
            // count to 0.
            this.frame = (byte)FixedMath.toInt(FixedMath.div(FixedMath.fromInt(computeAngle()), FixedMath.fromInt(45)));

            if (this.frame < sprite.segment) {
              this.frame = (byte)(sprite.segment - this.frame);
            }else{
              this.frame = (byte)((sprite.segment + (sprite.segment * sprite.segments)) - this.frame);
              if(this.frame == sprite.segment * sprite.segments){
                this.frame = 0;
              }
            }
            // Leaves a trail particle at most every 100 ms through shoot.
            this.shoot((byte) 1);
            break;
          case 1:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 3);
            this.state = 2;
            break;
          case 2:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 3;
            }
            break;
          default:
            break;
        }
      break;
      case 14:
        switch (this.state) {
          case 0:
            this.animate(true);
            // Explodes with a type 3 child once duration (3000 ms) has passed since creation.
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
              this.state = 2; // to trigger explosion
            }
            break;
          case 2:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 3);
            this.state = 3;
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800){
              this.state = 4;  
            }
            break;
          default:
            break;
        }
      break;
      case 15:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            this.animate(true);
            // Emits type-4 particles while its timer runs.
            this.shoot((byte) 2);
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
              this.state = 2;
              // Clearing the countdown bit hides the timer during the extra fuse.
              this.flags &= ~0x00020000;
            }
          break;
          case 2:
            this.flags |= 0x8000;
            this.animate(true);
            // (2 * 3) * 300 = 1800, so with duration 3000 the blast comes 4800 ms after creation.
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= (2 * 3) * 300+ this.duration) {
              this.flags |= DEAD_FLAG;
              this.spawnChild(px, py, (byte) 4);
              this.state = 3;
            }
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800){
              this.state = 4;  
            }
          break;
          default:
            break;
        }
      break;
      case 16:
        switch (this.state) {
          case 0:
            this.animate(true);
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
              this.state = 2;
            }
          break;
          case 2:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            // Rounds to even before spawning the crater, like the constructor does for some types.
            if (px % 2 == 1) {
              px++;
            }
            if (py % 2 == 1) {
              py++;
            }
            this.spawnChild(px, py, (byte) 2);
            // Scatters five type 17 actors. Unary minus binds before %, so the left case is (-n) %
            // 50. Vertical speed -100 - (n % 100) lies between -199 and -1 for any int n.
            for (int x = 0; x < 5; x++) {
              Actor other = new Actor(this.canvas, resources, 17, px + 2, py,1, (byte) 0);
              if (resources.random.nextInt() % 2 == 0) {
                other.mover.velocity.x = FixedMath.fromInt(resources.random.nextInt() % 100);
              } else {
                other.mover.velocity.x = FixedMath.fromInt(-resources.random.nextInt() % 50);
              }

              other.mover.velocity.y = FixedMath.fromInt(-100 - (resources.random.nextInt() % 100));
              if (field != null) {
                field.addUnit(other);
              }
            }
            this.state = 3;
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 4;
            }
            break;
          default:
            break;
        }
      break;
      case 17:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;

            this.shoot((byte) 1);
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 2;
            }
            break;
          case 2:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 2);
            this.state = 3;
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 4;
            }
            break;
          default:
            break;
        }
      break;
      case 18:
        switch (this.state) {
          case 0:
            this.animate(true);
            // Children (mode 2) ignore the timer and explode only on JUMP_FLAG.
            if (mode != 2) {
              if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
                this.state = 2;
              }
            }
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG && this.mode == 2) {
              this.state = 2;
            }
            break;
          case 2:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            if (mode != 2) {
              // Only a parent splits. Its five children get mode 2 and duration 0, so they show no
              // countdown and never split again; their vertical speed lies between -399 and -1.
              for (int x = 0; x < 5; x++) {
                Actor other = new Actor(this.canvas, resources, 18, px + 2, py,1, (byte) 0);
                if (resources.random.nextInt() % 2 == 0) {
                  other.mover.velocity.x = FixedMath.fromInt(resources.random.nextInt() % 100);
                } else {
                  other.mover.velocity.x = FixedMath.fromInt(-resources.random.nextInt() % 50);
                }
                other.mover.velocity.y = FixedMath.fromInt(-200 - (resources.random.nextInt() % 200));
                other.mode = 2;
                other.duration = 0;
                if (field != null) {
                  field.addUnit(other);
                }
              }
            }
            this.spawnChild(px, py, (byte) 3);
            this.state = 3;
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 4;
            }
            break;
          default:
            break;
        }
      break;
      case 19:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            // Type 19 is built with mode 4, so its timer applies unless something changes its
            // mode.
            if (mode != 2) {
              if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
                this.state = 2;
              }
            }
            this.animTimer += canvas.frameTime;
            if (this.animTimer > 80) {
              this.animTimer = 0;
              // Alternates frames 1 and 2 every 80 ms.
              if (this.frame == 1) {// blink
                this.frame = 2;
              }else{
                this.frame = 1;
              }
            }
            break;
          case 2:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 3);
            this.state = 3;
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 4;
            }
            break;
          default:
            break;
        }
      break;
      case 20:
        switch (this.state) {
          case 0:
            this.flags &= ~0x0040;
            this.flags |= 0x8000;
            this.flags &= ~0x00040000;
            // Frames cycle until JUMP_FLAG or the 500 ms timer moves the actor to state 2. Since
            // startTime never changes, the new duration of 10 s is measured from creation, not
            // from this switch.
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 2;
            } else {
              this.frame += 1;
              if (this.frame == sprite.segment * sprite.segments) {
                this.frame = 0;
              }
              if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
                this.state = 2;
                this.duration = 1000 * 10;
              }
            }
            break;
          case 1:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 3);
            this.state = 3;
            break;
          case 2:
            this.flags |= 0x8000;
            // While aiming it sets bits 0x0040 and 0x00040000, which state 0 clears again.
            this.flags |= 0x0040;
            this.flags |= 0x00040000;
            
            this.frame = (byte)FixedMath.toInt(FixedMath.div(FixedMath.fromInt(computeAngle()), FixedMath.fromInt(45)));
            
            if (this.frame < sprite.segment) {
              this.frame = (byte)(sprite.segment - this.frame);
            }else{
              this.frame = (byte)((sprite.segment + (sprite.segment * sprite.segments)) - this.frame);
              if(this.frame == sprite.segment * sprite.segments){
                this.frame = 0;
              }
            }
            // The countdown appears 7 s after creation, so with duration 10000 it runs for the
            // last three seconds of this phase.
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) > (1000 * 7)) {
              this.flags |= 0x00020000;
            }
            if ((System.currentTimeMillis() - GameState.startMillis - this.startTime) >= this.duration) {
              this.state = 0;
              // After returning to state 0 the next timed switch is 1,000,000 ms after creation.
              this.duration = 1000 * 1000;
              this.flags &= ~0x00020000;

            }
            this.shoot((byte) 1);
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 1;
            }
            break;
          case 3:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 4;
            }
            break;
          default:
            break;
        }
      break;
      case 21:
        switch (this.state) {
          case 0:
            // Waits for bit 0x0200 and then explodes with a type 4 child.
            if ((this.flags & 0x0200) == 0x00000200) {
              this.setState(1);
            }
          break;
          case 1:
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 4);
            this.setState(2);
            break;
          default:
            break;
        }
      break;
      case 22:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 1;
            }
            // Travel direction picks the frame and exit edge: past x 968 going right, or below
            // -200 going left, the actor is marked dead.
            if ((this.mover.velocity.x) > 0) {
              this.frame = 0;
              if (this.mover.position.x > FixedMath.fromInt(968)) {
                this.flags |= DEAD_FLAG;
                this.setState(2);
              }
              int v = FixedMath.fromInt(100);
              // Drop lead. t = sqrt(2 * (targetY - y) / g) is the fall time and x2 = v * t the
              // horizontal drift, so releases start at targetX - (100 + x2). With t = 2.0 and v =
              // 100 that is targetX - 300.
              int t = FixedMath.sqrt(FixedMath.div(FixedMath.mul(FixedMath.fromInt(2), (FixedMath.fromInt(GameScreen.targetY) - this.mover.position.y)), BattleField.gravity.y));
              int x2 = FixedMath.toInt(FixedMath.mul(v, t));
              int x3 = 100 + x2;
              int x1 = GameScreen.targetX - x3;
              this.animTimer += canvas.frameTime;
              // Up to five type 23 drops, at least 80 ms apart, start at y = 10 with the carrier's
              // speed; the third becomes GameScreen.selectedSprite. They are added to
              // gameScreen.spriteWorld, not to field.
              if (this.animTimer > 80 && this.counter < 5 && FixedMath.toInt(mover.position.x) > x1) {
                this.animTimer = 0;
                Actor other2 = new Actor(this.canvas, resources, 23, FixedMath.toInt(mover.position.x),10, 1, (byte)0);
                other2.mover.velocity.x = v;
                if (this.counter == 2)
                  GameScreen.selectedSprite = other2;
                this.canvas.gameScreen.spriteWorld.addUnit(other2);
                this.counter++;
              }
            }else{
              this.frame = 1;
              if (this.mover.position.x < FixedMath.fromInt(-200)) {
                this.flags |= DEAD_FLAG;
                this.setState(2);
              }
              int v = FixedMath.fromInt(-100);
              int t = FixedMath.sqrt(FixedMath.div(FixedMath.mul(FixedMath.fromInt(2), (FixedMath.fromInt(GameScreen.targetY) - this.mover.position.y)), BattleField.gravity.y));
              int x2 = FixedMath.toInt(FixedMath.mul(v, t));
              // Mirror of the right-hand case: with x2 = -200 the release point is targetX + 300,
              // and drops fall while x is below it.
              int x3 = -100 + x2;
              int x1 = GameScreen.targetX - x3;
              this.animTimer += canvas.frameTime;
              if (this.animTimer > 80 && this.counter < 5 && FixedMath.toInt(mover.position.x) < x1) {
                this.animTimer = 0;
                Actor other2 = new Actor(this.canvas, resources, 23, FixedMath.toInt(mover.position.x),10, 1, (byte)0);
                other2.mover.velocity.x = v;
                if (this.counter == 2)
                  GameScreen.selectedSprite = other2;
                this.canvas.gameScreen.spriteWorld.addUnit(other2);
                this.counter++;
              }
            }
          break;
          case 1:
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 4);
            this.setState(2);
            break;
          default:
          break;
        }
      break;
      case 23:
        switch (this.state) {
          case 0:
            this.flags |= 0x8000;
            if ((this.flags & JUMP_FLAG) == JUMP_FLAG) {
              this.state = 1;
            }

            // Frame 0 when moving right, 1 otherwise; trail particles come from shoot.
            if (mover.velocity.x > 0)
              this.frame = 0;
            else
              this.frame = 1;
            this.shoot((byte) 1);
          break;
          case 1:
            this.flags |= 0x8000;
            this.flags |= DEAD_FLAG;
            this.spawnChild(px, py, (byte) 2);
            this.state = 2;
            break;
          case 2:
            this.flags |= 0x8000;
            if ((this.flags & 0x0800) == 0x00000800) {
              this.state = 3;
            }
            break;
          default:
            break;
        }
      break;
      default:
      break;
    }
  }
  /**
   * Returns a heading from velocity, tested on the integer parts of vx and vy. Upward halves (vy ≤
   * 0) measure angleTo against +x. Downward halves measure against -x and add 180. Zero velocity
   * falls in the first case.
   */
  private int computeAngle() {
    int diff = 0;
    new Vector2();
    if ((FixedMath.toInt(mover.velocity.x)) >= 0 && (FixedMath.toInt(mover.velocity.y)) <= 0) {
      Vector2 axis = new Vector2(FixedMath.fromInt(1),FixedMath.fromInt(0));
      diff = mover.velocity.angleTo(axis);
    }

    if ((FixedMath.toInt(mover.velocity.x)) < 0 && (FixedMath.toInt(mover.velocity.y)) <= 0) {
      Vector2 axis = new Vector2(FixedMath.fromInt(1), FixedMath.fromInt(0));
      diff = mover.velocity.angleTo(axis);
    }

    if ((FixedMath.toInt(mover.velocity.x)) < 0 && (FixedMath.toInt(mover.velocity.y)) > 0) {
      Vector2 axis = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
      diff = mover.velocity.angleTo(axis);
      diff = 180+diff;
    }

    if ((FixedMath.toInt(mover.velocity.x)) >= 0 && (FixedMath.toInt(mover.velocity.y)) > 0) {
      Vector2 axis = new Vector2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
      diff = mover.velocity.angleTo(axis);
      diff = 180+diff;
    }
    return diff;
  }
  /**
   * Aims velocity by angle: angle is divided by 360 before the multiply by 2, dropping the
   * remainder, and the result times 3.142 feeds cos and sin. The y component is negated so
   * positive angles point up the screen. A zero speed always gives zero velocity.
   */
  public final void setVelocity(int speed, int angle) {
    int s = angle / 360 * 2;
    int r = FixedMath.mul(s, FixedMath.parseFixed("3.142"));

    mover.velocity.x = FixedMath.mul(speed, FixedMath.cos(r));
    mover.velocity.y = FixedMath.mul(speed, -FixedMath.sin(r));
  }
  /**
   * Particle burst at a blast's birth point. Level 1 sprays ten particles within 4 pixels. Level 2
   * adds four bouncing ones with upward speed 1 to 9. Level 3 uses eight bouncing ones and a wider
   * spray.
   */
  private void spawnEffect(byte type, int x, int y) {
    switch (type) {
      case 1:
        for (int i = 0; i < 10; i++) {
          int like = resources.random.nextInt() % 5;
          int genus = resources.random.nextInt() % 5;
          if (resources.random.nextInt() % 1 == 0) {
            like = -like;
          }
          if (resources.random.nextInt() % 1 == 0) {
            genus = -genus;
          }
          resources.particles.spawn((byte) 0,(x + like), (y + genus),0,-1,2000);
        }
      break;
      case 2:
        for (int i = 0; i < 10; i++) {
          int like = resources.random.nextInt() % 20;
          int genus = resources.random.nextInt() % 20;
          resources.random.nextInt();

          if (resources.random.nextInt() % 1 == 0) {
            like = -like;
          }
          if (resources.random.nextInt() % 1 == 0) {
            genus = -genus;
          }
          resources.particles.spawn((byte) 0,(x + like),(y + genus),0,-1,-2000);
        }
        // bouncing
        for (int i = 0; i < 4; i++) {
          int like = (resources.random.nextInt() % 10);
          int genus = (resources.random.nextInt() % 10);
          int domilin = (resources.random.nextInt() % 6);
          int phylum = 5 + (resources.random.nextInt() % 5);
          if (resources.random.nextInt() % 1 == 0) {
            like = -like;
          }
          if (resources.random.nextInt() % 1 == 0) {
            genus = -genus;
          }
          if (resources.random.nextInt() % 1 == 0) {
            domilin = -domilin;
          }
          resources.particles.spawn((byte) 1,(x + like),(y + genus),domilin,-phylum,0);
        }
      break;
      case 3:
        for (int i = 0; i < 10; i++) {
          int like = (resources.random.nextInt() % 10);
          int genus = (resources.random.nextInt() % 10);
          int domilin = (resources.random.nextInt() % 2);

          if (resources.random.nextInt() % 1 == 0) {
            like = -like;
          }
          if (resources.random.nextInt() % 1 == 0) {
            genus = -genus;
          }
          resources.particles.spawn((byte) 0,(x + like),(y + genus),0,-domilin-1,-5000);
        }
        for (int i = 0; i < 8; i++) {
          int like = (resources.random.nextInt() % 10);
          int genus = (resources.random.nextInt() % 10);
          int domilin = (resources.random.nextInt() % 6);
          int phylum = 5 + (resources.random.nextInt() % 5);
          if (resources.random.nextInt() % 1 == 0) {
            like = -like;
          }
          if (resources.random.nextInt() % 1 == 0) {
            genus = -genus;
          }
          if (resources.random.nextInt() % 1 == 0) {
            domilin = -domilin;
          }
          resources.particles.spawn((byte) 1,(x + like),(y + genus),domilin,-phylum,0);
        }
      break;
      default:
      break;
    }
  }
  /**
   * White disc behind young blasts (frame under 4), centred on the world position minus the
   * terrain scroll rather than posX/posY. Diameters are 25, 50 and 85 for types 2, 3 and 4.
   */
  private void drawHighlight(Graphics g) {
    if (this.frame < 4) {//Draw initial active animation
      switch (this.type) {
        case 2:
          int x = FixedMath.toInt(mover.position.x) - Terrain.getScrollX();
          int y = FixedMath.toInt(mover.position.y) - Terrain.getScrollY();
          g.setColor(0xffffff);
          g.fillArc(x - 12, y - 12, 25, 25, 0, 360);
        break;
        case 3:
          int x2 = FixedMath.toInt(mover.position.x) - Terrain.getScrollX();
          int y2 = FixedMath.toInt(mover.position.y) - Terrain.getScrollY();
          g.setColor(0xffffff);
          g.fillArc(x2 - 25, y2 - 25, 50, 50, 0, 360);
        break;
        case 4:
          int x3 = FixedMath.toInt(mover.position.x) - Terrain.getScrollX();
          int y3 = FixedMath.toInt(mover.position.y) - Terrain.getScrollY();
          g.setColor(0xffffff);
          g.fillArc(x3 - 42, y3 - 42, 85, 85, 0, 360);
        break;
        default:
        break;
      }
    }
  }
  /**
   * At most one particle per 100 ms, spawned half a sprite up and left of the position: kind 2 for
   * type 1 and kind 4 for type 2. The sprite must not be null.
   */
  public final void shoot(byte type) {
    this.shotTimer += this.canvas.frameTime;
    if (this.shotTimer > 100) {
      this.shotTimer = 0;
      int x = FixedMath.toInt(mover.position.x) - (sprite.width >> 1);
      int y = FixedMath.toInt(mover.position.y) - (sprite.height >> 1);
      switch (type) {
        case 1:
          resources.particles.spawn((byte) 2,x, y,0,0,0);
          break;
        case 2:
          resources.particles.spawn((byte) 4,x, y,0,0,0);
          break;
        default:
          break;
      }
    }

  }
  /**
   * Steps frame back when moving left and forward otherwise. moveAccum grows by randomSeed * |vx|
   * / 200 and triggers above 80. With oneDirection, frames wrap over segment * segments: for 8
   * frames, 8 becomes 0 and -1 becomes 7.
   */
  private void animate(boolean oneDirection) {
    flags |= 0x8000;
    int v = FixedMath.div(FixedMath.abs(mover.velocity.x),FixedMath.parseFixed("200"));
    this.moveAccum += FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(canvas.gameScreen.randomSeed), v));
    if (this.moveAccum > 80) {
      if (mover.velocity.x < 0) {
        this.frame--;
      }else{
        this.frame++;
      }
      this.moveAccum = 0;
    }
    if (oneDirection == true) {
      if (this.frame >= (sprite.segment * sprite.segments)) {
        this.frame = 0;
      }
      if (this.frame < 0) {
        this.frame = (byte)((sprite.segment * sprite.segments) - 1);
      }    
    }
  }
  /**
   * Places a terrain piece and a new actor of the given type at an even point. For cx = 101 and cy
   * = 40: cx becomes 102, giving half-x 51, block 1 and offset 19, and y 20. A negative half-x
   * such as -5 gives block 0 and offset -5, because / truncates toward zero.
   */
  public final void spawnChild(int cx, int cy, byte type) {
    if (cx % 2 == 1) {
      cx++;
    }
    if (cy % 2 == 1) {
      cy++;
    }

    int y = cy >> 1;
    int x = (cx >> 1) / 32;
    int layer = x;
    // round to grid value
    int mod = (cx >> 1);
    int offx = mod - (32 * x);
    boolean render = Terrain.inBounds(layer,y,offx);
    if (render == true) {
      // Piece index is type - 1. The child starts 2 pixels right and inherits heightOffset.
      resources.terrain.tryPlacePiece((short)cx,(short)cy,(byte)(type - 1),true);
      Actor other3 = new Actor(this.canvas, resources, type, cx + 2, cy,1, (byte)0);
      other3.heightOffset = heightOffset;
      if(this.canvas.gameScreen.spriteWorld != null)
        this.canvas.gameScreen.spriteWorld.addUnit(other3);
      // Every type except 2 shakes the screen for 8 * 25 = 200.
      if (type != 2)GameScreen.setShake(8 * 25);
    }
  }
}
