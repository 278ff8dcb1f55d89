package unnamed;

public final class StringTable {
    private char[][] rows;

    public StringTable(byte[] data) {
        this.loadRows(data);
    }

    private void loadRows(byte[] data) {
        int i = 0;
        new ByteDecoder();
        Object ignored = null;
        this.rows = ByteDecoder.readCharArrays(data, 1);
    }

    /**
     * Indexes past the table give "". In row 2, a one-char row maps to the image path and an empty
     * row to "".
     */
    public final String getRow(int table) {
        try {
            if (table == 2) {
                if (this.rows[table].length == 1) {
                    return "/Hbg.png";
                }
                if (this.rows[table].length <= 1) {
                    return "";
                }
                return String.valueOf(this.rows[table]);
            }
            return String.valueOf(this.rows[table]);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }
}
