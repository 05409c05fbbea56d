/*
 * Couples a CellArea built from a given area with a Formula2 context.
 */
package com.mirafen;

final class BoundsContext extends CellArea {
	final formula2.Formula2 context;
	BoundsContext(formula2.Formula2 localContext, CellArea area) {
		super(area);
		context = localContext;
	}
}
