/*
 * A fused chain step that loads a referenced cell through pushCell and sets the top of the stack
 * to that cell's number negated. It uses opcode 19 for its hash, emitted block and serialized
 * form.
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
 * Push the negated value of a cell on the stack.
 */
public class NegateOp extends Reference {
    public NegateOp(int offset) {
        super(offset);
    }

    public ChainNode copy(CellSpan span) {
        NegateOp copy = new NegateOp(this.flags);
        copy.set(this.row, this.column, this.rowRelative, this.colRelative);
        return copy;
    }

    public ChainNode evaluate(FormulaEvaluator aMtk) {
        CellContext cell = aMtk.pushCell(this.row, this.rowRelative, this.column, this.colRelative);
        // A null from pushCell skips the negation. Otherwise the top is overwritten from the cell,
        // so a cell holding 7 leaves -7 on top.
        if (cell != null) {
            aMtk.top.number = -cell.number;
        }
        return this.next;
    }

    public final int hashCode() {
        return super.hashCode() * 31 + 19;
    }

    public final void emit(FormulaWriter assembler) {
        super.emit(assembler);
        BlockNode.apply((short) 19, assembler);
    }

    public final void serialize(RecordWriter out) {
        super.serialize(out);
        out.writeOp(19);
    }
}
