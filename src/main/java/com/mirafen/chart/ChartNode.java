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

    public int getFillIndex();

    /**
     * Coordinates are in document units, like getX.
     */
    public int getPatternIndex();

    // area

    public int getFormatIndex();

    public int getPosition();

    // association bundles

    // area pattern

    public FillSettings getFormatData();

    // border pattern

    public BorderStyle getBorderStyle();

    // font pattern

    public FormatStore getStyleSource();

    // pattern format

    public PatternFormat getPattern();

    // cell format

    public app.format.CellFormat3 getCellFormat();

    // get/set properties

    // visibility status

    public boolean isShown();

    // activation status

    public boolean isVisible();

    // read-only status

    public boolean hasPattern();

    // rendering

    // drawing

    public FormulaWriter writeText(FormulaWriter buffer);
    }
