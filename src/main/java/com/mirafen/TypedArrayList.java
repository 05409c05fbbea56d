package com.mirafen;

/**
 * Object list backed by a ConditionFormatImpl array. setArray fails its cast for any other array type.
 */
public class TypedArrayList extends com.mirafen.util.ObjectList {
	private ConditionFormatImpl[] conditions;

	protected final void setArray(com.mirafen.util.BaseValue[] items)
	{
		super.setArray(items);
		conditions = (ConditionFormatImpl[]) items;
	}

	protected final com.mirafen.util.BaseValue[] newArray(int newSize)
	{
		return new ConditionFormatImpl[newSize];
	}

	public final ConditionFormatImpl getItem(int pos)
	{
		return conditions[pos];
	}
}
