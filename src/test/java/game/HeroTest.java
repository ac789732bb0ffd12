package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Actor;
import unnamed.GameData;
import unnamed.Player;
import unnamed.Viewport;

/** The hero's moves in order on the shipped stages; kept from harm where he only moves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest extends GameHarness {

    /**
     * Shared by the ordered tests below; set by play().
     */
    static Player p;

    /** The first placed actor of class cls on this stage. */
    static int find(int cls) {
        // Word 0 of each record is its class index, mapped through classIds.
        int id = 0;
        while (GameData.classIds[GameData.actorData[GameData.actorOffsets[id]]] != cls) {
            id++;
        }
        return id;
    }

    /**
     * Word `word` of placed actor id's record; words 8 and 9 serve below as its x and y.
     */
    static int at(int id, int word) {
        return GameData.actorData[GameData.actorOffsets[id] + word];
    }

    /** Placed actor id, once in view for a few frames. */
    static Actor actor(int id) throws Exception {
        // m_actor[id] stays negative until the actor is brought in; up to 60 frames for that.
        for (int i = 0; i < 60 && MainCanvas.m_actor[id] < 0; i++) {
            frames(1);
        }
        // A few frames more, so it has moved and drawn once.
        frames(3);
        return MainCanvas.actors[MainCanvas.m_actor[id]];
    }

    /** Lets a stage's script run out and empties its zones (class 5): no talk here. */
    static void quiet() throws Exception {
        // Select until play (state 4) or 80 presses, whichever comes first.
        for (int i = 0; i < 80 && MainCanvas.curState != 4; i++) {
            press(-5);
        }
        for (int id = 0; id < GameData.actorCount; id++) {
            if (GameData.classIds[at(id, 0)] == 5) {
                // Word 12 set to -1 leaves the zone nothing to start.
                GameData.actorData[GameData.actorOffsets[id] + 12] = -1;
            }
        }
    }

    /** The hero at (x, y) facing f, falling, safe from lasers, for n frames. */
    static void drop(final int x, final int y, final int f, int n) throws Exception {
        onGame(new Runnable() {
            public void run() {
                p.setPosition(x, y);
                p.setFacing(f);
                // Action 7 is his fall, so he lands from wherever he is put.
                p.playAction(7, -1, true);
                // A long cooldown keeps hits off him while he is moved about.
                p.cooldown = 30000;
            }
        });
        frames(n);
    }

    static void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        // One frame more, so the release is read before the next step.
        frames(1);
    }

    /** Up or down a ladder with the key held, until he stands. */
    static void climb(int key) throws Exception {
        canvas.keyPressed(key);
        // The climb (action 9) must begin within 5 frames; standing again may take 150.
        awaitAction(9, 5);
        awaitAction(0, 150);
        canvas.keyReleased(key);
    }

    /** Waits up to 15 frames for his feet above y. */
    static void rise(int y) throws Exception {
        // y grows downward: feet above y means posY below y.
        for (int i = 0; i < 15 && p.posY >> 8 >= y; i++) {
            frames(1);
        }
        assertTrue(p.posY >> 8 < y);
    }

    /** Drops him onto the first object of class cls, once it is in view, for the action it starts. */
    static void onto(int cls, int action) throws Exception {
        int id = find(cls);
        // First 60 px short of it, so it comes into view and exists, then 75 px above it to land
        // on it.
        drop(at(id, 8) - 60, at(id, 9), 1, 0);
        actor(id);
        drop(at(id, 8), at(id, 9) - 75, 1, 0);
        awaitAction(action, 20);
    }

    static void hit(final int damage) throws Exception {
        onGame(new Runnable() {
            public void run() {
                p.takeDamage(damage);
            }
        });
    }

    static void awaitAction(int action, int n) throws Exception {
        for (int i = 0; i < n && p.actionId != action; i++) {
            frames(1);
        }
        // Fails if the action did not come within n frames.
        assertEquals(action, p.actionId);
    }

    /** A new game on stage 0, with no talk. */
    static void play() throws Exception {
        newGame();
        quiet();
        // Read only after newGame, which makes a new player.
        p = MainCanvas.player;
    }

    @Test
    public void a_moving() throws Exception {
        play();
        drop(60, 335, 1, 3);
        hold(-4, 10);
        assertTrue(p.posX >> 8 > 70 && p.facingDirection() == 1);
        press(-1);
        rise(300);
        awaitAction(0, 30);
        assertEquals(335, p.posY >> 8);
        hold(-3, 30);
        // Held left for 30 frames he meets the wall by x 24 and turns to face left.
        assertTrue(p.blockedAhead && p.posX >> 8 <= 24 && p.facingDirection() == -1);
        drop(170, 335, 1, 3);
        hold(-4, 22);
        // Walking right from 170 takes him onto the step 16 px up.
        assertEquals(319, p.posY >> 8);
        // Up the ladder onto the platform, down again.
        drop(552, 335, 1, 3);
        climb(-1);
        assertEquals(223, p.posY >> 8);
        climb(-2);
        assertEquals(335, p.posY >> 8);
        // Under the platform's right ledge: jump, hang, pull up.
        drop(655, 335, -1, 3);
        press(-1);
        awaitAction(10, 15);
        // The second jump from the hang pulls him up onto the platform.
        press(-1);
        awaitAction(0, 15);
        assertEquals(223, p.posY >> 8);
        // The moving platform carries him.
        int id = find(21);
        drop(at(id, 8), 100, 1, 0);
        Actor platform = actor(id);
        // It moves, so he is dropped where it is now, not where it was placed.
        drop(platform.posX >> 8, 100, 1, 20);
        assertEquals(platform, p.linkedActor);
        // Raw position, so a move of less than a pixel counts too.
        int x = p.posX;
        frames(30);
        assertTrue(x != p.posX && p.linkedActor == platform);
    }

    @Test
    public void b_objectsDriveTheHero() throws Exception {
        onto(23, 6);
        rise(200);
        onto(29, 20);
        awaitAction(6, 80);
        assertEquals(Player.actionTable[6][3], p.animId);
        onto(30, 21);
        drop(at(find(32), 8), 335, 1, 10);
        press(-1);
        awaitAction(26, 10);
        hold(-4, 6);
        assertTrue(p.ropeAngle != 64);
        press(-1);
        assertEquals(6, p.actionId);
        drop(at(find(25), 8) - 30, 335, 1, 20);
        press(-1);
        awaitAction(11, 10);
        // Hanging 35 px (35 << 8 = 8960) below the track.
        assertEquals(p.trackY + (35 << 8), p.posY);
        press(-2);
        drop(at(find(31), 8), 335, 1, 20);
        canvas.keyPressed(-1);
        awaitAction(12, 5);
        rise(330);
        canvas.keyReleased(-1);
        hold(-3, 1);
        awaitAction(6, 5);
    }

    @Test
    public void c_weaponsCycleShootAndThrow() throws Exception {
        for (int i = 1; i <= 3; i++) {
            press('7');
            // The third press wraps back to weapon 0.
            assertEquals(i % 3, MainCanvas.m_nSelectedWeapon);
        }
        int crate = find(26);
        drop(at(crate, 8) - 40, at(crate, 9), 1, 0);
        Actor target = actor(crate);
        int hp = target.stats[1];
        hold(-5, 1);
        // The first weapon deals stats[6] in full.
        assertEquals(hp - p.stats[6], target.stats[1]);
        int grenades = p.stats[37];
        press('3');
        assertEquals(grenades - 1, p.stats[37]);
        frames(30);
        // Walks the actor list from its top through NEXT; after the burst no entry may be one
        // already removed (id below 0).
        for (int i = MainCanvas.m_nStackTop; i >= 0; i = MainCanvas.NEXT[i]) {
            assertTrue(MainCanvas.actors[i].actorId >= 0);
        }
    }

    @Test
    public void d_firstAidHealsOnceAKitIsThere() throws Exception {
        Player.items[3] = 1;
        p.cooldown = 0;
        hit(300);
        press('9');
        // Pressed at once after the hit the kit is not used.
        assertEquals("kept while hurt", 1, Player.items[3]);
        frames(25);
        press('9');
        // He is healed by 200 to 300, so the hit left him at 100.
        assertEquals(300, p.stats[1]);
        assertEquals(0, Player.items[3]);
        assertEquals("\u751f\u547d+200", ((String[]) ((java.util.Vector) get(Actor.class, p, "textPopups")).lastElement())[0]);
        press('9');
        // No kit left: health stays as it is.
        assertEquals(300, p.stats[1]);
    }

    @Test
    public void e_hurtThenDeathAndContinue() throws Exception {
        hit(100);
        assertEquals(5, p.actionId);
        hit(100);
        // A second hit while hurt (action 5) does nothing: 300 - 100 = 200.
        assertEquals("one hit, then safe", 200, p.stats[1]);
        frames(25);
        hit(1000);
        assertEquals(0, p.stats[1]);
        assertEquals(4, p.actionId);
        // State 23 is game over; the death plays out first.
        awaitState(23, 3000);
        frames(35);
        press(-6);
        awaitState(4, 15000);
        assertEquals(0, MainCanvas.enterStage);
        // Continue starts stage 0 again at full health.
        assertEquals(p.stats[2], p.stats[1]);
    }

    @Test
    public void f_killsScoreAndLevelUp() throws Exception {
        onGame(new Runnable() {
            public void run() {
                MainCanvas.saveAndChangeStage(1, 250, 335, 1, false);
            }
        });
        awaitState(4, 15000);
        quiet();
        // The camera zone moves the view's centre 36 px ahead of the hero.
        drop(at(find(3), 8), 335, 1, 10);
        assertEquals(36, Viewport.targetX - (p.posX >> 8));
        final Actor soldier = actor(find(52));
        // The other soldier is kept beyond the first, out of the line of fire: hurt, it drops a
        // coin, and a coin between the two would stop the shots (a shot stops at the first actor).
        // Behind the hero, its shots would turn him round.
        final Actor other = actor(find(52) + 1);
        int score = Player.score;
        int exp = p.stats[7];
        for (int i = 0; i < 60 && soldier.stats[1] > 0; i++) {
            // Face to face, clear of the zones and the ambush.
            onGame(new Runnable() {
                public void run() {
                    soldier.setPosition(470, 335);
                    other.setPosition(520, 335);
                    p.setPosition(440, 335);
                }
            });
            hold(-5, 1);
        }
        // A hit still to come may land: a few frames for it.
        frames(10);
        // The level's kill count, not the loop's hits: the second soldier may die too.
        int kills = MainCanvas.m_nLevelKills;
        assertTrue(kills > 0);
        // At least ten times stat 5 per kill; other points may add to it.
        assertTrue(Player.score - score >= soldier.stats[5] * 10 * kills);
        // Each kill gives the soldier's stat 5 as experience: the stage's two make level 1's 40
        // (stats[15]) and raise him to level 2, the count started again.
        if (kills == 1) {
            assertEquals(exp + soldier.stats[5], p.stats[7]);
            onGame(() -> {
                // Checked again inside: a late hit may already have made the second kill.
                if (MainCanvas.m_nLevelKills == 1) {
                    other.takeDamage(1000);
                }
            });
            frames(2);
        }
        assertEquals(2, p.stats[19]);
        assertEquals(0, p.stats[7]);
        press('*');
        awaitState(20, 1000);
        press(-7);
        awaitState(4, 1000);
    }

    @Test
    public void g_hudShowsHealthAndBlinkingDanger() throws Exception {
        final Image screen = Image.createImage(240, 320);
        final int[] pixels = new int[4];
        final java.lang.reflect.Method hud = MainCanvas.class.getDeclaredMethod("drawGameHud", Graphics.class);
        hud.setAccessible(true);
        // A quarter of full health, the bar's low mark.
        p.stats[1] = (short) (p.stats[2] / 4);
        // A quarter of the 60 px bar at (25, 34); the danger hint at (0, 46), every other frame.
        onGame(new Runnable() {
            public void run() {
                for (int i = 0; i < 2; i++) {
                    try {
                        hud.invoke(null, screen.getGraphics());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    // 60 / 4 = 15 px of bar from x 25 ends at 40: x 26 is inside it, x 43 past it.
                    screen.getRGB(pixels, i, 1, 26 + 17 * i, 35, 1, 1);
                    // The danger hint at (40, 60), once in each of the two frames.
                    screen.getRGB(pixels, 2 + i, 1, 40, 60, 1, 1);
                }
            }
        });
        int[] art = new int[2];
        GameMath.loadImage("hp").getRGB(art, 0, 1, 1, 1, 1, 1);
        GameMath.loadImage("danger").getRGB(art, 1, 1, 40, 14, 1, 1);
        assertEquals(art[0], pixels[0]);
        // Past the quarter the bar is not drawn; the hint shows in one frame of the two only.
        assertTrue(art[0] != pixels[1] && pixels[2] != pixels[3] && (pixels[2] == art[1] || pixels[3] == art[1]));
    }
}
