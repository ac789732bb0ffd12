package unnamed;

/**
 * The hero, MainCanvas.player, kept in actor slot 0 for the whole game. Besides the Actor state
 * it holds what the level's objects read and write on it: the zone track (class 25), the focus
 * point (class 31), the rope path (class 32), the swing progress and the camera lock.
 */
public final class Player extends Actor {
    /** The game's score, shown right-aligned in the status bar. */
    public static int score;
    /** Counts of the carried items; items[3] is the first-aid count shown in the HUD. */
    public static int[] items = new int[4];
    /**
     * The hero's animation ids by action: row n lists the animations action n plays, entry 0 its
     * default. Objects pick entries directly (spring 6, lift 20, device 21). Until the hero's own
     * animation set is written every entry is animation 0, the standing pose.
     */
    public static int[][] actionTable = new int[27][4];

    // Zone track (class 25): set by the first zone the hero overlaps, x limits in 8.8 fixed point.
    public boolean trackActive;
    public int trackX;
    public int trackY;
    public int trackLimit;

    // Focus point (class 31): captured once, by the first focus zone the hero overlaps.
    public boolean focusSet;
    public int focusX;
    public int focusY;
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
    public int progress;
    public boolean cameraLocked;

    /**
     * The captures above belong to one stage, and the Player object outlives stages, so they are
     * cleared before each reset. The hero moves against the tiles, kept on the ground.
     */
    public final void reset() {
        trackActive = false;
        focusSet = false;
        pathSet = false;
        pathActor = -1;
        cameraLocked = false;
        progress = 64;
        resetCollision();
        collFlags |= 0x1000001;
        super.reset();
    }

    /**
     * Until the hero's own moves are written he only stands: each frame he moves against the
     * tiles, which without vertical speed drops him up to 20 px onto the ground below.
     */
    public final boolean updateLogic() {
        if (!super.updateLogic()) {
            return false;
        }
        updateMovement();
        return true;
    }

    /**
     * Puts the hero into an action with the animation at entry `entry` of its actionTable row;
     * -1 takes the row's default entry 0. Without force an action already running is kept.
     */
    public final void setActionDir(int action, int entry, boolean force) {
        if (!force && actionId == action) {
            return;
        }
        setAction(action);
        setAnimation(actionTable[action][entry < 0 ? 0 : entry]);
    }

    /**
     * Starts the hero on a freshly loaded stage: the stats of its level at full health (level 1
     * for a hero that has none yet), standing.
     */
    public final void clampAgainstCamera() {
        setLevel(stats[19] > 0 ? stats[19] : 1);
        setActionDir(0, -1, true);
    }

    /**
     * Called by the rope (class 32) while the hero is off it: the swing eases one step back
     * toward rest (64) before the rope reads progress.
     */
    public int getAnimSpanX() {
        if (progress != 64) {
            progress += progress < 64 ? 1 : -1;
        }
        return progress;
    }
}
