package com.mirafen.chart;

/**
 * Base of the chart parts that occupy a rectangle of the chart canvas: the rectangle is this
 * object, the canvas is the chart it is drawn on (null for the canvas itself).
 */
public class CellRef extends NoCopyTransform
{
    public ChartCanvas canvas;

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
}
