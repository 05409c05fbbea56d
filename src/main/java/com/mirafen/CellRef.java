/*
 * Holds a row and column pair, set once by the constructor, row first.
 */
package com.mirafen;

public class CellRef extends com.mirafen.util.BaseValue {
    private int row, col;

    public CellRef(int r, int c) {
        row = r; col = c;
    }

    public final int getCol() {
        return col;
    }

    public final int getRow() {
        return row;
    }
}
