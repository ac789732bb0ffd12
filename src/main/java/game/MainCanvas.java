/*
 * Runs the whole game as a frame-driven state machine. A canvas thread calls repaint no faster
 * than once per 60 ms, and paint updates and then draws whichever state curState names, while
 * gotoState tears down the state being left and prepares the next. Actors live in a pool of 130
 * shells, threaded into an active stack and a free list by NEXT and PREV, and updateActors
 * activates or deactivates level actors each frame by what the viewport covers. A stage change
 * goes through setStage into state 3, where updateLoading waits for loadStep, advanced by
 * runLoadStep, to reach 100 before it builds the level.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.AnimationImage;
import unnamed.AnimationLoader;
import unnamed.Boss;
import unnamed.AnimatedSprite;
import unnamed.Display;
import unnamed.DrawUtil;
import unnamed.Engine;
import unnamed.Fonts;
import unnamed.GameData;
import unnamed.Hud;
import unnamed.InputHandler;
import unnamed.MapLoader;
import unnamed.Monster;
import unnamed.Npc;
import unnamed.Overlay;
import unnamed.Player;
import unnamed.Progress;
import unnamed.ResourceLoader;
import unnamed.ScriptedActor;
import unnamed.Settings;
import unnamed.SoundManager;
import unnamed.Viewport;

/**
 * All game state sits in static fields shared by the static update and draw methods; the instance
 * itself supplies paint, the key and visibility callbacks, and the frame thread.
 */
public final class MainCanvas extends Canvas
    implements Runnable {

    /**
     * The hero. initLevel keeps this same object across stages, clears its animation and puts it
     * in actor slot 0 before level actor 0 is activated into that slot.
     */
    public static Player player;
    /**
     * State that paint currently updates and draws. Change it only through gotoState, which runs
     * the teardown of the old state and the setup of the new one.
     */
    public static int curState;
    /**
     * State left by the last gotoState call. Help, about, settings, the exit dialog and track
     * playback return to it, so the same page opened from the title or from the pause menu goes
     * back to where it came from.
     */
    public static int lastState;
    public static Graphics graphicsContext;
    public static DirectGraphics directGraphics;
    public static boolean m_bDebug = false;
    public static Engine engine = EngineFactory.create();
    public static GameData resources = GameData.getInstance();
    public static MapLoader map;
    public static Overlay overlay = new Overlay();
    /**
     * -1 while no boss is bound. bindBoss sets it from word 15 of a class-200 actor record, and
     * drawWorld draws m_boss and updateActors updates it only when it is not -1.
     */
    public static short m_nTargetActorIndex = -1;
    private static Display screenManager;
    /**
     * Frames the game-over text stays up in state 23 before the continue prompt appears.
     * gotoState(23) sets 30, which at 60 ms or more per frame is close to two seconds.
     */
    private static short keyDelay = 0;
    private static Image backgroundImage;
    /**
     * Bounce offset 0 to 4 for the two title-menu arrows. paint advances it once per frame in
     * state 2 and pushes the arrows that many pixels away from the text.
     */
    private static int arrowFrame;

    /**
     * Title menu entries, run by index in updateMenu's switch, so the order of indexes 0 to 6 must
     * match that switch. moveSelection steps over null entries. The constructor replaces the array
     * with Display.buildMenu's result and then fills index 3.
     */
    private static String m_items[] = {
        "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", null, null,
        "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * Pause menu for state 7. Each index matches a case in updateOptionsMenu, and index 2 is
     * filled in by the constructor.
     */
    private static String m_tableItem[] = {
        "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", null, "\u56de\u4e3b\u83dc\u5355"
    };

    /**
     * Cursor shared by the title menu and the pause menu. Entering state 2 resets it to 0 but
     * entering state 7 does not, so the pause menu opens on whatever index was left.
     */
    private static int menuIndex;
    /**
     * Set when the continue entry is chosen while Settings.hasSave() is false. The message box
     * then takes all input until any key is pressed.
     */
    private static boolean noSave;
    private static String noSaveMsg = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
    /**
     * True while the new-game confirmation box is shown. The 20480 mask then starts the story
     * (state 27) and the 8192 mask only closes the box.
     */
    private static boolean confirmingNewGame;
    private static String warningMsg = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
    /**
     * Loader progress. runLoadStep does its work at a few fixed step numbers and returns the step
     * after incrementing it, and updateLoading treats 100 or more as done.
     */
    private static int loadStep;
    /**
     * Progress shown by the loading bar. drawLoading keeps it at or below loadStep, so the bar
     * never runs ahead of the real work.
     */
    private static int loadedCount;

    public static int panSpeed = 1280;

    /**
     * Per-frame camera movement in 1/256 pixel, computed by gotoState(17) from the pan angle and
     * panSpeed.
     */
    private static int cameraStepX;
    private static int cameraStepY;

    /**
     * Pan target for state 17, in the same 1/256-pixel units as cameraX and cameraY.
     */
    public static int targetX;
    public static int targetY;
    private static int cameraX;
    private static int cameraY;
    /**
     * Frames of pan left. When it reaches 0, state 17 re-measures the distance and hands control
     * back to the script.
     */
    private static int cameraFrames;
    /**
     * Tells updateLoading how to build the level. 0 is a new game with fresh hero stats. 1 starts
     * the stage from its beginning with the kept hero (continue or retry). 2 is a stage change
     * that places the hero at the saved point and restores the saved actor and tile state.
     */
    private static byte gameMode;
    private static int reservedCounter = 0;
    private static String[] tips = {
        "\u5408\u7406\u7684\u5229\u7528\u5730\u5f62\u548c\u7075\u6d3b\u7684\u8dd1\u4f4d\u53ef\u4ee5\u6709\u6548\u5730\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb",
        "\u5728\u7279\u6b8a\u7684\u5730\u5f62\uff0c\u6709\u65f6\u6254\u624b\u96f7\uff0c\u53ef\u4ee5\u8fbe\u5230\u5f88\u597d\u7684\u6548\u679c",
        "\u63097\u952e\u66f4\u6362\u6b66\u5668\uff0c\u83b7\u5f97\u6025\u6551\u5305\u540e\uff0c\u63099\u952e\u4f7f\u7528\u53ef\u4ee5\u6062\u590d\u8840\u91cf."
    };
    private static int tipIndex = 0;
    /**
     * Wrapped lines shared by the loading tip, the help and about pages, the kill-count panel and
     * the story text. Every state that uses it rebuilds it, and several teardowns set it to null.
     */
    private static String[] tipLines;
    /**
     * Page count of tipLines at 8 lines per page, recomputed by drawTextPage on each draw.
     * textPage is the page shown.
     */
    private static int textTotal;
    private static int textPage = 0;

    /**
     * Weapon slot 0 to 2 drawn highlighted in the action bar. It is reset to 0 on each stage load.
     */
    public static int m_nSelectedWeapon = 0;

    public static boolean[] m_bCommandListening = new boolean[3];

    private static Image ui_actionBar = null;

    private static Image m_imgSelectBox = null;

    private static Image m_imgWeapon1 = null;

    private static Image m_imgWeapon2 = null;

    private static Image m_imgBulletCount = null;

    private static Image m_imgNumberBig = null;

    private static Image m_imgWeakHeroHint = null;

    /**
     * Frame counter whose parity picks which 30-pixel row of the low-health image is drawn, so the
     * hint blinks.
     */
    private static int danger = 0;
    /**
     * Countdown in milliseconds, shown while showTimer is set. drawPlayScreen subtracts 70 per
     * drawn frame unless timerPaused is set, and once the value drops below 0 the timer hides and
     * state 23 starts.
     */
    public static int runTime = 0;
    public static boolean showTimer = false;
    public static boolean timerPaused = false;
    /**
     * Flips on every drawn frame, so the timer alternates between two colours.
     */
    private static boolean timerColor = true;

    /**
     * Talk parameters read by gotoState(15). The type picks the window layout and how the talk
     * advances; the actor index names the speaker whose bubble the text marks set; the side and
     * animation choose the portrait; the text index selects from Progress.texts.
     */
    public static short m_nTalkType;
    public static short m_nTalkActorIndex;
    public static short m_nPortraitSide;
    public static short m_nPortraitAnim;
    public static short m_nTalkTextIndex;

    private static Actor m_node;
    private static String m_showString;
    private static short[] m_talk;
    private static int m_dialogTextDrawColor;
    private static int m_lastTextColor;
    /**
     * Start and End bound the part of the current text that is on this page. The update code sets
     * End to the full length, and the draw methods then pull End back to the first character that
     * does not fit, which becomes the next page's Start.
     */
    private static int m_showStringStart;
    private static int m_showStringEnd;
    private static int[] m_dialogRect;
    private static int[] m_choiceRect;
    /**
     * Frames waited in talk type 2 before the talk advances by itself.
     */
    private static int m_talkWaitFrames;
    public static int m_nLastPressedKeys;
    /**
     * Highlighted choice. Of m_totalDialogOptions options, m_handleSelectIndex are visible at
     * once, starting at m_cursorScrollOffset.
     */
    private static int m_cursorIndex;
    private static String[] m_handleSelect2;
    private static String m_mainShowString;
    public static byte m_nQuestionIndex;
    private static short[] m_mainTalk;
    private static byte m_handleSelectIndex;
    private static byte m_totalDialogOptions;
    private static byte m_cursorScrollOffset;
    private static AnimatedSprite m_portrait;
    /**
     * Kill count shown on the level score panel. drawKillCount raises it by one per frame until it
     * reaches m_nLevelKills.
     */
    private static int m_nKills;
    private static int m_nLastKills;
    private static boolean wasPressed;
    /**
     * Main loop flag. Once it is false, paint draws nothing, run leaves its loop and the MIDlet is
     * destroyed. Display.selectExtra and Display.updateExit can clear it.
     */
    private static boolean running;
    private static int[] enterLoadIds;
    /**
     * Animation ids of the stage that was left, as released in load step 1.
     */
    private static int[] m_nLoadAnimations;
    /**
     * Stage left by the last setStage, or -1 before the first one. Load step 1 releases this
     * stage's animations.
     */
    private static int m_nPrevStage;
    /**
     * Stage being loaded or played. It is also the stage part of save-state keys written and read
     * around a stage change.
     */
    public static int enterStage;
    /**
     * NEXT and PREV link the 130 actor slots into two doubly linked lists, with -1 ending a list:
     * the active stack starting at m_nStackTop and the free list starting at m_nNextFreeSlot.
     * activateActor moves the free head to the stack top, and deactivateActor moves a slot back.
     */
    public static int[] NEXT;
    private static int[] PREV;
    public static int m_nStackTop;
    private static int m_nNextFreeSlot;
    /**
     * Next slot in the draw order that drawActors rebuilds every frame, sorted by rising
     * drawLayer.
     */
    private static int[] m_drawNext;
    /**
     * Loop cursor used by tickActorAnimations, drawActors and updateActors. Those loops store the
     * successor here before working on the current actor, so the current actor can leave its list
     * without breaking the walk.
     */
    public static int m_nNextStackSlot;
    /**
     * Slot of each level actor id, or -1 while that actor is not active. initLevel sets every
     * entry to -1.
     */
    public static short m_actor[];
    /**
     * For each actor id, the 256-pixel map cells covered by the rectangle in its record, from
     * computeVisibilityMask. updateActors tests these bits against the viewport's cells before it
     * does the exact overlap test.
     */
    public static long m_visibleMask[];
    public static Actor actors[];
    /**
     * Class used by the next activateActor call with a negative id, set by selectClassForActor. It
     * is cleared once a shell has been made with it.
     */
    private static int m_nForcedClassId;
    /**
     * While set, drawWorld fills the screen white for 4 frames and black for 4 frames in turn.
     * onSequenceCue toggles it.
     */
    public static boolean m_bFlashScreen;
    private static int m_nFlashCount;
    /**
     * Makes the next map.update a full one. initLevel sets it, and every world update clears it.
     */
    private static boolean m_fullMapUpdate;
    /**
     * Track being played, or -1. m_nFrameCount stays -1 until updateTrack sets up the track on its
     * first call, and m_nTrackTick counts ticks, 3 per frame at normal speed.
     */
    public static int m_nTrackIndex;
    public static int m_nFrameCount;
    public static int m_nTrackTick;
    /**
     * m_nTrackActorId is the actor whose active shell endTrack releases. m_trackActor's stat 16399
     * selects the skip rule and the camera rule.
     */
    public static int m_nTrackActorId;
    public static Actor m_trackActor;
    /**
     * Hero position in pixels and the flags passed to saveAndChangeStage. The mode-2 load places
     * the hero from these.
     */
    private static int m_nSaveHeroX;
    private static int m_nSaveHeroY;
    private static int m_nSaveHeroFlags;
    /**
     * Set by saveAndChangeStage. When true, the mode-2 load goes to the script state 16 instead of
     * play.
     */
    private static boolean m_wasEnterStateSave;
    /**
     * Saved actor and tile values under packed keys (see putSaveState). It survives stage loads
     * and is cleared only by resetProgress.
     */
    private static Hashtable m_htSaveStat;
    /**
     * Status bar images by index. 0 is drawn at the top-left corner, 2 is cropped to the health
     * fraction, 3 is a strip of ten equal-width digits for drawNumber, and 6 sits beside the
     * stats[37] count.
     */
    private static Image[] hudImages;
    /**
     * Border frame in four orientations, built from one image with the MIDP transforms: 1 is
     * mirrored and turned 180 degrees (a vertical flip), 2 is mirrored, and 3 is turned 180
     * degrees.
     */
    public static Image[] borderImages;
    public static Image[] leftEdgeImages;
    public static Image[] topEdgeImages;
    /**
     * Title arrows. Index 1 is index 0 mirrored and is drawn on the right of the selected item.
     */
    private static Image[] arrowImages;
    public static Image[] numberImages;
    private static Image m_UIShuxing2;
    /**
     * Vertical offset of the scrolling description in state 20. It starts at the height of the
     * text area, so the text enters from the bottom, drops 2 per frame, and starts over once the
     * whole text has passed the top.
     */
    private static int m_nGap;
    /**
     * Description text area in state 20: x, y, width and height.
     */
    private static int[] m_UIShuxing_rect;
    /**
     * Description index from Progress.getDescriptionIndex. A negative value means nothing is
     * scrolled.
     */
    private static int nSelect;
    private static int reservedTimer;
    /**
     * Set by hideNotify. While it is set, paint draws only the pause screen and waits for the 8192
     * mask, and keyPressed also resumes on key code 7.
     */
    private static boolean m_paused;
    /**
     * Start time of play, pushed forward by each stay in state 7 (see gotoState), so the current
     * time minus this value gives time played without pauses.
     */
    private static long m_lPlayTime;
    private static long m_lPauseStart;
    /**
     * Six ranking rows drawn by drawRanking. The constructor turns null names into empty names
     * with a score of 0.
     */
    public static int[] scoreValue;
    public static String[] scoreName;
    /**
     * Typewriter state of drawWrappedText: characters shown on the current line, total lines,
     * pages of 5 lines, the line within the page, and the page.
     */
    private static int typeCharIndex;
    private static int lineTotal;
    private static int pageTotal;
    private static int lineIndex;
    private static int linePageIndex;
    /**
     * Story page in state 27: 2 for the first image and text, 1 for the second.
     */
    private static short curTextIndex;
    /**
     * Set by drawWrappedText once the last page of a story text has been confirmed; state 27 then
     * moves on.
     */
    private static boolean isCutscene;
    private static Boss m_boss;
    /**
     * While set, state 16 shows the score panel instead of running the script, and drawWorld
     * leaves out the overlay and the effects.
     */
    public static boolean m_bShowLevelScore;
    public static short m_nLevelKills;
    private static String[] m_helpText;
    private static String[] m_aboutText;

    static {
        int[] colorTable = {255, 255, 65280, 16711680, 16777215};
        Font[] fonts = {Fonts.normal, Fonts.medium, Fonts.large};
        int[] fontIds = {0, 1, 2};
        int[] styleIds = {0, 1, 2};
        int[] alignIds = {0, 1, 2};
        m_nKills = 0;
        m_nLastKills = 0;
        wasPressed = false;
        running = true;
        m_nPrevStage = -1;
        enterStage = 0;
        // The four slot arrays all have 130 entries, and initLevel relies on that size with its
        // fixed 129 for the last slot.
        actors = new Actor[130];
        NEXT = new int[130];
        PREV = new int[130];
        m_drawNext = new int[130];
        MapLoader.init();
        m_nForcedClassId = -1;
        m_bFlashScreen = false;
        m_nFlashCount = 0;
        m_fullMapUpdate = true;
        m_htSaveStat = new Hashtable();
        m_nGap = 0;
        m_UIShuxing_rect = new int[]{29, 213, 176, 76};
        reservedTimer = 0;
        m_paused = false;
        scoreValue = new int[6];
        scoreName = new String[6];
        m_boss = new Boss();
        m_bShowLevelScore = false;
        m_nLevelKills = 0;
        m_helpText = null;
        m_aboutText = null;
    }

    /**
     * Loads texts, tables and the shared images, each guarded so that a second instance reuses
     * what is already there. It then sets up the 240 by 320 display and both menus, and starts the
     * frame thread last.
     */
    public MainCanvas() {
        setFullScreenMode(true);

        GameData.loadHeader();
        loadHelpAboutTexts();
        Progress.init();
        GameData.loadTexts();
        GameData.loadTables();
        if (hudImages == null) hudImages = new Image[9];
        if (hudImages[0] == null) hudImages[0] = GameMath.loadImage("face");
        if (hudImages[8] == null) hudImages[8] = GameMath.loadImage("r_hp");
        if (hudImages[2] == null) hudImages[2] = GameMath.loadImage("hp");
        if (hudImages[3] == null) hudImages[3] = GameMath.loadImage("suzi");
        if (hudImages[6] == null) hudImages[6] = GameMath.loadImage("shoulei");
        if (hudImages[7] == null) hudImages[7] = GameMath.loadImage("fengshu");
        if (borderImages == null) borderImages = new Image[4];
        if (borderImages[0] == null) {
            borderImages[0] = GameMath.loadImage("border");
            int imgWidth = borderImages[0].getWidth();
            int imgHeight = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, imgWidth, imgHeight, 1);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, imgWidth, imgHeight, 2);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, imgWidth, imgHeight, 3);
        }
        if (leftEdgeImages == null) leftEdgeImages = new Image[2];
        if (leftEdgeImages[0] == null) {
            leftEdgeImages[0] = GameMath.loadImage("L_edge");
            int imgWidth = leftEdgeImages[0].getWidth();
            int imgHeight = leftEdgeImages[0].getHeight();
            leftEdgeImages[1] = Image.createImage(leftEdgeImages[0], 0, 0, imgWidth, imgHeight, 3);
        }
        if (topEdgeImages == null) topEdgeImages = new Image[2];
        if (topEdgeImages[0] == null) {
            topEdgeImages[0] = GameMath.loadImage("T_edge");
            int imgWidth = topEdgeImages[0].getWidth();
            int imgHeight = topEdgeImages[0].getHeight();
            topEdgeImages[1] = Image.createImage(topEdgeImages[0], 0, 0, imgWidth, imgHeight, 3);
        }
        if (arrowImages == null) arrowImages = new Image[2];
        if (arrowImages[0] == null) {
            arrowImages[0] = GameMath.loadImage("arrow");
            int imgWidth = arrowImages[0].getWidth();
            int imgHeight = arrowImages[0].getHeight();
            arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, imgWidth, imgHeight, 2);
        }
        if (numberImages == null) numberImages = new Image[2];
        if (numberImages[0] == null) numberImages[0] = GameMath.loadImage("num1");
        if (numberImages[1] == null) numberImages[1] = GameMath.loadImage("num2");
        for (int i = 0; i < scoreName.length; i++) {
            if (scoreName[i] == null) {
                scoreName[i] = "";
                scoreValue[i] = 0;
            }
        }
        screenManager = new Display(240, 320);
        Display.setup(1, 2, 6, 7);
        screenManager.init(true, false, true, CMIDlet.instance);
        // buildMenu may return a different array, so entry 3 is written after the call, into the
        // returned array.
        m_items = Display.buildMenu(m_items);
        SoundManager.soundOn = false;
        m_tableItem[2] = "\u6e38\u620f\u8bbe\u7f6e";
        m_items[3] = "\u6e38\u620f\u8bbe\u7f6e";
        // Starts on the splash state. The thread is started only at the end, so paint never runs
        // before the state and settings are in place.
        gotoState(0);
        Settings.load("CS_GAME", 1);
        new Thread(this).start();
    }

    /**
     * First runs the teardown of the state being left and records it in lastState, then stores the
     * new state and runs its setup. Calling it with the current state runs both again, which state
     * 17 uses to measure the pan afresh.
     */
    public static void gotoState(int state) {
        switch (lastState = curState) {
            case 0:
                backgroundImage = null;
                break;

            case 2:
                backgroundImage = null;
                break;

            case 7:
                // Adds the time spent paused in state 7 to the play-time start. Example: play
                // starts at 1000 ms and a pause lasts from 5000 to 8000, so m_lPlayTime becomes
                // 4000, and at 10000 the time played reads 6000.
                m_lPlayTime += System.currentTimeMillis() - m_lPauseStart;
                break;

            case 8:
                Hud.clearWindows();
                break;
            case 9:
                tipLines = null;
                textPage = 0;
                Hud.clearWindows();
                break;
            case 10:
                tipLines = null;
                break;

            case 15:
                if (m_node != null) {
                    m_node = null;
                }
                m_showString = null;
                m_talk = null;
                m_dialogRect = null;

                // The portrait is disposed on leaving, and setup creates one only when the field
                // is null, so every talk builds its own.
                if (m_portrait != null) {
                    m_portrait.dispose();
                    m_portrait = null;
                }
                break;

            case 16:
                // Leaving the script state clears Progress.scriptActive and any pending keys, so a
                // press the script consumed is not seen again by the next state.
                Progress.scriptActive = false;
                InputHandler.clear();
                break;

            case 18:
                InputHandler.clear();
                Hud.removeWindow(Hud.dialogWindow);
                Hud.removeWindow(Hud.choiceWindow);
                break;

            case 21:
                Hud.clearWindows();
                break;
            case 25:
                tipLines = null;
                textPage = 0;
                Hud.clearWindows();
                break;
            case 26:
                tipLines = null;
                textPage = 0;
                Hud.clearWindows();
                break;
            case 27:
                isCutscene = false;
                curTextIndex = 2;
                backgroundImage = null;
                resetStory();
                break;
            default:
                break;
        }

        curState = state;
        switch (state) {
            case 0:
                return;

            case 2:
                // Back at the title, the countdown timer is cleared, unpaused and hidden.
                runTime = 0;
                timerPaused = false;
                showTimer = false;
                tipLines = null;
                SoundManager.playMusic(0);
                confirmingNewGame = false;
                menuIndex = 0;
                backgroundImage = GameMath.loadImage("fengmian");
                return;

            case 3:
                // Picks a random loading tip, resets both progress counters, then starts the
                // loader thread that runs runLoadStep.
                tipIndex = GameMath.random(0, tips.length - 1);
                tipLines = null;
                tipLines = GameMath.wrapText(tips[tipIndex], Fonts.normal, 200);
                loadStep = 0;
                loadedCount = 0;
                (new StageLoader()).start();
                return;

            case 4:
                AnimationLoader.images = GameData.animationImages;
                return;

            case 7:
                m_lPauseStart = System.currentTimeMillis();
                return;

            case 8:
                // Yes/no box for the exit state, with the cursor starting on the second option.
                m_handleSelect2 = (new String[]
                    {"\u662f", "\u5426"});
                setDialogRange((byte) 2, (byte) m_handleSelect2.length);
                m_cursorIndex = 1;
                Hud.dialogWindow = Hud.createWindow(15, 107, 210, 106, 1, Hud.defaultStyle, 3);
                return;

            case 9:
                textPage = 0;
                tipLines = null;
                // Only the first help entry is shown, wrapped to 200 px. It comes from the file
                // read in loadHelpAboutTexts.
                tipLines = GameMath.wrapText(m_helpText[0], Fonts.normal, 200);
                return;

            case 10:
                textPage = 0;
                tipLines = null;
                // The about text is wrapped wider than help, at 230 px.
                tipLines = GameMath.wrapText(m_aboutText[0], Fonts.normal, 230);
                return;

            case 15: {
                // Looks up the speaker, its text and that text's marks. The marks come in triples
                // that drawDialogText reads.
                m_node = Progress.getActor(m_nTalkActorIndex);
                m_showString = Progress.texts[m_nTalkTextIndex];
                m_talk = Progress.textMarks[m_nTalkTextIndex];

                short portraitAnim;
                // -1 means no portrait. Otherwise the portrait uses the shared portrait animation
                // with the given action, standing at y 238.
                if ((portraitAnim = m_nPortraitAnim) != -1) {
                    short animationId = GameData.portraitAnimId;
                    // Portrait x is 80 for side 0 and 180 for side 1.
                    int portraitX = 80;

                    if (m_nPortraitSide == 1) {
                        portraitX = 180;
                    }
                    if (m_portrait == null) {
                        m_portrait = new AnimatedSprite(GameData.animations[animationId], portraitX, 238, portraitAnim);
                    }
                }

                m_showStringStart = 0;

                // End starts at the full length, and drawDialogText pulls it back to what fits in
                // two lines.
                m_showStringEnd = m_showString.length();
                m_dialogTextDrawColor = 16777215;

                switch (m_nTalkType) {
                    case 0:
                    case 2:
                    case 3:
                        Hud.dialogWindow = Hud.createWindow(20, 252, 200, 54, 6, Hud.defaultStyle, 3);

                        // Index 0 is never read; indexes 1 to 4 are x, y, width and height for
                        // drawDialogText.
                        m_dialogRect = (new int[]
                            {
                                0, 20, 252, 190, 54
                            });
                        return;

                    case 1:
                        Hud.dialogWindow = Hud.createWindow(20, 123, 180, 54, 6, Hud.defaultStyle, 3);

                        m_dialogRect = (new int[]
                            {
                                0, 25, 123, 170, 74
                            });
                        break;

                    default:
                        break;
                }

                return;
            }

            case 16:
                return;

            case 17: {
                // + binds tighter than <<, so this is the viewport centre in pixels times 256.
                // Example: viewport x 100 on a 240-wide screen gives 220 px, stored as 56320.
                cameraX = Viewport.x + Fonts.screenWidth / 2 << 8;
                cameraY = Viewport.y + Fonts.screenHeight / 2 << 8;
                int angle = GameMath.angleOf(targetX - cameraX, targetY - cameraY);
                // panSpeed is in 1/256 px per frame: 1280 moves 5 px per frame.
                cameraStepX = GameMath.cosOf(panSpeed, angle);
                cameraStepY = GameMath.sinOf(panSpeed, angle);
                if (panSpeed <= 0) panSpeed = 1280;
                // Frames needed are the distance in pixels divided by whole pixels per frame.
                // Example: a target 100 px away at panSpeed 1280 (5 px per frame) takes 20 frames,
                // while anything under 5 px gives 0 and state 17 hands back to the script on its
                // first frame.
                cameraFrames = GameMath.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8) / (panSpeed >> 8);
                return;
            }

            case 18:
                m_mainShowString = GameData.choiceTexts[m_nQuestionIndex];
                m_mainTalk = GameData.choiceTalkMarks[m_nQuestionIndex];
                m_handleSelect2 = GameData.choiceOptions[m_nQuestionIndex];
                m_showStringStart = 0;
                m_showStringEnd = m_mainShowString.length();

                // With two options or fewer, all are visible; with three or more, three are
                // visible and the list scrolls.
                if (m_handleSelect2.length >= 3) {
                    setDialogRange((byte) 3, (byte) m_handleSelect2.length);
                } else {
                    setDialogRange((byte) 2, (byte) m_handleSelect2.length);
                }
                Hud.dialogWindow = Hud.createWindow(10, 230, 220, 80, 6, Hud.defaultStyle, 3);

                m_dialogRect = (new int[]
                    {
                        0, 10, 230, 220, 80
                    });
                Hud.choiceWindow = Hud.createWindow(50, 128, 140, 64, 6, Hud.defaultStyle, 3);

                m_choiceRect = (new int[]
                    {
                        0, 50, 128, 140, 64
                    });

                // Clears keys so that the press which opened the choice does not also pick an
                // option.
                InputHandler.clear();
                return;

            case 20:
                if (m_UIShuxing2 == null) {
                    m_UIShuxing2 = GameMath.loadImage("UIshuxing");
                }
                nSelect = Progress.getDescriptionIndex();
                // The scroll offset starts at the area height (76), so the description enters from
                // the bottom edge.
                m_nGap = m_UIShuxing_rect[3];
                return;

            case 21:
                return;

            case 22:
                return;

            case 23:
                keyDelay = 30;
                return;

            case 25:
                Hud.dialogWindow = Hud.createWindow(10, 16, 220, 288, 1, Hud.defaultStyle, 3);
                break;

            case 27:
                backgroundImage = GameMath.loadImage("story");
                curTextIndex = 2;
                // The transition starts only when the story image has loaded.
                if (backgroundImage != null) {
                    Hud.startTransition(0, 0, 240, 0, 16, false);
                    Hud.setTransitionType((byte) 0);
                }
                return;

            case 28:
                return;

            case 29:
                SoundManager.stopMusic();
                // Music stops before the purchase dialog takes over the screen.
                Display.startPurchase();
                return;

            default:
                break;
        }
    }

    /**
     * Handles the title menu. While a message box is up, only that box reads keys. Otherwise the
     * 20480 mask runs the selected entry, and moveSelection handles the 5 and 10 masks.
     */
    private static void updateMenu() {
        int selected = menuIndex;

        if (noSave) {
            if (InputHandler.anyKeyPressed()) noSave = false;
        } else if (confirmingNewGame) {
            if (InputHandler.isPressed(20480)) {
                InputHandler.clear();
                gotoState(27);
                confirmingNewGame = false;
            }

            if (InputHandler.isPressed(8192)) {
                InputHandler.clear();
                confirmingNewGame = false;
            }
        } else if (InputHandler.isPressed(20480)) {
            Display.handleKey(0);

            switch (selected) {
                case 0:
                    // With a save present, a new game asks for confirmation first, because
                    // resetProgress wipes the saved-state table, flags and score.
                    if (Settings.hasSave()) {
                        confirmingNewGame = true;
                        break;
                    }
                    gotoState(27);
                    break;

                case 1:
                    if (Settings.hasSave()) {
                        Settings.load("CS_GAME", 1);
                        // Reloads the settings record, then starts enterStage from its beginning
                        // in game mode 1.
                        gameMode = 1;
                        setStage(enterStage);
                        break;
                    }
                    noSave = true;
                    break;

                case 2:
                    // Display.selectExtra's result becomes the main loop flag, so a false result
                    // ends the game.
                    running = Display.selectExtra();
                    break;

                case 3:
                    gotoState(21);
                    break;
                case 4:
                    gotoState(9);
                    break;
                case 5:
                    gotoState(10);
                    break;

                case 6:
                    gotoState(8);
                    break;

                default:
                    break;
            }
        }

        if (!confirmingNewGame && !noSave) moveSelection(m_items);
    }

    /**
     * Moves menuIndex one entry back for the 5 mask or one entry forward for the 10 mask, wrapping
     * at both ends and stepping past null entries. Example: with entries 0 to 6 and entry 2 null,
     * moving back from 3 lands on 1. At least one entry must be non-null, or the loops never end.
     */
    private static void moveSelection(String aArray1[]) {
        if (InputHandler.isPressed(5)) {
            menuIndex = (menuIndex == 0) ? aArray1.length - 1 : --menuIndex;

            while (aArray1[menuIndex] == null) {
                menuIndex = (menuIndex == 0) ? aArray1.length - 1 : --menuIndex;
            }
        } else if (InputHandler.isPressed(10)) {
            menuIndex = (menuIndex == aArray1.length - 1) ? 0 : ++menuIndex;

            while (aArray1[menuIndex] == null) {
                menuIndex = (menuIndex == aArray1.length - 1) ? 0 : ++menuIndex;
            }
        }
    }

    /**
     * Left label at the bottom-left, right label at the bottom-right, one line above the 320-pixel
     * bottom edge.
     */
    private static void drawSoftKeys(Graphics graphics, String s1, String s2) {
        GameMath.drawOutlinedText(graphics, s1, 0, 320 - Fonts.lineHeight, 20, 0, 16777215);
        GameMath.drawOutlinedText(graphics, s2, 240, 320 - Fonts.lineHeight, 24, 0, 16777215);
    }

    /**
     * Builds a fresh level from loaded data. It fills every slot with a new shell, puts the kept
     * hero in slot 0, and links all 130 slots into the free list. Then it computes each level
     * actor's cell mask, activates level actor 0, resets camera, scripts and HUD, draws the map in
     * full, binds the boss and saves the settings. It needs the map and the actor records, so only
     * updateLoading calls it.
     */
    private static void initLevel() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].animation != null) {
                actors[i].animation.dispose();
                actors[i].animation = null;
            }
        }

        if (player == null) {
            player = new Player();
        }

        player.animation = null;
        actors[0] = player;

        // Free list 0, 1, ..., 129, with PREV as its mirror; the active stack starts empty.
        for (int i = 0; i < 130; i++) {
            NEXT[i] = i + 1;
            PREV[i] = i - 1;
            actors[i].slot = -1;
        }

        PREV[0] = -1;
        NEXT[129] = -1;
        m_nStackTop = -1;
        m_nNextFreeSlot = 0;

        for (int i = 0; i < GameData.actorCount; i++) {
            m_actor[i] = -1;
            readActorRect(i, Actor.boxA);
            m_visibleMask[i] = computeVisibilityMask(Actor.boxA);
        }

        Viewport.locked = false;
        Hud.reset();
        // Forced, so level actor 0 is created even when its record carries the flag that blocks
        // normal activation. It lands in slot 0, the free-list head that holds the player, and the
        // player shell is kept when the class falls to activateActor's default case.
        activateActor(0, true);
        player.reset();
        Actor.cameraFlags = 0;
        Progress.scriptActive = false;
        player.updateCamera();
        Viewport.update(false);
        Progress.actionCount = 0;
        Progress.moveCount = 0;
        m_fullMapUpdate = true;
        Hud.offsetY = 0;
        Hud.offsetX = 0;
        InputHandler.clear();
        // m_fullMapUpdate is true here, so the first map update after a load is a full one.
        map.update(Viewport.x, Viewport.y, m_fullMapUpdate);
        m_lPlayTime = System.currentTimeMillis();
        // The boss binding is redone from the new level's records.
        m_nTargetActorIndex = -1;
        m_boss.resetState();
        bindBoss();
        Settings.save("CS_GAME", 1);
        System.gc();
    }

    private static void updateLoading() {
        // loadedCount advances once here and once in drawLoading each frame, and drawLoading caps
        // it at loadStep. Loading therefore finishes only when the loader step count has reached 100
        // and the bar has caught up.
        if (++loadedCount >= 100 && loadStep >= 100) {
            loadedCount = 0;
            m_bCommandListening[0] = true;
            m_bCommandListening[1] = false;
            m_bCommandListening[2] = false;

            // Flags of type 2 are cleared on every stage load. Other flag types survive until
            // resetProgress.
            for (int i = 0; i < Progress.flags.length; i++) {
                if (Progress.flagTypes[i] == 2) Progress.flags[i] = 0;
            }

            m_trackActor = null;
            m_nSelectedWeapon = 0;
            switch (gameMode) {
                case 0:
                    initLevel();
                    // A new hero: no stats kept from an earlier game or the save.
                    player.stats = new short[player.stats.length];
                    player.startOnStage();
                    Player.score = 0;
                    Player.items[3] = 0;
                    gotoState(4);
                    break;
                case 1:
                    initLevel();
                    // Hero stats are kept, and only the stage-start position and the camera are
                    // set.
                    player.startOnStage();
                    player.updateCamera();
                    Viewport.update(false);
                    gotoState(4);
                    break;
                case 2: {
                    initLevel();
                    // The saved point is in pixels, and the saved flags give the facing.
                    player.setPosition(m_nSaveHeroX, m_nSaveHeroY);
                    player.setFacing(Actor.directionOf(m_nSaveHeroFlags));
                    player.playAction(0, -1, true);
                    // One actor update first activates the actors around the hero, so the saved
                    // values below can reach them through m_actor.
                    updateActors();
                    int stage = enterStage;
                    Enumeration keyEnumeration = m_htSaveStat.keys();
                    // keys pack type (2 bits), stage (6 bits) and actor id or tile position (24 bits)
                    while (keyEnumeration.hasMoreElements()) {
                        String key;
                        int packed;
                        // Key example: type 0, stage 3 and id 17 pack to 3 << 24 | 17 = 50331665,
                        // and shifting right by 24 and masking with 63 gives back 3. Entries saved
                        // for other stages are skipped.
                        if (stage != ((packed = Integer.parseInt(key = (String) keyEnumeration.nextElement())) >> 24
                            & 0x3f)) {
                            continue;
                        }
                        int type = packed >> 30 & 3;
                        int id = packed & 0xffffff;
                        short[] values = (short[]) m_htSaveStat.get(key);
                        switch (type) {
                            case 0:
                                // values holds the state-word fields first and the stat fields
                                // after, in the order getSavedFields lists them, exactly as
                                // saveAndChangeStage wrote them.
                                if (m_actor[id] >= 0) {
                                    Actor actor;
                                    byte[][] fields;
                                    if ((actor = actors[m_actor[id]]) != null && actor.hasFlags(-2147483628)
                                        && (fields = actor.getSavedFields()) != null) {
                                        int valueIndex = 0;

                                        if (fields[0] != null) {
                                            int length = fields[0].length;
                                            for (int f = 0; f < length; f++) {
                                                short value = values[valueIndex++];
                                                // Field numbers 2, 8, 9, 7 and 3 also go into the
                                                // live fields: flags, position in pixels (shifted
                                                // back to 1/256 px), animation and action. These are
                                                // the same five fields that saveAndChangeStage
                                                // copies in before saving.
                                                Actor.setStateWordOf(actor.actorId, fields[0][f], value);
                                                if (fields[0][f] == 2) {
                                                    actor.stateFlags = value;
                                                } else if (fields[0][f] == 8) {
                                                    actor.posX = value << 8;
                                                } else if (fields[0][f] == 9) {
                                                    actor.posY = value << 8;
                                                } else if (fields[0][f] == 7) {
                                                    actor.animId = value;
                                                    actor.setAnimation(actor.animId);
                                                } else if (fields[0][f] == 3) {
                                                    actor.actionId = value;
                                                    actor.setAction(actor.actionId);
                                                }
                                            }
                                        }
                                        // Stats are restored only when the actor lacks the
                                        // -2147483520 flags.
                                        if (!actor.hasFlags(-2147483520) && fields[1] != null) {
                                            int length = fields[1].length;
                                            for (int f = 0; f < length; f++) {
                                                actor.stats[fields[1][f]] = values[valueIndex++];
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // An entry whose actor is not active now is passed over; the rest
                                // are still restored.
                                break;

                            case 1:
                                // A tile entry's id holds two 12-bit coordinates, high half then
                                // low half, which are passed to setTile together with values[0]
                                // and values[1]. Example: id 0x005003 gives 5 and 3.
                                map.tileMap.setTile(values[0], id >> 12 & 0xfff, id & 0xfff, values[1]);
                                continue;
                            default:
                                continue;
                        }
                    }
                    player.updateCamera();
                    Viewport.update(false);
                    // A stage change made by saveAndChangeStage resumes the script that caused it,
                    // not free play.
                    if (m_wasEnterStateSave) {
                        gotoState(16);
                        break;
                    }
                    gotoState(4);
                    break;
                }
                default:
                    break;
            }

            // Hud.params[6] is 1 only on stage 0.
            if (enterStage == 0) {
                Hud.params[6] = 1;
            } else {
                Hud.params[6] = 0;
            }

            InputHandler.clear();
            Viewport.update(false);
            Settings.save("CS_GAME", 1);
            SoundManager.playMusic(0);
        }
    }

    /**
     * Draws the tip page and a bar that is 219 px wide at 100. loadedCount is also raised here, so
     * the bar can move two units per frame but never passes loadStep. Example: loadedCount 50
     * fills 50 * 219 / 100 = 109 px.
     */
    private static void drawLoading(Graphics graphics) {
        fillScreen(graphics, 0);
        drawTextPage(graphics);

        Graphics gfx = graphics;
        loadedCount = Math.min(++loadedCount, loadStep);
        gfx.setColor(16777215);
        gfx.drawRoundRect(10, 290, 220, 20, 10, 10);
        int width = loadedCount * 219 / 100;
        gfx.setColor(16711680);
        gfx.fillRoundRect(11, 291, width, 19, 9, 9);
    }

    private static void drawHelpPage(Graphics graphics) {
        fillScreen(graphics, 0);
        drawTextPage(graphics);
        drawSoftKeys(graphics, "", "\u8fd4\u56de");
    }

    private static void drawTextPage(Graphics graphics) {
        textTotal = (tipLines.length - 1) / 8 + 1;
        // A page out of range is folded back into range, so -1 becomes the last page.
        if (textPage >= textTotal || textPage < 0) {
            textPage = (textPage + textTotal) % textTotal;
        }
        int first = textPage << 3;
        // The 8 rows, each lineHeight + 5 tall, are centred on Fonts.centerY.
        int top = Fonts.centerY - 4 * (Fonts.lineHeight + 5);

        for (int k = 0; k < 8 && first + k < tipLines.length; k++) {
            GameMath.drawOutlinedText(graphics, tipLines[first + k], Fonts.centerX, top + (Fonts.lineHeight + 5) * k, 33, 0, 16777215);
        }
        if (textPage != 0) {
            GameMath.drawOutlinedText(graphics, "<<", Fonts.centerX - Fonts.arrowOffset, 300, 40, 0, 16777215);
        }
        if (textPage != textTotal - 1) {
            GameMath.drawOutlinedText(graphics, ">>", Fonts.centerX + Fonts.arrowOffset, 300, 36, 0, 16777215);
        }
    }

    private static void drawAboutPage(Graphics graphics) {
        fillScreen(graphics, 0);
        drawTextPage(graphics);
        drawSoftKeys(graphics, "", "\u8fd4\u56de");
    }

    /**
     * Pause menu: entry 0 resumes play, 1 opens help, 2 opens the settings state, and 3 asks
     * before going to the title (state 99). Leaving state 7 adds the paused time to the play
     * clock.
     */
    private static void updateOptionsMenu() {
        moveSelection(m_tableItem);
        if (InputHandler.isPressed(20480)) {
            Display.handleKey(0);
            switch (menuIndex) {
                case 0:
                    gotoState(4);
                    return;
                case 1:
                    gotoState(9);
                    return;
                case 2:
                    gotoState(21);
                    return;
                case 3:
                    gotoState(99);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the frozen world under a translucent fill, then the pause entries centred on the
     * screen with the selected one in a different colour.
     */
    private static void drawOptionsMenu(Graphics graphics) {
        drawWorld(graphics);
        GameMath.fillAlphaRect(graphics, 0, 0, 240, 320, -2143272896);
        int j = 0;
        // The start y centres the list on 160, and a null entry takes no row, so the entries after
        // it move up one row. Example: 4 entries with lineHeight 16 start at 160 - 2 * 21 = 118.
        int k = 160 - m_tableItem.length / 2 * (Fonts.lineHeight + 5);
        for (int i = 0; i < m_tableItem.length; i++) {
            if (m_tableItem[i] == null) {
                j -= Fonts.lineHeight + 5;
            } else GameMath.drawOutlinedText(graphics, m_tableItem[i], Fonts.centerX, k + (Fonts.lineHeight + 5) * i + j, 17,
                ((menuIndex == i) ? 16711680 : 0), 16777215);
        }
        graphics.setColor(16777215);
        GameMath.drawOutlinedText(graphics, "\u786e\u5b9a", 5, 315, 36, 0, 16777215);
    }

    /**
     * One frame of play. The 8192 mask opens the pause menu. In Display mode 2 without a purchase,
     * a hero at x 500 px or more on any stage after 0 is sent to the purchase state 29. A trigger
     * that starts a script ends the frame; otherwise the world updates.
     */
    private static void updateGameplay() {
        if (InputHandler.isPressed(8192)) {
            InputHandler.clear();
            gotoState(7);
            return;
        }

        int minHeroX = 500;
        int requiredMode = 1;
        int farEnough = 0;
        int i;
        if (Display.mode == 2 && !Display.purchased) {
            if (enterStage > 0 && player.posX >> 8 >= 500) {
                farEnough = 1;
            }
            i = farEnough;
        } else {
            i = 0;
        }
        if (i != 0) {
            gotoState(29);
            return;
        }
        // The hero entering an event zone, or the stage's start, runs its script in state 16.
        if (Progress.checkTriggers()) {
            return;
        }

        // Read before updateWorld, so the skip below applies only to a track that was already
        // running when the frame began.
        int run = (m_nTrackIndex >= 0) ? 1 : 0;
        updateWorld();
        // The skip runs updateWorld until endTrack sets m_nTrackIndex to -1, playing the rest of
        // the track within one frame.
        if ((m_trackActor != null) && (m_trackActor.getStat(16399) == 0) &&
            (run != 0) && InputHandler.isPressed(4096)) {
            while ((m_nTrackIndex >= 0) && (m_nFrameCount >= 0)) updateWorld();
        }
    }

    /**
     * Draws the play screen plus the action bar. Its images are loaded on first use. The three
     * weapon icons are drawn 26 px apart, the selected one is drawn again from the second image,
     * and the Player.items[3] count is drawn with the digit strip.
     */
    private static void drawGameHud(Graphics graphics) {
        drawPlayScreen(graphics);
        Graphics gfx = graphics;
        if (ui_actionBar == null) ui_actionBar = GameMath.loadImage("UI1");
        if (m_imgSelectBox == null) m_imgSelectBox = GameMath.loadImage("SelectBox");
        if (m_imgWeapon1 == null) m_imgWeapon1 = GameMath.loadImage("Weapons1");
        if (m_imgWeapon2 == null) m_imgWeapon2 = GameMath.loadImage("Weapons2");
        if (m_imgBulletCount == null) m_imgBulletCount = GameMath.loadImage("BulletCount");
        if (m_imgNumberBig == null) m_imgNumberBig = GameMath.loadImage("LNumbers");
        if (m_imgWeakHeroHint == null) m_imgWeakHeroHint = GameMath.loadImage("danger");
        gfx.setClip(0, 0, 240, 320);

        gfx.drawImage(ui_actionBar, 0, 320, 36);

        for (int i = 0; i < 3; i++) {
            gfx.drawRegion(m_imgWeapon1, i * 25 + 1, 0, 23, 21, 0, 4 + i * 26, 294, 0);
        }

        gfx.drawRegion(m_imgWeapon2, m_nSelectedWeapon * 25, 0, 25, 21, 0, 4 + m_nSelectedWeapon * 25, 294, 0);
        gfx.drawRegion(m_imgWeapon2, 77, 0, 23, 21, 0, 171, 294, 0);
        gfx.setColor(16777215);
        GameMath.drawNumber(gfx, hudImages[3], String.valueOf(Player.items[3]), new int[]
            {
                0, 119, 300, 100, hudImages[3].getHeight()
            });
        // The warning blinks while stats[1] is under a third of stats[2]. Example: with a maximum
        // of 90, it shows at 29 or less.
        if (player.stats[1] < player.stats[2] / 3) {
            gfx.drawRegion(m_imgWeakHeroHint, 0, danger % 2 * 30, 84, 30, 0, 0, 46, 0);
        }
        danger++;
    }

    /**
     * Draws the world, the HUD effects, windows and panels, and the countdown while showTimer is
     * set.
     */
    private static void drawPlayScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        Hud.update();
        drawWorld(graphics);
        Hud.drawEffects(graphics);
        Hud.drawWindows(graphics);
        Hud.drawPanels(graphics);
        if (showTimer) {
            graphics.setClip(0, 0, 240, 320);
            if (timerColor) {
                graphics.setColor(16777215);
                timerColor = false;
            } else {
                graphics.setColor(10027059);
                timerColor = true;
            }

            graphics.setFont(Fonts.large);
            String s = "";
            // The countdown is shown in hours, minutes and seconds, and leading parts that are
            // zero are left out. Example: 3725000 ms gives 1, 2 and 5.
            long l1 = runTime / 1000L;
            if (l1 / 3600L > 0L) {
                s = s + l1 / 3600L + "\u5c0f\u65f6";
                l1 %= 3600L;
            }
            if (l1 / 60L > 0L) {
                s = s + l1 / 60L + "\u5206";
                l1 %= 60L;
            }

            s = s + l1 + "\u79d2";
            graphics.drawString(s, 120, 60, 33);
            graphics.setFont(Fonts.normal);
            // The countdown runs only while frames are drawn, so it stops during pauses and in
            // states that do not call drawPlayScreen.
            if (!timerPaused) runTime -= 70;
            if (runTime < 0) {
                showTimer = false;
                gotoState(23);
            }
        }
    }

    /**
     * World step for track playback in state 19: actors, then the track, then the map. Unlike
     * updateWorld, it leaves the overlay alone and lets updateTrack move the viewport.
     */
    private static void updateGame() {
        updateActors();
        updateTrack();

        map.update(Viewport.x, Viewport.y, m_fullMapUpdate);
        m_fullMapUpdate = false;
    }

    /**
     * Sets how many options are visible and how many exist, and puts the cursor and the scroll
     * back at the top.
     */
    private static void setDialogRange(byte limit, byte max) {
        m_handleSelectIndex = limit;
        m_totalDialogOptions = max;
        m_cursorIndex = 0;
        m_cursorScrollOffset = 0;
    }

    /**
     * Choice state. Actors keep animating but do not move. The 1 and 2 masks move the cursor with
     * wrap-around, the 8 mask pages the question text, and the 16384 mask stores the choice in
     * GameData.choiceResults and returns to the script state.
     */
    private static void updateDialog() {
        tickActorAnimations();
        if (!Hud.windowReady) return;

        if (!InputHandler.isPressed(1) && !InputHandler.isHeld(1)) {
            if (InputHandler.isPressed(2) || InputHandler.isHeld(2)) {
                // Scroll example with 5 options and 3 visible: moving down to 3 sets the offset to
                // 1 (showing 1 to 3), moving to 4 sets 2, and moving down from 4 reaches 5, which
                // wraps to option 0 with offset 0.
                if (++m_cursorIndex >= m_handleSelectIndex && m_cursorIndex <= m_totalDialogOptions
                    && m_cursorScrollOffset + m_handleSelectIndex < m_totalDialogOptions) {
                    m_cursorScrollOffset++;
                }
                if (m_cursorIndex == m_handleSelect2.length) {
                    m_cursorIndex = 0;
                    m_cursorScrollOffset = 0;
                }
                InputHandler.clear();
            }
        } else {
            // Up past the top of the visible window scrolls back by one.
            if (--m_cursorIndex < m_totalDialogOptions - m_handleSelectIndex
                && m_cursorIndex < m_cursorScrollOffset) {
                m_cursorScrollOffset--;
            }
            // Moving up from 0 wraps to the last option and scrolls to the last full window, which
            // is 5 - 3 = 2 in the example above.
            if (m_cursorIndex == -1) {
                m_cursorIndex = m_handleSelect2.length - 1;
                m_cursorScrollOffset = (byte) (m_totalDialogOptions - m_handleSelectIndex);
            }
            InputHandler.clear();
        }
        if (InputHandler.isPressed(8)) {
            // Both branches set End to the full length for drawDialog to trim. After the last
            // page, the text starts over from 0.
            if (m_showStringEnd == m_mainShowString.length()) {
                m_showStringStart = 0;
                m_showStringEnd = m_mainShowString.length();
            } else {
                m_showStringStart = m_showStringEnd;
                m_showStringEnd = m_mainShowString.length();
            }
            InputHandler.clear();
        }
        if (InputHandler.isPressed(16384)) {
            GameData.choiceResults[m_nQuestionIndex] = m_cursorIndex;
            gotoState(16);
            InputHandler.clear();
        }
    }

    /**
     * Draws the question text into m_dialogRect, at most 4 lines per page, applying the text marks
     * as it goes, and then draws the visible options.
     */
    private static void drawDialog(Graphics graphics) {
        drawPlayScreen(graphics);
        if (Hud.windowReady) {
            String text = m_mainShowString;
            short marks[] = m_mainTalk;
            int rect[] = m_dialogRect;
            int outlineColor = 65535;
            int maxLines = 4;
            int x = rect[1];
            int y = rect[2] + 3;
            int lines = 0;
            graphics.setColor(m_dialogTextDrawColor);
            graphics.setFont(Fonts.normal);
            for (int pos = m_showStringStart; pos < m_showStringEnd; pos++) {
                int newLine = 0;
                int markOffset = 0;
                int markCount = 0;
                // Marks are triples of position, kind and argument, and only the first triple at a
                // position is applied. Kind 0 breaks the line, 2 switches colour and font to the
                // style in the argument, 3 returns to style 0, and 1 is ignored here.
                while (markCount < marks.length / 3) {
                    if (pos != marks[markOffset]) {
                        markOffset += 3;
                        markCount++;
                        continue;
                    }
                    switch (marks[markOffset + 1]) {
                        case 0:
                            newLine = 1;
                            break;
                        case 1:
                            break;
                        case 2: {
                            short style = marks[markOffset + 2];
                            graphics.setColor(getColorForSign(style));
                            graphics.setFont(getFontForSign(style));
                            break;
                        }
                        case 3:
                            graphics.setColor(getColorForSign(0));
                            graphics.setFont(getFontForSign(0));
                            break;
                        default:
                            System.out.println((new StringBuffer()).append("matchDialogSign():no match the dialog text sign = ").append(marks[markCount + 1]).toString());
                            break;
                    }
                    break;
                }
                char c = text.charAt(pos);
                // At the fourth line break, End is pulled back to this character, which also ends
                // the loop; the next page starts here.
                if ((newLine != 0) || (x + graphics.getFont().charWidth(c) > rect[1] + rect[3])) {
                    lines++;
                    x = rect[1];
                    y += Fonts.lineHeight;
                    if (lines >= maxLines) {
                        m_showStringEnd = pos;
                        continue;
                    }
                }
                // Four copies offset by one pixel are drawn in the outline colour, then the glyph
                // in the current colour on top.
                m_lastTextColor = graphics.getColor();
                graphics.setColor(outlineColor);
                graphics.drawChar(c, x + 1, y, 20);
                graphics.drawChar(c, x - 1, y, 20);
                graphics.drawChar(c, x, y + 1, 20);
                graphics.drawChar(c, x, y - 1, 20);
                graphics.setColor(m_lastTextColor);
                graphics.drawChar(c, x, y, 20);
                x += graphics.getFont().charWidth(c);
                // Reaching the last character sets End to the full length, which the update code
                // reads as the last page.
                if (pos == text.length() - 1) {
                    m_showStringEnd = text.length();
                }
            }
            drawChoices(graphics, m_choiceRect, 65535, 11010048);
        }
    }

    /**
     * Draws the visible window of options, starting at m_cursorScrollOffset, one per line, with
     * the cursor row in a different text colour.
     */
    private static void drawChoices(Graphics graphics, int rect[], int textColor, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int lineHeight = Fonts.lineHeight;
        for (int k1 = m_cursorScrollOffset; k1 < m_handleSelectIndex + m_cursorScrollOffset; k1++) {
            if (m_cursorIndex == k1) {
                GameMath.drawTextInBox(graphics, m_handleSelect2[k1], x, y + lineHeight * (k1 - m_cursorScrollOffset), width, Fonts.lineHeight, 126, 11010048);
            } else {
                GameMath.drawTextInBox(graphics, m_handleSelect2[k1], x, y + lineHeight * (k1 - m_cursorScrollOffset), width, Fonts.lineHeight, 65535, 11010048);
            }
        }
    }

    /**
     * Advances only the animation of every active actor, without game logic. It keeps the scene
     * alive while talk and choice windows are open.
     */
    public static void tickActorAnimations() {
        for (int i = m_nStackTop; i >= 0; i = m_nNextStackSlot) {
            m_nNextStackSlot = NEXT[i];
            actors[i].tickAnimation();
        }
    }

    /**
     * Talk state. It waits for the window to open; after that, the 16384 mask shows the next page
     * or, after the last page, closes the window and returns to the script state 16.
     */
    private static void updateTalk() {
        tickActorAnimations();
        if (!Hud.windowReady) {
            return;
        }
        switch (m_nTalkType) {
            case 2:
                if (InputHandler.isPressed(16384)) {
                    m_talkWaitFrames = 0;
                    break;
                }
                // this talk type advances by itself after a short delay
                if (++m_talkWaitFrames > 18) {
                    m_talkWaitFrames = 0;
                    InputHandler.keys |= 0x4000;
                }
                break;
            default:
                break;
        }

        if (InputHandler.isPressed(16384)) {
            if (m_showStringEnd == m_showString.length()) {
                Hud.closeWindow(Hud.dialogWindow);
                gotoState(16);
            } else {
                m_showStringStart = m_showStringEnd;
                m_showStringEnd = m_showString.length();
                // The next page starts in the colour of the last drawn character, so a style that
                // spans the page break carries over.
                m_dialogTextDrawColor = m_lastTextColor;
            }
            InputHandler.clear();
        }
    }

    /**
     * Types 0 and 3 draw the portrait and the text, with the portrait turned to face the other way
     * on side 1. Type 1 draws the text only, and type 2 draws only the play screen.
     */
    private static void drawTalk(Graphics graphics) {
        drawPlayScreen(graphics);
        switch (m_nTalkType) {
            case 0:
            case 3:
                if (m_nPortraitSide == 0) {
                    if (Hud.windowReady) {
                        drawSpriteStep(graphics, m_portrait);
                        drawDialogText(graphics, 2, -1, m_dialogRect, 2302755);
                        return;
                    }
                    break;
                }
                if (Hud.windowReady) {
                    if (m_portrait != null) {
                        m_portrait.setFacing(-1);
                    }
                    drawSpriteStep(graphics, m_portrait);
                    drawDialogText(graphics, 2, -1, m_dialogRect, 2302755);
                    return;
                }
                break;

            case 1:
                if (Hud.windowReady) {
                    drawDialogText(graphics, 2, -1, m_dialogRect, 2302755);
                }
                break;

            case 2:
                return;

            default:
                break;
        }
    }

    /**
     * Handles marks like drawDialog, but with two lines per page, outlined in 2302755. Kind-1
     * marks set the speaker's bubble to the argument minus 1.
     */
    private static void drawDialogText(Graphics graphics, int i,
                                       int j, int rect[], int k) {
        int x = rect[1] + 8;
        int y = rect[2] + 8;
        int lines = 0;
        graphics.setColor(m_dialogTextDrawColor);
        graphics.setFont(Fonts.normal);
        for (int pos = m_showStringStart; pos < m_showStringEnd; pos++) {
            int newLine = 0;
            int markOffset = 0;
            int markCount = 0;
            while (markCount < m_talk.length / 3) {
                if (pos != m_talk[markOffset]) {
                    markOffset += 3;
                    markCount++;
                    continue;
                }
                switch (m_talk[markOffset + 1]) {
                    case 0:
                        newLine = 1;
                        break;
                    case 1:
                        if (m_node != null) {
                            m_node.setBubble(m_talk[markOffset + 2] - 1);
                        }
                        break;
                    case 2: {
                        short s = m_talk[markOffset + 2];
                        graphics.setColor(getColorForSign(s));
                        graphics.setFont(getFontForSign(s));
                        break;
                    }
                    case 3:
                        graphics.setColor(getColorForSign(0));
                        graphics.setFont(getFontForSign(0));
                        break;
                    default:
                        System.out.println((new StringBuffer()).append("matchDialogSign():no match the dialog text sign = ").append(m_talk[markCount + 1]).toString());
                        break;
                }
                break;
            }

            char c = m_showString.charAt(pos);
            // A new-line mark at the top of a page does not leave the page's first line empty.
            if ((newLine != 0 && pos != m_showStringStart) || (x + graphics.getFont().charWidth(c) > rect[1] + rect[3])) {
                lines++;
                // Later lines start at the rectangle's x + 4, while the first line starts at x +
                // 8.
                x = rect[1] + 4;
                y += Fonts.lineHeight;
                if (lines >= 2) {
                    m_showStringEnd = pos;
                    continue;
                }
            }
            m_lastTextColor = graphics.getColor();
            graphics.setColor(2302755);
            graphics.drawChar(c, x + 1, y, 20);
            graphics.drawChar(c, x - 1, y, 20);
            graphics.drawChar(c, x, y + 1, 20);
            graphics.drawChar(c, x, y - 1, 20);
            graphics.setColor(m_lastTextColor);
            graphics.drawChar(c, x, y, 20);
            x += graphics.getFont().charWidth(c);

            if (pos == m_showString.length() - 1) {
                m_showStringEnd = m_showString.length();
            }
        }

        // Kept so that updateTalk can carry the colour over to the next page.
        m_lastTextColor = graphics.getColor();
    }

    /**
     * Style row i holds a colour id at [0] and a font id at [1]. Font ids 1 and 2 give the medium
     * and large fonts, and any other id gives the normal font.
     */
    private static Font getFontForSign(int i) {
        switch (GameData.textStyles[i][1]) {
            case 0:
                return Fonts.normal;
            case 1:
                return Fonts.medium;
            case 2:
                return Fonts.large;

            default:
                return Fonts.normal;

        }
    }

    /**
     * Colour id 0 is white; any other id indexes Fonts.palette.
     */
    private static int getColorForSign(int i) {
        short dialogColorId;
        switch (dialogColorId = GameData.textStyles[i][0]) {
            case 0:
                return 16777215;
            default:
                return Fonts.palette[dialogColorId];
        }
    }

    /**
     * Ticks and then paints a sprite with a null view, and returns whether hasMark(4) holds after
     * that tick. A null sprite gives false.
     */
    public static boolean drawSprite(Graphics graphics, AnimatedSprite sprite) {
        if (sprite == null) {
            return false;
        }
        sprite.tick();
        sprite.paint(graphics, null);
        if (sprite.hasMark(4)) {
            return true;
        }
        return false;
    }

    /**
     * Paints first and then ticks, the reverse of drawSprite, so the first frame shown is the one
     * the sprite was created with.
     */
    private static void drawSpriteStep(Graphics graphics, AnimatedSprite sprite) {
        if (sprite == null) {
            return;
        }
        // The portrait stands on the screen, not on the map: a view at 0, 0.
        sprite.paint(graphics, new short[2]);
        sprite.tick();
    }

    /**
     * Score panel over the play screen. The text is built with the current count and 100 points
     * per kill, and then the count rises by one per frame until it reaches m_nLevelKills. Without
     * the panel, only the play screen and the actor animations run.
     */
    private static void drawKillCount(Graphics graphics) {
        drawPlayScreen(graphics);
        tickActorAnimations();
        if (m_boss != null && m_bShowLevelScore) {
            String pre_str = "\u6d88\u706d\u654c\u4eba: ";
            pre_str += m_nKills;
            pre_str += " X 100 |";
            pre_str += "\u672c\u5173\u79ef\u5206 : ";
            pre_str += m_nKills * 100;
            if (++m_nKills > m_nLevelKills) {
                m_nKills = m_nLevelKills;
            }
            Hud.fillPanel(graphics, 0, 100, 240, 60, -1507646685, 0);
            GameMath.drawLines(tipLines = GameMath.wrapText(pre_str, Fonts.normal, 200), 10, 110, 65310, 0, 20);
        }
    }

    /**
     * Each frame runs the update of curState and then, if that update did not switch state, its
     * draw. The curState check between the two matters because gotoState's teardown may have
     * released what the draw needs.
     */
    protected final void paint(Graphics graphics) {
        if (!running) {
            return;
        }
        Graphics gfx = graphics;

        // While paused, nothing updates. Only the 8192 mask resumes, and the hero is put back in
        // action 0 when play was running.
        if (m_paused) {
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 320);
            gfx.fillRect(0, 0, 240, 320);
            gfx.setColor(16777215);
            gfx.drawString("\u6e38\u620f\u6682\u505c", 120, 160, 17);
            gfx.drawString("\u8fd4\u56de", 235, 320, 40);
            if (InputHandler.isPressed(8192)) {
                m_paused = false;
                InputHandler.clear();
                Display.handleKey(0);
                if (curState == 4) {
                    player.playAction(0, -1, true);
                }
                if (SoundManager.soundOn) SoundManager.playMusic(0);
            }
            return;
        }
        graphicsContext = gfx;
        directGraphics = DirectUtils.getDirectGraphics(gfx);
        switch (curState) {
            case 0:
                // When the splash finishes, Display mode 0 asks about sound in state 22. Other
                // modes take the answer from Display.accepted.
                if (Display.done) {
                    Display.done = false;
                    if (Display.mode == 0) {
                        gotoState(22);
                        return;
                    }
                    SoundManager.soundOn = Display.accepted;
                    gotoState(2);
                    return;
                }
                Display.updateSplash();
                Display.drawSplash(gfx);
                return;

            case 2:
                updateMenu();
                if (curState != 2) {
                    break;
                }
                if (running) {
                    fillScreen(gfx, 0);
                    if (backgroundImage != null) {
                        gfx.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // Entry 2 is drawn in red and the others in white. Only the selected entry is
                    // drawn.
                    if (menuIndex == 2) {
                        gfx.setColor(16711680);
                    } else {
                        gfx.setColor(16777215);
                    }

                    gfx.setFont(Fonts.normal);
                    int textWidth = gfx.getFont().stringWidth(m_items[menuIndex]);
                    arrowFrame = ++arrowFrame % 5;

                    // The arrows sit on either side of the item text, pushed out by the bounce
                    // offset. Anchor 36 is bottom-left and 40 is bottom-right, so both arrows have
                    // their bottoms at y 279.
                    if (arrowImages[0] != null) {
                        gfx.drawImage(arrowImages[0], 120 - arrowImages[0].getWidth() - textWidth / 2 - arrowFrame, 279, 36);
                        gfx.drawImage(arrowImages[1], 120 + arrowImages[1].getWidth() + textWidth / 2 + arrowFrame, 279, 40);
                    }

                    gfx.drawString(m_items[menuIndex], 120, 282, 33);
                    if (noSave) {
                        GameMath.drawMessageBox(gfx, noSaveMsg, null, null, 16777215, 0);
                    }

                    if (confirmingNewGame) {
                        GameMath.drawMessageBox(gfx, warningMsg, "\u786e\u5b9a", "\u8fd4\u56de", 16777215, 0);
                    }
                }
                break;

            case 3:
                updateLoading();
                if (curState != 3) {
                    break;
                }

                drawLoading(gfx);
                break;

            case 4:
                updateGameplay();
                if (curState != 4) {
                    break;
                }

                drawGameHud(gfx);
                break;

            case 7:
                updateOptionsMenu();
                if (curState != 7) {
                    break;
                }

                drawOptionsMenu(gfx);
                break;

            case 8:
                // When the exit dialog closes without quitting, the game returns to the state the
                // dialog was opened from.
                if (Display.done) {
                    Display.done = false;
                    gotoState(lastState);
                    return;
                }

                running = Display.updateExit();

                Display.drawExit(gfx);

                return;

            case 9:
                // The 8 mask shows the next page and the 4 mask the previous one, and both stop at
                // the ends.
                if (InputHandler.isPressed(8192)) {
                    InputHandler.clear();
                    gotoState(lastState);
                } else if (InputHandler.isPressed(8)) {
                    if (textPage < textTotal - 1) {
                        textPage++;
                    }
                } else if (InputHandler.isPressed(4) && (textPage > 0)) {
                    textPage--;
                }
                if (curState != 9) {
                    break;
                }

                drawHelpPage(gfx);
                break;

            case 10:
                if (InputHandler.isPressed(8192)) {
                    InputHandler.clear();
                    gotoState(lastState);
                } else if (InputHandler.isPressed(8)) {
                    if (textPage < textTotal - 1) {
                        textPage++;
                    }
                } else if (InputHandler.isPressed(4) && (textPage > 0)) {
                    textPage--;
                }
                if (curState != 10) {
                    break;
                }

                drawAboutPage(gfx);
                break;

            case 15:
                updateTalk();
                if (curState != 15) {
                    break;
                }

                drawTalk(gfx);
                break;

            case 16:
                // While the score panel is up, the script is held.
                if (!m_bShowLevelScore) {
                    Progress.update();
                }

                // The first key jumps the count to the total. A key pressed once the count is
                // there adds 100 points per kill to the score and hides the panel.
                if ((m_boss != null) && m_bShowLevelScore && InputHandler.anyKeyPressed()) {
                    if (m_nKills < m_nLevelKills) {
                        m_nKills = m_nLevelKills;
                    } else {
                        m_bShowLevelScore = false;
                        Player.score += m_nLevelKills * 100;
                        m_nKills = 0;
                    }
                }

                if (curState != 16) {
                    break;
                }

                drawKillCount(gfx);
                break;

            case 17:
                if (cameraFrames == 0) {
                    // Re-entering state 17 measures what is left from the current viewport centre.
                    // Less than one step gives 0 frames and ends the pan; otherwise a short
                    // follow-up pan corrects the rounding.
                    gotoState(17);
                    // Nothing left to go: the pan has arrived, back to the script.
                    if (cameraFrames == 0) {
                        gotoState(16);
                    }
                } else {
                    cameraFrames--;
                    cameraX += cameraStepX;
                    cameraY += cameraStepY;
                    // The camera moves in 1/256 px, and the viewport takes whole pixels.
                    Viewport.setPosition(cameraX >> 8, cameraY >> 8);
                    updateWorld();
                }

                if (curState != 17) {
                    break;
                }

                drawPlayScreen(gfx);
                break;

            case 18:
                updateDialog();
                if (curState != 18) {
                    break;
                }

                drawDialog(gfx);
                break;

            case 19:
                // Track playback state. World and track advance each frame until updateTrack ends
                // the track and returns to lastState.
                updateGame();
                // As in play, the left soft key runs a track whose param 15 is 0 to its end.
                if (m_trackActor != null && m_trackActor.getStat(16399) == 0 && InputHandler.isPressed(4096)) {
                    while (curState == 19) updateGame();
                }
                if (curState != 19) {
                    break;
                }

                drawPlayScreen(gfx);
                break;

            case 20:
                if (InputHandler.isPressed(8192)) {
                    gotoState(4);
                }
                if (curState != 20) {
                    break;
                }
                gfx.drawImage(m_UIShuxing2, 0, 0, 0);
                gfx.setColor(0);
                gfx.drawString((new StringBuffer()).append(player.stats[19]).append("").toString(), 141, 36, 0);
                gfx.drawString((new StringBuffer()).append(player.stats[7]).append("/").append(player.stats[15]).toString(), 141, 59, 0);
                gfx.drawString((new StringBuffer()).append(player.stats[1]).append("/").append(player.stats[2]).toString(), 76, 92, 0);
                gfx.drawString((new StringBuffer()).append(player.stats[3]).append("/").append(player.stats[4]).toString(), 76, 112, 0);
                gfx.drawString((new StringBuffer()).append(player.stats[5]).append("").toString(), 76, 134, 0);
                gfx.drawString((new StringBuffer()).append(player.stats[6]).append("").toString(), 76, 155, 0);
                // The description scrolls up 2 px per frame. Once it has moved more than its own
                // height above the area, it starts again from the bottom. Example: a text 100 px
                // tall, starting at 76, restarts after 89 frames.
                if (nSelect >= 0) {
                    int textHeight = DrawUtil.drawScrollingText(gfx, Progress.descriptions[2 * nSelect + 1],
                        m_nGap -= 2,
                        m_UIShuxing_rect[0],
                        m_UIShuxing_rect[1],
                        m_UIShuxing_rect[2], m_UIShuxing_rect[3], 20);

                    if (-m_nGap > textHeight) {
                        m_nGap = m_UIShuxing_rect[3];
                    }
                }
                return;

            case 21:
                // The 20480 mask toggles sound and stops the music when sound goes off. The 8192
                // mask restarts the music if sound is on and returns to lastState.
                if (InputHandler.isPressed(20480)) {
                    SoundManager.soundOn = !SoundManager.soundOn;
                    if (!SoundManager.soundOn) {
                        SoundManager.stopMusic();
                    }
                } else if (InputHandler.isPressed(8192)) {
                    if (SoundManager.soundOn) SoundManager.playMusic(0);
                    gotoState(lastState);
                }

                if (curState != 21) {
                    break;
                }
                fillScreen(gfx, 0);
                gfx.setColor(16777215);
                gfx.drawString((new StringBuffer()).append("\u97f3\u4e50: ").append(SoundManager.soundOn ? "\u5f00\u542f" : "\u5173\u95ed").toString(), 120, 160, 33);

                gfx.drawString(((!SoundManager.soundOn) ? "\u5f00\u542f" : "\u5173\u95ed"), 5, 315, 36);

                gfx.drawString("\u8fd4\u56de", 235, 315, 40);

                break;

            case 22:
                // The answer to the sound question at startup sets sound on or off, and the title
                // follows either way.
                if (InputHandler.isPressed(4096)) {
                    SoundManager.soundOn = true;
                    gotoState(2);
                } else if (InputHandler.isPressed(8192)) {
                    SoundManager.soundOn = false;
                    gotoState(2);
                }

                if (curState != 22) {
                    break;
                }

                fillScreen(gfx, 0);
                gfx.setColor(16777215);
                gfx.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 160, 33);

                gfx.drawString("\u662f", 5, 315, 36);

                gfx.drawString("\u5426", 235, 315, 40);

                break;

            case 23:
                // During the first 30 frames only a skip is possible: any key ends the delay and
                // calls resetGame(true), which frees all level data and animations. After that,
                // the 20480 mask retries the stage from its start in game mode 1, and the 8192
                // mask goes to the title.
                if (keyDelay > 0) {
                    keyDelay--;
                    if (InputHandler.anyKeyPressed()) {
                        keyDelay = 0;
                        resetGame(true);
                    }
                } else {
                    if (InputHandler.isPressed(20480)) {
                        InputHandler.clear();
                        if (m_boss != null) m_boss.resetState();
                        runTime = 0;
                        showTimer = false;
                        m_wasEnterStateSave = false;
                        gameMode = 1;
                        gotoState(3);
                    }

                    if (InputHandler.isPressed(8192)) {
                        InputHandler.clear();
                        gotoState(2);
                    }
                }
                if (curState != 23) {
                    break;
                }

                fillScreen(gfx, 0);

                if (keyDelay > 0) {
                    GameMath.drawOutlinedText(gfx, "\u6e38\u620f\u7ed3\u675f", Fonts.centerX, Fonts.centerY, 33, 16777215, 2302755);
                } else {
                    GameMath.drawMessageBox(gfx, "\u662f\u5426\u7ee7\u7eed\u6e38\u620f?", "\u662f", "\u5426", 0, 16777215);
                }

                break;

            case 25:
                // Both masks save the settings and go back to the pause menu if it opened the
                // ranking; otherwise they go to the title.
                if (InputHandler.isPressed(4096)) {
                    Settings.save("CS_GAME", 1);
                    if (lastState == 7) {
                        gotoState(7);
                    } else {
                        gotoState(2);
                    }
                }
                if (InputHandler.isPressed(8192)) {
                    Settings.save("CS_GAME", 1);
                    if (lastState == 7) {
                        gotoState(7);
                    } else {
                        gotoState(2);
                    }
                }
                if (curState != 25) {
                    break;
                }
                drawRanking(gfx);
                break;

            case 27:
                // When the first text is finished, the second image is loaded and the typewriter
                // restarts for the second text.
                if ((curTextIndex == 2) && (isCutscene)) {
                    backgroundImage = GameMath.loadImage("story2");
                    isCutscene = false;
                    resetStory();
                    curTextIndex--;
                }

                if ((curTextIndex == 1) && (isCutscene)) {
                    // After the second text, flags, counters, saved state and score are wiped, and
                    // stage 0 loads as a new game.
                    resetProgress();
                    gameMode = 0;
                    setStage(0);
                }

                if (curState != 27) {
                    break;
                }

                fillScreen(gfx, 0);

                if (backgroundImage != null) {
                    gfx.drawImage(backgroundImage, 0, 0, 20);
                }
                if (curTextIndex == 2) {

                    // The text rectangle starts at the image's height, so the text sits below the
                    // picture, and its width is the image width minus 20.
                    drawWrappedText(gfx, "\u67d0\u5546\u4e1a\u5927\u53a6\u906d\u5230\u6050\u6016\u5206\u5b50\u52ab\u6301\uff0c\u5927\u53a6\u5185\u7684\u4eba\u5458\u6210\u4e3a\u4eba\u8d28\uff0c\u52ab\u532a\u8981\u6c42\u653f\u5e9c\u572824\u4e2a\u5c0f\u65f6\u4e4b\u5185\u4ea4\u51fa\u5927\u91cf\u8d4e\u91d1\u5e76\u63d0\u4f9b\u76f4\u5347\u98de\u673a\u4f9b\u4ed6\u4eec\u9003\u8dd1\u3002\u7531\u4e8e\u52ab\u532a\u7684\u706b\u529b\u5f3a\u5927\u548c\u8857\u9053\u7684\u5c01\u95ed\u5730\u5f62\uff0c\u6574\u4e2a\u5546\u4e1a\u5927\u53a6\u88ab\u4e25\u5bc6\u7684\u9632\u5b88\u8d77\u6765.", new int[]
                        {
                            0, 0, backgroundImage.getHeight(), backgroundImage.getWidth() - 20, 0
                        });
                    break;
                }

                drawWrappedText(gfx, "\u6b64\u65f6\u6211\u4eec\u7684\u4e3b\u89d2\uff0c\u4e00\u540d\u4fbf\u8863\u8b66\u5bdf\u963f\u6f6e\u5b64\u519b\u6df1\u5165\uff0c\u8bef\u6253\u8bef\u649e\uff0c\u667a\u53d6\u8d3c\u5bc7\uff0c\u89e3\u6551\u4e86\u5927\u91cf\u4eba\u8d28\u3002\u7a76\u7adf\u7279\u8b66\u963f\u6f6e\u80fd\u4e0d\u80fd\u572824\u5c0f\u65f6\u4e4b\u5185\u6b7c\u706d\u532a\u9996\u5462\uff1f", new int[]
                    {
                        0, 0, backgroundImage.getHeight(), backgroundImage.getWidth() - 20, 0
                    });
                return;

            case 28:
                if (InputHandler.isPressed(8192)) {
                    InputHandler.clear();
                    gotoState(2);
                }
                if (curState != 28) {
                    break;
                }

                fillScreen(gfx, 0);
                gfx.setColor(16777215);
                gfx.drawString("\u606d\u559c\u901a\u5173\uff01", Fonts.centerX, Fonts.centerY, 33);
                gfx.drawString("\u8fd4\u56de", 235, 315, 40);
                break;

            case 29:
                if (Display.done) {
                    Display.done = false;
                    // After a purchase the hero resumes where it stood. Otherwise it is moved 100
                    // px toward smaller x before play resumes.
                    if (Display.purchased) {
                        player.playAction(0, -1, true);
                        player.dropToGround();
                        gotoState(4);
                        return;
                    }
                    int heroX = player.posX >> 8;
                    int heroY = player.posY >> 8;
                    heroX -= 100;
                    player.setPosition(heroX, heroY);
                    gotoState(4);
                    return;
                }
                Display.updatePurchase();
                Display.drawPurchase(gfx);
                return;

            case 99:
                // The 20480 mask frees the level and goes to the title; the 8192 mask returns to
                // the pause menu.
                if (InputHandler.isPressed(20480)) {
                    InputHandler.clear();
                    resetGame(true);
                    gotoState(2);
                }
                if (InputHandler.isPressed(8192)) {
                    InputHandler.clear();
                    gotoState(7);
                }
                if (curState != 99) {
                    break;
                }

                fillScreen(gfx, 0);
                GameMath.drawOutlinedText(gfx, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 33, 240895, -1);
                gfx.drawString("\u786e\u5b9a", 0, 320, 36);
                gfx.drawString("\u8fd4\u56de", 240, 320, 40);
                return;

            default:
                break;
        }
    }

    /**
     * Each key code becomes bits in InputHandler.keys, which stay set until keyReleased clears
     * them. While paused, a key with absolute code 7 resumes play and restarts the music loop.
     */
    protected final void keyPressed(int keycode) {
        Display.handleKey(keycode);
        int keyBits = InputHandler.toKeyBits(keycode);
        InputHandler.setKeys(InputHandler.keys |= keyBits);
        int j = Math.abs(keycode);
        if (m_paused) {
            if (j == 7) {
                if (m_paused) {
                    SoundManager.playMusicLoop(0, -1);
                }
                m_paused = false;
                InputHandler.clear();
                if (Display.pendingKey == 1) Display.pendingKey = 0;
            }
            return;
        }
    }

    protected final void keyReleased(int keycode) {
        int keyBits = InputHandler.toKeyBits(keycode);
        InputHandler.setKeys(InputHandler.keys &= ~keyBits);
    }

    /**
     * Frame loop: input update, then a synchronous repaint, then yields until 60 ms have passed
     * since the frame began. A slow frame is followed at once by the next, with no catching up.
     */
    public final void run() {
        while (running) {
            long deadline = System.currentTimeMillis() + 60;
            InputHandler.update();
            repaint();
            serviceRepaints();
            while (deadline > System.currentTimeMillis()) Thread.yield();
        }

        // Leaving the loop is how the game exits: the MIDlet is destroyed.
        if (!running) {
            running = false;
            CMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Resets the clip to the full 240 by 320 screen before filling, so a clip left by earlier
     * drawing does not limit the fill.
     */
    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Drops the level's actor data, tiles, tracks, events, texts and overlay effects. With true,
     * it also releases every loaded animation and image and the resource cache.
     */
    public static void resetGame(boolean releaseAnimations) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        m_actor = null;
        m_visibleMask = null;
        if (map != null) {
            map.tileMap.release(releaseAnimations);
        }
        // With false, tiles and level data are freed but loaded animations stay. runLoadStep then
        // frees only those of the previous stage.
        if (releaseAnimations) {
            for (int i = 0; i < GameData.animationCount; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                    System.out.println((new StringBuffer()).append("DEBUG >>\u3000realse animation[").append(i)
                        .append("].").toString());
                }
            }
            for (int i = 0; i < GameData.animationImages.length; i++) {
                if (GameData.animationImages[i] != null) {
                    GameData.animationImages[i].release();
                    GameData.animationImages[i] = null;
                }
            }
            ResourceLoader.cache = null;
        }

        GameData.trackLengths = null;
        GameData.trackActorCounts = null;
        GameData.trackActors = null;
        GameData.trackData = null;
        // -1 track values mean no track is playing. updateTrack sets up a track only after
        // m_nTrackIndex has been set again.
        m_nTrackIndex = -1;
        m_nFrameCount = -1;
        m_nTrackActorId = -1;
        Progress.eventData = null;
        Progress.eventIndex = null;
        Progress.texts = null;
        Overlay.clear();
        Overlay.effects = null;
        m_nLevelKills = 0;
        m_bShowLevelScore = false;
        System.gc();
    }

    /**
     * Looks up the class of the given level actor's type for the next activateActor call with a
     * negative id. A negative argument clears the choice.
     */
    public static void selectClassForActor(int actorId) {
        m_nForcedClassId = actorId < 0 ? -1 : GameData.classIds[GameData.actorData[0 + GameData.actorOffsets[actorId]]];
    }

    /**
     * Gives an actor the slot at the head of the free list. For a level id it makes a shell of the
     * class its type maps to; for a negative forced call it uses the class from
     * selectClassForActor. When the record's bit 2 is set and force is false, no new shell is made
     * and the slot's old shell is asked instead. If activate accepts, the slot moves onto the
     * active stack top.
     */
    public static Actor activateActor(int actorId, boolean force) {
        Debug.check(m_nNextFreeSlot >= 0, "No available actor shells!");
        Debug.check(actorId < 0 || m_actor[actorId] < 0,
            new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short) m_nNextFreeSlot;
        create: {
            if (actorId >= 0 || force) {
                int classId;
                if (actorId >= 0) {
                    short actorFlags;
                    if (((actorFlags = GameData.actorData[2 + GameData.actorOffsets[actorId]]) & 2) != 0 && !force) {
                        break create;
                    }
                    short typeId = GameData.actorData[0 + GameData.actorOffsets[actorId]];
                    classId = GameData.classIds[typeId];
                } else {
                    classId = m_nForcedClassId;
                }
                if (classId < 0) {
                    Debug.error("ClassID \u4e0d\u5b58\u5728 ");
                } else {
                    switch (classId) {
                        case 2:
                            actors[slot] = new Npc();
                            break;
                        case 3:
                            actors[slot] = new Boss();
                            break;
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 68:
                            actors[slot] = new ScriptedActor();
                            break;
                        case 27:
                        case 28:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 201:
                            actors[slot] = new Monster();
                            break;
                        default:
                            // Slot 0 holds the player after initLevel, and the default case keeps
                            // that shell rather than replacing it.
                            if (actors[slot] != player) {
                                actors[slot] = new Actor();
                            }
                            break;
                    }
                    // The new shell starts with slot -1; activate receives the real slot number.
                    actors[slot].slot = -1;
                    if (m_nForcedClassId >= 0) {
                        m_nForcedClassId = -1;
                    }
                }
            }
        }
        if (slot < 0) {
            return null;
        }
        // If activate refuses, nothing is linked and the slot stays at the head of the free list.
        // m_actor keeps -1 for this id, so the actor can be tried again later.
        if (actors[slot].activate(slot, actorId, force)) {
            if (actorId >= 0) {
                m_actor[actorId] = slot;
            }
            // Unlinks the slot from the head of the free list and pushes it onto the active stack.
            if ((m_nNextFreeSlot = NEXT[slot]) >= 0) {
                PREV[m_nNextFreeSlot] = -1;
            }
            NEXT[slot] = m_nStackTop;
            if (m_nStackTop >= 0) {
                PREV[m_nStackTop] = slot;
            }
            m_nStackTop = slot;
            Debug.actorAdded();
            return actors[slot];
        }
        return null;
    }

    /**
     * Moves an active slot back to the head of the free list once the actor agrees, and clears its
     * m_actor entry.
     */
    public static Actor deactivateActor(int slot) {
        int actorId;
        Debug.check((actorId = actors[slot].actorId) < 0 || m_actor[actorId] >= 0,
            new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        // The lists change only when tryDeactivate() agrees. On refusal the actor stays active and null
        // is returned.
        if (actors[slot].tryDeactivate()) {
            if (actorId >= 0) {
                m_actor[actorId] = -1;
            }
            // Unlinks the slot from the active list, moving m_nStackTop when the slot was on top.
            if (PREV[slot] >= 0) {
                NEXT[PREV[slot]] = NEXT[slot];
            } else {
                m_nStackTop = NEXT[slot];
            }
            if (NEXT[slot] >= 0) {
                PREV[NEXT[slot]] = PREV[slot];
            }
            PREV[slot] = -1;
            NEXT[slot] = m_nNextFreeSlot;
            if (m_nNextFreeSlot >= 0) {
                PREV[m_nNextFreeSlot] = slot;
            }
            m_nNextFreeSlot = slot;
            Debug.actorCount--;
            return actors[slot];
        }
        return null;
    }

    /**
     * Activates a level actor by force and resets it when it has no slot yet. Any exception from
     * the activation or the reset is dropped.
     */
    public static Actor getOrActivateActor(int actorId) {
        try {
            if (m_actor[actorId] < 0) {
                Actor actor;
                (actor = activateActor(actorId, true)).reset();
            }
        } catch (Exception e) {
        }
        // null when the activation was refused or failed: the id still has no slot.
        return m_actor[actorId] < 0 ? null : actors[m_actor[actorId]];
    }

    /**
     * Draws the map, flash, boss, actors, overlay and effects shifted by the HUD shake offset,
     * then the status bar unshifted. A full-screen HUD effect leaves only the actors and the
     * status bar.
     */
    private static void drawWorld(Graphics graphics) {
        if (Hud.isFullScreenEffect()) {
            drawActors(graphics);
        } else {
            // The screen shake moves the whole world, not the status bar.
            graphics.translate(Hud.offsetX, Hud.offsetY);
            map.draw(graphics, Viewport.x, Viewport.y);
            if (m_bFlashScreen) {
                // Four frames white, then four black: counts 0 to 3 give white and 4 to 7 give
                // black.
                if (m_nFlashCount++ % 8 >= 4) {
                    fillScreen(graphics, 0);
                } else {
                    fillScreen(graphics, 16777215);
                }
            }
            if (m_nTargetActorIndex != -1) {
                m_boss.draw(graphics);
            }
            drawActors(graphics);
            if (!m_bShowLevelScore) {
                overlay.draw(graphics);
                overlay.drawFront(graphics);
                Hud.drawEffects(graphics);
            }
            graphics.translate(-Hud.offsetX, -Hud.offsetY);
        }
        drawStatusBar(graphics);
    }

    /**
     * Draws the visible active actors from the lowest to the highest drawLayer. An actor joins the
     * list only with drawLayer 0 or more and the -2147483640 flags, and class 52 and 201 actors
     * are left to m_boss.
     */
    private static void drawActors(Graphics graphics) {
        // insertion-sorts the visible actors by draw layer into m_drawNext
        int head = -1;
        for (int slot = m_nStackTop; slot >= 0; slot = NEXT[slot]) {
            int layer;
            if ((layer = actors[slot].drawLayer) >= 0 && actors[slot].hasFlags(-2147483640)) {
                int next = head;
                int prev = -1;
                // The walk stops at the first actor whose layer is not lower, so a new actor goes
                // before others of the same layer. Example: with layers 1 and 2 already listed, a
                // new 2 goes between the 1 and the old 2.
                for (; next >= 0 && actors[next].drawLayer < layer; next = m_drawNext[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    head = slot;
                } else {
                    m_drawNext[prev] = slot;
                }
                m_drawNext[slot] = next;
            }
        }
        m_nNextStackSlot = head;
        while (m_nNextStackSlot >= 0) {
            short classId;
            if ((classId = GameData.classIds[actors[m_nNextStackSlot].typeId]) != 52 && classId != 201) {
                actors[m_nNextStackSlot].draw(graphics);
            }
            m_nNextStackSlot = m_drawNext[m_nNextStackSlot];
        }
    }

    /**
     * One frame of world update in play and during the pan: actors, overlay, then the track if one
     * is playing, or else the viewport. The pan (state 17) passes false to Viewport.update and
     * every other state passes true. The map updates last, so it sees the final viewport.
     */
    private static void updateWorld() {
        updateActors();
        Overlay.update();
        if (m_nTrackIndex >= 0) {
            updateTrack();
        } else if (curState == 17) {
            Viewport.update(false);
        } else {
            Viewport.update(true);
        }
        map.update(Viewport.x, Viewport.y, m_fullMapUpdate);
        m_fullMapUpdate = false;
    }

    /**
     * The first pass activates each level actor, from the last id down, when its record is always
     * active (bit 4) or when it shares a map cell with the viewport and its rectangle overlaps the
     * view; all other actors are deactivated. The second pass updates every active actor once, and
     * then the boss.
     */
    private static void updateActors() {
        long viewMask = computeVisibilityMask(Viewport.rect);
        for (int id = GameData.actorCount - 1; id >= 0; id--) {
            short actorFlags;
            // Example: an actor whose cells match the viewport but whose rectangle lies just
            // outside it fails the overlap test and is deactivated, unless bit 4 is set.
            int alwaysActive = ((actorFlags = GameData.actorData[2 + GameData.actorOffsets[id]]) & 4) == 4 ? 1 : 0;
            int inViewCells = (m_visibleMask[id] & viewMask) != 0L ? 1 : 0;
            boolean overlapsView = GameMath.overlaps(Viewport.rect, readActorRect(id, Actor.boxA));
            int shouldBeActive;
            // shouldBeInactive is always the opposite of shouldBeActive. Actors of class 52 and
            // 201 are skipped here; bindBoss activates them and hands them to m_boss.
            int shouldBeInactive = (shouldBeActive = alwaysActive == 0 && (inViewCells == 0 || !overlapsView) ? 0 : 1) == 0 ? 1 : 0;
            short slot = m_actor[id];
            short typeId = GameData.actorData[0 + GameData.actorOffsets[id]];
            short classId;
            if ((classId = GameData.classIds[typeId]) != 52 && classId != 201) {
                if (shouldBeActive != 0) {
                    Actor actor;
                    if (slot < 0 && (actor = activateActor(id, false)) != null) {
                        try {
                            actor.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (shouldBeInactive != 0) {
                    Actor actor;
                    if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                        actor.unlinkFromWorld();
                    }
                    if ((actorFlags & 0x42) == 66) {
                        Actor.setStateWordOf(id, (short) 2, actorFlags & ~2);
                    }
                }
            }
        }
        // The track state is read once, before the loop.
        int trackRunning = m_nFrameCount >= 0 && m_nTrackIndex >= 0 ? 1 : 0;
        int slot = m_nStackTop;
        while (slot >= 0) {
            // The successor is read before the actor is updated, because updateLogic() or a script step
            // may deactivate this actor and rewrite NEXT[slot].
            m_nNextStackSlot = NEXT[slot];
            Actor actor = actors[slot];
            if (GameData.classIds[actor.typeId] != 52 && GameData.classIds[actor.typeId] != 201) {
                // Each actor gets one kind of update, in this order of preference: its track
                // sequence while a track plays, its move script, its action script, or else its
                // own logic.
                if (trackRunning != 0 && actor.sequence >= 0) {
                    actor.tickAnimation();
                    actor.updateSequence();
                } else if (Progress.moveCount > 0 && actor.inMoveScript && curState != 19) {
                    actor.tickAnimation();
                    actor.updateMoveScript();
                    // When no move step remains and the awaited actor has finished, control
                    // returns to the script state at once.
                    if (!Progress.stepMoves() && Progress.waitActor != null && Progress.waitActor.finished) {
                        gotoState(16);
                        return;
                    }
                } else if (Progress.actionCount > 0 && actor.inActionScript && curState != 19) {
                    actor.updateActionScript();
                    if (!Progress.stepActions() && Progress.waitActor != null && Progress.waitActor.finished) {
                        gotoState(16);
                        return;
                    }
                } else {
                    actor.tickAnimation();
                    if (curState == 17) {
                        if (actor != player) {
                            actor.updateLogic();
                            actor.tickCooldown();
                        }
                    } else {
                        // While scripts move or act, reaching the player ends the pass, so the
                        // actors after the player on the stack and the boss are not updated this
                        // frame.
                        if ((Progress.actionCount > 0 || Progress.moveCount > 0) && actor == player) {
                            return;
                        }
                        actor.updateLogic();
                        actor.tickCooldown();
                        // Logic that switched to the script state ends the pass.
                        if (curState == 16) {
                            return;
                        }
                        // The camera follows Viewport.focus when it is set, and the player
                        // otherwise.
                        if (Viewport.focus != null) {
                            Viewport.focus.updateCamera();
                        } else if (player == actor) {
                            player.updateCamera();
                        }
                    }
                }
                slot = m_nNextStackSlot;
                continue;
            }
            slot = m_nNextStackSlot;
        }
        if (m_nTargetActorIndex != -1) {
            m_boss.updateBoss();
        }
    }

    /**
     * rect is left, top, right and bottom in pixels, clamped to the map. The bit index is row
     * times columns plus column. Example: a 1000 by 600 map has 4 columns and 3 rows, and the
     * rectangle from 300,100 to 600,400 covers columns 1 and 2 of rows 0 and 1, giving bits 1, 2,
     * 5 and 6.
     */
    public static long computeVisibilityMask(short[] rect) {
        // one bit per 256-pixel map cell covered by the rectangle
        long mask = 0L;
        int maxCol = map.tileMap.width - 1 >> 8;
        int maxRow = map.tileMap.height - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxCol) {
            right = maxCol;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > maxRow) {
            bottom = maxRow;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        int columns = maxCol + 1;
        long rowBit = 1L << top * columns;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= columns;
        }
        return mask;
    }

    private static short[] readActorRect(int actorId, short[] rect) {
        // Each actor record in GameData.actorData holds the type at offset 0, the flag word at
        // offset 2 and the rectangle at offsets 10-13. bindBoss also reads offset 15.
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, rect, 0, 4);
        return rect;
    }

    /**
     * Returns the first track whose actor list holds the id, or -1.
     */
    public static int findTrackForActor(int actorId) {
        for (int track = 0; track < GameData.trackCount; track++) {
            for (int n = 0; n < GameData.trackActorCounts[track]; n++) {
                if (GameData.trackActors[track][n] == actorId) {
                    return track;
                }
            }
        }
        return -1;
    }

    public static void onSequenceCue() {
        // A track key cue switches the screen flash on or off. The count restarts, so a new flash
        // begins with its white frames (drawWorld).
        m_bFlashScreen = !m_bFlashScreen;
        m_nFlashCount = 0;
    }

    /**
     * Stops the track. It clears the track counters, releases the track actor's shell if it is
     * active and sets the bar mode to 3. When the player took part in the sequence, it is put back
     * on the ground in action 0 with its flags reduced to the 0x300000ff bits plus 1077936128.
     */
    public static void endTrack() {
        m_nTrackIndex = -1;
        m_nFrameCount = -1;
        m_nTrackTick = -1;
        short s;
        if ((s = m_actor[m_nTrackActorId]) >= 0) {
            actors[s].release(false);
        }
        m_nTrackActorId = -1;
        m_trackActor = null;
        Hud.setBarMode(3);
        if (player.sequence >= 0) {
            player.dropToGround();
            player.playAction(0, -1, true);
            player.stateFlags &= 0x300000ff;
            player.addFlags(1077936128);
        }
    }

    /**
     * The first call after m_nTrackIndex is set, while m_nFrameCount is -1, clears every active
     * actor's sequence and starts each track actor with its sequence index. It also switches the
     * bar mode to 0 for camera modes 0 and 1. Later calls advance the track and move the camera.
     */
    private static void updateTrack() {
        if (m_nFrameCount < 0) {
            for (int slot = m_nStackTop; slot >= 0; slot = NEXT[slot]) {
                actors[slot].sequence = -1;
            }
            m_nFrameCount = 0;
            m_nTrackTick = 0;
            for (int n = 0; n < GameData.trackActorCounts[m_nTrackIndex]; n++) {
                Actor actor;
                (actor = getOrActivateActor(GameData.trackActors[m_nTrackIndex][n])).sequence = n;
                actor.frameIndex = 0;
                actor.updateSequence();
            }
            if (m_trackActor.getStat(16399) == 0 || m_trackActor.getStat(16399) == 1) {
                Hud.setBarMode(0);
            }
            return;
        }
        // In slow motion, a frame passes every third tick. Example: a track of 30 frames then
        // takes 90 calls instead of 30.
        if (Hud.slowMotion) {
            if (++m_nTrackTick % 3 == 0) {
                m_nFrameCount++;
            }
        } else {
            m_nTrackTick += 3;
            m_nFrameCount++;
        }
        // At the track's length the track ends and state 19 returns to lastState. Otherwise stat
        // 16399 sets the camera: values other than 1 and 2 follow the track actor and snap when
        // its frameIndex is 0, 2 updates normally, and 1 also recentres on the player.
        if (m_nFrameCount >= GameData.trackLengths[m_nTrackIndex]) {
            endTrack();
            if (curState == 19) {
                gotoState(lastState);
                return;
            }
        } else if (m_trackActor.getStat(16399) != 2 && m_trackActor.getStat(16399) != 1) {
            Viewport.targetX = m_trackActor.posX >> 8;
            Viewport.targetY = m_trackActor.posY >> 8;
            if (m_trackActor.frameIndex == 0) {
                Viewport.update(true);
                return;
            }
            Viewport.update(false);
        } else {
            Viewport.update(true);
            if (m_trackActor.getStat(16399) == 1) {
                player.updateCamera();
                return;
            }
        }
    }

    /**
     * Saves the state of every flagged active actor under the stage being left, then loads the
     * given stage in game mode 2 with the hero at heroX, heroY and the facing taken from
     * heroFlags.
     */
    public static void saveAndChangeStage(int stage, int heroX, int heroY, int heroFlags, boolean fromSave) {
        m_nSaveHeroX = heroX;
        m_nSaveHeroY = heroY;
        m_nSaveHeroFlags = heroFlags;
        m_wasEnterStateSave = true;
        for (int slot = m_nStackTop; slot >= 0; slot = NEXT[slot]) {
            Actor actor;
            if ((actor = actors[slot]) != null && actor.hasFlags(-2147483628)) {
                // Copies the live fields into the actor's state words first, so the getStat reads
                // below see current values.
                Actor.setStateWordOf(actor.actorId, (short) 2, actor.stateFlags);
                Actor.setStateWordOf(actor.actorId, (short) 8, actor.posX >> 8);
                Actor.setStateWordOf(actor.actorId, (short) 9, actor.posY >> 8);
                Actor.setStateWordOf(actor.actorId, (short) 7, actor.animId);
                Actor.setStateWordOf(actor.actorId, (short) 3, actor.actionId);
            }
        }
        int currentStage = enterStage;
        int slot = m_nStackTop;
        while (slot >= 0) {
            Actor actor;
            byte[][] fields;
            if ((actor = actors[slot]) != null && actor.hasFlags(-2147483628) && (fields = actor.getSavedFields()) != null) {
                // getSavedFields must return exactly two arrays: state-word field numbers and stat
                // indices. Either may be null, in which case it counts as zero fields.
                if (fields.length != 2) {
                    System.out.println(new StringBuffer().append("ERROR: ").append(actor)
                        .append(", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4")
                        .toString());
                    slot = NEXT[slot];
                    continue;
                }
                int wordCount = fields[0] == null ? 0 : fields[0].length;
                int statCount = fields[1] == null ? 0 : fields[1].length;
                // Example: 3 state-word fields and 2 stats give 5 values, with the words first.
                short[] values = new short[wordCount + statCount];
                int valueIndex = 0;
                if (fields[0] != null) {
                    for (int f = 0; f < wordCount; f++) {
                        values[valueIndex++] = actor.getStat(fields[0][f]);
                    }
                }
                if (fields[1] != null) {
                    for (int f = 0; f < statCount; f++) {
                        values[valueIndex++] = actor.stats[fields[1][f]];
                    }
                }
                // Saved under the stage being left. updateLoading restores these values in game mode
                // 2 when that stage is entered again.
                putSaveState(0, currentStage, actor.actorId, values);
            }
            slot = NEXT[slot];
        }
        gameMode = 2;
        setStage(stage);
    }

    /**
     * Records the stage being left for load step 1, then enters the loading state.
     */
    private static void setStage(int level) {
        m_nPrevStage = enterStage;
        enterStage = level;
        gotoState(3);
    }

    /**
     * The key packs type (2 bits), stage (6 bits) and id (24 bits) into a decimal string, and a
     * later put with the same key replaces the earlier values. Example: type 1, stage 2 and tile
     * id 0x005003 give 1073741824 + 33554432 + 20483 = 1107316739.
     */
    public static final void putSaveState(int type, int stage, int id, short[] values) {
        m_htSaveStat.put(String.valueOf((type & 3) << 30 | (stage & 0x3f) << 24 | id & 0xffffff), values);
    }

    /**
     * The health bar is cropped to stats[1] over stats[2] of its width; a 60 px image at 45 of 90
     * shows 30 px. The score is right-aligned to x 238. The stats[37] count sits at the right edge
     * while the score is under 100, otherwise halfway between the score and the edge, with image 6
     * beside it.
     */
    private static void drawStatusBar(Graphics graphics) {
        Actor hero = player;
        if (hudImages[0] != null) {
            graphics.drawImage(hudImages[0], 0, 0, 20);
            int height = hudImages[2].getHeight();
            int barWidth = hudImages[2].getWidth() * hero.stats[1] / hero.stats[2];
            if (hero.stats[1] > 0) {
                graphics.drawRegion(hudImages[2], 0, 0, barWidth, height, 0, 25, 34, 20);
            }
            int digitWidth = hudImages[3].getWidth() / 10;
            int scoreWidth = String.valueOf(Player.score).length() * digitWidth;
            int[] scorePos = {0, 238 - scoreWidth, 30};
            GameMath.drawNumber(graphics, hudImages[3], String.valueOf(Player.score), scorePos);
            int grenadeWidth = String.valueOf(player.stats[37]).length() * digitWidth;
            int grenadeX;
            if (Player.score < 100) {
                grenadeX = 237 - grenadeWidth;
            } else {
                // Example: with digit width 7 and score 12345, the score starts at 203 and the
                // count at 203 + (240 - 203 - 3) / 2 - 5 = 215.
                grenadeX = scorePos[1] + (240 - scorePos[1] - 3) / 2 - 5;
            }
            int[] grenadePos = {0, grenadeX, 10};
            GameMath.drawNumber(graphics, hudImages[3], String.valueOf(player.stats[37]), grenadePos);
            if (Player.score < 100) {
                graphics.drawImage(hudImages[6], grenadePos[1], 8, 24);
                return;
            }
            graphics.drawImage(hudImages[6], scorePos[1], 8, 24);
        }
    }

    /**
     * Clears every flag and counter, the saved actor and tile table, and the score, for a new
     * game.
     */
    private static void resetProgress() {
        for (int i = 0; i < Progress.flags.length; i++) {
            Progress.flags[i] = 0;
        }
        for (int i = 0; i < Progress.counters.length; i++) {
            Progress.counters[i] = 0;
        }
        m_htSaveStat.clear();
        Player.score = 0;
    }

    /**
     * When the screen is hidden, play pauses and the music stops, except in the exit dialog, in
     * the purchase state, or while Display is busy. In the purchase state it first sleeps 500 ms
     * on the calling thread.
     */
    protected final void hideNotify() {
        if (curState == 29) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
        if (curState != 8 && curState != 29 && !Display.busy) {
            m_paused = true;
            if (SoundManager.soundOn) {
                SoundManager.stopMusic();
            }
            InputHandler.clear();
            if (curState == 4) {
                player.playAction(0, -1, true);
            }
        }
    }

    /**
     * Drops any keys still set when the screen comes back.
     */
    protected final void showNotify() {
        InputHandler.clear();
    }

    /**
     * Ranking page inside the dialog window made by gotoState(25): a title, a rule under it, then
     * six rows 20 px apart, each name and score centred together as one piece.
     */
    private static void drawRanking(Graphics graphics) {
        fillScreen(graphics, 0);
        Hud.drawPanels(graphics);
        int centerX = Fonts.centerX;
        int top = Hud.windowRects[Hud.dialogWindow][2] + 10;
        Font font;
        int titleWidth = (font = Fonts.normal).stringWidth("\u6392\u884c\u699c");
        graphics.setColor(2302755);
        graphics.drawLine(centerX / 2, top + 20, centerX / 2 + centerX, top + 20);
        Hud.drawWindows(graphics);
        GameMath.drawOutlinedText(graphics, "\u6392\u884c\u699c:", (240 - titleWidth) / 2, top, 0, 0, 10180602);
        graphics.setColor(4252415);
        for (int i = 0; i < 6; i++) {
            int rowWidth = font.stringWidth(new StringBuffer().append(scoreValue[i]).append(": ").toString()) + font.stringWidth(scoreName[i]);
            graphics.drawString(new StringBuffer().append(scoreName[i]).append(": ").toString(), (240 - rowWidth) / 2,
                top + 20 + i * 20, 0);
            graphics.drawString(new StringBuffer().append(scoreValue[i]).append("").toString(),
                (240 - rowWidth) / 2 + font.stringWidth(scoreName[i]) + 3, top + 20 + i * 20, 0);
        }
        graphics.setColor(16777215);
        GameMath.drawOutlinedText(graphics, Fonts.softKeyLabels[1], 225, 295, 40, 2302755, 16777215);
    }

    /**
     * Restarts the typewriter at the first character of the first page and drops the wrapped
     * lines.
     */
    public static void resetStory() {
        linePageIndex = 0;
        lineIndex = 0;
        pageTotal = 0;
        lineTotal = 0;
        typeCharIndex = 0;
        tipLines = null;
    }

    /**
     * Typewriter text for the story. s1 is wrapped to ai[3] px and shown 5 lines per page at ai[1]
     * + 4, ai[2] + 4, one more character each frame. The 16384 mask completes the page at once,
     * and on a complete page it turns the page. After the last page it sets isCutscene and returns
     * true; otherwise it returns false.
     */
    private static boolean drawWrappedText(Graphics graphics,
        String s1, int ai[]) {
        if (s1 == null) {
            System.out.println("m_showString is null");
            return false;
        }

        int i = ai[1] + 4;
        int j = ai[2] + 4;
        int k = ai[3];

        tipLines = GameMath.wrapText(s1, Fonts.normal, k);
        lineTotal = (tipLines.length);
        // Example: 12 lines give 3 pages, and the last page holds 12 % 5 = 2 lines; 10 lines give
        // 2 full pages.
        if (lineTotal % 5 == 0) {
            pageTotal = (lineTotal / 5);
        } else pageTotal = (lineTotal / 5 + 1);

        GameMath.drawOutlinedText(graphics, tipLines[(lineIndex + (linePageIndex * 5))].substring(0, typeCharIndex),
            i, (j + lineIndex * Fonts.lineHeight), 20, 16777215, 2302755);

        // The lines above the current one are drawn in full.
        if (lineIndex > 0) {
            for (int j1 = 0; j1 < lineIndex; j1++) {
                GameMath.drawOutlinedText(graphics, tipLines[(j1 + (linePageIndex * 5))], i,
                    (j + j1 * Fonts.lineHeight), 20,
                    16777215, 2302755);
            }
        }

        int temp = tipLines[(lineIndex + (linePageIndex * 5))].length();
        int lines;
        if (lineTotal >= (linePageIndex + 1) * 5) {
            lines = 5;
        } else lines = lineTotal % 5;
        if ((typeCharIndex != temp || lineIndex != lines - 1) &&
            (InputHandler.isPressed(16384))) {
            lineIndex = (lines - 1);
            typeCharIndex = tipLines[(lineIndex + (linePageIndex * 5))].length();
            InputHandler.clear();
            return false;
        }
        if (typeCharIndex <= temp) {
            typeCharIndex++;
        }
        if (typeCharIndex > temp) {
            lineIndex++;
            if (lineIndex < lines) {
                typeCharIndex = 0;
            }
            // At the end of a page, the last line stays complete until a confirm press turns the
            // page.
            if ((lineIndex == lines) && (linePageIndex < pageTotal)) {
                lineIndex = (lines - 1);
                typeCharIndex = temp;
                if (InputHandler.isPressed(16384)) {
                    lineIndex = 0;
                    linePageIndex++;
                    typeCharIndex = 0;
                    if (linePageIndex == pageTotal) {
                        linePageIndex = (pageTotal - 1);
                        lineIndex = (lines - 1);
                        typeCharIndex = temp;
                        isCutscene = true;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True when any bit of flag is also set in GameData.flags.
     */
    public static boolean hasFlag(byte flag) {
        if ((GameData.flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Binds m_boss to its template and gathers its parts. With a known template index it binds at
     * once; otherwise the first class-200 record, scanning from the highest id down, gives the
     * index at word 15 and the scan restarts from the top. After binding, each class 52 or 201
     * actor is activated and added to the boss when its aimX equals the boss's actorId.
     */
    public static void bindBoss() {
        int bossFound = 0;
        if (m_nTargetActorIndex != -1) {
            bossFound = 1;
            m_boss.setTemplate(m_nTargetActorIndex);
            m_boss.pendingAction = -1;
            m_boss.mode = m_boss.getStat(5);
            m_boss.startNextAction();
        }

        for (int j = GameData.actorCount - 1; j >= 0; j--) {
            short typeId = GameData.actorData[0 + GameData.actorOffsets[j]];
            short classId;
            if ((classId = GameData.classIds[typeId]) == 200 && bossFound == 0) {
                m_nTargetActorIndex = GameData.actorData[15 + GameData.actorOffsets[j]];
                m_boss.setTemplate(m_nTargetActorIndex);
                m_boss.pendingAction = -1;
                m_boss.mode = m_boss.getStat(5);
                m_boss.startNextAction();
                // Setting j to actorCount, which the loop then decrements, rescans the ids above
                // this record, whose parts were passed over before the boss was known.
                j = GameData.actorCount;
                bossFound = 1;
            } else if ((classId == 52 || classId == 201) && bossFound != 0) {
                // When getOrActivateActor has to activate the part, it takes the head of the free
                // list, so slot already holds the part's new slot.
                int slot = m_nNextFreeSlot;
                Monster part;
                if (m_actor[j] >= 0) {
                    slot = m_actor[j];
                    part = (Monster) actors[slot];
                } else {
                    part = (Monster) getOrActivateActor(j);
                }
                if (part.aimX == m_boss.actorId) {
                    m_boss.addPart(slot);
                }
            }
        }
    }

    /**
     * Reads two lists from the resource, help and then about, each as an int count followed by
     * that many UTF strings. A read error leaves any list not yet made as null.
     */
    private void loadHelpAboutTexts() {
        DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/help_about.bin"));
        try {
            int i = localDataInputStream.readInt();
            m_helpText = new String[i];
            for (int j = 0; j < i; j++) {
                m_helpText[j] = localDataInputStream.readUTF();
            }
            int k = localDataInputStream.readInt();
            m_aboutText = new String[k];
            for (int m = 0; m < k; m++) {
                m_aboutText[m] = localDataInputStream.readUTF();
            }
            localDataInputStream.close();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    static int getLoadStep() {
        return loadStep;
    }

    static int runLoadStep() {
        // Staged loader, called once per step with the step number in loadStep. Work happens only at
        // steps 1, 15, 25, 59 and 80; every other step just counts. Returning 100 or more lets
        // updateLoading finish loading.
        if (loadStep == 1) {
            if (loadStep == 1) {

                resetGame(false);
                // m_nPrevStage is the stage left by setStage (-1 before the first stage). Only
                // that stage's animations and the images they use are released, because resetGame
                // was called with false.
                if (m_nPrevStage != -1) {
                    int previousStage;
                    int arrayOfInt[];
                    if ((previousStage = m_nPrevStage) == -1) {
                        arrayOfInt = null;
                    } else {
                        // Turns the old stage's animation ids into a bit set and back into a
                        // sorted list without duplicates. Example: ids 70, 3, 70 set bit 3 of word
                        // 0 and bit 6 of word 1, giving 3 and 70.
                        long usedMask[] = new long[GameData.animationCount / 64 + 1];
                        for (int j = GameData.levelAnimations[previousStage].length - 1; j >= 0; j--) {
                            short animationId = GameData.levelAnimations[previousStage][j];
                            usedMask[animationId / 64] |= 1L << animationId % 64;
                        }

                        int allIds[] = new int[GameData.animationCount];
                        int n = 0;
                        for (int j = 0; j < GameData.animationCount; j++) {
                            int word = j / 64;
                            int bit = j % 64;
                            if ((usedMask[word] & 1L << bit) != 0L) {
                                allIds[n] = j;
                                n++;
                            }
                        }

                        int arrayOfInt1[] = new int[n];
                        System.arraycopy(allIds, 0, arrayOfInt1, 0, n);
                        arrayOfInt = arrayOfInt1;
                    }
                    m_nLoadAnimations = arrayOfInt;
                    AnimationLoader animations[] = GameData.animations;
                    AnimationImage images[] = GameData.animationImages;
                    int ids[] = arrayOfInt;
                    long imageMask[] = new long[images.length / 64 + 1];
                    // Each released animation marks the images it uses, and those images are
                    // released only after all the animations.
                    for (int j = 0; j < ids.length; j++) {
                        if (animations[ids[j]] != null) {
                            animations[ids[j]].markImages(imageMask);
                            animations[ids[j]].release();
                            System.out.println((new StringBuffer()).append("DEBUG >>\u3000\release m_animations[").append(j).append("]").toString());
                        }
                    }
                    for (int j = 0; j < images.length; j++) {
                        if ((imageMask[j / 64] & 1L << j % 64) != 0L) images[j].release();
                    }
                }

            }
        } else if (loadStep == 15) {
            ResourceLoader localResourceLoader;
            (localResourceLoader = ResourceLoader.getInstance()).loadMap(enterStage, "/bin/map.bin");
            map = new MapLoader(localResourceLoader);
        } else if (loadStep == 25) {
            // Ids of the stage being entered; step 59 loads exactly these animations.
            enterLoadIds = AnimationLoader.getLevelAnimationIds(enterStage);
        } else if (loadStep == 59) {
            AnimationLoader.load("/bin/animation.bin", enterLoadIds, GameData.animations, GameData.animationImages);
            AnimationLoader.images = GameData.animationImages;
        } else if (loadStep == 80) {
            // Scripts and level data come last, after the map and the animations are in place.
            Progress.loadLevel(enterStage);
            resources.loadLevel(enterStage);
            MapLoader.loadLevel(enterStage);
        }
        // Pre-increment, so the step number after this call is both stored and returned.
        return ++loadStep;
    }
}
