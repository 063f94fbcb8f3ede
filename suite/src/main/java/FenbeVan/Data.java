package FenbeVan;

import javax.microedition.lcdui.Graphics;

/**
 * Constant tables and helper maths for the canvas and HS: the models and their palettes, the
 * tone data, the quarter-wave sine table, the enemy waves of the 9 levels, and the starfield
 * drawn over the scenery. The models, palettes, tones and waves are plain placeholders.
 */
public class Data {

    // A closed four-sided solid: the faces of vertices 0..3
    private static final int[] tetraFaces = {0, 1, 2, 0, 2, 3, 0, 3, 1, 1, 3, 2};

    // Player ship: parts 0..2 are drawn as shaded discs centred on their first corner (a row
    // of spheres front to back), parts 3..6 form the hull below them and 7..10 the fins.
    static int[] shipPart0Vertices = {0, -20, -220, 10, -20, -220, 0, -10, -220};
    static int[] shipPart0Faces = {0, 1, 2};
    static int[] shipPart1Vertices = {0, 0, 0, 10, 0, 0, 0, 10, 0};
    static int[] shipPart1Faces = {0, 1, 2};
    static int[] shipPart2Vertices = {0, 0, 220, 10, 0, 220, 0, 10, 220};
    static int[] shipPart2Faces = {0, 1, 2};
    static int[] shipPart3Vertices = {-70, 40, -200, 70, 40, -200, 0, 90, -60, 0, 20, -60};
    static int[] shipPart3Faces = tetraFaces;
    static int[] shipPart4Vertices = {-90, 40, -60, 0, 90, -60, -90, 40, 120, 0, 110, 60};
    static int[] shipPart4Faces = tetraFaces;
    static int[] shipPart5Vertices = {90, 40, -60, 0, 90, -60, 90, 40, 120, 0, 110, 60};
    static int[] shipPart5Faces = tetraFaces;
    static int[] shipPart6Vertices = {-80, 40, 120, 80, 40, 120, 0, 110, 60, 0, 60, 260};
    static int[] shipPart6Faces = tetraFaces;
    static int[] shipPart7Vertices = {-90, 40, -160, -150, 130, -180, -100, 40, -100, -120, 110, -120};
    static int[] shipPart7Faces = tetraFaces;
    static int[] shipPart8Vertices = {90, 40, -160, 150, 130, -180, 100, 40, -100, 120, 110, -120};
    static int[] shipPart8Faces = tetraFaces;
    static int[] shipPart9Vertices = {-90, 40, 160, -150, 130, 200, -100, 40, 100, -120, 110, 140};
    static int[] shipPart9Faces = tetraFaces;
    static int[] shipPart10Vertices = {90, 40, 160, 150, 130, 200, 100, 40, 100, 120, 110, 140};
    static int[] shipPart10Faces = tetraFaces;
    static int[] sphereColours = {0x50A050};
    static int[] hullColours = {0x6080A0, 0x507090, 0x406080, 0x305070};
    static int[] finColours = {0xA04040, 0x903030, 0x802020, 0x701010};

    // Enemy models: the small craft, the drone (built at two scales) and the ground turret
    static int[] craftVertices = {0, -150, 0, -150, 100, -80, 150, 100, -80, 0, 100, 150};
    static int[] craftFaces = tetraFaces;
    static int[] droneVertices = {0, -90, 0, -90, 0, 0, 0, 0, -90, 90, 0, 0, 0, 0, 90, 0, 90, 0};
    static int[] droneFaces = {0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 1, 5, 2, 1, 5, 3, 2, 5, 4, 3, 5, 1, 4};
    static int[] rockVertices = {-40, 0, 0, 40, 0, 0, 0, 250, 0, -80, -60, 0, 80, -60, 0, 0, 60, 0};
    static int[] rockFaces = {0, 1, 2, 3, 4, 5};
    static int[] smallMesh = {0x40C040, 0x30A030, 0x208020, 0x106010};
    static int[] mediumMesh = {0xC0A040, 0xB09030, 0xA08020, 0x907010, 0xC0A040, 0xB09030, 0xA08020, 0x907010};
    static int[] largeMesh = {0xC04040, 0xB03030, 0xA02020, 0x901010, 0xC04040, 0xB03030, 0xA02020, 0x901010};
    static int[] turretMesh = {0x808080, 0x606060};

    // Node pylon: the apex is the first corner of face 1, which the canvas uses as its anchor.
    static int[] nodeVertices = {0, 60, 0, -40, -40, -40, 40, -40, -40, 40, -40, 40, -40, -40, 40};
    static int[] nodeFaces = {0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 1};
    static int[] nodeColours = {0x4060C0, 0x3050A0, 0x204080, 0x3050A0};

    // Nokia ringing-tone data (Smart Messaging format) for the four sounds
    static byte[] fireSound = {2, 74, 58, 32, 2, 0, 3, -105, 81, -56, 0, 0};
    static byte[] moveSound = {2, 74, 58, 32, 2, 0, 3, -105, 81, 90, 0, 0};
    static byte[] effectSound = {2, 74, 58, 32, 2, 0, 5, -105, 81, 26, 21, -95, -120, 0, 0};
    static byte[] levelSound = {2, 74, 58, 32, 2, 0, 6, -105, 81, 24, 19, -127, 88, 24, 96, 0};

    // round(256 * sin(i degrees)) for i = 0..90
    static short[] sineTable = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96,
            100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178,
            181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234,
            236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256,
            256, 256};

    // The boss: 14 trailing pieces first, so the head lands in slot 14
    private static final int[] boss = {33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60,
            33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60, 33, 1, 70, -60,
            33, 1, 70, -60, 33, 1, 70, -60, 32, 1, 70, -60};

    /**
     * waves[level - 1][wave] holds (type, count, x, y) quads for HS.spawnEntity; a wave starts
     * once the field is empty. Every third level ends with the boss.
     */
    static int[][][] waves = {
            {{1, 4, 0, 0}, {2, 3, 0, 0, 13, 1, 0, 0}, {5, 6, 0, 0}, {9, 3, 0, 0, 26, 1, 0, -20}, {1, 5, -30, 0}, {14, 1, 0, 0}},
            {{2, 4, 0, 0}, {10, 2, 0, 0, 12, 1, 0, 0}, {3, 2, 0, 0}, {22, 1, 20, -60, 22, 1, 110, -120}, {5, 8, 0, 0, 30, 1, 0, 0}, {9, 4, 0, 0}},
            {{1, 5, 0, 0, 23, 1, 0, 0}, {31, 6, 0, 0}, {19, 1, 0, -30, 20, 1, 0, -30}, {17, 2, 0, 0, 29, 1, 0, 0}, {24, 1, 70, -50}, boss},
            {{9, 5, 0, 0}, {14, 2, 0, 0, 26, 1, 0, 0}, {10, 3, 0, 0}, {5, 10, 0, 0, 13, 1, 0, 0}, {22, 2, 60, -40}, {2, 5, 0, 0}},
            {{31, 8, 0, 0}, {3, 3, 0, 0, 30, 1, 0, 0}, {1, 6, 30, 0}, {17, 3, 0, 0, 12, 1, 0, 0}, {19, 1, 0, -30, 20, 1, 0, -30}, {14, 2, 0, 0}},
            {{2, 6, 0, 0, 23, 1, 0, 0}, {5, 12, 0, 0}, {24, 2, 40, -50, 29, 1, 0, 0}, {9, 6, 0, 0}, {10, 3, 0, 0, 13, 1, 0, 0}, boss},
            {{1, 6, -30, 0, 1, 6, 30, -80}, {31, 10, 0, 0, 26, 1, 0, 0}, {3, 3, 0, 0}, {14, 3, 0, 0, 30, 1, 0, 0}, {22, 2, 20, -40, 24, 1, 120, -120}, {5, 13, 0, 0}},
            {{9, 7, 0, 0, 12, 1, 0, 0}, {19, 1, 0, -30, 20, 1, 0, -30}, {2, 7, 0, 0}, {17, 3, 0, 0, 13, 1, 0, 0}, {10, 3, 0, 0}, {31, 13, 0, 0}},
            {{1, 8, 0, 0, 23, 1, 0, 0}, {5, 13, 0, 0, 30, 1, 0, 0}, {3, 3, 0, 0, 14, 2, 0, -60}, {24, 2, 50, -50, 22, 1, 100, -150}, {9, 8, 0, 0, 13, 1, 0, 0}, boss}
    };

    // Scratch corners of the triangle being drawn
    int[] polyX = new int[3];
    int[] polyY = new int[3];

    /**
     * Called before HS builds the trig tables from sineTable. The tables here are constants, so
     * there is nothing to prepare.
     */
    void init() {
    }

    /**
     * Seeds the starfield the canvas holds with random positions, speeds and greys.
     */
    void setup(FenbeVanCanvas canvas) {
        for (int i = 0; i < canvas.starX.length; i++) {
            canvas.starX[i] = Math.abs(canvas.random.nextInt() % 176);
            canvas.starY[i] = Math.abs(canvas.random.nextInt() % 208);
            canvas.starSpeed[i] = 1 + Math.abs(canvas.random.nextInt() % 4);
            canvas.starColour[i] = 0x404040 * canvas.starSpeed[i] - 0x010101 * canvas.starSpeed[i];
        }
    }

    /**
     * Moves and draws the starfield, once per frame on the title and in play. In play it also
     * runs the intro flight: once the launch and the story are over, introFlight grows for 50
     * frames (the ship rises and its flames lengthen), then ends, and the ship answers the keys.
     * No caller passes true for the last argument.
     */
    void drawScenery(FenbeVanCanvas canvas, Graphics g, boolean unused) {
        for (int i = 0; i < canvas.starX.length; i++) {
            canvas.starY[i] += canvas.starSpeed[i];
            if (canvas.starY[i] >= canvas.screenHeight) {
                canvas.starY[i] -= canvas.screenHeight;
                canvas.starX[i] = Math.abs(canvas.random.nextInt() % canvas.screenWidth);
            }
            g.setColor(canvas.starColour[i]);
            g.fillRect(canvas.starX[i], canvas.starY[i], 1, canvas.starSpeed[i]);
        }
        if (FenbeVanCanvas.state == 3 && canvas.introFlight > 0 && canvas.launchProgress == 9400 && canvas.storyVisible == 0) {
            if (canvas.introFlight == 1) {
                canvas.showMessage(4, 1500, false);
            }
            canvas.introFlight++;
            canvas.introStep++;
            if (canvas.introFlight > 50) {
                canvas.introFlight = 0;
                canvas.showMessage(5, 1000, false);
            }
        }
    }

    /**
     * Distance in pixels between two points, rounded down.
     */
    static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * Direction in whole degrees, 0..359, from point 1 to point 2: 0 is +x and 90 is +y (down the
     * screen), matching the cos/sin tables the movement code uses.
     */
    static int angleTo(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // The angle in 0..90 whose sine/cosine ratio best matches dy/dx
        int best = 0;
        int bestError = Integer.MAX_VALUE;
        for (int i = 0; i <= 90; i++) {
            int error = Math.abs(sineTable[i] * dx - sineTable[90 - i] * dy);
            if (error < bestError) {
                bestError = error;
                best = i;
            }
        }
        int angle;
        if (x2 >= x1) {
            angle = y2 >= y1 ? best : 360 - best;
        } else {
            angle = y2 >= y1 ? 180 - best : 180 + best;
        }
        return angle >= 360 ? angle - 360 : angle;
    }
}
