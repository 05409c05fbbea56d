package com.mirafen;

/**
 * Cell-area bounds with a fractional offset per edge. Each edge packs to one int: the cell index
 * in the high 16 bits and the fraction in the low 16 bits. The edges are named crossed, as in
 * CellArea: leftFrac is the offset into the first row (in 1/256 of its height), topFrac the
 * offset into the first column (in 1/1024 of its width), rightFrac and bottomFrac the same for
 * the last row and column (see setRange and getLeft).
 */
public class CellBounds extends CellArea {
	public short leftFrac;
	public short topFrac;
	public short rightFrac;
	public short bottomFrac;

	/**
	 * Compares the packed values, so a swap moves cell and fraction together and an edge with a
	 * larger fraction in the same cell sorts after it.
	 */
	public final void normalize() {
		int left;

		if ((left = getLeft2()) > getRight2()) {
			setLeft(getRight2());
			setRight(left);
		}

		int top;

		if ((top = getTop2()) > getBottom2()) {
			setTop(getBottom2());
			setBottom(top);
		}
	}

	public final void setBounds(int top, int left, int bottom, int right) {
		// Stores one past the given bottom and right, and clears all fractions so the edges sit
		// exactly on cell boundaries.
		super.setBounds(top, left, bottom+1, right+1);
		bottomFrac = 0;
		rightFrac = 0;
		topFrac = 0;
		leftFrac = 0;
	}
	public final String toString() {
		return super.toString();
	}
	public final void copy(final CellBounds from) {
		super.copy(from);
		leftFrac = from.leftFrac;
		topFrac = from.topFrac;
		rightFrac = from.rightFrac;
		bottomFrac = from.bottomFrac;
	}
	public void copy(com.mirafen.util.Copyable from, com.mirafen.util.Scope scope) {
		copy((CellBounds) from);
	}
	/**
	 * The fields are crossed (Margins.top goes to left and so on). writeTo uses the same crossing,
	 * so a setFromRect/writeTo round trip returns the same values.
	 */
	final void setFromRect(final app.format.Margins from) {
		setLeft(from.top);
		setTop(from.left);
		setRight(from.bottom);
		setBottom(from.right);
	}
	final void writeTo(final app.format.Margins to) {
		to.top = getLeft2();
		to.left = getTop2();
		to.bottom = getRight2();
		to.right = getBottom2();
	}
	final int getLeft2() {
		// The mask stops a negative short from sign-extending over the cell bits. For example,
		// cell 3 with fraction 0x8000 packs to 0x00038000.
		return (getLeftCell() << 16) | (leftFrac & 0xFFFF);
	}
	final int getTop2() {
		return (getTopCell() << 16) | (topFrac & 0xFFFF);
	}
	private final int getRight2() {
		return (getRightCell() << 16) | (rightFrac & 0xFFFF);
	}
	private final int getBottom2() {
		return (getBottomCell() << 16) | (bottomFrac & 0xFFFF);
	}
	private final void setLeft(int left) {
		// The unsigned shift takes the cell, and the cast keeps only the low 16 bits as the
		// fraction.
		setLeftCell((left >>> 16));
		leftFrac = (short) left;
	}
	private final void setTop(int top) {
		setTopCell((top >>> 16));
		topFrac = (short) top;
	}
	private final void setRight(int right) {
		setRightCell((right >>> 16));
		rightFrac = (short) right;
	}
	private final void setBottom(int bottom) {
		setBottomCell((bottom >>> 16));
		bottomFrac = (short) bottom;
	}
	/**
	 * x and y are in packed units, so 0x10000 moves one whole cell and a fraction overflow carries
	 * into the cell index.
	 */
	final void offset(int x, int y) {
		setLeft(getLeft2() + x);
		setRight(getRight2() + x);
		setTop(getTop2() + y);
		setBottom(getBottom2() + y);
	}
	public final void setRange(double left, double top, double right, double bottom) {
		if (left > right) {
			double swap = left;
			left = right;
			right = swap;
		}
		if (top > bottom) {
			double value = top;
			top = bottom;
			bottom = value;
		}
		// Input out of range after the swaps is ignored, and the bounds stay unchanged.
		if (!(left >= 0
			&& right < 1 << 15
			&& top >= 0
			&& bottom < 1 << 30)) {
			return;
		}
		super.setBounds(
			(int) top,
			(int) left,
			(int) bottom,
			(int) right);
		// leftFrac and rightFrac are in 1/256 units and topFrac and bottomFrac in 1/1024 units,
		// for example 0.5 past the cell gives 128 or 512. The getters below use the same scales.
		leftFrac = (short) ((top - super.getLeftCell()) * 256);
		rightFrac = (short) ((bottom - super.getRightCell()) * 256);
		topFrac = (short) ((left - super.getTopCell()) * 1024);
		bottomFrac = (short) ((right - super.getBottomCell()) * 1024);
	}
	protected final long right() {
		// A zero fraction means the edge lies on a cell boundary, so the previous cell is the last
		// one covered.
		return ChartAxis.toColumn(super.getBottomCell() - (this.bottomFrac != 0 ? 0 : 1));
	}
	protected final long bottom() {
		return ChartAxis.toRow(super.getRightCell() - (this.rightFrac != 0 ? 0 : 1));
	}
	public double getLeft() {
		return getTopCell() + topFrac / 1024.0;
	}
	public double getTop() {
		return getLeftCell() + leftFrac / 256.0;
	}
	public double getRight() {
		return getBottomCell() + bottomFrac / 1024.0;
	}
	public double getBottom() {
		return getRightCell() + rightFrac / 256.0;
	}
}
