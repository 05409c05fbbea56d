package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ChartSeries2 extends SheetModel
{

	ChartSeries2(ChartGroup group)
	{
		super(group);

	}

	protected ChartSeries2(ChartSeries2 original, Scope q)
	{
		super(original, q);

	}

	public final TransientNode createCopy(Scope q)
	{
		return new ChartSeries2(this, q);
	}
	
	public final void copyFrom(Copyable l, Scope q)
	{
		super.copyFrom(l, q);
	}
	
	/**
	 * Rebuilds the axis options when they are missing or when hasCurrentBacking reports them not
	 * current.
	 */
	public final void ensureStyle()
	{
		if (context == null || !isStyleCompatible())
		{
			context = new AxisOptions(this);
		}

	}

	/**
	 * Hidden only while the axis format is shown and the parent group hides axes.
	 */
	public final boolean isHidden()
	{
		return !isNotVisible() && getParentGroup().hidesAxes();
	}

	public final int getDepth()
	{
		return 0;
	}

	public final short getKind()
	{
		return 0;
	}

	/**
	 * The category values of every group in the chart (ChartGroup.computeExtent); the boolean is
	 * passed on.
	 */
	public final double getDataMinimum(boolean max)
	{
		return group.computeExtent(true, max);
	}

	public final double getDataMaximum(boolean max)
	{
		return group.computeExtent(false, max);
	}

	public final boolean isNotVisible()
	{
		return !getFormat().isShown();
	}

	final void changeItemType(short attributeId, short optionId, boolean rebuild)
	{
		super.changeItemType(attributeId, optionId, rebuild);
		// The superclass runs first. Options 0–5 mark a change only for attributes 8 and 9;
		// options 8 and 9 mark kind 1.
		switch (optionId)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (attributeId == 9
						|| attributeId == 8)
					setScaleType((short)0);
				break;
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
			case 13:
				setScaleType((short)0);
				break;
			case 8:
			case 9:
				setScaleType((short)1);
				break;
			default:
				break;

		}
	}

	/**
	 * An XY chart's category axis is a value axis (scale type 1, see changeItemType): it takes its
	 * range from the points' x values, and the point's category is its second value stage.
	 */
	final boolean hasSeparateAxis()
	{
		return scaleType == 1;
	}

	/**
	 * The category axis is a value axis (scatter and bubble charts): the x values come from the
	 * data, not from the category count.
	 */
	public final boolean hasVaryingColors()
	{
		return scaleType == 1;
	}
}
