package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * Apply the evaluator's natural logarithm (LN) function to the stack.
 */
public class LnOp extends ReferenceToken {
    public LnOp(FormulaFunction fun, int offset) {
        super(fun, (short) 33, offset);
    }

    public final ChainNode copy(CellSpan span) {
        // The span is not used; the copy keeps the same function and flags.
        return new LnOp(this.reference, this.flags);
    }

    /**
     * Stack handling is left to the evaluator's log().
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        // This token's LN is served by the evaluator's log().
        worker.log();
        return this.next;
    }
}
