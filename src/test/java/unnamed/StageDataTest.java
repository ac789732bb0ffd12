/*
 * Checks TileMap reads and marking on a hand-built map, AnimatedSprite boxes, facing and marks
 * from animation.bin, and the stage 0 records GameData.loadLevel reads; the resource tests call
 * start() first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameHarness;

import org.junit.Test;

/** The rules under a stage: tile cells, a frame's boxes and marks, the generated records. */
public class StageDataTest extends GameHarness {

    @Test
    public void tileAtReadsCellsRowByRowAndTheMapEdges() {
        // 3 x 2 cells: a mirrored gentle slope (0x84) at (1, 0), a ledge (11) at (2, 1).
        TileMap map = new TileMap(3, 2, new byte[] {0, (byte) 0x84, 0, 10, 10, 11});
        assertEquals(48, map.width);
        assertEquals(32, map.height);
        // tileAt drops the 0x80 bit, so 0x84 reads 4, and leaves the whole byte in lastTileByte.
        assertEquals(4, map.tileAt(1, 0));
        assertEquals(0x84, TileMap.lastTileByte & 0xff);
        assertEquals(11, map.tileAt(2, 1));
        // Off the sides a column reads solid 10; above or below the map a row reads open 0.
        assertEquals(10, map.tileAt(-1, 0));
        assertEquals(10, map.tileAt(3, 1));
        assertEquals(0, map.tileAt(0, -1));
        assertEquals(0, map.tileAt(1, 2));
        map.setTile(2, 0, 0, 0);
        // Rectangle {0, 16, 20, 31} covers columns 0 and 1 of row 1 (20 >> 4 = 1), so (1, 1) takes
        // 14 while (2, 1) keeps its ledge.
        map.markRect(new short[] {0, 16, 20, 31}, 14, true);
        assertEquals(2, map.tileAt(0, 0));
        assertEquals(14, map.tileAt(1, 1));
        assertEquals(11, map.tileAt(2, 1));
        // With false and -1, the marked cells read their bytes from before setTile and the first
        // marking.
        map.markRect(new short[] {0, 0, 31, 31}, -1, false);
        assertEquals(0, map.tileAt(0, 0));
        assertEquals(10, map.tileAt(1, 1));
    }

    @Test
    public void aFrameGivesItsBoxesFacingAndItsMarks() throws Exception {
        start();
        AnimationLoader[] sets = new AnimationLoader[GameData.animationCount];
        AnimationLoader.load("/bin/animation.bin", new int[] {1}, sets, new AnimationImage[GameData.animationImages.length]);
        // Public animation 0: 8 x 8 then 16 x 16, two ticks each, feet at the bottom centre.
        AnimatedSprite sprite = new AnimatedSprite(sets[1], 100, 50, 0);
        // Step 0 is 8 x 8: left -8 / 2 = -4, top 1 - 8 = -7, right -4 + 8 - 1 = 3, bottom 0 at the
        // feet; the rest are zero.
        assertArrayEquals(new short[] {-4, -7, 3, 0, 0, 0, 0, 0, 0, 0}, sprite.box);
        sprite.tick();
        sprite.tick();
        assertEquals(1, sprite.subIndex);
        assertArrayEquals(new short[] {-8, -15, 7, 0}, java.util.Arrays.copyOf(sprite.box, 4));
        assertTrue(sprite.isDone(0, sprite.subIndex));
        sprite.tick();
        assertFalse(sprite.hasMark(4));
        sprite.tick();
        // The fourth tick ends step 1's two ticks, so the loop wraps to step 0 and mark 4 is set.
        assertTrue(sprite.hasMark(4));
        assertEquals(0, sprite.subIndex);
        sprite.setFacing(-1);
        sprite.setMark(8);
        sprite.play(0);
        assertFalse(sprite.hasMark(4));
        // Facing left mirrors the box: left -3 is minus the old right, right 4 minus the old left;
        // play(0) restarts and clears mark 4.
        assertArrayEquals(new short[] {-3, -7, 4, 0}, java.util.Arrays.copyOf(sprite.box, 4));
        // Six ticks: two to step 1, two more to wrap and set mark 4, two into step 1 again.
        for (int i = 0; i < 6; i++) {
            sprite.tick();
        }
        assertTrue(sprite.hasMark(4));
        assertEquals(1, sprite.subIndex);
    }

    @Test
    public void theGeneratedRecordsReadBackAtTheirOffsets() throws Exception {
        start();
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.loadMap(0, "/bin/map.bin");
        TileMap map = new MapLoader(loader).tileMap;
        assertTrue(map.width > 240);
        GameData.getInstance().loadLevel(0);
        int hero = GameData.actorOffsets[0];
        short[] d = GameData.actorData;
        assertEquals(1, GameData.classIds[d[hero]]);
        assertEquals(12, d[hero + 2]);
        assertEquals(40, d[hero + 8]);
        assertEquals(335, d[hero + 9]);
        // Words 10-13 are the hero set's body box {-7, -35, 6, 0} placed at (40, 335).
        assertArrayEquals(new short[] {33, 300, 46, 335}, java.util.Arrays.copyOfRange(d, hero + 10, hero + 14));
        // One pixel below the feet is row 336 >> 4 = 21, solid ground.
        assertEquals(10, map.tileAt(40 >> 4, 336 >> 4));
        // Every record is 15 shorts and its parameters; the exit's are saveAndChangeStage's.
        assertEquals(15, GameData.actorOffsets[1] - hero);
        int exit = GameData.actorOffsets[4];
        assertEquals(4, GameData.classIds[d[exit]]);
        assertEquals(19, GameData.actorOffsets[5] - exit);
        assertArrayEquals(new short[] {1, 80, 335, 1}, java.util.Arrays.copyOfRange(d, exit + 15, exit + 19));
        assertEquals(0, GameData.trackCount);
        assertEquals(GameData.actorCount, game.MainCanvas.m_actor.length);
    }
}
