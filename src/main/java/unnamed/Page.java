package unnamed;

/**
 * One block of text in a Book, placed by ReaderCanvas.
 */
public final class Page {
    public char[] chars;
    public int x;
    public int y;
    public int width;
    public int height;
}
