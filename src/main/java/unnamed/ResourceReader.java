/*
 * Reads a classpath resource laid out as a header followed by id-tagged data blocks. readHeader
 * opens the stream and reads fixed-size fields in order. readResource keeps that stream open, so
 * findEntry continues from where the header ended and scans blocks for the wanted id before the
 * stream is closed. Calls must run as open, header, scan, close on the single shared stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {
    private DataInputStream stream;
    private String path = "/com/h/AH";
    private boolean closeAfterUse = true;

    private void open() throws NullPointerException {
        this.stream = new DataInputStream(this.getClass().getResourceAsStream(this.path));
        if (this.stream == null) {
            new NullPointerException("lib res is null !!!");
        }
    }

    public final byte[][] readHeader() throws NullPointerException, IOException {
        this.open();
        // Slots: three raw fields, the derived offset, a 22-byte and a 1-byte field decoded with
        // it, then the block count findEntry uses.
        byte[][] header = new byte[7][];
        header[0] = this.readBytes(4, 0);
        header[1] = this.readBytes(5, 0);
        header[2] = this.readBytes(8, 0);
        byte[] bt = this.readBytes(8, 0);
        // Sum of eight signed bytes; the byte cast keeps the low 8 bits, so 300 becomes 44.
        int sum = 0;
        int j = 0;
        while (j < bt.length) {
            sum += bt[j];
            ++j;
        }
        // the byte sum is the offset used for the following fields
        header[3] = new byte[1];
        header[3][0] = (byte)sum;
        header[4] = this.readBytes(22, header[3][0]);
        header[5] = this.readBytes(1, header[3][0]);
        header[6] = this.readBytes(1, 0);
        if (this.closeAfterUse) {
            this.close();
        }
        return header;
    }

    public final byte[] readResource(int resId) throws NullPointerException, IOException {
        this.closeAfterUse = false;
        Object ignored = null;
        byte[] data = this.findEntry(resId, this.readHeader());
        this.close();
        return data;
    }

    public final void close() {
        try {
            this.stream.close();
        }
        catch (IOException e) {
            this.stream = null;
        }
    }

    public final byte[] findEntry(int resId, byte[][] header) throws NullPointerException, IOException {
        Object ignored = null;
        int i = 0;
        while (i < header[6][0]) {
            byte id = this.readBytes(1, 0)[0];
            // Block layout: one id byte, a two-byte size, then size bytes; unmatched blocks are
            // read only to skip them.
            int size = ByteDecoder.readShortAt(this.readBytes(2, 0));
            if (id == resId) {
                return this.readBytes(size, 0);
            }
            this.readBytes(size, 0);
            ++i;
        }
        return null;
    }

    // reads up to size bytes, subtracting off from each one
    private byte[] readBytes(int size, int off) throws NullPointerException, IOException {
        byte[] buffer = new byte[size];
        int i = 0;
        while (i < size) {
            int n;
            // If the adjusted value is -1 the buffer returns early with its remaining slots left
            // at zero.
            if ((n = this.stream.read() - off) == -1) {
                return buffer;
            }
            buffer[i] = (byte)n;
            ++i;
        }
        return buffer;
    }
}
