// A stand-in for the contest server, not part of the program: it answers the MIDlet's protocol on
// 127.0.0.1 from what it is sent, with players and scores in memory.
// java stubs/ContestServer.java [port] [--redirect host:port (answers all so)] [--get-only (refuses POST)]
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ContestServer {
    static final int BANNER_ID = 1;
    static final Map<String, Player> players = new HashMap<>();
    static String redirect;
    static boolean getOnly;
    static int solutionCount;

    static class Player {
        String name, password, puzzleId;
        int[] puzzle, scores = new int[3];
        int difficulty, solved;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--redirect")) redirect = args[++i];
            else if (args[i].equals("--get-only")) getOnly = true;
            else port = Integer.parseInt(args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sds/sds", ContestServer::handle);
        server.start();
        System.out.println("contest server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), UTF_8));
        }
        byte[] reply;
        if (redirect != null) reply = text("redirect " + redirect);
        else if (getOnly && exchange.getRequestMethod().equals("POST")) reply = text("post-refused");
        else try {
            reply = answer(params);
        } catch (IllegalArgumentException e) {
            reply = text("error " + e.getMessage());
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    static byte[] answer(Map<String, String> params) throws IOException {
        String cmd = params.get("cmd"), name = params.get("usr");
        Player player = players.get(name);
        if (cmd.equals("reg")) {
            if (player != null) throw new IllegalArgumentException("The name " + name + " is taken");
            player = new Player();
            player.name = name;
            player.password = unscramble(params.get("pwd"));
            players.put(name, player);
            return text("ok ");
        }
        if (player == null || !player.password.equals(unscramble(params.getOrDefault("pwd", params.get("old_pwd")))))
            throw new IllegalArgumentException("Wrong name or password");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("ok ");
        if (cmd.equals("mod")) {
            player.password = unscramble(params.get("new_pwd"));
            return text("ok ");
        } else if (cmd.equals("getd")) {
            int size = Math.min(Integer.parseInt(params.get("w")), Integer.parseInt(params.get("h"))) / 9;
            out.writeInt(1);
            out.writeInt(size);
            out.writeInt(size);
            for (int i = 0; i < 18; i++) tile(out, i % 9 + 1, i >= 9, size);
        } else if (cmd.equals("getp")) {
            player.difficulty = Integer.parseInt(params.get("diff"));
            player.puzzle = makePuzzle(player.difficulty);
            player.puzzleId = "p" + System.nanoTime();
            out.writeUTF(news());
            for (int cell : player.puzzle) out.writeInt(cell);
            out.writeUTF(player.puzzleId);
            out.writeInt(player.difficulty);
            out.writeInt(player.solved);
            out.writeInt(rank(player));
            banner(out, params.get("bgn"));
        } else if (cmd.equals("getpgr")) {
            out.writeUTF(news());
            banner(out, params.get("bgn"));
        } else if (cmd.equals("sol")) {
            return text(solve(player, params));
        } else if (cmd.equals("rat")) {
            int difficulty = Integer.parseInt(params.get("diff"));
            List<Player> sorted = new ArrayList<>(players.values());
            sorted.sort((a, b) -> b.scores[difficulty] - a.scores[difficulty]);
            StringBuilder reply = new StringBuilder("ok " + difficulty + " " + rank(player));
            for (int i = 0; i < 10; i++) {
                Player row = i < sorted.size() ? sorted.get(i) : null;
                reply.append(" " + (i + 1) + " " + (row == null ? 0 : row.scores[difficulty]) + " " + escape(row == null ? "-" : row.name) + " -");
            }
            return text(reply + " " + escape(news()));
        }
        return bytes.toByteArray();
    }

    // A full grid that keeps the givens and breaks no rule scores by difficulty, plus a bonus for speed.
    static String solve(Player player, Map<String, String> params) {
        if (player.puzzleId == null || !player.puzzleId.equals(unscramble(params.get("pid")))) throw new IllegalArgumentException("No such puzzle");
        String digits = params.getOrDefault("p", "");
        if (!digits.matches("[1-9]{81}")) throw new IllegalArgumentException("The grid is not full");
        int seconds = 0;
        for (int i = 0; i < 81; i++) {
            if (player.puzzle[i] > 9 && player.puzzle[i] - 9 != digits.charAt(i) - '0') throw new IllegalArgumentException("A given digit was changed");
            if (player.puzzle[i] == 0) seconds = Math.max(seconds, Integer.parseInt(params.get("t" + (i + 1))));
            for (int j = 0; j < i; j++) {
                boolean related = i / 9 == j / 9 || i % 9 == j % 9 || (i / 27 == j / 27 && i % 9 / 3 == j % 9 / 3);
                if (related && digits.charAt(j) == digits.charAt(i)) throw new IllegalArgumentException("The solution is wrong");
            }
        }
        int level = player.difficulty + 1, score = 100 * level, bonus = Math.max(0, 600 - seconds) * level / 10;
        player.scores[player.difficulty] += score + bonus;
        player.solved++;
        player.puzzleId = null;
        solutionCount++;
        return "ok " + score + " " + seconds + " " + bonus + " " + player.solved + " " + rank(player) + " 0 0 " + escape(news());
    }

    // Place by total score; before three solutions, minus how many are left.
    static int rank(Player player) {
        if (player.solved < 3) return player.solved - 3;
        int place = 1;
        for (Player other : players.values()) if (total(other) > total(player)) place++;
        return place;
    }

    static int total(Player player) {
        return player.scores[0] + player.scores[1] + player.scores[2];
    }

    static String news() {
        return players.size() + " players, " + solutionCount + " puzzles solved";
    }

    // A solved grid with its digits shuffled; the harder, the fewer givens (digit + 9).
    static int[] makePuzzle(int difficulty) {
        List<Integer> digits = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9));
        Collections.shuffle(digits);
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) cells[i] = digits.get((i / 9 * 3 + i / 27 + i % 9) % 9) + 9;
        Random random = new Random();
        for (int removed = 0; removed < 30 + 10 * difficulty; ) {
            int i = random.nextInt(81);
            if (cells[i] != 0) {
                cells[i] = 0;
                removed++;
            }
        }
        return cells;
    }

    static void banner(DataOutputStream out, String shownId) throws IOException {
        boolean fresh = !shownId.equals("" + BANNER_ID);
        out.writeBoolean(fresh);
        if (fresh) {
            out.writeInt(BANNER_ID);
            tile(out, 9, false, 60);
        }
    }

    // Writes a PNG of a digit drawn as that many dots: the player's blue on white, given ones black on grey.
    static void tile(DataOutputStream out, int digit, boolean given, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(given ? Color.LIGHT_GRAY : Color.WHITE);
        graphics.fillRect(1, 1, size - 2, size - 2);
        graphics.setColor(given ? Color.BLACK : Color.BLUE);
        for (int dot = 0; dot < digit; dot++) graphics.fillRect(2 + dot % 3 * size / 3, 2 + dot / 3 * size / 3, size / 4, size / 4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    static byte[] text(String reply) {
        return reply.getBytes(UTF_8);
    }

    static String escape(String text) {
        return URLEncoder.encode(text, UTF_8).replace("+", "%20");
    }

    // Undoes the client's scrambling: two letters carry where the text starts and the shifts of its characters.
    static String unscramble(String scrambled) {
        int start = scrambled.charAt(0) - 'a', top = scrambled.charAt(1) - 'a' - 1, mod = top, sign = 1;
        char[] plain = new char[scrambled.length() - 2];
        for (int i = 0; i < plain.length; i++) {
            int c = scrambled.charAt(i + 2);
            if (c >= '!' && c <= '~') {
                c -= mod * sign;
                c += c < '!' ? 94 : c > '~' ? -94 : 0;
            }
            plain[(start + i) % plain.length] = (char) c;
            sign = -sign;
            mod = mod > 0 ? mod - 1 : top;
        }
        return new String(plain);
    }
}
