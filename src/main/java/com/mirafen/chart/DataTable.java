/*
 * Declares access to per-series label contents, label lists, label counts and the label format
 * store.
 */
package com.mirafen.chart;

import app.render.CellContent;

public interface DataTable {
    public CellContent getLabel(int series, int record);

    public com.mirafen.util.ObjectList getLabels(int index);

    public int getLabelCount(int series);

    public FormatStore getLabelFormat();
}
