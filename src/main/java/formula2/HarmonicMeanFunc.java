/*
 * Computes the harmonic mean, which is the reciprocal of the average of the reciprocals of the
 * collected numbers.
 */
package formula2;

class HarmonicMeanFunc extends CellFunction {
  int count;
  short errorCode;
  double reciprocalSum;

  final void accumulate(double value)
  {
    if (this.errorCode == 0) {
      // A zero or negative value sets error 6 and all later values are ignored. Only positive
      // values keep each reciprocal finite and positive.
      if (value <= 0.0D)
        this.errorCode = 6;
      else {
        this.reciprocalSum += 1.0D / value;
      }
      this.count += 1;
    }
  }

  public final void accumulateRange(FormulaEvaluator evaluateEngine, CellRange[] rangeArr, int id, int rangeCount)
  {
    evaluateEngine.collectNumbers(this, rangeCount, id);
  }

  final void result(CellRange range) {
    if ((this.count > 0) && (this.errorCode == 0)) {
      // The values 1 and 3 give a reciprocal sum of 4/3 and an average of 2/3, so the result is
      // 1.5.
      double centerRes = 1.0D / (this.reciprocalSum / this.count);

      range.type = 1;
      range.number = centerRes;
    } else if (this.errorCode == 0) {
      range.setError(this.errorCode);
    } else {
      range.setError(this.errorCode);
    }
  }

  final void reset()
  {
    this.reciprocalSum = 0.0D;
    this.count = 0;
    this.errorCode = 0;
  }
}
