/*
 * A range token tied to a RefRange that names a span of sheets. The corner arithmetic is as in the
 * single-sheet form: relative parts are offsets from a base, masked to 30 bits for rows and 15 for
 * columns. The target sheets come from range.startIndex, range.endIndex and range.owner.sheet.
 * evaluate pushes one slot holding an error, a one-sheet range or a multi-sheet range, and walk
 * feeds the same coordinates to the walker. emit and serialize let the superclass write its part
 * first and then add the corners.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellSpan;
import com.mirafen.Workbook;
import com.mirafen.util.CharBuffer;

public class RelativeCellRef extends RangeRefBase
{

  /**
   * true, if the operand class bits of the type code are 0x40
   */
  public boolean isRelative;

  /**
   * column index of first point of range
   */
  public short firstCol;
  /**
   * column index of second point of range
   */
  public short lastCol;
  /**
   * row index of first point of range
   */
  public int firstRow;
  /**
   * row index of second point of range
   */
  public int lastRow;

  /**
   * True, if row index is relative to current cell
   */
  public boolean rowRelative1;

  /**
   * True, if column index is relative to current cell
   */
  public boolean colRelative1;
  /**
   * rowRelative2 and colRelative2 apply to lastRow and lastCol the way the first pair applies to
   * firstRow and firstCol.
   */
  public boolean rowRelative2;
  public boolean colRelative2;

  public RelativeCellRef(RefRange refRange, int newFirstRow, int newFirstCol, int newLastRow,
                         int newLastCol, boolean newRowRelative1, boolean newColRelative1,
                         boolean newRowRelative2, boolean newColRelative2, short newTypeCode,
                         int newExtra)
  {
    super(refRange, newTypeCode, newExtra);

    this.firstRow = newFirstRow;
    this.firstCol = ((short) newFirstCol);
    this.lastRow = newLastRow;
    this.lastCol = ((short) newLastCol);
    this.rowRelative1 = newRowRelative1;
    this.colRelative1 = newColRelative1;
    this.rowRelative2 = newRowRelative2;
    this.colRelative2 = newColRelative2;
    // Same opcode test as elsewhere: isRelative is true when the 0x60 bits equal 0x40, and setKind
    // keeps it in step.
    this.isRelative = ((this.opcode & 0x60) == 64);
  }

  public final ChainNode copy(CellSpan cellSpan)
  {
    // The RefRange for the copy comes from evaluate(cellSpan), the overload taking a span, not
    // from this token's range field directly.
    return new RelativeCellRef(evaluate(cellSpan), this.firstRow, this.firstCol, this.lastRow,
                               this.lastCol, this.rowRelative1, this.colRelative1,
                               this.rowRelative2, this.colRelative2, (short)this.opcode,
                               this.flags);
  }

  public final boolean matches(ChainNode other)
  {
    if (!super.matches(other))
    {
      return false;
    }

    RelativeCellRef ref = (RelativeCellRef)other;
    return (this.firstRow == ref.firstRow) && (this.firstCol == ref.firstCol) &&
           (this.lastRow == ref.lastRow) && (this.lastCol == ref.lastCol) &&
           (this.rowRelative1 == ref.rowRelative1) && (this.colRelative1 == ref.colRelative1) &&
           (this.rowRelative2 == ref.rowRelative2) && (this.colRelative2 == ref.colRelative2);
  }

  public final ChainNode evaluate(FormulaEvaluator context)
  {
    int i, j, k, m;
    if (this.rowRelative1) {
      // The masked sum wraps stored offsets. Example: firstRow 2 with baseRow 10 gives 12, and
      // 0x3FFFFFFF with baseRow 10 gives 9.
      i = this.firstRow + context.baseRow & 0x3FFFFFFF;
    } else {
      i = this.firstRow;
    }
    if (this.colRelative1) {
      j = this.firstCol + context.baseCol & 0x7FFF;
    } else {
      j = this.firstCol;
    }
    if (this.rowRelative2) {
      k = this.lastRow + context.baseRow & 0x3FFFFFFF;
    } else {
      k = this.lastRow;
    }
    if (this.colRelative2) {
      m = this.lastCol + context.baseCol & 0x7FFF;
    } else {
      m = this.lastCol;
    }

    short sheetIndex1 = this.range.startIndex;
    short sheetIndex2 = this.range.endIndex;
    Workbook sheet = this.range.owner.sheet;

    CellRange target = context.top = context.top.prev;

    // A missing workbook or a negative sheet index gives error code 4 in the pushed slot.
    if ((sheet == null) || (sheetIndex1 < 0) || (sheetIndex2 < 0))
    {
      target.setError((short)4);
    } else if (sheetIndex1 == sheetIndex2)
    {
      // For a single sheet, isRelative selects resolveCell; otherwise the range is set directly on
      // that sheet.
      AxisMetrics metrics = sheet.getSheet(sheetIndex1);
      if (this.isRelative) {
        context.resolveCell(metrics, i, j, k, m, target);
      } else
        target.setRange(metrics, i, j, k, m);
    }
    else
    {
      // Different start and end sheets make a range spanning sheetIndex1 to sheetIndex2.
      target.setSheetRange(sheet, sheetIndex1, i, j, sheetIndex2, k, m);
    }

    return this.next;
  }

  public final void visit(RecalcEngine engine) {
    engine.adjustNode(this);
  }

  public final void walk(CellWalker walker)
  {
    int i, j, k, m;
    if (this.rowRelative1) {
      i = this.firstRow + walker.row & 0x3FFFFFFF;
    } else {
      i = this.firstRow;
    }
    if (this.colRelative1) {
      j = this.firstCol + walker.col & 0x7FFF;
    } else {
      j = this.firstCol;
    }
    if (this.rowRelative2) {
      k = this.lastRow + walker.row & 0x3FFFFFFF;
    } else {
      k = this.lastRow;
    }
    if (this.colRelative2) {
      m = this.lastCol + walker.col & 0x7FFF;
    } else {
      m = this.lastCol;
    }

    short sheetIndex1 = this.range.startIndex;
    short sheetIndex2 = this.range.endIndex;
    Workbook sheet = this.range.owner.sheet;

    if ((sheet == null) || (sheetIndex1 < 0) || (sheetIndex2 < 0))
    {
      // With no usable sheet, the walker just moves on to the next token by advancing expr.
      walker.expr = walker.expr.next;
    }
    else
    {
      walker.walkArea(sheet, sheetIndex1, i, j, sheetIndex2, k, m);
    }
  }

  final int getFirstCol()
  {
    return this.firstCol;
  }

  final int getLastCol()
  {
    return this.lastCol;
  }

  final RefRange getRefRange()
  {
    return this.range;
  }

  public final short getTypeCode()
  {
    // All four parts relative gives 128; otherwise 64.
    if ((this.rowRelative1 & this.colRelative1 & this.rowRelative2 & this.colRelative2))
    {
      return 128;
    }

    return (short)(((this.rowRelative1 & this.colRelative1 & this.rowRelative2 & this.colRelative2) ? 0xC0 : 64));
  }

  final int getFirstRow()
  {
    return this.firstRow;
  }

  final int getLastRow()
  {
    return this.lastRow;
  }

  public final int hashCode()
  {
    // As in the single-sheet form, the relative flags are not hashed, and super.hashCode comes
    // first.
    int i = super.hashCode();
    i = 31 * i + this.firstRow;
    i = 31 * i + this.firstCol;
    i = 31 * i + this.lastRow;
    i = 31 * i + this.lastCol;

    return i;
  }

  final boolean isFirstColRelative()
  {
    return this.colRelative1;
  }

  final boolean isLastColRelative()
  {
    return this.colRelative2;
  }

  final boolean isFirstRowRelative()
  {
    return this.rowRelative1;
  }

  final boolean isLastRowRelative()
  {
    return this.rowRelative2;
  }

  final void setFirstCol(int col)
  {
    this.firstCol = ((short)col);
  }

  final void setLastCol(int col)
  {
    this.lastCol = ((short)col);
  }

  public final void setKind(short typeCode)
  {
    super.setKind(typeCode);
    this.isRelative = ((this.opcode & 0x60) == 64);
  }

  final void setFirstRow(int row)
  {
    this.firstRow = row;
  }

  final void setLastRow(int row)
  {
    this.lastRow = row;
  }

  public final void emit(FormulaWriter formulaWriter)
  {
    // super.emit runs first, and this method appends to buffers[currentIndex] without advancing
    // it, so the corners follow whatever the superclass wrote there.
    super.emit(formulaWriter);

    int i, j, k, m;
    if (this.rowRelative1)
      i = this.firstRow + formulaWriter.rowOffset & 0x3FFFFFFF;
    else {
      i = this.firstRow;
    }
    if (this.colRelative1)
      j = this.firstCol + formulaWriter.colOffset & 0x7FFF;
    else {
      j = this.firstCol;
    }
    if (this.rowRelative2)
      k = this.lastRow + formulaWriter.rowOffset & 0x3FFFFFFF;
    else {
      k = this.lastRow;
    }
    if (this.colRelative2)
      m = this.lastCol + formulaWriter.colOffset & 0x7FFF;
    else {
      m = this.lastCol;
    }

    CharBuffer buffer = null;
    buffer = formulaWriter.buffers[formulaWriter.currentIndex];
    // If appendLines returns true it has written the whole reference and nothing more is appended.
    if (FormulaWriter.appendLines(buffer, i, j, k, m, !this.rowRelative1, !this.colRelative1, !this.rowRelative2, !this.colRelative2))
      return;

    boolean rowAbsolute = !this.rowRelative1;

    boolean colAbsolute = !this.colRelative1;

    if (colAbsolute) {
      buffer.appendChar('$');
    }
    Workbook.appendColumnName(j, buffer);

    if (rowAbsolute) {
      buffer.appendChar('$');
    }

    // Rows are written one-based: row index 4 appears as 5.
    buffer.appendInt(i + 1);

    buffer.appendChar(':');

    rowAbsolute = !this.rowRelative2;

    colAbsolute = !this.colRelative2;

    if (colAbsolute) {
      buffer.appendChar('$');
    }
    Workbook.appendColumnName(m, buffer);

    if (rowAbsolute) {
      buffer.appendChar('$');
    }

    buffer.appendInt(k + 1);
  }

  public final void serialize(RecordWriter recordWriter)
  {
    super.serialize(recordWriter);

    short recordType = 61;

    // The offset handed to setRange depends only on the writer's compressedStrings setting.
    int i = recordWriter.compressedStrings ? -3 : -15;

    recordWriter.setRange(this.firstRow, this.firstCol, this.lastRow,
                                  this.lastCol, this.rowRelative1, this.colRelative1,
                                  this.rowRelative2, this.colRelative2, i, recordType);
  }
}
