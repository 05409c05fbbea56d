package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 18 token that passes control straight on.
 */
public class Identity
extends Expr {
    public Identity(int n) {
        super((short) 18, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Identity(this.position);
    }

    // Leaves the evaluation stack unchanged.
    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        return this.next;
    }
}
