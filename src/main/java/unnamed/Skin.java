package unnamed;

/** The digit tiles the board draws: images[c - 1] for cell value c. */
public final class Skin {
    public int version, tileWidth, tileHeight;
    public byte[][] images = new byte[18][];
}
