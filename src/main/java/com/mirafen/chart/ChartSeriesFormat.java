/*
 * Gives a legend key's format by reading each value from the ChartSeries it was built for: order,
 * point count, level, axis, fill, border and pattern. isVisible decides between a line key and a
 * box key. The copy constructor leaves data unset, and copy fills it with a copy of the source's
 * series made in the same scope.
 */
package com.mirafen.chart;

public class ChartSeriesFormat extends ChartObjectBase
{

	private ChartSeries data;

	ChartSeriesFormat (ChartSeries newparent)
	{
		data = newparent;
	}

	public ChartSeriesFormat (ChartSeriesFormat old_format, com.mirafen.util.Scope context)
	{
		super (old_format, context);
	}

	public final com.mirafen.util.TransientNode copyWith (com.mirafen.util.Scope _context)
	{
		return new ChartSeriesFormat (this,_context);
	}

	public final void copy (com.mirafen.util.Copyable _old,com.mirafen.util.Scope _context)
	{
		ChartSeriesFormat old_format = (ChartSeriesFormat) _old;

		super.copy (_old,_context);

		// The series is taken through CopyUtil.copyOf with the same scope rather than shared with
		// the source format.
		data = (ChartSeries) CopyUtil.copyOf ((com.mirafen.util.Copyable) old_format.data,_context);

	}

	public final int getFillIndex ()
	{
		return data.getOrderIndex();
	}

	public final int getPatternIndex ()
	{
		return data.getPointCount();
	}

	public final int getFormatIndex ()
	{
		return data.getLevel();
	}

	public final int getPosition ()
	{
		return data.getAxisId();
	}

	public final FillSettings getFormatData ()
	{
		return data.getData().getAxis();
	}

	public final ChartFormatSet getDocument ()
	{
		return data.getModel();
	}

	public final PatternFormat getPattern ()
	{
		return data.getPatterns();
	}

	public final BorderStyle getBorderStyle ()
	{
		return data.getData().getBorder();
	}

	public final boolean isShown ()
	{
		// Follows the visible flag of the series' owner.
		return data.owner.visible;
	}

	/**
	 * The key is a line where the point's series is plotted as one and its line is not hidden; else
	 * a box in the point's fill.
	 */
	public final boolean isVisible ()
	{
		return data.owner.isPlotted() && !getBorderStyle().isHidden();
	}


	public final boolean hasPattern ()
	{
		// Always true for series keys.
		return true;
	}

	public final com.mirafen.util.FormulaWriter writeText (com.mirafen.util.FormulaWriter retval)
	{
		// The key's text is whatever the series writes through computePoints.
		return data.computePoints (retval);
	}




}
