package com.mirafen;

/**
 * Object list backed by a FormatCondition array. setArray fails its cast for any other array type.
 */
public class TypedArrayList extends com.mirafen.util.ObjectList {
	private FormatCondition[] conditions;

	protected final void setArray(com.mirafen.util.BaseValue[] items)
	{
		super.setArray(items);
		conditions = (FormatCondition[]) items;
	}

	protected final com.mirafen.util.BaseValue[] newArray(int newSize)
	{
		return new FormatCondition[newSize];
	}

	public final FormatCondition getItem(int pos)
	{
		return conditions[pos];
	}
}
