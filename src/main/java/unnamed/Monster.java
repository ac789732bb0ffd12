/*
 * Runs the behaviour of several enemy kinds, picked each frame in updateLogic by
 * GameData.classIds[typeId]: a contact trap (27), a marker that jumps to the player and then
 * lunges (28), a ground fighter (52), a flyer (53), a mover released when blocked or off screen
 * (54), a bouncing projectile (55) and a multi-phase part (201). Each update runs the base Actor
 * update first. A class's first frame loads its parameters from getStat, and later frames step the
 * current actionId. startNextAction and chooseFlyerAction pick the next action by testing one
 * percent roll against cumulative thresholds. playAnimation and playPose map action ids to
 * animation ids through static tables, and the code shares the static scratch boxes Actor.boxA and
 * Actor.boxB.
 */
package unnamed;

import game.GameMath;
import game.MainCanvas;
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
    /**
     * Percent thresholds loaded in the class-52 setup. startNextAction tests one roll against them
     * in order, so each acts as an upper bound of a band that starts where the previous threshold
     * ends, not as an independent chance.
     */
    private short chanceWalk;
    private short chanceRun;
    private short chanceJump;
    private short chanceTurn;
    private short chanceHide;
    private short chanceFlee;
    private short chanceIdle;
    private short chanceSleep;
    private short chanceAlert;
    /**
     * Chance of turning away and walking when a hide or flee pick finds the player out of sight;
     * the class-52 setup overwrites this default of 40 with a stat.
     */
    private short chanceRetreat = 40;
    private short chanceSwitch;
    private short healthThreshold;
    /**
     * Percent chance that a hurt reaction turns into a counterattack, rolled once per reaction in
     * action 5.
     */
    private short chanceStart;
    /**
     * Timeouts are counted in frames: timer grows by getStepCount() each frame and is compared
     * with timeout * getStepCount(). With timeoutIdle 12 and a step count of 2, timer gains 2 a
     * frame against a limit of 24, which it reaches after 12 frames.
     */
    private short timeoutRun;
    private short timeoutAttack;
    private short timeoutFlee;
    private short timeoutIdle;
    /**
     * Attack variant 0..3 chosen by startNextAction; playAnimation case 3 and updateLogic case 3
     * read it to pick the attack animation and hit effects.
     */
    private short moveState;
    private short attackRange;
    private short stunTime;
    private short hurtTime;
    /**
     * Horizontal pixel distance within which hasLineOfSight treats the player as seen when
     * choosing idle, hide and flee actions.
     */
    private short sightRange;
    /**
     * Animation id of the hurt pose that led into animIds[5][4]; on death it picks the matching
     * death animation, then it is cleared to 0.
     */
    private short savedPose;
    // Set from stats in the first update of types 52 and 201: aimX is the boss actorId this part
    // belongs to, aimY picks the wake-up condition, aimZ a health level, aimW an actor id.
    private boolean aiming;
    public short aimX;
    private short aimY;
    private short aimZ;
    private short aimW;

    /**
     * Returns a new outer array each call, pairing the shared Actor.savedWords with an empty byte
     * array.
     */
    public final byte[][] getSavedFields() {
        return new byte[][] { Actor.savedWords, new byte[0] };
    }

    /**
     * Rows are indexed by action id and playAnimation uses column 0. Row 3 holds the attack
     * variants for moveState 0, 1 and 2. Row 4 holds the death animations chosen by savedPose, and
     * row 5 the hurt animations that the action-5 code tells apart.
     */
    private static int[][] animIds = new int[][] {
            { 4, 4 },
            { 6 },
            { -1 },
            { 5, 7, 8 },
            { 23, 23, 23 },
            { 0, 1, 2, 21, 20, 3 },
            new int[0],
            { -1 },
            { -1 },
            { 19 },
            { 6 },
            { -1 },
            new int[0],
            new int[0] };
    /**
     * Animation per phase of class 201: row 0 is played by the setup, rows 1..4 are cycled, and
     * row 5 is the death animation.
     */
    private static final byte[][] animIdsB = {{ 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }};
    /**
     * Class-201 phase; starts at 0, and the cycle in updateLogic never returns to 0. From 4 it
     * goes 5 % 5 = 0, which is bumped to 1.
     */
    private short phaseIndex = 0;
    /**
     * Static, so all Monster instances share one counter, and each class-201 actor decrements it
     * in its own update. Counting down from 4, the values 4 and 3 move an actor up one pixel (256
     * in fixed point), and 2 and 1 move it back down.
     */
    public static short pushCount = 0;
    /**
     * Lets action 5 roll for a counterattack only on the first frame of a hurt reaction; it is
     * re-armed when a hurt-state animation reports mark 4.
     */
    private boolean readyFlag = true;

    /**
     * In canvas state 15, an actor in action 4 stops being drawn once its animation has mark 4,
     * the same mark updateLogic waits on before releasing it. An actor in action 5 gets an extra
     * updateLogic call from inside draw.
     */
    public final void draw(Graphics g) {
        if (MainCanvas.curState == 15) {
            if (actionId == 4) {
                if (animation.hasMark(4))
                    return;
            } else {
                if (actionId == 5)
                    updateLogic();
            }
        }
        super.draw(g);
    }

    public final void reset() {
        // Actors with type flag 8 drop their collision data and contacts and get these collFlags
        // bits set before the base reset runs.
        if (hasTypeFlag(8)) {
            resetCollision();
            clearContacts();
            collFlags |= 0x1000001;
        }
        super.reset();
    }

    /**
     * Sets the action through Actor.setAction, then, when apply is true, picks the animation from
     * animIds by the new actionId. It returns true in every case, and action ids without a case
     * get no animation change.
     */
    private boolean playAnimation(int action, boolean apply) {
        super.setAction(action);
        if (apply) {
            switch (actionId) {
            case 0:
                setAnimation(animIds[0][0]);
                break;
            case 1:
                setAnimation(animIds[1][0]);
                break;
            case 2:
                setAnimation(animIds[2][0]);
                break;
            case 3:
                // Saved first because the in-range branch below overwrites moveState with 0.
                short previousState = moveState;
                // a close target resets the attack to the first variant
                if (hasLineOfSight(attackRange, true)) {
                    moveState = 0;
                    setAnimation(animIds[3][0]);
                    break;
                }
                // Out of range, variants 1 and 2 use their own columns and variant 3 uses
                // animation 11. Variant 0 leaves the current animation in place.
                if (previousState == 1) {
                    setAnimation(animIds[3][1]);
                } else if (previousState == 2) {
                    setAnimation(animIds[3][2]);
                } else if (previousState == 3) {
                    setAnimation(11);
                }
                break;
            case 4:
                setAnimation(animIds[4][0]);
                break;
            case 7:
                setAnimation(animIds[7][0]);
                break;
            case 8:
                setAnimation(animIds[8][0]);
                break;
            case 9:
                setAnimation(animIds[9][0]);
                break;
            case 10:
                setAnimation(animIds[10][0]);
                // Reverses horizontal velocity as the action starts, so a monster entering action
                // 10 moves away along its current line.
                velX = -velX;
                break;
            case 11:
                setAnimation(animIds[11][0]);
                break;
            case 12:
                setAnimation(animIds[12][0]);
                break;
            }
        }
        return true;
    }

    /**
     * Animation ids for class 27 (rows 0 and 1) and, below, class 28 (rows 0, 1 and 3).
     */
    private static final byte[][] stateIdsA = {{ 0 },{ 1 }, { -1 }, { -1 }};
    private static final byte[][] stateIdsB = {{ 0 },{ 1 }, { -1 }, { 2 }};

    /**
     * Runs the base update, then the class-specific step. It returns false only when the base
     * update fails; every class path that finishes clears initialized and returns true.
     */
    public final boolean updateLogic() {
        short code;
        // Types 52 and 201 copy aiming into aiEnabled before the base update, so the base class
        // sees the aiming state from the previous frame.
        if ((code = GameData.classIds[typeId]) == 52 || code == 201)
            aiEnabled = aiming;
        // A failed base update skips the class logic and leaves initialized untouched.
        if (!super.updateLogic())
            return false;
        switch (code) {
        case 27:
            // On the first frame the flags are only cleared; the trap starts working on the next
            // frame.
            if (hasFlags(1074266112)) {
                clearFlags(1074266112);
                break;
            }
            fillBounds(1, Actor.boxA);
            // A zero-width or zero-height box 1 means no active box this frame, so nothing is
            // checked.
            if (Actor.boxA[0] == Actor.boxA[2] || Actor.boxA[1] == Actor.boxA[3])
                break;
            MainCanvas.player.fillBounds(1, Actor.boxB);
            // The resting animation switches to the triggered one as soon as box 1 overlaps the
            // player's box 1.
            if (animId == stateIdsA[0][0] && GameMath.overlaps(Actor.boxA, Actor.boxB))
                setAnimation(stateIdsA[1][0]);
            // When the triggered animation reaches mark 4 the trap resets to rest. Otherwise, once
            // any animation has finished, a hit on the player costs 10 damage.
            if (animId == stateIdsA[1][0] && animation.hasMark(4))
                setAnimation(stateIdsA[0][0]);
            else if (isAnimFinished())
                if (attackHits(MainCanvas.player))
                    MainCanvas.player.takeDamage(10);
            break;
        case 28:
            if (hasFlags(1074266112)) {
                clearFlags(1074266112);
                // values[1] is a speed in pixels and values[2] the number of frames to wait before
                // the lunge.
                values[0] = getStat(16399);
                values[1] = getStat(16400);
                values[2] = getStat(16401);
                break;
            }
            if (stateIdsB[0][0] == animId) {
                // Locks on once: it saves the player's pixel position in values[4..5] and its own
                // in values[6..7], sets values[3] to 1 and moves itself to the player's x, at the
                // midpoint of entries 1 and 3 of its own box.
                if (canSee(MainCanvas.player) && values[3] == 0) {
                    Actor.copyBoxOf(actorId, Actor.boxB);
                    values[4] = MainCanvas.player.posX >> 8;
                    values[5] = MainCanvas.player.posY >> 8;
                    values[3] = 1;
                    values[6] = posX >> 8;
                    values[7] = posY >> 8;
                    posX = values[4] << 8;
                    posY = ((Actor.boxB[1] + Actor.boxB[3]) / 2) << 8; 
                }
                if (values[3] == 1) {
                    addFlags(-2147483640);
                    // timer counts frames while locked; on reaching values[2] the actor goes back
                    // to its saved spot and starts the lunge animation.
                    timer = (short) (timer + 1);
                    if (timer >= values[2]) {
                        posX = values[6] << 8;
                        posY = values[7] << 8;
                        setAnimation(stateIdsB[1][0]);
                    }
                }
                
            } else if (stateIdsB[1][0] == animId) {
                // Lunges toward the saved player position using values[1] converted to fixed
                // point. On arrival it switches to the row-3 animation and is released when that
                // ends, damaging the player along the way.
                if (moveTowards(values[4] << 8, values[5] << 8, values[1] << 8))
                    setAnimation(stateIdsB[3][0]);
                attackPlayer();
            } else if (stateIdsB[3][0] == animId) {
                attackPlayer();
                if (animation.hasMark(4))
                    release(false);
            }
            break;
        case 52:
            if (hasFlags(1074266112)) {
                clearFlags(1074266112);
                dropToGround();
                // stats[1], the value tested as health throughout this class, and stats[2] both
                // start from the same stat.
                stats[1] = stats[2] = getStat(16399);  
                stats[5] = getStat(16400);    
                chanceWalk = getStat(16401);
                chanceRun = getStat(16402);
                chanceJump = getStat(16403);
                chanceTurn = getStat(16404);
                chanceHide = getStat(16405);
                chanceFlee = getStat(16406);
                chanceIdle = getStat(16407);
                chanceSleep = getStat(16408);
                chanceSwitch = getStat(16412);
                chanceRetreat = getStat(16413);
                chanceAlert = getStat(16411);
                chanceStart = getStat(16410);
                timeoutRun = getStat(16415);
                timeoutAttack = getStat(16416);
                timeoutFlee = getStat(16417);
                timeoutIdle = getStat(16418);
                healthThreshold = getStat(16414);
                sightRange = getStat(16419);
                attackRange = getStat(16420);
                stunTime = getStat(16421);
                hurtTime = getStat(16422);
                stats[27] = getStat(16426);
                dropIds[0] = getStat(16425);
                Actor.dropHealth = getStat(16424);
                aimX = getStat(16428);
                aimY = getStat(16429);
                aimZ = getStat(16430);
                aimW = getStat(16431);
                attackable = getStat(16433) == 1;
                hidden = getStat(16434) == 1;
                // Starts idle with the action-0 animation before the path is set up.
                playAnimation(0, true);
                initPath();
                break;
            }
            // Nothing else runs until the wake-up condition in getAnimSpanX is met. No code in
            // this class sets aiming back to false, so it is checked only until it first succeeds.
            if (!aiming) {
                aiming = getAnimSpanX();
                break;
            }
            if (Actor.isRecordTagged(actorId, -2147483520))
                break;
            // A hit puts the monster in action 5 without choosing an animation here, and turns it
            // to face the player.
            if (hasFlags(1074790400)) {
                setAction(5);
                clearFlags(1074790400);
                if (!isFacing(MainCanvas.player)) {
                    turnAround();
                }
            }
            checkLowHpSpawn(0);
            updateMovement();
            switch (actionId) {
            case 0:
                timer = (short) (timer + getStepCount());
                // While idle the monster turns toward the player only when the player is within
                // sightRange.
                if (!isFacing(MainCanvas.player) && hasLineOfSight(sightRange, false)) 
                    turnAround();
                if (timer >= timeoutIdle * getStepCount())
                    startNextAction();
                // Losing ground below switches to the falling action 9.
                if (!blockedBelow) {
                    playAnimation(9, true);
                }
                break;

            case 1:
                timer = (short) (timer + getStepCount());
                // Actions 1 and 2 reverse at a wall or at the end of the floor, so the monster
                // patrols within its platform.
                if (wallOrLedgeAhead()) {
                    turnAround();
                }
                if (timer >= timeoutRun * getStepCount())
                    startNextAction();
                break;

            case 2:
                timer = (short) (timer + getStepCount());
                if (wallOrLedgeAhead()) {
                    turnAround();
                }
                if (timer >= timeoutFlee * getStepCount())
                    startNextAction();
                break;

            case 3:
                // Variants 1, 2 and 3 spawn hit effect 0 on every frame of the attack; variant 0
                // spawns none.
                if (moveState == 1 || moveState == 3) {
                    spawnHitEffect((short) 0);
                } else
                    if (moveState == 2) {
                        spawnHitEffect((short) 0);
                    }
                if (animation.hasMark(4)) {
                    startNextAction();
                }
                attackPlayer();
                break;

            case 4:
                if (animation.hasMark(4)) {
                    release(false);
                }
                break;

            case 5:
                // Only on the first frame of a hurt reaction can chanceStart trigger a
                // counterattack, and readyFlag is re-armed when the animation ends. A killing hit
                // rolls none: the death below follows the hurt.
                if (animId == animIds[5][0] || animId == animIds[5][1]) {
                    boolean roll;
                    if (readyFlag) {
                        readyFlag = false;
                        if (stats[1] > 0 && GameMath.randomRange(0, 100) < chanceStart) {
                            cooldown = 10;
                            roll = true;
                        } else {
                            roll = false;
                        }
                    } else {
                        roll = false;
                    }
                    if (roll) {
                        playAnimation(3, true);
                        break;
                    }
                }
                // At the end of a hurt animation: the two counterable hurts return to idle and
                // clear mark 8. Hurts [5][2] and [5][5] chain into [5][4], remembering which one
                // led there in savedPose. After [5][4] the monster goes on alert with chanceAlert,
                // otherwise idle.
                if (animation.hasMark(4)) {
                    readyFlag = true;
                    if (animId == animIds[5][0] || animId == animIds[5][1]) {
                        playAnimation(0, true);
                        animation.clearMark(8);
                    } else 
                        if (animId == animIds[5][2] || animId == animIds[5][5]) {
                            savedPose = (short) animId;
                            setAnimation(animIds[5][4]);
                        } else 
                if (animId == animIds[5][4]) {
                    if (rollChance(chanceAlert)) {
                        playAnimation(8, true);
                    } else {
                        playAnimation(0, true);
                    }
                }
                // Checked only when a hurt animation ends. A dead monster enters action 4 without
                // the table animation; savedPose picks the death animation, and the default is row
                // 4 column 0.
                if (stats[1] <= 0) {
                    playAnimation(4, false);
                    if (savedPose == animIds[5][2])
                        setAnimation(animIds[4][1]);
                    else
                        if (savedPose == animIds[5][5])
                            setAnimation(animIds[4][2]);
                        else
                            setAnimation(animIds[4][0]);
                    savedPose = 0;
                } else {
                        if (rollChance(chanceSwitch) && stats[1] <= healthThreshold) {}
                }
            }
                break;

            case 7:
                if (animation.hasMark(4)) {
                    startNextAction();
                }
                break;

            case 8:
                timer = (short) (timer + 1);
                // Leaves the alert action on the first frame in which timer is not negative.
                if (timer >= 0) {
                    startNextAction();
                }
                break;

            case 9:
                 // Keeps the falling animation until blockedBelow reports ground, then returns to
                 // idle.
                 if (blockedBelow) {
                    playAnimation(0, true);
                    break;
                }
                setAnimation(animIds[9][0]);
                break;

            case 10:
                timer = (short) (timer + getStepCount());
                // Action 10 lasts up to timeoutAttack frames and ends early at a wall or when
                // there is no ground ahead.
                if (timer < timeoutAttack * getStepCount() && !blockedAhead && groundAhead) {
                    break;
                }
                startNextAction();
                break;
            case 12:
                boolean onScreen;
                // Action 12 ends by releasing the monster once its box no longer overlaps the
                // viewport.
                if ((onScreen = GameMath.overlaps(Viewport.rect, Actor.copyBoxOf(actorId, Actor.boxA))) == false)
                    release(false);
            }
            // A pending viewport value is turned into a hit effect by this class-52 monster after
            // its action step.
            if (Viewport.pendingMove)
                spawnHitEffect(Viewport.pendingValue);   
            break;
        case 53:
            
            if (hasFlags(1074266112)) {
                clearFlags(1074266112);
                // Fixed cumulative bands for chooseFlyerAction: a roll up to 30 idles, up to 60
                // repositions, up to 80 attacks and up to 100 drifts.
                chanceIdle = 30;
                chanceTurn = 60;
                chanceHide = 80;
                chanceFlee = 100;
                timeoutIdle = 12;
                timeoutAttack = 6;
                stats[1] = stats[2] = 1000;
                chooseFlyerAction();
                break;
            }
            // On a hit the flyer plays pose 4 if dead, or pose 5 with a cooldown of 10. Mark 4,
            // which cases 4 and 5 wait on, is cleared and mark 8 is set, and the flyer turns to
            // the player.
            if (hasFlags(1074790400)) {
                if (stats[1] <= 0) {
                    playPose(4, true);
                } else {
                    cooldown = 10;
                    playPose(5, true);
                }
                clearFlags(1074790400);
                animation.clearMark(4);
                animation.setMark(8);
                if (!isFacing(MainCanvas.player)) {
                    turnAround();
                }
            }
            switch (actionId) {
            case 0:
                timer = (short) (timer + getStepCount());
                if (!isFacing(MainCanvas.player))
                    turnAround();
                if (timer >= timeoutIdle * getStepCount()) {
                    chooseFlyerAction();
                }
                break;
            case 1:
                if (!isFacing(MainCanvas.player))
                    turnAround();
                // moveTowards returns true on arrival. The third argument is in fixed point, 1536
                // being 6 pixels; the dive in action 2 uses 2560 (10 pixels) and actions 10 and 13
                // use 2048 (8 pixels).
                if (moveTowards(targetX, targetY2, 1536)) {
                    chooseFlyerAction();
                }
                break;
            case 2:
                if (!isFacing(MainCanvas.player))
                    turnAround();
                if (moveTowards(targetX, targetY2, 2560))
                    playPose(3, true);
                break;
            case 3:
                // After the attack or hurt pose ends, the flyer withdraws to a point offsetX left
                // of and offsetY above the player (pose 13), then idles on arrival.
                if (animation.hasMark(4)) {
                    targetX = (MainCanvas.player.posX - offsetX);
                    targetY2 = (MainCanvas.player.posY - offsetY);
                    playPose(13, true);
                }
                attackPlayer();
                break;
            case 4:
                if (animation.hasMark(4)) {
                    release(false);
                }
                break;
            case 5:
                if (animation.hasMark(4)) {
                    targetX = (MainCanvas.player.posX - offsetX);
                    targetY2 = (MainCanvas.player.posY - offsetY);
                    playPose(13, true);
                }
                break;
            case 10:
                if (moveTowards(targetX, targetY2, 2048))
                    chooseFlyerAction();
                break;
            case 13:
                if (moveTowards(targetX, targetY2, 2048))
                    playPose(0, true);
                break;
            }
            break;
        case 54:
            // Moves, fills box 1 and scans tiles in its facing direction; it is released when
            // blocked ahead or when box 1 leaves the viewport, and it calls the player's
            // attackNearby every frame it updates.
            updateMovement();
            fillBounds(1, Actor.boxA);
            scanTiles(Actor.boxA, facingDirection());
            boolean onScreen = GameMath.overlaps(Viewport.rect, Actor.boxA);
            if (blockedAhead || onScreen == false) {
                release(false);
            }
            MainCanvas.player.attackNearby();
            break;         
            
        case 55:
            if (hasFlags(1074266112)) {                    
                clearFlags(1074266112);
                break;
            }
            // timer counts frames from the first active frame.
            timer = (short) (timer + 1);
            updateMovement();
            switch (actionId) {
            case 0:
                if (blockedAhead) {
                    turnAround();
                    velX /= 2;
                }
                // Landing while falling: slow horizontal speed (below 128 either way) stops the
                // projectile and resets its frame. Otherwise it bounces up with a third of its
                // fall speed and half its horizontal speed. From velY 900 and velX 400 it leaves
                // at -300 and 200. At 200 it still bounces, at 100 it stops, and a stopped
                // projectile gets velY = -accelY.
                if (velY > 0) {
                    if (blockedBelow) {
                        if (velX < 128 && velX > -128) {
                            velX = 0;
                            animation.frame = -1;
                        }
                        if (velX != 0) {
                            velY /= -3;
                            velX /= 2;
                        } else {
                            velY = (short) -accelY;
                        }
                    }
                }
                everyTicks(30);
                // boxA is filled once here and reused by burstOnContact for each actor tested in
                // the loop below.
                fillBounds(1, Actor.boxA);
                Actor actorPtr = null;
                // Walks the linked actor list from m_nStackTop through NEXT until -1 and tests
                // every other actor with type flag bit 1, positive stats[1], no cooldown and the
                // given flags for contact.
                for (int i = MainCanvas.m_nStackTop; i != -1; i = MainCanvas.NEXT[i]) {
                    actorPtr = MainCanvas.actors[i];
                    if ((actorPtr != this)
                            && (((GameData.typeFlags[actorPtr.typeId]) & 1) != 0)
                            && (actorPtr.stats[1] > 0)
                            && (actorPtr.cooldown <= 0)
                            && actorPtr.hasFlags(-2147483640))
                        burstOnContact(actorPtr);
                }
                break;
            case 1:
                // Once burst, the projectile damages the player and nearby actors each frame until
                // its animation reports mark 4.
                attackPlayer();
                attackNearby();
                if (animation.hasMark(4)) {
                    release(false);
                }
                break;
            }            
            break;
        case 201:
            if (hasFlags(1074266112)) {
                clearFlags(1074266112);
                stats[5] = getStat(16403);
                stats[1] = stats[2] = getStat(16399);
                stats[27] = getStat(16402);
                aimX = getStat(16400);
                attackable = getStat(16401) == 1;
                aimY = getStat(16404);
                aimZ = getStat(16405);
                aimW = getStat(16406);
                initPath();                      
                // Starts on phase 0's animation; the cycle below moves on to phases 1..4.
                setAnimation(animIdsB[phaseIndex][0]);
                break;
            }
            if (!aiming) {
                aiming = getAnimSpanX();
                break;
            }
            if (Actor.isRecordTagged(actorId, -2147483520))
                break;
            // At zero or less health the part switches once to action 4 and the death animation.
            // It is released when that animation reaches mark 4; until then each finished
            // animation spawns a burst from effect index 16 plus the current frame value.
            if (stats[1] <= 0) {
                if (animId != animIdsB[5][0]) {
                    setAction(4);
                    setAnimation(animIdsB[5][0]);
                }
                
                if (animId == animIdsB[5][0] && animation.hasMark(4)) {
                    release(false);
                } else 
                    if (isAnimFinished())
                        if (animId == animIdsB[5][0])
                            spawnBurst(getAnimFrameValue() + 16);
                break;
            }
            // In stage 8 the part moves right one pixel per frame, the viewport target follows at
            // 45 pixels ahead and fixed height 223, and the player takes 100 damage while
            // overlapping its box 1.
            if (MainCanvas.enterStage == 8) { 
                posX += 256;
               Viewport.targetX = (posX >> 8) + 45;
               Viewport.targetY = 223;
                MainCanvas.player.fillBounds(1, Actor.boxA);
                fillBounds(1, Actor.boxB);
                if (GameMath.overlaps(Actor.boxA, Actor.boxB))
                    MainCanvas.player.takeDamage(100);
           }
            if (animation.hasMark(4)) {
                // cycle through phases 1..4
                phaseIndex++;
                phaseIndex %= 5;
                if (phaseIndex == 0)
                    phaseIndex++;
                setAnimation(animIdsB[phaseIndex][0]);  
            }            
            if (pushCount > 2) {
                posY -= 256;
                pushCount = (short) (pushCount - 1);
            } else if (pushCount > 0) {
                posY += 256;    
                pushCount = (short) (pushCount - 1);
            }
            // Each finished animation spawns hit effect 0; a pending hit is consumed here and
            // shown as the burst from effect index 16.
            if (isAnimFinished()) {
                spawnHitEffect((short) 0);
                if (hasFlags(1074790400)) { 
                    clearFlags(1074790400);
                    spawnBurst(16);
                }
            }

        }       
        initialized = false;
        return true;
    }

    /**
     * Works in whole pixels (positions shifted down by 8). With checkFacing the player must be on
     * the side that matches the facing flag, then pass a vertical check and one of two overlap
     * tests. Finally the horizontal gap must be within range: myX 100, otherX 130 and range 40
     * give 30 ≤ 40, so true.
     */
    private boolean hasLineOfSight(int range, boolean checkFacing) {
        Actor player = MainCanvas.player;
        int myX = posX >> 8;
        int myY = posY >> 8;
        int otherX = player.posX >> 8;
        int otherY = player.posY >> 8;
        // The vertical tests are measured from the monster's y offset by box entry 1 of the
        // current animation.
        int footY = myY + animation.box[1];
        if (checkFacing && (myX > otherX) != hasFlags(-2147483647))
            return false;
        if ((Math.abs(otherY - footY) >> 8) >= 63)
            return false;
        // The test passes if the player's y offset by either stat 3 or stat 1 lines up with that
        // point under GameMath.overlaps.
        if (!GameMath.overlaps(myX, footY, otherX, otherY + player.getStat(3))) {
            if (!GameMath.overlaps(myX, footY, otherX, otherY + player.getStat(1)))
                return false;
        }
        if (Math.abs(myX - otherX) <= range)
            return true;
        return false;
    }

    /**
     * Draws rolls until one sets an action. A roll up to 25 picks attack variant 3 whatever the
     * stats say; later bands follow the chance fields in order. With chanceWalk 40 and chanceRun
     * 55, a roll of 50 passes 25 and 40 and stops at 55, giving attack variant 1. A roll above
     * every threshold leaves the current action as it is.
     */
    private void startNextAction() {
        int step;
        int move;
        while (true) {
            step = GameMath.randomRange(0, 100);
            if (tileFlags(step, 25)) {
                moveState = 3;
                move = 3;
            } else if (tileFlags(step, chanceWalk)) {
                moveState = 0;
                move = 3;
            } else if (tileFlags(step, chanceRun)) {
                moveState = 1;
                move = 3;
            } else if (tileFlags(step, chanceJump)) {
                moveState = 2;
                move = 3;
            } else if (tileFlags(step, chanceTurn)) {
                move = 1;
            } else if (tileFlags(step, chanceHide)) {
                move = 2;
            } else if (tileFlags(step, chanceFlee)) {
                move = 10;
            } else if (tileFlags(step, chanceIdle)) {
                move = 0;
            } else if (tileFlags(step, chanceSleep)) {
                move = 6;
            } else {
                move = -1;
            }
           switch (move) {
            case 0:
                if (!isFacing(MainCanvas.player) && hasLineOfSight(sightRange, false))
                    turnAround();
                playAnimation(0, true);
                return;
            case 1:
                if (!isFacing(MainCanvas.player) && hasLineOfSight(sightRange, false))
                    turnAround();
                playAnimation(1, true);
                return;
            // A hide pick hides only when the player is in sight. Otherwise it turns away and
            // walks with chanceRetreat, or starts the whole choice again.
            case 2:
                if (!isFacing(MainCanvas.player) && hasLineOfSight(sightRange, false))
                    turnAround();
                if (hasLineOfSight(sightRange, false)) {
                    playAnimation(2, true);
                    return;
                }
                if (rollChance(chanceRetreat)) {
                    turnAround();
                    playAnimation(1, true);
                } else {
                    startNextAction();
                }
                return;
            case 3:
                playAnimation(3, true);
                return;
            // A flee pick works the same way, but when both tests fail it rerolls inside this loop
            // instead of recursing.
            case 10:
                if (hasLineOfSight(sightRange, false)) {
                    playAnimation(10, true);
                    return;                             
                }
                if (rollChance(chanceRetreat)) {
                    turnAround();
                    playAnimation(1, true);
                    return;
                }
                // out of sight and no retreat: roll again
                continue;
           }
            break;
        }
    }

    /**
     * Uses attack box 2 unless Pending.pendingBounds supplies one, which is consumed so it applies
     * to only one burst. A box whose two corners match spawns nothing. Outside the death animation
     * the effect goes at the box's first corner; during death it goes at the actor's pixel
     * position plus entries 2 and 3.
     */
    private void spawnBurst(int effectIndex) {
        copyAttackBox(2, Actor.boxA);
        if (Pending.pendingBounds != null) {
            System.arraycopy(Pending.pendingBounds, 0, Actor.boxA, 0, 4);
        }
        Pending.pendingBounds = null;
        if (Actor.boxA[0] == Actor.boxA[2]
                && Actor.boxA[1] == Actor.boxA[3]) {
            return;
        } else if (animId != animIdsB[5][0])
            MainCanvas.overlay.spawn(FxTable.ids[effectIndex],
                                     Actor.boxA[0],
                                     Actor.boxA[1],
                                     hasFlags(-2147483647),
                                     (short)2);
        else
             MainCanvas.overlay.spawn(FxTable.ids[effectIndex],
                                      (posX >> 8) + Actor.boxA[2],
                                      (posY >> 8) + Actor.boxA[3],
                                      hasFlags(-2147483647),
                                      (short)2);
    }

    /**
     * Wake-up test chosen by aimY: 0 passes once aimX is not -1, and 1 once the actor's box
     * overlaps the viewport. 2 passes when the monster listed in World.entries with actorId aimW
     * is in action 4. 3 passes when actor aimW's stats[1] is at most aimZ. Any other aimY, or aimW
     * of -1, gives false.
     */
    private boolean getAnimSpanX() {
        switch (aimY) {
        case 0:
            if (aimX == -1)
                break;
            else
                return true;
        case 1:
            Actor.copyBoxOf(actorId, Actor.boxA);
            if (GameMath.overlaps(Viewport.rect, Actor.boxA)) {
                return true;
            }
            break;
        case 2: 
            if (aimW == -1)
                break;
            else
             for (int i = 0; i < World.entries.size(); i++) { 
                // World entries are stored as decimal strings of actor indexes.
                int parseInt = Integer.parseInt((String) World.entries.elementAt(i));
                if (MainCanvas.actors[parseInt].hasTypeFlag(1)) {
                    // The cast assumes every actor with type flag 1 is a Monster.
                    Monster m = (Monster) MainCanvas.actors[parseInt];
                    if (m.actorId == aimW)
                        if (m.actionId == 4)
                            return true;
                }
            }
            break;
        case 3:
            if (aimW == -1)
                break;
            else {
                // aimW is an actor id, mapped through m_actor to an array index.
                Monster m = (Monster) MainCanvas.actors[MainCanvas.m_actor[aimW]];
                if (m.stats[1] <= aimZ) {
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * True when a fresh roll is at most chance, so chanceRetreat 40 succeeds on rolls 0..40.
     */
    private static boolean rollChance(int chance) {
        int roll = GameMath.randomRange(0, 100);
        if (roll <= chance)
            return true;
        return false;
    }

    /**
     * Same comparison as rollChance but on a roll supplied by the caller, so one roll can be
     * tested against several cumulative thresholds.
     */
    private static boolean tileFlags(int step, int chance) {
        if (step <= chance)
            return true;
        return false;
    }

    /**
     * True when a wall blocks the way or there is no ground ahead.
     */
    private boolean wallOrLedgeAhead() {
        if (!blockedAhead && groundAhead)
            return false;
        return true;
    }
    /**
     * Fixed-point distances used by the flyer: offsetX is 80 pixels and offsetY 120 pixels for
     * repositioning and withdrawing, and both spreads are 30 pixels for the dive.
     */
    private short offsetX = 20480;
    private short offsetY = 30720;
    private short spreadX = 7680;
    private short spreadY = 7680;
    /**
     * Fixed-point destination of the flyer's current move, set by chooseFlyerAction and by the end
     * of attack and hurt poses.
     */
    private int targetX;
    private int targetY2;
    private int randRoll;

    /**
     * Uses the same cumulative banding as startNextAction on the four flyer chances. With the
     * class-53 setup a roll of 70 passes 30 and 60 and stops at 80, so the flyer dives. A roll
     * above chanceFlee sets nothing.
     */
    private void chooseFlyerAction() {
        int move;
        int r1 = GameMath.randomRange(0, 100);
        if (tileFlags(r1, chanceIdle)) {
            move = 0;
        } else if (tileFlags(r1, chanceTurn)) {
            move = 1;
        } else if (tileFlags(r1, chanceHide)) {
            move = 2; 
        } else if (tileFlags(r1, chanceFlee)) {
            move = 10;
        } else {
            move = -1;
        }
        switch (move) { 
        case 0:    
            if (!isFacing(MainCanvas.player)) {
                turnAround();
            }
            playPose(0, true);
            return;
        case 1:
            if (!isFacing(MainCanvas.player)) {
                turnAround();
            }          
            // Picks a random side of the player, 80 pixels out and 120 pixels up. If that equals
            // the current target the whole choice is made again, so a repositioning move always
            // changes the target.
            int currentX = targetX;
            int currentY = targetY2;
            randRoll = GameMath.randomRange(0, 100);
            if (tileFlags(randRoll, 50)) 
                targetX = (MainCanvas.player.posX - offsetX);
            else
                targetX = (MainCanvas.player.posX + offsetX);
            targetY2 = (MainCanvas.player.posY - offsetY);
            if (currentX == targetX && (targetY2 == currentY)) {
                chooseFlyerAction(); 
                return;
            }    
            playPose(1, true);
            return;
        
        case 2:
            // The dive aims 30 pixels from the player on the flyer's own side and 30 pixels above;
            // reaching it starts the attack pose.
            if (posX >= MainCanvas.player.posX) {
                targetX = (MainCanvas.player.posX + spreadX);
            } else {
                targetX = (MainCanvas.player.posX - spreadX);
            }
            targetY2 = (MainCanvas.player.posY - spreadY);
            playPose(2, true);
            return;
        case 10:
            // These locals shadow the offset fields and hold only -1 or 1 for the direction of a
            // diagonal drift of 5 << 10, which is 20 pixels on each axis.
            int offsetX = GameMath.randomRange(0, 100) < 50 ? -1 : 1;
            int offsetY = GameMath.randomRange(0, 100) < 50 ? -1 : 1;
            targetX = (posX + (offsetX * 5 << 10));
            targetY2 = (posY + (offsetY * 5 << 10));
            playPose(10, true);
         break;
        }         
    }

    /**
     * Pose-to-animation table for the flyer, read at column 0 by playPose.
     */
    private static int[][] animIdsD = new int[][] {
            { 0 },
            { 1 },
            { 1 },
            { 4 },
            { 6 },
            { 6 },
            new int[0],
            { -1 },
            { -1 },
            { 1 },
            { -1 },
            new int[0],
            { 1 },
            { 5 }};    
    /**
     * Sets the action through Actor.setAction and plays column 0 of the matching animIdsD row.
     * Poses with no case keep their animation, and the result is true in every case.
     */
    private boolean playPose(int pose, boolean apply) {
        super.setAction(pose);
        switch (actionId) {
        case 0:
            setAnimation(animIdsD[0][0]);
            break;

        case 1:
            setAnimation(animIdsD[1][0]); 
            break;

        case 2:
            setAnimation(animIdsD[2][0]);
            break;

        case 3:
            setAnimation(animIdsD[3][0]);
            break;

        case 4:
            setAnimation(animIdsD[4][0]);
            break;

        case 5:
            setAnimation(animIdsD[5][0]);
            break;

        case 7:
            setAnimation(animIdsD[7][0]);
            break;

        case 8:
            setAnimation(animIdsD[8][0]);
            break;

        case 10:
            setAnimation(animIdsD[10][0]);
            break;

        case 11:
            setAnimation(animIdsD[11][0]);
            break;
        case 12:
            setAnimation(animIdsD[12][0]);
            break;
        case 13:
            setAnimation(animIdsD[13][0]);
            break;
        }
        return true;
    }

    /**
     * A class-55 projectile meeting a hittable actor: when this actor's box 1 (already in boxA,
     * filled by the caller) overlaps the other actor's box 1, the projectile goes off (action 1).
     */
    public final boolean burstOnContact(Actor other) {
        // Only boxB is overwritten, so the caller's boxA stays valid for the next actor in its
        // loop.
        other.fillBounds(1, Actor.boxB);
        if (!GameMath.overlaps(Actor.boxA, Actor.boxB))
            return false;
        setAction(1);
        return true;
    }
}
