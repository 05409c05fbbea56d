/*
 * Holds a literal value in a formula chain: text in a char array when type is 2, otherwise a
 * number. The constructor derives the opcode from the source constant's type. evaluate writes the
 * value into the evaluator's operand and returns next. emit renders the value into the writer's
 * next buffer, and serialize writes an opcode and payload chosen by the opcode.
 */
package formula2;

import com.mirafen.CellSpan;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

public class ConstantToken extends ChainNode {

    public byte type;
    public char[] text;
    public double number;

    public ConstantToken(CellContext constant, int extraFlags) {
        // Constant type 1 maps to opcode 31, 2 to 23, 3 to 29, 4 to 28, and any other type to 22.
        super(constant.type == 1?(short)31:constant.type == 2?(short)23:constant.type == 3?(short)29:(short)(constant.type == 4?28:22), extraFlags);
        if ((type = (byte) constant.type) == 2) {
			text = constant.text.toCharArray();
        } else {
			number = constant.number;
        }
    }

    public ConstantToken(short tokenId, int extraFlags) {
        super(tokenId, extraFlags);
    }

    public final ChainNode copy(CellSpan dest) {
		ConstantToken newToken = new ConstantToken((short)opcode, flags);
		newToken.number = number;
		// The copy refers to the same char array as this token.
		newToken.text = text;
		newToken.type = type;
		return newToken;
    }

    public final boolean matches(ChainNode comparand) {
        if (!super.matches(comparand)) {
            return false;
        }
        // The cast relies on super.matches having accepted the comparand; text is compared char by
        // char and numbers with !=.
        ConstantToken token = (ConstantToken) comparand;
        if (type != token.type) {
            return false;
        }
        if (type == 2) {
            if (text.length != token.text.length) {
                return false;
            }
            for (int i = text.length; --i >= 0;) {
                if (text[i] != token.text[i]) {
                    return false;
                }
            }
        } else if (number != token.number) {
            return false;
        }
        return true;
    }

    public final ChainNode evaluate(FormulaEvaluator evaluator) {
		// The evaluator's top moves to its prev link before that operand is overwritten, so the
		// value lands there.
		evaluator.top = evaluator.top.prev;
		CellRange operand = evaluator.top;
        if ((operand.type = type) != 2) {
			operand.number = number;
        } else {
			operand.beginText(text.length).setChars(text, 0, text.length);
        }
        return next;
    }

    public final int hashCode() {
        int hashcode = super.hashCode();
        if (type == 2) {
            for (int i = text.length; --i >= 0;) {
                hashcode = hashcode * 31 + text[i];
            }
        } else {
            // Numbers are truncated to int here, so 1.2 and 1.7 hash alike; matches still tells
            // them apart.
            hashcode = hashcode * 31 + (int)number;
        }
        return hashcode;
    }

    public final void emit(FormulaWriter writer) {
		CellContext constant = writer.constant;
        if (type != 2) {
            constant.type = type;
            constant.number = number;
        } else {
			constant.beginText(text.length).setChars(text, 0, text.length);
        }
        boolean needQuote = constant.type == 2;
        CharBuffer buffer = writer.buffers[++writer.currentIndex];
        if (needQuote) {
            // Quotes inside the text are doubled, so the text a"b is written as "a""b".
            buffer.appendChar('"');
            for (int i = 0; i < constant.text.length; i++) {
                char c = constant.text.buffer[i];
                if (c == '"') {
                    buffer.appendChar('"');
                }
                buffer.appendChar(c);
            }
            buffer.appendChar('"');
        } else {
			constant.writeText(buffer, writer.owner.progress, writer.flags);
        }
    }

    public final void serialize(RecordWriter writer) {
        int intValue;
        switch ((short)opcode) {
	        // Any other opcode, including 22, writes nothing.
	        default:
	        	break;

	        case 23:
	        	writer.writeOpcode((short)23);
	        	writer.writeString(text, false);
	            return;

	        case 29:
	        	writer.writeOpcode((short)29);
	        	// Only zero versus nonzero survives: the payload byte is 1 for any nonzero number.
	        	writer.writeByte(number != 0.0 ? 1 : 0);
	            return;

	        case 28:
	        	writer.writeOpcode((short)28);
	        	writer.writeByte(CellContext.encodeShort((short)number));
	            break;

	        case 31:
	            intValue = (int)number;
	            // A number equal to its own low 16 bits, meaning an integer from 0 to 65535, is
	            // written compactly as opcode 30 with an unsigned short. 42.0 takes that path. 2.5
	            // and -1.0 (whose masked value is 65535) fall back to opcode 31 with the full
	            // double.
	            if ((double) (intValue &= 0xffff) == number) {
        			writer.writeOpcode((short)30);
        			writer.writeUnsignedShort(intValue);
                	return;
	            } else {
	            	writer.writeOpcode((short)31);
	            	writer.writeDouble(number);
	            	return;
	            }
        }
    }
}
