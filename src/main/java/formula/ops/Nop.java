package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 8 token that only runs the evaluator's concatText step.
 */
public class Nop
extends ChainNode {
    public Nop(int n) {
        super((short) 8, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Nop(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.concat();
        return this.next;
    }
}
