package app.sheet;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import formula2.CellRange;
import formula2.Formula2;

/**
 * The four slots of a series: slot 0 holds the name.
 */
class SeriesGroup extends BaseValue {

	/**
	 * The constructor always creates exactly four slots.
	 */
	private ObjectList slots; // ObjectList<SeriesSlot>
	private final ArrayFormula owner;

	public final TransientNode copyWith(Scope q) {
		return new SeriesGroup((ArrayFormula) owner.copyWith(q));
	}

	public final void copy(Copyable x, Scope q) {
		SeriesGroup s = (SeriesGroup) x;
		// Both groups hold four slots, so index i is valid in the source as well.
		for (int i = 0; i < slotCount(); i++) {
			slotAt(i).copy(s.slotAt(i), q);
		}
	}

	// ========================================================== //
	//                          Series                            //
	// ========================================================== //

	final SeriesSlot slotAt(int i) {
		return (SeriesSlot) slots.get2(i);
	}

	final int slotCount() {
		return slots.getSize();
	}

	final Formula2 refAt(int i) {
		return slotAt(i).formulaRef;
	}

	final CellRange cellRefAt(int i) {
		return slotAt(i).cellState;
	}

	final CellContext cellValueAt(int line, int slot) {
		SeriesSlot sl = slotAt(slot);
		// A bound slot whose status is not 3 reads its own cell; every other case reads the
		// owner's default cell. Only slot 2 gets its status updated in recalc().
		return sl.formulaRef != null && sl.status != 3
			? sl.cellAt(line)
			: owner.getPointData(line);
	}

	/**
	 * Returns the first cell of slot 0.
	 */
	final CellContext firstCell() {
		return slotAt(0).cellAtChecked(0, false);
	}

	final int cellCountAt(int slot) {
		return slotAt(slot).cellCount();
	}

	final boolean isLinked() {

		// True if the owner does not link cells, or if the first
		// cell of slot 1 is set.
		return !owner.owner.plotVisibleOnly || slotAt(1).isCellSet(0);
	}

	private final CharBuffer textAt(int i) {
		return owner.getChartModel().getLabel(i);
	}

	/**
	 * Returns the reference text of slot 0.  If there is none and the
	 * name does not match the label at 'i', returns the name text.
	 *
	 * @param i is the label index.
	 *
	 * @return the text.
	 *
	 * @see #primaryText
	 */
	final String textOrFallback(int i, boolean extended) {

		String ref = slotAt(0).formulaText(extended);
		// Reference text wins. Without it, the name text is returned only when it differs from
		// label 'i'; otherwise the result is null.
		if (ref == null && !matchesText(i))
			ref = primaryText();
		return ref;
	}

	/**
	 * Returns the value stored in the name cell, as a string.
	 *
	 * @return the text of slot 0
	 */
	final String primaryText() {
		return slotAt(0).defaultText();
	}

	/**
	 * Tests if the name text matches the label at 'i'.
	 */
	final boolean matchesText(int i) {
		// This is an exact string comparison with the label text.
		return primaryText().equals(textAt(i).toString());
	}

	final void recalc(boolean updateCaption, int i) {
		for (short slot = 0; slot < slotCount(); slot++) {
			SeriesSlot sl = slotAt(slot);
			// Each slot is reloaded first, so the caption checks below see the refreshed cells.
			sl.recalc();
			if (updateCaption) {
				if (slot == 0) {
					// Only an empty name takes the label; a name that is set is kept.
					if (sl.cellState.isEmpty())
						sl.cellState.setText(textAt(i));
				}
				else if (slot == 2)
					sl.updateStatus();
			}
		}
	}

	final void setRefAt(int slot, Formula2 f) {
		slotAt(slot).setRef(f);
	}

	final void setText(String text) {
		slotAt(0).setText(text);
	}

	SeriesGroup(ArrayFormula owner) {
		this.owner = owner;
		slots = new ObjectList();
		slots.resize(4, true);
		for (int i = 0; i < 4; i++) {
			slots.set(i, new SeriesSlot(owner));
		}
	}
}
