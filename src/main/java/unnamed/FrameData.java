/*
 * Decodes one sprite-sheet description from a DataInputStream into public parallel arrays that
 * Sprite reads to cut frames out of an image and animate them. The stream holds a four-byte
 * header, then per-sprite rectangles stored field by field, then, when the sequence count is
 * positive, per-sequence boxes, frame counts, rates and each sequence's frame list. All reading
 * happens in the constructor, which must consume the bytes in exactly this order. Callers read the
 * arrays directly afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameData {
    public short spriteCount;      // 精灵数量
    public byte subSpriteCount;    // 子精灵数量

    /**
     * Each per-sprite array from here to originY has spriteCount entries and is indexed by a
     * Sprite's frameIndex.
     */
    public short[] boundWidth;     // 边界框宽度数组
    public short[] boundHeight;    // 边界框高度数组

    public short[] sourceX;        // 源图像X坐标数组
    public short[] sourceY;        // 源图像Y坐标数组
    public short[] width;          // 帧宽度数组
    public short[] height;         // 帧高度数组

    public short[] anchorX;        // 锚点X坐标数组
    public short[] anchorY;        // 锚点Y坐标数组
    public short[] originX;        // 原点X坐标数组
    public short[] originY;        // 原点Y坐标数组

    /**
     * Sequence arrays have subSpriteCount entries and stay null when that count is not positive;
     * Sprite picks one by its sequence field.
     */
    public short[] subBoundWidth;  // 子精灵边界框宽度数组
    public short[] subBoundHeight; // 子精灵边界框高度数组
    public short[] subOriginX;     // 子精灵原点X坐标数组
    public short[] subOriginY;     // 子精灵原点Y坐标数组

    /**
     * Sprite uses the low six bits of each rate as frames per second and bit 0x40 to make the
     * sequence loop.
     */
    public byte[] frameCounts;     // 帧数量数组
    public byte[] frameRates;      // 帧率数组

    /**
     * Inner arrays are frameCounts[i] long, and each value selects an entry of the per-sprite
     * arrays.
     */
    public short[][] frameIndices; // 帧索引数组
    /**
     * Sprite reads bit 2 as a horizontal mirror, bit 1 as a vertical mirror and bit 4 as a frame
     * that is not drawn.
     */
    public byte[][] frameFlags;    // 帧标志数组
    public byte[][] frameDx;       // 帧X偏移数组
    public byte[][] frameDy;       // 帧Y偏移数组

    public FrameData(DataInputStream in) throws IOException {
        // 跳过前三个字节
        in.readByte();
        in.readByte();
        in.readByte();

        // 读取并判断是否需要交换字节序
        boolean swapBytes = in.readByte() == 0;

        // 读取精灵数量和子精灵数量
        spriteCount = in.readByte();
        // Kept as a signed byte, so only values from 1 to 127 lead to sequence data being read.
        subSpriteCount = in.readByte();

        // 处理精灵数量为负数的情况
        if (spriteCount < 0) {
            // readByte is signed, so counts above 127 arrive negative; masking restores 0 to 255,
            // e.g. a byte of 0xC8 reads as -56 and becomes 200.
            spriteCount &= 0xFF; // 转换为无符号字节
        }

        // 初始化各种数组
        sourceX = new short[spriteCount];
        sourceY = new short[spriteCount];
        width = new short[spriteCount];
        height = new short[spriteCount];
        anchorX = new short[spriteCount];
        anchorY = new short[spriteCount];
        boundWidth = new short[spriteCount];
        boundHeight = new short[spriteCount];
        originX = new short[spriteCount];
        originY = new short[spriteCount];

        // 读取基础数据
        for (int i = 0; i < spriteCount; i++) {
            sourceX[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            sourceY[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            width[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            height[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            anchorX[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            anchorY[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            boundWidth[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            boundHeight[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            originX[i] = in.readShort();
        }
        for (int i = 0; i < spriteCount; i++) {
            originY[i] = in.readShort();
        }

        // 根据需要交换字节序
        if (swapBytes) {
            for (int i = 0; i < spriteCount; i++) {
                sourceX[i] = ResourceManager.swapBytes(sourceX[i]);
                sourceY[i] = ResourceManager.swapBytes(sourceY[i]);
                width[i] = ResourceManager.swapBytes(width[i]);
                height[i] = ResourceManager.swapBytes(height[i]);
                anchorX[i] = ResourceManager.swapBytes(anchorX[i]);
                anchorY[i] = ResourceManager.swapBytes(anchorY[i]);
                boundWidth[i] = ResourceManager.swapBytes(boundWidth[i]);
                boundHeight[i] = ResourceManager.swapBytes(boundHeight[i]);
                originX[i] = ResourceManager.swapBytes(originX[i]);
                originY[i] = ResourceManager.swapBytes(originY[i]);
            }
        }

        // 处理子精灵数据
        if (subSpriteCount > 0) {
            subBoundWidth = new short[subSpriteCount];
            subBoundHeight = new short[subSpriteCount];
            subOriginX = new short[subSpriteCount];
            subOriginY = new short[subSpriteCount];
            frameCounts = new byte[subSpriteCount];
            frameRates = new byte[subSpriteCount];

            // 读取子精灵基础数据
            for (int i = 0; i < subSpriteCount; i++) {
                subBoundWidth[i] = in.readShort();
            }
            for (int i = 0; i < subSpriteCount; i++) {
                subBoundHeight[i] = in.readShort();
            }
            for (int i = 0; i < subSpriteCount; i++) {
                subOriginX[i] = in.readShort();
            }
            for (int i = 0; i < subSpriteCount; i++) {
                subOriginY[i] = in.readShort();
            }
            // Counts and rates are single bytes, so they are left out of the byte swap below.
            for (int i = 0; i < subSpriteCount; i++) {
                frameCounts[i] = in.readByte();
            }
            for (int i = 0; i < subSpriteCount; i++) {
                frameRates[i] = in.readByte();
            }

            // 根据需要交换子精灵字节序
            if (swapBytes) {
                for (int i = 0; i < subSpriteCount; i++) {
                    subBoundWidth[i] = ResourceManager.swapBytes(subBoundWidth[i]);
                    subBoundHeight[i] = ResourceManager.swapBytes(subBoundHeight[i]);
                    subOriginX[i] = ResourceManager.swapBytes(subOriginX[i]);
                    subOriginY[i] = ResourceManager.swapBytes(subOriginY[i]);
                }
            }

            // 初始化和读取帧数据
            frameIndices = new short[subSpriteCount][];
            frameFlags = new byte[subSpriteCount][];
            frameDx = new byte[subSpriteCount][];
            frameDy = new byte[subSpriteCount][];

            // Frame lists follow sequence by sequence, each as four runs of frameCount bytes:
            // indices, flags, x offsets, y offsets.
            for (int i = 0; i < subSpriteCount; i++) {
                byte frameCount = frameCounts[i];

                frameIndices[i] = new short[frameCount];
                frameFlags[i] = new byte[frameCount];
                frameDx[i] = new byte[frameCount];
                frameDy[i] = new byte[frameCount];

                // 读取帧索引
                for (int j = 0; j < frameCount; j++) {
                    // Masked to 0..255 so a sequence can name any of up to 256 sprites.
                    frameIndices[i][j] = (short) (in.readByte() & 0xFF);
                }
                // 读取帧标志
                for (int j = 0; j < frameCount; j++) {
                    frameFlags[i][j] = in.readByte();
                }
                // 读取X偏移
                for (int j = 0; j < frameCount; j++) {
                    // Offsets stay signed, so each frame can shift between -128 and 127 pixels.
                    frameDx[i][j] = in.readByte();
                }
                // 读取Y偏移
                for (int j = 0; j < frameCount; j++) {
                    frameDy[i][j] = in.readByte();
                }
            }
        }
    }
}
