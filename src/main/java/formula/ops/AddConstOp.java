/*
 * A fused chain step that adds its stored number constant to the entry on top of the evaluator
 * stack. It uses opcode 3 in its hash, its emitted block and its serialized form.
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
 * Add a constant to the stack.
 */
public class AddConstOp extends NumberConstant {
    public AddConstOp(int offset) {
        super(offset);
    }

    public final ChainNode copy(CellSpan span) {
        AddConstOp copy = new AddConstOp(this.flags);
        copy.value = this.value;
        return copy;
    }

    public final ChainNode evaluate(FormulaEvaluator worker) {
        CellRange entry = worker.top;
        // A number entry (type 1) is added to directly. Any other entry is added to only when
        // evalValue returns true, so an entry that fails conversion keeps its value.
        if (entry.type == 1 || entry.evalValue(worker)) {
            entry.number += this.value;
        }
        return this.next;
    }

    public final int hashCode() {
        // Mixes opcode 3 into the inherited constant hash, matching the opcode that emit and
        // serialize write.
        return super.hashCode() * 31 + 3;
    }

    public final void emit(FormulaWriter assembler) {
        super.emit(assembler);
        BlockNode.apply((short) 3, assembler);
    }

    public final void serialize(RecordWriter out) {
        super.serialize(out);
        out.writeOp(3);
    }
}
