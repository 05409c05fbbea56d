package com.mirafen;

import app.format.Margins;
import com.mirafen.util.Scope;

/**
 * Chart: a chart document shown by a Swing chart component (JChart) placed over the object's box
 * in each view, as the controls place theirs. The document is that of the sheet's chart part
 * (app.sheet.SheetEngine), whose DelegatingSheet (getSSGRObject) links its series to the cells.
 * A copy shows the same document.
 */
public class GRChart extends GRObject
{
	GRChart(AxisMetrics axes)
	{
		super(axes);
	}

	GRObject createCopy(AxisMetrics axes, Scope scope)
	{
		GRChart copy = new GRChart(axes);
		copy.copy(this, scope);
		return copy;
	}

	void copy(GRObject other, Scope scope)
	{
		super.copy(other, scope);
		// The copy shares grobjss, so both objects show one chart document.
		grobjss = other.grobjss;
	}

	public short getType()
	{
		return eChart;
	}

	/**
	 * The chart document: that of the sheet's chart (app.sheet.SheetEngine) the object stands for,
	 * made in the sheet's drawing over the object's box on first use; a protected sheet refuses it.
	 */
	public final com.mirafen.chart.ChartCore getChart() throws CellException
	{
		// The chart part is made only on first use; later calls reuse it.
		if (!(getShapeImpl() instanceof app.sheet.SheetEngine)) {
			app.sheet.AnchoredShape box = new app.sheet.AnchoredShape();
			box.copy(m_pos);
			try {
				// A sheet that refuses new parts raises OperationException, which reaches the
				// caller as a locked document.
				setGRObjectSS(((app.sheet.Sheet) owner.getDrawing()).createPart(eChart, box).cellData.getCursor());
			} catch (com.mirafen.util.OperationException e) {
				throw new CellException(CellException.LOCKED_DOCUMENT_CANNOT_BE_MODIFIED);
			}
		}
		return ((app.sheet.SheetEngine) getShapeImpl()).getChart();
	}

	/**
	 * The sheet's chart part keeps the object's box, as setBounds hands it on, so the chart is laid
	 * out over the box its component stands in.
	 */
	public void setPos(double x1, double y1, double x2, double y2) throws CellException
	{
		super.setPos(x1, y1, x2, y2);
		// Without a chart part there is no box to move yet; getChart takes m_pos when it makes
		// one.
		if (grobjss != null) {
			app.sheet.AnchoredBounds box = (app.sheet.AnchoredBounds) grobjss.getResultPool().getSelection();
			try {
				box.setRange(m_pos.getLeft(), m_pos.getTop(), m_pos.getRight(), m_pos.getBottom());
				grobjss.getResultPool().setContent(box);
			} catch (com.mirafen.util.CodeException e) {
				throw new CellException(CellException.LOCKED_DOCUMENT_CANNOT_BE_MODIFIED);
			}
		}
	}

	/** Places a chart component over the node in a view on screen; a printed grid makes none. */
	void onAttach(ShapeNode handle) throws CellException
	{
		if (!handle.view.isCompact() && handle.view.host != null && handle.view.host.getSheet2() != null && handle.view.host.getSheet2().container != null) {
			// The component needs the chart document, so showing the object may create the chart
			// part.
			handle.component = new JChart(getChart());
			handle.view.host.getSheet2().container.add(handle.component);
			handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
		}
	}

	/**
	 * Without a component (a printed grid, which makes none: the print thread holds the view's
	 * lock) the chart draws itself through a chart control of the node's own, one with no
	 * listener and so no Swing component (as ChartObject.getDeleter makes).
	 */
	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		if (handle != null && handle.component == null) {
			// handle.ref keeps the node's chart control, so it is made once per node, not on every
			// paint.
			if (!(handle.ref instanceof com.mirafen.chart.ChartControl)) {
				try {
					handle.ref = new com.mirafen.chart.ChartControl(getChart(), null);
				} catch (CellException e) {
					// When the document cannot be had, a frame stands in for the chart.
					view.painter.drawFrameRect(0, 0, width, height);
					return;
				}
			}
			try {
				((com.mirafen.chart.ChartControl) handle.ref).drawAt(view.painter, width, height);
			} catch (RuntimeException e) {
				// as a chart component's painting does (app.ui.Palette.paintBackground), a chart
				// that fails to draw leaves the rest of the page drawn
				e.printStackTrace();
			}
		}
	}
}
