/*
 * Sends the game's server requests over HTTP and applies the replies to shared Globals state. Each
 * public operation shows a RequestTimer, builds a query that starts with cmd, the username and a
 * scrambled password, and passes it to sendRequest. sendRequest retries through httpExchange,
 * follows redirects to listed hosts, turns error replies into exceptions and stores a changed
 * host. Text replies are split with Globals.splitFields and read by field index. Binary replies
 * are read with a DataInputStream after skipping a leading status string. httpExchange reports a
 * network failure as a connection-problem body rather than an exception, which lets sendRequest
 * switch hosts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerClient {
    /**
     * In binary mode the reply begins with a length-prefixed UTF status string, and that string is
     * what sendRequest inspects. A body not in that form falls back to its whole bytes as text.
     * Example: for the body connection-problem write, the bytes 'c' and 'o' read as a length of
     * 25455, more than the 24 bytes present, so readUTF fails and the plain string is returned.
     */
    private static String decodeText(byte[] encoded, boolean binary) throws Exception {
        String result;
        if (binary) {
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(encoded);
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                result = dataInputStream.readUTF();
                dataInputStream.close();
                inputStream.close();
            } catch (Exception e) {
                result = new String(encoded);
            }
        } else {
            result = new String(encoded);
        }
        return result;
    }

    /**
     * Sends the username, the scrambled password, an empty loc value and the code as pp. There is
     * no reply to parse: sendRequest throws on error replies, so a normal return means the server
     * answered ok.
     */
    public final void register(String username, String password, String verificationCode) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.registeringText[Globals.language], 0);
        sendRequest(null, new StringBuffer().append("cmd=reg&usr=").append(Globals.urlEncode(username)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&loc=").append(Globals.urlEncode("")).append("&pp=").append(Globals.urlEncode(verificationCode)).toString(), false);
        requestTimer.stop();
    }

    public final void changePassword(String username, String currentPassword, String newPassword, String verificationCode) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.updatingAccountText[Globals.language], 0);
        sendRequest(null, new StringBuffer().append("cmd=mod&usr=").append(Globals.urlEncode(username)).append("&old_pwd=").append(Globals.urlEncode(scramble(currentPassword))).append("&new_pwd=").append(Globals.urlEncode(scramble(newPassword))).append("&new_loc=").append(Globals.urlEncode("")).append("&new_pp=").append(Globals.urlEncode(verificationCode)).toString(), false);
        requestTimer.stop();
    }

    /**
     * Fills Globals.skin from a binary reply. After the skipped status string come the version,
     * tile width and tile height as ints, then 18 images, each an int byte count followed by that
     * many bytes. The count 18 is fixed, so a reply with fewer images ends in an EOFException from
     * the stream.
     */
    public final void downloadPuzzle(String username, String password, int width, int height) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.downloadingText[Globals.language], 0);
        byte[] response = sendRequest(null, new StringBuffer().append("cmd=getd&usr=").append(Globals.urlEncode(username)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&w=").append(Globals.urlEncode(new StringBuffer().append(width).toString())).append("&h=").append(Globals.urlEncode(new StringBuffer().append(height).toString())).toString(), true);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        dataInputStream.readUTF();
        Globals.skin.version = dataInputStream.readInt();
        Globals.skin.tileWidth = dataInputStream.readInt();
        Globals.skin.tileHeight = dataInputStream.readInt();
        for (int index = 0; index < 18; index++) {
            byte[] imageData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(imageData);
            Globals.skin.images[index] = imageData;
        }
        requestTimer.stop();
    }

    /**
     * The query carries the user and the scrambled puzzle id. The grid and per-cell times go in
     * postData, which is sent either as a POST body or appended to the query, according to
     * settings.postMethod.
     */
    public final void submitSolution(String name, String password, int difficulty) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.sendingSolutionText[Globals.language], 3000);
        String query = new StringBuffer().append("cmd=sol&usr=").append(Globals.urlEncode(name)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&pid=").append(Globals.urlEncode(scramble(Globals.puzzle.id))).toString();
        String postData = "p=";
        int[] cells = Globals.cellDigits(Globals.puzzle.cells);
        for (int i = 0; i < 81; i++) {
            // Each value is turned into a character by adding 48, so a cell value of 5 appends
            // char 53, '5'.
            postData = new StringBuffer().append(postData).append((char) (cells[i] + 48)).toString();
        }
        for (int i = 0; i < 81; i++) {
            // Appends &t1= through &t81= with each cell's time; the names count from 1 while the
            // array is indexed from 0.
            postData = new StringBuffer().append(postData).append("&t").append(i + 1).append("=").append(Globals.puzzle.cellTimes[i]).toString();
        }
        byte[] bytes = null;
        System.out.println(new StringBuffer().append("post_method=").append(Globals.settings.postMethod).toString());
        // postMethod 1 always posts a body and 2 always uses the query string; any other value
        // probes. A POST that gets any answer, ok or error, records 1, because the server was
        // reached. Only a connection failure moves on to the query-string form, which records 2 on
        // an answer. An error reply is rethrown after the setting is saved.
        if (Globals.settings.postMethod == 1) {
            bytes = sendRequest(postData, query, false);
        } else if (Globals.settings.postMethod == 2) {
            bytes = sendRequest(null, new StringBuffer().append(query).append("&").append(postData).toString(), false);
        } else {
            try {
                bytes = sendRequest(postData, query, false);
                Globals.settings.postMethod = 1;
                Globals.settings.save();
            } catch (Exception e) {
                if (e.getMessage().startsWith("error ")) {
                    Globals.settings.postMethod = 1;
                    Globals.settings.save();
                    throw e;
                }
                try {
                    bytes = sendRequest(null, new StringBuffer().append(query).append("&").append(postData).toString(), false);
                    Globals.settings.postMethod = 2;
                    Globals.settings.save();
                } catch (Exception e2) {
                    if (e2.getMessage().startsWith("error ")) {
                        Globals.settings.postMethod = 2;
                        Globals.settings.save();
                    }
                    throw e2;
                }
            }
        }
        requestTimer.stop();
        // The reply is read by position: field 1 is the score, 3 the bonus, 4 the solved count, 5
        // the rank and 8 the escaped news text.
        String[] fields = Globals.splitFields(new String(bytes));
        int scoreValue = Integer.parseInt(fields[1]);
        int bonusValue = Integer.parseInt(fields[3]);
        int solvedValue = Integer.parseInt(fields[4]);
        int rankValue = Integer.parseInt(fields[5]);
        Globals.news.setText(Globals.unescape(fields[8]));
        Globals.showMessage(new StringBuffer().append(Texts.solvedPrefix[Globals.language]).append(Globals.formatNumber(solvedValue)).toString());
        Globals.showMessage(new StringBuffer().append(Globals.formatWithNumber(Texts.scoreFormat, scoreValue)).append(Globals.difficultyName(difficulty)).toString());
        if (bonusValue > 0) {
            Globals.showMessage(new StringBuffer().append(Globals.formatWithNumber(Texts.bonusFormat, bonusValue)).append(Globals.difficultyName(difficulty)).toString());
        }
        // A positive rank is shown as a place. Zero or a negative rank uses the negative-rank text
        // with the sign removed, so -12 is shown as 12.
        if (rankValue > 0) {
            Globals.showMessage(Globals.formatWithText(Texts.rankFormat, Globals.formatNumber(rankValue)));
        } else {
            Globals.showMessage(Globals.formatWithNumber(Texts.negativeRankFormat, -rankValue));
        }
    }

    /**
     * friendsOnly only changes the progress text and suppresses the rank message; the request is
     * the same. The text reply holds the rank at field 2, then ten entries of four fields each,
     * then the escaped news at field 43.
     */
    public final RatingEntry[] fetchRatings(String name, String password, int difficulty, boolean friendsOnly) throws Exception {
        RequestTimer requestTimer;
        if (friendsOnly) {
            requestTimer = new RequestTimer(Texts.updatingRatingsText[Globals.language], 3000);
        } else {
            requestTimer = new RequestTimer(Texts.loadingRatingsText[Globals.language], 3000);
        }
        byte[] response = sendRequest(null, new StringBuffer().append("cmd=rat&usr=").append(Globals.urlEncode(name)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&diff=").append(Globals.urlEncode(new StringBuffer().append(difficulty).toString())).toString(), false);
        requestTimer.stop();
        String responseText = decodeText(response, false);
        String[] fields = Globals.splitFields(responseText);
        int rankValue = Integer.parseInt(fields[2]);
        if (!friendsOnly && rankValue >= 0) {
            Globals.showMessage(Globals.formatWithText(Texts.rankFormat, Globals.formatNumber(rankValue)));
        }
        RatingEntry[] entries = new RatingEntry[10];
        for (int index = 0; index < 10; index++) {
            // Entry i occupies fields 4i+3 to 4i+6 as place, score, name and location. For i = 9
            // that is fields 39 to 42, just before the news field. Each entry also receives the
            // requesting user's name.
            int place = Integer.parseInt(fields[(index * 4) + 3]);
            int score = Integer.parseInt(fields[(index * 4) + 4]);
            String entryName = Globals.unescape(fields[(index * 4) + 5]);
            String location = Globals.unescape(fields[(index * 4) + 6]);
            entries[index] = new RatingEntry(score, place, entryName, location, name);
        }
        Globals.news.setText(Globals.unescape(fields[43]));
        return entries;
    }

    public final boolean fetchProgress(String name, String password, int width, int height, int difficulty) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.loadingPuzzleText[Globals.language], 3000);
        // Sends the current banner id as bgn, along with the difficulty and screen size. The
        // binary reply then says whether a new banner follows.
        byte[] progressResponse = sendRequest(null, new StringBuffer().append("cmd=getp&usr=").append(Globals.urlEncode(name)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&diff=").append(Globals.urlEncode(new StringBuffer().append(difficulty).toString())).append("&bgn=").append(Globals.urlEncode(new StringBuffer().append(Globals.banner.id).toString())).append("&w=").append(Globals.urlEncode(new StringBuffer().append(width).toString())).append("&h=").append(Globals.urlEncode(new StringBuffer().append(height).toString())).toString(), true);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(progressResponse);
        DataInputStream dataIn = new DataInputStream(inputStream);
        // Binary layout: status string (skipped), news text, 81 cell ints, puzzle id, two ints
        // that are read and ignored, rank int, and a boolean banner flag. When the flag is set, a
        // banner id and a length-prefixed image follow. Every field must be read in this order for
        // the later ones to line up.
        dataIn.readUTF();
        Globals.news.setText(dataIn.readUTF());
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) {
            cells[i] = dataIn.readInt();
        }
        String puzzleId = dataIn.readUTF();
        Globals.puzzle.cells = cells;
        Globals.puzzle.id = puzzleId;
        dataIn.readInt();
        dataIn.readInt();
        int rankValue = dataIn.readInt();
        boolean newBanner = dataIn.readBoolean();
        if (newBanner) {
            int bannerId = dataIn.readInt();
            byte[] imageData = new byte[dataIn.readInt()];
            dataIn.readFully(imageData);
            Globals.banner.id = bannerId;
            Globals.banner.imageData = imageData;
        }
        // A new puzzle starts with empty notes. Notes, news and puzzle are saved only after the
        // whole reply has been parsed, though the grid, id and banner in Globals are replaced as
        // they are read.
        for (int index = 0; index < 81; index++) {
            Globals.notesStore.notes[index] = "";
        }
        Globals.notesStore.save();
        Globals.news.save();
        Globals.puzzle.startTime = Calendar.getInstance().getTime().getTime();
        Globals.puzzle.save();
        requestTimer.stop();
        // Unlike in submitSolution, a rank of 0 is shown here as a current rank; negative values
        // are shown without the sign.
        if (rankValue >= 0) {
            Globals.showMessage(new StringBuffer().append(Texts.currentRankPrefix[Globals.language]).append(Globals.formatNumber(rankValue)).toString());
        } else {
            Globals.showMessage(Globals.formatWithNumber(Texts.negativeRankFormat, -rankValue));
        }
        return newBanner;
    }

    public final void fetchGroupProgress(String name, String password, int width, int height) throws Exception {
        RequestTimer requestTimer = new RequestTimer(Texts.downloadingText[Globals.language], 3000);
        byte[] progressResponse = sendRequest(null, new StringBuffer().append("cmd=getpgr&usr=").append(Globals.urlEncode(name)).append("&pwd=").append(Globals.urlEncode(scramble(password))).append("&bgn=").append(Globals.urlEncode(new StringBuffer().append(Globals.banner.id).toString())).append("&w=").append(Globals.urlEncode(new StringBuffer().append(width).toString())).append("&h=").append(Globals.urlEncode(new StringBuffer().append(height).toString())).toString(), true);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(progressResponse);
        DataInputStream dataIn = new DataInputStream(inputStream);
        dataIn.readUTF();
        Globals.news.setText(dataIn.readUTF());
        boolean newBanner = dataIn.readBoolean();
        if (newBanner) {
            int bannerId = dataIn.readInt();
            byte[] imageData = new byte[dataIn.readInt()];
            dataIn.readFully(imageData);
            Globals.banner.id = bannerId;
            Globals.banner.imageData = imageData;
        }
        requestTimer.stop();
    }

    private byte[] sendRequest(String params, String url, boolean binary) throws Exception {
        int tries = 0;
        // replacementHost starts as a copy of the stored host and ends as the host that gave the
        // final answer. It is written back to settings only if its contents differ.
        String replacementHost = new String(Globals.settings.serverHost);
        int serverIndex = 0;
        byte[] response = null;
        boolean success = false;
        // Up to five attempts, following redirects to listed hosts and switching to a fallback host on connection problems.
        while (tries < 5 && !success) {
            System.out.println(new StringBuffer().append("n_o_tries=").append(tries).toString());
            response = httpExchange(params, new StringBuffer().append("http://").append(replacementHost).append("/sds/sds?").append(url).toString());
            String result = decodeText(response, binary);
            // Both ok and error count as the server answering. An error reply therefore stops the
            // retries and is raised below, instead of another host being tried.
            if (result.startsWith("ok ") || result.startsWith("error ")) {
                success = true;
            } else if (result.startsWith("redirect ")) {
                // The redirect target is adopted only if it equals one of Globals.serverHosts. An
                // unknown target leaves the host unchanged, so the next attempt repeats it.
                String target = Globals.splitFields(result)[1];
                for (int i = 0; i < Globals.serverHosts.length; i++) {
                    if (Globals.serverHosts[i].equals(target)) {
                        replacementHost = Globals.serverHosts[i];
                    }
                }
            } else if (result.startsWith("connection-problem")) {
                // Connection problems walk serverHosts in order from index 0 and wrap around.
                // Example: with three hosts and five failing attempts, the hosts used are the
                // stored one, then hosts 0, 1, 2 and 0.
                replacementHost = Globals.serverHosts[serverIndex];
                serverIndex++;
                serverIndex %= Globals.serverHosts.length;
            } else {
                // Any other reply is only printed. The same host is tried again, and the attempt
                // still counts toward the five.
                System.out.println(result);
            }
            tries++;
        }
        if (!success) {
            throw new Exception("All servers are down");
        }
        // The error reply text, which starts with 'error ', becomes the exception message.
        // submitSolution checks that prefix to tell a server answer from a connection failure.
        String reply = decodeText(response, binary);
        if (reply.startsWith("error ")) {
            throw new Exception(reply);
        }
        if (!replacementHost.equals(Globals.settings.serverHost)) {
            System.out.println(new StringBuffer().append("storing new domain").append(replacementHost).toString());
            Globals.settings.serverHost = replacementHost;
            Globals.settings.save();
        }
        return response;
    }

    /**
     * Performs one GET or POST and returns the body. A failure returns a connection-problem body
     * that names the stage: write for opening or setting up the connection, postwrite for sending
     * the body, read for the response.
     */
    private static byte[] httpExchange(String postParams, String url) {
        System.out.println(url);
        HttpConnection httpConnection = null;
        DataInputStream dataIn = null;
        OutputStream os = null;
        byte[] response = "connection-problem write".getBytes();
        try {
            try {
                httpConnection = (HttpConnection) Connector.open(url);
                httpConnection.setRequestProperty("Cache-Control", "no-cache");
                httpConnection.setRequestProperty("Cache-Control", "max-age=0");
                httpConnection.setRequestProperty("Pragma", "no-cache");
                if (postParams == null) {
                    httpConnection.setRequestProperty("Content-type", "text/html; charset=UTF-8");
                    httpConnection.setRequestMethod("GET");
                } else {
                    httpConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    // Content-Length and the written body both come from postParams.getBytes(), so
                    // the header matches the bytes sent.
                    httpConnection.setRequestProperty("Content-Length", new StringBuffer().append(postParams.getBytes().length).toString());
                    httpConnection.setRequestMethod("POST");
                }
            } catch (Exception e) {
                if (httpConnection != null) {
                    httpConnection.close();
                }
                return response;
            }
            if (postParams != null) {
                try {
                    os = httpConnection.openOutputStream();
                    System.out.println(new StringBuffer().append("post_args=").append(postParams).toString());
                    os.write(postParams.getBytes());
                    os.close();
                    os = null;
                } catch (Exception e) {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    response = "connection-problem postwrite".getBytes();
                    return response;
                }
            }
            try {
                Thread.sleep(100);
                // The response code is requested but not checked, so the body of a non-200 answer
                // is returned like any other.
                httpConnection.getResponseCode();
                int length = (int) httpConnection.getLength();
                dataIn = httpConnection.openDataInputStream();
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                // getLength gives the content length, or -1 when it is unknown. A positive length
                // is read in one readFully; otherwise bytes are read one at a time until the end
                // of the stream.
                if (length > 0) {
                    response = new byte[length];
                    dataIn.readFully(response);
                } else {
                    int ch;
                    while ((ch = dataIn.read()) != -1) {
                        bytestream.write(ch);
                    }
                    bytestream.flush();
                    response = bytestream.toByteArray();
                    bytestream.close();
                }
            } catch (Exception e) {
                response = null;
            }
            if (response == null) {
                response = "connection-problem read".getBytes();
            }
            if (dataIn != null) {
                dataIn.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (IOException e) {
            response = "connection-problem read".getBytes();
        }
        return response;
    }

    // Obfuscates a value with an alternating character shift; the two leading letters carry the random shift parameters.
    private static String scramble(String str) {
        Random rand = new Random();
        // Each parameter is 6 plus a random remainder modulo 20; written as 'a' + x and 'a' + y,
        // they form the two leading letters.
        int x = (Math.abs(rand.nextInt()) % 20) + 6;
        int y = (Math.abs(rand.nextInt()) % 20) + 6;
        int mod = y - 1;
        int xin = 1;
        // Reading starts at offset x modulo the length and wraps, so the output body is a rotation
        // of str. str must be non-empty for this modulo.
        int pos = x % str.length();
        StringBuffer scramble = new StringBuffer();

        scramble.append((char)(x + 'a'));
        scramble.append((char)(y + 'a'));
        // Shifts alternate in sign while their size counts down from y-1 to 0 and then restarts.
        // Example: for abc with x 7 and y 6, the prefix is hg and the start offset is 1. The
        // characters b, c, a get shifts +5, -4, +3, producing hgg_d.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(pos);
            pos = (pos + 1) % str.length();
            scramble.append(shiftChar(c, mod * xin));
            xin *= -1;
            mod--;
            if (mod < 0) {
                mod = y - 1;
            }
        }
        return scramble.toString();
    }

    /**
     * Only the 94 printable ASCII characters from '!' to '~' are shifted, wrapping within that
     * range once in either direction. Others, including space, are returned unchanged. Example:
     * '~' + 3 is 129, and subtracting 94 gives '#'.
     */
    private static char shiftChar(char c, int shift) {
        if (c < '!' || c > '~') {
            return c;
        }

        c = (char)(c + shift);
        if (c < '!') {
            c = (char)(c + 94);
        }

        if (c > '~') {
            c = (char)(c - 94);
        }

        return c;
    }
}
