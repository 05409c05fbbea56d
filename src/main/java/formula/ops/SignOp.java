/*
 * A function node for the sign function, built with kind 33 and the given function. All stack
 * handling is left to the evaluator's sign(); OpFactory creates it for function index 26.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * Apply the evaluator's sign function to the stack.
 */
public class SignOp extends ReferenceToken {
    public SignOp(FormulaFunction fun, int offset) {
        super(fun, (short) 33, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new SignOp(this.reference, this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.sign();
        return this.next;
    }
}
