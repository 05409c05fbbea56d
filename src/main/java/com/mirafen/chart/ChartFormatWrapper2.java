package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Read-only view that passes indices, formats and formula output on to the ChartModel; copying is
 * not supported.
 */
public class ChartFormatWrapper2 extends ChartObjectBase
{

	ChartModel source;

	ChartFormatWrapper2(ChartModel format)
	{
		this.source = format;
	}

	public final TransientNode copyWith(Scope q)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	public final void copy(Copyable other, Scope scope)
	{
		throw new java.lang.UnsupportedOperationException();
	}
	
	/**
	 * Start and end indices come from the source, but the default index and position are always
	 * -1.
	 */
	public final int getStartIndex()
	{
		return source.getFirstIndex();
	}
	
	public final int getDefaultIndex()
	{
		return -1;
	}

	public final int getEndIndex()
	{
		return source.getLastIndex();
	}

	public final int getPosition()
	{
		return -1;
	}

	public final FillSettings getAxis()
	{
		return null;
	}

	public final ChartFormatSet getDocument()
	{
		return source.getFormatSet();
	}

	public final PatternFormat getTitle()
	{
		return null;
	}

	public final BorderStyle getFormats()
	{
		return source.borderStyle;
	}

	/**
	 * Always reports itself as null and locked and never as hidden.
	 */
	public final boolean isNull()
	{
		return true;
	}

	public final boolean isLocked()
	{
		return true;
	}

	public final boolean isHidden()
	{
		return false;
	}

	public final FormulaWriter transform(FormulaWriter writer)
	{
		return source.transform(writer);
	}
}
