/*
 * Runs the per-tick behaviour and the drawing of level objects placed by a script, choosing a
 * branch from the class id that GameData.classIds gives for the actor's typeId. These objects
 * include camera zones, moving platforms, a timed object that changes the player's velocity,
 * beams, trigger areas, a breakable object that spawns another actor, a bouncing burst, rope and
 * climb anchors, a cursor steered by the keys, and bonus pickups. reset sets flag 0x40080000, so
 * each branch reads its parameters through getStat on its first tick and then clears that flag.
 * The branches keep their state in the inherited values array, timer, actionId and animId, and
 * share static fields on MainCanvas.player, Viewport and Hud. raycastTarget and sweepPath step
 * along a straight line through the tile map and the active actor list, and leave the stop point
 * in lastX and lastY for drawing.
 */
package unnamed;

import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * One class serves many object kinds by switching on the class id in updateLogic and draw; the
 * instance fields belong to one actor, while the static fields are shared by every instance.
 */
public class ScriptedActor extends Actor {
    /**
     * A counter for tickCounterStep on this instance; -1 means not yet started. Any branch on this
     * actor that calls tickCounterStep uses the same counter.
     */
    private int ticks = -1;
    /**
     * The sweep's stop point in 8.8 fixed point (sweepPath's callers shift it right by 8 to get
     * pixels); it is written on every return path of sweepPath.
     */
    private int lastX;
    private int lastY;

    /**
     * Only column 0 is read, and only rows 0, 3 and 4, by class 26: row 3 gives its hit animation
     * 2, row 4 its death animation 3, and row 0 the idle animation 0.
     */
    private static final byte[][] nextStates = {
        {0},
        {1},
        {1},
        {2},
        {4},
        {3},
    };

    /** Row 1: the first pickup animation (class 34); kind n shows it + 3n, taken + 1. */
    private byte[][] pickupAnims = {{}, {10}};

    /**
     * Static, so one flag covers every class-29 instance: it is set when the player links and the
     * sequence starts, and cleared when the sequence ends or a class-29 actor loads.
     */
    private static boolean linkPending;
    /**
     * Extra 8.8 speed added to the class-33 cursor while a direction is held: it grows by 256 per
     * tick up to plus or minus 2304, and returns to 0 as soon as that axis is released.
     */
    private static int yawOffset;
    private static int pitchOffset;
    private static boolean paused = false;
    /** Damage of a fixed laser beam (class 24, modes 3 and 4) in each frame it meets an actor. */
    private static final int BEAM_DAMAGE = 5;

    /**
     * When type flag 8 is set, collision is reset before super.reset(). addFlags then sets
     * 0x40080000, which every type branch in updateLogic treats as "load parameters on the first
     * tick".
     */
    public final void reset() {
        if (hasTypeFlag(8)) {
            resetCollision();
            collFlags |= 0x1000001;
        }

        super.reset();
        addFlags(0x40080000);
    }

    /**
     * Returns false only when Actor.updateLogic returns false; every branch below returns true,
     * including the branches that release the actor. Class ids with no case here get only the base
     * update.
     */
    public final boolean updateLogic() {
        if (!super.updateLogic()) {
            return false;
        }

        // Each case reads its parameters once while flag 0x40080000 is set; many of them then
        // break, so their real behaviour starts on the next tick.
        switch (GameData.classIds[typeId]) {
            // Parameters: values[0] and values[1] enable locking on x and on y, values[2] and
            // values[3] are packed camera bits, values[4] selects viewport locking, values[5]
            // selects waiting on enemies, and values[6] to values[9] hold up to four enemy actor
            // ids.
            case 3: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.values[0] = self.getStat(16399);
                    self.values[1] = self.getStat(16400);
                    self.values[2] = self.getStat(16401);
                    self.values[3] = self.getStat(16402);
                    self.values[4] = self.getStat(16403);
                    self.values[5] = self.getStat(16404);
                    self.values[6] = self.getStat(16405);
                    self.values[7] = self.getStat(16406);
                    self.values[8] = self.getStat(16407);
                    self.values[9] = self.getStat(16408);
                    self.clearFlags(0x40080000);
                }

                if (self.values[5] != 0) {
                    boolean noEnemies = true;
                    // A slot counts as a live enemy only if its id is not negative, ensureActive
                    // returns an actor and that actor's stats[1] is above 0; the first live one
                    // ends the scan.
                    for (int i = 0; i < 4; ++i) {
                        final Actor enemy;
                        if (self.values[i + 6] < 0 || (enemy = Actor.ensureActive(self.values[i + 6], false)) == null || enemy.stats[1] <= 0) {
                            continue;
                        }

                        noEnemies = false;
                        break;
                    }

                    // With every slot empty or dead, the zone unlocks the viewport, releases
                    // itself and zeroes cameraFlags, then returns so the later camera bits are not
                    // set again this tick.
                    if (noEnemies) {
                        Viewport.locked = false;

                        self.release(false);
                        cameraFlags = 0;

                        self.values[0] = 0;
                        self.values[1] = 0;

                        return true;
                    }
                }

                if (self.values[4] != 0) {
                    // While the viewport rectangle overlaps this zone, the viewport stays locked.
                    // The lock rectangle is copied only on the change from unlocked, so later
                    // ticks keep the first one: for a box from x 100 to 300 with screenWidth 240,
                    // it spans -140 to 540.
                    if (game.GameMath.overlaps(Viewport.rect, Actor.copyBoxOf(self.actorId, Actor.boxA))) {
                        if (!Viewport.locked) {
                            System.arraycopy(Actor.boxA, 0, Viewport.lockedRect, 0, 4);
                            Viewport.lockedRect[0] -= Fonts.screenWidth;
                            Viewport.lockedRect[2] += Fonts.screenWidth;
                        }

                        Viewport.locked = true;
                        // Breaking here skips the line that puts the animation id into
                        // cameraFlags.
                        break;
                    }
                } else {
                    Player level = MainCanvas.player;
                    Actor.copyBoxOf(self.actorId, Actor.boxA);
                    level.fillBounds(1, Actor.boxB);

                    // Outside the player's bounds, a zone that is not in enemy mode and has either
                    // lock axis set zeroes cameraFlags; the break then skips the animation byte.
                    if (!game.GameMath.overlaps(Actor.boxA, Actor.boxB)) {
                        if (self.values[5] == 0) {
                            if (self.values[0] != 0 || self.values[1] != 0) {
                                cameraFlags = 0;
                            }
                        }

                        break;
                    }

                    // With no lock axis the two nibbles are packed instead: values[2] = 3 and
                    // values[3] = 18 give 0x300 | 0x2, which is 0x302.
                    if (self.values[0] == 0 && self.values[1] == 0) {
                        // values[2] and values[3] are each masked to 4 bits and packed into bits
                        // 8-11 and bits 0-3 of cameraFlags.
                        cameraFlags |= (self.values[2] & 15) << 8;
                        cameraFlags |= 15 & self.values[3];
                    } else {
                        // Each axis choice ORs in its own bit (0x8000000 for both, 0x2000000 for
                        // x, 0x4000000 for y). Nothing in this path clears cameraFlags, so the
                        // bits stay until the zeroing above runs.
                        if (self.values[0] != 0 && self.values[1] != 0) {
                            // cameraLockX and cameraLockY receive the pixel position of this actor
                            // on x and on y respectively.
                            cameraLockX = self.posX >> 8;
                            cameraLockY = self.posY >> 8;
                            cameraFlags |= 0x8000000;
                        } else if (self.values[0] != 0) {
                            cameraFlags |= 0x2000000;
                            cameraLockX = self.posX >> 8;
                        } else if (self.values[1] != 0) {
                            cameraFlags |= 0x4000000;
                            cameraLockY = self.posY >> 8;
                        }
                    }
                }

                // The animation id goes into the top byte of cameraFlags. Bits above 0xFF in animId
                // fall off the int.
                cameraFlags |= (self.animId << 24);
                break;
            }

            // Moving Platform
            case 21: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);
                    self.values[0] = self.getStat(16399);
                    self.values[1] = self.getStat(16400);
                    self.values[2] = self.getStat(16401);
                    self.values[3] = self.getStat(16402);
                    self.values[4] = self.getStat(16403);

                    // values[5] always ends as the higher limit and values[6] as the lower, in
                    // pixels, for a non-negative distance values[2]; values[7] holds the travel
                    // sign. For example, prevY 100 px, distance 40 and direction 0 give values[5]
                    // = 100, values[6] = 60 and a sign of -1.
                    if (self.values[3] == 0) {
                        // vertical, negative direction
                        self.values[7] = -1;
                        self.values[5] = self.prevY >> 8;
                        self.values[6] = (self.prevY >> 8) + self.values[2] * self.values[7];
                    } else if (self.values[3] == 1) {
                        // vertical, positive direction
                        self.values[7] = 1;
                        self.values[6] = self.prevY >> 8;
                        self.values[5] = (self.prevY >> 8) + self.values[2] * self.values[7];
                    } else if (self.values[3] == 2) {
                        // horizontal, negative direction
                        self.values[7] = -1;
                        self.values[5] = self.prevX >> 8;
                        self.values[6] = (self.prevX >> 8) + self.values[2] * self.values[7];
                    } else if (self.values[3] == 3) {
                        // horizontal, positive direction
                        self.values[7] = 1;
                        self.values[6] = self.prevX >> 8;
                        self.values[5] = (self.prevX >> 8) + self.values[2] * self.values[7];
                    }

                    // The platform starts in wait action 0; the break means it first moves on the
                    // next tick.
                    self.setAction(0);
                    break;
                }

                MainCanvas.player.updateLink(self);
                // The timer grows by getStepCount each tick and the threshold is values[4] *
                // getStepCount, so with a steady step count, values[4] = 30 starts the move on the
                // 31st tick.
                self.timer += self.getStepCount();
                switch (self.actionId) {
                    case 0: {
                        if (self.values[0] == 1) {
                            if (self.timer > self.values[4] * self.getStepCount()) {
                                self.setAction(1);
                                if (self.values[3] == 1 || self.values[3] == 0) {
                                    // Speed is |values[1]| times the sign, shifted to 8.8, so a
                                    // speed of 2 heading in the negative direction gives -512; the
                                    // sign of the parameter itself is ignored.
                                    self.velY = Math.abs(self.values[1]) * self.values[7] << 8;
                                } else {
                                    self.velX = Math.abs(self.values[1]) * self.values[7] << 8;
                                }
                            }
                        } else if (self.values[0] == 0
                            && (MainCanvas.player.linkedActor == self || self.prevY != self.posY || self.prevX != self.posX)) {
                            self.setAction(1);
                            if (self.values[3] == 1 || self.values[3] == 0) {
                                self.velY = Math.abs(self.values[1]) * self.values[7] << 8;
                            } else {
                                self.velX = Math.abs(self.values[1]) * self.values[7] << 8;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // After moving, a platform that reaches or passes the limit it is heading
                        // for is clamped to that limit, reverses values[7] and goes back to
                        // waiting, so it never overshoots its range.
                        self.applyVelocity();
                        if (self.values[7] == 1) {
                            if (self.values[3] != 1 && self.values[3] != 0) {
                                // horizontal, positive direction
                                if (self.posX >= (self.values[5] << 8)) {
                                    self.posX = (self.values[5] << 8);
                                    self.values[7] = -self.values[7];
                                    self.setAction(0);
                                }
                                break;
                            }

                            // vertical, positive direction
                            if (self.posY >= (self.values[5] << 8)) {
                                self.posY = (self.values[5] << 8);
                                self.values[7] = -self.values[7];
                                self.setAction(0);
                            }
                            break;
                        }
                        if (self.values[3] == 1 || self.values[3] == 0) {
                            // vertical, negative direction
                            if (self.posY <= (self.values[6] << 8)) {
                                self.posY = (self.values[6] << 8);
                                self.values[7] = -self.values[7];
                                self.setAction(0);
                            }
                            break;
                        }

                        // horizontal, negative direction
                        if (self.posX <= (self.values[6] << 8)) {
                            self.posX = self.values[6] << 8;
                            self.values[7] = -self.values[7];
                            self.setAction(0);
                        }
                        break;
                    }
                }

                // A linked player is held at the platform's top edge (box[1]). Horizontal
                // platforms pass their velX to the player as forceX, and the zeroing below runs
                // after that, so a platform that is waiting pushes nothing.
                if (MainCanvas.player.linkedActor == self) {
                    MainCanvas.player.posY = self.posY + (self.animation.box[1] << 8);
                    if (self.values[3] == 2 || self.values[3] == 3) {
                        MainCanvas.player.forceX = self.velX;
                    }
                    if (self.actionId == 0) {
                        MainCanvas.player.forceX = 0;
                    }
                }

                break;
            }

            case 22: {
                final Actor self = this;
                // values[0] is the number of ticks the player must be seen before the object
                // changes; values[1] and values[2] are set here but are not read in this branch.
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);

                    self.values[0] = self.getStat(16400);
                    self.values[1] = self.getStat(16401);
                    self.values[2] = 20;

                    // At load the object's own bounds are marked in the tile map with value 10;
                    // action 2 marks the same rectangle with -1 before the object moves. sweepPath
                    // stops on tiles whose value is 10 or more.
                    self.fillBounds(1, Actor.boxB);
                    MainCanvas.map.tileMap.markRect(Actor.boxB, 10, true);
                    self.setAction(0);

                    break;
                }

                final Player level = MainCanvas.player;
                switch (self.actionId) {
                    // Action 0 counts only while the player is visible, and does not reset the
                    // count when the player is not, so the seen time adds up across gaps.
                    case 0: {
                        if (self.canSee(level)) {
                            self.timer += self.getStepCount();
                            if (self.timer > self.values[0] * self.getStepCount()) {
                                self.setAction(1);
                                self.setAnimation(1);
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (self.animation.hasMark(4)) {
                            if (self.canSee(level)) {
                                self.timer += self.getStepCount();

                                if (self.timer > self.values[0] * self.getStepCount()) {
                                    self.setAction(2);
                                    self.setAnimation(1);
                                    self.animation.setMark(8);
                                }
                            } else {
                                // In action 1, losing sight of the player after the animation's
                                // mark 4 restarts the count from 0.
                                self.timer = 0;
                            }
                        }
                        break;
                    }
                    case 2: {
                        self.timer += self.getStepCount();
                        // Action 2 waits a fixed 10 ticks' worth of step count, then unmarks the
                        // tiles and switches to animation 2 with movement in action 3.
                        if (self.timer > 10 * self.getStepCount()) {
                            self.fillBounds(1, Actor.boxB);
                            MainCanvas.map.tileMap.markRect(Actor.boxB, -1, false);

                            self.setAction(3);
                            self.setAnimation(2);
                        }
                        break;
                    }
                    case 3: {
                        self.timer += self.getStepCount();
                        self.updateMovement();
                        if (self.animation.hasMark(4)) {
                            self.animation.setMark(8);
                        }
                        break;
                    }
                }

                break;
            }

            case 23: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);
                    break;
                }

                final Player level = MainCanvas.player;
                MainCanvas.player.updateLink(self);
                // Action 0 first checks whether animation 1 has reached mark 4 and then checks for
                // a new trigger, so the tick that triggers does not also move to action 1.
                switch (self.actionId) {
                    case 0: {
                        if (self.animId == 1 && self.animation.hasMark(4)) {
                            self.setAction(1);
                        }
                        if (self.canSee(level) && level.linkedActor == self) {
                            self.setAnimation(1);
                            level.playAction(6, -1, true);
                            level.animation.setMark(8);
                            // -7936 is -31 << 8, a y velocity of -31 pixels in 8.8 fixed point,
                            // set together with the player's action 6.
                            level.velY = -7936;
                        }
                        break;
                    }
                    case 1: {
                        if (level.animation.hasMark(4)) {
                            self.setAction(0);
                            self.setAnimation(0);
                        }
                        break;
                    }
                }

                break;
            }

            // values[0] picks the mode: 0 or 1 sweeps one ray back and forth, 2 turns a set of
            // rays, 3 and 4 fire a fixed ray on x or y, and any other value does nothing.
            case 24: {
                final ScriptedActor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);

                    self.values[0] = self.getStat(16399);
                    self.values[1] = self.getStat(16400);
                    self.values[2] = self.getStat(16401);
                    self.values[5] = self.getStat(16402);
                    self.values[7] = self.getStat(16403);
                    self.values[6] = self.getStat(16404);
                    self.values[8] = self.getStat(16405);
                    self.values[9] = self.getStat(16406);
                    self.setAnimation(1);
                }

                // Animation 0 is never left in place; it is replaced by animation 1 every tick.
                if (self.animId == 0) {
                    self.setAnimation(1);
                }

                if (self.values[0] != 0 && self.values[0] != 1) {
                    if (self.values[0] == 2) {
                        if (self.values[5] > 0) {
                            // The angle step uses integer division: 3 rays are 120 degrees apart,
                            // while 7 rays are 51 apart and cover only 357 degrees. The rays in
                            // this mode are drawn, but what they hit is not used.
                            final int angleStep = 360 / self.values[5];

                            for (int i = 0; i < self.values[5]; ++i) {
                                self.raycastTarget(
                                    game.GameMath.trigOf(1, self.values[4] + angleStep * i),
                                    -game.GameMath.trigOf(0, self.values[4] + angleStep * i),
                                    true,
                                    0xFF658D
                                );
                            }

                            // values[6] turns the rays each tick, with one wrap in each direction:
                            // 350 + 20 = 370 becomes 10, and a result of exactly 0 becomes 360 and
                            // then 0 again.
                            self.values[4] += self.values[6];
                            if (self.values[4] <= 0) {
                                self.values[4] += 360;
                            }

                            if (self.values[4] >= 360) {
                                self.values[4] -= 360;
                            }
                        }
                        break;
                    }

                    if (self.values[0] != 3 && self.values[0] != 4) {
                        break;
                    }

                    // Here the timer counts raw ticks, not getStepCount.
                    self.timer++;

                    // With values[2] = 0 the beam cycles: animation 1 for values[8] ticks,
                    // animation 2 until mark 4, then animation 3 for values[9] ticks. The breaks
                    // in animations 1 and 2 mean that in this cycle it fires only during animation
                    // 3. The timer is not reset between animations 1 and 2.
                    if (self.values[2] == 0) {
                        if (self.animId == 1) {
                            if (self.timer > self.values[8]) {
                                self.setAnimation(2);
                            }

                            break;
                        }

                        if (self.animId == 2) {
                            if (self.animation.hasMark(4)) {
                                self.timer = 0;
                                self.setAnimation(3);
                            }

                            break;
                        }

                        if (self.animId == 3 && self.timer > self.values[9]) {
                            self.timer = 0;
                            self.setAnimation(1);
                        }
                    }

                    // Only the sign of dx and dy matters, because raycastTarget rescales the
                    // direction; the flip flag 0x80000001 turns the beam toward negative x or y.
                    int dx = 0;
                    int dy = 0;
                    if (self.values[0] == 3) {
                        if (self.hasFlags(0x80000001)) {
                            dx = -256;
                        } else {
                            dx = 256;
                        }
                    } else if (self.values[0] == 4) {
                        if (self.hasFlags(0x80000001)) {
                            dy = -256;
                        } else {
                            dy = 256;
                        }
                    }

                    final Actor hit;
                    // On even ticks the color is -1, which raycastTarget does not draw, so the
                    // beam blinks; damage still applies on every tick it meets an actor.
                    if ((hit = self.raycastTarget(
                        dx, dy, true, (self.timer & 1) != 0 ? 0xFF0000 : -1
                    )) != null) {
                        // The fixed beam hurts what it meets.
                        hit.takeDamage(BEAM_DAMAGE);
                    }
                    break;
                }

                // values[4] steps one unit per tick between -values[1] and values[1], and
                // values[3] = 1 means it is going down. At either limit it holds there with
                // animation 2, then shows animation 3 and picks the direction pointing back
                // inward. With values[1] = 30 the path is 0 to 30, wait, 29 down to -30, wait, -29
                // and so on.
                if (self.values[4] == -self.values[1] || self.values[4] == self.values[1]) {
                    // tickCounterStep(20) returns false 19 times and true on the 20th call, so
                    // values[2] sets the length of the wait at each end.
                    if (!self.tickCounterStep(self.values[2])) {
                        if (self.animId != 2) {
                            self.setAnimation(2);
                        }
                        break;
                    }

                    if (self.animId != 3) {
                        self.setAnimation(3);
                    }
                    self.values[3] = self.values[4] > 0 ? 1 : 0;
                } else {
                    self.raycastTarget(self.values[4], self.values[7], true, 0xFF00);
                }

                // The step runs on the same tick that the wait ends, so no ray is fired at the
                // limits themselves.
                if (self.values[3] == 1) {
                    self.values[4]--;
                    break;
                }

                self.values[4]++;
                break;
            }

            case 25: {
                // The branch does nothing while the player's track is active; when it is not,
                // overlapping this box starts a track from the zone's left edge to its right edge.
                if (!MainCanvas.player.trackActive) {
                    final Actor self = this;
                    if (self.hasFlags(0x40080000)) {
                        self.clearFlags(0x40080000);
                    }

                    final Player level = MainCanvas.player;
                    Actor.copyBoxOf(self.actorId, Actor.boxA);
                    level.fillBounds(1, Actor.boxB);

                    if (game.GameMath.overlaps(Actor.boxA, Actor.boxB)) {
                        level.trackActive = true;

                        // trackY is this actor's 8.8 position, and the edges are box pixels
                        // shifted into 8.8.
                        level.trackY = self.posY;
                        level.trackX = Actor.boxA[0] << 8;
                        level.trackLimit = Actor.boxA[2] << 8;
                    } else {
                        level.trackActive = false;
                    }
                }

                break;
            }

            // Parameters: stats[1] and stats[2] take the same health value, values[2] is the type
            // to spawn (0 or less for none), values[3] and values[4] are passed on to it, and
            // values[0] and values[1] are both set from stat 16400 being 1.
            case 26: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);

                    self.stats[2] = self.stats[1] = self.getStat(16399);
                    self.stats[5] = self.getStat(16401);

                    self.values[2] = self.getStat(16403);
                    self.values[3] = self.getStat(16404);
                    self.values[4] = self.getStat(16405);

                    if (self.getStat(16400) == 1) {
                        self.values[0] = 1;
                    }

                    if (self.getStat(16400) == 1) {
                        self.values[1] = 1;
                    }

                    if (self.hasTypeFlag(8)) {
                        self.dropToGround();
                    }

                    self.setAction(0);
                } else {
                    // Flag 0x40100000 is used once per tick and then cleared. A living actor that
                    // is not already in its hit animation starts it, a dead one starts dying, and
                    // a living one already in the hit animation just loses the flag.
                    if (self.hasFlags(0x40100000)) {
                        if (self.animId != nextStates[3][0] && self.stats[1] > 0) {
                            self.setAction(3);
                            self.setAnimation(nextStates[3][0]);
                        } else if (self.stats[1] <= 0) {
                            self.setAction(4);
                            self.setAnimation(nextStates[4][0]);
                        }

                        self.clearFlags(0x40100000);
                    }

                    switch (self.actionId) {
                        // When the hit animation finishes, the actor returns to action 0 with the
                        // idle animation.
                        case 3: {
                            if (self.animation.hasMark(4)) {
                                self.setAction(0);
                                self.setAnimation(nextStates[0][0]);
                            }
                            break;
                        }

                        case 4: {
                            int index;
                            Actor owner;

                            // The shake is started only when none is running, so dying does not
                            // restart it every tick.
                            if (Hud.shakeTime <= 0) {
                                Hud.shake(3, 500);
                            }

                            // While the death animation plays, each frame value, offset by 16,
                            // picks an effect from FxTable. That effect spawns at the far corner
                            // of attack box 2 relative to the actor, and only when the box has a
                            // size.
                            if (self.animId == nextStates[4][0] && !self.animation.hasMark(4)) {
                                index = self.getAnimFrameValue() + 16;
                                owner = self;
                                self.copyAttackBox(2, Actor.boxA);
                                if (Actor.boxA[0] != Actor.boxA[2] || Actor.boxA[1] != Actor.boxA[3]) {
                                    MainCanvas.overlay.spawn(
                                        FxTable.ids[index],
                                        (owner.posX >> 8) + Actor.boxA[2],
                                        (owner.posY >> 8) + Actor.boxA[3],
                                        owner.hasFlags(0x80000001),
                                        (short) 2
                                    );
                                }
                            }

                            // With values[0] = 1 the actor is released once the death animation
                            // finishes; otherwise mark 8 is set on every tick.
                            if (self.values[0] == 1) {
                                if (self.animation.hasMark(4)) {
                                    self.release(false);
                                    return true;
                                }
                            } else {
                                self.animation.setMark(8);
                            }

                            // A dying actor hits actors nearby on every tick, and also hits the
                            // player when values[1] = 1.
                            self.attackNearby();
                            if (self.values[1] == 1) {
                                self.attackPlayer();
                            }

                            // The spawn happens only once: values[2] is set to -1 afterwards, so
                            // later ticks stop at this check.
                            if (self.values[2] <= 0) {
                                break;
                            }

                            index = self.values[2];
                            final int firstArg = self.values[4];
                            final int secondArg = self.values[3];
                            final int firstArgCopy = firstArg;
                            final Actor spawned;
                            // The copy appears 1280 units (5 pixels) above this actor, with
                            // values[4] placed in its values[0] and values[3] in its values[1],
                            // and starts in action 1.
                            if ((spawned = Actor.spawnCopy(index, self.posX, self.posY - 1280, false)) != null) {
                                spawned.values[1] = secondArg;
                                spawned.values[0] = firstArgCopy;
                                spawned.setAction(1);
                            }

                            self.values[2] = -1;
                            break;
                        }
                    }
                }

                // Movement runs on every tick, including the loading tick.
                self.updateMovement();
                break;
            }

            // Animation 76 bounces for 15 ticks, then animation 77 hits nearby actors for 10 ticks
            // before release; tickCounterStep resets its counter to 0 at the switch, so the 10 are
            // counted fresh.
            case 68: {
                final ScriptedActor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);
                    break;
                }

                if (self.animId == 76) {
                    if (self.blockedAhead) {
                        self.turnAround();
                        self.velX /= 2;
                    }

                    // Landing while moving sideways flips velY and divides it by 3 or 4 at random,
                    // truncating toward zero, and halves velX: a velY of 1200 becomes -400 or
                    // -300.
                    if (self.velY > 0 && self.blockedBelow && self.velX != 0) {
                        if (game.GameMath.random(0, 1) == 1) {
                            self.velY /= -3;
                            self.velX /= 2;
                        } else {
                            self.velY /= -4;
                            self.velX /= 2;
                        }
                    }

                    if (self.tickCounterStep(15)) {
                        self.setAnimation(77);
                    }

                    self.updateMovement();
                    break;
                }

                if (self.animId == 77) {
                    // The burst hurts what its attack box meets.
                    self.attackNearby();
                    if (self.tickCounterStep(10)) {
                        self.release(false);
                    }
                }

                break;
            }

            // values[0] is the relative spawn index of the linked actor, which this actor keeps
            // placed at one of its edges.
            case 29: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);
                    self.values[0] = self.getStat(16399);

                    linkPending = false;

                    self.setAction(0);
                    break;
                }

                final Player level = MainCanvas.player;
                switch (self.actionId) {
                    case 0: {
                        final Actor linker;

                        // The linked actor goes to the horizontal center of box 2 (the sum shifted
                        // left 7 is the average in 8.8) and to the bottom or top edge depending on
                        // facing. If spawnRelative returns null, the break keeps action 0, so the
                        // next tick tries again.
                        if (self.animId == 0) {
                            if ((linker = self.spawnRelative(self.values[0])) == null) {
                                game.Debug.check(false, "linkerActor is null");
                                break;
                            }

                            self.fillBounds(2, Actor.boxA);
                            linker.posX = (Actor.boxA[2] + Actor.boxA[0]) << 7;
                            linker.posY = (self.facingDirection() == -1 ? Actor.boxA[3] : Actor.boxA[1]) << 8;

                            linkPending = false;
                        }

                        self.setAction(1);
                        break;
                    }

                    case 1: {
                        // In action 1 the frame is also advanced here by hand, once per tick.
                        self.animation.frame++;

                        // The check for the end of the sequence runs before the advance below.
                        // Once animation 4 reaches mark 4, linkPending becomes false, so that tick
                        // does not advance again.
                        if (linkPending) {
                            if (self.animation.hasMark(4) && self.animId == 4) {
                                linkPending = false;
                                self.setAnimation(0);
                                level.setAction(6);
                                level.setAnimation(Player.actionTable[6][3]);
                                level.animation.setMark(8);
                            }
                        } else if (MainCanvas.player.isLinkedTo(self)) {
                            // Center the player on this actor and start action 20.
                            self.fillBounds(1, Actor.boxA);
                            level.setPosX((Actor.boxA[0] + Actor.boxA[2]) / 2 << 8);
                            self.animation.setMark(8);
                            self.setAnimation(0);
                            level.setAction(20);
                            level.setAnimation(Player.actionTable[20][0]);
                            linkPending = true;
                        }

                        // While the sequence runs, the animation moves up by one id when it
                        // reaches mark 4, or, in animation 2, once the frame passes 5. Reaching
                        // animations 2 and 3 also switches the player to the matching animation
                        // from action 20.
                        if (linkPending) {
                            if (self.animation.hasMark(4) && self.animId != 2
                                || self.animId == 2 && self.animation.frame > 5
                            ) {
                                self.animation.setMark(8);
                                self.setAnimation(self.animId + 1);
                                if (self.animId == 2) {
                                    level.setAnimation(Player.actionTable[20][1]);
                                } else if (self.animId == 3) {
                                    level.setAnimation(Player.actionTable[20][2]);
                                }
                            }

                            // The player is held one pixel above the top of the box (box[1] - 1 is
                            // computed before the shift), with both velocities set to zero.
                            level.posY = self.posY + (self.animation.box[1] - 1 << 8);
                            level.velX = 0;
                            level.velY = 0;

                            final Actor linker;
                            if ((linker = self.spawnRelative(self.values[0])) == null) {
                                game.Debug.check(false, "linkerActor is null");
                                break;
                            }

                            self.fillBounds(2, Actor.boxA);
                            // In animation 2 past frame 2, the linked actor moves by (frame - 7) *
                            // 10 pixels each tick: -40 at frame 3 through 0 at frame 7 and +10 at
                            // frame 8, with each move added to the last.
                            if (self.animId == 2 && self.animation.frame > 2) {
                                linker.posY += (self.animation.frame - 7) * 10 << 8;
                                linker.animation.setPosition(linker.posX >> 8, linker.posY >> 8);
                                break;
                            }

                            // Outside that stretch of frames, the linked actor is put back at its
                            // edge of box 2 every tick.
                            linker.posY = (self.facingDirection() == -1 ? Actor.boxA[3] : Actor.boxA[1]) << 8;
                            linker.animation.setPosition(linker.posX >> 8, linker.posY >> 8);
                        }

                        break;
                    }
                }

                break;
            }

            case 30: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);

                    // The starting animation sets the facing given to the player: 0 gives -1, 2
                    // gives 1, and 4 or 6 give 0. values[0] stores an entry from action 21 of
                    // Player.actionTable.
                    if (self.animId == 0) {
                        self.values[0] = Player.actionTable[21][1];
                        self.values[1] = -1;
                    } else if (self.animId == 2) {
                        self.values[0] = Player.actionTable[21][1];
                        self.values[1] = 1;
                    } else if (self.animId == 4 || self.animId == 6) {
                        self.values[0] = Player.actionTable[21][0];
                        self.values[1] = 0;
                    }

                    self.setAction(0);
                    break;
                }

                final Player level = MainCanvas.player;
                switch (self.actionId) {
                    case 0: {
                        if (MainCanvas.player.isLinkedTo(self)) {
                            // Snap the player to this actor.
                            level.setPosX(self.posX);
                            level.setFacing(self.values[1]);

                            // A facing of 0 on a flipped actor turns the player to -1.
                            if (self.values[1] == 0 && self.hasFlags(0x80000001)) {
                                level.setFacing(-1);
                            }

                            level.setAction(21);
                            level.animation.setMark(8);
                            level.setAnimation(Player.actionTable[21][3]);

                            // The animation ids come in pairs: 0, 2, 4 and 6 switch to the next
                            // odd id when the player links, and action 1 returns to the even one
                            // when that animation finishes.
                            self.setAnimation(self.animId + 1);
                            self.setAction(1);
                        }
                        break;
                    }

                    case 1: {
                        if (self.animation.hasMark(4)) {
                            self.setAnimation(self.animId - 1);
                            self.setAction(0);
                        }
                        break;
                    }
                }

                break;
            }

            // At load the actor centers its x on its box; afterwards it fills the player's focus
            // fields on the first tick of overlap.
            case 31: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    Actor.copyBoxOf(self.actorId, Actor.boxA);
                    self.posX = ((Actor.boxA[2] + Actor.boxA[0]) / 2) << 8;
                    self.clearFlags(0x40080000);
                }

                final Player level = MainCanvas.player;
                MainCanvas.player.fillBounds(1, Actor.boxA);
                Actor.copyBoxOf(self.actorId, Actor.boxB);

                // Once focusSet is true, other zones leave the focus fields as they are.
                if (!level.focusSet && game.GameMath.overlaps(Actor.boxA, Actor.boxB)) {
                    level.focusSet = true;
                    level.focusTop = Actor.boxB[1];
                    level.focusBottom = Actor.boxB[3];
                    level.focusPosX = self.posX;
                    level.focusFacing = self.facingDirection();
                }

                break;
            }

            // At load, values[3] becomes the height of one segment (this actor's bounds),
            // values[1] the number of whole segments that fit in the placed box, and values[0] the
            // rest angle 64. A box 96 pixels tall with 16-pixel segments gives 6 segments.
            case 32: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.fillBounds(1, Actor.boxA);
                    self.values[3] = Actor.boxA[3] - Actor.boxA[1];

                    Actor.copyBoxOf(self.actorId, Actor.boxA);
                    final int height = Actor.boxA[3] - Actor.boxA[1];

                    self.values[1] = height / self.values[3];
                    self.values[0] = 64;

                    self.clearFlags(0x40080000);
                }

                final Player level = MainCanvas.player;
                // Flag 0x80000100 is cleared only when the player is not in action 26 and the rope
                // is at rest; otherwise it is set.
                if (level.actionId != 26 && level.ropeAtRest) {
                    self.clearFlags(0x80000100);
                } else {
                    self.addFlags(0x80000100);
                }

                // A visible player in action 6 attaches to the first rope found while pathSet is
                // false; the path length is the number of segments times the segment height, in
                // pixels.
                if (!level.pathSet && self.canSee(level) && level.actionId == 6) {
                    level.pathSet = true;
                    level.pathActor = self.actorId;
                    level.pathForward = self.getStat(16399) == 1;
                    level.pathLength = self.values[1] * self.values[3];
                    level.pathStartX = self.posX;
                    level.pathStartY = self.posY;

                    // This block is skipped when the player left action 26 less than 15 ticks ago.
                    // With stat 16399 at 0, pathEnd is the full length; otherwise the grab point
                    // rounds down to a whole segment. A top edge 53 pixels below the anchor with
                    // 16-pixel segments gives values[2] = 3 and pathEnd = 48.
                    if (level.actionId != 26 && (level.prevAction != 26 || level.timer >= 15)) {
                        if (self.getStat(16399) == 0) {
                            level.pathEnd = level.pathLength;
                        } else {
                            level.fillBounds(1, Actor.boxA);
                            final int offset = Actor.boxA[1] - (self.posY >> 8);

                            self.values[2] = offset / self.values[3];
                            level.pathEnd = self.values[2] * self.values[3];
                        }
                    }
                }

                break;
            }

            // Each tick the cursor finds the actor under it, moves with the direction keys and
            // returns control when key 2048 is pressed.
            case 33: {
                final Actor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.clearFlags(0x40080000);
                    break;
                }

                Actor cursor = self;
                int index = MainCanvas.m_nStackTop;

                Actor hovered;
                // The scan follows NEXT from m_nStackTop and takes the first actor with type flag
                // 1 and flags 0x80000008, other than the cursor and the player, whose bounds
                // contain the cursor's pixel position.
                while (true) {
                    if (index < 0) {
                        hovered = null;
                        break;
                    }

                    final Actor candidate;
                    if ((candidate = MainCanvas.actors[index]).hasTypeFlag(1)
                        && candidate != cursor && candidate != MainCanvas.player
                        && candidate.hasFlags(0x80000008)
                    ) {
                        candidate.fillBounds(1, Actor.boxB);
                        if (game.GameMath.contains(Actor.boxB, cursor.posX >> 8, cursor.posY >> 8)) {
                            hovered = candidate;
                            break;
                        }
                    }

                    // The actors form a linked list through NEXT, which ends at a negative
                    // index.
                    index = MainCanvas.NEXT[index];
                }

                // Actor.lastTarget is set to null when no actor matched.
                Actor.lastTarget = hovered;

                final boolean left = InputHandler.isHeld(4);
                final boolean right = InputHandler.isHeld(8);
                final boolean up = InputHandler.isHeld(1);
                final boolean down = InputHandler.isHeld(2);
                int dx = 0;
                int dy = 0;
                // Each held direction moves the cursor 1280 (5 pixels) per tick, plus the growing
                // offset: holding right gives 1536, then 1792, then 2048, up to 3584 (14 pixels).
                if (left) {
                    dx = -1280;
                    if (yawOffset > -2304) {
                        yawOffset -= 256;
                    }
                }

                if (right) {
                    dx = 1280;
                    if (yawOffset < 2304) {
                        yawOffset += 256;
                    }
                }

                if (up) {
                    dy = -1280;
                    if (pitchOffset > -2304) {
                        pitchOffset -= 256;
                    }
                }

                if (down) {
                    dy = 1280;
                    if (pitchOffset < 2304) {
                        pitchOffset += 256;
                    }
                }

                // When either axis has no key held, its offset is reset to 0, so the speed-up
                // starts again from 5 pixels.
                if (dx == 0) {
                    yawOffset = 0;
                } else {
                    dx += yawOffset;
                }

                if (dy == 0) {
                    pitchOffset = 0;
                } else {
                    dy += pitchOffset;
                }

                self.posX += dx;
                self.posY += dy;
                // The position stays inside the map in pixels, and the upper edge counts as
                // inside: an x past the width becomes exactly the width.
                if (self.posX >> 8 >= MainCanvas.map.tileMap.width) {
                    self.posX = MainCanvas.map.tileMap.width << 8;
                }

                if (self.posX >> 8 < 0) {
                    self.posX = 0;
                }

                if (self.posY >> 8 >= MainCanvas.map.tileMap.height) {
                    self.posY = MainCanvas.map.tileMap.height << 8;
                }

                if (self.posY >> 8 < 0) {
                    self.posY = 0;
                }

                // On release the player returns to action 0, the flag 0x80000020 is cleared, the
                // viewport focus and the input are cleared, and the cursor is released.
                if (InputHandler.isPressed(2048)) {
                    MainCanvas.player.playAction(0, -1, true);
                    MainCanvas.player.clearFlags(0x80000020);
                    Viewport.focus = null;
                    InputHandler.clear();
                    self.release(false);
                    target = null;
                }

                // applyVelocity runs after the direct position change, so any velocity moves the
                // cursor as well.
                self.applyVelocity();
                break;
            }

            // Bonus pickup
            case 34: {
                // values[2] comes from stat 16399; the pickup can be collected only when it is -1.
                final ScriptedActor self = this;
                if (self.hasFlags(0x40080000)) {
                    self.values[2] = self.getStat(16399);
                    self.clearFlags(0x40080000);
                    break;
                }

                // Action 0 waits for the appearing animation to finish, then shows the kind's
                // animation, for example 10 + 3 * 1 = 13 for kind 1.
                switch (self.actionId) {
                    case 0: {
                        if (self.animation.hasMark(4)) {
                            self.setAction(1);
                            self.setAnimation(self.pickupAnims[1][0] + self.values[0] * 3);
                        }

                        break;
                    }
                    case 1: {
                        // Each rewarding animation has a taken animation with the next id. Any
                        // other animation id still moves to action 2, but gives no reward.
                        if (self.collidesWith(MainCanvas.player) && self.values[2] == -1) {
                            switch (self.animId) {
                                case 10: {
                                    Player.score += 500;
                                    // A char and an int joined after a string add as text, so the
                                    // popup reads as the label followed by "+500".
                                    self.addPopup(0, "\u5206\u6570" + '+' + 500, (byte) 1);
                                    self.setAnimation(11);
                                    break;
                                }
                                case 13: {
                                    MainCanvas.player.stats[37] += 10;
                                    self.addPopup(0, "\u624b\u96f7" + '+' + 10, (byte) 1);
                                    self.setAnimation(14);
                                    break;
                                }
                                case 16: {
                                    Player.items[3]++;
                                    self.setAnimation(17);
                                    break;
                                }
                                case 19: {
                                    Player.score += 1000;
                                    self.addPopup(0, "\u5206\u6570" + '+' + 1000, (byte) 1);
                                    self.setAnimation(20);
                                    break;
                                }
                                case 22: {
                                    Player.score += 2000;
                                    self.addPopup(0, "\u5206\u6570" + '+' + 2000, (byte) 1);
                                    self.setAnimation(23);
                                    break;
                                }
                            }
                            // Action 2 is set even when the animation id gives no reward, so one
                            // pickup can be collected only once.
                            self.setAction(2);
                        }
                        break;
                    }
                    case 2: {
                        if (self.animation.hasMark(4)) {
                            // The pickup is released only when its animation has finished and no
                            // text popups remain, so a popup is not cut short.
                            if (self.textPopups.size() == 0) {
                                self.release(false);
                            }
                        }
                        break;
                    }
                }

                break;
            }
        }

        return true;
    }

    /**
     * Returns true on every steps-th call and then counts from 0 again; a steps value of 1 or less
     * returns true on every call.
     */
    public final boolean tickCounterStep(final int steps) {
        if (ticks < 0) {
            ticks = 0;
        }

        if (++ticks < steps) {
            return false;
        }

        ticks = 0;
        return true;
    }

    /**
     * Casts a ray from the center of bounds 1 in the direction (dx, dy), draws it when color is
     * not negative, and returns the first actor hit, or null. A zero direction returns null at
     * once.
     */
    public final Actor raycastTarget(final int dx, final int dy, final boolean checkActors, final int color) {
        if (dx == 0 && dy == 0) {
            return null;
        }

        // The sum of the two edges shifted left 7 is their average shifted left 8, so x0 and y0
        // are the center in 8.8.
        fillBounds(1, Actor.boxA);

        int x0 = Actor.boxA[0] + Actor.boxA[2];
        x0 <<= 7;
        int y0 = Actor.boxA[1] + Actor.boxA[3];
        y0 <<= 7;

        // When len is the length of (dx, dy), each component becomes a unit value in 8.8, and the
        // shift left by 9 multiplies it by 512, so the sweep runs up to 512 pixels.
        int len = game.GameMath.distance(dx, dy);
        final int xInc = (dx << 8) / len << 9;
        final int yInc = (dy << 8) / len << 9;
        int result = sweepPath(x0, y0, x0 + xInc, y0 + yInc, true);
        // A sweep that ends without a tile, an edge or an actor returns -2 and draws nothing.
        if (result != -2 && color >= 0) {
            Hud.addBeam(color, x0 >> 8, y0 >> 8, lastX >> 8, lastY >> 8);
            if (xInc == 0) {
                // The second line sits one fixed-point unit lower across the beam's direction. It
                // lands on a different pixel only when the low byte is 0: x0 = 0x6400 gives pixel
                // 100 for the first line and 99 for the second.
                Hud.addBeam(color, (x0 - 1) >> 8, y0 >> 8, (lastX - 1) >> 8, lastY >> 8);
            } else if (yInc == 0) {
                Hud.addBeam(color, x0 >> 8, (y0 - 1) >> 8, lastX >> 8, (lastY - 1) >> 8);
            } else {
                Hud.addBeam(color, (x0 - 1) >> 8, (y0 - 1) >> 8, (lastX - 1) >> 8, (lastY - 1) >> 8);
            }
        }

        if (result >= 0) {
            // sweepPath returns an actorId, and m_actor maps it back to an index into
            // MainCanvas.actors.
            return MainCanvas.actors[MainCanvas.m_actor[result]];
        }

        return null;
    }

    /**
     * Returns the actorId of the first actor hit, -1 when a solid tile or the screen edge stops
     * it, or -2 when it reaches the end. lastX and lastY are left at the point where it stopped.
     */
    public final int sweepPath(final int startX, final int startY, final int endX, final int endY, final boolean checkActors) {
        int x = startX;
        int y = startY;
        int xInc = 0;
        int yInc = 0;
        int prevTX = -1;
        int prevTY = -1;
        int result = -2;
        // The step count is half the longer axis in pixels, so each step moves 2 pixels along that
        // axis: a 512-pixel sweep takes 256 steps of 512 units. With len at 0 the loop is skipped
        // and -2 is returned.
        int len = Math.max(Math.abs(endX - x), Math.abs(endY - y)) / 2 >> 8;

        if (len > 0) {
            xInc = (endX - x) / len;
            yInc = (endY - y) / len;
        }

        for (int i = 0; i < len; ++i) {
            int tX = (x >> 8) / 16;
            int tY = (y >> 8) / 16;
            // Tiles are 16 pixels, and a tile is tested only when the step enters a new one.
            if (tX != prevTX || tY != prevTY) {
                // A tile value of 10 or more stops the sweep, and so does a point on or outside
                // the visible screen rectangle. Both are checked before the actors, so a solid
                // tile at the same point returns -1.
                if (MainCanvas.map.tileMap.tileAt(tX, tY) >= 10
                    || x >> 8 <= Viewport.x || x >> 8 >= Viewport.x + Fonts.screenWidth
                    || y >> 8 <= Viewport.y || y >> 8 >= Viewport.y + Fonts.screenHeight
                ) {
                    result = -1;
                    break;
                }

                prevTX = tX;
                prevTY = tY;
            }

            // Actor boxes come from the animation's box offsets, with the bottom edge extended by
            // one pixel; the first match in list order wins.
            if (checkActors) {
                for (int index = MainCanvas.m_nStackTop; index >= 0; index = MainCanvas.NEXT[index]) {
                    final Actor other;
                    if ((other = MainCanvas.actors[index]) != this
                        && x >= other.posX + (other.animation.box[0] << 8)
                        && x <= other.posX + (other.animation.box[2] << 8)
                        && y >= other.posY + (other.animation.box[1] << 8)
                        && y <= other.posY + (other.animation.box[3] + 1 << 8)
                    ) {
                        result = other.actorId;
                        this.lastX = x;
                        this.lastY = y;
                        return result;
                    }
                }
            }

            x += xInc;
            y += yInc;
        }

        // Here lastX and lastY hold the point where the loop ended: the stop point, or the end
        // point when nothing was hit.
        this.lastX = x;
        lastY = y;
        return result;
    }

    /**
     * Class 32 draws its rope one segment at a time; every other class uses the base drawing.
     */
    public void draw(final Graphics graphics) {
        switch (GameData.classIds[typeId]) {
            case 32: {
                Graphics gfx = graphics;
                final Actor self = this;
                if (self.animation != null) {
                    // While the player climbs this rope, the angle and bend segment follow the
                    // player. When the player swings off it, easeSwing updates the angle;
                    // otherwise the angle returns to 64. In that last case values[2] keeps its
                    // last value.
                    if (MainCanvas.player.actionId == 26 && MainCanvas.player.pathActor == self.actorId) {
                        self.values[0] = MainCanvas.player.ropeAngle;
                        self.values[2] = MainCanvas.player.pathEnd / self.values[3];
                    } else {
                        if (!MainCanvas.player.ropeAtRest && MainCanvas.player.actionId != 26) {
                            if (MainCanvas.player.pathActor == self.actorId) {
                                MainCanvas.player.easeSwing();
                                self.values[0] = MainCanvas.player.ropeAngle;
                            }
                        } else {
                            self.values[0] = 64;
                        }
                    }

                    gfx.setColor(0xFF00);
                    int posX = self.posX;
                    int posY = self.posY;
                    int prevY = 0;

                    // There are values[1] + 1 paints. Segments up to values[2] follow the angle,
                    // with a length of values[3] pixels passed in 8.8, and the rest hang straight
                    // down. With 3 segments and values[2] = 1, the points are the anchor, one step
                    // along the angle, then 16 and 32 pixels below that step for 16-pixel
                    // segments.
                    for (int i = 0; i <= self.values[1]; ++i) {
                        int newX;
                        if (i == 0) {
                            newX = posX;
                            prevY = posY;
                        } else {
                            int newY;
                            if (i <= self.values[2]) {
                                newX = posX + game.GameMath.cosOf(self.values[3] << 8, self.values[0]);
                                newY = posY + game.GameMath.sinOf(self.values[3] << 8, self.values[0]);
                            } else {
                                newX = posX;
                                newY = posY + (self.values[3] << 8);
                            }

                            prevY = newY;
                        }

                        self.animation.setPosition(newX >> 8, prevY >> 8);
                        self.animation.paint(gfx, null);
                        posX = newX;
                        posY = prevY;
                    }
                }
                break;
            }
            default: {
                super.draw(graphics);
                break;
            }
        }
    }

    /**
     * Returns a new two-row array on each call: Actor.savedWords, then an empty row.
     */
    public final byte[][] getSavedFields() {
        return new byte[][]{Actor.savedWords, {}};
    }
}
