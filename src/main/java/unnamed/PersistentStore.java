/*
 * Saves and loads a subclass's fields in a record store named by the subclass. It works through
 * the subclass's read and write, which must use the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Data kept on the phone as the one record of a record store. */
public abstract class PersistentStore {
    private final String name;

    public PersistentStore(String name) {
        this.name = name;
    }

    public abstract void read(DataInputStream dataInputStream) throws Exception;

    public abstract void write(DataOutputStream dataOutputStream) throws Exception;

    public abstract void clear() throws Exception;

    public final void load() throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(name, true);
        // A new or empty store gives the subclass's defaults through clear.
        if (recordStore.getNumRecords() == 0) {
            clear();
        } else {
            // The one record has id 1, the id RMS gives the first record added.
            read(new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1))));
        }
        recordStore.closeRecordStore();
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Serialized before the store is opened, so a write failure leaves the record as it
            // was.
            write(new DataOutputStream(bytes));
            byte[] record = bytes.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Failures are only printed, so callers go on after a failed save.
            System.out.println(new StringBuffer().append("save failed: ").append(e).toString());
        }
    }
}
