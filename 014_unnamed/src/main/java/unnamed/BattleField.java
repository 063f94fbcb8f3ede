/*
 * Keeps every sprite of a battle in one list, moves them each frame, draws the ones on screen and
 * lets overlapping pairs act on each other. updateUnits removes or parks flagged sprites and steps
 * the rest in short sub-steps, adding the shared static gravity, origin and offset vectors as
 * forces according to each sprite's flag bits. paint works out screen positions, updates and draws
 * sprites, and refills visibleUnits and visibleCount. resolveCollisions reads those two fields, so
 * it depends on a prior paint call in the same frame. It sends each allowed mode pair to
 * interactUnits, which calls the matching handler once the two boxes overlap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleField
{
    /**
     * Passed into each Sprite that placeMarker creates.
     */
    private GameCanvas world;
    /**
     * Source of the random recoil in strikeAndPush and of the terrain that placeMarker stamps.
     */
    private GameData   map;
    /**
     * Every live sprite. updateUnits, paint, allFinished and isClearOfUnits all walk it by index.
     */
    public Engine      units;
    /**
     * Rebuilt by each paint call. Every non-null unit is added, whether or not it was drawn, and
     * resolveCollisions pairs up the entries.
     */
    public Engine      visibleUnits;
    /**
     * Number of entries paint added on its last pass. resolveCollisions uses it as the inner loop
     * bound.
     */
    private int        visibleCount;
    /**
     * Static and reassigned by every constructor call, so the latest BattleField sets it for all
     * of them. Added to each sprite without flag 0x40.
     */
    public static Vector2 gravity;
    /**
     * Zero vector created at class load. Added as a force to each sprite without flag 0x20.
     */
    public static Vector2 origin;
    /**
     * Reset to zero by the constructor. Added only to sprites carrying flag 0x200000.
     */
    public static Vector2 offset;
    /**
     * 40 pixels in fixed point (40 << 12 = 163840). Used as the proximity radius in
     * resolveCollisions and as part of the type-12 threshold in isClearOfUnits.
     */
    public static final int minSpacing = FixedMath.toFixed(40);

    static {
        origin = new Vector2(FixedMath.toFixed(0), FixedMath.toFixed(0));
    }

    public BattleField(final GameCanvas world, final GameData map) {
        this.world = world;
        this.map = map;
        // 198.1 parses to 198·4096 + 410 = 811418, a force along positive y only.
        BattleField.gravity = new Vector2(FixedMath.toFixed(0), FixedMath.parseFixed("198.1"));
        BattleField.offset = new Vector2(FixedMath.toFixed(0), FixedMath.toFixed(0));
        this.units = new Engine(40, 10);
        this.visibleUnits = new Engine(40, 10);
    }

    public final void addUnit(final Sprite s) {
        this.units.add(s);
    }

    public final Sprite lastUnit() {
        // Reads the entry at index size − 1, the last slot of the list.
        return (Sprite)this.units.get(this.units.size - 1);
    }

    public final void updateUnits(int dt) {
        // frameDt keeps the whole frame time because dt is overwritten with the slice length for
        // each unit.
        final int frameDt = dt;
        for (int i = 0; i < this.units.size; ++i) {
            final Sprite s;
            if ((s = (Sprite)this.units.get(i)) == null) {
                continue;
            }
            // Flag 0x8 is set by engage, applyPickup and placeMarker. Adding 0x800 (2048) makes
            // allFinished and resolveCollisions treat the sprite as done.
            if ((s.flags & 0x8) == 0x8) {
                s.flags |= 2048;
                // Sprites of kind 0 are kept in the list and put into state 5. Any other kind is
                // removed.
                if (s.kind != 0) {
                    this.units.remove(i);
                    System.gc();
                }
                else {
                    s.setState(5);
                }
            }
            else {
                // split the step into slices of at most 0.1
                int subSteps;
                // Sub-step count is floor(dt / 0.1) + 1. With dt = 0.25 (1024), divide(1024, 410)
                // = 10230, toInt gives 2, so there are 3 steps of divide(1024, 12288) = 341 each.
                // The count is zero only when the quotient floors to −1; then dt is left unchanged
                // and the loop below does not run.
                if ((subSteps = FixedMath.toInt(FixedMath.divide(frameDt, FixedMath.parseFixed("0.1"))) + 1) != 0) {
                    dt = FixedMath.divide(frameDt, FixedMath.toFixed(subSteps));
                }
                for (int j = 0; j < subSteps; ++j) {
                    // Forces are cleared on every sub-step, so each one starts from only the
                    // forces added here.
                    s.body.resetForces();
                    if ((s.flags & 0x40) != 0x40) {
                        s.body.addForce(BattleField.gravity);
                    }
                    if ((s.flags & 0x20) != 0x20) {
                        s.body.addForce(BattleField.origin);
                    }
                    if ((s.flags & 0x200000) == 0x200000) {
                        s.body.addForce(BattleField.offset);
                    }
                    // Pulls the sprite toward the drop target with four times its displacement. A
                    // target at x = 100 px and a sprite at x = 90 px give 10.0 << 2 = 40.0.
                    if ((s.flags & 0x40000) == 0x40000) {
                        final Vector2 dir = new Vector2();
                        dir.x = FixedMath.subtract(FixedMath.toFixed(GameScreen.dropTargetX), s.body.position.x) << 2;
                        dir.y = FixedMath.subtract(FixedMath.toFixed(GameScreen.dropTargetY), s.body.position.y) << 2;
                        s.body.addForce(dir);
                    }
                    switch (s.kind) {
                        case 0: {
                            // States 5 and 4 pin a kind-0 sprite horizontally by zeroing x
                            // velocity and acceleration before the step.
                            if (s.state == 5 || s.state == 4) {
                                s.body.velocity.x = 0;
                                s.body.acceleration.x = 0;
                            }
                            s.body.step(s, dt);
                            final Sprite sprite = s;
                            // The mask clears bit 0x100000 after each kind-0 step. The continue
                            // statements here move on to the next sub-step, not the next unit.
                            sprite.flags &= 0xFFEFFFFF;
                            continue;
                        }
                        case 1:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23: {
                            // These kinds go through stepSimple. Kinds not listed get forces but
                            // are never stepped.
                            s.body.stepSimple(s, dt);
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * rightLimit and viewTop are subtracted from world positions as the camera offset. The view is
     * fixed at 176 × 204 pixels.
     */
    public final void paint(final Graphics g, final int rightLimit, final int viewTop) {
        try {
            this.visibleUnits.clear();
            this.visibleCount = 0;
            for (int i = 0; i < this.units.size; ++i) {
                final Sprite s;
                if ((s = (Sprite)this.units.get(i)) == null) {
                    continue;
                }
                s.posX = FixedMath.toInt(s.body.position.x) - s.anchorX - rightLimit;
                s.posY = FixedMath.toInt(s.body.position.y) - s.anchorY - viewTop;
                // update runs for every non-null unit before the visibility test, so off-screen
                // sprites are still updated.
                s.update(this);
                int n;
                if (s.anim != null) {
                    // A sprite counts as on screen if any part of its animation frame lies within
                    // 176 × 204. Flag 0x80 forces drawing regardless of position.
                    if ((s.posX >= -s.anim.frameWidth && s.posX <= 176 && s.posY >= -s.anim.frameHeight && s.posY <= 204)
                            || (s.flags & 0x80) == 0x80) {
                        n = 1;
                    }
                    else {
                        n = 0;
                    }
                }
                else if (s.posX >= -s.width && s.posX <= 176 && s.posY >= -s.height && s.posY <= 204) {
                    n = 1;
                }
                else {
                    n = 0;
                }
                if (n != 0) {
                    s.paint(g, 176, 204);
                }
                this.visibleUnits.add(s);
                ++this.visibleCount;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns true unless some unit has 0x8000 set without 0x800. Units lacking 0x8000 are
     * ignored, and an empty list gives true.
     */
    public final boolean allFinished() {
        boolean bl = true;
        for (int i = 0; i < this.units.size; ++i) {
            final Sprite s = (Sprite)this.units.get(i);
            if ((s.flags & 0x8000) == 0x8000 && (s.flags & 0x800) != 0x800) {
                bl = false;
            }
            if (!bl) {
                break;
            }
        }
        return bl;
    }

    public final boolean isClearOfUnits(final int tileX, final int tileY, final int spriteType) {
        // Tile coordinates are converted to fixed point so they compare directly with body
        // positions.
        final Vector2 checkPos = new Vector2(FixedMath.toFixed(tileX), FixedMath.toFixed(tileY));
        int threshold = 0;
        for (int i = 0; i < this.units.size; ++i) {
            final Sprite s = (Sprite)this.units.get(i);
            // The threshold depends only on spriteType. Type 12 gets 10 + 40 = 50 pixels, so a
            // unit 45 px away blocks it. Any other type keeps a threshold of 0.
            switch (spriteType) {
                case 0: {
                    threshold = FixedMath.toFixed(80);
                    break;
                }
                case 21: {
                    threshold = FixedMath.toFixed(30);
                    break;
                }
                case 12: {
                    threshold = FixedMath.toFixed(10) + BattleField.minSpacing;
                    break;
                }
            }
            if (Vector2.distance(checkPos, s.body.position) < threshold) {
                return false;
            }
        }
        return true;
    }

    public final void resolveCollisions() {
        // With fewer than two entries from the last paint there is no pair to test.
        if (this.visibleCount < 2) {
            return;
        }
        for (int n = this.visibleUnits.size - 1, i = 0; i < n; ++i) {
            final Sprite sprite = (Sprite)this.visibleUnits.get(i);
            if (sprite.kind == 0) {
                // Bit 0x100000 is cleared at the start of each kind-0 sprite's row of pair tests.
                sprite.flags &= 0xFFEFFFFF;
            }
            for (int j = i + 1; j < this.visibleCount; ++j) {
                final Sprite s1 = (Sprite)this.visibleUnits.get(j);
                if (sprite.kind == 0 && s1.kind == 12) {
                    final int n2 = sprite.body.position.x - s1.body.position.x;
                    final int n3 = sprite.body.position.y - s1.body.position.y;
                    // A cheap box test of ±40 px on each axis rejects far pairs before the
                    // distance call. A rejected pair also skips the mode checks below for that j.
                    if (n2 < -BattleField.minSpacing || n2 > BattleField.minSpacing || n3 < -BattleField.minSpacing || n3 > BattleField.minSpacing) {
                        continue;
                    }
                    if (Vector2.distance(sprite.body.position, s1.body.position) < BattleField.minSpacing) {
                        // A kind-12 sprite within 40 px of a kind-0 one gets 0x200.
                        // triggerSecondary and markTargeted read that flag and stop.
                        s1.flags |= 0x200;
                    }
                }
                int canInteract = 0;
                // Table of mode pairs that may interact. A pair not listed leaves canInteract at
                // 0.
                switch (sprite.mode) {
                    case 1: {
                        switch (s1.mode) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                canInteract = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (s1.mode) {
                            case 1:
                            case 3:
                            case 4: {
                                canInteract = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (s1.mode) {
                            case 1:
                            case 2:
                            case 4:
                            case 5: {
                                canInteract = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (s1.mode) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                canInteract = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (s1.mode) {
                            case 1:
                            case 3:
                            case 4: {
                                canInteract = 1;
                                break;
                            }
                        }
                    }
                    case 6: {
                        switch (s1.mode) {
                            case 1:
                            case 3:
                            case 4: {
                                canInteract = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                // A sprite already flagged for removal (0x8) or finished (0x800) never interacts.
                if ((sprite.flags & 0x8) == 0x8 || (s1.flags & 0x8) == 0x8) {
                    canInteract = 0;
                }
                if ((sprite.flags & 0x800) == 0x800 || (s1.flags & 0x800) == 0x800) {
                    canInteract = 0;
                }
                // In a mode 1 / mode 2 pair, the mode-2 sprite must have existed for at least 5 ×
                // Engine.tickMillis ms before the pair may interact.
                if ((sprite.mode == 2 && s1.mode == 1 && canInteract != 0) || (sprite.mode == 1 && s1.mode == 2 && canInteract != 0)) {
                    if (sprite.mode == 2) {
                        if (System.currentTimeMillis() - sprite.spawnTime < 5L * Engine.tickMillis) {
                            canInteract = 0;
                        }
                    }
                    else if (System.currentTimeMillis() - s1.spawnTime < 5L * Engine.tickMillis) {
                        canInteract = 0;
                    }
                }
                if (canInteract != 0) {
                    this.interactUnits(sprite, s1);
                }
            }
        }
    }

    private void interactUnits(final Sprite unitA, final Sprite unitB) {
        // Boxes are built from the body position minus half-width and half-height, in whole
        // pixels.
        final int n = FixedMath.toInt(unitA.body.position.x) - unitA.halfWidth;
        final int n3;
        final int n2 = (n3 = FixedMath.toInt(unitA.body.position.y) - unitA.halfHeight) + unitA.height;
        final int n4 = FixedMath.toInt(unitB.body.position.x) - unitB.halfWidth;
        final int n6 = FixedMath.toInt(unitB.body.position.y) - unitB.halfHeight;
        // Four separating-axis tests. Strict comparisons mean boxes that only touch at an edge
        // still count as overlapping.
        if (n + unitA.width < n4) {
            return;
        }
        if (n4 + unitB.width < n) {
            return;
        }
        if (n2 < n6) {
            return;
        }
        if (n6 + unitB.height < n3) {
            return;
        }
        final Sprite sprite = unitA;
        final Sprite sprite2 = unitB;
        // Each mode pair goes to one handler, with arguments swapped so the handler sees its roles
        // the same way whichever sprite came first in the list. A mode-5 sprite acts only while
        // its frame is 1.
        switch (sprite.mode) {
            case 1: {
                switch (sprite2.mode) {
                    case 1: {
                        this.awardBonus(sprite, sprite2);
                        break;
                    }
                    case 2: {
                        triggerSecondary(sprite, sprite2);
                        break;
                    }
                    case 3: {
                        this.applyPickup(sprite, sprite2);
                        break;
                    }
                    case 4: {
                        markTargeted(sprite2);
                        break;
                    }
                    case 5: {
                        if (unitB.frame == 1) {
                            strikeAndPush(sprite, unitB);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (sprite2.mode) {
                    case 1: {
                        triggerSecondary(sprite2, sprite);
                        break;
                    }
                    case 3: {
                        engage(sprite, sprite2);
                        break;
                    }
                    case 4: {
                        activate(sprite);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (sprite2.mode) {
                    case 1: {
                        this.applyPickup(sprite2, sprite);
                        break;
                    }
                    case 2: {
                        engage(sprite2, sprite);
                        break;
                    }
                    case 5: {
                        if (unitB.frame == 1) {
                            this.placeMarker(sprite);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (sprite2.mode) {
                    case 1: {
                        markTargeted(sprite);
                        break;
                    }
                    case 2: {
                        activate(sprite2);
                        break;
                    }
                    case 5: {
                        if (unitB.frame == 1) {
                            this.followUp(sprite, unitB);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                if (unitA.frame == 1) {
                    switch (sprite2.mode) {
                        case 1: {
                            strikeAndPush(sprite2, sprite);
                            break;
                        }
                        case 3: {
                            this.placeMarker(sprite2);
                            break;
                        }
                        case 4: {
                            this.followUp(sprite2, sprite);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    private static void activate(final Sprite sprite) {
        // Kinds 1, 13, 20 and 23 switch to state 1. Other kinds are left alone.
        switch (sprite.kind) {
            case 1:
            case 13:
            case 20:
            case 23: {
                sprite.setState(1);
            }
        }
    }

    private static void triggerSecondary(Sprite sprite, Sprite sprite2) {
        // Does nothing once the first sprite carries 0x200, for example after markTargeted or the
        // proximity check in resolveCollisions.
        if ((sprite.flags & 0x200) == 0x200) {
            return;
        }
        switch (sprite2.kind) {
            case 1:
            case 13:
            case 20:
            case 23: {
                sprite2.setState(1);
                break;
            }
            case 18: {
                sprite2.setState(2);
                break;
            }
        }
    }

    private static void engage(final Sprite unitA, final Sprite unitB) {
        // Both sprites get 0x8, so the next updateUnits removes or parks them. Only unitA's
        // position is used for placeBlock.
        unitA.flags |= 0x8;
        unitB.flags |= 0x8;
        unitA.placeBlock(FixedMath.toInt(unitA.body.position.x), FixedMath.toInt(unitA.body.position.y), (byte)2);
    }

    private void awardBonus(Sprite sprite, Sprite sprite3) {
        int power;
        // Acts only when at least one sprite is in state 15. The other sprite gets 0x200, loses 30
        // recoil and is pushed away from the state-15 sprite. The push strength is 100 when the
        // state-15 sprite is the first argument and 50 otherwise. Because 0x200 is checked first,
        // each pushed sprite gets this once.
        if (sprite.state == 15) {
            if ((sprite3.flags & 0x200) == 0x200) {
                return;
            }
            final Sprite sprite2 = sprite3;
            sprite2.flags |= 0x200;
            sprite3.recoil -= 30;
            power = 100;
            final Sprite other = sprite;
            // The swap makes sprite the pushed one and sprite3 the state-15 source in the
            // applyForce call below.
            sprite = sprite3;
            sprite3 = other;
        }
        else {
            if (sprite3.state != 15) {
                return;
            }
            if ((sprite.flags & 0x200) == 0x200) {
                return;
            }
            final Sprite sprite4 = sprite;
            sprite4.flags |= 0x200;
            sprite.recoil -= 30;
            power = 50;
        }
        // parseFixed("100") gives 100 << 12, since a string with no dot adds no fraction.
        applyForce(sprite, sprite3, FixedMath.parseFixed(String.valueOf(power)));
    }

    private void applyPickup(final Sprite pick, final Sprite obj) {
        // The object is flagged for removal even when the picker is not kind 0 and gains nothing.
        obj.flags |= 0x8;
        if (pick.kind != 0) {
            return;
        }
        switch (obj.kind) {
            case 6:
            case 7: {
                // The count grows only from a value in 0..98, so it stops at 99 and a negative
                // count never changes. The message is shown even when the count was not raised.
                if (GameData.teams[pick.team].itemCounts[obj.variant] >= 0 && GameData.teams[pick.team].itemCounts[obj.variant] < 99) {
                    GameData.teams[pick.team].itemCounts[obj.variant]++;
                }
                GameScreen.showMessage(" 1 x " + GameData.itemNames[obj.variant] + " ", (byte)3);
                return;
            }
            case 8: {
                // Value is capped at 200. From 190 it goes to 215 and is then set to 200.
                pick.value += 25;
                if (pick.value > 200) {
                    pick.value = 200;
                }
                pick.drawLabels();
                break;
            }
        }
    }

    private static void markTargeted(final Sprite sprite) {
        // Only kind 12 is flagged, and a sprite already carrying 0x200 is left as it is.
        if ((sprite.flags & 0x200) == 0x200) {
            return;
        }
        switch (sprite.kind) {
            case 12: {
                sprite.flags |= 0x200;
            }
        }
    }

    /**
     * Returns if the attacker already has 0x200; otherwise flags the attacker with 0x200.
     */
    private void strikeAndPush(final Sprite attacker, final Sprite target) {
        if ((attacker.flags & 0x200) == 0x200) {
            return;
        }
        final int dist = Vector2.distance(attacker.body.position, target.body.position);
        // Fixed-point factor 1 − 0.7·dist / (width/2). With target width 20 and dist 5.0, that is
        // 1 − 3.5/10 = 0.65.
        int verticalProp = FixedMath.toFixed(1) - FixedMath.divide(FixedMath.multiply(dist, FixedMath.parseFixed("0.7")), FixedMath.toFixed(target.width >> 1));
        // Scales target.heightOffset by that factor. A heightOffset of −20 gives −13. A result of
        // zero or more is replaced by −map.randomInt(4, 15), so recoil is always lowered.
        if ((verticalProp = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(target.heightOffset), verticalProp))) >= 0) {
            verticalProp = -this.map.randomInt(4, 15);
        }
        attacker.recoil += verticalProp;
        final Sprite sprite = attacker;
        sprite.flags |= 0x200;
        // Push strength depends on target kind: 4 gives 40, 3 gives 22, 2 gives 10. Other kinds
        // get no push.
        switch (target.kind) {
            case 4: {
                applyForce(attacker, target, FixedMath.parseFixed("40"));
                break;
            }
            case 3: {
                applyForce(attacker, target, FixedMath.parseFixed("22"));
                break;
            }
            case 2: {
                applyForce(attacker, target, FixedMath.parseFixed("10"));
                break;
            }
            default: {
                break;
            }
        }
        GameScreen.activeSprite = attacker;
    }

    private void placeMarker(final Sprite drill) {
        final Sprite sprite = drill;
        // The drill is flagged for removal, and terrain and a new kind-3 sprite are placed at its
        // pixel position.
        sprite.flags |= 0x8;
        this.map.terrain.stamp((short)FixedMath.toInt(drill.body.position.x), (short)FixedMath.toInt(drill.body.position.y), (byte)2, true);
        // The new sprite is appended to units. It is not in visibleUnits until the next paint.
        this.addUnit(new Sprite(this.world, this.map, 3, FixedMath.toInt(drill.body.position.x), FixedMath.toInt(drill.body.position.y), 1, (byte)0));
    }

    private void followUp(final Sprite drill, final Sprite objective) {
        // Kind 21 switches to state 1. Kind 12 pushes with the same strengths by objective kind as
        // strikeAndPush.
        switch (drill.kind) {
            case 21: {
                drill.setState(1);
                break;
            }
            case 12: {
                switch (objective.kind) {
                    case 2: {
                        applyForce(drill, objective, FixedMath.parseFixed("10"));
                        break;
                    }
                    case 3: {
                        applyForce(drill, objective, FixedMath.parseFixed("22"));
                        break;
                    }
                    case 4: {
                        applyForce(drill, objective, FixedMath.parseFixed("40"));
                        break;
                    }
                }
                break;
            }
        }
    }

    private static void applyForce(final Sprite source, final Sprite force, final int strength) {
        int dist;
        // Distance is clamped to at least 10.0 so that a near or zero distance cannot blow up the
        // scale below.
        if ((dist = Vector2.distance(source.body.position, force.body.position)) < FixedMath.parseFixed("10")) {
            dist = FixedMath.parseFixed("10");
        }
        // Scale is force.width / dist, and the direction runs from force toward source, with
        // source y shifted up by 10 px. With width 20, the source 20 px to the right and strength
        // 40, scale is 1.0, dx is 1.0 and dy is −0.5, so velocity gains +40.0 in x and −20.0 in y.
        final int scale = FixedMath.divide(FixedMath.toFixed(force.width), dist);
        final int dx = FixedMath.multiply(scale, FixedMath.divide(source.body.position.x - force.body.position.x, dist));
        source.body.velocity.x += FixedMath.multiply(strength, dx);
        final int dy = FixedMath.multiply(scale, FixedMath.divide(source.body.position.y - FixedMath.toFixed(10) - force.body.position.y, dist));
        source.body.velocity.y += FixedMath.multiply(strength, dy);
    }
}
