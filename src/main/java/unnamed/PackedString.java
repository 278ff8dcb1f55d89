package unnamed;

/**
 * Reads characters from data starting at offset: when the low seven bits of flags are 0 each
 * character is two bytes, high byte first, otherwise one unsigned byte. toString joins the first
 * length characters into a String.
 */
public final class PackedString {

    public final short charAt(int index) {
        if (encoding() == 0) {
            int srcIndex = offset + (index << 1);
            return (short) ((data[srcIndex] & 0xff) << 8 | data[srcIndex + 1] & 0xff);
        } else {
            return (short) (data[offset + index] & 0xff);
        }
    }

    public final String toString() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            result.append((char) charAt(i));
        }

        return result.toString();
    }

    public final int encoding() {
        return flags & 0x7f;
    }

    public byte data[];
    public int offset;
    public short length;
    public byte flags;
}
