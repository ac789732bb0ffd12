package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.GameMath;
import game.MainCanvas;

/**
 * The stage's script engine and the script state: flags, counters, the stage's talk texts and
 * events, the stage descriptions of the status screen, the scripted moves and actions the actor
 * pool runs.
 * <p>
 * An event starts by its trigger: the stage's start, or the hero's feet entering the rectangle
 * (words 10-13) of an event zone, a class-5 placed actor whose word 15 is the event's number
 * (checkTriggers, each frame of play). It then runs in state 16 (update): each command sets the
 * MainCanvas fields its screen reads and goes to that screen, which comes back to state 16 when
 * it is done; the script goes on with the next command. After END play goes on (state 4).
 * <p>
 * /bin/progress.bin (init), DataInputStream, made by tools/GenData.java:
 * <pre>
 *   short flagCount; flagCount x byte          flagTypes (2: cleared at every stage load)
 *   short counterCount                         counters, all 0
 *   short descriptionCount                     one per stage, status screen (state 20)
 *   descriptionCount x { UTF title; UTF text } descriptions[2 * i], descriptions[2 * i + 1]
 * </pre>
 * /bin/script&lt;n&gt;.bin (loadLevel(n)):
 * <pre>
 *   short startEvent                           the event the stage's start runs, -1: none
 *   short eventCount
 *   eventCount x { short n; n x 11 bytes }     the event's commands (eventData from eventIndex[i])
 *   short textCount
 *   textCount x {
 *     UTF   text                               texts[i]
 *     short markCount; markCount x 3 short     textMarks[i]: {position, kind, argument};
 *                                              kind 0 new line, 1 speaker bubble argument - 1,
 *                                              2 style argument (GameData.textStyles), 3 style 0
 *   }
 * </pre>
 * A command is byte op, then five shorts a0-a4 (0 when unused). Jump targets are command numbers
 * in the event. Kinds of a value: 0 flag, 1 counter, 2 GameData.choiceResults.
 * <pre>
 *   0 END                                the event ends; play goes on
 *   1 TALK type, speaker, side, anim, text   talk (state 15): m_nTalkType 0-3, speaker actor (-1
 *                                        none), portrait side 0/1 and animation (-1 none)
 *   2 CHOICE question                    choice (state 18): the pick goes to choiceResults
 *   3 IF kind, index, value, target      jumps when the value equals value
 *   4 GOTO target
 *   5 SET kind, index, value
 *   6 ADD kind, index, amount
 *   7 PAN x, y, speed                    camera pan (state 17) to the view centre (x, y) at speed
 *                                        (1/256 px a frame, 256 or more); a centre the view reaches
 *   8 TRACK actor                        cutscene (state 19): the track of actor, its director
 *   9 MOVE actor, x, speed, anim, wait   the actor walks to x at speed px a frame playing anim
 *  10 ACTION actor, anim, wait           the actor plays anim once
 *                                        (wait 1: play goes on until the actor is finished)
 *  11 SCORE                              the level score panel (MainCanvas.m_bShowLevelScore)
 *  12 TIMER mode, seconds                countdown: 0 start, 1 pause, 2 go on, 3 hide
 *  13 STAGE actor                        stage change keeping the state, with the class-4 exit
 *                                        record's words 15-18: stage, hero x, y, facing (1 right)
 *  14 TILE col, row, tile                the map cell becomes tile, kept over stage changes
 *  15 GAME_END screen                    the score enters the ranking; 0 the ending (state
 *                                        28), 1 the ranking (state 25)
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

    /** True while the script runs in state 16; MainCanvas clears it on leaving state 16. */
    public static boolean scriptActive;
    /** Actors still in a scripted action or move; while any is, the hero's own logic waits. */
    public static int actionCount;
    public static int moveCount;
    /** The actor the script waits for; its finished flag ends the wait (back to state 16). */
    public static Actor waitActor;

    private static final int COMMAND_SIZE = 11;
    private static final int ZONE_CLASS = 5;
    private static final String RANK_NAME = "\u963f\u6f6e";

    /** The running event (-1: none) and where its next command is in eventData. */
    private static int event = -1;
    private static int pc;
    /** The event zone the hero stood in last frame, -1 none: a zone triggers on entering. */
    private static int lastZone = -1;

    public static void init() {
        try {
            DataInputStream in = new DataInputStream(Progress.class.getResourceAsStream("/bin/progress.bin"));
            // flags and flagTypes always have the same length.
            int count = in.readShort();
            flags = new int[count];
            flagTypes = new byte[count];
            in.readFully(flagTypes);
            counters = new int[in.readShort()];
            // Two strings per stage: the title, then the text.
            descriptions = new String[in.readShort() * 2];
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads the stage's events and texts; the stage's start event is the one to run. */
    public static void loadLevel(int stage) {
        try {
            DataInputStream in = new DataInputStream(Progress.class.getResourceAsStream("/bin/script" + stage + ".bin"));
            int start = in.readShort();
            eventIndex = new int[in.readShort()];
            byte[][] events = new byte[eventIndex.length][];
            int size = 0;
            for (int i = 0; i < events.length; i++) {
                // Each command is COMMAND_SIZE bytes, so n commands take n * 11.
                events[i] = new byte[in.readShort() * COMMAND_SIZE];
                in.readFully(events[i]);
                // Events are stored end to end, and jump targets are counted from
                // eventIndex[event].
                eventIndex[i] = size;
                size += events[i].length;
            }
            eventData = new byte[size];
            for (int i = 0; i < events.length; i++) {
                System.arraycopy(events[i], 0, eventData, eventIndex[i], events[i].length);
            }
            int count = in.readShort();
            texts = new String[count];
            textMarks = new short[count][];
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
                // Three shorts per mark.
                textMarks[i] = new short[in.readShort() * 3];
                for (int j = 0; j < textMarks[i].length; j++) {
                    textMarks[i][j] = in.readShort();
                }
            }
            in.close();
            waitActor = null;
            // Reset so that starting the stage inside a zone still counts as entering it.
            lastZone = -1;
            // A start event of -1 leaves no event running.
            start(start);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void start(int e) {
        event = e;
        if (e >= 0) {
            pc = eventIndex[e];
        }
    }

    /**
     * Each frame of play: starts the event of the zone the hero has just entered (none while a
     * track plays), and goes to state 16 for an event that is ready to run (not waiting for an
     * actor). True when it did.
     */
    public static boolean checkTriggers() {
        // Zones are checked only while no event runs and no track plays.
        if (event < 0 && MainCanvas.m_nTrackIndex < 0) {
            int x = MainCanvas.player.posX >> 8;
            int y = MainCanvas.player.posY >> 8;
            int zone = -1;
            for (int id = 0; id < GameData.actorCount; id++) {
                int at = GameData.actorOffsets[id];
                short[] d = GameData.actorData;
                // Inclusive bounds in pixels on the hero's feet. With overlapping zones, the
                // highest id wins.
                if (GameData.classIds[d[at]] == ZONE_CLASS && d[at + 10] <= x && x <= d[at + 12]
                        && d[at + 11] <= y && y <= d[at + 13]) {
                    zone = id;
                }
            }
            // An event fires only on entering a zone. Leaving sets lastZone to -1, so coming back
            // fires it again.
            if (zone >= 0 && zone != lastZone) {
                start(GameData.actorData[GameData.actorOffsets[zone] + 15]);
            }
            lastZone = zone;
        }
        // While an actor is awaited, play stays in state 4.
        if (event >= 0 && waitActor == null) {
            MainCanvas.gotoState(16);
            return true;
        }
        return false;
    }

    /** Runs the script in state 16 until a command goes to its screen; after END play goes on. */
    public static void update() {
        scriptActive = true;
        // This is cleared because update runs again only after a wait ended or a screen returned.
        waitActor = null;
        while (event >= 0) {
            int at = pc;
            // pc is advanced first, so a jump overwrites it and a returning command resumes at the
            // next one.
            pc += COMMAND_SIZE;
            int a0 = arg(at, 0);
            int a1 = arg(at, 1);
            int a2 = arg(at, 2);
            switch (eventData[at]) {
                case 1:
                    MainCanvas.m_nTalkType = (short) a0;
                    MainCanvas.m_nTalkActorIndex = (short) a1;
                    MainCanvas.m_nPortraitSide = (short) a2;
                    MainCanvas.m_nPortraitAnim = (short) arg(at, 3);
                    MainCanvas.m_nTalkTextIndex = (short) arg(at, 4);
                    MainCanvas.gotoState(15);
                    return;
                case 2:
                    MainCanvas.m_nQuestionIndex = (byte) a0;
                    MainCanvas.gotoState(18);
                    return;
                case 3:
                    if (values(a0)[a1] == a2) {
                        // The target is a command number within this event, times 11 bytes.
                        pc = eventIndex[event] + arg(at, 3) * COMMAND_SIZE;
                    }
                    break;
                case 4:
                    pc = eventIndex[event] + a0 * COMMAND_SIZE;
                    break;
                case 5:
                    values(a0)[a1] = a2;
                    break;
                case 6:
                    values(a0)[a1] += a2;
                    break;
                case 7:
                    MainCanvas.targetX = a0 << 8;
                    MainCanvas.targetY = a1 << 8;
                    MainCanvas.panSpeed = a2;
                    MainCanvas.gotoState(17);
                    return;
                case 8:
                    getActor(a0).startSequence();
                    if (MainCanvas.m_nTrackIndex >= 0) {
                        MainCanvas.gotoState(19);
                        return;
                    }
                    break;
                case 9: {
                    Actor actor = getActor(a0);
                    // A target at the actor's own x counts as left (-1).
                    int dir = a1 - (actor.posX >> 8) > 0 ? 1 : -1;
                    actor.scriptX = a1;
                    actor.setFacing(dir);
                    actor.setAnimation(arg(at, 3));
                    // (dir * a2) << 8: a speed of 2 gives 512, which is 2 px a frame.
                    actor.velX = dir * a2 << 8;
                    actor.inMoveScript = true;
                    moveCount++;
                    // Called even with wait 0, so the finished flag is always reset.
                    if (waitFor(actor, arg(at, 4))) {
                        return;
                    }
                    break;
                }
                case 10: {
                    Actor actor = getActor(a0);
                    actor.playAnimationOnce(a1, 0, 0);
                    actor.inActionScript = true;
                    actionCount++;
                    if (waitFor(actor, a2)) {
                        return;
                    }
                    break;
                }
                case 11:
                    // This returns without a state change, and the next command follows on the
                    // next run.
                    MainCanvas.m_bShowLevelScore = true;
                    return;
                case 12:
                    if (a0 == 0) {
                        // Seconds to milliseconds: 90 gives 90000.
                        MainCanvas.runTime = a1 * 1000;
                        MainCanvas.showTimer = true;
                    }
                    // Modes 0, 2 and 3 all leave the timer running.
                    MainCanvas.timerPaused = a0 == 1;
                    if (a0 == 3) {
                        MainCanvas.showTimer = false;
                    }
                    break;
                case 13: {
                    int word = GameData.actorOffsets[a0] + 15;
                    short[] d = GameData.actorData;
                    // The event is ended before the change, so clearing it cannot cancel the next
                    // stage's start event.
                    event = -1;
                    MainCanvas.saveAndChangeStage(d[word], d[word + 1], d[word + 2], d[word + 3], false);
                    return;
                }
                case 14:
                    MainCanvas.map.tileMap.setTile(a2, a0, a1, a2);
                    // The key packs col << 12 | row: column 3, row 5 gives 12293.
                    MainCanvas.putSaveState(1, MainCanvas.enterStage, a0 << 12 | a1, new short[] {(short) a2, (short) a2});
                    break;
                case 15:
                    event = -1;
                    enterRanking(Player.score);
                    Settings.save("CS_GAME", 1);
                    MainCanvas.gotoState(a0 == 0 ? 28 : 25);
                    return;
                default:
                    // An unknown op ends the event.
                    event = -1;
                    break;
            }
        }
        MainCanvas.gotoState(4);
    }

    private static int arg(int at, int n) {
        // Argument n is the big-endian short at bytes 1 + 2n and 2 + 2n after the op byte.
        return GameMath.readShort(eventData[at + 1 + 2 * n], eventData[at + 2 + 2 * n]);
    }

    private static int[] values(int kind) {
        // Any kind other than 0 or 1 selects choiceResults.
        return kind == 0 ? flags : kind == 1 ? counters : GameData.choiceResults;
    }

    /** With wait set, play goes on (state 4) until the actor is finished; true then. */
    private static boolean waitFor(Actor actor, int wait) {
        // Cleared so a finished flag left from an earlier action cannot end the wait at once.
        actor.finished = false;
        if (wait == 0) {
            return false;
        }
        waitActor = actor;
        MainCanvas.gotoState(4);
        return true;
    }

    /** The score takes its place in the ranking (highest first) when it beats the last entry. */
    static void enterRanking(int score) {
        int[] value = MainCanvas.scoreValue;
        String[] name = MainCanvas.scoreName;
        int i = value.length - 1;
        // A score equal to the last entry does not enter. Ties go below the entries already there.
        if (score <= value[i]) {
            return;
        }
        // Lower entries shift down one place, and the last entry falls off.
        for (; i > 0 && value[i - 1] < score; i--) {
            value[i] = value[i - 1];
            name[i] = name[i - 1];
        }
        value[i] = score;
        name[i] = RANK_NAME;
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
        // A stage past the end of the description list has none.
        if (MainCanvas.enterStage < descriptions.length / 2) {
            return MainCanvas.enterStage;
        }
        return -1;
    }

    /** After a scripted move step: false once the actor the script waits for is finished. */
    public static boolean stepMoves() {
        // With no awaited actor this is always true.
        return waitActor == null || !waitActor.finished;
    }

    /** After a scripted action step: false once the actor the script waits for is finished. */
    public static boolean stepActions() {
        return stepMoves();
    }
}
