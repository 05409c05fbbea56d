package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * Backing store of cells containing hits according to some criterion.
 */
public class HitList
{

   private final java.util.Vector cells = new java.util.Vector();
   private final java.util.Vector found = new java.util.Vector();

   protected final void add(CellRangeView c)
   {
      cells.add((BaseValue) c);
   }

   /**
    * Moves every stored cell that intersects the rectangle into found, clipped to it. The cell
    * list is always emptied. Returns whether there was any input, not whether anything matched.
    */
   protected final boolean hitRect(int startCol, int endCol, int startRow, int endRow)
   {
      final int hits = cells.size();
      for (int i = 0; i < hits; i++) {
         CellRangeView c = (CellRangeView) cells.get(i);
         if (c.overlaps(startCol, endCol, startRow, endRow)) {
            c.clipTo(startCol, endCol, startRow, endRow);
            found.add((BaseValue) c);
         }
      }
      cells.clear();
      return hits > 0;
   }

   protected final boolean hitRects(CellArea selection, CellArea newSelection)
   {
      final int hits = cells.size();
      for (int i = 0; i < hits; i++) {
         CellRangeView c = (CellRangeView) cells.get(i);

         // The first selection has priority; the second is tried only if the first does not match.
         // Arguments follow the order in which RangeShifter passes its block to overlaps.
         if (!c.isCoveredBy(selection) && c.overlaps(selection.getFirstRow(), selection.getFirstColumn(), selection
            .getLastRow(), selection.getLastColumn())) {

            c.clipTo(selection.getFirstRow(), selection.getFirstColumn(), selection.getLastRow(), selection.getLastColumn());

            found.add((BaseValue) c);
         }
         else if (!c.isCoveredBy(newSelection)
            && c.overlaps(newSelection.getFirstRow(), newSelection.getFirstColumn(), newSelection.getLastRow(), newSelection
               .getLastColumn())) {

            c.clipTo(newSelection.getFirstRow(), newSelection.getFirstColumn(), newSelection.getLastRow(), newSelection
               .getLastColumn());

            found.add((BaseValue) c);

         }
      }
      cells.clear();
      return hits > 0;
   }

   protected final int count()
   {
      return found.size();
   }

   /**
    * Refreshes the found cells but does not empty found.
    */
   protected void clearSelection()
   {
      int count = count();
      for (int i = 0; i < count; i++) {
         ((CellRangeView) found.get(i)).refreshView();
      }
   }

   protected HitList()
   {
   }

   /** hitRects for the two regions of a fill (FillOperation). */
   protected final boolean hitRects(CellRegion source, CellRegion target)
   {
      return hitRects(new CellArea(source), new CellArea(target));
   }

}
