package unnamed;

/**
 * Turns MIDP key codes into key bits and tells pressed keys from held ones.
 *
 * Key bits (codes as MicroEmulator and Nokia phones send them):
 * <pre>
 *     1  up      (-1, '2')        256  '*'
 *     2  down    (-2, '8')        512  '#'
 *     4  left    (-3, '4')       1024  (no key)
 *     8  right   (-4, '6')       2048  '0' (ends the aiming cursor)
 *    16  '1'                     4096  left soft key (-6)
 *    32  '3'                     8192  right soft key (-7)
 *    64  '7' (switch weapon)    16384  fire (-5, '5')
 *   128  '9' (first aid)
 * </pre>
 * MainCanvas.keyPressed/keyReleased OR a key's bits into keys and mask them out again, and hand
 * the result to setKeys. run() calls update once a frame: isPressed then reports the keys that
 * went down before it (a press released within the same frame still counts) until the next
 * update or clear. A bit ORed straight into keys, as the auto-advancing talk does, counts as
 * pressed at once.
 */
public final class InputHandler {

    /** Bits of the keys down now. */
    public static int keys = 0;
    /** keys as setKeys last saw them. */
    private static int lastKeys = 0;
    /** Pressed since the last update. */
    private static int newPresses = 0;
    /** Pressed before the last update: what isPressed reports this frame. */
    private static int pressed = 0;

    public static int toKeyBits(int keycode) {
        switch (keycode) {
            case -1:
            case '2':
                return 1;
            case -2:
            case '8':
                return 2;
            case -3:
            case '4':
                return 4;
            case -4:
            case '6':
                return 8;
            case '1':
                return 16;
            case '3':
                return 32;
            case '7':
                return 64;
            case '9':
                return 128;
            case '*':
                return 256;
            case '#':
                return 512;
            case '0':
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case -5:
            case '5':
                return 16384;
            default:
                return 0;
        }
    }

    public static synchronized void setKeys(int bits) {
        // Only bits that were up at the previous call count as new, so repeated calls while a key
        // is held add nothing.
        newPresses |= bits & ~lastKeys;
        keys = lastKeys = bits;
    }

    public static synchronized void update() {
        // A key pressed and released between two updates is still reported for the whole following
        // frame.
        pressed = newPresses;
        newPresses = 0;
    }

    /** Drops every press and every held key. */
    public static synchronized void clear() {
        keys = 0;
        lastKeys = 0;
        newPresses = 0;
        pressed = 0;
    }

    public static boolean isPressed(int mask) {
        // The & binds before the |. The second term catches bits ORed into keys without setKeys,
        // which count as pressed at once.
        return ((pressed | keys & ~lastKeys) & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        // Reads only the current keys, so a press already released does not count as held.
        return (keys & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return (pressed | keys & ~lastKeys) != 0;
    }
}
