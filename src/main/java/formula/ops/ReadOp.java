package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Multiplication operation.
 */
public class ReadOp extends ChainNode {
    public ReadOp(int offset) {
        super((short) 5, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new ReadOp(this.flags);
    }

    /**
     * Code 5 pops two operands and multiplies them through the evaluator.
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.multiply();
        return this.next;
    }
}
