package com.mirafen;

import com.mirafen.util.Scope;

/**
 * An object describing a cell span.   
 */
public class CellSpan extends Scope
{

   /**
    * Start cell.    
    */
   public AxisMetrics startCell;

   /**
    * End cell.   
     */
   public AxisMetrics endCell;

   /**
    * Start cell span book.  
    */
   public Workbook startPoints;

   /**
    * End cell span book.    
    */
   public Workbook endPoints;

   int pointRefs;
   int cellRefs;

   /**
    * Creates a new object
    */
   public CellSpan()
   {
      cellRefs = 1;
      pointRefs = 1;
   }

   /**
    * Creates a new Area
    */
   CellSpan(Workbook endPoints, Workbook startPoints)
   {
      setPoints(endPoints, startPoints);
   }

   /**
    * Creates a new object
    */
   public CellSpan(AxisMetrics startCell, AxisMetrics endCell)
   {
      setCells(startCell, endCell);
   }

   /**
    * extendBy and shrinkBy move both counts together. Going below zero is not checked.
    */
   final void extendBy()
   {
      pointRefs--;
      cellRefs--;
   }

   final void prepare()
   {
      pointRefs++;
      cellRefs++;
   }

   /**
    * The point count is set to 1 only when both books are the same object; otherwise it keeps its
    * earlier value.
    */
   private final void setPoints(Workbook endPoints, Workbook startPoints)
   {
      this.startPoints = startPoints;
      this.endPoints = endPoints;
      cellRefs = 1;

      if (this.startPoints == this.endPoints) {
         pointRefs = 1;
      }
   }

   /**
    * The start/end naming is crossed over: startPoints comes from endCell and endPoints from
    * startCell.
    */
   final void setCells(AxisMetrics startCell, AxisMetrics endCell)
   {
      this.endCell = endCell;
      this.startPoints = endCell.getWorkbook();

      this.startCell = startCell;
      this.endPoints = startCell.getWorkbook();

      if (endCell == startCell) {
         cellRefs = 1;
      }
      if (this.startPoints == this.endPoints) {
         pointRefs = 1;
      }
   }

   /**
    * Returns whether the point reference count is zero.
    */
   public final boolean isEmpty3()
   {
      return pointRefs == 0;
   }

   /**
    * Returns whether the point reference count is zero while both books differ in format state.
    */
   public final boolean isChanged()
   {
      if (!isEmpty3()) {
         return false;
      }
      final AdvancedFormatState a = startPoints.formatState;
      final AdvancedFormatState b = endPoints.formatState;
      return a.id != b.id;
   }

   /**
    * Returns whether the cell reference count is zero.
     */
   public final boolean isSingleCell()
   {
      return cellRefs == 0;
   }

   /**
    * Returns the start cell for this object.
    */
   public final AxisMetrics getStartCell()
   {
      return startCell;
   }

}
