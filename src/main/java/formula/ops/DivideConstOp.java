/*
 * A fused chain step that divides the numeric top of the evaluator stack by its stored constant.
 * It uses opcode 6 for its hash, emitted block and serialized form.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.ChainNode;
import formula2.CellRange;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;

/**
 * Divide the stack with a number constant.
 */
public class DivideConstOp extends NumberConstant {
    public DivideConstOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        DivideConstOp copy = new DivideConstOp(this.flags);
        copy.value = this.value;
        return copy;
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        // A null from numberArg leaves the stack unchanged. OpFactory builds this op only for a
        // nonzero constant, so no zero check is made here.
        CellRange entry = worker.numberArg();
        if (entry != null) {
            // For example, a top of 9 with a constant of 4 becomes 2.25.
            entry.number /= this.value;
        }
        return this.next;
    }

    public final int hashCode() {
        return super.hashCode() * 31 + 6;
    }

    public final void emit(FormulaWriter assembler) {
        super.emit(assembler);
        BlockNode.apply((short) 6, assembler);
    }

    public final void serialize(RecordWriter out) {
        super.serialize(out);
        out.writeOp(6);
    }
}
