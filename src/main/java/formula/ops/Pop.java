package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 16 token that only runs the evaluator's logicalNot step.
 */
public class Pop
extends Expr {
    public Pop(int n) {
        super((short) 16, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Pop(this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.logicalNot();
        return this.next;
    }
}
