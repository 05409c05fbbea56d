package formula2;

class StdErrEstimateFunc extends CorrelationAccumulator {
  /**
   * Computes the standard error from the CorrelationAccumulator sums, with sumOfSecond used as the
   * count n.
   */
  final void result(CellRange range) {
    if (range.type != 4)
      if (this.sumOfSecond <= 2.0D) {
        range.setError((short)2);
      } else {
        double diff = this.sumOfSecond * this.sumOfProducts - this.sumOfSecond * this.sumOfFirst;
        double ratio = diff * diff / (this.sumOfSecond * this.sumOfSecondSq - this.sumOfSecond * this.sumOfSecond);
        double residual = this.sumOfSecond * this.sumOfFirstSq - this.sumOfFirst * this.sumOfFirst - ratio;
        double stdErr = Math.sqrt(1.0D / (this.sumOfSecond * (this.sumOfSecond - 2.0D)) * residual);
        range.type = 1;
        range.number = stdErr;
      }
  }
}
