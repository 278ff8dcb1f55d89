/*
 * Each Unit is one car of the race: a state machine that a per-frame update drives through AI
 * decisions, animation events and motion. update first lets the current mode pick a target or send
 * input bits through applyFlags. It then fires the events of the phase animation, advances the
 * physics of the current state, and ends in finishTick, which sets the facing. setState picks a
 * phase for each state and enterPhase restarts its animation clock, so state, phase, startTick and
 * lastDelta change together. All units share the static race and resources, and each scratch
 * vector taken from resources is released in the same method.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {
   /**
    * Shared by every unit: race answers queries about the other cars and the track, and resources
    * supplies random numbers, fixed-point math and pooled scratch vectors.
    */
   private static RaceGame race;
   private static ResourceManager resources;
   /**
    * Offsets that launch adds to its start point: sideDrift along x by the sign of velocity.x,
    * verticalDrift upward.
    */
   private static int sideDrift = 53871;
   private static int verticalDrift = 169279;
   public Vec3 position = new Vec3();
   public Vec3 velocity = new Vec3();
   /**
    * Per-axis speed of the last state-1 step. setState clears it, and when both x and z are zero
    * at the end of update, bit 32 is released.
    */
   private Vec3 runVelocity = new Vec3();
   /**
    * Despite the name, state-1 motion walks each axis toward prevPosition. setTargetXY writes it,
    * and an axis counts as done once position has reached it.
    */
   public Vec3 prevPosition = new Vec3();
   /**
    * Last requested destination; setTargetXY does no work when x and z already match it.
    */
   private Vec3 target = new Vec3();
   /**
    * Normalized heading for state-1 motion; an axis is zeroed and the rest renormalized once that
    * axis reaches prevPosition.
    */
   private Vec3 momentum = new Vec3();
   private Vec3 aimVector = new Vec3();
   /**
    * Per-phase offset loaded by enterPhase and applied by one animation event: z along the facing,
    * x sideways.
    */
   private Vec3 phaseShift = new Vec3();
   /**
    * Meeting point found by planRoute; update in mode 1 heads there while rerouting.
    */
   private Vec3 rallyPoint = new Vec3();
   /**
    * Horizontal motion per unit of scale in states 7 and 10, set by planRoute.
    */
   private Vec3 stepVector = new Vec3();
   /**
    * anchor and offsetVector are the start and end of the path that stepPosition interpolates;
    * prepare sets both.
    */
   private Vec3 anchor = new Vec3();
   private Vec3 offsetVector = new Vec3();
   /**
    * Working vector reused inside update and finishTick instead of a pooled one.
    */
   private Vec3 scratchVector = new Vec3();
   /**
    * Height above the ground while in the air, written by updateHeight, the state 7/10 formulas
    * and some events. Entering state 1 resets it to 0.
    */
   public int progress;
   /**
    * setState is the only writer apart from readState, and it maps each state number to its
    * phases.
    */
   public int state;
   /**
    * AI behaviour chosen in the mode switch of update; setMode also zeroes cooldown.
    */
   public int mode;
   /**
    * Only bit 32 (run held) is ever set here. applyFlags sets or clears it, and state 1 reads it
    * to accelerate or slow down.
    */
   public int flags;
   /**
    * Running speed in state 1, capped each frame; 0 means standing.
    */
   public int energy;
   public int side;
   public int team;
   /**
    * Animation index. It selects the animation table and the phaseShift entries, and from 15 up
    * also the engine table slot phase − 15.
    */
   public int phase;
   public int startTick;
   /**
    * Tick of the last accepted setState; update measures sinceState from it and computeCurve its
    * remaining time.
    */
   private int lastTick;
   private int lastDelta;
   /**
    * Squared distance to target from the previous frame, used by update to detect an overshoot.
    */
   private int bestDistance;
   /**
    * Distance to the own grid slot, valid only while dirty is false.
    */
   private int cachedLength;
   /**
    * Countdown lowered by delta that spaces AI decisions: 2000 between decisions in mode 0, 100 in
    * mode 1.
    */
   private int cooldown;
   /**
    * Height chosen by planRoute; in race state 1, state 7 derives its launch speed from it.
    */
   private int reach;
   /**
    * Time left before jumping, set by planRoute and drawn down by spendBudget.
    */
   private int budget;
   /**
    * Upward launch speed used by the flight formulas of states 6, 7 and 13.
    */
   private int speed;
   /**
    * Start height for the fall of state 10; computeCurve sets it to -1.
    */
   private int savedProgress;
   /**
    * Tick the flight clock counts from, measured by squaredElapsed. While it is 0, the flight
    * height of states 6, 7 and 13 is not updated.
    */
   private int timer;
   /**
    * Length of the interpolated path in time units at 66 per tick; stepPosition stops once elapsed
    * reaches it.
    */
   private int jumpDuration;
   /**
    * Top height of the fitted jump, set by computePeak and used by computeCurve.
    */
   private int peakHeight;
   /**
    * Downward pull fitted by computeCurve, used by updateHeight in states 6 and 13.
    */
   private int gravity;
   /**
    * Height at which the current jump should end, set from enginePowers.
    */
   private int endHeight;
   /**
    * Counts down by delta in update; isCoolingDown reports it above zero, and one animation event
    * sets it to 500.
    */
   private int stunTimer;
   public boolean facingRight;
   public boolean blocked;
   private boolean sprinting;
   private boolean steerable;
   private boolean onRoad;
   private boolean dirty;
   private boolean rerouting;
   private boolean locked;
   public boolean finished;
   /**
    * Car that handleFollow launches toward. It is cleared after one launch and saved by index.
    */
   private Unit followTarget;
   /**
    * Half-length and half-width of the field; the static block copies them into the clamp bounds
    * boundX and boundY.
    */
   private static int fieldLength = 838965;
   private static int fieldWidth = 499384;
   private static int boundX;
   private static int boundY;
   private static int jitterLimit = 7990;
   /**
    * Distance in |z| beyond which isOnTrack answers true in its outer zones.
    */
   private static int nearRange = 394514;
   /**
    * edgeZone is 838965 − 499489 = 339476. Static initializers run in textual order, so
    * fieldLength is already set.
    */
   private static int edgeZone = fieldLength - 499489;
   private static int basketX;
   private static int forwardLimit;
   private static int backwardLimit;

   static {
      // The block runs after the initializers above, so fieldLength is already set. basketX and
      // forwardLimit are both 733990, and backwardLimit is its mirror.
      basketX = fieldLength - 104975;
      forwardLimit = fieldLength - 104975;
      boundX = fieldLength;
      boundY = fieldWidth;
      backwardLimit = -fieldLength + 104975;
   }

   /**
    * Sets identity and faces team 0 to the right; velocity doubles as the facing vector (±65536 on
    * x). dirty makes getAimLength recompute against the new side.
    */
   public final void init(int side, int team) {
      this.side = side;
      this.team = team;
      this.facingRight = team == 0;
      this.phase = 0;
      this.velocity.set(65536, 0, 0);
      this.dirty = true;
   }

   /**
    * Maps input bits to new states. The checks run in order and each reads the state that earlier
    * ones left, so once bit 1 moves the car into state 5 or 6, the later bits that need state 0 or
    * 1 do nothing in the same call. Most bits act only when pressed; bit 32 also acts on release,
    * and bit 4194304 ignores the current state.
    */
   public final void applyFlags(int flags, int tick, boolean pressed) {
      // Bit 1 is taken only by the selected car. getShotState returns 5 or 6, and that value
      // becomes the new state number.
      if ((flags & 1) != 0 && pressed && (this.state == 0 || this.state == 1) && race.getSelectedCar() == this) {
         this.onRoad = this.isOnTrack();
         int shotState;
         if ((shotState = this.getShotState()) == 6 && this != race.getPlayerCar()) {
            int roll;
            // Picks the brake value that the landing event later tests: 80 falls in its 58..80
            // band, 0 below it and 100 above it. With stat 3 at 50 the threshold is 60, so rolls
            // 61..99 give 80, 11..60 give 0 and 0..10 give 100.
            if ((roll = resources.randomBelow(100)) > 70 - race.getCarStat(this, 3) / 5) {
               race.setBrakeProgress(80);
            } else if (roll > 10) {
               race.setBrakeProgress(0);
            } else {
               race.setBrakeProgress(100);
            }
         }

         this.setState(shotState, tick);
         // -33 is every bit except 32, so starting a new action drops the held run.
         this.flags &= -33;
      }

      if ((flags & 4) != 0 && pressed && (this.state == 0 || this.state == 1)) {
         this.flags &= -33;
         this.setState(2, tick);
      }

      if ((flags & 16) != 0 && pressed && (this.state == 0 || this.state == 1)) {
         this.flags &= -33;
         this.setState(4, tick);
      }

      if ((flags & 8) != 0 && pressed && (this.state == 0 || this.state == 1)) {
         this.flags &= -33;
         this.setState(7, tick);
      }

      if ((flags & 524288) != 0 && pressed && (this.state == 0 || this.state == 1)) {
         this.flags &= -33;
         this.setMode(5);
      }

      // Bit 32 is the run input: pressing keeps it set and starts state 1 once, while releasing
      // only clears it, and state 1 then slows to a stop by itself.
      if ((flags & 32) != 0 && (this.state == 0 || this.state == 1)) {
         if (pressed) {
            this.flags |= 32;
            if (this.state != 1) {
               this.setState(1, tick);
            }
         } else {
            this.flags &= -33;
         }
      }

      if ((flags & 65536) != 0 && (this.state == 0 || this.state == 1)) {
         if (pressed) {
            this.flags &= -33;
            this.setState(11, tick);
         }
      }

      if ((flags & 131072) != 0 && (this.state == 0 || this.state == 1)) {
         if (pressed) {
            this.flags &= -33;
            this.setState(12, tick);
         }
      }

      // State 8 is entered from any state.
      if ((flags & 4194304) != 0 && pressed) {
         this.setState(8, tick);
      }

   }

   /**
    * Enters a state: resets per-state data, runs the state's entry work and picks its phase, then
    * enterPhase restarts the animation. Calling it with the current state reruns that entry work,
    * which finishTick and resetCooldown use to pick the phase again. A refused request changes
    * nothing, not even lastTick.
    */
   public final void setState(int state, int tick) {
      // The only request refused is state 7, for a car other than the player's that stands inside
      // the grid area.
      if (!race.isInGrid(this.position) || this == race.getPlayerCar() || state != 7) {
         int nextPhase = -1;
         this.runVelocity.clear();
         this.state = state;
         this.lastTick = tick;
         this.steerable = false;
         switch(this.state) {
         case 0:
            this.energy = 0;
            nextPhase = 0;
            // The selected car uses phases 2/3, a car that isFollowing uses 4, and all others use
            // 0/1.
            if (race.getSelectedCar() == this) {
               nextPhase = 2;
            } else if (this.isFollowing()) {
               nextPhase = 4;
            }
            break;
         case 1:
            this.steerable = true;
            this.progress = 0;
            nextPhase = 1;
            if (race.getSelectedCar() == this) {
               nextPhase = 3;
            } else if (this.isFollowing()) {
               nextPhase = 4;
            }
            break;
         case 2:
            this.energy = 0;
            nextPhase = 5;
            break;
         case 3:
            this.energy = 0;
            nextPhase = 0;
            this.setMode(0);
            break;
         case 4:
            nextPhase = 7;
            break;
         case 5:
            nextPhase = 6;
            this.faceBasket();
            break;
         case 6: {
            // Phase 15 or 16 at random. The variant 0 or 1 indexes lapDistances for jumpDuration
            // and the engine tables for the peak height and the end point.
            nextPhase = 15 + resources.randomBelow(2);
            this.timer = 0;
            this.locked = false;
            int variant = nextPhase - 15;
            this.jumpDuration = race.lapDistances[variant];
            this.computePeak(variant);
            this.prepare(nextPhase, true);
            race.setIgnoredCar(this);
            race.resetOpponents();
            break;
         }
         case 7: {
            int height;
            if (race.getRaceState() == 1) {
               height = this.reach;
            } else {
               height = 196608;
            }

            this.timer = 0;
            // With height = v·t − 321126·t² in state 7, the top is reached at v²/(4·321126) =
            // v²/1284504, so speed = sqrt(1284504·height) makes the peak equal height.
            this.speed = resources.fixedSqrt(resources.fixedMul(1284504, height));
            this.aimAtLeader();
            nextPhase = 8;
            break;
         }
         case 8:
            nextPhase = 9;
            break;
         case 9:
         case 10:
            nextPhase = 10;
            break;
         case 11: {
            nextPhase = 11 + resources.randomBelow(2);
            // Phase 11 or 12 shows status 114 or 116, indexed by nextPhase − 11; state 12 works
            // the same with phases 13/14.
            int[] statuses = new int[]{114, 116};
            race.showStatus(statuses[nextPhase - 11], tick);
            break;
         }
         case 12: {
            nextPhase = 13 + resources.randomBelow(2);
            int[] statuses = new int[]{117, 120};
            race.showStatus(statuses[nextPhase - 13], tick);
            break;
         }
         case 13:
            this.savedProgress = 0;
            this.timer = 0;
            this.energy = 0;
            this.locked = false;
            // computePeak(4) and prepare(19) use slot 4 of enginePowers and engineTorques, since 19
            // - 15 = 4.
            this.jumpDuration = 131072;
            this.computePeak(4);
            nextPhase = 19;
            this.prepare(19, true);
            this.aimCenter();
         }

         // nextPhase stays -1 only for state numbers with no case, and those keep the old phase.
         if (nextPhase != -1) {
            this.enterPhase(nextPhase, tick);
         }

      }
   }

   /**
    * Zeroing cooldown lets the next update act at once in the new mode.
    */
   public final void setMode(int mode) {
      this.mode = mode;
      this.cooldown = 0;
   }

   /**
    * playerCar is the player's own unit. The decision block is skipped for it unless the race
    * is following, and while the race is locked or this is in state 11/12.
    */
   public final void update(Unit playerCar, int tick, int delta, int scale) {
      // blocked is cleared for every car except playerCar at the start of each update.
      if (this.blocked && playerCar != this) {
         this.blocked = false;
      }

      if (this.stunTimer > 0) {
         this.stunTimer -= delta;
      }

      Unit selected = race.getSelectedCar();
      // No AI runs after the race has finished, or while the car is in state 11 or 12.
      if ((this != playerCar || race.isInputLocked()) && !race.finished && this.state != 11 && this.state != 12) {
         int ownSide = 1;
         int attackSide = -1;
         // ownSide and attackSide are −1 and +1 for a car facing right and +1 and −1 otherwise:
         // the x signs of its own end and of the end it attacks.
         if (this.facingRight) {
            ownSide = -1;
            attackSide = 1;
         }

         switch(this.mode) {
         case 0: {
            int timeLeft = race.getTimeLeft();
            if (selected == this) {
               int aimLength = this.getAimLength();
               // When the team can boost, the selected car first drives to the field centre, and
               // it starts the boost once its squared distance from (0, 0) is within 65536.
               if (!race.isBoosting(this.team) && race.isNitroReady(this.team) && !race.isAnimating()) {
                  if (this.isWithin(65536)) {
                     race.startBoost(this);
                     break;
                  }

                  this.setTargetXY(0, 0);
                  break;
               }

               // Far from the grid slot, head for the attack point at x = ±394514 with a random z
               // in −499384..499384 (randomBelow(998769) − 499384). The x test stops z from being
               // rolled again every frame.
               if (aimLength > fieldLength) {
                  if (this.target.x != attackSide * 394514) {
                     this.setTargetXY(attackSide * 394514, resources.randomBelow(998769) - fieldWidth);
                  }
                  break;
               }

               // A teammate already in state 13 that is not selected takes priority: this car
               // follows it and enters state 2.
               Unit teammate = null;
               for (int slot = 0; slot < 3; ++slot) {
                  Unit candidate;
                  if ((candidate = race.getCar(this.team, slot)).state == 13 && candidate != selected) {
                     teammate = candidate;
                     break;
                  }
               }

               if (teammate != null) {
                  this.setFollow(teammate);
                  this.applyFlags(4, tick, true);
                  break;
               }

               // Decisions happen only from state 0 or 1, and once per 2000 of cooldown; with
               // under 2000 time left the cooldown is ignored.
               if (this.cooldown > 0 && timeLeft >= 2000 || this.state != 0 && this.state != 1) {
                  this.cooldown -= delta;
                  break;
               }

               this.cooldown += 2000;
               int roll;
               // About 24% when close enough to shoot, or always near the end. The shot goes ahead
               // only if the shot state matches the race type: 5 for type 2, 6 for type 1.
               if ((roll = resources.randomBelow(100)) > 75 && aimLength <= 394514 || timeLeft < 2000) {
                  int shotState = this.getShotState();
                  if (race.raceType == 2 && shotState != 5 || race.raceType == 1 && shotState != 6) {
                     break;
                  }

                  this.applyFlags(1, tick, true);
                  break;
               }

               // Rolls above 50 that did not lead to a shot pick state 12 or state 11 with equal
               // chance.
               if (roll > 50) {
                  if (resources.randomBelow(2) == 0) {
                     this.applyFlags(131072, tick, true);
                     break;
                  }

                  this.applyFlags(65536, tick, true);
                  break;
               }

               // Rolls 31..50 follow the car that findNearestCar returns, if any, and enter state
               // 2.
               if (roll > 30) {
                  Unit nearest;
                  if ((nearest = race.findNearestCar(this, race.getGridSlot(this.facingRight), true)) != null) {
                     this.setFollow(nearest);
                     this.applyFlags(4, tick, true);
                  }
                  break;
               }

               // Rolls 0..30 pick a random spot on the attack side: |x| in 394514..707892, since
               // randomBelow(313379) adds 0..313378.
               int targetX = attackSide * (resources.randomBelow(fieldLength - 394514 - 131072) + 394514);
               int targetZ;
               if (race.raceType == 2 || race.raceType == 1) {
                  int goalX = race.getGridSlot(this.facingRight).x;
                  // Circle of radius 282624 around the grid slot's x, the same radius that
                  // getShotState tests.
                  int radiusSq = resources.fixedMul(282624, 282624);
                  Vec3 probe = resources.acquireVector();
                  int distanceSq;
                  // pick a spot outside (type 2) or inside (type 1) the circle around the goal; type
                  // 1 rolls x again too, since some x lie too far from the goal for any z
                  do {
                     if (race.raceType == 1) {
                        targetX = attackSide * (resources.randomBelow(fieldLength - 394514 - 131072) + 394514);
                     }
                     targetZ = resources.randomBelow(998769) - fieldWidth;
                     distanceSq = resources.fixedMul(targetX - goalX, targetX - goalX) + resources.fixedMul(targetZ, targetZ);
                     probe.set(targetX, 0, targetZ);
                  } while(race.raceType == 2 && distanceSq <= radiusSq || race.raceType == 1 && (distanceSq > radiusSq || race.isInGrid(probe)));

                  resources.releaseVector(probe);
               } else {
                  targetZ = resources.randomBelow(998769) - fieldWidth;
               }

               this.setTargetXY(targetX, targetZ);
               break;
            }

            // Cars that are not selected act in mode 0 only outside race type 2.
            if (race.raceType != 2) {
               if (this.cooldown <= 0) {
                  this.cooldown += 2000;
                  // Rolls 96..99 (4%) pause the race and send this car into mode 5. This needs
                  // 16000 or less time left and a selected car that is not in state 5 or 6.
                  if (selected != null && selected.state != 6 && selected.state != 5 && resources.randomBelow(100) > 95 && !race.isPaused() && timeLeft <= 16000) {
                     race.pauseRace();
                     this.applyFlags(524288, tick, true);
                  }
                  break;
               }

               this.cooldown -= delta;
            }
            break;
         }
         case 1:
            // rerouting is set by planRoute. In race state 1 the car walks to rallyPoint until its
            // budget runs out, then jumps.
            if (this.rerouting) {
               if (race.getRaceState() == 1) {
                  // spendBudget spends the budget by scale on every call. The jump (bit 8, state
                  // 7) fires once the budget falls below zero.
                  if (this.spendBudget(scale)) {
                     this.rerouting = false;
                     this.applyFlags(8, tick, true);
                  } else {
                     this.setTarget(this.rallyPoint);
                  }
               } else if (selected != null && selected.state == 6) {
                  Vec3 offset;
                  (offset = resources.acquireVector()).setDifference(selected.position, this.position);
                  // In other race states, the car stops rerouting and jumps once a selected car in
                  // state 6 is within squared distance 262144 and projectOnAxis returns 0 or more
                  // for this car.
                  if (offset.lengthSq() <= 262144) {
                     Vec3 hit = resources.acquireVector();
                     if (race.projectOnAxis(this.position, selected.position, selected.getAimVector(), hit) >= 0) {
                        this.rerouting = false;
                        this.applyFlags(8, tick, true);
                     }

                     resources.releaseVector(hit);
                  }

                  resources.releaseVector(offset);
               }
            }

            // Mode 1 decides again every 100 of cooldown, first turning toward the selected car.
            if (this.cooldown <= 0) {
               this.cooldown += 100;
               if (selected != null) {
                  this.chase(selected);
               }

               Unit opponent;
               // opponent is the car of the other team with the same side index.
               if ((opponent = race.getCar(1 - this.team, this.side)) == selected && opponent.mode != 3) {
                  int roll = resources.randomBelow(100);
                  // A tackle (bit 16, state 4) happens only on a roll of 0..4 while canTackle
                  // holds and the selected car is in state 0, 1, 11 or 12; otherwise this car
                  // marks the opponent.
                  if (selected.state != 0 && selected.state != 1 && selected.state != 11 && selected.state != 12 || !this.canTackle(selected) || roll >= 5) {
                     int markX = opponent.prevPosition.x;
                     int markZ = opponent.prevPosition.z;
                     // Marking distance: 196608 from the opponent's target on this car's own side,
                     // halved to 98304 once the opponent is closer than fieldLength to its grid
                     // slot.
                     int spacing = 196608;
                     if (opponent.getAimLength() < fieldLength) {
                        spacing >>= 1;
                     }

                     // When the mark lies ahead in the facing direction and within squared
                     // (spacing + 32768), the car holds its spot. The exception is a car in phase
                     // 4 while the selected car is playerCar, which only matches the mark's z.
                     if (markX - this.position.x > 0 == this.facingRight && this.distanceFrom(opponent.prevPosition) <= resources.fixedMul(spacing + 32768, spacing + 32768)) {
                        if (selected == playerCar && this.phase == 4) {
                           this.setTargetXY(this.position.x, markZ);
                        }
                        break;
                     }

                     this.setTargetXY(markX + ownSide * spacing, markZ);
                     break;
                  }

                  this.applyFlags(16, tick, true);
                  break;
               }

               // Without the opponent selected, the car stands between the opponent and the
               // opponent's grid slot: 131072 from it along that line, or 393216 in mode 3, but
               // never more than half the opponent's aim length.
               int spacing = 131072;
               if (opponent.mode == 3) {
                  spacing = 393216;
               }

               this.scratchVector.setDifference(race.getGridSlot(opponent.facingRight), opponent.prevPosition);
               this.scratchVector.normalize();
               this.scratchVector.scale(Math.min(spacing, opponent.getAimLength() >> 1));
               this.scratchVector.add(opponent.position);
               Vec3 offset;
               (offset = resources.acquireVector()).setDifference(this.scratchVector, this.position);
               // An offset of squared 32768 or less leaves the target alone.
               if (offset.lengthSq() > 32768) {
                  this.setTarget(this.scratchVector);
               }

               resources.releaseVector(offset);
               break;
            }

            this.cooldown -= delta;
            break;
         case 2:
            // Before the race is ready, side 0 waits in its own corner and the others wait at the
            // attack point; the player's car unlocks input once it stands exactly at its corner.
            if (!race.isReady()) {
               if (this.side == 0) {
                  this.setTargetXY(ownSide * (fieldLength - 131072), fieldWidth - 131072);
               } else {
                  this.setTargetXY(attackSide * 394514, 0);
               }

               if (playerCar == this && this.position.x == ownSide * (fieldLength - 131072) && this.position.z == fieldWidth - 131072) {
                  race.setInputLocked(false);
               }
            }
            break;
         case 3:
            // In mode 3 the selected car drives to a spot 32768 beyond the field end on its own
            // side; clamping is skipped in mode 3, so that spot is reachable.
            if (selected == this) {
               if (!race.isReady()) {
                  int cornerX = ownSide * (fieldLength + 32768);
                  int cornerZ = 131072;
                  if (this.position.x != cornerX || this.position.z != cornerZ) {
                     this.setTargetXY(cornerX, cornerZ);
                     break;
                  }

                  // Facing the wrong way at the spot: turn toward the basket and stand in state 0.
                  if (this.velocity.x == 65536 != this.facingRight) {
                     this.faceBasket();
                     this.setState(0, tick);
                  }

                  Unit receiver;
                  // For a team that is not the player's, pass to slot 0 if it is standing (energy
                  // 0): follow it, enter state 2 and clear carSelected.
                  if (race.getPlayerSide() != this.team && (receiver = race.getCar(this.team, 0)).energy == 0) {
                     this.setFollow(receiver);
                     this.applyFlags(4, tick, true);
                     race.carSelected = false;
                  }
               }
               break;
            }

            // Other cars in mode 3 chase the car position.
            this.setTarget(race.getCarPosition());
            break;
         case 4:
            this.setTarget(race.getCarPosition());
            this.scratchVector.copyFrom(race.getCarPosition());
            this.scratchVector.y = 0;
            this.scratchVector.subtract(this.position);
            // When the horizontal squared distance to the car is within 589824 and the car is
            // above 196608, plan a route and jump with bit 8.
            if (this.scratchVector.lengthSq() <= 589824 && race.getCarPosition().y > 196608) {
               this.planRoute(false);
               this.applyFlags(8, tick, true);
            }
            break;
         case 5: {
            // Drive to the own grid slot until the state-6 test of getShotState holds, then switch
            // to mode 0 and state 13.
            this.setTarget(race.getGridSlot(this.facingRight));
            Vec3 toGoal = resources.acquireVector();
            int goalDistanceSq = this.distanceToGoal(true, toGoal);
            resources.releaseVector(toGoal);
            // Same test as getShotState returning 6.
            if (goalDistanceSq <= resources.fixedMul(282624, 282624) && !race.isInGrid(this.position)) {
               this.setMode(0);
               this.setState(13, tick);
            }
            break;
         }
         default:
            break;
         }

         if (this.state == 0 || this.state == 1) {
            this.scratchVector.setDifference(this.target, this.position);
            int remaining;
            if ((remaining = this.scratchVector.lengthSq()) > 0) {
               // Snap onto the target when the distance grew while already under 65536 (an
               // overshoot) or is under 16384; the next frame then sees 0 and stops holding run.
               if (remaining > this.bestDistance && this.bestDistance < 65536 || remaining < 16384) {
                  this.position.copyFrom(this.target);
                  this.prevPosition.copyFrom(this.target);
               }

               // bit 32 stays held on every frame the target is not reached, and that is what
               // moves the car in state 1.
               this.applyFlags(32, tick, true);
               this.bestDistance = remaining;
            }
         }
      }

      // events fired by the animation of the current phase
      SeekTable animation;
      if ((animation = race.getCarAnimation(this.phase)) != null) {
         int elapsed = tick - this.startTick;
         // Events between the last and current elapsed time fire once each, so a call at the
         // same elapsed time (a later sub-step of the frame) fires none. enterPhase resets
         // lastDelta to 0 for a new animation.
         int count = elapsed == this.lastDelta ? 0 : animation.countInRange(this.lastDelta, elapsed);
         this.lastDelta = elapsed;
         if (count > 0) {
            for (int index = 0; index < count; ++index) {
               int event = animation.getIndexValue(index);
               switch(event) {
               // Unlocks the flight so height and position update again.
               case -1760683980:
                  this.locked = false;
                  break;
               case -1062034221:
                  // Shifts the position by velocity times phaseShift.z forward and by the
                  // perpendicular (velocity.z, -velocity.x) times phaseShift.x.
                  this.position.x += resources.fixedMul(this.velocity.x, this.phaseShift.z);
                  this.position.z += resources.fixedMul(this.velocity.z, this.phaseShift.z);
                  this.position.x += resources.fixedMul(this.velocity.z, this.phaseShift.x);
                  this.position.z += resources.fixedMul(-this.velocity.x, this.phaseShift.x);
                  // target and prevPosition follow the shift so that state 1 does not walk back.
                  this.target.copyFrom(this.position);
                  this.prevPosition.copyFrom(this.position);
                  if (this.mode != 3) {
                     this.clampPosition();
                  }

                  // States 11 and 12 end with a stun of 500 and boost energy; a car that still has
                  // energy resumes state 1 at 262144.
                  if (this.state != 11 && this.state != 12) {
                     this.setState(0, tick);
                     break;
                  }

                  this.stunTimer = 500;
                  race.addBoostEnergy(1500);
                  if (this.energy > 0) {
                     this.setState(1, tick);
                     this.energy = 262144;
                     break;
                  }

                  this.setState(0, tick);
                  break;
               // Landing event, decided by the brake progress. In 58..80 the phase becomes 21
               // (status 129) or, while boosting, 22 (status 131). Otherwise phase 15/16 goes to
               // 17/18 with status 124/125; for example phase 16 with brake 30 gives statusIndex 1
               // and phase 18.
               case -880051475:
               case 1610468052: {
                  int[] statuses = new int[]{124, 125, 129, 131};
                  int brake = race.getBrakeProgress();
                  int nextPhase = this.phase - 15;
                  int statusIndex;
                  if (brake >= 58 && brake <= 80) {
                     if (race.isBoosting(this.team)) {
                        statusIndex = 3;
                        nextPhase = 22;
                     } else {
                        statusIndex = 2;
                        nextPhase = 21;
                     }
                  } else {
                     statusIndex = nextPhase;
                     nextPhase += 17;
                  }

                  this.enterPhase(nextPhase, tick);
                  this.prepare(nextPhase, false);
                  // endHeight uses the engine slot of the new phase, phase − 15, which is 2..7
                  // here.
                  this.endHeight = 199753 - race.enginePowers[nextPhase - 15];
                  this.moveTo(this.offsetVector.x, this.offsetVector.z);
                  this.setTargetXY(this.offsetVector.x, this.offsetVector.z);
                  this.progress = this.endHeight;
                  this.setDirection(this.facingRight);
                  this.locked = true;
                  this.aimAtGoal();
                  // Above 80 no status is shown.
                  if (brake <= 80) {
                     race.showStatus(statuses[statusIndex], tick);
                  }

                  // Below 58: clear the selection, award 10000 boost and a score, and set race
                  // state 4.
                  if (brake < 58) {
                     race.setSelectedCar(null);
                     race.addBoostEnergy(10000);
                     race.addRacerScore(1, 1);
                     race.setRaceState(4);
                     break;
                  }

                  // Above 80: keep the height as the start of the state-10 fall, mark a crash, and
                  // set race state 5 and state 10.
                  if (brake > 80) {
                     this.savedProgress = this.progress;
                     race.markPlayerCrash();
                     race.setSelectedCar(null);
                     race.setRaceState(5);
                     this.setState(10, tick);
                  }
                  break;
               }
               // Switches to phase 17 at the end point with the end height of engine slot 2,
               // unlocked.
               case -611784316:
               case -427705110:
               case 1613502741:
                  this.enterPhase(17, tick);
                  this.endHeight = 199753 - race.enginePowers[2];
                  this.moveTo(this.offsetVector.x, this.offsetVector.z);
                  this.progress = this.endHeight;
                  this.locked = false;
                  break;
               // Fits a new curve for the rest of the jump (slot 4 for the first event, else phase
               // − 15), then falls through to restart the flight clock.
               case -262417088:
               case 2001343022:
                  this.computeCurve(tick, event == -262417088 ? 4 : this.phase - 15);
                  this.savedProgress = -1;
               case 1838503717:
                  this.timer = tick;
                  break;
               // Freezes the flight and aims at the goal.
               case 280023753:
                  this.locked = true;
                  this.aimAtGoal();
                  break;
               case 296876602:
                  this.tryTackle(tick);
                  break;
               case 557322702:
                  this.launch();
                  break;
               // Score event: the boost award depends on the phase, 20000 in phase 21, 25000 in 22
               // and 10000 otherwise.
               case 574021816:
                  race.setSelectedCar(null);
                  race.addRacerScore(1, 1);
                  if (this.phase == 21) {
                     race.addBoostEnergy(20000);
                  } else if (this.phase == 22) {
                     race.addBoostEnergy(25000);
                  } else {
                     race.addBoostEnergy(10000);
                  }

                  race.setRaceState(4);
                  break;
               case 971810940:
                  race.addScore(1, 1, false);
                  race.setPositionDisplay(tick);
                  break;
               // Launches toward followTarget; handleFollow acts only for the selected car.
               case 1677192755:
                  this.handleFollow();
                  break;
               default:
                  break;
               }
            }
         }
      }

      // sinceState counts ticks since the last setState, not since the phase began.
      int sinceState = tick - this.lastTick;
      switch(this.state) {
      case 1: {
         int topSpeed = 262144;
         int acceleration = 655360;
         if (selected != null && selected.team != this.team) {
            topSpeed = 262144;
         }

         // The cap grows with stat 2 in steps of 10: stat 50 adds 65536·5/100 = 3276 to the factor
         // 65526.
         int maxEnergy = resources.fixedMul(topSpeed, 65526 + 65536 * (race.getCarStat(this, 2) / 10) / 100);
         // The selected car loses an eighth of its cap while its momentum points toward its own
         // end (x < 0 for team 0, x > 0 for team 1).
         if (this == selected && this.mode != 3) {
            if (this.team == 0) {
               if (this.momentum.x < 0) {
                  maxEnergy -= maxEnergy >> 3;
               }
            } else if (this.momentum.x > 0) {
               maxEnergy -= maxEnergy >> 3;
            }
         }

         // The selected car is capped further at 57344/65536, that is 7/8, and never sprints.
         if (race.getSelectedCar() == this) {
            maxEnergy = resources.fixedMul(maxEnergy, 57344);
            this.sprinting = false;
         }

         // Held: gain 10.0 per unit of scale. Released: lose the same, unless the unit is neither
         // selected nor playerCar, or is in mode 3, or input is locked; then it stops at once.
         if ((this.flags & 32) != 0) {
            this.energy += resources.fixedMul(acceleration, scale);
         } else if (this != race.getSelectedCar() && this != playerCar || this.mode == 3 || race.isInputLocked()) {
            this.energy = 0;
         } else {
            this.energy -= resources.fixedMul(655360, scale);
         }

         if (this.sprinting) {
            // 98304 is 1.5. Sprinting units get both energy and cap raised.
            this.energy = resources.fixedMul(this.energy, 98304);
            maxEnergy = resources.fixedMul(maxEnergy, 98304);
         }

         // Over the cap, energy is clipped. At or below zero with run released, the car stops and
         // leaves state 1, and the break skips the motion below.
         if (this.energy > maxEnergy) {
            this.energy = maxEnergy;
         } else if (this.energy <= 0 && (this.flags & 32) == 0) {
            this.energy = 0;
            if (this.state == 1) {
               this.setState(0, tick);
            }
            break;
         }

         // step is the distance for this frame. runVelocity records per-axis speed, and a zero
         // runVelocity on both axes later releases bit 32.
         int step = resources.fixedMul(this.energy, scale);
         // Each axis moves separately toward prevPosition by momentum times step; a step that
         // rounds to 0 becomes ±1, so the axis still finishes.
         if (this.position.x != this.prevPosition.x) {
            this.runVelocity.x = resources.fixedMul(this.momentum.x, this.energy);
            int moveX;
            if ((moveX = resources.fixedMul(this.momentum.x, step)) == 0) {
               if (this.momentum.x > 0) {
                  moveX = 1;
               } else {
                  moveX = -1;
               }
            }

            this.position.x += moveX;
            // Passing prevPosition pulls prevPosition onto position, zeroes that axis of momentum
            // and renormalizes, so the other axis gets the full step.
            if (this.momentum.x > 0) {
               if (this.position.x > this.prevPosition.x) {
                  this.prevPosition.x = this.position.x;
                  this.momentum.x = 0;
                  this.momentum.normalize();
               }
            } else if (this.position.x < this.prevPosition.x) {
               this.prevPosition.x = this.position.x;
               this.momentum.x = 0;
               this.momentum.normalize();
            }
         } else {
            this.runVelocity.x = 0;
         }

         if (this.position.z != this.prevPosition.z) {
            this.runVelocity.z = resources.fixedMul(this.momentum.z, this.energy);
            int moveZ;
            if ((moveZ = resources.fixedMul(this.momentum.z, step)) == 0) {
               if (this.momentum.z > 0) {
                  moveZ = 1;
               } else {
                  moveZ = -1;
               }
            }

            this.position.z += moveZ;
            if (this.momentum.z > 0) {
               if (this.position.z > this.prevPosition.z) {
                  this.prevPosition.z = this.position.z;
                  this.momentum.z = 0;
                  this.momentum.normalize();
               }
            } else if (this.position.z < this.prevPosition.z) {
               this.prevPosition.z = this.position.z;
               this.momentum.z = 0;
               this.momentum.normalize();
            }
         } else {
            this.runVelocity.z = 0;
         }

         // Mode 3 cars may leave the field bounds; all others are clamped.
         if (this.mode != 3) {
            this.clampPosition();
         }

         // The position changed, so the aim vector must be recomputed on its next read.
         this.dirty = true;
         break;
      }
      case 2:
         // State 2 only turns toward followTarget each frame.
         if (this.followTarget != null) {
            this.chase(this.followTarget);
         }
         break;
      case 6:
         // While locked, the flight clock's start moves forward by delta, so the elapsed time
         // stands still.
         if (this.locked) {
            this.timer += delta;
         }

         // A timer of 0 means the flight clock has not started yet.
         if (this.timer > 0 && !this.locked) {
            this.updateHeight(this.speed, tick);
         }

         if (selected == this && !this.locked) {
            // sinceState counts from this state's entry. stepPosition interpolates
            // anchor→offsetVector over jumpDuration.
            this.stepPosition(sinceState);
            this.dirty = true;
         }
         break;
      // States 7 and 10 share the fall term −321126·t². State 7 adds speed·t and state 10 starts
      // from savedProgress.
      case 7:
      case 10: {
         int elapsedSq = this.squaredElapsed(tick);
         int height = (this.state == 10 ? this.savedProgress : resources.fixedMul(this.speed, resources.fixedSqrt(elapsedSq))) + resources.fixedMul(-321126, elapsedSq);
         if (this.state == 10) {
            if (height < 0) {
               height = 0;
            }

            this.progress = height;
            break;
         }

         // State 7 returns to state 0 once it has landed and the phase animation has run one full
         // period.
         if (this.timer > 0) {
            if (height < 0) {
               height = 0;
               if (sinceState >= race.getCarAnimation(this.phase).period) {
                  this.setState(0, tick);
               }
            }

            this.progress = height;
         }

         // The horizontal move is stepVector scaled by scale/65536, and it is undone when it would
         // end inside the grid.
         Vec3 move;
         (move = resources.acquireVector()).copyFrom(this.stepVector);
         move.scale(resources.fixedDiv(scale, 65536));
         this.position.x += move.x;
         this.position.z += move.z;
         if (race.isInGrid(this.position)) {
            this.position.x -= move.x;
            this.position.z -= move.z;
         }

         resources.releaseVector(move);
         break;
      }
      case 13:
         if (this.timer > 0) {
            if (this.locked) {
               this.timer += delta;
            }

            int previous = this.progress;
            if (!this.locked) {
               this.updateHeight(this.speed, tick);
            }

            // On the way down in phase 19, the selected car switches to phase 20 with status 132
            // when it crosses 134217, and other cars switch to phase 17 once below it.
            if (this.progress < previous) {
               if (this.phase == 19) {
                  if (this.speed > 0) {
                     this.finished = false;
                  }

                  int threshold = 134217;
                  if (this == selected) {
                     if (this.progress <= threshold && previous > threshold) {
                        race.showStatus(132, tick);
                        this.enterPhase(20, tick);
                     }
                  } else if (this.progress < threshold) {
                     this.enterPhase(17, tick);
                  }
               } else if (this.phase == 20 && !this.locked) {
                  int threshold = 68681;
                  // Crossing 68681 pins progress there and locks, stopping updateHeight and
                  // stepPosition until an event unlocks.
                  if (this.progress <= threshold && previous > threshold) {
                     this.progress = threshold;
                     this.locked = true;
                  }
               }
            } else {
               this.finished = true;
            }

            if (!this.locked) {
               this.stepPosition(sinceState);
            }

            // On landing, once one full animation period has passed, the car settles at the end
            // point and returns to state 0.
            if (this.progress <= 0) {
               this.progress = 0;
               if (sinceState >= race.getCarAnimation(this.phase).period) {
                  this.moveTo(this.offsetVector.x, this.offsetVector.z);
                  this.setTargetXY(this.offsetVector.x, this.offsetVector.z);
                  this.setState(0, tick);
               }
            }
         }
         break;
      default:
         break;
      }

      // A frame with scale 0 leaves the run held.
      if (this.runVelocity.x == 0 && this.runVelocity.z == 0 && scale != 0) {
         this.applyFlags(32, tick, false);
      }

      this.finishTick(tick, scale);
   }

   public final boolean isCoolingDown() {
      if (this.stunTimer > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The bounds are ±838965 on x and ±499384 on z.
    */
   public final void clampPosition() {
      this.position.x = resources.clamp(this.position.x, -boundX, boundX);
      this.position.z = resources.clamp(this.position.z, -boundY, boundY);
   }

   public final void moveTo(int x, int z) {
      this.position.set(x, 0, z);
   }

   /**
    * Sets a new destination and heading. It does nothing when the target is unchanged or the car
    * is in state 5, 6, 7 or 9, so those states keep their own motion.
    */
   public final void setTargetXY(int x, int z) {
      if (this.target.x != x || this.target.z != z) {
         switch(this.state) {
         case 5:
         case 6:
         case 7:
         case 9:
            break;
         default:
            Vec3 direction = resources.acquireVector();
            this.prevPosition.set(x, 0, z);
            this.target.copyFrom(this.prevPosition);
            direction.setDifference(this.prevPosition, this.position);
            this.bestDistance = direction.lengthSq();
            // Each nonzero component is raised to at least 1024 in size, so a tiny offset still
            // gives its axis a share of the heading; for example (200, −50000) becomes (1024,
            // −50000). Zero components stay zero.
            if (direction.x > 0) {
               direction.x = Math.max(direction.x, 1024);
            } else if (direction.x < 0) {
               direction.x = Math.min(direction.x, -1024);
            }

            if (direction.z > 0) {
               direction.z = Math.max(direction.z, 1024);
            } else if (direction.z < 0) {
               direction.z = Math.min(direction.z, -1024);
            }

            // Multiplying both components by 4 does not change the normalized direction.
            direction.x <<= 2;
            direction.z <<= 2;
            this.momentum.copyFrom(direction);
            this.momentum.normalize();
            resources.releaseVector(direction);
         }

      }
   }

   public final void setTarget(Vec3 vec) {
      this.setTargetXY(vec.x, vec.z);
   }

   /**
    * Sets the facing at the end of each update; states 9, 10 and 13 keep theirs.
    */
   public final void finishTick(int tick, int scale) {
      if (this.state != 9 && this.state != 10 && this.state != 13) {
         Unit selected;
         // The selected car and the cars following it keep their facing, unless the selected car
         // is in mode 3.
         if ((selected = race.getSelectedCar()) != null && selected.mode != 3 && (selected == this || this.isFollowing())) {
            this.setDirection(this.facingRight);
         } else {
            // A steerable car that is running faces along its x momentum.
            if (this.steerable && this.energy > 0 && this.state != 7 && this.state != 6 && this.momentum.lengthSq() > 0 && this.momentum.x != 0) {
               this.setDirection(this.momentum.x > 0);
            }

            // setState picks phase 4 only while isFollowing holds, so re-entering the current
            // state picks the phase again.
            if (this.phase == 4) {
               this.setState(this.state, tick);
            }

            // Standing cars turn toward the selected car, or toward the car position when none is
            // selected; the selected car itself returns early.
            if (this.energy == 0) {
               Vec3 lookAt;
               if (selected != null) {
                  if (selected == this) {
                     return;
                  }

                  lookAt = selected.position;
               } else {
                  lookAt = race.getCarPosition();
               }

               this.scratchVector.setDifference(lookAt, this.position);
               if (this.scratchVector.x != 0) {
                  this.setDirection(this.scratchVector.x > 0);
               }
            }

         }
      }
   }

   public final void enterPhase(int newPhase, int tick) {
      this.phase = newPhase;
      this.startTick = tick;
      // phaseShift is taken per phase from frictionOffsets/frictionScales, so both tables need an
      // entry for every phase.
      this.lastDelta = 0;
      this.phaseShift.set(race.frictionOffsets[this.phase], 0, race.frictionScales[this.phase]);
   }

   /**
    * The cooldown is always 2000. Re-entering state 0/1 switches to the
    * selected-car phases 2/3.
    */
   public final void resetCooldown(int tick) {
      this.cooldown = 2000;
      race.selectCar(this);
      if (this.state != 0 && this.state != 1) {
         if (this.state == 3) {
            this.setState(0, tick);
         }
      } else {
         this.setState(this.state, tick);
      }

   }

   /**
    * flight.x gets the distance, flight.y that distance scaled by factor and 2560, and direction
    * becomes a unit vector times power; callers pass all of these on to race.
    */
   public final void prepareLaunch(Vec3 from, Vec3 to, Vec3 direction, PoolItem flight, int factor, int power) {
      direction.setDifference(to, from);
      flight.x = direction.length();
      flight.y = resources.fixedMul(resources.fixedMul(flight.x, factor), 2560);
      direction.normalize();
      direction.scale(power);
   }

   public final void handleFollow() {
      if (this.followTarget == null) {
         return;
      }
      if (race.getSelectedCar() != this) {
         return;
      }

      Vec3 from = resources.acquireVector();
      Vec3 to = resources.acquireVector();
      Vec3 direction = resources.acquireVector();
      PoolItem flight = resources.acquireItem();
      // The power is higher (983040 instead of 524288) when the target is in phase 19, and both
      // values scale with stat 8 by the same formula as the state-1 cap.
      boolean high = this.followTarget.phase == 19;
      from.copyFrom(this.position);
      // Both ends are raised by 98304, and the target end also by the target's current height.
      from.y += 98304;
      to.copyFrom(this.followTarget.position);
      to.y += 98304 + this.followTarget.progress;
      this.prepareLaunch(from, to, direction, flight, 131072, resources.fixedMul(high ? 983040 : 524288, 65526 + 65536 * (race.getCarStat(this, 8) / 10) / 100));
      race.beginLaunch(from, to, direction, this.followTarget, flight.x, flight.y);
      // Only one launch follows each setFollow, and a car in mode 3 drops back to mode 0 after it.
      this.followTarget = null;
      resources.releaseVector(from);
      resources.releaseVector(to);
      resources.releaseVector(direction);
      resources.releaseItem(flight);
      if (this.mode == 3) {
         this.setMode(0);
      }
   }

   /**
    * Only the selected car launches: from its position plus the drift offsets, toward the grid
    * slot's x at height 199753.
    */
   public final void launch() {
      if (race.getSelectedCar() != this) {
         return;
      }

      Vec3 from = resources.acquireVector();
      Vec3 to = resources.acquireVector();
      Vec3 direction = resources.acquireVector();
      PoolItem flight = resources.acquireItem();
      from.copyFrom(this.position);
      from.y += verticalDrift;
      if (this.velocity.x > 0) {
         from.x += sideDrift;
      } else {
         from.x -= sideDrift;
      }

      to.x = race.getGridSlot(this.facingRight).x;
      to.y = 199753;
      to.z = 0;
      this.prepareLaunch(from, to, direction, flight, 327680, 393216);
      race.beginSprint(from, to, direction, this.followTarget, flight.x, flight.y, this.onRoad);
      resources.releaseVector(from);
      resources.releaseVector(to);
      resources.releaseVector(direction);
      resources.releaseItem(flight);
   }

   /**
    * Tackles the selected car of the other team when canTackle holds. chance = 10 + 5 + (stat 6 −
    * opponent stat 7)/20, plus 10 for the player's car: with 70 against 30 that is 17, or 27 for
    * the player. On success resetCooldown makes this car the selected one.
    */
   public final void tryTackle(int tick) {
      Unit selected;
      if ((selected = race.getSelectedCar()) != null && selected.team != this.team && this.canTackle(selected)) {
         int roll = resources.randomBelow(100);
         int chance = 10 + (5 + (race.getCarStat(this, 6) - race.getCarStat(selected, 7)) / 20);
         if (this == race.getPlayerCar()) {
            chance += 10;
         }

         if (roll < chance) {
            race.showHint(3, tick);
            this.resetCooldown(tick);
            if (this == race.getPlayerCar()) {
               race.extendCountdown();
            }
         }
      }

   }

   /**
    * Sets the race's target positions at the own grid slot's x and height 199753, with a direction
    * of ±983040 along x by facing.
    */
   public final void aimAtGoal() {
      Vec3 from = resources.acquireVector();
      Vec3 to = resources.acquireVector();
      Vec3 direction = resources.acquireVector();
      from.x = race.getGridSlot(this.facingRight).x;
      from.y = 199753;
      from.z = 0;
      to.copyFrom(from);
      direction.x = this.facingRight ? 983040 : -983040;
      race.setTargetPositions(from, to, direction);
      resources.releaseVector(from);
      resources.releaseVector(to);
      resources.releaseVector(direction);
   }

   /**
    * State 6 when the squared distance to the forward goal point is within 282624² and the car is
    * outside the grid, else state 5.
    */
   public final int getShotState() {
      Vec3 toGoal = resources.acquireVector();
      int goalDistanceSq = this.distanceToGoal(true, toGoal);
      resources.releaseVector(toGoal);
      int shotState;
      if (goalDistanceSq <= resources.fixedMul(282624, 282624) && !race.isInGrid(this.position)) {
         shotState = 6;
      } else {
         shotState = 5;
      }

      return shotState;
   }

   /**
    * True on the half behind the facing (x ≥ 0 facing left, x < 0 facing right). On the other
    * half, beyond |x| 734094 it is true only for |z| ≥ 394514. From 339476 up to that, it is also
    * true far enough from the basket point, and closer in it is always true.
    */
   public final boolean isOnTrack() {
      if (this.position.x >= 0) {
         if (!this.facingRight) {
            return true;
         }
      } else if (this.facingRight) {
         return true;
      }

      int distanceX;
      if ((distanceX = Math.abs(this.position.x)) >= fieldLength - 104871) {
         if (Math.abs(this.position.z) >= nearRange) {
            return true;
         }
         return false;
      }

      if (distanceX >= edgeZone) {
         if (Math.abs(this.position.z) >= nearRange) {
            return true;
         }

         PoolItem offset = resources.acquireItem();
         int spotX = this.position.x >= 0 ? basketX : -basketX;
         offset.x = this.position.x - spotX;
         offset.y = this.position.z;
         int distanceSq = offset.lengthSq();
         resources.releaseItem(offset);
         // 2374893 is about 36.2, so distance 6.0 or more from the basket.
         if (distanceSq >= 2374893) {
            return true;
         }
         return false;
      }

      return true;
   }

   /**
    * Writes the vector from the car to the goal point (±733990, 0, 0) into out and returns its
    * squared length. forward picks the end the car faces, and false picks the other end.
    */
   public final int distanceToGoal(boolean forward, Vec3 out) {
      if (this.facingRight) {
         out.x = forward ? forwardLimit : backwardLimit;
      } else {
         out.x = !forward ? forwardLimit : backwardLimit;
      }

      out.x -= this.position.x;
      out.y = 0;
      out.z = -this.position.z;
      return resources.fixedMul(out.x, out.x) + resources.fixedMul(out.z, out.z);
   }

   /**
    * A car never follows itself; passing null clears the follow target.
    */
   public final void setFollow(Unit unit) {
      if (unit != this) {
         this.followTarget = unit;
      }

   }

   public final void aimAtLeader() {
      if (race.getSelectedCar() != null) {
         this.faceTowardX(race.getSelectedCar().position.x);
         return;
      }

      this.faceTowardX(race.getCarPosition().x);
   }

   public final void chase(Unit unit) {
      this.faceTowardX(unit.position.x);
   }

   public final void faceBasket() {
      this.faceTowardX(this.facingRight ? basketX : -basketX);
   }

   public final void aimCenter() {
      this.faceTowardX(0);
   }

   /**
    * Faces right when x is ahead or equal, so a tie faces right.
    */
   public final void faceTowardX(int x) {
      this.setDirection(x - this.position.x >= 0);
   }

   /**
    * Facing is stored only as velocity ±65536 on x; facingRight is not changed here.
    */
   public final void setDirection(boolean forward) {
      if (forward) {
         this.velocity.set(65536, 0, 0);
      } else {
         this.velocity.set(-65536, 0, 0);
      }

   }

   /**
    * Recomputed only when dirty, which init, prepare and state-1 or state-6 movement set.
    */
   public final Vec3 getAimVector() {
      if (this.dirty) {
         this.updateAim();
      }

      return this.aimVector;
   }

   public final int getAimLength() {
      if (this.dirty) {
         return this.updateAim();
      }

      return this.cachedLength;
   }

   public final int updateAim() {
      this.aimVector.copyFrom(race.getGridSlot(this.facingRight));
      this.aimVector.subtract(this.position);
      this.aimVector.y = 0;
      // The length that normalize returns is cached together with the unit vector.
      this.cachedLength = this.aimVector.normalize();
      this.dirty = false;
      return this.cachedLength;
   }

   /**
    * Despite the name, returns the squared distance, which is what callers compare their
    * thresholds against.
    */
   public final int distanceFrom(Vec3 point) {
      Vec3 offset;
      (offset = resources.acquireVector()).setDifference(point, this.position);
      int distanceSq = offset.lengthSq();
      resources.releaseVector(offset);
      return distanceSq;
   }

   public final boolean isFollowing() {
      Unit selected;
      if ((selected = race.getSelectedCar()) == null) {
         return false;
      }

      // True for a car with the same side index as the selected car, under squared distance 196608
      // from it, and behind it along this car's facing.
      if (selected.side == this.side && this.distanceFrom(selected.position) < 196608 && this.facingRight == this.position.x < selected.position.x) {
         return true;
      }

      return false;
   }

   /**
    * True within squared distance 222603 of a car in state 0, 1, 11 or 12.
    */
   public final boolean canTackle(Unit unit) {
      int distanceSq = this.distanceFrom(unit.position);
      int otherState = unit.state;
      if (distanceSq <= 222603 && (otherState == 0 || otherState == 1 || otherState == 11 || otherState == 12)) {
         return true;
      }

      return false;
   }

   /**
    * False for an idle car in mode 3 or a following car at rest.
    */
   public final boolean canAct() {
      if (this.mode == 3 && this.state == 0 || this.phase == 4 && this.energy == 0) {
         return false;
      }

      return true;
   }

   public final void startSprint() {
      // The selected car never gets sprinting set. Its update also clears the flag.
      if (this != race.getSelectedCar()) {
         this.sprinting = true;
      }

   }

   public final void stopSprint() {
      this.sprinting = false;
   }

   /**
    * AI cars only, with a chance of 30 + stat 5/5 percent; stat 50 accepts rolls 0..40, 41 of 100.
    */
   public final void tryIntercept() {
      if (this == race.getPlayerCar()) {
         return;
      }

      this.rerouting = false;
      if (resources.randomBelow(100) <= 30 + race.getCarStat(this, 5) / 5) {
         this.planRoute(false);
      }

   }

   /**
    * Chooses where to meet the car and how fast to move there, leaving the result in stepVector.
    * In race state 1 it projects onto the car's path and fits a jump; otherwise it heads for the
    * car or the selected car with a fixed reach. forced skips the checks and does not start
    * rerouting.
    */
   public final void planRoute(boolean forced) {
      boolean found = false;
      int flightTime = 0;
      Vec3 start;
      (start = resources.acquireVector()).copyFrom(this.position);
      start.y = 0;
      if (race.getRaceState() == 1) {
         // A car at rest has no path, so nothing changes, not even stepVector.
         if (race.getCarVelocity().x == 0 && race.getCarVelocity().z == 0) {
            resources.releaseVector(start);
            return;
         }

         Vec3 carVelocity = resources.acquireVector();
         Vec3 heading = resources.acquireVector();
         Vec3 carPosition;
         (carPosition = resources.acquireVector()).copyFrom(race.getCarPosition());
         carPosition.y = 0;
         carVelocity.copyFrom(race.getCarVelocity());
         carVelocity.y = 0;
         heading.copyFrom(race.getCarVelocity());
         heading.y = 0;
         heading.normalize();
         int steering = race.projectOnAxis(start, carPosition, heading, this.rallyPoint);
         // A meeting point inside the grid moves 131072 back along the car's heading.
         if (race.isInGrid(this.rallyPoint)) {
            Vec3 back;
            (back = resources.acquireVector()).copyFrom(heading);
            back.scale(-131072);
            this.rallyPoint.add(back);
            resources.releaseVector(back);
         }

         Vec3 toRally;
         (toRally = resources.acquireVector()).setDifference(this.rallyPoint, start);
         int distanceSq = toRally.lengthSq();
         resources.releaseVector(toRally);
         // Unless forced, only close meeting points (squared 589824) that lie ahead on the path
         // count.
         if (distanceSq <= 589824 && steering >= 0 || forced) {
            int arrival;
            // The time to arrival divides by the larger velocity component, so the divisor is
            // never the smaller one.
            if (Math.abs(carVelocity.x) >= Math.abs(carVelocity.z)) {
               arrival = resources.fixedDiv(this.rallyPoint.x - carPosition.x, carVelocity.x);
            } else {
               arrival = resources.fixedDiv(this.rallyPoint.z - carPosition.z, carVelocity.z);
            }

            if (arrival > 0 || forced) {
               Vec3 fromTarget;
               (fromTarget = resources.acquireVector()).setDifference(this.rallyPoint, race.getTargetPosition());
               int height = race.computeLaunchForce(fromTarget.length());
               resources.releaseVector(fromTarget);
               // reach is at least 65536.
               this.reach = Math.max(height + 65536, 65536);
               // 6687 × 642252 is close to 2^32, so this is sqrt(2·reach/642252), the time at
               // which the height curve of state 7 peaks.
               flightTime = resources.fixedSqrt(resources.fixedMul(this.reach << 1, 6687));
               if (!forced) {
                  // budget is the slack before jumping; update draws it down with spendBudget, and
                  // the jump fires once it goes negative.
                  this.budget = arrival - flightTime;
                  if (this.budget >= 0) {
                     this.rerouting = true;
                  }
               }

               found = true;
            }
         }

         resources.releaseVector(carVelocity);
         resources.releaseVector(heading);
         resources.releaseVector(carPosition);
      } else {
         // Race state 5 meets the car itself and other states the selected car; with neither, the
         // previous rallyPoint stays.
         if (race.getRaceState() == 5) {
            this.rallyPoint.copyFrom(race.getCarPosition());
         } else if (race.getSelectedCar() != null) {
            this.rallyPoint.copyFrom(race.getSelectedCar().position);
         }

         this.rallyPoint.y = 0;
         this.reach = 196608;
         flightTime = resources.fixedSqrt(resources.fixedMul(this.reach << 1, 6687));
         if (!forced) {
            this.rerouting = true;
         }

         found = true;
      }

      this.stepVector.set(0, 0, 0);
      if (found) {
         this.stepVector.setDifference(this.rallyPoint, start);
         // The speed is distance over flight time, capped at 262144.
         int stepLength = resources.fixedDiv(this.stepVector.normalize(), flightTime);
         if (stepLength > 262144) {
            stepLength = 262144;
         }

         this.stepVector.scale(stepLength);
      }

      resources.releaseVector(start);
   }

   /**
    * Returns true once the budget is below zero; each call subtracts limit, even after that.
    */
   public final boolean spendBudget(int limit) {
      this.budget -= limit;
      if (this.budget < 0) {
         return true;
      } else {
         return false;
      }
   }

   // square of the time elapsed since the timer started
   private int squaredElapsed(int tick) {
      // Ticks since timer become time at 66 per tick, so 1000 ticks give 66000.
      int elapsed = resources.fixedMul(tick - this.timer << 16, 66);
      return resources.fixedMul(elapsed, elapsed);
   }

   /**
    * Compares the squared distance from the field origin on x and z.
    */
   public final boolean isWithin(int limit) {
      if (resources.fixedMul(this.position.x, this.position.x) + resources.fixedMul(this.position.z, this.position.z) <= limit) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Top height of the next jump for engine slot idx.
    */
   public final void computePeak(int idx) {
      this.peakHeight = resources.fixedMul(199753, 117965) - race.enginePowers[idx];
   }

   /**
    * Sets the interpolated path from the current position to the grid slot moved back toward the
    * field by engineTorques[phaseIndex − 15] + 14981, and faces the basket.
    */
   public final void prepare(int phaseIndex, boolean flag) {
      this.anchor.copyFrom(this.position);
      this.offsetVector.copyFrom(race.getGridSlot(this.facingRight));
      int offset = race.engineTorques[phaseIndex - 15] + 14981;
      this.offsetVector.x += this.facingRight ? -offset : offset;
      this.faceBasket();
      this.dirty = true;
   }

   public final void updateHeight(int power, int tick) {
      int elapsedSq = this.squaredElapsed(tick);
      // States 6 and 13 use the gravity fitted by computeCurve; all others fall at 642252.
      int pull = this.state == 6 || this.state == 13 ? this.gravity : -642252;
      int height;
      // Height h = power·t + pull/2·t², clamped at 0.
      if ((height = resources.fixedMul(power, resources.fixedSqrt(elapsedSq)) + resources.fixedMul(pull >> 1, elapsedSq)) < 0) {
         height = 0;
         if (this.state == 5) {
            this.setState(0, tick);
         }
      }

      this.progress = height;
   }

   public final void stepPosition(int ticks) {
      Vec3 step = new Vec3();
      int elapsed;
      // Position is anchor + (offsetVector - anchor) * elapsed/jumpDuration. With jumpDuration 2.0
      // and elapsed 1.0 it is halfway. From jumpDuration on, the position stops updating.
      if ((elapsed = resources.fixedMul(ticks << 16, 66)) < this.jumpDuration) {
         step.setDifference(this.offsetVector, this.anchor);
         step.scale(resources.fixedDiv(elapsed, this.jumpDuration));
         this.position.setSum(this.anchor, step);
      }

   }

   // solves the flight quadratic for the launch speed and the resulting gravity
   public final void computeCurve(int tick, int variant) {
      // remaining is the part of jumpDuration not yet used since the state began, at 66 per tick.
      int remaining = this.jumpDuration - (tick - this.lastTick) * 66;
      int power = race.enginePowers[variant];
      this.endHeight = 199753 - power + 12484;
      this.endHeight = 199753 - power;
      // Solves a*v² - remaining*v + endHeight = 0 with a = remaining²/(4*peakHeight) and keeps the
      // larger root. gravity then uses the same peakHeight.
      int quadratic = resources.fixedDiv(resources.fixedMul(remaining, remaining), this.peakHeight << 2);
      int linear = -remaining;
      int constant = this.endHeight;
      int root = resources.fixedSqrt(resources.fixedMul(linear, linear) - (resources.fixedMul(quadratic, constant) << 2));
      int inverse = resources.fixedReciprocal(quadratic << 1);
      int solution = resources.fixedMul(-linear + root, inverse);
      int other;
      if ((other = resources.fixedMul(-linear - root, inverse)) > solution) {
         solution = other;
      }

      this.speed = solution;
      // gravity = −v²/(2·peakHeight). With h = v·t + gravity/2·t², the top is then exactly
      // peakHeight.
      this.gravity = -resources.fixedDiv(resources.fixedMul(solution, solution), this.peakHeight << 1);
   }

   /**
    * Binary layout: 13 vectors, 24 ints, 9 booleans, then the follow target's index; readState
    * must read them in the same order.
    */
   public final void writeState(DataOutputStream stream) throws IOException {
      this.position.write(stream);
      this.velocity.write(stream);
      this.runVelocity.write(stream);
      this.prevPosition.write(stream);
      this.target.write(stream);
      this.momentum.write(stream);
      this.aimVector.write(stream);
      this.phaseShift.write(stream);
      this.rallyPoint.write(stream);
      this.stepVector.write(stream);
      this.anchor.write(stream);
      this.offsetVector.write(stream);
      this.scratchVector.write(stream);
      stream.writeInt(this.progress);
      stream.writeInt(this.state);
      stream.writeInt(this.mode);
      stream.writeInt(this.flags);
      stream.writeInt(this.energy);
      stream.writeInt(this.side);
      stream.writeInt(this.team);
      stream.writeInt(this.phase);
      stream.writeInt(this.startTick);
      stream.writeInt(this.lastTick);
      stream.writeInt(this.lastDelta);
      stream.writeInt(this.bestDistance);
      stream.writeInt(this.cachedLength);
      stream.writeInt(this.cooldown);
      stream.writeInt(this.reach);
      stream.writeInt(this.budget);
      stream.writeInt(this.speed);
      stream.writeInt(this.savedProgress);
      stream.writeInt(this.timer);
      stream.writeInt(this.jumpDuration);
      stream.writeInt(this.peakHeight);
      stream.writeInt(this.gravity);
      stream.writeInt(this.endHeight);
      stream.writeInt(this.stunTimer);
      stream.writeBoolean(this.facingRight);
      stream.writeBoolean(this.blocked);
      stream.writeBoolean(this.sprinting);
      stream.writeBoolean(this.steerable);
      stream.writeBoolean(this.onRoad);
      stream.writeBoolean(this.dirty);
      stream.writeBoolean(this.rerouting);
      stream.writeBoolean(this.locked);
      stream.writeBoolean(this.finished);
      // followTarget is written as race's index for it and comes back through getCarByIndex.
      stream.writeInt(race.getCarIndex(this.followTarget));
   }

   /**
    * Reads fields back in the order writeState wrote them.
    */
   public final void readState(DataInputStream stream) throws IOException {
      this.position.read(stream);
      this.velocity.read(stream);
      this.runVelocity.read(stream);
      this.prevPosition.read(stream);
      this.target.read(stream);
      this.momentum.read(stream);
      this.aimVector.read(stream);
      this.phaseShift.read(stream);
      this.rallyPoint.read(stream);
      this.stepVector.read(stream);
      this.anchor.read(stream);
      this.offsetVector.read(stream);
      this.scratchVector.read(stream);
      this.progress = stream.readInt();
      this.state = stream.readInt();
      this.mode = stream.readInt();
      this.flags = stream.readInt();
      this.energy = stream.readInt();
      this.side = stream.readInt();
      this.team = stream.readInt();
      this.phase = stream.readInt();
      this.startTick = stream.readInt();
      this.lastTick = stream.readInt();
      this.lastDelta = stream.readInt();
      this.bestDistance = stream.readInt();
      this.cachedLength = stream.readInt();
      this.cooldown = stream.readInt();
      this.reach = stream.readInt();
      this.budget = stream.readInt();
      this.speed = stream.readInt();
      this.savedProgress = stream.readInt();
      this.timer = stream.readInt();
      this.jumpDuration = stream.readInt();
      this.peakHeight = stream.readInt();
      this.gravity = stream.readInt();
      this.endHeight = stream.readInt();
      this.stunTimer = stream.readInt();
      this.facingRight = stream.readBoolean();
      this.blocked = stream.readBoolean();
      this.sprinting = stream.readBoolean();
      this.steerable = stream.readBoolean();
      this.onRoad = stream.readBoolean();
      this.dirty = stream.readBoolean();
      this.rerouting = stream.readBoolean();
      this.locked = stream.readBoolean();
      this.finished = stream.readBoolean();
      this.followTarget = race.getCarByIndex(stream.readInt());
   }
}
