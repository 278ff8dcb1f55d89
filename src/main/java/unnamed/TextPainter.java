/*
 * Measures and draws strings with a static system font at canvas offsets. A static id shared by
 * every painter records whose loaded resource is current in ByteReader, so drawing and measuring
 * switch the resource only when a different painter is used. loadResource must run before the
 * first draw, since it builds the resource and sets contentHeight.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Text is drawn with a system font. The loaded resource only sets contentHeight and which resource
 * ByteReader holds.
 */
public final class TextPainter
{
    private int id;
    public Object resource;
    private Image image;
    private byte[] imageBytes;
    /**
     * Shared by every painter; -1 means no painter's resource is current.
     */
    private static int currentId = -1;
    private int textOffset;
    public int contentHeight;
    public static Font boldFont;
    public static Font currentFont;
    
    static {
        // The first font is fetched and discarded. boldFont is the system face in bold at large size.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextPainter.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        TextPainter.currentFont = TextPainter.boldFont;
    }

    public TextPainter(final int id) {
        new Rect();
        this.id = id;
    }

    public final boolean loadIfChanged() {
        // Returns true only when it actually switched ByteReader to this painter's resource.
        if (TextPainter.currentId == this.id) {
            return false;
        }

        ByteReader.setCurrent(this.resource);
        TextPainter.currentId = this.id;
        return true;
    }

    public final boolean loadResource(int imageId, int headerId, int dataId, boolean useCache) throws IOException {
        this.image = ResourceManager.loadImageWithHeader(imageId, headerId, useCache);
        return this.loadImageData(dataId, useCache);
    }

    private boolean loadImageData(final int resourceId, final boolean flag) throws IOException {
        this.imageBytes = ResourceManager.readResource(resourceId);
        this.resource = ByteReader.create(this.image, this.imageBytes);
        // A painter that is already current must still make its new resource current.
        TextPainter.currentId = -1;
        this.loadIfChanged();
        // contentHeight is the resource height from ByteReader plus 8, read right after this
        // painter's resource became current.
        this.contentHeight = ByteReader.getHeight() + 8;
        this.textOffset = 0;
        return this.resource != null;
    }

    public final int measureText(final String text) {
        this.loadIfChanged();
        return TextPainter.currentFont.stringWidth(text);
    }

    public final int measureSubstring(final String text, final int start, final int length) {
        // Unlike measureText, this does not make the resource current.
        return TextPainter.currentFont.stringWidth(text.substring(start, start + length));
    }

    public final void drawCentered(final Canvas2 canvas, final String text, final int x, final int y) {
        // Shifts x left by half the text width; a width of 60 at x 120 starts the text at 90.
        this.drawText(canvas, text, x - (this.measureText(text) >> 1), y);
    }

    public final void drawText(final Canvas2 canvas, final String text, final int x, final int y) {
        this.loadIfChanged();
        // textOffset is set to 0 on load and not changed here, so drawY is y plus the canvas
        // offset.
        int drawX = x + canvas.offsetX;
        int drawY = y + (this.textOffset + canvas.offsetY);

        // One specific string is drawn in red and all others in black. Anchor 0 is treated by MIDP
        // Graphics as top-left.
        if (text.equals("\u66f4\u591a\u6e38\u620f")) {
            canvas.graphics.setColor(255, 0, 0);
        } else {
            canvas.graphics.setColor(0, 0, 0);
        }

        canvas.graphics.drawString(text, drawX, drawY, 0);
    }

    public final void drawSubstring(final Canvas2 canvas, final String text, final int start, final int length, final int x, final int y) {
        // The resource switch happens even when length below 1 makes the method draw nothing.
        this.loadIfChanged();
        int drawX = x + canvas.offsetX;
        int drawY = y + (this.textOffset + canvas.offsetY);

        if (length < 1) {
            return;
        }

        String part = text.substring(start, start + length);
        canvas.graphics.drawString(part, drawX, drawY, 0);
    }
}
