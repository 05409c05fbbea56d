package com.mirafen;

/**
 * The outline of one axis of a sheet: the grouping level of each row (or column), and the
 * number of levels, which sizes the band the view draws the outline in. Nothing in the files
 * groups rows or columns yet, so every level is 0.
 */
public class Border
{
    public int levels;
    byte[] level = new byte[0];

    public final int getIndex(int index)
    {
        return index < level.length ? level[index] : 0;
    }

    /**
     * The last index of the group that index belongs to at its own level.
     */
    public final int getLastCol(int index)
    {
        int depth = getIndex(index);
        while (depth > 0 && index + 1 < level.length && level[index + 1] >= depth) {
            index++;
        }
        return index;
    }
}
