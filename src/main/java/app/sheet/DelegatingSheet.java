/*
 * Adapts a SheetEngine to the FormatSetter hierarchy: the same engine goes to the superclass and
 * into a private field, and each method calls the same-named engine method with its arguments
 * unchanged. Reads, refresh, activateAt, setKind, setCellText, setTextAt, setValueAt and
 * clearFormula convert RuntimeException. The name, formula, flag, title, unit, note and colour
 * setters convert only CellException. getChart, getKind, getTitle, getSubtitle, getSource2 and
 * isEnabled have no try block, so whatever they throw reaches the caller as is. No state is kept
 * beyond the engine reference.
 */
package app.sheet;

import com.mirafen.CellException;
import com.mirafen.chart.ChartCore;
import com.mirafen.util.CodeException;

/**
 * Forwards every call to the engine and wraps runtime or cell exceptions in CodeException, so callers see a
 * single checked type.
 */
public class DelegatingSheet extends FormatSetter {

    /**
     * The same engine instance handed to FormatSetter; it is assigned only in the constructor, and
     * getDelegate exposes it.
     */
    private SheetEngine delegate;

    public DelegatingSheet(SheetEngine engine) {
        super(engine);
        this.delegate = engine;
    }

    /**
     * Runtime failures from the engine come back as CodeException with the original as cause.
     */
    public final void refresh() throws CodeException {
        try { delegate.refresh(); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    /**
     * No bounds check on n is made here; an out-of-range failure from the engine arrives as
     * CodeException only when it is a RuntimeException.
     */
    public final String getCellText(short formulaId, int n) throws CodeException {
        try { return delegate.getCellText(formulaId, n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getLabel() throws CodeException {
        try { return delegate.getLabel(); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getDescription() throws CodeException {
        try { return delegate.getDescription(); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final ChartCore getChart() { return delegate.getChart(); }
    public final short getKind() { return delegate.getKind(); }
    public final String getTitle() { return delegate.getTitle(); }
    public final String getSubtitle() { return delegate.getSubtitle(); }
    public final String getCategoryAt(int n) throws CodeException {
        try { return delegate.getCategoryAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getValueAt(int n) throws CodeException {
        try { return delegate.getValueAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getSource2() { return delegate.getSource2(); }
    public final String getNameAt(int n) throws CodeException {
        try { return delegate.getNameAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getTitleAt(int n) throws CodeException {
        try { return delegate.getTitleAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getFormulaAt(int n) throws CodeException {
        try { return delegate.getFormulaAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getUnitAt(int n) throws CodeException {
        try { return delegate.getUnitAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getNoteAt(int n) throws CodeException {
        try { return delegate.getNoteAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final String getColorAt(int n) throws CodeException {
        try { return delegate.getColorAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final boolean isEnabled() { return delegate.isEnabled(); }
    /**
     * The index is forwarded as is, so an index the engine rejects with a runtime failure reaches
     * the caller as CodeException.
     */
    public final void activateAt(int n) throws CodeException {
        try { delegate.activateAt(n); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    /**
     * Takes the same formulaId and index pair as getCellText and converts runtime failures in the
     * same way.
     */
    public final void setCellText(short formulaId, int n, String a) throws CodeException {
        try { delegate.setCellText(formulaId, n, a); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    /**
     * Only CellException is converted here; other failures from the engine's setFormula pass
     * through as thrown, unlike setKind and setTextAt, which catch RuntimeException.
     */
    public final void setFormula(String a) throws CodeException {
        try { delegate.setFormula(a); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setName(String a) throws CodeException {
        try { delegate.setName(a); } catch (CellException e) { throw new CodeException(e); }
    }
    /**
     * setKind converts RuntimeException, while getKind, its reader, has no try block.
     */
    public final void setKind(short a) throws CodeException {
         try { delegate.setKind(a); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final void setFormulaFlag(String a, boolean b) throws CodeException {
        try { delegate.setFormulaFlag(a, b); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setNameFlag(String a, boolean b) throws CodeException {
        try { delegate.setNameFlag(a, b); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setTextAt(int n, String a) throws CodeException {
        try { delegate.setTextAt(n, a); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    public final void setValueAt(int n, String a) throws CodeException {
        try { delegate.setValueAt(n, a); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    /**
     * Unlike the neighbouring name and formula setters, this one converts RuntimeException,
     * matching setTextAt and setValueAt.
     */
    public final void clearFormula(String a) throws CodeException {
        try { delegate.clearFormula(a); } catch (RuntimeException e) { throw new CodeException(e); }
    }
    /**
     * From here to setColorAt, each per-index setter converts only CellException, and n is
     * forwarded without validation.
     */
    public final void setNameAt(int n, String a) throws CodeException {
        try { delegate.setNameAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setTitleAt(int n, String a) throws CodeException {
        try { delegate.setTitleAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setFormulaAt(int n, String a) throws CodeException {
        try { delegate.setFormulaAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setUnitAt(int n, String a) throws CodeException {
        try { delegate.setUnitAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }

    public final void setNoteAt(int n, String a) throws CodeException {
        try { delegate.setNoteAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }
    public final void setColorAt(int n, String a) throws CodeException {
        try { delegate.setColorAt(n, a); } catch (CellException e) { throw new CodeException(e); }
    }

    /**
     * Returns the wrapped engine itself, so calls made through it bypass the CodeException
     * wrapping.
     */
    public final SheetEngine getDelegate() {
        return delegate;
    }
}
