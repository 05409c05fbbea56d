package app.sheet;

import com.mirafen.chart.BorderStyle;
import com.mirafen.chart.ChartElement5;
import com.mirafen.chart.ChartObjectBase;
import com.mirafen.chart.ErrorBarValues;
import com.mirafen.chart.FillSettings;
import com.mirafen.chart.PatternFormat;
import com.mirafen.chart.Series;
import com.mirafen.chart.TrendLine;
import com.mirafen.util.CellMatrix;
import com.mirafen.util.ObjectList;
import formula2.Formula2;

/**
 * Collects the settings read for one series entry of a chart and
 * applies them to the series.
 */
class ChartObjectHandle {

	// The kind this entry applies to; set when the entry is committed.
	short kind;

	// The reader this entry belongs to.
	private final ChartRecordReader reader;

	// The series entry bound by bindSeries().
	Series seriesEntry;

	// The index of the series whose formats are used, if found.
	int seriesIndex;

	// The name and references of the series, created on demand.
	SeriesGroup series;

	// Indicates that the axis option has been set.
	boolean axisSet;
	/**
	 * Each flag makes the first matching setting win; later matches for the same entry are
	 * ignored.
	 */
	boolean areaSet;
	boolean legendSet;
	boolean gridSet;

	// Indicates that the title text has been set.
	boolean textSet;

	// The point created by createAxis().
	TrendLine axis;

	// ---------------- Format tables ------------- //

	CellMatrix secondaryFormat;
	/**
	 * The tables stay null until formatFor() creates them.
	 */
	CellMatrix primaryFormat;
	CellMatrix tertiaryFormat;

	// ============================================================= //
	//                       Internal Methods                        //
	// ============================================================= //

	/**
	 * Commits this entry to the reader and sets its kind.
	 */
	final void setKind(short kind) {
		// Without a bound series nothing is committed and kind keeps its old value, which is 0
		// until the first commit.
		if (seriesEntry != null) {

			// The entry is stored at the reader's current entry count.
			commitCell();

			// Linking happens only when it is enabled and a group was created by setTitleText() or
			// setSeriesRef().
			if (reader.view.isLinkEnabled() && series != null)
				reader.view.data.insertRow(series, seriesEntry.getFont());

			reader.handles.add(this);

			// The *IfMatch methods compare against this kind.
			this.kind = kind;
		}
	}

	/**
	 * Stores the series entry in the chart's series list at the reader's
	 * entry count, growing the list if needed.
	 */
	private final void commitCell() {
		int row = reader.getEntryCount();
		ObjectList aux = reader.chart.getSeriesList();
		if (row >= reader.chart.getSeriesListSize()) {
			// For example, with 2 series and row 4 the list grows to 5 entries, and only index 4
			// is set here.
			aux.resize(row + 1, true);
		}
		aux.set(row, seriesEntry);
	}

	/**
	 * Sets the axis type if the axis option is not set yet and 'index'
	 * matches the kind of this entry.
	 *
	 * @param value the axis type.
	 * @param index the kind to match.
	 */
	final void setKindIfMatch(short value, short index) {
		if (!axisSet) {
			if (index == kind)
				setKindValue(value);
		}
	}

	final void applyAreaIfMatch(FillSettings settings, short index) {
		if (!areaSet) {
			if (index == kind)
				setArea(settings);
		}
	}

	final void applyGridIfMatch(PatternFormat settings, short index) {
		if (!gridSet) {
			if (index == kind)
				setGrid(settings);
		}
	}

	final void applyLegendIfMatch(BorderStyle settings, short index) {
		if (!legendSet) {
			if (index == kind)
				setLegend(settings);
		}
	}

	/**
	 * Sets the title text of the series if series linking is enabled and
	 * the name has no reference.
	 */
	final void setTitleText(String text) {
		if (reader.view.isLinkEnabled()) {

			// Make sure that there is a SeriesGroup for this shape.
			ensureSeries();

			// Mark that there is a text entry for this object.
			textSet = true;

			// A name that is bound to a reference keeps it; textSet is still marked true, so
			// getText() returns the name text.
			if (series.refAt(0) == null) {
				series.setText(text);
			}
		}
	}

	final void applyToIfMatch(ChartElement5 object, short index) {

		// Add the series to the object if the kinds match.
		if (index == kind)
			object.addItem(seriesEntry);
	}

	/**
	 * Binds this entry to the chart's series at 'chartIndex'.
	 */
	final Series bindSeries(int chartIndex, int seriesIdx) {

		// Each call replaces the bound series.
		seriesEntry = reader.chart.newSeries(chartIndex);

		seriesIndex = seriesIdx;

		// Return the result of the binding.
		return seriesEntry;
	}

	/**
	 * Ensure series group exists.
	 */
	private final void ensureSeries() {
		if (series == null) {
			series = reader.view.data.newRow();
		}
	}

	// ============================================================= //
	//                           AxisBox                             //
	// ============================================================= //

	/**
	 * Returns the visuals of the point at 'axis', or for -1 those of the
	 * created point or of the series.
	 */
	final ChartObjectBase axisAt(int axis) {

		// If no point specified...
		if (axis == -1) {
			// The point created by createAxis() takes precedence over the series visuals.
			return this.axis == null ? seriesEntry.visuals : this.axis.renderer;
		} else {
			return seriesEntry.getPointAt(axis).renderer;
		}
	}

	/**
	 * Returns the name text if a title text was set, else null.
	 */
	private final String getText() {
		// When textSet is true, series is never null, because setTitleText() creates the group
		// before setting the flag.
		return textSet ? series.primaryText() : null;
	}

	/**
	 * Returns the format table for 'i' (1 to 3), created on demand,
	 * or null.
	 */
	final CellMatrix formatFor(short i, int hint) {
		// Only 1 to 3 have tables, and 'hint' matters only when a table is first created.
		switch (i) {
		case 1:
			if (primaryFormat == null) {
				primaryFormat = new CellMatrix();
				primaryFormat.resize(1, hint);
			}
			return primaryFormat;
		case 2:
			if (secondaryFormat == null) {
				secondaryFormat = new CellMatrix();
				secondaryFormat.resize(1, hint);
			}
			return secondaryFormat;
		case 3:
			if (tertiaryFormat == null) {
				tertiaryFormat = new CellMatrix();
				tertiaryFormat.resize(1, hint);
			}
			return tertiaryFormat;
		default:
			return null;
		}
	}

	/**
	 * Returns the format 'i' of the series found by seriesIndex (or of
	 * the bound series), enabled and bound to the bound series.
	 */
	final ErrorBarValues newFormatFor(short i) {

		// If no series is found for seriesIndex, the bound series is used.
		Series m = reader.findSeries(seriesIndex);
		if (m == null)
			m = seriesEntry;

		ErrorBarValues o = m.getFontByNumber(i);

		// The format is enabled and bound to the bound series even when it is taken from another
		// series.
		o.enabled = true;

		o.bindTo(seriesEntry);
		return o;
	}

	/**
	 * Adds a point to the series found by seriesIndex (or to the bound
	 * series), loads its settings and text and keeps it in 'axis'.
	 *
	 * @return the new point.
	 */
	final TrendLine createAxis() {
		Series m = reader.findSeries(seriesIndex);
		if (m == null)
			m = seriesEntry;

		// The point is added to the found series, but its settings come from the bound series.
		axis = m.getMarkerAt(m.addPoint());

		axis.loadSettings(seriesEntry);
		// Without a title text, null is passed and the second flag is true.
		axis.setText(getText(), !textSet, false);

		return axis;
	}

	/**
	 * Set the axis type of the series.
	 */
	final void setKindValue(short axis) {

		seriesEntry.formatList.getTextForEdit().lineType = axis;

		markAxisSet();
	}

	/**
	 * Mark that the axis option information has been set for this object.
	 */
	final void markAxisSet() {
		axisSet = true;
	}

	/**
	 * Applies the area settings to the series.
	 */
	final void setArea(FillSettings area) {
		seriesEntry.format.fillFormat.copyFrom(area);

		markAreaSet();
	}

	/**
	 * Mark that the area option information has been set for this object.
	 */
	final void markAreaSet() {
		areaSet = true;
	}

	/**
	 * Applies the border settings to the series.
	 */
	final void setLegend(BorderStyle legend) {
		seriesEntry.format.textFormat.copyFrom(legend);

		markLegendSet();
	}

	/**
	 * Mark that the legend option information has been set for this object.
	 */
	final void markLegendSet() {
		legendSet = true;
	}

	final void setGrid(PatternFormat grid) {
		seriesEntry.patterns.copyFrom(grid);

		markGridSet();
	}

	final void markGridSet() {
		gridSet = true;
	}

	/**
	 * Sets the reference of slot 'index' if series linking is enabled.
	 */
	final void setSeriesRef(int index, Formula2 f) {
		if (reader.view.isLinkEnabled()) {

			// Make sure that there is a SeriesGroup for this shape.
			ensureSeries();

			series.setRefAt(index, f);
		}
	}

	/**
	 * Shrinks the table's row by the number of trailing empty entries in it.
	 */
	private final void trimFormat(short i, CellMatrix table) {
		if (table != null) {
			int n = 0;
			// Only trailing empty entries are counted; a row of 5 ending in 2 empty entries
			// shrinks to 3.
			for (int j = table.cells[0].length - 1; j >= 0; j--)
				if (table.cells[0][j].isEmpty())
					n++;
				else
					break;
			if (n > 0)
				table.resize(1, table.cells[0].length - n);
		}
	}

	/**
	 * Trims the three format tables.
	 */
	final void applyFormats() {
		// Null tables are skipped, so tables that formatFor() never created are left as they are.
		trimFormat((short) 2, secondaryFormat);
		trimFormat((short) 1, primaryFormat);
		trimFormat((short) 3, tertiaryFormat);
	}

	// ============================================================= //
	//                          Constructor                          //
	// ============================================================= //

	/**
	 * Constructor
	 */
	ChartObjectHandle(ChartRecordReader chart) {
		this.reader = chart;
	}
}
