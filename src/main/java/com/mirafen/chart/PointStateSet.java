package com.mirafen.chart;

import com.mirafen.util.FormulaWriter;

/**
 * Formattable that refers to other true formattables within a chart group.
 */
public interface PointStateSet {
	LabelProperties getFormatInfoOrDefault();
	void delete();
	ChartFormat toChartFormat();
	FormatStore getFormatting();
	LabelProperties getFormatInfo();
	boolean hasFormatting();
	void applyFormat(ChartFormat format);
	FormulaWriter appendText(FormulaWriter fmt);
}
