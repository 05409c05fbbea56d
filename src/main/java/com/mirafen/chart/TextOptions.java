package com.mirafen.chart;

/**
 * Options of a chart text format: the step, in degrees, by which axis labels that do not fit are
 * turned further (SeriesGroup2); the chart's default text sets it when the chart is reset.
 */
public class TextOptions
{
	private int step;

	/**
	 * This sets the step; no range is checked.
	 */
	public final void setMargin(int step)
	{
		this.step = step;
	}

	public final int getStep()
	{
		return step;
	}

	/**
	 * Only the step is carried over.
	 */
	final void copyFrom(TextOptions source)
	{
		step = source.step;
	}
}
