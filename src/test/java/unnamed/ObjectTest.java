/*
 * Walks the hero through stage 0 and checks its objects as he reaches them: pickups, a platform,
 * lasers, a crate, a block, zones, a lift and a cursor. The tests run in name order on one game
 * started by a_'s newGame, and each hero call places him and steps frames so the pool activates
 * the records nearby. key calls the canvas's private key handlers by reflection, and p returns the
 * current player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.EnemyTest.hero;
import static unnamed.EnemyTest.live;
import static unnamed.EnemyTest.record;

import game.GameHarness;
import game.MainCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0's objects, built by the actor pool from the data, as the hero meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectTest extends GameHarness {

    @Test
    public void a_pickupsRewardTheHeroAndTheirPopupsRiseAndVanish() throws Exception {
        newGame();
        Player p = MainCanvas.player;
        int score = Player.score;
        // Grenades (stats[37]) and items[3] are compared after the pickups, expecting +10 and +1.
        int grenades = p.stats[37];
        int aid = Player.items[3];
        hero(100, 335);
        Actor coin = live(record(34, 0));
        // The first pickup at 100 adds 500 and shows one popup.
        assertEquals(score + 500, Player.score);
        assertEquals(1, coin.textPopups.size());
        hero(130, 335);
        hero(160, 335);
        hero(560, 335);
        hero(590, 335);
        // The five spots add 3500 together.
        assertEquals(score + 3500, Player.score);
        assertEquals(grenades + 10, p.stats[37]);
        assertEquals(aid + 1, Player.items[3]);
        // After 25 frames the popup has risen and gone, and so has the coin.
        frames(25);
        assertEquals(0, coin.textPopups.size());
        assertNull(live(record(34, 0)));
    }

    @Test
    public void b_thePlatformTurnsAtItsBounds() throws Exception {
        hero(520, 223);
        final Actor platform = live(record(21, 0));
        // values[5] and values[6] hold the right and left bounds, 620 and 520.
        assertEquals(620, platform.values[5]);
        assertEquals(520, platform.values[6]);
        onGame(new Runnable() {
            public void run() {
                // Forced to move right at 256 (one pixel in 8-bit fixed point) from 618, 2 px
                // short of its bound.
                platform.setAction(1);
                platform.velX = 256;
                platform.posX = 618 << 8;
            }
        });
        frames(3);
        // It stops at 620, values[7] turns to -1 and the action goes back to 0.
        assertEquals(620, platform.posX >> 8);
        assertEquals(-1, platform.values[7]);
        assertEquals(0, platform.actionId);
        // Away from it, the hero finds no contact: not a target.
        assertFalse(p().updateLink(platform));
    }

    @Test
    public void c_lasersSweepTurnAndTheFixedBeamHurts() throws Exception {
        hero(330, 319);
        Actor sweep = live(record(24, 0));
        int min = 0;
        int max = 0;
        // Samples values[4] every 2 frames for 80 frames; min starts at 0, so readings above 0
        // never raise it.
        for (int i = 0; i < 40; i++) {
            frames(2);
            min = Math.min(min, sweep.values[4]);
            max = Math.max(max, sweep.values[4]);
        }
        // Reaching 60 and reading below it at the end shows the sweep turned back.
        assertTrue(min >= -60 && max == 60 && sweep.values[4] < 60);
        p().stats[1] = 400;
        hero(530, 223);
        // Up to 60 frames for the fixed beam near 530 to lower his health.
        for (int i = 0; i < 60 && p().stats[1] == 400; i++) {
            frames(1);
        }
        assertTrue(p().stats[1] < 400);
        // Turned to face left, it hurts him on its left.
        live(record(24, 2)).addFlags(-2147483647);
        p().stats[1] = 400;
        hero(470, 223);
        for (int i = 0; i < 60 && p().stats[1] == 400; i++) {
            frames(1);
        }
        assertTrue(p().stats[1] < 400);
    }

    /** A key held down (keyPressed) or let go, as MicroEmulator calls the canvas. */
    static void key(String call, int code) throws Exception {
        // Found on MainCanvas and invoked on the harness's canvas with the key code.
        java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod(call, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    static Player p() {
        return MainCanvas.player;
    }

    @Test
    public void d_theCrateBreaksShakesTheScreenAndDropsFirstAid() throws Exception {
        hero(270, 319);
        Actor crate = live(record(26, 0));
        boolean shook = false;
        // Up to 20 presses until the crate's slot goes negative, noting whether any press saw
        // shakeTime above 0.
        for (int i = 0; i < 20 && crate.slot >= 0; i++) {
            press(-5);
            shook |= Hud.shakeTime > 0;
        }
        assertTrue(shook && crate.slot < 0);
        Actor drop = null;
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            // A runtime actor (negative actorId) with animation 16; the last match is kept.
            if (MainCanvas.actors[i].actorId < 0 && MainCanvas.actors[i].animId == 16) {
                drop = MainCanvas.actors[i];
            }
        }
        assertNotNull(drop);
        assertEquals(300, drop.posX >> 8);
    }

    @Test
    public void e_theBlockOpensOnceTheHeroWaitsAtIt() throws Exception {
        hero(820, 335);
        // Tile (52, 19) reads 10 while closed; the loop waits up to 100 frames for it to turn 0.
        assertEquals(10, MainCanvas.map.tileMap.tileAt(52, 19));
        for (int i = 0; i < 100 && MainCanvas.map.tileMap.tileAt(52, 19) == 10; i++) {
            frames(1);
        }
        assertEquals(0, MainCanvas.map.tileMap.tileAt(52, 19));
        assertEquals(2, live(record(22, 0)).animId);
    }

    @Test
    public void f_zonesRopeLiftAndCursor() throws Exception {
        hero(476, 335);
        // The zone at 476 sets the focus to his x.
        assertTrue(p().focusSet);
        assertEquals(476, p().focusPosX >> 8);
        hero(550, 335);
        assertTrue(p().trackActive);
        assertEquals(262, p().trackY >> 8);
        hero(640, 335);
        assertEquals(6, live(record(32, 0)).values[1]);
        Actor lift = live(record(29, 0));
        // The lift's values[0] holds the id of the actor it carries, 48 px above it.
        assertEquals((lift.posY >> 8) - 48, live(lift.values[0]).posY >> 8);
        hero(850, 335);
        Actor cursor = live(record(33, 0));
        int x = cursor.posX;
        // Held for 3 frames, the key moves the cursor right; '0' then removes it.
        key("keyPressed", -4);
        frames(3);
        key("keyReleased", -4);
        assertTrue(cursor.posX > x);
        press('0');
        assertTrue(cursor.slot < 0);
    }
}
