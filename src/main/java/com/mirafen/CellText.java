/*
 * A text holder whose copies carry the source's string and ignore the copy scope.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

/**
 * One cell's text in a CellRow.
 */
class CellText extends BaseValue {
	String text;

	final void setText(String text)
	{
		this.text = text;
	}

	public Copyable duplicate2(Scope context)
	{
		CellText dst = new CellText();
		dst.text = text;
		return dst;
	}

	public void copy(BaseValue src, Scope context)
	{
		// src must be a CellText, or the cast fails.
		text = ((CellText) src).text;
	}
}
