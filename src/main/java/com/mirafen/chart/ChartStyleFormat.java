/*
 * Chart style format whose default is cloned from the style data's style and finished, with its
 * index taken from that style's color index. It has no parent and flags of 1, its apply and load
 * calls delegate to writeTo and loadFrom, and createCopy throws.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import app.format.Style;

public class ChartStyleFormat extends FormatBase
{

	ChartStyleFormat(ChartCore fiSheet)
	{
		super(fiSheet);

	}

	public final TransientNode createCopy(Scope q)
	{
		throw new java.lang.UnsupportedOperationException();
	}
	
	public final void copyFrom(Copyable l, Scope q)
	{
		super.copyFrom(l, q);
	}
	
	final Style createDefaultFormat()
	{
		return finishFormat(cloneFormat(getStyleData().getStyle()));
	}

	final int getDefaultIndex()
	{
		return getStyleData().getStyle().colorIndex;
	}
	
	final FormatBase getParent2()
	{
		return null;
	}

	final short getFlags()
	{
		return 1;
	}
	
	final void applyAll(FormatImpl impl)
	{
		writeTo(impl);
	}
	
	final void loadAll(FormatImpl impl)
	{
		loadFrom(impl);
	}
	
}
