/*
 * Runs one battle round of a turn-based artillery game on a 176x204 screen. startRound is called
 * repeatedly: it returns false while the level is still being built in stages, and true once the
 * teams, the physics field and a 100 ms timer task are set up. Each frame, render advances the
 * turn clock, steps the physics through drawFrame, draws the HUD and moves the phase machine held
 * in state. Between frames, updateGame and updateAiTurn act on the last key or on the computer's
 * plan. Many static fields (message, flashing, the hold counters) are shared with the timer task,
 * which runs on the Timer's own thread. stopTimer must be called when leaving the round.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Primary gameplay mode — orchestrates turns, input, aiming, shooting,
 * physics updates, and rendering of the battle field.
 *
 * The {@code state} byte tracks which phase of gameplay is active
 * (e.g. aiming, flight, damage display). Each case in {@link #render}
 * draws the appropriate HUD overlay and {@link #onKey} / {@link #updateGame}
 * handle input and logic for that phase. {@link #updateAiTurn} drives the
 * computer controlled turns.
 */
public final class GameScreen {

	/**
	 * Supplies frameTime for every time accumulator here, receives screen changes through
	 * owner.state, and performs pause and resume.
	 */
	private GameCanvas owner;
	private GameData world;
	/**
	 * Created in startRound and cancelled in stopTimer; it runs tickTask every 100 ms, so every
	 * "tick" count in this class is in tenths of a second.
	 */
	public Timer timer;
	public TimerTask tickTask;
	/**
	 * Used as a millisecond accumulator: flight and post-shot phases add frameTime and give up
	 * after 3000 ms. Slot selection in updateGame and state 29 reset it to 0.
	 */
	public int nextScreen;
	private static Font boldFont;
	private static Font plainFont;
	/**
	 * Degrees relative to the vehicle's facing, kept in -90..90 and moved in steps of 6;
	 * getAimAngle turns it into a world angle.
	 */
	public static int aimAngle;
	private static int hintTicks;
	/**
	 * Key code from the most recent onKey call, or -99 for none. updateGame reads it on every
	 * tick, so a direction keeps acting until another key arrives or resetShot clears it.
	 */
	private static int lastKey;
	/**
	 * Index into GameData.grids of the grid whose turn it is, valid in 0..gridCount-1.
	 */
	public static int selectedIndex;
	/**
	 * Sprite the camera follows. In state 14 it is the placement cursor instead, and it is not
	 * added to physics.
	 */
	public static Sprite activeSprite;
	public static Sprite lastSprite;
	private static int cameraX;
	private static int cameraY;
	/**
	 * Cursor in the 7x7 weapon grid, kept in 0..48 by the inventory keys.
	 */
	private static byte selectedSlot;
	/**
	 * While true, updateCamera holds the manual cameraX/Y instead of following activeSprite, and
	 * drawStatus shows the hint image.
	 */
	private static boolean hintVisible;
	private static boolean mapHidden;
	private static boolean firstTurn;
	/**
	 * Counts timer ticks of a flash window. The task clears flashing after 30 ticks (about 3 s),
	 * and render waits for that before advancing states 1 and 8.
	 */
	public static int frameCounter;
	public static boolean flashing;
	/**
	 * Shots fired this turn. nextTurn resets it, and slot 26 uses it to allow a second shot
	 * (shotCount < 2).
	 */
	private static byte shotCount;
	public int heading;
	/**
	 * Seconds left in the current turn, lowered once per accumulated second by render and refilled
	 * from GameData.randomByte each turn.
	 */
	public static byte countdown;
	private static boolean timeUp;
	/**
	 * Jump key window: set on the first press of key 42. The timer task clears it after about 700
	 * ms, and a second press inside that window gives the angled second jump.
	 */
	private static boolean fireHeld;
	private static byte fireHoldTicks;
	/**
	 * Key # window: set on the first press. If no second press comes within about 300 ms, the
	 * timer task performs the short hop; a second press in time gives the steeper hop.
	 */
	private static boolean altHeld;
	private static byte altTicks;
	/**
	 * Charge of a held shot, raised by 20 per updateGame tick up to 400 and used as launch speed.
	 * drawRings resets it to 0 in every state except 6.
	 */
	private static int stackHeight;
	/**
	 * In state 17 the timer counts it up to 3 (about 300 ms) before planning starts. In state 18
	 * it selects the 24 px column of the sprite sheet drawn over the vehicle.
	 */
	private static int hitFrames;
	/**
	 * Set when a human turn begins; the turn then waits in state 16 for any key, and the HUD shows
	 * "--" in place of the countdown.
	 */
	private static boolean waitingForTarget;
	/**
	 * Text shown at the top of the HUD; messageTimer holds its remaining life in 100 ms ticks and
	 * the timer task clears both at 0.
	 */
	private static String message;
	private static byte messageTimer;
	/**
	 * Chooses the side a slot-28 sprite enters from; keys * and # set it in state 14 and
	 * updateGame clears it after launch.
	 */
	public static boolean flipped;
	/**
	 * Map point picked with the cursor for slots 9 and 28. A crosshair is drawn there while
	 * dropping is true, and simulateTrajectory pulls sprites with bit 0x40000 toward it.
	 */
	public static int dropTargetX;
	public static int dropTargetY;
	public static boolean dropping;
	public BattleField physics;
	/**
	 * Phase of play as used here: 1 turn start, 2 aiming, 3 weapon grid, 4 free camera, 5 fire
	 * chosen, 6 firing or charging, 7 shot in flight, 8 after a shot, 9 aiming a follow-up shot,
	 * 10–11 round end, 14 placement cursor, 15 settling damage, 16 waiting for a key, 17–18
	 * computer planning, 19–34 computer actions.
	 */
	public byte state;
	/**
	 * Outcome read by state 10: 1 sends straight to the result screen, 2 first marks the surviving
	 * vehicles with setState(99).
	 */
	private byte choice;
	/**
	 * Time the current damage popup started, or 0 while none is running; tickDamage uses this to
	 * split each vehicle's damage across frames.
	 */
	private long damageStart;
	/**
	 * Fuse in ms given to the sprites of slots 14, 15 and 17. extendTime cycles it through
	 * 1000..5000, and each new turn sets it back to 3000.
	 */
	private static int turnTime;
	/**
	 * Largest team total found at startRound; drawHealthBar divides by it, so each bar shows a
	 * team's share of the strongest starting team.
	 */
	private static int maxTotal;
	/**
	 * Milliseconds gathered toward the next automatic slot-26 shot, which fires once it passes
	 * 1000.
	 */
	private static int spawnTimer;
	/**
	 * Start time and length of a camera shake set by setBannerDuration; a duration of 0 means no
	 * shake.
	 */
	private static long bannerStart;
	private static int bannerDuration;
	/**
	 * Seconds left in the whole round. When it reaches 0, state 15 starts the final phase once.
	 */
	public static int roundTicks;
	public static boolean roundOver;
	/**
	 * One row per team with a nonzero starting total: [0] current total value, [1] team number.
	 * applyDamage updates [0].
	 */
	public int[][] teamTotals;
	/**
	 * Step of the computer's planning in runPhase. Phases 1–5 call searchAim, 6 commits to a found
	 * plan, 7 falls back to walking.
	 */
	private static int animPhase;
	/**
	 * Priority of the best plan found so far, or 0 for none. Each later searchAim phase runs only
	 * if this is not above its own value, so phase 1's 10000 blocks all others.
	 */
	private static int pendingPower;
	public static long animTimerStart;
	/**
	 * Milliseconds gathered toward the next one-second step of countdown and roundTicks.
	 */
	private static int tickAccumulator;

	/**
	 * roundTicks starts at 1800 seconds here, but startRound replaces it with getRoundSeconds
	 * before play begins.
	 */
	public GameScreen(GameCanvas owner, GameData world) {
		this.owner = owner;
		this.world = world;
		roundTicks = 1800;
		resetState();
	}

	/** creates the HUD fonts */
	public static void loadFonts() {
		// drawFrame switches to these fonts at the end of every frame, so this should run before
		// the first render.
		boldFont = Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Putting Level.stage back to 0 makes the next startRound create a new BattleField and reload
	 * the level. firstTurn = true keeps selectedIndex at 0 in startRound.
	 */
	public final void resetState() {
		turnTime = 3000;
		maxTotal = 0;
		tickAccumulator = 0;
		selectedIndex = 0;
		firstTurn = true;
		damageStart = 0L;
		nextScreen = 0;
		spawnTimer = 0;
		Level.stage = 0;
	}

	public final void stopTimer() {
		if (timer != null) {
			// Cancel stops all future runs of tickTask; the field is then nulled so a later
			// stopTimer call does nothing.
			timer.cancel();
			timer = null;
		}
		if (tickTask != null) {
			tickTask = null;
		}
	}

	/** draws the pause screen over the dimmed battle field */
	private void drawSummary(Graphics g) {
		// Shown instead of the battle while GameCanvas.gamePaused is set. It draws the map the
		// same way drawFrame does, but steps no physics and checks no states.
		if (!world.level.interactive) {
			drawBackground(g);
		}
		updateCamera();
		if (!mapHidden) {
			if (world.level.interactive) {
				world.level.draw(g);
			} else {
				world.level.drawVisibleTiles(g);
			}
		}
		// Covers the whole screen with tile 0 of GameData.tileSet in a 14 px grid: 13 columns (x
		// 0..168) by 15 rows (y 0..196).
		for (int x = 0; x < 176; x += 14) {
			for (int y = 0; y < 204; y += 14) {
				GameData.tileSet.draw(g, 0, x, y);
			}
		}
		// pauseSuspended is the second level of the pause menu, set by key 21 in onKey; each level
		// shows its own prompt and pair of soft-key labels.
		if (!GameCanvas.pauseSuspended) {
			world.drawText(g, 88, 102, GameData.texts[53], 16777215, true);
			String continueLabel = GameData.texts[54];
			int labelWidth = GameData.font.textWidth(continueLabel);
			world.drawText(g, 176 - labelWidth - 5, 190, continueLabel,
					16777215, false);
			world.drawText(g, 4, 190,
					GameData.texts[6].toUpperCase(), 16777215, false);
		} else {
			world.drawText(g, 88, 102, GameData.texts[55], 16777215, true);
			String backLabel = GameData.texts[4];
			int labelWidth = GameData.font.textWidth(backLabel);
			world.drawText(g, 176 - labelWidth - 5, 190, backLabel,
					16777215, false);
			world.drawText(g, 2, 190, GameData.texts[5], 16777215, false);
		}
	}

	/** master draw — dispatches to state-specific drawing after camera + physics */
	public final void render(Graphics g) {
		// The try block catches any exception in drawing or state logic, prints it and drops the
		// rest of the frame; the next frame starts again from the current state.
		try {
			if (!GameCanvas.gamePaused) {
				// tick the turn timer when in a timed state
				switch (state) {
					case 2:
					case 5:
					case 8:
					case 9:
					case 14:
						// Example with a 40 ms frameTime: after 26 frames the accumulator reaches
						// 1040, so countdown and roundTicks each drop by one and 40 ms carries
						// over.
						tickAccumulator += owner.frameTime;
						if (tickAccumulator > 1000) {
							countdown--;
							tickAccumulator -= 1000;
							// A gap of more than 2 s is thrown away: the accumulator is cleared
							// and the +1s cancel this pass's decrements, so neither clock moves.
							if (tickAccumulator > 1000) {
								tickAccumulator = 0;
								countdown++;
								roundTicks++;
							}
							if (countdown <= 0) {
								countdown = 0;
								timeUp = true;
								// When the turn clock runs out, slots 2, 43 and 45 fall back to
								// the default slot, so their cursor tools do not stay selected
								// into the next turn.
								switch (GameData.grids[selectedIndex].currentSlot) {
									case 2:
									case 43:
									case 45:
										GameData.grids[selectedIndex].currentSlot = GameData.defaultSlot;
										break;
									default:
										break;
								}
							}
							roundTicks--;
						}
						break;
					default:
						break;
				}
				switch (state) {
					case 1:
						// A new turn starts only when all physics units have stopped and no flash
						// is running. Otherwise a 3 s flash is started first, and this check
						// repeats after it ends.
						if (physics.allFinished() && !flashing) {
							if (firstTurn) {
								// Grids with isBonus start the planning countdown (state 17);
								// other grids wait in state 16 for a first key.
								if (GameData.grids[selectedIndex].isBonus) {
									startCountdown();
									firstTurn = false;
								} else {
									waitingForTarget = true;
									state = 16;
									firstTurn = false;
								}
							} else {
								nextTurn();
							}
							// showMessage(…, 3) keeps the announcement on screen for 30 timer
							// ticks.
							showMessage(
									GameData.grids[selectedIndex].label
											+ " "
											+ GameData.texts[46],
									(byte) 3);
							// The current slot is kept only if its stock is positive; a zero or
							// negative count moves the cursor to GameData.defaultSlot.
							selectedSlot = GameData.grids[selectedIndex].tileCounts[GameData.grids[selectedIndex].currentSlot] > 0
									? GameData.grids[selectedIndex].currentSlot
									: GameData.defaultSlot;
							aimAngle = 0;
							activeSprite = lastSprite = GameData.grids[selectedIndex].current;
							turnTime = 3000;
						} else if (!flashing) {
							frameCounter = 0;
							flashing = true;
						}
						drawFrame(g);
						drawStatus(g, false);
						break;
					case 2:
						drawFrame(g);
						if (GameData.grids[selectedIndex].current.state == 0) {
							drawAim(g);
						}
						drawStatus(g, true);
						break;
					case 3:
						drawFrame(g);
						drawInventory(g);
						break;
					case 4:
						drawFrame(g);
						drawStatus(g, true);
						break;
					case 5:
						drawFrame(g);
						drawStatus(g, true);
						break;
					case 6:
						drawFrame(g);
						drawStatus(g, true);
						break;
					case 7:
						drawFrame(g);
						// Gives the projectile at most 3 s. After that resetShot runs and the
						// camera goes back to lastSprite; break skips drawStatus for this one
						// frame.
						nextScreen += owner.frameTime;
						if (nextScreen > 3000) {
							resetShot(0);
							state = 8;
							activeSprite = lastSprite;
							break;
						}
						// Bit 8 on the followed sprite marks that its flight has ended, which
						// moves play to the post-shot state with a flash.
						if ((activeSprite.flags & 8) == 8) {
							state = 8;
							frameCounter = 0;
							flashing = true;
						}
						drawStatus(g, true);
						break;
					case 8:
						drawFrame(g);
						// Runs only after the flash has ended. If a vehicle still has damage
						// waiting, the turn goes straight to settling (state 15).
						if (!flashing) {
							if (!isStunned()) {
								switch (GameData.grids[selectedIndex].currentSlot) {
									// Slot 0 stays in state 8; updateGame moves the vehicle there
									// until its budget or the clock runs out.
									case 0:
										break;
									case 7:
									case 9:
									case 15:
									case 17:
									case 18:
									case 21:
									case 39:
										nextScreen += owner.frameTime;
										if (nextScreen > 3000) {
											resetShot(0);
											GameData.grids[selectedIndex]
													.advanceSlot();
											state = 15;
										}
										break;
									// Slot 26 allows two shots. Before the second aim (state 9),
									// all pending damage must be shown through tickDamage, and the
									// camera returns to the shooter.
									case 26:
										if (shotCount < 2) {
											if (tickDamage(g)) {
												state = 9;
												activeSprite = GameData.grids[selectedIndex].current;
											}
											break;
										}
										GameData.grids[selectedIndex].advanceSlot();
										state = 15;
										break;
									case 40:
										nextScreen += owner.frameTime;
										if (nextScreen > 3000) {
											resetShot(0);
											state = 15;
										}
										break;
									default:
										resetShot(0);
										GameData.grids[selectedIndex]
												.advanceSlot();
										state = 15;
										break;
								}
							} else {
								state = 15;
							}
							// Same fallback as the clock expiry: slots 2, 43 and 45 are never left
							// selected after a shot.
							switch (GameData.grids[selectedIndex].currentSlot) {
								case 2:
								case 43:
								case 45:
									GameData.grids[selectedIndex].currentSlot = GameData.defaultSlot;
									break;
								default:
									break;
							}
							// A true result means a round-ending outcome, and it overrides
							// whatever state the slot logic chose above.
							if (resolveDeaths()) {
								state = 10;
							}
						}
						drawStatus(g, true);
						break;
					case 9:
						drawFrame(g);
						if (GameData.grids[selectedIndex].current.state == 0) {
							drawAim(g);
						}
						drawStatus(g, true);
						break;
					case 10: {
						// With choice 2, every still-active vehicle in every grid gets
						// setState(99) and bit 1. selectedIndex ends on the last grid with such a
						// vehicle, and that grid's current is set.
						switch (choice) {
							case 1:
								state = 11;
								break;
							case 2:
								for (int teamIdx = 0; teamIdx < GameData.gridCount; teamIdx++) {
									for (int vIdx = 0; vIdx < GameData.grids[teamIdx].vehicles
											.size(); vIdx++) {
										if ((GameData.grids[teamIdx].activeMask & 1 << vIdx) == 1 << vIdx) {
											activeSprite = (Sprite) GameData.grids[teamIdx].vehicles
													.elementAt(vIdx);
											activeSprite.setState(99);
											activeSprite.flags |= 1;
											if (selectedIndex != teamIdx) {
												selectedIndex = teamIdx;
												GameData.grids[teamIdx].current = (Sprite) GameData.grids[teamIdx].vehicles
														.elementAt(vIdx);
											}
										}
									}
								}
								state = 11;
								break;
							default:
								break;
						}
						drawFrame(g);
						hintVisible = true;
						break;
					}
					case 11:
						drawFrame(g);
						drawOverlayText(g);
						break;
					case 14:
						drawFrame(g);
						// The cursor sprite is not in physics, so its screen position is derived
						// by hand: map position minus its anchor minus the camera offset.
						activeSprite.posX = FixedMath
								.toInt(activeSprite.body.position.x)
								- activeSprite.anchorX - Level.getCameraX();
						activeSprite.posY = FixedMath
								.toInt(activeSprite.body.position.y)
								- activeSprite.anchorY - Level.getCameraY();
						activeSprite.update(null);
						activeSprite.paint(g, 176, 204);
						drawStatus(g, true);
						break;
					case 15:
						drawFrame(g);
						drawStatus(g, false);
						// Waits for all physics to stop, then lets tickDamage show each vehicle's
						// pending damage in turn; it returns true only when none is left.
						if (physics.allFinished()) {
							if (tickDamage(g)) {
								if (!roundOver) {
									// The first time roundTicks is used up, state stays 15. The
									// recoil set below is then shown by tickDamage on the
									// following frames, and only afterwards does the roundOver
									// branch hand over to state 1.
									if (roundTicks <= 0) {
										roundOver = true;
										// round time is up — every surviving
										// vehicle is brought down to one point
										for (int teamIdx = 0; teamIdx < GameData.gridCount; teamIdx++) {
											for (int vIdx = 0; vIdx < GameData.grids[teamIdx].vehicles
													.size(); vIdx++) {
												if ((GameData.grids[teamIdx].activeMask & 1 << vIdx) == 1 << vIdx) {
													Sprite vehicle = (Sprite) GameData.grids[teamIdx].vehicles
															.elementAt(vIdx);
													if (vehicle.value > 1) {
														// Example: a vehicle with value 7 gets recoil -6, so
														// tickDamage leaves it at 1; vehicles at 1 or below
														// are left as they are.
														vehicle.recoil = -(vehicle.value - 1);
													}
												}
											}
										}
										showMessage(GameData.texts[47], (byte) 5);
									} else {
										dropping = false;
										state = 1;
									}
								} else if (world.level.isTransitionDone()) {
									dropping = false;
									state = 1;
								}
							}
							break;
						}
						// While units still move, the player may pan with moveCamera. Restarting
						// the flash keeps the timer's spawn chance going.
						moveCamera();
						if (!flashing) {
							frameCounter = 0;
							flashing = true;
						}
						break;
					case 16:
						drawFrame(g);
						drawStatus(g, true);
						break;
					case 17:
						drawFrame(g);
						drawStatus(g, false);
						// Holds for about 300 ms: the timer task counts hitFrames up to 3, and
						// startPhase then moves to state 18.
						animPhase = 0;
						if (hitFrames == 3) {
							startPhase();
						}
						break;
					case 18:
						// runPhase may itself change state (to 29 or 15). The check on state == 18
						// stops a state set by runPhase from being overwritten.
						runPhase();
						if (animPhase > 7 && state == 18) {
							state = 15;
						}
						drawFrame(g);
						// Clips to a 24x25 window beside the vehicle and shifts the sheet left by
						// 24 px per hitFrames, so only that one frame shows.
						g.setClip(activeSprite.posX + 10, activeSprite.posY - 16,
								24, 25);
						g.drawImage(GameData.spriteSheet,
								activeSprite.posX + 10 - hitFrames * 24,
								activeSprite.posY - 16, 0);
						g.setClip(0, 0, 176, 176);
						break;
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
						drawFrame(g);
						if (GameData.grids[selectedIndex].current.state == 0) {
							drawAim(g);
						}
						drawStatus(g, true);
						break;
					case 31:
						drawFrame(g);
						nextScreen += owner.frameTime;
						if (nextScreen > 3000) {
							resetShot(0);
							state = 32;
							activeSprite = lastSprite;
							break;
						}
						if ((activeSprite.flags & 8) == 8) {
							state = 32;
							frameCounter = 0;
							flashing = true;
						}
						drawStatus(g, true);
						break;
					case 32:
						// Computer counterpart of state 8, but the 3 s timeout only calls
						// resetShot and returns the camera to the shooter; the state itself is not
						// changed here.
						nextScreen += owner.frameTime;
						if (nextScreen > 3000) {
							resetShot(0);
							activeSprite = GameData.grids[selectedIndex].current;
						}
						drawFrame(g);
						if (!flashing) {
							if (!isStunned()) {
								switch (GameData.grids[selectedIndex].currentSlot) {
									// A second slot-26 shot goes to state 33, which updateAiTurn
									// turns back into a new planning countdown.
									case 26:
										if (shotCount < 2) {
											state = 33;
										} else {
											GameData.grids[selectedIndex].advanceSlot();
											state = 15;
										}
										break;
									default:
										GameData.grids[selectedIndex].advanceSlot();
										state = 15;
										break;
								}
							} else {
								state = 15;
							}
							switch (GameData.grids[selectedIndex].currentSlot) {
								case 2:
								case 43:
								case 45:
									GameData.grids[selectedIndex].currentSlot = GameData.defaultSlot;
									break;
								default:
									break;
							}
							if (resolveDeaths()) {
								state = 10;
							}
						}
						drawStatus(g, true);
						break;
					case 33:
						drawFrame(g);
						if (GameData.grids[selectedIndex].current.state == 0) {
							drawAim(g);
						}
						drawStatus(g, true);
						break;
					case 34:
						drawFrame(g);
						drawStatus(g, true);
						break;
					default:
						break;
				}
				// Runs every frame after the state drawing; outside state 6 it only clears
				// stackHeight.
				drawRings(g);
				return;
			}
			// While paused, only the pause screen is drawn. No clocks, physics or state changes
			// run.
			drawSummary(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** renders the charge rings along the aim while a shot is being charged */
	private void drawRings(Graphics g) {
		// Draws up to 50 dots along the aim line, from the charge point back to the vehicle. Their
		// color is blended by radius between two fixed palettes.
		if (state == 6) {
			int[] palBase = new int[] { 170, 0, 0 };
			int[] palTop = new int[] { 232, 191, 90 };
			// Converts the world aim angle in degrees into the angle units of the FixedMath trig
			// calls, by way of GameData.angleSteps. drawAim and setVelocityFromAim do the same.
			int direction = FixedMath.multiply(
					FixedMath.toFixed(getAimAngle()) / 360 * 2,
					GameData.angleSteps);
			int centerX = FixedMath
					.toFixed(GameData.grids[selectedIndex].current.posX + 10);
			int centerY = FixedMath
					.toFixed(GameData.grids[selectedIndex].current.posY + 16);

			// Example at full charge (400): radii 399, 391, …, 7 give 50 dots. The first sits
			// about 79 px along the aim (399/5) with a 19 px diameter (399/20).
			for (int radius = stackHeight - 1; radius > 0; radius -= 8) {
				int[] ringColor = GameData.blendColor(palBase, palTop, 400, radius);

				g.setColor(ringColor[0], ringColor[1], ringColor[2]);
				int distance = FixedMath.divide(FixedMath.toFixed(radius),
						FixedMath.toFixed(5));

				int offsetX = FixedMath.multiply(distance,
						FixedMath.cosineOfAngle(direction));
				int offsetY = FixedMath.multiply(distance,
						-FixedMath.sinDegrees(direction));
				g.fillArc(FixedMath.toInt(offsetX + centerX) - radius / 40,
						FixedMath.toInt(offsetY + centerY) - radius / 40,
						radius / 20, radius / 20, 0, 360);
			}
			return;
		}
		// Leaving state 6 for any reason discards the charge, so each new shot starts from 0.
		stackHeight = 0;
	}

	/** fills the screen with the background color — shown before the map draws */
	private void drawBackground(Graphics g) {
		g.setColor(3687009);
		g.fillRect(0, 0, 176, 204);
	}

	/**
	 * Queue a HUD message; it stays on screen for the given number of seconds.
	 */
	public static void showMessage(String text, byte state) {
		// The text is upper-cased once here, so drawStatus can draw it as stored.
		message = text.toUpperCase();
		// The timer removes one unit per 100 ms, so the duration is state × 10 ticks; it fits in a
		// byte only for up to 12 seconds.
		messageTimer = (byte) (state * 10);
	}

	/** HUD overlay — hint, message, turn timer, wind bar, team health bars */
	private void drawStatus(Graphics g, boolean showTimer) {
		if (hintVisible) {
			g.drawImage(GameData.hintImage, 2, 163, 20);
		}
		if (message != null) {
			world.drawText(g, 88, 4, message, 16777215, true);
		}
		// Grids with isBonus show no clock, because their turns are not limited by countdown.
		if (showTimer && !GameData.grids[selectedIndex].isBonus) {
			if (waitingForTarget) {
				world.drawText(g, 3, 191, "--", 16777215, false);
			} else {
				world.drawText(g, 3, 191, "" + countdown, 16777215, false);
			}
		}
		// The middle bar at (124,190) shows BattleField.origin.x, which nextTurn randomizes every
		// turn.
		drawPowerBar(g, 124, 190, 40, 10);
		int activeTeams = 0;
		// Only teams whose total is still positive get a bar. Teams that were wiped out disappear,
		// and the remaining bars shift down.
		for (int gridIdx = 0; gridIdx < teamTotals.length; gridIdx++) {
			if (teamTotals[gridIdx][0] > 0) {
				activeTeams++;
			}
		}
		int[][] topTeams = new int[activeTeams][2];
		int[][] allTeams = new int[activeTeams][2];
		int countIndex = 0;
		for (int gridIdx = 0; gridIdx < teamTotals.length; gridIdx++) {
			if (teamTotals[gridIdx][0] > 0) {
				allTeams[countIndex][0] = teamTotals[gridIdx][0];
				allTeams[countIndex][1] = teamTotals[gridIdx][1];
				countIndex++;
			}
		}
		int[] sortScratch = new int[2];
		// Swaps entries between allTeams and topTeams so that larger totals move into topTeams;
		// the scratch pair keeps the swapped total together with its team number.
		for (int gridIdx = 0; gridIdx < allTeams.length; gridIdx++) {
			for (int k = 0; k < allTeams.length; k++) {
				if (allTeams[gridIdx][0] > topTeams[k][0]) {
					sortScratch[0] = topTeams[k][0];
					sortScratch[1] = topTeams[k][1];
					topTeams[k][0] = allTeams[gridIdx][0];
					topTeams[k][1] = allTeams[gridIdx][1];
					allTeams[gridIdx][0] = sortScratch[0];
					allTeams[gridIdx][1] = sortScratch[1];
					k = 0;
				}
			}
		}
		int slot = 1;
		// Draws from the last entry upward: the first bar sits at y 192 and each next one 12 px
		// higher.
		for (int gridIdx = topTeams.length - 1; gridIdx >= 0; gridIdx--) {
			drawHealthBar(g, 63, 204 - 12 * slot, 50,
					GameData.teamColors[topTeams[gridIdx][1]],
					topTeams[gridIdx][0], maxTotal);
			slot++;
		}
		// Drawing the HUD after the clock runs out forces settling. This takes effect in every
		// state that calls drawStatus until nextTurn clears timeUp.
		if (timeUp) {
			state = 15;
		}
	}

	/** wind indicator — center-out bar */
	private void drawPowerBar(Graphics g, int x, int y, int w, int h) {
		g.setColor(16777215);
		GameData.drawFrame(g, x, y, w, h);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
		g.setColor(1025023);
		// Wind is shown as a bar growing left or right from the center line, with ±300 as full
		// scale.
		int power = FixedMath.toInt(BattleField.origin.x);
		// Example with w 40: (40<<8)/300 = 34. At power 150, 34×150>>8 = 19, so 9 px are filled
		// right of center. At power -300 the fill becomes 40, so 20 px are filled left.
		int fill = (w << 8) / 300 * power >> 8;
		if (power < 0) {
			fill = -fill;
			g.fillRect(x + (w >> 1) - (fill >> 1), y + 1, fill >> 1, h - 1);
		}
		if (power > 0) {
			g.fillRect(x + (w >> 1), y + 1, fill >> 1, h - 1);
		}
		g.setColor(16777215);
		g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
	}

	/** team health bar */
	private void drawHealthBar(Graphics g, int x, int y, int w, int color,
			int current, int max) {
		// Scales in 16.16 fixed point. Example: w 50, max 20, current 10 gives (50<<16)/20×10>>16
		// = 25 px. max must not be 0.
		int fill = (w << 16) / max * current >> 16;
		g.setColor(color);
		g.fillRect(x + 2, y + 2, fill + 2, 7);
		g.setColor(16777215);
		GameData.drawFrame(g, x, y, w + 4, 10);
		g.setColor(0);
		GameData.drawFrame(g, x + 1, y + 1, w + 2, 8);
	}

	/** true if the current vehicle has pending damage that hasn't been applied yet */
	private boolean isStunned() {
		// recoil holds damage that has been received but not yet applied to value; tickDamage
		// clears it after the popup.
		if (GameData.grids[selectedIndex].current.recoil != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scans all trays, removes destroyed vehicles, tallies active survivors.
	 *
	 * @return false (and switches to state 15) if the selected vehicle was
	 *         removed, true if the round is over (1 team left or 0 survivors)
	 */
	private boolean resolveDeaths() {
		// Called from several states every frame. Bit 0x1000 marks vehicles already removed, so
		// each death lowers its grid's count only once.
		int totalFlushed = 0;
		boolean soloTeamAlive = true;
		int activeTeam = -1;
		// First pass — remove destroyed vehicles from all trays
		for (int teamIdx = 0; teamIdx < GameData.gridCount; teamIdx++) {
			int removedThisPass = 0;
			for (int vIdx = 0; vIdx < GameData.grids[teamIdx].vehicles.size(); vIdx++) {
				Sprite vehicle = (Sprite) GameData.grids[teamIdx].vehicles
						.elementAt(vIdx);
				// A vehicle counts as destroyed when it has bit 0x800 or bit 8 set, or its value
				// is 0 or less.
				if (((vehicle.flags & 0x800) == 0x800
						|| (vehicle.flags & 8) == 8
						|| vehicle.value <= 0)
						&& (vehicle.flags & 0x1000) != 0x1000) {
					vehicle.flags |= 0x1000;
					GameData.grids[teamIdx].removeFromMask(vIdx);
					removedThisPass++;
					// Selected vehicle just died — end the turn
					if (selectedIndex == teamIdx
							&& GameData.grids[selectedIndex].selectedIndex == vIdx) {
						GameData.grids[teamIdx].count -= removedThisPass;
						state = 15;
						return false;
					}
				}
			}
			GameData.grids[teamIdx].count -= removedThisPass;
		}

		// Count surviving trays and check for single-team domination
		for (int teamIdx = 0; teamIdx < GameData.gridCount; teamIdx++) {
			for (int vIdx = 0; vIdx < GameData.grids[teamIdx].vehicles.size(); vIdx++) {
				if ((GameData.grids[teamIdx].activeMask & 1 << vIdx) == 1 << vIdx) {
					totalFlushed++;
					if (activeTeam == -1) {
						activeTeam = GameData.grids[teamIdx].team;
					}
					if (GameData.grids[teamIdx].team != activeTeam) {
						soloTeamAlive = false;
					}
					break;
				}
			}
		}

		// If only one team left or zero vehicles remain — round over
		if (soloTeamAlive) {
			choice = 2;
			return true;
		}

		if (totalFlushed == 1) {
			choice = 2;
			return true;
		}
		if (totalFlushed == 0) {
			choice = 1;
			return true;
		}
		return false;
	}

	/** full frame: background, camera, map, physics, sprites, drop marker */
	private void drawFrame(Graphics g) {
		if (!world.level.interactive) {
			drawBackground(g);
		}
		// The camera is positioned before the map is drawn, so this frame already shows the new
		// view.
		updateCamera();
		int camX = Level.getCameraX();
		int camY = Level.getCameraY();
		if (!mapHidden) {
			if (world.level.interactive) {
				world.level.draw(g);
			} else {
				world.level.drawVisibleTiles(g);
			}
		}
		// Physics advances once per drawn frame here, so units move only while render runs and not
		// while paused.
		physics.updateUnits(heading);
		physics.resolveCollisions();
		physics.paint(g, Level.getCameraX(), Level.getCameraY());
		if (dropping) {
			GameData.crosshair.draw(g, 0,
					dropTargetX - (GameData.crosshair.width >> 1) - camX,
					dropTargetY - (GameData.crosshair.height >> 1) - camY);
		}
		// In human action states, pending damage on the acting vehicle or a round-ending death
		// ends the action and moves to post-shot handling (state 8). The computer's states below
		// go to 32 instead.
		switch (state) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 14:
				if (isStunned() || resolveDeaths()) {
					state = 8;
					frameCounter = 0;
					flashing = true;
				}
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 33:
				if (isStunned() || resolveDeaths()) {
					state = 32;
					frameCounter = 0;
					flashing = true;
				}
				break;
			default:
				break;
		}
		g.setFont(plainFont);
		g.setColor(255, 255, 255);
		Runtime rt = Runtime.getRuntime();
		rt.freeMemory();
		g.setFont(boldFont);
	}

	/**
	 * Follows the active sprite unless the camera is moved by hand. Shakes
	 * the view while a timed shake set by setBannerDuration is running.
	 */
	private void updateCamera() {
		// Before any sprite has been chosen, the camera is left where it is.
		if (activeSprite == null) {
			return;
		}
		// In free-camera mode, the level camera is set to the manual position. The shake step
		// below may then offset it again.
		if (hintVisible) {
			world.level.setCamera(cameraX, cameraY);
		} else {
			cameraX = FixedMath
					.toInt(activeSprite.body.position.x);
			cameraY = FixedMath
					.toInt(activeSprite.body.position.y);
		}
		// A zero duration means no shake. Otherwise each frame within the window moves each axis
		// by randomInt(2, 8) in a random direction, and the window is cleared when it ends.
		if (bannerDuration == 0) {
			world.level.setCamera(cameraX, cameraY);
		} else {
			if (System.currentTimeMillis() - bannerStart < bannerDuration) {
				cameraX = world.randomInt(0, 1) == 1 ? cameraX
						+ world.randomInt(2, 8) : cameraX
						- world.randomInt(2, 8);
				cameraY = world.randomInt(0, 1) == 1 ? cameraY
						+ world.randomInt(2, 8) : cameraY
						- world.randomInt(2, 8);
			} else {
				bannerDuration = 0;
			}
			world.level.setCamera(cameraX, cameraY);
		}
	}

	/** end-of-round text with the two soft key labels */
	private void drawOverlayText(Graphics g) {
		world.drawText(g, 0, 184, GameData.texts[49], 16777215, true);
		world.drawText(g, 2, 192, GameData.texts[5], 16777215, false);
		String menuLabel = GameData.texts[4];
		int menuWidth = GameData.font.textWidth(menuLabel);
		world.drawText(g, 176 - menuWidth - 5, 192, menuLabel,
				16777215, false);
	}

	/** weapon grid with the selected weapon and the round clock */
	private void drawInventory(Graphics g) {
		// Without GameData.bonusEnabled, slot 28's stock is forced to 0 on every draw, so it shows
		// as empty and cannot be chosen.
		if (!GameData.bonusEnabled) {
			GameData.grids[selectedIndex].tileCounts[28] = 0;
		}
		flipped = false;
		g.drawImage(GameData.gridImage, 33, 43, 0);
		g.setColor(0);
		for (int slot = 0; slot < 49; slot++) {
			if (GameData.grids[selectedIndex].tileCounts[slot] == 0) {
				// Slot s is drawn at column s % 7 and row s / 7 with a 15 px pitch. Example: slot
				// 17 is column 3, row 2, at (81, 76).
				g.fillRect(36 + (slot - 7 * (slot / 7)) * 15,
						46 + slot / 7 * 15, 14, 14);
			} else {
				// turnCounter / gridCount is the number of full rounds played. A slot whose unlock
				// round (tileTable column 1) is not yet reached is covered with tile 0.
				if (GameData.turnCounter / GameData.gridCount < GameData.tileTable[GameData.tileIndex(slot)][1]) {
					GameData.tileSet.draw(g, 0, 36 + (slot - 7 * (slot / 7)) * 15,
							46 + slot / 7 * 15);
				}
				// Slot 0 is also covered once it has been used this turn; onKey lets it fire only
				// once per turn.
				if (slot == 0 && GameData.extraBonus) {
					GameData.tileSet.draw(g, 0, 36 + (slot - 7 * (slot / 7)) * 15,
							46 + slot / 7 * 15);
				}
			}
		}
		// The cursor color switches with the parity of the current millisecond, which makes it
		// flicker.
		g.setColor(System.currentTimeMillis() % 2L == 1L ? 16776960
				: 16777215);
		g.drawRect(35 + (selectedSlot - 7 * (selectedSlot / 7)) * 15,
				45 + selectedSlot / 7 * 15, 15, 15);
		if (GameData.grids[selectedIndex].tileCounts[selectedSlot] != 0) {
			String tileName = GameData.tileNames[selectedSlot];
			int textWidth = GameData.smallFont.textWidth(tileName);
			GameData.font.drawText(g, tileName, 143 - textWidth - 2, 155);
			// A negative stock is shown as "99"; elsewhere only a positive count is decremented,
			// so negative counts are never used up.
			if (GameData.grids[selectedIndex].tileCounts[selectedSlot] < 0) {
				GameData.font.drawText(g, "99", 35, 155);
			} else {
				GameData.font.drawText(g,
						"" + GameData.grids[selectedIndex].tileCounts[selectedSlot],
						35, 155);
			}
		}
		// Example: 125 seconds left gives minutes 2 and seconds 5, shown as "2:05".
		if (roundTicks > 0) {
			byte minutes = (byte) (roundTicks / 60);
			byte seconds = (byte) (roundTicks - minutes * 60);
			String timeStr = "";
			if (seconds < 10) {
				timeStr = timeStr + minutes + ":0" + seconds;
			} else {
				timeStr = timeStr + minutes + ":" + seconds;
			}
			world.drawText(g, 1, 3, timeStr, 16777215, false);
		}
	}

	public final boolean startRound() {
		// Stage 0 creates a new BattleField and loads the level. Each call with stage below 89
		// does one step of the level build and returns false, so the caller repeats the call.
		if (Level.stage == 0) {
			physics = new BattleField(owner, world);
			if (GameData.bonusEnabled) {
				world.level.loadLevel((byte) GameData.bonusLevel, 1);
			} else {
				world.level.loadLevel((byte) GameData.bonusLevel, 0);
			}
		}
		if (Level.stage < 89) {
			if (world.level.levelNumber == 0) {
				world.level.advanceFinalStage();
			} else if (world.level.levelNumber == 1) {
				world.level.advanceStage();
			}
			return false;
		}
		if (Level.stage > 88) {
			world.level.placeThemeObjects();
			world.level.paused = false;
			if (world.level.interactive) {
				world.level.drawScene();
			}
			// Grids are built from the four configured slots, skipping those with type 9 or above,
			// and packed from index 0. gridCount ends as the number kept.
			GameData.gridCount = 0;
			for (int i = 0; i < 4; i++) {
				if (GameData.gridTypes[i] < 9) {
					GameData.grids[GameData.gridCount] = new StartGrid(
							owner,
							world,
							world.level,
							GameData.gridTypes[i],
							GameData.gridKinds[i],
							GameData.gridVariants[i]);
					GameData.gridCount++;
				}
			}
			// When the first two slots share a kind, firstTick is cleared on every grid built.
			if (GameData.gridKinds[0] == GameData.gridKinds[1]) {
				int packedIdx = 0;
				for (int gridIdx = 0; gridIdx < 4; gridIdx++) {
					if (GameData.gridTypes[gridIdx] < 9) {
						GameData.grids[packedIdx++].firstTick = false;
					}
				}
			}
			for (int g = 0; g < GameData.gridCount; g++) {
				GameData.grids[g].ready = GameData.grids[g]
						.hasFreeTeam();
			}
			// Adds up vehicle values per grid and per team number. realCtr has four entries, so
			// team numbers must be 0..3.
			int[] realCtr = new int[4];
			for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
				int gridTotal = 0;
				for (int vIdx = 0; vIdx < GameData.grids[gridIdx].vehicles
						.size(); vIdx++) {
					Sprite vehicle = (Sprite) GameData.grids[gridIdx].vehicles
							.elementAt(vIdx);
					physics.addUnit(vehicle);
					vehicle.targetId = vIdx;
					vehicle.team = gridIdx;
					gridTotal += vehicle.value;
				}
				GameData.grids[gridIdx].totalSpeed = gridTotal;
				// Example: team 1 owns two grids with totals 10 and 8, so realCtr[1] = 18.
				realCtr[GameData.grids[gridIdx].team] += gridTotal;
			}
			int teamsWithPower = 0;
			for (int w = 0; w < 4; w++) {
				int teamPower;
				if ((teamPower = realCtr[w]) != 0) {
					teamsWithPower++;
				}
				if (teamPower > maxTotal) {
					maxTotal = teamPower;
				}
			}
			// Only teams with a nonzero total get a row, so teamTotals can be shorter than four.
			teamTotals = new int[teamsWithPower][2];
			int slotIdx = 0;
			for (int w = 0; w < 4; w++) {
				if (realCtr[w] != 0) {
					teamTotals[slotIdx][0] = realCtr[w];
					teamTotals[slotIdx][1] = w;
					slotIdx++;
				}
			}
			System.out.println("Attempting Object Placement");
			// Four objects of kind 12 and four of kind 21 are placed, each by random search in
			// placeObjects. Physics must exist first, because placement asks it for clearance.
			placeObjects(4, 12);
			placeObjects(4, 21);
			System.out.println("Object Placement Successfull");
			hintTicks = 0;
			// Runs every 100 ms on the Timer thread and only while the game is not paused. It
			// times messages, the hold windows, the flash and the planning countdown through the
			// static fields.
			tickTask = new TimerTask() {
				public final void run() {
					if (!GameCanvas.gamePaused) {
						// decrementMessageTimer only runs while a message exists, so the timer
						// does not count down with nothing shown.
						if (getMessage() != null && decrementMessageTimer() <= 0) {
							setMessage((String) null);
							setMessageTimer((byte) 0);
						}
						// Counts 1, 2, 3 in state 17, then keeps hitFrames at 3, which render
						// takes as the signal to start planning.
						if (state == 17 && nextHitCount() > 3) {
							setHitCount(3);
						}
						// nextFireTicks returns the old value, so the window closes on the seventh
						// tick (about 700 ms after the press).
						if (isFireHeld() && nextFireTicks() >= 6) {
							setFireHeld(false);
						}
						// No second # press came within three ticks: a short hop is done at speed
						// 120, angle 130 with bit 1 set or 50 without it.
						if (isAltHeld() && nextAltTicks() >= 2) {
							GameData.grids[selectedIndex].current.flags &= ~2;
							GameData.grids[selectedIndex].current
									.setState(2);
							if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(120),
												FixedMath.toFixed(130));
							} else {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(120),
												FixedMath.toFixed(50));
							}
							setAltHeld(false);
						}
						// hintTicks cycles 1..10 and back to 0.
						if (nextHintTick() >= 10) {
							setHintTimer(0);
						}
						// A flash lasts 30 ticks. At tick 10, if nothing is moving and the slot is
						// not 26, the task tries to drop a random pickup.
						if (flashing) {
							if (++frameCounter >= 30) {
								frameCounter = 0;
								flashing = false;
							}
							if (frameCounter == 10
									&& physics.allFinished()
									&& GameData.grids[selectedIndex].currentSlot != 26) {
								spawnFor(GameScreen.this);
							}
						}
					}
				}
			};
			// Fixed-rate scheduling starts at once and repeats every 100 ms.
			timer = new Timer();
			timer.scheduleAtFixedRate(tickTask, 0L, 100L);
			cameraX = 0;
			cameraY = 0;
			hintVisible = false;
			mapHidden = false;
			aimAngle = 0;
			selectedSlot = GameData.defaultSlot;
			choice = 0;
			frameCounter = 0;
			flashing = false;
			// Each turn's clock is drawn from GameData.randomByte, both here and in nextTurn.
			countdown = GameData.randomByte();
			timeUp = false;
			flipped = false;
			shotCount = 0;
			tickAccumulator = 0;
			lastKey = -99;
			GameData.turnCounter = 0;
			roundTicks = getRoundSeconds();
			roundOver = false;
			GameData.extraBonus = false;
			BattleField.origin.x = FixedMath
					.toFixed(0);
			// On the very first round firstTurn is still true, so grid 0 starts. Later rounds
			// start with the grid after the last one used.
			if (!firstTurn && ++selectedIndex >= GameData.gridCount) {
				selectedIndex = 0;
			}
			GameData.grids[selectedIndex].firstTick = true;
			GameData.grids[selectedIndex].selectNext();
			for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
				GameData.teamCounts[GameData.grids[gridIdx].team]++;
			}
			System.gc();
			heading = FixedMath
					.toFixed(0);
			state = 1;
			activeSprite = (Sprite) GameData.grids[selectedIndex].vehicles
					.elementAt(GameData.grids[selectedIndex].selectedIndex);
			GameData.startTime = 0L;
			try {
				world.resetWorld();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	private int getRoundSeconds() {
		// Maps difficulty 0..5 to 5..30 minutes; any other value keeps 30. Example: difficulty 2
		// gives 15 × 60 = 900 seconds.
		int minutes = 30; // default
		switch (GameData.difficulty) {
			case 0:
				minutes = 5;
				break;
			case 1:
				minutes = 10;
				break;
			case 2:
				minutes = 15;
				break;
			case 3:
				minutes = 20;
				break;
			case 4:
				minutes = 25;
				break;
			case 5:
				minutes = 30;
				break;
			default:
				break;
		}
		return minutes * 60; // minutes to seconds
	}

	/**
	 * From the turn's start value of 3000 this gives 4000, 5000, then wraps to 1000 and 2000. The
	 * message shows whole seconds.
	 */
	private void extendTime() {
		turnTime += 1000;
		if (turnTime > 5000) {
			turnTime = 1000;
		}
		showMessage("" + turnTime / 1000 + " " + GameData.texts[48], (byte) 3);
	}

	/**
	 * Handles one key at a time for both play and the pause menu. The code is remembered in
	 * lastKey at the end, so updateGame can act on it on following ticks.
	 */
	public final void onKey(int keyCode) {
		if (!GameCanvas.gamePaused) {
			if (keyCode == 55) {
				GameData.musicTrack++;
				if (GameData.musicTrack > 3) {
					GameData.musicTrack = 0;
				}
			}
			if (keyCode == 57) {
				GameData.showHud = !GameData.showHud; // TOGGLE HUD
			}
			// Key 22 opens pause in every state except the result screen, where it leaves the
			// round instead.
			if (keyCode == 22) {
				switch (state) {
					case 11:
						break;
					default:
						owner.pauseGame();
						break;
				}
			}
			switch (state) {
				case 2:
					// The bit-2 checks here and below let a vehicle act only while that bit of its
					// flags is set; the jumps clear it.
					if (keyCode == 21 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
						dropping = false;
						state = 3;
					} // ONINVENTORY
					if (keyCode == 49 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
						state = 4;
						hintVisible = true;
					} // ONCAMERA
					// Key 3 changes the fuse only for slots 14, 15 and 17, the slots that read
					// turnTime.
					if (keyCode == 51) {
						switch (GameData.grids[selectedIndex].currentSlot) {
							case 14:
							case 15:
							case 17:
								extendTime();
								break;
							default:
								break;
						}
					} // ONEXTENDTIMER
					// Fire needs stock other than 0. Slot 0 can fire only once per turn: the first
					// use sets extraBonus, and nextTurn clears it.
					if ((keyCode == 20 || keyCode == 53)
							&& (GameData.grids[selectedIndex].current.flags & 2) == 2
							&& GameData.grids[selectedIndex].tileCounts[GameData.grids[selectedIndex].currentSlot] != 0) {
						if (GameData.grids[selectedIndex].currentSlot == 0
								&& !GameData.extraBonus) {
							GameData.extraBonus = true;
							state = 5;
							hintVisible = false;
						} else if (GameData.grids[selectedIndex].currentSlot != 0) {
							state = 5;
							hintVisible = false;
						}
					} // ONFIRE
					// The first # press arms the timer's short hop. A second press before the
					// timer acts clears it and does the higher hop at speed 90 (angle 70 with bit
					// 1, 110 without).
					if (keyCode == 35
							&& !GameData.grids[selectedIndex].isBonus
							&& (GameData.grids[selectedIndex].current.flags & 2) == 2) {
						if (altHeld) {
							altHeld = false;
							GameData.grids[selectedIndex].current.flags &= ~2;
							GameData.grids[selectedIndex].current
									.setState(2);
							if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(90),
												FixedMath.toFixed(70));
							} else {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(90),
												FixedMath.toFixed(110));
							}
						} else {
							altHeld = true;
							altTicks = 0;
						}
					} // ONALTBUTTON
					// The first * press jumps straight up (speed 120, angle 90). A second press
					// while fireHeld sends the vehicle on an angled jump and sets its state to 14.
					if (keyCode == 42 && !GameData.grids[selectedIndex].isBonus) {
						if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
							GameData.grids[selectedIndex].current.flags &= ~2;
							GameData.grids[selectedIndex].current
									.setVelocityFromAngle(
											FixedMath.toFixed(120),
											FixedMath.toFixed(90));
							GameData.grids[selectedIndex].current
									.setState(2);
							fireHeld = true;
							fireHoldTicks = 0;
						} else if (fireHeld) {
							fireHeld = false;
							if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(100),
												FixedMath.toFixed(70));
							} else {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(100),
												FixedMath.toFixed(110));
							}
							GameData.grids[selectedIndex].current
									.setState(14);
						}
					} // ONJUMPBUTTON
					break;
				case 3: // INVENTORY
					// Up and down move a whole row with wraparound in the same column. Example: up
					// from slot 3 gives -4 + 49 = 45, and down from 45 gives 52 - 49 = 3.
					if (keyCode == 50 || keyCode == 1) {
						selectedSlot -= 7;
						if (selectedSlot < 0) {
							selectedSlot += 49;
						}
					} // ONINVENTORYUP
					if (keyCode == 56 || keyCode == 6) {
						selectedSlot += 7;
						if (selectedSlot > 48) {
							selectedSlot -= 49;
						}
					} // ONINVENTORYDOWN
					// Left from 0 wraps to 48 and right from 48 wraps to 0, so the cursor runs
					// through the grid in reading order.
					if ((keyCode == 52 || keyCode == 2) && --selectedSlot < 0) {
						selectedSlot = 48;
					} // ONINVENTORYLEFT
					if ((keyCode == 54 || keyCode == 5) && ++selectedSlot > 48) {
						selectedSlot = 0;
					} // ONINVENTORYRIGHT
					// Only keys 21, 53 and 20 confirm a choice; any other key just moves the
					// cursor.
					if (keyCode != 21 && keyCode != 53 && keyCode != 20) {
						break;
					}
					// ONINVENTORYCHOOSE
					if (GameData.grids[selectedIndex].tileCounts[selectedSlot] != 0) {
						if (GameData.turnCounter / GameData.gridCount < GameData.tileTable[GameData.tileIndex(selectedSlot)][1]
								|| selectedSlot == 0 && GameData.extraBonus) {
							break;
						}
						GameData.grids[selectedIndex].currentSlot = selectedSlot;
					}
					// Slots 2, 9 and 28 get a kind-10 cursor, and 43 and 45 a kind-5 cursor, both
					// started at the vehicle. Every other slot goes straight to aiming.
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 2:
						case 9:
						case 28:
							state = 14;
							activeSprite = new Sprite(
									owner,
									world,
									10,
									FixedMath
											.toInt(GameData.grids[selectedIndex].current.body.position.x),
									FixedMath
											.toInt(GameData.grids[selectedIndex].current.body.position.y),
									0, (byte) 0);
							break;
						case 43:
						case 45:
							state = 14;
							activeSprite = new Sprite(
									owner,
									world,
									5,
									FixedMath
											.toInt(GameData.grids[selectedIndex].current.body.position.x),
									FixedMath
											.toInt(GameData.grids[selectedIndex].current.body.position.y),
									0, (byte) 0);
							break;
						default:
							state = 2;
							break;
					}
					break;
				case 4:
					// Leaving free camera returns to the follow-up aim if a shot was already fired
					// this turn, and to normal aiming otherwise.
					if (keyCode == 49) {
						if (shotCount > 0) {
							state = 9;
						} else {
							state = 2;
						}
						hintVisible = false;
					}
					break;
				case 7:
					// While a shot of these slots is in flight, the vehicle can still hop and
					// jump, as long as no damage is pending and the round is not over.
					if (!isStunned() && !resolveDeaths()) {
						switch (GameData.grids[selectedIndex].currentSlot) {
							case 7:
							case 9:
							case 14:
							case 15:
							case 17:
							case 18:
							case 39:
							case 40:
								if (keyCode == 35 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
									activeSprite = GameData.grids[selectedIndex].current;
									if (altHeld) {
										altHeld = false;
										GameData.grids[selectedIndex].current.flags &= ~2;
										GameData.grids[selectedIndex].current
												.setState(2);
										if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(90),
															FixedMath.toFixed(70));
										} else {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(90),
															FixedMath.toFixed(110));
										}
									} else {
										altHeld = true;
										altTicks = 0;
									}
								}
								if (keyCode == 42) {
									if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
										activeSprite = GameData.grids[selectedIndex].current;
										GameData.grids[selectedIndex].current.flags &= ~2;
										GameData.grids[selectedIndex].current
												.setVelocityFromAngle(
														FixedMath.toFixed(120),
														FixedMath.toFixed(90));
										GameData.grids[selectedIndex].current
												.setState(2);
										fireHeld = true;
										fireHoldTicks = 0;
									} else if (fireHeld) {
										fireHeld = false;
										if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(100),
															FixedMath.toFixed(70));
										} else {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(100),
															FixedMath.toFixed(110));
										}
										GameData.grids[selectedIndex].current
												.setState(14);
									}
								}
								break;
							default:
								break;
						}
					}
					break;
				case 8:
					if (!isStunned() && !resolveDeaths()) {
						switch (GameData.grids[selectedIndex].currentSlot) {
							case 0:
								// For slot 0, the fire key, a used-up budget (score below 0) or
								// under 2 seconds left ends the move and returns to aiming.
								if (keyCode != 20 && keyCode != 53
										&& activeSprite.score >= 0
										&& countdown >= 2) {
									break;
								}
								activeSprite.setState(6);
								state = 2;
								break;
							case 7:
							case 9:
							case 14:
							case 15:
							case 17:
							case 18:
							case 26:
							case 39:
							case 40:
							case 43:
							case 45:
								if (keyCode == 35 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
									activeSprite = GameData.grids[selectedIndex].current;
									if (altHeld) {
										altHeld = false;
										GameData.grids[selectedIndex].current.flags &= ~2;
										GameData.grids[selectedIndex].current
												.setState(2);
										if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(90),
															FixedMath.toFixed(70));
										} else {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(90),
															FixedMath.toFixed(110));
										}
									} else {
										altHeld = true;
										altTicks = 0;
									}
								}
								if (keyCode == 42) {
									if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
										activeSprite = GameData.grids[selectedIndex].current;
										GameData.grids[selectedIndex].current.flags &= ~2;
										GameData.grids[selectedIndex].current
												.setVelocityFromAngle(
														FixedMath.toFixed(120),
														FixedMath.toFixed(90));
										GameData.grids[selectedIndex].current
												.setState(2);
										fireHeld = true;
										fireHoldTicks = 0;
									} else if (fireHeld) {
										fireHeld = false;
										if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(100),
															FixedMath.toFixed(70));
										} else {
											GameData.grids[selectedIndex].current
													.setVelocityFromAngle(
															FixedMath.toFixed(100),
															FixedMath.toFixed(110));
										}
										GameData.grids[selectedIndex].current
												.setState(14);
									}
								}
								break;
							default:
								break;
						}
					}
					break;
				case 9:
					if (keyCode == 49 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
						state = 4;
						hintVisible = true;
					} // ON1
					if (keyCode == 20 || keyCode == 53) {
						activeSprite = GameData.grids[selectedIndex].current;
						if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
							state = 5;
							hintVisible = false;
						}
					} // ON5
					if (keyCode == 35) {
						activeSprite = GameData.grids[selectedIndex].current;
						if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
							if (altHeld) {
								altHeld = false;
								GameData.grids[selectedIndex].current.flags &= ~2;
								GameData.grids[selectedIndex].current
										.setState(2);
								if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
									GameData.grids[selectedIndex].current
											.setVelocityFromAngle(
													FixedMath.toFixed(90),
													FixedMath.toFixed(70));
								} else {
									GameData.grids[selectedIndex].current
											.setVelocityFromAngle(
													FixedMath.toFixed(90),
													FixedMath.toFixed(110));
								}
							} else {
								altHeld = true;
								altTicks = 0;
							}
						}
					} // ALTBUTTON
					if (keyCode == 42) {
						activeSprite = GameData.grids[selectedIndex].current;
						if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
							GameData.grids[selectedIndex].current.flags &= ~2;
							GameData.grids[selectedIndex].current
									.setVelocityFromAngle(
											FixedMath.toFixed(120),
											FixedMath.toFixed(90));
							GameData.grids[selectedIndex].current
									.setState(2);
							fireHeld = true;
							fireHoldTicks = 0;
						} else if (fireHeld) {
							fireHeld = false;
							if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(100),
												FixedMath.toFixed(70));
							} else {
								GameData.grids[selectedIndex].current
										.setVelocityFromAngle(
												FixedMath.toFixed(100),
												FixedMath.toFixed(110));
							}
							GameData.grids[selectedIndex].current
									.setState(14);
						}
					} // JUMPBUTTON
					break;
				case 11:
					// 21 moves the owner to screen 14; 22 also resets Level.stage so the next
					// round is rebuilt from scratch. Both stop the timer.
					if (keyCode == 21) {
						owner.state = 14;
						stopTimer();
					}
					if (keyCode == 22) {
						Level.stage = 0;
						owner.state = 11;
						stopTimer();
					}
					break;
				case 14: {
					// Cursor actions by slot: 2 sends the vehicle to a free point, 9 marks a drop
					// point and returns to aiming, 28 picks a drop point and side, 43 and 45 place
					// a rotated tile.
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 2:
							if (keyCode != 20 && keyCode != 53) {
								break;
							}
							// The target must be a free spot per Level.isFree; a marker sprite of
							// kind 9 is added and the vehicle is given the target coordinates.
							if (Level.isFree((short) FixedMath.toInt(activeSprite.body.position.x),
									(short) FixedMath.toInt(activeSprite.body.position.y))) {
								Sprite marker = new Sprite(owner, world, 9,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y),
										0, (byte) 0);
								physics.addUnit(marker);
								GameData.grids[selectedIndex].current.setState(11);
								GameData.grids[selectedIndex].current.targetX = activeSprite.body.position.x;
								GameData.grids[selectedIndex].current.targetY = activeSprite.body.position.y;
								state = 5;
							}
							break;
						case 9:
							if (keyCode != 20 && keyCode != 53) {
								break;
							}
							dropTargetX = FixedMath.toInt(activeSprite.body.position.x);
							dropTargetY = FixedMath.toInt(activeSprite.body.position.y);
							dropping = true;
							activeSprite = GameData.grids[selectedIndex].current;
							state = 2;
							break;
						case 28:
							// * and # pick the entry side through the cursor frame and flipped.
							// The drop point is then kept at y 40 or below.
							if (keyCode == 42) {
								activeSprite.frame = 0;
								flipped = false;
							}
							if (keyCode == 35) {
								activeSprite.frame = 1;
								flipped = true;
							}
							if (keyCode != 20 && keyCode != 53) {
								break;
							}
							dropTargetX = FixedMath.toInt(activeSprite.body.position.x);
							dropTargetY = FixedMath.toInt(activeSprite.body.position.y);
							if (dropTargetY < 40) {
								dropTargetY = 40;
							}
							dropping = true;
							activeSprite = GameData.grids[selectedIndex].current;
							state = 6;
							break;
						case 43:
						case 45: {
							// * and # rotate through cursor frames 0..3 with wraparound. The tile
							// placed has id frame + 8, so ids 8..11.
							if (keyCode == 42) {
								activeSprite.frame--;
								if (activeSprite.frame < 0) {
									activeSprite.frame = 3;
								}
							}
							if (keyCode == 35) {
								activeSprite.frame++;
								if (activeSprite.frame > 3) {
									activeSprite.frame = 0;
								}
							}
							if (keyCode != 20 && keyCode != 53) {
								break;
							}
							// Placement needs the cursor within 100 px of the vehicle and
							// world.level.canPlaceTile to accept the spot. On success, state 5
							// leads updateGame to count the shot.
							boolean canPlace = true;
							if (FixedMath.toInt(Vector2.distance(
									GameData.grids[selectedIndex].current.body.position,
									activeSprite.body.position)) > 100) {
								canPlace = false;
							}
							if (canPlace) {
								canPlace = world.level.canPlaceTile(
										(short) FixedMath.toInt(activeSprite.body.position.x),
										(short) FixedMath.toInt(activeSprite.body.position.y),
										(byte) (activeSprite.frame + 8));
							}
							if (canPlace) {
								world.level.placeTile(
										(short) FixedMath.toInt(activeSprite.body.position.x),
										(short) FixedMath.toInt(activeSprite.body.position.y),
										(byte) (activeSprite.frame + 8), true);
								Sprite marker = new Sprite(owner, world, 9,
										FixedMath.toInt(activeSprite.body.position.x),
										FixedMath.toInt(activeSprite.body.position.y), 0,
										(byte) 0);
								physics.addUnit(marker);
								state = 5;
							}
							break;
						}
						default:
							break;
					}
					// Key 21 goes back to the weapon grid, unless an action above has just
					// succeeded and set state 5.
					if (keyCode == 21 && state != 5) {
						state = 3;
					}
					break;
				}
				default:
					break;
			}
		} else {
			// In the pause menu, the first 21 opens the second level; a second 21 sets owner.state
			// 13 and closes it.
			if (keyCode == 21) {
				if (GameCanvas.pauseSuspended) {
					owner.state = 13;
					GameCanvas.pauseSuspended = false;
				} else {
					GameCanvas.pauseSuspended = true;
				}
			}
			// At the second level, 22 resumes and then leaves to owner screen 14 with the timer
			// stopped; at the first level it resumes play.
			if (keyCode == 22) {
				if (GameCanvas.pauseSuspended) { // QUIT
					owner.resumeGame();
					owner.state = 14;
					stopTimer();
				} else { // CONTINUE
					owner.state = 13;
					owner.resumeGame();
				}
			}
		}
		lastKey = keyCode;
	}

	/**
	 * Starts a camera shake counted from now; updateCamera applies it. Example: 500 shakes the
	 * view for half a second.
	 */
	public static void setBannerDuration(int durationMs) {
		bannerDuration = durationMs;
		bannerStart = System.currentTimeMillis();
	}

	/**
	 * Post-shot cleanup — resets key state and stops a walking vehicle.
	 */
	public final void resetShot(int unused) {
		// Clears lastKey so a held direction does not carry into the next phase, and stops the
		// vehicle only if it is walking (state 1).
		lastKey = -99;
		switch (GameData.grids[selectedIndex].current.state) {
			case 1:
				GameData.grids[selectedIndex].current
						.setState(0);
				GameData.grids[selectedIndex].current.body.velocity.x = FixedMath
						.toFixed(0);
				break;
			default:
				break;
		}
	}

	/** per-tick game update — movement, aiming, charging and placement input */
	public final void updateGame() {
		// Any key received while waiting starts aiming. lastKey is -99 only after startRound or
		// resetShot.
		if (waitingForTarget && state == 16 && lastKey != -99) {
			waitingForTarget = false;
			state = 2;
			return;
		}
		switch (state) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				// Because lastKey persists, a held up or down moves the aim 6 degrees each tick.
				// Example: from 0, fifteen ticks reach the 90 limit.
				if (lastKey == 50 || lastKey == 1) {
					aimAngle += 6;
					if (aimAngle > 90) {
						aimAngle = 90;
					}
				}
				if (lastKey == 56 || lastKey == 6) {
					aimAngle -= 6;
					if (aimAngle < -90) {
						aimAngle = -90;
					}
				}
				// Left sets the vehicle's bit 1 and right clears it; getAimAngle mirrors the aim
				// on that bit, and setState(1) makes the vehicle walk.
				if ((lastKey == 52 || lastKey == 2) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
					GameData.grids[selectedIndex].current.flags |= 1;
					GameData.grids[selectedIndex].current.setState(1);
					activeSprite = GameData.grids[selectedIndex].current;
				}
				if ((lastKey == 54 || lastKey == 5) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
					GameData.grids[selectedIndex].current.flags &= ~1;
					GameData.grids[selectedIndex].current.setState(1);
					activeSprite = GameData.grids[selectedIndex].current;
				}
				return;
			case 3:
				return;
			case 4:
				moveCamera();
				return;
			case 5:
				// Slot 0 and the projectile slots go to firing, and slot 40 also advances the
				// grid's slot. 43 and 45 are already placed, so they count a shot and go to
				// post-shot. Other slots stay in state 5.
				switch (GameData.grids[selectedIndex].currentSlot) {
					case 0:
						state = 6;
						break;
					case 2:
					case 7:
					case 9:
					case 14:
					case 15:
					case 17:
					case 18:
					case 21:
					case 26:
					case 39:
						state = 6;
						break;
					case 40:
						state = 6;
						GameData.grids[selectedIndex].advanceSlot();
						break;
					case 43:
					case 45:
						state = 8;
						frameCounter = 0;
						flashing = true;
						shotCount++;
						break;
					default:
						break;
				}
				// Cleared so that the 3 s flight and post-shot timeouts start from zero.
				nextScreen = 0;
				return;
			case 6:
				switch (GameData.grids[selectedIndex].currentSlot) {
					case 0:
						// Slot 0 sets the vehicle's score budget to 200 and its frame to 22, or 45
						// for variant 1. updateGame lowers the budget by one per tick of movement
						// in state 8.
						GameData.grids[selectedIndex].current.setState(16);
						GameData.grids[selectedIndex].current.score = 200;
						GameData.grids[selectedIndex].current.frame = 22;
						if (GameData.grids[selectedIndex].current.variant == 1) {
							GameData.grids[selectedIndex].current.frame = 45;
						}
						// Only positive stock is used up; negative counts are never decremented.
						if (GameData.grids[selectedIndex].tileCounts[GameData.grids[selectedIndex].currentSlot] > 0) {
							GameData.grids[selectedIndex].tileCounts[GameData.grids[selectedIndex].currentSlot]--;
						}
						state = 8;
						return;
					// Slot 2 waits here until the vehicle reaches state 13, then ends the action
					// with a flash.
					case 2:
						if (GameData.grids[selectedIndex].current.state == 13) {
							state = 8;
							frameCounter = 0;
							flashing = true;
							break;
						}
						return;
					case 7:
						spawnSprite(13);
						return;
					case 9:
						spawnSprite(20);
						return;
					case 14:
						spawnSprite(14);
						// The fuse is applied only if spawnSprite actually launched, which is
						// checked by the kind of the new activeSprite; while the charge builds,
						// activeSprite is still the old sprite.
						if (activeSprite.kind == 14) {
							activeSprite.duration = turnTime;
						}
						return;
					case 15:
						spawnSprite(16);
						if (activeSprite.kind == 16) {
							activeSprite.duration = turnTime;
						}
						return;
					case 17:
						spawnSprite(18);
						if (activeSprite.kind == 18) {
							activeSprite.duration = turnTime;
						}
						return;
					case 18:
						spawnSprite(15);
						return;
					case 21:
						GameData.grids[selectedIndex].current.setState(15);
						state = 8;
						return;
					case 26:
						// Example with 40 ms frames: after 26 frames spawnTimer passes 1000 and
						// one shot leaves, 12 px above the vehicle, pushed 10 px along the aim, at
						// speed 200.
						spawnTimer += owner.frameTime;
						if (spawnTimer > 1000) {
							spawnTimer = 0;
							Sprite shot = new Sprite(owner, world, 1,
									FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
									FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12,
									0, (byte) 0);
							setVelocityFromAim(shot, 10);
							shot.setVelocityFromAngle(FixedMath.toFixed(200),
									FixedMath.toFixed(getAimAngle()));
							physics.addUnit(shot);
							activeSprite = lastSprite = physics.lastAdded();
							state = 7;
							break;
						}
						return;
					case 28: {
						Sprite plane;
						if (!flipped) {
							// Starts off the map, at x -200 moving +300 or at x 584 moving -300,
							// both at y 30, according to flipped.
							plane = new Sprite(owner, world, 22, -200, 30, 0, (byte) 0);
							plane.body.velocity.x = FixedMath.toFixed(300);
						} else {
							plane = new Sprite(owner, world, 22, 584, 30, 0, (byte) 0);
							plane.body.velocity.x = FixedMath.toFixed(-300);
						}
						flipped = false;
						physics.addUnit(plane);
						activeSprite = lastSprite = physics.lastAdded();
						state = 7;
						break;
					}
					case 39: {
						Sprite shot = new Sprite(owner, world, 19,
								FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
								FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12,
								0, (byte) 0);
						setVelocityFromAim(shot, 10);
						physics.addUnit(shot);
						activeSprite = lastSprite = physics.lastAdded();
						state = 7;
						break;
					}
					case 40: {
						Sprite shot = new Sprite(owner, world, 12,
								FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
								FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12,
								0, (byte) 0);
						setVelocityFromAim(shot, 10);
						physics.addUnit(shot);
						activeSprite = lastSprite = physics.lastAdded();
						// Slot 40 skips the flight state and goes straight to post-shot.
						state = 8;
						break;
					}
					default:
						return;
				}
				// Reached only by the cases that end in break; spawnSprite counts its own shots.
				shotCount++;
				return;
			case 7:
				if (!isStunned() && !resolveDeaths()) {
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 7:
						case 9:
						case 14:
						case 15:
						case 17:
						case 18:
						case 26:
						case 39:
							if ((lastKey == 52 || lastKey == 2) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags |= 1;
								GameData.grids[selectedIndex].current
										.setState(1);
							}
							if ((lastKey == 54 || lastKey == 5) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags &= ~1;
								GameData.grids[selectedIndex].current
										.setState(1);
							}
							return;
						default:
							return;
					}
				}
				break;
			case 8:
				if (!isStunned() && !resolveDeaths()) {
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 0:
							// Each tick the offset is set from the held direction, and each
							// direction costs one budget point. Example: a budget of 200 allows
							// about 200 ticks of movement.
							BattleField.offset.x = 0;
							BattleField.offset.y = 0;
							activeSprite = GameData.grids[selectedIndex].current;
							activeSprite.setState(16);
							if (lastKey == 50 || lastKey == 1) {
								BattleField.offset.y = -FixedMath
										.toFixed(350);
								activeSprite.score--;
							}
							if (lastKey == 52 || lastKey == 2) {
								BattleField.offset.x = -FixedMath
										.toFixed(300);
								activeSprite.frame = 45;
								activeSprite.score--;
							}
							if (lastKey == 54 || lastKey == 5) {
								BattleField.offset.x = FixedMath
										.toFixed(300);
								activeSprite.frame = 22;
								activeSprite.score--;
							}
							// Movement continues while the budget is not negative and at least 2
							// seconds remain; otherwise the vehicle is put into state 6 and aiming
							// resumes.
							if (activeSprite.score >= 0 && countdown >= 2) {
								return;
							}
							activeSprite.setState(6);
							state = 2;
							return;
						case 7:
						case 9:
						case 14:
						case 15:
						case 17:
						case 18:
						case 26:
						case 39:
						case 40:
						case 43:
						case 45:
							if ((lastKey == 52 || lastKey == 2) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags |= 1;
								GameData.grids[selectedIndex].current
										.setState(1);
							}
							if ((lastKey == 54 || lastKey == 5) && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags &= ~1;
								GameData.grids[selectedIndex].current
										.setState(1);
							}
							return;
						default:
							return;
					}
				}
				break;
			case 9:
				if (lastKey == 50 || lastKey == 1) {
					activeSprite = GameData.grids[selectedIndex].current;
					aimAngle += 6;
					if (aimAngle > 90) {
						aimAngle = 90;
					}
				}
				if (lastKey == 56 || lastKey == 6) {
					activeSprite = GameData.grids[selectedIndex].current;
					aimAngle -= 6;
					if (aimAngle < -90) {
						aimAngle = -90;
					}
				}
				if (lastKey == 52 || lastKey == 2) {
					activeSprite = GameData.grids[selectedIndex].current;
					if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
						GameData.grids[selectedIndex].current.flags |= 1;
						GameData.grids[selectedIndex].current
								.setState(1);
					}
				}
				if (lastKey == 54 || lastKey == 5) {
					activeSprite = GameData.grids[selectedIndex].current;
					if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
						GameData.grids[selectedIndex].current.flags &= ~1;
						GameData.grids[selectedIndex].current
								.setState(1);
						return;
					}
				}
				break;
			case 10:
				return;
			case 11:
				return;
			case 12:
				return;
			case 13:
				return;
			case 14: {
				// The cursor moves 8 px per tick, or 2 px for the fine tile placement of slots 43
				// and 45, and stays inside x 0..768 and y 0..512.
				int nudgeStep = 8;
				if (GameData.grids[selectedIndex].currentSlot == 43
						|| GameData.grids[selectedIndex].currentSlot == 45) {
					nudgeStep = 2;
				}
				if (lastKey == 50 || lastKey == 1) {
					activeSprite.body.position.y = FixedMath.subtract(activeSprite.body.position.y, FixedMath.toFixed(nudgeStep)); // KEY_UP
					if (FixedMath.toInt(activeSprite.body.position.y) < 0) {
						activeSprite.body.position.y = FixedMath.toFixed(0);
					}
				}
				if (lastKey == 56 || lastKey == 6) {
					activeSprite.body.position.y = FixedMath.add(activeSprite.body.position.y, FixedMath.toFixed(nudgeStep)); // KEY_DOWN
					if (FixedMath.toInt(activeSprite.body.position.y) > 512) {
						activeSprite.body.position.y = FixedMath.toFixed(512);
					}
				}
				if (lastKey == 52 || lastKey == 2) {
					activeSprite.body.position.x = FixedMath.subtract(activeSprite.body.position.x, FixedMath.toFixed(nudgeStep)); // KEY_LEFT
					if (FixedMath.toInt(activeSprite.body.position.x) < 0) {
						activeSprite.body.position.x = FixedMath.toFixed(0);
					}
				}
				if (lastKey == 54 || lastKey == 5) {
					activeSprite.body.position.x = FixedMath.add(activeSprite.body.position.x, FixedMath.toFixed(nudgeStep)); // KEY_RIGHT
					if (FixedMath.toInt(activeSprite.body.position.x) > 768) {
						activeSprite.body.position.x = FixedMath.toFixed(768);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private void moveCamera() {
		// Free camera pans 8 px per tick in the held direction within the same 768x512 bounds.
		// Setting hintVisible makes updateCamera keep the manual position.
		if (lastKey == 50 || lastKey == 1) {
			cameraY -= 8;
			if (cameraY < 0) {
				cameraY = 0;
			}
			hintVisible = true;
		} // KEY_UP
		if (lastKey == 56 || lastKey == 6) {
			cameraY += 8;
			if (cameraY > 512) {
				cameraY = 512;
			}
			hintVisible = true;
		} // KEY_DOWN
		if (lastKey == 52 || lastKey == 2) {
			cameraX -= 8;
			if (cameraX < 0) {
				cameraX = 0;
			}
			hintVisible = true;
		} // KEY_LEFT
		if (lastKey == 54 || lastKey == 5) {
			cameraX += 8;
			if (cameraX > 768) {
				cameraX = 768;
			}
			hintVisible = true;
		} // KEY_RIGHT
	}

	/** sometimes drops a random pickup into a free spot of the map */
	private void spawnRandomTarget() {
		// Returns early unless randomInt(0, 1) gives 0, so only some flashes drop a pickup.
		if (world.randomInt(0, 1) != 0) {
			return;
		}
		byte[] displayRing = new byte[] {
				14, 7, 9, 26, 15, 17, 18, 28, 39, 40, 21
		};
		byte[] groundProx = new byte[] { 43, 2, 0 };
		int roll = 0;
		int spawnX = 0;
		int spawnY = 0;
		int selection = 0;
		// Tries at most 100 positions with even coordinates, x in 80..304 and y in 20..236, and
		// gives up silently if none fits.
		while (roll == 0 && selection < 100) {
			selection++;
			spawnX = world.randomInt(80, 304);
			spawnY = world.randomInt(20, 236);
			if (spawnX % 2 == 1) {
				spawnX++;
			}
			if (spawnY % 2 == 1) {
				spawnY++;
			}
			// The occupancy bitmap is at half resolution with 32 cells per int. Example: (150,
			// 100) gives row 50 and cell 75, which is int 2 bit 11. The spot 20 px higher is row
			// 40.
			int tileRow = spawnY >> 1;
			int aboveRow = spawnY - 20 >> 1;
			int blockIdx = (spawnX >> 1) / 32;
			int blockBit = (spawnX >> 1) - 32 * blockIdx;
			if (!Level.inBounds(blockIdx, tileRow, blockBit)) {
				continue;
			}
			if ((Level.occupancy[tileRow][blockIdx] & 1 << blockBit) == 1 << blockBit) {
				continue;
			}
			if (!Level.inBounds(blockIdx, aboveRow, blockBit)) {
				continue;
			}
			if ((Level.occupancy[aboveRow][blockIdx] & 1 << blockBit) == 1 << blockBit) {
				continue;
			}
			// The spot must also be more than 4 px above Level.groundY.
			if (spawnY >= Level.groundY - 4) {
				continue;
			}
			roll = 1;
		}
		if (roll == 0) {
			return;
		}
		byte branch;
		Sprite spawn;
		Sprite spawnShadow;
		// The roll picks one of three kinds: 0–1 a kind-7 pickup from the second pool, 2–8 a
		// kind-6 pickup from the first pool (slot 28 only with the bonus enabled), 9 a kind-8
		// pickup. Each comes with a kind-9 companion sprite.
		if ((branch = (byte) world.randomInt(0, 9)) < 2) {
			byte featID;
			if ((featID = pickWeighted(groundProx)) < 0) {
				return;
			}
			spawn = new Sprite(owner, world, 7, spawnX, spawnY, 0,
					featID);
			spawnShadow = new Sprite(owner, world, 9, spawnX, spawnY, 0, (byte) 0);
		} else if (branch < 9) {
			byte targetID;
			if ((targetID = pickWeighted(displayRing)) < 0) {
				return;
			}
			if (!GameData.bonusEnabled && targetID == 28) {
				return;
			}
			spawn = new Sprite(owner, world, 6, spawnX, spawnY, 0,
					targetID);
			spawnShadow = new Sprite(owner, world, 9, spawnX, spawnY,
					0, (byte) 0);
		} else {
			spawn = new Sprite(owner, world, 8, spawnX, spawnY, 0, (byte) 0);
			spawnShadow = new Sprite(owner, world, 9, spawnX, spawnY, 0, (byte) 0);
		}
		// The camera moves to the new pickup.
		physics.addUnit(spawn);
		physics.addUnit(spawnShadow);
		activeSprite = spawn;
	}

	/**
	 * Returns one pool entry with probability proportional to its weight in tileTable column 2, or
	 * -1. Callers then spawn nothing.
	 */
	private byte pickWeighted(byte[] pool) {
		int sum = 0;
		for (int i = 0; i < pool.length; i++) {
			sum += GameData.tileTable[GameData.tileIndex(pool[i])][2];
		}
		// Weights are scaled to share about 1000. Example: weights 2, 3, 5 give quotient 100 and
		// open ranges (0,200), (200,500), (500,1000); a roll of 350 picks the second entry.
		if (sum != 0) {
			int quotient = 1000 / sum;
			int accumulator = 0;
			byte result = -1;
			int ceiling = world.randomInt(0, 1000);
			for (int i = 0; i < pool.length; i++) {
				// The ranges are open at both ends, so a roll of exactly 0, a boundary such as
				// 200, or a value at or above the scaled total matches nothing and gives -1.
				if (ceiling <= accumulator || ceiling >= accumulator
						+ GameData.tileTable[GameData.tileIndex(pool[i])][2] * quotient) {
					accumulator += GameData.tileTable[GameData.tileIndex(pool[i])][2] * quotient;
				} else {
					result = pool[i];
					break;
				}
			}
			return result;
		}
		return -1;
	}

	private void nextTurn() {
		int aliveTotal = 0;
		boolean advanced = false;
		int lastGrid = selectedIndex;
		boolean loopWarning = false;
		// Resets the per-turn state before choosing the next grid: slot, bonus use, wind, shot
		// count, clock and any walking motion.
		GameData.grids[selectedIndex].finished = false;
		GameData.extraBonus = false;
		GameData.turnCounter++;
		GameData.grids[selectedIndex].currentSlot = GameData.defaultSlot;
		// The new wind is a random 0..300 with a random sign; drawPowerBar and simulateTrajectory
		// read it.
		BattleField.origin.x = FixedMath
				.toFixed(world.randomInt(0, 300));
		if (world.randomInt(0, 1) == 0) {
			BattleField.origin.x = -BattleField.origin.x;
		}
		shotCount = 0;
		countdown = GameData.randomByte();
		timeUp = false;
		if (GameData.grids[selectedIndex].current.state == 1) {
			GameData.grids[selectedIndex].current
					.setState(0);
			GameData.grids[selectedIndex].current.body.velocity.x = FixedMath
					.toFixed(0);
		}
		hintVisible = false;
		// Same death rule as resolveDeaths, without its early exit, so every grid's count is
		// settled before the next grid is chosen.
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			int killedThisTick = 0;
			for (int vIdx = 0; vIdx < GameData.grids[gridIdx].vehicles
					.size(); vIdx++) {
				Sprite vehicle = (Sprite) GameData.grids[gridIdx].vehicles
						.elementAt(vIdx);
				if (((vehicle.flags & 0x800) == 0x800
						|| (vehicle.flags & 8) == 8
						|| vehicle.value <= 0)
						&& (vehicle.flags & 0x1000) != 0x1000) {
					vehicle.flags |= 0x1000;
					GameData.grids[gridIdx].removeFromMask(vIdx);
					killedThisTick++;
				}
			}
			GameData.grids[gridIdx].count -= killedThisTick;
		}
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			GameData.grids[gridIdx].ready = GameData.grids[gridIdx].hasFreeTeam();
		}
		// aliveTotal counts grids that still have an active vehicle, not vehicles. One such grid
		// ends the round with choice 2, none with choice 1.
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			for (int vIdx = 0; vIdx < GameData.grids[gridIdx].vehicles
					.size(); vIdx++) {
				if ((GameData.grids[gridIdx].activeMask & 1 << vIdx) == 1 << vIdx) {
					aliveTotal++;
					break;
				}
			}
		}
		if (aliveTotal == 1) {
			state = 10;
			choice = 2;
			return;
		}
		if (aliveTotal == 0) {
			state = 10;
			choice = 1;
			return;
		}
		// Walks the grids in order from the current one. A grid qualifies if it has not had a turn
		// this cycle (firstTick false) or is ready, still has vehicles, and is on a different
		// team.
		while (!advanced) {
			lastGrid++;
			if (lastGrid == GameData.gridCount) {
				lastGrid = 0;
			}
			int rotatingCount = 0;
			// Once every grid has had its turn, all firstTick flags are cleared so the cycle
			// starts over.
			for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
				if (GameData.grids[gridIdx].firstTick) {
					rotatingCount++;
				}
			}
			if (rotatingCount == GameData.gridCount) {
				for (int vIdx = 0; vIdx < GameData.gridCount; vIdx++) {
					GameData.grids[vIdx].firstTick = false;
				}
			}
			// The first time the walk comes back to the current grid, all firstTick flags are
			// cleared and it tries again. The second time means no grid of another team can move,
			// and the round ends with choice 2.
			if (lastGrid == selectedIndex) {
				if (!loopWarning) {
					loopWarning = true;
					for (int vIdx = 0; vIdx < GameData.gridCount; vIdx++) {
						GameData.grids[vIdx].firstTick = false;
					}
				} else {
					state = 10;
					choice = 2;
					return;
				}
			}
			if (!GameData.grids[lastGrid].firstTick || GameData.grids[lastGrid].ready) {
				if (GameData.grids[lastGrid].count > 0) {
					if (GameData.grids[lastGrid].team != GameData.grids[selectedIndex].team) {
						selectedIndex = lastGrid;
						GameData.grids[selectedIndex].firstTick = true;
						GameData.grids[selectedIndex].selectNext();
						if (GameData.grids[selectedIndex].isBonus) {
							startCountdown();
						} else {
							waitingForTarget = true;
							state = 16;
						}
						advanced = true;
					}
				}
			}
		}
		// sumSpeeds runs on every grid after a successful turn change.
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			GameData.grids[gridIdx].sumSpeeds();
		}
	}

	/** draws the aim marker for weapons that are aimed */
	private void drawAim(Graphics g) {
		// Slots listed here get no aim marker; only the remaining slots show it.
		switch (GameData.grids[selectedIndex].currentSlot) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 20:
			case 21:
			case 22:
			case 23:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 45:
			case 47:
				return;
			default: {
				// The marker sits 40 px along the aim from (posX + 4, posY + 4). Anchor 20 is
				// Graphics.TOP | Graphics.LEFT.
				int signedAngle = FixedMath.multiply(
						FixedMath.toFixed(getAimAngle()) / 360 * 2,
						GameData.angleSteps);
				int guideLength = FixedMath.toFixed(40);
				int relX = FixedMath.multiply(guideLength,
						FixedMath.cosineOfAngle(signedAngle));
				int relY = FixedMath.multiply(guideLength,
						-FixedMath.sinDegrees(signedAngle));
				g.drawImage(world.aimImage, GameData.grids[selectedIndex].current.posX + 4
						+ FixedMath.toInt(relX), GameData.grids[selectedIndex].current.posY
						+ 4 + FixedMath.toInt(relY), 20);
				return;
			}
		}
	}

	/** moves the sprite forward along the aim by the given distance */
	private void setVelocityFromAim(Sprite sprite, int power) {
		// Moves the position, not the velocity, by power pixels along the aim, so a new projectile
		// starts clear of the vehicle. Example: power 10 at angle 90 moves it 10 px along the
		// negative y axis.
		int signedAngle = FixedMath.multiply(
				FixedMath.toFixed(getAimAngle()) / 360 * 2,
				GameData.angleSteps);
		int speed = FixedMath.toFixed(power);
		int velX = FixedMath.multiply(speed, FixedMath.cosineOfAngle(signedAngle));
		int velY = FixedMath.multiply(speed, -FixedMath.sinDegrees(signedAngle));
		sprite.body.position.x = FixedMath.add(sprite.body.position.x, velX);
		sprite.body.position.y = FixedMath.add(sprite.body.position.y, velY);
	}

	/** aim angle in degrees (0..359), mirrored when the vehicle faces left */
	private int getAimAngle() {
		// Turns -90..90 into 0..359 and mirrors it about the vertical when bit 1 is set. Example:
		// 30 gives 30, or 150 mirrored; -30 gives 330, or 210 mirrored.
		int angle = aimAngle < 0 ? 360 + aimAngle : aimAngle;
		if ((GameData.grids[selectedIndex].current.flags & 1) == 1) {
			angle = angle < 180 ? 180 - angle : 180 + (360 - angle);
		}
		return angle;
	}

	/**
	 * Converts a world angle back into the -90..90 aim range by folding it about the vertical.
	 * Example: 150 gives 30, 200 gives -20, 300 gives -60. Values of 360 or more count as 0, and
	 * negative values give 0.
	 */
	private static int toSignedAngle(int angle) {
		int signed = 0;
		if (angle >= 360) {
			angle = 0;
		}
		if (angle >= 0 && angle <= 90) {
			signed = angle;
		}
		if (angle > 90 && angle <= 180) {
			signed = Math.abs(angle - 180);
		}
		if (angle > 180 && angle <= 270) {
			signed = -(angle - 180);
		}
		if (angle > 270 && angle <= 359) {
			signed = angle - 360;
		}
		return signed;
	}

	/** fires a charged shot; holding fire charges it up to full power first */
	private void spawnSprite(int kind) {
		Sprite sprite;
		// If the last key is no longer fire, the shot leaves at once with whatever charge has
		// built up. Example: ten ticks of holding give stackHeight 200, so speed 200.
		if (lastKey != 20 && lastKey != 53) {
			sprite = new Sprite(owner, world, kind,
					FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
					FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12,
					0, (byte) 0);
			lastSprite = sprite;
			activeSprite = sprite;
			if (kind == 13 || kind == 20) {
				setVelocityFromAim(sprite, 15);
			}
		} else {
			// While fire is held, each tick adds 20 and returns without firing. On the twentieth
			// tick the charge is fixed at 400 and the shot leaves with a 40 px push.
			stackHeight += 20;
			if (stackHeight < 400) {
				return;
			}
			stackHeight = 400;
			sprite = new Sprite(owner, world, kind,
					FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x),
					FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12,
					0, (byte) 0);
			lastSprite = sprite;
			activeSprite = sprite;
			if (kind == 13 || kind == 20) {
				setVelocityFromAim(sprite, 40);
			}
		}
		// stackHeight is not cleared here; drawRings resets it on the next frame, because state
		// has become 7.
		sprite.setVelocityFromAngle(FixedMath.toFixed(stackHeight),
				FixedMath.toFixed(getAimAngle()));
		physics.addUnit(sprite);
		state = 7;
		shotCount++;
	}

	/** shows pending damage one vehicle at a time; true once none is left */
	private boolean tickDamage(Graphics g) {
		// Shows damage one vehicle per frame: only the first active vehicle that has an animation
		// and nonzero recoil is handled, and the method returns true only when no such vehicle is
		// left.
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			for (int vIdx = 0; vIdx < GameData.grids[gridIdx].vehicles
					.size(); vIdx++) {
				if ((GameData.grids[gridIdx].activeMask & 1 << vIdx) != 1 << vIdx) {
					continue;
				}
				Sprite vehicle = (Sprite) GameData.grids[gridIdx].vehicles
						.elementAt(vIdx);
				if (vehicle.anim == null || vehicle.recoil == 0) {
					continue;
				}
				activeSprite = vehicle;
				hintVisible = false;
				// First frame for this vehicle: starts the timer, updates the team total, then
				// adds recoil (with a floor of 0) just long enough for drawLabels, and subtracts
				// it again.
				if (damageStart == 0L) {
					damageStart = System.currentTimeMillis();
					applyDamage(vehicle, gridIdx);
					vehicle.value += vehicle.recoil;
					if (vehicle.value < 0) {
						vehicle.value = 0;
					}
					vehicle.drawLabels();
					vehicle.value -= vehicle.recoil;
					return false;
				}
				// For 2 s the damage number rises from 13 to 60 px above the vehicle, placed by
				// GameData.lerp.
				if (System.currentTimeMillis() - damageStart <= 2000L) {
					String text = "" + -vehicle.recoil;
					int textWidth = GameData.smallFont.textWidth(text);
					int textY = GameData.lerp(System.currentTimeMillis(),
							damageStart, 2000,
							vehicle.posY - 13, vehicle.posY - 60);
					world.drawText(g, vehicle.posX
							+ (vehicle.anim.width >> 1) - (textWidth >> 1) - 4,
							textY, text, 16777215, false);
					return false;
				}
				// After the popup, the damage is applied for good. A vehicle at 0 or less is put
				// into state 4, and recoil and the timer are cleared for the next vehicle.
				vehicle.value += vehicle.recoil;
				if (vehicle.value <= 0) {
					vehicle.setState(4);
				}
				vehicle.recoil = 0;
				damageStart = 0L;
				return false;
			}
		}
		return true;
	}

	/**
	 * A fatal hit takes only the vehicle's remaining value off its team's total. Example: a team
	 * at 20 with a vehicle worth 4 drops to 16 on recoil -6, but to 17 on recoil -3.
	 */
	public final void applyDamage(Sprite sprite, int spriteTeam) {
		for (int gridIdx = 0; gridIdx < teamTotals.length; gridIdx++) {
			if (teamTotals[gridIdx][1] == GameData.grids[spriteTeam].team) {
				teamTotals[gridIdx][0] = (sprite.value + sprite.recoil <= 0
						? teamTotals[gridIdx][0] - sprite.value
						: teamTotals[gridIdx][0] + sprite.recoil);
			}
		}
	}

	private void placeObjects(int count, int objectKind) {
		// Each object gets up to 100 random tries and is skipped silently if none succeeds.
		// Coordinates are made even to fit the half-resolution occupancy map.
		for (int objectIdx = 0; objectIdx < count; objectIdx++) {
			boolean done = false;
			int rejection = 0;
			while (!done && rejection < 100) {
				rejection++;
				int spawnX = world.randomInt(20, 364);
				int spawnY = world.randomInt(20, 236);
				if (spawnX % 2 == 1) {
					spawnX++;
				}
				if (spawnY % 2 == 1) {
					spawnY++;
				}
				int tileRow = spawnY >> 1;
				int blockIdx = (spawnX >> 1) / 32;
				int blockBit = (spawnX >> 1) - 32 * blockIdx;
				if (!Level.inBounds(blockIdx, tileRow, blockBit)) {
					continue;
				}
				if ((Level.occupancy[tileRow][blockIdx] & 1 << blockBit) == 1 << blockBit) {
					continue;
				}
				// The cell directly below must be solid, so objects rest on the ground.
				if ((Level.occupancy[tileRow + 1][blockIdx] & 1 << blockBit) != 1 << blockBit) {
					continue;
				}
				// free space needed above the spot
				int sweep = 4;
				if (objectKind == 21) {
					sweep = 32;
				}
				boolean clear = true;
				for (int sweepStep = 1; sweepStep < sweep; sweepStep++) {
					if (tileRow - sweepStep < 0
							|| (Level.occupancy[tileRow - sweepStep][blockIdx] & 1 << blockBit) == 1 << blockBit) {
						clear = false;
					}
				}
				if (!clear) {
					continue;
				}
				// BattleField.isClearOfUnits has the final say, so objects are not placed on top
				// of existing units.
				if (physics.isClearOfUnits(spawnX, spawnY, objectKind)) {
					Sprite obj = new Sprite(owner, world, objectKind, spawnX, spawnY, 0,
							(byte) 0);
					physics.addUnit(obj);
					done = true;
				}
			}
		}
	}

	/**
	 * Restarting hitFrames makes the timer count a fresh 300 ms before planning begins.
	 */
	private void startCountdown() {
		state = 17;
		hitFrames = 0;
	}

	/**
	 * Clears the previous plan and records the start time for the 20 s planning limit used by
	 * runPhase and searchAim.
	 */
	private void startPhase() {
		animPhase = 0;
		pendingPower = 0;
		animTimerStart = System.currentTimeMillis();
		state = 18;
	}

	/** one step of the computer player's planning */
	private void runPhase() {
		// If no enemy is found, state becomes 15. animPhase still advances, and render leaves
		// state 18 only when runPhase sets another state or animPhase passes 7.
		if (animPhase == 0) {
			if (findNearestEnemy()) {
				animPhase++;
				return;
			}
			state = 15;
		}
		// Phases 1 to 5 each try one kind of attack, one phase per frame. Once a plan exists and
		// 20 s have passed, the search jumps to phase 6.
		if (animPhase > 0 && animPhase < 6) {
			if (searchAim() && System.currentTimeMillis() - animTimerStart > 20000L) {
				animPhase = 6;
			}
			animPhase++;
			return;
		}
		// A plan is carried out through state 29. Otherwise phase 7 tries walking.
		if (animPhase == 6) {
			if (pendingPower != 0) {
				state = 29;
			}
			animPhase++;
			return;
		}
		// The walk fallback runs only once per turn, guarded by the grid's finished flag, which
		// nextTurn clears.
		if (animPhase == 7) {
			if (!GameData.grids[selectedIndex].finished) {
				GameData.grids[selectedIndex].finished = true;
				Sprite sprite = (Sprite) GameData.grids[selectedIndex].vehicles
						.elementAt(GameData.grids[selectedIndex].selectedIndex);
				boolean faceLeft;
				// The walking direction alternates on each use through lastChoice. When the first
				// direction cannot be walked, the other is tried, and if neither works the turn is
				// handed to settling.
				if (FixedMath.toInt(GameData.grids[selectedIndex].lastKart.body.position.x) < FixedMath
						.toInt(sprite.body.position.x)) {
					if (GameData.grids[selectedIndex].lastChoice != 1) {
						faceLeft = true;
						GameData.grids[selectedIndex].lastChoice = 1;
					} else {
						faceLeft = false;
						GameData.grids[selectedIndex].lastChoice = 0;
					}
				} else if (GameData.grids[selectedIndex].lastChoice == 0) {
					faceLeft = true;
					GameData.grids[selectedIndex].lastChoice = 1;
				} else {
					faceLeft = false;
					GameData.grids[selectedIndex].lastChoice = 0;
				}
				// simulateShot also sets bit 1 of the passed vehicle to match the direction tried,
				// so the direction that succeeds is the one kept. State 20 walks toward smaller x,
				// state 21 toward larger x.
				if (simulateShot(sprite, faceLeft)) {
					state = faceLeft ? (byte) 20 : (byte) 21;
				} else if (simulateShot(sprite, !faceLeft)) {
					state = faceLeft ? (byte) 21 : (byte) 20;
				} else {
					state = 15;
				}
			} else {
				state = 15;
			}
		}
		animPhase++;
	}

	/**
	 * Finds the closest enemy vehicle not yet removed. It stores the distance in lapCount
	 * (starting at 1000) and the vehicle in lastKart; both are read by searchAim and runPhase.
	 */
	private boolean findNearestEnemy() {
		GameData.grids[selectedIndex].lapCount = 1000;
		boolean found = false;
		Sprite selected = (Sprite) GameData.grids[selectedIndex].vehicles
				.elementAt(GameData.grids[selectedIndex].selectedIndex);
		for (int gridIdx = 0; gridIdx < GameData.gridCount; gridIdx++) {
			if (GameData.grids[gridIdx].team == GameData.grids[selectedIndex].team) {
				continue;
			}
			for (int vIdx = 0; vIdx < GameData.grids[gridIdx].vehicles
					.size(); vIdx++) {
				Sprite vehicle = (Sprite) GameData.grids[gridIdx].vehicles
						.elementAt(vIdx);
				if ((vehicle.flags & 0x1000) == 0x1000) {
					continue;
				}
				// Example: enemies 300 and 120 units away leave lapCount 120 and that vehicle in
				// lastKart. Vehicles 1000 or more away are never chosen.
				int delta = Math
						.abs(FixedMath
								.toInt(Vector2
										.distance(
												selected.body.position,
												vehicle.body.position)));
				if (delta < GameData.grids[selectedIndex].lapCount) {
					GameData.grids[selectedIndex].lapCount = delta;
					found = true;
					GameData.grids[selectedIndex].lastKart = vehicle;
				}
			}
		}
		return found;
	}

	/** walks a probe in one direction; true if the walk gets anywhere */
	private boolean simulateShot(Sprite target, boolean track) {
		// Builds a probe from world.shotKinds[0], with a value of 100 + 50 × GameData.skillLevel,
		// copies the vehicle's label, and walks it in one direction.
		boolean result = false;
		Sprite shot = new Sprite(owner, world, world.shotKinds[0], 0, FixedMath.toInt(target.body.position.x),
				FixedMath.toInt(target.body.position.y),
				100 + 50 * GameData.skillLevel,
				(byte) 0);
		shot.label = target.label;
		if (track) {
			target.flags |= 1;
			shot.flags |= 1;
		} else {
			target.flags &= ~1;
			shot.flags &= ~1;
		}
		shot.setState(1);
		GameData.grids[selectedIndex].penalty = simulateFlight(shot,
				heading);
		// The stop x is stored in the grid's penalty field, which updateAiTurn uses as the walk
		// goal. The walk counts as usable when the probe's whole-pixel x differs from the
		// vehicle's.
		if (FixedMath.toInt(GameData.grids[selectedIndex].penalty) != FixedMath
				.toInt(target.body.position.x)) {
			result = true;
		}
		return result;
	}

	/** runs the walking probe until it stops; returns where it stopped */
	private int simulateFlight(Sprite proxy, int angle) {
		// Moves the probe 30 units per step toward smaller x when bit 1 is set, otherwise toward
		// larger x. Each stop case puts it back at its last position and sets bit 8; the next pass
		// then returns that x.
		int timeStep = angle;
		int previousX = proxy.body.position.x;
		int horizontalLimit = 0;
		while ((proxy.flags & 0x800) != 0x800) {
			int stepTime = timeStep;
			if ((proxy.flags & 1) == 1) {
				proxy.body.velocity.x = -FixedMath
						.toFixed(30);
			} else {
				proxy.body.velocity.x = FixedMath
						.toFixed(30);
			}
			if ((proxy.flags & 8) == 8) {
				proxy.flags |= 0x800;
				return proxy.body.position.x;
			}
			if ((proxy.flags & 0x80) != 0x80) {
				int repeats;
				// Splits the step into sub-steps of at most 0.1. Example: a step of 0.25 gives
				// 0.25 / 0.1 = 2, plus 1, so 3 sub-steps of about 0.083.
				if ((repeats = FixedMath.toInt(FixedMath.divide(stepTime,
						FixedMath.parseFixed("0.1"))) + 1) != 0) {
					stepTime = FixedMath.divide(stepTime,
							FixedMath.toFixed(repeats));
				}
				for (int repeat = 0; repeat < repeats; repeat++) {
					proxy.body.clearImpulse();
					if ((proxy.flags & 0x40) != 0x40) {
						proxy.body.applyForce(BattleField.gravity);
					}
					// Counts sub-steps in which x did not change; 20 of them end the walk.
					if (proxy.body.position.x == previousX) {
						horizontalLimit++;
					}
					previousX = proxy.body.position.x;
					int priorY = proxy.body.position.y;
					proxy.body.drive(proxy, stepTime);
					// Bit 0x80 after a drive step, a fall faster than 80, or bit 0x400000 also end
					// the walk.
					if ((proxy.flags & 0x80) == 0x80) {
						proxy.body.position.x = previousX;
						proxy.body.position.y = priorY;
						proxy.flags |= 8;
						break;
					}
					if (FixedMath.toInt(proxy.body.velocity.y) > 80) {
						proxy.body.position.x = previousX;
						proxy.body.position.y = priorY;
						proxy.flags |= 8;
						break;
					}
					if (FixedMath.toInt(proxy.body.position.x) == FixedMath.toInt(previousX)
							&& FixedMath.toInt(proxy.body.position.y) == FixedMath.toInt(priorY)
							&& (proxy.flags & 0x400000) == 0x400000) {
						proxy.body.position.x = previousX;
						proxy.body.position.y = priorY;
						proxy.flags |= 8;
						break;
					}
					if ((proxy.flags & 0x400000) == 0x400000) {
						proxy.body.position.x = previousX;
						proxy.body.position.y = priorY;
						proxy.flags |= 8;
						break;
					}
					if (horizontalLimit >= 20) {
						proxy.body.position.x = previousX;
						proxy.body.position.y = priorY;
						proxy.flags |= 8;
						break;
					}
				}
			}
		}
		return 0;
	}

	/** tries one kind of attack for the computer player; true if one was found */
	private boolean searchAim() {
		// Tries the attack for the current animPhase. It records the best plan in the grid's
		// pitCount (angle), wins (speed), points (fuse in ms) and currentSlot, and returns true if
		// this phase produced one.
		boolean solved = false;
		int lowestError = 1000;
		Sprite shooter = (Sprite) GameData.grids[selectedIndex].vehicles
				.elementAt(GameData.grids[selectedIndex].selectedIndex);
		switch (animPhase) {
			case 1:
				// Phase 1 applies only when shotCount is 1. It aims slot 26 directly at a point 10
				// units lower in y than the target and checks by simulation that the shot gets
				// more than 40 px from the shooter.
				if (shotCount == 1) {
					Sprite soldier = new Sprite(owner, world, 1, FixedMath.toInt(shooter.body.position.x),
							FixedMath.toInt(shooter.body.position.y) - 12, 0, (byte) 0);
					Vector2 aimPoint = new Vector2(GameData.grids[selectedIndex].lastKart.body.position.x,
							FixedMath.add(GameData.grids[selectedIndex].lastKart.body.position.y,
									FixedMath.toFixed(10)));
					int aimAngle = FixedMath.toInt(soldier.body.position.angleTo(aimPoint));
					soldier.setVelocityFromAngle(FixedMath.toFixed(200),
							FixedMath.toFixed(aimAngle));
					simulateTrajectory(soldier, heading);
					if (Math.abs(FixedMath.toInt(Vector2.distance(soldier.body.position,
							shooter.body.position))) > 40) {
						GameData.grids[selectedIndex].pitCount = aimAngle;
						GameData.grids[selectedIndex].wins = 200;
						GameData.grids[selectedIndex].points = 0;
						GameData.grids[selectedIndex].currentSlot = 26;
						solved = true;
						if (aimAngle > 90 && aimAngle <= 270) {
							shooter.flags |= 1;
						} else {
							shooter.flags &= ~1;
						}
					} else {
						solved = true;
					}
					// Whether or not the direct shot was kept, pendingPower 10000 blocks every
					// later phase.
					pendingPower = 10000;
				}
				break;
			case 2:
				// Phase 2 runs only when the target is within 15 units and no stronger plan
				// exists. It picks slot 21 with a 3000 ms fuse, facing the target.
				if (pendingPower > 100 || GameData.grids[selectedIndex].lapCount > 15) {
					break;
				}
				if (shooter.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x) {
					shooter.flags &= ~1;
				} else {
					shooter.flags |= 1;
				}
				pendingPower = 100;
				GameData.grids[selectedIndex].pitCount = 0;
				GameData.grids[selectedIndex].wins = 0;
				GameData.grids[selectedIndex].points = 3000;
				GameData.grids[selectedIndex].currentSlot = 21;
				solved = true;
				break;
			case 3: {
				int spaceClass;
				int biggestLoad;
				// A weapon counts as unavailable when its stock is exactly 0 or it is still
				// locked. Slot 17 is tried first (priority 35), then 18 (32), and slot 30 (30) as
				// the fallback.
				if (GameData.grids[selectedIndex].tileCounts[17] >= 0 && GameData.grids[selectedIndex].tileCounts[17] <= 0
						|| GameData.turnCounter / GameData.gridCount < GameData.tileTable[GameData.tileIndex(17)][1]) {
					if (GameData.grids[selectedIndex].tileCounts[18] >= 0 && GameData.grids[selectedIndex].tileCounts[18] <= 0
							|| GameData.turnCounter / GameData.gridCount < GameData.tileTable[GameData.tileIndex(18)][1]) {
						spaceClass = 30;
						biggestLoad = 30;
					} else {
						spaceClass = 18;
						biggestLoad = 32;
					}
				} else {
					spaceClass = 17;
					biggestLoad = 35;
				}
				// Skipped for targets within 40 units or when a stronger plan exists.
				if (pendingPower > biggestLoad || GameData.grids[selectedIndex].lapCount <= 40) {
					break;
				}
				int searchAngle;
				if (shooter.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x) {
					shooter.flags &= ~1;
					searchAngle = -5;
				} else {
					shooter.flags |= 1;
					searchAngle = 185;
				}
				Sprite projectile = new Sprite(owner, world, 14, FixedMath.toInt(shooter.body.position.x),
						FixedMath.toInt(shooter.body.position.y) - 12, 0, (byte) 0);
				// Sweeps 8 angles in steps of 10 degrees: 5..75 when facing right, or 175..105
				// when facing left. Each is tried at speeds 400, 350, …, 50, which makes 64
				// simulated shots.
				for (int stage = 0; stage < 8; stage++) {
					if ((shooter.flags & 1) == 1) {
						searchAngle -= 10;
					} else {
						searchAngle += 10;
					}
					for (int power = 400; power > 0; power -= 50) {
						projectile.setVelocityFromAngle(FixedMath.toFixed(power),
								FixedMath.toFixed(searchAngle));
						projectile.body.position.x = shooter.body.position.x;
						projectile.body.position.y = shooter.body.position.y;
						projectile.flags &= ~4;
						projectile.flags &= ~8;
						projectile.flags &= ~0x80;
						projectile.flags &= ~0x800;
						// Checked before each simulated shot, so a search that runs over 20 s
						// stops and goes to phase 6 with whatever plan it has.
						if (System.currentTimeMillis() - animTimerStart > 20000L) {
							animPhase = 6;
							return false;
						}
						int runningCount = simulateTrajectory(projectile, heading);
						int distance;
						// A landing counts if it is the closest so far, within 100 of the target,
						// more than 80 from the shooter, and the priority is not lower than the
						// current one.
						if ((distance = Math.abs(FixedMath.toInt(Vector2.distance(projectile.body.position,
								GameData.grids[selectedIndex].lastKart.body.position)))) < lowestError
								&& distance < 100
								&& Math.abs(FixedMath.toInt(Vector2.distance(projectile.body.position,
										shooter.body.position))) > 80
								&& biggestLoad >= pendingPower) {
							pendingPower = biggestLoad;
							lowestError = distance;
							GameData.grids[selectedIndex].pitCount = searchAngle;
							GameData.grids[selectedIndex].wins = power;
							GameData.grids[selectedIndex].points = runningCount;
							// Flight times of 0 or less become 1000 ms and times over 5000 are
							// capped, which keeps the fuse within 1000..5000.
							if (GameData.grids[selectedIndex].points <= 0) {
								GameData.grids[selectedIndex].points = 1000;
							}
							if (GameData.grids[selectedIndex].points > 5000) {
								GameData.grids[selectedIndex].points = 5000;
							}
							GameData.grids[selectedIndex].currentSlot = (byte) spaceClass;
							solved = true;
							// A landing within 64 ends the whole sweep: stage = 16 stops the outer
							// loop after the break.
							if (lowestError <= 64) {
								stage = 16;
								break;
							}
						}
					}
				}
				break;
			}
			case 4: {
				// Phase 4 uses slot 7 with priority 25. It sweeps 16 angles (5..155 or 175..25) at
				// speeds 400, 300, 200 and 100, wants landings more than 100 from the shooter, and
				// stops early within 32.
				if (pendingPower > 25 || GameData.grids[selectedIndex].lapCount <= 40) {
					break;
				}
				int searchAngle;
				if (shooter.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x) {
					shooter.flags &= ~1;
					searchAngle = -5;
				} else {
					shooter.flags |= 1;
					searchAngle = 185;
				}
				Sprite munition = new Sprite(owner, world, 13, FixedMath
						.toInt(shooter.body.position.x), FixedMath
						.toInt(shooter.body.position.y) - 12, 0, (byte) 0);
				for (int stage = 0; stage < 16; stage++) {
					if ((shooter.flags & 1) == 1) {
						searchAngle -= 10;
					} else {
						searchAngle += 10;
					}
					for (int power = 400; power > 0; power -= 100) {
						munition.setVelocityFromAngle(FixedMath.toFixed(power),
								FixedMath.toFixed(searchAngle));
						munition.body.position.x = shooter.body.position.x;
						munition.body.position.y = shooter.body.position.y;
						munition.flags &= ~4;
						munition.flags &= ~8;
						munition.flags &= ~0x80;
						munition.flags &= ~0x800;
						if (System.currentTimeMillis() - animTimerStart > 20000L) {
							animPhase = 6;
							return false;
						}
						simulateTrajectory(munition, heading);
						int distance;
						if ((distance = Math.abs(FixedMath.toInt(Vector2.distance(munition.body.position,
								GameData.grids[selectedIndex].lastKart.body.position)))) < lowestError
								&& distance < 100
								&& Math.abs(FixedMath.toInt(Vector2.distance(munition.body.position,
										shooter.body.position))) > 100
								&& 25 >= pendingPower) {
							pendingPower = 25;
							lowestError = distance;
							GameData.grids[selectedIndex].pitCount = searchAngle;
							GameData.grids[selectedIndex].wins = power;
							GameData.grids[selectedIndex].points = 3000;
							GameData.grids[selectedIndex].currentSlot = 7;
							solved = true;
							if (searchAngle > 90 && searchAngle <= 270) {
								shooter.flags |= 1;
							} else {
								shooter.flags &= ~1;
							}
							if (lowestError <= 32) {
								stage = 32;
								break;
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}
		return solved;
	}

	/** runs a projectile until it hits something; returns its flight time in ms */
	private int simulateTrajectory(Sprite proxy, int angle) {
		// Steps a copy of the projectile until it is stopped. It returns the flight time as whole
		// seconds × 1000: 40 steps of 0.05 give 2000, 30 steps give 1.5 s, which becomes 1000. A
		// null proxy or more than 200 steps gives 3000.
		int steps = 0;
		if (proxy == null) {
			return 3000;
		}
		int timeStep = angle;
		while ((proxy.flags & 0x800) != 0x800) {
			int stepTime = timeStep;
			if ((proxy.flags & 8) == 8) {
				proxy.flags |= 0x800;
				return FixedMath.toInt(FixedMath.multiply(timeStep,
						FixedMath.toFixed(steps))) * 1000;
			}
			if ((proxy.flags & 0x80) != 0x80) {
				int repeats;
				// Uses the same sub-step split as simulateFlight: no sub-step is longer than 0.1.
				if ((repeats = FixedMath.toInt(FixedMath.divide(stepTime,
						FixedMath.parseFixed("0.1"))) + 1) != 0) {
					stepTime = FixedMath.divide(stepTime,
							FixedMath.toFixed(repeats));
				}
				for (int step = 0; step < repeats; step++) {
					proxy.body.clearImpulse();
					if ((proxy.flags & 0x40) != 0x40) {
						proxy.body.applyForce(BattleField.gravity);
					}
					// Wind (BattleField.origin) is applied unless bit 0x20 is set, as gravity is
					// unless bit 0x40 is set.
					if ((proxy.flags & 0x20) != 0x20) {
						proxy.body.applyForce(BattleField.origin);
					}
					// Bit 0x40000 adds a pull toward the drop target of 4 × the remaining distance
					// in each axis.
					if ((proxy.flags & 0x40000) == 0x40000) {
						Vector2 manual = new Vector2();
						manual.x = FixedMath.subtract(FixedMath.toFixed(dropTargetX),
								proxy.body.position.x) << 2;
						manual.y = FixedMath.subtract(FixedMath.toFixed(dropTargetY),
								proxy.body.position.y) << 2;
						proxy.body.applyForce(manual);
					}
					// Only these kinds are steered. Bit 0x80 or bit 4 after steering marks the
					// shot as stopped with bit 8.
					switch (proxy.kind) {
						case 1:
						case 12:
						case 13:
						case 14:
						case 16:
						case 19:
							proxy.body.steer(proxy, stepTime);
							if ((proxy.flags & 0x80) != 0x80 && (proxy.flags & 4) != 4) {
								break;
							}
							proxy.flags |= 8;
							break;
						default:
							break;
					}
				}
				if (++steps > 200) {
					return 3000;
				}
			}
		}
		return 3000;
	}

	/** per-tick update of the computer player's turn */
	public final void updateAiTurn() {
		// Carries out the plan set by runPhase, one step per update, without using lastKey.
		switch (state) {
			case 19:
				return;
			case 20:
				// Walking toward smaller x stops when it is within 8 units of the probe's stop x
				// or bit 0x400000 is set. The vehicle is then parked exactly 8 units short, with
				// zero velocity, and the turn settles.
				if ((GameData.grids[selectedIndex].current.flags & 0x400000) == 0x400000) {
					GameData.grids[selectedIndex].current.setState(0);
					GameData.grids[selectedIndex].current.body.position.x = FixedMath.add(
							GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8));
					GameData.grids[selectedIndex].current.body.velocity.x = FixedMath.toFixed(0);
					GameData.grids[selectedIndex].current.body.velocity.y = FixedMath.toFixed(0);
					state = 15;
					return;
				}
				if (GameData.grids[selectedIndex].current.body.position.x > FixedMath.add(
						GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8))) {
					if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
						GameData.grids[selectedIndex].current.flags |= 1;
						GameData.grids[selectedIndex].current.setState(1);
						return;
					}
					break;
				}
				GameData.grids[selectedIndex].current.setState(0);
				GameData.grids[selectedIndex].current.body.position.x = FixedMath.add(
						GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8));
				GameData.grids[selectedIndex].current.body.velocity.x = FixedMath.toFixed(0);
				GameData.grids[selectedIndex].current.body.velocity.y = FixedMath.toFixed(0);
				state = 15;
				return;
			case 21:
				if ((GameData.grids[selectedIndex].current.flags & 0x400000) == 0x400000) {
					GameData.grids[selectedIndex].current.setState(0);
					GameData.grids[selectedIndex].current.body.position.x = FixedMath.subtract(
							GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8));
					GameData.grids[selectedIndex].current.body.velocity.x = FixedMath.toFixed(0);
					GameData.grids[selectedIndex].current.body.velocity.y = FixedMath.toFixed(0);
					state = 15;
					return;
				}
				if (GameData.grids[selectedIndex].current.body.position.x < FixedMath.subtract(
						GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8))) {
					if ((GameData.grids[selectedIndex].current.flags & 2) == 2) {
						GameData.grids[selectedIndex].current.flags &= ~1;
						GameData.grids[selectedIndex].current.setState(1);
						return;
					}
					break;
				}
				GameData.grids[selectedIndex].current.setState(0);
				GameData.grids[selectedIndex].current.body.position.x = FixedMath.subtract(
						GameData.grids[selectedIndex].penalty, FixedMath.toFixed(8));
				GameData.grids[selectedIndex].current.body.velocity.x = FixedMath.toFixed(0);
				GameData.grids[selectedIndex].current.body.velocity.y = FixedMath.toFixed(0);
				state = 15;
				return;
			case 22:
			case 23:
			case 24:
			case 25:
				return;
			case 26:
				// States 26 and 27 move the aim by the same 6 degree steps and ±90 limits as human
				// aiming.
				aimAngle += 6;
				if (aimAngle > 90) {
					aimAngle = 90;
					return;
				}
				break;
			case 27:
				aimAngle -= 6;
				if (aimAngle < -90) {
					aimAngle = -90;
					return;
				}
				break;
			case 28:
				return;
			case 29:
				// State 15 is set first, so any path below that does not choose another state ends
				// the turn.
				state = 15;
				if (pendingPower == 0) {
					state = 15;
					return;
				}
				// pitCount holds a world angle; toSignedAngle folds it back into the -90..90 range
				// the firing code expects.
				aimAngle = toSignedAngle(GameData.grids[selectedIndex].pitCount);
				switch (GameData.grids[selectedIndex].currentSlot) {
					case 2:
					case 7:
					case 14:
					case 15:
					case 17:
					case 18:
					case 19:
					case 21:
					case 26:
					case 38:
					case 39:
					case 40:
						state = 30;
						break;
					default:
						break;
				}
				nextScreen = 0;
				return;
			case 30: {
				state = 15;
				if (pendingPower == 0) {
					state = 15;
					return;
				}
				Sprite shot;
				switch (GameData.grids[selectedIndex].currentSlot) {
					// Like human slot 2, the computer waits for the vehicle to reach state 13
					// before the post-shot phase.
					case 2:
						if (GameData.grids[selectedIndex].current.state == 13) {
							state = 32;
							frameCounter = 0;
							flashing = true;
							break;
						}
						return;
					case 7:
						launchProjectile(13);
						return;
					case 14:
						launchProjectile(14);
						return;
					case 15:
						launchProjectile(16);
						return;
					case 17:
					case 19:
						launchProjectile(18);
						return;
					case 18:
						launchProjectile(15);
						return;
					case 21:
						triggerSpecial();
						return;
					case 26:
						launchProjectile(1);
						return;
					case 38:
						// Slots 38, 39 and 40 start their sprite 12 px toward the target's side
						// and 12 px up, and set no velocity here.
						shot = GameData.grids[selectedIndex].current.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x
								? new Sprite(owner, world, 19, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) + 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0)
								: new Sprite(owner, world, 19, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) - 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0);
						physics.addUnit(shot);
						activeSprite = lastSprite = physics.lastAdded();
						state = 31;
						break;
					case 39:
						shot = GameData.grids[selectedIndex].current.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x
								? new Sprite(owner, world, 19, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) + 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0)
								: new Sprite(owner, world, 19, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) - 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0);
						physics.addUnit(shot);
						activeSprite = lastSprite = physics.lastAdded();
						state = 31;
						break;
					case 40:
						shot = GameData.grids[selectedIndex].current.body.position.x <= GameData.grids[selectedIndex].lastKart.body.position.x
								? new Sprite(owner, world, 12, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) + 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0)
								: new Sprite(owner, world, 12, FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.x) - 12,
										FixedMath.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0, (byte) 0);
						physics.addUnit(shot);
						activeSprite = lastSprite = physics.lastAdded();
						state = 31;
						break;
					default:
						return;
				}
				shotCount++;
				return;
			}
			case 31:
				// After the computer's shot, pending damage or a round-ending death stops any
				// further movement this tick, as in the human states 7 and 8.
				if (!isStunned() && !resolveDeaths()) {
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 7:
						case 14:
						case 15:
						case 17:
						case 18:
						case 19:
						case 26:
						case 38:
						case 39:
						case 40: {
							int direction;
							if ((direction = zeroValue()) == -1 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags |= 1;
								GameData.grids[selectedIndex].current.setState(1);
							}
							if (direction == 1 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags &= ~1;
								GameData.grids[selectedIndex].current.setState(1);
							}
							return;
						}
						default:
							break;
					}
				}
				break;
			case 32:
				if (!isStunned() && !resolveDeaths()) {
					switch (GameData.grids[selectedIndex].currentSlot) {
						case 7:
						case 14:
						case 15:
						case 17:
						case 18:
						case 19:
						case 26:
						case 38:
						case 39:
						case 40: {
							int direction;
							if ((direction = zeroValue()) == -1 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags |= 1;
								GameData.grids[selectedIndex].current.setState(1);
							}
							if (direction == 1 && (GameData.grids[selectedIndex].current.flags & 2) == 2) {
								activeSprite = GameData.grids[selectedIndex].current;
								GameData.grids[selectedIndex].current.flags &= ~1;
								GameData.grids[selectedIndex].current.setState(1);
							}
							return;
						}
						default:
							break;
					}
				}
				break;
			case 33:
				// A second slot-26 shot reruns the whole planning countdown.
				restartCountdown();
				break;
			default:
				break;
		}
	}

	private static int zeroValue() {
		return 0;
	}

	private void restartCountdown() {
		startCountdown();
	}

	/**
	 * Puts the vehicle into state 15 and goes to the flight-watch state 31, counting the action as
	 * one shot.
	 */
	private void triggerSpecial() {
		GameData.grids[selectedIndex].current.setState(15);
		state = 31;
		shotCount++;
	}

	/** fires the computer player's chosen shot */
	private void launchProjectile(int kind) {
		// Fires with the planned speed (wins) and angle (pitCount), starting 12 px above the
		// vehicle; points becomes the sprite's duration.
		Sprite bullet = new Sprite(owner, world, kind, FixedMath.toInt(
				GameData.grids[selectedIndex].current.body.position.x), FixedMath
				.toInt(GameData.grids[selectedIndex].current.body.position.y) - 12, 0,
				(byte) 0);
		lastSprite = bullet;
		activeSprite = bullet;
		bullet.setVelocityFromAngle(FixedMath
				.toFixed(GameData.grids[selectedIndex].wins), FixedMath
				.toFixed(GameData.grids[selectedIndex].pitCount));
		bullet.duration = GameData.grids[selectedIndex].points;
		physics.addUnit(bullet);
		state = 31;
		shotCount++;
	}

	public static String getMessage() {
		return message;
	}

	public static byte decrementMessageTimer() {
		// Pre-decrement: a timer of 30 ends on the thirtieth tick.
		return --messageTimer;
	}

	public static String setMessage(String value) {
		message = value;
		return value;
	}

	public static byte setMessageTimer(byte value) {
		messageTimer = value;
		return value;
	}

	public static int nextHitCount() {
		// Pre-increment, so the state-17 check sees 1, 2, 3 and then 4, which it clamps back to 3.
		return ++hitFrames;
	}

	public static int setHitCount(int value) {
		hitFrames = value;
		return value;
	}

	public static boolean isFireHeld() {
		return fireHeld;
	}

	public static byte nextFireTicks() {
		// Post-increment: returns 0..6 on the first seven ticks, so the fire window closes on the
		// seventh.
		return fireHoldTicks++;
	}

	public static boolean setFireHeld(boolean value) {
		fireHeld = value;
		return value;
	}

	public static boolean isAltHeld() {
		return altHeld;
	}

	public static byte nextAltTicks() {
		// Post-increment: returns 0, 1, 2, so the hop happens on the third tick after the first #
		// press.
		return altTicks++;
	}

	public static boolean setAltHeld(boolean value) {
		altHeld = value;
		return value;
	}

	public static int nextHintTick() {
		// Pre-increment: reaches 10 on the tenth tick, when the timer resets it.
		return ++hintTicks;
	}

	public static int setHintTimer(int value) {
		hintTicks = value;
		return value;
	}

	public static void spawnFor(GameScreen screen) {
		// Called by the timer task at tick 10 of a flash, so the spawn runs on the Timer thread.
		screen.spawnRandomTarget();
	}
}
