/*
 * Base for chart objects whose line format lives in a BorderStyle. getChartFormat exports it
 * through a FormatImpl built on the subclass's createFormatImpl, setChartFormat imports one back
 * and then calls onFormatChanged, and enabling maps onto the style's hidden state.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Base class for objects that format themselves.
 */
public abstract class ChartFormatBase extends ObjectBase implements Formattable
{
	/**
	 * Created by the package constructor; copyFrom replaces it with a scoped copy of the source's
	 * style.
	 */
	public BorderStyle format;
	
	ChartFormatBase()
	{
	    format = new BorderStyle();
	}
	
	protected ChartFormatBase(ChartFormatBase src, Scope scope)
	{
		super(src, scope);
	}
	
	public TransientNode createCopy(Scope scope)
	{
		throw new UnsupportedOperationException();
	}
	
    public void copyFrom(Copyable source, Scope scope)
	{
		ChartFormatBase ftSrc = (ChartFormatBase) source;
		
		// The style is copied through the scope before the base class copies the rest.
		format = (BorderStyle) CopyUtil.copyOf
			(ftSrc.format, scope);
		
		super.copyFrom(source, scope);
	}
    
	abstract ChartCore createFormatImpl();
	
	public void delete()
	{
		// Deleting only hides the format.
		setEnabled(false);
	}
	
	public ChartFormat getChartFormat()
	{
		FormatImpl fmt = new FormatImpl
			(createFormatImpl());
		
		writeTo(fmt);
		return fmt;
	}
	
	public BorderStyle getFormatSet() { return format; }

	public boolean isDefaultFormat()
	{
		// Default only when hidden, with weight 0 and colour 0.
		return format.isHidden() && values2Indexes()
			&& sharedCopy();
	}
	
	private boolean sharedCopy()
	{
		return format.arity() == 0;
	}
	
	private boolean values2Indexes()
	{
		return format.getWeight() == 0;
	}
	
	public boolean isEnabled() { return !format.isHidden(); }
	
	public void setChartFormat(ChartFormat value)
	{
		// Only FormatImpl values are accepted; any other ChartFormat fails with a
		// ClassCastException.
		FormatImpl fmt = (FormatImpl) value;
		
		fmt.values2Indexes();

		readFrom(fmt);
		onFormatChanged();
	}
	
	public void setEnabled(boolean value)
	{
		// onFormatChanged fires only on a real change, so repeated calls with the same value do
		// nothing.
		if (isEnabled() != value)
		{
			if (value)
				format.setHidden(false);
			else
				format.setHidden(true);
			
			onFormatChanged();
		}
	}
	
	void resetFormat() { format.reset(true); }
	
	final void copyFormatFrom(ChartFormatBase src)
	{
		format.copyFrom(src.format);
	}
	
	void onFormatChanged() {}
	
	void writeTo(FormatImpl fmt)
	{
	    fmt.lineFormat.readFrom(format);
	}
	
	void readFrom(FormatImpl fmt)
	{
	    fmt.lineFormat.writeTo(format);
	}
}
