/*
 * Base for a chart group that owns series slots, per-line painters and four hit-area layers, and
 * lays them out through subclass template methods. setModel binds the formats and metrics.
 * refreshFlags caches the subclass answers into the boolean fields. updateLayers and prepareSeries
 * then size the layers and series from those metrics. measure reserves margins, paintAll fills
 * each layer's rectangles, and handleEvent, renderLayers and renderOverlay draw them. A null
 * canvas turns handleEvent into a selection test.
 */
package com.mirafen.chart;

import com.mirafen.util.ObjectList;
import app.format.Canvas;
import app.format.Margins;
import app.format.CellRegion;
import app.format.Point2;
import app.format.Rect;
import app.format.Rectangle2;
import app.format.Style;

public abstract class ChartGroupBase implements ChartItem2{
  public ChartElement2 model;
  public ChartMetrics metrics;
  public ChartCanvas context;
  public ChartElement axis;
  public OperandCombiner overlay;
  public Rect bounds;
  
  /**
   * The data and title layers hold one rectangle per label or marker index, while the overlay and
   * footer layers hold one per index and slot; updateLayers sets all four sizes.
   */
  private HitArea dataLayer;
  private HitArea titleLayer;
  private HitArea overlayLayer;
  private HitArea footerLayer;
  private com.mirafen.util.ObjectArrayList seriesList; //owned list of series slots.
  /**
   * One ChartPainter per model line, or null when the model has no lines, which pointCount reads
   * as 0.
   */
  private com.mirafen.util.ObjectArrayList pointList; //lazy created.

  //base group flags.
  public boolean visible;
  public boolean active;
  public boolean labelled;
  public boolean reversed;
  public boolean horizontal;
  public boolean enabled;
  
  public boolean removable;
  public boolean hasMarkers;
  public boolean compact;
  
  public boolean hasSlots;
  // maps a slice index to the series slot that lays it out.
  int[] sliceIndexes;

  /**
   * The create* hooks run inside this constructor, before a subclass's own field initializers, so
   * overrides see subclass fields still at their default values.
   */
  public ChartGroupBase( ChartCanvas context){
    this.context = context;
    this.seriesList = new com.mirafen.util.ObjectArrayList(SeriesGroup2.class);
    bounds = createBounds(); 
    axis = createAxis(); 
    overlay = createOverlay();
    
    {//create layers.
      dataLayer = new HitArea(context);
      dataLayer.setParent(this, false);

      titleLayer = new HitArea(context);
      titleLayer.setParent(this, false);

      overlayLayer = new HitArea(context, 1073741842, (short)7, false, true);
      overlayLayer.setParent(this, true);
      
      footerLayer = new HitArea(context, 1073741843, (short)8, false, true);
      footerLayer.setParent(this, true);
    }
  }
  
  
  //template area.
  public abstract boolean acceptsFlag(short flag);
  public abstract ChartElement createAxis();
  public abstract OperandCombiner createOverlay();
  public abstract Rect createBounds();
  public abstract void layoutAtValue(Point2 s, Point2 e, double value, boolean slot0);
  public abstract void layoutAtIndex(Point2 s, Point2 e, int index, boolean slot0, boolean onAxis);
  public void  setPosition(Point2 p){};
  public abstract void  setAnchor(Point2 oldAnchor, int index, int pointCount);
  public abstract void layoutLabel( Point2 s, Point2 e, int seriesId, int padding, short position, boolean primary);
  public abstract void computeOffset(Canvas p, Point2 offset);
  //FLAGS USED TO SETUP GROUPS.
  public abstract boolean isStacked();
  public abstract boolean isHorizontal();
  public abstract boolean hasAxisTitle();
  public abstract boolean isVertical();
  public abstract boolean hasLabels();
  public abstract boolean isFilled();
  public abstract boolean hasMarkersFlag(); 
  public abstract boolean isVisibleFlag();
  

  public int adjustSize(int size){return size;}

  /**
   * Grows sz to cover every series slot while visible and enabled, then the overlay if there is
   * one.
   */
  public void paintGraphics(Rectangle2 sz){
    if( visible && enabled) {
      for(int ii= seriesCount(); ii-->0;)  
        getSeriesAt(ii).unionBounds(sz);      
    }
    if(hasOverlay()) sz.union(overlay);  
  }

  
  public final void handleEvent(Canvas p, SelectionHandle mc){
    if (p == null){//selection test.
      // With an idle handle the whole group goes to hitTest. Otherwise, while visible and active,
      // a point inside bounds selects the group, and only a miss is passed on to the title and
      // data layers, still with the null canvas.
      if (mc.isIdle()) mc.hitTest(this);
      else if( visible && active){
        if(bounds.containsPoint(mc.owner, mc.anchorX))mc.setTarget(this);
        else{
          titleLayer.renderItems(p, mc);
          dataLayer.renderItems(p, mc);
        }
      }
      return;
    }
    if( visible && active){
      p.setPen(model.getFormatSet());
      p.drawLineFromRect(bounds);
      titleLayer.renderItems(p, mc);
      dataLayer.renderItems(p, mc);
    }
  }
  
  public final void renderLayers(Canvas p, SelectionHandle mc, boolean flag){
     int max = pointCount();
     for(int ii=0; ii<max; ii++){
       ChartPainter zone = layerAt(ii);
       // Only painters whose line's dirty state equals flag are drawn, so one call with true and
       // one with false draw each line exactly once.
       if(flag == zone.function.isDirty())
         zone.renderItems(p, mc);
     }
  }

  public final void renderOverlay(Canvas p, SelectionHandle mc){
    if(active){
      footerLayer.renderItems(p, mc);
      overlayLayer.renderItems(p,mc);
    }
  }
  
  
  public final void renderSelection(Canvas p, SelectionHandle mc){
    // Series selection is drawn only while visible, enabled and removable, whereas the overlay
    // handles selection regardless.
    if(visible && enabled && removable) 
      for(int ii= 0, max= seriesCount(); ii<max; ii++)  
        getSeriesAt(ii).render(p, mc);      
    if(hasOverlay())overlay.handleSelection(p, mc);
  }
  
  public final SeriesGroup2 getSeriesAt(int index) { 
    return (SeriesGroup2) seriesList.getAt(index);
  }

  public final int seriesCount(){return seriesList.size();}

  private final ChartPainter layerAt(int index) { 
    return (ChartPainter) pointList.getAt(index);
  }
  
  private final int pointCount() {return (pointList==null)? 0: pointList.size();}

  public final int getPadding(){return getPlotInfo().getPattern().size;}
  
  public int paddingFor(Canvas p){
    int padding =  getPadding();
    // Padding is cut to 65% in compact layout and to 80% otherwise before pixel conversion:
    // padding 10 gives 6 or 8.
    return p.toPixelX( compact? padding*65/100: padding*80/100);
  }

  public final void measure(Canvas pi, Margins ez){
    if (!visible || !enabled ) return;
    int elementPadding  = paddingFor( pi);
    // In compact layout the series sit side by side, so widths add with padding after each, and
    // heights add before the axis halves them. For example, sizes (30,10) and (40,12) with padding
    // 5 give width 80 and height 22. Margins only grow, through Math.max.
    if (compact){
      int width = 0;
      int height = 0;

      for(int ii= seriesCount(); ii-->0;){
        Point2 size = getSeriesAt(ii).size;
        width += size.x + elementPadding;
        height += size.y;
      }
      width = adjustSize(width);
      height = axis.halve(height);
      // The width goes right when hasMarkers is set and left otherwise, while the height is
      // reserved at both top and bottom.
      if (hasMarkers) ez.right = Math.max(ez.right, width);
      else ez.left =Math.max(ez.left, width);
      ez.top = Math.max(ez.top, height) ;
      ez.bottom = Math.max(ez.bottom, height);
    } else {
      int width = 0;
      int height = 0;
      // Otherwise the series stack, so heights add with padding and the width goes through the
      // axis spacing. The height lands on top or bottom, and the width on both sides.
      for(int ii= seriesCount(); ii-->0;){
        Point2 size = getSeriesAt(ii).size;
        width += size.x;
        height += size.y + elementPadding;
      }
      width = axis.getSpacing(width);
      height = adjustSize(height);

      if (hasMarkers) ez.top = Math.max(ez.top, height);      
      else ez.bottom = Math.max(ez.bottom, height);
      ez.left = Math.max(ez.left, width); 
      ez.right = Math.max(ez.right, width);
    }
  }


  public final SeriesGroup2 firstSeries(){
    return getSeriesAt(0);
  }
  
  /**
   * The primary info's maximum value; layoutBox's switch and isFilled2 branch on it.
   */
  public short getFlags(){return model.getPrimaryInfo().getMaxValue();}
  
  public final FormatStore getPlotInfo(){return model.getFormat();}
  
  public int getTotal(){
    return compact? bounds.y2 - bounds.y1: bounds.x2 - bounds.x1; 
  }
  
  public int slotCount(){
    return 1;
  }

  public final int overlayLayerCount(){return overlayLayer.size();}

  public final Rect overlayLayer(int index){return overlayLayer.rectAt(index); }

  public final int dataLayerCount(){return dataLayer.size();}

  public final Rect dataLayer(int index){return dataLayer.rectAt(index);}
  
  public final int footerLayerCount(){return footerLayer.size();}

  public final Rect footerLayer(int index){return footerLayer.rectAt(index); }
  
  public final int titleLayerSize(){return titleLayer.size();}

  public final Rect titleLayer(int index){return titleLayer.rectAt(index); }
 
  public final void layoutBox(Point2 pt0, Point2 pt1, int seriesId, int dataId, short stacking){
    // pt0.x and pt0.y are the start and end the box grows from. stacking widens it by dataId along
    // x when compact and along y otherwise.
    int s = pt0.x, e = pt0.y, ns = s, ne = s;
    int os = e, oe = e;

    if(compact){
      // Case 1 grows one side and case 2 the other, swapped when reversed, and case 3 grows both.
      // For example, compact case 3 with pt0 (100,50) and dataId 8 gives pt0 (92,50) and pt1
      // (108,50). Any other stacking leaves both points at (s,e).
      switch(stacking){
        case 1:
          if(reversed){
            ns -=  dataId; 
          }else{
            ne += dataId; 
          }
          break;
        case 2:
          if(reversed){
            ne += dataId; 
          }else{
            ns -=  dataId; 
          }
          break;
        case 3:
          ns -=  dataId; 
          ne += dataId; ; 
          break;
      }
    } else {
      switch(stacking){
        case 1:
          if(reversed){
            oe +=    dataId; 
          }else{
            os -= dataId; 
          }
          break;
        case 2:
          if(reversed){
            os -= dataId; 
          }else{
            oe +=    dataId; 
          }
          break;
        case 3:
          os -=    dataId; 
          oe += dataId; 
          break;
      }
    }
    pt0.set(ns, os);
    pt1.set(ne, oe);

    if(visible && enabled){
      if(hasSeriesSlots()){
        // Series id 0, or any id at or past the slice table's length, goes to the last series
        // slot; other ids are mapped through sliceIndexes.
        int slot = seriesId==0 || seriesId>=sliceIndexes.length? seriesCount()-1: sliceIndexes[seriesId];
        SeriesGroup2 series = getSeriesAt(slot);
        // Flags 1 and 2 let setPosition adjust both points, which is a no-op here, then anchor the
        // label at the new pt0. Flag 3 anchors it at the original start and end with the reversed
        // flag, and any other flag places nothing.
        switch(getFlags()){
          case 1: 
          case 2:
            setPosition(pt0);
            setPosition(pt1);
            series.placeLabel(pt0, pt1, pt0.x, pt0.y, horizontal); break;
          case 3:
            series.placeLabel(pt0, pt1, s, e, reversed); break;              
        }
      }
    }
  }  
  
  public int paddingFor(Canvas p, boolean override){
    int padding =  getPadding();   
    // Smaller padding for layer layout: 30% when override is true, as paintLabels passes, and 20%
    // otherwise, as paintMarkers passes. Padding 10 gives 3 or 2.
    return p.toPixelX( override? padding*30/100: padding*20/100);
  }
  
  public final void refreshFlags(){
    // Caches the subclass answers into the fields that measure, layoutBox, prepareSeries and the
    // paint methods read. This class sets them nowhere else, so call this again after those
    // answers change; each field takes exactly the call shown, whatever its name.
    visible = isVisibleFlag();
    active = isActiveFlag();
    enabled = isFilled2();
    labelled = hasAxisTitle();
    hasMarkers = isFilled();
    compact = hasMarkersFlag();
    reversed = isVertical();
    horizontal = isHorizontal();
    removable = isRemovableFlag();
    hasSlots = isStacked();
  }

  public void refresh(Canvas dc){
    context.fillFormat(dc, getPlotInfo());
    axis.render(dc);
  }
  
  public boolean isOverlayOnly(){return false;}
 
  public boolean isRemovableFlag(){return true;}
  
  public boolean isFilled2(){
    return getFlags() != 0;
  }
  
  public final boolean hasSeriesSlots(){
    return seriesCount()>1;
  }
  
  public boolean isActiveFlag(){
    return true;
  }
  
  
  public boolean isVisibleFlag(boolean overlay){
    // true reads the primary info and false the secondary, and both also need the cached visible
    // flag.
    MarkerSource data = overlay? model.getPrimaryInfo(): model.getSecondaryInfo();
    return  visible && data.isAuto();
  }
  
  public final void paintAll(Canvas dc){
    // Fills the rectangles of the line painters, then the label layers, then the marker layers,
    // using the counts updateLayers set, before refreshing the series and arranging the overlay.
    paintOverlay(dc);
    paintLabels(dc);
    paintMarkers(dc);
    refresh( dc, false);
    if(hasOverlay())overlay.arrange(dc);
  }

  public void refresh(Canvas dc, boolean dirty) {
    if (visible && enabled){
      context.fillFormat(dc, getPlotInfo());
      for (int ii = 0, z = seriesCount(); ii < z; ii++)
        getSeriesAt(ii).refresh(dc, dirty);
    }
  }
  
  public final void setModel(ChartElement2 model){
    this.model = model;
    this.metrics = model.getMetrics();
    overlayLayer.setFormat(model.getPrimaryLabels()); 
    dataLayer.setFormat(model);
    footerLayer.setFormat(model.getSecondaryLabels());
    titleLayer.setFormat(model);
    resizeLayers();  
  }
  
  private final void resizeLayers(){
    // Keeps one painter per model line: new slots get new painters, every slot is rebound to its
    // line, and having no lines drops the list.
    int size = model.getLineCount(); 
    if (size > 0){
      if (pointList == null)
        pointList = new com.mirafen.util.ObjectArrayList(ChartPainter.class);
      int count = pointCount();
      if (count != size) {
        pointList.resize(size, true);
        for (int ii = count; ii < size; ii++)
          pointList.set(ii, new ChartPainter(this)) ;
      }
      for (int ii = 0; ii < size; ii++) ((ChartPainter) layerAt(ii)).setFunction(model.getLine(ii));
    } else if (pointList != null) {
      pointList.flush2();
      pointList = null;
    }
  }
  
  final void updateLayers(){
    int labels = metrics.getDepth( true);
    int markers= metrics.getDepth( false);
    int pairs = slotCount();
    // Label-side layers size from the depth for true and marker-side layers from the depth for
    // false. The overlay and footer need one rectangle per slot, so a depth of 4 with 2 slots
    // gives 8, and a disabled label set gives 0.
    overlayLayer.resize(model.getPrimaryLabels().isEnabled()? labels*pairs: 0);
    dataLayer.resize(isVisibleFlag( true)? labels: 0);
    footerLayer.resize(model.getSecondaryLabels().isEnabled()? markers*pairs: 0);
    titleLayer.resize(isVisibleFlag( false)? markers: 0); 
  }
  
  final void prepareSeries(){
    int count = metrics.getSeriesCount();
    int slices = (visible && enabled )? metrics.getSize(): 0; // zero if not visible!
    setSeriesCount( count);
    boolean hasSlots = hasSeriesSlots();
    if(hasSlots){
      // The slice table exists only with more than one series, and it is reallocated zero-filled
      // only when its length changes. With fewer series it is dropped; layoutBox then skips it
      // because hasSeriesSlots is false.
      if(sliceIndexes== null ||   sliceIndexes.length!= slices) 
        sliceIndexes = new int[slices];
    }else{sliceIndexes = null;}
    for (int ii = 0; ii < count; ii++)
      getSeriesAt(ii).setIndex(ii, slices);
    if(hasSlots){
      // Starts from 1, so the first series slot gets setIndex but not updateSlices.
      for (int ii = 1; ii < count; ii++)
        getSeriesAt(ii).updateSlices();
    }
  }
  
  
  
  private final void setSeriesCount(int series){
    int count = seriesCount();
    if (count != series) {
      seriesList.resize(series, true);
      for (int ii = count; ii < series; ii++)
        seriesList.set(ii, new SeriesGroup2(this));
    }
  }

  boolean isLayoutReady(){
    return true;
  }
  
  private boolean hasOverlay(){return overlay!= null;}
  
  private void paintLabels( Canvas dc){
    int pairs = slotCount();
    // overlayLayer holds labelCount rectangles per slot: the first labelCount are for slot 0, and
    // with two slots the other slot's rectangles follow at labelCount+ii.
    int labelCount = overlayLayerCount()/pairs;
    int dataCount = dataLayerCount();
    boolean layoutLabels = labelCount > 0;
    boolean layoutData = dataCount > 0;
    boolean allowEdges = pairs == 2;
    if(layoutLabels || layoutData){
      MarkerSource info = model.getPrimaryInfo();
      // The two scratch points come from the canvas context and are handed back with
      // releasePoints(2) after the loop.
      Point2 start = context.acquirePoint();
      Point2 end= context.acquirePoint();   
      int padding = paddingFor(dc, true);
      short type = info.getMaxValue();
      for(int ii= 0, max= Math.max(labelCount, dataCount); ii<max; ii++){
        // metrics maps the layer index to a series id, with true selecting the label side, as
        // opposed to the false that paintMarkers passes.
        int seriesId = metrics.getIndexOf( ii, true);
        if(layoutLabels){
          layoutAtIndex(start, end, seriesId, true, true);
          overlayLayer(ii).setFromPoints(start, end);
          if (allowEdges){
            layoutAtIndex(start, end, seriesId, false, true);
            overlayLayer(labelCount+ii).setFromPoints(start, end);            
          }
        }
        if(layoutData){
          layoutLabel( start, end, seriesId, padding, type, true);
          dataLayer(ii).setFromPoints(start, end);
        }
      }
      context.releasePoints(2); //cleanup
    }    
  }
  
  private void paintMarkers( Canvas dc){
    int pairs = slotCount();
    int labelCount = footerLayerCount()/pairs;
    int dataCount = titleLayerSize();
    boolean layoutLabels = labelCount > 0;
    boolean layoutData = dataCount > 0;
    boolean allowEdges = pairs == 2;
    if(layoutData || layoutLabels){
      MarkerSource info = model.getSecondaryInfo();
      Point2 start = context.acquirePoint();
      Point2 end= context.acquirePoint();   
      int padding = paddingFor(dc, false);
      short type = info.getMaxValue();
      for(int ii= 0, max= Math.max(labelCount, dataCount); ii<max; ii++){
        int seriesId = metrics.getIndexOf( ii, false);
        if(layoutLabels){
          layoutAtIndex(start, end, seriesId, true, false);
          footerLayer(ii).setFromPoints(start, end);
          if (allowEdges){
            layoutAtIndex(start, end, seriesId, false, false);
            footerLayer(labelCount+ii).setFromPoints(start, end);            
          }
        }
        if(layoutData){
          layoutLabel( start, end, seriesId, padding,type,  false);
          titleLayer(ii).setFromPoints(start, end);
        }
      }
      context.releasePoints(2); //cleanup
    }  
  }
  
  private void paintOverlay(Canvas dc){
    int max = pointCount();
    if(max>0){
      int pairs = slotCount();
      boolean allowEdges = pairs == 2;
      Point2 start = context.acquirePoint();
      Point2 end= context.acquirePoint();      
      for(int ii= 0; ii<max; ii++){
        ChartPainter points = (ChartPainter)layerAt(ii);
        // Each painter gets one rectangle per slot: rect 0 uses slot 0, and rect 1 is laid out
        // only when there are two slots.
        points.resize(pairs);
        double pos = points.function.getValue();
        layoutAtValue(start, end, pos, true);
        points.rectAt(0).setFromPoints(start, end);
        if(allowEdges){
          layoutAtValue(start, end, pos, false);
          points.rectAt(1).setFromPoints(start, end); 
        }
      }
      context.releasePoints(2); //cleanup
    }    
  }

  public void delete(){model.delete();  }
  
  public void fillPoints(int[] start){ 
   // Writes the model's start and end into the first two entries, so start needs a length of 2 or
   // more.
   start[0] = model.getStart();
   start[1] = model.getEnd();
  }
  
  
  public Object getTarget(){return model;}
  
  public short getType(){return 5;}

  /** marks the bounds of this chart group. */
  public void visit(CellRegion hz){SelectionHandle.drawBounds(hz, bounds, true, true);}

  public boolean isDisplayed(){
    return visible;
  }

  /**
   * Where the tick labels stand: 0 none, 1 low, 2 high, 3 next to the axis (the default style of
   * the axis' primary tick format).
   */
  public short getOrientation(){
    return model.getPrimaryInfo().getMinValue();
  }

  /**
   * The text style of the group's labels (their format's own style, or the one it inherits).
   */
  public final Style getTextSettings(){
    return getPlotInfo().getPattern();
  }
}
