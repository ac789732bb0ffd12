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
 * tables.bin and stage&lt;n&gt;.bin in unnamed.GameData, progress.bin in unnamed.Progress, map.bin
 * in unnamed.ResourceLoader (tiles: unnamed.TileMap), animation.bin in unnamed.AnimationLoader,
 * help_about.bin in game.MainCanvas.loadDoubleTextConfig.
 */
public class GenData {

    static final String OUT = "src/main/resources/bin/";
    static final String IMG = "src/main/resources/img/";

    // ---------- header.bin ----------
    static final int PUBLIC_ANIMATION = 1;
    /** Per stage: the animation sets it loads (see SETS). */
    static final int[][] LEVEL_ANIMATIONS = {
        {0, 1, 2},
        {0, 1, 3},
    };

    // ---------- animation.bin and /img/anim<i>.png ----------
    /** Per image: its flat colour; its size is what the steps' regions need. */
    static final int[] IMAGE_COLOURS = {
        0x3060d0,   // 0: the hero
        0xffe040,   // 1: effects
        0xa06830,   // 2: stage 0's crate
        0x8890a0,   // 3: stage 1's barrel
    };
    /**
     * Animation sets in id order: 0 the hero, 1 the public animation (effects, portraits,
     * bubbles), 2 stage 0's crate, 3 stage 1's barrel. Per animation: {vx, vy, ax, ay}, then its
     * steps (see step).
     */
    static final int[][][][] SETS = {
        {{{0, 0, 0, 0}, step(1, 0, 16, 36)}},
        {{{0, 0, 0, 0}, step(2, 1, 8, 8), step(2, 1, 16, 16)}},
        {{{0, 0, 0, 0}, step(1, 2, 24, 24)}},
        {{{0, 0, 0, 0}, step(1, 3, 16, 32)}},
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
    /** Choice questions: question, marks {pos, kind, arg}..., options. None yet (scripts issue). */
    static final String[] CHOICE_TEXTS = {};
    static final int[][] CHOICE_MARKS = {};
    static final String[][] CHOICE_OPTIONS = {};

    // ---------- tables.bin ----------
    /**
     * Per actor type: {class id, type flags, sprite (animation set), draw layer (maxFrames)}.
     * Class 1 is the hero (Player), class 0 a plain Actor that only shows, class 4 the stage exit
     * (a box the scripts read; its flag word 2 keeps the view from activating it).
     */
    static final int[][] TYPES = {
        {1, 8, 0, 10},     // 0: the hero; type flag 8: pushes go through collision
        {0, 0, 2, 5},      // 1: crate
        {0, 0, 3, 5},      // 2: barrel
        {4, 0, -1, -1},    // 3: stage exit
    };
    /** Effect sequences in the public animation, indexed by a frame value + 16. */
    static final int EFFECT_COUNT = 32;
    /** Per shape: dx, dy pairs (pair 0 is not walked). None yet. */
    static final int[][] SHAPES = {};
    /** Per path: segments {shape, repeats, animation}. None yet. */
    static final int[][][] PATHS = {};

    // ---------- progress.bin ----------
    /** Flag types: 0 kept for the game, 2 cleared at every stage load. */
    static final int FLAG_COUNT = 32;
    static final int STAGE_FLAGS_FROM = 16;
    static final int COUNTER_COUNT = 16;
    /** Per stage: {title, text} for the status screen. */
    static final String[][] DESCRIPTIONS = {
        {"\u7b2c\u4e00\u5173", "\u6d88\u706d\u6cbf\u9014\u7684\u654c\u4eba\uff0c\u627e\u5230\u901a\u5f80\u4e0b\u4e00\u5173\u7684\u51fa\u53e3\u3002"},
        {"\u7b2c\u4e8c\u5173", "\u51fb\u8d25\u5b88\u536b\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002"},
    };
    /** Talk texts: text, marks {pos, kind, arg}... None yet (scripts issue). */
    static final String[] TALK_TEXTS = {};
    static final int[][] TALK_MARKS = {};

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
            "#.............................L##H######L..................#",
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
    };
    static final String TILE_CHARS = ".#LH-abcdefghij/\\";
    static final int[] TILE_BYTES = {0, 10, 11, 2, 17, 0x86, 0x85, 0x84, 4, 5, 6, 0x89, 0x88, 8, 9, 0x8c, 12};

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
            {3, 2, 904, 335, 1, 40, 335, 1},
        },
        {
            {0, 12, 40, 335},
            {2, 8, 300, 335},
            {2, 8, 620, 335},
        },
    };
    /** Exit areas {left, top, right, bottom} of the type-3 records, in record order. */
    static final int[][] EXIT_AREAS = {
        {864, 272, 943, 335},
    };

    // ---------- help_about.bin ----------
    static final String[] HELP_TEXTS = {
        "\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u952e: \u79fb\u52a8\n\u786e\u5b9a\u952e/5\u952e: \u5c04\u51fb\n"
            + "7\u952e: \u66f4\u6362\u6b66\u5668\n9\u952e: \u4f7f\u7528\u6025\u6551\u5305\n"
            + "\u5de6\u8f6f\u952e: \u786e\u5b9a\n\u53f3\u8f6f\u952e: \u6682\u505c/\u8fd4\u56de\n\n"
            + "\u6e38\u620f\u63d0\u793a\n\u5229\u7528\u5730\u5f62\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb\n"
            + "\u8840\u91cf\u4e0d\u8db3\u65f6\u63099\u952e\u4f7f\u7528\u6025\u6551\u5305",
    };
    static final String[] ABOUT_TEXTS = {
        "\u5173\u4e8e\u672c\u6e38\u620f\n\u7c7b\u578b: \u52a8\u4f5c\u5c04\u51fb\n\u7248\u672c: 1.0\n"
            + "\u5c4f\u5e55: 240x320",
    };

    public static void main(String[] args) throws IOException {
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
    }

    /**
     * One step of `ticks` ticks showing all of a w x h region at the top-left of image, centred
     * on the position with its bottom row at the feet; the body box is the region, no attack.
     */
    static int[] step(int ticks, int image, int w, int h) {
        int left = -w / 2;
        int top = 1 - h;
        return new int[] {ticks, image, 0, 0, w, h, left, top,
            left, top, left + w - 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    static DataOutputStream create(String name) throws IOException {
        System.out.println(OUT + name);
        return new DataOutputStream(new FileOutputStream(OUT + name));
    }

    static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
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
            out.writeUTF(CHOICE_TEXTS[i]);
            out.writeShort(CHOICE_MARKS[i].length / 3);
            writeShorts(out, CHOICE_MARKS[i]);
            out.writeShort(CHOICE_OPTIONS[i].length);
            for (int j = 0; j < CHOICE_OPTIONS[i].length; j++) {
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
            out.writeShort(0);
        }
        out.writeShort(SHAPES.length);
        for (int i = 0; i < SHAPES.length; i++) {
            out.writeShort(SHAPES[i].length);
            writeShorts(out, SHAPES[i]);
        }
        out.writeShort(PATHS.length);
        for (int i = 0; i < PATHS.length; i++) {
            out.writeShort(PATHS[i].length);
            for (int j = 0; j < PATHS[i].length; j++) {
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
        out.writeShort(COUNTER_COUNT);
        out.writeShort(DESCRIPTIONS.length);
        for (int i = 0; i < DESCRIPTIONS.length; i++) {
            out.writeUTF(DESCRIPTIONS[i][0]);
            out.writeUTF(DESCRIPTIONS[i][1]);
        }
        out.writeShort(TALK_TEXTS.length);
        for (int i = 0; i < TALK_TEXTS.length; i++) {
            out.writeUTF(TALK_TEXTS[i]);
            out.writeShort(TALK_MARKS[i].length / 3);
            writeShorts(out, TALK_MARKS[i]);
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
            int w = 1;
            int h = 1;
            for (int i = 0; i < SETS.length; i++) {
                for (int a = 0; a < SETS[i].length; a++) {
                    for (int s = 1; s < SETS[i][a].length; s++) {
                        int[] step = SETS[i][a][s];
                        if (step[1] == image) {
                            w = Math.max(w, step[2] + step[4]);
                            h = Math.max(h, step[3] + step[5]);
                        }
                    }
                }
            }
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
            out.writeShort(rows[0].length());
            out.writeShort(rows.length);
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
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
        int exits = 0;
        out.writeShort(actors.length);
        for (int i = 0; i < actors.length; i++) {
            int[] a = actors[i];
            int[] box = a[0] == 3 ? EXIT_AREAS[exits++] : bodyBox(TYPES[a[0]][2], a[2], a[3]);
            int[] record = new int[15 + a.length - 4];
            record[0] = a[0];
            record[2] = a[1];
            record[5] = -1;
            record[8] = a[2];
            record[9] = a[3];
            System.arraycopy(box, 0, record, 10, 4);
            System.arraycopy(a, 4, record, 15, a.length - 4);
            out.writeShort(record.length);
            writeShorts(out, record);
        }
        out.writeShort(0);   // tracks: none yet (scripts issue)
        out.close();
    }

    /** Set's animation 0 first body box, at (x, y). */
    static int[] bodyBox(int set, int x, int y) {
        int[] step = SETS[set][0][1];
        return new int[] {x + step[8], y + step[9], x + step[10], y + step[11]};
    }

    static void writeHelpAbout() throws IOException {
        DataOutputStream out = create("help_about.bin");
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
}
