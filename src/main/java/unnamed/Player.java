package unnamed;

import game.GameMath;
import game.MainCanvas;

/**
 * The hero, MainCanvas.player, kept in actor slot 0 for the whole game. Besides the Actor state
 * it holds what the level's objects read and write on it: the zone track (class 25), the focus
 * point (class 31), the rope path (class 32), the swing angle and whether the rope is at rest.
 * <p>
 * Keys in play (InputHandler bits): left/right walk, up (or 2) jumps, climbs a ladder or a pole
 * and pulls up from a ledge, down (or 8) climbs down and lets go, fire (5) shoots the selected
 * weapon along the facing, 3 throws a grenade (stats[37]), 7 switches weapon, 9 uses a first-aid
 * kit (items[3]), * opens the status screen.
 * <p>
 * Actions (actionId) and their animations in set 0 (tools/GenData's HERO): 0 stand, 1 walk,
 * 2 shoot, 3 throw, 4 die, 5 hurt, 6 jump (also the spring's and the lift's throw), 7 fall,
 * 9 ladder, 10 ledge (hang, then pull up), 11 rail (the zone track), 12 pole (the focus zone),
 * 20 lift, 21 device, 26 rope. Speeds and gravity of jump, fall, hurt and the throws are their
 * animations' motion bytes.
 */
public final class Player extends Actor {
    /** The game's score, shown right-aligned in the status bar. */
    public static int score;
    /** Counts of the carried items; items[3] is the first-aid count shown in the HUD. */
    public static int[] items = new int[4];
    /**
     * The hero's animation ids by action: row n lists the animations action n plays, entry 0 its
     * default. Objects pick entries directly: the lift's launch [6][3], the lift [20][0-2], the
     * device [21][0], [21][1] and [21][3]; the ledge pull-up is [10][1].
     */
    public static int[][] actionTable = {
        {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}, {5, 5, 5, 5},
        {6, 6, 6, 17}, {7, 7, 7, 7}, {0, 0, 0, 0}, {8, 8, 8, 8}, {9, 10, 10, 10}, {11, 11, 11, 11},
        {12, 12, 12, 12}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {14, 15, 16, 16}, {18, 18, 18, 18}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {13, 13, 13, 13},
    };

    private static final int STAND = 0;
    private static final int WALK = 1;
    private static final int SHOOT = 2;
    private static final int THROW = 3;
    private static final int DIE = 4;
    private static final int HURT = 5;
    private static final int JUMP = 6;
    private static final int FALL = 7;
    private static final int LADDER = 9;
    private static final int LEDGE = 10;
    private static final int RAIL = 11;
    private static final int POLE = 12;
    private static final int LIFT = 20;
    private static final int DEVICE = 21;
    private static final int ROPE = 26;

    /** The grenade's flight animation (ScriptedActor case 68), in the hero's set. */
    private static final int GRENADE_FLY = 76;
    /** The class a grenade template record has; the hero throws copies of the stage's first. */
    private static final int GRENADE_CLASS = 68;
    private static final int START_GRENADES = 5;

    /** The hit flag takeDamage sets. */
    private static final int HIT = 1074790400;
    /** Frames the hero cannot be hurt again after a hit. */
    private static final int HURT_FRAMES = 20;

    // Speeds in 1/256 px a frame.
    private static final int WALK_SPEED = 4 << 8;
    private static final int AIR_SPEED = 3 << 8;
    private static final int CLIMB_SPEED = 2 << 8;
    private static final int MAX_FALL = 15 << 8;

    /**
     * Per weapon (MainCanvas.m_nSelectedWeapon), pistol, machine gun, rifle: a shot's damage in
     * percent of stats[6], frames between shots, beam colour.
     */
    private static final int[] WEAPON_DAMAGE = {100, 40, 300};
    private static final int[] WEAPON_DELAY = {5, 2, 12};
    private static final int[] WEAPON_COLOUR = {0xffff40, 0xff9020, 0xff3030};

    /**
     * The view centre from the hero (Actor.updateCamera): x byte 4, 24 px ahead of him; y byte
     * 12, 32 px above his feet.
     */
    private static final int CAMERA = 4 << 8 | 12;

    // Zone track (class 25): set by the first zone the hero overlaps, x limits in 8.8 fixed point.
    // The hero reads it as a rail to hang from: its y the rail's height, hand over hand between
    // the limits; it is given up when he drops or is out of the limits off the rail.
    public boolean trackActive;
    public int trackX;
    public int trackY;
    public int trackLimit;

    // Focus point (class 31): captured once, by the first focus zone the hero overlaps. The hero
    // reads it as a pole to climb: at x focusPosX, from the zone's top focusTop to its bottom
    // focusBottom (px), facing focusFacing; it is given up when he leaves the pole or moves away.
    public boolean focusSet;
    public int focusTop;
    public int focusBottom;
    public int focusPosX;
    public int focusFacing;

    // Rope path (class 32): captured when the hero in action 6 meets a rope.
    public boolean pathSet;
    public int pathActor;
    public boolean pathForward;
    public int pathLength;
    public int pathStartX;
    public int pathStartY;
    public int pathEnd;

    /** Swing angle on the rope (action 26), in 256 steps; 64 hangs straight down. */
    public int ropeAngle;
    /**
     * False while a rope the hero used still swings (on it, or swinging back to rest after he
     * let go); the rope keeps its slot then (ScriptedActor case 32).
     */
    public boolean ropeAtRest;

    /** Frames before the next shot. */
    private int shotDelay;
    /** The grabbed ledge's point (Actor.ledgeX/ledgeY when grabbed). */
    private int hangX;
    private int hangY;
    /** Swing angle and its speed on the rope, in 1/8 steps. */
    private int swing;
    private int swingSpeed;

    /**
     * The captures above belong to one stage, and the Player object outlives stages, so they are
     * cleared before each reset. The hero moves against the tiles, kept on the ground.
     */
    public final void reset() {
        trackActive = false;
        focusSet = false;
        pathSet = false;
        pathActor = -1;
        ropeAtRest = false;
        // 64 hangs straight down, so ropeAtRest turns true on the first frame off the rope.
        ropeAngle = 64;
        shotDelay = 0;
        blockFlags = 0;
        cameraOffset = CAMERA;
        resetCollision();
        // Bit 0 (value 1) is the ground probe, which move sets or clears again on every step.
        collFlags |= 0x1000001;
        super.reset();
    }

    /** Each frame: a hit taken, the level reached, the keys, then the current action's moves. */
    public final boolean updateLogic() {
        if (!super.updateLogic()) {
            return false;
        }
        // justLeft compares this count against 8.
        timer++;
        if (shotDelay > 0) {
            shotDelay--;
        }
        // The flag is cleared even while dying, so a hit taken then is not replayed later as a
        // hurt.
        if (hasFlags(HIT)) {
            clearFlags(HIT);
            if (actionId != DIE) {
                hurt();
            }
        }
        if (checkLevelUp()) {
            addPopup(0, "\u5347\u7ea7", (byte) 1);
        }
        // Keys count only in play (state 4) and while alive. Otherwise dir stays 0 and the action
        // below runs without input.
        boolean play = MainCanvas.curState == 4 && actionId != DIE;
        int dir = 0;
        if (play) {
            // Right gives +1 and left gives -1. Holding both cancels to 0.
            dir = (InputHandler.isHeld(8) ? 1 : 0) - (InputHandler.isHeld(4) ? 1 : 0);
            if (InputHandler.isPressed(64)) {
                // Cycles 0, 1, 2, the three entries of the WEAPON_ tables.
                MainCanvas.m_nSelectedWeapon = (MainCanvas.m_nSelectedWeapon + 1) % 3;
            }
            if (InputHandler.isPressed(128)) {
                firstAid();
            }
            if (InputHandler.isPressed(256)) {
                MainCanvas.gotoState(20);
            }
        }
        switch (actionId) {
            case STAND:
            case WALK:
            case SHOOT:
            case THROW:
                ground(dir, play);
                break;
            case DIE:
                move(false);
                if (animation.hasMark(4) && MainCanvas.curState == 4) {
                    MainCanvas.gotoState(23);
                }
                break;
            case HURT:
                // Once he has landed and is not rising, the knock-back stops.
                if (move(false) && velY >= 0) {
                    velX = 0;
                    velY = 0;
                }
                if (animation.hasMark(4)) {
                    act(blockedBelow ? STAND : FALL, false);
                }
                break;
            case LADDER:
                ladder(play);
                break;
            case LEDGE:
                ledge(play);
                break;
            case RAIL:
                rail(dir, play);
                break;
            case POLE:
                pole(dir, play);
                break;
            // The lift action has no moves or keys of its own here.
            case LIFT:
                break;
            case ROPE:
                rope(dir, play);
                break;
            default:
                air(dir, play);
                break;
        }
        // False while on the rope, and also until easeSwing has brought the angle back to 64.
        ropeAtRest = actionId != ROPE && ropeAngle == 64;
        // A capture is dropped only when the hero is out of its range and not in its hold action.
        if (trackActive && actionId != RAIL && (posX < trackX || posX > trackLimit)) {
            trackActive = false;
        }
        if (focusSet && actionId != POLE && !nearPole()) {
            focusSet = false;
        }
        if (pathSet && actionId != ROPE && !inBoxOf(pathActor)) {
            pathSet = false;
        }
        return true;
    }

    /**
     * Puts the hero into an action with the animation at entry `entry` of its actionTable row;
     * -1 takes the row's default entry 0. Without force an action already running is kept.
     */
    public final void playAction(int action, int entry, boolean force) {
        // This keeps a running action from restarting its animation every frame.
        if (!force && actionId == action) {
            return;
        }
        setAction(action);
        setAnimation(actionTable[action][entry < 0 ? 0 : entry]);
    }

    /**
     * Starts the hero on a freshly loaded stage: the stats of its level at full health (a hero
     * with no level yet starts at level 1 with START_GRENADES grenades), standing.
     */
    public final void startOnStage() {
        // Only a hero with no level yet gets the starting grenades. A levelled hero keeps his
        // count across stages.
        if (stats[19] <= 0) {
            stats[37] = START_GRENADES;
        }
        setLevel(stats[19] > 0 ? stats[19] : 1);
        playAction(STAND, -1, true);
    }

    /**
     * Called by the rope (class 32) while the hero is off it: the swing eases one step back
     * toward rest (64) before the rope reads ropeAngle.
     */
    public int easeSwing() {
        // One step a call: 70 comes back to 64 after six calls.
        if (ropeAngle != 64) {
            ropeAngle += ropeAngle < 64 ? 1 : -1;
        }
        return ropeAngle;
    }

    /** The action's default animation, played once (held on its last frame) or looping. */
    private void act(int action, boolean once) {
        animation.setRepeat(once ? 1 : 0);
        playAction(action, -1, true);
    }

    private void face(int dir) {
        // A dir of 0 keeps the current facing.
        if (dir != 0 && dir != facingDirection()) {
            turnAround();
        }
    }

    /** A hit taken (takeDamage accepted it): hurt and briefly safe, or dying at no health. */
    private void hurt() {
        // A hit drops the rope capture, so the hero is not caught straight back onto it.
        pathSet = false;
        if (stats[1] <= 0) {
            act(DIE, true);
            return;
        }
        cooldown = HURT_FRAMES;
        act(HURT, true);
    }

    /** Key 9: one kit heals half the health, if one is left and health is not full. */
    private void firstAid() {
        // The negative damage heals half the maximum: with stats[2] = 200, 100. The kit is used
        // only if takeDamage accepts the heal.
        if (items[3] > 0 && stats[1] < stats[2] && takeDamage(-(stats[2] / 2))) {
            items[3]--;
            // takeDamage sets the hit flag, which would otherwise play a hurt next frame.
            clearFlags(HIT);
        }
    }

    /** Fire held, or tapped since the last frame. */
    private static boolean firing() {
        // isPressed also catches a tap made and released between two frames, which isHeld misses.
        return InputHandler.isHeld(16384) || InputHandler.isPressed(16384);
    }

    /**
     * Fire: the selected weapon's shot along the facing. A hittable actor it meets takes it as a
     * hit of an attack box (Actor.attackNearby): the hurt pose, then the weapon's damage, which
     * stands in the hero's stat 5 (the attacker's, Actor.recordHit) for the shot. On a class-201
     * part that the shot leaves alive, the place it struck, a one-pixel box at the ray's end in
     * map pixels, is left for the hit's effect (Pending). Only such a part's effect takes it: left
     * by another hit, a later effect or a part's death burst would take it instead.
     */
    private void shoot() {
        int weapon = MainCanvas.m_nSelectedWeapon;
        // The delay starts even when the shot hits nothing.
        shotDelay = WEAPON_DELAY[weapon];
        // facingDirection() << 8 is one pixel a step in 8.8 fixed point, left or right.
        Actor hit = castRay(facingDirection() << 8, 0, true, WEAPON_COLOUR[weapon]);
        if (hit != null && hit.hasTypeFlag(1)) {
            // stats[5] is swapped for the weapon damage only around recordHit and restored
            // afterwards. It must stay restored after that call.
            short attack = stats[5];
            // Integer percent of stats[6]: with 50, the rifle's 300 gives 150 and the machine
            // gun's 40 gives 20.
            stats[5] = (short) (stats[6] * WEAPON_DAMAGE[weapon] / 100);
            // The box is left only when the part survives, its health above this shot's damage.
            if (GameData.classIds[hit.typeId] == 201 && hit.stats[1] > stats[5]) {
                // rayEndX/Y are 8.8, so >> 8 gives the struck pixel, and the box is one pixel wide
                // and high.
                Pending.pendingBounds = new short[] {(short) (rayEndX >> 8), (short) (rayEndY >> 8),
                    (short) ((rayEndX >> 8) + 1), (short) ((rayEndY >> 8) + 1)};
            }
            hit.addFlags(1082130432);
            hit.recordHit(this);
            stats[5] = attack;
        }
    }

    /** Key 3: a copy of the stage's grenade template flies from the hero's hand; false if none. */
    private boolean throwGrenade() {
        if (stats[37] <= 0) {
            return false;
        }
        for (int id = 0; id < GameData.actorCount; id++) {
            // The first class-68 record in placed-actor order is the template.
            if (GameData.classIds[GameData.actorData[GameData.actorOffsets[id]]] == GRENADE_CLASS) {
                // facingDirection() << 11 puts the grenade 8 px ahead, and 24 << 8 puts it 24 px
                // above the feet.
                Actor grenade = spawnCopy(id, posX + (facingDirection() << 11), posY - (24 << 8), false);
                // No grenade is used up when no copy could be made.
                if (grenade == null) {
                    return false;
                }
                grenade.setFacing(facingDirection());
                grenade.setAnimation(GRENADE_FLY);
                stats[37]--;
                return true;
            }
        }
        return false;
    }

    /** The tile kind at (dx, dy) px from the feet. */
    private int tile(int dx, int dy) {
        // + binds before >>, so this is the pixel position divided into 16 px tiles: feet at x 35
        // px lie in column 2.
        return MainCanvas.map.tileMap.tileAt((posX >> 8) + dx >> 4, (posY >> 8) + dy >> 4);
    }

    /** Standing on the top of a ladder: a ladder under the feet, none at them. */
    private boolean onLadderTop() {
        return tile(0, 1) == 2 && tile(0, 0) != 2;
    }

    /** Standing on an object of the level (the link updateLink makes from above). */
    private boolean onObject() {
        // Only while standing on top of an object (block bit 2) and not rising.
        return linkedActor != null && (blockFlags & 2) != 0 && velY >= 0;
    }

    /**
     * One step against the tiles and the objects: every active object is offered the link
     * (updateLink), the hero moves (the 20 px ground probe only with `probe` and nothing else
     * under him), and the linked object's contact is resolved. A hero standing on an object is
     * kept one pixel into its top, so the link's overlap holds (the object's own updateLink drops
     * a link whose boxes only touch, and a moving platform puts him back on its top each frame).
     * True when standing on something.
     */
    private boolean move(boolean probe) {
        keepInPlatform();
        // Walks the active actor chain from m_nStackTop through NEXT, skipping the hero himself.
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            if (MainCanvas.actors[i] != this) {
                updateLink(MainCanvas.actors[i]);
            }
        }
        if (probe && !onObject() && !onLadderTop()) {
            collFlags |= 1;
        } else {
            collFlags &= ~1;
        }
        // Falling speed is capped before the move, at 15 px a frame.
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        updateMovement();
        if (linkedActor != null) {
            resolveLinkedCollision();
            keepInPlatform();
        }
        // Bumping a ceiling ends the rise.
        if (blockedAbove && velY < 0) {
            velY = 0;
        }
        // A ladder top counts as ground, so standing on one does not start a fall.
        return blockedBelow || onObject() || onLadderTop();
    }

    private void keepInPlatform() {
        if (onObject()) {
            // max only pushes him down, never lifts him above that line.
            posY = Math.max(posY, linkedActor.posY + (linkedActor.animation.box[1] + 1 << 8));
        }
    }

    /** On the ground: ladders, poles, jump, grenade, shots, then walking or standing. */
    private void ground(int dir, boolean play) {
        if (play) {
            if (InputHandler.isHeld(1) && ladderAbove) {
                startLadder(ledgeX, posY);
                return;
            }
            if (InputHandler.isPressed(2) && onLadderTop()) {
                // Snaps to the middle of the tile column and 4 px down: x 35 px gives tile left 32
                // px, so x becomes 40 px.
                startLadder(((posX >> 12) << 12) + (8 << 8), posY + (4 << 8));
                return;
            }
            // justLeft keeps a pole he just jumped off from catching him again at once.
            if (InputHandler.isHeld(1) && focusSet && !justLeft(POLE) && nearPole()) {
                startPole();
                return;
            }
            if (InputHandler.isPressed(1) && ledgeFound) {
                // Up at a ledge grabs it and starts the pull-up in the same frame.
                grabLedge();
                pullUp();
                return;
            }
            if (InputHandler.isPressed(1)) {
                // The link is dropped so keepInPlatform does not hold him on the object's top.
                linkedActor = null;
                blockFlags = 0;
                act(JUMP, true);
                velX = dir * AIR_SPEED;
                face(dir);
                return;
            }
            // The throw pose plays only when a grenade actually flew.
            if (InputHandler.isPressed(32) && throwGrenade()) {
                act(THROW, true);
            }
        }
        // He stays put until the throw animation has finished.
        if (actionId == THROW && !animation.hasMark(4)) {
            dir = 0;
        } else if (play && firing()) {
            // Firing stands still, turning to the direction held.
            face(dir);
            dir = 0;
            if (shotDelay == 0) {
                shoot();
            }
            if (actionId != SHOOT) {
                act(SHOOT, true);
            }
        } else if (dir != 0) {
            face(dir);
            if (actionId != WALK) {
                act(WALK, false);
            }
        } else if (actionId != STAND) {
            act(STAND, false);
        }
        // A dir zeroed above stops him while shooting or throwing.
        velX = dir * WALK_SPEED;
        // With nothing under him, he starts to fall.
        if (!move(true)) {
            act(FALL, false);
        }
    }

    /**
     * In the air (jump, fall, the device's throw): steered while a direction is held (the speed
     * is kept without one) unless thrown by the device, shooting and throwing
     * without a pose; catches a rope, a rail, a pole or a ledge; lands standing.
     */
    private void air(int dir, boolean play) {
        if (play) {
            // The device's throw cannot be steered. With no direction held, velX keeps its value.
            if (actionId != DEVICE && dir != 0) {
                face(dir);
                velX = dir * AIR_SPEED;
            }
            // In the air, grenades and shots leave the jump or fall action running.
            if (InputHandler.isPressed(32)) {
                throwGrenade();
            } else if (firing() && shotDelay == 0) {
                shoot();
            }
        }
        boolean ground = move(false);
        // The box top in pixels, with box[1] its offset from the feet.
        int top = (posY >> 8) + animation.box[1];
        if (actionId == JUMP && pathSet && !justLeft(ROPE) && inBoxOf(pathActor)) {
            startRope();
        } else if (trackActive && !justLeft(RAIL) && posX >= trackX && posX <= trackLimit
                && top <= trackY >> 8 && trackY >> 8 <= top + 20) {
            // This hangs him so the box top sits on the rail.
            posY = trackY - (animation.box[1] << 8);
            act(RAIL, false);
        } else if (focusSet && !justLeft(POLE) && nearPole()) {
            startPole();
        } else if (ledgeFound && !justLeft(LEDGE)) {
            grabLedge();
        } else if (ground && velY >= 0) {
            act(STAND, false);
        }
    }

    /** The body box meets the rectangle of placed actor id (a rope's area). */
    private boolean inBoxOf(int id) {
        fillBounds(1, boxA);
        return GameMath.overlaps(boxA, copyBoxOf(id, boxB));
    }

    /** Within 16 px of the focus zone's pole and beside it, between its top and bottom. */
    private boolean nearPole() {
        int feet = posY >> 8;
        return Math.abs(posX - focusPosX) <= 16 << 8 && feet > focusTop && feet + animation.box[1] < focusBottom;
    }

    /** True in the first frames after leaving the hold `action`, so it is not caught again at once. */
    private boolean justLeft(int action) {
        // The window is 8 frames of timer.
        return prevAction == action && timer <= 8;
    }

    private void startLadder(int x, int y) {
        posX = x;
        posY = y;
        act(LADDER, false);
    }

    /** Up and down a ladder; off at its top onto the floor above, at its foot, or when it ends. */
    private void ladder(boolean play) {
        velX = 0;
        velY = 0;
        if (play) {
            // Up wins when both up and down are held.
            velY = InputHandler.isHeld(1) ? -CLIMB_SPEED : InputHandler.isHeld(2) ? CLIMB_SPEED : 0;
        }
        boolean ground = move(false);
        // Climbing down onto solid ground ends the climb.
        if (velY > 0 && ground) {
            act(STAND, false);
        } else if (tile(0, 0) != 2 && !ladderAbove) {
            if (velY < 0) {
                // This sets the feet on the bottom pixel of their tile row: feet at 70 px (row 64)
                // go to 79 px.
                posY = ((posY >> 12) << 12) + (15 << 8);
                act(STAND, false);
            } else if (!ladderBelow) {
                act(FALL, false);
            }
        }
    }

    /**
     * Catches the ledge scanTiles found: the hands on its corner, the front against it; below a
     * low ledge the feet stay on the floor.
     */
    private void grabLedge() {
        hangX = ledgeX;
        hangY = ledgeY;
        int feet = posY;
        // box[2] when facing right and box[0] when facing left, so the front edge of the box meets
        // the ledge x.
        posX = ledgeX - (animation.box[facingDirection() > 0 ? 2 : 0] << 8);
        posY = ledgeY - (animation.box[1] - 1 << 8);
        // A tile kind of 10 or more at the new feet puts the feet back where they were.
        if (tile(0, 0) >= 10) {
            posY = feet;
        }
        act(LEDGE, true);
    }

    private void pullUp() {
        animation.setRepeat(1);
        playAction(LEDGE, 1, true);
    }

    /** Hanging on a ledge: up pulls up onto it, down lets go. */
    private void ledge(boolean play) {
        if (animId == actionTable[LEDGE][1]) {
            if (animation.hasMark(4)) {
                // The feet go onto the ledge, 8 px past its corner in the facing direction.
                posX = hangX + (facingDirection() << 11);
                posY = hangY;
                act(STAND, false);
            }
        } else if (play && InputHandler.isPressed(1)) {
            pullUp();
        } else if (play && InputHandler.isPressed(2)) {
            act(FALL, false);
        }
    }

    /** Hand over hand along the zone's rail, between its limits; down drops. */
    private void rail(int dir, boolean play) {
        face(dir);
        velX = dir * CLIMB_SPEED;
        velY = 0;
        // Height is pinned to the rail every frame. Only x moves, and it is clamped to the limits
        // after the move.
        posY = trackY - (animation.box[1] << 8);
        move(false);
        posX = Math.max(trackX, Math.min(posX, trackLimit));
        if (play && InputHandler.isPressed(2)) {
            trackActive = false;
            act(FALL, false);
        }
    }

    private void startPole() {
        posX = focusPosX;
        face(focusFacing);
        act(POLE, false);
    }

    /** Up and down the pole between the zone's top and bottom; left or right jumps off it. */
    private void pole(int dir, boolean play) {
        velX = 0;
        velY = 0;
        if (play) {
            velY = InputHandler.isHeld(1) ? -CLIMB_SPEED : InputHandler.isHeld(2) ? CLIMB_SPEED : 0;
        }
        boolean ground = move(false);
        // (focusTop - box[1]) << 8 keeps the box top no higher than the pole's top, and the feet
        // no lower than its bottom.
        posY = Math.max(focusTop - animation.box[1] << 8, Math.min(posY, focusBottom << 8));
        if (play && dir != 0) {
            focusSet = false;
            face(dir);
            act(JUMP, true);
            velX = dir * AIR_SPEED;
        } else if (velY > 0 && ground) {
            focusSet = false;
            act(STAND, false);
        }
    }

    private void startRope() {
        // 64 << 3 = 512 is straight down in 1/8 steps.
        swing = 64 << 3;
        // Entry speed from velX: 3 << 8 = 768 >> 6 = 12, which is 1.5 angle steps a frame.
        swingSpeed = velX >> 6;
        act(ROPE, false);
    }

    /**
     * Swinging on the rope: the angle falls back toward straight down, left and right push it,
     * the hands stay at pathEnd from the rope's top. Up jumps off with the swing's speed, down
     * lets go.
     */
    private void rope(int dir, boolean play) {
        face(dir);
        // The pull back to 512 is a 24th of the offset each frame, and a held direction adds 3
        // against it.
        swingSpeed += ((64 << 3) - swing) / 24 - dir * 3;
        // Damping by a 32nd: integer division leaves speeds below 32 undamped.
        swingSpeed -= swingSpeed / 32;
        swing += swingSpeed;
        // The swing stops dead at 24 or 104 steps, 40 either side of straight down.
        if (swing < 24 << 3 || swing > 104 << 3) {
            swing = Math.max(24 << 3, Math.min(swing, 104 << 3));
            swingSpeed = 0;
        }
        ropeAngle = swing >> 3;
        int oldX = posX;
        // The hands move on a circle of pathEnd px around the rope's top, which is (pathStartX,
        // pathStartY).
        posX = pathStartX + GameMath.cosOf(pathEnd << 8, ropeAngle);
        posY = pathStartY + GameMath.sinOf(pathEnd << 8, ropeAngle) - (animation.box[1] << 8);
        if (play && InputHandler.isPressed(1)) {
            pathSet = false;
            act(JUMP, true);
            // (posX - oldX) << 1: the jump speed is twice this frame's horizontal step.
            velX = posX - oldX << 1;
        } else if (play && InputHandler.isPressed(2)) {
            pathSet = false;
            act(FALL, false);
        }
    }
}
