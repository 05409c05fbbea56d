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
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ThreadContext;

/**
 * The document of a chart on a sheet, as the chart document sees it: its data are the cells the
 * chart object's data part links to, its fonts, number formats, palette and drawing group are the
 * book's, and a changed chart has the book's views redraw the sheet. Not a pivot chart, so it is
 * never linked.
 */
final class SheetChartView extends ObjectBase implements ChartModelView
{
	/**
	 * The chart object on the sheet.
	 */
	private SheetEngine owner;

	SheetChartView(SheetEngine owner)
	{
		this.owner = owner;
	}

	/**
	 * The view belongs to its chart object and is not copied with the document.
	 */
	public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope)
	{
		// Throws rather than copying, so a copied document never carries a view that points at
		// this chart object.
		throw new UnsupportedOperationException();
	}

	public final void copyFrom(com.mirafen.util.Copyable source, com.mirafen.util.Scope scope)
	{
		throw new UnsupportedOperationException();
	}

	private Workbook getBook()
	{
		return owner.sheet.getWorkbook();
	}

	public final ChartCore getChart()
	{
		return owner.document;
	}

	public final ChartDataSource getDataSource()
	{
		return owner.data.asChartPart();
	}

	public final Style getStyle()
	{
		return getBook().getDefaultStyle();
	}

	public final CellRecord getCellRecord()
	{
		return getBook().getValueFormat(0);
	}

	public final WorkbookState getWorkbookState()
	{
		return getBook().getDrawingGroup();
	}

	public final ThreadContext getContext()
	{
		return getBook().getLock();
	}

	public final Palette getPalette()
	{
		return getBook().getPalette();
	}

	public final Toggleable getToggleable()
	{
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

	/**
	 * The book's own entry for an equal font; a chart font keeps its basis, which the book's
	 * comparison leaves out, so an equal font without one does not stand for it.
	 */
	public final Style resolveStyle(Style style)
	{
		Workbook book = getBook();
		Style font = book.getFont(book.addStyle(style));
		// The book gains the entry in any case; when the basis flags differ, the caller's style is
		// returned so that the chart keeps its basis.
		return font.isCustom() == style.isCustom() ? font : style;
	}

	/**
	 * The book's own record for an equal number format.
	 */
	public final CellRecord resolveRecord(CellRecord record)
	{
		// The returned record is the book's, which may be a different object from the one passed
		// in.
		return getBook().addFormat(record);
	}

	public final void update()
	{
		// Any change to the chart redraws the sheet it stands on.
		owner.sheet.refresh(false, false, false);
	}

	/**
	 * The listener hooks do nothing here: a sheet chart is redrawn through update instead.
	 */
	public final void addRenderListener(CellContent content)
	{
	}

	public final void removeRenderListener(CellContent content)
	{
	}

	public final void addLayoutListener(CellContent content)
	{
	}

	public final void addDataListener(CellContent content)
	{
	}

	public final void removeDataListener(CellContent content)
	{
	}
}
