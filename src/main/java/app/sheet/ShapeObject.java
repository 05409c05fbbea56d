package app.sheet;

import formula2.Formula2;

/**
 * A part of a chart on a sheet that may be linked to cells by a reference formula (a series
 * slot): CellData.getItem hands it out with the formula of the same index.
 */
public interface ShapeObject {

	/**
	 * The reference, or null when the part is not linked.
	 */
	Formula2 getLink();

	/**
	 * Replaces the reference and returns the one before.
	 */
	Formula2 swapLink(Formula2 ref);
}
