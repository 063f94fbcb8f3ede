package unnamed;

/**
 * Fixed-point motion for one car. Impulse accumulates forces, and each simulate call turns it into
 * velocity and moves the car in unit sub-steps against the occupancy grid in Level.
 */
public final class CarPhysics
{
  /** Game data */
  private GameData track;
  /** Grip */
  public int grip;
  /** Position, current velocity and outside forces (impulse) */
  public Vector2 position, velocity, impulse;
  
  /** Creates the physics state of a car at the given position */
  public CarPhysics(GameCanvas canvas, GameData track, final Vector2 initialPosition, final int grip)
  {
    position = new Vector2();
    velocity = new Vector2();
    impulse = new Vector2();
    
    this.track = track;
    this.grip = grip;

    // Coordinates are copied, so later moves never change the caller's vector.
    position.x = initialPosition.x;
    position.y = initialPosition.y;
  }
  
  /** Adds to the impulse vector the values in force (for outside forces, like steerage) */
  public final void addImpulse(Vector2 force)
  {
    // Forces add up until clearImpulse. The simulate methods never clear them, so a force left in
    // place keeps accelerating the car on every call.
    impulse.x = FixedMath.add(impulse.x, force.x);
    impulse.y = FixedMath.add(impulse.y, force.y);
  }
  
  /** Clears all outside forces from impulse */
  public final void clearImpulse()
  {
    impulse.x = FixedMath.toFixed(0);
    impulse.y = FixedMath.toFixed(0);
  }

  /** Takes inputs (stored in impulse) and data (collision) and repositions car */
  // large movements are broken up into small steps which are simulated one by one
  public final void simulate (Sprite car, final int timeStep)
  {
    //add force (impulse) vector to velocity vector
    velocity.x = FixedMath.add(
        velocity.x,
        // take timeStep into account (divide by grip to simulate mass too)
        FixedMath.multiply(FixedMath.divide(impulse.x, grip), timeStep)
    );
    // Each axis gains impulse / grip per unit of timeStep; impulse 20 with grip 4 and timeStep 1
    // adds 5.
    velocity.y = FixedMath.add(
        velocity.y,
        FixedMath.multiply(FixedMath.divide(impulse.y, grip), timeStep)
    );

    //cap maximum speeds
    int MAX_SPEED = FixedMath.toFixed(400);
    int MIN_SPEED = FixedMath.toFixed(-400);
    int MAX_POS = FixedMath.toFixed(584);
    int MIN_POS = FixedMath.toFixed(-200);
    
    // Each axis is clamped on its own to ±400, so the diagonal speed can reach about 566.
    if (velocity.x > MAX_SPEED)
    {
        velocity.x = MAX_SPEED;
    }

    if (velocity.y > MAX_SPEED)
    {
        velocity.y = MAX_SPEED;
    }

    if (velocity.x < MIN_SPEED)
    {
        velocity.x = MIN_SPEED;
    }

    if (velocity.y < MIN_SPEED)
    {
        velocity.y = MIN_SPEED;
    }

    //bounding box world collision
    if (position.x > MAX_POS)
    {
        position.x = MAX_POS;
    }

    if (position.x < MIN_POS)
    {
        position.x = MIN_POS;
    }
    
    // Only the top edge holds y. The box applies to the position from the previous call, so this
    // call's move can still leave it.
    if (position.y < MIN_POS)
    {
        position.y = MIN_POS;
    }
 
    // pixels per velocity
    // calculate how much time we have (distance) to possibly collide on this step
    int pxPerDistance = FixedMath.multiply(velocity.length(), timeStep);
    // pxPerDistance is |velocity| * timeStep, and the loop runs its integer part times. Each
    // sub-step adds velocity * timeStep / pxPerDistance, a step of length one. Example: velocity
    // (30, 40) with timeStep 1 gives length 50, so 50 steps of (0.6, 0.8). Below one the loop does
    // not run and the car stays put, so the division only happens when pxPerDistance is at least
    // one.
    Vector2 futurePosition = new Vector2();
    int newX = 0, newY = 0;
    int targetX = 0;

    /*
    simulate from current position to projected next position
    break car movement down into steps (the more steps the more stable)
    */
    for (int i = FixedMath.toInt(pxPerDistance); i > 0; i--)
    {
        // assume we are moving in X at first
        futurePosition.set(position);
        futurePosition.x = FixedMath.add(futurePosition.x, FixedMath.divide(
            FixedMath.multiply(velocity.x, timeStep),
            pxPerDistance
        ));
        futurePosition.y = FixedMath.add(futurePosition.y, FixedMath.divide(
            FixedMath.multiply(velocity.y, timeStep),
            pxPerDistance
        ));
        
        // each occupancy row holds 32 cells per int: find the int and the bit within it
        int x = (FixedMath.toInt(futurePosition.x) >> 1)/32 ;//get us in the block x
        int y = FixedMath.toInt(futurePosition.y) >> 1;//get us in block y
        // Cells are two pixels wide and tall, and the grid is 128 rows by 6 ints (192 cells).
        // Example: x 100, y 60 gives cell 50, int 1, bit 18, row 30. For negative x the division
        // truncates toward zero, so x -10 gives int 0 and shift -5, which the range check rejects.
        int shift = (FixedMath.toInt(futurePosition.x) >> 1) - 32 * x;
        
        // within movable area?
        if (y < 128 && y >= 0 
            && x < 6 && x >= 0
            && shift >= 0 && shift < 32)
        {
            //release no-collision flag (reset)
            car.flags = (car.flags & ~0x80);
        } 
        else 
        {
            // make physics sim go blind (allow moving outside boundaries)
            car.flags = (car.flags | 0x80);
        }
        
        // Bit 0x80 is the only guard on the occupancy reads below. Bit 0x400000 is cleared on
        // every sub-step and set again only when a wall of four or more rows stops the X move.
        car.flags = car.flags & ~0x400000;
        
        
        // simulate X collision
        
        // the car position
        futurePosition.set(position);
        
        // moving on X?
        if (FixedMath.toInt(velocity.x) != 0)
        {
            // The X move is tested alone from the old position. The Y move then starts from the X
            // result, so a blocked X still lets the car slide along the wall.
            futurePosition.x = FixedMath.add(futurePosition.x, FixedMath.divide(
                FixedMath.multiply(velocity.x, timeStep),
                pxPerDistance
            ));            
            x = (FixedMath.toInt(futurePosition.x) >> 1)/32;
            y = FixedMath.toInt(futurePosition.y) >> 1;
            shift = (FixedMath.toInt(futurePosition.x) >> 1) - 32 * x;
            
            // collision checks enabled, below the top row and hit a wall?
            if ((car.flags & 0x80) != 0x80
                && y > 0
                && (Level.occupancy[y][x] & (1 << shift)) == (1 << shift))
            {
                // collision detected
                car.flags = (car.flags | 4);
                // Rows y-1 to y-3 are read only when y > 3, which keeps every index at 1 or more.
                // Near the top, a hit always bounces. An obstacle one row high lifts the car 3 px
                // with no speed change. Two rows bounce it and lift it 5, three rows bounce it and
                // lift it 7. Four or more bounce it and keep the old x.
                if (y > 3)
                {
                    // climb low obstacles, bounce off walls of four or more rows
                    if ((Level.occupancy[y-1][x] & (1 << shift)) != (1 << shift))
                    {
                        futurePosition.y = FixedMath.subtract(futurePosition.y, FixedMath.toFixed(3));
                    }
                    else if ((Level.occupancy[y-2][x] & (1 << shift)) != (1 << shift))
                    {
                        // car.power scales the reflected speed; with 0.5, a speed of 40 becomes
                        // -20.
                        velocity.x = -FixedMath.multiply(car.power, velocity.x);
                        futurePosition.y = FixedMath.subtract(futurePosition.y, FixedMath.toFixed(5));
                    }
                    else if ((Level.occupancy[y-3][x] & (1 << shift)) != (1 << shift))
                    {
                        velocity.x = -FixedMath.multiply(car.power, velocity.x);
                        futurePosition.y = FixedMath.subtract(futurePosition.y, FixedMath.toFixed(7));
                    }
                    else
                    {
                        car.flags = (car.flags | 0x400000);
                        velocity.x = -FixedMath.multiply(car.power, velocity.x);
                        // adjust future position to avoid collision
                        futurePosition.x = position.x;
                    }
                }
                else
                {
                    velocity.x = -FixedMath.multiply(car.power, velocity.x);
                    // adjust future position to avoid collision
                    futurePosition.x = position.x;
                }
            }
        }

        // simulate Y collision
        
        if (FixedMath.toInt(velocity.y) < 0)
        {
            futurePosition.y = FixedMath.add(futurePosition.y, FixedMath.divide(
                FixedMath.multiply(velocity.y, timeStep),
                pxPerDistance
            )); 
            x = (FixedMath.toInt(futurePosition.x) >> 1)/32;
            y = FixedMath.toInt(futurePosition.y) >> 1;
            shift = (FixedMath.toInt(futurePosition.x) >> 1) - 32 * x;
            if ((car.flags & 0x80) != 0x80)
            {
                // and hit a wall on the roof
                if (((Level.occupancy[y][x] & (1 << shift)) == (1 << shift)))
                {
                    // bouncing on the roof
                    velocity.y = -FixedMath.multiply(car.power, velocity.y);
                    // adjust future position
                    futurePosition.y = position.y;
                } 
                else
                {
                  car.flags = (car.flags & ~2);
                }
            } 
        } 
        else
        {
            // Zero vertical speed also takes this branch, so a resting car is tested against its
            // own cell.
            futurePosition.y = FixedMath.add(futurePosition.y, FixedMath.divide(
                FixedMath.multiply(velocity.y, timeStep),
                pxPerDistance
            ));
            x = (FixedMath.toInt(futurePosition.x) >> 1)/32;
            y = FixedMath.toInt(futurePosition.y) >> 1;
            shift = (FixedMath.toInt(futurePosition.x) >> 1) - 32 * x;
            if ((car.flags & 0x80) != 0x80)
            {
                if (
                    (Level.occupancy[y][x] & (1 << shift)) == (1 << shift))
                {
                    // hard landing
                    if (FixedMath.toInt(velocity.y) >= 160)
                    {
                      // 2097152 is 0x200000, and 512 and 65536 below are 0x200 and 0x10000, so
                      // each test only checks that bit. A hard landing counts only while bit 2 and
                      // 0x200000 are clear. Recoil drops by vy / 16 in whole units, so vy 200
                      // takes 12.
                      if (((car.flags & 2) != 2) && ((car.flags & 0x200000) != 2097152))
                      {
                        car.recoil -= FixedMath.toInt(velocity.y)/16;
                        // Below 10 units of horizontal speed the landing is a wipeout: both speeds
                        // stop and state 8 is set. Otherwise the car slides (0x10000) in state 9.
                        if (velocity.x < FixedMath.toFixed(10) && velocity.x > FixedMath.toFixed(-10))//wipe out
                        {
                          velocity.y = FixedMath.toFixed(0);
                          velocity.x = FixedMath.toFixed(0);
                          car.set(8);
                        } else {
                          car.flags = car.flags | 0x10000;
                          car.set(9);
                        }
                      }
                    } else if ((car.flags & 0x200) == 512)
                    {
                      car.flags = car.flags | 2;
                      car.flags = car.flags | 0x10000;
                      car.set(9);
                    }
                   // Any ground contact sets bits 2 and 4 and cancels this sub-step's Y move.
                   car.flags = car.flags | 2;
                   car.flags = car.flags | 4;
                   // settle on the ground instead of bouncing
                   velocity.y = FixedMath.toFixed(0);
                   
                   futurePosition.y = position.y;                                      
                   // Without the slide bit, horizontal speed stops at once. While sliding, speed
                   // falls by 10% per sub-step rather than per call, so a longer move brakes
                   // harder: 20 becomes 18, then 16.2. Within 2 of zero it snaps to zero, the
                   // slide ends and state 0 is set.
                   if ((car.flags & 0x10000) != 65536)
                   {
                     velocity.x = 0; //stop running
                   } else {
                     // slow down while sliding
                     if (velocity.x > FixedMath.toFixed(0))
                     {
                       velocity.x = FixedMath.multiply(velocity.x, FixedMath.parseFixed("0.9"));
                       if (velocity.x <= FixedMath.toFixed(2))
                       {
                         velocity.x = FixedMath.toFixed(0);
                       }
                     }
                     if (velocity.x < FixedMath.toFixed(0))
                     {
                       velocity.x = FixedMath.multiply(velocity.x, FixedMath.parseFixed("0.9"));
                       if (velocity.x >= (-FixedMath.toFixed(2)))
                       {
                         velocity.x = FixedMath.toFixed(0);
                       }
                     }
                     if (velocity.x == FixedMath.toFixed(0))
                     {
                       car.flags = car.flags & ~0x10000;
                       car.set(0);
                     }
                   }
                } else if ((car.flags & 0x200000) != 2097152) {
                    // in the air                    
                    car.flags = (car.flags & ~2);
                    // States 7 and 3 are left as they are in the air. Otherwise falling faster
                    // than 80 gives state 6, and from 180 on state 7. State 1 loses its horizontal
                    // speed in the air.
                    if (car.state != 7 && car.state != 3)
                    {
                      if (car.state == 1)
                      {
                        velocity.x = 0;
                      }
                      if (FixedMath.toInt(velocity.y) > 80)
                      {
                        if (FixedMath.toInt(velocity.y) >= 180)
                        {
                          car.set(7);
                        } else {
                          if (car.state != 6)
                          car.set(6);
                        }
                      }
                    }
                }
            }
        }

        // modify the real position
        position.set(futurePosition);
        // Above 50 units either way, bit 2 is dropped after every sub-step, even right after a
        // landing set it.
        if (FixedMath.toInt(velocity.x) > 50 || FixedMath.toInt(velocity.x) <-50)
        {
          car.flags = car.flags & ~2;
        }
    }
    
  }
  
  /**
   * Variant with one cell test per sub-step: the combined X and Y target cell decides both axes.
   * Only mode 6 or kind 12 bounce; anything else stops dead on the blocked axis.
   */
  public final void simulateSimple(Sprite car, final int timeStep)
  {
    //add force (impulse) vector to velocity vector
      velocity.x = FixedMath.add(
          velocity.x,
          // take timeStep into account (divide by grip to simulate mass too)
          FixedMath.multiply(FixedMath.divide(impulse.x, grip), timeStep)
      );
      velocity.y = FixedMath.add(
          velocity.y,
          FixedMath.multiply(FixedMath.divide(impulse.y, grip), timeStep)
      );
  
      //cap maximum speeds
      int MAX_SPEED = FixedMath.toFixed(400);
      int MIN_SPEED = FixedMath.toFixed(-400);
      int MAX_POS = FixedMath.toFixed(584);
      int MIN_POS = FixedMath.toFixed(-200);
      
      if (velocity.x > MAX_SPEED)
      {
          velocity.x = MAX_SPEED;
      }
  
      if (velocity.y > MAX_SPEED)
      {
          velocity.y = MAX_SPEED;
      }
  
      if (velocity.x < MIN_SPEED)
      {
          velocity.x = MIN_SPEED;
      }
  
      if (velocity.y < MIN_SPEED)
      {
          velocity.y = MIN_SPEED;
      }
  
      //bounding box level collision
      if (position.x > MAX_POS)
      {
          position.x = MAX_POS;
      }
  
      if (position.x < MIN_POS)
      {
          position.x = MIN_POS;
      }
      
      if (position.y < MIN_POS)
      {
          position.y = MIN_POS;
      }
      
      // pixels per velocity
      // calculate how much time we have (distance) to possibly collide on this step
      int pxPerDistance = FixedMath.multiply(velocity.length(), timeStep);
      Vector2 futurePosition = new Vector2();
      int newX = 0, newY = 0;
      int targetX = 0;
  
      /*
      simulate from current position to projected next position
      break car movement down into steps (the more steps the more stable)
      */
      for (int i = FixedMath.toInt(pxPerDistance); i > 0; i--)
      {
          futurePosition.set(position);
          futurePosition.x = FixedMath.add(futurePosition.x, FixedMath.divide(
              FixedMath.multiply(velocity.x, timeStep),
              pxPerDistance
          ));
          futurePosition.y = FixedMath.add(futurePosition.y, FixedMath.divide(
              FixedMath.multiply(velocity.y, timeStep),
              pxPerDistance
          ));
          
          int x = (FixedMath.toInt(futurePosition.x) >> 1)/32 ;//get us in the block x
          int y = FixedMath.toInt(futurePosition.y) >> 1;//get us in block y
          int shift = (FixedMath.toInt(futurePosition.x) >> 1) - 32 * x;
          
          // within movable area?
          if (y < 128 && y >= 0 
              && x < 6 && x >= 0
              && shift >= 0 && shift < 32)
          {
              //release no-collision flag (reset)
              car.flags = (car.flags & ~0x80);
          } 
          else 
          {
              // make physics sim go blind (allow moving outside boundaries)
              car.flags = (car.flags | 0x80);
          }
          
          // simulate X collision
          
          // moving on X?
          if (FixedMath.toInt(velocity.x) != 0)
          {
              if (((car.flags & 0x80) != 0x80)
                  && 
                ((Level.occupancy[y][x] & (1 << shift)) == (1 << shift)) //colliding with block x and y we are trying to go to
                ) 
              {
                // collision detected
                car.flags |= 4;
                // Mode 6 or kind 12 reflect the speed, scaled by car.power. Everything else loses
                // all speed on that axis.
                if (car.mode == 6 || car.kind == 12)
                {
                  velocity.x = -FixedMath.multiply(car.power, velocity.x);
                } else {
                  velocity.x= FixedMath.toFixed(0);
                }
                // adjust future position to avoid collision
                futurePosition.x = position.x;
              }
          }
  
          // simulate Y collision
          
          if (FixedMath.toInt(velocity.y) < 0)//going up
          {
              if ((car.flags & 0x80) == 0x80)
              {
                
              } else {
                if ((Level.occupancy[y][x] & (1 << shift)) == (1 << shift))
                {
                    car.flags = (car.flags | 4);
                    if (car.mode == 6 || car.kind == 12)
                    {
                        // bouncing on the roof
                        velocity.y = -FixedMath.multiply(car.power, velocity.y);
                    } else {
                        velocity.y= FixedMath.toFixed(0);
                    }
                    // adjust future position
                    futurePosition.y = position.y;
                } 
              }
          } 
          
          //going down
          else 
          {
              if ((car.flags & 0x80) == 0x80)
              {
                
              } else {
                if (((Level.occupancy[y][x] & (1 << shift)) == (1 << shift)))
                {
                    // bouncing or stopping on the ground
                    car.flags |= 4;
                    if (car.mode == 6 || car.kind == 12)
                    { 
                        velocity.y = -FixedMath.multiply(car.power, velocity.y);
                        // A bounce weaker than 5 units either way ends it: both speeds go to zero
                        // and bit 2 is set, so the object comes to rest.
                        if (velocity.y < FixedMath.toFixed(5) && velocity.y > FixedMath.toFixed(-5))
                        {
                          velocity.y = FixedMath.toFixed(0);
                          velocity.x = FixedMath.toFixed(0);
                          
                          car.flags |= 2;
                        }
                    } else {
                        car.flags |= 2;
                        velocity.y = FixedMath.toFixed(0);
                    }
                    // adjust future position
                    futurePosition.y = position.y;
                } 
              }
          }
  
          position.set(futurePosition);
      }
  }
}
