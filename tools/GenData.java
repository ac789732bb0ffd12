import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources/bin/ and the placeholder sprite images
 * into src/main/resources/img/. Run from the project root:
 * <pre>java tools/GenData.java</pre>
 * Each file's format is documented in the class that reads it: header.bin, texts.bin,
 * tables.bin and stage&lt;n&gt;.bin in unnamed.GameData, progress.bin and
 * script&lt;n&gt;.bin in unnamed.Progress, map.bin
 * in unnamed.ResourceLoader (tiles: unnamed.TileMap), animation.bin in unnamed.AnimationLoader,
 * help_about.bin in game.MainCanvas.loadHelpAboutTexts.
 */
public class GenData {

    static final String OUT = "src/main/resources/bin/";
    static final String IMG = "src/main/resources/img/";

    // ---------- header.bin ----------
    static final int PUBLIC_ANIMATION = 1;
    /** Scripts: the hostage's set (checked in main). */
    static final int HOSTAGE_SET = 4;
    /** The boss stage (2): the boss's set (checked in checkBoss). */
    static final int BOSS_SET = 25;
    /** Per stage: the animation sets it loads (see SETS; 5-24 the enemies' and objects'). */
    static final int[][] LEVEL_ANIMATIONS = {
        {0, 1, 2, HOSTAGE_SET, 22, 16, 15, 14, 24, 20, 12, 17, 18, 19, 13, 21},
        {0, 1, 3, 5, 6, 7, 8, 9, 10, 11, 22, 23, 24},
        {0, 1, 11, BOSS_SET, 24},
    };

    // ---------- animation.bin and /img/anim<i>.png ----------
    /** Per image: its flat colour; its size is what the steps' regions need. */
    static final int[] IMAGE_COLOURS = {
        0x40e0ff,   // 0: the hero
        0xffe040,   // 1: effects
        0xa06830,   // 2: stage 0's crate
        0x8890a0,   // 3: stage 1's barrel
        0xff6020,   // 4: the hero's grenade and its burst (GRENADE_IMAGE)
        0x5878e8,   // the hero's talk portrait (scripts)
        0xe0a070,   // the hostage's talk portrait (scripts)
        0x50b050,   // the hostage (scripts)
        0xd03030,   // 8: enemies (ENEMY_IMAGE)
        0x70b070,   // 9: objects (OBJECT_IMAGE)
        0xff40ff,   // 10: lasers and the aiming cursor (LASER_IMAGE)
        0xffd000,   // 11: score pickups (GOLD_IMAGE)
        0xd0a0ff,   // 12: the stage's person (PERSON_IMAGE)
        0x808080,   // 13: zones, never shown (MARK_IMAGE)
        0xffffff,   // 14: first aid (AID_IMAGE)
        0x7048b0,   // 15: the boss (BOSS_IMAGE)
    };
    /**
     * Indices into IMAGE_COLOURS; an image inserted before them shifts these ids.
     */
    static final int GRENADE_IMAGE = 4;
    static final int BOSS_IMAGE = 15;

    /**
     * Set 0, the hero: an animation's id is its index, Player.actionTable names them by action.
     * Every frame keeps the body box of a standing hero (14 x 36, centred on the feet); only the
     * drawn region changes with the pose. 76 and 77 are the grenade's flight and burst
     * (ScriptedActor case 68 plays them); the ids between are unused copies of the stand.
     */
    static final int[][][] HERO = hero();

    static int[][][] hero() {
        // 78 ids: 0-18 the actions, 19-75 the stand, 76 and 77 the grenade.
        int[][][] set = new int[78][][];
        set[0] = anim(0, 0, 0, pose(1, 14, 36));                                  // stand
        set[1] = anim(0, 0, 0, pose(2, 14, 36), pose(2, 16, 35), pose(2, 14, 36), pose(2, 12, 35));
        set[2] = anim(0, 0, 0, attack(pose(2, 20, 36), 7, -26, 30, -18, 0));      // shoot
        set[3] = anim(0, 0, 0, pose(2, 14, 36), pose(2, 18, 34), pose(2, 14, 36)); // throw
        set[4] = anim(0, 0, 3, pose(4, 16, 30), pose(4, 24, 20), pose(14, 36, 10)); // die
        set[5] = anim(-4, -8, 3, pose(4, 16, 32), pose(4, 16, 32));               // hurt: a hop back
        set[6] = anim(0, -20, 3, pose(1, 14, 32));                                // jump
        set[7] = anim(0, 0, 3, pose(1, 14, 36));                                  // fall
        set[8] = anim(0, 0, 0, pose(4, 14, 36), pose(4, 12, 36));                 // ladder
        set[9] = anim(0, 0, 0, pose(1, 14, 40));                                  // hang on a ledge
        set[10] = anim(0, 0, 0, pose(3, 14, 30), pose(3, 14, 24));                // climb onto it
        set[11] = anim(0, 0, 0, pose(4, 12, 40), pose(4, 16, 40));                // rail
        set[12] = anim(0, 0, 0, pose(4, 12, 36), pose(4, 14, 36));                // pole
        set[13] = anim(0, 0, 0, pose(1, 14, 40));                                 // rope
        set[14] = anim(0, 0, 0, pose(1, 16, 28));                                 // lift: crouch
        set[15] = anim(0, 0, 0, pose(1, 14, 38));                                 // lift: rise
        set[16] = anim(0, 0, 0, pose(1, 14, 32));                                 // lift: thrown
        set[17] = anim(0, -24, 3, pose(1, 14, 32));                               // lift's launch
        set[18] = anim(6, -16, 3, pose(1, 14, 32));                               // device's launch
        // One array under every id 19-75; writeAnimations still writes it once per id.
        for (int i = 19; i < 76; i++) {
            set[i] = set[0];
        }
        // The 6 x 6 flight region spans x -3 to 2, y -5 to 0, and its body box the same.
        set[76] = anim(6, -12, 3, region(1, GRENADE_IMAGE, 6, 6, -3, -5, new int[] {-3, -5, 2, 0}));
        // The burst hurts only on its second step (60 damage); the first, 5 ticks long, has no
        // attack box.
        set[77] = anim(0, 0, 0, region(5, GRENADE_IMAGE, 32, 32, -16, -23, new int[] {0, 0, 0, 0}),
            attack(region(1, GRENADE_IMAGE, 48, 48, -24, -31, new int[] {0, 0, 0, 0}), -28, -40, 27, 12, 60));
        return set;
    }

    /** An animation of the hero's set: its motion {vx, vy, 0, ay} (px a tick), then its steps. */
    static int[][] anim(int vx, int vy, int ay, int[]... steps) {
        int[][] a = new int[steps.length + 1][];
        // Written as bytes by writeAnimations, so each value must lie in -128..127.
        a[0] = new int[] {vx, vy, 0, ay};
        System.arraycopy(steps, 0, a, 1, steps.length);
        return a;
    }

    /** A hero step: a w x h region of image 0 standing on the feet, the standing body box. */
    static int[] pose(int ticks, int w, int h) {
        // Worked: w 14, h 36 is drawn from (-7, -35), its bottom row at 0, the feet; the body box
        // stays {-7, -35, 6, 0} whatever w and h are.
        return region(ticks, 0, w, h, -w / 2, 1 - h, new int[] {-7, -35, 6, 0});
    }

    /** A step showing a w x h region of image drawn at (dx, dy) from the position, with body box. */
    static int[] region(int ticks, int image, int w, int h, int dx, int dy, int[] body) {
        // 22 shorts: ticks, image, region x and y in the image (0), w, h, draw offset, body box
        // 8-11, attack box 12-15, 16-20 zero, damage 21.
        return new int[] {ticks, image, 0, 0, w, h, dx, dy,
            body[0], body[1], body[2], body[3], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * The step with an attack box {left, top, right, bottom} (facing right) whose hit does
     * damage (flag) plus the attacker's stat 5, plays animation 0 on the one hit and pushes none.
     */
    static int[] attack(int[] step, int left, int top, int right, int bottom, int damage) {
        // Changes the given step itself and returns it.
        step[12] = left;
        step[13] = top;
        step[14] = right;
        step[15] = bottom;
        step[21] = damage;
        return step;
    }
    // Scripts (Progress): the talk portraits in the public set, the hostage, the director's cues.
    static final int[][] PORTRAIT_HERO = {{0, 0, 0, 0}, step(8, indexOf(IMAGE_COLOURS, 0x5878e8), 40, 48)};
    /**
     * indexOf takes the first image of the colour, so the colours in IMAGE_COLOURS must stay
     * distinct.
     */
    static final int[][] PORTRAIT_HOSTAGE = {{0, 0, 0, 0}, step(8, indexOf(IMAGE_COLOURS, 0xe0a070), 40, 48)};
    static final int HOSTAGE_IMAGE = indexOf(IMAGE_COLOURS, 0x50b050);
    /** The hostage: 0 stand, 1 walk, 2 wave (the script plays it once). */
    static final int[][][] HOSTAGE = {
        {{0, 0, 0, 0}, step(1, HOSTAGE_IMAGE, 14, 34)},
        {{0, 0, 0, 0}, step(4, HOSTAGE_IMAGE, 14, 34), step(4, HOSTAGE_IMAGE, 18, 33)},
        {{0, 0, 0, 0}, step(4, HOSTAGE_IMAGE, 14, 34), step(4, HOSTAGE_IMAGE, 20, 40),
            step(4, HOSTAGE_IMAGE, 14, 40), step(4, HOSTAGE_IMAGE, 20, 40)},
    };

    /**
     * Set 3 also holds the director's cue animations 1-13, copies of animation 0: on a track key
     * of a class-2 actor of set 3, animation 1 and 2 switch slow motion, 9-11 the bars, and any
     * but 9-13 flashes the screen (Actor.updateSequence).
     */
    static int[][][] withCues(int[][] first) {
        int[][][] set = new int[14][][];
        for (int i = 0; i < set.length; i++) {
            // Every id holds the same array; an edit to one changes all 14.
            set[i] = first;
        }
        return set;
    }

    // ---------- enemies and objects (Monster, ScriptedActor, Npc; checked in main) ----------
    // Each class reads its animations by the ids its code names (Monster's and ScriptedActor's
    // tables, e.g. the pickups' 10-23); ids a class does not use hold a still pose.
    static final int ENEMY_IMAGE = 8;
    static final int OBJECT_IMAGE = 9;
    static final int LASER_IMAGE = 10;
    static final int GOLD_IMAGE = 11;
    static final int PERSON_IMAGE = 12;
    static final int MARK_IMAGE = 13;
    static final int AID_IMAGE = 14;
    /**
     * Set ids (indices into SETS); the *_IMAGE constants are image ids.
     */
    static final int SOLDIER_SET = 5;
    static final int MARK_SET = 24;
    static final int[][][] SOLDIER = soldier();
    static final int[][][] TRAP = {anim(0, 0, 0, step(6, ENEMY_IMAGE, 24, 6)),
        anim(0, 0, 0, step(2, ENEMY_IMAGE, 24, 12), attack(step(2, ENEMY_IMAGE, 24, 16), -12, -16, 12, 0, 0))};
    static final int[][][] AMBUSH = {anim(0, 0, 0, step(4, ENEMY_IMAGE, 16, 16)),
        anim(0, 0, 0, attack(step(1, ENEMY_IMAGE, 16, 20), -8, -19, 8, 0, 10)),
        anim(0, 0, 0, step(3, ENEMY_IMAGE, 20, 20), attack(step(2, ENEMY_IMAGE, 24, 20), -12, -19, 12, 0, 10))};
    static final int[][][] FLYER = flyer();
    static final int[][][] SHOT = {anim(6, 0, 0, step(1, ENEMY_IMAGE, 10, 4))};
    /** Rolls on, and at the end of each turn of its animation a flash whose attack box hurts. */
    static final int[][][] BOMB = {anim(3, -6, 1, step(10, ENEMY_IMAGE, 8, 8),
        attack(region(1, 1, 24, 24, -12, -19, new int[] {-4, -7, 3, 0}), -12, -20, 12, 4, 20))};
    static final int[][][] PART = part();
    static final int[][][] PLATFORM = {anim(0, 0, 0, step(1, OBJECT_IMAGE, 48, 8))};
    static final int[][][] BLOCK = {anim(0, 0, 0, step(1, OBJECT_IMAGE, 16, 48)),
        anim(0, 0, 0, step(3, OBJECT_IMAGE, 16, 48), step(3, OBJECT_IMAGE, 14, 46)),
        anim(0, 0, 0, step(3, OBJECT_IMAGE, 16, 32), step(3, OBJECT_IMAGE, 16, 16), step(3, OBJECT_IMAGE, 16, 6))};
    static final int[][][] SPRING = {anim(0, 0, 0, step(1, OBJECT_IMAGE, 20, 6)),
        anim(0, 0, 0, step(2, OBJECT_IMAGE, 20, 14), step(2, OBJECT_IMAGE, 20, 6))};
    static final int[][][] LASER = laser();
    static final int[][][] BOX = box();
    static final int[][][] LIFT = lift();
    static final int[][][] HOOK = {anim(0, 0, 0, step(1, OBJECT_IMAGE, 32, 16))};
    static final int[][][] DEVICE = device();
    static final int[][][] ROPE = {anim(0, 0, 0, step(1, OBJECT_IMAGE, 4, 16))};
    static final int[][][] CURSOR = {anim(0, 0, 0, step(1, LASER_IMAGE, 12, 12))};
    static final int[][][] PICKUPS = pickups();
    static final int[][][] PERSON = person();
    static final int[][][] MARK = {anim(0, 0, 0, step(1, MARK_IMAGE, 16, 16))};
    static final int[][][] BOSS = boss();

    /**
     * Animation sets in id order: 0 the hero, 1 the public animation (effects, portraits,
     * bubbles), 2 stage 0's crate, 3 stage 1's barrel. Per animation: {vx, vy, ax, ay}, then its
     * steps (see step).
     */
    static final int[][][][] SETS = {
        HERO,
        {{{0, 0, 0, 0}, step(2, 1, 8, 8), step(2, 1, 16, 16)}, PORTRAIT_HERO, PORTRAIT_HOSTAGE},
        {{{0, 0, 0, 0}, step(1, 2, 24, 24)}},
        withCues(new int[][] {{0, 0, 0, 0}, step(1, 3, 16, 32)}),
        HOSTAGE,
        SOLDIER,    // 5: SOLDIER_SET
        TRAP,       // 6
        AMBUSH,     // 7
        FLYER,      // 8
        SHOT,       // 9
        BOMB,       // 10
        PART,       // 11
        PLATFORM,   // 12
        BLOCK,      // 13
        SPRING,     // 14
        LASER,      // 15
        BOX,        // 16
        LIFT,       // 17
        HOOK,       // 18
        DEVICE,     // 19
        ROPE,       // 20
        CURSOR,     // 21
        PICKUPS,    // 22
        PERSON,     // 23
        MARK,       // 24: MARK_SET
        BOSS,       // 25: BOSS_SET
    };

    // ---------- texts.bin ----------
    /** {colour id, font id}: colour 0 is white, others index Fonts.palette; font 0-2 normal/medium/large. */
    static final int[][] TEXT_STYLES = {
        {0, 0},
        {1, 0},
        {2, 0},
        {3, 0},
        {4, 2},
    };
    /** Choice questions (marked up as in parse) and their options: 0-2 the scripts', 3 the boss stage's end. */
    static final String[] CHOICE_TEXTS = {
        "\u63a5\u4e0b\u6765\u600e\u4e48\u529e\uff1f",
        "\u8fd4\u56de\u4e0a\u4e00\u5173\u5417\uff1f",
        "{4\u606d\u559c\u901a\u5173\uff01}\u67e5\u770b\u6392\u884c\u699c\u5417\uff1f",
        "{4\u9996\u9886\u88ab\u51fb\u8d25\uff01}\u67e5\u770b\u6392\u884c\u699c\u5417\uff1f",
    };
    /**
     * Paired with CHOICE_TEXTS by index: writeTexts reads CHOICE_OPTIONS[i] for every question, so
     * the lists must be the same length.
     */
    static final String[][] CHOICE_OPTIONS = {
        {"\u53bb\u5927\u95e8\u770b\u770b", "\u95ee\u95ee\u60c5\u51b5", "\u539f\u5730\u4f11\u606f", "\u9a6c\u4e0a\u51fa\u53d1"},
        {"\u662f", "\u5426"},
        {"\u67e5\u770b\u6392\u884c\u699c", "\u7ed3\u675f\u6e38\u620f", "\u6311\u6218\u9996\u9886"},
        {"\u67e5\u770b\u6392\u884c\u699c", "\u7ed3\u675f\u6e38\u620f"},
    };

    // ---------- tables.bin ----------
    /**
     * Per actor type: {class id, type flags, sprite (animation set), draw layer}.
     * Class 1 is the hero (Player), class 0 a plain Actor that only shows, class 4 the stage exit
     * (a box the scripts read; its flag word 2 keeps the view from activating it).
     */
    /** Scripts: the event zone (class 5), the hostage, a track's director (class 2, not drawn). */
    static final int[] ZONE_TYPE = {5, 0, -1, -1};
    /**
     * Class 0 only shows: the hostage's set in layer 5.
     */
    static final int[] HOSTAGE_TYPE = {0, 0, HOSTAGE_SET, 5};
    /**
     * Set 3 for its cue animations; layer -1, as for the zones and the exit.
     */
    static final int[] DIRECTOR_TYPE = {2, 0, 3, -1};
    /**
     * A row's index is its type id, word 0 of each record; the *_TYPE constants below name rows by
     * it.
     */
    static final int[][] TYPES = {
        {1, 8, 0, 10},     // 0: the hero; type flag 8: pushes go through collision
        {0, 0, 2, 5},      // 1: crate
        {0, 0, 3, 5},      // 2: barrel
        {4, 0, -1, -1},    // 3: stage exit
        {68, 8, 0, 12},    // 4: the hero's grenade (GRENADE_TYPE), drawn from the hero's set
        ZONE_TYPE,
        HOSTAGE_TYPE,
        DIRECTOR_TYPE,
        {52, 9, 5, 6},     // 8: soldier (SOLDIER_TYPE); type flag 1: hittable (Actor.attackNearby)
        {27, 0, 6, 4},     // 9: trap
        {28, 0, 7, 6},     // 10: ambush
        {53, 1, 8, 7},     // 11: flyer
        {54, 0, 9, 8},     // 12: projectile
        {55, 8, 10, 8},    // 13: bouncing grenade
        {201, 1, 11, 6},   // 14: part of the wave
        {200, 0, -1, -1},  // 15: the wave: owner of its parts (MainCanvas.bindBoss)
        {21, 0, 12, 4},    // 16: moving platform
        {22, 0, 13, 4},    // 17: block
        {23, 0, 14, 4},    // 18: spring
        {24, 0, 15, 4},    // 19: laser
        {25, 0, 24, -1},   // 20: rail zone
        {26, 9, 16, 5},    // 21: crate that breaks
        {29, 0, 17, 4},    // 22: lift
        {0, 0, 18, 4},     // 23: the lift's hook
        {30, 0, 19, 4},    // 24: device
        {31, 0, 24, -1},   // 25: pole zone
        {32, 0, 20, 4},    // 26: rope
        {33, 0, 21, 20},   // 27: aiming cursor
        {34, 0, 22, 5},    // 28: pickup
        {2, 2, 23, 5},     // 29: person (Npc); type flag 2: the hero in its box starts its track
        {3, 0, 24, -1},    // 30: camera zone or wave lock (CAMERA_TYPE)
        {200, 0, BOSS_SET, 5},  // 31: the boss (BOSS_TYPE): m_boss takes it as its template
    };
    /**
     * Each must equal its row in TYPES; checkObjects and checkBoss check only some, through their
     * sets.
     */
    static final int SOLDIER_TYPE = 8;
    static final int TRAP_TYPE = 9;
    static final int AMBUSH_TYPE = 10;
    static final int FLYER_TYPE = 11;
    static final int SHOT_TYPE = 12;
    static final int BOMB_TYPE = 13;
    static final int PART_TYPE = 14;
    static final int WAVE_TYPE = 15;
    static final int PLATFORM_TYPE = 16;
    static final int BLOCK_TYPE = 17;
    static final int SPRING_TYPE = 18;
    static final int LASER_TYPE = 19;
    static final int RAIL_TYPE = 20;
    static final int BOX_TYPE = 21;
    static final int LIFT_TYPE = 22;
    static final int HOOK_TYPE = 23;
    static final int DEVICE_TYPE = 24;
    static final int POLE_TYPE = 25;
    static final int ROPE_TYPE = 26;
    static final int CURSOR_TYPE = 27;
    static final int PICKUP_TYPE = 28;
    static final int PERSON_TYPE = 29;
    static final int CAMERA_TYPE = 30;
    static final int BOSS_TYPE = 31;

    static final int GRENADE_TYPE = 4;
    /** Effect sequences in the public animation, indexed by a frame value + 16. */
    static final int EFFECT_COUNT = 32;
    /** Per shape: dx, dy pairs (pair 0 is not walked). 0: 40 px up in 20 steps. */
    static final int[][] SHAPES = {
        {0, 0, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2,
            0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2},
    };
    /** Per path: segments {shape, repeats, animation}. 0: the part's rise into place. */
    static final int[][][] PATHS = {
        {{0, 1, 0}},
    };

    // ---------- progress.bin ----------
    /** Flag types: 0 kept for the game, 2 cleared at every stage load. */
    static final int FLAG_COUNT = 32;
    /**
     * Flags 16-31 get type 2 in writeProgress; F_STAY is flag 16, so it is cleared at every load.
     */
    static final int STAGE_FLAGS_FROM = 16;
    static final int COUNTER_COUNT = 16;
    /** Per stage: {title, text} for the status screen. */
    static final String[][] DESCRIPTIONS = {
        {"\u7b2c\u4e00\u5173", "\u6d88\u706d\u6cbf\u9014\u7684\u654c\u4eba\uff0c\u627e\u5230\u901a\u5f80\u4e0b\u4e00\u5173\u7684\u51fa\u53e3\u3002"},
        {"\u7b2c\u4e8c\u5173", "\u51fb\u8d25\u5b88\u536b\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002"},
        {"\u7b2c\u4e09\u5173", "\u51fb\u8d25\u654c\u4eba\u7684\u9996\u9886\u3002"},
    };

    // ---------- map.bin and stage<n>.bin ----------
    /**
     * The stages' tiles, one character a 16-pixel cell, row 0 at the top:
     * . open, # solid (10), L solid with a ledge to grab (11), H ladder (2), - one-way platform
     * (17); gentle slopes a b c rising to the right (kinds 6 5 4 mirrored), d e f falling (4 5 6);
     * steep slopes g h rising (9 8 mirrored), i j falling (8 9); one-cell slopes / rising, backslash
     * falling (12).
     */
    static final String[][] MAPS = {
        {
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#.............................L###H#####L..................#",
            "#.................................H........................#",
            "#.................................H........................#",
            "#.................................H........................#",
            "#.................................H........................#",
            "#.................................H...........LL...........#",
            "#...........abc########def........H...........##...........#",
            "############################################################",
            "############################################################",
            "############################################################",
        },
        {
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#................................................#",
            "#.......................L####H#L.................#",
            "#............................H...................#",
            "#............................H...................#",
            "#............................H...................#",
            "#............................H.......-----.......#",
            "#............................H...................#",
            "#.............L..............H................../#",
            "#.........gh####ij...........H................/###",
            "##################################################",
            "##################################################",
            "##################################################",
        },
        arena(),
    };
    static final String TILE_CHARS = ".#LH-abcdefghij/\\";
    /**
     * Paired with TILE_CHARS by position: bit 0x80 mirrors, the rest is the kind (a is 0x86, kind
     * 6 mirrored).
     */
    static final int[] TILE_BYTES = {0, 10, 11, 2, 17, 0x86, 0x85, 0x84, 4, 5, 6, 0x89, 0x88, 8, 9, 0x8c, 12};

    /**
     * The grenade the hero throws copies (Actor.spawnCopy): active wherever the view is, not
     * shown, inside the map's top-left wall where no shot reaches it.
     */
    static final int[] GRENADE_TEMPLATE = {GRENADE_TYPE, 4, 8, 8};
    /**
     * Scripts' records: event zones {ZONE, 2, x, y, event} (the zone is 32 x 64 standing on the
     * point); the hostage, active everywhere and kept over stage changes (flag 16); stage 1's exit
     * back (to stage 0 past its block, whose box is solid on the map); the blast track's director
     * (word 15: 0, skippable, bars, the view follows it) and barrel.
     */
    static final int ZONE = indexOf(TYPES, ZONE_TYPE);
    static final int[] MEET_ZONE = {ZONE, 2, 660, 335, 0};
    /**
     * 0x1c = 16 kept over stage changes + 8 shown + 4 active wherever the view is.
     */
    static final int[] HOSTAGE_0 = {indexOf(TYPES, HOSTAGE_TYPE), 0x1c, 720, 335};
    static final int[] EXIT_ZONE = {ZONE, 2, 904, 335, 1};
    /**
     * Type 3, the exit: to stage 0, hero at x 856, y 335, facing 0.
     */
    static final int[] EXIT_1 = {3, 2, 24, 335, 0, 856, 335, 0};
    /**
     * Where stage 1 starts and stage 0's exit lands: a flyer's knock-back (28 px) from there stays
     * out of the back zone (x 8-39), and the trap (x 98-122) does not reach him.
     */
    static final int S1_ARRIVAL = 80;
    static final int[] BACK_ZONE = {ZONE, 2, 24, 335, 2};
    static final int[] BLAST_ZONE = {ZONE, 2, 200, 335, 1};
    static final int[] END_ZONE = {ZONE, 2, 680, 335, 3};
    static final int[] DIRECTOR_1 = {indexOf(TYPES, DIRECTOR_TYPE), 2, 230, 290, 0};
    /**
     * Flag 2: the view does not activate it; it is the blast track's second actor.
     */
    static final int[] BLAST_BARREL = {2, 2, 210, 319};
    /**
     * Enemies' and objects' records (ids checked in main). Pickups carry word 15 -1 (ScriptedActor
     * case 34 lets the hero take them then); the templates, active everywhere and not shown, stand
     * in the left wall: the crate's and the soldier's drops are their copies. Zones stand above
     * the hero's line of fire (shots stop at any actor, Actor.traceRay).
     */
    static final int S0_AID_TEMPLATE = 14;
    static final int S0_HOOK = 25;
    static final int S1_WAVE = 10;
    static final int S1_SOLDIER_A = 11;
    static final int S1_SOLDIER_B = 12;
    static final int S1_COIN_TEMPLATE = 13;
    static final int[] COIN_500 = {PICKUP_TYPE, 8, 100, 335, -1};
    static final int[] GRENADES = {PICKUP_TYPE, 8, 130, 335, -1};
    static final int[] FIRST_AID = {PICKUP_TYPE, 8, 160, 335, -1};
    static final int[] COIN_1000 = {PICKUP_TYPE, 8, 560, 335, -1};
    static final int[] COIN_2000 = {PICKUP_TYPE, 8, 590, 335, -1};
    static final int[] AID_TEMPLATE = {PICKUP_TYPE, 4, 8, 100, -1};
    /** Health 30, released after breaking (1), blast damage 10, drops a copy of the first aid. */
    static final int[] CRATE = {BOX_TYPE, 8, 300, 319, 30, 1, 10, 0, S0_AID_TEMPLATE, 0, 0};
    static final int[] POLE = {POLE_TYPE, 0, 476, 200};
    static final int[] RAIL = {RAIL_TYPE, 0, 550, 262};
    static final int[] ROPE_0 = {ROPE_TYPE, 8, 620, 240};
    /**
     * The parameter is the hook's actor id, 25 (S0_HOOK).
     */
    static final int[] LIFT_0 = {LIFT_TYPE, 8, 640, 223, S0_HOOK};
    /**
     * 14 = 8 shown + 4 active wherever the view is + 2 not activated by the view.
     */
    static final int[] HOOK_0 = {HOOK_TYPE, 14, 640, 183};
    /** Opens after 15 frames of the hero in its box, then 15 more. */
    static final int[] BLOCK_0 = {BLOCK_TYPE, 12, 840, 335, 0, 15, 0};
    /**
     * Its parameter is the wave's own id.
     */
    static final int[] WAVE = {WAVE_TYPE, 2, 0, 0, S1_WAVE};
    static final int[] SOLDIER_A = soldier(320, -1);
    static final int[] SOLDIER_B = soldier(380, S1_COIN_TEMPLATE);
    /**
     * The same numbers as AID_TEMPLATE but another array, so STATES tells them apart by identity
     * (animation 10 here, 16 there).
     */
    static final int[] COIN_TEMPLATE = {PICKUP_TYPE, 4, 8, 100, -1};
    /** Word 15 0: its track shows the bars, the view follows it, the left soft key skips it. */
    static final int[] PERSON_1 = {PERSON_TYPE, 8, 140, 335, 0};
    /** The view 36 px right and 32 px lower while the hero is in the zone. */
    static final int[] CAMERA_1 = {CAMERA_TYPE, 0, 75, 60, 0, 0, 2, 4, 0, 0, -1, -1, -1, -1};
    /** Approach at 6 px a frame, back after showing 8 frames at the hero's place. */
    static final int[] AMBUSH_1 = {AMBUSH_TYPE, 0, 400, 207, 0, 6, 8};
    /** Holds the view while both soldiers live. */
    static final int[] LOCK_1 = {CAMERA_TYPE, 0, 304, 60, 0, 0, 0, 0, 1, 1, S1_SOLDIER_A, S1_SOLDIER_B, -1, -1};
    /**
     * The boss stage (2), ids checked in checkBoss. The boss (its word 15 itself, word 5 mode 1:
     * walks, Boss) keeps its feet within x 184-430 (its rectangle) at 2 px a frame; a roll of 0-40
     * moves it, 41-75 strikes, else it waits, 25 frames a wait or a move; within 60 px of the hero
     * a move ends in a strike. Its two parts stand on its body (bossPart). The arena (class 3)
     * holds the view at x 240, and the hero in it, while a part lives; the end zone beyond runs
     * event 1. Stage 1's exit to it (EXIT_2) is the last option of stage 1's end.
     */
    static final int S2_BOSS = 2;
    static final int S2_PART_A = 3;
    static final int S2_PART_B = 4;
    static final int BOSS_MODE = 1;
    /**
     * Parameters from word 15: its own id, 2 px a frame, rolls 40 and 75, 25 frames, 60 px.
     */
    static final int[] BOSS_2 = {BOSS_TYPE, 2, 360, 335, S2_BOSS, 2, 40, 75, 25, 60};
    static final int[] BOSS_PART_A = bossPart(330);
    static final int[] BOSS_PART_B = bossPart(390);
    static final int[] ARENA = {CAMERA_TYPE, 0, 240, 60, 1, 0, 0, 0, 0, 1, S2_PART_A, S2_PART_B, -1, -1};
    static final int[] BOSS_END_ZONE = {ZONE, 2, 440, 335, 1};
    /**
     * To stage 2, hero at x 40, y 335, facing right.
     */
    static final int[] EXIT_2 = {3, 2, 440, 335, 2, 40, 335, 1};
    /** The records whose action, animation or rectangle STATES gives (writeStage). */
    static final int[][] STATED = {COIN_500, GRENADES, FIRST_AID, COIN_1000, COIN_2000, AID_TEMPLATE, POLE, RAIL,
        ROPE_0, HOOK_0, BLOCK_0, WAVE, COIN_TEMPLATE, PERSON_1, CAMERA_1, AMBUSH_1, LOCK_1, BOSS_2, ARENA};
    /**
     * {action (word 3), animation (word 7)}, then optionally the rectangle (words 10-13; the
     * hook's is relative to its lift's, Actor.spawnRelative).
     */
    static final int[][] STATES = {{1, 10}, {1, 13}, {1, 16}, {1, 19}, {1, 22}, {1, 16},
        {0, 0, 468, 200, 484, 335}, {0, 0, 500, 240, 600, 335}, {0, 0, 612, 240, 628, 336}, {0, 0, 0, -48, 32, -32},
        {0, 0, 800, 240, 863, 335}, {0, 0, 0, 0, 0, 0}, {1, 10}, {0, 0, 130, 290, 160, 335}, {0, 0, 50, 200, 100, 335},
        {0, 0, 330, 240, 410, 335}, {0, 0, 296, 150, 312, 335}, {0, 0, 184, 240, 430, 335}, {0, 0, 120, 200, 360, 335}};
    /**
     * Per stage: the placed actors, {type, flag word, x, y, per-class parameters...}; actor 0 is
     * the hero. Position is the feet; the rectangle (offsets 10-13) is the type's body box there.
     * Flag word: 8 shown, 4 active wherever the view is, 2 not activated by the view. The exit's
     * parameters are saveAndChangeStage's: {stage, hero x, hero y, facing (1 right)}, its
     * rectangle the exit area.
     */
    static final int[][][] ACTORS = {
        {
            {0, 12, 40, 335},
            {1, 8, 200, 335},
            {1, 8, 560, 223},
            {1, 8, 800, 335},
            {3, 2, 904, 335, 1, S1_ARRIVAL, 335, 1},
            GRENADE_TEMPLATE,
            MEET_ZONE,
            HOSTAGE_0,
            EXIT_ZONE,
            COIN_500,
            GRENADES,
            FIRST_AID,
            COIN_1000,
            COIN_2000,
            AID_TEMPLATE,                                                   // 14: S0_AID_TEMPLATE
            CRATE,
            {LASER_TYPE, 8, 330, 250, 0, 60, 10, 0, 100, 0, 0, 0},          // sweep
            {SPRING_TYPE, 8, 440, 335},
            POLE,
            RAIL,
            ROPE_0,
            {LASER_TYPE, 8, 600, 110, 2, 0, 0, 3, 0, 4, 0, 0},              // fan
            {PLATFORM_TYPE, 8, 520, 170, 1, 1, 100, 3, 20},
            {LASER_TYPE, 8, 500, 223, 3, 0, 0, 0, 0, 0, 20, 15},            // fixed beam
            LIFT_0,
            HOOK_0,                                                         // 25: S0_HOOK
            {DEVICE_TYPE, 8, 790, 335},
            BLOCK_0,
            {CURSOR_TYPE, 8, 900, 150},
        },
        {
            {0, 12, S1_ARRIVAL, 335},
            {2, 8, 60, 335},                                                // clear of the soldiers' shots
            {2, 8, 620, 335},
            GRENADE_TEMPLATE,
            EXIT_1,
            BACK_ZONE,
            BLAST_ZONE,
            END_ZONE,
            DIRECTOR_1,
            BLAST_BARREL,
            WAVE,                                                           // 10: S1_WAVE
            SOLDIER_A,
            SOLDIER_B,
            COIN_TEMPLATE,
            {TRAP_TYPE, 8, 110, 335},
            PERSON_1,
            CAMERA_1,
            {SHOT_TYPE, 9, 410, 300},
            AMBUSH_1,
            {FLYER_TYPE, 12, 250, 120},                                     // active everywhere
            LOCK_1,
            {BOMB_TYPE, 8, 300, 290},
            {PART_TYPE, 8, 200, 240, 40, S1_WAVE, 1, 0, 10, 0, 0, -1},
            EXIT_2,
        },
        {
            {0, 12, 40, 335},
            GRENADE_TEMPLATE,
            BOSS_2,                                                         // 2: S2_BOSS
            BOSS_PART_A,                                                    // 3: S2_PART_A
            BOSS_PART_B,                                                    // 4: S2_PART_B
            ARENA,
            BOSS_END_ZONE,
        },
    };
    /** Exit areas {left, top, right, bottom} of the type-3 records, in record order (all stages). */
    static final int[][] EXIT_AREAS = {
        {864, 272, 943, 335},
        {8, 272, 39, 335},
        {424, 272, 455, 335},
    };
    /**
     * The type-3 records written so far: EXIT_AREAS must list them in stage order, which holds as
     * main writes each stage once, in order.
     */
    static int exits;

    /**
     * Per stage: the tracks, each {{length in frames}, {actor ids, the director first}, then per
     * actor its keys {frame, animation, x, y, flags}...}; key flags 1 facing left, 2 hidden,
     * 4 released, 8 the actor's part ends. Stage 1's first: the scripts' blast.
     */
    static final int[][][][] TRACKS = {
        {},
        {
            {{60}, {id(1, DIRECTOR_1), id(1, BLAST_BARREL)},
                {0, 13, 230, 290, 0, 12, 1, 230, 290, 0, 30, 2, 240, 290, 0, 42, 10, 240, 290, 0, 59, 13, 240, 290, 0},
                {0, 0, 210, 319, 0, 12, 0, 220, 319, 0, 21, 0, 235, 260, 0, 30, 0, 250, 319, 0, 36, 0, 250, 319, 4}},
            // The person (Npc): waves, walks on in slow motion (its animations 1 and 2), waves.
            {{45}, {id(1, PERSON_1)},
                {0, 0, 140, 335, 0, 8, 3, 140, 335, 0, 16, 1, 140, 335, 0, 28, 2, 156, 335, 0, 36, 3, 156, 335, 0,
                    44, 0, 156, 335, 0}},
        },
        {},
    };

    // ---------- script<n>.bin (Progress) ----------
    static final int END = 0, TALK = 1, CHOICE = 2, IF = 3, GOTO = 4, SET = 5, ADD = 6, PAN = 7, TRACK = 8,
        MOVE = 9, ACTION = 10, SCORE = 11, TIMER = 12, STAGE = 13, TILE = 14, GAME_END = 15;
    /** Kinds of IF, SET, ADD: flag, counter, choice result. */
    static final int FLAG = 0, COUNTER = 1, PICK = 2;
    /** Flags: the hostage met, the blast seen; stage 1's way back declined (cleared at each load). */
    static final int F_MET = 0, F_BLAST = 1, F_STAY = STAGE_FLAGS_FROM;
    /**
     * With the public set as listed these are 1 and 2; animation 0 is the effect.
     */
    static final int P_HERO = indexOf(SETS[PUBLIC_ANIMATION], PORTRAIT_HERO);
    static final int P_HOSTAGE = indexOf(SETS[PUBLIC_ANIMATION], PORTRAIT_HOSTAGE);
    /**
     * Per stage: the talk texts, marked up: @n the speaker's bubble (animation n - 1 of the public
     * set), {n ... } text style n, \n a new line (see parse).
     */
    static final String[][] TALK_TEXTS = {
        {
            "@1\u524d\u9762\u597d\u50cf\u6709\u4eba\u3002\n\u5582\uff0c\u4f60\u6ca1\u4e8b\u5427\uff1f",
            "@1\u6551\u547d\uff01\u6211\u662f\u4eba\u8d28\u3002\n\u574f\u4eba\u5b88\u5728{1\u5927\u95e8}\u90a3\u8fb9\uff0c\n\u4f60\u8981\u5c0f\u5fc3\uff01",
            "@1\u4ed6\u4eec\u4eba\u5f88\u591a\uff0c\n\u8fd8\u5e26\u7740{3\u70b8\u5f39}\u3002",
            "\u2026\u2026",
            "@1\u6211\u5e2e\u4f60\u653e\u4e0b\u68af\u5b50\uff0c\n\u5feb\u53bb\u5927\u95e8\uff01",
            "@1\u5feb\u53bb\u5927\u95e8\uff01",
            "@1\u4eba\u8d28\u5b89\u5168\u4e86\uff0c\n\u51fa\u53d1\uff01",
            "@1\u8fd8\u6709\u4eba\u8d28\u6ca1\u6551\u51fa\u6765\u3002",
        },
        {
            "@1\u5c0f\u5fc3\uff0c\n\u524d\u9762\u6709{1\u70b8\u5f39}\uff01",
            "@1\u597d\u9669\uff01\n\u7ee7\u7eed\u524d\u8fdb\u3002",
            "@1\u4efb\u52a1\u5b8c\u6210\uff01",
        },
        {
            "@1\u5c0f\u5fc3\uff01\n\u654c\u4eba\u7684\u9996\u9886\u6765\u4e86\u3002",
            "@1\u9996\u9886\u5012\u4e0b\u4e86\uff0c\n\u4efb\u52a1\u5b8c\u6210\uff01",
        },
    };
    /** Per stage: the event its start runs (-1 none). */
    static final int[] START_EVENTS = {-1, 0, 0};
    /**
     * Per stage: the events, each its commands {op, a0..a4} (Progress); a jump's target is a
     * command number. The zones' word 15 names them.
     */
    static final int[][][][] EVENTS = {
        {
            {   // 0 MEET_ZONE: the hostage
                {IF, FLAG, F_MET, 1, 18}, {SET, FLAG, F_MET, 1}, {TALK, 0, 0, 0, P_HERO, 0},
                {MOVE, id(0, HOSTAGE_0), 690, 2, 1, 1}, {TALK, 3, id(0, HOSTAGE_0), 1, P_HOSTAGE, 1},
                {ACTION, id(0, HOSTAGE_0), 2, 1}, {CHOICE, 0}, {IF, PICK, 0, 1, 12},
                {PAN, 840, 200, 1280}, {TALK, 2, -1, 0, -1, 3}, {PAN, 680, 200, 1280}, {GOTO, 14},
                {TALK, 1, id(0, HOSTAGE_0), 0, -1, 2}, {ADD, COUNTER, 0, 1},
                {TALK, 1, id(0, HOSTAGE_0), 0, -1, 4}, {TILE, 45, 19, 2}, {TILE, 45, 20, 2}, {END},
                {TALK, 1, id(0, HOSTAGE_0), 0, -1, 5}, {END},
            },
            {   // 1 EXIT_ZONE: to stage 1 (actor 4, the exit) once the hostage is met
                {IF, FLAG, F_MET, 0, 5}, {TALK, 0, 0, 0, P_HERO, 6}, {MOVE, 0, 930, 2, 1, 1}, {SCORE},
                {STAGE, 4}, {TALK, 1, 0, 0, -1, 7}, {END},
            },
        },
        {
            {   // 0 the start: the countdown
                {TIMER, 0, 120}, {END},
            },
            {   // 1 BLAST_ZONE: the blast, once
                {IF, FLAG, F_BLAST, 1, 7}, {SET, FLAG, F_BLAST, 1}, {TIMER, 1}, {TALK, 0, 0, 0, P_HERO, 0},
                {TRACK, id(1, DIRECTOR_1)}, {TALK, 3, 0, 1, P_HERO, 1}, {TIMER, 2}, {END},
            },
            {   // 2 BACK_ZONE: back to stage 0, asked once a visit
                {IF, FLAG, F_STAY, 1, 6}, {CHOICE, 1}, {IF, PICK, 1, 1, 5}, {TIMER, 3},
                {STAGE, id(1, EXIT_1)}, {SET, FLAG, F_STAY, 1}, {END},
            },
            {   // 3 END_ZONE: the end of the game, or on to the boss (its last option)
                {TIMER, 3}, {TALK, 0, 0, 0, P_HERO, 2}, {SCORE}, {CHOICE, 2}, {IF, PICK, 2, 2, 8},
                {IF, PICK, 2, 0, 7}, {GAME_END, 0}, {GAME_END, 1}, {STAGE, id(1, EXIT_2)},
            },
        },
        {
            {   // 0 the start: the boss
                {TALK, 0, 0, 0, P_HERO, 0}, {END},
            },
            {   // 1 BOSS_END_ZONE, past the beaten boss: the end of the game
                {TALK, 0, 0, 0, P_HERO, 1}, {CHOICE, 3}, {IF, PICK, 3, 0, 4}, {GAME_END, 0}, {GAME_END, 1},
            },
        },
    };

    // ---------- help_about.bin ----------
    static final String[] HELP_TEXTS = {
        "\u64cd\u4f5c\u8bf4\u660e\n\u5de6\u53f3\u952e: \u79fb\u52a8\n\u4e0a\u952e/2\u952e: \u8df3\u8dc3, \u5411\u4e0a\u6500\u722c\n\u4e0b\u952e/8\u952e: \u5411\u4e0b\u6500\u722c, \u677e\u624b\n"
            + "\u786e\u5b9a\u952e/5\u952e: \u5c04\u51fb\n3\u952e: \u6295\u63b7\u624b\u96f7\n7\u952e: \u66f4\u6362\u6b66\u5668\n9\u952e: \u4f7f\u7528\u6025\u6551\u5305\n*\u952e: \u4eba\u7269\u5c5e\u6027\n"
            + "\u5de6\u8f6f\u952e: \u786e\u5b9a\n\u53f3\u8f6f\u952e: \u6682\u505c/\u8fd4\u56de\n\n"
            + "\u6e38\u620f\u63d0\u793a\n\u5229\u7528\u5730\u5f62\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb\n"
            + "\u8840\u91cf\u4e0d\u8db3\u65f6\u63099\u952e\u4f7f\u7528\u6025\u6551\u5305",
    };
    static final String[] ABOUT_TEXTS = {
        "\u5173\u4e8e\u672c\u6e38\u620f\n\u7c7b\u578b: \u52a8\u4f5c\u5c04\u51fb\n\u7248\u672c: 1.0\n"
            + "\u5c4f\u5e55: 240x320",
    };

    public static void main(String[] args) throws IOException {
        // Identity: SETS[4] must be the HOSTAGE array itself.
        if (SETS[HOSTAGE_SET] != HOSTAGE) {
            throw new IllegalStateException("HOSTAGE_SET is not the hostage's set");
        }
        // Every check runs before any file is opened, so a moved id writes nothing.
        checkObjects();
        checkBoss();
        writeHeader();
        writeTexts();
        writeTables();
        writeProgress();
        writeAnimations();
        writeImages();
        writeMaps();
        for (int stage = 0; stage < ACTORS.length; stage++) {
            writeStage(stage);
        }
        writeHelpAbout();
        writeScripts();
    }

    /** The index of entry (the same object) in list. */
    static int indexOf(Object[] list, Object entry) {
        for (int i = 0; i < list.length; i++) {
            // Identity, not contents: AID_TEMPLATE and COIN_TEMPLATE hold the same numbers yet get
            // different STATES.
            if (list[i] == entry) {
                return i;
            }
        }
        // Throws rather than giving -1, so an unlisted entry stops the run instead of writing a
        // bad id.
        throw new IllegalStateException("not listed");
    }

    static int indexOf(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            // The first match: of two equal values the second can never be found.
            if (list[i] == value) {
                return i;
            }
        }
        throw new IllegalStateException("not listed");
    }

    /** The id of a placed actor: its record's index in its stage. */
    static int id(int stage, int[] record) {
        // The first index: a record placed twice in a stage gives its first id.
        return indexOf(ACTORS[stage], record);
    }

    /**
     * Strips the markup of s into marks {position, kind, argument}: @n bubble (kind 1), {n style
     * n (kind 2), } style 0 (kind 3), \n new line (kind 0).
     */
    static String parse(String s, java.util.List<Integer> marks) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Index in "\n@{}": 0 new line, 1 bubble, 2 style, 3 style end.
            int kind = "\n@{}".indexOf(c);
            if (kind < 0) {
                text.append(c);
                continue;
            }
            // Worked: "@1ab\nc" gives "abc" with marks {0, 1, 1} and {2, 0, 0}.
            marks.add(text.length());
            marks.add(kind == 0 ? 0 : kind);
            // Only the one character after @ or { is read, as a digit: "@12" gives 1 and leaves
            // the 2 in the text; an @ or { last in s throws.
            marks.add(kind == 1 || kind == 2 ? s.charAt(++i) - '0' : 0);
        }
        return text.toString();
    }

    static void writeMarkedText(DataOutputStream out, String s) throws IOException {
        java.util.List<Integer> marks = new java.util.ArrayList<Integer>();
        // writeUTF throws for text over 65535 encoded bytes.
        out.writeUTF(parse(s, marks));
        // The count of marks, each three shorts.
        out.writeShort(marks.size() / 3);
        for (int i = 0; i < marks.size(); i++) {
            out.writeShort(marks.get(i));
        }
    }

    /** script<n>.bin: the start event, the events' 11-byte commands, the talk texts. */
    static void writeScripts() throws IOException {
        for (int stage = 0; stage < EVENTS.length; stage++) {
            DataOutputStream out = create("script" + stage + ".bin");
            out.writeShort(START_EVENTS[stage]);
            out.writeShort(EVENTS[stage].length);
            for (int e = 0; e < EVENTS[stage].length; e++) {
                out.writeShort(EVENTS[stage][e].length);
                // Jump targets are indices within an event, so inserting a command moves the
                // targets of every IF and GOTO after it.
                for (int c = 0; c < EVENTS[stage][e].length; c++) {
                    int[] command = EVENTS[stage][e][c];
                    out.writeByte(command[0]);
                    for (int k = 1; k <= 5; k++) {
                        // The op goes out as a byte, then always five shorts, missing ones 0 and
                        // any past five dropped: {SET, FLAG, F_MET, 1} gives 5, 0, 0, 1, 0, 0.
                        out.writeShort(k < command.length ? command[k] : 0);
                    }
                }
            }
            out.writeShort(TALK_TEXTS[stage].length);
            for (int i = 0; i < TALK_TEXTS[stage].length; i++) {
                writeMarkedText(out, TALK_TEXTS[stage][i]);
            }
            out.close();
        }
    }

    /**
     * One step of `ticks` ticks showing all of a w x h region at the top-left of image, centred
     * on the position with its bottom row at the feet; the body box is the region, no attack.
     */
    static int[] step(int ticks, int image, int w, int h) {
        // Worked: w 24, h 24 gives left -12, top -23 and the box {-12, -23, 11, 0}; an even width
        // puts its extra column left of the position.
        int left = -w / 2;
        int top = 1 - h;
        return new int[] {ticks, image, 0, 0, w, h, left, top,
            left, top, left + w - 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    static DataOutputStream create(String name) throws IOException {
        System.out.println(OUT + name);
        // The path is relative to the working directory; FileOutputStream fails if the folder does
        // not exist.
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            // writeShort keeps the low 16 bits, so a value past the short range wraps unnoticed.
            out.writeShort(values[i]);
        }
    }

    static void writeHeader() throws IOException {
        DataOutputStream out = create("header.bin");
        out.writeInt(0);
        out.writeShort(SETS.length);
        out.writeShort(IMAGE_COLOURS.length);
        out.writeShort(PUBLIC_ANIMATION);
        out.writeShort(LEVEL_ANIMATIONS.length);
        for (int i = 0; i < LEVEL_ANIMATIONS.length; i++) {
            // Each stage's list: its length, then the set ids.
            out.writeShort(LEVEL_ANIMATIONS[i].length);
            writeShorts(out, LEVEL_ANIMATIONS[i]);
        }
        out.close();
    }

    static void writeTexts() throws IOException {
        DataOutputStream out = create("texts.bin");
        out.writeShort(TEXT_STYLES.length);
        for (int i = 0; i < TEXT_STYLES.length; i++) {
            writeShorts(out, TEXT_STYLES[i]);
        }
        out.writeShort(CHOICE_TEXTS.length);
        for (int i = 0; i < CHOICE_TEXTS.length; i++) {
            writeMarkedText(out, CHOICE_TEXTS[i]);
            out.writeShort(CHOICE_OPTIONS[i].length);
            for (int j = 0; j < CHOICE_OPTIONS[i].length; j++) {
                // Options go out plain, without parse's markup, unlike the question.
                out.writeUTF(CHOICE_OPTIONS[i][j]);
            }
        }
        out.close();
    }

    static void writeTables() throws IOException {
        DataOutputStream out = create("tables.bin");
        out.writeShort(TYPES.length);
        for (int i = 0; i < TYPES.length; i++) {
            writeShorts(out, TYPES[i]);
        }
        out.writeShort(EFFECT_COUNT);
        for (int i = 0; i < EFFECT_COUNT; i++) {
            // One zero short per effect sequence.
            out.writeShort(0);
        }
        out.writeShort(SHAPES.length);
        for (int i = 0; i < SHAPES.length; i++) {
            // The length counts shorts, not pairs: 42 for shape 0.
            out.writeShort(SHAPES[i].length);
            writeShorts(out, SHAPES[i]);
        }
        out.writeShort(PATHS.length);
        for (int i = 0; i < PATHS.length; i++) {
            out.writeShort(PATHS[i].length);
            for (int j = 0; j < PATHS[i].length; j++) {
                // No length per segment: every segment must be exactly {shape, repeats,
                // animation}.
                writeShorts(out, PATHS[i][j]);
            }
        }
        out.close();
    }

    static void writeProgress() throws IOException {
        DataOutputStream out = create("progress.bin");
        out.writeShort(FLAG_COUNT);
        for (int i = 0; i < FLAG_COUNT; i++) {
            out.writeByte(i < STAGE_FLAGS_FROM ? 0 : 2);
        }
        // Only the count: counters carry no per-counter data.
        out.writeShort(COUNTER_COUNT);
        out.writeShort(DESCRIPTIONS.length);
        for (int i = 0; i < DESCRIPTIONS.length; i++) {
            out.writeUTF(DESCRIPTIONS[i][0]);
            out.writeUTF(DESCRIPTIONS[i][1]);
        }
        out.close();
    }

    static void writeAnimations() throws IOException {
        DataOutputStream out = create("animation.bin");
        out.writeShort(SETS.length);
        for (int i = 0; i < SETS.length; i++) {
            out.writeShort(SETS[i].length);
            for (int a = 0; a < SETS[i].length; a++) {
                for (int k = 0; k < 4; k++) {
                    out.writeByte(SETS[i][a][0][k]);
                }
                // Steps carry no length of their own, so every step must be the full 22 shorts
                // step and region build.
                out.writeShort(SETS[i][a].length - 1);
                for (int s = 1; s < SETS[i][a].length; s++) {
                    writeShorts(out, SETS[i][a][s]);
                }
            }
        }
        out.close();
    }

    /** Each image as large as the regions drawn from it, in its one colour. */
    static void writeImages() throws IOException {
        for (int image = 0; image < IMAGE_COLOURS.length; image++) {
            // Starts at 1 so an image no step draws still gets a 1 x 1 file.
            int w = 1;
            int h = 1;
            for (int i = 0; i < SETS.length; i++) {
                for (int a = 0; a < SETS[i].length; a++) {
                    for (int s = 1; s < SETS[i][a].length; s++) {
                        int[] step = SETS[i][a][s];
                        if (step[1] == image) {
                            // Region origin plus size; the origin is always 0, so the image is as
                            // large as the largest region drawn from it.
                            w = Math.max(w, step[2] + step[4]);
                            h = Math.max(h, step[3] + step[5]);
                        }
                    }
                }
            }
            // TYPE_INT_RGB has no alpha: every region draws as an opaque block.
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    picture.setRGB(x, y, IMAGE_COLOURS[image]);
                }
            }
            System.out.println(IMG + "anim" + image + ".png");
            ImageIO.write(picture, "png", new File(IMG + "anim" + image + ".png"));
        }
    }

    static void writeMaps() throws IOException {
        DataOutputStream out = create("map.bin");
        for (int stage = 0; stage < MAPS.length; stage++) {
            String[] rows = MAPS[stage];
            // The width comes from row 0 alone: a row of another length shifts every cell after
            // it.
            out.writeShort(rows[0].length());
            out.writeShort(rows.length);
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    // A character missing from TILE_CHARS gives index -1 and throws.
                    out.writeByte(TILE_BYTES[TILE_CHARS.indexOf(rows[r].charAt(c))]);
                }
            }
        }
        out.close();
    }

    /** Records of 15 shorts (variant 5 is -1: nothing grabs them) and the parameters from 15 on. */
    static void writeStage(int stage) throws IOException {
        DataOutputStream out = create("stage" + stage + ".bin");
        int[][] actors = ACTORS[stage];
        out.writeShort(actors.length);
        for (int i = 0; i < actors.length; i++) {
            int[] a = actors[i];
            int[] state = stateOf(a);
            // Exits take the next EXIT_AREAS entry; zones are 32 x 64 on the point ((660, 335)
            // gives 644, 272, 675, 335); else the STATES rectangle, else the set's body box.
            int[] box = a[0] == 3 ? EXIT_AREAS[exits++] : a[0] == ZONE ? new int[] {a[2] - 16, a[3] - 63, a[2] + 15, a[3]}
                : state != null && state.length > 2 ? new int[] {state[2], state[3], state[4], state[5]}
                : bodyBox(TYPES[a[0]][2], a[2], a[3]);
            // 15 fixed words, then the parameters after a record's first four numbers.
            int[] record = new int[15 + a.length - 4];
            record[0] = a[0];
            record[2] = a[1];
            // Word 5 is the boss's mode (Boss); in other records -1.
            record[5] = a == BOSS_2 ? BOSS_MODE : -1;
            record[8] = a[2];
            record[9] = a[3];
            // Without a STATES entry the action and animation stay 0.
            if (state != null) {
                record[3] = state[0];
                record[7] = state[1];
            }
            System.arraycopy(box, 0, record, 10, 4);
            System.arraycopy(a, 4, record, 15, a.length - 4);
            out.writeShort(record.length);
            writeShorts(out, record);
        }
        out.writeShort(TRACKS[stage].length);
        for (int t = 0; t < TRACKS[stage].length; t++) {
            int[][] track = TRACKS[stage][t];
            out.writeShort(track[0][0]);
            // The director comes first among the ids.
            out.writeShort(track[1].length);
            writeShorts(out, track[1]);
            for (int n = 2; n < track.length; n++) {
                // Keys are five numbers each, so a track's list must be a multiple of five.
                out.writeShort(track[n].length / 5);
                for (int k = 0; k < track[n].length; k += 5) {
                    // Nine bytes a key: {0, 13, 230, 290, 0} goes out as short 0, byte 13, byte 0,
                    // short 230, short 290, byte 0.
                    out.writeShort(track[n][k]);
                    out.writeByte(track[n][k + 1]);
                    out.writeByte(0);
                    out.writeShort(track[n][k + 2]);
                    out.writeShort(track[n][k + 3]);
                    out.writeByte(track[n][k + 4]);
                }
            }
        }
        out.close();
    }

    /** Set's animation 0 first body box, at (x, y). */
    static int[] bodyBox(int set, int x, int y) {
        int[] step = SETS[set][0][1];
        // The hero at (40, 335) with {-7, -35, 6, 0} gives {33, 300, 46, 335}.
        return new int[] {x + step[8], y + step[9], x + step[10], y + step[11]};
    }

    static void writeHelpAbout() throws IOException {
        DataOutputStream out = create("help_about.bin");
        // The counts are ints here, shorts in the other files.
        out.writeInt(HELP_TEXTS.length);
        for (int i = 0; i < HELP_TEXTS.length; i++) {
            out.writeUTF(HELP_TEXTS[i]);
        }
        out.writeInt(ABOUT_TEXTS.length);
        for (int i = 0; i < ABOUT_TEXTS.length; i++) {
            out.writeUTF(ABOUT_TEXTS[i]);
        }
        out.close();
    }

    // ---------- enemies and objects ----------

    /** Fails when an id of the enemies' and objects' data no longer names its entry. */
    static void checkObjects() {
        // A moved entry throws before anything is written.
        if (SETS[SOLDIER_SET] != SOLDIER || SETS[MARK_SET] != MARK || IMAGE_COLOURS[ENEMY_IMAGE] != 0xd03030
                || IMAGE_COLOURS[AID_IMAGE] != 0xffffff || TYPES[SOLDIER_TYPE][2] != SOLDIER_SET
                || TYPES[CAMERA_TYPE][2] != MARK_SET || id(0, AID_TEMPLATE) != S0_AID_TEMPLATE
                || id(0, HOOK_0) != S0_HOOK || id(1, WAVE) != S1_WAVE || id(1, SOLDIER_A) != S1_SOLDIER_A
                || id(1, SOLDIER_B) != S1_SOLDIER_B || id(1, COIN_TEMPLATE) != S1_COIN_TEMPLATE) {
            throw new IllegalStateException("an id of the enemies and objects moved");
        }
    }

    /** The action, animation and rectangle STATES gives record a, or null. */
    static int[] stateOf(int[] a) {
        for (int i = 0; i < STATED.length; i++) {
            if (STATED[i] == a) {
                return STATES[i];
            }
        }
        // On null the record keeps action 0 and animation 0.
        return null;
    }

    /**
     * A soldier (class 52), a part of the stage's wave, with its parameters as Monster reads them
     * (getStat 16399 + k): health 60, attack 20 (also the experience and a tenth of the score its
     * kill gives: the stage's two soldiers raise the hero to level 2); the cumulative chances of
     * a 0-99 roll (after the fixed 25 of a shot: 26-30 a second kind of shot, 31-70 walk, 71-80
     * back off, 81-99 stand; never hiding or the alert, whose actions have no animation); counter
     * 30, retreat 40; the action times in frames; sight 160 px, strike reach 40 px; at 25 health a
     * copy of `drop` (-1: none) is left; no path; aimX the wave (woken at once), attackable: struck by attack boxes.
     */
    static int[] soldier(int x, int drop) {
        // 40 numbers: 36 parameters, so a record of 15 + 36 = 51 shorts.
        return new int[] {SOLDIER_TYPE, 8, x, 335, 60, 20, 25, 30, 30, 70, 70, 80, 100, 100, 0, 30, -1, 0, 40,
            20, 40, 20, 30, 20, 160, 40, 0, 0, 0, 25, drop, -1, 0, S1_WAVE, 0, 0, -1, 0, 1, 0};
    }

    /** count copies of `still`, for a set whose used ids the caller then sets. */
    static int[][][] still(int count, int[][] still) {
        int[][][] set = new int[count][][];
        for (int i = 0; i < count; i++) {
            // Every id shares one array: callers replace entries and must not edit the shared one,
            // which every still id would follow.
            set[i] = still;
        }
        return set;
    }

    /** Monster's animIds: 0-3 hurt, 4 stand, 5 strike, 6 walk, 7 8 11 shots, 19 fall, 20 up, 23 die. */
    static int[][][] soldier() {
        int e = ENEMY_IMAGE;
        int[][][] s = still(24, anim(0, 0, 0, step(6, e, 14, 30)));
        // Shared arrays: ids 0 and 1 are one animation, as are 2 and 3.
        s[0] = s[1] = anim(0, 0, 0, step(3, e, 16, 28), step(3, e, 14, 30));
        s[2] = s[3] = anim(0, 0, 0, step(4, e, 24, 16), step(6, e, 30, 8));
        s[5] = anim(0, 0, 0, step(3, e, 16, 30), attack(step(1, e, 24, 30), 0, -26, 28, -10, 0));
        s[6] = anim(2, 0, 0, step(4, e, 14, 30), step(4, e, 16, 29));
        s[7] = s[8] = s[11] = anim(0, 0, 0, step(4, e, 16, 30), attack(step(1, e, 20, 30), 6, -24, 90, -16, 0));
        s[19] = anim(0, 0, 2, step(1, e, 14, 30));
        s[20] = anim(0, 0, 0, step(4, e, 20, 20), step(4, e, 14, 30));
        s[23] = anim(0, 0, 0, step(3, e, 20, 24), step(3, e, 26, 14), step(6, e, 30, 6));
        return s;
    }

    /** Monster's animIdsD: 0 1 hover and move, 4 the swoop's strike, 5 back up, 6 hurt and die. */
    static int[][][] flyer() {
        int e = ENEMY_IMAGE;
        int[][][] s = still(7, anim(0, 0, 0, step(4, e, 20, 10), step(4, e, 20, 14)));
        s[4] = anim(0, 0, 0, step(3, e, 22, 14), attack(step(2, e, 24, 16), -4, -12, 40, 34, 10));
        s[6] = anim(0, 0, 0, step(3, e, 16, 16), step(3, e, 12, 12), step(3, e, 8, 8));
        return s;
    }

    /** Monster's animIdsB: 0 the first pose, 1-4 the cycle, 5 the death whose box places its burst. */
    static int[][][] part() {
        int e = ENEMY_IMAGE;
        int[][][] s = new int[6][][];
        for (int i = 0; i < 5; i++) {
            // i 0-4 gives 16 x 28, 20 x 25, 24 x 22, 28 x 19, 32 x 16.
            s[i] = anim(0, 0, 0, step(5, e, 16 + 4 * i, 28 - 3 * i));
        }
        s[5] = anim(0, 0, 0, step(3, e, 24, 16), step(3, e, 28, 10), attack(step(1, e, 30, 6), -15, -10, 15, 0, 0));
        return s;
    }

    /** 0 1 idle, 2 the pause at a sweep's end and the charge, 3 firing. */
    static int[][][] laser() {
        int l = LASER_IMAGE;
        int[][] idle = anim(0, 0, 0, step(1, l, 12, 12));
        return new int[][][] {idle, idle, anim(0, 0, 0, step(3, l, 14, 14), step(3, l, 12, 12)),
            anim(0, 0, 0, step(4, l, 14, 14))};
    }

    /** ScriptedActor's nextStates: 0 stand, 2 hurt, 4 break (its box places the bursts). */
    static int[][][] box() {
        int c = 2;
        // Image 2, the same image as stage 0's crate.
        int[][] idle = anim(0, 0, 0, step(1, c, 24, 24));
        return new int[][][] {idle, idle, anim(0, 0, 0, step(2, c, 26, 22), step(2, c, 24, 24)), idle,
            anim(0, 0, 0, attack(step(2, c, 24, 16), -16, -28, 16, 0, 0), attack(step(2, c, 20, 10), -16, -28, 16, 0, 0),
                attack(step(3, c, 16, 4), -16, -28, 16, 0, 0))};
    }

    /** A lift step whose box 2 is where its linked hook hangs, 40 px above. */
    static int[] lifted(int ticks, int h) {
        // Box 2 spans x -16 to 16, y -48 to -40: the hook's place.
        return attack(step(ticks, OBJECT_IMAGE, 32, h), -16, -48, 16, -40, 0);
    }

    /** 0 rest, 1 and 3 4 the ride's ends, 2 the lift (the hook is thrown up and falls back). */
    static int[][][] lift() {
        int[][] turn = anim(0, 0, 0, lifted(3, 10), lifted(3, 8));
        int[][] ride = new int[9][];
        ride[0] = new int[] {0, 0, 0, 0};
        for (int i = 1; i < 9; i++) {
            // The heights alternate: i 1 gives 6 + 4 = 10, i 2 gives 6.
            ride[i] = lifted(1, 6 + i % 2 * 4);
        }
        return new int[][][] {anim(0, 0, 0, lifted(1, 8)), turn, ride, turn, turn};
    }

    /** Even ids a device at rest (0, 2, 4, 6 as ScriptedActor case 30 reads them), the next one in use. */
    static int[][][] device() {
        int o = OBJECT_IMAGE;
        int[][][] s = still(8, anim(0, 0, 0, step(1, o, 12, 20)));
        // Odd ids 1, 3, 5, 7, each the one after its rest id.
        for (int i = 1; i < 8; i += 2) {
            s[i] = anim(0, 0, 0, step(3, o, 12, 12), step(3, o, 12, 20));
        }
        return s;
    }

    /** ScriptedActor case 34: 10 score 500, 13 grenades, 16 first aid, 19 1000, 22 2000; the next id taken. */
    static int[][][] pickups() {
        int[][][] s = still(24, anim(0, 0, 0, step(4, GOLD_IMAGE, 12, 12)));
        int[] images = {GOLD_IMAGE, GRENADE_IMAGE, AID_IMAGE, GOLD_IMAGE, GOLD_IMAGE};
        for (int k = 0; k < 5; k++) {
            // k 0-2 give 10 px, k 3 gives 18 px, k 4 gives 20 px.
            int size = k < 3 ? 10 : 12 + 2 * k;
            // Ids 10 + 3k are 10, 13, 16, 19, 22; 11 + 3k ends at 23, the last of the 24.
            s[10 + 3 * k] = anim(0, 0, 0, step(6, images[k], size, size), step(6, images[k], size, size - 2));
            s[11 + 3 * k] = anim(0, 0, 0, step(2, images[k], size, size), step(2, images[k], size / 2, size / 2));
        }
        return s;
    }

    /** 0 stand, 3 wave; 1 and 2 stand too (on a track key they switch slow motion, Actor.updateSequence). */
    static int[][][] person() {
        int[][][] s = still(4, anim(0, 0, 0, step(1, PERSON_IMAGE, 14, 32)));
        s[3] = anim(0, 0, 0, step(4, PERSON_IMAGE, 18, 32), step(4, PERSON_IMAGE, 14, 32));
        return s;
    }

    // ---------- the boss (stage 2) ----------

    /** Fails when an id of the boss stage no longer names its entry (stage 2's sets are 11 and 24 too). */
    static void checkBoss() {
        // Sets 11 and 24 belong to stage 2 too, so PART_TYPE's set and MARK_SET are checked here
        // as well.
        if (SETS[BOSS_SET] != BOSS || IMAGE_COLOURS[BOSS_IMAGE] != 0x7048b0 || TYPES[BOSS_TYPE][2] != BOSS_SET
                || TYPES[PART_TYPE][2] != 11 || MARK_SET != 24 || id(2, BOSS_2) != S2_BOSS
                || id(2, BOSS_PART_A) != S2_PART_A || id(2, BOSS_PART_B) != S2_PART_B) {
            throw new IllegalStateException("an id of the boss stage moved");
        }
    }

    /** Boss's actions: 0 wait, 1 move, 2 strike: a rise, then the stomp reaching 64 px ahead (40 damage). */
    static int[][][] boss() {
        int b = BOSS_IMAGE;
        return new int[][][] {anim(0, 0, 0, step(1, b, 64, 44)), anim(0, 0, 0, step(4, b, 64, 44), step(4, b, 66, 42)),
            anim(0, 0, 0, step(6, b, 60, 50), step(2, b, 68, 40), attack(step(2, b, 72, 36), -10, -30, 64, 0, 40))};
    }

    /** Stage 2's tiles: the boss's room, 30 cells wide, open above three rows of ground. */
    static String[] arena() {
        String[] rows = new String[24];
        for (int r = 0; r < rows.length; r++) {
            // Rows 0-20 open, 21-23 ground: the ground's top is y 21 x 16 = 336, one below feet at
            // 335.
            rows[r] = r < 21 ? "#............................#" : "##############################";
        }
        return rows;
    }

    /**
     * A part of the boss (class 201) at x on its body: health 100, bound to it (aimX), hittable,
     * no path, score 50 (Monster: getStat 16399 + k).
     */
    static int[] bossPart(int x) {
        return new int[] {PART_TYPE, 8, x, 322, 100, S2_BOSS, 1, -1, 50, 0, 0, -1};
    }
}
