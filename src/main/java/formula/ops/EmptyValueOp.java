package formula.ops;

import formula2.CellRange;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;

import com.mirafen.CellSpan;

/**
 * Push an empty value on the stack.
 */
public class EmptyValueOp extends ChainNode {
    /**
     * Code 22 marks an empty value.
     */
    public EmptyValueOp(int offset) {
        super((short) 22, offset);
    }

    public final ChainNode copy(CellSpan span) {
        return new EmptyValueOp(this.flags);
    }

    /**
     * Takes the slot below top as the new top and makes it an empty number with value 0.
     */
    public final ChainNode evaluate(FormulaEvaluator worker) {
        CellRange entry = worker.top;
        // The old top is dropped without being cleared, so the stack ends one slot shorter.
        worker.top = entry.prev;
        entry = worker.top;
        // Type 0 with number 0 marks the value as empty, overwriting whatever that slot held.
        entry.type = 0;
        entry.number = 0.0D;
        return this.next;
    }

    /**
     * Emits no bytes of its own; it only moves the writer index by one.
     */
    public final void emit(FormulaWriter assembler) {
        // The index still counts this token, so the positions of the tokens after it stay in step.
        ++assembler.currentIndex;
    }
}
