/*
 * All instances share one Timer, and running names the latest. A newer timer or stopRunning makes
 * the older ones do nothing.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Form;

/** Shows a wait screen once the delay has passed, unless stopped first. */
public final class RequestTimer extends TimerTask {
    private static final Timer timer = new Timer();
    private static RequestTimer running;
    private final String text;

    public RequestTimer(String text, int delayMs) {
        this.text = text;
        running = this;
        timer.schedule(this, delayMs);
    }

    public final synchronized void run() {
        // Skips the wait screen if the timer was stopped or replaced before it fired.
        if (running == this) {
            Globals.show(new Form(text));
        }
    }

    public final synchronized void stop() {
        cancel();
        running = null;
    }

    public static void stopRunning() {
        if (running != null) {
            running.stop();
        }
    }
}
