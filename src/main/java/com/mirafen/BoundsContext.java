package com.mirafen;

/**
 * Cell area copy that carries a formula context alongside it.
 */
final class BoundsContext extends CellArea {
	final Formulas.Formula2 context;
	BoundsContext(Formulas.Formula2 localContext, CellArea area) {
		super(area);
		context = localContext;
	}
}
