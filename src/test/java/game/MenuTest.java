/*
 * Walks the title menu by key presses, reading its private index, page and text fields by
 * reflection and comparing them with what the keys should have done. Each test begins and ends
 * with menu(), so the next finds the menu again, and the tests run in name order because the last
 * one ends the midlet.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Fonts;
import unnamed.SoundManager;

/** The menu, help and about, settings and the exit question, in order: the last ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    private static int at(String name) throws Exception {
        return ((Integer) get(MainCanvas.class, null, name)).intValue();
    }

    @Test
    public void a_menuWrapsSkipsTheEmptyEntryAndSelects() throws Exception {
        menu();
        // From index 0, -1 wraps to the last index 6, and -4 wraps from 6 back to 0.
        press(-1);
        assertEquals(6, at("menuIndex"));
        press(-4);
        assertEquals(0, at("menuIndex"));
        // Two presses of -2 from 0 land on 3, and -3 from 3 lands on 1: index 2 is passed over
        // both ways.
        press(-2);
        press(-2);
        assertEquals(3, at("menuIndex"));
        press(-3);
        assertEquals(1, at("menuIndex"));
        press(-4);
        press(-6);
        awaitState(21, 1000);
        press(-7);
        menu();
    }

    @Test
    public void b_helpAndAboutTurnPagesAndGoBack() throws Exception {
        menu();
        pick(4);
        awaitState(9, 1000);
        String[] lines = (String[]) get(MainCanvas.class, null, "tipLines");
        String help = ((String[]) get(MainCanvas.class, null, "m_helpText"))[0];
        assertArrayEquals(GameMath.wrapText(help, Fonts.normal, 200), lines);
        // Eight lines to a page: 17 lines give pages 0 to 2.
        int last = (lines.length - 1) / 8;
        assertTrue(last > 0);
        for (int i = 0; i <= last; i++) {
            // One press more than the page count still ends on the last page, so paging stops
            // there rather than wrapping.
            press(-4);
        }
        assertEquals(last, at("textPage"));
        press(-3);
        assertEquals(last - 1, at("textPage"));
        press(-7);
        menu();
        pick(5);
        awaitState(10, 1000);
        String about = ((String[]) get(MainCanvas.class, null, "m_aboutText"))[0];
        // The about text wraps at 230 px, wider than help's 200.
        assertArrayEquals(GameMath.wrapText(about, Fonts.normal, 230), (String[]) get(MainCanvas.class, null, "tipLines"));
        press(-7);
        menu();
    }

    @Test
    public void c_settingsTurnMusicOffAndOn() throws Exception {
        menu();
        boolean on = SoundManager.soundOn;
        pick(3);
        awaitState(21, 1000);
        press(-5);
        assertEquals(!on, SoundManager.soundOn);
        press(-6);
        assertEquals(on, SoundManager.soundOn);
        press(-7);
        menu();
    }

    @Test
    public void d_exitNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        menu();
        pick(6);
        awaitState(8, 1000);
        press(-2);
        assertEquals(8, MainCanvas.curState);
        press(-7);
        menu();
        pick(6);
        awaitState(8, 1000);
        press(-6);
        frames(3);
        assertEquals(Boolean.FALSE, get(MainCanvas.class, null, "running"));
        assertEquals(Boolean.TRUE, get(MIDlet.class, CMIDlet.instance, "destroyed"));
    }
}
