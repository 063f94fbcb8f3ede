/*
 * Builds and draws a destructible terrain field 384×256 pixels in size. A bit grid, occupancy,
 * holds one bit per 2×2 pixel cell. An 8×12 grid of 32-pixel tiles supplies the artwork, and a
 * Vector of Stamp props sits on top. loadLevel refills the grids; each call to advanceStage (or
 * advanceFinalStage) then performs one generation step, carving shapes through tryPlace and
 * stampShape, until stage is set to 500. drawScene renders the whole field into canvas.backBuffer,
 * while draw and drawVisibleTiles paint camera-relative layers for a 176×204 view that setCamera
 * positions. Camera, stage, tiles, occupancy and groundY are static, so all Level instances share
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    private GameCanvas game;
    private GameData canvas;

    /**
     * Stamp props added by tryPlace; drawObjects paints them and tryPlace scans them to reject
     * overlapping props.
     */
    public Vector objects;
    /**
     * Top-left of the view in level pixels, clamped by setCamera; drawScene and tryPlace set it to
     * zero while interactive and put it back afterwards.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Tile codes by [row][column]: 0 draws nothing, a positive code draws blockImages[code] whole,
     * and a negative code draws blockImages[-code] and lets drawRowEdges repaint the background
     * over cells whose occupancy bit is clear.
     */
    public static byte[][] tiles;
    /**
     * Scratch mask decoded by loadMask; stampShape and canPlaceShape set it to null when they
     * finish, so type-3 carving reads the constructor's mask through shape instead.
     */
    public byte[][] stampMap;
    /**
     * Forty candidate tile codes picked by random index: 32 are 1, four are 2, three are 3 and one
     * is 4, so code 1 dominates a fresh level.
     */
    private static final byte[] tileWeights = new byte[]{
        1, 1, 1, 1, 1, 1, 1, 2,
        3, 1, 1, 1, 2, 3, 1, 1,
        1, 2, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 2, 1, 1, 1, 1,
        3, 1, 1, 1, 1, 1, 1, 4};
    /**
     * Mask for shape type 1, 16×16 cells packed two rows per int: stampShape shifts by c + r*16,
     * which Java reduces modulo 32, so row 2k uses the low 16 bits and row 2k+1 the high 16 bits
     * of entry k.
     */
    public static final int[] blockMasks = new int[]{267387840, 1073496060, 2147385342, -1, -1, 2147385342, 1073496060, 62918640};
    /**
     * Mask for shape type 2: bit c of entry r marks cell c of row r, a 32×32 cell (64×64 pixel)
     * footprint.
     */
    public static final int[] lineMasks = new int[]{516096, 4193280, 16776960, 67108800, 134217696, 268435440, 536870904, 536870904,
        1073741820, 1073741820, 2147483646, 2147483646, 2147483646, -1, -1, -1,
        -1, -1, -1, 2147483646, 2147483646, 2147483646, 1073741820, 1073741820,
        536870904, 536870904, 268435440, 134217696, 67108800, 16776960, 4193280, 516096};
    /**
     * Same array as the 48×48 mask read from /96x96.dat in the constructor; type 3 stamps it where
     * its value is 1, covering 96×96 pixels.
     */
    public byte[][] shape;
    /**
     * Offset from a placement point to a shape's top-left corner, per type; for types 1 to 3 it is
     * half the footprint, e.g. type 3 spans 96 pixels and is anchored at 48, so the carving is
     * centred on the point.
     */
    public static short[] anchorX = {0, 16, 32, 48, 48, 48, 24, 54, 12, 12, 12, 12, 48, 48, 42, 34, 32, 30};
    public static short[] anchorY = {0, 16, 32, 48, 90, 84, 78, 74, 12, 12, 12, 12, 82, 60, 60, 54, 80, 70};
    // Terrain bit grid: 128 rows of 6 ints, one bit per 2x2 pixel cell
    public static int[][] occupancy = new int[128][6];
    public int levelNumber;
    /**
     * When true, drawScene and drawVisibleTiles repaint the empty cells of negative tiles; when
     * false, drawVisibleTiles draws the props itself.
     */
    public boolean showDetail;
    /**
     * When true, carving paints terrain cells into backBuffer, girders are drawn there, and
     * drawScene and tryPlace work with the camera at zero.
     */
    public boolean interactive;
    /**
     * Set by loadLevel; while true, stampShape paints nothing and tryPlace reclassifies nearby
     * tiles after placing a prop.
     */
    public boolean paused;
    /**
     * Generation step shared by advanceStage and advanceFinalStage; both use 500 to mark the
     * finished level.
     */
    public static int stage;
    /**
     * Control points from createArc and smoothPoints; x is in pixels, and y is a height above the
     * bottom edge, turned into a level y as 256 - y.
     */
    public Vector nodes;
    private int theme;
    /**
     * Per cloud: level x, level y and horizontal speed in pixels per drawn frame (-2..-1 or 1..2).
     */
    private int[][] clouds;
    /**
     * Ground animation frame, kept in 0..5 by draw.
     */
    private byte frameIndex;
    /**
     * Milliseconds of game.frameTime gathered toward the next ground frame.
     */
    private int frameTick;
    /**
     * Zero when no ground rise is running; otherwise the time isTransitionDone began it.
     */
    private long startTime;
    /**
     * Level y of the animated ground strip; loadLevel sets 240 and isTransitionDone moves it.
     */
    public static int groundY;
    private static int groundBaseY;
    /**
     * A placed prop. x and y hold its top-left corner, already shifted by the anchor of its kind,
     * so draw only subtracts the camera.
     */
    final class Stamp {

        public short x;
        public short y;
        public byte kind;

        /**
         * A type-8 girder placed at (100, 100) is stored at (88, 88), since its anchor is 12 on
         * both axes.
         */
        Stamp(short sx, short sy, byte type) {
            x = (short) (sx - anchorX[type]);
            y = (short) (sy - anchorY[type]);
            kind = type;
        }

        /**
         * Anchor 20 is Graphics.TOP | LEFT. Kinds 4 and 5 use the canvas object images, kinds 8 to
         * 11 choose girderAnim frames 0 to 3, and any other kind draws nothing.
         */
        public final void draw(Graphics g, short cx, short cy) {
            int dx = x - cx;
            int dy = y - cy;
            switch (kind) {
                case 4:
                    g.drawImage(getCanvas(Level.this).objImageA, dx, dy, 20);
                    return;
                case 5:
                    g.drawImage(getCanvas(Level.this).objImageB, dx, dy, 20);
                    return;
                case 8:
                    GameData.girderAnim.draw(g, 0, dx, dy);
                    return;
                case 9:
                    GameData.girderAnim.draw(g, 1, dx, dy);
                    return;
                case 10:
                    GameData.girderAnim.draw(g, 2, dx, dy);
                    return;
                case 11:
                    GameData.girderAnim.draw(g, 3, dx, dy);
                    return;
                case 6:
                case 7:
                default:
                    return;
            }
        }
    }

    public Level(GameCanvas gm, GameData cv) {
        game = gm;
        canvas = cv;
        // reset runs first so the camera and flags are at their defaults before the grids are
        // allocated.
        reset();
        clouds = new int[10][3];
        tiles = new byte[8][12];
        stampMap = new byte[48][48];
        // Decodes the type-3 mask 48 cells per row into the new 48×48 stampMap; shape keeps this
        // array after stampShape sets stampMap to null.
        loadMask("/96x96.dat", 48, getClass());
        shape = stampMap;
    }

    /**
     * Resets only the camera, the stage counter and the view flags; tiles, occupancy and objects
     * are rebuilt by loadLevel.
     */
    public final void reset() {
        cameraX = 0;
        cameraY = 0;
        stage = 0;
        theme = 0;
        frameIndex = 0;
        frameTick = 0;
        showDetail = true;
        interactive = true;
    }

    /**
     * Prepares a fresh level: it picks the theme and palettes, crops tile images, randomises tiles
     * and clouds, and fills occupancy with set bits. It leaves paused true and stage unchanged,
     * and discards the props and nodes.
     */
    public final void loadLevel(byte newTheme, int number) {
        Image img = null;
        Vector2 gravity = null;
        paused = true;
        theme = newTheme;
        // A theme of -1 asks for a random choice between themes 0 and 1.
        if (theme == -1) {
            theme = (byte) canvas.randomRange(0, 1);
        }
        GameData.skyIndex = (byte) canvas.randomRange(0, 2);
        GameData.groundIndex = (byte) canvas.randomRange(0, 2);
        // All branches give the same gravity; only the source sheet for the tile images differs.
        switch (theme) {
            case 0:
                img = canvas.sheet;
                gravity = new Vector2(FixedMath.toFixed(0), FixedMath.parseFixed("198.1"));
                break;
            case 1:
                img = canvas.altSheet;
                gravity = new Vector2(FixedMath.toFixed(0), FixedMath.parseFixed("198.1"));
                break;
            default:
                img = canvas.sheet;
                gravity = new Vector2(FixedMath.toFixed(0), FixedMath.parseFixed("198.1"));
                break;
        }
        BattleField.gravity = gravity;
        canvas.blockImages = GameData.cropImage(img, 0, 0, GameData.cellX, GameData.cellY, 32, 32);
        // One loop walks all 96 tiles row by row, wrapping the column at 12 and moving to the next
        // row.
        for (int i = 0, i2 = 0; i < 8; ) {
            tiles[i][i2] = tileWeights[canvas.randomRange(0, 39)];
            i2++;
            if (i2 == 12) {
                i2 = 0;
                i++;
            }
        }
        // Every cell starts set; stampShape clears the cells a shape covers, and advanceStage
        // later inverts the whole grid so the carved cells become the set ones.
        for (int i = 0, i2 = 0; i < 128; ) {
            occupancy[i][i2] = 0xffffffff;
            i2++;
            if (i2 == 6) {
                i2 = 0;
                i++;
            }
        }
        // Clouds start anywhere across the field near the top, each with a random direction and a
        // speed of 1 or 2.
        for (int i = 0; i < clouds.length; i++) {
            clouds[i][0] = canvas.randomRange(0, 384);
            clouds[i][1] = canvas.randomRange(0, 16);
            if (canvas.randomRange(0, 1) == 1) {
                clouds[i][2] = canvas.randomRange(1, 2);
            } else {
                clouds[i][2] = -canvas.randomRange(1, 2);
            }
        }
        objects = new Vector();
        levelNumber = number;
        nodes = null;
        groundY = 240;
    }

    /**
     * Renders the full level into backBuffer: background gradient, tiles, edge repaint, then
     * props. With interactive set, the camera is zeroed so that drawRowEdges and the props land at
     * level coordinates, and it is restored at the end.
     */
    public final void drawScene() {
        int bx = cameraX;
        int by = cameraY;
        if (interactive) {
            cameraX = 0;
            cameraY = 0;
        }
        int[] tint = null;
        // Paints 2-pixel strips from the bottom up, at y = i - 2 with colour index i, so the
        // strips run from y = 253 up to y = -1 and cover the 256-pixel height.
        for (int i = 255; i > 0; i -= 2) {
            tint = GameData.gradientColor(GameData.skyPalettes[GameData.skyIndex], GameData.groundPalettes[GameData.groundIndex], 256, i);
            canvas.backBuffer.setColor(tint[0], tint[1], tint[2]);
            canvas.backBuffer.fillRect(0, i - 2, 384, 2);
        }
        for (int i = 0; i < 8; i++) {
            for (int i2 = 0; i2 < 12; i2++) {
                if (tiles[i][i2] != 0) {
                    if (tiles[i][i2] < 0) {
                        // Negative codes select the image by their magnitude; the edge pass then
                        // paints the background back over empty cells.
                        canvas.backBuffer.drawImage(canvas.blockImages[-tiles[i][i2]], i2 * 32, i * 32, 20);
                        if (showDetail) {
                            drawRowEdges(canvas.backBuffer, i, i2);
                        }
                    } else {
                        canvas.backBuffer.drawImage(canvas.blockImages[tiles[i][i2]], i2 * 32, i * 32, 20);
                    }
                }
            }
        }
        drawObjects(canvas.backBuffer);
        cameraX = bx;
        cameraY = by;
    }

    /**
     * For each of the tile's 16 cell rows, collects runs of clear cells and paints each run in the
     * background gradient colour of that row. For tile column 3 (x = 96), if the first four cells
     * are clear and the fifth is set, a run 8 pixels wide from x = 96 is filled, and x1 jumps to
     * 106.
     */
    private void drawRowEdges(Graphics g, int r, int c) {
        int x1 = 0;
        int x = 0;
        int[] tint = null;
        // One int spans two tile columns, so odd columns read the upper 16 bits.
        int bitStart = c % 2 == 1 ? 16 : 0;
        for (int i2 = 0; i2 < 16; i2++) {
            x1 = c * 32;
            x = x1;
            for (int i3 = bitStart; i3 < 16 + bitStart; i3++) {
                if ((occupancy[r * 16 + i2][c >> 1] & (0x1 << i3)) == (0x1 << i3)) {
                    if (x1 - x != 0) {
                        tint = GameData.gradientColor(GameData.skyPalettes[GameData.skyIndex], GameData.groundPalettes[GameData.groundIndex], 256, r * 32 + (i2 << 1) - cameraY);
                        g.setColor(tint[0], tint[1], tint[2]);
                        g.fillRect(x1 - cameraX, r * 32 + (i2 << 1) - cameraY, x - x1, 2);
                    }
                    x += 2;
                    x1 = x;
                } else {
                    x += 2;
                }
            }
            // Flushes a run of clear cells that reaches the right edge of the tile.
            if (x1 - x != 0) {
                tint = GameData.gradientColor(GameData.skyPalettes[GameData.skyIndex], GameData.groundPalettes[GameData.groundIndex], 256, r * 32 + (i2 << 1) - cameraY);
                g.setColor(tint[0], tint[1], tint[2]);
                g.fillRect(x1 - cameraX, r * 32 + (i2 << 1) - cameraY, x - x1, 2);
            }
        }
    }

    /**
     * Paints the camera-relative layers: backdrop, moving clouds, animated ground strip, and a
     * solid fill below the ground.
     */
    public final void draw(Graphics g) {
        g.drawImage(canvas.backdrop, -cameraX, -cameraY, 0);

        if (GameData.showClouds) {
            for (int i = 0; i < clouds.length; i++) {
                if (!GameCanvas.gamePaused) {
                    // Cloud motion stops while GameCanvas.gamePaused is set; a cloud past x = 394
                    // wraps to -50 and one below -50 wraps to 394.
                    clouds[i][0] += clouds[i][2];
                }
                if (clouds[i][0] > 394) {
                    clouds[i][0] = -50;
                }
                if (clouds[i][0] < -50) {
                    clouds[i][0] = 394;
                }
                int col = 0;
                // Even-indexed clouds draw frame 1 and odd-indexed ones frame 0.
                if (i % 2 == 0) {
                    col = 1;
                }
                int screenX = clouds[i][0] - cameraX;
                int screenY = clouds[i][1] - cameraY;
                // Skips clouds wholly outside the 176×204 view.
                if (screenX >= -GameData.cloudAnim.frameWidth && screenX <= 176
                        && screenY >= -GameData.cloudAnim.frameHeight && screenY <= 204) {
                    GameData.cloudAnim.draw(g, col, screenX, screenY);
                }
            }
        }
        if (!GameCanvas.gamePaused) {
            frameTick += game.frameTime;
        }
        // With a frameTime of 30, the third call brings frameTick to 90 and advances the frame;
        // any time beyond 80 is dropped by the reset to zero.
        if (frameTick > 80) {
            frameTick = 0;
            frameIndex++;
        }
        if (frameIndex > 5) {
            frameIndex = 0;
        }
        int frame = frameIndex;
        // Twelve segments 32 pixels apart; the frame number rises with each drawn segment, so
        // neighbouring segments show successive frames.
        for (int i = 0; i < 12; i++) {
            int dx = i * 32 - cameraX;
            int dy = groundY - cameraY;
            if (dx >= -GameData.cloudAnim.frameWidth && dx <= 176 && dy >= -GameData.cloudAnim.frameHeight && dy <= 204) {
                GameData.groundAnim.draw(g, frame, dx, dy);
                frame++;
                if (frame > 5) {
                    frame = 0;
                }
            }
        }
        // Fills the screen below the strip's bottom edge (groundY + 16); with cameraY = 116 and
        // groundY = 240, fillH is 64 and the rectangle covers screen rows 140 to 203.
        if ((cameraY + 204) > groundY + 16) {
            int fillH = (cameraY + 204) - groundY - 16;
            g.setColor(8356065);
            g.fillRect(0, 204 - fillH, 176, fillH);
        }
    }

    /**
     * Returns pointCount - 1 points: a rising half in ascending x, then a falling half in
     * descending x, with the middle index skipped. Each y is 2*steepness*i, capped at height. For
     * (64, 320, 224, 12): xStep is 21 and steepness is 45. The points run x 64..169 with y 0, 90,
     * 180 and then 224, then x 295 down to 211 with y 90, 180 and then 224.
     */
    private static Vector createArc(int x1, int x2, int height, int pointCount) {
        int dx = (x2 - x1);
        int xStep = dx / pointCount;
        int steepness = height / (pointCount >> 1);
        steepness += 8;
        int localY = 0;
        Vector vector = new Vector();
        for (int i = 0; i < pointCount >> 1; i++) {
            int lx = x1 + (xStep * i);
            localY = steepness * i;
            localY <<= 1;
            if (localY > height) {
                localY = height;
            }
            vector.addElement(new Vector2(lx, localY));
        }
        for (int i = pointCount - 1; i > pointCount >> 1; i--) {
            int lx = x1 + (xStep * i);
            localY = steepness * (pointCount - i);
            localY <<= 1;
            if (localY > height) {
                localY = height;
            }
            vector.addElement(new Vector2(lx, localY));
        }
        return vector;
    }

    /**
     * Jitters each height and blends it with its neighbours, changing the passed Vector2 objects
     * in place and returning them in the same order.
     */
    private Vector smoothPoints(Vector points) {
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        for (int i = 0; i < points.size(); i++) {
            Vector2 v = (Vector2) points.elementAt(i);
            // Each new height is drawn between y - y/2 and y + y/4; for y = 224 that is between
            // 112 and 280.
            int bounds = v.y + (v.y >> 2);
            int min = v.y - (v.y >> 1);
            v.y = canvas.randomRange(min, bounds);
            vector.addElement(v);
        }
        for (int i = 0; i < vector.size(); i++) {
            Vector2 v = (Vector2) vector.elementAt(i);
            Vector2 n = v;
            Vector2 p = v;
            // Indices 0 and 1 use the point itself as the previous neighbour; other points read a
            // previous neighbour already adjusted by this loop.
            if (i - 1 > 0) {
                n = (Vector2) vector.elementAt(i - 1);
            }
            if (i + 1 < vector.size()) {
                p = (Vector2) vector.elementAt(i + 1);
            }
            // Adds half the gap between (next - previous) and the point's own height; with
            // previous 90, next 224 and own 180, y becomes 180 + ((134 - 180) >> 1) = 157.
            v.y += ((p.y - n.y) - v.y) >> 1;
            vector2.addElement(v);
        }
        return vector2;
    }

    /**
     * Carves type-3 shapes in a column above node indices min, min+2 and so on, below max; it
     * returns early when the range falls outside nodes.
     */
    private void dropPegs(int min, int max) {
        if (min < 0) {
            return;
        }
        if (max > nodes.size()) {
            return;
        }
        for (int i = min; i < max; i += 2) {
            Vector2 v = (Vector2) nodes.elementAt(i);
            // Works upward from y = 208 in 32-pixel steps while above the node's surface at 256 -
            // v.y; for v.y = 224 that gives six carvings, at 208 down to 48, each shifted up to 32
            // pixels left or right.
            for (int i2 = 208; i2 > 256 - v.y; i2 -= 32) {
                if (canvas.randomRange(0, 2) == 1) {
                    tryPlace((short) (v.x + canvas.randomRange(0, 32)), (short) i2, (byte) 3, true);
                } else {
                    tryPlace((short) (v.x - canvas.randomRange(0, 32)), (short) i2, (byte) 3, true);
                }
            }
        }
    }

    /**
     * Runs one generation step and returns the new stage. Stage 0 builds the nodes and stage 1
     * carves along them. Stages 2 to 42 drop peg columns, stage 43 classifies tiles and inverts
     * the grid, stage 44 swaps tile roles, and stage 45 carves the middle. Stages 46 and up carve
     * at each node, two stages then scan from the sides, and the last sets stage to 500.
     */
    public final int advanceStage() {
        int adv = 0;
        if (stage == 0) {
            // createArc with 12 points yields 11 nodes, and smoothPoints keeps that count.
            nodes = createArc(64, 320, 224, 12);
            nodes = smoothPoints(nodes);
            // Seven type-3 carvings along y = 208, at x = 96 to 288.
            for (int i = 96; i < 320; i += 32) {
                tryPlace((short) i, (short) 208, (byte) 3, true);
            }
            stage++;
            adv = stage;
        } else if (stage == 1) {
            for (int i = 0; i < nodes.size(); i++) {
                Vector2 v = (Vector2) nodes.elementAt(i);
                if (v.y < 32) {
                    v.y = 32;
                }
                // Heights below 32 are raised to 32, so each type-2 carving sits at least 32
                // pixels above the bottom edge.
                tryPlace((short) v.x, (short) (256 - v.y), (byte) 2, true);
            }
            stage++;
            adv = stage;
        } else if (stage > 1 && stage < 43) {
            // The arguments pick the single node index stage - 2. With 11 nodes, only stages 2 to
            // 10 (indices 0 to 8) pass the size check; the counter still steps 2, 4, ..., 42 and
            // then is clamped to 43.
            dropPegs(stage - 2, (stage + 2) - 2);
            stage += 2;
            if (stage > 43) {
                stage = 43;
            }
            adv = stage;
        } else if (stage == 43) {
            // Centres on every other tile; each call reaches three tiles around its centre, so all
            // 96 tiles are classified before the inversion.
            for (int x = 0; x < 12; x += 2) {
                for (int y = 0; y < 8; y += 2) {
                    clearBlockArea((short) (x * 32), (short) (y * 32));
                }
            }
            // Flips each of the 32 bits of every int, so the carved cells become set and the
            // uncarved ones clear.
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 6; x++) {
                    for (int i2 = 0; i2 < 32; i2++) {
                        if ((occupancy[y][x] & (0x1 << i2)) == (0x1 << i2)) {
                            occupancy[y][x] &= ~(0x1 << i2);
                        } else {
                            occupancy[y][x] |= 0x1 << i2;
                        }
                    }
                }
            }
            stage++;
            adv = stage;
        } else if (stage == 44) {
            // Runs after the inversion: tiles left at 0 get a random negative code, positive tiles
            // become 0, and negative tiles keep their codes.
            for (int x = 0, y = 0; y < 8; ) {
                if (tiles[y][x] == 0) {
                    tiles[y][x] = (byte) -tileWeights[canvas.randomRange(0, 39)];
                } else if (tiles[y][x] > 0) {
                    tiles[y][x] = 0;
                }
                x++;
                if (x == 12) {
                    x = 0;
                    y++;
                }
            }
            stage++;
            adv = stage;
        } else if (stage == 45) {
            // The right bound is drawn again on every loop test. For each x step of 8, the first
            // cell from the top that is not free, above y = 160, gets a type-2 carving.
            int x = 192 - canvas.randomRange(48, 64);
            while (x < 192 + canvas.randomRange(48, 64)) {
                for (int y = 0; y < 160; y += 8) {
                    if (!isFree((short) x, (short) y)) {
                        tryPlace((short) x, (short) y, (byte) 2, true);
                        break;
                    }
                }
                x += 8;
            }
            stage++;
            adv = stage;
        } else if (stage < 46 + nodes.size()) {
            for (int i = stage - 46; i < stage - 46 + 1; i++) {
                Vector2 v = (Vector2) nodes.elementAt(i);
                if (v.y < 32) {
                    v.y = 32;
                }
                // Scans down in 4-pixel steps to the first cell that is not free and carves a
                // type-1 block there. When randomRange(0, 3) returns 2, three more blocks follow a
                // little lower and to the sides.
                for (int i2 = 0; i2 < 256; ) {
                    if (!isFree((short) v.x, (short) i2)) {
                        tryPlace((short) v.x, (short) i2, (byte) 1, true);
                        if (canvas.randomRange(0, 3) == 2) {
                            tryPlace((short) (v.x - 2), (short) (i2 + 4), (byte) 1, true);
                            tryPlace((short) (v.x + 2), (short) (i2 + 8), (byte) 1, true);
                            tryPlace((short) (v.x), (short) (i2 + 12), (byte) 1, true);
                        }
                        break;
                    }
                    i2 += 4;
                }
            }
            stage++;
            adv = stage;
        } else if (stage == 47 + nodes.size()) {
            for (int y = 0; y < 224; y += 32) {
                int x = 32;
                while (x < 352) {
                    if (!isFree((short) x, (short) y)) {
                        if (canvas.randomRange(0, 3) == 2) {
                            int off = y;
                            for (int i = 0; i < 5; i++) {
                                // off drops cumulatively, so the five carvings climb upward as
                                // they move right.
                                off = off - canvas.randomRange(0, 4);
                                tryPlace((short) (x + (i * 4)), (short) off, (byte) 2, true);
                            }
                            y += 64;
                        }
                        break;
                    }
                    x += 4;
                }
            }
            stage++;
            adv = stage;
        } else if (stage == 48 + nodes.size()) {
            for (int y = 0; y < 224; y += 32) {
                int x = 352;
                while (x > 32) {
                    if (!isFree((short) x, (short) y)) {
                        if (canvas.randomRange(0, 3) == 2) {
                            int off = y;
                            for (int i = 0; i < 5; i++) {
                                off = off - canvas.randomRange(0, 4);
                                tryPlace((short) (x - (i * 4)), (short) off, (byte) 2, true);
                            }
                            y += 64;
                        }
                        break;
                    }
                    x -= 4;
                }
            }
            stage++;
            adv = stage;
        } else if (stage == 49 + nodes.size()) {
            // Nodes are released and 500 marks generation as finished.
            nodes = null;
            stage = 500;
            adv = stage;
        } else {
            stage++;
            adv = stage;
        }
        return adv;
    }

    /**
     * Alternative generator. Stages 0 to 11 carve two type-2 shapes in column 15 + 32*stage, near
     * y and near 2y, each shifted by 0 or ±16. For stage 3 with y = 70, x = 111 is rounded to 112
     * by tryPlace, and the carvings sit near 70 and 140. Stage 12 classifies the tiles, redraws
     * backBuffer and sets 500.
     */
    public final int advanceFinalStage() {
        int adv = 0;
        // A new base y is drawn on each call, so columns differ in height.
        short y = (short) canvas.randomRange(62, 82);
        int[] hold = new int[]{0, 16, -16};
        if (stage < 12) {
            for (int i = stage; i < stage + 1; i++) {
                tryPlace((short) (15 + (i * 32)), (short) (y + hold[canvas.randomRange(0, 2)]), (byte) 2, true);
                tryPlace((short) (15 + (i * 32)), (short) ((y << 1) + hold[canvas.randomRange(0, 2)]), (byte) 2, true);
            }
            stage++;
            adv = stage;
        } else {
            for (int x = 0; x < 12; x += 2) {
                for (int y2 = 0; y2 < 8; y2 += 2) {
                    clearBlockArea((short) (x * 32), (short) (y2 * 32));
                }
            }
            drawScene();
            stage = 500;
            adv = stage;
        }
        return adv;
    }

    /**
     * For themes 0 to 4, places two props of each of two kinds; any other theme places none.
     */
    public final void placeThemeObjects() {
        switch(theme) {
            case 0: placeRandomObject((byte)4);
            placeRandomObject((byte)4);
            placeRandomObject((byte)13);
            placeRandomObject((byte)13); break;
            case 1: placeRandomObject((byte)5);
            placeRandomObject((byte)5);
            placeRandomObject((byte)14);
            placeRandomObject((byte)14); break;
            case 2: placeRandomObject((byte)6);
            placeRandomObject((byte)6);
            placeRandomObject((byte)15);
            placeRandomObject((byte)15); break;
            case 3: placeRandomObject((byte)7);
            placeRandomObject((byte)7);
            placeRandomObject((byte)16);
            placeRandomObject((byte)16); break;
            case 4: placeRandomObject((byte)12);
            placeRandomObject((byte)12);
            placeRandomObject((byte)17);
            placeRandomObject((byte)17); break;
        }
    }

    /**
     * Tries random points with x in 96..252 and y in 132..160 until tryPlace accepts one, giving
     * up after 101 tries; failure leaves no prop.
     */
    private void placeRandomObject(byte type) {
        boolean done = false;
        byte tries = 0;
        while (!done) {
            tries++;
            done = tryPlace((short) canvas.randomRange(96, 252), (short) canvas.randomRange(132, 160), type, false);
            if (tries > 100) {
                done = true;
            }
        }
    }

    /**
     * Draws only the tiles overlapping the 176×204 view, with one extra tile on each side. For
     * cameraX = 100, sx = 2 and ex = 276/32 + 1 = 9. Results are clamped to the 12×8 grid.
     */
    public final void drawVisibleTiles(Graphics g) {
        int sx = ((cameraX / 32) - 1);
        int sy = ((cameraY / 32) - 1);
        int ex = ((Math.abs((cameraX + 176)) / 32) + 1);
        int ey = ((Math.abs((cameraY + 204)) / 32) + 1);
        if (ex > 12) {
            ex = 12;
        }
        if (ey > 8) {
            ey = 8;
        }
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }
        for (int i = sy; i < ey; i++) {
            for (int i2 = sx; i2 < ex; i2++) {
                if (tiles[i][i2] != 0) {
                    if (tiles[i][i2] < 0) {
                        g.drawImage(canvas.blockImages[-tiles[i][i2]], i2 * 32 - cameraX, i * 32 - cameraY, 20);
                        if (showDetail) {
                            drawRowEdges(g, i, i2);
                        }
                    } else {
                        g.drawImage(canvas.blockImages[tiles[i][i2]], i2 * 32 - cameraX, i * 32 - cameraY, 20);
                    }
                }
            }
        }
        // With showDetail off, props are drawn here on top of the tiles.
        if (!showDetail) {

            drawObjects(g);
        }
    }

    /**
     * Centres the view on (x, y) using half the view size, 88 and 104, then clamps: 208 is 384 -
     * 176. For (300, 50) the result is (208, 0).
     */
    public final void setCamera(int x, int y) {
        cameraX = x - 88;
        cameraY = y - 104;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 208) {
            cameraX = 208;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > 116) {
            cameraY = 116;
        }
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /**
     * Decodes run-length data into stampMap, filling length entries per row and moving to the next
     * row. A non-negative byte is stored and remembered; a negative byte -n repeats the remembered
     * value n times, so bytes 2, -3 give four 2s. Runs may cross row ends. Reading stops at end of
     * stream, and an IOException is swallowed, leaving the rest of stampMap as it was.
     */
    private void loadMask(String filename, int length, Class ref) {
        InputStream is = null;
        DataInputStream dis = null;
        int count = 0;
        int x = 0;
        byte val = 0;
        byte last = 0;
        try {
            is = ref.getResourceAsStream(filename);
            dis = new DataInputStream(is);
            while (true) {
                try {
                    val = dis.readByte();
                } catch (EOFException e3) {
                    break;
                }
                if (val > -1) {
                    last = val;
                    stampMap[x][count] = val;
                    count++;
                } else {
                    // a negative byte repeats the last value that many times
                    for (int i2 = val; i2 < 0; i2++) {
                        stampMap[x][count] = last;
                        count++;
                        if (count == length) {
                            count = 0;
                            x++;
                        }
                    }
                }
                if (count == length) {
                    count = 0;
                    x++;
                }
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reclassifies the tiles within three rows and columns of the tile holding (x, y). A tile with
     * no set cells becomes 0, a full tile (256 set) is kept, and a partly set positive tile is
     * negated so its empty cells get repainted. A negative partial tile keeps its code.
     */
    private void clearBlockArea(short x, short y) {
        int tile = x / 32;
        int y1 = y / 32;
        for (int r = y1 - 3; r < y1 + 4; r++) {
            for (int c = tile - 3; c < tile + 4; c++) {
                if (r >= 0 && c >= 0 && r < 8 && c < 12) {
                    if (tiles[r][c] != 0) {
                        int occ = countOccupied(c, r);
                        if (occ == 0) {
                            tiles[r][c] = 0;
                        } else if (occ == 256) {
                            continue;
                        } else if (tiles[r][c] > 0) {
                            tiles[r][c] = (byte) -tiles[r][c];
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the set bits of a tile's 16×16 cells, 0 to 256, reading the half of the shared int
     * that belongs to column c.
     */
    private static int countOccupied(int c, int r) {
        int count = 0;
        int x = c % 2 == 1 ? 16 : 0;
        for (int i2 = 0; i2 < 16; i2++) {
            for (int i = x; i < 16 + x; i++) {
                if ((occupancy[r * 16 + i2][c >> 1] & (0x1 << i)) == (0x1 << i)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Tries to add shape or prop type at a point and returns whether it did. Types 0 to 3 are
     * carvings, accepted when forced or when the centre cell is set. Types 8 to 11 are girders,
     * accepted when the centre cell is clear. Other types are props, which need the cell pattern
     * below and no overlap with earlier props.
     */
    public final boolean tryPlace(short xPos, short yPos, byte type, boolean force) {
        int bx = cameraX;
        int by = cameraY;
        if (interactive) {
            cameraX = 0;
            cameraY = 0;
        }
        int[] sx = new int[]{0, 0, 0, 0, 96, 96, 88, 104, 24, 24, 24, 24, 88, 96, 80, 72, 80, 88};
        int[] sy = new int[]{0, 0, 0, 0, 96, 96, 88, 88, 24, 24, 24, 24, 96, 72, 80, 64, 88, 80};
        // Odd coordinates are rounded up to even so they line up with the 2-pixel cell grid; 15
        // becomes 16.
        xPos = xPos % 2 == 1 ? ++xPos : xPos;
        yPos = yPos % 2 == 1 ? ++yPos : yPos;
        // xPos = 200 gives cell 100, which is int column 3, bit 4.
        int r = yPos >> 1;
        int x = (xPos >> 1) / 32;
        int i2 = (xPos >> 1) - (32 * x);
        if (type < 4) {
            if (force || (occupancy[r][x] & (0x1 << i2)) == (0x1 << i2)) {
                // For types 0 to 3 the anchorX and anchorY entries are equal, so anchorX serves
                // both axes.
                stampShape((short) (xPos - anchorX[type]), (short) (yPos - anchorX[type]), type);
                cameraX = bx;
                cameraY = by;
                return true;
            }
        } else if (type > 7 && type < 12) {
            // A girder needs its centre cell clear; it is stored as a Stamp and its patch applied
            // to occupancy.
            if ((occupancy[r][x] & (0x1 << i2)) != (0x1 << i2)) {
                final short xx = xPos;
                final short yy = yPos;
                Stamp stamp = this.new Stamp(xx, yy, type);
                objects.addElement(stamp);
                stampShape(stamp.x, stamp.y, stamp.kind);
                cameraX = bx;
                cameraY = by;
                return true;
            }
        } else {
            // Props read the row below the point, so the last row cannot hold one.
            if (r + 1 >= 128) {
                return false;
            }
            boolean existing = true;
            // In the row below, the four cells starting at the point must be set, and the four
            // cells after them clear; any failure rejects the prop.
            for (int i = 0; i < 4; i++) {
                if ((occupancy[r + 1][x] & (0x1 << i2)) != (0x1 << i2)) {
                    existing = false;
                    break;
                }
                i2++;
                if (i2 >= 32) {
                    i2 = 0;
                    x++;
                    if (x >= 12) {
                        existing = false;
                        break;
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                if ((occupancy[r + 1][x] & (0x1 << i2)) == (0x1 << i2)) {
                    existing = false;
                    break;
                }
                i2++;
                if (i2 >= 32) {
                    i2 = 0;
                    x++;
                    if (x >= 12) {
                        existing = false;
                        break;
                    }
                }
            }
            if (existing) {
                // Bounding-box test: each prop spans sx and sy pixels right and down from its
                // anchor point; touching or overlapping boxes reject the new prop.
                for (int i = 0; i < objects.size(); i++) {
                    Stamp stamp = (Stamp) objects.elementAt(i);
                    if (stamp.kind > 3) {
                        int cx = stamp.x + anchorX[stamp.kind];
                        int cy = stamp.y + anchorY[stamp.kind];
                        if (xPos <= cx + sx[stamp.kind] && cx <= xPos + sx[type] && yPos <= cy + sy[stamp.kind] && cy <= yPos + sy[type]) {
                            existing = false;
                        }
                    }
                }
            }
            if (!existing) {
                cameraX = bx;
                cameraY = by;
                return false;
            }
            final short xx = xPos;
            final short yy = yPos;
            Stamp stamp = this.new Stamp(xx, yy, type);
            objects.addElement(stamp);
            stampShape(stamp.x, stamp.y, stamp.kind);
            // When paused or non-interactive, the tiles around the prop are reclassified against
            // the changed grid.
            if (paused || !interactive) {
                clearBlockArea(xPos, yPos);
            }
            cameraX = bx;
            cameraY = by;
            return true;
        }
        cameraX = bx;
        cameraY = by;
        return false;
    }

    /**
     * Applies a shape's footprint to occupancy with its top-left at (xPos, yPos). Types 1 to 3
     * clear masked cells. Types 4, 5, 7 and 8 to 11 apply a patch file, which may clear or set
     * cells, and draw the prop or girder when interactive.
     */
    private void stampShape(short xPos, short yPos, byte type) {
        int r = 0;
        int c = 0;
        int x = 0;
        int i2 = 0;
        int i3 = yPos >> 1;
        x = (xPos >> 1) / 32;
        i2 = (xPos >> 1) - (32 * x);
        switch(type) {
            case 1:
                for (r = 0; r < 16; r++) {
                    for (c = 0; c < 16; c++) {
                        // Cells outside the grid are skipped; inBounds rejects int columns past 5.
                        if (inBounds(x, i3 + r, i2) && (blockMasks[r / 2] & (0x1 << (c + (r * 16)))) == (0x1 << (c + (r * 16)))) {
                            // Paints a 2×2 terrain pixel only while live and only for cells still
                            // set, in the theme colour plus up to 15 per channel, capped at 255.
                            if (!paused && interactive) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    int redValue = GameData.themeColors[theme][0] + canvas.randomRange(0, 15);
                                    redValue = redValue > 255 ? 255 : redValue;
                                    int greenValue = GameData.themeColors[theme][1] + canvas.randomRange(0, 15);
                                    greenValue = greenValue > 255 ? 255 : greenValue;
                                    int blueValue = GameData.themeColors[theme][2] + canvas.randomRange(0, 15);
                                    blueValue = blueValue > 255 ? 255 : blueValue;

                                    canvas.backBuffer.setColor(redValue, greenValue, blueValue);
                                    canvas.backBuffer.fillRect(xPos + (c * 2), yPos + (r * 2), 2, 2);
                                }
                            }
                            occupancy[i3 + r][x] &= ~(0x1 << i2);
                        }
                        i2++;
                        // Moves to the next int once bit 31 is passed; the row is cut short at x
                        // >= 12.
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    // Rewinds to the shape's left edge for the next row.
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 2:
                for (r = 0; r < 32; r++) {
                    for (c = 0; c < 32; c++) {
                        if (inBounds(x, i3 + r, i2) && (lineMasks[r] & (0x1 << c)) == (0x1 << c)) {
                            if (!paused && interactive) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    int redValue = GameData.themeColors[theme][0] + canvas.randomRange(0, 15);
                                    redValue = redValue > 255 ? 255 : redValue;
                                    int greenValue = GameData.themeColors[theme][1] + canvas.randomRange(0, 15);
                                    greenValue = greenValue > 255 ? 255 : greenValue;
                                    int blueValue = GameData.themeColors[theme][2] + canvas.randomRange(0, 15);
                                    blueValue = blueValue > 255 ? 255 : blueValue;

                                    canvas.backBuffer.setColor(redValue, greenValue, blueValue);
                                    canvas.backBuffer.fillRect(xPos + (c * 2), yPos + (r * 2), 2, 2);
                                }
                            }
                            occupancy[i3 + r][x] &= ~(0x1 << i2);
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 3:
                for (r = 0; r < 48; r++) {
                    for (c = 0; c < 48; c++) {
                        if (inBounds(x, i3 + r, i2) && shape[r][c] == 1) {
                            if (!paused && interactive) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    int redValue = GameData.themeColors[theme][0] + canvas.randomRange(0, 15);
                                    redValue = redValue > 255 ? 255 : redValue;
                                    int greenValue = GameData.themeColors[theme][1] + canvas.randomRange(0, 15);
                                    greenValue = greenValue > 255 ? 255 : greenValue;
                                    int blueValue = GameData.themeColors[theme][2] + canvas.randomRange(0, 15);
                                    blueValue = blueValue > 255 ? 255 : blueValue;

                                    canvas.backBuffer.setColor(redValue, greenValue, blueValue);
                                    canvas.backBuffer.fillRect(xPos + (c * 2), yPos + (r * 2), 2, 2);
                                }
                            }
                            occupancy[i3 + r][x] &= ~(0x1 << i2);
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 4:
                // Props of kinds 4, 5 and 7 read their footprint from patch files; only 4 and 5
                // draw an image.
                loadPatch("/theme1_obj1.dat", 48, 48, xPos, yPos);
                if (interactive) {
                    canvas.backBuffer.drawImage(canvas.objImageA, xPos, yPos, 20);
                }
                break;
            case 5:
                loadPatch("/theme2_obj1.dat", 48, 48, xPos, yPos);
                if (interactive) {
                    canvas.backBuffer.drawImage(canvas.objImageB, xPos, yPos, 20);
                }
                break;
            case 6:
                break;
            case 7:
                loadPatch("/theme4_obj1.dat", 44, 52, xPos, yPos);
                if (interactive) {
                }
                break;
            case 8:
                loadPatch("/theme_girderh.dat", 12, 12, xPos, yPos);
                if (interactive) {
                    GameData.girderAnim.draw(canvas.backBuffer, 0, xPos, yPos);
                    // Restores the clip to the whole 384×256 buffer after the girder draw.
                    canvas.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 9:
                loadPatch("/theme_girderd.dat", 12, 12, xPos, yPos);
                if (interactive) {
                    GameData.girderAnim.draw(canvas.backBuffer, 1, xPos, yPos);
                    canvas.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 10:
                loadPatch("/theme_girderv.dat", 12, 12, xPos, yPos);
                if (interactive) {
                    GameData.girderAnim.draw(canvas.backBuffer, 2, xPos, yPos);
                    canvas.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
            case 11:
                loadPatch("/theme_girderd2.dat", 12, 12, xPos, yPos);
                if (interactive) {
                    GameData.girderAnim.draw(canvas.backBuffer, 3, xPos, yPos);
                    canvas.backBuffer.setClip(0, 0, 384, 256);
                }
                break;
        }
        // Drops the scratch mask; type 3 keeps working because shape still holds the constructor's
        // array.
        stampMap = null;
        System.gc();
    }

    /**
     * Returns false if any girder mask cell of value 2 falls on a set occupancy cell; types
     * without a case, 6 and 7 included, return true.
     */
    public final boolean canPlaceShape(short xPos, short yPos, byte type) {
        int r = 0;
        int c = 0;
        int x = 0;
        int i2 = 0;
        int i3 = yPos >> 1;
        x = (xPos >> 1) / 32;
        i2 = (xPos >> 1) - (32 * x);
        boolean can = true;
        switch(type) {
            case 6: break;
            case 7: break;
            case 8:
                stampMap = new byte[12][12];
                loadMask("/theme_girderh.dat", 12, getClass());
                for (r = 0; r < 12; r++) {
                    for (c = 0; c < 12; c++) {
                        if (inBounds(x, i3 + r, i2)) {
                            if (stampMap[r][c] == 2) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    can = false;
                                }
                            }
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 9:
                stampMap = new byte[12][12];
                loadMask("/theme_girderd.dat", 12, getClass());
                for (r = 0; r < 12; r++) {
                    for (c = 0; c < 12; c++) {
                        if (inBounds(x, i3 + r, i2)) {
                            if (stampMap[r][c] == 2) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    can = false;
                                }
                            }
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 10:
                stampMap = new byte[12][12];
                loadMask("/theme_girderv.dat", 12, getClass());
                for (r = 0; r < 12; r++) {
                    for (c = 0; c < 12; c++) {
                        if (inBounds(x, i3 + r, i2)) {
                            if (stampMap[r][c] == 2) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    can = false;
                                }
                            }
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
            case 11:
                stampMap = new byte[12][12];
                loadMask("/theme_girderd2.dat", 12, getClass());
                for (r = 0; r < 12; r++) {
                    for (c = 0; c < 12; c++) {
                        if (inBounds(x, i3 + r, i2)) {
                            if (stampMap[r][c] == 2) {
                                if ((occupancy[i3 + r][x] & (0x1 << i2)) == (0x1 << i2)) {
                                    can = false;
                                }
                            }
                        }
                        i2++;
                        if (i2 >= 32) {
                            i2 = 0;
                            x++;
                            if (x >= 12) {
                                break;
                            }
                        }
                    }
                    x = (xPos >> 1) / 32;
                    i2 = (xPos >> 1) - (32 * x);
                }
                break;
        }
        stampMap = null;
        System.gc();
        return can;
    }

    /**
     * Reads a w×h patch, w rows of h cells, and applies it at (xPos, yPos): mask value 1 clears a
     * cell, 2 sets it, and other values leave it alone.
     */
    private void loadPatch(String filename, int w, int h, short xPos, short yPos) {
        int r = 0;
        int c = 0;
        int x = 0;
        int i2 = 0;
        final int top = yPos >> 1;
        x = (xPos >> 1) / 32;
        i2 = (xPos >> 1) - (32 * x);
        stampMap = new byte[w][h];
        loadMask(filename, h, getClass());
        // mask value 1 clears terrain, 2 sets it
        for (r = 0; r < w; r++) {
            for (c = 0; c < h; c++) {
                if (inBounds(x, top + r, i2)) {
                    if (stampMap[r][c] == 1) {
                        occupancy[top + r][x] &= ~(0x1 << i2);
                    } else if (stampMap[r][c] == 2) {
                        occupancy[top + r][x] |= 0x1 << i2;
                    }
                }
                i2++;
                if (i2 >= 32) {
                    i2 = 0;
                    x++;
                    if (x >= 12) {
                        break;
                    }
                }
            }
            x = (xPos >> 1) / 32;
            i2 = (xPos >> 1) - (32 * x);
        }
    }

    /**
     * True only for an in-bounds cell whose bit is clear, so points off the grid count as not
     * free, as solid, in the advanceStage scans.
     */
    public static boolean isFree(short xPos, short yPos) {
        boolean value = false;
        int r = yPos >> 1;
        int x = (xPos >> 1) / 32;
        int i2 = (xPos >> 1) - (32 * x);
        if (inBounds(x, r, i2)) {
            if ((occupancy[r][x] & (0x1 << i2)) != (0x1 << i2)) {
                value = true;
            }
        }
        return value;
    }

    private void drawObjects(Graphics g) {
        for (int i = 0; i < objects.size(); i++) {
            Stamp stamp = (Stamp) objects.elementAt(i);
            stamp.draw(g, (short) cameraX, (short) cameraY);
        }
    }

    /**
     * c is the int column (0..5), r the cell row (0..127), b the bit (0..31).
     */
    public static boolean inBounds(int c, int r, int b) {
        return r >= 0 && r < 128 && c >= 0 && c < 6 && b >= 0 && b < 32;
    }

    /**
     * Runs a 2-second ground rise, one check per call. The first call records the start time,
     * creates the active sprite and saves the ground height, then returns false. Later calls set
     * groundY from GameData.lerp between groundBaseY and 20 pixels higher. Once 2000 ms have
     * passed, startTime is reset and the call returns true.
     */
    public final boolean isTransitionDone() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            GameScreen.activeSprite = new Sprite(game, canvas, 6, 192, groundY, 100, (byte) 0);
            GameScreen.activeSprite.anim = null;
            groundBaseY = groundY;
        } else {
            long value = startTime + 2000;
            long current = System.currentTimeMillis();
            long time = value - current;
            if (time <= 0) {
                startTime = 0;
                return true;
            }
            groundY = GameData.lerp(System.currentTimeMillis(), startTime, 2000, groundBaseY, groundBaseY - 20);
        }
        return false;
    }

    /**
     * Static accessor that lets Stamp reach the owning level's canvas images.
     */
    public static GameData getCanvas(Level l) {
        return l.canvas;
    }
}
