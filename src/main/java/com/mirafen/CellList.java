/*
 * Keeps an ordered list of Workbook objects and serves as the CalcEngine the sheets are handed.
 * Lookups by path go through findByName, which borrows a CharScanner from the ThreadContext in
 * lookup, and findCell, which scans the list twice, first with a stricter match and then with a
 * looser one. getCalc builds the real engine on first use and stores it in calc. finishChange and
 * flushPending forward to that engine once it exists, and removeCell flushes after each removal.
 * The list also holds the view handler and the active BookView for its workbooks.
 */
package com.mirafen;

public class CellList extends com.mirafen.util.ObjectList implements CalcEngine
{

    /**
     * Source of the pooled CharScanner that findByName uses, and the context handed to the
     * engine's init.
     */
    com.mirafen.util.ThreadContext lookup;
    /**
     * Null until getCalc runs; after that it is either the built engine or this list itself.
     */
    CalcEngine calc;
    app.format.CellRegion columns = new app.format.CellRegion();
    app.format.CellRegion rows = new app.format.CellRegion();
    ViewHandler handler;
    /** What the formulas of the workbooks held here are kept in. */
    final AdvancedFormatState formatState = new AdvancedFormatState();

    public final void recalc(Workbook workbook, boolean flag)
    {
    }

    public final void finishChange()
    {
        // Skipped before getCalc has run, and also when calc is this list, where forwarding would
        // call this same method again without end.
        if(this.calc != null && this.calc != this)
            this.calc.finishChange();
    }

    /**
     * Pass one calls matchPath with true and pass two with false. A workbook that matches on pass
     * one therefore wins over an earlier-indexed one that matches only on pass two. Workbooks with
     * updatesDisabled set are never returned, and an empty list or no match on either pass gives
     * null.
     */
    public final Workbook findCell(com.mirafen.util.CharScanner charscanner)
    {
        int i = this.size;
        boolean flag = true;
        do
        {
            for(int j = 0; j < i; j++)
            {
                Workbook workbook = this.getCell(j);
                if(!workbook.updatesDisabled && workbook.matchPath(charscanner, flag))
                    return workbook;
            }

            if(!flag)
                return null;
            flag = false;
        } while(true);
    }

    public final Workbook findByName(String string)
    {
        // findCell does not keep the scanner, so it goes back to lookup as soon as the result is
        // known.
        com.mirafen.util.CharScanner charscanner = this.lookup.obtainText(string);
	Workbook workbook = this.findCell(charscanner);
	this.lookup.release(charscanner);
	return workbook;
    }

    public final void shiftRows(Workbook workbook, int i, int j, int k, int l, int i1, int j1, Workbook workbook1, int k1, int l1, int i2, int j2, 
            int k2, int l2, int i3, UndoableCellEdit undoablecelledit)
    {
    }

    public final void remapIndexes(Workbook workbook, int ai[])
    {
    }

    public final void clipRanges(Workbook workbook, int i, int j, int k, UndoableCellEdit undoablecelledit)
    {
    }

    public final void clearFormulas()
    {
    }

    /**
     * Reads the backing array directly, so callers must keep i below size; slots past it are not
     * part of the list.
     */
    public final Workbook getCell(int i)
    {
        return (Workbook)this.items[i];
    }

    /**
     * Walks from the last entry down and compares by identity, so an equal but distinct Workbook
     * is not found; an empty list gives false.
     */
    public final boolean contains(Workbook workbook)
    {
        int i = this.size;
        do
        {
            if(i-- <= 0)
                return false;
        } while(workbook != this.getCell(i));
        return true;
    }

    /**
     * Created lazily under a lock on the class. If OpFactory cannot be built, any Throwable
     * selects CalcEngineAdapter. If calc is still null after attach, this list serves as its own
     * engine, which finishChange and flushPending then skip.
     */
    public final CalcEngine getCalc()
    {
        if(this.calc != null)
            return this.calc;
        synchronized(getClass())
        {
            // Checked again under the lock, so a thread that waited on it uses the engine built by
            // the first thread.
            if(this.calc != null)
                return this.calc;
            try
            {
                calc = new formula.ops.OpFactory();
            }
            catch(Throwable throwable2)
            {
                calc = new formula.CalcEngineAdapter();
            }

            calc.init(this, lookup);
            if(this.calc == null)
                this.calc = this;
        }
        return this.calc;
    }

    public final CellRef2 newCell(AxisMetrics axisMetricsDecoy, int value, int key)
    {
        return new CellRef2(axisMetricsDecoy);
    }

    public final ViewHandler getHandler()
    {
        return handler;
    }

    public final CellRef2 newFormulaCell(AxisMetrics axisMetricsDecoy, int value, int key, formula2.Formula2 formula)
    {
        return new CellRef2(axisMetricsDecoy);
    }

    public final formula2.RangeIterator newNodeP(Workbook workbook, short word)
    {
        return null;
    }

    public final formula2.CellRange newCellRange()
    {
        return null;
    }

    public final formula2.RangeIterator newNode(Workbook workbook, short word)
    {
        return null;
    }

    public final void init(CellList celllist, com.mirafen.util.ThreadContext context)
    {
    }

    public final void clearRow(Workbook workbook)
    {
    }

    public final void markDeleted(Workbook workbook)
    {
    }

    public final formula2.CellRange calcFormula(formula2.Formula2 formula, AxisMetrics axisMetrics, int i, int j, boolean flag)
    {
        return null;
    }

    public final formula2.CellRange calcFormulaText(String string, AxisMetrics axisMetrics, int i, int j, boolean flag, int k)
    {
        return null;
    }

    public final void flushPending()
    {
        if(this.calc != null && this.calc != this)
            this.calc.flushPending();
    }

    public final formula2.Formula2 compileRef(com.mirafen.util.CharBuffer charbuffer, Workbook workbook, AxisMetrics axisMetrics, int i, int j, int k, int l) throws CellException
    {
        throw new CellException((short)4);
    }

    public final formula2.Formula2 compileQuery(com.mirafen.util.CharScanner charscanner, Workbook workbook, AxisMetrics axisMetrics, int i, int j, int k, int l) throws CellException
    {
        throw new CellException((short)4);
    }

    public final formula2.Formula2 compileText(String string, Workbook workbook, AxisMetrics axisMetrics, int i, int j, int k, int l) throws CellException
    {
        throw new CellException((short)4);
    }

    public final void recalcSheet(Workbook workbook, boolean flag)
    {
    }

    public final void restoreFormula(AxisMetrics axisMetrics, int i, int j)
    {
    }

    /**
     * Removes only the first entry identical to workbook, then flushes the engine even when
     * nothing was removed.
     */
    final void removeCell(Workbook workbook)
    {
        for(int i = 0; i < size; i++)
            if(workbook == this.getCell(i))
            {
                delete(i, 1);
                break;
            }

        flushPending();
    }

    public final void setHandler(ViewHandler viewhandler)
    {
        handler = viewhandler;
    }

    public final com.mirafen.util.CharBuffer formatRef(formula2.Formula2 formula, Workbook workbook, AxisMetrics axisMetrics, int i, int j, int k)
    {
        return null;
    }


    /** The view of these books that has the focus, or null. */
    private BookView activeView;

    public final BookView getActiveView()
    {
        return activeView;
    }

    public final void setActiveView(BookView view)
    {
        activeView = view;
    }
}
