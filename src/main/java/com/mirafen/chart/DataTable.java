package com.mirafen.chart;

import com.mirafen.chart.Cells.CellContent;

/**
 * Supplies records per series, their counts and the format store used for them.
 */
public interface DataTable {
    public CellContent getRecord(int series, int record);

    public com.mirafen.util.ObjectList getSeries(int index);

    public int getCount(int series);

    public FormatStore getFormatSource();
}
