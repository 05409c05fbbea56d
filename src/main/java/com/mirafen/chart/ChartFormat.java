/*
 * Declares how a chart element's formatting is read and changed: numeric codes for data-label
 * kinds and legend placements, accessors that return sub-format objects, and getter/setter pairs
 * for data labels, markers, fill shadow and value-format linking.
 */
package com.mirafen.chart;

import com.mirafen.util.FormatX;

/**
 * Formatting options of a chart element: data labels, markers, fill, line,
 * font and number format.
 */
public interface ChartFormat extends FormatX {

    /**
     * Data-label kind codes run from 0 to 5, with 0 for no label.
     */
    short eDataLabelNone = 0;

    short eDataLabelValue = 1;

    short eDataLabelPercent = 2;

    short eDataLabelCategory = 3;

    short eDataLabelCategoryAndPercent = 4;

    short eDataLabelBubbleSize = 5;

    /**
     * Legend placement codes run from 0 to 4 and reuse the same numbers as the data-label codes,
     * so a bare short does not say which set it comes from.
     */
    short eLegendPlacementBottom = 0;

    short eLegendPlacementCorner = 1;

    short eLegendPlacementTop = 2;

    short eLegendPlacementRight = 3;

    short eLegendPlacementLeft = 4;

    FormatSpec align();

    ChartConstants dataLabel();

    RectDefaults fill();

    ChartTextFlag font();

    short getDataLabelPosition();

    String getDataLabelSeparator();

    short getDataLabelType();

    int getDataLabelTypes();

    int getMarkerBackground();

    int getMarkerForeground();

    int getMarkerSize();

    short getMarkerStyle();

    boolean isFillShadow();

    boolean isMarkerAuto();

    boolean isValueFormatLinkedToDataSource();

    ChartStyleConstants line();

    ChartProperties marker();

    ChartConstants2 number();

    void setDataLabelPosition(short position) throws com.mirafen.util.CodeException;

    void setDataLabelSeparator(String separator);

    void setDataLabelType(short type) throws com.mirafen.util.CodeException;

    /**
     * Unlike the single-kind pair, these take an int.
     */
    void setDataLabelTypes(int types) throws com.mirafen.util.CodeException;

    void setMarkerAuto(boolean onOff);

    void setMarkerBackground(int background);

    void setMarkerForeground(int foreground);

    void setMarkerSize(int size) throws com.mirafen.util.CodeException;

    void setMarkerStyle(short style) throws com.mirafen.util.CodeException;

    void setFillShadow(boolean val);

    void setLinkedToDataSource(boolean linkedToDataSource);

    app.format.Palette getPalette();

}
