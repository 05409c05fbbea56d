package com.mirafen;

import formula2.Formula2;

/**
 * A formula of the .xlsx reader that covers a block of cells (an array formula), with that block.
 */
public class SharedFormula {
   public Formula2 formula;
   public CellArea range;

   public SharedFormula(Formula2 formula, CellArea range) {
      this.formula = formula;
      this.range = range;
   }

   /**
    * Whether point falls in range, asked of range.contains with the row first, then the column.
    */
   public final boolean contains(GridPoint point) {
      return range.contains(point.getRow(), point.getColumn());
   }
}
