/*
 * An object list whose backing array is made by newArray as a CellArea[], so setArray can keep a
 * typed alias and getItem reads from it without casting.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class ObjectArray extends ObjectList {

	public final TransientNode createInstance(Scope scope)
	{
		return new ObjectArray();
	}

	protected final BaseValue[] newArray(int n)
	{
		return new CellArea[n];
	}

	protected final void setArray(BaseValue[] items) {
		super.setArray(items);
		items3=(CellArea[])items;
	}

	private CellArea[] items3;

	public final CellArea getItem(int index)
	{
		return items3[index];
	}
}
