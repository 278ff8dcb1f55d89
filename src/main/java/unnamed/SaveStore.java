/*
 * Stores small integer values under 16-bit keys, all packed into record 1 of one RMS store named
 * "H" + 486837 + the given characters. Each read or write opens the store, works on record 1, and
 * closes it, so no handle is kept between calls.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{

    public RecordStore store = null;
    public String storeName;

    public SaveStore(char[] name) {
        System.out.println("RMS3_0");
        this.storeName = 
                "H" + 486837 +
                String.valueOf(name);
    }

    public final void openStore() throws Exception { // 处理打开错误
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new Exception("rms:" + storeName);
        }
    }

    // 保存数据
    public final void saveValue(int key, int value) throws Exception {
        // Record 1 is a run of 4-byte entries: two key bytes, then two value bytes. Entries are
        // scanned in steps of 4 and the first matching key is overwritten in place; otherwise a
        // new entry is appended.
        int notFound = 1;
        byte[] rec = null;
        try {
            rec = this.readRecord();

            for (int index = 0; index < rec.length; index += 4) {
                if (key == ByteDecoder.readShort(rec[index], rec[index + 1])) {
                    rec[(index + 2)] = (byte) (value >> 8);
                    rec[(index + 3)] = (byte) (value % 256);
                    notFound = 0;
                    break;
                }
            }

            if (notFound != 0) {
                byte[] buffer2 = new byte[rec.length + 4];

                System.arraycopy(rec, 0, buffer2, 0, rec.length);
                System.arraycopy(this.encodeRecord(key, value), 0, buffer2, rec.length, 4);

                rec = buffer2;
            }
        } catch (Exception e) {
            // If record 1 can't be read, it is replaced by a record holding just this one entry.
            rec = this.encodeRecord(key, value);
        }

        try {
            // setRecord fails while record 1 does not exist; addRecord then creates it, and RMS
            // gives the first record in a fresh store id 1.
            this.store.setRecord(1, rec, 0, rec.length);
        } catch (Exception e) {
            this.store.addRecord(rec, 0, rec.length);
        }

        this.closeStore();
    }

    // 把键和值编码成4个字节
    public final byte[] encodeRecord(int key, int value) {
        // High byte first: key 1 with value 300 becomes 0, 1, 1, 44.
        byte[] buffer = new byte[4];

        buffer[0] = (byte) (key >> 8);
        buffer[1] = (byte) (key % 256);
        buffer[2] = (byte) (value >> 8);
        buffer[3] = (byte) (value % 256);

        return buffer;
    }

    // 读取一个int数字
    public final int readValue(int key) throws Exception {
        byte[] rec = this.readRecord();
        this.closeStore();
        
        for (int index = 0; index < rec.length; index += 4) {
            if (key == ByteDecoder.readShort(rec[index], rec[index + 1])) {
                return ByteDecoder.readShort(rec[index + 2], rec[index + 3]);
            }
        }
        
        // -1 means the key is absent; a store or record that can't be opened throws instead.
        return -1;
    }

   // 读取Record
    public final byte[] readRecord() throws Exception {
        this.openStore();
        return this.store.getRecord(1);
    }
    
    
    // 关闭存储器
    public final void closeStore() throws Exception {
        this.store.closeRecordStore();
        this.store = null;
    }
}
