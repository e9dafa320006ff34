/*
 * Draws a window of rating rows starting at index top, as many as fit into height. Each scroll
 * moves the window by one row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList {
    private final int height;
    private final Vector items = new Vector();
    private int x, y, top;

    public ScrollableList(boolean wrap, int height) {
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void addItem(RatingEntry item) {
        items.addElement(item);
    }

    private int visibleRows() {
        // With height 60 and a 15-pixel font, 4 rows show.
        return height / Globals.font.getHeight();
    }

    public final void draw(Graphics graphics) {
        for (int i = top; i < items.size() && i < top + visibleRows(); i++) {
            ((RatingEntry) items.elementAt(i)).draw(graphics, x, y + (i - top) * Globals.font.getHeight());
        }
    }

    public final void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public final void scrollDown() {
        // Stops once the last item shows: with 10 items and 4 rows, top ends at 6.
        if (top + visibleRows() < items.size()) {
            top++;
        }
    }
}
