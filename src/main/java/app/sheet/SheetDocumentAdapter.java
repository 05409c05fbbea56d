package app.sheet;

import app.format.Palette;
import app.format.Style;
import app.render.CellContent;
import app.render.WorkbookState;
import com.mirafen.Workbook;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartDataSource;
import com.mirafen.chart.ChartModelView;
import com.mirafen.chart.Toggleable;
import com.mirafen.util.CellRecord;
import com.mirafen.util.ThreadContext;

/**
 * The document view of a chart on a sheet, the counterpart of ChartDocumentAdapter: the chart's
 * data part, linked to the sheet's cells, is the data source, and the styles, palette and
 * context are the workbook's. The cell-content callbacks do nothing, as there.
 */
class SheetDocumentAdapter extends com.mirafen.util.ObjectBase implements ChartModelView, Toggleable
{
	private SheetEngine engine;

	private WorkbookState resultCache;

	SheetDocumentAdapter(SheetEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * This adapter cannot be copied; both calls always throw.
	 */
	public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	public final void copyFrom(com.mirafen.util.Copyable source, com.mirafen.util.Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	private Workbook getWorkbook()
	{
		return engine.sheet.getWorkbook();
	}

	public final ChartCore getChart()
	{
		return engine.document;
	}

	public final ChartDataSource getDataSource()
	{
		return engine.data.asChartPart();
	}

	/**
	 * The series are linked to the sheet's cells.
	 */
	public final boolean isLinked()
	{
		return true;
	}

	/**
	 * The chart follows the size of its object's box.
	 */
	public final boolean isResizable()
	{
		return true;
	}

	public final Toggleable getToggleable()
	{
		return this;
	}

	/**
	 * The linked data is not edited through the chart while its sheet is protected.
	 */
	public final boolean isActive()
	{
		return engine.sheet.isProtected();
	}

	/**
	 * The workbook's default font.
	 */
	public final Style getStyle()
	{
		return getWorkbook().getDefaultStyle();
	}

	/**
	 * The workbook's General number format.
	 */
	public final CellRecord getCellRecord()
	{
		return getWorkbook().getValueFormat(0);
	}

	/**
	 * The drawing group of the chart's own parts is built on first request and reused afterwards.
	 */
	public final WorkbookState getWorkbookState()
	{
		if (resultCache == null)
		{
			resultCache = new WorkbookState(getContext());
		}
		return resultCache;
	}

	public final void update()
	{
	}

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

	/**
	 * Returns the default font when w is it or equal to it, so equal styles collapse onto one
	 * instance; otherwise w itself.
	 */
	public final Style resolveStyle(Style w)
	{
		Style format = getStyle();
		if (format == w || format.compareWith(w, (com.mirafen.util.Scope) null) == 0)
		{
			return format;
		}
		return w;
	}

	public final CellRecord resolveRecord(CellRecord db)
	{
		CellRecord style = getCellRecord();
		if (style == db || style.compareValue(db, null) == 0)
		{
			return style;
		}
		return db;
	}

	public final ThreadContext getContext()
	{
		return getWorkbook().getFormat();
	}

	public final Palette getPalette()
	{
		return getWorkbook().getPalette();
	}
}
