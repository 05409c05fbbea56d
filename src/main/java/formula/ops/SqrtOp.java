/*
 * A function node for square root, built with kind 33. All stack handling is left to the
 * evaluator's sqrt(). OpFactory uses it for function index 20 when the last node is not a fusable
 * cell reference.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * Apply the evaluator's square root function to the stack.
 */
public class SqrtOp extends ReferenceToken {
    public SqrtOp(FormulaFunction fun, int offset) {
        super(fun, (short) 33, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new SqrtOp(this.reference, this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.sqrt();
        return this.next;
    }
}
