package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import billing.BillingService;

/**
 * The screens the game shows before and around its own: the splash with the sound question, the
 * exit question and the purchase screen, which asks the billing service (a stand-in that answers
 * unpaid). They read the key that MainCanvas.keyPressed hands to handleKey.
 *
 * Each question has a cursor on "yes" or "no": the up/down keys of setup move it, fire takes it,
 * the left soft key answers yes and the right soft key no.
 */
public final class Display {

    /** The game is bought and runs in full (0), or not bought and runs as the trial (2). */
    public static int mode;
    public static boolean purchased = false;
    /** Set when the splash, the exit question (answered no) or the purchase screen has ended. */
    public static boolean done = false;
    /** The answer to the splash's sound question. */
    public static boolean accepted = false;
    /** True while the splash runs: losing the screen then does not pause the game. */
    public static boolean busy = false;
    /** 1 while a key given to handleKey waits to be read by a Display screen, else 0. */
    public static int pendingKey = 0;

    private static final int LOGO_FRAMES = 20;

    private static int width;
    private static int height;
    /** Key codes of up, down, left soft key and right soft key, without their sign. */
    private static int upKey;
    private static int downKey;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int key;
    private static boolean showLogo;
    private static boolean askSound;
    private static int splashFrame;
    /** The billing service refused the purchase; the screen says so until a key. */
    private static boolean refused;
    /** 0: the cursor is on yes, 1: on no. */
    private static int choice = 1;

    /**
     * The size is kept in static fields shared by every screen. Build one before drawing.
     */
    public Display(int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    public static void setup(int up, int down, int leftSoft, int rightSoft) {
        upKey = up;
        downKey = down;
        leftSoftKey = leftSoft;
        rightSoftKey = rightSoft;
    }

    /**
     * logo: the splash starts with the title screen; extraEntry: the menu gets a "more games"
     * entry, which this build has nowhere to link to, so it is never added; sound: the splash asks
     * about sound (only in mode 2; in mode 0 MainCanvas asks in its state 22).
     */
    public void init(boolean logo, boolean extraEntry, boolean sound, MIDlet midlet) {
        showLogo = logo;
        askSound = sound;
        // Not bought: the trial. Only the billing service can say the game is bought.
        purchased = BillingService.isPaid();
        mode = purchased ? 0 : 2;
        done = false;
        accepted = false;
        busy = true;
        splashFrame = 0;
        // The sound question opens with the cursor on yes.
        choice = 0;
    }

    /** Index 2 of the main menu is the "more games" entry: it stays empty (null, skipped). */
    public static String[] buildMenu(String[] items) {
        return items;
    }

    /** The "more games" entry; there is none, so the game keeps running. */
    public static boolean selectExtra() {
        return true;
    }

    /** Records a pressed key for the Display screens; 0 drops the one waiting. */
    public static void handleKey(int keycode) {
        key = keycode;
        // Only the flag says a key waits. key keeps the last code.
        pendingKey = keycode != 0 ? 1 : 0;
    }

    /** Reads the waiting key: 0 yes, 1 no, -1 no answer yet (a cursor move counts as none). */
    private static int answer() {
        if (pendingKey == 0) {
            return -1;
        }
        pendingKey = 0;
        // The sign is dropped because setup's codes are kept without it, and soft keys often come
        // negative.
        int k = Math.abs(key);
        if (k == upKey || k == downKey) {
            // With two answers, up and down both just switch between them.
            choice ^= 1;
            return -1;
        }
        if (k == leftSoftKey) {
            return 0;
        }
        if (k == rightSoftKey) {
            return 1;
        }
        // Compared with the sign, and only once no setup key has matched.
        if (key == -5 || key == '5') {
            return choice;
        }
        return -1;
    }

    public static void updateSplash() {
        if (done) {
            return;
        }
        // The title shows for LOGO_FRAMES calls of updateSplash.
        if (showLogo && splashFrame < LOGO_FRAMES) {
            splashFrame++;
            // Keys pressed over the title do not answer the question after it.
            pendingKey = 0;
            return;
        }
        // With no question, or in mode 0, the splash ends with accepted left false.
        if (!askSound || mode == 0) {
            busy = false;
            done = true;
            return;
        }
        int a = answer();
        if (a >= 0) {
            accepted = a == 0;
            // Leaves the cursor on no for the exit question, which does not set it.
            choice = 1;
            busy = false;
            done = true;
        }
    }

    public static void drawSplash(Graphics g) {
        if (showLogo && splashFrame < LOGO_FRAMES) {
            clear(g);
            g.setColor(0xffffff);
            g.setFont(Fonts.large);
            g.drawString("\u6b22\u8fce\u8fdb\u5165\u6e38\u620f", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        drawQuestion(g, "\u5f00\u542f\u58f0\u97f3?");
    }

    /** The exit question. Yes returns false (the game ends); no sets done and returns true. */
    public static boolean updateExit() {
        int a = answer();
        if (a == 0) {
            // Yes leaves done and the cursor as they are.
            return false;
        }
        if (a == 1) {
            choice = 1;
            done = true;
        }
        return true;
    }

    public static void drawExit(Graphics g) {
        drawQuestion(g, "\u9000\u51fa\u6e38\u620f?");
    }

    public static void startPurchase() {
        done = false;
        pendingKey = 0;
        // The purchase question opens on yes.
        choice = 0;
        refused = false;
    }

    /**
     * Yes asks the billing service to sell the game; when it refuses, the screen says so until a
     * key, then ends unpaid. No ends it unpaid at once.
     */
    public static void updatePurchase() {
        if (refused) {
            // Any key ends the refusal, cursor keys included, and is used up.
            if (pendingKey != 0) {
                pendingKey = 0;
                done = true;
            }
            return;
        }
        int a = answer();
        if (a == 0) {
            // The billing service answers here, during the update. done is set only when it sells.
            purchased = BillingService.purchase();
            refused = !purchased;
            done = purchased;
        } else if (a == 1) {
            done = true;
        }
        if (done) {
            // Puts the cursor back on no for the next question.
            choice = 1;
        }
    }

    public static void drawPurchase(Graphics g) {
        if (refused) {
            clear(g);
            g.setFont(Fonts.normal);
            g.setColor(0xffffff);
            g.drawString("\u8d2d\u4e70\u672a\u6210\u529f", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        drawQuestion(g, "\u8d2d\u4e70\u6b63\u5f0f\u7248?");
    }

    private static void clear(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    /** The question in the middle, yes and no under it (the cursor's in red), soft-key labels. */
    private static void drawQuestion(Graphics g, String question) {
        clear(g);
        g.setFont(Fonts.normal);
        // The question, yes and no sit one line plus 6 px apart, starting one line above the
        // middle.
        int line = Fonts.lineHeight + 6;
        int y = height / 2 - line;
        g.setColor(0xffffff);
        g.drawString(question, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(choice == 0 ? 0xff0000 : 0xffffff);
        g.drawString("\u662f", width / 2, y + line, Graphics.TOP | Graphics.HCENTER);
        g.setColor(choice == 1 ? 0xff0000 : 0xffffff);
        g.drawString("\u5426", width / 2, y + 2 * line, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("\u662f", 5, height - 5, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u5426", width - 5, height - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
