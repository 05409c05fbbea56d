/*
 * Computes variance or standard deviation from a running count, sum and sum of squares; unbiased
 * sets ddof to 1 for the sample form, and variance false takes the square root.
 */
package formula2;

final class VarianceAccumulator extends CellFunction {
    int ddof;
    boolean variance;
    int count;
    double sum;
    double sumSq;

    VarianceAccumulator(final boolean unbiased, final boolean variance) {
        this.ddof = unbiased ? 1 : 0;
        this.variance = variance;
    }

    final void accumulate(final double x) {
        sum += x;
        sumSq += x * x;
        count++;
    }

    final void result(final CellRange y) {
        // A count not above ddof (one value in the sample form, none otherwise) sets error 2
        // instead.
        if (count > ddof) {
            double var;

            // E.g. 1, 2, 3: 3·14 − 6² = 6, which over 3·2 gives 1, or over 3·3 gives 0.667.
            var = (count * sumSq - sum * sum)
                / (count * (count - ddof));

            y.type = 1;
            y.number = var;

            if (!variance) {
                y.number = Math.sqrt(y.number);
            }
        } else {
            y.setError((short) 2);
        }
    }

    final void reset() {
        count = 0;
        sum = 0;
        sumSq = 0;
    }

}
