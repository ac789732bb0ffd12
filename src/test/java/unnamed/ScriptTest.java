package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameHarness;
import game.MainCanvas;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped stages' scripts, command by command, as a player meets them in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameHarness {

    /**
     * Set in b_ and read by later tests, which run in name order on one game.
     */
    static Actor hostage;

    /** Puts the hero right of a zone, lets the view follow, then into the zone at x. */
    static void enter(int x, int y) throws Exception {
        // Starting 30 px right and then stepping to x makes the second move the one that enters
        // the zone.
        onGame(() -> MainCanvas.player.setPosition(x + 30, y));
        frames(10);
        onGame(() -> MainCanvas.player.setPosition(x, y));
    }

    static void until(BooleanSupplier done) throws Exception {
        // Polls every 20 ms up to 750 times, about 15 s, then fails.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A key once the screen's window has opened, and a frame to see it. */
    static void key(int code) throws Exception {
        frames(1);
        // Waiting for the window makes the press land on the open screen.
        until(() -> Hud.windowReady);
        press(code);
        frames(2);
    }

    @Test
    public void a_talkShowsItsSpeakerPortraitAndText() throws Exception {
        // This starts the one game that every later test here continues.
        newGame();
        enter(660, 335);
        awaitState(15, 2000);
        assertEquals(0, MainCanvas.m_nTalkType);
        assertEquals(0, MainCanvas.m_nTalkTextIndex);
        assertTrue(MainCanvas.m_nPortraitAnim > 0);
        // The script sets flag 0, which f_aSetFlag's visit branches on.
        assertEquals(1, Progress.flags[0]);
        key(-5);
    }

    @Test
    public void b_aScriptedMoveHoldsTheScriptUntilTheActorIsThere() throws Exception {
        until(() -> Progress.waitActor != null);
        hostage = Progress.waitActor;
        assertTrue(hostage.inMoveScript);
        assertEquals(1, Progress.moveCount);
        awaitState(15, 3000);
        assertEquals(690, hostage.posX >> 8);
        assertTrue(hostage.finished);
        assertEquals(0, Progress.moveCount);
        assertEquals(hostage.actorId, MainCanvas.m_nTalkActorIndex);
        assertEquals(1, MainCanvas.m_nPortraitSide);
    }

    @Test
    public void c_fireTurnsTwoLinePagesAtTheTextsLineMarks() throws Exception {
        // Text 1 has line marks at 8 and 17: the second page starts at the second.
        short[] marks = Progress.textMarks[1];
        // The third entry from the end holds the second line mark.
        assertEquals(17, marks[marks.length - 3]);
        key(-5);
        // After the first press, the shown text starts at character 17.
        assertEquals(17, get(MainCanvas.class, null, "m_showStringStart"));
        key(-5);
        until(() -> hostage.inActionScript);
        until(() -> MainCanvas.curState == 18);
        assertEquals(0, Progress.actionCount);
    }

    @Test
    public void d_theChoiceScrollsItsRowsAndStoresThePick() throws Exception {
        assertEquals(0, MainCanvas.m_nQuestionIndex);
        assertEquals((byte) 3, get(MainCanvas.class, null, "m_handleSelectIndex"));
        for (int i = 0; i < 3; i++) {
            // Key -2 moves down. Three presses reach row 3, with the rows scrolled by one.
            key(-2);
        }
        assertEquals(3, get(MainCanvas.class, null, "m_cursorIndex"));
        assertEquals((byte) 1, get(MainCanvas.class, null, "m_cursorScrollOffset"));
        // One more press wraps the cursor to the top and resets the scroll.
        key(-2);
        assertEquals(0, get(MainCanvas.class, null, "m_cursorIndex"));
        assertEquals((byte) 0, get(MainCanvas.class, null, "m_cursorScrollOffset"));
        key(-5);
        assertEquals(0, GameData.choiceResults[0]);
    }

    @Test
    public void e_thePanGoesToItsTargetAndBackToTheScript() throws Exception {
        awaitState(17, 1000);
        // The pan target is x 840 in 8.8.
        assertEquals(840 << 8, MainCanvas.targetX);
        // The pause (talk type 2) goes on by itself while the view looks at the gate.
        awaitState(15, 5000);
        assertEquals(2, MainCanvas.m_nTalkType);
        // It stops once less than a frame's step (5 px) is left.
        assertTrue(Math.abs(Viewport.centerX - 840) < 5);
        awaitState(17, 3000);
        awaitState(15, 5000);
        key(-5);
        awaitState(4, 2000);
        assertEquals(2, MainCanvas.map.tileMap.tileAt(45, 19));
    }

    @Test
    public void f_aSetFlagBranchesTheZonesNextVisit() throws Exception {
        // On the second visit, flag 0 set during a_ sends the zone to text 5.
        enter(660, 335);
        awaitState(15, 2000);
        assertEquals(5, MainCanvas.m_nTalkTextIndex);
        key(-5);
        awaitState(4, 2000);
    }

    /**
     * Its name sorts after f_aSetFlag, so this runs second.
     */
    @Test
    public void f_fiveOptionsStayInViewAndARightSideTalkNeedsNoPortrait() throws Exception {
        // A talk on the right side without a portrait (animation -1) draws its text alone.
        onGame(() -> {
            MainCanvas.m_nTalkType = 0;
            MainCanvas.m_nPortraitSide = 1;
            MainCanvas.m_nPortraitAnim = -1;
            MainCanvas.gotoState(15);
        });
        until(() -> Hud.windowReady);
        Method draw = MainCanvas.class.getDeclaredMethod("drawTalk", Graphics.class);
        draw.setAccessible(true);
        // Draws once on an off-screen 240 by 320 image. The test passes as long as drawing without
        // a portrait throws nothing.
        draw.invoke(null, Image.createImage(240, 320).getGraphics());
        key(-5);
        awaitState(4, 2000);
        // Five options in three rows: up from the first round to it again, then down the same.
        String[] options = GameData.choiceOptions[0];
        int pick = GameData.choiceResults[0];
        GameData.choiceOptions[0] = new String[] {"1", "2", "3", "4", "5"};
        onGame(() -> {
            MainCanvas.m_nQuestionIndex = 0;
            MainCanvas.gotoState(18);
        });
        for (int i = 0; i < 10; i++) {
            key(i < 5 ? -1 : -2);
            int cursor = (Integer) get(MainCanvas.class, null, "m_cursorIndex");
            int scroll = (Byte) get(MainCanvas.class, null, "m_cursorScrollOffset");
            // With five options and three rows, the cursor must always be one of the rows shown.
            assertTrue(scroll <= cursor && cursor < scroll + 3);
        }
        key(-5);
        awaitState(4, 2000);
        // Put back so the later tests see the stage's own choice.
        GameData.choiceOptions[0] = options;
        GameData.choiceResults[0] = pick;
    }

    @Test
    public void g_theLevelScoreCountsKillsThenTheStageChanges() throws Exception {
        enter(900, 335);
        awaitState(15, 2000);
        key(-5);
        until(() -> MainCanvas.m_bShowLevelScore);
        assertEquals(930, MainCanvas.player.posX >> 8);
        // Set before the panel counts, so 30 kills give 3000.
        MainCanvas.m_nLevelKills = 30;
        int score = Player.score;
        key(-5);
        // The first press leaves the panel up, and the second one counts the kills.
        assertTrue(MainCanvas.m_bShowLevelScore);
        key(-5);
        assertEquals(score + 3000, Player.score);
        awaitState(3, 2000);
        until(() -> MainCanvas.curState == 4 && MainCanvas.enterStage == 1);
        assertTrue(MainCanvas.showTimer);
        // Stage 1 runs on a countdown that starts above 100000.
        assertTrue(MainCanvas.runTime > 100000);
    }

    @Test
    public void h_theCutscenePlaysItsTrackAndTheSoftKeySkipsIt() throws Exception {
        enter(200, 319);
        awaitState(15, 5000);
        assertTrue(MainCanvas.timerPaused);
        key(-5);
        awaitState(19, 2000);
        until(() -> Hud.slowMotion && MainCanvas.m_bFlashScreen);
        // Key -6 is the soft key, which skips the cutscene back to the talk.
        key(-6);
        awaitState(15, 1000);
        assertEquals(-1, MainCanvas.m_nTrackIndex);
        assertFalse(Hud.slowMotion || MainCanvas.m_bFlashScreen);
        key(-5);
        awaitState(4, 2000);
        assertFalse(MainCanvas.timerPaused);
    }

    @Test
    public void i_aStageFlagLastsTheVisitAndTheCountdownEndsTheGame() throws Exception {
        enter(24, 335);
        awaitState(18, 2000);
        // Down, then fire, picks the second option, which sets flag 16.
        key(-2);
        key(-5);
        awaitState(4, 2000);
        assertEquals(1, Progress.flags[16]);
        enter(24, 335);
        // With flag 16 set, the zone does nothing on this visit.
        frames(5);
        assertEquals(4, MainCanvas.curState);
        // The countdown is cut to 300 so it runs out and leads to state 23.
        MainCanvas.runTime = 300;
        awaitState(23, 2000);
        frames(40);
        key(-5);
        until(() -> MainCanvas.curState == 4 && MainCanvas.showTimer);
        assertEquals(0, Progress.flags[16]);
        assertEquals(1, Progress.flags[1]);
    }

    @Test
    public void j_goingBackRestoresTheStagesActorsAndTiles() throws Exception {
        // Entries of stage 0's actors out of view at the way back in (crates, pickups, laser,
        // spring, pole) are passed over; the rest are restored.
        for (int id : new int[] {1, 2, 9, 10, 11, 12, 13, 15, 16, 17, 18}) {
            // Blank saved entries for these ids. The stage load passes over them.
            MainCanvas.putSaveState(0, 0, id, new short[Actor.savedWords.length]);
        }
        enter(24, 335);
        awaitState(18, 2000);
        key(-5);
        awaitState(3, 2000);
        until(() -> MainCanvas.curState == 4 && MainCanvas.enterStage == 0);
        // Placed past the block at 840 (a solid box on the map), he stands on the floor.
        frames(10);
        assertEquals(856, MainCanvas.player.posX >> 8);
        assertEquals(335, MainCanvas.player.posY >> 8);
        assertFalse(MainCanvas.showTimer);
        // The hostage's saved position, 690, comes back with the stage.
        Actor saved = MainCanvas.actors[MainCanvas.m_actor[hostage.actorId]];
        assertEquals(690, saved.posX >> 8);
        assertEquals(2, MainCanvas.map.tileMap.tileAt(45, 19));
    }

    /** Into the zone at x, past its talk and its level score panel. */
    static void talkAndScore(int x) throws Exception {
        enter(x, 335);
        awaitState(15, 2000);
        key(-5);
        until(() -> MainCanvas.m_bShowLevelScore);
        key(-5);
    }

    @Test
    public void k_theLastStageEndsInTheRankingOrTheEnding() throws Exception {
        talkAndScore(900);
        until(() -> MainCanvas.curState == 4 && MainCanvas.enterStage == 1);
        // The end lies past the trial gate: the test buys the game there first.
        buyAtTheGate();
        talkAndScore(680);
        awaitState(18, 2000);
        key(-5);
        awaitState(25, 2000);
        // The final score takes the first place in the ranking.
        assertEquals(Player.score, MainCanvas.scoreValue[0]);
        assertEquals("\u963f\u6f6e", MainCanvas.scoreName[0]);
        key(-7);
        awaitState(2, 2000);
        // The second menu entry brings play back to stage 1, as the next line waits for.
        pick(1);
        until(() -> MainCanvas.curState == 4 && MainCanvas.enterStage == 1);
        talkAndScore(680);
        awaitState(18, 2000);
        // The other option leads to state 28 instead of the ranking.
        key(-2);
        key(-5);
        awaitState(28, 2000);
        assertEquals(Player.score, MainCanvas.scoreValue[1]);
    }
}
