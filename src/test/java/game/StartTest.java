/*
 * Starts the midlet and checks the splash: display mode 2, state 0 after 25 frames, then a -5
 * press reaches state 2 with sound on.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Display;
import unnamed.SoundManager;

public class StartTest extends GameHarness {

    @Test
    public void splashAsksForSoundThenShowsTheMenu() throws Exception {
        start();
        assertEquals(2, Display.mode);
        frames(25);
        assertEquals(0, MainCanvas.curState);
        press(-5);
        awaitState(2, 3000);
        assertTrue(SoundManager.soundOn);
    }
}
