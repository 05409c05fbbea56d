/*
 * Tracks the smallest value passed to accumulate; hasValue makes the first value the minimum
 * whatever its sign.
 */
package formula2;

final class MinAccumulator extends CellFunction
{
  boolean hasValue;
  double minimum;

  final void accumulate(double value)
  {
    if ((!this.hasValue) || (value < this.minimum))
    {
      this.minimum = value;
      this.hasValue = true;
    }
  }

  final void result(CellRange cellRange)
  {
    // With no values the result is the 0 set by reset.
    double d = this.minimum;

    cellRange.type = 1;
    cellRange.number = d;
  }

  final void reset() {
    this.hasValue = false;
    this.minimum = 0.0D;
  }
}
