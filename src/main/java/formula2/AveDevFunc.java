/*
 * Computes the average absolute deviation of a set of numbers by reading the same input twice. The
 * first pass sums the values to get their mean. The second pass sums each value's distance from
 * that mean. The deviationPass flag selects the pass, and result flips it after the first pass.
 */
package formula2;

class AveDevFunc extends CellFunction {
  int count;
  boolean deviationPass;
  double sum;
  double mean;

  final void accumulate(double value)
  {
    // In the second pass count is not changed, so the final division uses the count from the first
    // pass.
    if (this.deviationPass)
      this.sum += Math.abs(value - this.mean);
    else {
      this.sum += value;
      this.count += 1;
    }
  }

  public final void accumulateRange(FormulaEvaluator evaluateEngine, CellRange[] rangeArr, int id, int rangeCount)
  {
    this.deviationPass = false;

    // first pass computes the mean, second pass the absolute deviations
    evaluateEngine.collectNumbers(this, rangeCount, id);

    // The second pass is skipped when this entry's type is 4, the type that the other accumulators
    // treat as carrying an error code.
    if (rangeArr[id].type != 4) {
      evaluateEngine.collectNumbers(this, rangeCount, id);
    }
  }

    final void result(CellRange range) {
        // For the values 1, 2 and 3 the mean is 2. The second pass then sums the deviations 1, 0
        // and 1 to 2, and 2 / 3 gives about 0.667.
        if (!this.deviationPass && (this.count != 0)) {
            this.mean = (this.sum / this.count);
            this.deviationPass = true;
            this.sum = 0.0D;
        } else if (this.count != 0) {
            double average = this.sum / this.count;
            range.type = 1;
            range.number = average;
        } else {
            range.setError((short)6);
        }
    }

    final void reset() {
        // During the second pass the mean and count from the first pass must survive, so reset
        // clears nothing then.
        if (!this.deviationPass) {
            this.count = 0;
            this.sum = 0.0D;
            this.mean = 0.0D;
        }
    }
}
