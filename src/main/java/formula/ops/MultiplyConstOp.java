/*
 * A fused chain step that multiplies the numeric top of the evaluator stack by its stored
 * constant. It uses opcode 5 for its hash, emitted block and serialized form.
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
 * Multiply a constant to the stack.
 */
public class MultiplyConstOp extends NumberConstant {
    public MultiplyConstOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        MultiplyConstOp copy = new MultiplyConstOp(this.flags);
        copy.value = this.value;
        return copy;
    }

    /**
     * A null from numberArg, meaning the top is not numeric, leaves the stack unchanged.
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        CellRange entry = worker.numberArg();
        if (entry != null) {
            // For example, a top of 4 with a constant of 2.5 becomes 10.
            entry.number *= this.value;
        }
        return this.next;
    }

    public final int hashCode() {
        // Mixes opcode 5 into the inherited constant hash, the same opcode that emit and serialize
        // write.
        return super.hashCode() * 31 + 5;
    }

    public final void emit(FormulaWriter assembler) {
        super.emit(assembler);
        BlockNode.apply((short) 5, assembler);
    }

    public final void serialize(RecordWriter out) {
        super.serialize(out);
        out.writeOp(5);
    }
}
