/*
 * Read-only chart object view over a ChartModel: fill and format indices, the format set, the
 * border style and the text all come from the model. Pattern, position and format data report -1
 * or null, the object is always shown and visible, and both copy methods throw
 * UnsupportedOperationException.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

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
	
	public final int getFillIndex()
	{
		return source.getFirstIndex();
	}
	
	public final int getPatternIndex()
	{
		return -1;
	}

	public final int getFormatIndex()
	{
		return source.getLastIndex();
	}

	public final int getPosition()
	{
		return -1;
	}

	public final FillSettings getFormatData()
	{
		return null;
	}

	public final ChartFormatSet getDocument()
	{
		return source.getFormatSet();
	}

	public final PatternFormat getPattern()
	{
		return null;
	}

	public final BorderStyle getBorderStyle()
	{
		return source.borderStyle;
	}

	public final boolean isShown()
	{
		return true;
	}

	public final boolean isVisible()
	{
		return true;
	}

	public final boolean hasPattern()
	{
		return false;
	}

	/**
	 * Returns whatever the model's transform returns for this writer.
	 */
	public final FormulaWriter writeText(FormulaWriter writer)
	{
		return source.transform(writer);
	}
}
