/*
 * Keeps the latest news text on the phone as a single UTF string in the "news" record store; clear
 * leaves it empty when nothing is stored yet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class News extends PersistentStore {
    public String text = "";

    public News() {
        super("news");
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void read(DataInputStream dataInputStream) throws Exception {
        text = dataInputStream.readUTF();
    }

    public final void write(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeUTF(text);
    }

    public final void clear() {
        text = "";
    }
}
