package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;

/**
 * Base of the chart parts that occupy a rectangle of the chart canvas: the rectangle is this
 * object, the canvas is the chart it is drawn on (null for the canvas itself).
 */
public abstract class CellRef extends NoCopyTransform
{
    public ChartCanvas canvas;
    /**
     * The text size the part is drawn with: the format's size, until a shrink-to-fit pass sets a
     * smaller one.
     */
    public int extent;

    CellRef(ChartCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Registers this part with a handle that collects the parts under its point: the handle takes
     * it as its pending target when the point (owner, anchorX) lies in this rectangle.
     */
    boolean register(SelectionHandle handle)
    {
        if (this.containsPoint(handle.owner, handle.anchorX))
        {
            handle.setTarget((ChartItem2) this);
            return true;
        }
        return false;
    }

    protected abstract FormatStore getFormatStore();

    protected abstract FormatHolder getFormatHolder();

    /** The model region of the part: its format's, as the labels keep it. */
    protected ChartRegion getRegion()
    {
        return this.getFormatStore().getBorder2();
    }

    /** Takes the text size from the format again (ChartObject2.loadLineWidth). */
    void prepare(Canvas c)
    {
        this.extent = this.getFormatStore().getPattern().size;
    }

    /** Fills the part's rectangle and draws its border (ChartObject2.drawObject). */
    final void drawFrame(Canvas c)
    {
        int x = this.x;
        int y = this.y;
        int width = this.width;
        int height = this.height;
        FormatHolder holder = this.getFormatHolder();
        if (this.canvas != null && holder.getBorder().hasShadow())
        {
            // Drop shadow along the right and bottom edges
            int chartWidth = this.canvas.shadowWidth;
            int chartHeight = this.canvas.shadowHeight;
            c.fillShadow(x + width, y + chartHeight, chartWidth, height);
            c.fillShadow(x + chartWidth, y + height, width, chartHeight);
        }
        c.resetFill();
        c.setFill(holder.getAxis().getPaint());
        ChartCanvas.drawBox(c, x, y, width, height, false);
        c.setPen(holder.getBorder());
        c.resetPen();
        ChartCanvas.drawBox(c, x, y, width, height, false);
    }

    /**
     * This rectangle, widened by the border inset or, for a shadowed border, by the canvas inset
     * (ChartObject2.expandBounds).
     */
    Rectangle2 boundsInto(Rectangle2 rect)
    {
        rect.copy(this);
        int newWidth = 0;
        int newHeight = 0;
        BorderStyle border = this.getFormatHolder().getBorder();
        if (!border.isNone())
        {
            int style = border.getStyle();
            newWidth = Math.max(this.canvas.getBorderInsetX(style), newHeight);
            newHeight = Math.max(this.canvas.getBorderInsetY(style), newHeight);
        }
        if (border.hasShadow())
        {
            newWidth = Math.max(newWidth, this.canvas.w72);
            newHeight = Math.max(newHeight, this.canvas.h72);
        }
        rect.inflate(newWidth, newHeight);
        return rect;
    }

    /** Model sizes are kept in units of 1/4000 of the plot size (ChartObject2.applyScale). */
    void arrangeChild(ChartRegion region, int viewWidth, int viewHeight)
    {
        this.width = (region.width * viewWidth + 2000) / 4000;
        this.height = (region.height * viewHeight + 2000) / 4000;
    }

    /**
     * Converts the pixel bounds back to model units and stores them in the model region
     * (ChartObject2.updateState and convertBounds): 200 px past the inset on an 800 px plot gives
     * (800000+400)/800 = 1000.
     */
    final void commitBounds()
    {
        ChartRegion target = this.getRegion();
        Point2 size = this.canvas.acquirePoint();
        this.canvas.scalePoint(size);
        int x = size.x;
        int y = size.y;
        this.canvas.releasePoint();
        target.x = ((this.x - this.canvas.w72) * 4000 + x / 2) / x;
        target.y = ((this.y - this.canvas.h72) * 4000 + y / 2) / y;
        target.width = (this.width * 4000 + x / 2) / x;
        target.height = (this.height * 4000 + y / 2) / y;
    }

    /** Stores the bounds in the model region; a part without one (the data table) keeps none. */
    void updateBounds()
    {
        if (this.getRegion() != null)
        {
            this.commitBounds();
        }
    }
}
