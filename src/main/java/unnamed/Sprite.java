/*
 * Places an Image on screen using an optional FrameData, either as one fixed sprite entry
 * (sequence -1) or as an animated sequence. updateTime turns elapsed milliseconds into a frame
 * position, updateFrameIndex maps that position to a sprite entry, and refresh rebuilds the two
 * cached rectangles and the transform flags from sequence, frame, frameIndex, flags and posX/posY.
 * drawTo reuses the cached draw rectangle when drawn at posX/posY and recomputes it otherwise.
 * Without FrameData the whole image is used.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    public FrameData data;

    /**
     * Bit 2 mirrors horizontally, bit 1 vertically, bit 4 plays a sequence backwards and bit 8
     * hides the sprite.
     */
    public int flags;
    public int posX;
    public int posY;

    public Rect drawRect;
    /**
     * boundsA is built from the bound size and origin and backs getWidth/getHeight; boundsB is the
     * draw rectangle at posX, posY.
     */
    public Rect boundsA;
    public Rect boundsB;

    /**
     * Sprite entry currently drawn; with a sequence it comes from frameIndices, otherwise it
     * equals frame.
     */
    public int frameIndex;
    public int sequence;
    public int frame;
    public int currentTime;
    public int startTime;
    public int transformFlags;

    public Sprite(Image image, FrameData data) {
        this.drawRect = new Rect();
        this.boundsA = new Rect();
        this.boundsB = new Rect();
        this.image = image;
        this.data = data;
        this.sequence = -1;
        refresh();
    }

    /**
     * Duration in ms of sequence i, e.g. 10 frames at a rate whose low six bits are 10 lasts 1000
     * ms.
     */
    public final int getFrameTime(int i) {
        return data.frameCounts[i] * 1000 / (data.frameRates[i] & 0x3F);
    }

    public final int getWidth() {
        return boundsA.width;
    }

    public final int getHeight() {
        return boundsA.height;
    }

    /**
     * Mirroring reflects the origin inside the box, e.g. boundWidth 20 with originX 5 becomes 14,
     * so the box stays anchored at the mirrored point.
     */
    public final void computeBounds(Rect r, int x, int y) {
        if (data == null) {
            r.setBounds(x, y, image.getWidth(), image.getHeight());
        } else {
            int originX;
            int originY;
            short boundWidth;
            short boundHeight;
            if (sequence == -1) {
                originX = data.originX[frameIndex];
                originY = data.originY[frameIndex];
                boundWidth = data.boundWidth[frameIndex];
                boundHeight = data.boundHeight[frameIndex];
            } else {
                originX = data.subOriginX[sequence];
                originY = data.subOriginY[sequence];
                boundWidth = data.subBoundWidth[sequence];
                boundHeight = data.subBoundHeight[sequence];
            }
            if ((flags & 2) != 0) {
                originX = boundWidth - 1 - originX;
            }
            if ((flags & 1) != 0) {
                originY = boundHeight - 1 - originY;
            }
            r.setBounds(x - originX, y - originY, boundWidth, boundHeight);
        }
    }

    /**
     * Uses the frame's own size and its origin minus anchor, then applies the frame's flip and
     * dx/dy offset, then the sprite's flip; a frame flip and a sprite flip on the same axis cancel
     * out.
     */
    public final void computeAlignedBounds(Rect r, int x, int y) {
        if (data == null) {
            r.setBounds(x, y, image.getWidth(), image.getHeight());
        } else {
            int originX;
            int originY;
            short boundWidth;
            short boundHeight;

            originX = data.originX[frameIndex] - data.anchorX[frameIndex];
            originY = data.originY[frameIndex] - data.anchorY[frameIndex];
            boundWidth = data.width[frameIndex];
            boundHeight = data.height[frameIndex];
            if (sequence != -1) {
                if ((data.frameFlags[sequence][frame] & 2) != 0) {
                    originX = boundWidth - 1 - originX;
                }
                if ((data.frameFlags[sequence][frame] & 1) != 0) {
                    originY = boundHeight - 1 - originY;
                }
                originX -= data.frameDx[sequence][frame];
                originY -= data.frameDy[sequence][frame];
            }
            if ((flags & 2) != 0) {
                originX = boundWidth - 1 - originX;
            }
            if ((flags & 1) != 0) {
                originY = boundHeight - 1 - originY;
            }
            r.setBounds(x - originX, y - originY, boundWidth, boundHeight);
        }
    }

    /**
     * -3 clears only bit 2; refresh then recomputes bounds and transform flags.
     */
    public final void setFlipX(boolean flipX) {
        if (flipX) {
            flags |= 2;
        } else {
            flags &= -3;
        }
        refresh();
    }

    /**
     * Out-of-range indices fall back to the fixed state, where frame takes frameIndex so the same
     * sprite stays shown. For a sequence, frame starts at 0 and updateTime reuses the last time
     * given relative to the new start; frameIndex and refresh are then updated again in case the
     * frame did not change.
     */
    public final void setSequence(int i, int startTime) {
        if (i < 0 || i >= data.subSpriteCount) {
            i = -1;
        }
        if (i == -1) {
            sequence = i;
            frame = frameIndex;
            this.startTime = startTime;
            refresh();
        } else {
            frame = 0;
            this.startTime = startTime;
            sequence = i;
            updateTime(currentTime);
            updateFrameIndex();
            refresh();
        }
    }

    public final void playSequence(int i) {
        setSequence(i, 0);
    }

    /**
     * Example: startTime 0, time 250 and 12 fps give position 3. Looping wraps by frameCount, and
     * a negative reversed position wraps from the end, e.g. -3 with 8 frames gives 5; otherwise
     * the position is clamped to 0..frameCount-1. Returns true, after refreshing, only when the
     * frame changed.
     */
    public final boolean updateTime(int time) {
        if (sequence == -1) {
            return false;
        }
        int previousFrame = frame;
        currentTime = time;
        time = (currentTime - startTime) * (data.frameRates[sequence] & 0x3F) / 1000;
        if ((flags & 4) != 0) {
            time = data.frameCounts[sequence] - time - 1;
        }
        if ((data.frameRates[sequence] & 0x40) != 0) {
            int frameCount = data.frameCounts[sequence];
            if (time < 0) {
                frame = (time + 1) % frameCount + frameCount - 1;
            } else {
                frame = time % frameCount;
            }
        } else if (time < 0) {
            frame = 0;
        } else if (time >= data.frameCounts[sequence]) {
            frame = data.frameCounts[sequence] - 1;
        } else {
            frame = time;
        }
        if (previousFrame != frame) {
            updateFrameIndex();
            refresh();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without drawing when the sprite is hidden or the current frame has flag 4.
     * Sequenced frames are further shifted by the sequence's sub-origin.
     */
    public final boolean drawTo(Canvas2 canvas, int x, int y) {
        if ((flags & 8) != 0) {
            return false;
        } else {
            drawRect.copyFrom(boundsB);
            if (x != posX || y != posY) {
                computeAlignedBounds(drawRect, x, y);
            }
            boolean result;
            if (data == null) {
                if (transformFlags == 0) {
                    result = canvas.drawImage(image, drawRect.left, drawRect.top);
                } else {
                    result = canvas.drawImageFlags(image, drawRect.left, drawRect.top, transformFlags);
                }
            } else if (sequence != -1 && (data.frameFlags[sequence][frame] & 4) != 0) {
                return false;
            } else {
                if (sequence != -1) {
                    drawRect.left -= data.subOriginX[sequence];
                    drawRect.top -= data.subOriginY[sequence];
                }
                if (transformFlags == 0) {
                    result = canvas.drawPartImage(image, drawRect.left, drawRect.top, drawRect.width, drawRect.height, data.sourceX[frameIndex], data.sourceY[frameIndex]);
                } else {
                    result = canvas.drawPartImageFlags(image, drawRect.left, drawRect.top, drawRect.width, drawRect.height, data.sourceX[frameIndex], data.sourceY[frameIndex], transformFlags);
                }
            }
            return result;
        }
    }

    /**
     * Draws the given sprite entry directly at the anchor-adjusted point, ignoring sequence, flips
     * and the cached rectangles except for transformFlags.
     */
    public final boolean drawPart(Canvas2 canvas, int drawX, int drawY, int frame) {
        if (transformFlags == 0) {
            return canvas.drawPartImage(image, drawX - (data.originX[frame] - data.anchorX[frame]), drawY - (data.originY[frame] - data.anchorY[frame]), data.width[frame], data.height[frame], data.sourceX[frame], data.sourceY[frame]);
        } else {
            return canvas.drawPartImageFlags(image, drawX - (data.originX[frame] - data.anchorX[frame]), drawY - (data.originY[frame] - data.anchorY[frame]), data.width[frame], data.height[frame], data.sourceX[frame], data.sourceY[frame], transformFlags);
        }
    }

    public final void updateBoundsA() {
        computeBounds(boundsA, posX, posY);
    }

    public final void updateBoundsB() {
        computeAlignedBounds(boundsB, posX, posY);
    }

    /**
     * Rebuilds bounds and then transform flags; sequence, frame and frameIndex must already be
     * consistent before calling it.
     */
    private void refresh() {
        updateBoundsA();
        updateBoundsB();
        updateFlipFlags();
    }

    public final void updateFrameIndex() {
        if (sequence == -1) {
            frameIndex = frame;
        } else {
            frameIndex = data.frameIndices[sequence][frame];
        }
    }

    /**
     * A sprite flip and a frame flip on the same axis cancel via XOR; 0x80000000 marks horizontal
     * and 0x40000000 vertical for the flagged Canvas2 draw calls.
     */
    public final void updateFlipFlags() {
        transformFlags = 0;
        if (data != null && sequence != -1) {
            byte sequenceFlags = data.frameFlags[sequence][frame];
            if (((flags & 2) != 0) ^ ((sequenceFlags & 2) != 0)) {
                transformFlags |= 0x80000000;
            }
            if (((flags & 1) != 0) ^ ((sequenceFlags & 1) != 0)) {
                transformFlags |= 0x40000000;
            }
        } else {
            if ((flags & 2) != 0) {
                transformFlags |= 0x80000000;
            }
            if ((flags & 1) != 0) {
                transformFlags |= 0x40000000;
            }
        }
    }

    public final int getFrameWidth(int frameIndex) {
        return data.boundWidth[frameIndex];
    }

    public final int getFrameHeight(int frameIndex) {
        return data.boundHeight[frameIndex];
    }
}
