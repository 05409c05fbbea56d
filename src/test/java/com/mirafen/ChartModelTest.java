package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.sheet.DelegatingSheet;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartDataSource;
import com.mirafen.chart.ChartSeries;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.TrialSwitch;

/**
 * A chart on a sheet over a cell range (View.addObject of a chart): its series, their names and
 * categories come from the cells, and the chart follows a change of a cell, also through a formula
 * cell that depends on it (automatic recalculation).
 */
public class ChartDataTest
{
	@BeforeAll
	static void trialOff()
	{
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void chartReadsSeriesFromCellsAndFollowsThem() throws Exception
	{
		View view = new View();
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		String[] months = { "Jan", "Feb", "Mar" };
		for (int row = 1; row <= 3; row++)
		{
			view.setText(row, 0, months[row - 1]);
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		view.setFormula(2, 2, "B3/10");
		GRChart chart = (GRChart) view.addObject(GRObject.eChart, 0, 5, 6, 15);
		ChartCore core = chart.getChart();
		DelegatingSheet link = (DelegatingSheet) chart.getSSGRObject();
		link.setFormulaFlag("A1:C4", false);

		assertEquals(1, core.refreshState());
		ChartDataSource data = core.getDataModel();
		assertEquals(2, data.getSize());
		assertEquals(3, data.getCountAt(0));
		assertEquals(30.0, value(core, 0, 2), 0);
		assertEquals(2.0, value(core, 1, 1), 0);
		assertEquals("Feb", category(core, 0, 1));

		view.setNumber(2, 1, 99);
		view.setText(2, 0, "February");
		core.refreshState();
		assertEquals(99.0, value(core, 0, 1), 0);
		assertEquals(9.9, value(core, 1, 1), 1e-9);
		assertEquals("February", category(core, 0, 1));

		link.setFormulaFlag("A1:C4", true);
		core.refreshState();
		assertEquals(3, core.getDataModel().getSize());
		assertEquals(2, core.getDataModel().getCountAt(0));
	}

	private static double value(ChartCore core, int series, int point) throws Exception
	{
		return ((ChartSeries) core.getDataPoint(series, point)).getValue();
	}

	private static String category(ChartCore core, int series, int point) throws Exception
	{
		return ((ChartSeries) core.getDataPoint(series, point)).fillPoints(new FormulaWriter()).toString();
	}
}
