/*
 * Drives the title menus by real key presses, each test starting on the screen the one before it
 * left, so the method order fixed by name is needed. A save is written directly through
 * Settings.save under CS_GAME, and the menu flags are read by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.Player;
import unnamed.Settings;

/** The menus of one game, in order: no save, new game, pause, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest extends GameHarness {

    /**
     * Reads a static boolean of MainCanvas by reflection; the name must match the field.
     */
    private static boolean flag(String name) throws Exception {
        return ((Boolean) get(MainCanvas.class, null, name)).booleanValue();
    }

    @Test
    public void a_continueWithoutSaveSaysSoUntilAKey() throws Exception {
        start();
        frames(25);
        press(-7);
        awaitState(2, 3000);
        press(-2);
        press(-5);
        assertTrue(flag("noSave"));
        press('1');
        assertFalse(flag("noSave"));
        assertEquals(2, MainCanvas.curState);
    }

    @Test
    public void b_newGameAsksWithSaveThenStoryThenLoads() throws Exception {
        MainCanvas.player = new Player();
        Player.score = 300;
        // A save makes new game ask first; the player with score 300 is put in place to be saved,
        // so score 0 afterwards shows the new game reset it.
        Settings.save("CS_GAME", 1);
        press(-1);
        press(-5);
        assertTrue(flag("confirmingNewGame"));
        press(-7);
        assertFalse(flag("confirmingNewGame"));
        press(-5);
        press(-6);
        awaitState(27, 1000);
        // The story advances on each press; the cap of 30 presses lets a stuck state fail the
        // assertion below instead of hanging.
        for (int i = 0; i < 30 && MainCanvas.curState == 27; i++) {
            press(-5);
        }
        assertEquals(3, MainCanvas.curState);
        assertEquals(0, MainCanvas.enterStage);
        assertEquals(0, Player.score);
        awaitState(4, 30000);
    }

    @Test
    public void c_pauseMenuAndLosingTheScreenPause() throws Exception {
        press(-7);
        awaitState(7, 1000);
        press(-2);
        press(-5);
        awaitState(9, 1000);
        press(-7);
        awaitState(7, 1000);
        press(-1);
        press(-5);
        awaitState(4, 1000);

        canvas.hideNotify();
        frames(2);
        assertTrue(flag("m_paused"));
        press(-7);
        assertFalse(flag("m_paused"));

        press(-7);
        press(-1);
        press(-5);
        awaitState(99, 1000);
        press(-7);
        awaitState(7, 1000);
        press(-5);
        awaitState(99, 1000);
        press(-5);
        awaitState(2, 1000);
        // Leaving to state 2 from here releases the stage's actor data.
        assertNull(GameData.actorData);
    }

    @Test
    public void d_continueResumesAtTheSavedStageAndScore() throws Exception {
        MainCanvas.enterStage = 1;
        Player.score = 700;
        Settings.save("CS_GAME", 1);
        // Zeroed after saving, so the asserts below pass only if continuing reads both back from
        // the save.
        MainCanvas.enterStage = 0;
        Player.score = 0;
        press(-2);
        press(-5);
        awaitState(3, 1000);
        awaitState(4, 30000);
        assertEquals(1, MainCanvas.enterStage);
        assertEquals(700, Player.score);
    }
}
