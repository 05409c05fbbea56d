package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 11 token that only runs the evaluator's equal comparison.
 */
public class Mark
extends ChainNode {
    public Mark(int n) {
        super((short) 11, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Mark(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.equal();
        return this.next;
    }
}
