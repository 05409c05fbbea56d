/*
 * Multiplies values together; product starts at 1 after reset, yet with no values the result is 0,
 * not 1.
 */
package formula2;

final class ProductAccumulator extends CellFunction
{
  boolean hasValue;
  double product;

  final void accumulate(double value)
  {
    this.product *= value;
    this.hasValue = true;
  }

  final void result(CellRange cellRange)
  {
    double d = this.hasValue ? this.product : 0.0D;

    cellRange.type = 1;
    cellRange.number = d;
  }

  final void reset() {
    this.hasValue = false;
    this.product = 1.0D;
  }
}
