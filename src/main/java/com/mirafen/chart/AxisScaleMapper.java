package com.mirafen.chart;

class AxisScaleMapper extends AxisLayout2
{

	AxisScaleMapper(PlotAreaLayout paneldata)
	{
		super(paneldata);
	}

	/**
	 * Only event kinds 0 and 2 are handled.
	 */
	public final boolean acceptsFlag(short events)
	{
		return events == 0 || events == 2;
	}

	public final ChartElement createAxis()
	{
		return new ChartAxis(this);
	}

	public final boolean isOverlayOnly()
	{
		return !horizontal;
	}

	final int valueToOffset(double i)
	{
		ChartAxis axis = getScale();

		return axis.getPixelSpan(i,1);
	}

	final int lengthInPixels()
	{
		return valueToOffset(0.0D);
	}

	final int valueToEdge(double i)
	{
		ChartAxis axis = getScale();

		return axis.toPixel(i);
	}

	final int extent()
	{
		return valueToEdge(metrics.getMode());
	}

	/**
	 * Between categories (the scale's isVisible), a value maps to the midpoint of its slot rather than its tick.
	 */
	final int valueToPosition(double i,boolean dummy)
	{
		if (metrics.isVisible())
		{
			return toPixelsOffset(i,1);
		}
		return valueToEdge(i);
	}

	final int offsetFor(int i,int j)
	{
		if (j == 1)
		{
			return valueToPosition(i,true);
		}
		return toPixelsOffset(i,j);
	}

	final int positionFor(int i,boolean flag)
	{
		return valueToEdge(i);
	}

	/**
	 * Only exact half values such as 2.5 snap to the middle of slot 2 when between categories; all
	 * other values map directly.
	 */
	final int clampValue(double i)
	{
		if (metrics.isVisible())
		{
			int j = (int) i;

			if (j + 0.5D == i)
			{
				return toPixelsOffset(j,1);
			}
		}
		return valueToEdge(i);
	}

	private ChartAxis getScale()
	{
		return (ChartAxis) axis;
	}

	/**
	 * The middle of the span from slot i to slot i + j: the average of its two edge pixels. For
	 * example, edges 40 and 60 give 50.
	 */
	private int toPixelsOffset(double i,int j)
	{
		return (valueToEdge(i) + valueToEdge(i + j)) / 2;
	}



}
