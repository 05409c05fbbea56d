/*
 * Sums the squares of the collected numbers, so the values 3 and 4 give 25. reset must clear the
 * total before each use.
 */
package formula2;

final class SumSqFunc extends CellFunction {
  double sumOfSquares;

  final void accumulate(double value)
  {
    this.sumOfSquares += value * value;
  }

  final void result(CellRange range) {
    double total = this.sumOfSquares;

    range.type = 1;
    range.number = total;
  }

  final void reset()
  {
    this.sumOfSquares = 0.0D;
  }
}
