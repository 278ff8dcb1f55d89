package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers: big-endian shorts, the current font (text itself is drawn with a system font,
 * the font resource only gives the line height), and the start-up counter kept in its own record
 * store. Nothing here throws on the start path.
 */
public final class ByteReader {
    private static final String COUNTER_STORE = "startup_count.dat";
    private static FontData current;
    private static int mode;
    private static int value;
    private static int flag;

    /** A font built from its glyph image and data. */
    public static final class FontData {
        public final Image image;
        public final byte[] data;

        FontData(Image image, byte[] data) {
            this.image = image;
            this.data = data;
        }
    }

    public static final short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static final Object create(Image image, byte[] data) {
        return image == null ? null : new FontData(image, data);
    }

    public static final void setCurrent(Object font) {
        current = (FontData) font;
    }

    /** The glyph height of the current font: the height of its image. */
    public static final int getHeight() {
        return current == null ? 0 : current.image.getHeight();
    }

    public static final void setMode(int m) {
        mode = m;
    }

    /** Loads the stored counter value and flag; without a record both stay unset. */
    public static final void init(MIDlet midlet) {
        value = Integer.MIN_VALUE;
        flag = 0;
        byte[] record = ResourceManager.readRecord(COUNTER_STORE, 1);
        if (record == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            value = in.readInt();
            flag = in.readInt();
        } catch (IOException e) {
            value = Integer.MIN_VALUE;
        }
    }

    /** The count held in resource data: its first big-endian short, 0 when there is none. */
    public static final int parseCount(byte[] data) {
        if (data == null || data.length < 2) {
            return 0;
        }
        return readShort(data, 0);
    }

    public static final int readValue(int defaultValue) {
        return value == Integer.MIN_VALUE ? defaultValue : value;
    }

    public static final void writeValue(int v) {
        value = v;
        save();
    }

    public static final void setFlag(int f) {
        flag = f;
        save();
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.writeInt(flag);
            ResourceManager.writeRecord(COUNTER_STORE, 1, bytes.toByteArray());
        } catch (IOException e) {
        }
    }
}
