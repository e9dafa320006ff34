/*
 * Keeps one note string per cell of an 81-cell grid and persists it through the inherited store by
 * writing and reading exactly 81 UTF strings in cell order. saveIfDue limits calls to the
 * inherited save().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class NotesStore extends PersistentStore {
    public String[] notes = new String[81];
    private long lastSave = 0;

    public NotesStore() {
        super("SudoContestnotes");
    }

    public final void read(DataInputStream dataInputStream) throws Exception {
        for (int i = 0; i < 81; i++) {
            notes[i] = dataInputStream.readUTF();
        }
    }

    public final void clear() throws Exception {
        for (int i = 0; i < 81; i++) {
            notes[i] = "";
        }
    }

    public final void write(DataOutputStream dataOutputStream) throws Exception {
        for (int i = 0; i < 81; i++) {
            dataOutputStream.writeUTF(notes[i]);
        }
    }

    /**
     * Saves at most once per 30 s. lastSave starts at 0, so the first call saves; a call 10 s
     * after a save returns false and does nothing.
     */
    public final boolean saveIfDue() {
        boolean save;
        if (System.currentTimeMillis() - lastSave > 30000) {
            lastSave = System.currentTimeMillis();
            save();
            save = true;
        } else {
            save = false;
        }
        return save;
    }
}
