/*
 * Region tied to one DVRecord: each new cell is an empty record copy of it, and a removed cell
 * that is still attached is also removed from that record's resolved metrics.
 */
package com.mirafen;

class DataViewRef extends CellRegion2
{

   protected final CellArea createCell()
   {
      return DVRecord.emptyRecordCopyOf(dvCell);
   }

   protected final void removeCell(CellArea intersectingCell)
   {
      super.removeCell(intersectingCell);
      RecordCopy listenerCell = (RecordCopy) intersectingCell;
      if (listenerCell.isAttached()) {
         listenerCell.removeFrom(DVRecord.resolveMetrics(dvCell), false);
      }
   }

   private final DVRecord dvCell;

   private DataViewRef(DVRecord dvCell)
   {
      super();
      this.dvCell = dvCell;
   }

   DataViewRef(DVRecord dvCell, Object access)
   {
      this(dvCell);
   }

}
