/*
 * Parses a packed resource table from a byte array into per-entry name, width, height and offset
 * arrays plus eleven parameter shorts. parse must run before the arrays hold anything, and it
 * reads the layout strictly in order.
 */
package unnamed;

public abstract class ResourceTable {

    private String[] names;

    private short[] widths;

    private short[] heights;

    private short[] offsets;

    private short[] params;

    private PackedString[] slots;

    /**
     * params and slots have 11 entries, which sets how many parameters parse reads.
     */
    public ResourceTable(int width, int height) {
        this.names = null;
        this.widths = null;
        this.heights = null;
        this.offsets = null;
        this.params = new short[11];
        this.slots = new PackedString[11];
    }

    /**
     * 解析资源表数据
     * 
     * @param tableData 资源表原始数据
     */
    public final void parse(byte[] tableData) {
        int cursor = 0;
        cursor++; // 跳过首字节
        // The count is a signed byte, so a table holds at most 127 entries.
        byte entryCount = tableData[cursor++]; // 资源条目数
        
        // 初始化各数据数组
        this.names = new String[entryCount];
        this.widths = new short[entryCount];
        this.heights = new short[entryCount];
        this.offsets = new short[entryCount];
        
        // 解析资源名称（按长度前缀读取）
        for (int i = 0; i < entryCount; i++) {
            byte nameLength = tableData[cursor++]; // 名称长度
            // Names are decoded with the platform default charset.
            names[i] = new String(tableData, cursor, nameLength); // 解析名称字符串
            cursor += nameLength;
        }
        
        // 计算各数据块偏移量（基于entryCount的位移计算）
        int heightsDelta = entryCount << 1; // 高度数据相对宽度的偏移 = entryCount * 2
        int offsetsDelta = entryCount << 2; // 偏移数据相对宽度的偏移 = entryCount * 4
        
        // 解析宽度/高度/偏移数据
        for (int i = 0; i < entryCount; i++) {
            widths[i] = ByteReader.readShort(tableData, cursor);          // 宽度
            heights[i] = ByteReader.readShort(tableData, cursor + heightsDelta); // 高度
            offsets[i] = ByteReader.readShort(tableData, cursor + offsetsDelta); // 偏移
            cursor += 2; // 移至下一条目
        }
        
        // 解析通用参数数组
        for (int i = 0, paramPos = cursor + offsetsDelta; i < slots.length; i++) {
            params[i] = ByteReader.readShort(tableData, paramPos);
            paramPos += 2;
        }
    }
}
