package unnamed;

import game.GameMath;

import javax.microedition.lcdui.Graphics;

/**
 * What is drawn over the world: windows (rectangles that open over a few frames, drawn as a
 * translucent panel inside a frame), the cutscene bars, a wipe transition and the beams rays leave
 * for a frame; also the screen shake (offsetX/offsetY) and the slow-motion switch. update() runs
 * once a frame (60 ms).
 */
public final class Hud {
    private static final int MAX_WINDOWS = 4;
    private static final int MAX_BEAMS = 32;
    /**
     * Bars move 8 px per update, so they take 5 updates, 300 ms, to reach 40 px.
     */
    private static final int BAR_HEIGHT = 40;

    /** Per window: {frames to open (0: free), x, y, width, height}. */
    public static int[][] windowRects = new int[MAX_WINDOWS][5];
    /**
     * How far each window has opened, from 1 up to its frame count; it counts back down while
     * closing.
     */
    private static int[] windowStep = new int[MAX_WINDOWS];
    private static boolean[] windowClosing = new boolean[MAX_WINDOWS];
    private static int[] windowStyle = new int[MAX_WINDOWS];
    private static int[] windowBorder = new int[MAX_WINDOWS];
    public static int dialogWindow = -1;
    public static int choiceWindow = -1;
    /** True once the windows have finished opening. */
    public static boolean windowReady;
    /** Window fill colour (ARGB), a translucent dark grey. */
    public static int defaultStyle = 0xA6232323;

    /** Per-frame values; [6] is 1 on stage 0. */
    public static int[] params = new int[7];

    public static boolean slowMotion;
    public static int offsetX;
    public static int offsetY;
    /** Milliseconds of screen shake left. */
    public static int shakeTime;
    private static int shakeRange;

    /** 0 bars slide in, 1 bars and only actors on black, 2 bars slide out, 3 no bars. */
    private static int barMode = 3;
    private static int barHeight;

    private static boolean transitionActive;
    private static int transitionType;
    private static int transitionX;
    private static int transitionY;
    private static int transitionToX;
    private static int transitionToY;
    private static int transitionSpeed;
    private static boolean transitionReverse;

    /** {color, x0, y0, x1, y1, frames left}, world pixels. */
    private static int[][] beams = new int[MAX_BEAMS][6];
    private static int beamCount;

    public static void reset() {
        clearWindows();
        beamCount = 0;
        barMode = 3;
        barHeight = 0;
        transitionActive = false;
        shakeTime = 0;
        offsetX = 0;
        offsetY = 0;
        slowMotion = false;
    }

    /**
     * Opens a window in a free slot (the last slot when all are taken) and returns its index.
     * frames: updates it takes to open, 1 opens at once; style: fill colour; border: frame width.
     */
    public static int createWindow(int x, int y, int w, int h, int frames, int style, int border) {
        int i = 0;
        // The search stops at the last slot, so when all four are taken the last window is
        // overwritten, not refused.
        while (i < MAX_WINDOWS - 1 && windowRects[i][0] != 0) {
            i++;
        }
        // A frame count of 0 would mark the slot free and make openHeight divide by zero.
        if (frames < 1) {
            frames = 1;
        }
        int[] rect = windowRects[i];
        rect[0] = frames;
        rect[1] = x;
        rect[2] = y;
        rect[3] = w;
        rect[4] = h;
        windowStep[i] = 1;
        windowClosing[i] = false;
        windowStyle[i] = style;
        windowBorder[i] = border;
        // Reflects only this window until the next update recomputes it over all windows.
        windowReady = frames == 1;
        return i;
    }

    /** Closes the window over as many updates as it took to open. */
    public static void closeWindow(int i) {
        // A negative index, such as dialogWindow or choiceWindow at -1, is ignored.
        if (i >= 0) {
            windowClosing[i] = true;
        }
    }

    public static void removeWindow(int i) {
        if (i >= 0) {
            windowRects[i][0] = 0;
            windowStep[i] = 0;
        }
    }

    public static void clearWindows() {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            removeWindow(i);
        }
    }

    /** Adds a line drawn by drawEffects in this frame. */
    public static void addBeam(int color, int x0, int y0, int x1, int y1) {
        if (beamCount < MAX_BEAMS) {
            int[] beam = beams[beamCount++];
            beam[0] = color;
            beam[1] = x0;
            beam[2] = y0;
            beam[3] = x1;
            beam[4] = y1;
            // Two updates: the one of the frame it was added in, and the next, which removes it.
            beam[5] = 2;
        }
    }

    /** Shakes the screen by up to `range` pixels for `ms` milliseconds. */
    public static void shake(int range, int ms) {
        shakeRange = range;
        shakeTime = ms;
    }

    public static void setBarMode(int mode) {
        barMode = mode;
        // Mode 3 drops the bars at once, while mode 2 slides them out.
        if (mode == 3) {
            barHeight = 0;
        }
    }

    /** Mode 1 draws the world as actors alone on black. */
    public static boolean isFullScreenEffect() {
        return barMode == 1;
    }

    /**
     * A wipe whose edge moves from (x0, y0) to (x1, y1) by `speed` pixels an update; the screen
     * beyond the edge is covered, or with reverse the screen behind it.
     */
    public static void startTransition(int x0, int y0, int x1, int y1, int speed, boolean reverse) {
        transitionX = x0;
        transitionY = y0;
        transitionToX = x1;
        transitionToY = y1;
        transitionSpeed = speed;
        transitionReverse = reverse;
        transitionActive = true;
    }

    /** 0: a black wipe, the only type. */
    public static void setTransitionType(byte type) {
        transitionType = type;
    }

    public static void update() {
        // Stays true when no window is open.
        boolean ready = true;
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int frames = windowRects[i][0];
            if (frames == 0) {
                continue;
            }
            if (windowClosing[i]) {
                // Closing counts down from the current step, so a fully open window of 5 frames
                // takes 5 updates to close and is freed when the step reaches 0.
                if (--windowStep[i] <= 0) {
                    removeWindow(i);
                }
            } else if (windowStep[i] < frames) {
                windowStep[i]++;
            }
            // A window still closing also counts as not ready.
            if (windowStep[i] < frames) {
                ready = false;
            }
        }
        windowReady = ready;

        int kept = 0;
        // Survivors are swapped to the front instead of copied, so every int[] stays in beams and
        // is reused without allocation. A new beam survives exactly one update.
        for (int i = 0; i < beamCount; i++) {
            int[] beam = beams[i];
            if (--beam[5] > 0) {
                beams[i] = beams[kept];
                beams[kept++] = beam;
            }
        }
        beamCount = kept;

        // Modes 0 and 1 both grow the bars; mode 3 leaves the height at the 0 setBarMode set.
        if (barMode == 2) {
            barHeight = Math.max(0, barHeight - 8);
        } else if (barMode != 3) {
            barHeight = Math.min(BAR_HEIGHT, barHeight + 8);
        }

        // shake(4, 300) gives 5 updates of random offsets within 4 px. The last update can leave
        // shakeTime below 0, and the next one zeroes the offsets.
        if (shakeTime > 0) {
            shakeTime -= 60;
            offsetX = GameMath.random(-shakeRange, shakeRange);
            offsetY = GameMath.random(-shakeRange, shakeRange);
        } else {
            offsetX = 0;
            offsetY = 0;
        }

        if (transitionActive) {
            transitionX = step(transitionX, transitionToX);
            transitionY = step(transitionY, transitionToY);
            // step never passes the target, so this ends exactly on arrival. A speed of 0 never
            // arrives unless start and end are equal.
            if (transitionX == transitionToX && transitionY == transitionToY) {
                transitionActive = false;
            }
        }
    }

    private static int step(int from, int to) {
        if (from < to) {
            // For example, from 100 toward 230 at speed 50 the values are 150, 200, then 230.
            return Math.min(to, from + transitionSpeed);
        }
        return Math.max(to, from - transitionSpeed);
    }

    /** Beams, bars and the transition. */
    public static void drawEffects(Graphics g) {
        // Resets any narrower clip that earlier drawing left.
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        for (int i = 0; i < beamCount; i++) {
            int[] beam = beams[i];
            g.setColor(beam[0]);
            // Beams are stored in world pixels and are shifted by the view here.
            g.drawLine(beam[1] - Viewport.x, beam[2] - Viewport.y, beam[3] - Viewport.x, beam[4] - Viewport.y);
        }
        g.setColor(0);
        if (barHeight > 0) {
            g.fillRect(0, 0, Fonts.screenWidth, barHeight);
            g.fillRect(0, Fonts.screenHeight - barHeight, Fonts.screenWidth, barHeight);
        }
        if (transitionActive && transitionType == 0) {
            // Once the Y target is reached the wipe is drawn as horizontal, so a diagonal wipe
            // shows as vertical first and horizontal afterwards.
            if (transitionY == transitionToY) {
                // Horizontal wipe.
                boolean coverRight = (transitionToX > transitionX) != transitionReverse;
                // Moving right covers the screen ahead of the edge; reverse covers the part
                // already passed instead.
                if (coverRight) {
                    g.fillRect(transitionX, 0, Fonts.screenWidth - transitionX, Fonts.screenHeight);
                } else {
                    g.fillRect(0, 0, transitionX, Fonts.screenHeight);
                }
            } else {
                boolean coverBelow = (transitionToY > transitionY) != transitionReverse;
                if (coverBelow) {
                    g.fillRect(0, transitionY, Fonts.screenWidth, Fonts.screenHeight - transitionY);
                } else {
                    g.fillRect(0, 0, Fonts.screenWidth, transitionY);
                }
            }
        }
    }

    /** The frames of the open windows; a window opens from its middle line outwards. */
    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] rect = windowRects[i];
            int h = openHeight(i);
            if (h <= 0) {
                continue;
            }
            // Centred vertically: a window 100 high opened to 40 starts 30 px below its top.
            int y = rect[2] + (rect[4] - h) / 2;
            for (int b = 0; b < windowBorder[i]; b++) {
                // The outer line is white, the inner ones dark.
                g.setColor(b == 0 ? 0xFFFFFF : 0x232323);
                // Each border line is inset one pixel more, so border 3 gives a white outline and
                // two dark lines inside it.
                g.drawRect(rect[1] + b, y + b, rect[3] - 1 - 2 * b, h - 1 - 2 * b);
            }
        }
    }

    /** The insides of the open windows, within their frames. */
    public static void drawPanels(Graphics g) {
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] rect = windowRects[i];
            int h = openHeight(i);
            if (h <= 0) {
                continue;
            }
            // Inset by the border width so the fill sits inside the frame lines.
            fillPanel(g, rect[1], rect[2] + (rect[4] - h) / 2, rect[3], h, windowStyle[i], windowBorder[i]);
        }
    }

    /** How tall window i has opened so far; 0 for a free slot or one not opening. */
    private static int openHeight(int i) {
        int[] rect = windowRects[i];
        // Also guards the division below, since rect[0] is 0 for a free slot.
        if (rect[0] == 0 || windowStep[i] <= 0) {
            return 0;
        }
        // For a height of 100 opening over 4 frames, step 1 gives 25 and step 4 gives 100.
        return rect[4] * windowStep[i] / rect[0];
    }

    /** Fills the rectangle, less `inset` pixels on each side, with an ARGB colour (alpha blended). */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int argb, int inset) {
        x += inset;
        y += inset;
        w -= 2 * inset;
        h -= 2 * inset;
        // A border that eats the whole size draws no fill.
        if (w <= 0 || h <= 0) {
            return;
        }
        GameMath.fillAlphaRect(g, x, y, w, h, argb);
    }
}
