package formula2;

class StdErrEstimateFunc extends CorrelationAccumulator {
  /**
   * Computes the standard error from the CorrelationAccumulator sums, with pairCount used as the
   * count n. Fewer than three pairs, or x values that do not vary, give error code 2.
   */
  final void result(CellRange range) {
    if (range.type != 4)
      if (this.pairCount <= 2 || this.pairCount * this.sumOfSecondSq - this.sumOfSecond * this.sumOfSecond <= 0.0D) {
        range.setError((short)2);
      } else {
        double diff = this.pairCount * this.sumOfProducts - this.sumOfSecond * this.sumOfFirst;
        double ratio = diff * diff / (this.pairCount * this.sumOfSecondSq - this.sumOfSecond * this.sumOfSecond);
        double residual = this.pairCount * this.sumOfFirstSq - this.sumOfFirst * this.sumOfFirst - ratio;
        double stdErr = Math.sqrt(1.0D / (this.pairCount * (this.pairCount - 2.0D)) * residual);
        range.type = 1;
        range.number = stdErr;
      }
  }
}
