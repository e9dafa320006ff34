/*
 * Holds the id and image bytes of the banner that the news screen shows under its text.
 */
package unnamed;

public final class Banner {
    public int id;
    public byte[] imageData;
}
