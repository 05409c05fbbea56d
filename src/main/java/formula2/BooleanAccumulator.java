/*
 * Accumulates an AND or OR over boolean values. calc and add fold values in, and emit writes a
 * type 3 result of 1 or 0. reset must run before the first value, because allTrue has to start as
 * true.
 */
package formula2;

import com.mirafen.util.CellContext;

class BooleanAccumulator extends StatAccumulator
{
  boolean allTrue;
  boolean anyTrue;
  boolean hasValue;
  boolean hasError;
  boolean isAnd;

  BooleanAccumulator(boolean isAnd)
  {
    this.isAnd = isAnd;
  }

  final void calc(FormulaEvaluator context, CellRange cellRange)
  {
    // evalBool coerces the operand; if it fails, the whole result becomes an error.
    if (cellRange.evalBool(context)) {
      boolean flag = cellRange.getBoolean();
      this.allTrue &= flag;
      this.anyTrue |= flag;
      this.hasValue = true;
    } else {
      this.hasError = true;
    }
  }

  final void add(CellContext cellContext) {
    // Types 3 and 1 are read as booleans through getBoolean, type 4 marks an error and any other
    // type is skipped.
    if ((cellContext.type == 3) || (cellContext.type == 1)) {
      boolean flag = cellContext.getBoolean();
      this.allTrue &= flag;
      this.anyTrue |= flag;
      this.hasValue = true;
    }
    else if (cellContext.type == 4) {
      this.hasError = true;
    }
  }

  final void emit(CellRange cellRange) {
    // No values, or any error seen, gives error code 3. Example: over true and false, AND gives
    // allTrue false and so 0, while OR gives 1.
    if ((!this.hasValue) || (this.hasError)) {
      cellRange.setError((short)3);
      return;
    }

    boolean flag = this.isAnd ? this.allTrue : this.anyTrue;

    cellRange.type = 3;
    cellRange.number = (flag ? 1.0D : 0.0D);
  }

  final void reset() {
    this.allTrue = true;
    this.anyTrue = false;
    this.hasValue = false;
    this.hasError = false;
  }
}
