package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 4 token that only runs the evaluator's subtract step.
 */
public class Swap
extends Expr {
    public Swap(int n) {
        super((short) 4, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Swap(this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.subtract();
        return this.next;
    }
}
