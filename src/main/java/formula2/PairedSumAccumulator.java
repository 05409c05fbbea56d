package formula2;

/**
 * Sums paired numbers for the paired t test: the count, both sums, both sums of squares and the
 * sum of products. The caller reads the sums; result leaves the first argument as it is.
 */
class PairedSumAccumulator extends MatrixPairOp {
    int count;
    double sumX;
    double sumY;
    double sumSquaresX;
    double sumSquaresY;
    double sumProducts;

    /**
     * Every pair updates the count and all five sums together, so the sums always describe exactly
     * count pairs.
     */
    final void accumulatePair(double x, double y) {
        count++;
        sumX += x;
        sumY += y;
        sumSquaresX += x * x;
        sumSquaresY += y * y;
        sumProducts += x * y;
    }

    final void result(CellRange r) {
    }

    final void reset() {
        count = 0;
        sumX = sumY = sumSquaresX = sumSquaresY = sumProducts = 0.0;
    }
}
