package unnamed;

import javax.microedition.lcdui.Font;

/** Fonts, screen size and the text colours and labels the screens share. */
public final class Fonts {

    public static Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed once at class load from 240 by 320, giving 120 and 160; assigning screenWidth or
     * screenHeight later does not move them.
     */
    public static int centerX = screenWidth / 2;
    public static int centerY = screenHeight / 2;

    /** Height of a line of normal text. */
    public static int lineHeight = normal.getHeight();
    /** Width of one Chinese character in the normal font. */
    public static int charWidth = normal.charWidth('\u4e2d');

    /** Distance of the page arrows "<<" and ">>" from the centre of the screen. */
    public static int arrowOffset = 60;

    /** Text colours by the colour id of GameData.textStyles (id 0 is drawn white). */
    public static int[] palette = {
        0xffffff, 0xff0000, 0x00ff00, 0xffff00, 0x00ffff, 0xff00ff, 0xff8000, 0x000000
    };

    /** Left and right soft-key labels: OK and back. */
    public static String[] softKeyLabels = {"\u786e\u5b9a", "\u8fd4\u56de"};
}
