package formula2;

class SquaredErrorAccumulator extends MatrixPairOp {
    double sumSquares;

    final void accumulatePair(final double a, final double b) {
        sumSquares += (a - b) * (a - b);
    }

    final void result(final CellRange y) {
        if (y.type != 4) {
            // Leaves y untouched when its type is already 4. Example: pairs (3,1) and (2,2)
            // add 4 and 0, giving 4.
            final double s = sumSquares;

            y.type = 1;
            y.number = s;
        }
    }

    final void reset() {
        sumSquares = 0;
    }

}
