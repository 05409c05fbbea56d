package com.mirafen.chart;

import app.format.BaseSlider;
import app.format.ChartAxis;

/**
 * Alignment format of a chart text, with the automatic orientation that only chart texts have.
 */
public interface FormatSpec extends ChartAxis
{
	/**
	 * Orientation code 92: the chart turns the text as it fits.
	 */
	public static final BaseSlider DEFAULT_SPEC = new BaseSlider((short)92);
}
