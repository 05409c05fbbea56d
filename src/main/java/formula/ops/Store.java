package formula.ops;

import formula2.Expr;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * A function token with opcode class 33 that runs abs; copy shares the same FormulaFunction.
 */
public class Store
extends ReferenceToken {
    public Store(FormulaFunction formulaFunction, int n) {
        super(formulaFunction, (short) 33, n);
    }

    @Override
    public final Expr copy(CellSpan cellSpan) {
        return new Store(this.reference, this.position);
    }

    @Override
    public final Expr evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.abs();
        return this.next;
    }
}
