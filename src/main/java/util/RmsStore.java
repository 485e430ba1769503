package util;

import javax.microedition.rms.RecordStore;

/**
 *
 * @description: Rms
 */
public final class RmsStore {

    private String storeName;
    private RecordStore store = null;
    public static final byte[] EMPTY_RECORD = new byte[0];

    /**
     * Constructor.
     *
     * @param name Record RecordStoreName
     *
     */
    public RmsStore(String name) {
        storeName = name;
    }

    /**
     * Check whether the given rms exists and has had records added.
     *
     * @return TRUE Exists | FALSE No exits
     */
    public final boolean hasRecords() {
        try {
            store = RecordStore.openRecordStore(storeName, false,
                    RecordStore.AUTHMODE_PRIVATE, true);

            // The store is opened without create, so a missing store throws and the method returns
            // false.
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();

                return true;
            } else {
                store.closeRecordStore();

                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Open the Rms.
     *
     */
    public final void open() {
        try {
            // The store is created if absent. open() must run before writeRecord or readRecord,
            // which use this store.
            store = RecordStore.openRecordStore(storeName, true,
                    RecordStore.AUTHMODE_PRIVATE, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Write a record at the specified ID, padding the store with empty records
     * when the ID is beyond the current number of records.
     *
     * @param recordID The subscripts of a record
     * @param data Data to be written on the rms
     *
     */
    public final void writeRecord(int recordID, byte[] data) {
        try {
            // RMS record IDs start at 1, and setRecord needs an existing ID. Padding with empty
            // records makes IDs 1..recordID exist. For example, an empty store with recordID 3
            // gets three empty records, then record 3 is set.
            if (store.getNumRecords() == 0) {
                store.addRecord(EMPTY_RECORD, 0, EMPTY_RECORD.length);
            }

            // The padding loop counts records, so IDs line up only while no record has been
            // deleted.
            if (recordID > store.getNumRecords()) {
                while (store.getNumRecords() < recordID) {
                    store.addRecord(EMPTY_RECORD, 0, EMPTY_RECORD.length);
                }

                store.setRecord(recordID, data, 0, data.length);
            } else {
                store.setRecord(recordID, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read the byte array from the RMS by record ID.
     *
     * @param recordID The subscripts of a record
     *
     * @return Byte array stored the data
     */
    public final byte[] readRecord(int recordID) {
        try {
            // An ID above the record count returns null, as does any store failure.
            if (recordID <= store.getNumRecords()) {
                return store.getRecord(recordID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
