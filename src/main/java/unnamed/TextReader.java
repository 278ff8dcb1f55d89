/*
 * Reads byte-oriented text: readLine collects one line from a stream, and decodeUtf turns the
 * bytes into a String with the modified UTF-8 decoder of DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextReader {
    public static final String readLine(InputStream is)
            throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int by;
            // LF ends the line and is consumed; CR bytes are dropped anywhere, so CRLF and LF
            // endings both work.
            while ((by = is.read()) != -1) {
                if (by == 10) break;
                if (by == 13) continue;
                out.write(by);
            }
            out.close();
            byte[] bs = out.toByteArray();
            if (bs.length > 0) {
                return TextReader.decodeUtf(bs);
            }
            // An empty line gives "", end of stream with nothing read gives null, and any
            // exception gives "x".
            if (by != -1) return "";
            return null;
        }
        catch (Exception e) {
            return "x";
        }
    }

    public static final String decodeUtf(byte[] bs) {
        if (bs == null) {
            return null;
        }
        try {
            // prepend the two-byte length so readUTF can decode the raw bytes
            int len = bs.length;
            byte[] temp = new byte[len + 2];
            // High byte first, the order readUTF expects; malformed bytes make readUTF throw, so
            // null is returned.
            temp[0] = (byte)(len >>> 8);
            temp[1] = (byte)len;
            System.arraycopy(bs, 0, temp, 2, len);
            ByteArrayInputStream bais = new ByteArrayInputStream(temp);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readUTF();
        }
        catch (Exception e) {
            return null;
        }
    }
}
