package unnamed;

/**
 * A box left for the next hit effect: Monster uses it in place of its own attack box once and
 * clears it.
 */
public class Pending {

    /** {left, top, right, bottom} in pixels, or null. */
    public static short[] pendingBounds;
}
