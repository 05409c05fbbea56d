package app.sheet;

import com.mirafen.AxisMetrics;
import formula2.Formula2;
import report.ChartModel;

/**
 * Chart series built on a required primary range and an optional secondary range, with a point
 * count and a selected offset.
 */
public class DataSeries extends ChartModel {

	/** The chart */
	private final transient ChartBase chart;
	
	private final RangeRef primary;
	
	/** An alternate source, secondary */
	private RangeRef secondary;
	
	/** Number of data points */
	private int size = 0;
	
	/** The offset index of the currently selected value of the series */
	private int offset = 0;

	private com.mirafen.util.CharBuffer bag = new com.mirafen.util.CharBuffer();
	
	DataSeries(ChartBase chart) {
		this.chart = chart;
		primary = new RangeRef( chart );
	}
	
	/**
	 * Returns the secondary range, or null if there is none.
	 */
	public final Formula2 getPrimary() {
		// Despite the name, this returns the secondary formula.
		return secondary != null ? secondary.getFormula() : null;
	}

	public int getCount() {
		return size;
	}

	/**
	 * Returns the primary range, or null if there is none.
	 */
	public final Formula2 getRange() {
		Formula2 range = null;
		if ( primary != null ) {
			range = primary.getFormula();
		}
		return range;
		
	}

	public int getClampedValue() {

		if ( secondary != null ) {
			// When the secondary cell's J() check returns 1, its value replaces the offset; the
			// result is capped at the count but not at zero.
			if (getCalc().J(secondary.getRow(), secondary.getColumn()) == 1) {
				offset = (int)getCalc().D(secondary.getRow(), secondary.getColumn() );
			}
		}
		
		int ss = getCount();
		if ( offset > ss) {
			offset = ss;
		}
		return offset;
	}

	private AxisMetrics getCalc() {
		return chart.getWorkbook();
	}

	public final boolean isUpdating() {
		return chart.hidden;
	}


	/**
	 * Refreshes the primary and, if present, the secondary range
	 *
	 */
	protected void recalc() {
		primary.refresh();
		if (secondary != null) {
			secondary.refresh();
		}
	}

	public final void setRange(Formula2 i,boolean b) {
		// The secondary range is created on first use; with b set it is recalculated and then
		// given the current offset.
		if (secondary == null) {
			secondary = new RangeRef( chart );
		}
		secondary.setFormula( i );
		if (b) {
			secondary.recalc();
		}
		if (b) {
			secondary.setOffset(offset);
		}
	}

	public final void setCount(int c) {
		size = c;
	}


	/**
	 * Sets the primary range. When mode is set, the count is taken
	 * from the new range.
	 * @param r
	 * @param mode
	 */
	public final void setPrimaryRange(Formula2 r,boolean mode) {
		primary.setFormula( r );
		primary.recalc();
		if (mode) {
			setCount( primary.getPointCount() );
		}
	}

	/**
	 * Sets the offset index. When bounds is set, the value is clamped
	 * to the range from 0 to the number of points.
	 * @param pos
	 * @param bounds
	 */
	public void setOffset(int pos, boolean bounds) {
		// With bounds, a position of 12 when there are 10 points becomes 10, and -3 becomes 0.
		if (  bounds ) {
			if (pos > getCount()) {
				pos = getCount();
			}
			else if (pos < 0) {
				pos = 0;
			}
		}
		offset = pos;
		
		if (secondary != null) {
			try {
				// keeps the catch clause valid for the checked exception
				if (false) {
					throw (com.mirafen.util.CodeException) null;
				}
				secondary.setOffset(offset);
			}
			catch (com.mirafen.util.CodeException e) {
				// If applying the offset fails, the secondary range is dropped.
				secondary = null;
			}
		}
	}
	
	public final void setUpdating(boolean i) {
		chart.hidden = i;
	}

	/**
	 * Index counts only valid ranges, primary first; with an invalid primary, index 0 is the
	 * secondary.
	 */
	protected final Formula2 getRangeAt(int index) {
		int c = 0;
		if ( primary != null ) {
			if ( primary.isValid() && c++ ==index ) {
				return primary.getFormula();
			}
		}
		if ( secondary != null ) {
			if ( secondary.isValid() && c++ ==index ) {
				return secondary.getFormula();
			}
		}
		return null;
	}
	
	protected final ShapeObject getSourceAt(int index) {
		int c = 0;
		if ( primary != null ) {
			if ( primary.isValid() && c++ ==index ) {
				return primary;
			}
		}
		if ( secondary != null ) {
			if ( secondary.isValid() && c++ ==index ) {
				return secondary;
			}
		}
		return null;
	}
	
	protected final int countRanges() {
		int count = 0;
		if ( primary != null ) {
			if ( primary.isValid() ) {
				count++;
			}
		}
		if ( secondary != null ) {
			if ( secondary.isValid() ) {
				count++;
			}
		}
		return count;
	}
}
