/*
 * Formats a title's text from a cell reference held in textRef, which update reloads from the
 * sheet. getText and hasValue both render through formatTo with a fresh writer from the chart,
 * giving null or false while no reference is set. Changes to the format are broadcast through the
 * chart, and the parent format is the chart's titleLayer.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Title format whose text can come from a cell reference.
 */
public class AxisLayer extends FormatBase implements TitleLayout {
  CellContext textRef;


	AxisLayer(ChartCore chart)
	{
		super(chart);
	}

	protected AxisLayer(AxisLayer src, Scope scope)
	{
		super(src, scope);
	}

	public TransientNode createCopy(Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	public void copyFrom(Copyable source, Scope scope)
	{
		super.copyFrom(source, scope);
	}

	public final String getText()
	{
		return textRef != null ? formatTo
			(chart.createWriter()).toString() : null;
	}

	public boolean hasValue()
	{
		return (textRef == null) ? false
			: (formatTo(chart.createWriter())
			.length() > 0);
	}

	public FormulaWriter formatTo(FormulaWriter writer)
	{
		return chart.applyPercentFormat(textRef, null, writer);
	}

	FormatBase getParent2() { return chart.titleLayer; }
	
	void notifyChanged()
	{
	    chart.broadcastFormat(1536);
	}
	
	void update()
	{
	  textRef = getSheet().getAllValues();
	}
}
