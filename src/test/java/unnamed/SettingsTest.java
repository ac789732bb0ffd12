/*
 * Saves a stage, score, item count, two player stats and one progress flag and counter under
 * record CS_GAME, id 1, then clears them and checks that Settings.load restores each; start()
 * brings the harness up before any record is touched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameHarness;
import game.MainCanvas;

public class SettingsTest extends GameHarness {

    @Test
    public void theSaveReadBack() throws Exception {
        start();
        // No record yet: nothing is read.
        Settings.load("CS_GAME", 1);
        assertFalse(Settings.hasSave());

        MainCanvas.player = new Player();
        MainCanvas.enterStage = 1;
        Player.score = 1234;
        Player.items[3] = 2;
        MainCanvas.player.stats[19] = 3;
        MainCanvas.player.stats[37] = 5;
        Progress.flags[0] = 7;
        Progress.counters[0] = 9;
        Settings.save("CS_GAME", 1);
        // A second save replaces the record.
        Player.score = 1500;
        Settings.save("CS_GAME", 1);

        // Clearing every value and dropping the player makes each later assert prove a read: 1500
        // shows the second save replaced the first, and the stats show load rebuilt
        // MainCanvas.player.
        MainCanvas.player = null;
        MainCanvas.enterStage = 0;
        Player.score = 0;
        Player.items[3] = 0;
        Progress.flags[0] = 0;
        Progress.counters[0] = 0;
        Settings.load("CS_GAME", 1);
        assertTrue(Settings.hasSave());
        assertEquals(1, MainCanvas.enterStage);
        assertEquals(1500, Player.score);
        assertEquals(2, Player.items[3]);
        assertEquals(3, MainCanvas.player.stats[19]);
        assertEquals(5, MainCanvas.player.stats[37]);
        assertEquals(7, Progress.flags[0]);
        assertEquals(9, Progress.counters[0]);
    }
}
