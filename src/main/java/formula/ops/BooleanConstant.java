/*
 * Chain node holding a boolean literal. evaluate pushes it as a number, emit appends it as text,
 * and serialize writes the opcode followed by one byte. copy, matches and hashCode all include the
 * flag, so two constants that differ only in value stay distinct.
 */
package formula.ops;

import formula2.CellRange;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;

public class BooleanConstant
extends ChainNode {
    public boolean flag;

    public BooleanConstant(boolean bl, int n) {
        super((short) 29, n);
        this.flag = bl;
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new BooleanConstant(this.flag, this.flags);
    }

    @Override
    public final boolean matches(ChainNode expr) {
        if (! super.matches(expr)) {
            return false;
        }
        return this.flag == ((BooleanConstant) expr).flag;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // Pushes by moving top to its prev slot and overwriting that entry in place, so the slot
        // must already exist.
        CellRange c = formulaEvaluator.top.prev;
        // Type code 3 is stored, with true kept as 1.0 and false as 0.0.
        c.type = 3;
        boolean bl = this.flag;
        c.number = bl ? 1.0 : 0.0;
        formulaEvaluator.top = c;
        return this.next;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + (this.flag ? 1 : 0);
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        formulaWriter.buffers[++ formulaWriter.currentIndex].appendBoolean(this.flag, formulaWriter.flags);
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        recordWriter.writeOpcode((short)this.opcode);
        // The single byte after the opcode is 1 for true and 0 for false.
        recordWriter.writeByte(this.flag ? 1 : 0);
    }
}
