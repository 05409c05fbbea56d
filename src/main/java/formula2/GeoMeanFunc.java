/*
 * Computes the geometric mean as the count-th root of the product of the collected numbers. reset
 * sets product to 1 before each use.
 */
package formula2;

class GeoMeanFunc extends CellFunction {
  int count;
  short errorCode;
  double product;

  final void accumulate(double value) {
    if (this.errorCode == 0) {
      // A zero or negative value sets error 6 and stops all later accumulation. That value is
      // still counted.
      if (value <= 0.0D)
        this.errorCode = 6;
      else {
        this.product *= value;
      }
      this.count += 1;
    }
  }

  public final void accumulateRange(FormulaEvaluator evaluateEngine, CellRange[] rangeArr, int id, int rangeCount)
  {
    evaluateEngine.collectNumbers(this, rangeCount, id);
  }

  final void result(CellRange range)
  {
    if ((this.count > 0) && (this.errorCode == 0)) {
      // The values 2 and 8 give product 16 and count 2, and 16 to the power 1/2 is 4.
      double mean = Math.pow(this.product, 1.0D / this.count);

      range.type = 1;
      range.number = mean;
    } else if (this.errorCode == 0) {
      range.setError(this.errorCode);
    } else {
      range.setError(this.errorCode);
    }
  }

  final void reset()
  {
    this.product = 1.0D;
    this.count = 0;
    this.errorCode = 0;
  }
}
