/*
 * Squares the correlation result when it is a number; errors and other types pass through.
 */
package formula2;

class RSquaredAccumulator extends CorrelationAccumulator {
    public final void evaluate(FormulaEvaluator evaluator, CellRange[] operands, int i) {
        super.evaluate(evaluator, operands, i);
        CellRange operand = operands[i];
        if (operand.type == 1) operand.number *= operand.number;
    }
}
