/*
 * Compounds a value over a schedule of rates by multiplying product by one plus each numeric rate.
 */
package formula2;

final class FvScheduleFunc extends StatAccumulator {
  double product;
  short errorCode;

  final void calc(FormulaEvaluator eval, CellRange range)
  {
    add((com.mirafen.util.CellContext)range);
  }

  final void add(com.mirafen.util.CellContext cell) {
    if (this.errorCode == 0)
      if (cell.type == 1) {
        // The rates 0.1 and 0.2 multiply product by 1.1 and then by 1.2, which is 1.32 in all.
        this.product *= (1.0D + cell.number);
      }
      else if (cell.type != 0)
      {
        // Blank cells (type 0) are skipped. Any other non-numeric type sets error 3, and once it
        // is set no later cell is read.
        this.errorCode = 3;
      }
  }

  final void emit(CellRange range)
  {
    if (this.errorCode == 0) {
      double d = this.product;

      range.type = 1;
      range.number = d;
    } else {
      range.setError(this.errorCode);
    }
  }

  final void reset()
  {
    this.errorCode = 0;
  }
}
