package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;

/**
 * Formattable that refers to other true formattables within a chart group.
 */
public interface PointStateSet {
	StyleUnits getUnits();
	void delete();
	ChartFormat getFormat();
	FormatStore getFormatStore();
	StyleUnits getSizeUnits();
	boolean isValid();
	void setChartFormat(ChartFormat format);
	FormulaWriter formatTo(FormulaWriter fmt);
}
