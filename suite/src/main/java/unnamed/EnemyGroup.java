/*
 * Builds and manages one team of Actor members: the constructor places slotCount actors on the
 * map, and later calls step through the live members and a table of per-cell counters. In a new
 * game, placement uses fixed coordinates for the first three members. Otherwise it uses random
 * spots that must be empty terrain above solid ground, and the sprite-overlap check is dropped
 * after 99 tries. activeMask holds one bit per live slot: selectNext walks it to choose current,
 * and deactivate clears bits. cellFlags is a 49-entry counter table whose cursor advanceCell sends
 * back to GameState.selectedSlot when the current cell's count reaches zero.
 */
package unnamed;

import java.util.Vector;

public final class EnemyGroup
{
    private GameCanvas game;
    private GameState context;
    private int level;
    public String label;
    public int owner;
    public int slotCount;
    public int activeMask;
    public Vector sprites;
    public Actor current;
    public boolean large;
    public int tier;
    public boolean selectable;
    public boolean ready;
    public boolean needsSelect;
    public int selectedIndex;
    public byte[] cellFlags;
    public byte cellCursor;
    public Actor lastSprite;
    public int pendingCount;
    public int pendingStart;
    public int cooldown;
    public int hitCount;
    public int missCount;
    public boolean spawned;
    public byte prevIndex;
    public int totalWeight;
    /**
     * Indexed by levelNumber - 1 for large teams in a new game, so the twelve entries cover level
     * numbers 1 to 12.
     */
    public static final int[] spriteSizes = { 100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35 };
    
    /**
     * level picks a block of names: spriteNames[level*5] becomes the label and
     * spriteNames[level*5+1+j] names member j, so each level owns five consecutive names.
     * paramInt1 becomes owner, which isLaneFree uses as an index into a four-entry array.
     */
    public EnemyGroup(GameCanvas paramGameCanvas, GameState paramGameState, Terrain paramTerrainMap, int level, int paramInt1, int slots)
    {
        this.game = paramGameCanvas;
        this.context     = paramGameState;
        this.level        = level;
        this.label       = this.context.spriteNames[(level * 5)];
        this.owner   = paramInt1;
        this.sprites       = new Vector();
        this.slotCount = slots;
        this.prevIndex   = -1;
        this.totalWeight = 0;
        this.activeMask = 0;
        // Sets the low slotCount bits, so 3 slots give the mask 0b111 = 7.
        for (int i = 0; i < this.slotCount; i++) {
            this.activeMask |= 1 << i;
        }
        // Levels 0 to 3 build small teams; from level 4 upward tier counts from zero, so level 6
        // gives tier 2.
        if (this.level < 4)
        {
            this.large = false;
        }
        else
        {
            this.large = true;
            this.tier    = (this.level - 4);
        }
        this.tier = this.tier;
        int tries = 0;
        int attemptPlaced = 0;
        for (int j = 0; j < this.slotCount; j++)
        {
            tries = 0;
            // Repeats until this member is placed; tries is reset for each member, so every member
            // gets its own attempt count.
            for (attemptPlaced = 0; attemptPlaced == 0; )
            {
                tries++;
                int px;
                int py;
                // In a new game the first three members get fixed coordinates, and large teams on
                // level number 11 stand in a row 16 pixels apart. Later members get random
                // coordinates, and no terrain or overlap check is made.
                if (this.context.newGame)
                {
                    switch (j)
                    {
                    case 0: 
                        if (this.large)
                        {
                            px = 512;
                            py = 248;
                        }
                        else
                        {
                            px = 64;
                            py = 150;
                        }
                        break;
                    case 1: 
                        if (this.large)
                        {
                            if (this.context.levelNumber - 1 == 10)
                            {
                                px = 528;
                                py = 248;
                            }
                            else
                            {
                                px = 640;
                                py = 216;
                            }
                        }
                        else
                        {
                            px = 64;
                            py = 150;
                        }
                        break;
                    case 2: 
                        if (this.large)
                        {
                            if (this.context.levelNumber - 1 == 10)
                            {
                                px = 544;
                                py = 248;
                            }
                            else
                            {
                                px = 672;
                                py = 184;
                            }
                        }
                        else
                        {
                            px = 64;
                            py = 150;
                        }
                        break;
                    default: 
                        px = this.context.randomBetween( 20, 748);
                        py = this.context.randomBetween( 20, 364);
                    }
                }
                else
                {
                    // Outside a new game the random range is 20 pixels narrower on each axis than
                    // the new-game default.
                    px = this.context.randomBetween( 20, 728);
                    py = this.context.randomBetween( 20, 344);
                }
                if (this.context.newGame)
                {
                    attemptPlaced = 1;
                    Actor localSprite1 = null;
                    if (this.large) {
                        // Large teams take their size argument from spriteSizes by level number,
                        // while small teams use 100.
                        localSprite1 = new Actor(this.game, this.context, this.context.spriteNames[(this.level * 5 + 1 + j)], this.owner, px, py, spriteSizes[(this.context.levelNumber - 1)], (byte)0);
                    } else {
                        localSprite1 = new Actor(this.game, this.context, this.context.spriteNames[(this.level * 5 + 1 + j)], this.owner, px, py, 100, (byte)0);
                    }
                    this.sprites.addElement(localSprite1);
                    break;
                }
                // Coordinates are rounded up to even because terrain holds one bit per two pixels;
                // for example px 101 becomes 102, giving halfX 51, word 1 and bit 19.
                if (px % 2 == 1) {
                    px++;
                }
                if (py % 2 == 1) {
                    py++;
                }
                // the spot must be free terrain standing on solid ground
                int row = py >> 1;
                int halfX = px >> 1;
                int col = halfX / 32;
                int bit = halfX - col * 32;
                // inBounds is checked for row + 1 so the row below can be read. A rejected spot
                // still counts toward tries, and this terrain test applies even after the
                // hundredth try.
                if ((!Terrain.inBounds(col, row + 1, bit)) || ((Terrain.occupancy[row][col] & 1 << bit) == 1 << bit) ||
                        ((Terrain.occupancy[(row + 1)][col] & 1 << bit) != 1 << bit)) {
                    continue;
                }
                // For tries 1 to 99 the spot must also be free of other sprites; from try 100 on
                // the overlap test is skipped, so crowding alone cannot keep a member unplaced.
                if (tries < 100)
                {
                    if (this.game.gameScreen.spriteWorld.isAreaFree(px, py, 0))
                    {
                        Actor localSprite2 = null;
                        
                        // Outside a new game the size argument grows with GameState.multiplier:
                        // 100 for 0, 150 for 1, 200 for 2.
                        localSprite2 = new Actor(this.game, this.context, this.context.spriteNames[(this.level * 5 + 1 + j)], this.owner, px, py, 100 + 50 * GameState.multiplier, (byte)0);
                        
                        this.sprites.addElement(localSprite2);
                        attemptPlaced = 1;
                    }
                }
                else
                {
                    Actor localSprite3 = null;
                    
                    localSprite3 = new Actor(this.game, this.context, this.context.spriteNames[(this.level * 5 + 1 + j)], this.owner, px, py, 100 + 50 * GameState.multiplier, (byte)0);
                    
                    this.sprites.addElement(localSprite3);
                    attemptPlaced = 1;
                }
            }
        }
        // Selection starts at slot 0, and needsSelect makes the first selectNext call pick that
        // slot.
        this.selectedIndex = 0;
        this.needsSelect = true;
        this.selectable  = true;
        this.ready      = true;
        
        this.cellFlags = new byte[49];
        for (int i3 = 0; i3 < 49; i3++) {
            this.cellFlags[i3] = 0;
        }
        // A new game marks only the cells for the current level number with -1. advanceCell
        // neither decrements a negative cell nor moves off it, so the cursor stays once it reaches
        // one. The cursor and GameState.selectedSlot both start at 47.
        if (this.context.newGame)
        {
            switch (this.context.levelNumber - 1)
            {
            case 0: 
                this.cellFlags[2] = -1;
                break;
            case 1: 
                this.cellFlags[43] = -1;
                break;
            case 2: 
                this.cellFlags[43] = -1;
                this.cellFlags[40] = -1;
                break;
            case 3: 
                this.cellFlags[43] = -1;
                this.cellFlags[39] = -1;
                break;
            case 4: 
                this.cellFlags[7] = -1;
                break;
            case 5: 
                this.cellFlags[7] = -1;
                break;
            case 6: 
                this.cellFlags[9] = -1;
                break;
            case 7: 
                this.cellFlags[26] = -1;
                break;
            case 8: 
                this.cellFlags[14] = -1;
                this.cellFlags[15] = -1;
                break;
            case 9: 
                this.cellFlags[17] = -1;
                break;
            case 10: 
                this.cellFlags[18] = -1;
                break;
            case 11: 
                this.cellFlags[28] = -1;
            }
            GameState.selectedSlot = 47;
            this.cellCursor = GameState.selectedSlot;
            return;
        }
        // Otherwise fourteen cells are loaded from the first column of GameState.weightTable, one
        // row per cell. The cursor starts at cell 7, which is fed from row 1.
        this.cellFlags[14] = GameState.weightTable[0][0];
        
        this.cellFlags[7] = GameState.weightTable[1][0];
        
        this.cellFlags[2] = GameState.weightTable[2][0];
        
        this.cellFlags[9] = GameState.weightTable[3][0];
        
        this.cellFlags[26] = GameState.weightTable[4][0];
        
        this.cellFlags[43] = GameState.weightTable[5][0];
        
        this.cellFlags[15] = GameState.weightTable[6][0];
        
        this.cellFlags[17] = GameState.weightTable[7][0];
        
        this.cellFlags[18] = GameState.weightTable[8][0];
        
        this.cellFlags[28] = GameState.weightTable[9][0];
        
        this.cellFlags[39] = GameState.weightTable[10][0];
        
        this.cellFlags[40] = GameState.weightTable[11][0];
        
        this.cellFlags[21] = GameState.weightTable[12][0];
        
        this.cellFlags[0] = GameState.weightTable[13][0];
        
        this.cellCursor = 7;
        GameState.selectedSlot = this.cellCursor;
    }
    
    /**
     * Counts down the cell under the cursor. When that count reaches zero, whether now or earlier,
     * the cursor returns to GameState.selectedSlot. A cell holding -1 is never counted down and
     * never releases the cursor.
     */
    public final void advanceCell()
    {
        if (this.cellFlags[this.cellCursor] > 0) {
            this.cellFlags[this.cellCursor] = ((byte)(this.cellFlags[this.cellCursor] - 1));
        }
        if (this.cellFlags[this.cellCursor] == 0) {
            this.cellCursor = GameState.selectedSlot;
        }
    }
    
    /**
     * Counts, per owner, the groups in GameState.groups that have at least one slot. It returns
     * false when this group's owner has two or more of them; this group counts itself if its
     * slotCount is positive.
     */
    public final boolean isLaneFree()
    {
        int[] counts = new int[4];
        for (int i = 0; i < GameState.groupCount; i++) {
            if (GameState.groups[i].slotCount > 0) {
                counts[GameState.groups[i].owner] += 1;
            }
        }
        if (counts[this.owner] > 1) {
            return false;
        }
        return true;
    }
    
    /**
     * On the first call after construction, it selects the member at selectedIndex and sets bit
     * 0x4000 on it. It stops there if slot 0 is active. Otherwise, and on later calls, it advances
     * to the next active slot.
     */
    public final void selectNext()
    {
        if (this.needsSelect)
        {
            this.current = ((Actor)this.sprites.elementAt(this.selectedIndex));
            this.current.flags |= 0x4000;
            this.needsSelect = false;
            if ((this.activeMask & 0x1) == 1) {
                return;
            }
        }
        // The search wraps at 4 whatever slotCount is; bits above slotCount are never set, so
        // elementAt is only reached for placed members.
        int i = this.selectedIndex;
        int j = 0;
        int k = 0;
        while (k == 0)
        {
            // try the following slots until an active one is found or eight steps pass
            do
            {
                i++;
                if (i >= 4) {
                    i = 0;
                }
                if ((this.activeMask & 1 << i) == 1 << i)
                {
                    this.selectedIndex = i;
                    this.current = ((Actor)this.sprites.elementAt(this.selectedIndex));
                    this.current.flags |= 0x4000;
                    k = 1;
                }
                j++;
            }
            while (k == 0 && j != 8);
            // k is forced to 1, so the outer loop runs once. If no active slot is seen in eight
            // steps, current and selectedIndex keep their old values.
            k = 1;
        }
    }
    
    /**
     * Clears bit paramInt of activeMask; XOR with 0xFFFFFFFF is the bitwise complement. A bit that
     * is already clear is left alone.
     */
    public final void deactivate(int paramInt)
    {
        if ((this.activeMask & 1 << paramInt) == 1 << paramInt) {
            this.activeMask &= (1 << paramInt ^ 0xFFFFFFFF);
        }
    }
    
    /**
     * Recomputes totalWeight from scratch as the sum of every member's value, so removed members
     * stop counting after the next call.
     */
    public final void sumWeights()
    {
        this.totalWeight = 0;
        for (int i = 0; i < this.sprites.size(); i++)
        {
            Actor localSprite = (Actor)this.sprites.elementAt(i);
            this.totalWeight += localSprite.value;
        }
    }
}
