package formula2;

class ConditionFormatImpl extends SlopeAccumulator {
    final void result(CellRange operand) {
        if (operand.type != 4) {
            if (sumOfSecond <= 0) {
                operand.setError((short)2);
            } else {
                // Computes (sumOfProducts − sumOfFirst) / sumOfSecond, because the product term
                // sumOfSecond * sumOfFirst / sumOfSecond reduces to sumOfFirst.
                double d = (sumOfProducts - sumOfSecond * sumOfFirst / sumOfSecond) / sumOfSecond;
                operand.type = 1;
                operand.number = d;
            }
        }
    }
}
