package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 16 token that only runs the evaluator's logicalNot step.
 */
public class Pop
extends ChainNode {
    public Pop(int n) {
        super((short) 16, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new Pop(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.union();
        return this.next;
    }
}
