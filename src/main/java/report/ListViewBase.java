/*
 * An abstract horizontal strip of text items with a left button, a right button and a scroll bar
 * taken from the palette. The onLayout2 method splits the component area into content, the item
 * strip, button areas and the scroll bar. The paintBorder method measures item widths lazily
 * through layoutItems, then draws each visible item as an outline with its text, with the item at
 * getLastIndex painted last. Calls to itemAt map a point back to an index through itemEnds. Calls
 * to scrollTo and scroll-control events move topIndex and call refreshItems, which forces the next
 * paint to measure again. Subclasses supply the count, text, enabled state and selected index.
 */
package report;

import app.format.Canvas;
import app.format.Margins;
import app.format.Point2;
import app.format.Rectangle2;
import app.format.Style;
import app.ui.Palette;

import com.mirafen.CellException;
import com.mirafen.ScrollControl;
import com.mirafen.util.CharBuffer;

public abstract class ListViewBase extends ReportComponent
{
    private static final Style labelFont = new Style("SansSerif", 200, true, false);

    /**
     * These are the same five objects as startMark to fourthMark, so setting the named points
     * updates the polygon passed to drawPolygon.
     */
    Point2[] markers;
    Point2 startMark, firstMark, secondMark, thirdMark, fourthMark;

    /**
     * The mode used by the last onLayout2. Mode 2 puts the strip above the content, mode 1 puts it
     * below and splits it with the left button, and mode 0 gives the items no width.
     */
    private short buttonMode;
    private CharBuffer itemText = new CharBuffer();
    private Margins clip = new Margins();
    // right edge of each visible item, starting at topIndex
    private int[] itemEnds;
    /**
     * Number of entries in itemEnds filled by the last layoutItems.
     */
    private int visibleCount;

    /**
     * Index of the first visible item.
     */
    private int topIndex;
    /**
     * Share of the strip width in thousandths kept for items in mode 1, so 500 means half.
     */
    int splitRatio;

    private boolean rightButtonShown;
    private boolean leftButtonShown;
    Rectangle2 contentBounds = new Rectangle2();
    Rectangle2 visibleBounds = new Rectangle2();
    /**
     * The x where the first item starts.
     */
    private int paintStart;
    /**
     * The x where item layout stops; it includes the 5-pixel gap in mode 1.
     */
    int paintEnd;

    private Rectangle2 leftStrip = new Rectangle2();
    private Rectangle2 rightStrip = new Rectangle2();
    protected ScrollControl leftButton;
    protected ScrollControl rightButton;
    protected ScrollControl scrollBar;

    /**
     * True after layoutItems has filled itemEnds; refreshItems clears it so the next paint
     * measures again.
     */
    private boolean layoutDirty;

    public ListViewBase(ChartModel model, Palette palette)
    {
        super(model, palette);

        this.markers = new Point2[5];
        this.markers[0] = this.startMark = new Point2();
        this.markers[1] = this.firstMark = new Point2();
        this.markers[2] = this.secondMark = new Point2();
        this.markers[3] = this.thirdMark = new Point2();
        this.markers[4] = this.fourthMark = new Point2();
        splitRatio = 500;
        setValue(leftButton = palette.createPalettePanel(false), true);
        setValue(rightButton = palette.createPalettePanel(true), true);
        setValue(scrollBar = palette.createPalettePanel(false), true);
    }

    private void layoutItems(Canvas gc)
    {
        int left;

        // Reset before any early return, so itemAt finds nothing when the list is empty or
        // allocation fails.
        visibleCount = 0;
        int count = getCount();
        if (count == 0)
        {
            scrollBar.setValues(topIndex, 1, 0, getCount());
            return;
        }
        // The array only grows and is reused while it is large enough.
        if (itemEnds == null || (itemEnds.length < count))
            try
            {
                itemEnds = new int[count];
            }
            catch (OutOfMemoryError e)
            {
                // On allocation failure layoutDirty stays false, so the next paint retries.
                scrollBar.setValues(topIndex, 1, 0, getCount());
                return;
            }

        left = paintStart;

        // Clamps topIndex after items were removed.
        if (topIndex >= count)
            topIndex = count - 1;

        int index;
        // Each item takes its text width plus 16 pixels, and the cumulative right edge is stored.
        // With paintStart 40 and text widths 50 and 30, itemEnds holds 106 and 152. The loop stops
        // at the first edge at or past paintEnd, so the last item may overrun it.
        do
        {
            index = visibleCount + topIndex;
            if (index >= count)
                break;

            fillItemBounds(index, itemText);
            left += gc.measureText(itemText);
            left += 16;
            itemEnds[visibleCount++] = left;

        }
        while (left < paintEnd);

        layoutDirty = true;
        scrollBar.setValues(topIndex, 1, 0, getCount());
    }

    public final void flushLayout()
    {
        // Forces a new layout when button state or mode has changed since onLayout2 recorded it.
        if ((rightButtonShown != isRightButtonEnabled()) || (leftButtonShown != isLeftButtonEnabled()) || (buttonMode != getButtonMode()))
            scheduleLayout();

        super.flushLayout();
    }

    public final void fillRect(Rectangle2 rect)
    {
        rect.setBounds(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);
    }

    public abstract int getLastIndex();

    protected short getButtonMode()
    {
        return 1;
    }

    public final int itemAt(int x, int y)
    {
        // The first stored edge past x marks the item under the point, because the edges increase.
        // Points left of paintStart fall into the first item, and -1 means outside the strip or
        // past the last edge.
        if (visibleBounds.containsPoint(x, y))
            for (int index = 0; index < visibleCount; index++)
                if (x < itemEnds[index])
                    return topIndex + index;

        return -1;
    }

    public abstract int getCount();

    public final int getSplitRatio()
    {
        return splitRatio;
    }

    public abstract void fillItemBounds(int index, CharBuffer text);

    public final void refreshItems()
    {
        layoutDirty = false;
        applyRect(visibleBounds);
    }

    protected boolean isRightButtonEnabled()
    {
        return true;
    }

    protected boolean isLeftButtonEnabled()
    {
        return true;
    }

    public abstract boolean isItemEnabled(int index);

    public void onLayout2()
    {
        // Layout starts from the superclass area and stops early if it is empty, leaving the
        // earlier button state.
        super.fillRect(contentBounds);
        int left = contentBounds.x;
        int y = contentBounds.y;
        int width = contentBounds.width;
        int height = contentBounds.height;
        int right = left + width;
        int top = y;
        int bottom = top + height;
        if (width <= 0 || height <= 0)
            return;
        rightButtonShown = isRightButtonEnabled();
        leftButtonShown = isLeftButtonEnabled();
        // The left button's height sets the strip height and the right button's width sets the
        // side column. Subtracting 1 overlaps neighbouring areas by one pixel.
        int height1 = leftButton.getPreferredSize().height;
        int width1 = rightButton.getPreferredSize().width;

        buttonMode = getButtonMode();
        if (buttonMode == 2)
            top += height1 - 1;
        if (leftButtonShown || (buttonMode == 1))
            bottom -= height1 - 1;
        if (rightButtonShown)
            right -= width1 - 1;

        this.contentBounds.setBounds(left, top, right - left, bottom - top);
        int xLeft = left;
        int xRight = buttonMode != 0 ? left + width : 0;
        int leftWidth = 0;
        int rightLeft = left;
        if (buttonMode == 1)
        {
            // Rounds to the nearest pixel: right 1000 with ratio 500 gives 500, then 496 after the
            // 4-pixel gap, and rightLeft 501. The result is clamped to the range 0 to right minus
            // 5.
            xRight = !leftButtonShown ? right : (right * splitRatio + 500) / 1000;
            xRight -= 4;
            if (xRight > right - 5)
                xRight = right - 5;
            if (xRight < 0)
                xRight = 0;
            rightLeft = xRight + 5;
            leftWidth = 5;
        }
        // Reserves twice the button height at the left for the scroll bar, but never past xRight.
        int x2 = xLeft + (height1 * 2);
        if (x2 > xRight)
            x2 = xRight;
        int areaLeft = x2;
        int areaTop = bottom;
        int areaBottom = y + height;
        int buttonTop = areaTop;
        int buttonRight = right + 1;
        int buttonBottom = areaBottom + 1;
        int sideLeft = right;
        int sideTop = top;
        int sideRight = left + width + 1;
        int sideBottom = bottom + 1;
        int scrollTop = areaTop;
        int scrollBottom = areaBottom + 1;
        // In mode 2 the strip and scroll bar move to the band above contentBounds.
        if (buttonMode == 2)
        {
            areaTop = y;
            scrollTop = y - 1;
            areaBottom = top;
            scrollBottom = top;
        }
        paintStart = x2;
        if (leftButtonShown)
            leftButton.setBounds(rightLeft, buttonTop, buttonRight - rightLeft, buttonBottom - buttonTop);
        leftButton.setVisible(leftButtonShown);
        // Strip sizes are kept even when a button is hidden: the width drops to zero, while mode 1
        // keeps the height so paintBorder can fill the corner.
        leftStrip.setBounds(rightLeft, buttonTop, leftButtonShown ? buttonRight - rightLeft : 0, (leftButtonShown || (buttonMode == 1)) ? buttonBottom - buttonTop : 0);
        if (rightButtonShown)
            rightButton.setBounds(sideLeft, sideTop, sideRight - sideLeft, sideBottom - sideTop);
        rightButton.setVisible(rightButtonShown);
        rightStrip.setBounds(sideLeft, sideTop, rightButtonShown ? sideRight - sideLeft : 0, rightButtonShown ? sideBottom - sideTop : 0);

        scrollBar.setBounds(left, scrollTop, x2 - left + 1, scrollBottom - scrollTop);

        paintEnd = xRight + leftWidth;
        // When only the right edge moved, just the band between the old and new edges is passed
        // on. An old edge of 480 and a new one of 500 give setRect(480, top, 25, height).
        if ((this.visibleBounds.x == areaLeft) && (this.visibleBounds.y == areaTop) && (this.visibleBounds.y + this.visibleBounds.height == areaBottom) && ((this.visibleBounds.x + this.visibleBounds.width) != xRight))
        {
            int pos1 = this.visibleBounds.x + this.visibleBounds.width;
            int pos2 = xRight;
            if (pos1 > pos2)
            {
                pos2 = pos1;
                pos1 = xRight;
            }
            this.visibleBounds.width = (xRight - areaLeft);
            setRect(pos1, areaTop, (pos2 + 5 - pos1), (areaBottom - areaTop));
            refreshItems();
            return;
        }

        // Unchanged geometry needs no repaint.
        if ((this.visibleBounds.x == areaLeft) && (this.visibleBounds.y == areaTop) && (this.visibleBounds.y + this.visibleBounds.height == areaBottom) && ((this.visibleBounds.x + this.visibleBounds.width) == xRight))
            return;

        applyRect(this.visibleBounds);
        this.visibleBounds.setBounds(areaLeft, areaTop, xRight - areaLeft, areaBottom - areaTop);
        setRect(areaLeft, areaTop, (xRight + 4), areaBottom);
        refreshItems();
    }

    public void paintBorder(Canvas gc, int x, int y, int width, int height)
    {
        super.paintBorder(gc, x, y, width, height);
        gc.setFont(labelFont);
        // Measures only after refreshItems or construction has left the flag false.
        if (!layoutDirty)
            layoutItems(gc);
        if (this.visibleBounds.height <= 0)
            return;
        int right = this.visibleBounds.x + this.visibleBounds.width;
        int bottom = this.visibleBounds.y + this.visibleBounds.height;
        boolean isThreeArrow = false;
        if (this.buttonMode == 1)
            isThreeArrow = true;
        gc.setPenStyle(2);
        // Fills the corner where the bottom band meets the right column.
        if ((this.leftStrip.height > 0) && (this.rightStrip.width > 0))
            gc.fillRect(this.leftStrip.x + this.leftStrip.width, this.rightStrip.y + this.rightStrip.height, this.rightStrip.width, this.leftStrip.height);

        // Clips to the strip up to paintEnd and gives up when that misses the dirty region.
        this.clip.set(this.visibleBounds.x, this.visibleBounds.y, this.paintEnd, bottom);
        if (!this.clip.intersect(x, y, x + width, y + height))
            return;

        int stripWidth = right - this.paintStart;
        if (stripWidth <= 0)
            return;

        int stripLeft = this.paintStart;
        int stripTop = this.visibleBounds.y;
        int stripHeight = this.visibleBounds.height;
        int i = this.visibleCount - 1;
        // Mode 1 draws a one-pixel pattern line along the top and shifts the strip down one pixel.
        if (isThreeArrow)
        {
            gc.fillPattern(stripLeft, stripTop++, stripWidth, 1, 67);
            stripHeight--;
            gc.setPenStyle(2);
        }
        gc.fillRect(stripLeft, stripTop, stripWidth, stripHeight);
        // The part past the last item, up to paintEnd, is drawn as a bevel.
        if (right < this.paintEnd)
            gc.drawBevel(right, stripTop, this.paintEnd - right, stripHeight, true);
        this.clip.right = right;
        if (right <= this.clip.left || this.visibleCount == 0)
            return;

        // In mode 1 each outline's base lies on the top edge and its narrow side at the bottom;
        // otherwise the base is at the bottom.
        int rightVisibleBottom = this.visibleBounds.y;
        int thirdMarkYOffset = this.visibleBounds.y + this.visibleBounds.height - 1;
        if (!isThreeArrow)
        {
            rightVisibleBottom = thirdMarkYOffset;
            thirdMarkYOffset = this.visibleBounds.y + 1;
        }
        boolean startI = false;
        int lastI = -1;
        gc.clipTo(this.clip);
        int limit = getLastIndex();
        // items are drawn from right to left; the selected one is drawn last, on top
        while (true)
        {
            // The selected item is skipped on the first pass; after i reaches 0 the loop jumps
            // back to it. With three visible items and the selection at 1, the order is 2, 0, 1.
            int index = this.topIndex + i;
            boolean selected = index == limit;
            if (selected)
                lastI = i;
            if (!selected || startI)
            {
                boolean enabled = isItemEnabled(index);
                if (enabled)
                    gc.setPenStyle(1);
                else
                    gc.setPenStyle(2);
                // The outline runs along the base from itemLeft to itemRight+5, with its far side
                // inset 8 pixels on the left and 3 on the right. Each outline overlaps the next
                // item by 5 pixels, which is why paint order matters.
                int itemLeft = i != 0 ? this.itemEnds[(i - 1)] : this.paintStart;
                int itemRight = this.itemEnds[i];
                this.startMark.set(itemLeft, rightVisibleBottom);
                this.firstMark.set(itemLeft + 8, thirdMarkYOffset);
                this.secondMark.set(itemRight - 3, thirdMarkYOffset);
                this.thirdMark.set((itemRight - 3) + 8, rightVisibleBottom);
                this.fourthMark.copyFrom(this.startMark);
                gc.resetFill();
                gc.drawPolygon(this.markers, 5, false);
                gc.setColor(3);
                gc.moveTo(this.startMark);
                gc.lineTo(this.firstMark);
                gc.moveTo(this.secondMark.x - 1, this.secondMark.y);
                // In mode 1 an unselected item skips its far edge.
                if ((!selected) && (isThreeArrow))
                {
                    gc.moveTo(this.thirdMark.x - 1, this.thirdMark.y);
                    gc.moveTo(this.secondMark);
                }
                else
                {
                    gc.lineTo(this.secondMark);
                }
                gc.lineTo(this.thirdMark);
                // A selected item in mode 1 leaves its base open.
                if (!selected)
                    gc.lineTo(this.fourthMark);
                else
                {
                    gc.moveTo(this.thirdMark.x - 1, this.thirdMark.y);
                    if (!isThreeArrow)
                        gc.lineTo(this.fourthMark);
                }
                gc.setColor(enabled ? 0 : 3);
                fillItemBounds(index, this.itemText);
                // Text is clipped to the outline's horizontal extent and the strip height.
                this.clip.set(this.startMark.x, stripTop, this.thirdMark.x, stripTop + stripHeight);
                gc.drawText(this.itemText, this.clip, 162);
                if (selected)
                    break;
            }
            int previous = i--;
            if (previous != 0)
                continue;
            if (lastI < 0)
                break;
            startI = true;
            i = lastI;
        }
        gc.endPaint();
    }

    public void onKeyPress(ScrollControl paint, int applyID)
    {
        // ID 5 jumps to the control's value and IDs 1 and 2 step by one; other IDs are ignored.
        // Steps past either end do nothing because scrollTo rejects them.
        int newTopIndex = paint.getValue();
        switch (applyID)
        {
            case 5:
                scrollTo(newTopIndex);
                break;
            case 1:
                scrollTo(topIndex + 1);
                break;
            case 2:
                scrollTo(topIndex - 1);
        }
    }

    public void onScrolled(int which)
    {
        refreshItems();
    }

    public final void scrollTo(int index)
    {
        // Out-of-range or unchanged indices cause no refresh.
        if (index >= 0 && index < getCount() && index != topIndex)
        {
            topIndex = index;
            refreshItems();
        }
    }

    public void setSplitRatio(int which)
    {
        splitRatio = which;
        scheduleLayout();
        refreshItems();
    }

    public abstract void setItemChecked(int index, boolean checked);

    public abstract void setItemText(int index, String text) throws CellException;

    public final void selectItem(int index)
    {
        // Selected or disabled items are marked checked and all others unchecked.
        setItemChecked(index, (index == getLastIndex()) || (!isItemEnabled(index)));
        applyRect(visibleBounds);
    }

    public final Style getLabelFont()
    {
        return labelFont;
    }
}
