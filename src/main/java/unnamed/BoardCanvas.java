/*
 * Draws and edits the 9×9 board of Globals.puzzle, with pencil notes from Globals.notesStore. play
 * runs on the MIDlet's thread: it gets images and a puzzle through the client when needed, shows
 * the canvas and sends the solution on each Send. keyPressed runs on the UI thread and changes the
 * cells, notes and cursor that paint reads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Canvas {
    private final Command sendCommand = new Command(Texts.sendText[Globals.language], Command.SCREEN, 1);
    private final Command backCommand = new Command(Texts.backText[Globals.language], Command.BACK, 2);
    /**
     * Built on the first play from the skin's 18 images; later plays reuse them.
     */
    private Image[] tiles;
    /**
     * Index 0..80 of the selected cell, row by row: row = cursor / 9, column = cursor % 9.
     */
    private int cursor;
    private boolean notesMode;

    public BoardCanvas() {
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(Globals.commandHandler);
    }

    public final void play() throws Exception {
        Settings settings = Globals.settings;
        if (tiles == null) {
            // The client call must have filled Globals.skin.images before the loop below turns
            // each into an image.
            Globals.client.downloadPuzzle(settings.username, settings.password, getWidth(), getHeight());
            Image[] images = new Image[18];
            for (int i = 0; i < 18; i++) {
                images[i] = Image.createImage(Globals.skin.images[i], 0, Globals.skin.images[i].length);
            }
            tiles = images;
        }
        // An empty id means no puzzle, as after New puzzle, so one is fetched.
        if (Globals.puzzle.id.length() == 0) {
            Globals.client.fetchProgress(settings.username, settings.password, getWidth(), getHeight(), settings.difficulty);
        }
        Globals.show(this);
        // Ends on any other command, such as Back, or on null while the MIDlet closes; the notes
        // are saved then.
        while (Globals.app.waitForCommand() == sendCommand) {
            Globals.client.submitSolution(settings.username, settings.password, settings.difficulty);
            Globals.show(this);
        }
        Globals.notesStore.save();
    }

    public final void keyPressed(int keyCode) {
        Puzzle puzzle = Globals.puzzle;
        String[] notes = Globals.notesStore.notes;
        if (keyCode == KEY_STAR) {
            notesMode = !notesMode;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int digit = keyCode - KEY_NUM0;
            // Givens, stored above 9, ignore digit keys.
            if (puzzle.cells[cursor] > 9) {
                return;
            } else if (!notesMode) {
                puzzle.cells[cursor] = digit;
                puzzle.cellTimes[cursor] = (int) ((System.currentTimeMillis() - puzzle.startTime) / 1000);
                puzzle.save();
            } else if (digit == 0) {
                notes[cursor] = "";
                Globals.notesStore.saveIfDue();
            } else if (notes[cursor].indexOf((char) ('0' + digit)) < 0) {
                notes[cursor] = new StringBuffer().append(notes[cursor]).append(digit).toString();
                Globals.notesStore.saveIfDue();
            }
        } else {
            int action = getGameAction(keyCode);
            if (action == UP || action == DOWN) {
                // Adding 72 mod 81 moves one row up: cursor 3 goes to 75 on the bottom row. Adding
                // 9 to 77 wraps to 5.
                cursor = (cursor + (action == UP ? 72 : 9)) % 81;
            } else if (action == LEFT || action == RIGHT) {
                // Keeps the row and wraps the column: from 9, LEFT gives 9 + 17 % 9 = 17.
                cursor = cursor / 9 * 9 + (cursor + (action == LEFT ? 8 : 1)) % 9;
            }
        }
        repaint();
    }

    public final void paint(Graphics graphics) {
        int w = Globals.skin.tileWidth;
        int h = Globals.skin.tileHeight;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0x808080);
        for (int i = 0; i < 81; i++) {
            int x = i % 9 * w;
            int y = i / 9 * h;
            int cell = Globals.puzzle.cells[i];
            if (cell > 0) {
                // Cells 1..18 pick tiles 0..17, so a given 5, stored as 14, draws tiles[13].
                graphics.drawImage(tiles[cell - 1], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // The clip keeps a long note inside its own cell.
                graphics.setClip(x, y, w, h);
                graphics.drawString(Globals.notesStore.notes[i], x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, getWidth(), getHeight());
            }
        }
        graphics.setColor(0x000000);
        for (int i = 0; i <= 9; i += 3) {
            graphics.drawLine(i * w, 0, i * w, 9 * h);
            graphics.drawLine(0, i * h, 9 * w, i * h);
        }
        // The cursor frame is green in notes mode, red otherwise.
        graphics.setColor(notesMode ? 0x00a000 : 0xff0000);
        graphics.drawRect(cursor % 9 * w, cursor / 9 * h, w - 1, h - 1);
    }
}
