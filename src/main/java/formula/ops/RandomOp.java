/*
 * A function node for RAND, built with kind 33 and the given function. All stack handling is left
 * to the evaluator's RAND(); OpFactory creates it for function index 63.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaFunction;
import formula2.ReferenceToken;

import com.mirafen.CellSpan;

/**
 * Apply the evaluator's RAND function to the stack.
 */
public class RandomOp extends ReferenceToken {
    public RandomOp(FormulaFunction fun, int offset) {
        super(fun, (short) 33, offset);
    }

    /**
     * The copy keeps the same function and offset flags.
     */
    public final ChainNode copy(CellSpan span) {
        return new RandomOp(this.reference, this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.RAND();
        return this.next;
    }
}
