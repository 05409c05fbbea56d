package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;

/**
 * A chart object with position, size, formats and drawing.
 */

public interface ChartNode
    {
    // operations

    // terminate

    public void delete();

    // attributes

    // position in document

    public int getX();

    /**
     * Coordinates are in document units, like getX.
     */
    public int getY();

    // area

    public int getWidth();

    public int getHeight();

    // association bundles

    // area pattern

    public FillSettings getFill();

    // border pattern

    public BorderStyle getBorder();

    // font pattern

    public FormatStore getFormat();

    // pattern format

    public PatternFormat getPattern();

    // cell format

    public app.format.CellFormat3 getCellFormat();

    // get/set properties

    // visibility status

    public boolean isVisible();

    // activation status

    public boolean isEnabled();

    // read-only status

    public boolean isReadOnly();

    // rendering

    // drawing

    public FormulaWriter writeTo(FormulaWriter buffer);
    }
