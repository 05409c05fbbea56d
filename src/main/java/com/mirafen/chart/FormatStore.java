/*
 * Read access to an element's display settings: whether it is shown, its pattern, size, border,
 * fill and scaling flags. It also writes the element's text into a FormulaWriter.
 */
package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;
import app.format.CellFormat3;
import app.format.Style;

public interface FormatStore extends FormatHolder
{
    public abstract boolean isShown();
    public abstract Style getPattern();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract ChartRegion getBorder2();
    public abstract CellFormat3 getFill();
    public abstract boolean isAutoScale();
    public abstract boolean isReversed();
    public abstract boolean isAutomatic();
    public abstract FormulaWriter formatTo(FormulaWriter writer);

    
}
