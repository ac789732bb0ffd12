package game;

/**
 * Debug log and the count of active actors (activateActor adds one, deactivateActor takes one).
 */
public final class Debug {

    /**
     * Only actorAdded changes it here. Nothing in this class lowers it.
     */
    public static int actorCount = 0;

    /** Logs msg when ok is false; the caller goes on either way. */
    public static void check(boolean ok, String msg) {
        if (!ok) {
            error(msg);
        }
    }

    public static void error(String msg) {
        // Only prints to standard output and throws nothing, so the caller goes on.
        System.out.println("ERROR: " + msg);
    }

    public static void actorAdded() {
        actorCount++;
    }
}
