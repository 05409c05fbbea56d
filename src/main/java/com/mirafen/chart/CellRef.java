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
}
