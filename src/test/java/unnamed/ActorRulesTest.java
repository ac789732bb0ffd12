/*
 * Builds actors and maps by hand, outside any stage, to check single rules of Actor: pushing a box
 * out of a solid cell, movement in slow motion, and a collision probe. Static game state that a
 * test swaps is put back in finally blocks, so later tests see the game's own map and flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameHarness;
import game.MainCanvas;

import org.junit.Test;

/** The rules under the actors' moves and contacts: walls, slow motion, probes. */
public class ActorRulesTest extends GameHarness {

    @Test
    public void aBoxWithOnlyItsTopLeftCornerInAWallIsPushedOutToTheRight() throws Exception {
        start();
        MapLoader map = MainCanvas.map;
        byte[] cache = ResourceLoader.cache;
        // 3 x 2 cells, the left column solid.
        ResourceLoader loader = new ResourceLoader();
        loader.cols = 3;
        loader.rows = 2;
        // The cache is read as the map's cells row by row, so indexes 0 and 3 are the left column.
        ResourceLoader.cache = new byte[] {10, 0, 0, 10, 0, 0};
        try {
            MainCanvas.map = new MapLoader(loader);
            Actor actor = new Actor();
            short[] box = {8, 4, 24, 20};
            assertTrue(actor.pushOutOfWall(null, box));
            // The box's left edge moves from 8 to 16, and the actor's x, in 8.8 fixed point, moves
            // the same 8 px.
            assertEquals(16, box[0]);
            assertEquals(8 << 8, actor.posX);
        } finally {
            MainCanvas.map = map;
            ResourceLoader.cache = cache;
        }
    }

    @Test
    public void slowMotionMovesAnActorWithoutTileCollisionAtAThirdOfItsSpeed() throws Exception {
        start();
        Actor actor = new Actor();
        actor.velX = 900;
        Hud.slowMotion = true;
        try {
            actor.updateMovement();
        } finally {
            Hud.slowMotion = false;
        }
        // One update adds a third of 900, so posX ends at 300.
        assertEquals(300, actor.posX);
    }

    @Test
    public void aProbeBehindFindsAnActorComingFromBehind() throws Exception {
        start();
        AnimationLoader[] sets = new AnimationLoader[GameData.animationCount];
        AnimationLoader.load("/bin/animation.bin", new int[] {1}, sets, new AnimationImage[GameData.animationImages.length]);
        Actor self = new Actor();
        Actor other = new Actor();
        self.animation = new AnimatedSprite(sets[1], 0, 0, 0);
        other.animation = new AnimatedSprite(sets[1], 0, 0, 0);
        // Facing right at x 100; the other 5 px behind him, coming on.
        self.posX = 100 << 8;
        other.posX = 95 << 8;
        // A velocity of 256, one pixel in 8.8 fixed point, toward self.
        other.velX = 256;
        assertEquals(8, self.probeCollision(other, 8));
    }
}
