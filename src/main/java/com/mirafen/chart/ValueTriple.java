/*
 * Holds one point as three doubles in the list's slots 0, 1 and 2, read and written as X, Y and Z.
 * AreaBarRenderer reads X as the position on its category axis, and Y and Z as the band's two
 * edges.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Scope;
import com.mirafen.util.TickLabelList;

//Stores three double values.
public class ValueTriple extends TickLabelList{
  
  ValueTriple(int count){
    ensureCapacity(count, true);
  }
    
  /**
   * Copying is not supported: both copy hooks throw UnsupportedOperationException.
   */
  public final TransientNode makeCopy(Scope scope){throw new UnsupportedOperationException();  }
  
  public final void copy(Copyable original, Scope scope){throw new UnsupportedOperationException();}

  public final double getZ(){return valueAt(2);}

  public final double getY(){return valueAt(1);}

  public final double getX(){return valueAt(0);}

  final void setZ(double value){ setValue(2, value);}

  final void setY(double value){ setValue(1, value);}

  final void setX(double value){ setValue(0, value);}

}
