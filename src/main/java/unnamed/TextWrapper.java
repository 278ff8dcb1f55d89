/*
 * Breaks a string into lines and pages that fit a rectangle, then draws the current page with
 * optional alignment, vertical placement and page indicators. setup or reset decodes a flags int,
 * works out how many rows fit and calls updateLine. updateLine runs measureWidth to fill
 * lineBreaks for the page at pageIndex, records where the next page starts in pageStarts, and
 * positions the used rows in lineArea. nextPage, previousPage and computeBounds move pageIndex and
 * rerun updateLine, and draw reads the state the last run left. In the text, '|' forces a new line
 * and '^' ends the page.
 */
package unnamed;

public final class TextWrapper {

    /**
     * Offsets beyond this are not drawn. It is the full text length unless bit 16 is set, in which
     * case it is 0 until nextPage or previousPage raises it to lastBreak.
     */
    private int visibleChars;

    public boolean singleLine;
    /**
     * updateLine reads this copy rather than the public singleLine, so changing singleLine from
     * outside does not change page overlap.
     */
    private boolean singleLineInitial;
    /**
     * When set and a page stops before the text end, the next page starts at this page's last
     * line, so that line is shown twice.
     */
    private boolean wordBreak;

    private int pageIndex;

    private Rect area = new Rect();
    private Rect lineArea = new Rect();
    /**
     * Tallest lineArea over all pages, filled by computeBounds.
     */
    private Rect fullArea = new Rect();
    private int lineCount;

    /**
     * Rows that fit, bounds.height / contentHeight, never below 1; e.g. 50 / 12 gives 4.
     */
    private int maxLines;

    /**
     * Count of empty row slots at the bottom of the current page, used for vertical placement.
     */
    private int lineOffset;

    /**
     * Holds the start offset of each page, indexed by pageIndex. pageIndex + 1 must stay below 35.
     */
    private int[] pageStarts = new int[35];

    /**
     * Offset where the current page's text stops; nextPage and previousPage reveal up to here
     * first.
     */
    private int lastBreak;

    /**
     * Bits 4 and 8 of the flags: 0 keeps the lines at the top, 4 centres them, 8 or 12 pushes them
     * to the bottom.
     */
    private int verticalMode;

    // Start offsets of the wrapped lines; -1 marks the end of the text, -2 a forced stop at '^'
    private int[] lineBreaks;

    private String text;

    // 0 = left, 1 = centered, otherwise right aligned
    private int alignment;

    /**
     * Set when the first page already holds the end of the text; draw then stops reserving room
     * for the indicator while aligning.
     */
    private boolean truncated;
    private Sprite ellipsis;
    private int ellipsisStart;
    private int ellipsisEnd;

    /**
     * X position of both indicators: the right edge of area minus the sprite width.
     */
    private int ellipsisOffset;

    private TextPainter metrics;

    /**
     * text and lineBreaks stay null, so setup or reset must run before any other method.
     */
    public TextWrapper() {
        this.text = null;
        this.lineBreaks = null;
    }

    /**
     * Unlike reset, this trims the text and keeps bit 32 unless the text holds '^' or only one row
     * fits.
     */
    public final void setup(TextPainter metrics, String text, Rect bounds, int mode) {
        this.pageIndex = 0;
        this.metrics = metrics;
        this.text = text;

        this.alignment = mode & 3;
        this.verticalMode = mode & 12;

        this.singleLine = (mode & 16) != 0;
        this.singleLineInitial = singleLine;

        // Trimming happens before visibleChars is taken, so it counts the trimmed length.
        this.text = text.trim();
        this.visibleChars = 0;
        if (!singleLine) {
            this.visibleChars = this.text.length();
        }

        this.wordBreak = (mode & 32) != 0;

        if (this.text.indexOf(new String("^"), 0) != -1) {
            this.wordBreak = false;
        }

        this.area.copyFrom(bounds);
        this.maxLines = bounds.height / metrics.contentHeight;
        if (this.maxLines <= 1) {
            this.maxLines = 1;
            this.wordBreak = false;
        }

        // One slot more than rows, because row k spans lineBreaks[k] up to lineBreaks[k + 1].
        this.lineBreaks = new int[this.maxLines + 1];
        this.updateLine();
    }

    public TextWrapper(TextPainter metrics, String text, Rect bounds, int mode) {
        this.setup(metrics, text, bounds, mode);
        this.updateLine();
    }

    public TextWrapper(TextPainter metrics, String text, Rect bounds, Sprite ellipsis, int startSequence, int endSequence, int reserved, int flags) {
        this.reset(metrics, text, bounds, ellipsis, startSequence, endSequence, reserved, flags);
    }

    // reserved is not used
    public final boolean reset(TextPainter metrics, String text, Rect bounds, Sprite ellipsis, int startSequence, int endSequence, int reserved, int flags) {
        this.pageIndex = 0;
        this.truncated = false;

        this.metrics = metrics;

        if (text != null) {
            this.text = text;
        }

        this.alignment = flags & 3;
        this.verticalMode = flags & 12;

        this.singleLine = (flags & 16) != 0;
        this.singleLineInitial = singleLine;

        if (singleLine) {
            this.visibleChars = 0;
        } else {
            this.visibleChars = this.text.length();
        }

        this.wordBreak = (flags & 32) != 0;
        // Bit 32 is read and then cleared, so pages built here never repeat a line.
        this.wordBreak = false;

        this.area.copyFrom(bounds);
        this.maxLines = bounds.height / this.metrics.contentHeight;
        if (this.maxLines <= 1) {
            this.maxLines = 1;
            this.wordBreak = false;
        }

        this.lineBreaks = new int[this.maxLines + 1];
        for (int i = 0; i < this.maxLines + 1; ++i) {
            this.lineBreaks[i] = 0;
        }

        for (int i = 0; i < 35; ++i) {
            this.pageStarts[i] = 0;
        }

        // The indicator is used only with a sprite and two non-negative sequences; otherwise both
        // sequences become -1, which turns off every indicator path in updateLine and draw.
        if (ellipsis != null && startSequence >= 0 && endSequence >= 0) {
            this.ellipsis = ellipsis;
            this.ellipsisStart = startSequence;
            this.ellipsisEnd = endSequence;

            this.ellipsis.playSequence(this.ellipsisStart);

            // E.g. left 10, width 200 and a sprite 16 wide give 194.
            this.ellipsisOffset = this.area.left + this.area.width - this.ellipsis.getWidth();
        } else {
            this.ellipsis = null;
            this.ellipsisEnd = -1;
            this.ellipsisStart = -1;
        }
        this.updateLine();

        return true;
    }

    /**
     * Works in two stages: while text is still hidden it only reveals the page, and it turns the
     * page only when the next start recorded by updateLine lies before the text end.
     */
    public final void nextPage() {
        if (!this.isRevealed()) {
            this.visibleChars = this.lastBreak;
        } else if (this.pageStarts[this.pageIndex + 1] < this.text.length()) {
            ++this.pageIndex;
            this.updateLine();
        }
    }

    /**
     * Going back reuses the page starts recorded while moving forward.
     */
    public final void previousPage() {
        if (!this.isRevealed()) {
            this.visibleChars = this.lastBreak;
        } else if (this.pageIndex > 0) {
            --this.pageIndex;
            this.updateLine();
        }
    }

    public final boolean isRevealed() {
        if (!this.singleLine || this.visibleChars >= this.lastBreak) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills lineBreaks for the page at pageIndex and returns the widest line that fits within
     * cutoff. Unused slots become -1, or -2 after a '^'. From the page start, the text must
     * contain a character other than space, '|' or '^', because the skip loops do not check the
     * length.
     */
    public final int measureWidth(int cutoff) {
        int wordWidth = 0;
        int lineWidth = 0;
        int start = this.pageStarts[this.pageIndex];
        int bestWidth = 0;
        int wordStart = 0;
        int lineStart = 0;
        boolean atEnd = false;
        char c;

        // A page never begins with a space or a mark.
        while (this.text.charAt(start) == ' ' || this.text.charAt(start) == '|' || this.text.charAt(start) == '^') {
            ++start;
        }

        wordStart = start;
        lineStart = start;

        this.lineBreaks[0] = start;
        int count = 1;

        // Each pass reads one word; wordStart sits on the separator that ended the previous word,
        // so its width includes that space.
        do {
            boolean brk = false;
            boolean pageBreak = false;
            while (start < this.text.length()) {
                c = this.text.charAt(start);
                if (c == ' ') {
                    break;
                }
                if (c == '|') {
                    brk = true;
                    break;
                }
                if (c == '^') {
                    pageBreak = true;
                    break;
                }
                ++start;
            }

            wordWidth = this.metrics.measureSubstring(this.text, wordStart, start - wordStart);

            // Steps back onto the last character so the later ++start lands exactly on the text
            // length, which is then stored as the final break.
            if (start == this.text.length()) {
                --start;
                atEnd = true;
            }

            lineWidth += wordWidth;

            if (lineWidth <= cutoff) {
                bestWidth = Math.max(bestWidth, lineWidth);
            }

            // Taken for a word that fits with no mark after it, or for an overflowing word that is
            // not first on its line; the else branch handles a mark and a single word wider than
            // the cutoff, which stays whole on its own row.
            if (((!brk && !pageBreak) || lineWidth > cutoff) && (wordStart != lineStart || lineWidth <= cutoff)) {
                // The overflowing word starts a new row, so that row's width begins as the word's
                // width.
                if (lineWidth > cutoff) {
                    atEnd = false;
                    if (wordStart == lineStart) {
                        lineWidth = 0;
                        wordStart = start;
                    } else {
                        lineWidth = wordWidth - 0;
                    }

                    while (this.text.charAt(wordStart) == ' ' || this.text.charAt(wordStart) == '|' || this.text.charAt(wordStart) == '^') {
                        ++wordStart;
                    }

                    this.lineBreaks[count] = (short) wordStart;

                    // A '|' right after the moved word gives that word a row of its own, then a
                    // new row starts after the mark.
                    if (brk) {
                        ++start;
                        ++count;
                        if (count == this.lineBreaks.length) {
                            break;
                        }
                        this.lineBreaks[count] = start;
                        ++count;
                        lineStart = start;
                        wordStart = start;
                        lineWidth = 0;
                    } else if (pageBreak) {
                        // Fills the remaining slots with -2 and sets count to the array length,
                        // which ends the loop.
                        ++start;
                        ++count;
                        if (count == this.lineBreaks.length) {
                            break;
                        }
                        this.lineBreaks[count] = start;
                        ++count;
                        while (count < this.lineBreaks.length) {
                            this.lineBreaks[count] = -2;
                            ++count;
                        }
                        count = this.lineBreaks.length;
                    } else {
                        lineStart = wordStart;
                        wordStart = start;
                        ++start;
                        ++count;
                    }
                } else {
                    // The word fits: its separator becomes the start of the next word, and at the
                    // end of the text the length is stored as the final row's end.
                    wordStart = start;
                    ++start;
                    if (atEnd) {
                        this.lineBreaks[count++] = (short) start;
                    }
                }
            } else {
                // The row ends just after the mark or the overlong word; e.g. with "ab|cd" and
                // start on '|' at 2, the break is 3.
                this.lineBreaks[count] = ++start;
                ++count;
                if (pageBreak) {
                    while (count < this.lineBreaks.length) {
                        this.lineBreaks[count] = -2;
                        ++count;
                    }
                    count = this.lineBreaks.length;
                }
                lineStart = start;
                wordStart = start;
                lineWidth = 0;
            }
        } while (count < this.lineBreaks.length && !atEnd);

        // Rows never reached are marked -1.
        while (count < this.lineBreaks.length) {
            this.lineBreaks[count] = -1;
            ++count;
        }

        return bestWidth;
    }

    /**
     * Recomputes the page at pageIndex; draw and the page moves depend on the fields it sets.
     */
    private void updateLine() {
        int lineY = 0;
        // Leaves a 4 pixel margin, and the indicator's width plus 4 more when it is set up; e.g.
        // 200 wide with a 16 wide sprite leaves 176.
        int effectiveWidth = this.area.width - 4;

        if (this.ellipsis != null && this.ellipsisStart >= 0) {
            this.ellipsis.playSequence(this.ellipsisStart);
            effectiveWidth -= this.ellipsis.getWidth() + 4;
        }

        this.measureWidth(effectiveWidth);

        int k = 0;

        // A negative last slot means the text or a '^' ended inside this page.
        if (this.lineBreaks[this.maxLines] < 0) {
            if (this.pageIndex == 0 && this.lineBreaks[this.maxLines] == -1) {
                this.truncated = true;
            }
            this.lineOffset = 0;

            // Walks back to the last real break; e.g. maxLines 4 and breaks [0, 10, 20, -1, -1]
            // give a next start of 20 and lineOffset 2, and if the text is 20 long there is no
            // next page.
            for (k = this.maxLines; k >= 0; --k) {
                if (this.lineBreaks[k] >= 0) {
                    this.pageStarts[this.pageIndex + 1] = this.lineBreaks[k];
                    this.lastBreak = this.lineBreaks[k];
                    break;
                }
                ++this.lineOffset;
            }
        } else {
            if (this.lineBreaks[this.maxLines] >= this.text.length() && this.pageIndex == 0) {
                this.truncated = true;
            }
            // With overlap on, the next page starts at this page's last row instead of after it.
            if (!this.singleLineInitial && this.wordBreak && this.lineBreaks[this.maxLines] < this.text.length()) {
                this.pageStarts[this.pageIndex + 1] = this.lineBreaks[this.maxLines - 1];
            } else {
                this.pageStarts[this.pageIndex + 1] = this.lineBreaks[this.maxLines];
            }
            this.lastBreak = this.lineBreaks[this.maxLines];
            this.lineOffset = 0;
        }
        lineY = this.area.top;

        if (this.verticalMode != 0) {
            // E.g. lineOffset 2 and contentHeight 12 give 24; centred mode adds 12, bottom mode
            // 24.
            int emptyHeight = this.lineOffset * this.metrics.contentHeight;
            if (this.verticalMode == 4) {
                lineY += emptyHeight >> 1;
            } else {
                lineY += emptyHeight;
            }
        }

        this.lineCount = 0;

        // Counts rows from the top while both ends of the row are real offsets.
        for (k = 0; k < this.maxLines; ++k) {
            if (this.lineBreaks[k] >= 0 && this.lineBreaks[k + 1] >= 0) {
                ++this.lineCount;
            } else {
                break;
            }
        }

        this.lineArea.setBounds(this.area.left, lineY, this.area.width, this.metrics.contentHeight * this.lineCount);
    }

    /**
     * Lays out each page in turn to find the tallest, then restores pageIndex; the returned Rect
     * is this object's own fullArea and changes on the next call.
     */
    public final Rect computeBounds() {
        int pageIndexOld = this.pageIndex;

        this.pageIndex = 0;

        this.updateLine();
        this.fullArea.copyFrom(this.lineArea);

        // Stops once a page start reaches the text length; pageStarts has 35 slots, which bounds
        // the number of pages.
        while (this.pageStarts[this.pageIndex + 1] < this.text.length()) {
            ++this.pageIndex;
            this.updateLine();
            if (this.fullArea.height < this.lineArea.height) {
                this.fullArea.copyFrom(this.lineArea);
            }
        }

        this.pageIndex = pageIndexOld;
        this.updateLine();

        return this.fullArea;
    }

    /**
     * Draws the rows of the current page as laid out by the last updateLine, then the indicators.
     */
    public final void draw(Canvas2 canvas) {
        int lineY = this.lineArea.top;
        int x = 0;

        for (int off = 0; off < this.lineCount; ++off) {
            // Rows starting past the revealed part are skipped, along with all rows after them.
            if (this.lineBreaks[off] > this.visibleChars) {
                break;
            }

            x = this.area.left;
            if (this.alignment != 0) {
                // Measured up to the next break, so trailing marks and spaces count in the width.
                int textWidth = this.metrics.measureSubstring(this.text, this.lineBreaks[off], this.lineBreaks[off + 1] - this.lineBreaks[off]);
                if (this.text.charAt(this.lineBreaks[off + 1] - 1) == ' ') {
                    textWidth += 0;
                }

                if (!this.truncated && this.ellipsis != null && this.ellipsisStart >= 0) {
                    this.ellipsis.playSequence(this.ellipsisStart);
                    if (this.alignment == 1) {
                        // E.g. width 200, sprite 16 and textWidth 120 give x = left + (200 - 16 -
                        // 4 - 120) / 2 = left + 30.
                        x += (this.area.width - this.ellipsis.getWidth() - 4 - textWidth) >> 1;
                    } else {
                        x += this.area.width - this.ellipsis.getWidth() - 4 - textWidth;
                    }
                } else if (this.alignment == 1) {
                    x += (this.area.width - textWidth) >> 1;
                } else {
                    x += this.area.width - textWidth;
                }
            }

            // Trailing break marks and spaces are not drawn
            int marks = 0;
            while (this.text.charAt(this.lineBreaks[off + 1] - 1 - marks) == '|'
                    || this.text.charAt(this.lineBreaks[off + 1] - 1 - marks) == '^'
                    || this.text.charAt(this.lineBreaks[off + 1] - 1 - marks) == ' ') {
                ++marks;
            }

            // Panel modes 5 and 6 draw at x and 4 pixels lower; other modes draw 20 pixels to the
            // right at lineY.
            if (GameFlow.panelMode == 5 || GameFlow.panelMode == 6) {
                this.metrics.drawSubstring(canvas, this.text.substring(0, this.visibleChars), this.lineBreaks[off], this.lineBreaks[off + 1] - this.lineBreaks[off] - marks, x, lineY + 4);
            } else {
                this.metrics.drawSubstring(canvas, this.text.substring(0, this.visibleChars), this.lineBreaks[off], this.lineBreaks[off + 1] - this.lineBreaks[off] - marks, x + 20, lineY);
            }

            lineY += this.metrics.contentHeight;
        }

        // Pages after the first show the start sequence at the top right.
        if (this.pageIndex != 0 && this.ellipsis != null && this.ellipsisStart >= 0) {
            this.ellipsis.playSequence(this.ellipsisStart);
            this.ellipsis.drawTo(canvas, this.ellipsisOffset, this.area.top);
        }

        // When another page follows, the end sequence is drawn at the bottom right, one pixel
        // above the lower edge.
        if (this.pageStarts[this.pageIndex + 1] < this.text.length() && this.ellipsis != null && this.ellipsisEnd >= 0) {
            this.ellipsis.playSequence(this.ellipsisEnd);
            this.ellipsis.drawTo(canvas, this.ellipsisOffset, this.area.top + this.area.height - this.ellipsis.getHeight() - 1);
        }
    }
}
