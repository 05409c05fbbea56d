/*
 * Computes sample excess kurtosis in two passes over the same numbers. accumulate(double) sums
 * values and squares until computed is set, then sums fourth powers of values standardized by mean
 * and stdDev. result does two jobs: on its first call it fixes mean and stdDev, and on a later
 * call it writes the kurtosis.
 */
package formula2;

class KurtosisStat extends CellFunction {
    int n;
    double sum;
    double sumSq;
    double stdDev;
    double fourthMoment;
    boolean computed;
    double mean;

    final void accumulate(double x) {
        if (computed && stdDev != 0) {
            x = (x - mean) / stdDev;

            fourthMoment += x * x * x * x;
        } else {
            sum += x;
            sumSq += x * x;
            n++;
        }
    }

    public final void accumulate(
        FormulaEvaluator context,
        CellRange[] args,
        int i,
        int depth) {

        computed = false;

        // The first pass gathers mean and standard deviation, the second the fourth moment.
        context.collectNumbers(this, depth, i);

        // The second pass is skipped when the first leaves args[i] with type 4.
        if (args[i].type != 4) {
            context.collectNumbers(this, depth, i);
        }
    }

    final void result(final CellRange y) {
        // With three or fewer values computed stays false, so the second branch reports error 2.
        if ((!computed) && n > 3) {
            mean = sum / n;
            // Example: values 1,2,3,4 give n=4, sum=10 and sumSq=30, so (120−100)/12 ≈ 1.667 and
            // stdDev ≈ 1.291.
            stdDev = Math.sqrt((n * sumSq - sum * sum) / ((double) n * (n - 1)));
            computed = true;
            return;
        }

        if (n > 3 && stdDev != 0) {
            double n0 = (n - 1D);
            double n1 = (n - 2D);
            double n2 = (n - 3D);
            double kurtosis = (n * (n + 1D) * fourthMoment) / (n0 * n1 * n2)
                              - 3 * n0 * n0 / (n1 * n2);

            y.type = 1;
            y.number = kurtosis;

        } else {
            y.setError((short) 2);
        }
    }

    final void reset() {
        // Once computed is set, n and the sums are kept, so the kurtosis uses the count from the
        // first pass.
        if (!computed) {
            n = 0;
            sum = 0;
            sumSq = 0;
            fourthMoment = 0;
        }
    }

}
