/*
 * Chain node for a double literal. evaluate pushes it, emit formats it through the owner's
 * progress formatter, and serialize picks a two-byte form when the value allows it.
 * SubtractConstant extends this class and reuses its value field and writers.
 */
package formula.ops;

import formula2.CellRange;
import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;

public class NumberConstant
extends ChainNode {
    public double value;

    /**
     * value stays at 0.0 until a caller or subclass sets it, as SubtractConstant.copy does.
     */
    public NumberConstant(int n) {
        super((short) 31, n);
    }

    public NumberConstant(double d, int n) {
        super((short) 31, n);
        this.value = d;
    }

    public ChainNode copy(CellSpan cellSpan) {
        return new NumberConstant(this.value, this.flags);
    }

    public final boolean matches(ChainNode expr) {
        if (! super.matches(expr)) {
            return false;
        }
        return this.value == ((NumberConstant) expr).value;
    }

    public ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        CellRange c = formulaEvaluator.top.prev;
        // Moves top to its prev slot, marking that entry with type code 1 before storing the
        // value.
        c.type = 1;
        c.number = this.value;
        formulaEvaluator.top = c;
        return this.next;
    }

    public int hashCode() {
        // The cast truncates, so 2.5 and 2.9 add the same term. matches still tells them apart.
        return super.hashCode() * 31 + (int) this.value;
    }

    public void emit(FormulaWriter formulaWriter) {
        formulaWriter.owner.progress.formatValue(this.value, formulaWriter.buffers[++ formulaWriter.currentIndex], formulaWriter.flags);
    }

    public void serialize(RecordWriter recordWriter) {
        // The mask keeps the low 16 bits of the truncated value. For example, 300.0 gives 300,
        // which equals the value, so opcode 30 and a short are written. By contrast, 300.5, -1.0
        // (which masks to 65535) and 70000.0 (which masks to 4464) all fail the check and go out
        // as opcode 31 with a full double.
        int n = (int) this.value & 65535;
        if ((double) n == this.value) {
            recordWriter.writeOpcode(30);
            recordWriter.writeUnsignedShort(n);
        } else {
            recordWriter.writeOpcode(31);
            recordWriter.writeDouble( this.value);
        }
    }
}
