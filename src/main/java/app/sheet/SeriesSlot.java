package app.sheet;

import com.mirafen.CellException;
import com.mirafen.AxisMetrics;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import formula2.CellRange;
import formula2.Formula2;

/**
 * Slot of a SeriesGroup: a cell range, optionally bound to a
 * reference formula.
 */
class SeriesSlot extends BaseValue implements ShapeObject {

	/**
	 * The cells of this slot.
	 */
	CellRange cellState;

	/**
	 * The reference this slot is bound to, or null.
	 */
	Formula2 formulaRef;

	/**
	 * The status of this slot (1 or 3).
	 */
	short status;

	/**
	 * The owner provides the chart model, the linking option, the parser, the range resolver and
	 * the range factory.
	 */
	private final ArrayFormula owner;

	public final TransientNode copyWith(Scope q) {
		return new SeriesSlot((ArrayFormula) owner.copyWith(q));
	}

	public final void copy(Copyable x, Scope q) {
		SeriesSlot s = (SeriesSlot) x;
		// Only the cell range is transferred; formulaRef and status keep this slot's values.
		cellState.copy(s.cellState);
	}

	// ========================================================== //
	//                          Series                            //
	// ========================================================== //

	/**
	 * Updates the status of this slot: 3 if the slot has a reference and
	 * one of its cells holds text (its points then stand at 1..n), else 1.
	 */
	final void updateStatus() {

		// The status is reset on every call, so a 3 from an earlier call does not survive once the
		// values are gone.
		status = 1;

		// Links to something.
		if (hasRef()) {

			// Both limits bound the scan: with 10 points and 4 cells, only 4 cells are checked.
			int n_cells = Math.min(owner.getChartModel().getMaxPointCount(), cellCount());

			// Loop through this slots cells and see if there is
			// text in it.
			for (int i = 0; i < n_cells; i++) {
				CellContext cb = cellAt(i);
				if (cb != null && cb.type == 2) {
					status = 3;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Return the cell at 'column', using the owner's linking option.
	 *
	 * @param column column number.
	 *
	 * @return CellContext
	 */
	final CellContext cellAt(int column) {
		// The owner's linking option is passed as 'checkOnly'.
		return cellAtChecked(column, owner.owner.plotVisibleOnly);
	}

	/**
	 * Return the cell at 'column' of the cell range.
	 *
	 * @param checkOnly passed on to the cell range.
	 *
	 * @return CellContext
	 */
	final CellContext cellAtChecked(int column, boolean checkOnly) {
		return cellState.cellAt(column, checkOnly, false);
	}

	/**
	 * Returns the number of cells in this slot.
	 */
	final int cellCount() {
		return cellState.spanSize();
	}

	/**
	 * Returns the text of the reference, or null if there is none.
	 */
	final String formulaText(boolean extended) {
		CharBuffer buf = owner.buildResult(formulaRef, extended);
		// A null buffer from the owner is returned as null.
		return buf != null ? buf.toString() : null;
	}

	/**
	 * Same as formulaText() but falls back to the text of the cells.
	 */
	final String textOrDefault(boolean extended) {
		String ref = formulaText(extended);
		return ref != null ? ref : defaultText();
	}

	/**
	 * Returns the text of the cells.
	 */
	final String defaultText() {
		CharBuffer buf = new CharBuffer();
		cellState.getText(buf);
		return buf.toString();
	}

	/**
	 * Returns a value indicating if the cell at index was set.
	 *
	 * @param i the cell index.
	 */
	final boolean isCellSet(int i) {
		return cellState.isVisibleAt(i);
	}

	/**
	 * Returns true if this slot is bound to a reference.
	 */
	final boolean hasRef() {
		return formulaRef != null;
	}

	// ============================================================= //
	//                   Formula Backing Store                       //
	// ============================================================= //

	/**
	 * Reloads the cells from the reference, or clears them if there
	 * is no reference.
	 */
	final void recalc() {
		if (hasRef()) {
			// A bound slot reloads its cells from the reference; an unbound slot is cleared only
			// when it is not already clear.
			cellState.copy(owner.resolveRange(formulaRef));
		} else if (!cellState.isBlank()) {
			cellState.clearValue();
		}
	}

	/**
	 * Stores the reference and clears the cells.
	 */
	final void setRef(Formula2 f) {
		formulaRef = f;
		// Binding discards the old cell contents; the next recalc() fills them from the reference.
		cellState.clearValue();
	}

	/**
	 * Parses 'name' as a reference and binds this slot to it.
	 *
	 * @param checked passed on to the parser.
	 * @param onDocIsOK whether a range that is not a single cell is accepted.
	 * @param lockFormula not used.
	 * @param allowText whether a name that does not parse is accepted;
	 * the slot is then unbound.
	 *
	 * @throws CellException
	 */
	final void applyNamedRef(String name, boolean checked, boolean onDocIsOK, boolean lockFormula, boolean allowText) throws CellException, RangeException {

		Formula2 f = owner.parseReference(name, checked);

		// When the name does not parse and text is allowed, setRef(null) below unbinds the slot
		// and clears its cells.
		if (f == null) {
			if (!allowText) {
				throw new RangeException(RangeException.ERR_BAD_PARAM);
			}
		} else {

			// Convert the given formula expression into a range.
			CellRange r = owner.resolveRange(f);

			AxisMetrics src = r.getModel();

			boolean legal;

			// An invalid source is rejected before the shape of the range is checked.
			if (src != null && src.isInvalid()) {
				legal = false;
			}
			else if (r.isSingleCell()) {
				legal = true;
			}
			else if (r.isRangeRef()) {
				// A range of several cells is accepted only when 'onDocIsOK' is set.
				legal = onDocIsOK;
			}
			// No can do.
			else {
				legal = false;
			}

			// Throw a new exception to report the illegal formula.
			if (!legal) {
				throw new RangeException(RangeException.ERR_NOT_ALLOWED);
			}
		}

		// Set the new formula into this member.
		setRef(f);
	}


	/**
	 * Binds this slot to 'refName', or stores it as text if it is not
	 * a usable reference.
	 *
	 * @param refName the reference text.
	 * @param lock passed on to the parser.
	 */
	final void setNamedRef(String refName, boolean lock) {

		// Any failure unbinds the slot.
		try {

			// With onDocIsOK false only single cells bind, and with allowText true an unparseable
			// name does not throw.
			applyNamedRef(refName, lock, false, false, true);
		}
		catch (RangeException ex) {
			setRef(null);
		}
		catch (Exception e) {
			// Any other failure also leaves the slot unbound and cleared.
			setRef(null);
		}

		// Store the name as text if no reference was set.
		if (formulaRef == null && refName != null && refName.length() > 0) {
			// A null or empty name leaves the slot unbound with cleared cells.
			setText(refName);
		}
	}

	/**
	 * Unbinds the slot and stores 'text' in the cells.
	 */
	final void setText(String text) {
		// Dropping the reference keeps recalc() from replacing the text with referenced cells.
		formulaRef = null;
		cellState.setText(text);
	}

	/**
	 * Returns the reference.
	 */
	public final Formula2 getLink() {
		return formulaRef;
	}

	/**
	 * Replaces the reference and returns the previous one.
	 */
	public final Formula2 swapLink(Formula2 ref) {
		Formula2 prev = formulaRef;
		// Unlike setRef(), swapping keeps the current cell contents.
		formulaRef = ref;
		return prev;
	}

	SeriesSlot(ArrayFormula owner) {
		this.owner = owner;
		this.cellState = owner.getCalcSettings().newCellRange();
		this.status = 1;
	}
}
