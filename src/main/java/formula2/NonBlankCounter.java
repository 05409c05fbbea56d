/*
 * Counts every calc operand and each added value whose type is not 0.
 */
package formula2;

import com.mirafen.util.CellContext;

class NonBlankCounter extends CountingAccumulator {
    final void calc(FormulaEvaluator evaluator, CellRange operand) {
        counter++;
    }

    final void add(CellContext value) {
        if (value.type != 0) counter++;
    }
}
