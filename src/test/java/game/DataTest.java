/*
 * Checks, against the running game, that the data files loaded at startup agree with how the code
 * indexes and draws them. It covers animation ids within range, text styles within the palette,
 * paired tables of equal length, images large enough for the regions cut from them, and the help
 * file in the order of the help and about texts. Each test first calls start, which launches the
 * game once and shares it, so the tests see the statics the game itself filled. Private fields are
 * read by reflection through get.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Fonts;
import unnamed.FxTable;
import unnamed.GameData;
import unnamed.Progress;

public class DataTest extends GameHarness {

    @Test
    public void theStartupFilesHoldWhatTheGameReads() throws Exception {
        start();
        // Each stage's animation ids index GameData.animations, so each must be below its length.
        for (int s = 0; s < GameData.levelAnimations.length; s++) {
            for (int i = 0; i < GameData.levelAnimations[s].length; i++) {
                assertTrue(GameData.levelAnimations[s][i] < GameData.animations.length);
            }
        }
        assertTrue(GameData.portraitAnimId < GameData.animationCount && GameData.animationImages.length > 0);
        for (int i = 0; i < GameData.textStyles.length; i++) {
            // Element 0 of a style picks a palette entry; element 1 may be at most 2.
            assertTrue(GameData.textStyles[i][0] < Fonts.palette.length && GameData.textStyles[i][1] <= 2);
        }
        assertEquals(GameData.choiceTexts.length, GameData.choiceOptions.length);
        assertTrue(GameData.classIds.length > 0 && GameData.drawLayers.length == GameData.classIds.length);
        assertNotNull(FxTable.ids);
        // One description (title and text) per stage; a talk text's marks come in threes.
        assertEquals(2 * GameData.levelAnimations.length, Progress.descriptions.length);
        assertTrue(Progress.flags.length > 0 && Progress.counters.length > 0);
        // Stage 0 is loaded first, because Progress.texts and textMarks are checked for that
        // stage.
        Progress.loadLevel(0);
        for (int i = 0; i < Progress.texts.length; i++) {
            assertEquals(0, Progress.textMarks[i].length % 3);
        }
    }

    @Test
    public void everyImageLoadsAtTheSizeItsDrawingNeeds() throws Exception {
        start();
        String[] names = {"face", "r_hp", "hp", "suzi", "shoulei", "fengshu", "border", "L_edge", "T_edge", "arrow",
            "num1", "num2", "fengmian", "UIshuxing", "story", "story2", "UI1", "SelectBox", "Weapons1", "Weapons2",
            "BulletCount", "LNumbers", "danger"};
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], GameMath.loadImage(names[i]));
        }
        // The regions drawn from them: three weapon icons 25 px apart, the selected one and the
        // grenade, the two 30 px rows of the hint.
        String[] drawn = {"Weapons1", "Weapons2", "danger"};
        // Each pair is the least width and height for the name at the same index in drawn.
        int[][] least = {{74, 21}, {100, 21}, {84, 60}};
        for (int i = 0; i < drawn.length; i++) {
            Image image = GameMath.loadImage(drawn[i]);
            assertTrue(drawn[i], image.getWidth() >= least[i][0] && image.getHeight() >= least[i][1]);
        }
        // Digit strips of ten equal glyphs.
        String[] strips = {"suzi", "num1", "num2"};
        for (int i = 0; i < strips.length; i++) {
            // A width divisible by ten gives each digit width / 10 pixels, for example 8 px glyphs
            // from an 80 px strip.
            assertEquals(strips[i], 0, GameMath.loadImage(strips[i]).getWidth() % 10);
        }
    }

    @Test
    public void theHelpFileHoldsHelpThenAboutTexts() throws Exception {
        start();
        // The file holds, for help then about, an int count followed by that many UTF strings,
        // compared in order with each array.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/help_about.bin"));
        String[] names = {"m_helpText", "m_aboutText"};
        for (int i = 0; i < names.length; i++) {
            String[] texts = (String[]) get(MainCanvas.class, null, names[i]);
            assertEquals(in.readInt(), texts.length);
            for (int j = 0; j < texts.length; j++) {
                assertEquals(in.readUTF(), texts[j]);
            }
        }
        // read returns -1 at end of stream, so nothing may follow the about texts.
        assertEquals(-1, in.read());
    }

    @Test
    public void wrappedLinesBreakAtWidthAndNewLine() throws Exception {
        start();
        // w is the width of one character, so a 2 * w line holds exactly two.
        int w = Fonts.normal.charWidth('\u4e2d');
        // The width breaks the first three characters after two, then the newline forces a break
        // before the fourth.
        assertArrayEquals(new String[] {"\u4e2d\u4e2d", "\u4e2d", "\u4e2d"},
            GameMath.wrapText("\u4e2d\u4e2d\u4e2d\n\u4e2d", Fonts.normal, 2 * w));
        // Narrower than a character: one character a line.
        assertArrayEquals(new String[] {"\u4e2d", "\u4e2d"}, GameMath.wrapText("\u4e2d\u4e2d", Fonts.normal, 1));
    }
}
