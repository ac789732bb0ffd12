import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files into src/main/resources/bin/. Run from the project root:
 * <pre>java tools/GenData.java</pre>
 * Each file's format is documented in the class that reads it: header.bin, texts.bin and
 * tables.bin in unnamed.GameData, progress.bin in unnamed.Progress.
 */
public class GenData {

    static final String OUT = "src/main/resources/bin/";

    // ---------- header.bin ----------
    /** Animations (AnimationLoader entries): 0 the hero, 1 the public animation. */
    static final int ANIMATION_COUNT = 2;
    static final int IMAGE_COUNT = 1;
    static final int PUBLIC_ANIMATION = 1;
    /** Per stage: the animation ids it loads. */
    static final int[][] LEVEL_ANIMATIONS = {
        {0, 1},
        {0, 1},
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
    /** Per actor type: {class id, type flags, sprite (animation id), draw layer (maxFrames)}. */
    static final int[][] TYPES = {
        {1, 0, 0, 10},     // 0: the hero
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

    public static void main(String[] args) throws IOException {
        writeHeader();
        writeTexts();
        writeTables();
        writeProgress();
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
        out.writeShort(ANIMATION_COUNT);
        out.writeShort(IMAGE_COUNT);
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
}
