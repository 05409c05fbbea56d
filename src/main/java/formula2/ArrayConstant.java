/*
 * An inline array constant token holding a matrix of cell values. Evaluation copies the matrix
 * onto the stack, and text output writes it in braces using the writer's column and row
 * separators. Serialization puts only the opcode and padding in the main record and writes the
 * table through a lazily created sub-writer.
 */
package formula2;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellMatrix;

public class ArrayConstant extends ChainNode
{
  /**
   * copy() shares this matrix with the new token; only the constructor with copyValues true makes
   * a private matrix.
   */
  public CellMatrix values;

  public ArrayConstant(CellMatrix grid, boolean copyValues, short newTypeCode, int newExtra)
  {
    super(newTypeCode, newExtra);

    this.values = grid;

    // With copyValues false the caller's matrix is held directly, so later changes to it show
    // through this token.
    if (copyValues) {
      this.values = new CellMatrix();
      this.values.copy(grid);
    }
  }

  public final ChainNode copy(CellSpan cellSpan)
  {
    // Passing false means the new token shares this one's matrix.
    ArrayConstant constant = new ArrayConstant(this.values, false, (short)this.opcode,
                                               this.flags);
    return constant;
  }

  public final boolean matches(ChainNode other)
  {
    if (!super.matches(other))
    {
      return false;
    }

    ArrayConstant constant = (ArrayConstant)other;
    return this.values.contentEquals(constant.values);
  }

  public final ChainNode evaluate(FormulaEvaluator context)
  {
    // Moves top one slot up and fills that slot's grid with a copy of the values.
    CellRange target = context.top = context.top.prev;
    target.makeGrid().copy(this.values);

    return this.next;
  }

  public final int hashCode()
  {
    // The hash uses only the dimensions; matches compares contents, so equal constants always
    // agree on size and hash alike.
    int i = super.hashCode();

    i = 31 * i + this.values.getRowCount();
    i = 31 * i + this.values.getColumnCount();

    return i;
  }

  public final void emit(FormulaWriter formulaWriter)
  {
    CharBuffer buffer = formulaWriter.buffers[(++formulaWriter.currentIndex)];
    buffer.setChar('{');

    int i = 0;
    int j = 0;
    // The first cell is read before any bounds check, so this loop expects at least one row and
    // one column. Example: with colSeparator ',' and rowSeparator ';', a 2×2 grid of 1, 2, 3, 4
    // becomes {1,2;3,4}.
    do
    {
      CellContext cellValue = this.values.getCell(i, j);

      // Type 2 cells are wrapped in double quotes around the text that writeText produces.
      boolean quoted = cellValue.type == 2;

      if (quoted)
      {
        buffer.appendChar('"');
      }
      cellValue.writeText(buffer, formulaWriter.owner.progress, formulaWriter.flags);
      if (quoted) {
        buffer.appendChar('"');
      }
      j++;

      if (j < this.values.getColumnCount()) {
        buffer.appendChar(formulaWriter.colSeparator);
      } else {
        // After the last column, either step to the next row behind a row separator or stop after
        // the last row.
        i++;
        if (i >= this.values.getRowCount()) {
          break;
        }
        j = 0;
        buffer.appendChar(formulaWriter.rowSeparator);
      }
    }
    while (true);
    buffer.appendChar('}');
  }

  public final void serialize(RecordWriter fwriter)
  {
    // Opcode 32 is written as 96; any other opcode is written unchanged.
    fwriter.writeOpcode((short)this.opcode != 32 ? (short)this.opcode : 96);

    fwriter.writeZeros(7);

    // The sub-writer is made once, with a 128-byte starting buffer, and takes the string
    // compression setting from the main writer so the table is encoded the same way.
    if (fwriter.subWriter == null) {
      fwriter.subWriter = new RecordWriter(new byte[128]);
      fwriter.subWriter.compressedStrings = fwriter.compressedStrings;

    }

    // The main record gets only the opcode and seven zero bytes; the values go to the sub-writer.
    fwriter.subWriter.writeTable(this.values);
  }
}
