/*
 * Plays one session through four tests sharing game state, so NAME_ASCENDING order is required: a
 * new game on stage 0, slots following the view, the exit to stage 1, and the pause menu back to
 * the main menu. Changes go through the harness's onGame, and frames or awaitState let the game
 * advance before checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import game.GameHarness;
import game.MainCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A stage in play, in order: stage 0 loads, the pool follows the view, the exit loads
 * stage 1, the main menu frees it all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHarness {

    /** Puts the hero at x on the ground and waits for the easing view to settle. */
    static void moveHero(final int x) throws Exception {
        onGame(new Runnable() {
            public void run() {
                // Feet at y 335, the last pixel row above stage 0's solid row 21 (336 >> 4).
                MainCanvas.player.setPosition(x, 335);
            }
        });
        frames(25);
    }

    @Test
    public void a_newGameLoadsStage0WithTheHeroOnTheGroundInView() throws Exception {
        newGame();
        assertEquals(0, MainCanvas.enterStage);
        Player hero = MainCanvas.player;
        // Positions hold pixels shifted left by 8, so >> 8 gives pixels.
        int x = hero.posX >> 8;
        int y = hero.posY >> 8;
        TileMap map = MainCanvas.map.tileMap;
        assertEquals(0, map.tileAt(x >> 4, y >> 4));
        // One pixel below the feet is solid 10, and five frames later y is unchanged, so the hero
        // stands rather than falls.
        assertEquals(10, map.tileAt(x >> 4, y + 1 >> 4));
        assertTrue(hero.blockedBelow);
        frames(5);
        assertEquals(y, hero.posY >> 8);
        // The view is 240 x 320 pixels from its top-left corner at Viewport.x, Viewport.y.
        assertTrue(Viewport.x <= x && x < Viewport.x + 240 && Viewport.y <= y && y < Viewport.y + 320);
        assertEquals(400, hero.stats[1]);
    }

    @Test
    public void b_actorsComeAndGoAsTheViewMoves() throws Exception {
        // Stage 0's crates stand at x 200 (actor 1) and 800 (actor 3).
        assertTrue(MainCanvas.m_actor[1] >= 0);
        assertTrue(MainCanvas.m_actor[3] < 0);
        moveHero(760);
        // The crate at 200 is 24 px wide, so its body box ends at 200 + 11 = 211; a view starting
        // right of that has let actor 1 go.
        assertTrue(Viewport.x > 211);
        assertTrue(MainCanvas.m_actor[1] < 0);
        assertTrue(MainCanvas.m_actor[3] >= 0);
        assertEquals(3, MainCanvas.actors[MainCanvas.m_actor[3]].actorId);
        moveHero(40);
        assertTrue(MainCanvas.m_actor[1] >= 0);
        assertTrue(MainCanvas.m_actor[3] < 0);
        assertTrue(MainCanvas.m_actor[0] >= 0);
        // With no free shell actor 3 cannot come in: null, and the id keeps no slot. A negative id
        // picks no class.
        final Field free = MainCanvas.class.getDeclaredField("m_nNextFreeSlot");
        free.setAccessible(true);
        // got[0] starts non-null so only a returned null passes; got[1] receives the forced class
        // id or the exception.
        final Object[] got = {MainCanvas.player, null};
        onGame(new Runnable() {
            public void run() {
                try {
                    int slot = free.getInt(null);
                    free.setInt(null, -1);
                    try {
                        got[0] = MainCanvas.getOrActivateActor(3);
                        MainCanvas.selectClassForActor(-1);
                        got[1] = get(MainCanvas.class, null, "m_nForcedClassId");
                    } finally {
                        free.setInt(null, slot);
                    }
                } catch (Exception e) {
                    got[1] = e;
                }
            }
        });
        assertNull(got[0]);
        assertEquals(Integer.valueOf(-1), got[1]);
        assertTrue(MainCanvas.m_actor[3] < 0);
    }

    @Test
    public void c_theExitLoadsStage1AndFreesStage0() throws Exception {
        int exit = 4;
        assertEquals(4, GameData.classIds[GameData.actorData[GameData.actorOffsets[exit]]]);
        // The exit's parameters start at word 15 of its record: {stage 1, hero x 80, y 335, facing
        // 1}.
        final int at = GameData.actorOffsets[exit] + 15;
        onGame(new Runnable() {
            public void run() {
                // A kept actor whose saved fields are not the two arrays is passed over.
                Actor odd = new Actor() {
                    public byte[][] getSavedFields() {
                        return new byte[][] {Actor.savedWords};
                    }
                };
                odd.slot = -1;
                try {
                    MainCanvas.actors[(Integer) get(MainCanvas.class, null, "m_nNextFreeSlot")] = odd;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                MainCanvas.activateActor(-1, false);
                // Flag 0x10 makes it a kept actor, the case the stage change must handle.
                odd.addFlags(0x10);
                short[] d = GameData.actorData;
                MainCanvas.saveAndChangeStage(d[at], d[at + 1], d[at + 2], d[at + 3], false);
            }
        });
        awaitState(4, 15000);
        assertEquals(1, MainCanvas.enterStage);
        assertTrue(GameData.actorCount >= 3);
        // Stage 0's crate (set 2, image 2) is gone; the hero, effects and stage 1's barrel are in.
        assertTrue(GameData.animations[2] == null || GameData.animations[2].steps == null);
        assertNull(GameData.animationImages[2].image);
        for (int i = 0; i < GameData.levelAnimations[1].length; i++) {
            int set = GameData.levelAnimations[1][i];
            assertNotNull(GameData.animations[set].steps);
            // steps[0][0][1] is word 1, the image, of the first animation's first step.
            assertNotNull(GameData.animationImages[GameData.animations[set].steps[0][0][1]].image);
        }
        // 80 is the exit's hero x.
        assertEquals(80, MainCanvas.player.posX >> 8);
        assertTrue(MainCanvas.player.blockedBelow);
    }

    @Test
    public void d_backToTheMenuFreesTheWholeStage() throws Exception {
        press(-7);
        awaitState(7, 1000);
        // At most four presses move menuIndex to 3, so the loop ends even if 3 is never reached.
        for (int i = 0; i < 4 && !get(MainCanvas.class, null, "menuIndex").equals(Integer.valueOf(3)); i++) {
            press(-2);
        }
        press(-5);
        awaitState(99, 1000);
        press(-5);
        awaitState(2, 1000);
        // Back at the main menu every set, image, the resource cache, the tiles and the actor
        // records are gone.
        for (int i = 0; i < GameData.animationCount; i++) {
            assertNull(GameData.animations[i]);
        }
        for (int i = 0; i < GameData.animationImages.length; i++) {
            assertNull(GameData.animationImages[i]);
        }
        assertNull(ResourceLoader.cache);
        assertNull(MainCanvas.map.tileMap.tiles);
        assertNull(GameData.actorData);
    }
}
