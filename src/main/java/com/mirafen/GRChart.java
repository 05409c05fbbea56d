package com.mirafen;

import app.format.Margins;
import com.mirafen.util.Scope;

/**
 * Chart: a chart document shown by a Swing chart component (JChart) placed over the object's box
 * in each view, as the controls place theirs. A copy shows the same document.
 */
public class GRChart extends GRObject
{
	private com.mirafen.chart.ChartCore chart;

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
		chart = ((GRChart) other).chart;
	}

	public short getType()
	{
		return eChart;
	}

	/**
	 * The chart document: that of the sheet's chart (app.sheet.SheetEngine) the object stands for,
	 * or its own, made on first use.
	 */
	public final com.mirafen.chart.ChartCore getChart()
	{
		if (getShapeImpl() instanceof app.sheet.SheetEngine)
			return ((app.sheet.SheetEngine) getShapeImpl()).getChart();
		if (chart == null)
			chart = new com.mirafen.chart.ChartCore();
		return chart;
	}

	void onAttach(ShapeNode handle) throws CellException
	{
		if (handle.view.host != null && handle.view.host.getSheet2() != null && handle.view.host.getSheet2().container != null) {
			handle.component = new JChart(getChart());
			handle.view.host.getSheet2().container.add(handle.component);
			handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
		}
	}

	/**
	 * Without a component (printing, images) the chart is drawn as a frame.
	 */
	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		if (handle == null || handle.component == null)
			view.painter.drawFrameRect(0, 0, width, height);
	}
}
