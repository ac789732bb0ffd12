/*
 * Drives stage 1's pooled actors on the game's thread and checks what they do. record turns a
 * class and an ordinal into a data record id, live maps that id to its pooled actor or null, and
 * hero and faceOff place the hero and soldiers, then step frames. The tests run in name order and
 * share one game: a_ starts the game and loads stage 1, and b_ and d_ rely on the actors and view
 * it leaves. c_ rolls actions on a Monster kept outside the pool, and e_ kills a runtime copy and
 * checks the score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.GameHarness;
import game.MainCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1's enemies, its person's track and the effects, built by the actor pool from the data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest extends GameHarness {

    /** The id of the nth record of class cls in the loaded stage. */
    static int record(int cls, int nth) {
        // Ids are scanned in order, and nth counts down only on class matches because of the
        // short-circuit; for record(52, 1) the first match sees 1 and leaves 0, and the second
        // match returns.
        for (int id = 0; id < GameData.actorCount; id++) {
            // A record's class is read in three steps: its offset in actorData, the type id stored
            // there, then that type's entry in classIds.
            if (GameData.classIds[GameData.actorData[GameData.actorOffsets[id]]] == cls && nth-- == 0) {
                return id;
            }
        }
        // Fails the test when the stage has fewer than nth + 1 records of the class.
        throw new AssertionError("no record of class " + cls);
    }

    static Actor live(int id) {
        // m_actor maps a record id to a pool slot, and a negative slot means the record has no
        // live actor, so callers test for null to see that an actor is gone.
        return MainCanvas.m_actor[id] < 0 ? null : MainCanvas.actors[MainCanvas.m_actor[id]];
    }

    /** Puts the hero at (x, y) and lets the view and the pool follow for a few frames. */
    static void hero(final int x, final int y) throws Exception {
        onGame(new Runnable() {
            public void run() {
                MainCanvas.player.setPosition(x, y);
            }
        });
        frames(8);
    }

    /**
     * The soldier at x 360 and the hero 24 px on its left facing it (stage 1's zones and barrels
     * stay out of the way, the other soldier waits behind it, out of the shots); with fire, the
     * hero shoots until the soldier is gone or down to the given health.
     */
    static void faceOff(final Actor soldier, boolean fire, int downTo) throws Exception {
        // At most 40 rounds, ending early once the soldier's slot goes negative or its stats[1] is
        // at or below downTo; without fire the first round returns after the placement.
        for (int i = 0; i < 40 && soldier.slot >= 0 && soldier.stats[1] > downTo; i++) {
            onGame(new Runnable() {
                public void run() {
                    Player hero = MainCanvas.player;
                    // Positions are fixed point with 8 fraction bits: 360 << 8 = 92160 is 360 px.
                    soldier.posX = 360 << 8;
                    // Walks the active list from m_nStackTop through NEXT until a negative index.
                    for (int k = MainCanvas.m_nStackTop; k >= 0; k = MainCanvas.NEXT[k]) {
                        Actor other = MainCanvas.actors[k];
                        if (other != soldier && GameData.classIds[other.typeId] == 52) {
                            other.posX = 440 << 8;
                        }
                    }
                    // setPosition takes whole pixels: 336 is 24 px left of the soldier's 360.
                    hero.setPosition(336, 335);
                    // A negative facing is left, so after the turn the hero faces the soldier on
                    // his right.
                    if (hero.facingDirection() < 0) {
                        hero.turnAround();
                    }
                }
            });
            if (!fire) {
                return;
            }
            press(-5);
            press(-5);
        }
    }

    @Test
    public void b_soldiersRollActsHurtTheHeroDieByShotsDropAndFreeTheView() throws Exception {
        // Relies on a_ having loaded stage 1 with both class-52 records active.
        Monster a = (Monster) live(record(52, 0));
        Monster b = (Monster) live(record(52, 1));
        // aimX holds a record id, the first class-200 record, which is also the canvas's target
        // index.
        assertEquals(record(200, 0), a.aimX);
        assertEquals(record(200, 0), MainCanvas.m_nTargetActorIndex);
        final Monster s = a;
        // With health at exactly 400, any hit from the soldier's own acts shows as a drop.
        MainCanvas.player.stats[1] = 400;
        for (int i = 0; i < 150 && MainCanvas.player.stats[1] == 400; i++) {
            faceOff(a, false, 0);
        }
        assertTrue(MainCanvas.player.stats[1] < 400);
        assertTrue(Viewport.locked);
        // Walking left into the stage's left wall, it turns.
        onGame(new Runnable() {
            public void run() {
                // At 30 px, forced into action 1 and animation 6 while facing left, so it walks
                // into the wall.
                s.posX = 30 << 8;
                if (s.facingDirection() > 0) {
                    s.turnAround();
                }
                s.setAction(1);
                s.setAnimation(6);
            }
        });
        frames(8);
        assertEquals(1, a.facingDirection());
        // Kept to check that the kill adds at least 100.
        int score = Player.score;
        faceOff(a, true, 0);
        // Up to 30 frames for the dead soldier to leave the pool.
        for (int i = 0; i < 30 && a.slot >= 0; i++) {
            frames(1);
        }
        assertNull(live(record(52, 0)));
        assertTrue(Player.score >= score + 100);
        assertTrue(Viewport.locked);
        // At 25 health it leaves its drop where it stands (the drop then takes the shots).
        faceOff(b, true, 25);
        // Moves the hero to 250 and runs 8 frames before the drop is looked for.
        hero(250, 335);
        Actor drop = null;
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            Actor x = MainCanvas.actors[i];
            // A negative actorId marks an actor made at runtime rather than from a record; the
            // last match in the list is kept.
            if (x.actorId < 0 && GameData.classIds[x.typeId] == 34) {
                drop = x;
            }
        }
        assertNotNull(drop);
        // Up to 20 hits of 100, each on the game's thread, until b's slot goes negative.
        for (int i = 0; i < 20 && b.slot >= 0; i++) {
            onGame(new Runnable() {
                public void run() {
                    b.takeDamage(100);
                }
            });
        }
        // The view is expected to unlock within 20 frames of the last soldier going.
        for (int i = 0; i < 20 && Viewport.locked; i++) {
            frames(1);
        }
        assertFalse(Viewport.locked);
        assertNull(live(record(3, 1)));
    }

    @Test
    public void c_theChanceRollsTakeTheFirstThresholdAtOrAboveTheRoll() throws Exception {
        // Built outside the pool: the first soldier record's type, an animation for it, and
        // actorId -1, so it belongs to no record.
        final Monster m = new Monster();
        m.typeId = GameData.actorData[GameData.actorOffsets[record(52, 0)]];
        m.animation = new AnimatedSprite(GameData.animations[GameData.spriteTable[m.typeId]], 0, 0);
        m.actorId = -1;
        for (String name : new String[] {"chanceWalk", "chanceRun", "chanceJump", "chanceHide", "chanceFlee", "chanceIdle",
                "chanceSleep", "chanceRetreat"}) {
            set(m, name, -1);
        }
        set(m, "chanceTurn", 99);
        // One count per action id, so every rolled id must be below 16.
        int[] count = new int[16];
        // startNextAction is private and is called by reflection.
        Method roll = Monster.class.getDeclaredMethod("startNextAction");
        roll.setAccessible(true);
        for (int i = 0; i < 400; i++) {
            roll.invoke(m);
            count[m.actionId]++;
        }
        // 0-25: the fixed shot (action 3); 26-99: walk (action 1); nothing else.
        assertEquals(400, count[1] + count[3]);
        // With 26 of 100 roll values giving the shot, about 104 of 400 are expected; 60 to 160
        // leaves room for chance.
        assertTrue(count[3] > 60 && count[3] < 160);
    }

    static void set(Object o, String name, int value) throws Exception {
        // getDeclaredField finds only fields declared on Monster itself, not inherited ones.
        Field f = Monster.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setShort(o, (short) value);
    }

    @Test
    public void a_trapAmbushFlyerShotAndPartAct() throws Exception {
        newGame();
        onGame(new Runnable() {
            public void run() {
                MainCanvas.saveAndChangeStage(1, 60, 335, 1, false);
            }
        });
        // Up to 300 frames for stage 1 to be entered and state 4 to be reached.
        for (int i = 0; i < 300 && (MainCanvas.enterStage != 1 || MainCanvas.curState != 4); i++) {
            frames(1);
        }
        // The trap at 110 must take at least 10 from a start of 400.
        int hp = 400;
        hero(110, 335);
        frames(10);
        assertTrue(MainCanvas.player.stats[1] <= hp - 10);
        int ambush = record(28, 0);
        hero(340, 335);
        boolean shown = false;
        // Stops once the ambush has been seen with flag 8 and has then left the pool, or after 60
        // frames.
        for (int i = 0; i < 60 && !(shown && live(ambush) == null); i++) {
            frames(1);
            shown |= live(ambush) != null && live(ambush).hasFlags(8);
        }
        assertTrue(shown);
        assertNull(live(ambush));
        hero(300, 335);
        Actor flyer = live(record(53, 0));
        int fx = flyer.posX;
        int fy = flyer.posY;
        frames(30);
        // It may idle a few times more (a roll) before it moves.
        for (int i = 0; i < 120 && flyer.posX == fx && flyer.posY == fy; i++) {
            frames(1);
        }
        assertTrue(flyer.posX != fx || flyer.posY != fy);
        assertNull(live(record(54, 0)));
        Monster part = (Monster) live(record(201, 0));
        // posY >> 8 gives pixels, so the part sits at y 200.
        assertEquals(200, part.posY >> 8);
        boolean[] poses = new boolean[6];
        // animId indexes a 6-entry array, and the loop needs ids 1 to 4 all seen.
        for (int i = 0; i < 150 && !(poses[1] && poses[2] && poses[3] && poses[4]); i++) {
            frames(1);
            poses[part.animId] = true;
        }
        assertTrue(poses[1] && poses[2] && poses[3] && poses[4]);
        onGame(new Runnable() {
            public void run() {
                live(record(201, 0)).takeDamage(100);
            }
        });
        boolean effect = false;
        // Any frame with a live effect counts while the part is being removed.
        for (int i = 0; i < 30 && part.slot >= 0; i++) {
            frames(1);
            effect |= Overlay.effects != null && Overlay.effects.size() > 0;
        }
        assertTrue(effect);
        assertTrue(part.slot < 0);
        // An effect shows its sequence once and ends.
        onGame(new Runnable() {
            public void run() {
                MainCanvas.overlay.spawn(FxTable.ids[16], 300, 300, false, (short) 0);
            }
        });
        // The effect just spawned is taken as the last element of the list.
        Object spawned = Overlay.effects.lastElement();
        frames(5);
        assertFalse(Overlay.effects.contains(spawned));
    }

    @Test
    public void d_thePersonPlaysItsTrackWhenTheHeroEntersItsBox() throws Exception {
        MainCanvas.player.stats[1] = 400;
        // The second class-2 record.
        int person = record(2, 1);
        hero(145, 335);
        frames(3);
        // Entering its box at 145 makes the person's track the current one.
        assertEquals(MainCanvas.findTrackForActor(person), MainCanvas.m_nTrackIndex);
        boolean slow = false;
        // Up to 200 frames until the track index returns to -1, noting slow motion seen on any
        // frame.
        for (int i = 0; i < 200 && MainCanvas.m_nTrackIndex >= 0; i++) {
            frames(1);
            slow |= Hud.slowMotion;
        }
        assertTrue(slow);
        assertFalse(Hud.slowMotion);
        assertEquals(-1, MainCanvas.m_nTrackIndex);
        assertNull(live(person));
    }

    @Test
    public void e_aKilledCopyOfASoldierScoresAsItsTemplateDoes() throws Exception {
        final int soldier = record(52, 0);
        int score = Player.score;
        onGame(() -> {
            // Activates the template record first, so spawnCopy has a live soldier to copy.
            MainCanvas.getOrActivateActor(soldier);
            Actor copy = Actor.spawnCopy(soldier, 300 << 8, 335 << 8, false);
            // Health 10, so 100 damage kills the copy.
            copy.stats[1] = 10;
            copy.stats[5] = 7;
            copy.takeDamage(100);
        });
        // A stats[5] of 7 is expected to add 70.
        assertEquals(score + 70, Player.score);
    }
}
