package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.Workbook;

/** Holds the sheet, cell, formula and offsets a parse or write refers to */
class ParseContext extends ParserBase {
  /** Tells which sheet we're parsing for */
	Workbook sheet;
	/** Tells which cell we're parsing for */
	AxisMetrics cell;
	/** Formula object we're parsing in */
	Formula2 parseResult;
	ChainNode rootNode;
	int colOffset;
	int rowOffset;

	/**
	 * col and row are the origin that relative references are stored against; a null formula
	 * leaves rootNode null.
	 */
	final void init(Workbook s, AxisMetrics cd, Formula2 formula, int col, int row) {
		sheet = s;
		cell = cd;
		parseResult = formula;
		rootNode = ((formula == null)? null: formula.head);
		colOffset = col;
		rowOffset = row;
	}
}
