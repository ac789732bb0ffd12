package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Display;

/** The trial gate on stage 1 at x 500, the purchase screen and the billing stand-in. */
public class TrialTest extends GameHarness {

    private static void heroTo(final int x) throws Exception {
        onGame(new Runnable() {
            public void run() {
                // Only x changes; y stays where he stands.
                MainCanvas.player.setPosition(x, MainCanvas.player.posY >> 8);
            }
        });
    }

    @Test
    public void gateOpensAtTheLineOnLaterStagesAndOnlyBuyingLetsThePlayerPass() throws Exception {
        newGame();
        assertEquals(2, Display.mode);
        // Past x 500 on stage 0 nothing stops play.
        heroTo(600);
        frames(3);
        assertEquals("no gate on stage 0", 4, MainCanvas.curState);
        onGame(new Runnable() {
            public void run() {
                MainCanvas.saveAndChangeStage(1, 80, MainCanvas.player.posY >> 8, 0, false);
            }
        });
        awaitState(4, 15000);
        assertEquals(1, MainCanvas.enterStage);
        // One pixel short of the line: still playing.
        heroTo(499);
        frames(3);
        assertEquals(4, MainCanvas.curState);

        // Declined: set back 100 px, play goes on.
        heroTo(500);
        awaitState(29, 1000);
        press(-7);
        awaitState(4, 1000);
        // Set back 100 px: 500 - 100 = 400.
        assertEquals(400, MainCanvas.player.posX >> 8);

        // Hidden screen during the purchase screen does not pause.
        heroTo(520);
        awaitState(29, 1000);
        canvas.hideNotify();
        // The purchase screen (state 29) is not paused by losing the screen.
        assertFalse((Boolean) get(MainCanvas.class, null, "m_paused"));
        // Buying: the stand-in answers unpaid, the screen says so until a key, then set back.
        press(-6);
        frames(3);
        // Not paid: the screen stays, telling so.
        assertEquals(29, MainCanvas.curState);
        assertFalse(Display.purchased);
        press(-5);
        awaitState(4, 1000);
        // 520 - 100 = 420.
        assertEquals(420, MainCanvas.player.posX >> 8);

        // Only a test's own call makes the stand-in answer paid: then buying lets play go on.
        buyAtTheGate();
        assertTrue(Display.purchased);
        heroTo(600);
        frames(5);
        assertEquals(4, MainCanvas.curState);
        // Paid, he keeps his place past the line.
        assertEquals(600, MainCanvas.player.posX >> 8);
    }
}
