package formula2;

import com.mirafen.CellSpan;
import com.mirafen.AxisMetrics;
import com.mirafen.Workbook;
import com.mirafen.util.CharBuffer;

/**
Represents a reference to a single cell.  The flags field in the base class
tells how the reference is used.
**/
public class CellRef extends RangeRefBase {
	/**
	 * The row of the cell, zero based; the formula text adds one when writing.
	 */
	public int row;

	/**
		The column of the cell.
	**/
	public short col;

	/**
		Indicates whether the row reference should be relocated when the
		formula is moved.  False for absolute references.
	**/
	public boolean rowRelative;

	/**
		Indicates whether the column reference should be relocated when the
		formula is moved.  False for absolute references.
	**/
	public boolean colRelative;

	/**
		True for reference-class tokens.
	**/
	public boolean refClass;

	/**
	 * The row is kept as given, while the column is narrowed to a short, so columns beyond the
	 * short range wrap.
	 */
	public CellRef(RefRange target, int row_, int col_, boolean rowRelative_, boolean colRelative_, short flags_, int extra_) {
		super(target, flags_, extra_);

		row = row_;
		col = (short)col_;
		rowRelative = rowRelative_;
		colRelative = colRelative_;
		// Bits 0x60 equal to 64 mark a reference-class token; setKind recomputes this whenever
		// the class changes.
		refClass = (opcode & 0x60) == 64;
	}

	public final ChainNode copy(CellSpan cf) {
		return new CellRef(this.evaluate(cf), this.row, this.col,
			rowRelative, colRelative, (short)this.opcode, this.flags);
	}

	public final boolean matches(ChainNode chainComponent) {
		if ( ! super.matches( chainComponent ) )
			return( false );

		CellRef o = (CellRef) chainComponent;

		return( row == o.row &&
				col == o.col &&
				rowRelative == o.rowRelative &&
				colRelative == o.colRelative );
	}

	public final ChainNode evaluate(FormulaEvaluator evaluator) {
		// Relative parts are offsets added to the base cell and masked so they wrap; for example,
		// a column offset of -1 stored as 0x7fff plus base column 3 gives (0x7fff + 3) & 0x7fff =
		// 2.
		int r = (rowRelative) ? this.row + evaluator.baseRow & 0x3fffffff : this.row;
		int c = (colRelative) ? this.col + evaluator.baseCol & 0x7fff : this.col;

		CellRange targetCell;

		short rsLo = range.startIndex;
		short rsHi = range.endIndex;
		Workbook wb = range.owner.sheet;

		// Takes the next stack slot by moving the evaluator's top to its prev entry; the result is
		// written there.
		targetCell = evaluator.top = evaluator.top.prev;

		// A missing workbook or a negative sheet index yields error code 4 instead of a value.
		if ( wb == null || rsLo < 0 || rsHi < 0 ) {
			// no usable sheet range
			targetCell.setError((short)4);
			return next;
		}
		else if ( rsLo == rsHi ) {
			AxisMetrics table = wb.getSheet( rsLo );

			if ( refClass ) {
				// resolve an implied intersection
				table.fillCell( r, c, targetCell );
			}
			else
				// just retrieve the value of the cell
				targetCell.setCell( table, r, c );
		}
		else
			targetCell.setSheetRange( wb, rsLo, r, c, rsHi, r, c );

		return next;
	}

	public final void visit(RecalcEngine engine) {
		engine.adjustNode(this);
	}

	final int getFirstCol() {
		return(col);
	}

	final RefRange getRefRange() {
		return(range);
	}

	public final short getTokenType() {
		// When both parts are relative this returns 128; the conditional below can then only yield
		// 64.
		if (rowRelative & colRelative) {
			return(128);
		}
		return((short)(rowRelative & colRelative ? 192 : 64));
	}

	final int getFirstRow() {
		return(row);
	}

	public final int hashCode() {
		// Combines the base hash with row and column so that equal references under matches hash
		// alike.
		return(((super.hashCode() * 31 + row) * 31) + col);
	}

	final boolean isFirstColRelative() {
		return(colRelative);
	}

	final boolean isFirstRowRelative() {
		return(rowRelative);
	}

	public final void walk(CellWalker walker) {
		// Uses the same wrapping arithmetic as evaluate, relative to the walker's current cell.
		int r = (rowRelative) ? row + walker.row & 0x3fffffff : row;
		int c = (colRelative) ? col + walker.col & 0x7fff : col;

		short sheet0 = range.startIndex;
		short sheet1 = range.endIndex;
		Workbook wb = range.owner.sheet;

		if ( wb == null || sheet0 < 0 || sheet1 < 0 )
			walker.expr = walker.expr.next;
		else if ( sheet0 == sheet1 )
			walker.visitCell( wb.getSheet(sheet0), r, c );
		else
			walker.walkArea(wb, sheet0, r, c, sheet1, r, c);
	}

	final void setFirstCol(int col_) {
		col = (short)col_;
	}

	public final void setKind(short flags_) {
		super.setKind(flags_);
		refClass = (opcode & 0x60) == 64;
	}

	final void setFirstRow(int row_) {
		row = row_;
	}

	public final void emit(FormulaWriter writer) {
		super.emit( writer );

		int r = (rowRelative) ? row + writer.rowOffset & 0x3fffffff : row;
		int c = (colRelative) ? col + writer.colOffset & 0x7fff : col;
		boolean absRow = ! rowRelative;
		boolean absCol = ! colRelative;

		// Appends to the buffer the base class may already have written a sheet prefix into.
		CharBuffer ts = writer.buffers[writer.currentIndex];

		// absolute parts are prefixed with a dollar sign
		if ( absCol )
			ts.appendChar( '$' );
		Workbook.appendColumnName( c, ts );
		if ( absRow )
			ts.appendChar( '$' );
		// Rows are stored zero based, so text shows r + 1; a stored row 0 is written as row 1.
		ts.appendInt(r + 1);
	}

	public final void serialize(RecordWriter writer) {
		super.serialize(writer);

		writer.setRelRange(
			row, col, rowRelative, colRelative,
			(writer.compressedStrings ? -3 : -15),
			(short)0x3C );
	}
}
