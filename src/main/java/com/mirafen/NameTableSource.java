/*
 * Supplies a Formula2 name table, a way to replace it, and an AxisMetrics sheet.
 */
package com.mirafen;

import formula2.Formula2;

public interface NameTableSource
{

  public abstract Formula2 getNameTable();

  public abstract Formula2 replaceNameTable(Formula2 appliable);

  public abstract AxisMetrics getSheet();
}
