/*
 * A format group tied to a ChartElement5 owner. Deleting it turns the owner's style off, and a
 * change clears the shared model's refresh flag. When it is the owner's xAxis style, applying it
 * also sets default fill colours.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Scope;

public class AxisSeriesRef extends FormatGroup{
  private ChartElement5 owner;
  
  AxisSeriesRef(ChartElement5 owner){
    super(owner.getOwner());
    this.owner = owner;
  }
  
  protected AxisSeriesRef(AxisSeriesRef source, Scope scope){
    super(source, scope);
  }

  public final TransientNode createCopy(Scope scope){return new AxisSeriesRef(this, scope); }
 
  public final void copyFrom(Copyable original, Scope scope){
    AxisSeriesRef series = (AxisSeriesRef) original;
    super.copyFrom(original, scope);
    // The copy constructor leaves owner unset, so copyFrom maps it through the scope to the copy's
    // counterpart.
    owner = (ChartElement5) CopyUtil.copyHandle((Handle) series.owner, scope);
  }
  
  public final void delete(){
    super.delete();
    owner.setStyleEnabled(false);
  }
  
  
  final void notifyChanged(){
    owner.getSharedModel().setRefreshFlag(false);
  }
  
  final void applyTo(FormatImpl style){
    super.applyTo(style);
    // Only the primary group reaches this call, so it always passes 0 and 1.
    if(isPrimary()) style.fillFormat.setDefaultColors(ownerSlot(), slotIndex());
  }
  
  
  private final int ownerSlot(){return isPrimary()? 0: 1;}

  private final int slotIndex(){return isPrimary()? 1: 0;}

  private boolean isPrimary(){return this ==  owner.styles.xAxis;}
}
