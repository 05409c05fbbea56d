/*
 * A single-sheet cell range token in a formula chain. It holds two corner points, each with its
 * own row and column relative flags, and turns them into concrete coordinates in three places:
 * evaluation, dependency walking and text output. A relative part is an offset added to a base
 * position and then masked, rows to 30 bits and columns to 15. The base is the evaluator's
 * baseRow/baseCol, the walker's row/col or the writer's rowOffset/colOffset. evaluate pushes one
 * stack slot, fills it and returns the next token so the evaluator can continue down the chain;
 * serialize hands the corners and flags to the record writer.
 */
package formula2;

import com.mirafen.CellSpan;
import com.mirafen.Workbook;
import com.mirafen.util.CharBuffer;

public class AbsoluteCellRef extends ChainNode
{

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
  public boolean firstRowRelative;

  /**
   * True, if column index is relative to current cell
   */
  public boolean firstColRelative;

  /**
   * true, if the row index of the second point of the range is relative to the current cell
   */
  public boolean lastRowRelative;

  /**
   * Like the other three flags, this selects whether lastCol is an offset from the base column,
   * masked to 15 bits, or a fixed index.
   */
  public boolean lastColRelative;

  /**
   * true, if the operand class bits of the type code are 0x40
   */
  public boolean isRelative;

  public AbsoluteCellRef(int newFirstRow, int newFirstCol, int newLastRow, int newLastCol,
                         boolean firstRowRelative, boolean firstColRelative,
                         boolean lastRowRelative, boolean lastColRelative, short newTypeCode,
                         int newExtra)
  {
    super(newTypeCode, newExtra);

    this.firstRow = newFirstRow;
    this.firstCol = ((short) newFirstCol);
    this.lastRow = newLastRow;
    this.lastCol = ((short) newLastCol);
    this.firstRowRelative = firstRowRelative;
    this.firstColRelative = firstColRelative;
    this.lastRowRelative = lastRowRelative;
    this.lastColRelative = lastColRelative;
    // isRelative is derived from the opcode, so it must be recomputed whenever the opcode changes,
    // as setKind also does. Example: opcode 0x44 gives 0x44 & 0x60 = 0x40, so it is true; 0x24
    // gives 0x20, so it is false.
    this.isRelative = ((this.opcode & 0x60) == 64);
  }

  /**
   * The span is not consulted; the copy carries the same corners, relative flags, opcode and flags
   * word.
   */
  public final ChainNode copy(CellSpan cellSpan)
  {
    return new AbsoluteCellRef(this.firstRow, this.firstCol, this.lastRow, this.lastCol,
                               this.firstRowRelative, this.firstColRelative,
                               this.lastRowRelative, this.lastColRelative, (short)this.opcode,
                               this.flags);
  }

  /**
   * Relies on super.matches rejecting other node kinds before the cast below; the four relative
   * flags are compared as well as the four coordinates.
   */
  public final boolean matches(ChainNode other)
  {
    if (!super.matches(other))
    {
      return false;
    }

    AbsoluteCellRef ref = (AbsoluteCellRef)other;
    return (this.firstRow == ref.firstRow) && (this.firstCol == ref.firstCol) &&
           (this.lastRow == ref.lastRow) && (this.lastCol == ref.lastCol) &&
           (this.firstRowRelative == ref.firstRowRelative) &&
           (this.firstColRelative == ref.firstColRelative) &&
           (this.lastRowRelative == ref.lastRowRelative) &&
           (this.lastColRelative == ref.lastColRelative);
  }

  /**
   * Both branches compute the same four coordinates and move top one slot up through top.prev. The
   * isRelative branch hands the coordinates to resolveRef; the other sets a range on the
   * evaluator's sheet directly.
   */
  public final ChainNode evaluate(FormulaEvaluator context)
  {
    int i, j, k, m;
    if (this.isRelative) {
      if (this.firstRowRelative) {
        // + binds tighter than &, so the sum is masked. Example: a stored firstRow of 0x3FFFFFFF
        // with baseRow 5 gives 0x40000004 & 0x3FFFFFFF = 4, one row above the base.
        i = this.firstRow + context.baseRow & 0x3FFFFFFF;
      } else {
        i = this.firstRow;
      }
      if (this.firstColRelative) {
        // Columns wrap at 15 bits the same way: firstCol 0x7FFF with baseCol 3 gives 0x8002 &
        // 0x7FFF = 2.
        j = this.firstCol + context.baseCol & 0x7FFF;
      } else {
        j = this.firstCol;
      }
      if (this.lastRowRelative) {
        k = this.lastRow + context.baseRow & 0x3FFFFFFF;
      } else {
        k = this.lastRow;
      }
      if (this.lastColRelative) {
        m = this.lastCol + context.baseCol & 0x7FFF;
      } else {
        m = this.lastCol;
      }

      // The slot above the current top becomes the new top and receives the resolved reference.
      CellRange pushed = context.top = context.top.prev;
      context.resolveRef(i, j, k, m, pushed);
    } else {
      CellRange target = context.top = context.top.prev;
      if (this.firstRowRelative) {
        i = this.firstRow + context.baseRow & 0x3FFFFFFF;
      } else {
        i = this.firstRow;
      }
      if (this.firstColRelative) {
        j = this.firstCol + context.baseCol & 0x7FFF;
      } else {
        j = this.firstCol;
      }
      if (this.lastRowRelative) {
        k = this.lastRow + context.baseRow & 0x3FFFFFFF;
      } else {
        k = this.lastRow;
      }
      if (this.lastColRelative) {
        m = this.lastCol + context.baseCol & 0x7FFF;
      } else {
        m = this.lastCol;
      }
      target.setRange(context.sheet, i, j, k, m);
    }
    // Returning next lets the evaluator step through the chain token by token.
    return this.next;
  }

  public final void visit(RecalcEngine engine)
  {
    engine.adjustNode(this);
  }

  final int getFirstCol()
  {
    return this.firstCol;
  }

  final int getLastCol()
  {
    return this.lastCol;
  }

  public final short getTypeCode()
  {
    // All four parts relative gives 32; any absolute part gives 16.
    if ((this.firstRowRelative & this.firstColRelative & this.lastRowRelative &
         this.lastColRelative))
    {
      return 32;
    }

    return (short)(((this.firstRowRelative & this.firstColRelative & this.lastRowRelative &
                     this.lastColRelative) ? 0x30 : 16));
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
    // The relative flags are left out of the hash; matches still compares them, so equal tokens
    // always hash alike.
    int i = super.hashCode();
    i = 31 * i + this.firstRow;
    i = 31 * i + this.firstCol;
    i = 31 * i + this.lastRow;
    i = 31 * i + this.lastCol;

    return i;
  }

  final boolean isFirstColRelative()
  {
    return this.firstColRelative;
  }

  final boolean isLastColRelative()
  {
    return this.lastColRelative;
  }

  final boolean isFirstRowRelative()
  {
    return this.firstRowRelative;
  }

  final boolean isLastRowRelative()
  {
    return this.lastRowRelative;
  }

  /**
   * Uses the walker's row and col as the base, with the same masks as evaluate, and hands the
   * resolved corners to walkRange.
   */
  public final void walk(CellWalker walker)
  {
    int i, j, k, m;
    if (this.firstRowRelative) {
      i = this.firstRow + walker.row & 0x3FFFFFFF;
    } else {
      i = this.firstRow;
    }
    if (this.firstColRelative) {
      j = this.firstCol + walker.col & 0x7FFF;
    } else {
      j = this.firstCol;
    }
    if (this.lastRowRelative) {
      k = this.lastRow + walker.row & 0x3FFFFFFF;
    } else {
      k = this.lastRow;
    }
    if (this.lastColRelative) {
      m = this.lastCol + walker.col & 0x7FFF;
    } else {
      m = this.lastCol;
    }
    walker.walkRange(i, j, k, m);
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
    // Recomputed so isRelative follows the new opcode bits.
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
    CharBuffer buffer = null;
    // Advances the writer's currentIndex first and writes into the buffer at the new index.
    buffer = formulaWriter.buffers[(++formulaWriter.currentIndex)];

    int i, j;
    if (this.firstRowRelative) {
      i = this.firstRow + formulaWriter.rowOffset & 0x3FFFFFFF;
    } else {
      i = this.firstRow;
    }
    if (this.firstColRelative) {
      j = this.firstCol + formulaWriter.colOffset & 0x7FFF;
    } else {
      j = this.firstCol;
    }
    // appendLines gets the first chance, receiving absolute flags as the negated relative flags.
    // If it returns true it has written the reference and nothing more is added. Otherwise both
    // corners are written as a column name and row number joined by ':', with '$' before each
    // absolute part.
    if (FormulaWriter.appendLines(buffer, i, j,
        this.lastRowRelative ? this.lastRow + formulaWriter.rowOffset & 0x3FFFFFFF : this.lastRow,
        this.lastColRelative ? this.lastCol + formulaWriter.colOffset & 0x7FFF : this.lastCol,
        !this.firstRowRelative, !this.firstColRelative, !this.lastRowRelative, !this.lastColRelative))
      return;
    boolean rowAbsolute = !this.firstRowRelative;

    boolean colAbsolute = !this.firstColRelative;

    if (colAbsolute) {
      buffer.appendChar('$');
    }
    Workbook.appendColumnName(j, buffer);

    if (rowAbsolute) {
      buffer.appendChar('$');
    }

    // Rows are stored zero-based and written one-based: row 0 appears as 1.
    buffer.appendInt(i + 1);

    buffer.appendChar(':');

    int k, m;
    if (this.lastRowRelative) {
      k = this.lastRow + formulaWriter.rowOffset & 0x3FFFFFFF;
    } else {
      k = this.lastRow;
    }

    if (this.lastColRelative) {
      m = this.lastCol + formulaWriter.colOffset & 0x7FFF;
    } else {
      m = this.lastCol;
    }

    rowAbsolute = !this.lastRowRelative;

    colAbsolute = !this.lastColRelative;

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
    short recordType = 43;

    int i = -1;

    // When bit 0x2 of the writer's options is clear, the opcode is written 8 higher; with it set,
    // it goes out unchanged. Example: opcode 0x25 becomes 0x2D.
    recordWriter.writeOpcode((recordWriter.options & 0x2) == 0 ? (short)this.opcode + 8 :
                               (short)this.opcode);

    recordWriter.setRange(this.firstRow, this.firstCol, this.lastRow, this.lastCol,
                                  this.firstRowRelative, this.firstColRelative,
                                  this.lastRowRelative, this.lastColRelative, i, recordType);
  }
}
