package unnamed;

/**
 * A pooled pair of ints, handed out by ResourceManager.acquireItem.
 */
public final class PoolItem {
    public int x;
    public int y;

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Squared length in 16.16: (x*x + y*y) >> 16. */
    public final int lengthSq() {
        return (int) ResourceManager.squaredLength2(x, y);
    }
}
