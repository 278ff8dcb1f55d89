/*
 * Parses big-endian tables from a byte array. Each table starts with a 2-byte signed count. The
 * records that follow are length-prefixed UTF-8 strings, length-prefixed raw bytes, or three-byte
 * pairs of a signed and an unsigned value. The offset is advanced locally and is not returned.
 */
package unnamed;

public final class ByteDecoder {
    // 读取二维字符数组 - 从字节数组中解析字符串数组
    public static final char[][] readCharArrays(byte[] data, int offset) {
        // 1. 读取数组长度(前2字节)
        char[][] result;
        // Arguments evaluate left to right, so the first byte is the high byte: 0x00 0x03 gives 3.
        // A first byte of 0x80 or more gives a negative count, and the allocation then throws
        // NegativeArraySizeException.
        int length = readShort(data[offset++], data[offset++]);
        // A string's length prefix counts bytes, not chars, so a decoded entry can be shorter than
        // its prefix while the offset still moves by the full prefix.
        result = new char[length][];
        // 2. 遍历每个字符串
        for (int i = 0; i < length; ++i) {
            // 3. 读取当前字符串的长度
            int strLen = readShort(data[offset++], data[offset++]);
            // 4. 将UTF-8字节解码为字符数组
            result[i] = decodeUtf8(data, offset, strLen);
            // 5. 更新偏移量
            offset += strLen;
        }
        return result;
    }

    // 读取二维字节数组
    public static final byte[][] readByteArrays(byte[] data, int offset) {
        byte[][] result;
        int count = readShort(data[offset++], data[offset++]);
        result = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int length = readShort(data[offset++], data[offset++]);
            result[i] = new byte[length];
            System.arraycopy(data, offset, result[i], 0, length);
            offset += length;
        }
        return result;
    }

    // 读取整数对数组(每对: 2字节有符号数 + 1字节无符号数)
    public static final int[][] readIntPairs(byte[] data, int offset) {
        int[][] result;
        int count = readShort(data[offset++], data[offset++]);
        // Each record takes three bytes, so count records need 2 + 3 * count bytes from offset.
        result = new int[count][2];
        for (int i = 0; i < count; ++i) {
            result[i][0] = readShort(data[offset++], data[offset++]);
            result[i][1] = toUnsigned(data[offset++]);
        }
        return result;
    }

    // 解析字节为短整型(有符号)(大端序)
    public static final int readShort(byte hi, byte lo) {
        // 高字节左移8位 | 低字节(无符号)
        return hi << 8 | lo & 0xFF;
    }

    /**
     * Needs at least two bytes. For 0x12 0xF0, readShort gives 0x1200 | 0xF0 = 4848. Only lo is
     * masked, so results span -32768 to 32767.
     */
    public static final int readShortAt(byte[] data) {
        // 使用readShort解析前两个字节
        return readShort(data[0], data[1]);
    }

    // 转换为无符号整数
    public static final int toUnsigned(final byte b) {
        // 去除符号扩展
        return b & 0xFF;
    }

    // UTF-8 解码核心方法 - 将UTF-8字节转换为Unicode字符数组
    public static final char[] decodeUtf8(byte[] src, int offset, int length) {
        // 1. 创建临时缓冲区
        int startOffset = offset;
        char[] buffer = new char[length];
        int success = 0; // 已解码的字符数
        char c;
        // 2. 遍历字节
        while (offset < startOffset + length) {
            c = (char) 0;
            // 3. 单字节 ASCII (0x00-0x7F)
            // 例如: 'A' = 0x41
            if ((src[offset] & 0x80) == 0) {
                c = (char) (src[offset]);
            }
            // 4. 双字节 UTF-8 (0x80-0x7FF)
            // 例如: 'é' = 0xC3 0xA9
            else if ((src[offset] & 0xE0) == 0xC0) {
                // 前5位 + 6位 组合
                c |= (char) ((src[offset] & 0x1F) << 6);
                // For 0xC3 0xA9: (0x03 << 6) | 0x29 = 192 + 41 = 233, U+00E9. Continuation bytes
                // are masked but their marker bits are not checked.
                c |= (char) ((src[++offset] & 0x3F) << 0);
            }
            // 5. 三字节 UTF-8 (0x800-0xFFFF)
            // 例如: 'ア' = 0xE3 0x82 0xA2
            else if ((src[offset] & 0xF0) == 0xE0) {
                // 前4位 + 6位 + 6位 组合
                c |= (char) ((src[offset] & 0xF) << 12);
                c |= (char) ((src[++offset] & 0x3F) << 6);
                c |= (char) ((src[++offset] & 0x3F) << 0);
            }
            // 6. 四字节 UTF-8 (0x10000-0x1FFFFF) - 结果被截断为16位
            // 例如: '𝄞' = 0xF0 0x9D 0x84 0x9E
            else if ((src[offset] & 0xF8) == 0xF0) {
                // 前3位 + 6位 + 6位 + 6位 组合
                c |= (char) ((src[offset] & 0x7) << 18);
                c |= (char) ((src[++offset] & 0x3F) << 12);
                c |= (char) ((src[++offset] & 0x3F) << 6);
                // Each part is cast to char on its own. For 0xF0 0x9D 0x84 0x9E, 29 << 12 = 118784
                // keeps only 53248, so the result is 0xD11E.
                c |= (char) ((src[++offset] & 0x3F) << 0);
            } else {
                // A lone continuation byte or a lead of 0xF8 or above becomes '?' and consumes one
                // byte.
                c = '?';
            }
            buffer[success++] = c;
            offset++;
        }
        // 7. 返回实际使用的字符数组
        char[] result = new char[success];
        for (int i = 0; i < success; ++i) {
            result[i] = buffer[i];
        }
        return result;
    }
}
