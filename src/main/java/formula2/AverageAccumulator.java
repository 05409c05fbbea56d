/*
 * Sums values and counts them until reset; result writes sum / count as type 1, or error code 2
 * when nothing was accumulated.
 */
package formula2;

// accumulates values and yields their arithmetic mean
class AverageAccumulator extends CellFunction {

    double sum;
    int count;

    final void accumulate(double i) {
        sum += i;
        count++;
    }

    final void result(CellRange operand) {
        if (count != 0) {
            double avg = sum / count;
            operand.type = 1;
            operand.number = avg;
        } else {
			operand.setError((short)2);
        }
    }

    final void reset() {
        count = 0;
        sum = 0.0;
    }
}
