package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Code 15 token that only runs the evaluator's intersect step. The constructor is package-private,
 * so it is built inside this package only.
 */
public class IntersectOp
extends ChainNode {
    IntersectOp(int n) {
        super((short) 15, n);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        // The span is not used, so the copy carries only the flags.
        return new IntersectOp(this.flags);
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.intersect();
        return this.next;
    }
}
