/*
 * Keeps the account, difficulty, server host and request method in the "settings" record store,
 * read and written in the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Settings extends PersistentStore {
    public String serverHost;
    // 0 not known yet, 1 POST, 2 GET
    public int postMethod;
    public String username, password;
    /**
     * Index into Texts.difficultyNames, 0 to 2.
     */
    public int difficulty;

    public Settings() {
        super("settings");
    }

    public final void read(DataInputStream dataInputStream) throws Exception {
        serverHost = dataInputStream.readUTF();
        postMethod = dataInputStream.readInt();
        username = dataInputStream.readUTF();
        password = dataInputStream.readUTF();
        difficulty = dataInputStream.readInt();
    }

    public final void write(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeUTF(serverHost);
        dataOutputStream.writeInt(postMethod);
        dataOutputStream.writeUTF(username);
        dataOutputStream.writeUTF(password);
        dataOutputStream.writeInt(difficulty);
    }

    /**
     * A first run starts on the first listed server with no name or password; postMethod and
     * difficulty stay at 0.
     */
    public final void clear() {
        serverHost = Globals.serverHosts[0];
        username = "";
        password = "";
    }
}
