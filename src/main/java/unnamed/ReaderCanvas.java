/*
 * Shows a Book's pages as wrapped text between a title bar and a soft-key bar, with up and down
 * arrows for scrolling. paint lays out the pages with a null Graphics whenever the canvas size
 * changes, which fixes each page's position and height, book.startY and endY and the hit boxes. It
 * then draws the background, pages and bars in layers. Key presses go through mapKey and taps
 * through the hit boxes, and both reach handleAction as action codes from 1024 to 1030. run
 * repaints in a loop while running is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas implements Runnable {

    // 绘图相关字段
    private Font titleFont;       /* 标题字体 */
    private Font labelFont;       /* 标签字体 */
    private int topBarHeight;    /* 顶部栏高度 */
    private int bottomBarHeight; /* 底部栏高度 */
    private int footerHeight;    /* 页脚高度 */
    private int scrollStep;       /* 滚动步长 */

    /* 为真时交换左右软键的标签与动作, 且 -6/-7 不再按软键处理 */
    public static boolean useGameKeys = false;

    private boolean running;      /* 运行标志 */
    private int width;            /* 屏幕宽度 */
    private int height;           /* 屏幕高度 */
    private Book book;            /* 书籍对象 */
    private boolean layoutDirty;  /* 布局脏标记 */

    private boolean leftHighlighted;
    private boolean rightHighlighted;
    /**
     * Advances once per drawConnecting call and sets the width of the progress band.
     */
    private int tick;
    private int colorScheme;
    /**
     * Index into book.pages whose position decides scrolling; scrolling happens only while it lies
     * within 0 to pageCount-1.
     */
    private int currentPage;
    /**
     * Y at which the first page is drawn; paint resets it to topBarHeight and caps it there, so
     * changes to it can only move text upward.
     */
    private int scrollOffset;
    private int currentColor;
    private int[][] colorTable;
    public Image background;
    // 点击区域:
    // 0: 标题按钮
    // 1: 左软键按钮
    // 2: 右软键按钮
    // 3: 上箭头按钮
    // 4: 下箭头按钮
    private int[][] hitBoxes = new int[5][5];
    private boolean upHeld;
    private boolean downHeld;

    /**
     * Runs drawPages with no Graphics, so pages get positions and heights, and book.startY and
     * endY are set, without anything being drawn.
     */
    private void layoutBook(Book book) {
        drawPages(null, book.pages, topBarHeight + 3);
    }

    public final void paint(Graphics g) {
        if (book != null) {
            // width and height are stored before layoutBook because selectFont and the page widths
            // read them.
            if (width != getWidth() || height != getHeight() || layoutDirty) {
                width = getWidth();
                height = getHeight();
                layoutBook(book);
                layoutDirty = !layoutDirty;
                footerHeight = bottomBarHeight;
                // While connecting, the footer is twice as tall to fit the progress row above the
                // soft keys.
                if (book.connecting) {
                    footerHeight = bottomBarHeight * 2;
                }
                scrollOffset = topBarHeight;
                layoutButtons();
            }
            // The layers are drawn in order: the top pass paints the whole background, then the
            // pages are drawn, then the bottom pass repaints the footer and bars over any text
            // that ran into them.
            drawBars(g, true);
            // Example with topBarHeight 20: scrollOffset 20 or more draws from 20, while 5 draws
            // from 5 and shifts the text 15 pixels up.
            drawPages(g, book.pages, scrollOffset > topBarHeight ? topBarHeight : scrollOffset);
            drawBars(g, false);
        }
    }

    private void drawPages(Graphics g, Page[] pages, int startY) {
        Font font = selectFont(g, 1);
        int lastY = startY;
        // startY and endY bound all laid-out text; drawArrows compares them with the bars to
        // decide which arrows to show.
        book.startY = lastY;
        for (int i = 0; null != pages && i < pages.length; i++) {
            if (pages[i] != null) {
                // Pages are stacked with no gap, each starting where the previous one ended, inset
                // 4 pixels from each side.
                pages[i].y = lastY;
                pages[i].x = 4;
                pages[i].width = width - 8;
                pages[i].y = lastY;
                if (g != null) {
                    // The clip uses the height measured by the previous layout, so a layout must
                    // have run before pages are drawn.
                    g.setClip(pages[i].x, pages[i].y, pages[i].width, pages[i].height);
                }
                selectColor(g, 3);
                lastY = drawPageBlock(g, pages[i], font, currentColor, i);
            }
        }
        book.endY = lastY;
    }

    /**
     * Does nothing without Graphics; otherwise it fills the rectangle and outlines it in black.
     */
    private void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        if (g != null) {
            g.setClip(x, y, w, h);
            g.setColor(color);
            g.fillRect(x, y, w, h);
            g.setColor(0);
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Returns the y below the page's text and stores the text height in the page for later clips
     * and arrow tests; a null page returns 0.
     */
    private int drawPageBlock(Graphics g, Page p, Font font, int color, int index) {
        int lastY = 0;
        if (p != null) {
            lastY = wrapText(g, p.chars, font, p.x, p.y, p.width,
                    font.getHeight() + 3, -1, color, color, index, p);
            p.height = lastY - p.y;
        }
        return lastY;
    }

    /**
     * Starts 2 pixels in and advances by each char's width plus 2. A line ends on '\r', on the
     * last char, or when the cursor passes maxWidth; when drawing, a char that would cross
     * x+maxWidth also moves to a new line first. Example: y 20, lineHeight 15 and the text "ab\rc"
     * end lines at '\r' and at 'c', returning 50.
     */
    private int wrapText(Graphics g, char[] chars, Font font, int x, int y, int maxWidth, int lineHeight, int reserved, int color1, int color2, int pageIndex, Page p) {
        int cursorX = x + 2;
        for (int i = 0; i < chars.length; i++) {
            int charWidth = font.charWidth(chars[i]) + 2;
            if (chars[i] != '\r') {
                if (g != null) {
                    g.setColor(color1);
                    if (cursorX + charWidth > x + maxWidth) {
                        cursorX = x;
                        y += lineHeight;
                    }
                    g.drawChar(chars[i], cursorX, y, 0);
                }
                cursorX += charWidth;
            }
            if (cursorX > maxWidth || chars[i] == '\r' || i == chars.length - 1) {
                cursorX = x;
                y += lineHeight;
            }
        }
        return y;
    }

    /**
     * colorTable rows are selected by colorScheme and columns by role: 0 fills panels, 1 the title,
     * 2 the soft-key labels, 3 page text and arrows.
     */
    private int selectColor(Graphics g, int index) {
        currentColor = colorTable[colorScheme][index];
        if (g != null) {
            g.setColor(colorTable[colorScheme][index]);
        }
        return currentColor;
    }

    /**
     * Role 0 gives a bold font and any other role a plain one; medium size is used only when both
     * stored dimensions are at least 240.
     */
    private Font selectFont(Graphics g, int size) {
        Font f = Font.getFont(Font.FACE_SYSTEM, size == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, (width >= 240 && height >= 240) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        if (g != null) {
            g.setFont(f);
        }
        return f;
    }

    /**
     * With top set it fills the whole canvas and centres the background image; otherwise it fills
     * only the footer band plus 5 pixels. Both passes redraw the title bar, the soft-key bar, the
     * labels, the connecting row and the arrows.
     */
    private void drawBars(Graphics g, boolean top) {
        fillPanel(g, 0, top ? 0 : height - footerHeight, width, top ? height : footerHeight + 5, selectColor(g, 0));
        if (background != null && top) {
            g.drawImage(background, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawGradient(g, colorScheme, true, 0, 0, width, topBarHeight);
        drawLabel(g, titleFont, book.labels[0], hitBoxes[0][0], hitBoxes[0][1], 1, false);
        drawGradient(g, colorScheme, false, 0, height - bottomBarHeight, width, bottomBarHeight);
        drawLabel(g, labelFont, book.getLabel(useGameKeys, true), hitBoxes[1][0], hitBoxes[1][1], 2, useGameKeys ? rightHighlighted : leftHighlighted);
        drawLabel(g, labelFont, book.getLabel(useGameKeys, false), hitBoxes[2][0], hitBoxes[2][1], 2, useGameKeys ? leftHighlighted : rightHighlighted);
        if (book.connecting) {
            drawConnecting(g);
        }
        drawArrows(g);
    }

    private void drawLabel(Graphics g, Font f, char[] label, int labelX, int labelY, int index, boolean highlight) {
        selectColor(g, index);
        g.setFont(f);
        g.drawString(String.valueOf(label), labelX + 4, labelY + 3, 0);
    }

    /**
     * Each call widens the band from the left edge by one pixel and restarts it at width-4.
     * drawBars calls this on both of its passes.
     */
    private int drawConnecting(Graphics g) {
        tick++;
        int wrapAt = width - 4;
        if (tick == wrapAt) {
            tick = 0;
        }
        drawGradient(g, colorScheme, true, 0, height - footerHeight + 1, 0 + tick, bottomBarHeight);
        selectFont(g, 1);
        g.setColor(colorTable[colorScheme][3]);
        g.drawString("\u8fde \u63a5 \u4e2d...", width >> 1, height - bottomBarHeight, Graphics.HCENTER | Graphics.BOTTOM);
        return footerHeight;
    }

    /**
     * Fills the area with the role 0 colour, then draws h+1 horizontal lines whose level changes
     * by 200/h per row: grey when channel is 3, otherwise only the red, green or blue part picked
     * by channel. Dark runs from 200 downward, e.g. h 20 gives step 10 and levels 200, 190 and so
     * on down to 0.
     */
    private void drawGradient(Graphics g, int channel, boolean dark, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        selectColor(g, 0);
        g.fillRect(x, y, w, h);
        int step = 200 / h;
        int value = dark ? 200 : 0;
        int[] comps = new int[]{0, 0, 0};
        for (int row = y; row <= y + h; row++) {
            if (channel == 3) {
                g.setColor(value, value, value);
            } else {
                comps[channel] = value;
                g.setColor(comps[0], comps[1], comps[2]);
            }
            g.drawLine(x, row, w, row);
            value = dark ? value - step : value + step;
        }
    }

    private void setHitBox(int index, int x, int y, int w, int h, int action) {
        hitBoxes[index][0] = x;
        hitBoxes[index][1] = y;
        hitBoxes[index][2] = w;
        hitBoxes[index][3] = h;
        hitBoxes[index][4] = action;
    }

    /**
     * Runs on each layout, because the label text and canvas size set the widths. Example: a label
     * 40 pixels wide gives a 48-pixel box, and the right box then starts at width-48.
     */
    private void layoutButtons() {
        // 标题分页: 居中显示，宽度 = 文字宽度 + 8
        int titleW = titleFont.stringWidth(new String(book.labels[0])) + 8;
        setHitBox(0, (width - titleW) / 2, 0, titleW, topBarHeight, 0);
        // 左软键: 宽度 = 文字宽度 + 8
        int labelW = labelFont.stringWidth(new String(book.getLabel(useGameKeys, true))) + 8;
        // The left box sends 1029 and the right box 1030, swapped under useGameKeys; these are the
        // same codes mapKey gives the soft keys.
        setHitBox(1, 0, height - bottomBarHeight, labelW, bottomBarHeight, useGameKeys ? 1030 : 1029);
        // 右软键: 宽度 = 文字宽度 + 8
        labelW = labelFont.stringWidth(new String(book.getLabel(useGameKeys, false))) + 8;
        setHitBox(2, width - labelW, height - bottomBarHeight, labelW, bottomBarHeight, useGameKeys ? 1029 : 1030);
    }

    private void drawArrows(Graphics g) {
        // Both arrow boxes are first collapsed to zero width and get their real size only when
        // their arrow is drawn below.
        setHitBox(3, 0, 0, 0, bottomBarHeight, 1024);
        setHitBox(4, 0, 0, 0, bottomBarHeight, 1024);
        selectColor(g, 3);
        // Up is shown when text starts above the title bar or the current page is past the first
        // one.
        if (book.startY < topBarHeight || currentPage < book.pageCount && currentPage > 0) {
            setHitBox(3, (width >> 1) - bottomBarHeight, height - bottomBarHeight + 3, bottomBarHeight + 12, bottomBarHeight, 1024);
            g.setClip(hitBoxes[3][0], hitBoxes[3][1], hitBoxes[3][2], hitBoxes[3][3]);
            // A held arrow is drawn in the panel colour; resetState clears the flag after each
            // action.
            if (upHeld) {
                selectColor(g, 0);
            }
            g.fillTriangle(hitBoxes[3][0] + (hitBoxes[3][2] - 12) / 2, hitBoxes[3][1], hitBoxes[3][0], height - 3, hitBoxes[3][0] + hitBoxes[3][3], height - 3);
        }
        selectColor(g, 3);
        // Down is shown when text ends below the footer or more pages follow.
        if (book.endY > height - footerHeight + 3 || currentPage < book.pageCount - 1) {
            setHitBox(4, width >> 1, height - bottomBarHeight + 3, bottomBarHeight + 12, bottomBarHeight, 1025);
            g.setClip(hitBoxes[4][0], hitBoxes[4][1], hitBoxes[4][2], hitBoxes[4][3]);
            if (downHeld) {
                selectColor(g, 0);
            }
            g.fillTriangle(hitBoxes[4][0], hitBoxes[4][1], hitBoxes[4][0] + (hitBoxes[4][2] - 12), hitBoxes[4][1], hitBoxes[4][0] + (hitBoxes[4][2] - 12) / 2, height - 3);
        }
    }

    public final void keyPressed(int keyCode) {
        handleAction(mapKey(keyCode), 1);
    }

    public final void pointerPressed(int x, int y) {
        handlePointer(x, y, 1);
    }

    /**
     * Tests boxes from index 1, so the title box never sends an action, and accepts taps up to 9
     * pixels outside a box; the first match wins. Example: a box at x 0 with width 48 takes x from
     * -9 to 57. Returns whether an action was sent.
     */
    private boolean handlePointer(int x, int y, int event) {
        for (int i = 1; i < hitBoxes.length; i++) {
            if (x > hitBoxes[i][0] - 10 && x < hitBoxes[i][2] + hitBoxes[i][0] + 10 && y > hitBoxes[i][1] - 10 && y < hitBoxes[i][1] + hitBoxes[i][3] + 10) {
                handleAction(hitBoxes[i][4], event);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the arrow press and soft-key highlight state after every action.
     */
    private void resetState() {
        // Always sets scrollStep to 0.
        scrollStep = scrollStep != 0 ? 0 : 0;
        leftHighlighted = false;
        rightHighlighted = false;
        downHeld = false;
        upHeld = false;
    }

    /**
     * Soft keys are checked first: codes 21 and 22 with either sign always, -6 and -7 only without
     * useGameKeys. Other keys go through getGameAction to codes 1024 to 1028; anything else is
     * returned unchanged.
     */
    private int mapKey(int keyCode) {
        // 左/右软键分别映射为动作 1029/1030
        if (keyCode == -21 || keyCode == 21 || !useGameKeys && keyCode == -6) {
            return 1029;
        }
        if (keyCode == 22 || keyCode == -22 || !useGameKeys && keyCode == -7) {
            return 1030;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1024;
            case LEFT:
                return 1026;
            case RIGHT:
                return 1027;
            case DOWN:
                return 1025;
            case FIRE:
                return 1028;
        }
        return keyCode;
    }

    /**
     * Repaints, sleeps 40 ms and calls System.gc on each pass until running is false, then drops
     * the background image.
     */
    public final void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
            }
            System.gc();
        }
        background = null;
    }

    /**
     * Only codes 1024 and 1025 change anything here, and only while currentPage names a valid
     * page.
     */
    private void handleAction(int action, int type) {
        if (book != null) {
            if ((action == 1024 || action == 1025) && currentPage >= 0 && currentPage < book.pageCount) {
                scrollPage(action == 1024);
            }
            // Because scrollStep is cleared after every action, the next scroll starts again from step
            // 1.
            resetState();
        }
    }

    /**
     * Moves only when the current page runs past the visible area in that direction: up when its
     * top is above topBarHeight, down when its bottom is below the footer. Example: page.y 10 with
     * topBarHeight 20 gives direction 1, so scrollOffset grows by scrollStep.
     */
    private void scrollPage(boolean scrollUp) {
        int direction = 0;
        if (scrollUp) {
            if (book.pages[currentPage].y < topBarHeight) {
                direction = 1;
            }
            upHeld = true;
        } else {
            if (book.pages[currentPage].y + book.pages[currentPage].height > height - footerHeight) {
                direction = -1;
            }
            downHeld = true;
        }
        scrollStep = scrollStep == 0 ? 1 : (scrollStep < book.maxStep ? scrollStep + 1 : scrollStep);
        scrollOffset += scrollStep * direction;
    }
}
