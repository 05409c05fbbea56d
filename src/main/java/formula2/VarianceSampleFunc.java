/*
 * Computes the sample variance, (n·Σx² − (Σx)²)/(n(n−1)), from running sums. calc folds in
 * evaluated operands, add folds in single cell values, and emit writes the result. The first error
 * code met is kept and takes precedence over the result. Example: values 1, 2, 3 give (3·14 −
 * 36)/(3·2) = 1.
 */
package formula2;

import com.mirafen.util.CellContext;

class VarianceSampleFunc extends StatAccumulator
{
  double sum;
  double sumOfSquares;
  int count;
  short errorCode;

  final void calc(FormulaEvaluator context, CellRange cellRange)
  {
    // Numbers add directly. Types 2 and 3 are coerced with evalValue, and if that fails the
    // operand's number is taken as the error code. Type 4 records its code, type 0 counts as zero
    // and any other type is skipped.
    if (cellRange.type != 1)
    {
      if ((cellRange.type != 2) && (cellRange.type != 3))
      {
        if (cellRange.type == 4)
        {
          if (this.errorCode == 0)
          {
            this.errorCode = ((short)(int)cellRange.number);
          }
          return;
        }
        if (cellRange.type != 0)
        {
          return;
        }

        // A type 0 operand is counted as a zero value, which raises the count.
        cellRange.number = 0.0D;
      }
      else if (!cellRange.evalValue(context))
      {
        if (this.errorCode == 0)
        {
          this.errorCode = ((short)(int)cellRange.number);
        }
        return;
      }
    }

    this.sum += cellRange.number;
    this.sumOfSquares += cellRange.number * cellRange.number;
    this.count += 1;
  }

  final void add(CellContext cellContext)
  {
    if (cellContext.type == 1)
    {
      this.sum += cellContext.number;
      this.sumOfSquares += cellContext.number * cellContext.number;
      this.count += 1;
    }
    else if (cellContext.type == 2)
    {
      // A type 2 value raises the count without adding to the sums, so it counts as zero.
      this.count += 1;
    }
    else if (cellContext.type == 3)
    {
      // Booleans count as 1 or 0, and a 1 adds to both sums.
      if (cellContext.isTrue())
      {
        this.sum += 1.0D;
        this.sumOfSquares += 1.0D;
      }

      this.count += 1;
    }
    else if ((cellContext.type == 4) && 
      (this.errorCode == 0))
    {
      this.errorCode = ((short)(int)cellContext.number);
    }
  }

  public final void aggregateRange(FormulaEvaluator context, CellRange[] operands, int position, int argCount)
  {
    context.collect(this, argCount, position, true);
  }

  final void emit(CellRange cellRange)
  {
    if (cellRange.type == 4)
    {
      return;
    }

    if (this.errorCode != 0)
    {
      cellRange.setError(this.errorCode);
      return;
    }

    // Fewer than two values give error code 2, since n − 1 would be zero.
    if (this.count <= 1)
    {
      cellRange.setError((short)2);

      return;
    }

    double d = (this.count * this.sumOfSquares - this.sum * this.sum) / ((double)this.count * (this.count - 1));

    cellRange.type = 1;
    cellRange.number = d;
  }

  final void reset() {
    this.sum = (this.sumOfSquares = 0.0D);
    this.count = 0;
    this.errorCode = 0;
  }
}
