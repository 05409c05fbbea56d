/*
 * Represents a reference to a defined name, resolved either directly through sheetRef or through
 * the lookup entry cellRef. Copying rebinds the name for the destination workbook, adding an empty
 * name there when none exists. Evaluation runs the name's formula while the entry is flagged busy,
 * so a name reached again during its own evaluation reports a status instead of recursing. Text
 * output, hashing and walking use whichever of the two entries applies, and serialization writes
 * one of two record layouts.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellException;
import com.mirafen.CellSpan;
import com.mirafen.NameEntry;
import com.mirafen.Workbook;

/**
 * Token referring to a defined name, in this workbook or in an external one.
 */
public class ExternalReferenceToken extends RangeRefBase {
    /**
     * Defined name this token refers to; null when it is resolved through cellRef.
     */
    public NameEntry sheetRef;
    /**
     * Name entry used when sheetRef is null.
     */
    public FunctionLookup cellRef;

    public ExternalReferenceToken(RefRange range, NameEntry sheetRef, FunctionLookup cellRef, short type, int extra) {
        super(range, type, extra);
        this.sheetRef = sheetRef;
        this.cellRef = cellRef;
    }

    public final ChainNode copy(CellSpan span) {
        // The range is mapped through the span first; whether its owner belongs to the span's end
        // workbook decides whether the copy binds a local name or an external referer.
        RefRange ref = this.evaluate(span);
        NameEntry sheet = null;
        FunctionLookup cell = null;
        Workbook points = span.endPoints;
        if (ref.owner.sheet == points) {
            // A local copy prefers a copied sheetRef, then a lookup entry already bound to this
            // workbook, then a lookup or creation by the className text.
            if (this.sheetRef != null) sheet = NameRef.copy(sheetRef, span);
            else if (this.cellRef.function != null && this.cellRef.function.getBook() == points) sheet = cellRef.function;
            else {
                String s = cellRef.className;
                sheet = points.findName(s);
                if (sheet == null) {
                    try {
                        // The name is created empty so the copy can resolve it; if creation fails,
                        // the token keeps the existing name entry and stays unresolved.
                        points.addName(0, 0, s, null, 256);
                        sheet = points.findName(s);
                    } catch(CellException ex) {
                        // the name stays unresolved
                    }
                    // Only when no name exists even after the add does the copy keep the old
                    // lookup entry.
                    if (sheet == null) cell = cellRef;
                }
            }
        } else {
            // Outside the end workbook the name is registered as a referer on the new owner,
            // unless the owner did not change, in which case the old lookup entry is kept.
            if (this.sheetRef != null) cell = ref.owner.findOrAddReferer(this.sheetRef.getName());
            else if (ref.owner != this.range.owner) cell = ref.owner.findOrAddReferer(cellRef.className);
            else cell = cellRef;
        }
        return new ExternalReferenceToken(ref, sheet, cell, (short)opcode, flags);
    }

    public final boolean matches(ChainNode node) {
        if (!super.matches(node)) return false;
        ExternalReferenceToken other = (ExternalReferenceToken)node;
        // Entries are compared by identity, not by name.
        return this.sheetRef == other.sheetRef && this.cellRef == other.cellRef;
    }

    public final boolean supports(CellSpan span) {
        return span.isEmpty3() && (this.range.owner.sheet == span.startPoints || this.range.owner.sheet == span.endPoints);
    }

    public final ChainNode evaluate(FormulaEvaluator evaluator) {
        ExternalRef owner = range.owner;
        short startIndex = this.range.startIndex;
        NameEntry sheet;
        sheet = sheetRef == null ? cellRef.function : sheetRef;
        Formula2 formula = (sheet == null) ? null : sheet.formula;
        // A missing formula or a busy entry means the name cannot be evaluated now: an external
        // owner with a loaded function gets an operand of type 10 holding it, otherwise status 3;
        // an internal owner gets status 5.
        if (formula == null || sheet.isBusy()) {
            if (owner.isExternal) {
                FormulaFunction loaded = this.cellRef.loaded;
                if (loaded != null) {
                    CellRange operand = evaluator.top = evaluator.top.prev;
                    operand.type = 10;
                    operand.layout = loaded;
                } else evaluator.pushStatus((short)3);
            } else evaluator.pushStatus((short)5);
        } else {
            // The finally block clears the busy flag even when evaluation throws, so the name can
            // be evaluated again later.
            sheet.setBusy(true);
            try {
                if (owner.isExternal) (evaluator.top = evaluator.top.prev).setText(this.cellRef.className);
                else {
                    Workbook book = owner.sheet;
                    AxisMetrics cd = evaluator.sheet;
                    // A nonnegative startIndex picks that sheet of the owning book; otherwise a
                    // different book falls back to its first sheet, and the same book keeps the
                    // evaluator's current sheet.
                    if (startIndex >= 0) cd = book.getSheet(startIndex);
                    else if (book != evaluator.book) cd = book.getSheet(0);
                    evaluator.evaluate(formula, cd, evaluator.baseRow, evaluator.baseCol);
                }
            } finally {
                sheet.setBusy(false);
            }
        }
        // Only when bits 0x60 of the opcode equal 64 is the top operand resolved before moving on.
        if ((((short)this.opcode) & 0x60) == 64) evaluator.top.resolve(evaluator);
        return this.next;
    }

    public final short getType() {
        return 256;
    }

    public final int hashCode() {
        return (this.sheetRef == null) ? super.hashCode() * 31 + cellRef.hashCode() : super.hashCode() * 31 + sheetRef.hashCode();
    }

    public final void walk(CellWalker walker) {
        NameEntry sheet = sheetRef;
        if (sheet == null) sheet = cellRef.function;
        if (sheet != null) walker.copy(sheet);
        else super.walk(walker);
    }

    public final void release() {
        super.release();
        if (sheetRef != null) sheetRef.release();
        if (cellRef != null) {
            cellRef.markStale();
        }
    }

    public final void emit(FormulaWriter text) {
        if (!this.range.owner.isExternal) super.emit(text);
        else text.currentIndex++;
        text.buffers[text.currentIndex].appendString(this.sheetRef == null ? cellRef.className : this.sheetRef.getName());
    }
    
    public final void serialize(RecordWriter writer) {
        // Name indexes are written one-based.
        int i = (this.sheetRef == null ? cellRef.getIndex() : sheetRef.getIndex()) + 1;
        if (writer.compressedStrings) {
            super.serialize(writer);
            writer.writeShortLe(i);
            writer.writeShortLe(0);
        } else {
            ExternalRef owner = this.range.owner;
            int i1 = owner.getIndex() + 1;
            // The owner index is also one-based and negated when the owner is the writer's own
            // workbook; owner index 2 writes -3.
            if (owner.sheet == writer.sheet) i1 = -i1;
            writer.writeOpcode((short)this.opcode);
            writer.writeUnsignedShort(i1);
            writer.writeZeros(8);
            writer.writeUnsignedShort(i);
            writer.writeZeros(12);
        }
    }
}
