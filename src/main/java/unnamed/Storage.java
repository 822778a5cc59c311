/*
 * Reads and writes one byte array for each record store name and keeps the bytes in record 1. Each
 * call opens the store and closes it again in a finally block, so no store stays open between
 * calls.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import Main.MORANGE;

/**
 * Named blobs kept in the record store, one record store per name.
 */
public final class Storage {

    /** The stored bytes, or null. */
    public static byte[] load(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // A missing store makes openRecordStore throw, and the catch turns that into null, the
            // same result as an empty store.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static synchronized void save(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record added, which MIDP numbers 1, so load finds it
            // there.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            MORANGE.log("Storage.save " + name + ": " + e);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
