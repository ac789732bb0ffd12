package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameHarness;
import game.MainCanvas;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss fight of stage 2 (reached from stage 1's end), as MainCanvas drives m_boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameHarness {

    static Boss boss() throws Exception {
        // The private static m_boss, read by reflection.
        return (Boss) get(MainCanvas.class, null, "m_boss");
    }

    static Vector parts() throws Exception {
        return (Vector) get(Boss.class, boss(), "parts");
    }

    static Monster part(int i) throws Exception {
        return (Monster) parts().elementAt(i);
    }

    /** Past the stage's opening talk, into play for a few frames running. */
    static void play() throws Exception {
        // Five frames running in play (state 4) count as calm; talk (state 15) is pressed through,
        // within 150 frames.
        for (int i = 0, calm = 0; calm < 5; i++) {
            assertTrue(i < 150);
            if (MainCanvas.curState == 15) {
                press(-5);
            }
            calm = MainCanvas.curState == 4 ? calm + 1 : 0;
            frames(1);
        }
    }

    static void hero(int x) throws Exception {
        onGame(() -> MainCanvas.player.setPosition(x, 335));
    }

    /** The hero at x facing right, out of the boss's harm, with the view on him. */
    static void safe(int x) throws Exception {
        for (int i = 0; i < 4; i++) {
            onGame(() -> {
                Player hero = MainCanvas.player;
                hero.setPosition(x, 335);
                // Grenades kept at 5 and hits kept off him, so the tests outlast the fight.
                hero.stats[37] = 5;
                hero.cooldown = 1000;
                if (hero.facingDirection() < 0) {
                    hero.turnAround();
                }
            });
        }
    }

    /** Kills the part and waits until it has died and left the boss; true if its effect showed. */
    static boolean kill(Monster part) throws Exception {
        onGame(() -> part.takeDamage(1000));
        boolean effect = false;
        // Up to 60 frames for the part to leave the boss.
        for (int i = 0; i < 60 && parts().contains(part); i++) {
            frames(1);
            // The effect counts if seen in any of those frames.
            effect |= Overlay.effects != null && Overlay.effects.size() > 0;
        }
        assertTrue(part.slot < 0);
        assertFalse(parts().contains(part));
        return effect;
    }

    @Test
    public void a_theBossAppearsWithItsPartsActsMovesThemAndHurtsTheHero() throws Exception {
        // Stage 1's end: its last option leads on to the boss.
        newGame();
        onGame(() -> MainCanvas.saveAndChangeStage(1, 80, 335, 1, false));
        play();
        // Paid, so the gate at x 500 lets him through.
        buyAtTheGate();
        ScriptTest.talkAndScore(680);
        awaitState(18, 2000);
        ScriptTest.key(-2);
        // Down twice, then select: the last option.
        ScriptTest.key(-2);
        ScriptTest.key(-5);
        play();
        assertEquals(2, MainCanvas.enterStage);
        Boss boss = boss();
        // The fight's target is the boss, actor 2.
        assertEquals(2, MainCanvas.m_nTargetActorIndex);
        assertEquals(2, boss.actorId);
        assertEquals(1, boss.mode);
        assertEquals(2, parts().size());
        // The parts keep their offset from the boss as it moves.
        int offset = part(0).posX - boss.posX;
        int x = boss.posX;
        hero(150);
        MainCanvas.player.stats[1] = 400;
        boolean moved = false;
        // Until the boss first hurts him, at most 300 frames.
        for (int i = 0; i < 300 && MainCanvas.player.stats[1] == 400; i++) {
            frames(1);
            moved |= boss.posX != x;
        }
        assertTrue(moved);
        assertEquals(offset, part(0).posX - boss.posX);
        assertTrue(MainCanvas.player.stats[1] < 400);
        // The arena keeps the hero in the view while a part lives.
        hero(420);
        frames(3);
        // Set at 420, he is held back left of 360.
        assertTrue(MainCanvas.player.posX >> 8 < 360);
    }

    @Test
    public void b_gameOverDuringTheFightAndContinueStartItAfresh() throws Exception {
        kill(part(0));
        onGame(() -> {
            MainCanvas.player.cooldown = 0;
            // Health 1 and no cooldown, so the hit kills him.
            MainCanvas.player.stats[1] = 1;
            MainCanvas.player.takeDamage(10);
        });
        awaitState(23, 5000);
        // Keys are ignored until keyDelay runs out.
        while (((Short) get(MainCanvas.class, null, "keyDelay")).shortValue() > 0) {
            frames(1);
        }
        press(-5);
        play();
        assertEquals(2, MainCanvas.enterStage);
        assertEquals(2, MainCanvas.m_nTargetActorIndex);
        assertEquals(2, parts().size());
        // Both parts back at full health, 200 in all.
        assertEquals(200, part(0).stats[1] + part(1).stats[1]);
    }

    @Test
    public void c_partsBindByAimXAndAWaveHasNoEnd() throws Exception {
        Boss boss = boss();
        Monster other = part(1);
        onGame(() -> {
            // aimX -1 leaves this part out when the parts are bound again.
            other.aimX = -1;
            boss.resetState();
            MainCanvas.bindBoss();
        });
        assertEquals(1, parts().size());
        assertFalse(parts().contains(other));
        // Mode -1 (a wave): the boss does not act, and its last part gone ends nothing.
        onGame(() -> boss.mode = -1);
        int x = boss.posX;
        kill(part(0));
        frames(5);
        // The boss has not moved.
        assertEquals(x, boss.posX);
        assertEquals(4, MainCanvas.curState);
        // No score screen when the wave's last part dies.
        assertFalse(MainCanvas.m_bShowLevelScore);
    }

    @Test
    public void d_shotsAndGrenadesHurtThePartsEachDiesWithItsEffectAndTheLastEndsTheFight() throws Exception {
        onGame(() -> MainCanvas.saveAndChangeStage(2, 40, 335, 1, false));
        play();
        // The part nearer the hero, by x.
        Monster first = part(0).posX < part(1).posX ? part(0) : part(1);
        Monster last = first == part(0) ? part(1) : part(0);
        // The boss holds its place (mode 0): a grenade before it bursts on a part, shots hit the nearer.
        Boss boss = boss();
        onGame(() -> {
            boss.mode = 0;
            boss.pendingAction = 0;
            boss.startNextAction();
        });
        // 100 px before the boss, so the grenade lands among the parts.
        safe((boss.posX >> 8) - 100);
        press('3');
        frames(25);
        assertTrue(first.stats[1] + last.stats[1] < 200);
        int hp = first.stats[1];
        for (int i = 0; i < 20 && first.stats[1] == hp; i++) {
            // 30 px before the nearer part, so the shot meets it first.
            safe((first.posX >> 8) - 30);
            press(-5);
        }
        assertTrue(first.stats[1] < hp);
        // The hit's effect shows where the shot struck the part.
        Player hero = MainCanvas.player;
        boolean struck = false;
        for (int i = 0; i < 30 && !struck; i++, frames(1)) {
            for (int e = 0; Overlay.effects != null && e < Overlay.effects.size(); e++) {
                Object sprite = ((Object[]) Overlay.effects.elementAt(e))[0];
                // The effect sits where the ray ended, in whole pixels.
                struck |= get(AnimatedSprite.class, sprite, "x").equals(hero.rayEndX >> 8)
                        && get(AnimatedSprite.class, sprite, "y").equals(hero.rayEndY >> 8);
            }
        }
        assertTrue(struck);
        assertTrue(kill(first));
        assertEquals(4, MainCanvas.curState);
        // One part left: the fight goes on.
        assertEquals(2, MainCanvas.m_nTargetActorIndex);
        int score = Player.score;
        onGame(() -> last.takeDamage(1000));
        awaitState(16, 3000);
        assertTrue(MainCanvas.m_bShowLevelScore);
        // -1 once the fight is over.
        assertEquals(-1, MainCanvas.m_nTargetActorIndex);
        // Both parts count as kills.
        assertEquals(2, MainCanvas.m_nLevelKills);
        press(-5);
        press(-5);
        awaitState(4, 1000);
        assertFalse(MainCanvas.m_bShowLevelScore);
        // At least 200 points for the two parts.
        assertTrue(Player.score >= score + 200);
        // The arena lets the hero go; beyond it the stage's script ends the game.
        for (int x = 300; x <= 440 && MainCanvas.curState == 4; x += 20) {
            hero(x);
            frames(2);
        }
        awaitState(15, 2000);
    }
}
