/*
 * Runs each frame of the enemies, shots, pickups and boss held in FenbeVanCanvas's per-slot
 * arrays, and keeps the six-row high-score table with name entry and record-store saving.
 * updateEntities walks every slot: it plays explosions, tests live objects against the ship,
 * bullets and orbiters, moves and draws them by type, and when the field is empty passes the next
 * Data.waves group to spawnEntity. Every method works on canvas and static FenbeVanCanvas fields;
 * HS itself holds only the table, the entry state and the record buffer. initTrig must fill
 * sinTable and cosTable before any spawn or update, and tryRecordScore prepares the buffers that
 * render edits.
 */
package FenbeVan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Sprite and entity asset manager.
 * Handles sprite loading, entity spawning, AI updates, high-score persistence.
 */
public class HS {

    // High score editing state
    int editIndex = 0;
    /**
     * Set to 1 while render runs name entry; render puts it back to 0 when fire is held.
     */
    int editing = 0;
    /**
     * Index into alphabet of the letter shown at the cursor; render wraps it between 0 and
     * alphabet.length - 1, which is 28.
     */
    int letterIndex = 0;
    /**
     * Position being edited in nameChars; render keeps it between 0 and 6, so the eighth character
     * is never edited.
     */
    int cursor = 0;
    /**
     * Name being typed, always eight characters, so syncScores can store each row's name as eight
     * bytes.
     */
    char[] nameChars = new char[8];
    /**
     * Alphabet index last chosen at each position, kept as a char; backspace in render reads it
     * back into letterIndex so that stepping left restores the earlier choice. 26 marks a blank.
     */
    char[] charIndices = new char[8];
    /**
     * Frames the current key has been held. 0 means no key is held, and that 0 also gates the
     * one-shot cursor keys and the blink.
     */
    int repeatCount = 0;
    /**
     * 29 symbols. Index 26 is the space, which tryRecordScore and backspace use as the blank
     * value.
     */
    char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                       'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '-', '.'};
    /**
     * Set to 1 on each render call and back to 0 when the table hands control back to the menu.
     */
    int visible = 0;
    /**
     * Each name is eight characters, padding spaces included, matching the eight bytes per row in
     * syncScores.
     */
    String[] names = {"ROOKIE  ", "COOLDUDE", "ZEPPO   ", "CANNON  ", "NEO     ", "GORT    "};
    /**
     * The table code here reads and writes only the first six entries. They stay in descending
     * order because tryRecordScore inserts by shifting the lower rows down.
     */
    int[] scores = {94000, 76500, 52400, 19600, 6000, 100, 7, 5};

    // Formation layout used by spawn types 5 and 31
    int[] formationTypes = {6, 7, 8, 7, 8, 6, 7, 6, 7, 8, 6, 7, 8};
    /**
     * Per-member value copied into counter by spawn types 5 and 31; updateEntities picks the model
     * and scale for types 6 to 8 by it. formationTypes gives the entity type of the same member.
     */
    int[] formationShapes = {8, 9, 10, 9, 10, 8, 9, 8, 9, 10, 8, 9, 10};
    /**
     * Starting x for spawn type 5 only, in fixed-point units, so 40000 is about 40 pixels. The
     * three tables have 13 entries, so a formation can have at most 13 members.
     */
    int[] formationX = {40000, 120000, 80000, 60000, 140000, 40000, 100000, 60000, 80000, 40000, 80000, 40000, 60000};

    // Record store
    public RecordStore store = null;
    /**
     * Scratch buffer for the table record. syncScores fills its first 78 bytes and writes all 128,
     * and on load it replaces this array with the one getRecord returns.
     */
    public byte[] recordData = new byte[128];

    /**
     * Time in milliseconds after which render leaves the table for the menu; 0 means no exit is
     * pending.
     */
    long deadline = 0;

    // Entity type constants
    static final byte KIND_BULLET = 1;
    static final byte KIND_SAUCER = 2;
    static final byte KIND_DRONE = 3;
    static final byte KIND_FLAK = 4;
    static final byte KIND_FORMATION = 5;
    static final byte KIND_PELLET = 6;
    static final byte KIND_STAR = 7;
    static final byte KIND_MINE = 8;
    static final byte KIND_SWARM = 9;
    static final byte KIND_WALKER = 10;
    static final byte KIND_ORB = 11;
    static final byte KIND_CANNON = 12;
    static final byte KIND_BOSS_PART = 13;
    static final byte KIND_LASER = 14;
    static final byte KIND_SPARK = 15;
    static final byte KIND_SEEKER_DRONE = 16;
    static final byte KIND_BEAM = 17;
    static final byte KIND_TRAIL = 18;
    static final byte KIND_CLAW = 19;
    static final byte KIND_LAUNCHER = 20;
    static final byte KIND_PICKUP = 21;
    static final byte KIND_EXPLOSION = 22;
    static final byte KIND_SHOT = 23;
    static final byte KIND_DEBRIS = 24;
    static final byte KIND_DRIFT = 25;
    static final byte KIND_GUNNER = 26;
    static final byte KIND_CORE = 27;
    static final byte KIND_RING = 28;
    static final byte KIND_MOTHER = 29;
    static final byte KIND_HOMING = 30;
    static final byte KIND_SHARD = 31;
    static final byte KIND_TURN = 32;
    static final byte KIND_HULK = 33;

    /**
     * Draws the heading and the six rows, and while editing is 1 it also runs name entry from the
     * keys, one step per frame. The rows are drawn before this frame's input is applied, so an
     * edit appears on the next frame.
     */
    public final void render(FenbeVanCanvas canvas, Graphics g) {
        // Font.getFont(32, 1, 16) asks for the monospace face in bold at large size; the rows
        // below use the system face, bold, at small size.
        g.setFont(Font.getFont(32, 1, 16));
        canvas.drawShadowText(g, RDText.highScores, 14, 16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, 1, 8));
        int i = 0;
        // Rows sit 20 pixels apart starting at y = 50, with the rank at x 20, the name at x 46 and
        // the score at x 116.
        for (int i2 = 0; i2 < 6; i2++) {
            FenbeVanCanvas.drawText(g, String.valueOf(new StringBuffer("").append(i2 + 1).append(". ")), 20, 50 + (i2 * 20), 16776960);
            if (editIndex == i2 && editing == 1) {
                FenbeVanCanvas.drawText(g, names[i2], 46, 50 + (i2 * 20), 16777215);
                FenbeVanCanvas.drawText(g, "".concat(String.valueOf(scores[i2])), 116, 50 + (i2 * 20), 16711680);
            }
            FenbeVanCanvas.drawText(g, names[i2], 46, 50 + (i2 * 20), 16777215);
            FenbeVanCanvas.drawText(g, "".concat(String.valueOf(scores[i2])), 116, 50 + (i2 * 20), 16711680);
        }
        visible = 1;
        if (editing == 1) {
            // The buffer is copied into the table before the cursor character is updated, so the
            // stored name trails the buffer by one frame until the final save.
            String str = String.valueOf(nameChars);
            names[editIndex] = str;
            // Position 6 is the furthest the cursor reaches and always holds a blank, so at most
            // six letters, positions 0 to 5, can be typed.
            if (cursor == 6) {
                nameChars[cursor] = ' ';
            } else {
                nameChars[cursor] = alphabet[letterIndex];
                charIndices[cursor] = (char) letterIndex;
            }
            // keyState bits 4 and 8 step the letter back and forward with auto-repeat. The first
            // frame a key is held moves once, frames 2 to 10 do nothing, and from frame 11 on it
            // moves every frame.
            if ((FenbeVanCanvas.keyState & 4) == 4) {
                repeatCount++;
                if (repeatCount == 1 || repeatCount > 10) {
                    letterIndex--;
                }
                // Wraps from A round to the last symbol, index 28.
                if (letterIndex < 0) {
                    letterIndex = alphabet.length - 1;
                }
            } else if ((FenbeVanCanvas.keyState & 8) == 8) {
                repeatCount++;
                if (repeatCount == 1 || repeatCount > 10) {
                    letterIndex++;
                }
                // Wraps from the last symbol back round to A.
                if (letterIndex >= alphabet.length) {
                    letterIndex = 0;
                }
            } else if ((FenbeVanCanvas.keyState & 2) == 2 && repeatCount == 0) {
                // Bit 2 accepts the letter and moves right, but only on a fresh press. The new
                // position starts again at A, and repeatCount = 1 blocks further moves until every
                // key is released.
                letterIndex = 0;
                if (cursor < 6) {
                    cursor++;
                }
                repeatCount = 1;
            } else if ((FenbeVanCanvas.keyState & 1) == 1 && repeatCount == 0) {
                // Bit 1 blanks the current position and steps left, restoring that position's
                // earlier letter from charIndices; at position 0 it only blanks.
                repeatCount = 1;
                nameChars[cursor] = ' ';
                charIndices[cursor] = 26;
                if (cursor > 0) {
                    cursor--;
                    letterIndex = charIndices[cursor];
                }
            }
            // With no key held, the cursor character is blanked on two of every four frames, which
            // makes it blink in the stored name.
            if (repeatCount == 0 && (FenbeVanCanvas.frame & 3) < 2) {
                nameChars[cursor] = ' ';
                String str2 = String.valueOf(nameChars);
                names[editIndex] = str2;
            }
            // Releasing all four direction bits ends auto-repeat and re-arms the one-shot keys.
            if ((FenbeVanCanvas.keyState & 15) == 0) {
                repeatCount = 0;
            }
            // Holding fire ends entry. The cursor position is blanked first, so only letters
            // already accepted with bit 2 are kept; then the table is saved and a two-second exit
            // timer starts.
            if (FenbeVanCanvas.fireHeld == 1) {
                nameChars[cursor] = ' ';
                String str3 = String.valueOf(nameChars);
                names[editIndex] = str3;
                editing = 0;
                deadline = System.currentTimeMillis() + 2000;
                cursor = 0;
                canvas.menuLatch = 1;
                canvas.justStarted = 1;
                // Mode 1 forces a write even when a record already exists.
                syncScores(canvas, 1);
            }
        }
        // Checked on every call, whether or not a name is being edited; once the two seconds pass,
        // state is set to 1 and returnToMenu runs.
        if (deadline > 0 && System.currentTimeMillis() > deadline) {
            FenbeVanCanvas.state = 1;
            canvas.returnToMenu();
            visible = 0;
        }
    }

    /**
     * Inserts FenbeVanCanvas.score into the six-row table if it beats a row, and clears the name
     * buffers for entry; returns false when the score does not place.
     */
    public final boolean tryRecordScore() {
        // Rows are scanned from the top, so the score lands in the first row it beats. A tie does
        // not beat a row, so an equal score goes below it.
        for (int i = 0; i < 6; i++) {
            if (FenbeVanCanvas.score > scores[i]) {
                editIndex = i;
                // Shifts from the bottom up, so each lower row moves down one place before it is
                // overwritten, and row 5's old entry is dropped. Example: placing at row 3 copies
                // row 4 to row 5, then row 3 to row 4.
                for (int i2 = 5; i2 > i; i2--) {
                    names[i2] = names[i2 - 1];
                    scores[i2] = scores[i2 - 1];
                }
                // Only the score is written here. names[i] still holds that row's old name until
                // render's entry mode copies nameChars over it.
                scores[i] = FenbeVanCanvas.score;
                // Blanks all eight characters and sets each stored index to 26, the space in
                // alphabet, so backspacing into an untouched position shows a blank.
                for (int i3 = 0; i3 < 8; i3++) {
                    nameChars[i3] = ' ';
                    charIndices[i3] = 26;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves or loads the table, the five key bindings and the sound flag as one 128-byte record in
     * the store named ptable. It writes when the store is empty or mode is 1, and otherwise reads
     * record 1 back into the fields. Layout: bytes 0-23 hold six big-endian scores, 24-71 six
     * eight-byte names, 72-76 the key bindings and 77 the sound flag; the remaining bytes carry
     * whatever recordData already holds.
     */
    public final void syncScores(FenbeVanCanvas canvas, int mode) {
        int offset = 0;
        try {
            // Passing true creates the store on first use, which is why an empty store leads to a
            // fresh write instead of a read.
            store = RecordStore.openRecordStore("ptable", true);
            if (store.getNumRecords() == 0 || mode == 1) {
                for (int i = 0; i < 6; i++) {
                    // Each score takes four bytes, most significant first. For 94000, which is
                    // 0x00016F30, the bytes are 0, 1, 111 and 48.
                    recordData[offset] = (byte) ((scores[i] >> 24) & 255);
                    recordData[offset + 1] = (byte) ((scores[i] >> 16) & 255);
                    recordData[offset + 2] = (byte) ((scores[i] >> 8) & 255);
                    recordData[offset + 3] = (byte) (scores[i] & 255);
                    offset += 4;
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    // getBytes uses the platform default encoding, and the loop copies exactly
                    // eight bytes, so each name must encode to at least eight.
                    byte[] bytes = names[i2].getBytes();
                    for (int i3 = 0; i3 < 8; i3++) {
                        recordData[offset] = bytes[i3];
                        offset++;
                    }
                }
                for (int i4 = 0; i4 < 5; i4++) {
                    // Bindings are narrowed to a byte, so only values that fit in a signed byte
                    // survive the round trip.
                    recordData[offset] = (byte) canvas.keyBindings[i4];
                    offset++;
                }
                recordData[offset] = (byte) canvas.soundOn;
                // The first save adds the record, which becomes record ID 1; later saves overwrite
                // that same ID.
                if (store.getNumRecords() == 0) {
                    store.addRecord(recordData, 0, 128);
                } else {
                    store.setRecord(1, recordData, 0, 128);
                }
            } else {
                // Reading adopts the stored array as recordData. A stored record shorter than 78
                // bytes throws in the loops below, and the catch then ends the load with only the
                // earlier fields updated.
                recordData = store.getRecord(1);
                for (int i5 = 0; i5 < 6; i5++) {
                    // Each byte is masked with 255 before shifting, so bytes above 127 are not
                    // sign-extended; this reverses the write order used above.
                    scores[i5] = ((recordData[offset] & 255) << 24) + ((recordData[offset + 1] & 255) << 16) + ((recordData[offset + 2] & 255) << 8) + (recordData[offset + 3] & 255);
                    offset += 4;
                }
                for (int i6 = 0; i6 < 6; i6++) {
                    // Decodes eight bytes per name with the default encoding, matching getBytes on
                    // the write side.
                    names[i6] = new String(recordData, offset, 8);
                    offset += 8;
                }
                for (int i7 = 0; i7 < 5; i7++) {
                    canvas.keyBindings[i7] = recordData[offset];
                    offset++;
                }
                canvas.soundOn = recordData[offset];
            }
            store.closeRecordStore();
        } catch (Exception ignored) {}
    }

    /**
     * Claims free particle slots, those with particleLife 0, from the canvas's 64 and starts each
     * at (x, y) with a random direction and speed. The fade value is looked up in packedData by
     * the entity type in slot origin, so origin must name a slot whose type is still set. If fewer
     * than count slots are free, only those are filled.
     */
    public final void spawnParticles(FenbeVanCanvas canvas, int x, int y, int count, int origin) {
        int spawned = 0;
        for (int i = 0; i < 64; i++) {
            if (canvas.particleLife[i] == 0) {
                canvas.particleLife[i] = 1;
                canvas.particleX[i] = x;
                canvas.particleY[i] = y;
                // nextInt() % 359 lies in -358..358, so its absolute value gives a direction of
                // 0..358 degrees, a valid index into the 360-entry trig tables.
                canvas.particleAngle[i] = Math.abs(canvas.random.nextInt() % 359);
                // The +2 is added before Math.abs. nextInt() % 16 is -15..15, so the sum is
                // -13..17 and the speed ends up 0..17.
                canvas.particleSpeed[i] = Math.abs(canvas.random.nextInt() % 16 + 2);
                canvas.particleFade[i] = canvas.packedData[canvas.entityType[origin]];
                spawned++;
                // Checked only after a slot is filled, so a count of 0 never matches and every
                // free slot gets filled.
                if (spawned == count) {
                    return;
                }
            }
        }
    }

    /**
     * Expands the quarter-wave Data.sineTable, of which entries 0 to 90 are read, into the full
     * 360-entry sinTable and cosTable on the canvas using the symmetries of sine. Each pass of i
     * fills one entry in every quarter, so 90 passes cover indexes 0 to 359.
     */
    public final void initTrig(FenbeVanCanvas canvas) {
        // Runs Data's own setup before any of its tables are copied.
        canvas.data.init();
        for (int i = 0; i < 90; i++) {
            // Sine rises over the first quarter and mirrors back over the second (sin(90+i) =
            // sin(90-i)), and the last two quarters are the first two negated. Example i = 0:
            // sin[0] = table[0], sin[90] = table[90], sin[180] = -table[0], sin[270] = -table[90].
            canvas.sinTable[i] = Data.sineTable[i];
            canvas.sinTable[i + 90] = Data.sineTable[90 - i];
            canvas.sinTable[i + 180] = (short) (-Data.sineTable[i]);
            canvas.sinTable[i + 270] = (short) (-Data.sineTable[90 - i]);
            // Cosine is built the same way, a quarter turn ahead: cos(i) = sin(90-i), cos(90+i) =
            // -sin(i), cos(180+i) = -sin(90-i) and cos(270+i) = sin(i).
            canvas.cosTable[i] = Data.sineTable[90 - i];
            canvas.cosTable[i + 270] = Data.sineTable[i];
            canvas.cosTable[i + 180] = (short) (-Data.sineTable[90 - i]);
            canvas.cosTable[i + 90] = (short) (-Data.sineTable[i]);
        }
    }

    // Draws a jagged bolt from (x, y) towards (tx, ty); with mode > 0 it can hurt the player
    public final void drawZigzag(FenbeVanCanvas canvas, Graphics g, int x, int y, int tx, int ty, int mode) {
        // prevX and prevY hold the start of the current segment, and nx and ny hold its end.
        int nx = x; int ny = y; int pvx = x; int pvy = y;
        int prevX = 0; int prevY = 0; int hit = 0;
        // Each of the eight segments covers length >> 3, so the minimum of 8 keeps every step at
        // least one unit long.
        int length = Data.distance(x, y, tx, ty);
        if (length < 8) { length = 8; }
        int heading = Data.angleTo(x, y, tx, ty);
        // The bolt is drawn twice with fresh jitter and a different colour. hit is set at most
        // once per call, so the player loses at most one energy per call even though both passes
        // test every segment.
        for (int pass = 0; pass < 2; pass++) {
            pvx = x; pvy = y; nx = x; ny = y;
            prevX = 0; prevY = 0;
            if (pass == 0) {
                // On odd frames 16711680 (0xFF0000) is added to the first pass's colour; the
                // second pass instead adds 255 on odd frames.
                int flicker = 0 + ((FenbeVanCanvas.frame & 1) * 16711680);
                g.setColor(57599 + flicker);
            } else {
                int color = 16769024 + ((FenbeVanCanvas.frame & 1) * 255);
                g.setColor(color);
            }
            for (int j = 0; j < 8; j++) {
                // nextInt() & 63 is already 0..63, so jitter lies in -31..32 degrees around the
                // heading, and one wrap brings the angle back into 0..359.
                int jitter = 32 - Math.abs(canvas.random.nextInt() & 63);
                int angle = heading + jitter;
                if (angle >= 360) angle -= 360;
                else if (angle < 0) angle += 360;
                prevX = nx; prevY = ny;
                // Each step moves along the jittered angle, and the product with length >> 3 is
                // shifted down by 8. Because the jitter makes the path wander, the line drawn
                // after the loop joins the last point to the target.
                int stepX = canvas.cosTable[angle] * (length >> 3);
                int dx = stepX >> 8;
                nx += dx;
                int stepY = canvas.sinTable[angle] * (length >> 3);
                int dy = stepY >> 8;
                ny += dy;
                g.drawLine(prevX, prevY, nx, ny);
                // The ship counts as struck when it is within 8 pixels of the segment's start
                // point, it is not already dying, and none of shieldTime, hitFlash or introFlight
                // is active.
                if (mode > 0 && hit == 0 && canvas.deathTimer == 0 && canvas.shipX > prevX - 8 && canvas.shipX < prevX + 8 && canvas.shipY > prevY - 8 && canvas.shipY < prevY + 8 && canvas.shieldTime == 0 && canvas.hitFlash == 0 && canvas.introFlight == 0) {
                    hit = 1;
                    // Energy is taken only on odd frames. Falling below zero starts the death
                    // timer, with energy clamped to 0.
                    if ((FenbeVanCanvas.frame & 1) == 1) { canvas.energy--; }
                    if (canvas.energy < 0) { canvas.deathTimer = 1; canvas.energy = 0; }
                }
            }
            g.drawLine(nx, ny, tx, ty);
        }
    }

    /**
     * Puts count objects of the given spawn type into canvas slots, chosen by allocSlot(0, 16) for
     * most types and by allocSlot(16, 20) for pickups. Positions are fixed point, about 1000 units
     * to a pixel. For most types y arrives in pixels and is shifted left by 10, and each later
     * member starts further above it, so a group enters one by one. updateEntities passes x and y
     * already scaled for types 4, 15, 16, 18 and 21.
     */
    public final void spawnEntity(FenbeVanCanvas canvas, int type, int count, int x, int y) {
        switch (type) {
            // Type 1 stores x in offsetX rather than posX, because its update recomputes posX
            // every frame from its swing. Members start 20000 units apart and 40 degrees apart in
            // phase; for example, i = 2 starts at (y << 10) - 60000 with angle 80.
            case 1:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = type;
                    canvas.offsetX[s] = x;
                    canvas.posY[s] = (y << 10) - (20000 + (i * 20000));
                    canvas.offsetY[s] = 0;
                    canvas.angle[s] = i * 40;
                    canvas.hitPoints[s] = 0 + canvas.difficulty;
                    // The fire timer starts at 32..63 frames, since nextInt() % 32 is -31..31 and
                    // its absolute value is 0..31.
                    canvas.fireTimer[s] = Math.abs(canvas.random.nextInt() % 32) + 32;
                }
                break;
            case 2:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = type;
                    // Random x in 40000..139999, about 40 to 140 pixels.
                    canvas.posX[s] = Math.abs(canvas.random.nextInt() % 100000) + 40000;
                    canvas.posY[s] = (y << 10) - (20000 + (i * 28000));
                    canvas.angle[s] = i * 30;
                    canvas.hitPoints[s] = 2 + canvas.difficulty;
                    canvas.offsetX[s] = 0; canvas.offsetY[s] = 0;
                    // A nonzero counter marks a whole craft; updateEntities splits it and sets
                    // counter to 0 when its hit points fall to 1.
                    canvas.counter[s] = 20 + (i * 6);
                }
                break;
            // Types 3 and 17 share placement. Type 17 alternates between two columns 90000 apart
            // and ends with 6 hit points whatever the difficulty, because the assignment after the
            // branch replaces 3 + difficulty.
            case 3: case 17:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = type;
                    if (type == 17) {
                        canvas.posX[s] = 40000 + ((i & 1) * 90000);
                        canvas.posY[s] = (y << 10) - (20000 + (i * 60000));
                        canvas.hitPoints[s] = 3 + canvas.difficulty;
                    } else {
                        // Type 3 starts at a random x in -80000..119999 and drifts sideways. Its
                        // speed is positive when it starts left of 30000 and negative otherwise,
                        // and each later member moves 100 units per frame faster.
                        canvas.posX[s] = -80000 + Math.abs(canvas.random.nextInt() % 200000);
                        canvas.posY[s] = (y << 10) - (72000 + (i * 90000));
                        canvas.hitPoints[s] = 8;
                        if (canvas.posX[s] < 30000) {
                            canvas.speed[s] = 100 + (i * 100);
                        } else {
                            canvas.speed[s] = -(100 + (i * 100));
                        }
                    }
                    // Later members get smaller angles, and the last member gets 0.
                    canvas.angle[s] = (count - 1 - i) * 30;
                    if (type == 17) { canvas.hitPoints[s] = 6; }
                    canvas.roll[s] = i;
                }
                break;
            // Aimed shot: a single slot whose angle points from (x, y), scaled down to pixels, at
            // a point offset (4, 6) from the ship. If allocSlot returns 19, the spawn ends with
            // nothing set.
            case 4: case 15: case 18: {
                int s = canvas.allocSlot(0, 16);
                if (s == 19) {
                    break;
                }
                canvas.entityType[s] = type;
                canvas.posX[s] = x;
                canvas.posY[s] = y;
                canvas.angle[s] = Data.angleTo(x / 1000, y / 1000, canvas.shipX + 4, canvas.shipY + 6);
                canvas.hitPoints[s] = 0;
                canvas.yaw[s] = 0;
                break;
            }
            // Formation member i takes its type from formationTypes, its model selector from
            // formationShapes and its x from formationX, so count must not exceed 13. The heading
            // is 90 plus a random -15..14 degrees; because the update adds sine to y, that points
            // roughly straight down.
            case 5:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.angle[s] = 90 + (Math.abs(canvas.random.nextInt() % 30) - 15);
                    canvas.entityType[s] = formationTypes[i];
                    canvas.posX[s] = formationX[i];
                    canvas.posY[s] = (y << 10) - (80000 + (i * 60000));
                    canvas.counter[s] = formationShapes[i];
                    canvas.hitPoints[s] = 10 + canvas.difficulty;
                    canvas.speed[s] = 8; canvas.moveMode[s] = 0;
                }
                break;
            // Type 9 uses angle as its sideways chase speed, 500..1499 units per frame, not as a
            // direction. offsetY keeps the raw y, which the update adds to the screen position.
            case 9:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = type;
                    canvas.posX[s] = Math.abs(canvas.random.nextInt() % 150000) + 4000;
                    canvas.posY[s] = (y << 10) - (20000 + (i * 25000));
                    canvas.hitPoints[s] = 4 + canvas.difficulty;
                    canvas.angle[s] = Math.abs(canvas.random.nextInt() % 1000) + 500;
                    canvas.offsetY[s] = y;
                    canvas.counter[s] = 0;
                }
                break;
            // Builds count groups of four type 11 orbs, one per quarter turn (0, 90, 180, 270)
            // around a shared centre. columns has three entries, so count is at most 3. offsetX =
            // 80 is the orbit radius that the type 11 update uses.
            case 10: {
                int total = 0;
                int[] columns = {50000, 140000, 80000};
                for (int f = 0; f < count; f++) {
                    for (int i = 0; i < 4; i++) {
                        int s = canvas.allocSlot(0, 16);
                        canvas.entityType[s] = 11;
                        int quarter = i & 3;
                        canvas.angle[s] = quarter * 90;
                        canvas.posX[s] = columns[f];
                        canvas.posY[s] = (y << 10) - (64000 + (f * 80000));
                        canvas.offsetX[s] = 80;
                        canvas.hitPoints[s] = 0 + canvas.difficulty;
                    }
                }
                break;
            }
            // Pickups go only into slots 16..19 and start at a random x of 20000..159999. The type
            // checks run in order, so a type can change twice: a type 26 with four orbiters
            // becomes 13, and if energy is also 5 it then becomes 12.
            case 12: case 13: case 23: case 26: case 29: case 30: {
                int s = canvas.allocSlot(16, 20);
                if (type == 26 && canvas.orbiterCount == 4) { type = 13; }
                if (type == 12 && canvas.energy == 0) { type = 13; }
                if (type == 13 && canvas.energy == 5) { type = 12; }
                if (type == 29 && canvas.spreadShot > 0) { type = 12; }
                canvas.entityType[s] = type;
                canvas.posX[s] = Math.abs(canvas.random.nextInt() % 140000) + 20000;
                canvas.posY[s] = y << 10;
                canvas.hitPoints[s] = 10000;
                canvas.offsetY[s] = 0; canvas.angle[s] = 0;
                break;
            }
            // Type 14 alternates between x 40000 and x 120000, with members 60000 units apart
            // vertically.
            case 14:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = type;
                    canvas.posX[s] = 40000 + ((i & 1) * 80000);
                    canvas.posY[s] = (y << 10) - (50000 + (i * 60000));
                    canvas.angle[s] = (count - 1 - i) * 30;
                    canvas.hitPoints[s] = 10 + canvas.difficulty;
                }
                break;
            // Debris from a destroyed formation craft: up to three pieces placed around (x, y) by
            // offsetsX and offsetsY, so count must not exceed 3. moveMode 2 makes the update free
            // each piece once it leaves the screen.
            case 16: {
                int[] offsetsY = {-5000, 5000, 0};
                int[] offsetsX = {5000, 0, -5000};
                int[] steps = {0, 500, 1000};
                int[] drifts = {-500, 500, 1000};
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.entityType[s] = 16;
                    canvas.posX[s] = x + offsetsX[i];
                    canvas.posY[s] = y + offsetsY[i];
                    canvas.offsetY[s] = 0;
                    canvas.offsetX[s] = 0;
                    canvas.angle[s] = Math.abs(canvas.random.nextInt() % 180);
                    canvas.hitPoints[s] = 0;
                    canvas.counter[s] = 0;
                    canvas.fireTimer[s] = Math.abs(canvas.random.nextInt() % 32) + 32;
                    canvas.speed[s] = 8;
                    canvas.moveMode[s] = 2;
                }
                break;
            }
            // Types 19 and 20 take their starting phase from the slot number as s * 20. That is
            // always a multiple of 5, so the update's 5-degree step reaches angle 50 once per
            // cycle.
            case 19: case 20: {
                int s = canvas.allocSlot(0, 16);
                canvas.entityType[s] = type;
                canvas.posX[s] = x;
                canvas.posY[s] = y << 10;
                canvas.hitPoints[s] = 60;
                canvas.angle[s] = s * 20;
                break;
            }
            // A beam whose x and y are already fixed point. counter 20 is its lifetime in frames,
            // which its update counts down.
            case 21: {
                int s = canvas.allocSlot(0, 16);
                canvas.entityType[s] = type;
                canvas.posX[s] = x;
                canvas.posY[s] = y;
                canvas.counter[s] = 20;
                canvas.hitPoints[s] = 1000;
                canvas.angle[s] = 0;
                break;
            }
            // Pixel coordinates are scaled by shifting left 10. Types 22 and 24 get 10 hit points
            // and a 20-frame wait before their first shot; types 25, 27 and 28 start at 0, and
            // type 25 uses counter as its growing spiral speed.
            case 22: case 24: case 25: case 27: case 28: {
                int s = canvas.allocSlot(0, 16);
                canvas.entityType[s] = type;
                canvas.posX[s] = x << 10;
                canvas.posY[s] = y << 10;
                canvas.counter[s] = 20; canvas.objFlags[s] = 0; canvas.angle[s] = 0;
                if (type == 22 || type == 24) {
                    canvas.hitPoints[s] = 10;
                } else {
                    canvas.hitPoints[s] = 0; canvas.counter[s] = 0;
                }
                break;
            }
            // Ring burst: every member flies through the point (92160, 71680), which is (90 << 10,
            // 70 << 10). Each starts on the far side of that point from its random heading, at
            // radius 600 + 300 i in trig-table units, so later members start farther out. moveMode
            // 1 frees each one when its lifetime of 150 + 40 i frames runs out.
            case 31:
                for (int i = 0; i < count; i++) {
                    int s = canvas.allocSlot(0, 16);
                    canvas.angle[s] = Math.abs(canvas.random.nextInt() % 359);
                    int back = canvas.angle[s] + 180;
                    if (back >= 360) { back -= 360; }
                    canvas.entityType[s] = formationTypes[i];
                    canvas.posX[s] = 92160 + canvas.cosTable[back] * (600 + i * 300);
                    canvas.posY[s] = 71680 + canvas.sinTable[back] * (600 + i * 300);
                    canvas.counter[s] = formationShapes[i];
                    canvas.hitPoints[s] = 10 + canvas.difficulty;
                    canvas.speed[s] = 8; canvas.moveMode[s] = 1;
                    canvas.lifetime[s] = 150 + (i * 40);
                }
                break;
            // Boss pieces. counter = 40 - 3 s staggers when each piece first appears, so a segment
            // in slot 0 waits 40 frames and one in slot 13 waits 1. The fire timer starts at
            // 64..127 frames.
            case 32: case 33: {
                int s = canvas.allocSlot(0, 16);
                canvas.entityType[s] = type;
                canvas.posX[s] = x << 10;
                canvas.posY[s] = y << 10;
                canvas.offsetY[s] = 0; canvas.offsetX[s] = 0; canvas.angle[s] = 90;
                canvas.counter[s] = 40 - (s * 3);
                canvas.hitPoints[s] = 10;
                canvas.objFlags[s] = 0;
                canvas.fireTimer[s] = Math.abs(canvas.random.nextInt() % 64) + 64;
                // Starts the boss movement cycle from its first phase and pattern, with its health
                // count and piece removal from the start.
                canvas.bossState = 0; canvas.bossTimer = 0; canvas.bossPattern = 0; canvas.bossHealth = 0; canvas.bossSegment = 0;
                // Fills the whole 64-entry trail with the head's start position, so segments read
                // a valid position before the head has moved far.
                if (type == 32) {
                    for (int i = 0; i < 64; i++) {
                        canvas.trailX[i] = canvas.posX[s];
                        canvas.trailY[i] = canvas.posY[s];
                    }
                    canvas.speed[s] = 16;
                }
                break;
            }
            default:
                break;
        }
        // Refreshes the pixel positions of the first 20 slots from posX and posY after every
        // spawn, so newly placed objects have a screen position before their first update.
        for (int i = 0; i < 20; i++) {
            canvas.screenX[i] = (canvas.posX[i] / 1000);
            canvas.screenY[i] = (canvas.posY[i] / 1000);
        }
    }

    /**
     * Slots below maxObjects are visited in index order. An object spawned during this pass into a
     * later slot is updated in the same frame, while one placed in an earlier slot waits until the
     * next frame.
     */
    public final void updateEntities(FenbeVanCanvas canvas, Graphics g) {
        canvas.spawnRate = 8;
        int empty = 1; // stays 1 when no entity is alive, which starts the next wave
        for (int i = 0; i < canvas.maxObjects; i++) {
            if (canvas.entityType[i] > 0) {
                empty = 0;
                // Explosion frame n draws objectImages[n - 1] and a ring 16 n pixels across. The
                // frame advances on odd frames only, so the eight frames take about 16 game
                // frames, and the slot is freed when frame 8 is reached.
                if (canvas.explodeFrame[i] > 0) {
                    // Types 6, 7 and 8 are drawn as models offset 20 pixels in, so their explosion
                    // is shifted by 16 and sheds two particles each frame.
                    if (canvas.entityType[i] == 6 || canvas.entityType[i] == 7 || canvas.entityType[i] == 8) {
                        g.drawImage(canvas.objectImages[(canvas.explodeFrame[i] - 1) & 7], canvas.screenX[i] + 16, canvas.screenY[i] + 16, 0);
                        spawnParticles(canvas, canvas.posX[i] + 16000, canvas.posY[i] + 16000, 2, i);
                    } else {
                        g.drawImage(canvas.objectImages[(canvas.explodeFrame[i] - 1) & 7], canvas.screenX[i], canvas.screenY[i], 0);
                    }
                    // Subtracting 1052688 (0x101010) per frame lowers each colour byte by 16,
                    // darkening the ring as it grows.
                    int ringColor = 16769279 - (canvas.explodeFrame[i] * 1052688);
                    g.setColor(ringColor);
                    g.drawArc(canvas.screenX[i] - (canvas.explodeFrame[i] << 3) + 8, canvas.screenY[i] - (canvas.explodeFrame[i] << 3) + 8, canvas.explodeFrame[i] << 4, canvas.explodeFrame[i] << 4, 0, 360);
                    if (canvas.explodeFrame[i] == 8) {
                        canvas.entityType[i] = 0; canvas.explodeFrame[i] = 0;
                        canvas.screenX[i] = 0; canvas.screenY[i] = 0;
                    } else if ((FenbeVanCanvas.frame & 1) == 1) {
                        canvas.explodeFrame[i]++;
                        // Frame 2 is reached only once per explosion, so the kill's points from
                        // objectScores and its sound are awarded exactly once.
                        if (canvas.explodeFrame[i] == 2) {
                            advanceStage(canvas, canvas.objectScores[canvas.entityType[i]]);
                            canvas.playSound(1);
                        }
                    }
                } else {
                    // Box test against the ship, which spans 25 by 20 pixels from (shipX, shipY).
                    // Each type's box is typeWidth by typeHeight, shrunk on each side by its
                    // hitMarginX and hitMarginY.
                    if (canvas.screenY[i] + canvas.typeHeight[canvas.entityType[i]] - canvas.hitMarginY[canvas.entityType[i]] > canvas.shipY && canvas.screenY[i] + canvas.hitMarginY[canvas.entityType[i]] < canvas.shipY + 20 && canvas.screenX[i] + canvas.typeWidth[canvas.entityType[i]] - canvas.hitMarginX[canvas.entityType[i]] > canvas.shipX && canvas.screenX[i] + canvas.hitMarginX[canvas.entityType[i]] < canvas.shipX + 25 && canvas.explodeFrame[i] == 0 && canvas.deathTimer == 0) {
                        // Touching a pickup grants it and frees the slot, and continue skips the
                        // bullet tests and movement for that slot this frame.
                        if (canvas.entityType[i] == 12 || canvas.entityType[i] == 13 || canvas.entityType[i] == 23 || canvas.entityType[i] == 26 || canvas.entityType[i] == 29 || canvas.entityType[i] == 30) {
                            canvas.playSound(2);
                            if (canvas.entityType[i] == 30) {
                                canvas.nitro = 200;
                                canvas.showMessage(10, 2000, true);
                            } else if (canvas.entityType[i] == 29) {
                                canvas.spreadShot = 1;
                                canvas.showMessage(9, 2000, true);
                            } else if (canvas.entityType[i] == 13) {
                                canvas.energy = 5;
                                canvas.showMessage(2, 2000, true);
                            } else if (canvas.entityType[i] == 12) {
                                // Type 12 shortens fireDelay by 2 per pickup while it is above 0.
                                if (canvas.fireDelay > 0) { canvas.fireDelay -= 2; }
                                canvas.showMessage(3, 2000, true);
                            } else if (canvas.entityType[i] == 26) {
                                canvas.showMessage(8, 2000, true);
                                // Orbiters are capped at four, matching the four orbiter indexes
                                // used in the bullet loop below.
                                if (canvas.orbiterCount < 4) { canvas.orbiterCount++; }
                            } else {
                                canvas.shieldTime = 200;
                                canvas.showMessage(6, 2000, true);
                            }
                            canvas.entityType[i] = 0;
                            continue;
                        } else {
                            // Ramming costs the object one hit point, except for the boss types 32
                            // and 33, and sets a 2-frame hit flash; at 0 hit points the object
                            // explodes instead. In both cases the ship is hit.
                            if (canvas.hitPoints[i] > 0) {
                                if (canvas.entityType[i] != 32 && canvas.entityType[i] != 33) { canvas.hitPoints[i]--; }
                                canvas.objFlags[i] = 2;
                            } else {
                                canvas.explodeFrame[i] = 1;
                                spawnParticles(canvas, (canvas.screenX[i] << 10) + (canvas.typeWidth[canvas.entityType[i]] / 2 * 1000), (canvas.screenY[i] << 10) + (canvas.typeHeight[canvas.entityType[i]] / 2 * 1000), 16, i);
                            }
                            onShipHit(canvas);
                        }
                    } else {
                        // Pass j tests bullet j and orbiter j >> 2, so each of the four orbiters
                        // is checked four times and each of bullets 0..15 once.
                        for (int j = 0; j < 16; j++) {
                            if (canvas.entityType[i] <= 0) { continue; }
                            // Skips objects killed earlier in this loop and objects still more
                            // than their own height above the top edge.
                            if (canvas.screenY[i] <= -canvas.typeHeight[canvas.entityType[i]] || canvas.explodeFrame[i] != 0) { continue; }
                            int bulletHit = 0, optionHit = 0, forced = 0, hitX = 0, hitY = 0;
                            // A bullet hits only with a live bulletLife and a type marked solid in
                            // objectSolid, overlapping a box widened by 12 pixels above, 15 to the
                            // left and 2 to the right.
                            if (canvas.bulletLife[j] > 0 && canvas.objectSolid[canvas.entityType[i]] > 0 && canvas.bulletY[j] < canvas.screenY[i] + canvas.typeHeight[canvas.entityType[i]] && canvas.bulletY[j] > canvas.screenY[i] - 12 && canvas.bulletX[j] + 15 >= canvas.screenX[i] && canvas.bulletX[j] - 2 < canvas.screenX[i] + canvas.typeWidth[canvas.entityType[i]]) { bulletHit = 1; hitX = canvas.bulletX[j]; hitY = canvas.bulletY[j]; }
                            // Orbiters hit whatever they overlap, solid or not; orbiterCount > j
                            // >> 2 limits the test to orbiters in use.
                            if (canvas.orbiterCount > j >> 2 && canvas.orbiterY[j >> 2] < canvas.screenY[i] + canvas.typeHeight[canvas.entityType[i]] && canvas.orbiterY[j >> 2] > canvas.screenY[i] && canvas.orbiterX[j >> 2] + 8 >= canvas.screenX[i] && canvas.orbiterX[j >> 2] - 2 < canvas.screenX[i] + canvas.typeWidth[canvas.entityType[i]]) { optionHit = 1; hitX = canvas.orbiterX[j >> 2]; hitY = canvas.orbiterY[j >> 2]; }
                            // objTargeted forces a hit at the object's bottom-left corner and is
                            // cleared once used.
                            if (bulletHit == 1 || optionHit == 1 || canvas.objTargeted[i] == 1) {
                                if (canvas.objTargeted[i] == 1) {
                                    hitX = canvas.screenX[i]; hitY = canvas.screenY[i] + canvas.typeHeight[canvas.entityType[i]]; canvas.objTargeted[i] = 0;
                                }
                                // A hit removes one hit point, except from the boss types, whose
                                // damage is counted through objFlags, and it consumes bullet j.
                                if (canvas.hitPoints[i] > 0) {
                                    if (canvas.entityType[i] != 32 && canvas.entityType[i] != 33) { canvas.hitPoints[i]--; }
                                    canvas.objFlags[i] = 2; canvas.bulletLife[j] = 0;
                                    if (canvas.entityType[i] == 19 || canvas.entityType[i] == 20 || canvas.entityType[i] == 21) { spawnParticles(canvas, hitX << 10, hitY << 10, 4, i); }
                                    // Formation craft 6, 7 and 8 do not explode. At 0 hit points
                                    // they burst into 16 particles and three type 16 debris pieces
                                    // near the craft's centre.
                                    if (canvas.entityType[i] == 6 || canvas.entityType[i] == 7 || canvas.entityType[i] == 8) {
                                        spawnParticles(canvas, hitX << 10, hitY << 10, 2, i);
                                        canvas.objFlags[i] = 1;
                                        if (canvas.hitPoints[i] == 0) {
                                            spawnParticles(canvas, hitX << 10, hitY << 10, 16, i);
                                            canvas.entityType[i] = 0;
                                            spawnEntity(canvas, 16, 3, canvas.posX[i] + 16000, canvas.posY[i] + 16000);
                                        }
                                    }
                                } else {
                                    // A hit at 0 hit points starts the explosion. Types 3 and 14
                                    // spray 32 particles from their fixed-point position. Claws 19
                                    // and 20 burst from their tip, 90 or 10 pixels across, and
                                    // move screenX there so the explosion is drawn at the tip.
                                    canvas.explodeFrame[i] = 1; canvas.bulletLife[j] = 0;
                                    if (canvas.entityType[i] != 14 && canvas.entityType[i] != 3) {
                                        if (canvas.entityType[i] == 19) {
                                            spawnParticles(canvas, canvas.posX[i] + 90000, canvas.posY[i] + (canvas.typeHeight[canvas.entityType[i]] / 2 * 1000), 32, i);
                                            canvas.screenX[i] = (canvas.posX[i] >> 10) + 90;
                                        } else if (canvas.entityType[i] == 20) {
                                            spawnParticles(canvas, canvas.posX[i] + 10000, canvas.posY[i] + (canvas.typeHeight[canvas.entityType[i]] / 2 * 1000), 32, i);
                                            canvas.screenX[i] = (canvas.posX[i] >> 10) + 10;
                                        } else {
                                            spawnParticles(canvas, (canvas.screenX[i] << 10) + (canvas.typeWidth[canvas.entityType[i]] / 2 * 1000), (canvas.screenY[i] << 10) + (canvas.typeHeight[canvas.entityType[i]] / 2 * 1000), 16, i);
                                        }
                                    } else {
                                        spawnParticles(canvas, canvas.posX[i] + (canvas.typeWidth[canvas.entityType[i]] / 2 * 1000), canvas.posY[i] + (canvas.typeHeight[canvas.entityType[i]] / 2 * 1000), 32, i);
                                    }
                                    // Destroying a type 9 fills the whole screen with white for
                                    // this frame and sets shake to 10.
                                    if (canvas.entityType[i] == 9) { g.setColor(16777215); g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight); canvas.shake = 10; }
                                }
                            }
                        }
                    }
                    // Type-specific AI and drawing
                    switch (canvas.entityType[i]) {
                        // Boss head. It moves along its angle at its speed, writes its position to
                        // the front of the trail, and places each type 33 segment in slots 0..13
                        // on an older trail entry: slot 0 takes entry 55 and slot 13 entry 3, four
                        // entries apart, so the body follows the head's path.
                        case 32: {
                            int anyHit = 0;
                            int[] exitX = {70, 260, 70, -60};
                            int[] exitY = {250, 100, -60, 100};
                            // If any boss piece in slots 0..15 is flagged, the head switches to
                            // its hit image.
                            for (int k = 0; k < 16; k++) {
                                if (canvas.objFlags[k] > 0 && (canvas.entityType[k] == 32 || canvas.entityType[k] == 33)) { anyHit = 1; }
                            }
                            canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * canvas.speed[i];
                            canvas.posY[i] += canvas.sinTable[canvas.angle[i]] * canvas.speed[i];
                            canvas.trailX[0] = canvas.posX[i];
                            canvas.trailY[0] = canvas.posY[i];
                            for (int k = 0; k < 56; k += 4) {
                                if (canvas.entityType[k >> 2] == 33) {
                                    canvas.posX[k >> 2] = canvas.trailX[55 - k];
                                    canvas.posY[k >> 2] = canvas.trailY[55 - k];
                                }
                            }
                            // Shifts the trail back one place after the segments have read it, so
                            // entry k holds where the head was k frames ago.
                            for (int k = 55; k > 0; k--) {
                                canvas.trailX[k] = canvas.trailX[k - 1];
                                canvas.trailY[k] = canvas.trailY[k - 1];
                            }
                            canvas.screenX[i] = canvas.posX[i] >> 10;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            if (anyHit == 1) {
                                if (canvas.objFlags[i] > 0) { canvas.objFlags[i]--; }
                                g.drawImage(canvas.bigImages[3], canvas.screenX[i], canvas.screenY[i], 0);
                            } else {
                                g.drawImage(canvas.bigImages[0], canvas.screenX[i], canvas.screenY[i], 0);
                            }
                            g.setColor(16711680);
                            // Two pupils are drawn 10 units toward the ship from the eye
                            // positions, so they follow the player.
                            int aim = Data.angleTo(canvas.screenX[i] + 22, canvas.screenY[i] + 20, canvas.shipX, canvas.shipY);
                            g.fillArc(canvas.screenX[i] + 16 + ((canvas.cosTable[aim] * 10) >> 10), canvas.screenY[i] + 16 + ((canvas.sinTable[aim] * 10) >> 10), 2, 6, 0, 360);
                            g.fillArc(canvas.screenX[i] + 29 + ((canvas.cosTable[aim] * 10) >> 10), canvas.screenY[i] + 16 + ((canvas.sinTable[aim] * 10) >> 10), 2, 6, 0, 360);
                            // bossTimer runs a 500-frame cycle. Frames 100..199 steer at rate 4
                            // toward the current exit point and speed up to 24, frame 200 jumps to
                            // the negated exit point, and every other frame chases the ship at
                            // speed 16 and rate 16. Example for pattern 0: the exit is (70, 250)
                            // and re-entry is at (-70 << 10, -250 << 10).
                            canvas.bossTimer++;
                            if (canvas.bossTimer >= 100 && canvas.bossTimer < 200) {
                                canvas.steerTo(i, Data.angleTo(canvas.screenX[i], canvas.screenY[i], exitX[canvas.bossPattern], exitY[canvas.bossPattern]), 4);
                                if (canvas.speed[i] < 24) { canvas.speed[i]++; }
                            } else if (canvas.bossTimer == 200) {
                                canvas.posX[i] = -(exitX[canvas.bossPattern] << 10);
                                canvas.posY[i] = -(exitY[canvas.bossPattern] << 10);
                            } else {
                                canvas.speed[i] = 16;
                                canvas.steerTo(i, Data.angleTo(canvas.screenX[i], canvas.screenY[i], canvas.shipX, canvas.shipY), 16);
                            }
                            // At 500 the cycle restarts with the next of the four exit points,
                            // wrapping back to the first.
                            if (canvas.bossTimer == 500) {
                                canvas.bossTimer = 0; canvas.bossPattern++;
                                if (canvas.bossPattern >= exitX.length) { canvas.bossPattern = 0; }
                            }
                            break;
                        }
                        // Boss segment. It faces slot 14, stays hidden until counter has counted
                        // down to 0, and fires a type 15 shot every 64..127 frames.
                        case 33: {
                            int anyHit = 0;
                            canvas.angle[i] = Data.angleTo(canvas.screenX[i], canvas.screenY[i], canvas.screenX[14], canvas.screenY[14]);
                            for (int k = 0; k < 16; k++) {
                                if (canvas.objFlags[k] > 0 && (canvas.entityType[k] == 32 || canvas.entityType[k] == 33)) { anyHit = 1; }
                            }
                            // Its position comes from the head's trail, so only the screen
                            // coordinates are refreshed here.
                            if (canvas.counter[i] == 0) {
                                canvas.screenX[i] = canvas.posX[i] >> 10; canvas.screenY[i] = canvas.posY[i] >> 10;
                                if (anyHit > 0) {
                                    g.drawImage(canvas.bigImages[2], canvas.screenX[i], canvas.screenY[i], 0);
                                    if (canvas.objFlags[i] > 0) {
                                        // bossHealth starts at 0 and goes negative, and Java's %
                                        // gives 0 on every tenth hit (-10, -20, ...). Each tenth
                                        // hit frees slot bossSegment, advances bossSegment and
                                        // scores 1000.
                                        canvas.objFlags[i]--; canvas.bossHealth--;
                                        if (canvas.bossHealth % 10 == 0) {
                                            canvas.entityType[canvas.bossSegment] = 0;
                                            canvas.bossSegment++;
                                            advanceStage(canvas, 1000);
                                            // After the fourteenth removal, slots 0..13 are gone.
                                            // 5000 more points are added, slot 14 is freed, and
                                            // break leaves the switch before the firing step.
                                            if (canvas.bossSegment == 14) {
                                                advanceStage(canvas, 5000);
                                                canvas.entityType[canvas.bossSegment] = 0;
                                                break;
                                            } else {
                                                spawnParticles(canvas, (canvas.screenX[i] << 10) + 16000, (canvas.screenY[i] << 10) + 16000, 32, i);
                                            }
                                        }
                                    }
                                } else {
                                    g.drawImage(canvas.bigImages[1], canvas.screenX[i], canvas.screenY[i], 0);
                                }
                            } else {
                                canvas.counter[i]--;
                            }
                            if (canvas.fireTimer[i] == 0) {
                                // + binds tighter than <<, so this is (screenX + 7) << 10, the
                                // same as the parenthesised form used by type 1.
                                spawnEntity(canvas, 15, 1, canvas.screenX[i] + 7 << 10, canvas.screenY[i] + 12 << 10);
                                canvas.fireTimer[i] = Math.abs(canvas.random.nextInt() % 64) + 64;
                            } else {
                                canvas.fireTimer[i]--;
                            }
                            break;
                        }
                        case 1: {
                            // Falls at 1000 + 50 per level plus a cosine surge of 10 table units.
                            // It swings sideways around x 88000 with an amplitude that grows with
                            // screenY + 150, so the sweep widens lower down.
                            canvas.posY[i] += (1000 + canvas.level * 50) + (canvas.cosTable[canvas.angle[i]] * 10);
                            canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                            canvas.posX[i] = (canvas.sinTable[canvas.angle[i]] * (canvas.screenY[i] + 150)) + 88000;
                            // The phase advances 10 + level degrees per frame and is wrapped once.
                            canvas.angle[i] += 10 + canvas.level;
                            if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                            // Drawn and aged only once it is within 8 pixels of the top. Past
                            // screenHeight the slot is freed but still drawn for this frame.
                            if (canvas.screenY[i] >= -8) {
                                if (canvas.screenY[i] > canvas.screenHeight) { canvas.entityType[i] = 0; }
                                canvas.screenX[i] = (canvas.posX[i] >> 10) + canvas.offsetX[i];
                                g.drawImage(canvas.g1Images[((FenbeVanCanvas.frame & 7) >> 1)], canvas.screenX[i], canvas.screenY[i], 0);
                                // From level 2 on, the last 16 frames before a shot draw a
                                // two-pixel warning line below the gun. Then a type 15 shot spawns
                                // and the timer reloads to 32..63.
                                if (canvas.fireTimer[i] < 16 && canvas.level > 1) {
                                    g.setColor(16760832);
                                    g.drawLine(canvas.screenX[i] + 7, canvas.screenY[i] + 12, canvas.screenX[i] + 7, canvas.screenY[i] + 18);
                                    g.drawLine(canvas.screenX[i] + 8, canvas.screenY[i] + 12, canvas.screenX[i] + 8, canvas.screenY[i] + 18);
                                }
                                if (canvas.fireTimer[i] == 0 && canvas.level > 1) {
                                    spawnEntity(canvas, 15, 1, (canvas.screenX[i] + 7) << 10, (canvas.screenY[i] + 12) << 10);
                                    canvas.fireTimer[i] = Math.abs(canvas.random.nextInt() % 32) + 32;
                                } else {
                                    canvas.fireTimer[i]--;
                                }
                            }
                            break;
                        }
                        case 2: {
                            int[] frames = {0, 1, 2, 3, 0, 1, 2, 3};
                            // Does nothing while exploding.
                            if (canvas.explodeFrame[i] > 0) { break; }
                            canvas.posY[i] += 1000 + canvas.level * 50;
                            canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                            // At 1 hit point the craft splits, once only: counter drops to 0 and
                            // two halves, types 27 and 28, spawn at its pixel position.
                            if (canvas.hitPoints[i] == 1 && canvas.counter[i] != 0) {
                                canvas.counter[i] = 0;
                                spawnEntity(canvas, 27, 1, canvas.posX[i] >> 10, canvas.posY[i] >> 10);
                                spawnEntity(canvas, 28, 1, canvas.posX[i] >> 10, canvas.posY[i] >> 10);
                            }
                            if (canvas.screenY[i] >= -32) {
                                // A split craft dives 6000 units a frame and steps 2000 toward the
                                // ship's x, holding still within 2 pixels of it. A whole craft
                                // sways on the sine of its phase instead.
                                if (canvas.counter[i] == 0) {
                                    canvas.posY[i] += 6000;
                                    if (canvas.screenX[i] < canvas.shipX - 2) { canvas.posX[i] += 2000; }
                                    else if (canvas.screenX[i] > canvas.shipX + 2) { canvas.posX[i] -= 2000; }
                                } else {
                                    canvas.posX[i] += canvas.sinTable[canvas.angle[i]] * 16;
                                }
                                canvas.angle[i] += 10 + canvas.level;
                                if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                                if (canvas.screenY[i] > 200) { canvas.entityType[i] = 0; }
                                canvas.screenX[i] = (canvas.posX[i] >> 10) + canvas.offsetX[i] + canvas.scrollX;
                                canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                                if (canvas.counter[i] == 0) {
                                    g.drawImage(canvas.g2Images[4], canvas.screenX[i], canvas.screenY[i], 0);
                                } else {
                                    g.drawImage(canvas.g2Images[frames[(FenbeVanCanvas.frame >> 1) & 7]], canvas.screenX[i], canvas.screenY[i], 0);
                                }
                            }
                            break;
                        }
                        case 3: {
                            canvas.posY[i] += 1000 + canvas.level * 50;
                            // An explosion set earlier this frame frees the slot at once, so type
                            // 3 shows only the 32-particle burst and no animation.
                            if (canvas.screenY[i] > canvas.screenHeight || canvas.explodeFrame[i] > 0) { canvas.entityType[i] = 0; break; }
                            // Stays still sideways and undrawn until it is within 72000 units of
                            // the top.
                            if (canvas.posY[i] < -72000) { break; }
                            canvas.posX[i] += canvas.speed[i];
                            canvas.screenX[i] = canvas.posX[i] / 1000;
                            canvas.screenY[i] = canvas.posY[i] / 1000;
                            if (canvas.objFlags[i] > 0) {
                                g.drawImage(canvas.g4Images[1], canvas.screenX[i], canvas.screenY[i], 0);
                                canvas.objFlags[i]--;
                            } else {
                                g.drawImage(canvas.g4Images[0], canvas.screenX[i], canvas.screenY[i], 0);
                            }
                            // + binds before &, so this fires a type 4 shot when (frame + 4 i) &
                            // 31 is 0. That is once every 32 frames, with slots offset by 4 frames
                            // from each other.
                            if ((FenbeVanCanvas.frame + (i * 4) & 31) == 0 && canvas.screenY[i] > -40) {
                                spawnEntity(canvas, 4, 1, canvas.posX[i] + 64000, canvas.posY[i] + 62000);
                            }
                            break;
                        }
                        case 4: case 18: {
                            // Shots leave play outside x 0..180000 or y 0..200000, roughly the
                            // screen in fixed point.
                            if (canvas.posY[i] > 200000 || canvas.posY[i] < 0 || canvas.posX[i] < 0 || canvas.posX[i] > 180000) { canvas.entityType[i] = 0; break; }
                            if (canvas.explodeFrame[i] > 0) { break; }
                            // Each frame, type 18 moves 20 times the table value and type 4 moves
                            // 15 times.
                            if (canvas.entityType[i] == 18) {
                                canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * 20;
                                canvas.posY[i] += canvas.sinTable[canvas.angle[i]] * 20;
                            } else {
                                canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * 15;
                                canvas.posY[i] += canvas.sinTable[canvas.angle[i]] * 15;
                            }
                            canvas.screenX[i] = canvas.posX[i] / 1000;
                            canvas.screenY[i] = canvas.posY[i] / 1000;
                            // Type 18 is drawn as a short three-line streak along its heading,
                            // 1/25 of a table value long.
                            if (canvas.entityType[i] == 18) {
                                g.setColor(65280);
                                g.drawLine(canvas.screenX[i], canvas.screenY[i], canvas.screenX[i] + canvas.cosTable[canvas.angle[i]] / 25, canvas.screenY[i] + canvas.sinTable[canvas.angle[i]] / 25);
                                g.drawLine(canvas.screenX[i] + 1, canvas.screenY[i], canvas.screenX[i] + canvas.cosTable[canvas.angle[i]] / 25 + 1, canvas.screenY[i] + canvas.sinTable[canvas.angle[i]] / 25);
                                g.drawLine(canvas.screenX[i], canvas.screenY[i] + 1, canvas.screenX[i] + canvas.cosTable[canvas.angle[i]] / 25, canvas.screenY[i] + canvas.sinTable[canvas.angle[i]] / 25 + 1);
                            } else {
                                g.drawImage(canvas.alienShotImages[FenbeVanCanvas.frame & 1], canvas.screenX[i], canvas.screenY[i], 0);
                            }
                            break;
                        }
                        case 6: case 7: case 8: case 16: {
                            // In moveMode 0 the craft only falls until it reaches the top of the
                            // screen, and after that it also moves sideways.
                            if (canvas.moveMode[i] != 0 || canvas.screenY[i] >= 0) {
                                canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * canvas.speed[i];
                            }
                            canvas.posY[i] += canvas.sinTable[canvas.angle[i]] * canvas.speed[i];
                            canvas.screenX[i] = (canvas.posX[i] >> 10) + canvas.scrollX;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            // Removal depends on moveMode: 0 at the bottom edge, 1 when its
                            // lifetime runs out, and 2 as soon as it leaves the 180-pixel-wide
                            // screen in any direction.
                            if (canvas.moveMode[i] == 0 && canvas.screenY[i] > canvas.screenHeight) { canvas.entityType[i] = 0; }
                            if (canvas.moveMode[i] == 1 && canvas.lifetime[i] <= 0) { canvas.entityType[i] = 0; }
                            if (canvas.moveMode[i] == 2 && (canvas.screenX[i] < 0 || canvas.screenX[i] > 180 || canvas.screenY[i] < 0 || canvas.screenY[i] > canvas.screenHeight)) { canvas.entityType[i] = 0; }
                            if (canvas.moveMode[i] == 1) { canvas.lifetime[i]--; }
                            // counter picks the model. 8, 9 and 10 are the three formation shapes
                            // at scales 2000, 3000 and 4000, drawn 20 pixels in; any other value,
                            // such as debris with counter 0, uses droneShape at 5000, drawn 4
                            // pixels in.
                            if (canvas.counter[i] == 8) {
                                canvas.drawModel(g, canvas.craftShape, Data.smallMesh, canvas.screenX[i] + 20, canvas.screenY[i] + 20, 2000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            } else if (canvas.counter[i] == 9) {
                                canvas.drawModel(g, canvas.largeDroneCopy, Data.mediumMesh, canvas.screenX[i] + 20, canvas.screenY[i] + 20, 3000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            } else if (canvas.counter[i] == 10) {
                                canvas.drawModel(g, canvas.largeDroneShape, Data.largeMesh, canvas.screenX[i] + 20, canvas.screenY[i] + 20, 4000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            } else {
                                canvas.drawModel(g, canvas.droneShape, Data.largeMesh, canvas.screenX[i] + 4, canvas.screenY[i] + 4, 5000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            }
                            if (canvas.objFlags[i] > 0) { canvas.objFlags[i]--; }
                            // Spins by 10 degrees of yaw and 5 degrees of roll per frame, each
                            // wrapped once.
                            canvas.yaw[i] += 10;
                            if (canvas.yaw[i] >= 360) { canvas.yaw[i] -= 360; }
                            canvas.roll[i] += 5;
                            if (canvas.roll[i] >= 360) { canvas.roll[i] -= 360; }
                            break;
                        }
                        case 9: {
                            int[] frames = {0, 1, 2, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};
                            // Falls at 1500 + 50 per level, faster than the other level-speed
                            // types.
                            canvas.posY[i] += 1500 + canvas.level * 50;
                            canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                            if (canvas.screenY[i] > 200) { canvas.entityType[i] = 0; }
                            else if (canvas.screenY[i] >= -8 && canvas.explodeFrame[i] <= 0) {
                                canvas.screenX[i] = (canvas.posX[i] / 1000) + canvas.scrollX;
                                // Once on screen it chases the ship, moving by its angle value
                                // each frame. It stops while screenX is between shipX + 7 and
                                // shipX + 9, a two-pixel dead zone.
                                if (canvas.posY[i] > 0) {
                                    if (canvas.screenX[i] > canvas.shipX + 9) { canvas.posX[i] -= canvas.angle[i]; }
                                    else if (canvas.screenX[i] < canvas.shipX + 7) { canvas.posX[i] += canvas.angle[i]; }
                                }
                                if (canvas.objFlags[i] > 0) {
                                    g.drawImage(canvas.g3Images[4], canvas.screenX[i], canvas.screenY[i], 0);
                                    canvas.objFlags[i]--;
                                } else {
                                    g.drawImage(canvas.g3Images[((FenbeVanCanvas.frame & 7) >> 1)], canvas.screenX[i], canvas.screenY[i], 0);
                                }
                                canvas.counter[i]++;
                                if (canvas.counter[i] >= 6) { canvas.counter[i] = 0; }
                            }
                            break;
                        }
                        case 11: {
                            int[] frames = {0, 1, 2, 1};
                            // wobble rises from 0 to 16 and falls back over 16 steps, pulsing the
                            // orbit outwards. counter moves one step on odd frames, so one pulse
                            // lasts 32 frames.
                            int[] wobble = {0, 2, 4, 6, 8, 10, 12, 14, 16, 14, 12, 10, 8, 6, 4, 2};
                            canvas.posY[i] += 1000 + canvas.level * 50;
                            if (canvas.posY[i] < -32000) { break; }
                            if (canvas.posY[i] > 210000) { canvas.entityType[i] = 0; break; }
                            if (canvas.explodeFrame[i] > 0) { break; }
                            canvas.angle[i] += 10;
                            if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                            // The screen position is the centre in posX and posY, plus radius
                            // offsetX along the angle, plus the pulse. The angle turns 10 degrees
                            // a frame.
                            canvas.screenX[i] = ((canvas.posX[i] + canvas.cosTable[canvas.angle[i]] * canvas.offsetX[i]) / 1000) + canvas.scrollX + ((canvas.cosTable[canvas.angle[i]] * wobble[canvas.counter[i] & 15]) / 200);
                            canvas.screenY[i] = ((canvas.posY[i] + canvas.sinTable[canvas.angle[i]] * canvas.offsetX[i]) / 1000) + canvas.sinTable[canvas.angle[i]] * wobble[canvas.counter[i] & 15] / 200;
                            if ((FenbeVanCanvas.frame & 1) == 1) { canvas.counter[i]++; }
                            // A harmful bolt runs from the orb to a point 8 pixels left of and 8
                            // below the group's centre, so the four orbs form spokes that can
                            // strike the ship.
                            drawZigzag(canvas, g, canvas.screenX[i], canvas.screenY[i], (canvas.posX[i] >> 10) - 8, (canvas.posY[i] >> 10) + 8, 1);
                            g.drawImage(canvas.g5Images[FenbeVanCanvas.frame >> 0 & 3], canvas.screenX[i], canvas.screenY[i], 0);
                            break;
                        }
                        case 12: case 13: case 23: case 26: case 29: case 30: {
                            // Pickups fall 1000 units a frame and weave by the cosine of an angle
                            // that turns 10 degrees a frame.
                            canvas.posY[i] += 1000;
                            canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                            if (canvas.screenY[i] > 200) { canvas.entityType[i] = 0; break; }
                            if (canvas.posY[i] < -8) { break; }
                            canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * 5;
                            canvas.angle[i] += 10;
                            if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                            canvas.screenX[i] = (canvas.posX[i] / 1000) + canvas.scrollX;
                            canvas.screenY[i] = (canvas.posY[i] / 1000) + canvas.offsetY[i];
                            // Drawn on two of every four frames, so they blink. Types 12 and 13
                            // use bossImages 0 and 1, through type - 12.
                            if ((FenbeVanCanvas.frame & 3) < 2) {
                                if (canvas.entityType[i] == 30) { g.drawImage(canvas.bossImages[4], canvas.screenX[i], canvas.screenY[i], 0); }
                                else if (canvas.entityType[i] == 29) { g.drawImage(canvas.bossImages[3], canvas.screenX[i], canvas.screenY[i], 0); }
                                else if (canvas.entityType[i] == 23) { g.drawImage(canvas.bossImages[2], canvas.screenX[i], canvas.screenY[i], 0); }
                                else if (canvas.entityType[i] == 26) { g.drawImage(canvas.orbiterImages[0], canvas.screenX[i], canvas.screenY[i], 0); }
                                else { g.drawImage(canvas.bossImages[canvas.entityType[i] - 12], canvas.screenX[i], canvas.screenY[i], 0); }
                            }
                            break;
                        }
                        case 14: {
                            canvas.posY[i] += 1000;
                            // Past y 230000 the slot is freed unless it is exploding.
                            if (canvas.posY[i] > 230000 || canvas.explodeFrame[i] > 0) { if (canvas.explodeFrame[i] == 0) canvas.entityType[i] = 0; break; }
                            if (canvas.posY[i] < -50000) { break; }
                            canvas.screenX[i] = canvas.posX[i] / 1000;
                            canvas.screenY[i] = canvas.posY[i] / 1000;
                            if (canvas.objFlags[i] > 0) {
                                g.drawImage(canvas.mothershipImages[1], canvas.screenX[i], canvas.screenY[i], 0);
                                canvas.objFlags[i]--;
                            } else {
                                g.drawImage(canvas.mothershipImages[0], canvas.screenX[i], canvas.screenY[i], 0);
                            }
                            // Every 32 frames, staggered by slot, while on screen and at least 20
                            // pixels above the ship, it drops two type 4 shots 16000 units apart.
                            if ((FenbeVanCanvas.frame + (i * 4) & 31) == 0 && canvas.posY[i] > 0 && canvas.screenY[i] < canvas.shipY - 20) {
                                spawnEntity(canvas, 4, 1, canvas.posX[i] + 20000, canvas.posY[i] + 40000);
                                spawnEntity(canvas, 4, 1, canvas.posX[i] + 36000, canvas.posY[i] + 40000);
                            }
                            break;
                        }
                        case 15: {
                            // Enemy shot that falls straight down at 4000 + 50 per level per
                            // frame.
                            canvas.posY[i] += 4000 + canvas.level * 50;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            if (canvas.screenY[i] >= -8) {
                                if (canvas.screenY[i] > 200) { canvas.entityType[i] = 0; }
                                canvas.screenX[i] = canvas.posX[i] >> 10;
                                // screenY & 112 is 0..112 and is added to the low byte of the
                                // colour, so the shot's tint changes as it falls.
                                int shade = canvas.screenY[i] & 112;
                                g.setColor(16776960 + shade);
                                g.drawLine(canvas.screenX[i], canvas.screenY[i], canvas.screenX[i], canvas.screenY[i] + 6);
                                g.drawLine(canvas.screenX[i] + 1, canvas.screenY[i], canvas.screenX[i] + 1, canvas.screenY[i] + 6);
                            }
                            break;
                        }
                        // Ground guns. While introFlight is on they scroll past at 8000 a frame;
                        // otherwise type 17 moves at the level speed and takes scrollX, and types
                        // 22 and 24 move 2000 a frame.
                        case 17: case 22: case 24: {
                            if (canvas.entityType[i] == 17) {
                                if (canvas.introFlight > 0) { canvas.posY[i] += 8000; } else { canvas.posY[i] += 1000 + canvas.level * 50; }
                                canvas.screenX[i] = (canvas.posX[i] >> 10) + canvas.scrollX;
                            } else {
                                if (canvas.introFlight > 0) { canvas.posY[i] += 8000; } else { canvas.posY[i] += 2000; }
                                canvas.screenX[i] = canvas.posX[i] >> 10;
                            }
                            if (canvas.posY[i] < -70000) { break; }
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            if (canvas.screenY[i] > 220 || canvas.explodeFrame[i] > 0) { canvas.entityType[i] = 0; break; }
                            // yaw is the angle to the ship plus 270, and aimAngle adds 90 more, so
                            // after wrapping aimAngle equals the angle to the ship. Example: an
                            // angle of 30 gives yaw 300 and aimAngle 390 - 360 = 30.
                            canvas.yaw[i] = Data.angleTo(canvas.screenX[i], canvas.screenY[i], canvas.shipX, canvas.shipY) + 270;
                            if (canvas.yaw[i] >= 360) { canvas.yaw[i] -= 360; }
                            int aimAngle = canvas.yaw[i] + 90;
                            if (aimAngle >= 360) { aimAngle -= 360; }
                            if (canvas.entityType[i] == 17) {
                                if (canvas.objFlags[i] == 0) { g.drawImage(canvas.panelImage, canvas.screenX[i], canvas.screenY[i], 0); }
                                else { g.drawImage(canvas.cursorImage, canvas.screenX[i], canvas.screenY[i], 0); canvas.objFlags[i]--; }
                                // The barrel model sits 1/50 of a table value along the aim from
                                // the gun's pivot, which is (18, 13) for type 17 and (34, 28) for
                                // type 22.
                                canvas.drawFacesFlat(g, canvas.rockShape, Data.turretMesh, canvas.screenX[i] + (canvas.cosTable[aimAngle] / 50) + 18, canvas.screenY[i] + (canvas.sinTable[aimAngle] / 50) + 13, 4000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            } else if (canvas.entityType[i] == 22) {
                                if (canvas.objFlags[i] == 0) { g.drawImage(canvas.hudImage, canvas.screenX[i], canvas.screenY[i], 0); }
                                else { g.drawImage(canvas.arrowImage, canvas.screenX[i], canvas.screenY[i], 0); canvas.objFlags[i]--; }
                                canvas.drawFacesFlat(g, canvas.rockShape, Data.turretMesh, canvas.screenX[i] + (canvas.cosTable[aimAngle] / 50) + 34, canvas.screenY[i] + (canvas.sinTable[aimAngle] / 50) + 28, 4000, canvas.yaw[i], canvas.roll[i], canvas.objFlags[i]);
                            } else {
                                if (canvas.objFlags[i] == 0) { g.drawImage(canvas.keyImage, canvas.screenX[i], canvas.screenY[i], 0); }
                                else { g.drawImage(canvas.boxImage, canvas.screenX[i], canvas.screenY[i], 0); canvas.objFlags[i]--; }
                            }
                            // When counter reaches 0 the gun fires and reloads to 32..63 frames.
                            // Types 17 and 22 spawn a type 18 shot 1/20 of a table value out along
                            // the barrel; type 24 spawns a type 25 spiral at its pixel centre,
                            // which spawnEntity scales itself.
                            if (canvas.counter[i] == 0) {
                                if (canvas.entityType[i] == 17) {
                                    spawnEntity(canvas, 18, 1, ((canvas.screenX[i] - 4) + (canvas.cosTable[aimAngle] / 20) + 18) << 10, (canvas.screenY[i] + 2 + (canvas.sinTable[aimAngle] / 20) + 13) << 10);
                                } else if (canvas.entityType[i] == 22) {
                                    spawnEntity(canvas, 18, 1, ((canvas.screenX[i] - 4) + (canvas.cosTable[aimAngle] / 20) + 34) << 10, (canvas.screenY[i] + 2 + (canvas.sinTable[aimAngle] / 20) + 28) << 10);
                                } else {
                                    spawnEntity(canvas, 25, 1, canvas.screenX[i] + 8, canvas.screenY[i] + 8);
                                }
                                canvas.counter[i] = Math.abs(canvas.random.nextInt() % 32) + 32;
                            } else {
                                canvas.counter[i]--;
                            }
                            break;
                        }
                        case 19: case 20: {
                            int[] blink = {0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0};
                            if (canvas.explodeFrame[i] > 0) { break; }
                            // Claws swing sideways by 100 times the sine of their phase while
                            // sinking 500 units a frame. Type 19 swings around -25000, and type 20
                            // mirrors it around 105000.
                            if (canvas.entityType[i] == 19) { canvas.posX[i] = -25000 + canvas.sinTable[canvas.angle[i]] * 100; }
                            else { canvas.posX[i] = 105000 - canvas.sinTable[canvas.angle[i]] * 100; }
                            canvas.posY[i] += 500;
                            canvas.angle[i] += 5;
                            if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                            canvas.screenX[i] = canvas.posX[i] >> 10;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            if (canvas.screenY[i] > canvas.screenHeight) { canvas.entityType[i] = 0; }
                            if (canvas.entityType[i] == 19) {
                                g.drawImage(canvas.clawImages[0], canvas.screenX[i], canvas.screenY[i], 0);
                                // The angle steps by 5 from a multiple of 5, so it equals 50 once
                                // in every 72-frame turn. At that moment type 19 fires a beam from
                                // 90000 units to its right, and type 20 fires one starting at x
                                // -10000.
                                if (canvas.angle[i] == 50) { spawnEntity(canvas, 21, 1, canvas.posX[i] + 90000, canvas.posY[i] + 14000); }
                                // blink is indexed by frame & 15, so only its first 16 entries are
                                // used, and it shows the claw's flash image on the frames marked
                                // 1.
                                if (blink[FenbeVanCanvas.frame & 15] == 1) { g.drawImage(canvas.clawImages[2], canvas.screenX[i] + 76, canvas.screenY[i], 0); }
                            } else {
                                g.drawImage(canvas.clawImages[1], canvas.screenX[i], canvas.screenY[i], 0);
                                if (canvas.angle[i] == 50) { spawnEntity(canvas, 21, 1, -10000, canvas.posY[i] + 14000); }
                                if (blink[FenbeVanCanvas.frame & 15] == 1) { g.drawImage(canvas.clawImages[3], canvas.screenX[i], canvas.screenY[i], 0); }
                            }
                            break;
                        }
                        case 21: {
                            canvas.posY[i] += 500;
                            canvas.screenX[i] = canvas.posX[i] >> 10;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            // Harmful bolt reaching 100 pixels to the right of the beam's position
                            // and sinking with it. It lasts the 20 frames set at spawn.
                            drawZigzag(canvas, g, canvas.screenX[i], canvas.screenY[i], canvas.screenX[i] + 100, canvas.screenY[i] + 1, 1);
                            canvas.counter[i]--;
                            if (canvas.counter[i] == 0) { canvas.entityType[i] = 0; }
                            break;
                        }
                        // Spiral shot. It sinks 2000 a frame and also moves along an angle that
                        // turns 10 degrees a frame, at a speed given by counter, which grows by
                        // one on odd frames; it is freed when counter reaches 50, about 100 frames
                        // after launch.
                        case 25: {
                            canvas.posY[i] += 2000;
                            canvas.posX[i] += canvas.cosTable[canvas.angle[i]] * canvas.counter[i];
                            canvas.posY[i] += canvas.sinTable[canvas.angle[i]] * canvas.counter[i];
                            canvas.angle[i] += 10;
                            if (canvas.angle[i] >= 360) { canvas.angle[i] -= 360; }
                            if ((FenbeVanCanvas.frame & 1) == 1) { canvas.counter[i]++; }
                            if (canvas.counter[i] == 50) { canvas.entityType[i] = 0; }
                            canvas.screenX[i] = canvas.posX[i] >> 10;
                            canvas.screenY[i] = canvas.posY[i] >> 10;
                            g.drawImage(canvas.alienShotImages[FenbeVanCanvas.frame & 1], canvas.screenX[i], canvas.screenY[i], 0);
                            break;
                        }
                        // The two halves of a split type 2 craft fall at the level speed while
                        // type 27 slides left and type 28 slides right, 2000 a frame each. Each is
                        // freed once past its screen edge.
                        case 27: case 28: {
                            canvas.posY[i] += 1000 + canvas.level * 50;
                            canvas.screenX[i] = (canvas.posX[i] >> 10) + canvas.offsetX[i] + canvas.scrollX;
                            canvas.screenY[i] = (canvas.posY[i] >> 10) + canvas.offsetY[i];
                            if (canvas.entityType[i] == 27) {
                                g.drawImage(canvas.g2Images[5], canvas.screenX[i], canvas.screenY[i], 0);
                                canvas.posX[i] -= 2000;
                                if (canvas.screenX[i] < -20) { canvas.entityType[i] = 0; }
                            } else {
                                g.drawImage(canvas.g2Images[6], canvas.screenX[i], canvas.screenY[i], 0);
                                canvas.posX[i] += 2000;
                                if (canvas.screenX[i] > 190) { canvas.entityType[i] = 0; }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // Besides an empty field, this waits until deathTimer, levelCompleteUntil and
        // levelMessageUntil are all 0.
        if (empty != 0 && canvas.deathTimer == 0 && canvas.levelCompleteUntil == 0 && canvas.levelMessageUntil == 0) {
            // Data.waves is indexed by level - 1, so level starts at 1. Past the last wave, the
            // index resets, levelCompleteUntil is set one second ahead and nothing spawns.
            if (canvas.waveIndex >= Data.waves[canvas.level - 1].length) {
                canvas.waveIndex = 0;
                canvas.levelCompleteUntil = System.currentTimeMillis() + 1000;
                return;
            }
            // A wave is a flat list of four-int records (type, count, x, y), each passed straight
            // to spawnEntity, so its length must be a multiple of 4.
            for (int i = 0; i < Data.waves[canvas.level - 1][canvas.waveIndex].length; i += 4) {
                spawnEntity(canvas, Data.waves[canvas.level - 1][canvas.waveIndex][i], Data.waves[canvas.level - 1][canvas.waveIndex][i + 1], Data.waves[canvas.level - 1][canvas.waveIndex][i + 2], Data.waves[canvas.level - 1][canvas.waveIndex][i + 3]);
            }
            // Records the scroll position at which this wave began as the checkpoint.
            canvas.checkpointRow = canvas.scrollRow;
            canvas.checkpointOffset = canvas.scrollY[0];
            canvas.waveIndex++;
        }
    }

    /**
     * Ignored while shieldTime or hitFlash is active. Otherwise hurtTimer is set to 2 and one
     * energy is lost, and reaching 0 shows message 1. A hit taken at 0 energy starts the death
     * timer, so the last energy point still takes one more hit to die.
     */
    public final void onShipHit(FenbeVanCanvas canvas) {
        if (canvas.shieldTime == 0 && canvas.hitFlash == 0) {
            canvas.hurtTimer = 2;
            if (canvas.energy > 0) {
                canvas.energy--;
                if (canvas.energy == 0) { canvas.showMessage(1, 2000, true); }
            } else {
                canvas.deathTimer = 1;
            }
        }
    }

    /**
     * Adds points both to the score and to a separate bonus counter that awards extra lives.
     */
    public final void advanceStage(FenbeVanCanvas canvas, int points) {
        // Extra-life thresholds in order are 5000, then 20000, then 5000, then 25000 for every
        // later life, because bonusStep stops at 3.
        int[] sub = {5000, 20000, 5000, 25000};
        int before = FenbeVanCanvas.score;
        FenbeVanCanvas.score += points;
        FenbeVanCanvas.bonusScore += points;
        // At most one life is awarded per call, and the overflow carries over. Example: with
        // bonusStep 0, bonusScore 4500 and 1000 points, 5500 reaches 5000, leaving 500 with
        // bonusStep 1 and one more life; the next life needs 20000.
        if (FenbeVanCanvas.bonusScore >= sub[FenbeVanCanvas.bonusStep]) {
            FenbeVanCanvas.bonusScore -= sub[FenbeVanCanvas.bonusStep];
            if (FenbeVanCanvas.bonusStep < 3) { FenbeVanCanvas.bonusStep++; }
            canvas.lives++;
            canvas.showMessage(7, 2000, true);
        }
    }

    /**
     * Loads one batch of PNGs from /FenbeVan/gfx/ per call, chosen by stage 2 to 7; any other
     * value loads nothing. Each batch has to run before the drawing that uses its images.
     */
    public final void loadImages(FenbeVanCanvas canvas, int stage) {
        int i = 0;
        String base = "/FenbeVan/gfx/";
        String gfx;
        // If any file cannot be read, the batch ends there. Images after it stay as they were, and
        // no error reaches the caller.
        try {
            if (stage == 2) { gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("title3.png")); canvas.titleLogo = Image.createImage(gfx); }
            if (stage == 3) { gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back.png")); canvas.backgrounds[0] = Image.createImage(gfx); }
            if (stage == 4) {
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("title2.png")); canvas.titleBanner = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back2.png")); canvas.backgrounds[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back3.png")); canvas.backgrounds[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back4.png")); canvas.backgrounds[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back5.png")); canvas.backgrounds[4] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("back6.png")); canvas.backgrounds[5] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("b1.png")); canvas.backgrounds[8] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("b2.png")); canvas.backgrounds[9] = Image.createImage(gfx);
                // backgrounds[6] shares the image already loaded as backgrounds[1].
                canvas.backgrounds[6] = canvas.backgrounds[1];
            }
            if (stage == 5) {
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("lship.png")); canvas.livesIcon = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship.png")); canvas.shipImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship2.png")); canvas.shipImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship3.png")); canvas.shipImages[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship4.png")); canvas.shipImages[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship5.png")); canvas.shipImages[4] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship6.png")); canvas.shipImages[5] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship7.png")); canvas.shipImages[6] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ship8.png")); canvas.shipImages[7] = Image.createImage(gfx);
            }
            if (stage == 6) {
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("flash1.png")); canvas.flashImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("flash2.png")); canvas.flashImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g10000.png")); canvas.g1Images[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g10001.png")); canvas.g1Images[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g10002.png")); canvas.g1Images[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g10003.png")); canvas.g1Images[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20000.png")); canvas.g2Images[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20001.png")); canvas.g2Images[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20002.png")); canvas.g2Images[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20003.png")); canvas.g2Images[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20004.png")); canvas.g2Images[4] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20005.png")); canvas.g2Images[5] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g20006.png")); canvas.g2Images[6] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g30000.png")); canvas.g3Images[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g30001.png")); canvas.g3Images[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g30002.png")); canvas.g3Images[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g30003.png")); canvas.g3Images[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g30004.png")); canvas.g3Images[4] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g40000.png")); canvas.g4Images[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g40001.png")); canvas.g4Images[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g50000.png")); canvas.g5Images[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g50001.png")); canvas.g5Images[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g50002.png")); canvas.g5Images[2] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("g50003.png")); canvas.g5Images[3] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("salien90.png")); canvas.alienShotImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("salien91.png")); canvas.alienShotImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("laser.png")); canvas.bulletImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("laser2.png")); canvas.bulletImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("laser3.png")); canvas.bulletImages[2] = Image.createImage(gfx);
            }
            if (stage == 7) {
                // Numbered file names are built by appending the index, as in pick0.png to
                // pick4.png.
                for (int n = 0; n < 5; n++) {
                    gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("pick").append(n).append(".png"));
                    canvas.bossImages[n] = Image.createImage(gfx);
                }
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("mship0.png"));
                canvas.mothershipImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("mship1.png"));
                canvas.mothershipImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("logo.png"));
                canvas.companyLogo = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("flame.png"));
                canvas.exhaustImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("flame2.png"));
                canvas.thrustImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("gunbase.png"));
                canvas.panelImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("gunbase2.png"));
                canvas.cursorImage = Image.createImage(gfx);
                for (int n = 0; n < 4; n++) {
                    gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("claw").append(n + 1).append(".png"));
                    canvas.clawImages[n] = Image.createImage(gfx);
                }
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("base.png"));
                canvas.hudImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("base2.png"));
                canvas.arrowImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("launcher.png"));
                canvas.keyImage = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("launcher2.png"));
                canvas.boxImage = Image.createImage(gfx);
                for (int n = 0; n < 9; n++) {
                    gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("p").append(n).append(".png"));
                    canvas.faceImages[n] = Image.createImage(gfx);
                }
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("skut1.png"));
                canvas.orbiterImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("skut2.png"));
                canvas.orbiterImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ball.png"));
                canvas.nodeImages[0] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ball2.png"));
                canvas.nodeImages[1] = Image.createImage(gfx);
                gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("ball3.png"));
                canvas.nodeImages[2] = Image.createImage(gfx);
                // Uses the method's own i counter and loads big0.png to big3.png.
                while (i < 4) {
                    gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("big").append(i).append(".png"));
                    canvas.bigImages[i] = Image.createImage(gfx);
                    i++;
                }
                for (int i2 = 0; i2 < 8; i2++) {
                    gfx = String.valueOf(new StringBuffer(String.valueOf(base)).append("exp").append(i2).append(".png"));
                    canvas.objectImages[i2] = Image.createImage(gfx);
                }
            }
        } catch (Exception error) {}
    }
}
