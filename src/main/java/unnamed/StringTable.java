/*
 * Holds rows of chars decoded by ByteDecoder.readCharArrays and returns them as strings by index.
 */
package unnamed;

public final class StringTable {
    private char[][] rows;

    public StringTable(byte[] data) {
        this.loadRows(data);
    }

    private void loadRows(byte[] data) {
        new ByteDecoder();
        this.rows = ByteDecoder.readCharArrays(data, 1);
    }

    public final String getRow(int row) {
        try {
            // Row 2 of exactly one char gives a fixed image path instead, and an empty row 2 gives
            // "".
            if (row == 2) {
                if (this.rows[row].length == 1) {
                    return "/Hbg.png";
                }
                if (this.rows[row].length <= 1) {
                    return "";
                }
                return String.valueOf(this.rows[row]);
            }
            return String.valueOf(this.rows[row]);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }
}
