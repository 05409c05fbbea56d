/*
 * Sums values discounted by a growing factor: each value is divided by base raised to its
 * position. With rate 0.1, the values 100 and 110 give 100 + 110/1.1 = 200.
 */
package formula2;

class CompoundAccumulator extends CellFunction
{
  int count;
  double base;
  double product;
  double sum;

  final void accumulate(double value)
  {
    this.sum += value / this.product;
    this.product *= this.base;
    this.count += 1;
  }

  final void result(CellRange cellRange)
  {
  }

  final void reset() {
    this.count = 0;
    // product must restart at 1 so that the first value is divided by 1.
    this.product = 1.0D;
    this.sum = 0.0D;
  }

  final boolean hasMultipleValues(FormulaEvaluator context, double base, int cell)
  {
    // base is stored as 1 plus the given rate; the return reports whether collectNumbers passed in
    // more than one value.
    this.base = (1.0D + base);
    context.collectNumbers(this, 1, cell);

    return this.count > 1L;
  }
}
