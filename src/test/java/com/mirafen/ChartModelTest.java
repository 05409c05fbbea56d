package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.sheet.DelegatingSheet;
import com.mirafen.chart.AxisScale;
import com.mirafen.chart.AxisScale2;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartDataSource;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.FormatImpl;
import com.mirafen.chart.SheetModel;
import com.mirafen.util.CodeException;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.TrialSwitch;

/**
 * A chart on a sheet over a cell range (View.addObject of a chart) and its model: the series and
 * categories come from the cells, the axis scales from the data, and a series keeps its format.
 */
public class ChartModelTest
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

	/**
	 * The sheet: names North and South in B1:C1, the categories in A2:A4 (months as text, or the
	 * given date serials), North 10, 20, 30 and South 1, 2, 3 below.
	 */
	private static View sheet(double[] dates) throws Exception
	{
		View view = new View();
		view.setText(0, 1, "North");
		view.setText(0, 2, "South");
		String[] months = { "Jan", "Feb", "Mar" };
		for (int row = 1; row <= 3; row++)
		{
			if (dates == null)
				view.setText(row, 0, months[row - 1]);
			else
				view.setNumber(row, 0, dates[row - 1]);
			view.setNumber(row, 1, 10 * row);
			view.setNumber(row, 2, row);
		}
		return view;
	}

	private static GRChart chart(View view) throws Exception
	{
		return (GRChart) view.addObject(GRObject.eChart, 0, 5, 6, 15);
	}

	private static void link(GRChart chart, boolean byRows) throws Exception
	{
		((DelegatingSheet) chart.getSSGRObject()).setFormulaFlag("A1:C4", byRows);
	}

	@Test
	void chartReadsSeriesFromCellsAndFollowsThem() throws Exception
	{
		View view = sheet(null);
		view.setFormula(2, 2, "B3/10");
		GRChart chart = chart(view);
		ChartCore core = chart.getChart();
		link(chart, false);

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

		link(chart, true);
		core.refreshState();
		assertEquals(3, core.getDataModel().getSize());
		assertEquals(2, core.getDataModel().getCountAt(0));
	}

	/**
	 * A range the chart refuses, or a series index it does not have, leaves the book unlocked: a
	 * view call from another thread returns.
	 */
	@Test
	void refusedRangeLeavesTheBookUnlocked() throws Exception
	{
		View view = sheet(null);
		GRChart chart = chart(view);
		link(chart, false);
		DelegatingSheet data = (DelegatingSheet) chart.getSSGRObject();
		assertThrows(CodeException.class, () -> data.setFormulaFlag("Z9:", false));
		assertThrows(CodeException.class, () -> data.setFormula("Z9:"));
		assertThrows(CodeException.class, () -> data.getFormulaAt(99));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> view.removeObject(chart));
	}

	/**
	 * The value axis picks a round range and unit from the data (0 to 35 by 5 for values up to 30)
	 * and follows a change of the data; on a log scale a range of whole decades, one a unit; a date
	 * axis over dates two months apart counts in months from the first of the month.
	 */
	@Test
	void axisScalesPickRangeAndUnits() throws Exception
	{
		double jan15 = 45306;
		View view = sheet(new double[] { jan15, jan15 + 60, jan15 + 120 });
		GRChart chart = chart(view);
		ChartCore core = chart.getChart();
		SheetModel categories = core.seriesGroups.getSeriesAxis(0);
		categories.setScaleType((short) 2);
		link(chart, false);
		core.refreshState();

		AxisScale2 values = core.seriesGroups.getAxisLayout(0).getValueScale();
		assertEquals(0, values.minimum, 0);
		assertEquals(35, values.maximum, 0);
		assertEquals(5, values.majorUnit, 0);
		view.setNumber(3, 1, 300);
		core.refreshState();
		assertEquals(350, values.maximum, 0);
		assertEquals(50, values.majorUnit, 0);
		values.setEnabled(true);
		assertEquals(0, values.minimum, 0);
		assertEquals(3, values.maximum, 0);
		assertEquals(1, values.majorUnit, 0);

		AxisScale dates = categories.getDateScale();
		assertEquals(45292, dates.minValue, 0);
		assertEquals(45413, dates.maxValue, 0);
		assertEquals(5, dates.unitLevel);
		assertEquals(5, dates.getSize());
		view.setNumber(3, 0, jan15 + 700);
		core.refreshState();
		assertEquals(24, dates.getSize());
	}

	/**
	 * A format set on one series (line colour, a dashed medium line, a marker, a solid green fill in
	 * place of the automatic one and value labels) reads back from that series, and the other series keeps its own. Weights and dash styles are
	 * kept as one of their standard values (medium 30, dash 3).
	 */
	@Test
	void seriesFormatReadsBack() throws Exception
	{
		GRChart chart = chart(sheet(null));
		ChartCore core = chart.getChart();
		link(chart, false);
		core.refreshState();
		FormatImpl format = (FormatImpl) core.getGroup(1).toChartFormat();
		format.setLineColor(0xFF0000);
		format.setLineWeight(40);
		format.setLineStyle((short) 2);
		format.setMarkerStyle((short) 3);
		format.setMarkerSize(140);
		format.setPatternAuto(false);
		format.setPatternFG(0x00FF00);
		format.setDataLabelType(com.mirafen.chart.ChartFormat.eDataLabelValue);
		core.getGroup(1).setFormat(format);

		FormatImpl read = (FormatImpl) core.getGroup(1).toChartFormat();
		assertEquals(0xFF0000, read.getLineColor() & 0xFFFFFF);
		assertEquals(30, read.getLineWeight());
		assertEquals(3, read.getLineStyle());
		assertEquals(3, read.getMarkerStyle());
		assertEquals(140, read.getMarkerSize());
		assertEquals(1, read.getPattern());
		assertEquals(0x00FF00, read.getPatternFG() & 0xFFFFFF);
		assertEquals(com.mirafen.chart.ChartFormat.eDataLabelValue, read.getDataLabelType());
		FormatImpl other = (FormatImpl) core.getGroup(0).toChartFormat();
		assertEquals(100, other.getMarkerSize());
		assertEquals(0x9999FF, other.getPatternFG() & 0xFFFFFF);
		assertEquals(com.mirafen.chart.ChartFormat.eDataLabelNone, other.getDataLabelType());
	}

	/**
	 * A column chart's plot area has the standard grey fill (FillSettings' values 22 and 8, as the
	 * refreshed range gives it); turned into a pie (setKind), whose standard plot area has no fill,
	 * it drops that fill.
	 */
	@Test
	void aColumnChartTurnedIntoAPieDropsItsPlotAreasStandardFill() throws Exception
	{
		GRChart chart = chart(sheet(null));
		ChartCore core = chart.getChart();
		DelegatingSheet range = (DelegatingSheet) chart.getSSGRObject();
		link(chart, false);
		range.refresh();
		FormatImpl plot = (FormatImpl) core.seriesGroups.axes.getFormat();
		assertEquals(1, plot.getPattern());
		assertEquals(0xC0C0C0, plot.getPatternFG() & 0xFFFFFF);
		range.setKind((short) 6);
		assertEquals(0, ((FormatImpl) core.seriesGroups.axes.getFormat()).getPattern());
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
