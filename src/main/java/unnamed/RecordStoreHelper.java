/*
 * Reads and writes one byte array kept as record id 1 of a named RMS record store, opening and
 * closing the store on each call. Any failure gives null or false instead of an exception.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    public static byte[] readRecord(String rsName) {
        RecordStore rs = null;
        try {
            // Opening with false does not create the store, so a missing store fails and returns
            // null.
            rs = RecordStore.openRecordStore(rsName, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Throwable t) {
            // a store that opened is closed again
            try {
                // If the open failed, rs is still null; the resulting exception is caught by the
                // inner catch.
                rs.closeRecordStore();
            } catch (Throwable t2) {
            }
            return null;
        }
    }

    public static boolean writeRecord(String rsName, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            // A new store receives its first record through addRecord, which gives id 1; later
            // writes replace record 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Throwable t) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t2) {
            }
            return false;
        }
    }
}
