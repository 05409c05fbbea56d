/*
 * A fused chain step that adds the number of a referenced cell, found by row and column with their
 * relative flags, to the top of the evaluator stack. It emits and serializes the reference
 * followed by opcode 3.
 */
package formula.ops;

import formula2.BlockNode;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;

/**
 * Add a cell to the stack.
 */
public class AddOp extends Reference {
    public AddOp(int offset) {
        super(offset);
    }

    public ChainNode copy(CellSpan span) {
        AddOp copy = new AddOp(this.flags);
        // The copy keeps the same cell coordinates and relative flags.
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    public ChainNode evaluate(FormulaEvaluator aMtk) {
        CellContext cell = aMtk.fetchValue(this.row, this.rowRelative, this.column, this.colRelative);
        // When fetchValue returns null, the top entry is left as it is.
        if (cell != null) {
            aMtk.top.number += cell.number;
        }
        return this.next;
    }

    public final int hashCode() {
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
