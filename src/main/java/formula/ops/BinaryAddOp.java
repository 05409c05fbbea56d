/*
 * A plain addition node for opcode 3. All stack handling is left to the evaluator's add(), and
 * evaluation then goes on with next.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;

import com.mirafen.CellSpan;

/**
 * Addition operation.
 */
public class BinaryAddOp extends ChainNode {
    public BinaryAddOp(int offset) {
        super((short) 3, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new BinaryAddOp(this.flags);
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        worker.add();
        return this.next;
    }
}
