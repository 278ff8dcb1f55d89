/*
 * Walks a header byte array: it skips five bytes, then reads four sections, each a two-byte length
 * followed by that many bytes. Each section is copied out and handed, in order, to
 * ByteDecoder.readCharArrays, readIntPairs and then readByteArrays twice, all from the
 * constructor.
 */
package unnamed;

public final class HeaderParser {

    public HeaderParser(byte[][] headerTable, byte[] headerData) {
        parseHeader(headerTable, headerData);
    }

    private void parseHeader(byte[][] headerTable, byte[] headerData) {
        int offset = 0;
        offset += 5;
        // Java evaluates arguments left to right, so the earlier byte is the first argument; from
        // offset 5 this reads bytes 5 and 6, and the section starts at 7.
        int length = ByteDecoder.readShort(headerData[offset++], headerData[offset++]);
        ByteDecoder.readCharArrays(copyBytes(headerData, offset, length), 0);
        offset += length;
        length = ByteDecoder.readShort(headerData[offset++], headerData[offset++]);
        ByteDecoder.readIntPairs(copyBytes(headerData, offset, length), 0);
        offset += length;
        length = ByteDecoder.readShort(headerData[offset++], headerData[offset++]);
        ByteDecoder.readByteArrays(copyBytes(headerData, offset, length), 0);
        offset += length;
        length = ByteDecoder.readShort(headerData[offset++], headerData[offset++]);
        ByteDecoder.readByteArrays(copyBytes(headerData, offset, length), 0);
        offset += length;
    }

    private byte[] copyBytes(byte[] source, int index, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, index, result, 0, length);
        return result;
    }
}
