package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 6 token that only runs the evaluator's divide step.
 */
public class Dup2
extends Expr {
    public Dup2(int n) {
        super((short) 6, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Dup2(this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.divide();
        return this.next;
    }
}
