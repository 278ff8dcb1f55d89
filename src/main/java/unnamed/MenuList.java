/*
 * Holds a menu of up to maxItems entries in flat int arrays, lays them out, draws them and turns
 * key presses into menu events. Callers size the arrays with setCapacity, add entries with addItem
 * or addTextItem, and must set both fonts before layout() computes anything. layout() fills
 * itemLayout from itemData and the icon sizes, picks the visible height and scrolling, and sets
 * layoutValid and laidOut; paint, paintAt and handleKeyEvent do nothing until then. Setters for
 * fonts, icons, capacity and modes clear layoutValid so the next layout() recomputes, and every
 * event goes out through the static GameCanvas.sendMenuEvent.
 */
package unnamed;

import java.io.IOException;

public final class MenuList {

    /**
     * Starts with no item arrays, so nothing can be added until setCapacity runs; layoutMode
     * starts at 2 and cycleValues at true.
     */
    public MenuList() {
        bounds = new Rect();
        labels = null;
        itemCount = 0;
        maxItems = 0;
        previousIndex = 0;
        selectedIndex = 0;
        itemLayout = null;
        itemData = null;
        focusFont = null;
        font = null;
        iconSprite = null;
        alignMode = 0;
        layoutValid = false;
        laidOut = false;
        layoutMode = 2;
        wrapAround = false;
        readOnly = false;
        cycleValues = true;
        scrollable = false;
        labelOffset = 5;
        itemSpacing = 5;
        padding = 5;
        // This later assignment leaves labelOffset at 0, overriding the 5 set above.
        labelOffset = 0;
        firstVisible = 0;
        maxScroll = 0;
        scrollOffset = 0;
        totalHeight = 0;
        totalWidth = 0;
        anchorY = 0;
        anchorX = 0;
        minHeight = 0;
        minWidth = 0;
        maxHeight = 0;
        maxWidth = 0;
        itemStride = 0;
        rightIconIndex = -1;
        leftIconIndex = -1;
        bottomArrowIndex = -1;
        topArrowIndex = -1;
        suffixIconIndex = -1;
        prefixIconIndex = -1;
        marqueeReversed = false;
        marqueeOffset = 0;
        marqueeTimer = 0;
        listener = null;
        // reset() then sets selectedIndex, previousIndex and backCommand to -1 and zeroes bounds,
        // overriding the zeros assigned here.
        reset();
    }

    /**
     * Adjusts scrollOffset so the selected row, whose top is slot 1 and height slot 4 of
     * itemLayout, lies inside the visible height totalHeight. Example: totalHeight 100,
     * scrollOffset 0, row top 120 and height 20 give 140 > 100, so the offset becomes 40. Does
     * nothing for lists that layout() left unscrollable.
     */
    private void keepSelectionVisible() {
        if (!scrollable) {
            return;
        }
        // The row starts above the view: scroll up so its top meets the view top, and drawing
        // starts from this row.
        if (itemLayout[selectedIndex * 5 + 1] < scrollOffset) {
            firstVisible = selectedIndex;
            scrollOffset = itemLayout[selectedIndex * 5 + 1];
        }
        // The row ends below the view: scroll down just enough that its bottom meets the view
        // bottom.
        if (itemLayout[selectedIndex * 5 + 1] + itemLayout[selectedIndex * 5 + 4] > totalHeight + scrollOffset) {
            scrollOffset = (itemLayout[selectedIndex * 5 + 1] + itemLayout[selectedIndex * 5 + 4]) - totalHeight;
        }
        // These two checks keep the offset within 0..maxScroll so paintAt never shifts rows past
        // the ends of the content.
        if (scrollOffset < 0) {
            scrollOffset = 0;
            return;
        }
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    /**
     * Measures the natural width of item index from its type in itemData slot 0 and the cached
     * icon sizes; out-of-range indexes, type 0 and unknown types give 0. Types 1 and 2 are the
     * side icons plus two paddings plus the cached label. Types 3 to 5 get the option part below;
     * 4 and 5 also add side icons and two paddings, type 3 does not. Example with padding 5, no
     * icons, labelOffset 0, a 40 px label and a widest option of 50 px: type 3 gives 10 + 40 + 50
     * = 100.
     */
    public final int itemWidth(int index) {
        if (index < 0 || index >= itemCount) {
            return 0;
        }
        int width = 0;
        // Icon sizes are refreshed on every call because they feed every case below.
        updateIconSizes();
        switch (itemData[index * 7 + 0]) {
            case 0:
                return 0;
            case 1:
            case 2:
                width = leftIconWidth + rightIconWidth + padding * 2;
                int labelWidth = 0;
                if (font != null) {
                    labelWidth = font.measureText(labels[index]);
                }
                return width + labelWidth;

            case 3:
                break;

            case 4:
            case 5:
                width = leftIconWidth + rightIconWidth + padding * 2;
                break;

            default:
                return 0;
        }
        // Reached only for types 3, 4 and 5: prefix and suffix icons plus two paddings, then the
        // label and the widest option text.
        width += prefixIconWidth + suffixIconWidth + padding * 2;
        if (font != null) {
            int labelWidth = font.measureText(GameCanvas.getString(itemData[index * 7 + 2]));
            labelWidth = labelWidth + labelOffset;
            // Option 0 seeds the maximum without labelOffset; the loop then compares every option,
            // option 0 again, with labelOffset added.
            int widestOption = font.measureText(GameCanvas.getString(itemData[index * 7 + 3]));
            // Option texts use consecutive text ids starting at slot 3, one per option counted in
            // slot 4; a count of 0 leaves the seed from option 0.
            for (int option = 0; option < itemData[index * 7 + 4]; option++) {
                int optionWidth = font.measureText(GameCanvas.getString(itemData[index * 7 + 3] + option)) + labelOffset;
                if (widestOption < optionWidth) {
                    widestOption = optionWidth;
                }
            }

            width += labelWidth + widestOption;
        }
        return width;
    }

    /**
     * Every visible type is one text line tall, font.contentHeight, or 0 when no font is set; type
     * 0, unknown types and out-of-range indexes are 0 high.
     */
    public final int itemHeight(int index) {
        if (index < 0 || index >= itemCount) {
            return 0;
        }
        updateIconSizes();
        switch (itemData[index * 7 + 0]) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                int height = 0;
                if (font != null) {
                    height = font.contentHeight;
                }
                return height;

            default:
                return 0;
        }
    }

    /**
     * Clears the painted area and the items; the arrays from setCapacity stay allocated.
     */
    public final void reset() {
        bounds.setBounds(0, 0, 0, 0);
        clearItems();
    }

    /**
     * Empties the list by resetting itemCount while keeping the arrays, so the next addItem
     * overwrites slot 0. selectedIndex stays -1 and layoutValid false until layout() runs again,
     * which keeps paint and key handling idle; backCommand -1 turns key 5 off.
     */
    public final void clearItems() {
        previousIndex = -1;
        selectedIndex = -1;
        itemCount = 0;
        backCommand = -1;
        laidOut = false;
        layoutValid = false;
        scrollOffset = 0;
        firstVisible = 0;
    }

    /**
     * Computes each item's position and size and the list's size, or returns at once if nothing
     * changed since the last run or a font is missing. A first pass measures items and stacks
     * them; the list size then comes from the widest item and the tallest item or summed heights,
     * scrolling is decided, and a second pass sets x positions and the option text x. Finishes by
     * selecting item 0 if nothing was selected and marking the layout valid.
     */
    public final void layout() {
        if (layoutValid) {
            return;
        }
        // Without both fonts layoutValid stays false, so paint draws nothing and keys are ignored.
        if (font == null || focusFont == null) {
            return;
        }
        updateIconSizes();
        int contentHeight = 0;
        int maxItemWidth = 0;
        int maxItemHeight = 0;
        int base = 0;
        for (int index = 0; index < itemCount; index++) {
            int height = itemHeight(index);
            int width = itemWidth(index);
            if (width > maxItemWidth) {
                maxItemWidth = width;
            }
            if (height > maxItemHeight) {
                maxItemHeight = height;
            }
            itemLayout[base + 3] = width;
            itemLayout[base + 4] = height;
            // Mode 2 shows one item at a time, so every item sits at y 0; the other modes stack
            // items.
            if (layoutMode == 2) {
                itemLayout[base + 1] = 0;
            } else {
                itemLayout[base + 1] = contentHeight;
            }
            itemLayout[base + 0] = 0;
            // Running y: three items 20 high with spacing 5 sit at 0, 25 and 50, and contentHeight
            // reaches 75.
            contentHeight += height + itemSpacing;
            base += 5;
        }

        // Drops the spacing after the last item, so the example above ends at 70; an empty list
        // stays 0.
        if (contentHeight > 0) {
            contentHeight -= itemSpacing;
        }
        totalWidth = ResourceManager.clamp(maxItemWidth, minWidth, maxWidth);
        // Mode 2 is as tall as its tallest item, stacked modes as tall as all content, before the
        // same min and max limits.
        if (layoutMode == 2) {
            totalHeight = maxItemHeight;
        } else {
            totalHeight = contentHeight;
        }
        totalHeight = ResourceManager.clamp(totalHeight, minHeight, maxHeight);
        int arrowWidth = 0;
        // Only stacked modes scroll, and only when the limited height cannot show all content. The
        // arrow reserve is the wider of the top and bottom arrow frames.
        if (layoutMode != 2 && totalHeight < contentHeight) {
            scrollable = true;
            if (iconSprite != null) {
                if (topArrowIndex >= 0) {
                    iconSprite.playSequence(topArrowIndex);
                    arrowWidth = iconSprite.getWidth();
                }
                if (bottomArrowIndex >= 0) {
                    iconSprite.playSequence(bottomArrowIndex);
                    if (iconSprite.getWidth() > arrowWidth) {
                        arrowWidth = iconSprite.getWidth();
                    }
                }
            }
            // If the arrows would push the list past maxWidth, the text area gives up their width;
            // it is added back after positions are set.
            if (totalWidth + arrowWidth > maxWidth) {
                totalWidth -= arrowWidth;
            }
        } else {
            scrollable = false;
        }
        // Finds the first row spanning maxHeight, that is top <= maxHeight <= bottom, and ends the
        // view just above it so no row is cut through. Example: rows at 0, 25 and 50, each 20
        // high, spacing 5 and maxHeight 60 hit the row at 50, so totalHeight and maxHeight both
        // become 45. maxHeight keeps this lowered value for later layouts.
        if (scrollable) {
            for (int index = 0; index < itemCount; index++) {
                int top = itemLayout[index * 5 + 1];
                int bottom = top + itemLayout[index * 5 + 4];
                if (maxHeight > bottom || maxHeight < top) {
                    continue;
                }
                totalHeight = maxHeight = itemLayout[index * 5 + 1] - itemSpacing;
                break;
            }

        }
        for (int index = 0; index < itemCount; index++) {
            // -1 marks an item with no option text; only types 3 to 5 set a real x below.
            itemLayout[index * 5 + 2] = -1;
            if (layoutMode == 2) {
                // Centered: the subtraction binds before the shift, so totalWidth 100 and width 60
                // give x 20.
                int x = totalWidth - itemLayout[index * 5 + 3] >> 1;
                itemLayout[index * 5 + 0] = x;
                continue;
            }
            // Types 1 and 2 follow alignMode: 0 centers, 1 left-aligns, 2 right-aligns, other
            // values keep x 0. In layoutMode 1 the centered and left cases also shift right by
            // index times itemStride. Type 0 and unknown types keep x 0 from the first pass.
            switch (itemData[index * 7 + 0]) {
                case 1:
                case 2:
                    if (alignMode == 0) {
                        int x = totalWidth - itemLayout[index * 5 + 3] >> 1;
                        if (layoutMode == 1) {
                            x += index * itemStride;
                        }
                        itemLayout[index * 5 + 0] = x;
                        break;
                    }
                    if (alignMode == 1) {
                        if (layoutMode == 1) {
                            itemLayout[index * 5 + 0] = index * itemStride;
                        } else {
                            itemLayout[index * 5 + 0] = 0;
                        }
                        break;
                    }
                    if (alignMode == 2) {
                        itemLayout[index * 5 + 0] = totalWidth - itemLayout[index * 5 + 3];
                    }
                    break;

                case 3:
                case 4:
                case 5:
                    // Option items span the full width and their value text is right-aligned
                    // inside the side icons and paddings. Example: totalWidth 120, value text 30,
                    // side icons 8 and 8, padding 5 give 120 - 30 - 26 = 64.
                    itemLayout[index * 5 + 3] = totalWidth;
                    itemLayout[index * 5 + 0] = 0;
                    itemLayout[index * 5 + 2] = (totalWidth - font.measureText(GameCanvas.getString(itemData[index * 7 + 3] + itemData[index * 7 + 5]))) - (leftIconWidth + rightIconWidth + padding * 2);
                    break;
            }
        }

        // Gives back the arrow column reserved above, so the list width includes it.
        if (scrollable) {
            totalWidth += arrowWidth;
        }
        if (scrollable) {
            // The scroll range is the hidden content: 70 px of content in a 45 px view can scroll
            // 25.
            maxScroll = contentHeight - totalHeight;
        }
        // The first valid layout selects item 0, even for an empty list.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        layoutValid = true;
        laidOut = true;
    }

    /**
     * Draws the list with its top-left at (x, y), clipped to bounds. Draws nothing before a valid
     * layout; canvas state is saved and restored around it.
     */
    public final void paintAt(Canvas2 canvas, int x, int y) {
        if (!laidOut) return;
        if (!layoutValid) {
            return;
        }
        // The recorded bounds, also used as the clip, are 5 px narrower and 5 px taller than the
        // laid-out size; the scroll arrows below are placed from them.
        bounds.setBounds(x, y, totalWidth-5, totalHeight+5);
        canvas.save();
        canvas.setClip(bounds);
        // Scrolling moves all rows up by scrollOffset; the clip hides rows that leave the view.
        if (scrollable) {
            y -= scrollOffset;
        }
        // Labels start right of the prefix icon and option values right of the left side icon,
        // each plus padding; with no such icon the indent is 0.
        int prefixIndent = 0;
        int sideIndent = 0;
        if (prefixIconWidth > 0) {
            prefixIndent = prefixIconWidth + padding;
        }
        if (leftIconWidth > 0) {
            sideIndent = leftIconWidth + padding;
        }
        System.out.println("m_iMenuStyle你你"+layoutMode);
        // Modes 0 and 1 draw every row from firstVisible on; mode 2 draws only the selected item
        // between its side arrows.
        switch (layoutMode) {
            default:
                break;

            case 0:
            case 1:
                if (font == null || focusFont == null) {
                    break;
                }
                // Rows whose text id has no string are skipped entirely.
                for (int index = firstVisible; index < itemCount; index++) {
                    String text;
                    if ((text = GameCanvas.getString(itemData[index * 7 + 2])) == null)
                    	continue;
                    int swayOffset = 0;
                    // items with style 2 sway sideways every 50 ticks
                    if (itemData[index * 7 + 6] == 2 && marqueeTimer >= 50) {
                        // The sway steps 1, 2, 3, 4, then turns back through 3 down to -4, then
                        // forward from -3, one step per 50-tick interval. Offset and timer are
                        // shared by all style-2 rows, so the first such row in a frame steps and
                        // resets the timer and the rest reuse the same offset.
                        if (marqueeOffset < 4 && !marqueeReversed) {
                            marqueeOffset++;
                        } else if (marqueeOffset >= 4) {
                            marqueeReversed = true;
                            marqueeOffset = 3;
                        } else if (marqueeOffset <= -4) {
                            marqueeReversed = false;
                            marqueeOffset = -3;
                        } else {
                            marqueeOffset--;
                        }
                        swayOffset = marqueeOffset;
                        marqueeTimer = 0;
                    } else if (marqueeTimer < 50 && itemData[index * 7 + 6] == 2) {
                        swayOffset = marqueeOffset;
                    } else {
                        swayOffset = 0;
                    }
                    // Unselected rows, and style-1 rows even when selected, use the plain font
                    // with the sway and 2 px lower; the selected row uses focusFont with no sway.
                    if (index != selectedIndex || itemData[index * 7 + 6] == 1) {
                        font.drawText(canvas, labels[index], x + itemLayout[index * 5 + 0] + prefixIndent + swayOffset, (y + itemLayout[index * 5 + 1]) - 0 + 2);
                    } else {
                        focusFont.drawText(canvas, labels[index], x + itemLayout[index * 5 + 0] + prefixIndent, y + itemLayout[index * 5 + 1]);
                    }
                    // The option value is drawn in the plain font at the x that layout stored,
                    // after the side-icon indent, for rows where that x is not -1.
                    if (itemLayout[index * 5 + 2] != -1) {
                        font.drawText(canvas, GameCanvas.getString(itemData[index * 7 + 3] + itemData[index * 7 + 5]), x + itemLayout[index * 5 + 2] + sideIndent, (y + itemLayout[index * 5 + 1]) - 0 + 2);
                    }
                }

                // Icons are drawn only around the selected row and only when its text exists.
                if (iconSprite != null && GameCanvas.getString(itemData[selectedIndex * 7 + 2]) != null) {
                    if (prefixIconIndex >= 0) {
                        iconSprite.playSequence(prefixIconIndex);
                        iconSprite.updateTime(styleId);
                        // Centers the icon on the row: a 24 px icon on a 16 px row gives offset 4,
                        // so it is drawn 4 px above the row top.
                        int offset = prefixIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSprite.drawTo(canvas, x + itemLayout[selectedIndex * 5 + 0], (y + itemLayout[selectedIndex * 5 + 1]) - offset);
                    }
                    if (suffixIconIndex >= 0) {
                        iconSprite.playSequence(suffixIconIndex);
                        iconSprite.updateTime(styleId);
                        int offset = suffixIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                        // The suffix icon's right edge meets the row's right edge.
                        iconSprite.drawTo(canvas, (x + itemLayout[selectedIndex * 5 + 0] + itemLayout[selectedIndex * 5 + 3]) - suffixIconWidth, (y + itemLayout[selectedIndex * 5 + 1]) - offset);
                    }
                    // Side icons bracket the value only for items that have options; the left one
                    // sits at the stored value x, just left of the indented value, the right one
                    // 10 px in from the row's right edge.
                    if (itemData[selectedIndex * 7 + 4] > 0 && GameCanvas.getString(itemData[selectedIndex * 7 + 2]) != null) {
                        if (leftIconIndex >= 0) {
                            iconSprite.playSequence(leftIconIndex);
                            iconSprite.updateTime(styleId);
                            int offset = leftIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                            iconSprite.drawTo(canvas, x + itemLayout[selectedIndex * 5 + 2], (y + itemLayout[selectedIndex * 5 + 1]) - offset);
                        }
                        if (rightIconIndex >= 0) {
                            iconSprite.playSequence(rightIconIndex);
                            iconSprite.updateTime(styleId);
                            int offset = rightIconHeight - itemLayout[selectedIndex * 5 + 4] >> 1;
                            iconSprite.drawTo(canvas, (x + itemLayout[selectedIndex * 5 + 0] + itemLayout[selectedIndex * 5 + 3]) - rightIconWidth - 10, (y + itemLayout[selectedIndex * 5 + 1]) - offset);
                        }
                    }
                }
                break;

            case 2:
                // Mode 2 shows only the selected item's text; the left arrow appears when there is
                // an earlier item or wrapping is on, the right arrow when there is a later one or
                // wrapping is on. Offsets here use the current frame height rather than the cached
                // icon heights.
                font.drawText(canvas, GameCanvas.getString(itemData[selectedIndex * 7 + 2]), x + itemLayout[selectedIndex * 5 + 0] + sideIndent, y + itemLayout[selectedIndex * 5 + 1]);
                if (iconSprite != null) {
                    if ((selectedIndex > 0 || wrapAround) && leftIconIndex >= 0) {
                        iconSprite.playSequence(leftIconIndex);
                        int offset = iconSprite.getHeight() - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSprite.drawTo(canvas, x + itemLayout[selectedIndex * 5 + 0], y + itemLayout[selectedIndex * 5 + 1] - offset);
                    }
                    if ((selectedIndex < itemCount - 1 || wrapAround) && rightIconIndex >= 0) {
                        iconSprite.playSequence(rightIconIndex);
                        int offset = iconSprite.getHeight() - itemLayout[selectedIndex * 5 + 4] >> 1;
                        iconSprite.drawTo(canvas, (x + itemLayout[selectedIndex * 5 + 0] + itemLayout[selectedIndex * 5 + 3]) - rightIconWidth, y + itemLayout[selectedIndex * 5 + 1] - offset);
                    }
                }
                break;
        }
        // Scroll arrows sit at the right edge of bounds: the top one when the view is scrolled
        // down or wrapping is on, the bottom one when content remains below or wrapping is on.
        if (scrollable && iconSprite != null) {
            if (topArrowIndex >= 0 && (scrollOffset > 0 || wrapAround)) {
                iconSprite.playSequence(topArrowIndex);
                iconSprite.updateTime(styleId);
                iconSprite.drawTo(canvas, bounds.left + bounds.width - iconSprite.getWidth(), bounds.top);
            }
            if (bottomArrowIndex >= 0 && (scrollOffset < maxScroll || wrapAround)) {
                iconSprite.playSequence(bottomArrowIndex);
                iconSprite.updateTime(styleId);
                iconSprite.drawTo(canvas, (bounds.left + bounds.width) - iconSprite.getWidth(), (bounds.top + bounds.height) - iconSprite.getHeight());
            }
        }
        // Matches the save above so the clip does not carry into later drawing.
        canvas.restore();
    }

    /**
     * Centers the list on the anchor, then nudges it by GameFlow.panelMode: 1 moves right 5, 2
     * moves left 2 and down 2, others move left 2. Example: anchor (120, 160), size 100 by 60 and
     * panelMode 0 paint at (68, 130).
     */
    public final void paint(Canvas2 canvas) {
        if (GameFlow.panelMode == 1) {
            paintAt(canvas, anchorX - (totalWidth >> 1)+5, anchorY - (totalHeight >> 1));
            return;
        }  else if(GameFlow.panelMode == 2){
        	  paintAt(canvas, anchorX - (totalWidth >> 1) -2, anchorY - (totalHeight >> 1) +2);
        }       
        else {
        paintAt(canvas, anchorX - (totalWidth >> 1) -2, anchorY - (totalHeight >> 1));
        }
    }

    /**
     * Adds a type-2 item with no options: id is reported in menu events, textId is the text id, style
     * the style.
     */
    public final void addTextItem(int id, int textId, int style) {
        addItem(2, id, textId, 0, 0, 0, style);
    }

    /**
     * Appends an item, writing its seven fields in the itemData order and caching its label text,
     * then invalidates the layout. When the list is full, including before setCapacity while
     * maxItems is 0, the item is dropped without notice.
     */
    public final void addItem(int type, int id, int textId, int firstOptionId, int optionCount, int selectedOption, int style) {
        String label = GameCanvas.getString(textId);
        if (itemCount >= maxItems) {
            return;
        }
        int base = itemCount * 7;
        itemData[base + 0] = type;
        itemData[base + 1] = id;
        itemData[base + 2] = textId;
        itemData[base + 3] = firstOptionId;
        itemData[base + 4] = optionCount;
        itemData[base + 5] = selectedOption;
        itemData[base + 6] = style;
        labels[itemCount] = label;
        itemCount++;
        layoutValid = false;
    }

    /**
     * Sets the option of the first item whose id is id, only for types 4 and 5 when not readOnly.
     * The value x moves by the width change so its right edge stays put. E.g. text 30 px becoming
     * 42 px moves x left by 12.
     */
    public final void setOptionValue(int id, int option) throws IOException {
        // Only the first item with a matching id is changed; an unknown id does nothing.
        int itemIndex = -1;
        for (int index = 0; index < itemCount; index++) {
            if (itemData[index * 7 + 1] != id) {
                continue;
            }
            itemIndex = index;
            break;
        }

        if (itemIndex == -1) {
            return;
        }
        // Unlike stepItemValue, no menu event is sent here.
        if (!readOnly && (itemData[itemIndex * 7 + 0] == 4 || itemData[itemIndex * 7 + 0] == 5)) {
            int oldWidth = font.measureText(GameCanvas.getString(itemData[itemIndex * 7 + 3] + itemData[itemIndex * 7 + 5]));
            int newWidth = font.measureText(GameCanvas.getString(itemData[itemIndex * 7 + 3] + option));
            oldWidth -= newWidth;
            itemLayout[itemIndex * 5 + 2] += oldWidth;
            itemData[itemIndex * 7 + 5] = option;
            return;
        }
    }

    /**
     * Keys: 0 activate, 1 next, 2 previous, 3 up, 4 down, 5 activate backCommand. Needs a valid
     * layout so selectedIndex is not -1.
     */
    public final void handleKeyEvent(int key) throws IOException {
        if (!layoutValid) {
            return;
        }
        switch (key) {
            case 0:
                // Activate: type 2 reports its id and selected option as event 0, other types
                // report event 1 with -1; listener only gates sending, the event goes through
                // GameCanvas.
                if (itemData[selectedIndex * 7 + 0] == 2 && listener != null) {
                    GameCanvas.sendMenuEvent(0, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
                } else if (listener != null) {
                    GameCanvas.sendMenuEvent(1, itemData[selectedIndex * 7 + 1], -1);
                }
                break;

            case 1:
                // Next: past the end it stays on the last item unless wrapAround, which returns to
                // 0. Event 2 reports a move and event 3 a press that changed nothing; for example
                // three items, item 2 selected and no wrap send event 3 for item 2.
                previousIndex = selectedIndex;
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    if (!wrapAround && itemCount >= 1) {
                        selectedIndex = itemCount - 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (selectedIndex != previousIndex && listener != null) {
                    GameCanvas.sendMenuEvent(2, itemData[selectedIndex * 7 + 1], -1);
                } else if (listener != null) {
                    GameCanvas.sendMenuEvent(3, itemData[selectedIndex * 7 + 1], -1);
                }
                keepSelectionVisible();
                break;

            case 2:
                // Previous: before 0 it wraps to the last item when wrapAround is set and the list
                // is not empty, otherwise it stays at 0; events as for next.
                previousIndex = selectedIndex;
                selectedIndex--;
                if (selectedIndex < 0) {
                    if (wrapAround && itemCount != 0) {
                        selectedIndex = itemCount - 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (selectedIndex != previousIndex && listener != null) {
                    GameCanvas.sendMenuEvent(2, itemData[selectedIndex * 7 + 1], -1);
                } else if (listener != null) {
                    GameCanvas.sendMenuEvent(3, itemData[selectedIndex * 7 + 1], -1);
                }
                keepSelectionVisible();
                break;

            case 3:
                // Up and down change the value only of option items of types 4 and 5 when not
                // readOnly; stepItemValue lowers the value for key 4 and raises it otherwise.
                if (!readOnly && (itemData[selectedIndex * 7 + 0] == 4 || itemData[selectedIndex * 7 + 0] == 5)) {
                    stepItemValue(selectedIndex, 3);
                }
                break;

            case 4:
                if (!readOnly && (itemData[selectedIndex * 7 + 0] == 4 || itemData[selectedIndex * 7 + 0] == 5)) {
                    stepItemValue(selectedIndex, 4);
                }
                break;

            case 5:
                // Back: sends backCommand as the id of event 0 whenever one is set, without
                // checking listener.
                if (backCommand >= 0) {
                    GameCanvas.sendMenuEvent(0, backCommand, -1);
                }
                break;

            default:
                return;
        }
    }

    /**
     * Out-of-range modes fall back to 2; only a real change invalidates the layout.
     */
    public final void setLayoutMode(int mode) {
        if (mode < 0 || mode >= 3) {
            mode = 2;
        }
        if (layoutMode != mode) {
            layoutMode = mode;
            layoutValid = false;
        }
    }

    /**
     * Sets the center point paint uses; this moves the list only, so the layout stays valid.
     */
    public final void setAnchor(int i, int j) {
        anchorX = i;
        anchorY = j;
    }

    /**
     * Limits used by layout(); these size setters leave layoutValid as it is, so new limits apply
     * at the next layout that another change triggers.
     */
    public final void setMaxSize(int i, int j) {
        maxWidth = i;
        maxHeight = j;
    }

    public final void setMinSize(int i, int j) {
        minWidth = i;
        minHeight = j;
    }

    /**
     * Also leaves layoutValid set, so new gaps apply only once another change forces a layout.
     */
    public final void setPaddingAndSpacing(int padding, int spacing, int labelOffset) {
        this.padding = padding;
        itemSpacing = spacing;
        this.labelOffset = labelOffset;
    }

    /**
     * Invalidates only when either font actually changes.
     */
    public final void setFonts(TextPainter font, TextPainter focusFont) {
        if (this.font != font || this.focusFont != focusFont) {
            layoutValid = false;
        }
        this.font = font;
        this.focusFont = focusFont;
    }

    /**
     * A non-null listener enables the activate and navigation events of handleKeyEvent.
     */
    public final void setListener(GameCanvas gameCanvas) {
        listener = gameCanvas;
        layoutValid = false;
    }

    public final void setIconSprite(Sprite sprite) {
        iconSprite = sprite;
        layoutValid = false;
    }

    /**
     * Icon index -1 means no icon; the icon setters clear layoutValid because icon sizes feed item
     * widths.
     */
    public final void setSideIcons(int leftIndex, int rightIndex) {
        layoutValid = false;
        leftIconIndex = leftIndex;
        rightIconIndex = rightIndex;
    }

    public final void setArrowIcons(int topIndex, int bottomIndex) {
        layoutValid = false;
        topArrowIndex = topIndex;
        bottomArrowIndex = bottomIndex;
    }

    public final void setPrefixSuffixIcons(int prefixIndex, int unusedIndex, int suffixIndex) {
        layoutValid = false;
        prefixIconIndex = prefixIndex;
        suffixIconIndex = suffixIndex;
    }

    /**
     * Refreshes the cached icon sizes. An icon with a negative index, or no iconSprite, counts as 0
     * by 0.
     */
    public final void updateIconSizes() {
        prefixIconHeight = 0;
        prefixIconWidth = 0;
        suffixIconHeight = 0;
        suffixIconWidth = 0;
        leftIconHeight = 0;
        leftIconWidth = 0;
        rightIconHeight = 0;
        rightIconWidth = 0;
        if (iconSprite != null) {
            // Each size is read right after playSequence selects that icon, so reads must stay
            // paired with their playSequence; the sprite is left on the last icon played.
            if (prefixIconIndex >= 0) {
                iconSprite.playSequence(prefixIconIndex);
                prefixIconWidth = iconSprite.getWidth();
                prefixIconHeight = iconSprite.getHeight();
            }
            if (suffixIconIndex >= 0) {
                iconSprite.playSequence(suffixIconIndex);
                suffixIconWidth = iconSprite.getWidth();
                suffixIconHeight = iconSprite.getHeight();
            }
            if (leftIconIndex >= 0) {
                iconSprite.playSequence(leftIconIndex);
                leftIconWidth = iconSprite.getWidth();
                leftIconHeight = iconSprite.getHeight();
            }
            if (rightIconIndex >= 0) {
                iconSprite.playSequence(rightIconIndex);
                rightIconWidth = iconSprite.getWidth();
                rightIconHeight = iconSprite.getHeight();
            }
        }
    }

    /**
     * Moves item index's option one step: key 4 goes down, other keys go up. With cycleValues the
     * value wraps (count 3: 0 becomes 2), otherwise it clamps. Event 4 is sent on change, event 5
     * when it stays.
     */
    public final void stepItemValue(int index, int key) throws IOException {
        if (index < 0) {
            return;
        }
        int value = itemData[index * 7 + 5];
        if (key == 4) {
            value--;
        } else {
            value++;
        }
        if (cycleValues) {
            if (value < 0) {
                value = itemData[index * 7 + 4] - 1;
            } else if (value >= itemData[index * 7 + 4]) {
                value = 0;
            }
        } else if (value < 0) {
            value = 0;
        } else if (value >= itemData[index * 7 + 4]) {
            value = itemData[index * 7 + 4] - 1;
        }
        // Width and event code here use selectedIndex, so callers pass the selected item, as
        // handleKeyEvent does; the value x shifts by the width change just as in setOptionValue.
        if (itemData[index * 7 + 5] != value) {
            int oldWidth = font.measureText(GameCanvas.getString(itemData[selectedIndex * 7 + 3] + itemData[selectedIndex * 7 + 5]));
            int newWidth = font.measureText(GameCanvas.getString(itemData[selectedIndex * 7 + 3] + value));
            oldWidth -= newWidth;
            itemLayout[selectedIndex * 5 + 2] += oldWidth;
            itemData[index * 7 + 5] = value;
            GameCanvas.sendMenuEvent(4, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
        } else {
            GameCanvas.sendMenuEvent(5, itemData[selectedIndex * 7 + 1], itemData[selectedIndex * 7 + 5]);
        }
    }

    /**
     * 0 centers, 1 left-aligns and 2 right-aligns items of types 1 and 2 at the next layout.
     */
    public final void setAlignMode(int mode) {
        alignMode = mode;
        layoutValid = false;
    }

    /**
     * Allocates fresh arrays for capacity items; old item data is not carried over. A capacity of 0
     * or less drops the item arrays.
     */
    public final void setCapacity(int capacity) {
        if (capacity > 0) {
            // itemData holds 7 ints and itemLayout 5 ints per item, labels one string.
            itemData = new int[capacity * 7];
            itemLayout = new int[capacity * 5];
            maxItems = capacity;
            labels = new String[capacity];
        } else {
            itemLayout = null;
            itemData = null;
            maxItems = 0;
        }
        layoutValid = false;
    }

    /**
     * Area of the last paintAt, used as its clip and to place scroll arrows.
     */
    public Rect bounds;
    /**
     * Label strings cached by addItem, one per item index.
     */
    public String labels[];
    // 7 ints per item: type, id, text id, first option text id, option count, selected option, style
    public int itemData[];
    // 5 ints per item: x, y, option text x, width, height
    public int itemLayout[];
    /**
     * Items in use; slots from itemCount up to maxItems are ignored.
     */
    public int itemCount;
    public int maxItems;
    /**
     * Index of the highlighted item; -1 until layout() selects 0.
     */
    public int selectedIndex;
    /**
     * Id sent with event 0 on key 5; a negative value disables it.
     */
    public int backCommand;
    public int alignMode;
    /**
     * False after any change that affects sizes; layout() only recomputes then, and painting and
     * keys wait for it.
     */
    public boolean layoutValid;
    /**
     * True after a completed layout; cleared only by clearItems.
     */
    public boolean laidOut;
    /**
     * 0 and 1 stack items vertically, 1 also shifting x by itemStride per index; 2 shows one item
     * at a time.
     */
    public int layoutMode;
    /**
     * Lets next and previous wrap around and keeps arrows shown at the ends.
     */
    public boolean wrapAround;
    /**
     * Blocks value changes on option items.
     */
    public boolean readOnly;
    /**
     * Passed to iconSprite.updateTime before each animated icon is drawn.
     */
    public int styleId;
    /**
     * When true, option values wrap past their ends; otherwise they stop there.
     */
    public boolean cycleValues;
    /**
     * Set by layout() when content is taller than the view in a stacked mode.
     */
    public boolean scrollable;
    /**
     * First row that paintAt draws.
     */
    public int firstVisible;
    /**
     * Pixels the content is shifted up, kept in 0..maxScroll by keepSelectionVisible.
     */
    public int scrollOffset;
    /**
     * Content height minus view height, set by layout() for scrolling lists.
     */
    public int maxScroll;
    /**
     * Center point of the list used by paint.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Laid-out list size, including the arrow column when scrolling.
     */
    public int totalWidth;
    public int totalHeight;
    /**
     * maxHeight may be lowered by layout() to end the view above a row that would be cut.
     */
    public int maxWidth;
    public int maxHeight;
    public int minWidth;
    public int minHeight;
    /**
     * Gap between icons and text in widths and indents.
     */
    public int padding;
    /**
     * Vertical gap between stacked rows.
     */
    public int itemSpacing;
    /**
     * Extra width counted for the label and each option when measuring option items.
     */
    public int labelOffset;
    /**
     * Plain text font; focusFont below draws the selected row.
     */
    public TextPainter font;
    public TextPainter focusFont;
    public Sprite iconSprite;
    /**
     * Sequence indexes in iconSprite; -1 means no icon.
     */
    public int leftIconIndex;
    public int rightIconIndex;
    public int topArrowIndex;
    public int bottomArrowIndex;
    public int prefixIconIndex;
    public int suffixIconIndex;
    /**
     * Cached by updateIconSizes, 0 for icons that are not set.
     */
    public int prefixIconWidth;
    public int suffixIconWidth;
    public int leftIconWidth;
    public int rightIconWidth;
    public int prefixIconHeight;
    public int suffixIconHeight;
    public int leftIconHeight;
    public int rightIconHeight;
    /**
     * Only checked for null before sending events.
     */
    public GameCanvas listener;
    /**
     * Per-index x step used in layoutMode 1.
     */
    public int itemStride;
    /**
     * Selection before the last move, used to tell a move from a press at an end.
     */
    public int previousIndex;
    /**
     * Current sideways sway in px, from -4 to 4, shared by all style-2 rows.
     */
    public int marqueeOffset;
    /**
     * Compared with 50 in paintAt and reset there after each sway step.
     */
    public int marqueeTimer;
    public boolean marqueeReversed;
    private static int CHECKSUM_PART_1 = 838965;
    private static int CHECKSUM_PART_2 = 499384;
    private static int CHECKSUM_PART_3 = 7990;

}
