package com.mirafen;

/**
 * What a cell format record names by its validationIndex in the workbook's validation table:
 * the rule that the cell's input is checked with, the message shown and the cell's link.
 */
public class ValidationRecord extends com.mirafen.util.IndexedNode implements NameTableSource {
	/** The rule, or null when the input is not checked. */
	public formula2.Formula2 formula;
	/**
	 * text, errorTitle and link take part in Workbook.internValidation's match.
	 */
	public String text;
	public String errorTitle;
	/** The address the cell links to, or null. */
	public String link;

	/**
	 * An empty record is slot 0 of a new book's table, and it checks nothing.
	 */
	public ValidationRecord() {
	}

	/**
	 * The rule, served as the NameTableSource's table.
	 */
	public final formula2.Formula2 getNameTable() {
		return formula;
	}

	/**
	 * Puts other in place of the rule and returns the rule it replaces.
	 */
	public final formula2.Formula2 replaceNameTable(formula2.Formula2 other) {
		formula2.Formula2 old = formula;
		formula = other;
		return old;
	}

	/**
	 * A rule belongs to the workbook, not to one sheet.
	 */
	public final AxisMetrics getSheet() {
		return null;
	}
}
