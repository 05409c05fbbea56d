/*
 * Declares access to a holder's axis fill, format and border, plus deletion.
 */
package com.mirafen.chart;

public interface FormatHolder {

    void delete();

    FillSettings getAxis();

    ChartFormat getFormat();

    BorderStyle getBorder();

    void setFormat(ChartFormat element);
}
