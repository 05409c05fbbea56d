/*
 * Lays out and paints a chart, or hit-tests it against a selection handle, by driving its parts in
 * a fixed order: the series group held in textFormat, the plot item, the border group and, when
 * present, the legend. Changes arrive through addChange or repaint as dirty and pending flags.
 * flushChanges turns the pending flags into invalidated regions for the control. The next paint
 * runs layoutCanvas when setup is due, reading pixel sizes of fixed twip lengths before any part
 * lays out. Temporary points, margins, rectangles, ranges and lists come from stack-like pools, so
 * each release must mirror an earlier acquisition in reverse order.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.CellRegion;
import app.format.Fill2;
import app.format.LongRange;
import app.format.Margins;
import app.format.Point2;
import app.format.PointList;
import app.format.Rectangle2;
import app.format.Style;
import app.render.RenderTarget;
import app.render.ZoomedSheetView;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectList;
import com.mirafen.util.ReflectBase;

// 图表画布：对图表各组成部分进行布局与绘制，并为临时几何对象提供对象池。
public class ChartCanvas extends CellRef implements RenderTarget
{
  /**
   * Set from core.isDrawn by refreshBounds during layoutCanvas, so it only reflects the state as
   * of the last layout.
   */
  public boolean visible;
  /**
   * Pixel sizes of 18, 36, 72, 144 and 360 twips along x (w) and y (h), filled by readMetrics and
   * at least 1 once it has run; pad holds the same value as w18.
   */
  public int w18;
  public int pad;
  public int w36;
  public int h36;
  public int w72;
  public int h72;
  public int w144;
  public int h144;
  public int w360;
  public int h360;
  /**
   * When set, refreshIfNeeded runs layoutCanvas at paint time and then clears it; markAllDirty
   * sets it.
   */
  boolean needsSetup;
  boolean needsRedraw;
  boolean needsLayout;
  boolean needsRefresh;
  boolean needsUpdate;
  /**
   * Set by the constructor, setZoom and reset; readMetrics rereads sizes only while it is set.
   */
  boolean needsMetrics;
  /**
   * Raised when loadComponents replaces an existing series group; finishAnchor then writes the
   * saved selection back and clears it.
   */
  boolean pendingEvent;
  /**
   * Set while the legend sits centred on the plot along one side (ChartGroup2.placeGroup), so that
   * it is centred again on the plot's anchor bounds once the plot is laid out.
   */
  boolean alignPending;
  /**
   * Null-checked by getText, getCurrentSeries, zoomCanvas, shouldCreateLegend and setState, which
   * then act as if there were no control.
   */
  private ChartControl control;
  private ChartCore core;
  private ChartElement4 style;
  private TitleLayout dataFormat;
  private ChartSeriesSet axisFormat;
  /**
   * Series group chosen by chart type in loadComponents and rebuilt once the current type is no
   * longer supported; it is the first part laid out and painted.
   */
  private ChartElementGroup textFormat;
  private ChartLayoutItem plotFormat;
  private ChartGroup2 borderFormat;
  /**
   * Null unless shouldCreateLegend held at the last loadComponents.
   */
  private ChartSeriesList legendFormat;
  /**
   * Area the current pass works in: the canvas clip bounds when drawing, and a 1-by-1 rectangle or
   * a very large square when hit-testing; isInClip tests against it.
   */
  private Rectangle2 bounds;
  private SizeBalancer sizeBalancer;
  private ShapePainter shapePainter;
  private FormulaWriter writer;
  /**
   * Each pool is used as a stack with its depth field below: slots 0 to depth-1 are in use, and
   * slots past it stay pooled for reuse rather than being freed.
   */
  private ObjectList pointPool;
  private ObjectList marginPool;
  private ObjectList listPool;
  private ObjectList rectPool;
  private ObjectList rangePool;
  private AnchorPosition anchorPosition;
  /**
   * Percent, 100 by default; paintWithHandle applies it by scaling the canvas resolution.
   */
  private int zoom;
  private int dpiX;
  private int dpiY;
  /**
   * -1 means unset; while either target is -1, zoomCanvas returns the canvas unwrapped.
   */
  private int targetDpiX;
  private int targetDpiY;
  /**
   * Pixel size of one canvas unit, read by readMetrics and used for border insets.
   */
  private int widthUnits;
  private int heightUnits;
  private int listDepth;
  private int pointDepth;
  private int marginDepth;
  private int rectDepth;
  private int rangeDepth;
  /**
   * Pending repaint flags gathered by addChange and repaint and consumed by flushChanges;
   * fullRedraw takes precedence over the three part flags.
   */
  private boolean fullRedraw;
  private boolean pendingSeries;
  private boolean pendingLayout;
  private boolean pendingOverlay;
  private ZoomedSheetView pendingFrame = null;

  // 使用给定的 ChartCore 和 ChartControl 创建画布。
  ChartCanvas(ChartCore core, ChartControl control)
  {
    super(null);
    this.core = core;
    this.control = control;
    zoom = 100;
    targetDpiY = -1;
    targetDpiX = -1;
    // The border group must exist before markAllDirty below, because markLayoutDirty calls
    // borderFormat.markDirty.
    borderFormat = new ChartGroup2(this);
    plotFormat = new ChartLayoutItem(this);

    bounds = new Rectangle2();
    writer = new FormulaWriter();
    pointPool = new ObjectList();
    marginPool = new ObjectList();
    rectPool = new ObjectList();
    listPool = new ObjectList();

    rangePool = new ObjectList();
    sizeBalancer = new SizeBalancer();
    // Loads the series group and legend now, then marks setup, layout and metrics dirty so the
    // first paint runs a full layoutCanvas.
    this.loadComponents();
    this.markAllDirty();
    markRebuildDirty();
  }

  // 不带选择句柄的绘制。
  public final void paint(Canvas canvas)
  {
    this.paintWithHandle(canvas, (SelectionHandle) null);
  }

  // 从列表池中取出一个空列表。
  public final ObjectList newList()
  {
    return this.newList(0);
  }

  // 从列表池中取出一个列表并调整为 n 个元素；池不足时新建。
  // 用完后需调用 releaseList 归还。
  public final ObjectList newList(int n)
  {
    // The pool grows by one only when every pooled list is in use; e.g. with three lists pooled
    // and depth 3, a fourth list is added and depth becomes 4.
    if(  listDepth >= listPool.getSize() )
    {
      listPool.addItem(new ObjectList());
    }

    // Post-increment hands out the slot at the old depth, and the caller owns it until the
    // matching releaseList.
    ObjectList list = (ObjectList) listPool.get2(listDepth++);
    list.resize(n, false);
    return list;
  }

  // 从列表池中取出一个列表并复制给定列表的元素。
  public final ObjectList copyList(ObjectList source)
  {
    int n = source.getSize();
    // The copy is a pooled list holding the same element references as source, so the caller must
    // release it with releaseList.
    ObjectList copy = this.newList(n);
    for (int i = 0; i < n; i++)
    {
      copy.set(i, source.get2(i));
    }

    return copy;
  }

  // 从点池中取出一个归零的 Point2；池不足时新建。
  // 用完后需调用 releasePoint 归还。
  public final Point2 acquirePoint()
  {
    if( pointDepth >= pointPool.getSize() )
    {
      pointPool.addItem(new Point2 ());
    }

    Point2 point = (Point2) pointPool.get2(pointDepth++);
    // Pooled points keep the values from their last use, so each one is zeroed before it is handed
    // out.
    point.set(0, 0);
    return point;
  }

  // 从边距池中取出一个归零的 Margins；池不足时新建。
  public final Margins newMargins()
  {
    if( marginDepth >= marginPool.getSize() )
    {
      marginPool.addItem(new Margins());
    }

    Margins margins = (Margins) marginPool.get2(marginDepth++);
    margins.set(0, 0, 0, 0);
    return margins;
  }

  // 从矩形池中取出一个归零的 Rectangle2；池不足时新建。
  public final Rectangle2 newRect()
  {
    if( rectDepth >= rectPool.getSize() )
    {
      rectPool.addItem(new Rectangle2 ());
    }

    Rectangle2 rect = (Rectangle2) rectPool.get2(rectDepth++);
    rect.setBounds(0, 0, 0, 0);
    return rect;
  }

    // 从矩形池中取出一个矩形并复制给定矩形。
    public final Rectangle2 newRectFrom(Rectangle2 rect)
    {
        // Counts as one rect acquisition; pair it with releaseRect.
        Rectangle2 rect2 = newRect();
        rect2.setFrom(rect);

        return rect2;
    }

  // 从范围池中取出一个归零的 LongRange；池不足时新建。
  public final LongRange obtainRange()
  {
    if( rangeDepth >= rangePool.getSize() )
    {
      rangePool.addItem(new LongRange ());
    }

    LongRange range = (LongRange) rangePool.get2(rangeDepth++);
    range.set(0, 0);
    return range;
  }

  // 归还最近取出的一个列表。
  public final void releaseList()
  {
    // Releases are strictly last-in first-out: after acquiring A and then B, releaseList lowers
    // depth from 2 to 1 and frees B's slot, whichever list the caller meant to release.
    this.releaseLists(1);
  }

  // 归还最近取出的 n 个列表。
  public final void releaseLists(int n)
  {
    // Only the counter moves and the objects stay pooled. Each release must match an earlier
    // acquisition, otherwise the depth drifts and later acquisitions hand out objects that are
    // still in use.
    listDepth -= n;
  }

  // 归还最近取出的一个点。
  public final void releasePoint()
  {
    this.releasePoints(1);
  }

  // 归还最近取出的 n 个点。
  public final void releasePoints(int n)
  {
    pointDepth -= n;
  }

  // 归还最近取出的一个边距对象。
  public final void releaseMargin()
  {
    this.releaseMargins(1);
  }

  // 归还最近取出的 n 个边距对象。
  public final void releaseMargins(int n)
  {
    marginDepth -= n;
  }

  // 归还最近取出的一个矩形。
  public final void releaseRect()
  {
    this.releaseRects(1);
  }

  // 归还最近取出的 n 个矩形。
  public final void releaseRects(int n)
  {
    rectDepth -= n;
  }

  // 归还最近取出的一个范围对象。
  public final void releaseRange()
  {
    this.releaseRanges(1);
  }

  // 归还最近取出的 n 个范围对象。
  public final void releaseRanges(int n)
  {
    rangeDepth -= n;
  }

  // 返回与此画布关联的 SizeBalancer，每次调用都返回同一实例。
  public final SizeBalancer getSizeBalancer()
  {
    return sizeBalancer;
  }

  // 返回与画布关联的 ShapePainter，仅在首次调用时创建，后续调用返回同一实例。
  public final ShapePainter getShapePainter()
  {
    if( shapePainter == null )
    {
      shapePainter = new ShapePainter();
    }

    return shapePainter;
  }

  // 重置并返回与此画布关联的 FormulaWriter。
  public final FormulaWriter getWriter()
  {
    // Reset on every call, so text written by an earlier caller is dropped; a caller must finish
    // with the writer before anyone else calls getWriter.
    writer.reset();
    return writer;
  }

  // 返回重置后的 AnchorPosition，首次调用时创建，后续调用返回同一实例。
  public final AnchorPosition getAnchorPosition()
  {
    if( anchorPosition == null )
    {
      anchorPosition = new AnchorPosition();
    }

    // Reset on every call too; prepareAnchor fills it and finishAnchor writes it back within the
    // same paint.
    anchorPosition.reset();
    return anchorPosition;
  }

  // 将按 w72、h72 内缩后的画布宽高写入 point。
  public final void scalePoint(Point2 point)
  {
    // The shiftOut and shiftIn calls bracket the read, so the canvas rectangle is whole again
    // before the method returns.
    this.shiftOut();
    point.x = width;
    point.y = height;
    this.shiftIn();
  }

  // 将 range 中的百分比换算为内缩后画布宽高对应的值。
  public final void scaleRange(LongRange range)
  {
    Point2 point = this.acquirePoint();
    this.scalePoint(point);
    // Integer arithmetic truncates: for an inset size of 400 by 300 and a range of 50 by 10
    // percent, width becomes 400*50/100 = 200 and height becomes 300*10/100 = 30.
    range.width = (point.x * range.width)/100;
    range.height = (point.y * range.height)/100;
    this.releasePoint();
  }

  // 按编号从 ChartResources 取文本；没有控件时返回 null。
  public final String getText(int id)
  {
    return control == null ? null :
      MD.getInstance(core.getFormatContext()).getLabelAt(id);
  }

  // 返回画布的缩放比例。
  public final int getZoom()
  {
    return zoom;
  }

  // 可见且样式设置未开启 isShowGrid 时返回 true。
  public final boolean isVisible()
  {
    return visible && !core.getStyleSettings().isShowGrid();
  }

  // 将样式应用到画布。
  public final void drawStyle(Canvas canvas, Style lineStyle)
  {
    canvas.setFont(lineStyle);
  }

  // 临时将样式的颜色索引替换为 colorIndex 后应用到画布，随后恢复。
  public final void drawStyleAt(Canvas canvas, Style lineStyle, int colorIndex)
  {
    int savedColor;

    // The colour index is swapped only around setFont and put back afterwards, leaving the
    // format's Style as it was.
    savedColor = lineStyle.colorIndex;
    lineStyle.colorIndex = colorIndex;
    canvas.setFont(lineStyle);
    lineStyle.colorIndex = savedColor;
  }

  // 以颜色索引 colorIndex 应用格式的图案样式。
  public final void drawFormatAt(Canvas canvas, FormatStore format, int colorIndex)
  {
    this.drawStyleAt(canvas, format.getPattern(), colorIndex);
  }

  // 应用格式的图案样式。
  public final void drawFormat(Canvas canvas, FormatStore format)
  {
    this.drawStyle(canvas, format.getPattern());
  }

  // 设置缩放比例，并标记度量需要重新读取。
  public final void setZoom(int v)
  {
    zoom = v;
    this.markRebuildDirty();
  }

  // 从 core 刷新 visible 标志。
  private final void refreshBounds()
  {
    visible = core.isDrawn();
    // hidden is kept as the inverse of visible.
    hidden = !visible;
  }

  // rect 的上下边均在内缩后的画布范围内时返回 true。
  public final boolean isInside(Rectangle2 rect)
  {
    this.shiftOut();
    boolean inside = true;
    // Only the vertical extent is checked: with the inset area spanning y 10 to 290, a rect at y
    // 280 with height 20 reaches 300 and is reported outside, whatever its x.
    if ( rect.y < y ||
      rect.bottom() > bottom()
      )
    {
      inside = false;
    }

    this.shiftIn();
    return inside;
  }

  // 将矩形限制在内缩后的画布内；fromTop 为 false 时上边界取绘图区下方。
  final void layoutGroup(Rectangle2 rect, boolean fitWidth, boolean fromTop)
  {
    this.shiftOut();
    // When fitWidth is set and the rect is wider than the inset area, it is pinned to that width.
    // Otherwise it slides left until its right edge fits, then right if that took it past the left
    // edge. E.g. inset x 10 and width 200 give a right edge of 210, so a rect at x 180 with width
    // 50 (right 230) moves to x 160.
    if( fitWidth && rect.width > width )
    {
      rect.x = x;
      rect.width = width;
    }
    else
    {
      if( rect.right() > right() )
      {
        rect.x -= rect.right() - right();
      }

      if( rect.x < x )
      {
        rect.x = x;
      }
    }

    // The vertical band starts at the inset top, or, when fromTop is false, one 72-twip gap below
    // the plot's bottom. A taller rect is clamped to that band; a shorter one slides up to fit the
    // inset bottom, then down if that put it above the inset top.
    int top = fromTop ? y : getPlotFormat().bottom() + h72;
    int available = height - ( top - y );
    if( rect.height > available )
    {
      rect.y = top;
      rect.height = available;
    }
    else
    {
      if( rect.bottom() > bottom() )
      {
        rect.y -= rect.bottom() - bottom();
      }

      if( rect.y < y )
      {
        rect.y = y;
      }
    }

    this.shiftIn();
  }

  // 根据变更集标记需要重建的部分，并通知控件。
  final void addChange(ChangeBatch changes)
  {
    // clearsCache marks the series group for a refresh, whatever else the batch holds.
    if( changes.clearsCache() )
    {
      textFormat.markNeedsRefresh();
    }

    // A whole-chart change also marks setup, so the next paint reruns layoutCanvas; otherwise
    // data, format and font changes mark only a redraw, and layout changes mark only layout.
    if( changes.changesAll() )
    {
      this.markAllDirty();
    }
    else
    {
      if( changes.changesData() || changes.changesFormat() ||
        changes.changesFont() )
      {
        this.markRedrawDirty();
      }

      if( changes.changesLayout() )
      {
        this.markLayoutDirty();
      }
    }

    // Repaint scope is chosen separately. repaintsAll wins over the part flags, which map series
    // to the border group, axis, title and text to the series group, and overlay to the plot item,
    // as flushChanges shows.
    if( changes.repaintsAll() )
    {
      fullRedraw = true;
    }
    else
    {
      if( changes.changesSeries() )
      {
        pendingSeries = true;
      }

      if( changes.changesAxis() || changes.changesTitle()||
        changes.changesText() )
      {
        pendingLayout = true;
      }

      if( changes.changesOverlay() )
      {
        pendingOverlay = true;
      }
    }

    // The control is told on every call, whichever flags were set; repaint sends the same value.
    control.addFlags(4);
  }

  // 将挂起的失效区域提交给控件，并清除挂起标志。
  final void flushChanges()
  {
    try
    {
      if( fullRedraw )
      {
        control.invalidateView();
      }
      else
      {
        // One pooled rect is shared by the three invalidate calls and released before leaving;
        // each call's return value goes to the control as flags.
        Rectangle2 rect = this.newRect();
        if( pendingSeries )
        {
          control.addFlags(borderFormat.invalidate(rect));
        }

        if( pendingLayout )
        {
          control.addFlags(textFormat.invalidate(rect));
        }

        if( pendingOverlay )
        {
          control.addFlags(plotFormat.invalidate(rect));
        }

        this.releaseRect();
      }

    }
    finally
    {
      // Cleared in finally so that an invalidate which throws does not leave stale flags for the
      // next flush.
      pendingOverlay = false;
      pendingLayout = false;
      pendingSeries = false;
      fullRedraw = false;
    }

  }

  // 需要时重新布局画布。
  private final void refreshIfNeeded(Canvas canvas)
  {
    if( needsSetup )
    {
      this.layoutCanvas(canvas);
      needsSetup = false;
    }
  }

  // 先把 priorItems 移出边框和绘图区，放置其中相互重叠的项目，
  // 再把 items 移到不与 priorItems、边框和绘图区重叠的位置。
  public final void layoutItems(Canvas canvas, ObjectList items, ObjectList priorItems)
  {
    int count = items.getSize();
    int priorCount = priorItems.getSize();
    // Step 1: each prior item is dragged by the accumulated offset until it no longer overlaps the
    // border group or plot item. The offset is zeroed after each drag, and the loop ends only when
    // shiftItem reports no overlap.
    for (int i = 0; i < priorCount; i++)
    {
      OperandCombiner item = (OperandCombiner) priorItems.get2(i);
      Point2 offset = this.acquirePoint();
      while( this.shiftItem(item, offset) )
      {
        item.dragTo(canvas, offset);
        offset.set(0, 0);
      }

      this.releasePoint();
    }

    // Step 2: collect, without duplicates, every prior item that overlaps another prior item (each
    // pair is visited in both orders), then let each collected item place itself.
    ObjectList overlapping = this.newList();
    for (int i = 0; i < priorCount; i++)
    {
      OperandCombiner item = (OperandCombiner) priorItems.get2(i);
      for (int j = 0; j < priorCount; j++)
      {
        OperandCombiner other = (OperandCombiner) priorItems.get2(j);
        if ( i == j ||
          !this.overlaps(item, other, null) )
        {
          continue;
        }

        if ( overlapping.indexOfNonNull(item) == -1 )
        {
          overlapping.addItem(item);
        }

        if ( overlapping.indexOfNonNull(other) == -1 )
        {
          overlapping.addItem(other);
        }
      }
    }

    int overlapCount = overlapping.getSize();
    for (int i = 0; i < overlapCount; i++)
    {
      ((OperandCombiner )overlapping.get2(i)).place(canvas);
    }

    this.releaseList();
    int i = 0;
    // Step 3: each item is dragged until it clears every prior item as well as the border group
    // and plot item. The offsets from all overlaps in one round are merged as maxima before a
    // single drag.
    while( i < count )
    {
      OperandCombiner item = (OperandCombiner) items.get2(i);
      boolean moved = false;
      Point2 offset = this.acquirePoint();
      while(true)
      {
        moved = false;
        for (int j = 0; j < priorCount; j++)
        {
          moved |= this.overlaps(item, (OperandCombiner) priorItems.get2(j), offset);
        }

        moved |= this.shiftItem(item, offset);
        if ( !moved )
        {
          break;
        }

        item.dragTo(canvas, offset);
        offset.set(0, 0);
      }
      i++;

      this.releasePoint();
    }

  }

  // item 与 rect 相交时返回 true；offset 不为 null 时记录所需的最大位移。
  private boolean overlaps(OperandCombiner item, Rectangle2 rect, Point2 offset)
  {
    boolean overlap = false;
    Rectangle2 common = this.newRect();
    common.copy( item );
    // A pooled copy of item is intersected with rect. The offset grows along one axis only: by the
    // intersection height for a compact series, and by its width otherwise. E.g. an intersection
    // 12 wide and 5 high on a non-compact item raises offset.x to at least 12.
    if ( common.intersect( rect ) )
    {
      overlap = true;
      if( offset != null )
      {
        if (item.series.compact)
        {
          offset.y = Math.max(offset.y, common.height);
        }
        else
        {
          offset.x = Math.max(offset.x, common.width);
        }
      }
    }

    this.releaseRect();
    return overlap;
  }

  // 检查 item 是否与边框组或绘图区重叠，并累积所需位移。
  private boolean shiftItem(OperandCombiner item, Point2 offset)
  {
    boolean overlap = false;
    // Each part is tested only when present, and the non-short-circuit |= lets both parts add to
    // the offset.
    if ( borderFormat.hasChildren() )
    {
      overlap |= this.overlaps(item, borderFormat, offset);
    }

    if ( plotFormat.isActive() )
    {
      overlap |= this.overlaps(item, plotFormat, offset);
    }

    return overlap;
  }

  // 沿斜率 slope 将 rect 移入内缩后的画布；需要移动时把位移加到 target 上并返回 true。
  public final boolean fitSector(double slope, Rectangle2 rect, Rectangle2 target)
  {
    int startX = rect.x;
    int startY = rect.y;
    int newX = startX;
    int newY = startY;
    this.shiftOut();
    // Horizontal overflow is corrected first, moving y along the slope; vertical overflow is
    // corrected next, moving x by the inverse slope. Each result is rounded by adding 0.5 before
    // truncating. E.g. with an inset area of x 0..100 and y 0..100, a 20 by 20 rect at (-10, 30)
    // and slope 2 gives newY = (int)(30 + 20 + 0.5) = 50 and newX = 0; y then fits.
    if (newX < x)
    {
      newY = (int) (newY - slope*( newX - x ) + 0.5);
      newX = x;
    }
    else
      if (newX + rect.width > x + width)
    {
      newY = (int) (newY - slope*( newX - ( x + width - rect.width ) ) + 0.5);
      newX = x + width - rect.width;
    }

    if ( newY < y )
    {
      newX = (int) (newX - ( newY - y )/slope + 0.5);
      newY = y;
    }
    else
      if ( newY + rect.height > y + height )
    {
      newX = (int) (newX - ( newY - ( y + height - rect.height ) )/slope + 0.5);
      newY = y + height - rect.height;
    }

    boolean moved = newX != startX || newY != startY;
    if (moved)
    {
      // The shift goes to target, not to rect; in the example above target moves by (10, 20).
      target.translate(newX - rect.x, newY - rect.y);
    }

    this.shiftIn();
    return moved;
  }

  // 当前选择句柄处于给定状态时返回其目标数据，否则返回 null。
  final Object getSelectedData(short state)
  {
    SelectionHandle handle = this.getCurrentSeries();
    return handle == null || handle.getState() != state ? null : handle.getTargetData();
  }

  // 将矩形缩为以较短边为边长的居中正方形。
  static final void normalize(Rectangle2 rect)
  {
    int side = rect.height;
    // E.g. a 100 by 40 rect moves x right by 30 and becomes 40 by 40, and a 40 by 100 rect moves y
    // down by 30 and becomes 40 high; an odd difference loses half a pixel to integer division.
    if( rect.width > side )
    {
      rect.x += (rect.width - side)/2;
      rect.height = side;
      rect.width = side;
    }
    else
    {
      rect.y += (rect.height - rect.width)/2;
      rect.height = rect.width;
    }

  }

  // rect 与当前绘制范围相交时返回 true。
  final boolean isInClip(Rectangle2 rect)
  {
    return bounds.intersects( rect );
  }

  // 绘制图表各组成部分；canvas 为 null 时改为按选择句柄做命中处理。
  final void paintWithHandle(Canvas canvas, SelectionHandle handle)
  {
    // A value of -1 for the saved zoom or antialias means that value was not changed on the canvas
    // and is not restored at the end.
    int savedZoom = -1;
    int savedDpiX = 0;
    int savedDpiY = 0;
    short savedAntialias = -1;
    // zoomCanvas passes null through, so a null canvas selects the hit-testing path below.
    Canvas target = this.zoomCanvas(canvas);
    // The selection is captured before layout has a chance to replace the series group.
    AnchorPosition anchor = this.prepareAnchor();
    short state = core.refreshState();
    // Only state 1 counts as ready; otherwise the painting path draws a message and the non-idle
    // hit path stops.
    boolean ready = state == 1;
    if ( target == null )
    {
      if (handle.isIdle())
      {
        // An idle handle is first tested against the whole chart, using a bounds large enough to
        // include everything. If the canvas itself takes the hit, nothing more is tested;
        // otherwise the parts below are dispatched with that bounds.
        bounds.setBounds(-100000, -100000, 200000, 200000);
        if (handle.hitTest((ChartItem2 )this))
        {
          return;
        }
      }
      else
      {
        try
        {
          if ( !ready )
          {
            return;
          }
        }
        catch (Throwable throwable)
        {
          if (target != null)
          {
            this.showText(target, throwable.toString());
          }
        }

        // A 1-by-1 bounds at the handle's point limits isInClip to what lies under that point.
        bounds.setBounds(handle.owner, handle.anchorX, 1, 1);
        this.processSelection(handle);
      }
    }
    else
    {
      savedZoom = target.getZoom();
      savedAntialias = (short) (target.isSmoothed() ? 1 : 0);
      // The chart's zoom is drawn as the canvas' resolution at zoom 100, so that its sizes in twips
      // (gaps, ticks, legend keys) scale with it as its text does.
      savedDpiX = target.getDpiX();
      savedDpiY = target.getDpiY();
      // Rounded to the nearest value: at 96 dpi, zoom 150 gives (14400 + 50) / 100 = 144, and zoom
      // 33 gives (3168 + 50) / 100 = 32.
      target.setScale((savedDpiX * zoom + 50) / 100, (savedDpiY * zoom + 50) / 100);
      target.setZoom(100);
      target.setSmoothed(core.isAntialiased());
      if (!ready)
      {
        // Without a ready state, only a message is drawn, chosen by the state and the data table
        // option. Zoom and antialias are restored on this early return.
        this.showText
          (
            target, this.getText(state == 0 &&
                  core.getStyleSettings().isShowDataTable()? 1073741854 :
                1073741853)
          );
        target.setScale(savedDpiX, savedDpiY);
        target.setZoom(savedZoom);
        target.setSmoothed(savedAntialias == 1);
        return;
      }

      bounds.copy(target.getClipBounds());
      // Layout runs, if pending, before beginPaint, because refreshBounds inside it decides the
      // isVisible test that beginPaint uses for the frame.
      this.refreshIfNeeded(target);
      this.beginPaint(target, this);
    }

    // The parts are dispatched in this order for both painting and hit-testing, with the legend
    // last and only when it exists.
    textFormat.dispatchRender(target, handle);
    plotFormat.handleSelection(target, handle);
    borderFormat.renderWith(target, handle);
    if ( this.hasLegend() )
    {
      legendFormat.paintAll(target, handle);
    }

    if( target != null )
    {
      // Pops the state that beginPaint pushed; both run only on the painting path.
      this.endPaint(target, this);
    }

    // Writes the saved selection back if a component or group was replaced during this pass.
    this.finishAnchor(anchor);
    // Zoom, resolution and smoothing are restored only when the sentinels show they were saved.
    if (savedZoom != -1)
    {
      target.setZoom(savedZoom);
      target.setScale(savedDpiX, savedDpiY);
    }

    if ( savedAntialias != -1 )
    {
      target.setSmoothed(savedAntialias == 1);
    }

    this.releasePendingFrame();
  }

  // 返回当前绘制范围。
  final Rectangle2 getBounds()
  {
    return bounds;
  }

  // 返回边框组件。
  final ChartGroup2 getGroup()
  {
    return borderFormat;
  }

  // 返回文本格式组件。
  final ChartElementGroup getTextFormat()
  {
    return textFormat;
  }

  // 返回图例组件，未创建时为 null。
  final ChartSeriesList getLegendFormat()
  {
    return legendFormat;
  }

  // 返回绘图区组件。
  final ChartLayoutItem getPlotFormat()
  {
    return plotFormat;
  }

  // 返回与此画布关联的 ChartCore。
  final ChartCore getChartFormat()
  {
    return core;
  }

  // 返回 core 的组设置。
  final ChartElement4 getStyle()
  {
    return style;
  }

  // 返回 core 的数据设置。
  final DataTable getDataTable()
  {
    return core.getDataSettings();
  }

  // 返回 core 的标题布局。
  final TitleLayout getDataFormat()
  {
    return dataFormat;
  }

  // 返回 core 的覆盖层。
  final ChartSeriesSet getSeriesSet()
  {
    return axisFormat;
  }

  // 返回控件当前的选择句柄，没有控件时返回 null。
  final SelectionHandle getCurrentSeries()
  {
    return control == null ? null : control.getSeriesPainter();
  }

  // 返回所属的图表控件。
  final ChartControl getOwner()
  {
    return control;
  }

  // 从 core 读取设置，按图表类型创建或替换文本格式组件，并按需创建图例组件。
  private final void loadComponents()
  {
    style = core.getGroupSettings();
    dataFormat = core.getTitleLayout();
    axisFormat = core.getOverlay();
    short chartType = core.getChartType();
    // The series group is rebuilt only when it is missing or cannot show the current chart type.
    // Replacing an existing one raises pendingEvent, so finishAnchor restores the selection after
    // the paint.
    if ( textFormat == null ||
      !textFormat.isSupported(chartType) )
    {
      if (textFormat != null)
      {
        pendingEvent = true;
      }

      // Default-type charts choose the reflective bar renderer when the extension is used,
      // AxisGroup for pattern or contour, and GroupedSeries otherwise; other charts choose the
      // reflective pie plot or SeriesCollection. If Class.forName fails, textFormat keeps its
      // prior value.
      if ( core.isDefaultType() )
      {
        if ( style.usesExtension() )
        {
          try
          {
            textFormat = this.createInstance( Class.forName
              ( app.chart.bar.BarChartRenderer.class.getName() ), ( new Object[]{this} ) );
          }
          catch (ClassNotFoundException e)
          {
          }
        }
        else
          if ( core.isPatternOrContour() )
        {
          textFormat = new AxisGroup(this);
        }
        else
        {
          textFormat = new GroupedSeries(this);
        }

      }
      else
        if ( style.usesExtension() )
      {
        try
        {
          textFormat = this.createInstance( Class.forName
            ( app.chart.bar.PieChartPlot.class.getName() ), ( new Object[]{this} ) );
        }
        catch (ClassNotFoundException e)
        {
        }

      }
      else
      {
        textFormat = new SeriesCollection(this);
      }

    }

    // The legend object is kept across reloads while it is needed and is dropped as soon as
    // shouldCreateLegend is false.
    if ( this.shouldCreateLegend() )
    {
      if (legendFormat == null)
      {
        legendFormat = new ChartSeriesList(this);
      }

    }
    else
    {
      legendFormat = null;
    }

  }

  // 绘制前记录当前选择句柄的位置；没有句柄时返回 null。
  private final AnchorPosition prepareAnchor()
  {
    // Both replacement flags start clear on each pass, so only replacements made during this paint
    // trigger the write-back.
    pendingEvent = false;
    changed = false;
    SelectionHandle handle = this.getCurrentSeries();
    if (handle != null)
    {
      AnchorPosition anchor = this.getAnchorPosition();
      anchor.readFrom(handle);
      return anchor;
    }
    else
    {
      return null;
    }

  }

  // 文本格式组件被替换过时，将记录的位置写回当前选择句柄。
  private final void finishAnchor(AnchorPosition anchor)
  {
    // Parts set changed, while loadComponents sets pendingEvent; either one triggers the
    // write-back. A failure while writing back is caught, so the flag is still cleared.
    pendingEvent |= changed;
    if (pendingEvent)
    {
      try
      {
        if (anchor != null)
        {
          anchor.setVisible(true);
          anchor.writeTo(this.getCurrentSeries());
        }

      }
      catch (Throwable throwable)
      {
      }

      pendingEvent = false;
    }

  }

  // 需要时从画布读取各尺寸换算值和分辨率。
  private final void readMetrics(Canvas canvas)
  {
    if ( needsMetrics )
    {
      // Every size is clamped to at least 1 pixel, so gaps never collapse to 0 at low resolution.
      w18 = Math.max(canvas.toPixelX(18), 1);
      pad = Math.max(canvas.toPixelX(18), 1);
      w36 = Math.max(canvas.toPixelX(36), 1);
      h36 = Math.max(canvas.toPixelY(36), 1);
      w72 = Math.max(canvas.toPixelX(72), 1);
      h72 = Math.max(canvas.toPixelY(72), 1);
      w144 = Math.max(canvas.toPixelX(144), 1);
      h144 = Math.max(canvas.toPixelY(144), 1);
      w360 = Math.max(canvas.toPixelX(360), 1);
      h360 = Math.max(canvas.toPixelY(360), 1);
      // readSpacing copies the w and h sizes just read, so it must follow them.
      this.readSpacing(canvas);
      widthUnits = canvas.unitWidth(1);
      heightUnits = canvas.unitHeight(1);
      // These feed scaleX and scaleY until the next reread.
      dpiX = canvas.getDpiX();
      dpiY = canvas.getDpiY();
      needsMetrics = false;
    }

  }

  // 返回一个单位的横向像素宽度。
  public final int getWidthUnits()
  {
    return widthUnits;
  }

  // 返回一个单位的纵向像素高度。
  public final int getHeightUnits()
  {
    return heightUnits;
  }

  // 将列表调整为 size 个元素，新增位置填入新的 Rectangle2。
  static final void sizeItems(ObjectList list, int size)
  {
    int count = list.getSize();
    // Growing fills only the new slots with fresh rectangles: going from size 2 to 4 fills indices
    // 2 and 3. Shrinking only resizes.
    if ( count != size )
    {
      list.resize(size, true);
      for (int index = count; index < size; index++)
      {
        list.set(index, new Rectangle2 ());
      }

    }
  }

  // 标记下一次绘制时需重新布局整个画布。
  final void markAllDirty()
  {
    // needsSetup makes the next paint run layoutCanvas. Metrics are not marked here, so sizes are
    // reread only if markRebuildDirty was also called.
    needsSetup = true;
    needsUpdate = true;
    markRedrawDirty();
    this.markLayoutDirty();
  }

  // 清除文本格式组件的缓存，并标记度量和布局均需重建。
  final void reset()
  {
    textFormat.markNeedsRefresh();
    // Unlike markAllDirty alone, this also forces sizes to be reread on the next layout.
    this.markRebuildDirty();
    this.markAllDirty();
  }

  // 标记需要重新布局，并使边框组的布局失效。
  private final void markLayoutDirty()
  {
    needsLayout = true;
    borderFormat.markDirty();
  }

  // 标记需要重绘。
  private final void markRedrawDirty()
  {
    needsRedraw = true;
  }

  // 标记下一次布局时需重新读取度量。
  private final void markRebuildDirty()
  {
    needsMetrics = true;
  }

  // 已创建图例组件时返回 true。
  final boolean hasLegend()
  {
    return legendFormat != null;
  }

  // 重新加载组件、读取度量并对各组件进行布局。
  private final void layoutCanvas(Canvas canvas)
  {
    // Order matters: components first so that textFormat matches the chart type, then sizes, then
    // visibility, then the chart's size in twips handed to core before any part lays out.
    this.loadComponents();
    this.readMetrics(canvas);
    this.refreshBounds();
    core.setSize(canvas.toTwipsX(width), canvas.toTwipsY(height));
    if ( visible )
    {
      textFormat.layoutItems(canvas);
      if ( plotFormat.isActive() )
      {
        plotFormat.arrange(canvas);
        // The series group is trimmed by the plot's height plus twice its originY, less a 144-twip
        // gap; e.g. height 200, originY 10 and h144 10 give 210.
        textFormat.trimTop(plotFormat.height +
          plotFormat.originY*2 - h144);
        plotFormat.show();
      }

      if ( borderFormat.hasChildren() )
      {
        borderFormat.performLayout(canvas);
      }

      textFormat.paintItems(canvas);
      textFormat.show();
    }
    else
    {
      // While hidden, the parts are hidden, but the plot is still arranged and the border group is
      // still laid out.
      textFormat.hide();
      if ( plotFormat.isActive() )
      {
        plotFormat.arrange(canvas);
        plotFormat.hide();
      }

      if ( borderFormat.hasChildren() )
      {
        borderFormat.hide();
        borderFormat.performLayout(canvas);
      }

    }
  }

  // 以颜色索引 colorIndex 应用格式的图案样式和线宽，随后恢复颜色索引。
  public final void applyTextFormat(Canvas canvas, FormatStore format, int colorIndex)
  {
    Style lineStyle = format.getPattern();
    int savedColor = lineStyle.colorIndex;
    lineStyle.colorIndex = colorIndex;
    canvas.setFont(lineStyle);
    // The stroke width is set from the format whichever colour is used; only the colour index is
    // restored afterwards.
    canvas.setStrokeWidth(format.getWidth());
    lineStyle.colorIndex = savedColor;
  }

  // 应用格式的图案样式和线宽。
  final void fillFormat(Canvas canvas, FormatStore format)
  {
    canvas.setFont(format.getPattern());
    canvas.setStrokeWidth(format.getWidth());
  }

  // 设置填充：实色时直接填颜色，否则使用填充对象。
  final void drawFill(Canvas canvas, Fill2 fill, int first, int second)
  {
    if ( fill.isSolid() )
    {
      // A solid line is drawn in the first argument's colour, the second its weight in twips.
      canvas.setPen(1, second, first);
    }
    else
    {
      canvas.setFill(fill);
    }

  }

  // 在 rect 中绘制文本；relative 为 true 时宽高按百分比换算，
  // clip 为 true 且文本溢出时按限定尺寸重新绘制。文本为空时 rect 尺寸置零。
  final void drawTextBox(Canvas canvas, FormatStore format, Rectangle2 rect, CharBuffer text, int textWidth, int textHeight, int colorIndex, boolean relative, boolean clip)
  {
    if ( text == null || text.size() <= 0 )
    {
      // A zero-size rect means callers reserve no space for empty text.
      rect.height = 0;
      rect.width = 0;
      return;
    }

    CellFormat3 cellFormat = format.getFill();
    DisplayOptions options = core.getStyleSettings();
    // With isShowSeries on, shrink-to-fit is off for the first draw.
    if ( options.isShowSeries() )
    {
      cellFormat.setShrinkToFit(false);
    }

    if ( cellFormat.isFormulaHidden() )
    {
      cellFormat.setRotationCode(0);
    }

    // Percent sizes are resolved against the inset canvas through scaleRange; e.g. 25 by 50 on a
    // 400 by 300 inset area become 100 by 150.
    if ( relative )
    {
      LongRange range = this.obtainRange();
      range.width = textWidth;
      range.height = textHeight;
      this.scaleRange(range);
      textWidth = range.width;
      textHeight = range.height;
      this.releaseRange();
    }

    long drawFlags;

    // Pattern type 0 selects one draw flag and types 1 to 3 another; any other type uses the
    // latter with clipping switched off.
    switch (cellFormat.getPatternType())
    {
      default:
        drawFlags = 8192L;
        clip = false;
        break;

      case 0:
        drawFlags = 32768L;
        break;

      case 1:
      case 2:
      case 3:
        drawFlags = 8192L;
        break;
    }
    // Bold is rewritten only for a non-standard border or a reversed format, and then takes the
    // standard-border value. Italic needs both auto-scale and bold, and wrapping follows the
    // standard-border value.
    boolean standardBorder = cellFormat.isStandardBorder();
    if ( !standardBorder || format.isReversed() )
    {
      cellFormat.setBold(standardBorder);
    }

    cellFormat.setItalic(format.isAutoScale() &&
      cellFormat.isBold());
    cellFormat.setWrapText(standardBorder);
    // colorIndex -1 draws the text in the format's own colour; any other value overrides that
    // colour.
    if( colorIndex == -1 )
    {
      this.drawFormat(canvas, format);
    }
    else
    {
      this.drawFormatAt(canvas, format, colorIndex);
    }

    // rect starts at the allowed size. If drawText leaves it larger on either axis while clip is
    // set, it is cut back to the limit and, for a standard border, the text is drawn again with
    // another flag.
    rect.width = textWidth;
    rect.height = textHeight;
    canvas.drawText(text, rect, cellFormat, drawFlags);
    if ( clip && (rect.width > textWidth ||
      rect.height > textHeight) )
    {
      rect.width = Math.min(rect.width, textWidth);
      rect.height = Math.min(rect.height, textHeight);
      if (standardBorder)
      {
        canvas.drawText(text, rect, cellFormat, 0x4000000L);
      }

      if ( options.isShowSeries() )
      {
        cellFormat.setShrinkToFit(true);
      }

    }
  }

  // 绘制矩形；extend 为 true 时宽高各加一个单位。
  static final void drawBounds(Canvas canvas, Rectangle2 rect, boolean extend)
  {
    drawBox(canvas, rect.x, rect.y, rect.width, rect.height, extend);
  }

  // 平移到 (x, y) 后绘制矩形，再平移回来；extend 为 true 时宽高各加一个单位。
  static final void drawBox(Canvas canvas, int x, int y, int width, int height, boolean extend)
  {
    // Translating, drawing at the origin and translating back leaves the canvas offset as it was;
    // extend grows each size by one device unit.
    canvas.translate(x, y);
    if( extend )
    {
      width += canvas.unitWidth(1);
      height += canvas.unitHeight(1);
    }

    canvas.drawRectChecked(0, 0, width, height);
    canvas.translate(-x, -y);
  }

  // 以两点所围区域的左上角为原点绘制弧形；extend 为 true 时较大坐标各加一。
  static final void drawSegment(Canvas canvas, int x1, int y1, int x2, int y2, int angle, int rotationCode, boolean extend)
  {
    // E.g. (10, 20) to (5, 30) with extend: the origin is (5, 20), x1 becomes 11 because x2 < x1,
    // y2 becomes 31, and the arc is drawn from (6, 0) to (0, 11).
    int left = Math.min(x1, x2);
    int top = Math.min(y1, y2);
    canvas.translate(left, top);
    if ( extend )
    {
      if( x2 >= x1 )
      {
        x2++;
      }
      else
      {
        x1++;
      }

      if( y2 >= y1 )
      {
        y2++;
      }
      else
      {
        y1++;
      }

    }

    canvas.drawArc(x1 - left, y1 - top, x2 -
      left, y2 - top, angle, rotationCode);
    canvas.translate(-left,  -top);
  }

  // 以形状边界左上角为原点绘制多边形，绘制后恢复形状坐标。
  static final void drawBounds(Canvas canvas, PointList shape)
  {
    Rectangle2 rect = shape.getBounds();
    int shiftX = rect.x, shiftY = rect.y;
    canvas.translate(shiftX, shiftY);
    // The shape itself is moved to its own origin for the draw and moved back, so the caller's
    // points end where they started.
    shape.translate(-shiftX, -shiftY);
    canvas.drawPolygon(shape);
    shape.translate(shiftX, shiftY);
    canvas.translate(-shiftX, -shiftY);
  }

  // 按 scaled 的边界和角度绘制弧形。
  static final void drawBounds(Canvas canvas, ScaledBounds scaled)
  {
    Rectangle2 rect = scaled.origin;
    // The last two arguments come from scaled: the negated sum of width and height, then height.
    canvas.drawArc
    (
      rect.x, rect.y, rect.width, rect.height, -(scaled.width + scaled.height),
      scaled.height
    );

  }

  // 将以 1/1440 英寸为单位的横向值换算为画布单位。
  final int scaleX(int value)
  {
    // Integer arithmetic truncates: 720 at 96 dpi gives 720*96/1440 = 48. Before readMetrics has
    // run, dpiX is 0 and every result is 0.
    return value * dpiX/1440;
  }

  // 将以 1/1440 英寸为单位的纵向值换算为画布单位。
  final int scaleY(int value)
  {
    return value * dpiY/1440;
  }

  // 通过反射创建文本格式组件，找不到类时返回 null。
  private ChartElementGroup createInstance(Class type, Object[] args)
  {
    try
    {
      // 使下方的 catch 子句能够通过编译。
      if (false)
      {
        throw (ClassNotFoundException) null;
      }
      return (ChartElementGroup)
        ReflectBase.newInstance2(type, args);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  // 目标分辨率与画布不同时返回包装后的缩放画布，否则返回原画布。
  private Canvas zoomCanvas(Canvas canvas)
  {
    if( canvas == null || control == null ||
      !needsZoom(canvas) || canvas.isScaled() )
    {
      return canvas;
    }

    // Otherwise the reused wrapper is attached to this canvas and sized to the target resolution
    // for this pass.
    if( pendingFrame == null )
    {
      pendingFrame = new ZoomedSheetView();
    }

    pendingFrame.attach(canvas);
    pendingFrame.setSize( targetDpiX, targetDpiY );
    return pendingFrame;
  }

  private boolean needsZoom(Canvas canvas)
  {
    // Both targets must be set, and on each axis the target must differ from the canvas or the
    // canvas must not be at 96 dpi. E.g. a target of 96 on a 96-dpi canvas needs no wrapper, while
    // a target of 96 on a 120-dpi canvas does.
    return targetDpiX != -1 && targetDpiY != -1 &&
      ( targetDpiX != canvas.getDpiX() || canvas.getDpiX() != 96 ) &&
      ( targetDpiY != canvas.getDpiY() || canvas.getDpiY() != 96 );
  }

  private void releasePendingFrame()
  {
    if (pendingFrame != null)
    {
      pendingFrame.release();
    }

  }

  // 在画布范围内绘制一段提示文本。
  private void showText(Canvas canvas, String message)
  {
    // The message fills the canvas's whole rectangle and uses the title layer's format.
    canvas.setTextMode(1);
    canvas.setBounds(this);
    FormulaWriter textWriter = this.getWriter();
    // A hidden message (getText) comes back null: it is drawn blank.
    if (message != null)
      textWriter.appendString(message);
    FormatStore format = this.getFormatStore();
    this.fillFormat(canvas, format);
    canvas.drawText( textWriter, this, format.getFill() );
  }

  // 有控件且 core 的数据可编辑时需要图例组件。
  private boolean shouldCreateLegend()
  {
    return control != null && core.isDataEditable();
  }

  // 按 w72、h72 内缩画布范围；必须与 shiftIn 成对调用。
  private void shiftOut()
  {
    // Each caller (scalePoint, isInside, layoutGroup, fitSector) reaches shiftIn with no return in
    // between, so the rectangle is whole again outside those methods.
    inflate(-w72, -h72);
  }

  // 撤销 shiftOut 的内缩。
  private void shiftIn()
  {
    inflate(w72, h72);
  }

  public final void delete()
  {
  }

  public final void drawRegion(CellRegion region)
  {
    SelectionHandle.drawSelectionFrame(region, this);
  }

  public final Object getTarget()
  {
    return core;
  }

  public final short getType()
  {
    return 1;
  }

  protected final Style getFont()
  {
    return core.getTitleLayer().getPattern();
  }

  protected final FormatHolder getFormatHolder()
  {
    return getFormatStore();
  }

  protected final FormatStore getFormatStore()
  {
    return core.getTitleLayer();
  }

  // 命中处理时，句柄所在点落在图表区内则先登记图表区本身，其后各组件再覆盖。
  private void processSelection(SelectionHandle handle)
  {
    if ( this.isInClip(this) )
    {
      this.register(handle);
    }
  }

  // 绘制前保存画布状态并裁剪到画布范围，可见时绘制图表区的背景和边框。
  private void beginPaint(Canvas canvas, ChartCanvas surface)
  {
    // This pushState must be balanced by endPaint's popState; the clip confines all later drawing
    // to the canvas rectangle.
    canvas.pushState();
    canvas.clipRect(surface.x, surface.y, surface.width, surface.height);
    if ( surface.isVisible() )
    {
      surface.drawFrame(canvas);
    }
  }

  // 恢复 beginPaint 保存的画布状态。
  private void endPaint(Canvas canvas, ChartCanvas surface)
  {
    canvas.popState();
  }

  // 将部件记入与 addChange 相同的挂起标志：边框组、文本格式组件和绘图区只重绘各自区域，其余部件
  // （图例、标签、画布本身）重绘整个画布。notify 为 true 时通知控件，由 flushChanges 提交。
  final void repaint(CellRef part, boolean mark, boolean notify)
  {
    if ( mark )
    {
      // Parts are matched by identity against the three held components.
      if ( part == borderFormat )
      {
        pendingSeries = true;
      }
      else if ( part == textFormat )
      {
        pendingLayout = true;
      }
      else if ( part == plotFormat )
      {
        pendingOverlay = true;
      }
      else
      {
        fullRedraw = true;
      }
    }

    if ( notify )
    {
      control.addFlags(4);
    }
  }

  /**
   * Scaled gaps and limits used by the parts, read with the sizes above and, like them, at least
   * 1: drop shadows, padding and the text offset from 18 and 36 twips, gaps between a part and
   * its neighbour from 72, spacing between plots and labels from 144, legend symbols and the size
   * limits from 360.
   */
  public int textOffset;
  public int shadowWidth;
  public int shadowHeight;
  public int padX;
  public int padY;
  public int paddingLeft;
  public int paddingTop;
  public int gapX;
  public int gapY;
  public int offsetX;
  public int offsetY;
  public int scrollX;
  public int scrollY;
  public int labelGap;
  public int spacing;
  public int rowSpacing;
  public int labelSpacing;
  public int minSize;
  public int fixedWidth;
  public int minItemSize;
  public int limit;
  public int horizontalLimit;
  public int verticalLimit;
  /**
   * Set by a part that replaces one of its groups while the selection points into it; the saved
   * selection is then written back after the paint, as for a replaced component.
   */
  boolean changed;

  // 由 readMetrics 调用，按当前画布换算各间距。
  private void readSpacing(Canvas canvas)
  {
    // textOffset is clamped to 1 like the w and h sizes; the rest copy sizes that are already
    // clamped. scrollX and scrollY reset to 0 on every reread.
    textOffset = Math.max(canvas.toPixelY(18), 1);
    shadowWidth = w36;
    shadowHeight = h36;
    padX = w36;
    padY = h36;
    paddingLeft = w36;
    paddingTop = h36;
    // A legend entry sets its key and text off by gapX on its top and sides and spaces its lines
    // by gapY, so each stands in the middle of its box.
    gapX = w36;
    gapY = h72;
    offsetX = w72;
    offsetY = h72;
    // The legend's frame is its box: ChartGroup2 measures that from the entries and draws the
    // frame inset by this, which stays 0 while nothing scrolls the legend.
    scrollX = 0;
    scrollY = 0;
    labelGap = h72;
    spacing = w144;
    rowSpacing = h144;
    labelSpacing = w144;
    minSize = w144;
    fixedWidth = w360;
    minItemSize = w360;
    limit = w360;
    horizontalLimit = w360;
    verticalLimit = h360;
  }

  // 归还最近取出的一个矩形（releaseRect 的简写）。
  public final void release()
  {
    this.releaseRect();
  }

  // 返回绘图区的范围：文本格式组件（各系列组所在的区域）给出的矩形。
  final Rectangle2 getPlotBounds()
  {
    return textFormat.asBounds();
  }

  // 返回 core 的显示设置（图例条目能否单独选中由其决定）。
  final DisplayOptions getSettings()
  {
    return core.getStyleSettings();
  }

  // 边框线宽在部件边界外所占的像素数（线宽的一半）。
  final int getBorderInsetX(int weight)
  {
    // E.g. weight 3 with widthUnits 2 gives 3*2/2 = 3; odd products round down.
    return weight * widthUnits / 2;
  }

  final int getBorderInsetY(int weight)
  {
    return weight * heightUnits / 2;
  }

  // 返回与此画布关联的图表（3-D 部件读取其显示选项）。
  public final ChartCore getChart()
  {
    return core;
  }

  // 把状态位交给控件，在下次显示时处理（2：重画选择句柄变化的区域）；没有控件，或控件没有视图（打印的图表）时不做任何事。
  final void setState(int flags)
  {
    if (control != null && control.getSheet2() != null)
    {
      control.addFlags(flags);
    }
  }
}
