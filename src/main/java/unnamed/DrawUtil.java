package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameMath;

/** Text drawing that needs a clip. */
public final class DrawUtil {

    /**
     * Draws text wrapped to the box x, y, w, h in the current font and colour, offset pixels below
     * the box's top and clipped to the box: lowering offset every frame scrolls it up. Returns the
     * height of the whole text, so the caller knows when it has scrolled out.
     */
    public static int drawScrollingText(Graphics g, String text, int offset, int x, int y, int w, int h, int anchor) {
        // Lines come from the current font, so set the font before calling; the return value is
        // measured in that font too.
        String[] lines = GameMath.wrapText(text, g.getFont(), w);
        int lineHeight = g.getFont().getHeight();
        // The caller's clip is saved because clipRect can only narrow it; it is put back
        // afterwards so later drawing is not confined to the box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + offset + i * lineHeight, anchor);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // For example, 5 lines of 16 px return 80, and the text has scrolled out once offset drops
        // below -80.
        return lines.length * lineHeight;
    }
}
