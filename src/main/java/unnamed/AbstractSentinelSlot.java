/*
 * Passes width and height to ResourceTable and sets each of five shared static bytes to -1 on
 * every construction.
 */
package unnamed;

public abstract class AbstractSentinelSlot extends ResourceTable {

    public AbstractSentinelSlot(int width, int height) {
        super(width, height);
        for (int i = 0; i < sentinelBytes.length; i++) {
            sentinelBytes[i] = -1;
        }
    }

    private static final byte sentinelBytes[] = new byte[5];

}
