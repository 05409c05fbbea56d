/*
 * Formula-chain token standing for a FormulaFunction; it hands evaluation, formula writing and
 * serializing to that function.
 */
package formula2;

import com.mirafen.CellSpan;

public class ReferenceToken extends ChainNode {

    public FormulaFunction reference;

    public ReferenceToken(FormulaFunction function, short tokenID, int extraFlags) {
        super(tokenID, extraFlags);
        reference = function;
    }

    public ChainNode copy(CellSpan region) {
        return new ReferenceToken(reference, (short)opcode, flags);
    }

    public final boolean matches(ChainNode expr) {
        // Tokens match only when super.matches accepts and both hold the very same function
        // object.
        return super.matches(expr) && reference == ((ReferenceToken)expr).reference;
    }

    public ChainNode evaluate(FormulaEvaluator evaluator) {
        reference.evaluate(evaluator);
        return next;
    }

    public final short C() {
        return reference.getOptions();
    }

    public final int E() {
        return reference.getExtraFlags();
    }

    public final int H() {
        return reference.getFlags();
    }

    public final int hashCode() {
        return super.hashCode() * 31 + reference.getIndex();
    }

    public final void emit(FormulaWriter writer) {
        // The function writes its own formula text using minArgs and returns the buffer index the
        // writer continues from.
        writer.currentIndex = reference.writeFormula(writer, reference.minArgs, writer.currentIndex);
    }

    public final void serialize(RecordWriter writer) {
        writer.writeOpcode((short)opcode);
        // The function is stored by its index, as an unsigned short after the opcode.
        writer.writeUnsignedShort((int) reference.getIndex());
    }
}
