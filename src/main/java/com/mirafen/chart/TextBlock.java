/*
 * Draws a text run into a rectangle using a stored CellFormat3 and draw mask. drawText may change
 * the rectangle, which paint compares with the width and height saved before the call. Null or
 * empty text draws nothing and leaves the rectangle with zero size.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.Rectangle2;
import com.mirafen.util.CharBuffer;

public class TextBlock
{

    private long mask;
    private CellFormat3 format;
    private boolean copyFlag;

    final void paint(Canvas painter, Rectangle2 bounds, CharBuffer text)
    {
        if(text == null || text.length() <= 0)
        {
            bounds.height = 0;
            bounds.width = 0;
            return;
        }
        int width = bounds.width;
        int height = bounds.height;
        painter.drawText(text, bounds, format, mask);
        // Text that grew past the given size is limited to it and drawn again.
        if(copyFlag && (bounds.width > width || bounds.height > height))
        {
            bounds.width = Math.min(bounds.width, width);
            bounds.height = Math.min(bounds.height, height);
            if(format.isStandardBorder())
                painter.drawText(text, bounds, format, 0x4000000L);
        }
    }

    final void setFormat(CellFormat3 format)
    {
        this.format = format;
    }

    /**
     * The format is created once and reused, so each call overwrites the same object that earlier
     * callers received.
     */
    final CellFormat3 copyFormat(CellFormat3 source)
    {
        if(format == null)
            format = new CellFormat3();
        format.copy(source, null);
        return format;
    }

    /**
     * copyFlag enables the size limit in paint.
     */
    final void setMask(long mask, boolean copyFlag)
    {
        this.mask = mask;
        this.copyFlag = copyFlag;
    }

    final CellFormat3 getFormat()
    {
        return format;
    }
}
