package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 6 token that only runs the evaluator's divide step.
 */
public class Dup2
extends ChainNode {
    public Dup2(int n) {
        super((short) 6, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Dup2(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.divide();
        return this.next;
    }
}
