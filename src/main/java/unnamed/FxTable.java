package unnamed;

/**
 * Effect and path tables, read from /bin/tables.bin by GameData.loadTables (format there).
 */
public class FxTable {

    /** Effect sequence ids in the public animation (GameData.portraitAnimId), for Overlay.spawn. */
    public static short[] ids;
    /** Per shape: the dx, dy pairs of its steps, walked by Actor's path movement. */
    public static short[][] offsetTable;
    /** Per path: its segments {shape, repeats, animation}; null when no path exists. */
    public static short[][][] pathTable;
}
