package game;

import org.microemu.app.Headless;

/**
 * Runs the game as CMIDlet builds it, inside MicroEmulator's headless mode in the test JVM (the
 * MIDlet is loaded by the system class loader, so its statics are the ones the tests see). The
 * game's own thread paints every frame; the tests press keys through the canvas like a player
 * and wait for what the screens show.
 */
public abstract class GameHarness {

    protected static MainCanvas canvas;

    protected static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                            "game.CMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            java.lang.reflect.Field field = CMIDlet.class.getDeclaredField("canvas");
            field.setAccessible(true);
            long end = System.currentTimeMillis() + 20000;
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
}
