/*
 * Checks the rules under the scripts without playing a stage: run packs commands into Progress's
 * event bytes, runs one update on the game's thread, then returns to state 2. The tests read back
 * flags, counters and choice results, the ranking and its stored copy, and save-state keys. set
 * writes Progress's private static fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import game.GameHarness;
import game.MainCanvas;

import java.util.Hashtable;

import org.junit.Test;

/** The rules under the scripts: commands and jumps, the ranking, the saved-state keys. */
public class ScriptRulesTest extends GameHarness {

    /** Runs commands {op, a0..a4} as event 0 on the game's thread, then back to the menu. */
    static void run(int[]... commands) throws Exception {
        // Each command takes 11 bytes: the op, then up to five big-endian 16-bit args, with
        // missing ones left 0; {5, 0, 3, 7} becomes 5, 0, 0, 0, 3, 0, 7, then four zeros.
        byte[] data = new byte[commands.length * 11];
        for (int c = 0; c < commands.length; c++) {
            data[c * 11] = (byte) commands[c][0];
            for (int k = 1; k < commands[c].length; k++) {
                data[c * 11 + 2 * k - 1] = (byte) (commands[c][k] >> 8);
                data[c * 11 + 2 * k] = (byte) commands[c][k];
            }
        }
        Progress.eventData = data;
        // A single event whose commands start at byte 0.
        Progress.eventIndex = new int[] {0};
        set("event", 0);
        set("pc", 0);
        // Runs the event from pc 0 inside one update, then returns to state 2, which the jump test
        // checks.
        onGame(() -> {
            Progress.update();
            MainCanvas.gotoState(2);
        });
    }

    static void set(String name, int value) throws Exception {
        java.lang.reflect.Field field = Progress.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    @Test
    public void jumpsGoToTheirCommandOnlyWhenTheValueIsEqual() throws Exception {
        menu();
        run(new int[] {5, 0, 3, 7}, new int[] {6, 1, 2, 5}, new int[] {6, 1, 2, -1},
            new int[] {3, 1, 2, 5, 6}, new int[] {3, 0, 3, 7, 7}, new int[] {5, 0, 4, 1},
            new int[] {5, 0, 5, 1}, new int[] {5, 2, 1, 1}, new int[] {3, 2, 1, 1, 10},
            new int[] {5, 0, 6, 1}, new int[] {4, 12}, new int[] {5, 0, 7, 1}, new int[] {0});
        // Flags 4 to 7 stay 0, so every command writing them was passed over by a jump.
        assertEquals(7, Progress.flags[3]);
        assertEquals(4, Progress.counters[2]);
        assertEquals(1, GameData.choiceResults[1]);
        for (int f = 4; f <= 7; f++) {
            assertEquals(0, Progress.flags[f]);
        }
        assertEquals(2, MainCanvas.curState);
    }

    @Test
    public void theFinalScoreTakesItsPlaceInTheRankingSettingsKeeps() throws Exception {
        menu();
        MainCanvas.player = new Player();
        // Seeds 500, 300, 100, 0, 0, 0; a score of 400 goes in second place and pushes the rest
        // down one.
        System.arraycopy(new int[] {500, 300, 100, 0, 0, 0}, 0, MainCanvas.scoreValue, 0, 6);
        Player.score = 400;
        run(new int[] {15, 1});
        int[] ranking = {500, 400, 300, 100, 0, 0};
        assertArrayEquals(ranking, MainCanvas.scoreValue);
        assertEquals("\u963f\u6f6e", MainCanvas.scoreName[1]);
        // A score not above the last entry stays out.
        MainCanvas.scoreValue[4] = ranking[4] = 60;
        MainCanvas.scoreValue[5] = ranking[5] = 50;
        Player.score = 50;
        run(new int[] {15, 0});
        assertArrayEquals(ranking, MainCanvas.scoreValue);
        // Clearing the ranking before Settings.load shows it was written to the store.
        java.util.Arrays.fill(MainCanvas.scoreValue, 0);
        Settings.load("CS_GAME", 1);
        assertArrayEquals(ranking, MainCanvas.scoreValue);
        assertEquals("\u963f\u6f6e", MainCanvas.scoreName[1]);
    }

    @Test
    public void aSavedStateKeyPacksTypeStageAndIdAndReadsBack() throws Exception {
        start();
        // m_htSaveStat is private and is read by reflection.
        Hashtable table = (Hashtable) get(MainCanvas.class, null, "m_htSaveStat");
        short[] tile = {2, 2};
        MainCanvas.putSaveState(1, 3, 5 << 12 | 7, tile);
        // 1 << 30 + 3 << 24 + 5 << 12 + 7 = 1073741824 + 50331648 + 20480 + 7 = 1124093959, stored
        // under that number as a decimal string.
        int packed = Integer.parseInt("1124093959");
        assertEquals(tile, table.get("1124093959"));
        // Read back as the stage load does: type, stage, then column and row of a tile key.
        assertEquals(1, packed >> 30 & 3);
        assertEquals(3, packed >> 24 & 0x3f);
        assertEquals(5, (packed & 0xffffff) >> 12);
        assertEquals(7, packed & 0xfff);
        // Type 3 makes the key negative; the shift still gives the type back.
        MainCanvas.putSaveState(3, 63, 0xffffff, tile);
        // With every field at its maximum all 32 bits are set, giving -1 and the key "-1"; -1 >>
        // 30 is -1, and & 3 gives back 3.
        packed = Integer.parseInt(String.valueOf(0xffffffff));
        assertEquals(tile, table.get(String.valueOf(packed)));
        assertEquals(3, packed >> 30 & 3);
        assertEquals(63, packed >> 24 & 0x3f);
        assertEquals(0xffffff, packed & 0xffffff);
    }
}
