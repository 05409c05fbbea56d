/*
 * Declares a child item whose nextCell call returns a CellArea.
 */
package com.mirafen;

public interface CellSource extends app.format.ChildItem {
   public CellArea nextCell();
}
