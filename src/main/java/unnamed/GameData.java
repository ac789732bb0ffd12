package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.MainCanvas;

/**
 * The game's data tables: what the startup files hold (animation counts, per-stage animation
 * lists, the actor-type tables, text styles, the script's choice questions) and, after
 * loadLevel, the placed actors and tracks of the current stage.
 * <p>
 * All files are read with DataInputStream (big-endian; UTF = writeUTF). Made by tools/GenData.java.
 * <pre>
 * /bin/header.bin (loadHeader)
 *   int   flags                         game-wide flag bits (MainCanvas.hasFlag)
 *   short animationCount                size of animations
 *   short imageCount                    size of animationImages
 *   short portraitAnimId                the public animation (portraits, bubbles, effects)
 *   short stageCount
 *   stageCount x { short n; n x short } levelAnimations[stage]: animation ids the stage uses
 *
 * /bin/texts.bin (loadTexts)
 *   short styleCount
 *   styleCount x { short colourId; short fontId }          textStyles[i] = {colour, font}
 *   short choiceCount
 *   choiceCount x {
 *     UTF   question                                        choiceTexts[i]
 *     short markCount; markCount x 3 short                  choiceTalkMarks[i]: {pos, kind, arg}
 *     short optionCount; optionCount x UTF                  choiceOptions[i]
 *   }
 *
 * /bin/tables.bin (loadTables)
 *   short typeCount
 *   typeCount x { short classId; short typeFlags; short spriteId; short drawLayer }
 *   short effectCount; effectCount x short                  FxTable.ids (effect sequence ids)
 *   short shapeCount; shapeCount x { short n; n x short }   FxTable.offsetTable: dx, dy pairs,
 *                                                           one per step (pair 0 is not walked)
 *   short pathCount                                         0: FxTable.pathTable stays null
 *   pathCount x { short segments; segments x { short shape; short repeats; short anim } }
 *
 * /bin/stage&lt;n&gt;.bin (loadLevel(n))
 *   short actorCount
 *   actorCount x { short length; length x short }    one record per placed actor in actorData:
 *       0 type, 2 flag word, 3-9 state words (3 action, 5 variant, 7 animation, 8 x, 9 y),
 *       10-13 rectangle (left, top, right, bottom) the view activates the actor by,
 *       15.. per-class parameters, getStat(16399 + k) = word 15 + k (15: boss template);
 *       flag word bits: 8 shown, 4 active wherever the view is, 2 activated only when forced
 *   short trackCount
 *   trackCount x {
 *     short length                                   frames (trackLengths)
 *     short n; n x short                             actor ids (trackActorCounts, trackActors)
 *     n x { short keyCount; keyCount x 9 bytes }     keys per actor (trackData), as
 *                                                    Actor.updateSequence reads them
 *   }
 * </pre>
 */
public class GameData {

    // ---------- header ----------
    public static int flags;
    public static short animationCount;
    public static AnimationLoader[] animations;
    public static AnimationImage[] animationImages;
    public static short portraitAnimId;
    public static short[][] levelAnimations;

    // ---------- texts ----------
    public static short[][] textStyles;
    public static String[] choiceTexts;
    public static short[][] choiceTalkMarks;
    public static String[][] choiceOptions;
    /** The option picked for each question (MainCanvas state 18), read by the script. */
    public static int[] choiceResults;

    // ---------- actor types ----------
    public static short[] classIds;
    public static short[] typeFlags;
    public static short[] spriteTable;
    public static short[] drawLayers;

    // ---------- the current stage ----------
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int trackCount;
    public static short[] trackLengths;
    public static short[] trackActorCounts;
    public static short[][] trackActors;
    public static byte[][][] trackData;

    private static GameData instance;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * Every loader reads its fields in exactly the order the file format lists them; reordering a
     * read shifts every later value.
     */
    private static DataInputStream open(String path) {
        return new DataInputStream(GameData.class.getResourceAsStream(path));
    }

    public static void loadHeader() {
        try {
            DataInputStream in = open("/bin/header.bin");
            flags = in.readInt();
            animationCount = in.readShort();
            animations = new AnimationLoader[animationCount];
            // Only sized here; the entries stay null in this class.
            animationImages = new AnimationImage[in.readShort()];
            portraitAnimId = in.readShort();
            levelAnimations = new short[in.readShort()][];
            for (int s = 0; s < levelAnimations.length; s++) {
                levelAnimations[s] = readShorts(in, in.readShort());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadTexts() {
        try {
            DataInputStream in = open("/bin/texts.bin");
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                // Each style is exactly two shorts, {colourId, fontId}.
                textStyles[i] = readShorts(in, 2);
            }
            int count = in.readShort();
            choiceTexts = new String[count];
            choiceTalkMarks = new short[count][];
            choiceOptions = new String[count][];
            // A fresh array of zeros, one per question, whenever the texts are loaded.
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                choiceTexts[i] = in.readUTF();
                // Marks are stored flat: 2 marks give 6 shorts, and mark k sits at 3k, 3k+1, 3k+2.
                choiceTalkMarks[i] = readShorts(in, in.readShort() * 3);
                choiceOptions[i] = new String[in.readShort()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadTables() {
        try {
            DataInputStream in = open("/bin/tables.bin");
            // The four type arrays share one index, the actor type, and each holds count entries.
            int count = in.readShort();
            classIds = new short[count];
            typeFlags = new short[count];
            spriteTable = new short[count];
            drawLayers = new short[count];
            for (int i = 0; i < count; i++) {
                classIds[i] = in.readShort();
                typeFlags[i] = in.readShort();
                spriteTable[i] = in.readShort();
                drawLayers[i] = in.readShort();
            }
            FxTable.ids = readShorts(in, in.readShort());
            FxTable.offsetTable = new short[in.readShort()][];
            for (int i = 0; i < FxTable.offsetTable.length; i++) {
                FxTable.offsetTable[i] = readShorts(in, in.readShort());
            }
            count = in.readShort();
            // With no paths the field is not assigned, so it keeps its earlier value, which is
            // null until some path table is read.
            if (count > 0) {
                FxTable.pathTable = new short[count][][];
                for (int i = 0; i < count; i++) {
                    FxTable.pathTable[i] = new short[in.readShort()][];
                    for (int j = 0; j < FxTable.pathTable[i].length; j++) {
                        // Each segment is exactly three shorts, {shape, repeats, anim}.
                        FxTable.pathTable[i][j] = readShorts(in, 3);
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stage's placed actors and tracks, and sizes MainCanvas's per-actor arrays
     * (m_actor, m_visibleMask) that initLevel fills.
     */
    public void loadLevel(int stage) {
        try {
            DataInputStream in = open("/bin/stage" + stage + ".bin");
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            // All records are read first, because the packed array's size is known only after
            // every length; then they are copied into one array.
            short[][] records = new short[actorCount][];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                records[i] = readShorts(in, in.readShort());
                // Offsets are running sums: lengths 16 and 20 give offsets 0 and 16 and size 36,
                // so word k of actor 1 is actorData[16 + k].
                actorOffsets[i] = size;
                size += records[i].length;
            }
            actorData = new short[size];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
            }
            trackCount = in.readShort();
            trackLengths = new short[trackCount];
            trackActorCounts = new short[trackCount];
            trackActors = new short[trackCount][];
            trackData = new byte[trackCount][][];
            for (int t = 0; t < trackCount; t++) {
                trackLengths[t] = in.readShort();
                trackActorCounts[t] = in.readShort();
                // trackData[t][n] holds the keys of the actor trackActors[t][n].
                trackActors[t] = readShorts(in, trackActorCounts[t]);
                trackData[t] = new byte[trackActorCounts[t]][];
                for (int n = 0; n < trackActorCounts[t]; n++) {
                    // 9 bytes per key, so 4 keys take 36 bytes; readFully throws EOFException if
                    // the file ends sooner.
                    trackData[t][n] = new byte[in.readShort() * 9];
                    in.readFully(trackData[t][n]);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when reading failed, sized by whatever actorCount holds; the arrays are
        // replaced, so per-actor state from the previous stage is dropped.
        MainCanvas.m_actor = new short[actorCount];
        MainCanvas.m_visibleMask = new long[actorCount];
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
