package com.mirafen;

/**
 * Only the two shared instances, CELL and CHART, are meant to exist.
 */
public abstract class ObjectKind
{

   private ObjectKind()
   {
   }

   ObjectKind(ChartSeries kind)
   {
      this();
   }

   public static final ObjectKind CELL = new CellKind();

   public static final ObjectKind CHART = new ChartSeries();

}
