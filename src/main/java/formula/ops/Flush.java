package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 20 token that only runs the evaluator's percent step on the stack.
 */
public class Flush
extends Expr {
    public Flush(int n) {
        super((short) 20, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Flush(this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.percent();
        return this.next;
    }
}
