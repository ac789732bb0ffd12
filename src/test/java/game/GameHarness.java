package game;

import org.microemu.app.Headless;

/**
 * Runs the game as CMIDlet builds it, inside MicroEmulator's headless mode in the test JVM (the
 * MIDlet is loaded by the system class loader, so its statics are the ones the tests see). The
 * game's own thread paints every frame; the tests press keys through the canvas like a player
 * and wait for what the screens show. Record stores live in memory, so every test class starts
 * without a saved game.
 */
public abstract class GameHarness {

    protected static MainCanvas canvas;

    /**
     * The emulator starts once per JVM. Later calls, from any test class, return the same canvas.
     */
    protected static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice",
                            "240", "320", "game.CMIDlet"});
                }
            });
            // Daemon, so the emulator's thread does not keep the test JVM alive after the tests
            // end.
            host.setDaemon(true);
            host.start();
            // canvas is a private field of CMIDlet, read by reflection.
            java.lang.reflect.Field field = CMIDlet.class.getDeclaredField("canvas");
            field.setAccessible(true);
            long end = System.currentTimeMillis() + 20000;
            // Polls every 20 ms, up to 20 s, until the MIDlet exists and has built its canvas.
            while (CMIDlet.instance == null || field.get(CMIDlet.instance) == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the MIDlet did not start");
                }
                Thread.sleep(20);
            }
            canvas = (MainCanvas) field.get(CMIDlet.instance);
        }
        return canvas;
    }

    /** Waits a few frames of about 60 ms, the game's own pace. */
    protected static void frames(int n) throws InterruptedException {
        // 70 ms a frame, a little over the game's 60 ms, so each waited frame covers one of the
        // game's.
        Thread.sleep(70L * n);
    }

    /** A key pressed and released as a player does, with a frame for the game to see it. */
    protected static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game is in the state, or fails after the timeout. */
    protected static void awaitState(int state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (MainCanvas.curState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + MainCanvas.curState + " instead of " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the game if needed, answers the splash's sound question yes and waits for the main menu. */
    protected static void menu() throws Exception {
        start();
        // Presses fire while the splash is showing (state 0), at most 20 times.
        for (int i = 0; i < 20 && MainCanvas.curState == 0; i++) {
            press(-5);
        }
        awaitState(2, 1000);
        // Entering the menu starts the music, which may take a while: wait for a menu frame drawn.
        Object frame = get(MainCanvas.class, null, "arrowFrame");
        // Waits up to 300 x 10 ms, about 3 s, for arrowFrame to change.
        for (int i = 0; i < 300 && frame.equals(get(MainCanvas.class, null, "arrowFrame")); i++) {
            Thread.sleep(10);
        }
    }

    /** From the main menu, moves down to entry index and selects it with fire. */
    protected static void pick(int index) throws Exception {
        // Presses down at most 7 times, stopping once menuIndex equals index.
        for (int i = 0; i < 7 && !get(MainCanvas.class, null, "menuIndex").equals(Integer.valueOf(index)); i++) {
            press(-2);
        }
        press(-5);
    }

    /** A private field of owner (null: a static one), declared by c. */
    protected static Object get(Class c, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs r on the game's event thread, between two frames, and lets a frame pass. */
    public static void onGame(Runnable r) throws Exception {
        // callSerially runs r on the event thread, so its changes fall between frames rather than
        // during one.
        javax.microedition.lcdui.Display.getDisplay(CMIDlet.instance).callSerially(r);
        frames(2);
    }

    /** From the start: new game, through the story screen, until stage 0 is in play. */
    protected static void newGame() throws Exception {
        menu();
        // Fire at most 40 times, until the story screen or play (state 3 or 4); then up to 15 s
        // for play.
        for (int i = 0; i < 40 && MainCanvas.curState != 3 && MainCanvas.curState != 4; i++) {
            press(-5);
        }
        awaitState(4, 15000);
    }

    /**
     * A test's own purchase: the billing stand-in set paid, then the game bought at the trial gate
     * (stage 1, x 500), so that play goes on past it.
     */
    public static void buyAtTheGate() throws Exception {
        // Paid is set before the gate is reached, so the purchase there goes through.
        billing.BillingService.setPaid(true);
        onGame(new Runnable() {
            public void run() {
                // Only x changes; the player keeps its current height.
                MainCanvas.player.setPosition(500, MainCanvas.player.posY >> 8);
            }
        });
        // Waits for the gate's state 29, then presses -6 and waits for play to resume.
        awaitState(29, 2000);
        press(-6);
        awaitState(4, 2000);
    }
}
