package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import game.MainCanvas;

/**
 * The saved game, one record of an RMS record store. Record format (DataOutputStream):
 * int stage to continue at (MainCanvas.enterStage), int score (Player.score).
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
                MainCanvas.enterStage = in.readInt();
                Player.score = in.readInt();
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
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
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

    public static boolean hasSave() {
        return saved;
    }
}
