package game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Fonts;

/**
 * Maths, boxes, random numbers and the small drawing helpers shared by the canvas and the actors.
 * Boxes are short[4] {left, top, right, bottom} in pixels; a box holds its left/top edge and not
 * its right/bottom one. Angles of cosOf/sinOf/angleOf turn in 256 steps with y pointing down:
 * 0 is right, 64 straight down, 128 left, 192 up.
 */
public final class GameMath {

    private static final Random rand = new Random();

    /** sin of the 256-step angle i, scaled by 65536. */
    private static final int[] SIN = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // floor(x + 0.5) rounds to the nearest integer. SIN[64] is 65536, and SIN[32] is
            // round(0.70711 * 65536) = 46341.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
    }

    /** Loads /img/name.png; null when it is missing. */
    public static Image loadImage(String name) {
        try {
            // Only IOException is caught. Callers must accept a null image and skip drawing it.
            return Image.createImage("/img/" + name + ".png");
        } catch (IOException e) {
            Debug.error("image " + name + " not found");
            return null;
        }
    }

    public static boolean overlaps(short[] a, short[] b) {
        // Strict comparisons: boxes that only share an edge, a[2] == b[0], do not overlap, because
        // the right/bottom edge is not part of a box.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Line of sight: true when the straight line from (x0, y0) to (x1, y1), in pixels, crosses no
     * solid tile (value 10 or more, as Actor.traceRay counts them). Samples every 8 px.
     */
    public static boolean overlaps(int x0, int y0, int x1, int y1) {
        // The + 1 keeps steps at least 1, so a zero-length line does not divide by zero. From (0,
        // 0) to (40, 0): 40 / 8 + 1 = 6 steps, so samples fall about 6.7 px apart.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
        // i runs up to steps itself, so both end points are sampled, including the tile the line
        // starts in.
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            // Pixels >> 4 gives 16-px tiles. The shift also floors negative coordinates, so -1
            // becomes -1, not 0.
            if (MainCanvas.map.tileMap.tileAt(x >> 4, y >> 4) >= 10) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(short[] box, int x, int y) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    /** Places box, given relative to the top-left corner of base, in base's coordinates. */
    public static void relativeBox(short[] box, short[] base) {
        translateBox(box, base[0], base[1]);
    }

    public static void translateBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** Big-endian short from two bytes, as DataInputStream.readShort reads it. */
    public static short readShort(int hi, int lo) {
        // Masking with 0xff undoes the sign extension of byte arguments. (0x12, -1) gives 0x12ff;
        // without the mask, -1 would set every high bit. A hi of 0x80 or more gives a negative
        // short.
        return (short) ((hi & 0xff) << 8 | lo & 0xff);
    }

    /** a..b, b included. */
    public static int random(int a, int b) {
        // nextInt() % n lies in -(n-1)..n-1, and abs makes it 0..n-1. random(1, 6) gives 1..6. b
        // must not be below a, or the modulus is zero or negative.
        return a + Math.abs(rand.nextInt() % (b - a + 1));
    }

    /** a..b-1, b excluded. */
    public static int randomRange(int a, int b) {
        // b must be greater than a. When a == b the modulus is 0 and this throws
        // ArithmeticException.
        return a + Math.abs(rand.nextInt() % (b - a));
    }

    /** Length of the vector (dx, dy); works for 8.8 fixed-point values as well as pixels. */
    public static int distance(int dx, int dy) {
        // The squares are taken in long. In 8.8 units, dx = dy = 40000 gives 1.6e9 each, and their
        // sum would overflow int.
        return (int) Math.sqrt((long) dx * dx + (long) dy * dy);
    }

    /** r * cos(angle), angle in 256 steps; the result has the unit of r. */
    public static int cosOf(int r, int angle) {
        // + binds tighter than &, so this is (angle + 64) & 255, the sin of a quarter turn on,
        // which is cos. The mask wraps any angle, negatives included. cosOf(256, 0) = 256.
        return (int) ((long) r * SIN[angle + 64 & 255] >> 16);
    }

    /** r * sin(angle), angle in 256 steps (64 = straight down); the result has the unit of r. */
    public static int sinOf(int r, int angle) {
        // sinOf(10, 32) = 10 * 46341 >> 16 = 7. The shift floors, so negative results round toward
        // minus infinity.
        return (int) ((long) r * SIN[angle & 255] >> 16);
    }

    /** The 256-step angle of the vector (dx, dy): the step whose direction lies nearest to it. */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            // Dot product with each step's unit vector; the largest is the nearest direction.
            // Strict > keeps the lowest angle on a tie, so (0, 0) gives 0.
            long dot = (long) dx * SIN[a + 64 & 255] + (long) dy * SIN[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** kind 1: cos, kind 0: sin of deg degrees, scaled by 256. */
    public static int trigOf(int kind, int deg) {
        double rad = Math.toRadians(deg);
        // Degrees here, not the 256-step angles: trigOf(1, 60) = 128 and trigOf(0, 90) = 256.
        return (int) Math.floor((kind == 1 ? Math.cos(rad) : Math.sin(rad)) * 256 + 0.5);
    }

    /** Draws s with a one-pixel outline in outlineColor (none when it is negative). */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor) {
        if (outlineColor >= 0) {
            // The four offset copies go first so the text drawn last covers their middle.
            g.setColor(outlineColor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Splits s into lines no wider than width pixels in font f. A '\n' always starts a new line.
     * Lines break at any character, as Chinese text does.
     */
    public static String[] wrapText(String s, Font f, int width) {
        Vector lines = new Vector();
        int start = 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = f.charWidth(c);
            // i > start keeps at least one character per line, even one wider than width, so the
            // loop always moves on. Width 30 with 12-px characters: "abcd" gives "ab", "cd".
            if (w + cw > width && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        // The rest is always added, so the result is never empty. "" gives one empty line, and a
        // trailing '\n' gives an empty last line.
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws lines one under the other on MainCanvas.graphicsContext, Fonts.lineHeight apart. */
    public static void drawLines(String[] lines, int x, int y, int textColor, int outlineColor, int anchor) {
        Graphics g = MainCanvas.graphicsContext;
        g.setFont(Fonts.normal);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], x, y + i * Fonts.lineHeight, anchor, textColor, outlineColor);
        }
    }

    /**
     * A box in the middle of the screen: boxColor filled, framed and written in textColor, with
     * the soft-key labels left and right (null: none) on its bottom row.
     */
    public static void drawMessageBox(Graphics g, String msg, String left, String right, int textColor, int boxColor) {
        g.setFont(Fonts.normal);
        // Resets the clip so a clip left by earlier drawing cannot cut the box off.
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        // 180 px of text inside the 200-px box leaves 10 px on each side.
        String[] lines = wrapText(msg, Fonts.normal, 180);
        int rowHeight = Fonts.lineHeight + 2;
        // Three lines with lineHeight 16: 3 * 18 + 20 = 74 px, and 92 with soft-key labels.
        int height = lines.length * rowHeight + 20;
        if (left != null || right != null) {
            height += rowHeight;
        }
        int x = 20;
        int y = Fonts.centerY - height / 2;
        g.setColor(boxColor);
        g.fillRect(x, y, 200, height);
        g.setColor(textColor);
        // drawRect covers width + 1 by height + 1 pixels, so 199 and height - 1 keep the frame on
        // the filled area.
        g.drawRect(x, y, 199, height - 1);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Fonts.centerX, y + 10 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (left != null) {
            g.drawString(left, x + 5, y + height - 5, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, x + 195, y + height - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the decimal string digits with a strip of ten equal glyphs '0'..'9' side by side.
     * pos is {unused, x, y} (the top-left of the first glyph); longer arrays are read no further.
     * Other characters (such as '-') leave an empty glyph cell.
     */
    public static void drawNumber(Graphics g, Image strip, String digits, int[] pos) {
        // A 100-px strip gives 10-px glyphs. "42" draws glyph 4 at pos[1] and glyph 2 at pos[1] +
        // 10.
        int w = strip.getWidth() / 10;
        int h = strip.getHeight();
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                g.drawRegion(strip, d * w, 0, w, h, Sprite.TRANS_NONE, pos[1] + i * w, pos[2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws s outlined, centred in the box x, y, width, height. */
    public static void drawTextInBox(Graphics g, String s, int x, int y, int width, int height, int textColor, int outlineColor) {
        // Centres by the current font's height, so set the font before calling.
        int top = y + (height - g.getFont().getHeight()) / 2;
        drawOutlinedText(g, s, x + width / 2, top, Graphics.TOP | Graphics.HCENTER, textColor, outlineColor);
    }

    /** Fills a rectangle with a 0xAARRGGBB colour, blended over what is drawn. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // A new w * h pixel array and image are made on every call.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // An image with alpha is blended where it is drawn; MicroEmulator's drawRGB is not.
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
