package formula2;

/**
 * Maintains the running total and weight of a discounted series.
 */
final class DecayAccumulator extends CellFunction {
    double factor;
    double weight;
    double total;

    /**
     * Each term is divided by the current weight, which is multiplied by factor afterward: with
     * factor 1.1, values 11 and 12.1 give 10 + 10.
     */
    final void accumulate(double value) {
        total += value / weight;
        weight *= factor;
    }

    final void result(CellRange dest) {
        dest.type = 1;
        dest.number = total;
    }

    final void reset() {
        weight = factor;
        total = 0.0;
    }
}
