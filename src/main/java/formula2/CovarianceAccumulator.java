/*
 * Population covariance of the pairs gathered by CorrelationAccumulator; an operand already of
 * type 4 is left as it is, and no pairs give error 2.
 */
package formula2;

class CovarianceAccumulator extends CorrelationAccumulator {
    final void result(CellRange operand) {
        if (operand.type != 4) {
            if (pairCount <= 0) {
                operand.setError((short)2);
            } else {
                // Covariance of the pairs: (sumOfProducts - sumOfSecond * sumOfFirst / n) / n.
                double d = (sumOfProducts - sumOfSecond * sumOfFirst / pairCount) / pairCount;
                operand.type = 1;
                operand.number = d;
            }
        }
    }
}
