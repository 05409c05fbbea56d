/*
 * Sums (observed − expected)² / expected over the pairs fed to accumulatePair; a zero expected
 * value is skipped and sets errorFlag to 2 unless an earlier error is recorded, and reset clears
 * both.
 */
package formula2;

/**
 * Accumulates squared deviations for chi-square style tests.
 */
class ChiSquareAccumulator extends MatrixPairOp {
    double sumSquares;
    short errorFlag;

    final void accumulatePair(double observed, double expected) {
        if (expected == 0.0) {
            if (errorFlag == 0) {
                errorFlag = 2;
            }
        } else {
            double diff = observed - expected;
            sumSquares += diff * diff / expected;
        }
    }

    final void result(CellRange dest) {
    }

    final void reset() {
        sumSquares = 0.0;
        errorFlag = 0;
    }
}
