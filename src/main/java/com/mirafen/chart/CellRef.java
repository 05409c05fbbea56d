package com.mirafen.chart;

/**
 * Base of the chart parts that occupy a rectangle of the chart canvas: the rectangle is this
 * object, the canvas is the chart it is drawn on (null for the canvas itself). The shared members
 * are the first commit's ChartObject2's.
 */
public abstract class CellRef extends ChartObject2
{
    CellRef(ChartCanvas canvas)
    {
        super(canvas);
    }

    /** The model region of the part: its format's, as the labels keep it. */
    protected ChartRegion getRegion()
    {
        return this.getFormatStore().getBorder2();
    }

    /** Stores the pixel bounds in the model region, in 1/4000 of the plot. */
    final void commitBounds()
    {
        this.updateState(false);
    }

    /** As commitBounds, with a repaint; a part without a region (the data table) keeps none. */
    void updateBounds()
    {
        if (this.getRegion() != null)
        {
            this.updateState(true);
        }
    }
}
