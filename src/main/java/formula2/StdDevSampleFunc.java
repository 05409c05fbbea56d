/*
 * Computes the sample standard deviation from a running sum, a sum of squares and a count,
 * dividing by n(n-1). It reads inputs the same way as the population version. Blanks passed
 * directly and type 2 cells count as zero, a true type 3 cell counts as 1, and the first error
 * code seen replaces the result.
 */
package formula2;

class StdDevSampleFunc extends StatAccumulator {
  int  count;
  short  errorCode;

  double sumOfSquares;

  double sum;

  final void calc(FormulaEvaluator eval, CellRange range) {
    if (range.type != 1) {
      if ((range.type != 2) && (range.type != 3)) {
        if (range.type == 4) {
          if (this.errorCode == 0) {
            // Once an error is stored, later errors are ignored.
            this.errorCode = ((short)(int)range.number);
          }
          return;
        }
        if (range.type != 0) {
          return;
        }
        range.number = 0.0D;
      }
      else if (!range.evalValue(eval))
      {
        if (this.errorCode == 0) {
          this.errorCode = ((short)(int)range.number);
        }
        return;
      }
    }

    this.sum += range.number;
    this.sumOfSquares += range.number * range.number;
    this.count += 1;
  }

  final void add(com.mirafen.util.CellContext cell) {
    if (cell.type == 1) {
      this.sum += cell.number;
      this.sumOfSquares += cell.number * cell.number;
      this.count += 1;
    } else if (cell.type == 2) {
      // The cell is counted with value zero, so it raises count without changing either sum.
      this.count += 1;
    } else if (cell.type == 3) {
      if (cell.isTrue()) {
        this.sum += 1.0D;
        this.sumOfSquares += 1.0D;
      }
      this.count += 1;
    } else if (cell.type == 4) {
      if (this.errorCode == 0)
        this.errorCode = ((short)(int)cell.number);
    }
  }

  public final void accumulateRange(FormulaEvaluator eval, CellRange[] rangeArr, int id, int rangeCount)
  {
    eval.collect(this, rangeCount, id, true);
  }

  final void emit(CellRange range) {
    if (range.type != 4)
      if (this.errorCode != 0) {
        // A stored error takes priority over the result. Fewer than two values give error 2,
        // because n(n-1) would be zero.
        range.setError(this.errorCode);
      } else if (this.count <= 1)
        range.setError((short)2);
      else {
        // sample standard deviation of the collected values
        double stdDev = Math.sqrt((this.count * this.sumOfSquares - this.sum * this.sum) / ((double) this.count * (this.count - 1)));
        // The values 2 and 4 give (2*20 - 36) / (2*1) = 2, so the result is about 1.414.
        range.type = 1;
        range.number = stdDev;
      }
  }

  final void reset()
  {
    // Every field must be cleared before each use, because calc and add only ever add to them.
    this.sum = 0.0D;
    this.sumOfSquares = 0.0D;
    this.count = 0;
    this.errorCode = 0;
  }
}
