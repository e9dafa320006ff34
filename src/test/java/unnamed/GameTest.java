/*
 * Plays the MIDlet end to end against local contest servers started as separate Java processes.
 * start launches one server, writes its port into a copy of the jad, and runs the MIDlet headless
 * with in-memory RMS, so every test shares one MIDlet and one store. Helpers drive the screens as
 * a player would, choosing menu items, pressing commands by label, dismissing alerts and pressing
 * keys. Checks then read Globals. Each test registers a new player first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs the stand-in and the MIDlet in MicroEmulator's headless mode once, and plays each job as a player does.
public class GameTest {
    static final ArrayList<Process> servers = new ArrayList<>();
    static int players;

    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        // Every 8080 in the jad becomes the new server's port.
        Files.writeString(jad.toPath(), Files.readString(new File("src/main/jad/game.jad").toPath()).replace("8080", server("")));
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMidlet", "--propertiesjad", jad.getPath(), "--rms", "memory"});
        while (MIDletBridge.getMIDletAccess() == null || display() == null) Thread.sleep(50);
        // Memory RMS starts empty, so no name is saved and the account form comes first.
        assertEquals("Account", waitFor(Screen.class).getTitle());
    }

    @AfterClass
    public static void stop() {
        servers.forEach(Process::destroy);
    }

    @Before
    public void toMenu() throws Exception {
        // Back leaves the board, news or ratings, and OK leaves the account form, until the menu
        // shows.
        while (!(waitFor(Displayable.class) instanceof List)) {
            press("Back", "OK");
            Thread.sleep(200);
        }
    }

    // on a free port; returns the port it says
    static String server(String options) throws Exception {
        Process server = new ProcessBuilder(("java stubs/ContestServer.java 0" + options).split(" ")).start();
        servers.add(server);
        // Keeps what follows the last colon of the first output line: "host:5000" gives "5000".
        return new Scanner(server.getInputStream()).nextLine().replaceAll(".*:", "");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        // Gives up after about 10 s (200 × 50 ms); the cast then fails if another screen is shown.
        for (int tries = 0; tries < 200 && !type.isInstance(display().getCurrent()); tries++) Thread.sleep(50);
        return type.cast(display().getCurrent());
    }

    static void press(String... labels) {
        // Fires the first command whose label is any of the given ones.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (Arrays.asList(labels).contains(command.getLabel())) {
                display().commandAction(command, display().getCurrent());
                return;
            }
        }
        fail(labels[0] + " not on " + display().getCurrent());
    }

    static void choose(int item) throws Exception {
        List menu = waitFor(List.class);
        menu.setSelectedIndex(item, true);
        display().commandAction(List.SELECT_COMMAND, menu);
    }

    static String message() throws Exception {
        Alert alert = waitFor(Alert.class);
        // Dismisses the alert and waits until it leaves, so the next step sees the following
        // screen.
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        while (display().getCurrent() == alert) Thread.sleep(50);
        return alert.getString();
    }

    // key codes, game actions (below 10), or 0 for none
    static void key(int... keys) throws Exception {
        Canvas canvas = waitFor(Canvas.class);
        // Canvas.UP, DOWN, LEFT and RIGHT are below 10 and become the device's key codes;
        // KEY_NUM0..9 and KEY_STAR are above 10 and pass as they are.
        for (int key : keys) if (key != 0) display().keyPressed(key < 10 ? canvas.getKeyCode(key) : key);
        CountDownLatch done = new CountDownLatch(1);
        // Waits for a callback serialized with the display's events, so the key presses have been
        // handled before any check.
        Globals.display.callSerially(done::countDown);
        done.await();
    }

    static void account(String command, String... values) throws Exception {
        if (display().getCurrent() instanceof List) choose(4);
        Form form = waitFor(Form.class);
        // Fills name, password and new password, the form's first three items.
        for (int i = 0; i < 3; i++) ((TextField) form.get(i)).setString(values[i]);
        press(command);
    }

    static String newPlayer() throws Exception {
        // A counter makes each name new: player1, player2 and so on.
        account("Register", "player" + ++players, "secret", "");
        waitFor(List.class);
        return "player" + players;
    }

    static void newPuzzle() throws Exception {
        choose(1);
        // The alert shown before the board opens must be dismissed first.
        message();
        waitFor(BoardCanvas.class);
    }

    static ArrayList<String> sendSolved() throws Exception {
        newPuzzle();
        // Givens come back as plain digits so that the solver fills only the empty cells.
        int[] digits = Globals.cellDigits(Globals.puzzle.cells);
        assertTrue(solve(digits, 0));
        // Max keeps the givens, which are above 9, and puts solved digits in empty cells: 14 stays
        // 14, and 0 becomes 7.
        for (int i = 0; i < 81; i++) Globals.puzzle.cells[i] = Math.max(Globals.puzzle.cells[i], digits[i]);
        press("Send");
        ArrayList<String> texts = new ArrayList<>();
        while (texts.size() < 4) texts.add(message());
        press("Back");
        return texts;
    }

    static boolean solve(int[] digits, int i) {
        // Filled cells are skipped, and reaching 81 means the grid is complete.
        if (i == 81 || digits[i] != 0) return i == 81 || solve(digits, i + 1);
        for (digits[i] = 1; digits[i] <= 9; digits[i]++) {
            boolean free = true;
            for (int j = 0; j < 81; j++) {
                // A clash is the same digit in the row, column or box. j / 27 picks the band of
                // three rows and j % 9 / 3 the stack of three columns, so cell 40 is in the middle
                // box.
                free &= j == i || digits[j] != digits[i] || !(j / 9 == i / 9 || j % 9 == i % 9 || (j / 27 == i / 27 && j % 9 / 3 == i % 9 / 3));
            }
            if (free && solve(digits, i + 1)) return true;
        }
        // Resets the cell before backtracking, so that later tries see it empty.
        digits[i] = 0;
        return false;
    }

    @Test
    public void accountRegistersAndChangesPassword() throws Exception {
        String name = newPlayer();
        account("Register", name, "other", "");
        assertEquals("error The name " + name + " is taken", message());
        account("Change password", name, "wrong", "better");
        assertEquals("error Wrong name or password", message());
        account("Change password", name, "secret", "better");
        choose(3);
        waitFor(Form.class);
        assertEquals("better", Globals.settings.password);
    }

    @Test
    public void newPuzzleBringsSkinGivensAndBanner() throws Exception {
        newPlayer();
        // The test expects a new puzzle to clear this note.
        Globals.notesStore.notes[0] = "12";
        choose(1);
        assertEquals("Solve 3 more puzzles to get a rank", message());
        BoardCanvas board = waitFor(BoardCanvas.class);
        for (byte[] tile : Globals.skin.images) assertEquals(board.getWidth() / 9, Image.createImage(tile, 0, tile.length).getWidth());
        Puzzle stored = new Puzzle();
        stored.load();
        // The saved puzzle holds 51 givens, each stored above 9.
        assertEquals(51, Arrays.stream(stored.cells).filter(cell -> cell > 9).count());
        assertEquals("", Globals.notesStore.notes[0]);
        byte[] banner = Globals.banner.imageData;
        assertEquals(1, Globals.banner.id);
        press("Back");
        newPuzzle();
        // The same array, so the banner is not replaced on the next puzzle.
        assertSame(banner, Globals.banner.imageData);
    }

    // Every cell but the givens gets a 5 and the notes 3 and 7.
    @Test
    public void keysFillTheBoardAndNotes() throws Exception {
        newPlayer();
        newPuzzle();
        int[] givens = Globals.puzzle.cells.clone();
        // Moving startTime back 100 s makes every cell time at least 100.
        Globals.puzzle.startTime -= 100000;
        // RIGHT at the last column wraps to the row's start, and DOWN then moves to the next row,
        // so the cursor visits all 81 cells.
        for (int cell = 0; cell < 81; cell++) key(Canvas.KEY_NUM5, Canvas.RIGHT, cell % 9 == 8 ? Canvas.DOWN : 0);
        key(Canvas.KEY_STAR);
        // The second 3 is ignored, leaving "37" in each open cell.
        for (int cell = 0; cell < 81; cell++) key(Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.RIGHT, cell % 9 == 8 ? Canvas.DOWN : 0);
        press("Back");
        waitFor(List.class);
        NotesStore notes = new NotesStore();
        notes.load();
        Puzzle puzzle = new Puzzle();
        puzzle.load();
        for (int i = 0; i < 81; i++) {
            assertEquals(Math.max(givens[i], 5), puzzle.cells[i]);
            assertEquals(givens[i] > 9 ? "" : "37", notes.notes[i]);
            assertTrue(givens[i] > 9 || puzzle.cellTimes[i] >= 100);
        }
    }

    @Test
    public void sendingScoresAndWrongGridFails() throws Exception {
        newPlayer();
        ArrayList<String> texts = sendSolved();
        assertEquals("Puzzles solved: 1", texts.get(0));
        assertEquals("Score 100 for Easy", texts.get(1));
        assertTrue(texts.get(2), texts.get(2).matches("Bonus \\d+ for Easy"));
        assertEquals("Solve 2 more puzzles to get a rank", texts.get(3));
        newPuzzle();
        press("Send");
        assertEquals("error The grid is not full", message());
        Thread.sleep(3500);
        waitFor(List.class);
    }

    // Only four rows fit here, so that the ten scroll.
    @Test
    public void ratingsShowRankAndScroll() throws Exception {
        newPlayer();
        for (int solved = 0; solved < 3; solved++) sendSolved();
        Globals.screenHeight = 6 * Globals.font.getHeight();
        choose(2);
        assertEquals("Your rank: 1", message());
        PuzzleCanvas ratings = waitFor(PuzzleCanvas.class);
        // Restored to the real height once the canvas exists.
        Globals.screenHeight = ratings.getHeight();
        int[] top = pixels(ratings, 0);
        // Scrolling down changes the picture, and scrolling up brings back the first one.
        assertFalse(Arrays.equals(top, pixels(ratings, Canvas.DOWN)));
        assertArrayEquals(top, pixels(ratings, Canvas.UP));
    }

    static int[] pixels(PuzzleCanvas canvas, int key) throws Exception {
        key(key);
        Thread.sleep(500);
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Paints into an off-screen image and reads its pixels as ARGB.
        canvas.paint(image.getGraphics());
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return rgb;
    }

    @Test
    public void newsShowsTextAndBanner() throws Exception {
        newPlayer();
        choose(3);
        Form news = waitFor(Form.class);
        assertTrue(((StringItem) news.get(0)).getText().endsWith(" solved"));
        assertNotNull(((ImageItem) news.get(1)).getImage());
    }

    @Test
    public void serverMovesAreFollowed() throws Exception {
        newPlayer();
        String home = Globals.settings.serverHost;
        // The test expects News to move the host to where this server redirects.
        Globals.settings.serverHost = "localhost:" + server(" --redirect " + home);
        choose(3);
        waitFor(Form.class);
        assertEquals(home, Globals.settings.serverHost);
        press("Back");
        // A redirect to another fresh server ends in the all-down message.
        Globals.settings.serverHost = "localhost:" + server(" --redirect localhost:" + server(""));
        choose(3);
        assertEquals("All servers are down", message());
        // Nothing listens on port 1, and the test expects a fallback to the home host.
        Globals.settings.serverHost = "localhost:1";
        choose(3);
        waitFor(Form.class);
        assertEquals(home, Globals.settings.serverHost);
        press("Back");
        // Against a GET-only server the test expects postMethod to switch to 2, GET.
        Globals.settings.serverHost = "localhost:" + server(" --get-only");
        Globals.settings.postMethod = 0;
        newPlayer();
        newPuzzle();
        press("Send");
        assertEquals("error The grid is not full", message());
        assertEquals(2, Globals.settings.postMethod);
        // Restores the home host for later tests.
        Globals.settings.serverHost = home;
    }
}
