/*
 * Sums squared deviations from the mean. After the first collection, result turns the sum into the
 * mean, clears sum and sets hasMean, so accumulate then adds squared deviations; reset keeps count
 * across that switch.
 */
package formula2;

class DevSqFunc extends CellFunction {
    int count;
    double sum;
    boolean hasMean;
    double mean;

    final void accumulate(double value) {
        if (hasMean) {
            double d = value - mean;
            sum += d * d;
        } else {
            sum += value;
            count++;
        }
    }

    // two passes: the first finds the mean, the second sums squared deviations
    public final void evaluate(FormulaEvaluator evaluator, CellRange[] operands, int index, int pos) {
        hasMean = false;
        evaluator.collectNumbers(this, pos, index);
        // The second pass runs only if the first left no type-4 operand.
        if (operands[index].type != 4) evaluator.collectNumbers(this, pos, index);
    }

    final void result(CellRange operand) {
        if (hasMean || count == 0) {
            if (count != 0) {
                double d = this.sum;
                {
                    operand.type = 1;
                    operand.number = (double)(d);
                };
            } else operand.setError((short)2);
        } else {
            // For 1, 2, 3 the mean is 2 and the second pass sums 1 + 0 + 1 = 2.
            mean = sum / count;
            hasMean = true;
            sum = 0.0;
        }
    }

    final void reset() {
        if (!hasMean) {
            count = 0;
            sum = 0.0;
        }
    }
}
