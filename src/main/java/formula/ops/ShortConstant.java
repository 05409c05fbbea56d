/*
 * Chain node for a short integer literal with code 28. evaluate pushes it as an int, emit renders
 * it through the writer's constant cell, and serialize writes the opcode followed by one byte from
 * CellContext.encodeShort. copy, matches and hashCode all include shortValue.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

public class ShortConstant
extends ChainNode {
    public short shortValue;

    public ShortConstant(short s, int n) {
        super((short) 28, n);
        this.shortValue = s;
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        return new ShortConstant(this.shortValue, this.flags);
    }

    @Override
    public final boolean matches(ChainNode expr) {
        if (! super.matches(expr)) {
            return false;
        }
        return this.shortValue == ((ShortConstant) expr).shortValue;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        // Moves top to its prev slot first, so setInt writes the newly pushed entry and not the
        // old top.
        formulaEvaluator.top = formulaEvaluator.top.prev;
        formulaEvaluator.top.setInt(this.shortValue);
        return this.next;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + this.shortValue;
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        // The writer's constant cell is reused as scratch space and is overwritten on each emit.
        // Its text is therefore written straight into the next buffer before emit returns.
        CellContext cellContext = formulaWriter.constant;
        cellContext.setInt(this.shortValue);
        CharBuffer cB = formulaWriter.buffers[++ formulaWriter.currentIndex];
        cB.flush2();
        cellContext.writeText(cB, formulaWriter.owner.progress, formulaWriter.flags);
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        recordWriter.writeOpcode((short)this.opcode);
        // The value is written as a single byte through encodeShort, not as a full short.
        recordWriter.writeByte(CellContext.encodeShort(this.shortValue));
    }
}
