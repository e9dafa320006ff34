/*
 * Stores the current puzzle in the "puzzle" record store: its id, its startTime, then each of the
 * 81 cells with its time. Read and write keep that order. Cell times are seconds after startTime,
 * and given cells hold digit + 9.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Puzzle extends PersistentStore {
    public int[] cells = new int[81];
    public int[] cellTimes = new int[81];
    // empty when there is no puzzle
    public String id = "";
    public long startTime;

    public Puzzle() {
        super("puzzle");
    }

    public final void read(DataInputStream dataInputStream) throws Exception {
        id = dataInputStream.readUTF();
        startTime = dataInputStream.readLong();
        for (int i = 0; i < 81; i++) {
            cells[i] = dataInputStream.readInt();
            cellTimes[i] = dataInputStream.readInt();
        }
    }

    public final void write(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeUTF(id);
        dataOutputStream.writeLong(startTime);
        for (int i = 0; i < 81; i++) {
            dataOutputStream.writeInt(cells[i]);
            dataOutputStream.writeInt(cellTimes[i]);
        }
    }

    /**
     * Only the id is reset, which marks that there is no puzzle.
     */
    public final void clear() {
        id = "";
    }
}
