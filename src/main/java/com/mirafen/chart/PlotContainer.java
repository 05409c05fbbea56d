/*
 * A plot element that copies itself within a scope and reaches the root element of its group;
 * copyFrom adds nothing beyond the superclass copy.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class PlotContainer extends PlotElement
{

   PlotContainer(ChartCore core)
   {
      super(core);
   }

   protected PlotContainer(PlotContainer source, Scope scope)
   {
      super(source, scope);
   }

   public final TransientNode createCopy(Scope scope)
   {
      return new PlotContainer(this, scope);
   }

   public final void copyFrom(Copyable source, Scope scope)
   {
      super.copyFrom(source, scope);
   }

   final PlotElement getRootElement()
   {
      return getGroup().root;
   }
}
