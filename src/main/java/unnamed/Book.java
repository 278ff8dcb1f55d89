package unnamed;

/**
 * The pages and labels a ReaderCanvas shows. labels[0] is the title, labels[1] and labels[2] the
 * left and right soft-key labels.
 */
public final class Book {
    public Page[] pages;
    public char[][] labels;
    public boolean connecting;
    public int startY;
    public int endY;
    public int pageCount;
    public int maxStep;

    /** The label of the left (or right) soft key; swap exchanges the two. */
    public final char[] getLabel(boolean swap, boolean left) {
        return labels[left != swap ? 1 : 2];
    }
}
