package com.mirafen;

import formula2.Formula2;

/**
 * A defined name of a workbook: its text and the compiled formula it stands for (null while the
 * name is only referred to and not yet defined).
 */
public class NameEntry extends com.mirafen.util.BaseValue implements NameTableSource
{
    Workbook book;
    String name;
    /**
     * Public and also written directly; each setter below changes only its own bits.
     */
    public int flags;
    public Formula2 formula;
    /** Set while the formula runs, so that a name that refers to itself stops. */
    private boolean busy;

    NameEntry(Workbook book, String name, int flags)
    {
        this.book = book;
        this.name = name;
        this.flags = flags;
    }

    public final Workbook getBook()
    {
        return book;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * The index of the name in its workbook's name table.
     */
    public final int getIndex()
    {
        // A negative index means the name is no longer in the table, which release tests for.
        return book.names.indexOfNonNull(this);
    }

    public final boolean isBusy()
    {
        return busy;
    }

    public final void setBusy(boolean busy)
    {
        this.busy = busy;
    }

    /**
     * Called when a formula that refers to this name lets it go: a name that was only referred
     * to, and never given a formula, leaves its workbook.
     */
    public final void release()
    {
        // A name that has a formula stays, even when nothing refers to it any more.
        if (formula == null && getIndex() >= 0)
            book.names.removeItem(this);
    }

    public final Formula2 getNameTable()
    {
        return formula;
    }

    /**
     * Gives the name another formula and returns the one it had.
     */
    public final Formula2 replaceNameTable(Formula2 other)
    {
        Formula2 old = formula;
        // Passing null makes the name one only referred to, which release then removes.
        formula = other;
        return old;
    }

    /**
     * A name belongs to its workbook, not to a sheet, so an undo step that saved a sheet whole
     * still records its formula.
     */
    public final AxisMetrics getSheet()
    {
        return null;
    }

    /**
     * The formula of the name as text, written as seen from row and col in the form how asks
     * for (1 with the local separators); "" while the name has none.
     */
    public final String getFormula(Workbook workbook, int row, int col, int how)
    {
        if (formula == null)
            return "";
        // The first sheet of the name's own book is passed as the sheet, since a name belongs to
        // no sheet.
        return workbook.getCalc().formatRef(formula, workbook, book.getSheet(0), row, col, how).toString();
    }

    // The name's options as a file keeps them, in the bits of flags an .xls NAME record has.

    public final void setHidden(boolean on)
    {
        flags = on ? flags | 0x01 : flags & ~0x01;
    }

    public final void setFunction(boolean on)
    {
        flags = on ? flags | 0x02 : flags & ~0x02;
    }

    public final void setVbProcedure(boolean on)
    {
        flags = on ? flags | 0x04 : flags & ~0x04;
    }

    /** The function category (bits 6 to 11). */
    public final void setFunctionGroupId(int id)
    {
        // & binds before |, so the other bits stay; id 5 sets 0x140, and ids above 63 lose their
        // high bits.
        flags = flags & ~0x0FC0 | (id & 0x3F) << 6;
    }
}
