/*
 * One row of the ratings list. It draws place, name and score in columns at x, secondColumnX and
 * thirdColumnX, in red for the player's own name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RatingEntry {
    private final int score, place;
    private final String name;
    private final boolean own;

    public RatingEntry(int score, int place, String name, String location, String playerName) {
        this.score = score;
        this.place = place;
        this.name = name;
        this.own = name.equals(playerName);
    }

    public final void draw(Graphics graphics, int x, int y) {
        // The caller's colour is put back after drawing.
        int color = graphics.getColor();
        if (own) {
            graphics.setColor(0xff0000);
        }
        graphics.drawString(String.valueOf(place), x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(name, x + Globals.secondColumnX, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(Globals.formatNumber(score), x + Globals.thirdColumnX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }
}
