/*
 * Keeps a level's actors in units and moves, draws and collides them each frame. updateUnits
 * pushes gravity, the shared wind, thrust and a pull toward the screen target point through each
 * actor's mover in sub-steps, and retires actors flagged 8. render turns fixed-point positions
 * into screen coordinates, updates and draws actors, and refills visibleUnits. resolveCollisions
 * pairs those actors and passes overlapping pairs through resolvePair to helpers that change
 * flags, states, counters and velocities. It reads what render left in visibleUnits and
 * visibleCount, so render runs first each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleField {

	private GameCanvas level;
	private GameState store;

	public ObjectList units;
	/**
	 * Refilled by render with every non-null unit, drawn or not, and paired by resolveCollisions.
	 */
	public ObjectList visibleUnits;
	private int visibleCount;
	/**
	 * Static and replaced by each constructor, so creating a BattleField resets it for every
	 * reader.
	 */
	public static Vector2 gravity;
	/**
	 * wind is shared by every instance and is not reset by the constructor, unlike gravity and
	 * thrust.
	 */
	public static Vector2 wind = new Vector2(FixedMath.fromInt(0), FixedMath.fromInt(0));
	public static Vector2 thrust;

	/**
	 * Fixed-point 40: the box and radius for marking type-12 units near a type-0 unit; isAreaFree
	 * adds 10 to it for type 12.
	 */
	public static final int snapRange = FixedMath.fromInt(40);

	public BattleField(GameCanvas levelRef, GameState storeRef) {
		level = levelRef;
		store = storeRef;
		// Positive y points down the screen, since render only subtracts the scroll, so this pulls
		// units downward.
		gravity = new Vector2(FixedMath.fromInt(0), FixedMath.parseFixed("198.1"));
		thrust = new Vector2(FixedMath.fromInt(0), FixedMath.fromInt(0));
		units = new ObjectList(40, 10);
		visibleUnits = new ObjectList(40, 10);
	}

	public final void addUnit(Actor a) {
		units.add(a);
	}

	public final Actor lastUnit() {
		return (Actor)units.get(units.size - 1);
	}

	public final void updateUnits(int dt) {
		Actor a;
		int count;
		int sub;

		for (int i = 0; i < units.size; i++) {
			a = (Actor)units.get(i);
			if (a == null)
				continue;

			// A flag-8 actor is retired instead of moved: 0x800 makes isFinished and
			// resolveCollisions ignore it, type 0 stays in units in state 5, and other types are
			// removed.
			if ((a.flags & 8) == 8) {
				a.flags |= 0x800;

				if (a.type == 0) {
					a.setState(5);
				}
				else {
					units.remove(i);
					System.gc();
				}

				continue;
			}

			// split the time step into sub-steps
			count = (FixedMath.toInt(FixedMath.div(dt, FixedMath.parseFixed("0.1"))) + 1);
			sub = dt;
			if (count != 0) {
				sub = FixedMath.div(dt, FixedMath.fromInt(count));
			}

			// Forces are cleared and re-added per sub-step, so pushes do not pile up across
			// sub-steps.
			for (int j = 0; j < count; j++) {
				// clear accumulated forces
				a.mover.clearForce();

				// gravity
				if ((a.flags & 0x40) != 0x40) {
					a.mover.addForce(gravity);
				}

				// 0x20 exempts a unit from wind, while thrust applies only to units that have
				// 0x200000.
				if ((a.flags & 0x20) != 0x20) {
					a.mover.addForce(wind);
				}

				if ((a.flags & 0x200000) == 0x200000) {
					a.mover.addForce(thrust);
				}

				// pull toward the target point
				if ((a.flags & 0x40000) == 0x40000) {
					Vector2 touchForce = new Vector2();
					// Four times the offset from actor to target: an actor 10 whole units short of
					// the target gets a force of fromInt(40) on that axis.
					touchForce.x = FixedMath.sub(FixedMath.fromInt(GameScreen.targetX), a.mover.position.x) << 2;
					touchForce.y = FixedMath.sub(FixedMath.fromInt(GameScreen.targetY), a.mover.position.y) << 2;
					a.mover.addForce(touchForce);
				}

				switch (a.type) {
				case 0:
					// Type-0 actors in state 4 or 5 have horizontal velocity and force zeroed each
					// sub-step, so only vertical motion remains.
					if (a.state == 5 || a.state == 4) {
						a.mover.velocity.x = 0;
						a.mover.force.x = 0;
					}

					a.mover.moveWithCollision(a, sub);
					a.flags &= ~0x100000;
					break;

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
				case 23:
					a.mover.moveAlongSlope(a, sub);
					break;

				default:
					break;
				}
			}
		}
	}

	public final void render(Graphics g, int scrollX, int scrollY) {
		Actor a;

		try {
			visibleUnits.clear();
			visibleCount = 0;

			for (int i = 0; i < units.size; i++) {
				a = (Actor)units.get(i);
				if (a == null)
					continue;

				a.posX = FixedMath.toInt(a.mover.position.x) - a.centerX - scrollX;
				a.posY = FixedMath.toInt(a.mover.position.y) - a.centerY - scrollY;

				a.update(this);

				// visibility check against the screen bounds
				boolean visible;
				// With a sprite, an actor counts as on screen while posX lies between -originX and
				// screenWidth and posY likewise, or always with flag 0x80; without one, width and
				// height take the origin's place.
				if (a.sprite != null) {
					visible = (a.posX >= -a.sprite.originX && a.posX <= GameCanvas.screenWidth &&
						a.posY >= -a.sprite.originY && a.posY <= GameCanvas.screenHeight) ||
						(a.flags & 0x80) == 0x80;
				}
				else {
					visible = (a.posX >= -a.width && a.posX <= GameCanvas.screenWidth &&
						a.posY >= -a.height && a.posY <= GameCanvas.screenHeight);
				}

				if (visible) {
					a.draw(g, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}

				// Every actor reached is collected, drawn or not, so visibleCount counts all
				// non-null units handled in this pass.
				visibleUnits.add(a);
				visibleCount++;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * True when each unit flagged 0x8000 also has 0x800; an empty list returns true.
	 */
	public final boolean isFinished() {
		Actor a;
		boolean all = true;

		for (int i = 0; i < units.size; i++) {
			a = (Actor)units.get(i);
			if ((a.flags & 0x8000) != 0x8000 || (a.flags & 0x800) == 0x800)
				continue;

			all = false;
			if (!all)
				break;
		}

		return all;
	}

	public final boolean isAreaFree(int x, int y, int type) {
		int range;
		Actor a;
		Vector2 p = new Vector2(FixedMath.fromInt(x), FixedMath.fromInt(y));

		// The range depends only on the requested type: 80 for 0, 50 for 12, 30 for 21; for any
		// other type it stays 0, no distance is below it, so the area is free. A type-12 spot 45
		// units from any actor is refused.
		range = 0;
		for (int i = 0; i < units.size; i++) {
			a = (Actor)units.get(i);

			switch (type) {
			case 0:
				range = FixedMath.fromInt(80);
				break;

			case 12:
				range = snapRange + FixedMath.fromInt(10);
				break;

			case 21:
				range = FixedMath.fromInt(30);
				break;
			}

			if (Vector2.distance(p, a.mover.position) < range)
				return false;
		}

		return true;
	}

	// checks every pair of drawn units and resolves the pairs whose modes may collide
	public final void resolveCollisions() {
		if (visibleCount < 2)
			return;

		int dx, dy;
		Actor a1 = null, a2 = null;
		boolean found = false;
		for (int i = 0; i < visibleUnits.size - 1; i++) {
			a1 = (Actor)visibleUnits.get(i);
			if (a1.type == 0) a1.flags &= ~0x100000;
			for (int j = i + 1; j < visibleCount; j++) {
				found = false;
				a2 = (Actor)visibleUnits.get(j);

				// a type-12 unit within snap range of a type-0 unit gets marked; pairs outside the box are skipped
				if (a1.type == 0 && a2.type == 12) {
					dx = a1.mover.position.x - a2.mover.position.x;
					dy = a1.mover.position.y - a2.mover.position.y;
					// This continue also skips the mode checks below, so such a pair is not
					// resolved this pass.
					if (dx < -snapRange || dx > snapRange || dy < -snapRange || dy > snapRange)
						continue;
					if (Vector2.distance(a1.mover.position, a2.mover.position) < snapRange)
						a2.flags |= 0x200;
				}

				// collision groups by mode pair
				switch (a1.mode) {
				// Each case lists the a2 modes that may meet a1's mode; only the pair in list
				// order, a1 earlier, is looked up.
				case 1:
					switch (a2.mode) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						found = true;
					}
					break;

				case 2:
					switch (a2.mode) {
					case 1:
					case 3:
					case 4:
						found = true;
					}
					break;

				case 3:
					switch (a2.mode) {
					case 1:
					case 2:
					case 4:
					case 5:
						found = true;
					}
					break;

				case 4:
					switch (a2.mode) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						found = true;
					}
					break;

				case 5:
					switch (a2.mode) {
					case 1:
					case 3:
					case 4:
						found = true;
					}
					break;

				case 6:
					switch (a2.mode) {
					case 1:
					case 3:
					case 4:
						found = true;
					}
					break;
				}

				if ((a1.flags & 8) == 8 || (a2.flags & 8) == 8) {
					found = false;
				}

				if ((a1.flags & 0x800) == 0x800 || (a2.flags & 0x800) == 0x800) {
					found = false;
				}

				// a mode-2 unit and its mode-1 partner do not collide
				if (a1.mode == 2 && a2.mode == 1 && found ||
					a1.mode == 1 && a2.mode == 2 && found
				) {

					if (a1.mode == 2) {
						if (a1.partner == a2)
							found = false;
					}
					else {
						if (a2.partner == a1)
							found = false;
					}
				}

				if (!found)
					continue;

				resolvePair(a1, a2);
			}
		}
	}

	// resolve collision between two actors
	private void resolvePair(Actor a1, Actor a2) {
		// Boxes start at position minus halfWidth and hitHeight and span width and height; the
		// strict comparisons mean touching edges, such as lx1 = 0 with width 10 against lx2 = 10,
		// still count as overlap.
		int lx1 = FixedMath.toInt(a1.mover.position.x) - a1.halfWidth;
		int ly1 = FixedMath.toInt(a1.mover.position.y) - a1.hitHeight;
		int lx2 = FixedMath.toInt(a2.mover.position.x) - a2.halfWidth;
		int ly2 = FixedMath.toInt(a2.mover.position.y) - a2.hitHeight;

		// AABB in int domain
		if (lx1 + a1.width < lx2) return;
		if (lx2 + a2.width < lx1) return;
		if (ly1 + a1.height < ly2) return;
		if (ly2 + a2.height < ly1) return;

		// dispatch by mode pair
		switch (a1.mode) {
		case 0:
			break;

		case 1:
			switch (a2.mode) {
			case 0: break;
			case 1:
				applyDamage(a1, a2);
				break;
			case 2:
				triggerOther(a1, a2);
				break;
			case 3:
				applyItem(a1, a2);
				break;
			case 4:
				markDone(a2);
				break;
			case 5:
				if (a2.frame == 1)
					applyKnockback(a1, a2);
				break;
			}
			break;

		case 2:
			switch (a2.mode) {
			case 0:
			case 2:
				break;
			// Arguments are swapped where a1 has the higher mode, so each helper gets its units in
			// one fixed role order.
			case 1:
				triggerOther(a2, a1);
				break;
			case 3:
				markHit(a1, a2);
				break;
			case 4:
				triggerSelf(a1);
				break;
			}
			break;

		case 3:
			switch (a2.mode) {
			case 0: break;
			case 1:
				applyItem(a2, a1);
				break;
			case 2:
				markHit(a2, a1);
				break;
			case 4: break;
			case 5:
				if (a2.frame == 1)
					spawnEffect(a1);
				break;
			}
			break;

		case 4:
			switch (a2.mode) {
			case 0:
			case 3:
			case 4:
				break;
			case 1:
				markDone(a1);
				break;
			case 2:
				triggerSelf(a2);
				break;
			case 5:
				if (a2.frame == 1)
					applyAttack(a1, a2);
				break;
			}
			break;

		case 5:
			if (a1.frame != 1) {
				break;
			}
			switch (a2.mode) {
			case 0: break;
			case 1:
				applyKnockback(a2, a1);
				break;
			case 2: break;
			case 3:
				spawnEffect(a2);
				break;
			case 4:
				applyAttack(a2, a1);
				break;
			case 5: break;
			}
			break;

		case 6:
			break;
		}
	}

	private static void triggerSelf(Actor a1) {
		switch (a1.type) {
		case 1:
		case 13:
		case 20:
		case 23:
			a1.setState(1);
			break;
		}
	}

	/**
	 * a1 is the mode-1 unit and its 0x200 flag blocks the trigger. Types 1, 13, 20 and 23 go to
	 * state 1, type 18 to state 2, others are untouched.
	 */
	private static void triggerOther(Actor a1, Actor a2) {
		if ((a1.flags & 0x200) == 0x200)
			return;

		Actor target = null;
		int state = 0;

		switch (a2.type) {
		case 1:
		case 13:
		case 20:
		case 23:
			target = a2;
			state = 1;
			break;

		case 18:
			target = a2;
			state = 2;
			break;

		default:
			return;
		}

		target.setState(state);
	}

	/**
	 * Flag 8 on both makes the next updateUnits retire them; the child is spawned at the owner's
	 * whole-number position.
	 */
	private static void markHit(Actor owner, Actor a2) {
		owner.flags |= 8;
		a2.flags |= 8;
		owner.spawnChild(FixedMath.toInt(owner.mover.position.x), FixedMath.toInt(owner.mover.position.y), (byte)2);
	}

	// the unit hit by a state-15 unit loses 30 and is pushed away from it
	private void applyDamage(Actor a1, Actor a2) {
		Actor target = null;
		Actor other = null;
		int force = 0;

		// 0x200 blocks repeat hits while set. When both are in state 15 only a2 is hit; the hit
		// unit is pushed with 100 if a1 was the state-15 one, else with 50.
		if (a1.state == 15) {
			if ((a2.flags & 0x200) == 0x200)
				return;

			a2.flags |= 0x200;
			a2.extra -= 30;
			target = a2;
			other = a1;
			force = FixedMath.parseFixed("100");
		}
		else if (a2.state == 15) {
			if ((a1.flags & 0x200) == 0x200)
				return;

			a1.flags |= 0x200;
			a1.extra -= 30;
			target = a1;
			other = a2;
			force = FixedMath.parseFixed("50");
		}
		else {
			return;
		}

		transferScore(target, other, force);
	}

	/**
	 * a2 is retired in every case, even for a non-type-0 a1. The counted cell grows only from 0 up
	 * to 98, so it caps at 99 and negative values stay; value is capped at 200, so 190 becomes
	 * 200.
	 */
	private void applyItem(Actor a1, Actor a2) {
		a2.flags |= 8;

		if (a1.type != 0)
			return;

		switch (a2.type) {
		case 6:
		case 7:
			if (GameState.groups[a1.slot].cellFlags[a2.counter] >= 0 && GameState.groups[a1.slot].cellFlags[a2.counter] < 99) {
				GameState.groups[a1.slot].cellFlags[a2.counter]++;
			}

			if (!store.muted) {
				GameScreen.showBanner((" 1 x " + GameState.itemNames[a2.counter] + " "), (byte)3);
			}
			break;

		case 8:
			a1.value += 25;
			if (a1.value > 200)
				a1.value = 200;
			a1.renderLabel();
			break;
		}
	}

	private static void markDone(Actor a1) {
		if ((a1.flags & 0x200) == 0x200)
			return;

		switch (a1.type) {
		case 12:
			a1.flags |= 0x200;
			break;
		}
	}

	// a1 loses an amount that shrinks with distance from a2, then is pushed away
	private void applyKnockback(Actor a1, Actor a2) {
		// effect is 1 - 0.7 * dist / (a2.width / 2), scaling a2.heightOffset: width 40, distance
		// 10 and heightOffset -20 give effect about 0.65 and force -14 after toInt rounds down. A
		// zero half-width makes div return 0, so effect is 1. Any result of 0 or more becomes the
		// negation of randomRange(4, 15).
		if ((a1.flags & 0x200) == 0x200)
			return;

		int dist;
		int blend;
		int effect;
		int force;

		dist = Vector2.distance(a1.mover.position, a2.mover.position);
		blend = FixedMath.mul(dist, FixedMath.parseFixed("0.7"));
		effect = FixedMath.sub(FixedMath.fromInt(1), FixedMath.div(blend, FixedMath.fromInt(a2.width >> 1)));
		force = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(a2.heightOffset), effect));

		if (force >= 0)
			force = -store.randomRange(4, 15);

		a1.extra += force;
		a1.flags |= 0x200;

		switch (a2.type) {
		case 2:
			transferScore(a1, a2, FixedMath.parseFixed("10"));
			break;

		case 3:
			transferScore(a1, a2, FixedMath.parseFixed("22"));
			break;

		case 4:
			transferScore(a1, a2, FixedMath.parseFixed("40"));
			break;
		}

		GameScreen.selectedSprite = a1;
	}

	/**
	 * The new Actor goes into units only, so it is not paired until render refills visibleUnits.
	 */
	private void spawnEffect(Actor a1) {
		a1.flags |= 8;
		store.terrain.tryPlacePiece((short)FixedMath.toInt(a1.mover.position.x), (short)FixedMath.toInt(a1.mover.position.y), (byte)2, true);
		addUnit(new Actor(level, store, 3, FixedMath.toInt(a1.mover.position.x), FixedMath.toInt(a1.mover.position.y), 1, (byte)0));
	}

	private void applyAttack(Actor a1, Actor a2) {
		switch (a1.type) {
		case 21:
			a1.setState(1);
			break;

		case 12:
			switch (a2.type) {
			case 2:
				transferScore(a1, a2, FixedMath.parseFixed("10"));
				break;

			case 3:
				transferScore(a1, a2, FixedMath.parseFixed("22"));
				break;

			case 4:
				transferScore(a1, a2, FixedMath.parseFixed("40"));
				break;
			}
			break;
		}
	}

	// push a1 away from a2, scaled by f and by a2's width over the distance
	private static void transferScore(Actor a1, Actor a2, int f) {
		// The distance floor of 10 bounds scale. Example: a2.width 20 and a1 10 units to the right
		// at the same y give scale 2; with f = 10, velocity.x grows by 20 and, from the y offset
		// of 10, velocity.y drops by 20.
		int dist, effect, scale;

		dist = Vector2.distance(a1.mover.position, a2.mover.position);
		if (dist < FixedMath.parseFixed("10"))
			dist = FixedMath.parseFixed("10");
		scale = FixedMath.div(FixedMath.fromInt(a2.width), dist);

		effect = FixedMath.mul(scale, FixedMath.div((a1.mover.position.x - a2.mover.position.x), dist));
		a1.mover.velocity.x += FixedMath.mul(f, effect);

		effect = FixedMath.mul(scale, FixedMath.div((a1.mover.position.y - FixedMath.fromInt(10) - a2.mover.position.y), dist));
		a1.mover.velocity.y += FixedMath.mul(f, effect);
	}
}
