/*
 * A summing function token over a variable number of stack arguments. evaluate walks the argument
 * slots and adds numbers from plain values, single cells, ranges, multi-area regions, ranges
 * across several sheets and array constants. It stops at the first error, and the total or the
 * error ends up in the slot of the first argument. sumRange reads the sheet's row storage directly
 * and skips missing rows and cells.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellRef2;
import com.mirafen.CellArea;
import com.mirafen.CellRegion2;
import com.mirafen.CellRowRange;
import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellMatrix;

public class RangeSumToken extends CellNode
{
  public RangeSumToken(int argCount, int extra)
  {
    // Uses function entry 4 and opcode 34; copy passes variant back as argCount, and evaluate uses
    // it as the number of arguments.
    super(FormulaFunction.table[4], argCount, (short)34, extra);
  }

  public final ChainNode copy(CellSpan cellSpan)
  {
    RangeSumToken token = new RangeSumToken(this.variant, this.flags);

    return token;
  }

  public final ChainNode evaluate(FormulaEvaluator context) {
    double d = 0.0D;

    // errorCode is cleared so that a value left by an earlier token cannot stop the sum.
    context.errorCode = 0;

    int i = this.variant;

    // top moves down to the slot of the first argument, where the final result is written; the
    // loop then follows prev to each later argument.
    CellRange operand = context.top = context.stack[(context.top.kind - i + 1)];
    loop:
    do
    {
      switch (operand.type)
      {
      case 1:
        d += operand.number;
        break;
      case 5:
      {
        // For a single cell, a missing sheet model gives error 4 and an empty cell adds nothing. A
        // number adds, an error cell stops the sum with its code, and a type 3 cell adds only
        // while the sheet is calculating.
        AxisMetrics metrics = operand.model;
        if (metrics == null)
        {
          context.errorCode = 4;
          break loop;
        }
        CellRef2 record = metrics.cellAt(operand.getLeft(), operand.getTop());

        if (record != null)
        {
          if (record.type == 1)
          {
            d += record.number;
            break;
          }
          if (record.type == 4)
          {
            context.errorCode = record.getErrorCode();
            break loop;
          }

          if ((context.sheet.calculating) && (record.type == 3))
            d += record.number; 
        }
        break;
      }
      case 6:
      {
        AxisMetrics metrics = operand.model;
        if (metrics == null)
        {
          context.errorCode = 4;
          break loop;
        }
        d += sumRange(context, metrics, operand.getLeft(), operand.getTop(), operand.getRight(), operand.getBottom());
        // sumRange may set errorCode while it goes on summing, so the check comes after the call.
        if (context.errorCode != 0)
        {
          break loop;
        }
        break;
      }
      case 7:
      {
        CellRegion2 region = operand.snapshot;
        // Every area of the region is summed before the error check, so the first code kept by
        // sumRange is the one reported.
        for (int n = 0; n < region.size(); n++) {
          CellArea cellRect = region.getCellRaw(n);
          d += sumRange(context, region.sheet, cellRect.getLeftCell(), cellRect.getTopCell(), cellRect.getRightCell(), cellRect.getBottomCell());
        }

        if (context.errorCode != 0)
        {
          break loop;
        }
        break;
      }
      case 8:
        // firstSheet through lastSheet are inclusive, and the same rectangle is summed on each
        // sheet.
        for (int n = operand.firstSheet; n <= operand.lastSheet; n++) {
          d += sumRange(context, operand.sheet.getSheet(n), operand.getLeft(), operand.getTop(), operand.getRight(), operand.getBottom());
        }

        if (context.errorCode != 0)
        {
          break loop;
        }
        break;
      case 9:
      {
        // In an array constant, numbers add, an error stops the sum and other types are skipped.
        CellMatrix grid = operand.values;
        int j = grid.getRowCount();
        int k = grid.getColumnCount();
        for (int n = 0; n < j; n++) {
          CellContext[] rowValues = grid.getRow(n);
          for (int m = 0; m < k; m++)
          {
            CellContext cellValue = rowValues[m];

            if (cellValue.type == 1)
            {
              d += cellValue.number;
            }
            else if (cellValue.type == 4)
            {
              context.errorCode = cellValue.getErrorCode();
              break loop;
            }
          }
        }

        break;
      }
      default:
        // Any other operand is coerced with evalValue. If that fails, the operand's own code is
        // used when it is an error, otherwise code 3.
        if (operand.evalValue(context))
        {
          d += operand.number;
          break;
        }

        context.errorCode = (operand.type == 4 ? operand.getErrorCode() : 3);
        break loop;
      }

      // i reaches 0 only after every argument has been added; a break out of the loop skips this
      // decrement, leaving i above 0.
      i--; if (i == 0) {
        break;
      }

      operand = operand.prev;
    }
    while (true);

    // On error, the first slot gets the code and propagateError gets the number of arguments not
    // yet finished. Example: with three arguments and an error in the second, i is 2.
    if (i > 0)
    {
      context.top.setError(context.errorCode);
      context.propagateError(i);
      return this.next;
    }

    operand = context.top;
    operand.type = 1;
    operand.number = d;

    return this.next;
  }

  /**
   * The first and third coordinates index rows, and the second and fourth index cells within a
   * row; the last row is clipped to metrics.size − 1. Errors don't stop the scan: the first code
   * is kept, and later numbers still add. Example: rows 0 to 9 on a model of size 5 read rows 0 to
   * 4.
   */
  private double sumRange(FormulaEvaluator context, AxisMetrics metrics, int i, int j, int k, int m)
  {
    double d = 0.0D;

    if (k > metrics.size - 1)
    {
      k = metrics.size - 1;
    }

    CellRowRange[] rows = metrics.rows;

    // With more than one column, each row is read from min(row size − 1, m) down to j; otherwise
    // only index j is read, and rows too short to reach it are skipped.
    if (m > j) {
      while (i <= k) {
        CellRowRange rowRange = rows[(i++)];
        int col;
        if (rowRange != null) {
          col = rowRange.size - 1;
          if (col > m) {
            col = m;
          }
          CellRef2[] cells = rowRange.cells;
          while (col >= j) {
            CellRef2 record = cells[(col--)];
            if (record != null)
            {
              if (record.type == 1)
              {
                d += record.number;
                continue;
              }
              if ((record.type == 4) && 
                (context.errorCode == 0))
              {
                context.errorCode = record.getErrorCode();
                continue;
              }
              if ((context.sheet.calculating) && (record.type == 3))
              {
                d += record.number; } 
            }
          }
        }
      }
    }
    else {
      while (i <= k)
      {
        CellRowRange rowRange = rows[(i++)];
        if ((rowRange == null) || (j > rowRange.size - 1))
        {
          continue;
        }

        CellRef2 record = rowRange.cells[j];
        if (record == null)
        {
          continue;
        }

        if (record.type == 1)
        {
          d += record.number;
          continue;
        }
        if ((record.type == 4) && 
          (context.errorCode == 0))
        {
          context.errorCode = record.getErrorCode();
          continue;
        }
        if ((context.sheet.calculating) && (record.type == 3))
        {
          d += record.number; }  }
    }
    return d;
  }

  public final void serialize(RecordWriter recordWriter)
  {
    // Writes the opcode, the argument count as a byte, and the same function index 4 that the
    // constructor uses.
    recordWriter.writeOpcode((short)this.opcode);
    recordWriter.writeByte(this.variant);
    recordWriter.writeUnsignedShort(4);
  }
}
