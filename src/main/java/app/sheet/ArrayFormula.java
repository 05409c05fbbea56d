/*
 * Keeps a chart's series as a list of row groups, each holding linked cell ranges in numbered
 * slots, alongside four standalone slots and a growable list of extra cells. Reference text given
 * to applyFormula passes through parseReference, resolveRange and applyFormulaList, which calls
 * fillRange per area to split it into one row per slice with optional label and shared header
 * ranges. buildFormulaText goes the other way, merging adjacent rows back into one area and
 * formatting it. Most public accessors bracket their work with refreshSheet and updateSheet, the
 * latter in finally blocks where the body can throw. clearAll rebuilds the rows when mainCell's
 * resolved region changes, and formulaAt, shapeAt and getLinkCount walk the linked slots in one
 * shared order.
 */
package app.sheet;

import com.mirafen.AxisMetrics;
import com.mirafen.CalcEngine;
import com.mirafen.CellArea;
import com.mirafen.CellException;
import com.mirafen.CellRef2;
import com.mirafen.CellRegion;
import com.mirafen.CellRegion2;
import com.mirafen.Workbook;
import com.mirafen.chart.ChartCore;
import com.mirafen.chart.ChartDataSource;
import com.mirafen.chart.ChartModel3;
import com.mirafen.chart.SheetModel;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.EvaluationException;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import app.format.CellFormat3;
import formula2.CellRange;
import formula2.Formula2;
import formula2.RecalcEngine;

public class ArrayFormula extends ChartPart
{
	/**
	 * mainCell, topCell, leftCell and cornerCell live outside the row list; formulaAt, shapeAt and
	 * getLinkCount visit them in this order before the extra cells and the rows.
	 */
	SeriesSlot mainCell;
	SeriesSlot topCell;
	SeriesSlot leftCell;
	SeriesSlot cornerCell;
	/**
	 * Extra slots addressed by index; getOrCreateCell grows this list with fresh SeriesSlot
	 * objects up to the requested index.
	 */
	ObjectList cells;
	/**
	 * Chooses the walk direction in fillRange: when true each row takes a slice at a successive
	 * left position, otherwise at a successive top position. Written by fillRange,
	 * buildFormulaText and applyTextFormula.
	 */
	boolean transposed;
	/**
	 * One SeriesGroup per series. Slot 1 holds the row's data range, slot 0 an optional range
	 * beside it, and slot 2 a range that applyFormulaList and propagateFormula share across rows
	 * through the head row at index 0.
	 */
	private ObjectList rows;
	/**
	 * Holds the CellContext class object once fillData first needs it.
	 */
	static Class cachedClass;

	/**
	 * Starts with no rows and no extra cells; each of the four standalone slots is built with a
	 * reference to this object.
	 */
	ArrayFormula(SheetEngine engine)
	{
		super(engine);
		mainCell = new SeriesSlot(this);
		topCell = new SeriesSlot(this);
		leftCell = new SeriesSlot(this);
		cornerCell = new SeriesSlot(this);
		cells = new ObjectList();
		rows = new ObjectList();
	}

	protected ArrayFormula(ArrayFormula other, Scope scope)
	{
		super(other, scope);
	}

	public final TransientNode duplicate2(Scope scope)
	{
		return new ArrayFormula(this, scope);
	}

	/**
	 * Each slot and both lists are copied through Limits.copyWith with the same scope; the source
	 * is cast to ArrayFormula, so any other Copyable type fails with ClassCastException.
	 */
	public final void copyFrom(Copyable source, Scope scope)
	{
		super.copyFrom(source, scope);
		ArrayFormula other = (ArrayFormula)source;
		mainCell = (SeriesSlot)Limits.copyWith(other.mainCell, scope);
		topCell = (SeriesSlot)Limits.copyWith(other.topCell, scope);
		leftCell = (SeriesSlot)Limits.copyWith(other.leftCell, scope);
		cornerCell = (SeriesSlot)Limits.copyWith(other.cornerCell, scope);
		cells = (ObjectList)Limits.copyWith(other.cells, scope);
		rows = (ObjectList)Limits.copyWith(other.rows, scope);
		transposed = other.transposed;
		// A copy always recomputes on the next clearAll, because its references must be
		// resolved again in the new scope.
		needsRecalc = true;
	}

	/**
	 * Refuses to grow past 255 rows: with 255 present the call throws before anything changes.
	 * release2 runs on the list after the add, as removeRowAt and applyFormulaList also do after
	 * changing rows.
	 */
	public final void addRow() throws EvaluationException
	{
		if (getSize() >= 255)
			throw new EvaluationException();
		refreshSheet();
		rows.addItem(newRow());
		rows.release2();
		markChanged();
		updateSheet();
	}

	/**
	 * The slot is looked up through resolveCell, so an unknown slot or index throws
	 * RangeException; updateSheet sits in finally so the refresh and update calls stay paired even
	 * then.
	 */
	public final String formatValue(short slot, int index) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesSlot slotObj = resolveCell(slot, index);
			String result = slotObj.textOrDefault(false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Reads the head row's slot 2, which is allowed only while isBusy() is false; getSecondFormula
	 * reads slot 2 per row under the opposite condition.
	 */
	public final String getMainFormula() throws EvaluationException
	{
		refreshSheet();
		try
		{
			checkNotBusy();
			String result = getHeadCell().formulaText(false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Same lookup as getMainFormula, passing true to formulaText instead of false.
	 */
	public final String getMainText() throws EvaluationException
	{
		refreshSheet();
		try
		{
			checkNotBusy();
			String result = getHeadCell().formulaText(true);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * The index is checked against the current row count before textOrFallback sees it, so any
	 * index outside 0 to getSize()-1 throws RangeException.
	 */
	public final String getRowFormula(int index) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			String result = row.textOrFallback(index, false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	public final String getRowText(int index) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			String result = row.textOrFallback(index, true);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Reads topCell, the slot written by setName; there is no try block because nothing here is
	 * declared to throw.
	 */
	public final String getText()
	{
		refreshSheet();
		String result = topCell.textOrDefault(false);
		updateSheet();
		return result;
	}

	/**
	 * Per-row slot 2 is readable only while isBusy() is true; otherwise EvaluationException is
	 * thrown before the index is checked.
	 */
	public final String getSecondFormula(int index) throws RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkBusy();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(2);
			String result = cell.formulaText(false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	public final String getSecondText(int index) throws RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkBusy();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(2);
			String result = cell.formulaText(true);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Slot 1 holds the row's data range and needs no state check, unlike slots 2 and 3.
	 */
	public final String getFirstFormula(int index) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(1);
			String result = cell.formulaText(false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	public final String getFirstText(int index) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(1);
			String result = cell.formulaText(true);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Slot 3 access requires isReady(); checkMutable throws EvaluationException otherwise, before
	 * the index check.
	 */
	public final String getThirdFormula(int index) throws RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkMutable();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(3);
			String result = cell.formulaText(false);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	public final String getThirdText(int index) throws RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkMutable();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(3);
			String result = cell.formulaText(true);
			return result;
		}
		finally
		{
			updateSheet();
		}
	}

	public final short getType()
	{
		return 0;
	}

	public final boolean isTransposed()
	{
		refreshSheet();
		boolean result = transposed;
		updateSheet();
		return result;
	}

	/**
	 * checkRow rejects every index on an empty list, so removeRowAt only receives the index of an
	 * existing row; the matching chart series is dropped there too.
	 */
	public final void removeRow(int index) throws RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkRow(index);
			if (getSize() < 1)
				throw new EvaluationException();
			removeRowAt(index);
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * resolveCell runs first so a bad slot or index throws before ensureEditable can touch the
	 * axis title format; only then is the text stored.
	 */
	public final void setValue(short slot, int index, String text) throws RangeException
	{
		refreshSheet();
		try
		{
			SeriesSlot cell = resolveCell(slot, index);
			ensureEditable(slot, index);
			cell.setNamedRef(text, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Writes the head row's slot 2 and then copies that reference into slot 2 of every other row
	 * through propagateFormula, so all series keep one shared range. Refused while isBusy() is
	 * true.
	 */
	public final void setMainFormula(String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkNotBusy();
			getHeadCell().applyNamedRef(formula, false, true, true, true);
			propagateFormula();
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Same as setMainFormula except that applyNamedRef receives true as its second argument, as in
	 * the other Array setters.
	 */
	public final void setMainArrayFormula(String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkNotBusy();
			getHeadCell().applyNamedRef(formula, true, true, true, true);
			propagateFormula();
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Replaces all rows with ones built from the reference text; flag becomes transposed and
	 * fillRange keeps it. When parsing yields null or the range cannot be copied into a region,
	 * applyTextFormula returns quietly and markChanged still runs.
	 */
	public final void applyFormula(String formula, boolean flag) throws CellException
	{
		refreshSheet();
		try
		{
			applyTextFormula(formula, flag, false, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Differs from applyFormula only in passing true as sheetQualified.
	 */
	public final void applyFormulaToSheet(String formula, boolean flag) throws CellException
	{
		refreshSheet();
		try
		{
			applyTextFormula(formula, flag, true, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Writes slot 0 of the row, the range buildFormulaText expects to sit next to the row's data
	 * range.
	 */
	public final void setRowFormula(int index, String text) throws RangeException
	{
		refreshSheet();
		try
		{
			rowChecked(index).slotAt(0).setNamedRef(text, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	public final void setRowFormulaArray(int index, String text) throws RangeException
	{
		refreshSheet();
		try
		{
			rowChecked(index).slotAt(0).setNamedRef(text, true);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	public final void setName(String name)
	{
		refreshSheet();
		topCell.setNamedRef(name, false);
		markChanged();
		updateSheet();
	}

	/**
	 * Like getSecondFormula, allowed only while isBusy() is true; the fourth applyNamedRef
	 * argument is false here and true in setMainFormula.
	 */
	public final void setSecondFormula(int index, String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkBusy();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(2);
			cell.applyNamedRef(formula, false, true, false, true);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	public final void setSecondFormulaArray(int index, String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkBusy();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(2);
			cell.applyNamedRef(formula, true, true, false, true);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Slot 1 setters pass false as the last applyNamedRef argument where the slot 2 and slot 3
	 * setters pass true.
	 */
	public final void setFirstFormula(int index, String formula) throws CellException, RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(1);
			cell.applyNamedRef(formula, false, true, false, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	public final void setFirstFormulaArray(int index, String formula) throws CellException, RangeException
	{
		refreshSheet();
		try
		{
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(1);
			cell.applyNamedRef(formula, true, true, false, false);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * Needs isReady(), as getThirdFormula does.
	 */
	public final void setThirdFormula(int index, String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkMutable();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(3);
			cell.applyNamedRef(formula, false, true, false, true);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	public final void setThirdFormulaArray(int index, String formula) throws CellException, RangeException, EvaluationException
	{
		refreshSheet();
		try
		{
			checkMutable();
			SeriesGroup row = rowChecked(index);
			SeriesSlot cell = row.slotAt(3);
			cell.applyNamedRef(formula, true, true, false, true);
			markChanged();
		}
		finally
		{
			updateSheet();
		}
	}

	/**
	 * ORs a fixed bit mask into the chart type, so bits already set in the current type are kept.
	 */
	public final void setCalcFlags() throws CodeException
	{
		int flags = 393216;
		ChartCore model = getChartModel();
		model.applyChartType(flags | model.getChartType());
	}

	/**
	 * Fills data with one list of CellContext values per series. A multi-cell head range is
	 * expanded by toMatrix in the orientation prefersRows picks; otherwise a single row of count
	 * entries is built.
	 */
	public final void fillData(ObjectList data)
	{
		CellRange range = getHeadCell().cellState;
		int count = getChartModel().getMaxPointCount();
		boolean params = owner.plotVisibleOnly;
		if (range.isMultiCell(params))
		{
			range.toMatrix(data, count, prefersRows(), params);
			// drop trailing rows whose cells are all empty, keeping at least one row
			int rows = data.getSize();
			// The walk visits every row from last to first, so an all-empty row in the middle is
			// removed as well; it stops once one row is left. Example: rows [a, empty, empty]
			// become [a].
			while (rows-- > 0)
			{
				int size = data.getSize();
				if (size <= 1)
					break;
				ObjectList row = (ObjectList)data.get2(rows);
				boolean empty = true;
				// Only the first count cells of each row are checked, count being the chart
				// model's maximum point count.
				int i = count;
				while (i-- > 0)
				{
					CellContext cell = (CellContext)row.get2(i);
					if (cell != null && !cell.isEmpty())
					{
						empty = false;
						break;
					}
				}
				if (empty)
					data.delete(rows, 1);
			}
			return;
		}
		// With an empty head range each point comes from getPointData, otherwise from the range
		// honouring plotVisibleOnly; the row is resized to count and filled from index count-1
		// down to 0.
		boolean isEmpty = range.isEmpty();
		// The CellContext class is loaded once and then cached in cachedClass.
		ensureSize(data, cachedClass == null ? (cachedClass = com.mirafen.util.CellContext.class) : cachedClass, 1);
		ObjectList row = (ObjectList)data.get2(0);
		row.resize(count, true);
		int cur = count;
		while (cur-- > 0)
		{
			CellContext value;
			if (isEmpty)
				value = getPointData(cur);
			else
				value = range.cellAt(cur, owner.plotVisibleOnly, false);
			row.set(cur, value);
		}
	}

	/**
	 * Slot 0 reads leftCell, slot 2 yields null, and any other slot reads the extra cell at index,
	 * creating it if the list is shorter; unlike resolveCell, no check against the group count is
	 * made.
	 */
	public final CellContext getValues(short slot, int index)
	{
		CellContext result;
		switch (slot)
		{
		case 0:
			result = leftCell.cellAt(0);
			break;
		case 2:
			result = null;
			break;
		default:
			SeriesSlot cell = getOrCreateCell(index);
			result = cell.cellAt(0);
		}
		return result;
	}

	/**
	 * extra is shifted by one, so extra 0 reads the row's slot 1 data range.
	 */
	public final CellContext getSlice(int row, int col, int extra)
	{
		SeriesGroup r = rowAt(row);
		int slot = extra + 1;
		return r.cellValueAt(col, slot);
	}

	/**
	 * Number of cells in slot 1, the row's data range.
	 */
	public final int getCountAt(int row)
	{
		SeriesGroup r = rowAt(row);
		return r.cellCountAt(1);
	}

	public final int getSize()
	{
		return rows.getSize();
	}

	public final CellContext getColumn(int row)
	{
		SeriesGroup r = rowAt(row);
		return r.firstCell();
	}

	public final CellContext getAllValues()
	{
		return topCell.cellAt(0);
	}

	public final boolean isVisibleAt(int row)
	{
		SeriesGroup r = rowAt(row);
		return r.isLinked();
	}

	/**
	 * Before the delete, every row whose matchesText holds for its own index has its slot 0 value
	 * cleared. The chart series at the same index is removed so the settings stay in step with the
	 * rows.
	 */
	public final void removeRowAt(int index)
	{
		int count = getSize();
		for (int i = 0; i < count; i++)
		{
			SeriesGroup row = rowAt(i);
			if (row.matchesText(i))
			{
				CellRange slot = row.cellRefAt(0);
				slot.clearValue();
			}
		}
		rows.delete(index, 1);
		rows.release2();
		getChartSettings().removeSeries(index);
		markChanged();
	}

	/**
	 * Works only while needsRecalc is set. When mainCell holds a reference its region is
	 * snapshotted before and after recalc; if it changed, rows are rebuilt from the new region,
	 * and an empty new region leaves no rows. The other slots and all rows are then recalculated
	 * with flag true.
	 */
	public final void clearAll()
	{
		if (needsRecalc)
		{
			if (hasMainCell())
			{
				CellRegion2 before = new CellRegion2();
				CellRegion2 after = new CellRegion2();
				mainCell.cellState.copyInto(before);
				mainCell.recalc();
				mainCell.cellState.copyInto(after);
				if (!before.equalsValue((BaseValue)after))
				{
					if (!applyFormulaList(after.sheet, after, false))
						rows.resize(0, false);
				}
			}
			recalcAll(true);
			needsRecalc = false;
		}
	}

	/**
	 * Cases fall through when the index test fails: slot 0 index 0 gives leftCell, slot 2 index 0
	 * gives cornerCell, and slot 0 or 2 with any other index is handled like slot 1. Example: with
	 * 3 groups, (0, 2) returns extra cell 2 and (1, 3) throws RangeException.
	 */
	final SeriesSlot resolveCell(short slot, int index) throws RangeException
	{
		switch (slot)
		{
		case 0:
			if (index == 0)
				return leftCell;
		case 2:
			if (index == 0)
				return cornerCell;
		case 1:
			if (index >= 0 && index < getChartSettings().getGroupCount())
			{
				SeriesSlot result = getOrCreateCell(index);
				return result;
			}
		default:
			throw new RangeException(RangeException.ERR_BAD_PARAM);
		}
	}

	/**
	 * A visible axis whose title is not set up yet has the title's formula unhidden and its pattern
	 * type set before the edit.
	 */
	private final void ensureEditable(short slot, int index)
	{
		ChartModel3 settings = getChartSettings();
		SheetModel model = settings.getSeriesByType(slot, index);
		if (model.isVisible() && !model.title.isSet)
		{
			CellFormat3 format = model.title.borders;
			format.setFormulaHidden(false);
			format.setPatternType(2);
		}
	}

	/**
	 * Returns the row only after checkRow accepts the index.
	 */
	private final SeriesGroup rowChecked(int index) throws RangeException
	{
		checkRow(index);
		return rowAt(index);
	}

	/**
	 * checkNotBusy and checkBusy are opposites: the first throws while isBusy() is true, the
	 * second while it is false.
	 */
	private final void checkNotBusy() throws EvaluationException
	{
		if (isBusy())
			throw new EvaluationException();
	}

	/**
	 * Throws unless isReady() holds; the slot 3 accessors and setters are its callers.
	 */
	private final void checkMutable() throws EvaluationException
	{
		if (!isReady())
			throw new EvaluationException();
	}

	private final void checkBusy() throws EvaluationException
	{
		if (!isBusy())
			throw new EvaluationException();
	}

	/**
	 * Valid indexes run from 0 to getSize()-1; on an empty row list every index throws.
	 */
	private final void checkRow(int index) throws RangeException
	{
		if (index < 0 || index >= getSize())
			throw new RangeException(RangeException.ERR_BAD_PARAM);
	}

	final ChartDataSource asChartPart()
	{
		ChartDataSource result = super.asChartPart();
		return result;
	}

	/**
	 * Any Throwable, including a ClassCastException when the calc settings are not a RecalcEngine,
	 * becomes a null formula; fillRange then stores null in the slot and buildResult returns null.
	 */
	private final Formula2 buildRangeFormula(AxisMetrics metrics, CellArea area)
	{
		Formula2 result;
		RecalcEngine engine;
		try
		{
			engine = (RecalcEngine)getCalcSettings();
			result = engine.buildRange(metrics, area);
		}
		catch (Throwable t)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Direction 0 asks only for the same model and equal spanSize. Direction 1 wants b's left one
	 * past a's left with equal tops, direction 2 b's top one past a's top with equal lefts.
	 * Example: a at left 4, top 2 and b at left 5, top 2 match direction 1 but not 2.
	 */
	private final boolean isAdjacent(CellRange a, CellRange b, short direction)
	{
		if (a.getModel() != b.getModel())
			return false;
		switch (direction)
		{
		case 0:
			return a.spanSize() == b.spanSize();
		case 1:
			if (a.getLeft() == b.getLeft() - 1)
			{
				int topA = a.getTop();
				int topB = b.getTop();
				if (topA == topB)
					return true;
			}
			return false;
		case 2:
			if (a.getTop() == b.getTop() - 1)
			{
				int leftA = a.getLeft();
				int leftB = b.getLeft();
				if (leftA == leftB)
					return true;
			}
			return false;
		default:
			return false;
		}
	}

	final SeriesGroup newRow()
	{
		return new SeriesGroup(this);
	}

	/**
	 * Compacts the row list by deleting null entries, such as gaps insertRow can leave; the index
	 * only advances past kept rows, so consecutive nulls are all removed.
	 */
	final void invalidate()
	{
		int i = 0;
		while (i < getSize())
		{
			if (rowAt(i) == null)
				rows.delete(i, 1);
			else
				i++;
		}
	}

	/**
	 * The head row is row 0, and its slot 2 is the range shared across rows.
	 */
	private final SeriesSlot getHeadCell()
	{
		SeriesGroup row = getHeadRow();
		SeriesSlot cell = row.slotAt(2);
		return cell;
	}

	private final SeriesGroup getHeadRow()
	{
		SeriesGroup result = rowAt(0);
		return result;
	}

	/**
	 * Counts present entries in a fixed order: mainCell, topCell, leftCell, cornerCell, extra
	 * cells from last to first, then rows from last to first with slots from highest to lowest.
	 * counter++ == index compares before incrementing, so index 0 is the first present entry.
	 * Example: with only mainCell and topCell set, index 1 returns topCell's formula.
	 */
	final Formula2 formulaAt(int index)
	{
		int counter = 0;
		if (hasMainCell() && counter++ == index)
			return mainCell.formulaRef;
		if (topCell.hasRef() && counter++ == index)
			return topCell.formulaRef;
		if (leftCell.hasRef() && counter++ == index)
			return leftCell.formulaRef;
		if (cornerCell.hasRef() && counter++ == index)
			return cornerCell.formulaRef;
		int cellCount = cells.getSize();
		while (cellCount-- > 0)
		{
			SeriesSlot slot = getOrCreateCell(cellCount);
			Formula2 f = slot.formulaRef;
			if (f != null && counter++ == index)
				return f;
		}
		int size = getSize();
		while (size-- > 0)
		{
			SeriesGroup row = rowAt(size);
			int slotCount = row.slotCount();
			while (slotCount-- > 0)
			{
				Formula2 f = row.refAt(slotCount);
				if (f != null && counter++ == index)
					return f;
			}
		}
		return null;
	}

	/**
	 * Walks the same order as formulaAt but returns the slot object, testing hasRef rather than a
	 * non-null formula.
	 */
	final ShapeObject shapeAt(int index)
	{
		int counter = 0;
		if (hasMainCell() && counter++ == index)
			return mainCell;
		if (topCell.hasRef() && counter++ == index)
			return topCell;
		if (leftCell.hasRef() && counter++ == index)
			return leftCell;
		if (cornerCell.hasRef() && counter++ == index)
			return cornerCell;
		int cellCount = cells.getSize();
		while (cellCount-- > 0)
		{
			SeriesSlot slot = getOrCreateCell(cellCount);
			if (slot.hasRef() && counter++ == index)
				return slot;
		}
		int size = getSize();
		while (size-- > 0)
		{
			SeriesGroup row = rowAt(size);
			int slotCount = row.slotCount();
			while (slotCount-- > 0)
			{
				SeriesSlot slot = row.slotAt(slotCount);
				if (slot.hasRef() && counter++ == index)
					return slot;
			}
		}
		return null;
	}

	/**
	 * Counts along the same order as formulaAt, counting row slots by a non-null refAt.
	 */
	final int getLinkCount()
	{
		int count = 0;
		if (hasMainCell())
			count++;
		if (topCell.hasRef())
			count++;
		if (leftCell.hasRef())
			count++;
		if (cornerCell.hasRef())
			count++;
		int cellCount = cells.getSize();
		while (cellCount-- > 0)
		{
			SeriesSlot cell = getOrCreateCell(cellCount);
			if (cell.hasRef())
				count++;
		}
		int size = getSize();
		while (size-- > 0)
		{
			SeriesGroup row = rowAt(size);
			int slotCount = row.slotCount();
			while (slotCount-- > 0)
			{
				Formula2 formula = row.refAt(slotCount);
				if (formula != null)
					count++;
			}
		}
		return count;
	}

	// Builds one contiguous range covering all rows, or null if the rows cannot be merged
	final String buildFormulaText(boolean flag)
	{
		// A reference held by mainCell is returned as stored; otherwise clearAll first brings
		// every slot up to date before the ranges are compared.
		if (hasMainCell())
			return mainCell.formulaText(flag);
		clearAll();
		CellArea area = new CellArea();
		CellRange previous = null;
		AxisMetrics metrics = sheet();
		// The local orientation is written back to transposed only after every row passes; any
		// early null return leaves the field unchanged.
		boolean localTransposed = transposed;
		int size = getSize();
		for (int i = 0; i < size; i++)
		{
			SeriesGroup row = rowAt(i);
			// While isBusy() is true, a row with its own slot 2 or slot 3 range cannot be
			// expressed as one area.
			if (isBusy() && (row.refAt(2) != null || row.refAt(3) != null))
				return null;
			CellRange seriesRef = row.cellRefAt(1);
			if (!seriesRef.isSingleCell() && !seriesRef.isRangeRef())
				return null;
			// The first row seeds the area. A single cell counts as transposed, a range when it
			// has no more columns than rows; for example 1 column by 5 rows gives true.
			if (i == 0)
			{
				seriesRef.toRectOnly(area);
				metrics = seriesRef.getModel();
				if (seriesRef.isSingleCell())
					localTransposed = true;
				else
					localTransposed = seriesRef.columnCount() <= seriesRef.rowCount();
				// A head range must match the data span and sit directly before it; the area grows
				// by one toward it, left for direction 1 or top for direction 2, and the
				// orientation follows that side.
				if (!isBusy() && row.refAt(2) != null)
				{
					CellRange headRange = row.cellRefAt(2);
					if (!headRange.isSingleCell() && !headRange.isRangeRef())
						return null;
					if (!isAdjacent(headRange, seriesRef, (short)0))
						return null;
					if (isAdjacent(headRange, seriesRef, (short)1))
					{
						area.setLeftCell(area.getLeftCell() - 1);
						localTransposed = true;
					}
					else
					{
						if (!isAdjacent(headRange, seriesRef, (short)2))
							return null;
						area.setTopCell(area.getTopCell() - 1);
						localTransposed = false;
					}
				}
			}
			else
			{
				// Each later row must match the previous row's span and step by exactly one; a row
				// one left position past the previous one extends the area's right edge by one,
				// one top position past extends the bottom.
				if (!isAdjacent(previous, seriesRef, (short)0))
					return null;
				if (isAdjacent(previous, seriesRef, (short)1))
				{
					area.setRightCell(area.getRightCell() + 1);
					localTransposed = true;
				}
				else
				{
					if (!isAdjacent(previous, seriesRef, (short)2))
						return null;
					area.setBottomCell(area.getBottomCell() + 1);
					localTransposed = false;
				}
			}
			// A label must be a single cell adjacent to the data; only the first row moves the
			// area edge, and the label side sets the orientation opposite to the header case. A
			// row without a label is accepted only when matchesText holds for its index.
			if (row.refAt(0) != null)
			{
				CellRange labelRange = row.cellRefAt(0);
				if (!labelRange.isSingleCell())
					return null;
				if (isAdjacent(labelRange, seriesRef, (short)1))
				{
					if (i == 0)
						area.setLeftCell(area.getLeftCell() - 1);
					localTransposed = false;
				}
				else
				{
					if (!isAdjacent(labelRange, seriesRef, (short)2))
						return null;
					if (i == 0)
						area.setTopCell(area.getTopCell() - 1);
					localTransposed = true;
				}
			}
			else if (!row.matchesText(i))
				return null;
			previous = seriesRef;
		}
		transposed = localTransposed;
		CharBuffer built = buildResult(buildRangeFormula(metrics, area), flag);
		return built == null ? null : built.toString();
	}

	final SeriesGroup rowAt(int index)
	{
		SeriesGroup result = (SeriesGroup)rows.get2(index);
		return result;
	}

	/**
	 * An index at or past the end grows the list first. Example: with 2 cells, index 4 grows the
	 * list to 5 and fills indexes 2 to 4 with new slots.
	 */
	final SeriesSlot getOrCreateCell(int index)
	{
		if (index >= cells.getSize())
			ensureCapacity(index + 1);
		SeriesSlot result = (SeriesSlot)cells.get2(index);
		return result;
	}

	/**
	 * Votes per series: a range with more rows than columns votes for rows and one with more
	 * columns for columns; a snapshot range votes once per area of its region, and square shapes
	 * do not vote. A tie, including no votes at all, returns true.
	 */
	private final boolean prefersRows()
	{
		int rowsWins = 0;
		int colsWins = 0;
		int size = getSize();
		for (int i = 0; i < size; i++)
		{
			SeriesGroup series = rowAt(i);
			CellRange cellRange = series.cellRefAt(1);
			if (cellRange.isRangeRef())
			{
				int cols = cellRange.columnCount();
				int rows = cellRange.rowCount();
				if (rows > cols)
					rowsWins++;
				else if (cols > rows)
					colsWins++;
			}
			else if (cellRange.isSnapshot())
			{
				CellRegion2 region = new CellRegion2();
				cellRange.copyInto(region);
				int cellCount = region.cellCount();
				for (int j = 0; j < cellCount; j++)
				{
					CellArea area = region.getCell(j);
					int width = area.width();
					int height = area.height();
					if (height > width)
						rowsWins++;
					else if (width > height)
						colsWins++;
				}
			}
		}
		return rowsWins >= colsWins;
	}

	/**
	 * A null cell or a numeric cell is not usable; anything else is.
	 */
	private final boolean isUsable(CellRef2 cell)
	{
		if (cell == null)
			return false;
		if (cell.isNumber())
			return false;
		return true;
	}

	private final boolean hasMainCell()
	{
		return mainCell.hasRef();
	}

	/**
	 * An area larger than the model limit in either dimension returns true without checking any
	 * cell. Otherwise every cell must exist and hold no number.
	 */
	private final boolean isInRange(CellArea area, AxisMetrics metrics)
	{
		// applyFormulaList uses this test to pick the row whose cells can become the shared slot 2
		// range of the others.
		int h = area.height();
		int w = area.width();
		ChartCore model = getChartModel();
		int limit = model.getMaxDataCells();
		if (h > limit || w > limit)
			return true;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int cx = area.getLeftCell() + x;
				int cy = area.getTopCell() + y;
				CellRef2 cell = metrics.cellAt(cx, cy);
				if (!isUsable(cell))
					return false;
			}
		return true;
	}

	/**
	 * Evaluates the formula against this sheet at offset 0,0 to get the range it refers to.
	 */
	final CellRange resolveRange(Formula2 f)
	{
		CalcEngine settings = getCalcSettings();
		CellRange range = settings.calcFormula(f, sheet(), 0, 0, false);
		return range;
	}

	/**
	 * Compiles the text against the sheet's workbook with zero offsets; applyTextFormula turns a
	 * null result into RangeException.
	 */
	final Formula2 parseReference(String text, boolean flag) throws CellException
	{
		CalcEngine settings = getCalcSettings();
		Workbook wb = sheet().getWorkbook();
		AxisMetrics metrics = sheet();
		Formula2 formula = settings.compileText(text, wb, metrics, 0, 0, 0, 256);
		return formula;
	}

	/**
	 * Returns false and changes nothing for a region with no areas. Otherwise the chart series and
	 * rows are cleared and each area is split into rows by fillRange, with only the first area
	 * building its own header range.
	 */
	private final boolean applyFormulaList(AxisMetrics metrics, CellRegion2 cellRegion, boolean flag)
	{
		boolean result = false;
		int cellCount = cellRegion.cellCount();
		if (cellCount > 0)
		{
			getChartSettings().resizeSeries(0);
			rows.resize(0, false);
			for (int i = 0; i < cellCount; i++)
				fillRange(metrics, cellRegion.getRange(i), i == 0, flag);
			recalcAll(false);
			// Header extraction runs only when not busy, the head row has no slot 2, there are at
			// least two rows and every pair of neighbouring rows shares one span. Example: three
			// rows where row 1 holds only text cells become two rows, each with row 1's data range
			// in slot 2.
			if (!isBusy())
			{
				SeriesGroup head = getHeadRow();
				Formula2 headFormula = head.refAt(2);
				if (headFormula == null)
				{
					int size = getSize();
					if (size > 1)
					{
						boolean allAdjacent = true;
						for (int i1 = 1; i1 < size; i1++)
						{
							SeriesGroup current = rowAt(i1);
							CellRange currentRange = current.cellRefAt(1);
							SeriesGroup previous = rowAt(i1 - 1);
							CellRange previousRange = previous.cellRefAt(1);
							if (!isAdjacent(currentRange, previousRange, (short)0))
							{
								allAdjacent = false;
								break;
							}
						}
						if (allAdjacent)
						{
							// a row whose cells are all usable becomes the shared header of the others
							for (int i1 = 0; i1 < size; i1++)
							{
								SeriesGroup potential = rowAt(i1);
								CellRange potentialRange = potential.cellRefAt(1);
								CellArea area = new CellArea();
								potentialRange.toRectOnly(area);
								if (isInRange(area, metrics))
								{
									Formula2 extracted = potential.refAt(1);
									rows.delete(i1, 1);
									int newSize = getSize();
									for (int j = 0; j < newSize; j++)
									{
										SeriesGroup target = rowAt(j);
										target.setRefAt(2, extracted);
									}
									break;
								}
							}
						}
					}
				}
			}
			rows.release2();
			result = true;
		}
		return result;
	}

	/**
	 * Turns one area into rows. With flag true, a whole-row or whole-column area fixes transposed
	 * from its kind and clears flag, so the size rule further down is skipped.
	 */
	private final void fillRange(AxisMetrics metrics, CellArea region, boolean useRef, boolean flag)
	{
		CellArea working = new CellArea(region);
		boolean rowOnly = working.isWholeRows();
		boolean colOnly = working.isWholeColumns();
		if (rowOnly || colOnly)
		{
			CellArea temp = new CellArea();
			// A whole-row or whole-column area is intersected with an empty CellArea; with no
			// overlap this area adds no rows.
			if (!working.intersect(temp))
				return;
			if (flag)
			{
				flag = false;
				transposed = !colOnly;
			}
		}
		CellArea firstRange = null;
		CellArea secondRange = null;
		if (!working.isEmpty())
		{
			boolean bottomRight = false;
			boolean topRight = false;
			// CellArea's left and right are rows and its top and bottom columns, so the extent along
			// left..right that this walk calls its width is the area's height, and the other way round.
			boolean horizontal = working.height() > 1;
			boolean vertical = working.width() > 1;
			// The corner cell at (left, top) decides which edges are headers. When both extents
			// exceed 1, topRight comes from the cell at (right, top) and bottomRight from the one
			// at (left, bottom); otherwise the corner alone decides the one edge. A null or empty
			// corner marks each edge whose extent exceeds 1.
			CellRef2 origin = metrics.cellAt(working.getLeftCell(), working.getTopCell());
			if (origin != null && !origin.isEmpty())
			{
				if (vertical)
				{
					if (horizontal)
					{
						bottomRight = isUsable(metrics.cellAt(working.getLeftCell(), working.getBottomCell()));
						topRight = isUsable(metrics.cellAt(working.getRightCell(), working.getTopCell()));
					}
					else
						topRight = isUsable(origin);
				}
				else
					bottomRight = isUsable(origin);
			}
			else
			{
				topRight = vertical;
				bottomRight = horizontal;
			}
			// A top header takes the whole top edge, or starts one cell in when a left header also
			// exists so the corner belongs to neither; the data area then shrinks past each
			// removed edge.
			if (topRight)
			{
				if (bottomRight)
				{
					secondRange = new CellArea(working.getLeftCell() + 1, working.getTopCell(), working.getRightCell(), working.getTopCell());
					firstRange = new CellArea(working.getLeftCell(), working.getTopCell() + 1, working.getLeftCell(), working.getBottomCell());
					working.setLeftCell(working.getLeftCell() + 1);
					working.setTopCell(working.getTopCell() + 1);
				}
				else
				{
					secondRange = new CellArea(working.getLeftCell(), working.getTopCell(), working.getRightCell(), working.getTopCell());
					working.setTopCell(working.getTopCell() + 1);
				}
			}
			else if (bottomRight)
			{
				firstRange = new CellArea(working.getLeftCell(), working.getTopCell(), working.getLeftCell(), working.getBottomCell());
				working.setLeftCell(working.getLeftCell() + 1);
			}
		}
		// Sizes are swapped to match the walk's axes. With flag true, transposed becomes width <=
		// height; e.g. working.height() 3 and working.width() 5 gives true and three rows, one per
		// left position.
		int height = working.width();
		int width = working.height();
		if (flag)
			transposed = width <= height;
		int iterations;
		// When transposed the two header ranges trade roles, so the top strip feeds each row's
		// slot 0 and the left strip the shared slot 2.
		if (transposed)
		{
			int height2 = width;
			CellArea swap = firstRange;
			firstRange = secondRange;
			secondRange = swap;
			iterations = height2;
		}
		else
			iterations = height;
		CellArea iterationArea = new CellArea();
		for (int i = 0; i < iterations; i++)
		{
			SeriesGroup group = newRow();
			rows.addItem(group);
			if (transposed)
				iterationArea.setBounds(working.getLeftCell() + i, working.getTopCell(), working.getLeftCell() + i, working.getBottomCell());
			else
				iterationArea.setBounds(working.getLeftCell(), working.getTopCell() + i, working.getRightCell(), working.getTopCell() + i);
			Formula2 reference = buildRangeFormula(metrics, iterationArea);
			group.setRefAt(1, reference);
			// The slot 0 range is iterationArea moved to the first header's origin, shifted by i
			// along the walk.
			if (firstRange != null)
			{
				int firstX = firstRange.getLeftCell();
				int firstY = firstRange.getTopCell();
				if (transposed)
					firstX += i;
				else
					firstY += i;
				iterationArea.setOrigin(firstX, firstY);
				Formula2 refFormula = buildRangeFormula(metrics, iterationArea);
				group.setRefAt(0, refFormula);
			}
			if (secondRange != null)
			{
				Formula2 secondFormula;
				// Only the first area of a list builds the shared header; later areas copy the
				// head row's slot 2 so every row points at the same range.
				if (useRef)
					secondFormula = buildRangeFormula(metrics, secondRange);
				else
				{
					SeriesGroup head = getHeadRow();
					secondFormula = head.refAt(2);
				}
				group.setRefAt(2, secondFormula);
			}
		}
	}

	/**
	 * Only calls markChanged; no slot is recalculated here.
	 */
	final void recalc()
	{
		markChanged();
	}

	/**
	 * mainCell is left out because clearAll recalculates it separately, before comparing its
	 * regions.
	 */
	private final void recalcAll(boolean flag)
	{
		topCell.recalc();
		leftCell.recalc();
		cornerCell.recalc();
		int count = cells.getSize();
		for (int i = 0; i < count; i++)
		{
			SeriesSlot cell = getOrCreateCell(i);
			cell.recalc();
		}
		recalcRows(rows, flag);
	}

	private final void recalcRows(ObjectList rows, boolean flag)
	{
		int count = rows.getSize();
		for (int i = 0; i < count; i++)
		{
			SeriesGroup group = (SeriesGroup)rows.get2(i);
			group.recalc(flag, i);
		}
	}

	/**
	 * A null parse result and a range that cannot be copied into a region both raise
	 * RangeException, which is caught so the call returns without change. On success transposed
	 * keeps the passed flag and mainCell.setRef receives the formula only when setAsRef is true;
	 * both callers pass false, so it receives null. If applyFormulaList fails, transposed is
	 * restored.
	 */
	private final void applyTextFormula(String text, boolean transposeFlag, boolean sheetQualified, boolean setAsRef) throws CellException
	{
		boolean saved;
		try
		{
			Formula2 formula = parseReference(text, sheetQualified);
			if (formula == null)
				throw new RangeException(RangeException.ERR_BAD_PARAM);
			CellRange cellRange = resolveRange(formula);
			CellRegion2 region = new CellRegion2();
			if (!cellRange.copyInto(region))
				throw new RangeException(RangeException.ERR_BAD_PARAM);
			saved = transposed;
			transposed = transposeFlag;
			if (applyFormulaList(region.sheet, region, false))
			{
				Formula2 ref = setAsRef ? formula : null;
				mainCell.setRef(ref);
				mainCell.recalc();
				return;
			}
		}
		catch (RangeException ex)
		{
			return;
		}
		transposed = saved;
	}

	/**
	 * An index at or past the end grows the list to index+1 and places the row there. Inside the
	 * list a null entry takes the row directly, while an occupied one sends it to position size
	 * through the growing branch.
	 */
	final void insertRow(SeriesGroup row, int index)
	{
		int size = getSize();
		if (index >= size)
		{
			rows.resize(index + 1, true);
			rows.set(index, row);
		}
		else
		{
			SeriesGroup existing = rowAt(index);
			if (existing == null)
				rows.set(index, row);
			else
				insertRow(row, size);
		}
	}

	/**
	 * getOrCreateCell calls this only with a size past the end, so the list grows and each new
	 * position receives a fresh SeriesSlot.
	 */
	private final void ensureCapacity(int size)
	{
		int count = cells.getSize();
		if (count != size)
		{
			cells.resize(size, true);
			int i = count;
			while (i < size)
			{
				SeriesSlot slot = new SeriesSlot(this);
				cells.set(i++, slot);
			}
		}
	}

	/**
	 * Copies the head row's slot 2 reference into slot 2 of rows 1 onward; row 0 is the source and
	 * is not rewritten.
	 */
	private final void propagateFormula()
	{
		int size = getSize();
		SeriesGroup head = getHeadRow();
		Formula2 formula = head.refAt(2);
		int i = 1;
		while (i < size)
		{
			SeriesGroup series = rowAt(i++);
			SeriesSlot slot = series.slotAt(2);
			slot.setRef(formula);
		}
	}

	/**
	 * A null formula yields null, which buildFormulaText turns into a null string.
	 */
	final CharBuffer buildResult(Formula2 f, boolean flag)
	{
		CharBuffer result;
		if (f != null)
		{
			CalcEngine cs = getCalcSettings();
			Workbook hints = getSheetSettings();
			result = cs.formatRef(f, hints, null, 0, 0, 256);
		}
		else
			result = null;
		return result;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, so a missing class surfaces as an
	 * Error rather than a checked exception.
	 */
	static final Class loadClass(String name)
	{
		Class result;
		try
		{
			result = Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		return result;
	}

}
