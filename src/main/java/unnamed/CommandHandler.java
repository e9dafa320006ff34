/*
 * Passes commands from the UI thread to the MIDlet's thread. commandAction keeps only the latest
 * one, and nextCommand hands it over once and clears it, both under the same lock.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Keeps the last command until the MIDlet's thread takes it. */
public final class CommandHandler implements CommandListener {
    private Command command;

    public final synchronized void commandAction(Command command, Displayable displayable) {
        this.command = command;
    }

    public final synchronized Command nextCommand() {
        Command next = command;
        command = null;
        return next;
    }
}
