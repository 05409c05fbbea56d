/*
 * Finds the smallest value among inputs that may be numbers, type 2 or type 3 values, blanks or
 * errors. calc handles values passed directly: it converts types 2 and 3 through evalValue and
 * reads blanks as zero. add handles range cells, where type 2 counts as zero. The first error code
 * seen is kept, and emit reports it in place of the minimum.
 */
package formula2;

class MinAFunc extends StatAccumulator {
  double min;
  int count;
  short errorCode;

  final void calc(FormulaEvaluator eval, CellRange range) {
    if (range.type != 1) {
      if ((range.type != 2) && (range.type != 3)) {
        if (range.type == 4) {
          if (this.errorCode == 0) {
            // Only the first error is kept and later ones are dropped.
            this.errorCode = ((short)(int)range.number);
          }
          return;
        }
        if (range.type != 0) {
          return;
        }
        // A blank passed directly counts as zero.
        range.number = 0.0D;
      }
      else if (!range.evalValue(eval))
      {
        // When evalValue fails, the error code is read from number.
        if (this.errorCode == 0) {
          this.errorCode = ((short)(int)range.number);
        }
        return;
      }
    }

    if (range.number < this.min) {
      this.min = range.number;
    }
    this.count += 1;
  }

  final void add(com.mirafen.util.CellContext cell) {
    if (cell.type == 1) {
      if (cell.number < this.min) {
        this.min = cell.number;
      }
      this.count += 1;
    } else if (cell.type == 2) {
      // A type 2 cell counts as zero, so it can only lower a positive minimum. For example, 5,
      // then a type 2 cell, then 3 give 0.
      if (this.min > 0.0D) {
        this.min = 0.0D;
      }

      this.count += 1;
    } else if (cell.type == 3) {
      if (cell.number < this.min) {
        this.min = cell.number;
      }
      this.count += 1;
    } else if (cell.type == 4) {
      if (this.errorCode == 0)
        this.errorCode = ((short)(int)cell.number);
    }
  }

  public final void accumulateRange(FormulaEvaluator evaluateEngine, CellRange[] rangeArr, int id, int rangeCount)
  {
    evaluateEngine.collect(this, rangeCount, id, true);
  }

  final void emit(CellRange range) {
    // A result that is already of type 4 is left unchanged.
    if (range.type != 4)
      if (this.errorCode != 0) {
        range.setError(this.errorCode);
      } else if (this.count == 0) {
        range.type = 1;
        range.number = 0.0D;
      } else {
        double minimum = this.min;
        range.type = 1;
        range.number = minimum;
      }
  }

  final void reset()
  {
    // Starting at MAX_VALUE means the first counted value always becomes the minimum.
    this.min = Double.MAX_VALUE;
    this.count = 0;
    this.errorCode = 0;
  }
}
