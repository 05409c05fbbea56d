/*
 * Base for chart objects that either carry their own ChartLineStyle format or fall back to the
 * document's format. An object counts as inherited when it is attached and has no own format.
 * setFormat keeps an own format only while the object is attached and the format differs from the
 * document's. delete drops the own format and, when attached, removes the object, marks the
 * document dirty and broadcasts a change.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.SortedArray;
import com.mirafen.util.TransientNode;
import app.format.CellFormat3;

public abstract class ChartObjectBase extends BaseValue implements
		ChartNode
{
	private ChartLineStyle format;

	public boolean attached;
	
	public TransientNode copyWith(Scope q)
	{
		throw new java.lang.UnsupportedOperationException();
	}
	
	public void copy(Copyable other, Scope scope)
	{
		ChartObjectBase source = (ChartObjectBase)other;
		format = (ChartLineStyle)CopyUtil.copyOf((Copyable)source.format, scope);
		attached = source.attached;
		super.copy(other, scope);
	}
	
	/**
	 * Identity only: any other object compares as 1, so this gives no ordering.
	 */
	public int compareValue(Copyable other)
	{
		return ((ChartObjectBase)other == this) ? 0 : 1;
	}
	
	public final void clearOwnFormat()
	{
		format = null;
	}

	/**
	 * A new own format starts as a copy of the document's format, so it matches the document until
	 * it is edited.
	 */
	public final FormatBase getOrCreateFormat()
	{
		if (!hasFormat())
		{
			format = new ChartLineStyle(getStyleTable(), (short)1);
			format.assign(getDocument());
		}
		return format;
	}

	public final boolean hasFormat()
	{
		return format != null;
	}

	public FormatStore getStyleSource()
	{
		return resolveFormat();
	}
	
	public final FormatBase resolveFormat()
	{
		return hasFormat() ? format : getDocument();
	}
	
	public void delete()
	{
		clearOwnFormat();
		if (attached)
		{
			attached = false;
			getDocument().remove(this);
			notifyStyleChanged(true);
		}
	}

	public int getIndex()
	{
		return getDocument().items.indexOfNonNull(this);
	}

	public CellFormat3 getCellFormat()
	{
		return getDocument().getFill();
	}

	public abstract int getPosition();

	public abstract ChartFormatSet getDocument();

	public final boolean isInherited()
	{
		return attached && !hasFormat();
	}

	public final boolean isAttached()
	{
		return attached;
	}

	final void applyTo(SortedArray oc)
	{
		if (hasFormat())
			format.addItems(oc);
	}

	final void normalize()
	{
		if (hasFormat())
			format.normalizeFont();
	}

	final void resetFormat()
	{
		clearOwnFormat();
	}
	
	
	ChartObjectBase()
	{

	}
	
	public ChartObjectBase(ChartObjectBase original, Scope q)
	{

	}

	final void updateFormat()
	{
		if (hasFormat())
			format.refreshMax();
	}

	private final ChartCore getStyleTable()
	{
		return getDocument().chart;
	}
	
	/**
	 * Clearing the own format makes a newly attached object inherit.
	 */
	final void markAttached(){
		clearOwnFormat();
		this.attached = true;
	}
	
	/**
	 * The broadcast of 1536 is always sent; only the dirty mark depends on the argument.
	 */
	private final void notifyStyleChanged(boolean dirty)
	{
		if (dirty)
			getDocument().markDirty();
		getStyleTable().broadcastData(1536);

	}

	/**
	 * With patternsOnly set and no own format, nothing is created, so the object keeps inheriting.
	 */
	final void setFormat(FormatImpl impl, boolean patternsOnly)
	{
		if (isAttached())
		{
			if (!patternsOnly || hasFormat())
			{
				FormatBase rz = getOrCreateFormat();
				rz.readFormat(impl);
				// an own format equal to the document's is not kept
				if (rz.equalsFormat(getDocument()))
				{
					clearOwnFormat();
				}
			}
		}
		else
		{
			clearOwnFormat();
		}
	}
	
}
