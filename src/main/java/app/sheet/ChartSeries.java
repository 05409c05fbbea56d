package app.sheet;

import com.mirafen.chart.SheetModel;
import com.mirafen.chart.Toggleable;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import app.format.CellFormat3;

/**
 * Chart part of a data series: holds the name cell, the header and
 * footer cells, the page cells and the cell groups of the series.
 */
public class ChartSeries extends ChartPart implements Toggleable {

	// ============================================================= //
	//                        Data Tables                            //
	// ============================================================= //

	/**
	 * The page cells of the series, created on demand.
	 */
	private ObjectList pageCells; // ObjectList<CellContext>

	/**
	 * The name cell.
	 */
	private CellContext allValues;

	/**
	 * The header cell (cell set 0).
	 */
	private CellContext headerCell;

	/**
	 * The footer cell (cell set 2).
	 */
	private CellContext footerCell;

	/**
	 * Groups of cell lists copied out by fillData().
	 */
	private ObjectList spanGroups; // ObjectList<ObjectList<CellContext>>

	/**
	 * Row cell groups; the first one supplies getColumn().
	 */
	private ObjectList rowGroups; // ObjectList<ObjectList<CellContext>>

	/**
	 * Cell group tables read by getSlice() and getCountAt().
	 */
	private ObjectList cellGroups; // ObjectList<ObjectList<CellContext>>

	/**
	 * The series label.
	 */
	String label;

	/**
	 * Flag to indicate if this object is set to be visible.
	 */
	public boolean visible;

	/**
	 * Cached class object of com.mirafen.util.CellContext.
	 */
	static Class cellClass;

	/**
	 * Constructor.
	 */
	ChartSeries(SheetEngine v) {

		// Initialize the super class fields.
		super (v);

		// Initialize data tables.
		pageCells = new ObjectList();
		// The group tables start empty, so getSize() returns 0 and fillData() sizes the
		// destination to zero groups until groups are added.
		spanGroups = new ObjectList();
		rowGroups = new ObjectList();
		cellGroups = new ObjectList();

		// Initialize the name, header and footer cells.
		allValues = new CellContext();
		headerCell = new CellContext();
		footerCell = new CellContext();

		// The label stays null until it is assigned elsewhere.
		label = null;
	}

	/**
	 * Copy constructor.
	 */
	protected ChartSeries(ChartSeries i_chart, Scope q) {

		// Call the super class.
		super (i_chart, q);

		// Transfer the series fields.
		copyFields(i_chart, q);
	}

	/**
	 * Returns a copy of the object for the given scope.
	 */
	public final TransientNode createCopy(Scope q) {
		return new ChartSeries(this, q);
	}

	/**
	 * Copies the object.
	 *
	 * @param l the object to copy from (a ChartSeries).
	 * @param q the copy scope.
	 */
	public final void copyFrom(Copyable l, Scope q) {

		// Cast to receive the right object type.
		ChartSeries source = (ChartSeries)l;

		// Call the super class to transfer its fields.
		super.copyFrom(l, q);

		// Transfer the series fields.
		copyFields(source, q);
	}

	// Transfers copies of the series fields from 'source'.
	private final void copyFields(ChartSeries source, Scope q) {
		pageCells = (ObjectList)source.pageCells.duplicate2(q);
		allValues = (CellContext)source.allValues.duplicate2(q);
		headerCell = (CellContext)source.headerCell.duplicate2(q);
		footerCell = (CellContext)source.footerCell.duplicate2(q);
		spanGroups = (ObjectList)source.spanGroups.duplicate2(q);
		rowGroups = (ObjectList)source.rowGroups.duplicate2(q);
		cellGroups = (ObjectList)source.cellGroups.duplicate2(q);
		label = source.label;
		visible = source.visible;
	}

	/**
	 * Returns the text of the cell in the given cell set and column.
	 */
	public final String formatValue(short cells, int column) throws RangeException {

		// Every cell access is bracketed by refreshSheet() before it and updateSheet() after it;
		// keep reads and writes between the two calls.
		refreshSheet();
		try {

			// Output to a buffer.
			CharBuffer buf = new CharBuffer();

			// Write the cell's text into the buffer.
			cellAt(cells, column).render(buf, getMetrics());

			// Convert the string buffer to a string.
			String value = buf.toString();

			// Return the string.
			return value;
		} finally {
			updateSheet();
		}
	}

	/**
	 * Returns the text of the name cell.
	 */
	public final String getText() {

		refreshSheet();

		// Output to a buffer.
		CharBuffer buf = new CharBuffer();

		// Write the cell's text into the buffer.
		allValues.render(buf, getMetrics());

		// Convert the string buffer to a string.
		String value = buf.toString();

		updateSheet();

		// Return the string.
		return value;
	}

	/**
	 * Returns the part type (1).
	 */
	public final short getType() {
		// The part type of a series is always 1.
		return 1;
	}

	/**
	 * Sets the value of the cell.
	 *
	 * @param cells the cell set (0 = header, 1 = page cells, 2 = footer).
	 * @param column the index of the cell in that set.
	 */
	public final void setValue(short cells, int column, String value) throws RangeException {

		refreshSheet();
		try {

			// cellAt() throws RangeException for a bad cell set or column before prepareCell() or
			// setText() run, so the cell is left unchanged.
			CellContext cell = cellAt(cells, column);

			// Make sure the cell's format is set up.
			prepareCell(cells, column);

			// Set the value in the cell.
			cell.setText(value);

			// Mark that the chart has been changed.
			markChanged();
		} finally {
			updateSheet();
		}
	}

	/**
	 * Refreshes the chart model.
	 */
	public final void refresh() throws CodeException {
		getChartModel().applyChartType(393472);
	}

	/**
	 * Sets the name for this object.
	 */
	public final void setName(String s) {

		refreshSheet();

		// Set the value.
		allValues.setText(s);

		// Mark that the chart has been changed.
		markChanged();

		updateSheet();
	}

	/**
	 * Fills in the data for this series into the table passed in.
	 */
	public final void fillData(ObjectList d) {

		// Variable to hold the current group index.
		int i;

		// Get the number of data groups for this series.
		int n_groups = spanGroups.getSize();

		// There must be the same number of groups in this series
		// as in the input.
		ensureSize(d, cellClass == null ? (cellClass = com.mirafen.util.CellContext.class) : cellClass, n_groups);

		// Loop through the source data and copy it to the destination data set.
		for (i = 0; i < n_groups; i++) {

			// Destination group.
			ObjectList dst = (ObjectList)d.get2(i);

			// Source group.
			ObjectList src = (ObjectList)spanGroups.get2(i);

			// Get the number of rows.
			int n_rows = src.getSize();

			// Resize the rows.
			dst.resize(n_rows, true);

			// Loop through for all row in the source.
			for (int j = 0; j < n_rows; j++) {
				// dst was resized to n_rows just above, so every index j written here is in range.
				dst.set(j, src.get2(j));
			}
		}
	}

	/**
	 * Returns the cell for <code>column</code> of cell set <code>type</code>.
	 * Cell set 0 gives the footer cell, cell set 2 gives null, any other
	 * set gives the page cell at <code>column</code>.
	 */
	public final CellContext getValues(short type, int column) {
		// The numbering here differs from cellAt(): set 0 gives the footer cell, not the header
		// cell, and set 2 gives null, not the footer cell.
		switch(type) {
		case 0:
			return footerCell;
		case 2:
			return null;
		default:
			// Any other set, including 1, returns a page cell, and pageCellAt() grows the list, so
			// a large column creates blank cells.
			return pageCellAt(column);
		}
	}

	/**
	 * Returns a cell of the specified cell group.
	 */
	public final CellContext getSlice(int idx, int column, int key) {
		// 'idx' picks the group and 'column' picks the cell in that group.
		return (CellContext)getCellGroup(idx).get2(column);
	}

	/**
	 * Get the size of the specified cell group.
	 */
	public final int getCountAt(int key) {
		return getCellGroup(key).getSize();
	}

	/**
	 * Get the number of cell groups.
	 */
	public final int getSize() {
		return cellGroups.getSize();
	}

	/**
	 * Returns the cell at 'column' of the first row group, or a new cell
	 * holding the chart model's label if there is none.
	 */
	public final CellContext getColumn(int column) {
		// The fallback cell is used when there is no first row group or it holds null at 'column'.
		CellContext cell = rowGroups.getSize() > 0 ? (CellContext)getRowGroup(0).get2(column) : null;
		if (cell == null) {
			cell = new CellContext();
			// The new cell is never stored, so each call returns a fresh CellContext.
			cell.setText(getChartModel().getLabel(column));
		}
		return cell;
	}

	/**
	 * Get the name cell.
	 * @return CellContext
	 */
	public final CellContext getAllValues() {
		return allValues;
	}

	/**
	 * Refresh state; does nothing for a series.
	 */
	public final void clearAll() {
	}

	/**
	 * Returns true: a series that holds its own values is always plotted.
	 */
	public final boolean isVisibleAt(int index) {
		return true;
	}

	/**
	 * Returns true if the chart is active.
	 */
	public final boolean isActive() {
		// Returns the visibility flag.
		return visible;
	}

	/**
	 * Does nothing for a series.
	 */
	final void recalc() {
	}

	// ============================================================= //
	//                      Internal Methods                         //
	// ============================================================= //

	// Returns the cell for cellSet and 'column'; the cases fall through.
	private final CellContext cellAt(short cellSet, int column) throws RangeException {
		// Because the cases fall through, set 0 with a nonzero column fails the footer test and
		// reaches the page-cell test. With 5 columns, cellAt(0, 3) returns page cell 3, and
		// cellAt(2, 0) returns the footer cell.
		switch (cellSet) {
		case 0:
			if (column == 0)
				return headerCell;
		case 2:
			if (column == 0)
				return footerCell;
		case 1:
			// The bound is the column count of the chart settings, not the current size of
			// pageCells, which pageCellAt() grows as needed.
			if (column >= 0 && column < getChartSettings().getGroupCount())
				return pageCellAt(column);
		}

		// Other sets, such as 3, and columns outside the range end here.
		throw new RangeException(RangeException.ERR_NOT_ALLOWED);
	}

	// Sets up the format of a cell that has not been initialized yet.
	// This is used by setValue().
	private final void prepareCell(short cellSet, int column) {

		SheetModel sm = getChartSettings().getSeriesByType(cellSet, column);

		// This means they haven't been initialized yet.
		if (sm.isVisible() && !sm.title.isSet) {

			// The format is set up only while the style is still uninitialized, so values set
			// later are not reset.
			CellFormat3 fmt = sm.title.borders;

			// Sets the cell hidden flag off.
			fmt.setFormulaHidden(false);

			fmt.setPatternType(2);
		}
	}

	// Returns the cell group table at 'i'.
	private final ObjectList getCellGroup(int i) {
		return (ObjectList)cellGroups.get2(i);
	}

	// Returns the row group table at 'i'.
	private final ObjectList getRowGroup(int i) {
		return (ObjectList)rowGroups.get2(i);
	}

	// Returns the page cell at 'column'.  The list is increased in
	// size if 'column' is out of range.
	private final CellContext pageCellAt(int column) {
		// For example, with 3 page cells and column 5 the list grows to 6, and indexes 3 to 5 each
		// get a new CellContext.
		if (column >= pageCells.getSize())
			growPageCells(column + 1);
		return (CellContext)pageCells.get2(column);
	}

	// Increase the size of the pageCells list.
	private final void growPageCells(int newSize) {
		int i = pageCells.getSize();
		// When the size already matches, nothing is resized or created.
		if (i != newSize) {
			pageCells.resize(newSize, true);
			while (i < newSize) {
				pageCells.set(i++, new CellContext());
			}
		}
	}

	// Wrapper for Class.forName() that rethrows a missing class
	// as NoClassDefFoundError.
	static final Class loadClass(String qname) {
		try {
			return Class.forName(qname);
		} catch (ClassNotFoundException x) {
			// The checked exception becomes an Error, so callers such as fillData() need no throws
			// clause.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
