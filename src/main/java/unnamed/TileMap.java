package unnamed;

/**
 * The stage's tiles: one byte per 16x16-pixel cell, row by row, row 0 at the top.
 * <p>
 * A tile byte: bit 7 mirrors a slope (clear: high on the left, set: high on the right); bits 0-6
 * are the kind, as Actor's masks and scanTiles read it:
 * <pre>
 *   0        open (1, 3 and the others below 10 are open too)
 *   2        ladder
 *   4, 5, 6  gentle slope, 16 px over three cells; 4 the highest third, 6 the lowest
 *   7        floor at a slope's foot: stood on, walked through sideways
 *   8, 9     steep slope, 16 px over two cells; 8 the higher half
 *   10, 15   solid
 *   11       solid, its top corner a ledge to grab
 *   12       slope, 16 px over one cell
 *   14       hazard
 *   16       solid, its top corner a ledge point that is not grabbed
 *   17       one-way platform: stood on from above only
 * </pre>
 * 13 and kinds above 17 are solid for scanTiles only: not used.
 */
public class TileMap {

    /** The raw byte (bit 7 = slope mirrored) of the cell tileAt read last. */
    public static int lastTileByte;

    /** Size in pixels. */
    public int width;
    public int height;
    public int cols;
    /** The tiles in play. */
    public byte[] tiles;
    /** The tiles as loaded; markRect(box, -1, false) puts these back. */
    private byte[] base;
    /** Set by setTile and markRect so that the next MapLoader.update redraws. */
    boolean changed;

    public TileMap(int cols, int rows, byte[] loaded) {
        this.cols = cols;
        // 16 px cells: for example, 20 cols give 320 px.
        width = cols << 4;
        height = rows << 4;
        base = loaded;
        // tiles is a copy, so base keeps the bytes that markRect(box, -1, false) restores.
        tiles = new byte[loaded.length];
        System.arraycopy(loaded, 0, tiles, 0, loaded.length);
    }

    /**
     * The kind (bits 0-6) of cell (col, row). Left and right of the map is solid (10), above
     * and below it open (0).
     */
    public int tileAt(int col, int row) {
        if (col < 0 || col >= cols) {
            // Columns outside the map read solid, so actors are held at its sides. Rows outside
            // read open, so nothing above or below stops them.
            lastTileByte = 10;
        } else if (row < 0 || row >= height >> 4) {
            lastTileByte = 0;
        } else {
            // A byte with bit 7 set comes out negative, for example 0x8C gives -116. The & 0x7f
            // below still gives kind 12.
            lastTileByte = tiles[row * cols + col];
        }
        return lastTileByte & 0x7f;
    }

    /** Cell (col, row) becomes tile; original is what markRect(box, -1, false) puts back there. */
    public void setTile(int tile, int col, int row, int original) {
        tiles[row * cols + col] = (byte) tile;
        // base is overwritten too, so a later restore gives original, not the loaded byte.
        base[row * cols + col] = (byte) original;
        changed = true;
    }

    /**
     * Every cell the pixel box {left, top, right, bottom} touches becomes tile, or with set false
     * goes back to its loaded value (tile is not used then).
     */
    public void markRect(short[] box, int tile, boolean set) {
        // Pixels map to cells by >> 4, with right and bottom inclusive. For example, {20, 0, 47,
        // 15} covers cols 1 to 2 of row 0. The box must lie inside the map.
        for (int row = box[1] >> 4; row <= box[3] >> 4; row++) {
            for (int col = box[0] >> 4; col <= box[2] >> 4; col++) {
                int i = row * cols + col;
                tiles[i] = set ? (byte) tile : base[i];
            }
        }
        changed = true;
    }

    /** Frees the tiles; with all also the map's draw buffer (MapLoader.loadLevel makes it again). */
    public void release(boolean all) {
        // After this, tileAt inside the map, setTile and markRect throw until a new TileMap is
        // made.
        tiles = null;
        base = null;
        if (all) {
            MapLoader.buffer = null;
        }
    }
}
