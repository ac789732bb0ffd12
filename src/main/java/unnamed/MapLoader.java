package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's map (tileMap) and its drawing: the tiles in view are drawn as flat colours into a
 * screen-sized buffer, which draw puts under the actors.
 */
public class MapLoader {

    /** The drawn view; null after a full release. */
    static Image buffer;
    /** Top-left, in map pixels, of what buffer shows. */
    private static int bufferX;
    private static int bufferY;

    public TileMap tileMap;

    public static void init() {
        buffer = Image.createImage(Fonts.screenWidth, Fonts.screenHeight);
    }

    /** Makes the draw buffer again if a full release freed it. */
    public static void loadLevel(int stage) {
        if (buffer == null) {
            init();
        }
    }

    /** Takes the map the loader read last. */
    public MapLoader(ResourceLoader loader) {
        tileMap = new TileMap(loader.cols, loader.rows, ResourceLoader.cache);
    }

    /**
     * Brings the buffer to the view at (x, y): redrawn when the view moved, the tiles changed or
     * full is set.
     */
    public void update(int x, int y, boolean full) {
        // Skips the redraw when nothing would change, so a still view costs only the blit in draw.
        if (!full && !tileMap.changed && x == bufferX && y == bufferY) {
            return;
        }
        // Cleared before drawing, so tile changes made after this point trigger the next redraw.
        tileMap.changed = false;
        bufferX = x;
        bufferY = y;
        Graphics g = buffer.getGraphics();
        g.setColor(0x3a5a8a);
        g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
        // Tiles are 16 px, and the height is in pixels. For y = 40 the rows run from 2 to (40 +
        // 319) >> 4 = 22, partly cut at the top and bottom.
        int rows = tileMap.height >> 4;
        for (int row = Math.max(0, y >> 4); row <= (y + Fonts.screenHeight - 1) >> 4 && row < rows; row++) {
            for (int col = Math.max(0, x >> 4); col <= (x + Fonts.screenWidth - 1) >> 4 && col < tileMap.cols; col++) {
                drawTile(g, tileMap.tiles[row * tileMap.cols + col], (col << 4) - x, (row << 4) - y);
            }
        }
    }

    /** Draws tile byte t in the cell whose top-left is at (px, py). */
    private static void drawTile(Graphics g, int t, int px, int py) {
        // The low 7 bits give the kind, and bit 0x80 mirrors a slope.
        int kind = t & 0x7f;
        if (kind == 2) {
            g.setColor(0xc08040);
            g.fillRect(px + 3, py, 2, 16);
            g.fillRect(px + 11, py, 2, 16);
            g.fillRect(px + 3, py + 6, 10, 2);
            g.fillRect(px + 3, py + 14, 10, 2);
        } else if (kind >= 4 && kind <= 9 && kind != 7 || kind == 12) {
            // The surface height at the cell's left and right edges, as Actor's slope snap has it.
            int left = slopeHeight(kind, (t & 0x80) != 0 ? 0 : 16);
            int right = slopeHeight(kind, (t & 0x80) != 0 ? 16 : 0);
            g.setColor(0x6a8a3a);
            g.fillTriangle(px, py + 16, px + 16, py + 16, px + 16, py + 16 - right);
            g.fillTriangle(px, py + 16, px, py + 16 - left, px + 16, py + 16 - right);
        } else if (kind == 17) {
            g.setColor(0xe0c080);
            g.fillRect(px, py, 16, 4);
        } else if (kind == 14) {
            g.setColor(0xd03030);
            g.fillRect(px, py, 16, 16);
        } else if (kind == 7) {
            g.setColor(0x6a8a3a);
            g.fillRect(px, py, 16, 16);
        } else if (kind == 11 || kind == 16) {
            g.setColor(0x9a7a50);
            g.fillRect(px, py, 16, 16);
        } else if (kind >= 10) {
            g.setColor(0x7a5a3a);
            g.fillRect(px, py, 16, 16);
        }
    }

    /** Height above the cell bottom of slope kind at offset (0-16, already mirrored). */
    private static int slopeHeight(int kind, int offset) {
        if (kind <= 6) {
            // Here (6 - kind) is shifted, not kind. Kinds 4, 5 and 6 climb 16 px over three cells:
            // kind 6 goes 0 to 5, kind 5 goes 5 to 10, and kind 4 goes 10 to 16.
            return ((6 - kind << 4) + offset) / 3;
        }
        if (kind <= 9) {
            // Kind 9 goes 0 to 8 and kind 8 goes 8 to 16; kind 12 rises the full 16.
            return ((9 - kind << 4) + offset) / 2;
        }
        return offset;
    }

    /** Puts the buffer on g for the view at (x, y). */
    public void draw(Graphics g, int x, int y) {
        // If the view moved since the last update, the buffer is shifted by the difference instead
        // of redrawn.
        g.drawImage(buffer, bufferX - x, bufferY - y, Graphics.TOP | Graphics.LEFT);
    }
}
