/*
 * Accumulates running sums over two paired series and writes their Pearson correlation. The
 * formula is n·Σxy − Σx·Σy over the square root of the product of the two n·Σ² − (Σ)² terms.
 */
package formula2;

class CorrelationAccumulator extends MatrixPairOp
{
  double sumOfSecond;
  double sumOfFirst;
  double sumOfSecondSq;
  double sumOfFirstSq;
  double sumOfProducts;

  final void accumulatePair(double first, double second)
  {
    this.sumOfSecond += second;
    this.sumOfFirst += first;
    this.sumOfSecondSq += second * second;
    this.sumOfFirstSq += first * first;
    this.sumOfProducts += first * second;
  }

  void result(CellRange cellRange)
  {
    if (cellRange.type == 4)
    {
      return;
    }

    // An empty set, or a series with no spread, makes the product zero or negative and gives error
    // code 2. Example: pairs (1,2), (2,4), (3,6) give 3·28 − 6·12 = 12 over √(24·6) = 12, so the
    // result is 1.
    if ((this.pairCount <= 0) || 
      ((this.pairCount * this.sumOfSecondSq - this.sumOfSecond * this.sumOfSecond) * (
      this.pairCount * this.sumOfFirstSq - this.sumOfFirst * this.sumOfFirst) <= 0.0D))
    {
      cellRange.setError((short)2);

      return;
    }

    double d = (this.pairCount * this.sumOfProducts - this.sumOfSecond * this.sumOfFirst) / 
      Math.sqrt((this.pairCount * this.sumOfSecondSq - this.sumOfSecond * this.sumOfSecond) * (
      this.pairCount * this.sumOfFirstSq - this.sumOfFirst * this.sumOfFirst));

    cellRange.type = 1;
    cellRange.number = d;
  }

  final void reset()
  {
    this.sumOfSecond = (this.sumOfFirst = this.sumOfSecondSq = this.sumOfFirstSq = this.sumOfProducts = 0.0D);
  }
}
