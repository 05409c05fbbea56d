package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * Apply the evaluator's returnValue function to the stack.
 */
public class ReturnOp extends ReferenceToken {
    public ReturnOp(FormulaFunction fun, int offset) {
        super(fun, (short) 33, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new ReturnOp(this.reference, this.flags);
    }

    /**
     * Stack handling is left to the evaluator's returnValue().
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.log();
        return this.next;
    }
}
