/*
 * Moves one point through the bit-packed terrain grid using fixed-point arithmetic from FixedMath.
 * Forces accumulate through addForce until clearForce resets them. Each move call turns force
 * divided by gain into a velocity change, clamps speed and position, then advances in roughly
 * one-unit sub-steps so thin terrain is not skipped. moveWithCollision reacts to walls, ceilings
 * and floors with step-ups, bounces, sliding friction and Actor state changes, while
 * moveAlongSlope only stops or bounces. Both report contacts through bits of the Actor's flags and
 * keep position and velocity here between calls.
 */
package unnamed;

public final class Kinematics
{
    private GameState track;
    /**
     * Divides the accumulated force before it is added to velocity, so a larger gain gives a
     * smaller velocity change for the same force.
     */
    public int gain;
    
    public Vector2 position;
    public Vector2 velocity;
    public Vector2 force;
    
    /**
     * Copies x and y into a fresh vector, so later changes to the argument do not move this body.
     */
    public Kinematics(GameCanvas track, GameState paramGameState, Vector2 position, int paramInt)
    {
        this.position = new Vector2();
        this.velocity = new Vector2();
        this.force = new Vector2();
        this.track        = paramGameState;
        this.gain = paramInt;
        this.position.x = position.x;
        this.position.y = position.y;
    }
    
    /**
     * Adds to the running force; the total keeps acting on every move call until clearForce is
     * called.
     */
    public final void addForce (Vector2 bias)
    {
        this.force.x = FixedMath.add(this.force.x , bias.x);
        this.force.y = FixedMath.add(this.force.y , bias.y);
    }
    
    /**
     * The grid is 192 rows of 12 words of 32 bits. At two pixels per bit that is 768 by 384
     * pixels, and indices outside it must never reach Terrain.occupancy.
     */
    private static boolean inGrid(int yChunk, int xChunk, int chunk)
    {
        return (yChunk >= 0) && (yChunk < 192) && (xChunk >= 0) && (xChunk < 12) && (chunk >= 0) && (chunk < 32);
    }
    
    public final void clearForce()
    {
        this.force.x = FixedMath.fromInt( 0);
        this.force.y = FixedMath.fromInt( 0);
    }
    
    /**
     * Integrates velocity, then walks the path in sub-steps. Each sub-step resolves x first and y
     * second against the terrain bitmap, so a wall hit does not cancel the vertical part of the
     * move. The bits set in paramSprite.flags and the calls to setState carry the outcome back to
     * the Actor.
     */
    public final void moveWithCollision(Actor paramSprite, int dt)
    {
        this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.mul(FixedMath.div(this.force.x, this.gain), dt));
        this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.mul(FixedMath.div(this.force.y, this.gain), dt));
        
        // Velocity is clamped to plus or minus 400 on both axes. Position x is held within -200 to
        // 968 and y only from below, so a body can fall past the bottom.
        int maxVel       = FixedMath.fromInt( 400);
        int minVel       = FixedMath.fromInt(-400);
        int maxPos       = FixedMath.fromInt( 968);
        int minPos       = FixedMath.fromInt(-200);
        if (this.velocity.x > maxVel) {
            this.velocity.x = maxVel;
        }
        if (this.velocity.y > maxVel) {
            this.velocity.y = maxVel;
        }
        if (this.velocity.x < minVel) {
            this.velocity.x = minVel;
        }
        if (this.velocity.y < minVel) {
            this.velocity.y = minVel;
        }
        if (this.position.x > maxPos) {
            this.position.x = maxPos;
        }
        if (this.position.x < minPos) {
            this.position.x = minPos;
        }
        if (this.position.y < minPos) {
            this.position.y = minPos;
        }
        // i is this call's travel distance in fixed point. The loop runs toInt(i) times, and each
        // step adds v*dt/i, a move of about one unit. For example a speed of 120 with dt of 0.5
        // gives i of 60 and 60 steps; with less than one unit of travel no step runs and the
        // position stays put.
        int i = FixedMath.mul(this.velocity.length(), dt);
        Vector2 newPosition     = new Vector2();
        int xChunk = 0;
        int yChunk = 0;
        int chunk  = 0;
        for (int j = FixedMath.toInt(i); j > 0; j--)
        {
            // The diagonal probe only decides the off-grid bit 0x80; while that bit is set,
            // terrain tests are skipped for this step.
            newPosition.set(this.position);
            newPosition.x = FixedMath.add(newPosition.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), i));
            newPosition.y = FixedMath.add(newPosition.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), i));
            // terrain rows hold one bit per two pixels, packed into 32-bit words
            xChunk               = (FixedMath.toInt(newPosition.x) >> 1) / 32;
            yChunk               = FixedMath.toInt(newPosition.y) >> 1;
            chunk = (FixedMath.toInt(newPosition.x) >> 1) - xChunk * 32;
            if (!inGrid(yChunk, xChunk, chunk)) { paramSprite.flags |= 0x80; } else {
                paramSprite.flags &= ~0x80;
            }
            // Bit 0x400000 is cleared on every step and set again only when the wall hit is too
            // tall to climb.
            paramSprite.flags &= 0xFFBFFFFF;
            newPosition.set(this.position);
            if (FixedMath.toInt(this.velocity.x) != 0)
            {
                Vector2 localVector3 = newPosition;
                localVector3.x = FixedMath.add(localVector3.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), i));
                xChunk               = (FixedMath.toInt(newPosition.x) >> 1) / 32;
                yChunk               = FixedMath.toInt(newPosition.y) >> 1;
                chunk = (FixedMath.toInt(newPosition.x) >> 1) - xChunk * 32;
                // yChunk > 0 keeps the row-above reads in range, and inGrid guards the main index.
                if (((paramSprite.flags & 0x80) != 128) && (yChunk > 0) && inGrid(yChunk, xChunk, chunk))
                {
                    if ((Terrain.occupancy[yChunk][xChunk] & 1 << chunk) == 1 << chunk)
                    {
                        // Bit 0x4 records any terrain contact. The tests below look one, two and
                        // three rows above the hit cell. A one-row bump lifts the body 3 pixels
                        // and keeps its speed. Two or three rows lift it 5 or 7 pixels while rate
                        // reverses and scales vx. A taller wall sets 0x400000 and holds x.
                        paramSprite.flags |= 0x4; if (yChunk > 3)
                        {
                            // step up over low obstacles of up to three rows
                            if ((Terrain.occupancy[(yChunk - 1)][xChunk] & 1 << chunk) != 1 << chunk) {
                                newPosition.y = FixedMath.sub(newPosition.y, FixedMath.fromInt(3));
                            }
                            else if ((Terrain.occupancy[(yChunk - 2)][xChunk] & 1 << chunk) != 1 << chunk)
                            {
                                this.velocity.x  = -FixedMath.mul(paramSprite.rate, this.velocity.x);
                                newPosition.y = FixedMath.sub(newPosition.y, FixedMath.fromInt(5));
                            }
                            else if ((Terrain.occupancy[(yChunk - 3)][xChunk] & 1 << chunk) != 1 << chunk)
                            {
                                this.velocity.x  = -FixedMath.mul(paramSprite.rate, this.velocity.x);
                                newPosition.y = FixedMath.sub(newPosition.y, FixedMath.fromInt(7));
                            }
                            else
                            {
                                paramSprite.flags |= 0x400000;
                                this.velocity.x  = -FixedMath.mul(paramSprite.rate, this.velocity.x);
                                newPosition.x = this.position.x;
                            }
                        }
                        else
                        {
                            // In rows 1 to 3 there is no room to look three rows up, so any hit is
                            // treated as a wall.
                            this.velocity.x  = -FixedMath.mul(paramSprite.rate, this.velocity.x);
                            newPosition.x = this.position.x;
                        }
                    }
                }
            }
            // When rising, a solid cell reverses vy scaled by rate and keeps the old y; a free
            // cell clears bit 0x2, which only floor hits set.
            if (FixedMath.toInt(this.velocity.y) < 0)
            {
                newPosition.y = FixedMath.add(newPosition.y,  FixedMath.div(FixedMath.mul(this.velocity.y, dt), i));
                xChunk               = (FixedMath.toInt(newPosition.x) >> 1) / 32;
                yChunk               = FixedMath.toInt(newPosition.y) >> 1;
                chunk = (FixedMath.toInt(newPosition.x) >> 1) - xChunk * 32;
                if (((paramSprite.flags & 0x80) != 128) && inGrid(yChunk, xChunk, chunk)) {
                    if ((Terrain.occupancy[yChunk][xChunk] & 1 << chunk) == 1 << chunk)
                    {
                        this.velocity.y  = -FixedMath.mul(paramSprite.rate, this.velocity.y);
                        newPosition.y = this.position.y;
                    }
                    else
                    {
                        paramSprite.flags &= ~0x2;
                    }
                }
            } else {
                // When falling or at rest, the y step is tried from the position already resolved
                // for x.
                newPosition.y = FixedMath.add(newPosition.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), i));
                xChunk               = (FixedMath.toInt(newPosition.x) >> 1) / 32;
                yChunk               = FixedMath.toInt(newPosition.y) >> 1;
                chunk = (FixedMath.toInt(newPosition.x) >> 1) - xChunk * 32;
                if (((paramSprite.flags & 0x80) != 128) && inGrid(yChunk, xChunk, chunk)) {
                    if ((Terrain.occupancy[yChunk][xChunk] & 1 << chunk) == 1 << chunk)
                    {
                        // A landing at 160 or faster subtracts vy/16 from extra, so 200 removes
                        // 12. This happens unless bit 0x2 is already set or bit 0x200000 is set.
                        // With |vx| under 10 the body stops in state 8; otherwise bit 0x10000
                        // starts a slide in state 9.
                        if (FixedMath.toInt(this.velocity.y) >= 160)
                        {
                            if (((paramSprite.flags & 0x2) != 2) && ((paramSprite.flags & 0x200000) != 2097152))
                            {
                                paramSprite.extra -= FixedMath.toInt(this.velocity.y) / 16;
                                if ((this.velocity.x < FixedMath.fromInt( 10)) && (this.velocity.x > FixedMath.fromInt(-10)))
                                {
                                    this.velocity.y = FixedMath.fromInt( 0);
                                    this.velocity.x = FixedMath.fromInt( 0);
                                    paramSprite.setState(8);
                                }
                                else
                                {
                                    paramSprite.flags |= 0x10000;
                                    paramSprite.setState(9);
                                }
                            }
                        }
                        else if ((paramSprite.flags & 0x200) == 512)
                        {
                            paramSprite.flags |= 0x2;
                            paramSprite.flags |= 0x10000;
                            paramSprite.setState(9);
                        }
                        // Every floor hit sets 0x2 and 0x4, zeroes vy and keeps the old y; without
                        // the slide bit, vx is zeroed at once.
                        paramSprite.flags |= 0x2;
                        paramSprite.flags |= 0x4;
                        this.velocity.y = FixedMath.fromInt( 0);
                        newPosition.y = this.position.y;
                        if ((paramSprite.flags & 0x10000) != 65536)
                        {
                            this.velocity.x = 0;
                        }
                        else
                        {
                            // While sliding, vx shrinks by a factor of 0.9 per sub-step, not per
                            // call, and snaps to zero inside plus or minus 2; for example 10
                            // becomes 9, then 8.1, then 7.29. Reaching zero clears 0x10000 and
                            // sets state 0.
                            int startT2 = this.velocity.x;
                            if (startT2 > FixedMath.fromInt( 0)) {
                                this.velocity.x = FixedMath.mul(this.velocity.x, FixedMath.parseFixed("0.9"));
                                if (this.velocity.x <= FixedMath.fromInt( 2)) {
                                    this.velocity.x = FixedMath.fromInt( 0);
                                }
                            }
                            if (this.velocity.x < FixedMath.fromInt( 0))
                            {
                                this.velocity.x = FixedMath.mul(this.velocity.x, FixedMath.parseFixed("0.9"));
                                if (this.velocity.x >= -FixedMath.fromInt( 2)) {
                                    this.velocity.x = FixedMath.fromInt( 0);
                                }
                            }
                            if (this.velocity.x == FixedMath.fromInt( 0))
                            {
                                paramSprite.flags &= 0xFFFEFFFF;
                                paramSprite.setState( 0);
                            }
                        }
                    }
                    else if ((paramSprite.flags & 0x200000) != 2097152)
                    {
                        paramSprite.flags &= ~0x2;
                        if ((paramSprite.state != 7) && (paramSprite.state != 3)) {
                            if (paramSprite.state == 1) {
                                this.velocity.x = 0;
                            }
                            if (FixedMath.toInt(this.velocity.y) > 80)
                            {
                                if (FixedMath.toInt(this.velocity.y) >= 180)
                                {
                                    paramSprite.setState( 7);
                                }
                                else if (paramSprite.state != 6)
                                {
                                    paramSprite.setState( 6);
                                }
                            }
                        }
                    }
                }
            }
            // A horizontal speed above 50 clears 0x2 even if this step just landed.
            this.position.set(newPosition);
            if ((FixedMath.toInt(this.velocity.x) > 50) || (FixedMath.toInt(this.velocity.x) < -50)) {
                paramSprite.flags &= ~0x2;
            }
        }
    }
    
    /**
     * Uses the same integration, clamps and sub-stepping as moveWithCollision, but each step tests
     * only the diagonal target cell and never changes the Actor's state. A hit zeroes that
     * velocity component, except when mode is 6 or type is 12, where rate reverses and scales it.
     */
    public final void moveAlongSlope(Actor paramSprite, int dt)
    {
        this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.mul(FixedMath.div(this.force.x, this.gain), dt));
        this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.mul(FixedMath.div(this.force.y, this.gain), dt));
        
        int maxVel2      = FixedMath.fromInt( 400);
        int minVel2      = FixedMath.fromInt(-400);
        int maxPos2      = FixedMath.fromInt( 968);
        int minPos2      = FixedMath.fromInt(-200);
        if (this.velocity.x > maxVel2) {
            this.velocity.x = maxVel2;
        }
        if (this.velocity.y > maxVel2) {
            this.velocity.y = maxVel2;
        }
        if (this.velocity.x < minVel2) {
            this.velocity.x = minVel2;
        }
        if (this.velocity.y < minVel2) {
            this.velocity.y = minVel2;
        }
        if (this.position.x > maxPos2) {
            this.position.x = maxPos2;
        }
        if (this.position.x < minPos2) {
            this.position.x = minPos2;
        }
        if (this.position.y < minPos2) {
            this.position.y = minPos2;
        }
        int i = FixedMath.mul(this.velocity.length(), dt);
        Vector2 newPosition2     = new Vector2();
        int xChunk2 = 0;
        int yChunk2 = 0;
        int chunk2  = 0;
        
        for (int j = FixedMath.toInt(i); j > 0; j--)
        {
            newPosition2.set(this.position);
            newPosition2.x = FixedMath.add(newPosition2.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), i));
            newPosition2.y = FixedMath.add(newPosition2.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), i));
            xChunk2              = (FixedMath.toInt(newPosition2.x) >> 1) / 32;
            yChunk2              = FixedMath.toInt(newPosition2.y) >> 1;
            chunk2 = (FixedMath.toInt(newPosition2.x) >> 1) - xChunk2 * 32;
            // The 0x80 test in the conditions below comes before the occupancy read, so off-grid
            // indices never reach the array.
            if ((yChunk2 < 0) || (yChunk2 >= 192) || (xChunk2 < 0) || (xChunk2 >= 12) || (chunk2 < 0) || (chunk2 >= 32)) { paramSprite.flags |= 0x80; } else {
                paramSprite.flags &= ~0x80;
            }
            if ((FixedMath.toInt(this.velocity.x) != 0) && ((paramSprite.flags & 0x80) != 128) && ((Terrain.occupancy[yChunk2][xChunk2] & 1 << chunk2) == 1 << chunk2))
            {
                paramSprite.flags |= 0x4;
                if ((paramSprite.mode != 6) && (paramSprite.type != 12)) {
                    this.velocity.x  = FixedMath.fromInt( 0);
                } else {
                    this.velocity.x  = -FixedMath.mul(paramSprite.rate, this.velocity.x);
                }
                newPosition2.x = this.position.x;
            }
            // The vertical test reuses the diagonal cell indices, which are not recomputed after x
            // is reverted.
            if (FixedMath.toInt(this.velocity.y) < 0)
            {
                if (((paramSprite.flags & 0x80) != 128) && ((Terrain.occupancy[yChunk2][xChunk2] & 1 << chunk2) == 1 << chunk2))
                {
                    paramSprite.flags |= 0x4;
                    if ((paramSprite.mode != 6) && (paramSprite.type != 12)) {
                        this.velocity.y  = FixedMath.fromInt( 0);
                    } else {
                        this.velocity.y  = -FixedMath.mul(paramSprite.rate, this.velocity.y);
                    }
                    newPosition2.y = this.position.y;
                }
            }
            else if (((paramSprite.flags & 0x80) != 128) && ((Terrain.occupancy[yChunk2][xChunk2] & 1 << chunk2) == 1 << chunk2))
            {
                paramSprite.flags |= 0x4;
                if ((paramSprite.mode != 6) && (paramSprite.type != 12))
                {
                    paramSprite.flags |= 0x2;
                    this.velocity.y  = FixedMath.fromInt( 0);
                }
                else
                {
                    this.velocity.y  = -FixedMath.mul(paramSprite.rate, this.velocity.y);
                    if ((this.velocity.y < FixedMath.fromInt( 5)) && (this.velocity.y > FixedMath.fromInt(-5)))
                    {
                        this.velocity.y  = FixedMath.fromInt( 0);
                        this.velocity.x  = FixedMath.fromInt( 0);
                        paramSprite.flags |= 0x2;
                    }
                }
                newPosition2.y = this.position.y;
            }
            this.position.set(newPosition2);
        }
    }
}
