package com.mirafen.chart;

import com.mirafen.FocusAware;
import report.Controller;
import report.ViewState;

/**
 * Wrapper view for a {@link com.mirafen.chart.ChartControl}.
 */
public class WrappedChartView extends Controller {
	private ChartControl control;

	public WrappedChartView(ChartControl chartControl) {
	    super(chartControl);
		control = chartControl;
	}

	public final ViewState resetState() {
	    return super.resetState();
	}

	/**
	 * This view never takes focus, whatever the target.
	 */
	public final boolean acceptsFocus(FocusAware target, int i) {
		return false;
	}

	/**
	 * A click on the chart selects the part under it.
	 */
	public final boolean handleClick(FocusAware target, int x, int y) {
		control.getSeriesPainter().select(x, y);
		return true;
	}
}
