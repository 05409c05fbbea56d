package com.mirafen;

/**
 * A source that hands out cell ranges one at a time.
 */
public interface CellSource extends Records.ChildItem {
   public CellArea nextCell();
}
