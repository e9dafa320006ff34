/*
 * Runs the game as a screen state machine on its own thread. startApp starts it once, and run
 * keeps calling runScreen, whose return value picks the next screen, until state drops to 0.
 * Screens block in waitForCommand, which polls the shared CommandHandler. start fills the shared
 * objects in Globals before the first screen. An exception from a screen becomes a message, after
 * which play resumes at the menu or stays on the account form.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements Runnable {
    /**
     * PUZZLE to EXIT follow the order of Texts.menuItems, since the menu screen returns the
     * selected index as the next screen.
     */
    private static final int PUZZLE = 0, NEW_PUZZLE = 1, RATINGS = 2, NEWS = 3, ACCOUNT = 4, EXIT = 5, MENU = 6, START = 7;

    // 0 once the player exits or the phone destroys the MIDlet
    public volatile int state;
    private final Command okCommand = new Command(Texts.okText[Globals.language], Command.OK, 1);
    private final Command registerCommand = new Command(Texts.registerText[Globals.language], Command.SCREEN, 2);
    private final Command changePasswordCommand = new Command(Texts.changePasswordText[Globals.language], Command.SCREEN, 3);
    private final Command backCommand = new Command(Texts.backText[Globals.language], Command.BACK, 1);
    private List menu;
    private Form account;
    private TextField nameField, passwordField, newPasswordField, codeField;
    private ChoiceGroup difficultyGroup;
    private BoardCanvas board;

    protected final void startApp() {
        // The guard means a resume after pauseApp starts no second thread.
        if (Globals.app == null) {
            Globals.app = this;
            // Set before the thread starts so that run's loop is entered.
            state = 1;
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        state = 0;
    }

    // null once the MIDlet is closing
    public final Command waitForCommand() throws InterruptedException {
        Command command;
        while ((command = Globals.commandHandler.nextCommand()) == null && state != 0) {
            Thread.sleep(100);
        }
        return command;
    }

    public final void run() {
        int screen = START;
        while (state != 0) {
            try {
                screen = runScreen(screen);
            } catch (Exception e) {
                // A failure on the account form stays there so the player can correct the fields;
                // any other failure goes back to the menu.
                screen = screen == ACCOUNT ? ACCOUNT : MENU;
                // Stops a pending wait screen so that it can't cover the message.
                RequestTimer.stopRunning();
                try {
                    Globals.showMessage(e.getMessage());
                } catch (InterruptedException ignored) {
                }
            }
        }
        notifyDestroyed();
    }

    private int runScreen(int screen) throws Exception {
        Settings settings = Globals.settings;
        switch (screen) {
        case START:
            start();
            // With no saved name the player is sent to the account form first.
            return Globals.settings.username.length() == 0 ? ACCOUNT : MENU;
        case MENU:
            Globals.show(menu);
            waitForCommand();
            // An IMPLICIT list fires on selection, so the chosen item, 0 to 5, becomes the next
            // screen.
            return menu.getSelectedIndex();
        case PUZZLE:
            board.play();
            return MENU;
        case NEW_PUZZLE:
            // Clearing the id makes play fetch a fresh puzzle.
            Globals.puzzle.id = "";
            return PUZZLE;
        case RATINGS:
            // A true result from runGame goes back to the menu, and false exits.
            return new PuzzleCanvas(settings.username, settings.password, Globals.commandHandler, settings.difficulty).runGame() ? MENU : EXIT;
        case NEWS:
            Globals.client.fetchGroupProgress(settings.username, settings.password, Globals.screenWidth, Globals.screenHeight);
            Form news = new Form(Texts.menuItems[Globals.language][NEWS]);
            news.append(Globals.news.text);
            // The banner image is added only once its bytes have arrived.
            if (Globals.banner.imageData != null) {
                news.append(Image.createImage(Globals.banner.imageData, 0, Globals.banner.imageData.length));
            }
            news.addCommand(backCommand);
            news.setCommandListener(Globals.commandHandler);
            Globals.show(news);
            waitForCommand();
            return MENU;
        case ACCOUNT:
            Globals.show(account);
            Command command = waitForCommand();
            if (command == registerCommand) {
                Globals.client.register(nameField.getString(), passwordField.getString(), codeField.getString());
            } else if (command == changePasswordCommand) {
                Globals.client.changePassword(nameField.getString(), passwordField.getString(), newPasswordField.getString(), codeField.getString());
                // The new password becomes the current one, so the save below keeps it.
                passwordField.setString(newPasswordField.getString());
            }
            // A client failure throws before this point, so the saved settings stay as they were.
            settings.username = nameField.getString();
            settings.password = passwordField.getString();
            settings.difficulty = difficultyGroup.getSelectedIndex();
            settings.save();
            return MENU;
        // EXIT, or any other index, ends the loop in run, which then calls notifyDestroyed.
        default:
            state = 0;
            return EXIT;
        }
    }

    private void start() throws Exception {
        Globals.display = Display.getDisplay(this);
        // The handler must exist before BoardCanvas and the forms below register it.
        Globals.commandHandler = new CommandHandler();
        Globals.client = new ServerClient();
        // Must come before settings.load, whose clear takes the first host from this list.
        Globals.serverHosts = Globals.splitFields(getAppProperty("Server-Hosts"));
        Globals.skin = new Skin();
        Globals.banner = new Banner();
        Globals.settings = new Settings();
        Globals.news = new News();
        Globals.puzzle = new Puzzle();
        Globals.notesStore = new NotesStore();
        Globals.settings.load();
        Globals.news.load();
        Globals.puzzle.load();
        Globals.notesStore.load();
        board = new BoardCanvas();
        Globals.screenWidth = board.getWidth();
        Globals.screenHeight = board.getHeight();
        Globals.font = Font.getDefaultFont();
        // On ratings rows, names start after the width of "000 ", and scores start six zero-widths
        // before the right edge.
        Globals.secondColumnX = Globals.font.stringWidth("000 ");
        Globals.thirdColumnX = Globals.screenWidth - Globals.font.stringWidth("000000");

        menu = new List(null, List.IMPLICIT, Texts.menuItems[Globals.language], null);
        menu.setCommandListener(Globals.commandHandler);
        nameField = new TextField(Texts.nameText[Globals.language], Globals.settings.username, 32, TextField.ANY);
        passwordField = new TextField(Texts.passwordText[Globals.language], Globals.settings.password, 32, TextField.PASSWORD);
        newPasswordField = new TextField(Texts.newPasswordText[Globals.language], "", 32, TextField.PASSWORD);
        codeField = new TextField(Texts.verificationCodeText[Globals.language], "", 32, TextField.ANY);
        difficultyGroup = new ChoiceGroup(Texts.difficultyText[Globals.language], ChoiceGroup.EXCLUSIVE, Texts.difficultyNames[Globals.language], null);
        difficultyGroup.setSelectedIndex(Globals.settings.difficulty, true);
        account = new Form(Texts.menuItems[Globals.language][ACCOUNT], new Item[] {nameField, passwordField, newPasswordField, codeField, difficultyGroup});
        account.addCommand(okCommand);
        account.addCommand(registerCommand);
        account.addCommand(changePasswordCommand);
        account.setCommandListener(Globals.commandHandler);
    }
}
