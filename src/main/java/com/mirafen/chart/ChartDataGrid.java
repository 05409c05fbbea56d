/*
 * Holds a table of CellContext values as a list of row lists, indexed by row and then by section,
 * along with a default value and its owning store. copy duplicates the rows and the default with
 * CopyUtil.copyOf, and rebinds the owner with copyHandle after the base copy.
 */
package com.mirafen.chart;

class ChartDataGrid
        extends com.mirafen.util.BaseValue {

    ///////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////

    private SeriesDataStore owner;

    private com.mirafen.util.CellContext defaultValue;

    private com.mirafen.util.ObjectList rows;

    ///////////////////////////////////////////////////
    // Factory
    ///////////////////////////////////////////////////

    ChartDataGrid(SeriesDataStore owner) {
        this.owner = owner;
        this.rows = new com.mirafen.util.ObjectList();
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    protected ChartDataGrid(ChartDataGrid original,
                            com.mirafen.util.Scope context) {}

    public final com.mirafen.util.TransientNode copyWith(
            com.mirafen.util.Scope context) {

        // The new grid's fields stay null until copy is called on it, because the copying
        // constructor sets none.
        return new ChartDataGrid(this, context);
    }

    public final void copy(com.mirafen.util.Copyable from,
                           com.mirafen.util.Scope context) {
        ChartDataGrid original;

        // Copy specific
        original = (ChartDataGrid) from;

        rows = (com.mirafen.util.ObjectList)
                CopyUtil.copyOf(original.rows, context);
        defaultValue = (com.mirafen.util.CellContext)
                CopyUtil.copyOf(original.defaultValue, context);

        // Copy base
        super.copy(from, context);

        // The owner is rebound through copyHandle rather than copyOf, and only after super.copy.
        owner = (SeriesDataStore)
                CopyUtil.copyHandle((com.mirafen.util.Handle) original.owner, context);
    }

    ///////////////////////////////////////////////////
    // Values
    ///////////////////////////////////////////////////

    public final com.mirafen.util.CellContext getValue(int row,
                                 int section) {

        // Looks up the row list first, then the section within that row.
        return (com.mirafen.util.CellContext) getRow(row)
                .get2(section);
    }

    public final int size() {
        return rows.getSize();
    }

    ///////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////

    public final com.mirafen.util.CellContext getDefaultValue() {
        return defaultValue;
    }

    private com.mirafen.util.ObjectList getRow(int index) {
        return (com.mirafen.util.ObjectList)
                rows.get2(index);
    }
}
