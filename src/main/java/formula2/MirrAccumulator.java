/*
 * Discounts each value by its sign: negative values, negated, go into negativeSum divided by a,
 * and other values go into positiveSum divided by b. reset starts a and b at decayA and decayB.
 */
package formula2;

final class MirrAccumulator extends CellFunction {

    double positiveSum;
    double negativeSum;
    double a;
    double b;
    double decayA;
    double decayB;
    int sampleCount;

    final void accumulate(double measure) {
        double sum = measure;
        if (sum < 0.0) {
            negativeSum -= sum / a;
        } else {
            positiveSum += sum / b;
        }
        // Each call multiplies the divisors once more, so the nth value, counting from 1, is
        // divided by its decay factor to the power n.
        a *= decayA;
        b *= decayB;
        sampleCount++;
    }

    final void result(CellRange operand) {
    }

    final void reset() {
        a = decayA;
        b = decayB;
        positiveSum = 0.0;
        negativeSum = 0.0;
        sampleCount = 0;
    }
}
