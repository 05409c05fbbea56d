package com.mirafen;

import app.format.CellRegion;
import app.format.Margins;

/**
 * One entry of a selection's highlight list: cells that belong to a drawing object on the sheet.
 * ref is the object's key in the grid's shape list (CellGridView.findShapeByRef), and the cells
 * are shown inverted with the selection while that object is laid out.
 */
final class HighlightNode
{
    Object ref;
    CellArea range;
    /**
     * next links the entries of one highlight list.
     */
    HighlightNode next;

    /**
     * Adds the pixels of the highlighted cells, as the view lays them out, to region.
     */
    final void addRegion(SheetView view, CellRegion region)
    {
        Margins rect = new Margins();
        // When the layout gives no rectangle for the range, region is left unchanged.
        if (view.getLayout().computeRangeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), rect, true, true))
        {
            region.addRect(rect);
        }
    }
}
