/*
 * Exposes a Series through the data-view accessors, with each getter reading a field or method of
 * the held source. The position is fixed at -1, and hasPattern is always true.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.TransientNode;
import com.mirafen.util.Scope;

public class ChartDataView extends ChartObjectBase {

  private Series source;

  ChartDataView(Series source){
    this.source = source;
}
  public ChartDataView(ChartDataView source, Scope scope){super(source, scope); }
   
  public final TransientNode makeCopy(Scope scope){return new ChartDataView(this, scope); }
 
  public final void copy(Copyable original, Scope scope){
    ChartDataView series = (ChartDataView) original;
    super.copy(original, scope);
    // The copy constructor leaves source unset, so copy maps it through the scope to the matching
    // series of the copy.
    source = (Series) CopyUtil.copyHandle((Handle) series.source, scope);
  }
  
  public final int getFillIndex(){return source.getMaxCount();}

  public final int getPatternIndex(){return source.getFont();}

  public final int getFormatIndex(){return source.getFontType();}

  public final int getPosition(){return -1;}

  /**
   * Fill and border settings both come from the series' format object, as fillFormat and
   * textFormat respectively.
   */
  public final FillSettings getFormatData(){return source.format.fillFormat;}
  
  public final  ChartFormatSet getDocument(){return source.getPatternTable();}

  public final  PatternFormat getPattern(){return source.patterns;}

  public final  BorderStyle getBorderStyle(){return source.format.textFormat;}

  public final  boolean isShown(){return source.visible;}

  /**
   * The key is a line where the series is plotted as one (isPlotted) and its line is not hidden;
   * else a box in the series' fill.
   */
  public final  boolean isVisible(){return source.isPlotted() && !getBorderStyle().isHidden();}

  public final  boolean hasPattern(){
    return true;
  }
  
  public final  com.mirafen.util.FormulaWriter writeText(com.mirafen.util.FormulaWriter filter){return source.resolveRange( filter);}

}
