/*
 * Works out how many slots, label positions and tick steps a category axis gets from its item
 * count, using slotCount as the divisor and spacing as the step. Both are replaced by 1 when the
 * options are calculated or multiple. refresh resets the three fields to 1, 1 and true after the
 * base refresh.
 */
package com.mirafen.chart;

public class ChartBarOptions extends ChartElement3
{
	/**
	 * Divisor that getSize and getPosition use through max(); ignored when calculated or multiple.
	 */
	public int slotCount;

	/**
	 * Step that getDepth and getIndexOf use through step(); ignored when calculated or multiple.
	 */
	public int spacing;

	/**
	 * Reported by isReversed only when the options are not multiple.
	 */
	public boolean outlined;

	ChartBarOptions(SheetModel v)
	{
		super(v);
	}

	protected ChartBarOptions(ChartBarOptions v,com.mirafen.util.Scope scope)
	{
		super(v,scope);
	}

	public com.mirafen.util.TransientNode copyWith(com.mirafen.util.Scope scope)
	{
		return new ChartBarOptions(this,scope);
	}

	public void copy(com.mirafen.util.Copyable v,com.mirafen.util.Scope scope)
	{
		ChartBarOptions other = (ChartBarOptions) v;
		slotCount = other.slotCount;
		spacing = other.spacing;
		outlined = other.outlined;
		super.copy(v,scope);
	}

	public boolean isVisible()
	{
		// Precision 13 is the one case counted as not visible. It drops one item in getMode and
		// adds a slot in getSize.
		return getPrecision() != 13;
	}

	public boolean isSelected()
	{
		return true;
	}

	public int getSize()
	{
		// Visible gives a ceiling division and otherwise floor plus one: mode 9 with slotCount 3
		// gives 3 when visible and 4 when not.
		int offset = getMode();
		int mod = max();
		int dimension = offset / mod;

		if (isVisible())
		{
			dimension += offset % mod > 0 ? 1 : 0;
		}
		else
		{
			++dimension;
		}
		return dimension;
	}

	public int getPosition(int index)
	{
		return index * max();
	}

	public int getMode()
	{
		// Never below 1: 10 items that are not visible give 9, and 0 items give 1.
		int offset = getItemCount();
		int amount = 1;

		if (!isVisible())
		{
			offset--;
		}
		int dimension = Math.max(offset,amount);
		return dimension;
	}

	public int getDepth(boolean usevisible)
	{
		// For example mode 10 with step 3 gives 10 / 3 + 1 = 4; without usevisible the depth is 0.
		return usevisible ? getMode() / step() + 1 : 0;
	}

	public int getIndexOf(int index,boolean usevisible)
	{
		return usevisible ? index * step() : index;
	}

	public short getKind()
	{
		return 3;
	}

	public boolean isReversed()
	{
		return outlined && !isMultiple();
	}

	public void setSlotCount(int count)
	{
		slotCount = count;
	}

	public void update()
	{
	}

	public void refreshView()
	{
	}

	public com.mirafen.util.FormulaWriter applyFormat(int index,int sheetindex,com.mirafen.util.FormulaWriter changetype)
	{
		// The sheet index is turned into a slot position first, so index 2 with slotCount 3
		// formats position 6.
		return formatCell(index,getPosition(sheetindex),changetype);
	}

	private final int max()
	{
		return isCalculated() || isMultiple() ? 1 : slotCount;
	}

	private final int step()
	{
		return isCalculated() || isMultiple() ? 1 : spacing;
	}

	public void refresh()
	{
		super.refresh();
		spacing = 1;
		slotCount = 1;
		outlined = true;
	}

	public final void assignFrom(ChartBarOptions _old)
	{
		super.assignFrom(_old);
		slotCount = _old.slotCount;
		spacing = _old.spacing;
		outlined = _old.outlined;
	}

	public void reset()
	{
		getLayout().fillRange(getStyle(),getSourceCount(),getGroups());
	}
}
