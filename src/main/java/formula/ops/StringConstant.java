/*
 * Chain node for a text literal stored as a char array. evaluate pushes the text, emit writes it
 * as a double-quoted literal, and serialize writes the opcode and then the chars. matches compares
 * the length and every char, and hashCode folds every char, so equal text always gives an equal
 * hash.
 */
package formula.ops;

import formula2.ChainNode;
import formula2.FormulaEvaluator;
import formula2.FormulaWriter;
import formula2.RecordWriter;

import com.mirafen.CellSpan;
import com.mirafen.util.CharBuffer;

public class StringConstant
extends ChainNode {
    public char[] chars;

    /**
     * chars stays null here and must be assigned before any other method runs, as copy does.
     * matches, evaluate, hashCode, emit and serialize all read chars.length.
     */
    public StringConstant(int n) {
        super((short) 23, n);
    }

    /**
     * Copies n2 chars from cArray starting at offset n, so the source must hold at least n + n2
     * chars. n3 becomes the flags.
     */
    public StringConstant(char[] cArray, int n, int n2, int n3) {
        super((short) 23, n3);
        this.chars = new char[n2];
        System.arraycopy(cArray, n, this.chars, 0, n2);
    }

    @Override
    public final ChainNode copy(CellSpan cellSpan) {
        StringConstant x = new StringConstant(this.flags);
        // The copy shares this array, so a change made to chars in place shows in both nodes.
        x.chars = this.chars;
        return x;
    }

    @Override
    public final boolean matches(ChainNode t) {
        if (! super.matches(t)) {
            return false;
        }
        StringConstant x = (StringConstant) t;
        if (this.chars.length != x.chars.length) {
            return false;
        }
        int n = this.chars.length; 
        while (-- n >= 0) {
            if (this.chars[n] == x.chars[n]) continue;
            return false;
        }
        return true;
    }

    @Override
    public final ChainNode evaluate(FormulaEvaluator formulaEvaluator) {
        formulaEvaluator.top = formulaEvaluator.top.prev;
        // Moves top to its prev slot, starts text sized to the literal and fills it with every
        // char.
        formulaEvaluator.top.beginText(this.chars.length).setChars(this.chars, 0, this.chars.length);
        return this.next;
    }

    @Override
    public final int hashCode() {
        int n = super.hashCode();
        int n2 = this.chars.length;
        // Folds the chars from last to first. For a base h and the text ab, the result is (h*31 +
        // 'b')*31 + 'a'.
        while (n2 -- > 0) {
            n = n * 31 + this.chars[n2];
        }
        return n;
    }

    @Override
    public final void emit(FormulaWriter formulaWriter) {
        CharBuffer cB = formulaWriter.buffers[++ formulaWriter.currentIndex];
        cB.appendChar('\"');
        for (int i = 0; i < this.chars.length; ++i) {
            char ch = this.chars[i];
            // Each embedded quote is doubled, so the text a"b is emitted as "a""b".
            if (ch == '\"') {
                cB.appendChar('\"');
            }
            cB.appendChar(ch);
        }
        cB.appendChar('\"');
    }

    @Override
    public final void serialize(RecordWriter recordWriter) {
        recordWriter.writeOpcode((short)this.opcode);
        recordWriter.writeString(this.chars, false);
    }
}
