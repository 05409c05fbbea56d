package com.mirafen;

import com.mirafen.b.A;
import com.mirafen.b.Z;
import com.mirafen.m.E;
import com.mirafen.m.U;
import com.mirafen.m.bq;
import com.mirafen.m.di;

import java.io.OutputStream;

/**
 * Represents a chart shape on the spreadsheet or on a chart sheet. This shape
 * allows the chart object to be modified.
 */
public class ChartShape extends ShapeObj
{
	/**
	 * Chart types.
	 */
	public final static short TypeColumn = 0;
	public final static short TypeLine = 1;
	public final static short TypeArea = 2;
	public final static short TypeStep = 3;
	public final static short TypeBar = 4;
	public final static short TypeCombination = 5;
	public final static short TypePie = 6;
	public final static short TypeDoughnut = 7;
	public final static short TypeScatter = 8;
	public final static short TypeBubble = 9;

	//
	// Axis type.
	//
	public final static short XAxis = 0;
	public final static short YAxis = 1;
	public final static short ZAxis = 2;

	public final static short CategoryScale = 0;
	public final static short ValueScale = 1;
	public final static short TimeScale = 2;
	public final static short SeriesScale = 3;

	public final static short LegendPlacementBottom = 0;
	public final static short LegendPlacementCorner = 1;
	public final static short LegendPlacementTop = 2;
	public final static short LegendPlacementRight = 3;
	public final static short LegendPlacementLeft = 4;
	public final static short LegendPlacementTopRightCorner = 5;
	public final static short LegendPlacementBottomRightCorner = 6;
	public final static short LegendPlacementNotDocked = 7;
	public final static short LegendPlacementTopLeftCorner = 8;
	public final static short LegendPlacementBottomLeftCorner = 9;

	public final static short	TickLabelPositionNone = 0;
	public final static short TickLabelPositionLow = 1;
	public final static short TickLabelPositionHigh = 2;
	public final static short TickLabelPositionNextToAxis = 3;

	/**
	 * Chart data model.
	 */
	private bq.a chart;

	/**
	 * Constructor
	 */
	ChartShape(bq.a m_chart)
	{
		// The drawing object is built from the same chart model kept below; 5 is the shape type
		// passed to the base class.
		super(new GRChart(m_chart.m()), (short)5);
		chart = m_chart;
	}

	/**
	 * Creates a chart object for this chart.
	 */
	public j_2 getJChart()
	{
		// A new chart object is built on every call, so changes made to one copy do not show up in
		// another.
		return new j_2(chart.m().a(),chart.m().g());
	}

	/**
	 * Creates a chart object of the given size for this chart.
	 */
	public j_2 getJChart(int width,int height)
	{
		return j_2.a(chart.m().a(),width,height);
	}

	/**
	 * Returns the chart data model.
	 */
	bq.a a()
	{
		return chart;
	}

	/**
	 * Returns the type of chart.
	 */
	public short getChartType()
	{
		return chart.l();
	}

	/**
	 * Sets the type of chart.
	 */
	public void setChartType(short type)
		throws CellException
	{
		chart.m().a().a(type,true,true);
	}

	/**
	 * Returns the data range.
	 */
	public String getLinkRange()
	{
		return chart.n();
	}

	/**
	 * Sets the data range.
	 */
	public void setLinkRange(String range, boolean bSeriesInRows)
		throws CellException
	{
		chart.a(range,bSeriesInRows);
	}

	/**
	 * Gets the specified series name.
	 */
	public String getSeriesName(int iSeries)
		throws Exception
	{
		return chart.a(iSeries);
	}

	/**
	 * Sets the specified series name.
	 */
	public void setSeriesName(int iSeries,String name)
		throws CellException
	{
		chart.a(iSeries,name);
	}

	/**
	 * Gets the specified axis title.
	 */
	public String getAxisTitle(short sAxisType,int iAxisIndex)
		throws Exception
	{
		return chart.a(sAxisType,iAxisIndex);
	}

	/**
	 * Sets the specified axis title.
	 */
	public void setAxisTitle(short sAxisType,int iAxisIndex,String title)
		throws Exception
	{
		chart.a(sAxisType,iAxisIndex,title);
	}

	/**
	 * Gets the category scale cell formula.
	 */
	public String getCategoryFormula()
		throws Exception
	{
		return chart.j();
	}

	/**
	 * Sets the category scale cell formula.
	 */
	public void setCategoryFormula(String formula)
		throws CellException
	{
		chart.a(formula);
	}

	/**
	 * Gets the chart title.
	 */
	public String getTitle()
	{
		return chart.o();
	}

	/**
	 * Sets the chart title.
	 */
	public void setTitle(String title)
		throws CellException
	{
		chart.b(title);
	}

	/**
	 * Gets the specified series X value formula.
	 */
	public String getSeriesXValueFormula(int iSeries)
		throws Exception
	{
		return chart.b(iSeries);
	}

	/**
	 * Sets the specified series X value formula.
	 */
	public void setSeriesXValueFormula(int iSeries,String formula)
		throws Exception
	{
		chart.b(iSeries,formula);
	}

	/**
	 * Gets the specified series Y value formula.
	 */
	public String getSeriesYValueFormula(int iSeries)
		throws Exception
	{
		return chart.c(iSeries);
	}

	/**
	 * Sets the specified series Y value formula.
	 */
	public void setSeriesYValueFormula(int iSeries,String formula)
		throws CellException
	{
		chart.c(iSeries,formula);
	}

	/**
	 * Gets the specified series size value formula.
	 */
	public String getSeriesSizeValueFormula(int iSeries)
		throws Exception
	{
		return chart.d(iSeries);
	}

	/**
	 * Sets the specified series size value formula.
	 */
	public void setSeriesSizeValueFormula(int iSeries,String formula)
		throws CellException
	{
		chart.d(iSeries,formula);
	}

	/**
	 * Adds a series to the chart.
	 */
	public void addSeries()
		throws CellException
	{
		chart.i();
	}

	/**
	 * Removes the specified series from the chart.
	 */
	public void removeSeries(int iSeries)
		throws CellException
	{
		chart.e(iSeries);
	}

	/**
	 * Returns true if the series are in the rows in the source data.
	 */
	public boolean isSeriesInRows()
	{
		return chart.p();
	}

	/**
	 * Sets to show the chart as 3 dimensional.
	 */
	public void set3Dimensional(boolean flag)
		throws CellException
	{
		chart.k().a(flag);
	}

	/**
	 * Queries whether the chart is 3D.
	 */
	public boolean is3Dimensional()
		throws Exception
	{
		return chart.k().t();
	}

	/**
	 * Gets the format of the chart title.
	 */
	public ChartFormat getTitleFormat()
	{
		return new ChartFormat(chart.k().e());
	}

	/**
	 * Sets the format of the chart title.
	 */
	public void setTitleFormat(ChartFormat format)
		throws Exception
	{
		chart.k().b(format.a());
	}

	/**
	 * Gets the format of the plot area.
	 */
	public ChartFormat getPlotFormat()
	{
		return new ChartFormat(chart.k().n());
	}

	/**
	 * Sets the format of the plot area.
	 */
	public void setPlotFormat(ChartFormat format)
		throws CellException
	{
		chart.k().e(format.a());
	}

	/**
	 * Gets the format of the legend.
	 */
	public ChartFormat getLegendFormat()
	{
		return new ChartFormat(chart.k().k());
	}

	/**
	 * Sets the format of the legend.
	 */
	public void setLegendFormat(ChartFormat format)
		throws CellException
	{
		chart.k().d(format.a());
	}

	/**
	 * Gets the series format.
	 */
	public ChartFormat getSeriesFormat(int iSeriesIndex)
		throws CellException
	{
		return new ChartFormat(chart.k().c(iSeriesIndex));
	}

	/**
	 * Sets the series format.
	 */
	public void setSeriesFormat(int iSeriesIndex,ChartFormat format)
		throws CellException
	{
		chart.k().b(iSeriesIndex,format.a());
	}

	/**
	 * Gets the axis format.
	 */
	public ChartFormat getAxisFormat(int axisType,int axisIndex)
		throws Exception
	{
		// axisType is narrowed to short, so only the low 16 bits reach the chart.
		return new ChartFormat(chart.k().a((short)axisType,axisIndex));
	}

	/**
	 * Sets the axis format.
	 */
	public void setAxisFormat(int axisType,int axisIndex,ChartFormat format)
		throws Exception
	{
		chart.k().a((short)axisType,axisIndex,format.a());
	}

	/**
	 * Gets the axis title text format.
	 */
	public ChartFormat getAxisTitleFormat(short axisType,int axisIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().g(axisType,axisIndex));
	}

	/**
	 * Sets the axis title text format.
	 */
	public void setAxisTitleFormat(short axisType,int axisIndex,ChartFormat format)
		throws Exception
	{
		chart.k().b(axisType,axisIndex,format.a());
	}

	/**
	 * Gets the chart area format.
	 */
	public ChartFormat getChartFormat()
	{
		return new ChartFormat(chart.k().d());
	}

	/**
	 * Sets the chart area format.
	 */
	public void setChartFormat(ChartFormat format) throws Exception
	{
		chart.k().a(format.a());
	}

	/**
	 * Gets the major gridline format.
	 */
	public ChartFormat getMajorGridFormat(short axisType,int axisIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().h(axisType,axisIndex));
	}

	/**
	 * Sets the major gridline format.
	 */
	public void setMajorGridFormat(short axisType,int axisIndex,ChartFormat format)
		throws Exception
	{
		chart.k().c(axisType,axisIndex,format.a());
	}

	/**
	 * Gets the minor gridline format.
	 */
	public ChartFormat getMinorGridFormat(short axisType,int axisIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().i(axisType,axisIndex));
	}

	/**
	 * Sets the minor gridline format.
	 */
	public void setMinorGridFormat(short axisType,int axisIndex,ChartFormat format)
		throws Exception
	{
		chart.k().d(axisType,axisIndex,format.a());
	}

	/**
	 * Gets the number of chart axis count.
	 */
	public int getYAxisCount()
	{
		return chart.k().s();
	}

	/**
	 * Sets the number of chart axis count.
	 */
	public void setYAxisCount(int i)
		throws Exception
	{
		chart.k().i(i);
	}

	/**
	 * Gets whether the chart type is stacked.
	 */
	public boolean isPlotStacked()
	{
		return chart.k().A();
	}

	/**
	 * Sets whether the chart type is stacked.
	 */
	public void setPlotStacked(boolean stacked)
	{
		chart.k().j(stacked);
	}

	/**
	 * Gets the bar gap ratio between bar width and gap width in percentage.
	 */
	public int getBarGapRatio()
	{
		return chart.k().c();
	}

	/**
	 * Sets the bar gap ratio between bar width and gap width in percentage.
	 */
	public void setBarGapRatio(int ratio)
		throws CellException
	{
		chart.k().f(ratio);
	}

	/**
	 * Sets the bar gap ratio between bar width and gap width in percentage.
	 * The plot group is not used.
	 */
	public void setBarGapRatio(int plotGroup,int ratio)
		throws CellException
	{
		// plotGroup is ignored; this behaves the same as the single-argument overload.
		chart.k().f(ratio);
	}

	/**
	 * Gets the explosion distance in terms of origin point size in percentage.
	 */
	public int getExplosion()
	{
		return chart.k().p();
	}

	/**
	 * Sets the explosion distance in terms of origin point size in percentage.
	 */
	public void setExplosion(int explosion)
		throws Exception
	{
		chart.k().g(explosion);
	}

	/**
	 * Returns the data label format.
	 */
	public ChartFormat getDataLabelFormat(int seriesIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().a(seriesIndex));
	}

	/**
	 * Sets the data label format.
	 */
	public void setDataLabelFormat(int seriesIndex,ChartFormat format)
		throws Exception
	{
		chart.k().a(seriesIndex,format.a());
	}

	/**
	 * Returns the data label format.
	 */
	public ChartFormat getDataLabelFormat(int seriesIndex,int pointIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().a(seriesIndex,pointIndex));
	}

	/**
	 * Sets the data label format.
	 */
	public void setDataLabelFormat(int seriesIndex,int pointIndex,ChartFormat format)
		throws Exception
	{
		chart.k().a(seriesIndex,pointIndex,format.a());
	}

	/**
	 * Returns the drop lines format.
	 */
	public ChartFormat getDropLinesFormat()
	{
		return new ChartFormat(chart.k().i());
	}

	/**
	 * Sets the drop lines format.
	 */
	public void setDropLinesFormat(ChartFormat format)
		throws Exception
	{
		chart.k().c(format.a());
	}

	/**
	 * Returns whether the drop lines is visible.
	 */
	public boolean isDropLinesVisible()
	{
		return chart.k().w();
	}

	/**
	 * Sets whether the drop lines is visible.
	 */
	public void setDropLinesVisible(boolean visible)
	{
		this.chart.k().e(visible);
	}

	/**
	 * Returns whether the legend is visible.
	 */
	public boolean isLegendVisible()
	{
		return chart.k().x();
	}

	/**
	 * Sets the legend visibility.
	 */
	public void setLegendVisible(boolean visible)
	{
		this.chart.k().f(visible);
	}

	/**
	 * Gets whether the major gridlines is visible.
	 */
	public boolean isMajorGridVisible()
		throws Exception
	{
		return chart.k().y();
	}

	/**
	 * Sets whether the major gridlines is visible.
	 */
	public void setMajorGridVisible(boolean visible)
		throws Exception
	{
		this.chart.k().g(visible);
	}

	/**
	 * Returns whether the major gridlines is visible.
	 */
	public boolean isMajorGridVisible(short axisType, int axisIndex)
		throws Exception
	{
		return chart.k().u(axisType,axisIndex);
	}

	/**
	 * Sets whether the major gridlines is visible.
	 */
	public void setMajorGridVisible(short axisType, int axisIndex, boolean visible)
		throws Exception
	{
		this.chart.k().j(axisType,axisIndex,visible);
	}

	/**
	 * Returns whether the minor gridline is visible.
	 */
	public boolean isMinorGridVisible()
		throws Exception
	{
		return chart.k().z();
	}

	/**
	 * Sets whether the minor gridline is visible.
	 */
	public void setMinorGridVisible(boolean visible)
		throws Exception
	{
		this.chart.k().h(visible);
	}

	/**
	 * Returns whether the minor gridline is visible.
	 */
	public boolean isMinorGridVisible(short axisType, int axisIndex)
		throws Exception
	{
		return chart.k().v(axisType,axisIndex);
	}

	/**
	 * Sets whether the minor gridline is visible.
	 */
	public void setMinorGridVisible(short axisType, int axisIndex, boolean visible)
		throws Exception
	{
		this.chart.k().k(axisType,axisIndex,visible);
	}

	/**
	 * Gets the axis height ratio in percentage to the axis width.
	 */
	public int getAxisLengthRatio()
		throws Exception
	{
		return chart.k().a();
	}

	/**
	 * Sets the axis height ratio in percentage to the axis width.
	 */
	public void setAxisLengthRatio(int ratio)
		throws Exception
	{
		chart.k().e(ratio);
	}

	/**
	 * Gets the axis height ratio in percentage to the axis width.
	 */
	public int getAxisLengthRatio(short axisType, int axisIndex)
		throws Exception
	{
		return chart.k().c(axisType,axisIndex);
	}

	/**
	 * Sets the axis height ratio in percentage to the axis width.
	 */
	public void setAxisLengthRatio(short axisType, int axisIndex,int ratio)
		throws Exception
	{
		chart.k().a(axisType,axisIndex,ratio);
	}

	/**
	 * Gets the axis scale type.
	 */
	public short getAxisScaleType()
		throws Exception
	{
		return chart.k().b();
	}

	/**
	 * Sets the axis scale type.
	 */
	public void setAxisScaleType(short scaleType)
		throws Exception
	{
		chart.k().e(scaleType);
	}

	/**
	 * Gets the axis scale type.
	 */
	public short getAxisScaleType(short axisType, int axisIndex)
		throws Exception
	{
		return chart.k().f(axisType,axisIndex);
	}

	/**
	 * Sets the axis scale type.
	 */
	public void setAxisScaleType(short axisType, int axisIndex,short scaleType)
		throws Exception
	{
		chart.k().a(axisType,axisIndex,scaleType);
	}

	/**
	 * Returns whether the axis is visible.
	 */
	public boolean isAxisVisible()
		throws Exception
	{
		return chart.k().v();
	}

	/**
	 * Sets if the axis is visible.
	 */
	public void setAxisVisible(boolean visible)
		throws Exception
	{
		this.chart.k().d(visible);
	}

	/**
	 * Returns whether the axis is visible.
	 */
	public boolean isAxisVisible(short axisType, int axisIndex)
		throws Exception
	{
		return chart.k().s(axisType,axisIndex);
	}

	/**
	 * Sets if the axis is visible.
	 */
	public void setAxisVisible(short axisType, int axisIndex,boolean visible)
		throws Exception
	{
		this.chart.k().h(axisType,axisIndex,visible);
	}

	/**
	 * Gets the chart series type.
	 */
	public short getSeriesType()
		throws Exception
	{
		return chart.k().q();
	}

	/**
	 * Sets multiple chart series types to be a same type.
	 */
	public void setSeriesType(short type)
		throws Exception
	{
		chart.k().d(type);
	}

	/**
	 * Returns chart series types.
	 */
	public short getSeriesType(int seriesIndex)
		throws Exception
	{
		return chart.k().d(seriesIndex);
	}

	/**
	 * Sets chart series types.
	 */
	public void setSeriesType(int seriesIndex,short type)
		throws Exception
	{
		chart.k().a(seriesIndex,type);
	}

	/**
	 * Gets the data label text.
	 */
	public String getDataLabelText(int seriesIndex,int pointIndex)
		throws Exception
	{
		return chart.k().b(seriesIndex,pointIndex);
	}

	/**
	 * Sets the data label.
	 */
	public void setDataLabelText(int seriesIndex,int pointIndex,String text, boolean bAutomatic)
		throws Exception
	{
		chart.k().a(seriesIndex,pointIndex,text,bAutomatic);
	}

	/**
	 * Assigns the specific series to a specific Y axis.
	 */
	public void setSeriesYAxisIndex(int seriesIndex,int axisIndex)
		throws Exception
	{
		chart.k().e(seriesIndex,axisIndex);
	}

	/**
	 * Returns number of data point for the specific series.
	 */
	public int getDataPointCount(int seriesIndex)
		throws Exception
	{
		return chart.k().b(seriesIndex);
	}

	/**
	 * Return the data point format for specific point.
	 */
	public ChartFormat getDataPointFormat(int seriesIndex,int pointIndex)
		throws Exception
	{
		return new ChartFormat(chart.k().d(seriesIndex,pointIndex));
	}

	/**
	 * Set the data point format for specific point.
	 */
	public void setDataPointFormat(int seriesIndex,int pointIndex,ChartFormat format)
		throws Exception
	{
		chart.k().b(seriesIndex,pointIndex,format.a());
	}

	/**
	 * Returns the legend position.
	 */
	public short getLegendPosition()
	{
		return chart.k().l();
	}

	/**
	 * Set the legend position.
	 */
	public void setLegendPosition(short pos) throws Exception
	{
		chart.k().b(pos);
	}

	/**
	 * Set series stack on or off.
	 */
	public void setPlotGroupStack(int seriesIndex,boolean stacked)
		throws Exception
	{
		// Stacking is set on the plot group of the series at seriesIndex, not on the whole chart
		// as setPlotStacked does.
		chart.m().a().g(seriesIndex).s().a(stacked);
	}

	/**
	 * Gets a pie data point explosion.
	 */
	public int getPieExplosion(int iPointIndex)
		throws Exception
	{
		// Pie explosion reads from the first series only; it is index 0 whatever the number of
		// series.
		return chart.k().c(0,iPointIndex);
	}

	/**
	 * Sets a pie data point explosion.
	 */
	public void setPieExplosion(int iPointIndex,int percent)
		throws Exception
	{
		// Only the first series is changed; iPointIndex picks the slice and percent is its
		// distance.
		chart.k().a(0,iPointIndex,percent);
	}

	/**
	 * Returns if axis is using a log scale.
	 */
	public boolean isLogScale()
		throws Exception
	{
		// Only the first Y axis is checked; charts with a second Y axis need the per-axis calls.
		return chart.k().t(YAxis,0);
	}

	/**
	 * Sets the axis log scale.
	 */
	public void setLogScale(boolean log)
		throws Exception
	{
		chart.k().i(YAxis,0,log);
	}

	/**
	 * Sets the error bars
	 *
	 *@param seriesIndex Zero based series index.
	 *@param x True if x series. Applicable only on scatter charts.
	 *@param errorMode Error mode is the bar that is displayed the row or col at
	 * location.
	 *@param visible Set the visibility. If unset the other parameters can set
	 * the visibility.
	 *@param range Range of the error values.
	 */
	public void setErrorBars(int seriesIndex,boolean x,int errorMode,boolean visible,String range)
		throws Exception
	{
		// Both bars are looked up through the series at seriesIndex, so an out-of-range index
		// fails inside that lookup.
		bq chartData = chart.m();
		A chartSeries = chartData.a();

		di context = chartData.A;
		E engine = context.e();
		// The range text is parsed once, before the mode bits are checked, so both bars share the
		// same parsed reference and a parse failure throws before either bar changes.
		U rangeRef = engine.E().a(range,engine,context,0,0,3211264,null,engine.m().p());

		if ((errorMode & 1) != 0)
		{
			// Bit 1 of errorMode selects one direction of the bar; the bar index is that bit plus
			// 2 when x is false, so with errorMode 1 an X bar uses index 1 and a Y bar uses index
			// 3.
			Z errorBar = chartSeries.g(seriesIndex).b((short)((errorMode & 1) + (x? 0 : 2)));
			// The bar takes the parsed range as its source; the source type 4 set next goes with
			// this range reference.
			errorBar.f = rangeRef;
			errorBar.a((short)4);
			// Visibility is applied last, after the source range and type are in place.
			errorBar.c(visible);
		}

		if ((errorMode & 2) != 0)
		{
			// Bit 2 of errorMode selects the other direction; with errorMode 2 an X bar uses index
			// 2 and a Y bar uses index 4. An errorMode of 3 sets both bars, and 0 sets none.
			Z errorBar = chartSeries.g(seriesIndex).b((short)((errorMode & 2) + (x? 0 : 2)));
			errorBar.f = rangeRef;
			errorBar.a((short)4);
			errorBar.c(visible);
		}
	}

	/**
	 * Sets the error bars
	 *
	 *@param seriesIndex Zero based series index.
	 *@param x True if x series. Applicable only on scatter charts.
	 *@param errorMode Error mode is the bar that is displayed the row or col at
	 * location.
	 *@param visible Set the visibility. If unset the other parameters can set
	 * the visibility.
	 *@param type Source type of the error values.
	 *@param value Error value.
	 */
	public void setErrorBars(int seriesIndex,boolean x,int errorMode,boolean visible,int type,int value)
		throws Exception
	{
		A chartSeries = chart.m().a();

		if ((errorMode & 1) != 0)
		{
			// Same index rule as the range overload: the errorMode bit plus 2 for a Y bar, so X
			// bars use 1 and 2 and Y bars use 3 and 4.
			Z errorBar = chartSeries.g(seriesIndex).b((short)((errorMode & 1) + (x? 0 : 2)));
			a(errorBar,visible,type,value);
		}

		if ((errorMode & 2) != 0)
		{
			Z errorBar = chartSeries.g(seriesIndex).b((short)((errorMode & 2) + (x? 0 : 2)));
			a(errorBar,visible,type,value);
		}
	}

	/**
	 * Applies visibility, source type and error value to one error bar in that order; type is
	 * narrowed to short, so values outside the short range wrap.
	 */
	private void a(Z errorBar,boolean visible,int type,int value)
		throws Exception
	{
		errorBar.c(visible);
		errorBar.a((short)type);
		errorBar.a(value);
	}

	/**
	 * Sets series smooth line or not
	 *
	 *@param seriesIndex series index
	 */
	public void setSeriesSmoothedLine(int seriesIndex)
		throws Exception
	{
		chart.m().a().g(seriesIndex).d(true);
	}

	/**
	 * Sets if the max value is automatically set by the drawing engine.
	 */
	public void setAutoMaximumScale(short axisType,int axisIndex,boolean auto)
		throws Exception
	{
		chart.k().e(axisType,axisIndex,auto);
	}

	/**
	 * Sets if the min value is automatically set by the drawing engine.
	 */
	public void setAutoMinimumScale(short axisType,int axisIndex,boolean auto)
		throws Exception
	{
		chart.k().f(axisType,axisIndex,auto);
	}

	/**
	 * Sets the axis min, max.
	 */
	public void setScaleValueRange(short axisType,int axisIndex,double dMin,double dMax)
		throws Exception
	{
		chart.k().a(axisType,axisIndex,dMin,dMax);
	}

	/**
	 * Sets the axis scale where the two axes cross.
	 *
	 *@param auto Automatically set the axis cross.
	 *@param userCross Value to cross the scale.
	 */
	public void setAxisScaleCrosses(short axisType,int axisIndex,boolean auto, double userCross)
		throws Exception
	{
		chart.k().a(axisType,axisIndex,userCross,auto);
	}

	/**
	 * Gets the value that the other scale axis crosses.
	 */
	public double getAxisScaleCrosses(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().b(axisType,axisIndex);
	}

	/**
	 * Gets scale cross auto.
	 */
	public boolean isAxisScaleCrossAuto(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().m(axisType,axisIndex);
	}

	/**
	 * Returns whether the axis is crossed at its maximum.
	 */
	public boolean isAxisScaleCrossMax(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().o(axisType,axisIndex);
	}

	/**
	 * Sets whether the axis is crossed at its maximum.
	 */
	public void setAxisScaleCrossMax(short axisType,int axisIndex,boolean t)
			throws Exception
	{
		chart.k().b(axisType,axisIndex,t);
	}

	/**
	 * Returns whether the axis is crossed at its minimum.
	 */
	public boolean isAxisScaleCrossMin(short axisType,int axisIndex)
		throws Exception
	{
		// Reads the cross-at-minimum flag directly on the axis data, unlike the cross-at-maximum
		// getter, which goes through the format layer.
		return chart.m().a().a(axisType,axisIndex).o().f;
	}

	/**
	 * Sets whether the axis is crossed at its minimum.
	 *
	 *@param t True if the axis is crossed at its minimum.
	 */
	public void setAxisScaleCrossMin(short axisType,int axisIndex,boolean t)
		throws Exception
	{
		// Writes the field directly, so no change handling in the format layer runs for it.
		chart.m().a().a(axisType,axisIndex).o().f = t;
	}

	/**
	 * Gets if the category scale cross is between ticks.
	 */
	public boolean isCategoryScaleCrossBetween()
		throws Exception
	{
		// Uses CategoryScale, which is 0 and therefore the same number as XAxis, as the axis type
		// with index 0, so only the first category axis is affected.
		return chart.k().n(CategoryScale,0);
	}

	/**
	 * Sets if the category scale cross is between ticks.
	 */
	public void setCategoryScaleCrossBetween(boolean t)
		throws Exception
	{
		chart.k().a(CategoryScale,0,t);
	}

	/**
	 * Writes the chart as a PNG image to the output stream.
	 */
	public void writeChartAsPNG(View book,OutputStream out)
		throws Exception
	{
		new i_2().a(book,this,out);
	}

	/**
	 * Gets whether the chart shows as percentage.
	 */
	public boolean isPercent()
	{
		return chart.k().B();
	}

	/**
	 * Set whether the chart is pie percentage.
	 */
	public void setPercent(boolean percent)
	{
		chart.k().i(percent);
	}

	/**
	 * Gets whether the chart uses varied colors.
	 */
	public boolean isVaryColors()
	{
		return chart.k().D();
	}

	/**
	 * Sets whether the chart uses varied colors.
	 */
	public void setVaryColors(boolean varyColors)
	{
		chart.k().l(varyColors);
	}

	/**
	 * Gets the axis major scale unit.
	 */
	public double getScaleMajorUnit(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().d(axisType,axisIndex);
	}

	/**
	 * Sets the axis major scale unit.
	 */
	public void setScaleMajorUnit(short axisType,int axisIndex,double unit)
		throws Exception
	{
		chart.k().a(axisType,axisIndex,unit);
	}

	/**
	 * Gets the axis minor scale unit.
	 */
	public double getScaleMinorUnit(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().e(axisType,axisIndex);
	}

	/**
	 * Sets the axis minor scale unit.
	 */
	public void setScaleMinorUnit(short axisType,int axisIndex,double unit)
		throws Exception
	{
		chart.k().b(axisType,axisIndex,unit);
	}

	/**
	 * Gets if the scale major unit is automatically calculated.
	 */
	public boolean isScaleMajorUnitAuto(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().q(axisType,axisIndex);
	}

	/**
	 * Sets if the scale major unit is automatically calculated.
	 */
	public void setScaleMajorUnitAuto(short axisType,int axisIndex,boolean unit)
		throws Exception
	{
		chart.k().d(axisType,axisIndex,unit);
	}

	/**
	 * Gets if the minor unit auto.
	 */
	public boolean isScaleMinorUnitAuto(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().r(axisType,axisIndex);
	}

	/**
	 * Sets if the minor unit auto.
	 */
	public void setScaleMinorUnitAuto(short axisType,int axisIndex,boolean unit)
		throws Exception
	{
		chart.k().g(axisType,axisIndex,unit);
	}

	/**
	 * Sets time scale major unit.
	 *
	 *@param majorunit The time unit.
	 *@param majorUnitInterval The time unit interval.
	 */
	public void setTimeScaleMajorUnit(int axisType,int axisIndex,int majorunit,int majorUnitInterval)
		throws Exception
	{
		// The time unit and axis type are narrowed to short; the interval is passed unchanged.
		chart.k().a((short)axisType,axisIndex,(short)majorunit,majorUnitInterval);
	}

	/**
	 * Sets time scale minor unit.
	 *
	 *@param majorunit The time unit.
	 *@param majorUnitInterval The time unit interval.
	 */
	public void setTimeScaleMinorUnit(int axisType,int axisIndex,int majorunit,int majorUnitInterval)
		throws Exception
	{
		chart.k().b((short)axisType,axisIndex,(short)majorunit,majorUnitInterval);
	}

	/**
	 * Sets value scale display unit.
	 */
	public void setValueScaleDisplayUnit(int axisType,int axisIndex,int displayUnit)
		throws Exception
	{
		// A display unit of -1 would be read as the "custom value" marker by
		// setValueScaleDisplayUnitValue; here the custom value is passed as 0.
		chart.k().a((short)axisType,axisIndex,(short)displayUnit,(short)0);
	}

	/**
	 * Sets value scale display unit value.
	 */
	public void setValueScaleDisplayUnitValue(int axisType,int axisIndex,int displayUnitValue)
		throws Exception
	{
		// The unit -1 marks that displayUnitValue is a custom value; it is narrowed to short, so
		// values above 32767 wrap.
		chart.k().a((short)axisType,axisIndex,(short)-1,(short)displayUnitValue);
	}

	/**
	 * Sets the data label type on the plot area format; types 2 and 4 use a
	 * percent number format. Errors are ignored.
	 */
	public void setDataLableType(int type)
	{
		// Any failure is swallowed, so a bad type leaves the plot format unchanged and the caller
		// gets no signal.
		try
		{
			// Types 2 and 4 get a percent format; every other type keeps the source number format
			// with a General fallback.
			boolean percent = type == 2 || type == 4;
			// The plot area format is read, changed and written back, so settings it already holds
			// are kept.
			ChartFormat format = new ChartFormat(chart.k().n());
			format.setDataLabelType((short)type);
			// A percent label is unlinked from the source data, because otherwise the source
			// format would replace the "0%" custom format.
			format.setLinkedToDataSource(!percent);
			format.setCustomFormat(percent ? "0%" : "General");
			chart.k().e(format.a());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Initializes the data source
	 */
	public void initData(RangeRef rangeData1,boolean seriesinrow)
	{
		try
		{
			// The range is rebuilt as text from its corner cells and passed to setLinkRange; a
			// CellException is swallowed, so an invalid range leaves the old link in place without
			// any error.
			setLinkRange(new View().formatRCNr(rangeData1.getCol1(),rangeData1.getRow1(),rangeData1.getCol2(),rangeData1.getRow2(),true),seriesinrow);
		}
		catch (CellException e)
		{
		}
	}

	/**
	 * Returns the number of series.
	 */
	public int getSeriesCount()
	{
		return chart.k().o();
	}

	/**
	 * Returns the axis tick label position.
	 *
	 *@return one of the tick label positions.
	 */
	public short getTickLabelPosition(int axisType,int axisIndex)
		throws Exception
	{
		return chart.k().l((short)axisType,axisIndex);
	}

	/**
	 * Sets the axis tick label position.
	 *
	 *@param position one of the positions
	 *	TickLabelPositionNone
	 *	TickLabelPositionLow
	 *	TickLabelPositionHigh
	 *	TickLabelPositionNextToAxis
	 */
	public void setTickLabelPosition(int axisType,int axisIndex,int position)
		throws Exception
	{
		chart.k().b((short)axisType,axisIndex,(short)position);
	}

	/**
	 * Returns the major tick mark type.
	 */
	public int getAxisScaleTick(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().j(axisType,axisIndex);
	}

	/**
	 * Sets the major tick mark type.
	 */
	public void setAxisScaleTick(short axisType,int axisIndex,int intersect)
		throws Exception
	{
		chart.k().b(axisType,axisIndex,intersect);
	}

	/**
	 * Returns the axis label unit. e.g. if axis is 1 a label is displayed on
	 * every category, if axis is 2, then a unit of two categories will be shown
	 * (every other cat). The label unit is the unit of categories that a tick
	 * label represent.
	 */
	public int getAxisScaleLabelUnit(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().k(axisType,axisIndex);
	}

	/**
	 * Sets the axis label unit. e.g. if axis is 1 a label is displayed on every
	 * category, if axis is 2, then a unit of two categories will be shown
	 * (every other cat). The label unit to the unit of categories that a tick
	 * label represent.
	 */
	public void setAxisScaleLabelUnit(short axisType,int axisIndex,int frequency)
		throws Exception
	{
		// frequency is narrowed to short; 1 labels every category and 2 labels every second one.
		chart.k().c(axisType,axisIndex,(short)frequency);
	}

	/**
	 * Returns if the axis is reversed.
	 *
	 *@return <code>true</code> if reversed, <code>false</code> otherwise.
	 */
	public boolean isAxisScaleReversed(short axisType,int axisIndex)
		throws Exception
	{
		return chart.k().p(axisType,axisIndex);
	}

	/**
	 * Sets if the axis is reversed.
	 *
	 *@param reversed True if the axis is reversed.
	 */
	public void setAxisScaleReversed(short axisType,int axisIndex,boolean reversed)
		throws Exception
	{
		chart.k().c(axisType,axisIndex,reversed);
	}

	/**
	 * Returns the start angle of the pie chart.
	 */
	public int getStartAngle()
		throws Exception
	{
		return chart.k().r();
	}

	/**
	 * Sets the start angle of the pie chart.
	 */
	public void setStartAngle(int i)
		throws Exception
	{
		chart.k().h(i);
	}
}
