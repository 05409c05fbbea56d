package com.mirafen;

/**
 * What a cell format record names by its validationIndex in the workbook's validation table:
 * the rule that the cell's input is checked with, the message shown and the cell's link.
 */
public class ValidationRecord extends com.mirafen.util.IndexedNode {
	/** The rule, or null when the input is not checked. */
	public formula2.Formula2 formula;
	public String text;
	public String errorTitle;
	/** The address the cell links to, or null. */
	public String link;

	public ValidationRecord() {
	}
}
