package unnamed;

/**
 * Holds an integer rectangle as left, top, width and height. intersect clips this rectangle to r
 * in place and returns whether any area remains; rectangles that only touch or do not overlap set
 * all four fields to 0. For example (0, 0, 10, 10) clipped to (5, 5, 10, 10) becomes (5, 5, 5, 5).
 * insetFrom copies r shrunk by h on the left and right and by v on the top and bottom; inset
 * applies that to itself.
 */
public final class Rect {

    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    public void copyFrom(Rect r) {
        setBounds(r.left, r.top, r.width, r.height);
    }

    public boolean intersect(Rect r) {
        if (r.left >= left + width || r.top >= top + height || left >= r.left + r.width || top >= r.top + r.height) {
            width = 0;
            height = 0;
            top = 0;
            left = 0;
            return false;
        }
        if (left < r.left) {
            width -= r.left - left;
            left = r.left;
        }
        if (top < r.top) {
            height -= r.top - top;
            top = r.top;
        }
        if (left + width > r.left + r.width) {
            width = r.left + r.width - left;
        }
        if (top + height > r.top + r.height) {
            height = r.top + r.height - top;
        }
        if (width <= 0 || height <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public void insetFrom(Rect r, int h, int v) {
        left = r.left + h;
        top = r.top + v;
        width = r.width - (h << 1);
        height = r.height - (v << 1);
    }

    public void inset(int h, int v) {
        insetFrom(this, h, v);
    }

    public int left;
    public int top;
    public int width;
    public int height;
}
