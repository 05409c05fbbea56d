/*
 * Extends a format group so that deleting it sets the chart model dirty. When applied while it is
 * the model's active format, it also gives the line format fixed default colors. lineWeight and
 * lineStyle are called only from that selected branch, so only 23 and 9 reach setDefaultColors.
 */
package com.mirafen.chart;

public class ChartFormatWrapper extends FormatGroup
{

	ChartFormatWrapper(ChartCore doc)
	{
		super(doc);
	}

	public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	public final void copyFrom(com.mirafen.util.Copyable v,com.mirafen.util.Scope scope)
	{
		super.copyFrom(v,scope);
	}

	public final void delete()
	{
		super.delete();
		notifyChanged();
	}

	final void notifyChanged()
	{
		getDataSource().setDirty(true);
	}

	final void applyTo(FormatImpl impl)
	{
		super.applyTo(impl);
		if (isSelected())
			impl.lineFormat.setDefaultColors(lineWeight(),lineStyle());
	}

	private final int lineWeight()
	{
		return isSelected() ?  23 :  1;
	}

	private final int lineStyle()
	{
		return isSelected() ? 9 : 0;
	}

	private boolean isSelected()
	{
		// Identity with the model's activeFormat decides selection; an equal but separate format
		// does not count.
		return this == getDataSource().activeFormat;
	}

	/**
	 * The walls and floor belong to the chart model, which tells which of them is active.
	 */
	private ChartModel3 getDataSource()
	{
		return getChartModel();
	}
}
