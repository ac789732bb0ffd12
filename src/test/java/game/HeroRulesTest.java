package game;

import static game.HeroTest.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Actor;
import unnamed.Player;

/** The rules under the hero's moves: ground branches, weapon damage, healing and level bounds. */
public class HeroRulesTest extends GameHarness {

    /**
     * Stage 0's ground, the crate, a kit and the level table, checked in one run; each step starts
     * from where the last left the hero.
     */
    @Test
    public void rules() throws Exception {
        play();
        // A ladder's top holds him; a low ledge is climbed from the floor; an edge drops him.
        drop(552, 223, 1, 10);
        assertEquals(0, p.actionId);
        // Positions are kept in 1/256 px, so the shift gives whole pixels.
        assertEquals(223, p.posY >> 8);
        drop(729, 335, 1, 3);
        press(-1);
        awaitAction(0, 15);
        assertEquals(303, p.posY >> 8);
        hold(-3, 6);
        awaitAction(0, 20);
        assertEquals(335, p.posY >> 8);
        // Damage per weapon: 100, 40 and 300 percent of stats[6].
        int crate = find(26);
        drop(at(crate, 8) - 40, at(crate, 9), 1, 0);
        Actor target = actor(crate);
        int[] percent = {100, 40, 300};
        for (int w = 0; w < 3; w++) {
            // Full health before each weapon, so each hit is measured from 1000.
            target.stats[1] = target.stats[2] = 1000;
            hold(-5, 1);
            // Integer maths: with stats[6] at 50, the second weapon leaves 1000 - 50 * 40 / 100 =
            // 980.
            assertEquals(1000 - p.stats[6] * percent[w] / 100, target.stats[1]);
            press('7');
            frames(12);
        }
        // A kit heals up to the full health only, and is kept at full health.
        Player.items[3] = 2;
        // Ten short of full, so one kit would overshoot if not capped.
        p.stats[1] = (short) (p.stats[2] - 10);
        p.cooldown = 0;
        press('9');
        assertEquals(p.stats[2], p.stats[1]);
        press('9');
        // At full health the second press spends no kit: one of the two is left.
        assertEquals(1, Player.items[3]);
        // Levels: none below the experience needed; at it the next, up to 99.
        p.stats[7] = (short) (p.stats[15] - 1);
        frames(2);
        assertEquals(1, p.stats[19]);
        p.stats[7]++;
        frames(2);
        assertEquals(2, p.stats[19]);
        assertEquals(0, p.stats[7]);
        // Level 2 needs 70 experience.
        assertEquals(70, p.stats[15]);
        p.stats[19] = 98;
        p.stats[7] = 10000;
        frames(2);
        // Set again because the first level-up empties the count; the second 10000 must not pass
        // 99.
        p.stats[7] = 10000;
        frames(2);
        assertEquals(99, p.stats[19]);
    }
}
