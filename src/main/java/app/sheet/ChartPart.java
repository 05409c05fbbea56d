package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.CalcEngine;
import com.mirafen.Workbook;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartDataSource;
import com.mirafen.chart.ChartModel3;
import com.mirafen.util.CellContext;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.ThreadContext;

/**
 * Base of the data parts of a chart object on a sheet, the chart's data source. The part reaches
 * the chart document, the sheet, its workbook and the workbook's calc engine through the chart
 * object that owns it.
 */
abstract class ChartPart extends ObjectBase implements ChartDataSource {

	/**
	 * The chart object this part belongs to.
	 */
	SheetEngine owner;

	/**
	 * Set when the linked ranges must be resolved again.
	 */
	boolean needsRecalc;

	/**
	 * Constructor.
	 */
	ChartPart(SheetEngine owner) {
		this.owner = owner;
		// A new part has not resolved its linked ranges yet.
		needsRecalc = true;
	}

	/**
	 * Copy constructor.
	 */
	protected ChartPart(ChartPart other, Scope q) {
		super(other, q);
		// A copy belongs to the same chart object as its source.
		owner = other.owner;
	}

	/**
	 * Locks the workbook. Every read or write of the part's cells comes after this call and
	 * before updateSheet().
	 */
	final void refreshSheet() {
		// Pair each call with updateSheet, as SheetEngine.getSubtitle does.
		sheet().getWorkbook().flushBuffers();
	}

	/**
	 * Releases the lock that refreshSheet() took.
	 */
	final void updateSheet() {
		sheet().getWorkbook().finish();
	}

	/**
	 * The data has changed: the linked ranges are resolved again and the chart reclassifies its
	 * data on its next refresh.
	 */
	final void markChanged() {
		needsRecalc = true;
		// Both steps are needed: needsRecalc has the links resolved again, and markAllDirty has
		// the chart reclassify.
		getChartModel().markAllDirty();
	}

	/**
	 * Returns true for the charts whose series take their x values from the sheet (scatter and
	 * bubble).
	 */
	final boolean isBusy() {
		return getChartModel().isXYType();
	}

	/**
	 * Returns true for the charts whose series have a third range, the bubble sizes.
	 */
	final boolean isReady() {
		return getChartModel().isScatterVariant();
	}

	/**
	 * Returns the sheet the chart stands on.
	 */
	final AxisMetrics sheet() {
		return owner.sheet;
	}

	/**
	 * Returns the chart document.
	 */
	final ChartCore getChartModel() {
		return owner.document;
	}

	/**
	 * Returns the series groups of the chart document, which hold the axes.
	 */
	final ChartModel3 getChartSettings() {
		return getChartModel().seriesGroups;
	}

	/**
	 * Returns the calc engine that parses, resolves and writes the linked references.
	 */
	final CalcEngine getCalcSettings() {
		return sheet().getWorkbook().getCalc();
	}

	/**
	 * Returns the workbook the references are written against.
	 */
	final Workbook getSheetSettings() {
		return sheet().getWorkbook();
	}

	/**
	 * Returns the workbook's context, which formats cell values as text.
	 */
	final ThreadContext getMetrics() {
		return sheet().getWorkbook().getFormat();
	}

	/**
	 * Returns the default value of point 'i' (i + 1), used where a series has no values of its
	 * own.
	 */
	final CellContext getPointData(int i) {
		return getChartModel().getValueSlot(i);
	}

	/**
	 * Fills the table of category cells that the chart's axes read.
	 */
	public abstract void fillData(ObjectList data);

	public final ObjectList fillRange(short kind, int count, ObjectList result) {
		// The value axis (kind 1), and the x axis of a scatter or bubble chart (a value axis in the
		// categories' place), have no label cells of their own on a sheet: they label their ticks.
		if (kind == 1 || kind == 0 && isBusy()) {
			result.resize(0, false);
			return result;
		}
		// Categories (kind 0 on a chart that is not XY), and any kind other than 1 and 2, go to
		// the subclass's table.
		if (kind != 2) {
			fillData(result);
			return result;
		}
		// The series axis (kind 2) lists the series, each by its first cell, the name a series takes (getColumn).
		ObjectList row = new ObjectList();
		// A single row with one cell per series, in series order.
		row.resize(getSize(), false);
		for (int i = 0; i < getSize(); i++)
			row.set(i, getColumn(i));
		// The result is cut to that one row; whatever it held before is dropped, and the same list
		// is returned.
		result.resize(1, false);
		result.set(0, row);
		return result;
	}

	/**
	 * Returns the part as the data source the chart document reads.
	 */
	ChartDataSource asChartPart() {
		return this;
	}
}
