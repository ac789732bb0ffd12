package unnamed;

import game.MainCanvas;

/**
 * The camera. The view is one screen (Fonts.screenWidth x Fonts.screenHeight) whose centre goes
 * to (targetX, targetY): update(true) eases there, update(false) snaps. The view stays inside
 * the map, and while locked inside lockedRect horizontally.
 */
public class Viewport {

    /** Top-left of the view in map pixels. */
    public static int x;
    public static int y;
    /** The view box {left, top, right, bottom} in map pixels, set by update. */
    public static short[] rect = new short[4];
    /** Centre of the view, set by update. */
    public static int centerX;
    public static int centerY;
    /** Where the view centre goes (lookAt, or set directly). */
    public static int targetX;
    public static int targetY;
    /** The actor whose updateCamera drives the view in place of the player's; null for the player. */
    public static Actor focus;
    /** While locked, the view keeps inside lockedRect[0]..lockedRect[2]. */
    public static boolean locked;
    public static short[] lockedRect = new short[4];
    /** While pendingMove is set, each class-52 actor spawns its hit effect (Monster) with pendingValue. */
    public static boolean pendingMove;
    public static short pendingValue;

    /** Sets where the view centre goes. */
    public static void lookAt(int cx, int cy) {
        targetX = cx;
        targetY = cy;
    }

    /** Puts the view centre at (cx, cy) at once. */
    public static void setPosition(int cx, int cy) {
        lookAt(cx, cy);
        update(false);
    }

    /**
     * Needs MainCanvas.map loaded, since the map's size bounds the view.
     */
    public static void update(boolean smooth) {
        int w = Fonts.screenWidth;
        int h = Fonts.screenHeight;
        int wantX = targetX - w / 2;
        int wantY = targetY - h / 2;
        if (locked) {
            // A lock narrower than the screen gives lockedRect[0]. The map clamp below is applied
            // last and wins over the lock.
            wantX = Math.max(lockedRect[0], Math.min(wantX, lockedRect[2] - w));
        }
        // A map narrower than the screen gives 0, the left edge.
        wantX = Math.max(0, Math.min(wantX, MainCanvas.map.tileMap.width - w));
        wantY = Math.max(0, Math.min(wantY, MainCanvas.map.tileMap.height - h));
        if (smooth) {
            // A quarter of the way each frame; the last 3 px are taken at once.
            int dx = wantX - x;
            int dy = wantY - y;
            // Division rounds toward zero, so both directions behave alike. For example, dx 10
            // moves 2 px.
            x += dx / 4 != 0 ? dx / 4 : dx;
            y += dy / 4 != 0 ? dy / 4 : dy;
        } else {
            x = wantX;
            y = wantY;
        }
        // The centre comes from the clamped view, so near the map's edges it differs from the
        // target.
        centerX = x + w / 2;
        centerY = y + h / 2;
        rect[0] = (short) x;
        rect[1] = (short) y;
        rect[2] = (short) (x + w);
        rect[3] = (short) (y + h);
    }
}
