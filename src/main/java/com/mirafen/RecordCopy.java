/*
 * Ties a sheet range to a DVRecord and keeps the record in step as the range is duplicated,
 * rebound, cut up or emptied. duplicate2 and bindTo pick a target owner from the scope's span.
 * That is the span's start cell for an empty or single-cell span, otherwise the record's current
 * owner. A new or moved record is then installed there. The record's shared region, reached
 * through DVRecord.regionOf, is overwritten by bindTo and getParentObject before use, so its
 * earlier contents never matter. onModify takes this range out of the record's ranges and drops
 * the record from its owner once the record reports empty.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;

class RecordCopy extends SheetObject {

	/**
	 * The record this range belongs to, fixed at construction and shared with every range built
	 * over it.
	 */
	private final DVRecord copy;

	private DVRecord copy() {
		return copy;
	}

	public final int matches(BaseValue value, Scope scope) {

		final RecordCopy other = (RecordCopy) value;

		// Returns 0 when the other range covers the same area and 1 otherwise. Passing anything
		// but a RecordCopy fails the cast with ClassCastException.
		return sameAs((CellArea) other) ? 0 : 1;
	}

	public final Copyable duplicate2(Scope scope) {

		final CellSpan span = (CellSpan) scope;

		final AxisMetrics target;
		target = (span.isEmpty3() || span.isSingleCell()) ? span.getStartCell() : DVRecord.ownerOf(copy());
		// A new record is built and registered in the target, whether it is the record's own owner
		// or another one; a missing target yields null.
		if (target != null) {
			final DVRecord record;
			record = new DVRecord(target);
			record.copy(copy(), scope);
			target.addValidation(record);
			// The new record's range reuses this range's corners unchanged.
			return record.set(getRow1(), getCol1(), getRow2(), getCol2());
		} else {
			return null;
		}
	}

	public final CellRangeView bindTo(Scope scope, int top, int left) {

		try {

			final CellSpan span = (CellSpan) scope;

			final AxisMetrics target;
			target = (span.isEmpty3() || span.isSingleCell()) ? span.getStartCell() : DVRecord.ownerOf(copy());

			// Rebinding within the record's own owner is left to the superclass. Only a different
			// owner needs the record copied across.
			if (target == DVRecord.ownerOf(copy())) {

				return super.bindTo(scope, top, left);

			} else {

				// The shared region is reset to this range's bounds and then shifted by top and
				// left, so the new validation covers the moved area.
				DVRecord.regionOf(copy).copy(this);
				DVRecord.regionOf(copy).translate(top, left);
				final CellArea[] regions = { DVRecord.regionOf(copy) };
				target.setDataValidation(
						copy.getDVRecord(span),
						regions);

				final RecordCopy range;

				range = DVRecord.newRange(
					target.getValidation(DVRecord.regionOf(copy).getFirstRow(), DVRecord.regionOf(copy).getFirstColumn()),
					DVRecord.regionOf(copy));

				range.addTo(target, true);
				return range;
			}

		} catch (CellException ce) {

			// A CellException while rebinding is reported as null instead of being propagated.
			return null;
		}
	}

	public final boolean isOfType(short validity) {

		// Requires the superclass test and bit 0x4. For example, validity 5 passes the bit test
		// and validity 2 fails it.
		return super.isOfType(validity)
			&& (validity & 4) != 0;
	}

	public final boolean hasFlags(short validity) {

		// Same pattern with bit 0x1: validity 3 passes and validity 2 fails.
		return super.hasFlags(validity)
			&& (validity & 1) != 0;
	}

	/////////////////////////////////////////////////////////////////////////////////

	protected final void onDetach() {
	}

	protected final void onModify() {

		// Removing only a range that is present keeps repeated modifications harmless.
		if (DVRecord.rangesOf(copy).containsGd(this))
			DVRecord.rangesOf(copy).removeCell(this);

		// Delete Record.
		if (copy().isEmpty())
			DVRecord.ownerOf(copy()).validations.removeItem(copy());
	}

	protected final ObjectArray collectOverlaps(int left, int top, int rows, int cols) {

		final RegionList cells;
		cells = subtract(left, top, rows, cols);

		// The record's ranges are clipped against this range before the pieces below are turned
		// into new ranges.
		DVRecord.rangesOf(copy).clipAgainst(this, true);

		final DVRecord record;
		record = copy();

		final int count;
		count = cells.getSize();

		final ObjectArray result;
		result = new ObjectArray();

		// Each area left by subtract becomes a fresh range on the same record, in the order
		// subtract returned them.
		for (int index = 0; index < count; index++) {
			final CellArea cell;
			cell = cells.get(index);
			result.addItem(DVRecord.newRangeAt(
				record,
				cell.getRow1(),
				cell.getCol1(),
				cell.getRow2(),
				cell.getCol2()));
		}

		return result;
	}

	protected final CellRangeView getParentObject() {

		DVRecord.regionOf(copy).copy(this);
		// Clearing the record's ranges leaves the returned range as the only one built over the
		// region.
		DVRecord.rangesOf(copy).clear();

		return DVRecord.newRange(
			copy,
			DVRecord.regionOf(copy));
	}

	static final DVRecord recordOf(RecordCopy range) {

		return range.copy();
	}

	private RecordCopy(DVRecord record, AxisMetrics target, int row1, int col1, int row2, int col2) {
		// Every range is created with the merged style.
		super(target, row1, col1, row2, col2, CellRangeView.STYLE_MERGED, 272);

		copy = record;
	}

	RecordCopy(DVRecord record, AxisMetrics target, int row1, int col1, int row2, int col2, Object backend) {
		this(record, target, row1, col1, row2, col2);
	}
}
