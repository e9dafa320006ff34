/*
 * Holds the app's shared state in static fields, which GameMidlet.start fills. Also holds small
 * helpers: showing screens and blocking messages, URL encoding and decoding, splitting on spaces,
 * turning stored cells into digits, and filling localized formats. Every text lookup indexes by
 * language.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class Globals {
    /**
     * Index into each Texts array; 0 is the only entry they hold.
     */
    public static int language;
    public static int screenWidth, screenHeight;
    public static Font font;
    public static int secondColumnX, thirdColumnX;
    public static GameMidlet app;
    public static Display display;
    public static CommandHandler commandHandler;
    public static ServerClient client;
    public static Settings settings;
    public static News news;
    public static Puzzle puzzle;
    public static NotesStore notesStore;
    public static Skin skin;
    public static Banner banner;
    public static String[] serverHosts;

    public static void show(Displayable displayable) {
        display.setCurrent(displayable);
    }

    // Waits until the player dismisses the message, so that no later screen hides it.
    public static void showMessage(String text) throws InterruptedException {
        Alert alert = new Alert(null, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(commandHandler);
        // Drops any stale command first, so that it can't dismiss the alert at once.
        commandHandler.nextCommand();
        show(alert);
        app.waitForCommand();
    }

    public static String difficultyName(int difficulty) {
        return Texts.difficultyNames[language][difficulty];
    }

    public static String urlEncode(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                buffer.append((char) b);
            } else {
                // Every other UTF-8 byte becomes %xx in lowercase hex: for a space, 32 + 256 = 288
                // is "120", giving "%20".
                buffer.append('%').append(Integer.toHexString(b + 256).substring(1));
            }
        }
        return buffer.toString();
    }

    public static String unescape(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '%') {
                // Each % must be followed by two hex digits. Other chars are written as single
                // bytes, and the whole run is decoded as UTF-8, so "a%20b" gives "a b".
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(text.charAt(i));
            }
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    public static String[] splitFields(String text) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Splits on each single space: "a b" gives {"a", "b"}, two spaces give an empty field
        // between, and "" gives {""}.
        while ((end = text.indexOf(' ', start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    // Given digits are stored as digit + 9.
    public static int[] cellDigits(int[] cells) {
        int[] digits = new int[81];
        for (int i = 0; i < 81; i++) {
            // A given 5 is stored as 14 and comes out as 5; 0 stays 0 for an empty cell.
            digits[i] = cells[i] > 9 ? cells[i] - 9 : cells[i];
        }
        return digits;
    }

    public static String formatNumber(int number) {
        return String.valueOf(number);
    }

    public static String formatWithNumber(String[] format, int number) {
        return formatWithText(format, formatNumber(number));
    }

    // Puts the text in place of the format's '%'.
    public static String formatWithText(String[] format, String text) {
        String pattern = format[language];
        // The pattern must hold a '%': "Score % for " with "100" gives "Score 100 for ".
        int at = pattern.indexOf('%');
        return new StringBuffer().append(pattern.substring(0, at)).append(text).append(pattern.substring(at + 1)).toString();
    }
}
