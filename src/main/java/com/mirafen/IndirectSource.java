package com.mirafen;

/**
 * A formula source held by its place on a sheet: an undo step looks the cell up again at its row
 * and column, since the object there may have been replaced since it was recorded.
 */
abstract class IndirectSource implements NameTableSource {

    /**
     * The sheet in which getRow and getColumn are looked up again.
     */
    AxisMetrics table;

    abstract int getRow();

    abstract int getColumn();
}
