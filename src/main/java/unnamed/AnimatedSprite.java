package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite instance: one animation of a set (AnimationLoader) playing at a map position, facing
 * right (1) or left (-1).
 * <p>
 * The current step (subIndex) shows waitTicks more ticks, then the next one. After the last
 * step mark 4 is set (played to its end); with mark 8 the last step is held, without it the
 * animation starts over. frame counts the ticks played since play; while it is below 0 the
 * animation stands still.
 */
public class AnimatedSprite {

    /**
     * The current step's boxes from the position, mirrored when facing left: 0-3 the body box
     * {left, top, right, bottom}, 4-7 the attack box, 8-9 an x pair.
     */
    public short[] box = new short[10];
    public int subIndex;
    public int frame;
    public int waitTicks;

    private AnimationLoader anim;
    private int id;
    private int x;
    private int y;
    private int facing = 1;
    private int marks;
    private int timer;

    public AnimatedSprite(AnimationLoader anim, int x, int y) {
        this(anim, x, y, 0);
    }

    public AnimatedSprite(AnimationLoader anim, int x, int y, int id) {
        this.anim = anim;
        setPosition(x, y);
        play(id);
    }

    /** Starts animation id at its first step; mark 4 is cleared, mark 8 kept. */
    public void play(int id) {
        this.id = id;
        // Clearing 4 makes hasMark(4) report the end of this animation only. Keeping 8 lets
        // setRepeat before play hold.
        marks &= ~4;
        frame = 0;
        show(0);
    }

    public void playAnim(int id, int times) {
        setRepeat(times);
        play(id);
    }

    /** 1: play once and hold the last step (mark 8); otherwise loop. */
    public void setRepeat(int times) {
        if (times == 1) {
            marks |= 8;
        } else {
            marks &= ~8;
        }
    }

    private void show(int step) {
        short[] s = anim.steps[id][step];
        subIndex = step;
        // The tick that moves on counts too, so a step shows exactly ticks ticks. With ticks 3:
        // waitTicks 2, 1, 0, then the next step.
        waitTicks = s[AnimationLoader.TICKS] - 1;
        System.arraycopy(s, AnimationLoader.BOX, box, 0, 10);
        if (facing < 0) {
            short left = box[0];
            // left = -right and right = -left keep left below right. {-5, y, 10, y2} facing left
            // becomes {-10, y, 5, y2}.
            box[0] = (short) -box[2];
            box[2] = (short) -left;
            left = box[4];
            box[4] = (short) -box[6];
            box[6] = (short) -left;
            // The x pair is negated but not swapped.
            box[8] = (short) -box[8];
            box[9] = (short) -box[9];
        }
    }

    public void tick() {
        // A negative frame freezes everything: no frame count, no step change, no marks.
        if (frame < 0) {
            return;
        }
        frame++;
        if (waitTicks > 0) {
            waitTicks--;
        } else if (subIndex + 1 < anim.steps[id].length) {
            show(subIndex + 1);
        } else {
            // While the last step is held (mark 8), mark 4 is set again on every tick.
            marks |= 4;
            if ((marks & 8) == 0) {
                // When looping, mark 4 stays set after the restart until the next play.
                show(0);
            }
        }
    }

    /**
     * Draws the current step's image region at the position less the view's top-left: view[0],
     * view[1] (a box like Viewport.rect), or with null Viewport.x, Viewport.y.
     */
    public void paint(Graphics g, short[] view) {
        short[] s = anim.steps[id][subIndex];
        Image image = AnimationLoader.images[s[AnimationLoader.IMAGE]].image;
        // A missing or released image draws nothing, and the step still advances in tick.
        if (image == null) {
            return;
        }
        int px = x - (view == null ? Viewport.x : view[0]);
        int py = y - (view == null ? Viewport.y : view[1]) + s[AnimationLoader.DY];
        int r = AnimationLoader.REGION;
        if (facing < 0) {
            // The mirrored region's right edge lands at px - dx. With dx = -8 and width 20, facing
            // right spans px - 8..px + 12 and facing left px - 12..px + 8.
            g.drawRegion(image, s[r], s[r + 1], s[r + 2], s[r + 3], Sprite.TRANS_MIRROR,
                    px - s[AnimationLoader.DX] - s[r + 2], py, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, s[r], s[r + 1], s[r + 2], s[r + 3], Sprite.TRANS_NONE,
                    px + s[AnimationLoader.DX], py, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void dispose() {
        // After dispose, tick, paint, play and the per-step getters have no set to read.
        anim = null;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Takes effect for the boxes from the next step on. */
    public void setFacing(int d) {
        // paint mirrors at once; box keeps its old side until the next step is shown.
        facing = d;
    }

    public void setXbox(int i, int value) {
        box[i] = (short) value;
    }

    public boolean hasMark(int n) {
        return (marks & n) != 0;
    }

    public void setMark(int n) {
        marks |= n;
    }

    public void clearMark(int n) {
        marks &= ~n;
    }

    public void setTimer(int ticks) {
        timer = ticks;
    }

    /** Counts the timer down one tick; true once it has run out. */
    public boolean tickTimer(int period) {
        // The timer stops at 0 and keeps returning true until setTimer. A timer never set is
        // already 0.
        if (timer > 0) {
            timer--;
        }
        return timer == 0;
    }

    /** The current animation's {vx, vy, ax, ay}. */
    public byte[] initialVelocity() {
        // This is the set's own array, shared by every sprite of the set.
        return anim.motion[id];
    }

    // Per-step values of animation a, step s of this set (see AnimationLoader).

    public int getPoseValue(int a, int s) {
        return anim.steps[a][s][AnimationLoader.POSE];
    }

    public int frameOf(int a, int s) {
        return anim.steps[a][s][AnimationLoader.FRAME];
    }

    public int getSpan(int a, int s) {
        return anim.steps[a][s][AnimationLoader.SPAN];
    }

    public int flagOf(int a, int s) {
        return anim.steps[a][s][AnimationLoader.FLAG];
    }

    /** True when s is the last step of animation a. */
    public boolean isDone(int a, int s) {
        // >= makes any step past the end count as done as well.
        return s >= anim.steps[a].length - 1;
    }
}
