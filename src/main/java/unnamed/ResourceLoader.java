package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a stage's map for MapLoader.
 * <p>
 * /bin/map.bin (DataInputStream, big-endian), the stages one after another from stage 0:
 * <pre>
 *   short cols, short rows        size in 16-pixel cells
 *   cols * rows bytes             tile bytes row by row, row 0 at the top (see TileMap)
 * </pre>
 */
public class ResourceLoader {

    /** The tile bytes loadMap read last; null after the game is freed. */
    public static byte[] cache;

    private static ResourceLoader instance;

    /** Size in cells of the map loadMap read last. */
    public int cols;
    public int rows;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void loadMap(int stage, String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            // The stages lie back to back with no index, so reaching stage n means reading through
            // stages 0 to n-1. cols, rows and cache end up holding the last one read.
            for (int s = 0; s <= stage; s++) {
                cols = in.readShort();
                rows = in.readShort();
                // One byte per cell, so for example 20 x 15 cells take 300 bytes.
                cache = new byte[cols * rows];
                in.readFully(cache);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
