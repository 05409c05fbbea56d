/*
 * Holds a RefRange for a formula token and turns it into formula text, record bytes, or a range in
 * another calculation. evaluate remaps the start and end names, by their text, into the matching
 * group of the destination. emit writes a sheet prefix ending in '!', and serialize writes the
 * opcode followed by index fields. Two nodes match only when they share the same RefRange object,
 * and hashCode folds in that range so it agrees with matches.
 */
package formula2;

import sheet.format.ParserBase;
import com.mirafen.CellSpan;
import com.mirafen.util.CharBuffer;

/**
 * Base for formula tokens that carry a reference target.
 */
public abstract class RangeRefBase extends ChainNode {
    public RefRange range;

    public RangeRefBase(RefRange range, short kind, int flags) {
        super(kind, flags);
        this.range = range;
    }

    /**
     * Maps the reference into the destination workbook when the span asks
     * for it; otherwise returns the reference unchanged.
     */
    public final RefRange evaluate(CellSpan span) {
        if (span.isEmpty3()) {
            RecalcEngine wb = (RecalcEngine) span.startPoints.getCalc();
            ExternalRef group = range.owner;
            RecalcEngine end = (RecalcEngine) span.endPoints.getCalc();
            String name = group.getName();
            int first = range.startIndex;
            int last = range.endIndex;
            com.mirafen.Workbook endSheet = end.sheet.findByName(name);
            ExternalRef resolved = end.groupFor(endSheet, group.isExternal, name, span.endPoints);
            // A destination group with no names is filled first: the source names are copied when
            // the destination workbook is absent or has updatesDisabled set, and rebuild runs
            // otherwise.
            if (resolved.nameCount() == 0) {
                if (endSheet == null || endSheet.updatesDisabled) {
                    resolved.names.copy(group.names, span);
                } else {
                    resolved.rebuild();
                }
            }
            // Negative indices are kept as they are; the others are looked up by name text, so the
            // range follows the same sheet names even if their positions differ.
            if (first >= 0) {
                first = resolved.indexOfName(group.getNameRef(first).text);
            }
            if (last >= 0) {
                last = resolved.indexOfName(group.getNameRef(last).text);
            }
            return end.rangeFor(resolved, first, last);
        }
        return range;
    }

    public boolean matches(ChainNode other) {
        if (!super.matches(other)) {
            return false;
        }
        return range == ((RangeRefBase) other).range;
    }

    public int hashCode() {
        return super.hashCode() * 31 + range.hashCode();
    }

    public void release() {
        range.markStale();
    }

    public void emit(FormulaWriter writer) {
        com.mirafen.Workbook sheet = writer.sheet;
        RefRange ref = range;
        // The prefix increment claims the next buffer slot for this node's text.
        CharBuffer nodeBuffer = writer.buffers[++writer.currentIndex];
        String sheetPart = null;
        String startPart = null;
        String endPart = null;
        short startIndex = ref.startIndex;
        short endIndex = ref.endIndex;
        ExternalRef group = ref.owner;
        // An unresolved end writes the error text for code 4 and no '!'.
        if (startIndex == -1 || endIndex == -1) {
            nodeBuffer.appendString(ParserBase.current().getErrorText((short) 4));
            return;
        }
        if (group.sheet == sheet) {
            if (startIndex >= 0) {
                startPart = sheet.getSheet(startIndex).getName();
                // When the end is not past the start, only the start name is written.
                if (endIndex > startIndex) {
                    endPart = sheet.getSheet(endIndex).getName();
                }
            } else {
                // A negative start names the writer's own workbook.
                startPart = sheet.getName();
            }
        } else {
            sheetPart = group.sheet == null ? group.getName() : group.sheet.getName();
            if (startIndex >= 0) {
                startPart = group.getNameRef(startIndex).text;
                if (endIndex > startIndex) {
                    endPart = group.getNameRef(endIndex).text;
                }
            }
        }
        // If any part needs quoting, the whole prefix is quoted, e.g. '[My Book]Sheet 1'!, while
        // plain parts give [Book]Sheet1! or Sheet1:Sheet3!.
        boolean needsQuote = CharBuffer.containsNonIdentifierChar(sheetPart)
                || CharBuffer.containsNonIdentifierChar(startPart)
                || CharBuffer.containsNonIdentifierChar(endPart);
        if (needsQuote) {
            nodeBuffer.appendChar('\'');
        }
        if (sheetPart != null) {
            if (startPart != null) {
                nodeBuffer.appendChar('[');
            }
            nodeBuffer.appendEscaped(sheetPart, needsQuote);
            if (startPart != null) {
                nodeBuffer.appendChar(']');
            }
        }
        if (startPart != null) {
            nodeBuffer.appendEscaped(startPart, needsQuote);
            if (endPart != null) {
                nodeBuffer.appendChar(':');
                nodeBuffer.appendEscaped(endPart, needsQuote);
            }
        }
        if (needsQuote) {
            nodeBuffer.appendChar('\'');
        }
        nodeBuffer.appendChar('!');
    }

    public void serialize(RecordWriter writer) {
        writer.writeByteValue((short) opcode);
        RefRange ref = range;
        // In the compressed form the reference is only its two-byte index.
        if (writer.compressedStrings) {
            writer.writeShortLe(ref.getIndex());
            return;
        }
        ExternalRef group = ref.owner;
        int startIndex = ref.startIndex;
        int endIndex = ref.endIndex;
        if (group.sheet == writer.sheet) {
            int encoded;
            int total = group.names.size;
            // For the writer's own workbook, valid indices are encoded as the negated name index
            // minus one, so name index 3 gives -4, written as 0xFFFC; out-of-range indices give -1
            // for all three fields.
            if (startIndex >= 0 && startIndex < total && endIndex >= 0 && endIndex < total) {
                encoded = -group.getNameRef(startIndex).getIndex() - 1;
            } else {
                encoded = -1;
                startIndex = encoded;
                endIndex = encoded;
            }
            // Same-workbook layout: encoded value, 6 zero bytes, the constant 1, then the start
            // and end indices, 14 bytes after the opcode.
            writer.writeUnsignedShort(encoded);
            writer.writeZeros(6);
            writer.writeUnsignedShort(1);
            writer.writeUnsignedShort(startIndex);
            writer.writeUnsignedShort(endIndex);
            return;
        }
        // Other workbooks store 1-based name indices; a pair that is -2 at both ends is written
        // unchanged, and any other negative mix becomes -1 for both.
        if (startIndex >= 0 && endIndex >= 0) {
            startIndex = group.getNameRef(startIndex).getIndex() + 1;
            endIndex = group.getNameRef(endIndex).getIndex() + 1;
        } else if (startIndex != -2 || endIndex != -2) {
            endIndex = -1;
            startIndex = -1;
        }
        // Layout: start index, 10 zero bytes, end index.
        writer.writeUnsignedShort(startIndex);
        writer.writeZeros(10);
        writer.writeUnsignedShort(endIndex);
    }
}
