/*
 * Counts calc operands that pass evalValue and added values of type 1.
 */
package formula2;

import com.mirafen.util.CellContext;

class NumberCounter extends CountingAccumulator {
    final void calc(FormulaEvaluator evaluator, CellRange operand) {
        if (operand.evalValue(evaluator)) counter++;
    }

    final void add(CellContext value) {
        if (value.type == 1) counter++;
    }
}
