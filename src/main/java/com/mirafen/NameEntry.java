package com.mirafen;

import formula2.Formula2;

/**
 * A defined name of a workbook: its text and the compiled formula it stands for (null while the
 * name is only referred to and not yet defined).
 */
public class NameEntry extends com.mirafen.util.BaseValue
{
    Workbook book;
    String name;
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

    public final String getName()
    {
        return name;
    }

    /**
     * The index of the name in its workbook's name table.
     */
    public final int getIndex()
    {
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
        if (formula == null && getIndex() >= 0)
            book.names.removeItem(this);
    }
}
