package unnamed;

import java.util.Vector;

/**
 * A group of vehicles to compete against player in a level.
 */
public final class StartGrid {
    
    /** Display name */
    public String label;

    /** Team */
    public int team;
    
    /** Vehicles of this grid */
    public Vector vehicles;
    
    /** Currently controlled kart */
    public Sprite current;
    
    /** Index of the currently controlled kart */
    public int selectedIndex;
    
    /** Bit mask of the karts that may still be selected */
    public int activeMask;
    
    /** Number of vehicles in this grid */
    public int count;
    
    /** Game context */
    private GameCanvas canvas;
    private GameData gameData;
    private int gridIndex;
    
    /** Currently active slot */
    public byte currentSlot;
    /** Remaining uses of each slot */
    public byte[] tileCounts;
   
    
    public int lapCount;
    public int pitCount;
    
    public byte lastChoice;
    

    
    public Sprite lastKart;
    
    public boolean finished;
    public int wins;
    public int points;
    public int rank;
    public int penalty;
    public boolean isBonus;
    
    public boolean firstTick;
    public boolean ready;
    static {
        int[] keys = {
            100,100,30,65,40,40,40,45,40,55,80,35
        };
    }
    public int totalSpeed;
    public boolean needsSelect;
    
    public StartGrid(GameCanvas canvas, GameData gameData, Level level, final int carType, final int team, final int count) {
                
        // reference gamedata
        this.canvas = canvas;
        this.gameData = gameData;
        
        gridIndex = carType;
        // names holds five entries per grid: the label at carType * 5, then one per kart at +1 to
        // +4.
        label = this.gameData.names[carType * 5 + 0];
        this.team = team;
        
        // add vehicles to belt
        vehicles = new Vector();
        // number of karts in this grid
        this.count = count;
        
        lastChoice = (byte) -1;
        totalSpeed = 0;
        // activeMask gets bits 0 to count - 1, so count 3 gives 7. selectNext scans only four
        // bits.
        activeMask = 0;
        
        // active mask
        for (int i = 0; i < this.count; i++) {
            // set this kart as active
            activeMask |= (1 << i);
        }
        
        // Grid indices from 4 on are bonus grids with rank gridIndex - 4.
        if (gridIndex < 4) {
            isBonus = false;
        } else {
            isBonus = true;
            rank = (gridIndex - 4);
        }
        rank = rank;
        
        // sprite
        Sprite kart;
        
        /**
         * Allocate new karts to this team, but when they spawn,
         * be sure that:
         *
         * 1: They don't spawn on top of another kart
         * 2: They don't spawn on open air but only on road pixels
         */
        boolean validStartSpot;
        int x, y, j;
        int c, d, e;
        
        for (int i = 0; i < this.count; i++) {
            
            // find a valid starting spot
            for (j = 1; ; j++)
            {
              // candidate spawn coordinate
              x = gameData.randomInt(20, 344);
              y = gameData.randomInt(20, 216);

              // Rounding up to even puts the coordinate on a two-pixel cell: x 101 becomes 102,
              // which is cell 51, int 1, bit 19.
              if (x % 2 == 1) x++;
              if (y % 2 == 1) y++;
              
              c = y >> 1;
              d = (x >> 1) / 32;
              e = (x >> 1) - 32 * d;
              
              // Needs an open cell over a filled one; row c + 1 goes to inBounds because it is the
              // lowest row read. The loop has no limit until such a spot is drawn.
              if (Level.inBounds(d, c + 1, e) &&
                  
                  // must be open pixel at spawn area
                  ((Level.occupancy[c][d] & (1 << e)) != (1 << e)) &&
                  
                  // must be road pixel below spawn area
                  ((Level.occupancy[c + 1][d] & (1 << e)) == (1 << e))) {
            
              // j counts every draw, including terrain failures. From the 100th draw on the
              // clear-of-units check is skipped, so a kart may overlap another.
              if (j < 100) 
              {
                validStartSpot = canvas.levelScreen.physics.isClearOfUnits(x,y, 0);
                
                if (!validStartSpot) continue; // keep searching
                kart = new Sprite(canvas, gameData,
                        gameData.names[this.gridIndex*5+1+i],
                        this.team, x,y, 100+50*GameData.difficulty, (byte) 0);
              } else {
                // too many attempts: spawn without checking other karts
                kart = new Sprite(canvas, gameData,
                      gameData.names[this.gridIndex*5+1+i],
                      this.team, x,y, 100+50*GameData.difficulty, (byte) 0);
              }
              
              // add kart to belts
              vehicles.addElement(kart);
              break;
            }
          }
        }
        
        selectedIndex = 0;
        
        // kart 0 is first to go
        firstTick = true;
        needsSelect = true;
        ready = true;

        tileCounts = new byte[7*7];
        for (int xx=0;xx<49;++xx) {
          tileCounts[xx] = 0;
        }

        // Only these fourteen entries get starting counts; all others stay zero.
        tileCounts[14] = GameData.slotTable[0][0];
        tileCounts[ 7] = GameData.slotTable[1][0];
        tileCounts[ 2] = GameData.slotTable[2][0];
        tileCounts[ 9] = GameData.slotTable[3][0];
        tileCounts[26] = GameData.slotTable[4][0];
        tileCounts[43] = GameData.slotTable[5][0];
        tileCounts[15] = GameData.slotTable[6][0];
        tileCounts[17] = GameData.slotTable[7][0];
        tileCounts[18] = GameData.slotTable[8][0];
        tileCounts[28] = GameData.slotTable[9][0];
        tileCounts[39] = GameData.slotTable[10][0];
        tileCounts[40] = GameData.slotTable[11][0];
        tileCounts[21] = GameData.slotTable[12][0];
        tileCounts[ 0] = GameData.slotTable[13][0];
        
        /** Reset each new grid */
        currentSlot = 7;
        // Slot 7 is both the current slot and the fallback for advanceSlot.
        GameData.activeSlot = currentSlot;

    }
      

  /** Consumes one use of the current slot and falls back to the active slot when none are left */
  public final void advanceSlot() {
    if (tileCounts[currentSlot]>0) --tileCounts[currentSlot];
    // Also true when the slot started empty. An empty slot stays current only if it is the
    // fallback itself.
    if (tileCounts[currentSlot]==0) {
      currentSlot = GameData.activeSlot;
    }
  }
  
  
    /** Returns false if more than one grid with vehicles uses this team */
    public final boolean hasFreeTeam() {
        int[] patterns = new int[4];
        
        for (int k=0;k<GameData.kartCount;++k){

          if (GameData.grids[k].count > 0) {
            // team must be 0 to 3. This grid counts itself when it has vehicles.
            patterns[GameData.grids[k].team] ++;                
          }
          
        }
        
        if (patterns[this.team] > 1) return false;
        
        return true;
    }
    
    /** Selects the next active kart */
    public final void selectNext() {

        if (this.firstTick) {
            // The first call marks kart selectedIndex with 0x4000 and keeps it while bit 0 is set.
            // Later calls start after it.
            current = (Sprite)vehicles.elementAt(selectedIndex);
            current.flags = current.flags | 0x4000;
            this.firstTick = false;
            
            // first kart still active: keep it
            if ((activeMask&1)==1) return;
        }
        
        int i = selectedIndex; // skip current selection anyway
        boolean got_one = false;
        int sanityCheck = 0;
        
        while (!got_one) {
            // Wraps at 4, not count; slots past count have no mask bit and are skipped. After 8
            // tries with no active bit, current stays as it was.
            i++; // cycle back to first element
            if (i>=4) i = 0;
            
            // can we pick this kart?
            if ((activeMask & (1 << i)) == (1 << i)) {
                selectedIndex = i;
                current = (Sprite)vehicles.elementAt(selectedIndex);
                current.flags = current.flags | 0x4000;
                got_one = true;
            }
            sanityCheck++;
            if (sanityCheck == 8) got_one = true;
        }
    }
    
    /** Removes ready flag for selected element */
    public final void removeFromMask(final int index) {
        if ((activeMask & (1 << index)) == (1 << index)) {
            // remove permission of current element to move
            activeMask &= ~(1 << index);
        }
    }
    
    /**
     * Sums speed
     */
    public final void sumSpeeds()
    {
        // Reset first so repeated calls do not accumulate.
        totalSpeed = 0;

        for (int i = 0; i < vehicles.size(); i++) 
        {
            Sprite car = (Sprite)vehicles.elementAt(i);
            totalSpeed += car.value;
        }    
    }
}
