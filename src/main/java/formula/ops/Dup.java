package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 9 token that only runs the evaluator's less comparison.
 */
public class Dup
extends Expr {
    public Dup(int n) {
        super((short) 9, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Dup(this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.less();
        return this.next;
    }
}
