package formula2;

import com.mirafen.CellSpan;

/**
 * A chain node that refers to a single cell.
 *
 */
public class CellRef2 extends ChainNode {

  final int getFirstRow() {
    return row;
  }
  final int getFirstCol() {
    return column;
  }
  public int row;
  public short column;
  public boolean rowRelative;
  public boolean colRelative;
  public boolean isPseudo;

  /**
   * Copies the cell reference
   */
  public ChainNode copy(CellSpan sheet) {
    return new CellRef2(row, column, rowRelative, colRelative, (short)opcode, flags);
  }

  /**
   * Check if this node is exactly the same as another
   */
  public final boolean matches(ChainNode a0) {
    if(!super.matches(a0)) {
      return false;
    }
    CellRef2 ref = (CellRef2)a0;
    return row == ref.row && column == ref.column && rowRelative == ref.rowRelative && colRelative == ref.colRelative;
  }

  /**
     * Creates a reference to a cell.
     * @param row the row number, zero-based.
     * @param column the column number, zero-based.
     * @param kind the type of reference which is a bit field consisting of the
     *        the flags.
     */

    public CellRef2(int row, int column, boolean rowRelative, boolean colRelative, short kind, int extra) {
        super(kind, extra);
        this.row = row;
        this.column = (short)column;
        this.rowRelative = rowRelative;
        this.colRelative = colRelative;
        // The reference is pseudo when bits 0x60 of the flags equal exactly 0x40.
        isPseudo = (opcode & 0x60) == 0x40;
    }

    public CellRef2(short kind, int extra) {
        super(kind, extra);
        isPseudo = (opcode & 0x60) == 0x40;
    }

    /**
     * Evaluates the chain to fetch a cell reference.
     */


  public ChainNode evaluate(FormulaEvaluator parser) {

      // A pseudo reference is resolved by the evaluator itself; otherwise relative offsets are
      // added to the evaluator's base cell.
      if(isPseudo)
        parser.loadCellValue(row, rowRelative, column, colRelative);
      else
      {
        // Relative coordinates wrap through masking: a row wraps within 30 bits and a column
        // within 15 bits, so negative offsets stay in range.
        int rownum = rowRelative? row + parser.baseRow & 0x3fffffff: row;
        int colnum = colRelative? column + parser.baseCol & 0x7fff: column;

        (parser.top = parser.top.prev).setCell(parser.sheet, rownum, colnum);
      }

        return next;
    }

    public final void visit(RecalcEngine visitor)
    {
      visitor.adjustNode(this);
    }

    /**
     * Gets the kind of this reference.
     * @return 32 when both the row and the column are relative, otherwise 16.
     */
    public final short kind() {
        // Because the second test repeats the first, this method only ever returns 32 or 16.
        if (rowRelative & colRelative)
            return 32;
        return (short) (rowRelative & colRelative? 0x30: 0x10);
    }

    /**
     * Returns the hash code for this node.
     * @return the hash code.
     */
    public int hashCode() {
        // The row and column take part in the hash, matching sameAs; the relative flags do not.
        return ((super.hashCode() * 31) + row) * 31 + column;
    }

    public final void walk(CellWalker parsedFormula)
    {
      int tc = this.rowRelative ? this.row + parsedFormula.row & 0x3FFFFFFF : this.row;
        int lc = this.colRelative ? this.column + parsedFormula.col & 0x7FFF : this.column;
        parsedFormula.visitCell(parsedFormula.sheetCd, tc, lc);
    }

    public final void set(int newRow, int newCol, boolean lr, boolean lc)
    {
      this.row = newRow;
      this.column = (short) newCol;

      this.rowRelative = lr;
      this.colRelative = lc;
    }

    final void setFirstCol(int column) {
        this.column = (short)column;
    }

    /**
     * Sets the token class of this reference and updates the pseudo state.
     */
    public final void setKind(short z) {
      super.setKind(z);
      // The pseudo state depends on the class, so it must be recomputed whenever it changes.
      this.isPseudo = ((this.opcode & 0x60) == 64);
    }

    final void setFirstRow(int row) {
        this.row = row;
    }

    final boolean isFirstColRelative()
  {
    return this.colRelative;
  }

  final boolean isFirstRowRelative()
  {
    return this.rowRelative;
  }

  public void serialize(RecordWriter out) {
    short flags = (short)this.opcode;
    // When option bit 0x2 is clear, 8 is added to the flags before they are written.
    out.writeOpcode((out.options & 0x2) == 0 ? flags + 8 : (int) flags);
    out.setRelRange(row, column, rowRelative, colRelative, -1, (short)0x2A);
  }
  public void emit(FormulaWriter writer)
  {
    int row = rowRelative? this.row + writer.rowOffset & 0x3FFFFFFF: this.row;
    int column = colRelative? this.column + writer.colOffset & 0x7FFF: this.column;
    // An absolute part is printed with a leading '$', so the tests below are true for absolute
    // parts.
    boolean isColRelative = !colRelative;
    boolean isRowRelative = !rowRelative;
    com.mirafen.util.CharBuffer out = writer.buffers[++writer.currentIndex];
    if(isColRelative)
      out.appendChar('$');
    com.mirafen.Workbook.appendColumnName(column, out);
    if(isRowRelative)
      out.appendChar('$');
    // Rows are stored zero-based and printed one-based, so row 0 prints as 1.
    out.appendInt(row + 1);
  }

}
