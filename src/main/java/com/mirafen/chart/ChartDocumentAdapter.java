/*
 * Stands in as a chart model view with its own data store, palette, style and "General" number
 * record, all built in the constructor while the thread context is locked. Copying throws, the
 * listener methods do nothing, and the workbook state is made on first request. resolveStyle and
 * resolveRecord swap a value-equal argument for the adapter's own instance, so callers can share
 * one object.
 */
package com.mirafen.chart;

import app.format.Palette;
import app.format.Style;
import app.render.CellContent;
import app.render.WorkbookState;

class ChartDocumentAdapter extends com.mirafen.util.ObjectBase implements ChartModelView 
{
	private ChartCore workbook;

	private com.mirafen.util.CellRecord style;

	private WorkbookState resultCache;

	private Style format;

	private SeriesDataStore listener;

	private com.mirafen.util.ThreadContext context;

	private Palette collection;
	
	ChartDocumentAdapter(ChartCore newworkbook, com.mirafen.util.ThreadContext newcontext)
	{
		workbook = newworkbook;
		
		context = newcontext;

		// The store, palette, style and record are all built while the context is locked, and
		// unlock is the constructor's last step.
		context.lock();

		// The data store is handed this adapter as its owner before the style and record exist.
		listener = new SeriesDataStore(this);
		
		collection = new Palette();
		
		collection.restoreDefaults();

		format = Style.fromMetrics(context,200,false,false);
		
		style = ChartCore.createPercentFormat("General",context);
		
		context.unlock();
	}

	public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope)
	{
		// This view cannot be copied, so both copy methods throw UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public final void copyFrom(com.mirafen.util.Copyable source, com.mirafen.util.Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	public final ChartCore getChart()
	{
		return workbook;
	}

	public final Toggleable getToggleable()
	{
		// There is no toggleable object, so callers get null here.
		return null;
	}

	public final boolean isLinked()
	{
		return false;
	}

	public final boolean isResizable()
	{
		return true;
	}

	public final ChartDataSource getDataSource()
	{
		return listener;
	}

	public final Style getStyle()
	{
		return format;
	}

	public final com.mirafen.util.CellRecord getCellRecord()
	{
		return style;
	}

	public final WorkbookState getWorkbookState()
	{
		// Built once on first request and reused after that.
		if (resultCache == null)
		{
			resultCache = new WorkbookState(context);
		}
		return resultCache;
	}

	public final void update()
	{
	}

	/**
	 * Render, data and layout listeners are accepted and dropped, so none of them is ever called.
	 */
	public final void addRenderListener(CellContent content)
	{
	}

	public final void removeRenderListener(CellContent content)
	{
	}

	public final void addDataListener(CellContent content)
	{
	}

	public final void removeDataListener(CellContent content)
	{
	}

	public final void addLayoutListener(CellContent content)
	{
	}

	public final Style resolveStyle(Style w)
	{
		// Returns the adapter's own style when the argument is that same object or equal to it by
		// value, so repeated equal styles end up as one instance.
		if (format == w || format.equalsValue(w))
		{
			return format;
		}
		return w;
	}

	public final com.mirafen.util.CellRecord resolveRecord(com.mirafen.util.CellRecord db)
	{
		// Same canonicalizing as resolveStyle, with compareValue returning 0 standing for
		// equality.
		if (style == db || style.compareValue(db, null) == 0)
		{
			return style;
		}
		return db;
	}

	public final com.mirafen.util.ThreadContext getContext()
	{
		return context;
	}

	public final Palette getPalette()
	{
		return collection;
	}
}
