package formula2;

class SlopeAccumulator extends MatrixPairOp {
    double sumX;
    double sumY;
    double sumXX;
    double sumXY;
    double meanX;
    double meanY;
    double slope;
    double intercept;

    /**
     * The first range holds the known y values and the second the known x values.
     */
    final void accumulatePair(double y, double x) {
        sumX += x;
        sumY += y;
        sumXX += x * x;
        sumXY += y * x;
    }

    public void evaluate(FormulaEvaluator evaluator, CellRange[] operands, int i) {
        super.evaluate(evaluator, operands, i);
        if (firstCell.type != 4) {
            CellRange operand = firstCell;
            double d = slope;
            {
                operand.type = 1;
                operand.number = (double)(d);
            };
        }
    }

    final void result(CellRange operand) {
        if (operand.type != 4) {
            // Fewer than two pairs, or a zero denominator, gives error 2 rather than a division by
            // zero.
            if (pairCount <= 1 || pairCount * sumXX == sumX * sumX) {
                operand.setError((short)2);
            } else {
                meanX = sumX / pairCount;
                meanY = sumY / pairCount;
                // This is the least-squares slope of y on x, (n·Σxy − Σx·Σy)/(n·Σx² − (Σx)²).
                slope = (pairCount * sumXY - sumX * sumY) / (pairCount * sumXX - sumX * sumX);
                intercept = meanY - slope * meanX;
            }
        }
    }

    final void reset() {
        sumX = sumY = sumXX = sumXY = 0.0;
    }
}
