package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import game.MainCanvas;

/**
 * The saved game, one record of an RMS record store: what a continue needs. Record format
 * (DataOutputStream), each array preceded by its length:
 * <pre>
 *   int stage to continue at         MainCanvas.enterStage
 *   int score                        Player.score
 *   short n; n x int                 Player.items
 *   short n; n x short               the hero's stats, MainCanvas.player.stats
 *   short n; n x int                 Progress.flags
 *   short n; n x int                 Progress.counters
 *   short n; n x { UTF; int }        the ranking: MainCanvas.scoreName, scoreValue
 * </pre>
 */
public final class Settings {

    /** True once a save has been read or written. */
    private static boolean saved = false;

    /** Reads record id of store name, if there is one. */
    public static void load(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                // Fields are read in exactly the order save writes them. A change to one side must
                // be made to the other, or every later field reads wrong.
                MainCanvas.enterStage = in.readInt();
                Player.score = in.readInt();
                readInts(in, Player.items);
                // The hero object outlives stages; before the first stage there is none yet.
                if (MainCanvas.player == null) {
                    MainCanvas.player = new Player();
                }
                short[] stats = MainCanvas.player.stats;
                // n comes from the record and must not exceed stats.length. A larger n throws into
                // the catch below, after the fields before it are already set.
                for (int i = 0, n = in.readShort(); i < n; i++) {
                    stats[i] = in.readShort();
                }
                readInts(in, Progress.flags);
                readInts(in, Progress.counters);
                for (int i = 0, n = in.readShort(); i < n; i++) {
                    MainCanvas.scoreName[i] = in.readUTF();
                    MainCanvas.scoreValue[i] = in.readInt();
                }
                // Set only once the whole record has been read, so a failed read leaves hasSave as
                // it was.
                saved = true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No store or no record yet: nothing saved.
        }
    }

    /** Writes the game into record id of store name, making both when needed. */
    public static void save(String name, int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MainCanvas.enterStage);
            out.writeInt(Player.score);
            writeInts(out, Player.items);
            short[] stats = MainCanvas.player.stats;
            out.writeShort(stats.length);
            for (int i = 0; i < stats.length; i++) {
                out.writeShort(stats[i]);
            }
            writeInts(out, Progress.flags);
            writeInts(out, Progress.counters);
            out.writeShort(MainCanvas.scoreValue.length);
            for (int i = 0; i < MainCanvas.scoreValue.length; i++) {
                out.writeUTF(MainCanvas.scoreName[i]);
                out.writeInt(MainCanvas.scoreValue[i]);
            }
            // The record is built in memory before the store is opened. If writing the fields
            // fails, the store is left untouched.
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Record ids start at 1. A record id not handed out yet is added, and addRecord
                // takes the store's next id, which equals id only when id is that next one (1 in a
                // new store).
                if (store.getNextRecordID() <= id) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(id, data, 0, data.length);
                }
                saved = true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Settings.save: " + e);
        }
    }

    /**
     * Reflects this run only: true after a load that found a record, or after a successful save.
     */
    public static boolean hasSave() {
        return saved;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // The count goes out as a short. readInts fills that many entries into an array that must
        // be at least as long.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        // A record with fewer values than the array leaves the remaining entries as they were.
        for (int i = 0, n = in.readShort(); i < n; i++) {
            values[i] = in.readInt();
        }
    }
}
