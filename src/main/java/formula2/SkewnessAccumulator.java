/*
 * Computes sample skewness; result switches the state between the two passes, and reset keeps the
 * first-pass sums once the mean is known.
 */
package formula2;

class SkewnessAccumulator extends CellFunction {
    int count;
    double sum;
    double sumSquares;
    double stdDev;
    double cubeSum;
    boolean hasMean;
    double mean;

    final void accumulate(double value) {
        if (!hasMean || stdDev == 0.0) {
            sum += value;
            sumSquares += value * value;
            count++;
        } else {
            double d = (value - mean) / stdDev;
            cubeSum += d * d * d;
        }
    }

    // two passes: the first finds mean and standard deviation, the second sums cubed deviations
    public final void evaluate(FormulaEvaluator evaluator, CellRange[] operands, int index, int pos) {
        hasMean = false;
        evaluator.collectNumbers(this, pos, index);
        if (operands[index].type != 4) evaluator.collectNumbers(this, pos, index);
    }

    final void result(CellRange operand) {
        // Fewer than three values, or zero deviation, give error 2.
        if (hasMean || count <= 2) {
            if (count > 2 && stdDev != 0.0) {
                // For 1, 2 and 3: mean 2, standard deviation 1, cubes -1, 0, 1, so the result is
                // 0.
                double d = (count * cubeSum) / ((count - 1) * (count - 2));
                {
                    operand.type = 1;
                    operand.number = (double)(d);
                };
            } else operand.setError((short)2);
        } else {
            mean = sum / count;
            // Sample standard deviation from the sums, sqrt((n·Σx² − (Σx)²) / (n(n−1))); for 1, 2,
            // 3 that is sqrt(6 / 6) = 1.
            stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double)count * (count - 1)));
            hasMean = true;
        }
    }

    final void reset() {
        if (!hasMean) {
            count = 0;
            sum = sumSquares = cubeSum = 0.0;
        }
    }
}
