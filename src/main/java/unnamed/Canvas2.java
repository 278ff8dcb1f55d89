package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The renderer over a MIDP Graphics. translate only moves offsetX/offsetY, and every draw adds
 * them. The clip is kept in screen coordinates with a stack for save and restore. Colours are
 * 0xAARRGGBB with the alpha byte ignored. Bit 31 of a flags value mirrors X, bit 30 mirrors Y.
 */
public final class Canvas2 {
    public Graphics graphics;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int alpha = 255;
    private final Rect clip = new Rect();
    private final Rect area = new Rect();
    private final Rect[] clipStack = new Rect[8];
    private int depth;

    public Canvas2(Graphics g, int w, int h) {
        for (int i = 0; i < clipStack.length; i++) {
            clipStack[i] = new Rect();
        }
        setGraphics(g, w, h);
    }

    public final void setGraphics(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
        setClip(0, 0, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        clip.setBounds(x + offsetX, y + offsetY, w, h);
        applyClip();
    }

    public final void setClip(Rect r) {
        setClip(r.left, r.top, r.width, r.height);
    }

    /** Starts a frame: no offset, an empty clip stack. */
    public final void prepare() {
        offsetX = 0;
        offsetY = 0;
        depth = 0;
        applyClip();
    }

    public final void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public final void save() {
        clipStack[depth++].copyFrom(clip);
    }

    public final void restore() {
        clip.copyFrom(clipStack[--depth]);
        applyClip();
    }

    /** Narrows the clip to r and says whether anything of it is left. */
    public final boolean intersectsClip(Rect r) {
        area.setBounds(r.left + offsetX, r.top + offsetY, r.width, r.height);
        boolean left = clip.intersect(area);
        applyClip();
        return left;
    }

    private void applyClip() {
        graphics.setClip(clip.left, clip.top, clip.width, clip.height);
    }

    /** True when the box at x, y (before offsets) lies at least partly inside the clip. */
    private boolean visible(int x, int y, int w, int h) {
        area.setBounds(x + offsetX, y + offsetY, w, h);
        return area.intersect(clip);
    }

    public final void setColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    public final void setAlpha(int a) {
        alpha = a;
    }

    /** A null rect fills the whole screen. */
    public final void fillRect(Rect r, int argb) {
        if (r == null) {
            setColor(argb);
            graphics.fillRect(0, 0, width, height);
        } else {
            fillRect(r.left, r.top, r.width, r.height, argb);
        }
    }

    public final void fillRect(int x, int y, int w, int h, int argb) {
        setColor(argb);
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    public final void drawRect(Rect r, int argb) {
        setColor(argb);
        graphics.drawRect(r.left + offsetX, r.top + offsetY, r.width - 1, r.height - 1);
    }

    /** Fills r row by row, blending from the top colour to the bottom colour. */
    public final void fillGradient(Rect r, int top, int bottom) {
        int rows = Math.max(r.height - 1, 1);
        for (int i = 0; i < r.height; i++) {
            int colour = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 0xFF;
                int b = bottom >> shift & 0xFF;
                colour |= (a + (b - a) * i / rows) << shift;
            }
            fillRect(r.left, r.top + i, r.width, 1, colour);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int argb) {
        setColor(argb);
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    public final void drawArc(int x, int y, int w, int h, int start, int arc, int argb) {
        setColor(argb);
        graphics.drawArc(x + offsetX, y + offsetY, w, h, start, arc);
    }

    public final boolean drawImage(Image image, int x, int y) {
        return drawImageFlags(image, x, y, 0);
    }

    public final boolean drawImageFlags(Image image, int x, int y, int flags) {
        return drawPartImageFlags(image, x, y, image.getWidth(), image.getHeight(), 0, 0, flags);
    }

    public final boolean drawPartImage(Image image, int x, int y, int w, int h, int srcX, int srcY) {
        return drawPartImageFlags(image, x, y, w, h, srcX, srcY, 0);
    }

    /** Draws the w x h part of image at srcX, srcY to x, y, mirrored as the flags say. */
    public final boolean drawPartImageFlags(Image image, int x, int y, int w, int h, int srcX, int srcY, int flags) {
        if (w <= 0 || h <= 0 || !visible(x, y, w, h)) {
            return false;
        }
        int transform = Sprite.TRANS_NONE;
        if ((flags & 0x80000000) != 0 && (flags & 0x40000000) != 0) {
            transform = Sprite.TRANS_ROT180;
        } else if ((flags & 0x80000000) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((flags & 0x40000000) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(image, srcX, srcY, w, h, transform, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        return true;
    }
}
