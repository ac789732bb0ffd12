package unnamed;

import java.util.Vector;

/**
 * What the actors share about the running world: the registered actors, and the counters that
 * hold logic back while an actor's knock-back (lockCount) or flash (pauseCount) runs.
 */
public class World {

    /** The pool slots of the actors registered by Actor.reset, as decimal strings, each once. */
    public static Vector entries = new Vector();
    public static boolean frozen;
    public static int lockCount;
    public static int pauseCount;

    /**
     * Adds the actor's slot unless already present; the Vector grows by one per distinct slot.
     */
    public static void register(Actor actor) {
        // Keyed by the slot as a string, compared by equals, so an actor reset again is listed
        // only once.
        String key = String.valueOf(actor.slot);
        if (!entries.contains(key)) {
            entries.addElement(key);
        }
    }

    /**
     * Offered each frame to an actor with a variant (Actor.tryGrab) while the world is not
     * frozen; taking it would set its removed flag. No record of the shipped stages has a variant
     * (tools/GenData writes word 5 as -1, and copies get -1), so the world takes none.
     */
    public static void claim(Actor actor) {
    }
}
