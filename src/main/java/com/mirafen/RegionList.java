package com.mirafen;

/**
 * The cell areas of a CellRegion2, in the order they were added.
 */
public class RegionList extends java.util.ArrayList
{
    public final int getSize()
    {
        return size();
    }

    /**
     * The list is raw, so an element that is no CellArea throws ClassCastException here.
     */
    public final CellArea get(int index)
    {
        return (CellArea) super.get(index);
    }
}
