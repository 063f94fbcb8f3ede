/*
 * Models one game object: either a labelled unit (first constructor, kind 0) or one of many
 * effect, projectile, crate and blast kinds chosen by number (second constructor), each wrapping a
 * CarPhysics body that holds its fixed-point position and velocity. Each tick, update reads the
 * body, advances a per-kind step machine held in state and picks an animation frame, often from
 * GameData frame tables. It may also carve the level and spawn further sprites through placeBlock,
 * a BattleField or levelScreen.physics. paint then draws that frame at posX/posY with labels,
 * countdowns, equipment or edge markers. The flags bit set is shared state: update sets and clears
 * its bits, and paint and setState read them to decide what to draw and whether a state change is
 * allowed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Supplies frameTime for animation timing and levelScreen, whose heading, applyDamage and
     * physics list this class uses.
     */
    private GameCanvas game;
    /**
     * GameData instance used here for drawing text, its random generator, its level (for tryPlace)
     * and applyForce.
     */
    private GameData font;
    /**
     * Matched against GameData.unitTypes[GameScreen.selectedIndex].id in drawEquipment; the second
     * constructor sets it to -1.
     */
    public int targetId;
    /**
     * Compared with GameScreen.selectedIndex for equipment drawing and passed to applyDamage; in
     * unit state 2 a team of 4 or more skips the spin and goes straight back to idle.
     */
    public int team;
    /**
     * Selects the constructor setup and the branch of update; kind 0 is the labelled sprite, and
     * kinds 2, 3 and 4 are the blast sprites that placeBlock creates.
     */
    public int kind;
    /**
     * Set per kind; kinds 18 and 19 test for 2 to switch from a timed fuse to contact triggering,
     * and crates (kinds 6 to 8) switch to 3 once they land.
     */
    public int mode;
    public int halfWidth;
    public int halfHeight;
    public int width;
    public int height;
    public String label;
    /**
     * Index into GameData.nameColors used for both label images.
     */
    private int colorIndex;
    /**
     * Drawn into the info image; a unit whose value is 0 or less when a tumble ends dies, and
     * falling below the ground line zeroes it.
     */
    public int value;
    /**
     * Fixed-point value handed to the CarPhysics constructor; most kinds set 1.0, but kinds 22, 11
     * and unknown kinds leave it at 0.
     */
    public int seed;
    public CarPhysics body;
    /**
     * Copied straight into body.position in unit state 12, so it must already be in the body's
     * fixed-point units.
     */
    public int savedX;
    public int savedY;
    /**
     * Screen coordinates used by paint; world coordinates live in body.position instead.
     */
    public int posX;
    public int posY;
    /**
     * Offsets from the drawing origin to the sprite's reference point, set per kind to the centre
     * or bottom-centre of the frame.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Step number of the per-kind machine in update; its meaning differs for each kind, and 99 is
     * locked against setState.
     */
    public int state;
    /**
     * Bit set read by paint and setState: bit 1 marks facing toward negative x, bits 1024 and 2048
     * block setState, bit 32768 is cleared at the start of every update and set again by each
     * active step, and bit 131072 enables the countdown text.
     */
    public int flags;
    /**
     * Null hides the body of the sprite: paint skips the frame, equipment and label drawing when
     * it is null.
     */
    public Animation anim;
    /**
     * Recomputed at the start of every paint from flags bit 1, so values written elsewhere do not
     * persist into drawing.
     */
    public byte facing;
    /**
     * Cell index passed to anim.draw; paint may add anim.columns to it to pick the other-facing
     * row.
     */
    public byte frame;
    /**
     * Highest frameIndex the current sequence allows before it wraps or moves on.
     */
    private byte frameLimit;
    /**
     * Position inside the current frame table; setState resets it to 0 only when the state
     * actually changes.
     */
    public byte frameIndex;
    /**
     * Counter reused by kind 12 (number of row toggles before exploding) and kind 22 (number of
     * bombs dropped, capped at 5).
     */
    public byte variant;
    /**
     * Fixed-point value set per kind, for example 0.2, 0.3, 0.5 or 0.6.
     */
    public int power;
    /**
     * Milliseconds since GameData.startMillis at construction; every fuse compares now minus
     * startMillis minus spawnTime against duration.
     */
    public long spawnTime;
    /**
     * Fuse length in milliseconds measured from spawnTime, not from the moment a state starts; 0
     * means no countdown is drawn.
     */
    public int duration;
    /**
     * Adds frameTime each tick; when it passes 80 ms (240 ms for kind 12 toggles) it resets to 0
     * and the frame advances, so any remainder is dropped.
     */
    private int animTimer;
    /**
     * Accumulates frameTime while a unit rises in state 15; applyForce calls run each time it
     * passes 20 ms.
     */
    public int fireTimer;
    /**
     * Speed-scaled accumulator: the frame steps when it exceeds 80, so faster bodies animate
     * faster.
     */
    public int moveAccum;
    /**
     * Frame of the equipment animation drawn next to the unit, chosen from GameScreen.aimAngle.
     */
    public byte drawOffset;
    /**
     * Set to the negative of value just before applyDamage when a unit falls below the ground, and
     * cleared in states 4 and 5.
     */
    public int recoil;
    /**
     * Vertical offset set per kind; placeBlock copies it onto each blast it spawns.
     */
    public int heightOffset;
    /**
     * Toggled in unit state 9 depending on horizontal speed; starts true for both constructors'
     * units.
     */
    public boolean flipped;
    /**
     * Pre-rendered name box, sized once from the label width in the constructor, so a later label
     * change keeps the old image width.
     */
    private Image nameImage;
    private Graphics nameGraphics;
    /**
     * Fixed 18x11 pre-rendered box showing value; drawLabels must run again for a changed value to
     * appear.
     */
    private Image infoImage;
    private Graphics infoGraphics;
    /**
     * Drawn in place of the name and value boxes while flags bit 2097152 is set.
     */
    public int score;

    /**
     * Builds the labelled kind-0 sprite at integer world position (x, y), renders its name and
     * value boxes, and starts it idle with equipment shown.
     */
    public Sprite(GameCanvas game, GameData font, String label, int colorIndex, int x, int y, int value, byte variant) {
        this.game = game;
        this.font = font;
        this.kind = 0;
        this.mode = 1;
        this.anim = GameData.idleAnim;
        this.width = this.anim.width;
        this.height = this.anim.height;
        // Bottom-centre anchor: for a frame 21 wide and 30 high, anchorX is 21 >> 1 = 10 and
        // anchorY is 29, the last row.
        this.anchorX = this.halfWidth = this.width >> 1;
        this.anchorY = this.halfHeight = this.height - 1;
        this.flags = 0;
        this.flags |= 32;
        // Bit 16384 lets drawEquipment draw the held weapon; state 12 clears it.
        this.flags |= 16384;
        this.state = 0;
        this.frame = 0;
        this.moveAccum = 0;
        this.duration = 0;
        this.recoil = 0;
        this.score = 0;
        // seed and power are fixed-point, so 1 and "0.2" go through FixedMath rather than being
        // stored raw.
        this.seed = FixedMath.toFixed(1);
        this.power = FixedMath.parseFixed("0.2");
        this.flipped = true;
        this.label = label;
        this.colorIndex = colorIndex;
        // Stored relative to GameData.startMillis, the same base every elapsed-time test in update
        // and paint subtracts.
        this.spawnTime = System.currentTimeMillis() - GameData.startMillis;
        Vector2 start = new Vector2(FixedMath.toFixed(x), FixedMath.toFixed(y));
        this.body = new CarPhysics(game, font, start, this.seed);
        // Three pixels wider than the label text and 13 high, matching the rectangles drawLabels
        // draws into it.
        this.nameImage = Image.createImage(GameData.font.textWidth(label) + 3, 13);
        this.nameGraphics = this.nameImage.getGraphics();
        this.infoImage = Image.createImage(18, 11);
        this.infoGraphics = this.infoImage.getGraphics();
        this.value = value;
        this.variant = variant;
        // Must come after both images and value are set, since drawLabels reads all of them.
        this.drawLabels();
    }

    /**
     * Builds a non-labelled sprite of the given kind at integer world position (x, y); size,
     * anchor, animation, mode and flags come from the kind, and unknown kinds keep zero size and
     * no animation.
     */
    public Sprite(GameCanvas game, GameData font, int kind, int x, int y, int value, byte variant) {
        this.game = game;
        this.font = font;
        this.spawnTime = System.currentTimeMillis() - GameData.startMillis;
        this.duration = 0;
        // -1 keeps these sprites from matching a selected team or unit type in drawEquipment.
        this.targetId = -1;
        this.team = -1;
        this.kind = kind;
        this.flags = 0;
        this.state = 0;
        this.frame = 0;
        this.moveAccum = 0;
        this.value = value;
        this.variant = variant;
        this.fireTimer = 0;
        this.recoil = 0;

        Vector2 start;
        // Each case fills in size, anchor, animation, seed and timings; x and y may be adjusted
        // before the body is created after the switch.
        switch(this.kind) {
            case 1:
                this.mode = 2;
                this.halfWidth = 2;
                this.halfHeight = 2;
                this.width = 4;
                this.height = 4;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                // Kinds 2, 3 and 4 are the blast sizes placeBlock spawns; they have no animation
                // and are drawn only as the white disk from drawHighlight.
                this.anchorX = this.anchorY = 8;
                this.seed = FixedMath.toFixed(1);
                this.heightOffset = -25;
                break;
            case 2:
                this.mode = 5;
                this.halfWidth = 24;
                this.halfHeight = 24;
                this.width = 48;
                this.height = 48;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.anchorX = 15;
                this.anchorY = 28;
                this.seed = FixedMath.toFixed(1);
                break;
            case 3:
                this.mode = 5;
                this.halfWidth = 50;
                this.halfHeight = 50;
                this.width = 100;
                this.height = 100;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.anchorX = 32;
                this.anchorY = 56;
                this.seed = FixedMath.toFixed(1);
                break;
            case 4:
                this.mode = 5;
                this.halfWidth = 60;
                this.halfHeight = 60;
                this.width = 120;
                this.height = 120;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.anchorX = 32;
                this.anchorY = 56;
                this.seed = FixedMath.toFixed(1);
                break;
            case 5:
                this.mode = 0;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = GameData.flagAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                // Odd coordinates are rounded up to the next even number, matching the 2-pixel
                // grid placeBlock uses; for example 37 becomes 38, and a negative odd value has a
                // remainder of -1 and is left as is.
                if (x % 2 == 1) {
                    ++x;
                }

                if (y % 2 == 1) {
                    ++y;
                }
                break;
            case 6:
                this.mode = 0;
                this.width = 15;
                this.height = 14;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height - 1;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.seed = FixedMath.toFixed(1);
                break;
            case 7:
                this.mode = 0;
                this.width = 15;
                this.height = 10;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height - 1;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.seed = FixedMath.toFixed(1);
                break;
            case 8:
                this.mode = 0;
                this.width = 16;
                this.height = 16;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height - 1;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = null;
                this.seed = FixedMath.toFixed(1);
                break;
            case 9:
                this.mode = 0;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = GameData.fireAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                break;
            case 10:
                this.mode = 0;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = GameData.sparkAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                // Same even-rounding as kind 5 before the body is built.
                if (x % 2 == 1) {
                    ++x;
                }

                if (y % 2 == 1) {
                    ++y;
                }
            // Kind 10 continues into this empty case and leaves the switch, so its setup is the
            // same as kind 5 apart from the animation.
            case 11:
            default:
                break;
            case 12:
                this.mode = 4;
                this.flags |= 32;
                this.anim = GameData.cannonAnim;
                this.width = this.anim.width;
                // One row shorter than the animation, with the anchor on the bottom edge rather
                // than the centre.
                this.height = this.anim.height - 1;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height;
                this.seed = FixedMath.toFixed(1);
                this.power = FixedMath.parseFixed("0.2");
                this.flags |= 131072;
                this.heightOffset = -35;
                break;
            case 13:
                this.mode = 2;
                this.anim = GameData.wideAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.heightOffset = -45;
                break;
            case 14:
                this.mode = 6;
                this.flags |= 32;
                this.anim = GameData.bombAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.power = FixedMath.parseFixed("0.3");
                // 3000 ms fuse from spawnTime; with bit 131072 set, paint shows the remaining
                // seconds above the sprite.
                this.duration = 3000;
                this.flags |= 131072;
                this.heightOffset = -45;
                break;
            case 15:
                this.mode = 6;
                this.flags |= 32;
                this.anim = GameData.rocketAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.power = FixedMath.parseFixed("0.5");
                this.duration = 3000;
                this.flags |= 131072;
                // Kinds 14, 15, 16, 18 and 19 all carry a duration and bit 131072, so paint draws
                // a countdown for them.
                this.heightOffset = -90;
                break;
            case 16:
                this.mode = 6;
                this.flags |= 32;
                this.anim = GameData.mineAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.power = FixedMath.parseFixed("0.2");
                this.duration = 3000;
                this.flags |= 131072;
                this.heightOffset = -15;
                break;
            case 17:
                this.mode = 2;
                this.flags |= 32;
                this.anim = GameData.dartAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.heightOffset = -15;
                break;
            case 18:
                this.mode = 6;
                this.flags |= 32;
                this.anim = GameData.bearAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.power = FixedMath.parseFixed("0.6");
                this.duration = 5000;
                this.flags |= 131072;
                this.heightOffset = -60;
                break;
            case 19:
                this.mode = 4;
                this.flags |= 32;
                this.anim = GameData.birdAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height;
                this.seed = FixedMath.toFixed(1);
                this.duration = 5000;
                this.flags |= 131072;
                this.heightOffset = -70;
                break;
            case 20:
                this.mode = 2;
                this.flags |= 32;
                this.anim = GameData.ghostAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                // Kind 20 starts with a 500 ms window before update switches it to its second
                // phase and raises duration to 10000.
                this.duration = 500;
                this.heightOffset = -45;
                break;
            case 21:
                this.mode = 4;
                this.flags |= 32;
                this.anim = GameData.fishAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height;
                this.seed = FixedMath.toFixed(1);
                this.heightOffset = -35;
                break;
            case 22:
                this.mode = 0;
                this.flags |= 32;
                this.flags |= 64;
                this.anim = GameData.toxicAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                // Kind 22 sets no seed, so its body is built with seed 0.
                break;
            case 23:
                this.mode = 2;
                this.flags |= 32;
                this.anim = GameData.smokeAnim;
                this.width = this.anim.width;
                this.height = this.anim.height;
                this.anchorX = this.halfWidth = this.width >> 1;
                this.anchorY = this.halfHeight = this.height >> 1;
                this.seed = FixedMath.toFixed(1);
                this.heightOffset = -40;
        }

        // The body is always created here, after any even-rounding of x and y in the switch.
        start = new Vector2(FixedMath.toFixed(x), FixedMath.toFixed(y));
        this.body = new CarPhysics(game, font, start, this.seed);
    }

    /**
     * Redraws both label images from label, colorIndex and value; the name box is as wide as the
     * text plus borders, and the value is centred in the 18-pixel info box.
     */
    public final void drawLabels() {
        String name = this.label;
        // Inner width two pixels less than the text, so the rectangles below land on textWidth and
        // textWidth + 2, inside an image textWidth + 3 wide.
        int nameWidth = GameData.font.textWidth(name) - 2;
        this.nameGraphics.setColor(0);
        this.nameGraphics.drawRect(1, 1, nameWidth + 2, 10);
        this.nameGraphics.setColor(GameData.nameColors[this.colorIndex]);
        this.nameGraphics.fillRect(2, 2, nameWidth + 1, 9);
        // The outer frame is drawn in the team colour around the black inner frame; drawRect
        // covers width + 1 pixels, so it spans columns 0 to textWidth + 2.
        this.nameGraphics.drawRect(0, 0, nameWidth + 4, 12);
        GameData.font.drawText(this.nameGraphics, name, 2, 2);
        String valueText = "" + this.value;
        int valueWidth = GameData.font.textWidth(valueText);
        this.infoGraphics.setColor(0);
        this.infoGraphics.fillRect(1, 1, this.infoImage.getWidth() - 1, 9);
        this.infoGraphics.setColor(GameData.nameColors[this.colorIndex]);
        // Centred on the 18-pixel box: for a value text 12 wide, x is 9 - 6 = 3 and the fill
        // covers columns 3 to 14.
        this.infoGraphics.fillRect((this.infoImage.getWidth() >> 1) - (valueWidth >> 1), 2, valueWidth, 7);
        GameData.font.drawText(this.infoGraphics, valueText, (this.infoImage.getWidth() >> 1) - (valueWidth >> 1), 2);
        // Colour is still the team colour here, so the outline is drawn in it.
        this.infoGraphics.drawRect(0, 0, this.infoImage.getWidth() - 1, 10);
    }

    /**
     * Draws the sprite at posX/posY, then restores the clip to (0, 0, clipWidth, clipHeight); the
     * labels, countdown or score are drawn after that.
     */
    public final void paint(Graphics graphics, int clipWidth, int clipHeight) {
        this.facing = (byte)((this.flags & 1) == 1 ? 1 : 0);
        // Drawn first so the blast disk sits beneath everything else this call draws.
        if (this.kind == 2 || this.kind == 3 || this.kind == 4) {
            this.drawHighlight(graphics);
        }

        // off-screen marker with the distance to the sprite
        if ((this.flags & 128) == 128 && this.anim != null) {
            // Right-edge marker: a white tick at x 171 to 176 and the world x minus 384 written at
            // x 158, for example 400 shows 16.
            if (this.posX > 176) {
                graphics.setColor(16777215);
                String distance = "" + (FixedMath.toInt(this.body.position.x) - 384);
                graphics.drawLine(171, this.posY, 176, this.posY);
                this.font.drawText(graphics, 158, this.posY - 6, distance, 16777215, false);
            }

            // Left-edge marker: the distance shown is the negated world x, so a body at -30 shows
            // 30.
            if (this.posX < 0) {
                graphics.setColor(16777215);
                graphics.drawLine(0, this.posY, 5, this.posY);
                String distance = "" + (-FixedMath.toInt(this.body.position.x));
                this.font.drawText(graphics, 5, this.posY - 6, distance, 16777215, false);
            }
        }

        if (this.anim != null) {
            // A sprite facing negative x is drawn from the next row of cells, anim.columns further
            // on, unless bit 2097152 is set.
            if (this.facing != 0 && (this.flags & 2097152) != 2097152) {
                if (this.kind == 0) {
                    // Unit states 4, 5 and 10 keep the unshifted frame, and facing is cleared for
                    // the rest of this paint.
                    if (this.state != 4 && this.state != 5 && this.state != 10) {
                        this.frame += this.anim.columns;
                    } else {
                        this.facing = 0;
                    }
                } else {
                    this.frame += this.anim.columns;
                }
            }

            this.anim.draw(graphics, this.frame, this.posX, this.posY);
            if (this.kind == 0) {
                // Equipment appears only while idle or in states 11 to 13, and not while bit 8192
                // is set.
                switch(this.state) {
                    case 0:
                    case 11:
                    case 12:
                    case 13:
                        if ((this.flags & 8192) != 8192) {
                            this.drawEquipment(graphics);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Resets the clip to the area the caller passed, so later drawing here is not confined
            // by whatever clip the frame draw left.
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }

        // Non-unit sprites, and units that are dying (1024) or dead (2048), take the countdown
        // branch; other units get labels.
        if (this.kind != 0 || (this.flags & 1024) == 1024 || (this.flags & 2048) == 2048) {
            if (this.duration != 0 && this.anim != null && (this.flags & 131072) == 131072) {
                // Remaining whole seconds, truncated: with duration 3000 it reads 2 from about 2
                // ms to 1001 ms elapsed, 1 up to 2001 ms, then 0.
                String countdown = "" + (this.duration + 1 - (System.currentTimeMillis() - GameData.startMillis - this.spawnTime)) / 1000L;
                int countdownWidth = GameData.font.textWidth(countdown);
                // Centred over the animation width and 13 pixels above posY, shifted 4 pixels
                // left.
                this.font.drawText(graphics, this.posX + (this.anim.width >> 1) - (countdownWidth >> 1) - 4, this.posY - 13, countdown, 16777215, false);
            }
        } else if ((this.flags & 8192) != 8192 && this.anim != null) {
            if ((this.flags & 2097152) != 2097152) {
                int unusedOffset = 0;
                // labelMode 0 shows both boxes, 2 only the name box and 1 only the value box; both
                // are centred on posX + 10.
                if (GameData.labelMode == 0 || GameData.labelMode == 2) {
                    graphics.drawImage(this.nameImage, this.posX + 10 - (this.nameImage.getWidth() >> 1), this.posY - 26, 0);
                }

                if (GameData.labelMode == 0 || GameData.labelMode == 1) {
                    graphics.drawImage(this.infoImage, this.posX + 10 - (this.infoImage.getWidth() >> 1), this.posY - 11, 0);
                }
            } else {
                // While bit 2097152 is set, the score replaces both label boxes.
                this.font.drawText(graphics, this.posX - 5, this.posY - 13, "" + this.score, 16777215, false);
            }
        }

    }

    /**
     * Draws the selected weapon next to the unit, only when bit 16384 is set and this sprite is
     * the selected team's current unit, choosing the weapon animation and frame from typeCode and
     * GameScreen.aimAngle.
     */
    private void drawEquipment(Graphics graphics) {
        if ((this.flags & 16384) == 16384) {
            Animation weapon = null;
            this.drawOffset = 0;
            if (this.team == GameScreen.selectedIndex && this.targetId == GameData.unitTypes[GameScreen.selectedIndex].id) {
                // Later tests override earlier ones, so the result is the band aimAngle falls in:
                // 30 passes the tests for 4, 3, 2 and 1 but not above 54, giving 1; below -90 it
                // stays 0.
                if (GameScreen.aimAngle >= -90) {
                    this.drawOffset = 4;
                }

                if (GameScreen.aimAngle > -54) {
                    this.drawOffset = 3;
                }

                if (GameScreen.aimAngle > -18) {
                    this.drawOffset = 2;
                }

                if (GameScreen.aimAngle > 18) {
                    this.drawOffset = 1;
                }

                if (GameScreen.aimAngle > 54) {
                    this.drawOffset = 0;
                }

                int offsetX = 0;
                int offsetY = 0;
                // Each weapon has its own animation and pixel offset from posX/posY; codes not
                // listed leave weapon null and nothing is drawn.
                switch(GameData.unitTypes[GameScreen.selectedIndex].typeCode) {
                    case 7:
                    case 9:
                        weapon = GameData.coinAnim;
                        offsetY = 3;
                        offsetX = -2;
                        // For these weapons, facing adds one row of columns to the frame; with 5
                        // columns, frame 1 becomes 6.
                        if (this.facing != 0) {
                            offsetX = 4;
                            this.drawOffset = (byte)(this.drawOffset + weapon.columns);
                        }
                        break;
                    case 14:
                        offsetY = 7;
                        weapon = GameData.bombAnim;
                        if (this.facing != 0) {
                            offsetX = 3;
                            // For these weapons, facing mirrors the column instead: with 5
                            // columns, frame 1 becomes 4.
                            this.drawOffset = (byte)(weapon.columns - this.drawOffset);
                        }
                        break;
                    case 15:
                        offsetY = 7;
                        weapon = GameData.mineAnim;
                        if (this.facing != 0) {
                            offsetX = 3;
                            this.drawOffset = (byte)(weapon.columns - this.drawOffset);
                        }
                        break;
                    case 17:
                        offsetY = 7;
                        weapon = GameData.bearAnim;
                        if (this.facing != 0) {
                            offsetX = 3;
                            this.drawOffset = (byte)(weapon.columns - this.drawOffset);
                        }
                        break;
                    case 18:
                        offsetY = 7;
                        weapon = GameData.rocketAnim;
                        if (this.facing != 0) {
                            offsetX = 5;
                            this.drawOffset = (byte)(weapon.columns - this.drawOffset);
                        }
                        break;
                    case 26:
                        weapon = GameData.weaponAnim;
                        offsetY = 3;
                        offsetX = -1;
                        if (this.facing != 0) {
                            offsetX = 2;
                            this.drawOffset = (byte)(this.drawOffset + weapon.columns);
                        }
                        break;
                    case 39:
                        offsetY = 7;
                        offsetX = 3;
                        weapon = GameData.birdAnim;
                        // Codes 39 and 40 ignore the aim and draw frame 0, only shifting x when
                        // facing.
                        this.drawOffset = 0;
                        if (this.facing != 0) {
                            offsetX = 8;
                        }
                        break;
                    case 40:
                        weapon = GameData.cannonAnim;
                        offsetY = 9;
                        this.drawOffset = 0;
                        if (this.facing != 0) {
                            offsetX = 4;
                        }
                }

                if (weapon != null) {
                    weapon.draw(graphics, this.drawOffset, this.posX + offsetX, this.posY + offsetY);
                }

            }
        }
    }

    /**
     * Requests a step change; ignored in state 99 and while bit 1024 or 2048 is set, so code that
     * must move a dying unit on assigns state directly.
     */
    public final void setState(int newState) {
        if (this.state == 99) {
            return;
        }

        if ((this.flags & 1024) == 1024 || (this.flags & 2048) == 2048) {
            return;
        }

        // Setting the same state again leaves frameIndex alone, so a repeated request does not
        // restart the sequence.
        if (this.state != newState) {
            this.frameIndex = 0;
            this.state = newState;
        }

    }

    /**
     * Advances the sprite by one tick: first a shared check for falling below the ground, then the
     * step machine for this kind, which may set frames, flags, velocity, spawn sprites or call
     * placeBlock; field may be null, in which case sprites that would be added to it are dropped.
     */
    public final void update(BattleField field) {
        // Integer world coordinates, used for the ground test and as blast positions.
        int x = FixedMath.toInt(this.body.position.x);
        int y = FixedMath.toInt(this.body.position.y);
        // fell below the ground line
        if (y >= Level.groundY + 5 && this.kind != 11 && (this.flags & 2048) != 2048 && this.kind != 5 && this.kind != 10) {
            this.flags |= 8;
            this.flags |= 32;
            this.flags |= 64;
            // Clears bit 4096 while setting 8, 32 and 64.
            this.flags &= -4097;
            if (this.kind == 0) {
                // Before the value is zeroed, a unit reports its whole value to applyDamage as
                // negative recoil and is asked to enter state 5, which setState ignores if the
                // unit is already dying.
                this.recoil = -this.value;
                this.game.levelScreen.applyDamage(this, this.team);
                this.setState(5);
            }

            this.recoil = 0;
            this.value = 0;
            // With anim null, paint draws nothing for this sprite from now on.
            this.anim = null;
            return;
        }

        // Cleared each tick; any step below that is still active sets it again.
        this.flags &= -32769;
        switch(this.kind) {
            case 0:
                // Bit 512 forces a tumble (state 3), unless the unit is dying, dead or bit 65536
                // is set.
                if ((this.flags & 512) == 512 && (this.flags & 1024) != 1024 && (this.flags & 2048) != 2048 && (this.flags & 65536) != 65536) {
                    this.setState(3);
                }

                // Cleared every tick, so state 16 must set it again each tick for paint to keep
                // showing the score.
                this.flags &= -2097153;
                switch(this.state) {
                    case 0:
                        // Idle shows walkFrames[0]; frameLimit 0 keeps frameIndex there.
                        this.frameLimit = 0;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.walkFrames[this.frameIndex];
                        return;
                    case 1:
                        this.flags |= 32768;
                        if ((this.flags & 1) == 1) {
                            // Moves at a fixed 120 units of speed, toward negative x when flag bit
                            // 1 is set.
                            this.body.velocity.x = -FixedMath.toFixed(120);
                        } else {
                            this.body.velocity.x = FixedMath.toFixed(120);
                        }

                        // With frameTime 50, the timer reaches 100 on the second tick, passes 80,
                        // resets to 0 and advances the frame.
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.frameLimit = 5;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.spinFrames[this.frameIndex];
                        return;
                    case 2:
                        // Teams 4 and up skip the spin: velocity is zeroed, bit 2 is set and the
                        // unit goes idle.
                        if (this.team >= 4) {
                            this.setVelocityFromAngle(FixedMath.toFixed(0), FixedMath.toFixed(0));
                            this.flags |= 2;
                            this.setState(0);
                            return;
                        }

                        this.flags |= 32768;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.frameLimit = 2;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.idleFrames[this.frameIndex];
                        // Bit 2 ends the spin and returns the unit to idle.
                        if ((this.flags & 2) == 2) {
                            this.setState(0);
                        }
                        return;
                    case 3:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags &= -65537;
                        this.flags |= 32768;
                        // While bit 2 is clear, facing follows the horizontal velocity and the
                        // frame speed follows it too.
                        if ((this.flags & 2) != 2) {
                            if (FixedMath.toInt(this.body.velocity.x) <= 0) {
                                this.flags |= 1;
                            } else {
                                this.flags &= -2;
                            }

                            // Speed as a fraction of 150: at 75 units the ratio is 0.5, so with
                            // heading 40 the accumulator gains 20 a tick and the frame steps on
                            // the fifth tick, when it reaches 100.
                            int speedRatio = FixedMath.divide(FixedMath.abs(this.body.velocity.x), FixedMath.parseFixed("150"));
                            this.moveAccum += FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(this.game.levelScreen.heading), speedRatio));
                            if (this.moveAccum > 80) {
                                ++this.frameIndex;
                                this.moveAccum = 0;
                            }

                            if (this.frameIndex > 7) {
                                this.frameIndex = 0;
                            }

                            this.frame = GameData.turnFrames[this.frameIndex];
                        } else {
                            this.frameLimit = 0;
                            if (this.frameIndex > this.frameLimit) {
                                this.frameIndex = 0;
                            }

                            this.frame = GameData.walkFrames[this.frameIndex];
                        }

                        // The tumble ends once the body has stopped with bit 2 set; a unit with
                        // value 0 or less dies, otherwise it goes idle.
                        if (FixedMath.toInt(this.body.velocity.x) == 0 && FixedMath.toInt(this.body.velocity.y) == 0 && (this.flags & 2) == 2) {
                            this.flags &= -513;
                            if (this.value <= 0) {
                                this.flags |= 8;
                                this.setState(4);
                            } else {
                                this.setState(0);
                            }
                        }
                        return;
                    case 4:
                        this.recoil = 0;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        // Switches to the dying animation and sets bit 1024, which from now on
                        // blocks setState.
                        this.anim = GameData.dyingAnim;
                        this.width = this.anim.width;
                        this.height = this.anim.height;
                        this.anchorX = this.halfWidth = this.width >> 1;
                        this.anchorY = this.halfHeight = this.height - 1;
                        this.flags |= 1024;
                        this.frameLimit = 13;
                        // Fires once, on the tick frameIndex reaches 8, because animTimer is 0
                        // only on that tick; the blast is placed 5 pixels above the body.
                        if (this.frameIndex == 8 && this.animTimer == 0) {
                            this.placeBlock(FixedMath.toInt(this.body.position.x), FixedMath.toInt(this.body.position.y) - 15 + 10, (byte)2);
                        }

                        if (this.frameIndex > this.frameLimit) {
                            // Assigned directly because setState would refuse while bit 1024 is
                            // set; frameIndex stays at 13, the last death frame.
                            this.state = 5;
                            this.frameIndex = 13;
                        }

                        this.frame = GameData.deathFrames[this.frameIndex];
                        return;
                    case 5:
                        this.recoil = 0;
                        this.flags &= -32769;
                        // Bit 2048 marks the unit as dead; the paint branch for dead units then
                        // skips labels.
                        this.flags |= 2048;
                        this.flags &= -65;
                        this.frame = GameData.deathFrames[13];
                        // A dead unit that later falls below the ground line loses its animation
                        // and is no longer drawn.
                        if (y >= Level.groundY + 5) {
                            this.anim = null;
                        }
                        return;
                    case 6:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        this.frameLimit = 2;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.idleFrames[this.frameIndex];
                        if ((this.flags & 2) == 2) {
                            this.setState(0);
                        }
                        return;
                    case 7:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        this.frameLimit = 7;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.turnFrames[this.frameIndex];
                        if ((this.flags & 2) == 2) {
                            this.setState(8);
                        }
                        return;
                    case 8:
                        this.flags |= 32768;
                        // Chooses between state 9 and state 10 from the current frame number.
                        if (this.frame < 7) {
                            this.setState(9);
                        } else {
                            this.setState(10);
                        }
                        return;
                    case 9:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        this.flags |= 65536;
                        this.frameLimit = 3;
                        if (FixedMath.toInt(this.body.velocity.x) <= 0) {
                            this.flags |= 1;
                        } else {
                            this.flags &= -2;
                        }

                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                        }

                        this.frame = GameData.stopFrames[this.frameIndex];
                        // While bit 2 is clear and the body is still falling at 10 or more, the
                        // flipped update below is skipped.
                        if ((this.flags & 2) != 2 && FixedMath.toInt(this.body.velocity.y) >= 10) {
                            return;
                        }

                        // flipped goes false only when horizontal speed is beyond ±10; any tick
                        // that finds it false sets it back to true.
                        if (this.flipped) {
                            if (FixedMath.toInt(this.body.velocity.x) < -10 || FixedMath.toInt(this.body.velocity.x) > 10) {
                                this.flipped = false;
                            }
                        } else {
                            this.flipped = true;
                        }
                        return;
                    case 10:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        this.frameLimit = 7;
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 0;
                            this.setState(0);
                        }

                        this.frame = GameData.shootFrames[this.frameIndex];
                        return;
                    case 11:
                        this.flags |= 32768;
                        this.frameLimit = 3;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        if (this.frameIndex > this.frameLimit) {
                            // After four frames the unit disappears: anim becomes null and state
                            // 12 begins.
                            this.setState(12);
                            this.anim = null;
                            this.flags |= 64;
                        }

                        this.frame = 0;
                        return;
                    case 12:
                        this.flags |= 32768;
                        this.frameLimit = 8;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        // On frameIndex 2 the body jumps to savedX/savedY.
                        if (this.frameIndex == 2) {
                            this.body.position.x = this.savedX;
                            this.body.position.y = this.savedY;
                        }

                        if (this.frameIndex > this.frameLimit) {
                            this.setState(13);
                            this.flags &= -16385;
                            // After nine frames a kind-9 sprite appears at the new position and
                            // equipment is hidden by clearing bit 16384.
                            Sprite fire = new Sprite(this.game, this.font, 9, FixedMath.toInt(this.body.position.x), FixedMath.toInt(this.body.position.y), 0, (byte)0);
                            if (field != null) {
                                field.addUnit(fire);
                            }
                        }

                        this.frame = 0;
                        return;
                    case 13:
                        this.flags |= 32768;
                        this.frameLimit = 5;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        // The idle animation comes back on frameIndex 3, and the unit returns to
                        // idle two frames later.
                        if (this.frameIndex == 3) {
                            this.anim = GameData.idleAnim;
                            this.flags &= -65;
                        }

                        if (this.frameIndex > this.frameLimit) {
                            this.setState(0);
                        }

                        this.frame = 0;
                        return;
                    case 14:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.flags |= 32768;
                        byte[] frames;
                        // Falling or level bodies use the 3-frame idle cycle; rising ones use the
                        // 8-frame hurtFrames cycle.
                        if (FixedMath.toInt(this.body.velocity.y) >= 0) {
                            this.frameLimit = 2;
                            if (this.frameIndex > this.frameLimit) {
                                this.frameIndex = 0;
                            }

                            frames = GameData.idleFrames;
                        } else {
                            this.frameLimit = 7;
                            if (this.frameIndex > this.frameLimit) {
                                this.frameIndex = 0;
                            }

                            frames = GameData.hurtFrames;
                        }

                        this.frame = frames[this.frameIndex];
                        if ((this.flags & 2) == 2) {
                            this.setState(0);
                        }
                        return;
                    case 15:
                        this.flags |= 32768;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        // Frames 0 and 1 show cell 20; on frameIndex 2 the body gets an upward
                        // velocity of 140, and every tick at that index sets it again.
                        if (this.frameIndex < 2) {
                            this.frame = 20;
                            return;
                        }

                        if (this.frameIndex == 2) {
                            this.body.velocity.y = FixedMath.toFixed(-140);
                            return;
                        }

                        this.frame = 21;
                        // Only while rising, a group of applyForce calls on font runs each time
                        // fireTimer passes 20 ms.
                        if (this.body.velocity.y < 0) {
                            this.fireTimer = (int)((long)this.fireTimer + this.game.frameTime);
                            if (this.fireTimer > 20) {
                                this.fireTimer = 0;
                                int unusedX = 0;
                                int unusedY = 0;
                                int unusedZ = 0;
                                this.font.applyForce(0, 1);
                                this.font.applyForce(0, 2);
                                this.font.applyForce(0, 1);
                                this.font.applyForce(0, 2);
                                this.font.applyForce(0, 1);
                                this.font.applyForce(0, 2);
                            }
                        }

                        if ((this.flags & 2) == 2) {
                            this.setState(0);
                        }
                        return;
                    case 16:
                        this.flags |= 32768;
                        this.flags |= 2097152;
                        return;
                    case 99:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        // Each landing (bit 2) clears the bit, restarts the fall frames and
                        // launches the body again with setVelocityFromAngle(60, 90).
                        if ((this.flags & 2) == 2) {
                            this.flags &= -3;
                            this.frameIndex = 0;
                            this.setVelocityFromAngle(FixedMath.toFixed(60), FixedMath.toFixed(90));
                        }

                        this.frameLimit = 2;
                        // frameIndex stops at 2 instead of wrapping, holding the last fall frame.
                        if (this.frameIndex > this.frameLimit) {
                            this.frameIndex = 2;
                        }

                        this.frame = GameData.fallFrames[this.frameIndex];
                        return;
                    default:
                        return;
                }
            case 1:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Waits for bit 4 or 128, then explodes on the next tick.
                        if ((this.flags & 4) == 4 || (this.flags & 128) == 128) {
                            this.state = 1;
                        }
                        return;
                    case 1:
                        this.flags |= 32768;
                        this.flags |= 8;
                        // Clamped to 0 to 765 horizontally and to 0 or more vertically so the
                        // blast lands on the level.
                        if (x < 0) {
                            x = 0;
                        }

                        if (x > 765) {
                            x = 765;
                        }

                        if (y < 0) {
                            y = 0;
                        }

                        this.placeBlock(x, y, (byte)2);
                        // State 2 waits for bit 2048, then moves to the final state 3.
                        this.state = 2;
                        return;
                    case 2:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                        }
                        return;
                    default:
                        return;
                }
            case 2:
            case 3:
            case 4:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Frames advance once per tick, not by timer: bit 512 is set from frame 2
                        // on, and after frame 5 the blast is flagged with 8 and stops.
                        if (this.frame >= 2) {
                            this.flags |= 512;
                        }

                        ++this.frame;
                        if (this.frame > 5) {
                            this.flags |= 8;
                            this.state = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                return;
            case 6:
            case 7:
            case 8:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.frameLimit = 3;
                        // After four timed frames the crate swaps to its resting animation, chosen
                        // by kind.
                        if (this.frameIndex > this.frameLimit) {
                            this.setState(1);
                            if (this.kind == 6) {
                                this.anim = GameData.smallCrateAnim;
                            } else if (this.kind == 7) {
                                this.anim = GameData.flatCrateAnim;
                            } else {
                                this.anim = GameData.largeCrateAnim;
                            }
                        }

                        this.frame = 0;
                        return;
                    case 1:
                        this.flags |= 32768;
                        this.frame = 0;
                        this.mode = 3;
                        this.flags &= -65;
                        // Once bit 2 is set, bit 32768 is cleared and stays clear while the crate
                        // rests in state 1.
                        if ((this.flags & 2) == 2) {
                            this.flags &= -32769;
                        }
                        return;
                    case 2:
                        // State 2 is entered only from outside this method; it places a blast of
                        // kind 4 and moves to state 3.
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)4);
                        this.setState(3);
                        return;
                    default:
                        return;
                }
            case 9:
                switch(this.state) {
                    case 0:
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            ++this.frameIndex;
                        }

                        this.frameLimit = 5;
                        // After six blink frames the sprite is flagged with 8 and its animation
                        // removed.
                        if (this.frameIndex > this.frameLimit) {
                            this.setState(1);
                            this.flags |= 8;
                            this.anim = null;
                        }

                        this.frame = GameData.blinkFrames[this.frameIndex];
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                return;
            case 12:
                switch(this.state) {
                    case 0:
                        // A stopped body leaves frame alone; a moving one steps by speed and is
                        // kept within 0 to 7.
                        if (this.body.velocity.x == 0) {
                            this.flags &= -32769;
                        } else {
                            this.flags |= 32768;
                            this.stepFrame(false);
                            if (this.frame > 7) {
                                this.frame = 0;
                            }

                            if (this.frame < 0) {
                                this.frame = 7;
                            }
                        }

                        // While bit 512 is set, every 240 ms the frame swaps between cells 0 to 7
                        // and 8 to 15, and variant counts the swaps.
                        if ((this.flags & 512) == 512) {
                            this.flags |= 32768;
                            this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                            if (this.animTimer > 240) {
                                this.animTimer = 0;
                                // toggle between the two frame rows
                                if (this.frame > 7) {
                                    this.frame = (byte)(this.frame - 8);
                                } else {
                                    this.frame = (byte)(this.frame + 8);
                                }

                                // Starting from variant 0, the eighth swap, at least 8 × 240 ms
                                // later, sets off the blast.
                                if (++this.variant == 8) {
                                    this.setState(2);
                                }
                            }
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        // Places a kind-3 blast and parks the sprite in state 6.
                        this.placeBlock(x, y, (byte)3);
                        this.setState(6);
                        return;
                    default:
                        return;
                }
            case 13:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Bit 4 sets off the blast on the next tick.
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                            return;
                        }

                        // pick the frame matching the flight direction in 45 degree steps
                        this.frame = (byte)FixedMath.toInt(FixedMath.divide(FixedMath.toFixed(this.getAngle()), FixedMath.toFixed(45)));
                        // With a 4-column, 2-row sheet: an angle of 90 gives 2, so the frame is 4
                        // - 2 = 2; an angle of 200 gives 4, then 4 + 8 - 4 = 8, which equals the
                        // cell count and becomes 0.
                        if (this.frame < this.anim.columns) {
                            this.frame = (byte)(this.anim.columns - this.frame);
                        } else {
                            this.frame = (byte)(this.anim.columns + this.anim.columns * this.anim.rows - this.frame);
                            if (this.frame == this.anim.columns * this.anim.rows) {
                                this.frame = 0;
                            }
                        }
                        return;
                    case 1:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)3);
                        this.state = 2;
                        return;
                    case 2:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                        }
                        return;
                    default:
                        return;
                }
            case 14:
                switch(this.state) {
                    case 0:
                        this.stepFrame(true);
                        // Elapsed time from spawnTime reaching duration starts the blast.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)3);
                        this.state = 3;
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 15:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        this.stepFrame(true);
                        // At the end of the fuse, bit 131072 is cleared so the countdown
                        // disappears, and a second 1800 ms phase begins.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                            this.flags &= -131073;
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.stepFrame(true);
                        // The blast comes 1800 ms after the fuse ends, measured from spawnTime:
                        // with duration 3000, at 4800 ms.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= 1800 + this.duration) {
                            this.flags |= 8;
                            this.placeBlock(x, y, (byte)4);
                            this.state = 3;
                        }
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 16:
                switch(this.state) {
                    case 0:
                        this.stepFrame(true);
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        // Same even-rounding as placeBlock, so the darts below start from the same
                        // grid point as the blast.
                        if (x % 2 == 1) {
                            ++x;
                        }

                        if (y % 2 == 1) {
                            ++y;
                        }

                        this.placeBlock(x, y, (byte)2);
                        // Five kind-17 darts are launched, each 2 pixels to the right of the
                        // blast.
                        for (int count = 0; count < 5; count++) {
                            Sprite dart = new Sprite(this.game, this.font, 17, x + 2, y, 1, (byte)0);
                            // Java % keeps the sign of the left operand, so nextInt() % 100 lies
                            // in -99 to 99 and the other branch in -49 to 49.
                            if (this.font.random.nextInt() % 2 == 0) {
                                dart.body.velocity.x = FixedMath.toFixed(this.font.random.nextInt() % 100);
                            } else {
                                dart.body.velocity.x = FixedMath.toFixed(-this.font.random.nextInt() % 50);
                            }

                            // Upward speed between 1 and 199, since the remainder ranges over -99
                            // to 99.
                            dart.body.velocity.y = FixedMath.toFixed(-100 - this.font.random.nextInt() % 100);
                            if (field != null) {
                                field.addUnit(dart);
                            }
                        }

                        this.state = 3;
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 17:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Waits for bit 4, then places a kind-2 blast.
                        if ((this.flags & 4) == 4) {
                            this.state = 2;
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)2);
                        this.state = 3;
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 18:
                switch(this.state) {
                    case 0:
                        this.stepFrame(true);
                        // In mode 2 the fuse is ignored and only contact (bit 4) sets off the
                        // blast.
                        if (this.mode != 2 && System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                        }

                        if ((this.flags & 4) == 4 && this.mode == 2) {
                            this.state = 2;
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        // Only the timed parent spawns shards; each shard is given mode 2 and
                        // duration 0, so it explodes on contact and spawns no further shards.
                        if (this.mode != 2) {
                            for (int count = 0; count < 5; count++) {
                                Sprite shard = new Sprite(this.game, this.font, 18, x + 2, y, 1, (byte)0);
                                if (this.font.random.nextInt() % 2 == 0) {
                                    shard.body.velocity.x = FixedMath.toFixed(this.font.random.nextInt() % 100);
                                } else {
                                    shard.body.velocity.x = FixedMath.toFixed(-this.font.random.nextInt() % 50);
                                }

                                // Upward speed between 1 and 399, since the remainder ranges over
                                // -199 to 199.
                                shard.body.velocity.y = FixedMath.toFixed(-200 - this.font.random.nextInt() % 200);
                                shard.mode = 2;
                                shard.duration = 0;
                                if (field != null) {
                                    field.addUnit(shard);
                                }
                            }
                        }

                        this.placeBlock(x, y, (byte)3);
                        this.state = 3;
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 19:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Same fuse as kind 18, but with no contact trigger in this state.
                        if (this.mode != 2 && System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                        }

                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80) {
                            this.animTimer = 0;
                            // Flips between frames 1 and 2 each time the 80 ms timer passes.
                            if (this.frame == 1) {
                                this.frame = 2;
                            } else {
                                this.frame = 1;
                            }
                        }
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)3);
                        this.state = 3;
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 20:
                switch(this.state) {
                    case 0:
                        // In this phase bits 64 and 262144 are cleared and the frame cycles once
                        // per tick.
                        this.flags &= -65;
                        this.flags |= 32768;
                        this.flags &= -262145;
                        if ((this.flags & 4) == 4) {
                            this.state = 2;
                            return;
                        }

                        ++this.frame;
                        if (this.frame == this.anim.columns * this.anim.rows) {
                            this.frame = 0;
                        }

                        // The first fuse of 500 ms moves the sprite to state 2 and raises duration
                        // to 10000, still measured from spawnTime.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 2;
                            this.duration = 10000;
                        }
                        return;
                    case 1:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)3);
                        this.state = 3;
                        return;
                    case 2:
                        this.flags |= 32768;
                        this.flags |= 64;
                        this.flags |= 262144;
                        // Frame from the flight angle, same mapping as kind 13.
                        this.frame = (byte)FixedMath.toInt(FixedMath.divide(FixedMath.toFixed(this.getAngle()), FixedMath.toFixed(45)));
                        if (this.frame < this.anim.columns) {
                            this.frame = (byte)(this.anim.columns - this.frame);
                        } else {
                            this.frame = (byte)(this.anim.columns + this.anim.columns * this.anim.rows - this.frame);
                            if (this.frame == this.anim.columns * this.anim.rows) {
                                this.frame = 0;
                            }
                        }

                        // After 7000 ms the countdown is enabled, so it reads 2, 1, 0 over the
                        // last three seconds before 10000.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime > 7000L) {
                            this.flags |= 131072;
                        }

                        // At 10000 ms the sprite returns to state 0 with duration 1000000 and the
                        // countdown hidden, so the state 0 timer would need about 16 minutes to
                        // fire again.
                        if (System.currentTimeMillis() - GameData.startMillis - this.spawnTime >= this.duration) {
                            this.state = 0;
                            this.duration = 1000000;
                            this.flags &= -131073;
                        }

                        // Contact in this phase goes to state 1, which places a kind-3 blast.
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                        }
                        return;
                    case 3:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                        }
                        return;
                    default:
                        return;
                }
            case 21:
                switch(this.state) {
                    case 0:
                        // Waits for bit 512, then places a kind-4 blast.
                        if ((this.flags & 512) == 512) {
                            this.setState(1);
                        }
                        return;
                    case 1:
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)4);
                        this.setState(2);
                        return;
                    default:
                        return;
                }
            case 22:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                        }

                        // Moving right shows frame 0 and the sprite is removed past x 584; moving
                        // left shows frame 1 and it is removed below x -200.
                        if (this.body.velocity.x > 0) {
                            this.frame = 0;
                            if (this.body.position.x > FixedMath.toFixed(584)) {
                                this.flags |= 8;
                                this.setState(2);
                            }

                            int dropSpeed = FixedMath.toFixed(100);
                            // horizontal distance a dropped bomb covers while falling to the target height
                            int fallTime = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.toFixed(GameScreen.targetY) - this.body.position.y), BattleField.gravity.y);
                            int dropDistance = FixedMath.multiply(dropSpeed, FixedMath.sqrt(fallTime));
                            int lead = FixedMath.toInt(dropDistance);
                            // 100 extra pixels of lead are added, so in that example bombs start
                            // falling once the plane passes targetX - 300.
                            lead += 100;
                            int releaseX = GameScreen.targetX - lead;
                            this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                            // Drops one kind-23 bomb at height 10 at most every 80 ms, while
                            // variant is below 5 and the plane is past the release point.
                            if (this.animTimer > 80 && this.variant < 5 && FixedMath.toInt(this.body.position.x) > releaseX) {
                                this.animTimer = 0;
                                Sprite bomb = new Sprite(this.game, this.font, 23, FixedMath.toInt(this.body.position.x), 10, 1, (byte)0);
                                bomb.body.velocity.x = dropSpeed;
                                // When variant is 2, the new bomb becomes
                                // GameScreen.trackedSprite.
                                if (this.variant == 2) {
                                    GameScreen.trackedSprite = bomb;
                                }

                                this.game.levelScreen.physics.addUnit(bomb);
                                ++this.variant;
                            }
                            return;
                        }

                        this.frame = 1;
                        if (this.body.position.x < FixedMath.toFixed(-200)) {
                            this.flags |= 8;
                            this.setState(2);
                        }

                        int dropSpeed = FixedMath.toFixed(-100);
                        int fallTime = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.toFixed(GameScreen.targetY) - this.body.position.y), BattleField.gravity.y);
                        int dropDistance = FixedMath.multiply(dropSpeed, FixedMath.sqrt(fallTime));
                        int lead = FixedMath.toInt(dropDistance);
                        // Moving left the drop distance is negative, so subtracting 100 and then
                        // subtracting the lead places the release point beyond targetX on the
                        // positive side: -200 gives targetX + 300.
                        lead -= 100;
                        int releaseX = GameScreen.targetX - lead;
                        this.animTimer = (int)((long)this.animTimer + this.game.frameTime);
                        if (this.animTimer > 80 && this.variant < 5 && FixedMath.toInt(this.body.position.x) < releaseX) {
                            this.animTimer = 0;
                            Sprite bomb = new Sprite(this.game, this.font, 23, FixedMath.toInt(this.body.position.x), 10, 1, (byte)0);
                            bomb.body.velocity.x = dropSpeed;
                            if (this.variant == 2) {
                                GameScreen.trackedSprite = bomb;
                            }

                            this.game.levelScreen.physics.addUnit(bomb);
                            ++this.variant;
                        }
                        return;
                    case 1:
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)4);
                        this.setState(2);
                        return;
                    default:
                        return;
                }
            case 23:
                switch(this.state) {
                    case 0:
                        this.flags |= 32768;
                        // Frame 0 while moving toward positive x, otherwise frame 1; bit 4 sets
                        // off a kind-2 blast.
                        if (this.body.velocity.x > 0) {
                            this.frame = 0;
                        } else {
                            this.frame = 1;
                        }

                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                        }
                        return;
                    case 1:
                        this.flags |= 32768;
                        this.flags |= 8;
                        this.placeBlock(x, y, (byte)2);
                        this.state = 2;
                        return;
                    case 2:
                        this.flags |= 32768;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Returns the angle between the velocity and a horizontal axis: toward +x while the body moves
     * up or level, otherwise toward -x plus 180; the result is whatever Vector2.angleTo gives for
     * that pair.
     */
    private int getAngle() {
        Vector2 axis = new Vector2();
        int angle = 0;
        // Ties are settled by the integer parts: a velocity whose whole part is 0 counts as
        // non-negative.
        if (FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
            axis = new Vector2(FixedMath.toFixed(1), FixedMath.toFixed(0));
            angle = this.body.velocity.angleTo(axis);
        }

        if (FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
            axis = new Vector2(FixedMath.toFixed(1), FixedMath.toFixed(0));
            angle = this.body.velocity.angleTo(axis);
        }

        // Downward velocities are measured against -x and shifted by 180, so the two halves form
        // one range.
        if (FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
            axis = new Vector2(FixedMath.toFixed(-1), FixedMath.toFixed(0));
            angle = this.body.velocity.angleTo(axis) + 180;
        }

        if (FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
            axis = new Vector2(FixedMath.toFixed(-1), FixedMath.toFixed(0));
            angle = this.body.velocity.angleTo(axis) + 180;
        }

        return angle;
    }

    /**
     * Sets the body velocity from a speed and an angle; the y part is negated because y grows
     * downward, so a positive sine points up.
     */
    public final void setVelocityFromAngle(int speed, int angle) {
        angle = angle / 360 * 2;
        int radians = FixedMath.multiply(angle, FixedMath.parseFixed("3.142"));
        this.body.velocity.x = FixedMath.multiply(speed, FixedMath.cosineOfAngle(radians));
        this.body.velocity.y = FixedMath.multiply(speed, -FixedMath.sinDegrees(radians));
    }

    /**
     * Draws a filled white disk centred on the blast for its first four frames, with diameters 25,
     * 50 and 85 for kinds 2, 3 and 4.
     */
    private void drawHighlight(Graphics graphics) {
        if (this.frame < 4) {
            // Uses the body position minus the level camera, not posX/posY, to centre the disk.
            int screenX = FixedMath.toInt(this.body.position.x) - Level.getCameraX();
            int screenY = FixedMath.toInt(this.body.position.y) - Level.getCameraY();
            switch(this.kind) {
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillArc(screenX - 12, screenY - 12, 25, 25, 0, 360);
                    break;
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillArc(screenX - 25, screenY - 25, 25 << 1, 25 << 1, 0, 360);
                    break;
                case 4:
                    graphics.setColor(16777215);
                    graphics.fillArc(screenX - 42, screenY - 42, 85, 85, 0, 360);
            }

        }
    }

    /**
     * Advances frame by one cell each time the speed-scaled accumulator passes 80, backward while
     * moving toward negative x; with wrap set, it cycles over all columns × rows cells.
     */
    private void stepFrame(boolean wrap) {
        this.flags |= 32768;
        // Same scheme as the tumble but scaled by 200: at 100 units the ratio is 0.5, so heading
        // 40 adds 20 a tick and steps every fifth tick.
        int speedRatio = FixedMath.divide(FixedMath.abs(this.body.velocity.x), FixedMath.parseFixed("200"));
        this.moveAccum += FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(this.game.levelScreen.heading), speedRatio));
        if (this.moveAccum > 80) {
            if (this.body.velocity.x < 0) {
                --this.frame;
            } else {
                ++this.frame;
            }

            this.moveAccum = 0;
        }

        if (wrap) {
            // Wraps in both directions: past the last cell back to 0, and below 0 to the last
            // cell.
            if (this.frame >= this.anim.columns * this.anim.rows) {
                this.frame = 0;
            }

            if (this.frame < 0) {
                this.frame = (byte)(this.anim.columns * this.anim.rows - 1);
            }
        }

    }

    /**
     * Carves the level at (x, y) and spawns a blast sprite whose kind equals blastKind (2, 3 or
     * 4), but only when the grid cell is inside the level; outside it nothing happens.
     */
    public final void placeBlock(int x, int y, byte blastKind) {
        // Odd coordinates are rounded up to even, since the level grid has one cell per 2 pixels.
        if (x % 2 == 1) {
            ++x;
        }

        if (y % 2 == 1) {
            ++y;
        }

        // Grid lookup: x 101 becomes 102, cell 51, which is column 1 and bit 19 of that 32-bit
        // column; y 41 becomes 42, row 21.
        int row = y >> 1;
        int column = (x >> 1) / 32;
        int bit = (x >> 1) - 32 * column;
        boolean inside = Level.inBounds(column, row, bit);
        if (inside) {
            // The level gets blastKind - 1, so blast sizes 2, 3 and 4 carve with 1, 2 and 3.
            this.font.level.tryPlace((short)x, (short)y, (byte)(blastKind - 1), true);
            // The blast sprite sits 2 pixels right of the carved point and takes this sprite's
            // heightOffset.
            Sprite blast = new Sprite(this.game, this.font, blastKind, x + 2, y, 1, (byte)0);
            blast.heightOffset = this.heightOffset;

            // If levelScreen.physics is null the blast is built but never added.
            if (this.game.levelScreen.physics != null) {
                this.game.levelScreen.physics.addUnit(blast);
            }

            // Only the larger blasts, 3 and 4, set the banner duration to 200.
            if (blastKind != 2) {
                GameScreen.setBannerDuration(200);
            }
        }

    }
}
