package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation set (an entry of GameData.animations): its animations, each a list of steps.
 * <p>
 * /bin/animation.bin (DataInputStream, big-endian), GameData.animationCount sets in id order:
 * <pre>
 *   short setCount                 GameData.animationCount
 *   per set:
 *     short animations
 *     per animation:
 *       4 bytes     vx, vy, ax, ay: initialVelocity (Actor takes each times 256)
 *       short steps
 *       per step, 22 shorts:
 *         0      ticks the step shows (1 or more)
 *         1      image: index into images, the file /img/anim&lt;index&gt;.png
 *         2-5    region of the image: x, y, width, height
 *         6-7    where the region's top-left goes from the position, facing right: dx, dy
 *         8-17   box facing right: body box 8-11 {left, top, right, bottom}, attack box 12-15,
 *                an x pair 16-17; all from the position (AnimatedSprite.box 0-9)
 *         18     pose: the animation a hit by this step plays on the one hit (getPoseValue)
 *         19     frame: the frame count a hit by this step sets (frameOf)
 *         20     span: px a hit pushes the one hit, and the shift when the animation ends (getSpan)
 *         21     flag: damage added to the attacker's stat 5, the hit effect (below 0: none),
 *                11: the end shift goes backwards (flagOf)
 * </pre>
 */
public class AnimationLoader {

    /** The images frames draw from: GameData.animationImages. */
    public static AnimationImage[] images;

    static final int TICKS = 0;
    static final int IMAGE = 1;
    static final int REGION = 2;
    static final int DX = 6;
    static final int DY = 7;
    static final int BOX = 8;
    static final int POSE = 18;
    static final int FRAME = 19;
    static final int SPAN = 20;
    static final int FLAG = 21;

    /** Per animation: {vx, vy, ax, ay}. */
    byte[][] motion;
    /** Per animation, per step: the 22 values above. */
    short[][][] steps;

    private AnimationLoader(DataInputStream in) throws IOException {
        int count = in.readShort();
        motion = new byte[count][4];
        steps = new short[count][][];
        for (int a = 0; a < count; a++) {
            in.readFully(motion[a]);
            // Each step is exactly 22 shorts. A step of another length would shift every value
            // read after it.
            steps[a] = new short[in.readShort()][22];
            for (int s = 0; s < steps[a].length; s++) {
                for (int k = 0; k < 22; k++) {
                    steps[a][s][k] = in.readShort();
                }
            }
        }
    }

    /** The animation ids stage uses (GameData.levelAnimations). */
    public static int[] getLevelAnimationIds(int stage) {
        short[] list = GameData.levelAnimations[stage];
        int[] ids = new int[list.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list[i];
        }
        return ids;
    }

    /** Reads the sets ids lists from path into animations, and the images they use not yet loaded. */
    public static void load(String path, int[] ids, AnimationLoader[] animations, AnimationImage[] images) {
        try {
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            // ids must lie below animations.length.
            boolean[] wanted = new boolean[animations.length];
            for (int i = 0; i < ids.length; i++) {
                wanted[ids[i]] = true;
            }
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Every set is parsed, wanted or not, because sets vary in length and the stream
                // can only be passed in order.
                AnimationLoader set = new AnimationLoader(in);
                if (wanted[i]) {
                    // Sets not listed keep whatever entry they already had.
                    animations[i] = set;
                }
            }
            in.close();
        } catch (IOException e) {
            // On a read error the sets read so far stay, and their images are still loaded below.
            e.printStackTrace();
        }
        // One bit per image. 70 images take 2 longs, and image 65 is word 1, bit 1.
        long[] used = new long[images.length / 64 + 1];
        for (int i = 0; i < ids.length; i++) {
            if (animations[ids[i]] != null) {
                animations[ids[i]].markImages(used);
            }
        }
        for (int j = 0; j < images.length; j++) {
            // Only used images that are absent or released are loaded. Loaded ones are kept, and
            // unused ones are not released here.
            if ((used[j / 64] & 1L << j % 64) != 0 && (images[j] == null || images[j].image == null)) {
                images[j] = new AnimationImage(j);
            }
        }
    }

    /** Sets the bit of every image this set draws from; a released set draws from none. */
    public void markImages(long[] mask) {
        if (steps == null) {
            return;
        }
        for (int a = 0; a < steps.length; a++) {
            for (int s = 0; s < steps[a].length; s++) {
                int image = steps[a][s][IMAGE];
                mask[image / 64] |= 1L << image % 64;
            }
        }
    }

    public void release() {
        // A released set marks no images in markImages.
        motion = null;
        steps = null;
    }
}
