/*
 * Keeps count, sum and sum of squares. result gives one minus stdNormalCdf of (mean - hypothesis)
 * / (stdDev / sqrt(count)). It sets error 2 when count is 0, or when count is 1 without
 * knownSigma. An operand of type 4 is left untouched.
 */
package formula2;

class ZTestAccumulator extends CellFunction {

    double sum;
    double sumSquares;
    int count;
    boolean knownSigma;
    double stdDev;
    double hypothesis;
    ChartModelBase normal;

    final void accumulate(double input) {
        sum += input;
        sumSquares += input * input;
        count++;
    }

    final void result(CellRange operand) {
		if (operand.type != 4 && count > 0 && (knownSigma || count > 1)) {
            double avg = sum / count;
            if (!knownSigma) {
                // Sample deviation from the running sums: the values 1, 2, 3 give (3*14 - 36) /
                // (3*2) = 1, so stdDev is 1.
                stdDev = Math.sqrt(((double)count * (double)sumSquares - sum * sum) / ((double)count * (double)(count - 1)));
            }
            double prob = 1.0 - ChartModelBase.stdNormalCdf((avg - hypothesis) / (stdDev / Math.sqrt(count)));
            operand.type = 1;
            operand.number = prob;
        } else if (operand.type != 4) {
			operand.setError((short)2);
        }
    }

    final void reset() {
        count = 0;
        sum = 0.0;
        sumSquares = 0.0;
    }
}
