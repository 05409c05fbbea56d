/*
 * A SheetModel that reports a fixed, empty shape: no content, zero counts and a zero data range,
 * kind 2, yet neither empty nor hidden.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Scope;

public class NullLabelLayout extends SheetModel {

  NullLabelLayout(ChartGroup base){
    super(base);}
  protected NullLabelLayout(NullLabelLayout source, Scope scope){
    super(source, scope);
  } 
  public final TransientNode createCopy(Scope scope){return new NullLabelLayout(this, scope);}
  /**
   * Adds no state of its own, so copying is left entirely to SheetModel.
   */
  public final void copyFrom(Copyable original, Scope scope){
    super.copyFrom(original, scope);
  }
  public final void ensureStyle(){
    // Replaces the style context with a new ChartBarOptions when there is none or the current one
    // fails isStyleCompatible.
    if (context == null || ! isStyleCompatible())
      context= new ChartBarOptions(this);
  }
  public final boolean hasContent(){return false;} 
  public final int getZeroCount(){ return 0;}
  @Override
  public final short getKind(){return 2;}
  @Override
  public final double getDataMinimum( boolean x){return 0;}
  @Override
  public final double getDataMaximum( boolean x){return 0;}
  @Override
  public final boolean isEmpty(){ return false;  }
  @Override
  public final boolean isHidden(){return false;}
}
