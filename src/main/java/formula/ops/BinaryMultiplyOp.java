/*
 * A plain multiplication node for opcode 5. All stack handling is left to the evaluator's
 * multiply(), and evaluation then goes on with next.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Multiplication operation.
 */
public class BinaryMultiplyOp extends ChainNode {
    public BinaryMultiplyOp(int offset) {
        super((short) 5, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new BinaryMultiplyOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.multiply();
        return this.next;
    }
}
