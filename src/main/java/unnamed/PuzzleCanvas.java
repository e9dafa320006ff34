/*
 * Shows the ratings table for one difficulty. The constructor registers OK and Exit, shows itself,
 * fetches the rating entries over the network and loads them into a ScrollableList beneath a title
 * row and a column-header row. The key callbacks only record the latest key code. runGame polls
 * that code and the command handler every 200 ms, scrolling and repainting on up or down. The list
 * is locked both while painting and while scrolling, so a scroll never interleaves with a draw.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends Canvas {
    private int width, height, difficulty;
    private ScrollableList list;
    private volatile int lastKey = -1;
    private RatingEntry[] ratingEntries;
    private CommandHandler commandHandler;

    private final Command exitCommand = new Command(Texts.exitText[Globals.language], Command.EXIT, 5);
    private final Command okCommand = new Command(Texts.okText[Globals.language], Command.OK, 1);

    public PuzzleCanvas(String username, String password, CommandHandler commandHandler, int difficulty) throws Exception {
        super();
        this.difficulty = difficulty;
        this.commandHandler = commandHandler;
        this.width = Globals.screenWidth;
        this.height = Globals.screenHeight;

        setCommandListener(commandHandler);
        Globals.show(this);
        addCommand(okCommand);
        addCommand(exitCommand);

        ratingEntries = Globals.client.fetchRatings(username, password, difficulty, false);
        if (ratingEntries == null) {
            return;
        }
        Globals.show(this);
        // The list fills the screen below the two text rows that paint draws at y 0 and y
        // fontHeight. With a 320-pixel screen and a 16-pixel font, the list is 288 pixels tall and
        // starts at y 32.
        list = new ScrollableList(false, height - 2 * Globals.font.getHeight());
        list.setPosition(0, 2 * Globals.font.getHeight());
        for (int i = 0; i < ratingEntries.length; i++) {
            list.addItem(ratingEntries[i]);
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x000000);

        for (int row = 0; row < 1; row++) {
            int x = 0;

            graphics.setFont(Globals.font);
            graphics.setColor(0x80ff);
            graphics.drawString(new StringBuffer().append(Texts.ratingsTitleText[Globals.language]).append(Globals.difficultyName(difficulty)).toString(), x, 0, Graphics.TOP | Graphics.LEFT);
            int y = Globals.font.getHeight();
            graphics.setColor(0xff);
            graphics.drawString(Texts.placeHeaderText[Globals.language], x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Texts.nameHeaderText[Globals.language], x + Globals.secondColumnX, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Texts.scoreHeaderText[Globals.language], x + Globals.thirdColumnX, y, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(0x808080);

        if (list != null) {
            synchronized (list) {
                list.draw(graphics);
            }
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    public final synchronized void keyRepeated(int keyCode) {
        lastKey = keyCode;
    }

    /**
     * getGameAction throws for codes that are not valid key codes, such as the initial -1. Those
     * codes map to 0, which matches neither UP nor DOWN.
     */
    private int gameActionOf(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception exception) {
        }
        return gameAction;
    }

    // 9999 marks that the last key has already been consumed.
    private synchronized int pollKey() {
        if (lastKey == 9999)
            return 9999;

        // Each recorded key is acted on only once; a held key re-arms lastKey through keyRepeated.
        int key = gameActionOf(lastKey);
        lastKey = 9999;
        return key;
    }

    public final boolean runGame() throws Exception {
        if (ratingEntries == null) {
            return true;
        }
        Command command;
        int key;
        do {
            command = commandHandler.nextCommand();
            key = pollKey();

            // Exit, or an application state of 0, ends the loop with false and OK ends it with
            // true. Otherwise the list scrolls one step per polled key.
            if (command != exitCommand && Globals.app.state != 0) {
                if (command == okCommand) {
                    return true;
                }

                if (key == Canvas.UP) {
                    synchronized (list) {
                        list.scrollUp();
                    }
                    repaint();
                }
                if (key == Canvas.DOWN) {
                    synchronized (list) {
                        list.scrollDown();
                    }
                    repaint();
                }
                // Polling pause, which also caps scrolling at five steps per second.
                Thread.sleep(200);
            } else {
                return false;
            }
        } while (true);
    }
}
