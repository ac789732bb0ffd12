package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.MainCanvas;

/**
 * The script state: flags, counters, the talk texts, the stage descriptions of the status screen,
 * and the scripted moves and actions the actor pool runs. The stage's events (eventIndex,
 * eventData) and the engine that runs them in state 16 are the scripts issue's.
 * <p>
 * /bin/progress.bin (init), DataInputStream, made by tools/GenData.java:
 * <pre>
 *   short flagCount; flagCount x byte          flagTypes (2: cleared at every stage load)
 *   short counterCount                         counters, all 0
 *   short descriptionCount                     one per stage, status screen (state 20)
 *   descriptionCount x { UTF title; UTF text } descriptions[2 * i], descriptions[2 * i + 1]
 *   short textCount
 *   textCount x {
 *     UTF   text                               texts[i]
 *     short markCount; markCount x 3 short     textMarks[i]: {position, kind, argument};
 *                                              kind 0 new line, 1 speaker bubble, 2 style, 3 style 0
 *   }
 * </pre>
 */
public class Progress {

    public static int[] flags;
    public static byte[] flagTypes;
    public static int[] counters;
    public static String[] descriptions;
    public static String[] texts;
    public static short[][] textMarks;

    /** The stage's events: eventIndex[i] is where event i starts in eventData. */
    public static int[] eventIndex;
    public static byte[] eventData;

    /** True while a script runs (state 16); MainCanvas clears it on leaving state 16. */
    public static boolean scriptActive;
    /** Pending scripted actions and moves; actors with inActionScript / inMoveScript run them. */
    public static int actionCount;
    public static int moveCount;
    /** The actor the script waits for; its finished flag ends the scripted step. */
    public static Actor waitActor;

    public static void init() {
        try {
            DataInputStream in = new DataInputStream(Progress.class.getResourceAsStream("/bin/progress.bin"));
            int count = in.readShort();
            flags = new int[count];
            flagTypes = new byte[count];
            in.readFully(flagTypes);
            counters = new int[in.readShort()];
            descriptions = new String[in.readShort() * 2];
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = in.readUTF();
            }
            count = in.readShort();
            texts = new String[count];
            textMarks = new short[count][];
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
                textMarks[i] = new short[in.readShort() * 3];
                for (int j = 0; j < textMarks[i].length; j++) {
                    textMarks[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The stage's script data; read by the scripts issue (nothing per stage yet). */
    public static void loadLevel(int stage) {
    }

    /** Runs the script in state 16; with no event running, play goes on. */
    public static void update() {
        scriptActive = false;
        MainCanvas.gotoState(4);
    }

    /** The actor with this placed-actor id, activated if needed; null for a negative id. */
    public static Actor getActor(int actorId) {
        if (actorId < 0) {
            return null;
        }
        return MainCanvas.getOrActivateActor(actorId);
    }

    /** The description the status screen shows: the current stage's, -1 when it has none. */
    public static int getDescriptionIndex() {
        if (MainCanvas.enterStage < descriptions.length / 2) {
            return MainCanvas.enterStage;
        }
        return -1;
    }

    /** After a scripted move step: false (and no moves left) once the waited actor is finished. */
    public static boolean stepMoves() {
        if (waitActor != null && waitActor.finished) {
            moveCount = 0;
            return false;
        }
        return true;
    }

    /** After a scripted action step: false (and no actions left) once the waited actor is finished. */
    public static boolean stepActions() {
        if (waitActor != null && waitActor.finished) {
            actionCount = 0;
            return false;
        }
        return true;
    }
}
