/*
 * Holds one group of chart items (ChartElement5, one per kind) inside a ChartModel3, together with
 * its AxisLayout. Only the group at index 0 also owns a line group and a marker group; other
 * groups get these from the model's entry 0. Maintenance calls such as applyStyle, clearGroups,
 * flushGroups, resetAll and prepareRender fan out to the axis layout and, for the primary group,
 * to its line and marker groups. Extent and bound queries fold a minimum or maximum over the
 * items, starting from CopyUtil.initialExtreme and passing the result through CopyUtil.sanitize.
 * changeItemType moves series between items of different kinds.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.SortedArray;
import com.mirafen.util.TransientNode;

import app.format.Rectangle2;

public class ChartGroup extends ObjectBase
{
  ChartGroup(ChartModel3 var1, int var2)
  {
    this.chartModel = var1;
    this.index = var2;
    this.formats = new Rectangle2();
    this.items = new ObjectList();
    this.axisLayout = new AxisLayout(this);

    // Only the primary group owns its line and marker groups
    if (this.isPrimary())
    {
      this.lineGroup = new ChartSeries2(this);
      this.markerGroup = new NullLabelLayout(this);
    }
  }

  protected ChartGroup(ChartGroup var1, Scope var2)
  {
    super(var1, var2);
  }

  public final TransientNode createCopy(Scope var1)
  {
    return new ChartGroup(this, var1);
  }

  protected final void copyFrom(Copyable var1, Scope var2)
  {
    ChartGroup p = (ChartGroup)var1;
    // Child objects are copied through the scope before the superclass copy, and the owning model
    // is resolved through copyHandle afterwards.
    this.items = (ObjectList)CopyUtil.copyOf(p.items, var2);
    this.axisLayout = (AxisLayout)CopyUtil.copyOf(p.axisLayout, var2);
    this.lineGroup = (ChartSeries2)CopyUtil.copyOf(p.lineGroup, var2);
    this.markerGroup = (NullLabelLayout)CopyUtil.copyOf(p.markerGroup, var2);
    this.formats = (Rectangle2)CopyUtil.copyOf(p.formats, var2);
    this.index = p.index;
    super.copyFrom(var1, var2);
    this.chartModel = (ChartModel3)CopyUtil.copyHandle(p.chartModel, var2);
  }

  /**
   * The series goes into the item of kind var2, which is created first if the group has none.
   */
  public final void attachItem(Series var1, short var2)
  {
    this.getItemOfType(var2).addItem(var1);
  }

  public final boolean isVisible()
  {
    // Visible as soon as one item can display; an empty group is not visible.
    int var1 = this.getItemCount();

    for (int var2 = 0; var2 < var1; ++var2)
    {
      ChartElement5 var3 = this.getItem(var2);

      if (var3.canDisplay())
      {
        return true;
      }
    }

    return false;
  }

  public final boolean hasFlaggedItem()
  {
    int var1 = this.getItemCount();

    for (int var2 = 0; var2 < var1; ++var2)
    {
      ChartElement5 var3 = this.getItem(var2);

      if (var3.isEmphasized())
      {
        return true;
      }
    }

    return false;
  }

  public final boolean isEmpty5()
  {
    return this.items.isEmpty();
  }

  public final int getIndex()
  {
    return this.index;
  }

  public final Rectangle2 getFormats()
  {
    return this.formats;
  }

  public final int getItemCount()
  {
    return this.items.getSize();
  }

  public final ChartElement5 getItem(int var1)
  {
    return (ChartElement5)this.items.get2(var1);
  }

  public final ChartElement5 getFirstItem()
  {
    return this.getItem(0);
  }

  public final ChartSeries2 getLineGroup()
  {
    // Non-primary groups have no line group of their own and fetch one from the model with
    // getSeriesAxis(0); getMarkerGroup works the same way with getSeriesFormatAt(0).
    return this.isPrimary() ? this.lineGroup : this.chartModel.getSeriesAxis(0);
  }

  public final AxisLayout getAreaGroup()
  {
    return this.axisLayout;
  }

  public final NullLabelLayout getMarkerGroup()
  {
    return this.isPrimary() ? this.markerGroup : this.chartModel.getSeriesFormatAt(0);
  }

  public final ChartElement5 getItemOfType(short var1)
  {
    // Kind 5 is stored as kind 0. The first item of a matching kind is returned; if there is none,
    // a defaulted item is created and appended. The result is therefore never null.
    if (var1 == 5)
    {
      var1 = 0;
    }

    ChartElement5 var2 = null;
    int var3 = this.getItemCount();

    for (int var4 = 0; var4 < var3; ++var4)
    {
      ChartElement5 var5 = this.getItem(var4);

      if (var5.getKind() == var1)
      {
        var2 = var5;
        break;
      }
    }

    if (var2 == null)
    {
      var2 = new ChartElement5(this);
      var2.resetDefaults();
      var2.setKind(var1);
      this.items.addItem(var2);
    }

    return var2;
  }

  final void applyStyle(ChartFormatSet var1)
  {
    // applyStyle visits the line group before the axis layout, while applyOutline and the other
    // fan-out methods visit the axis layout first.
    if (this.isPrimary())
    {
      this.lineGroup.applyStyle(var1);
    }

    this.axisLayout.applyStyle(var1);
  }

  final void applyOutline(SortedArray var1)
  {
    this.axisLayout.applyOutline(var1);

    if (this.isPrimary())
    {
      this.lineGroup.applyOutline(var1);
      this.markerGroup.applyOutline(var1);
    }
  }

  final void clearGroups()
  {
    this.axisLayout.clearGroup();

    if (this.isPrimary())
    {
      this.lineGroup.clearGroup();
      this.markerGroup.clearGroup();
    }
  }

  private final void refreshHeadItems()
  {
    int var1 = this.getItemCount();

    while (var1-- > 0)
    {
      this.getItem(var1).propagateFlags();
    }
  }

  private final void refreshItems()
  {
    int var1 = this.getItemCount();

    while (var1-- > 0)
    {
      this.getItem(var1).refreshChildren();
    }
  }

  final void flushGroups()
  {
    this.axisLayout.flushGroup();

    if (this.isPrimary())
    {
      this.lineGroup.flushGroup();
      this.markerGroup.flushGroup();
    }
  }

  final ChartCore getChartCore()
  {
    return this.chartModel.context;
  }

  final ChartModel3 getChartModel()
  {
    return this.chartModel;
  }

  final ChartElement3 getLineContext()
  {
    return this.getLineGroup().context;
  }

  final ChartElement3 getAreaContext()
  {
    return this.getAreaGroup().context;
  }

  final ChartElement3 getMarkerContext()
  {
    return this.getMarkerGroup().context;
  }

  final double computeExtent(boolean var1, boolean var2)
  {
    // The extent spans every group of the model, not only this one: var1 true takes the minimum
    // and false the maximum. For example, groups yielding 3 and 7 with var1 false give 7.
    int var3 = this.chartModel.getGroupCount();
    double var4 = CopyUtil.initialExtreme(var1);

    for (int var6 = 0; var6 < var3; ++var6)
    {
      ChartGroup var7 = this.chartModel.getSeriesGroup(var6);
      double var8 = var7.computeLocalExtent(var1, var2);
      var4 = var1 ? Math.min(var8, var4) : Math.max(var8, var4);
    }

    return CopyUtil.sanitize(var4);
  }

  /**
   * The per-group value is left unsanitized, so computeExtent sanitizes once over the combined
   * result.
   */
  private double computeLocalExtent(boolean var1, boolean var2)
  {
    double var3 = CopyUtil.initialExtreme(var1);
    int var5 = this.getItemCount();

    for (int var6 = 0; var6 < var5; ++var6)
    {
      ChartElement5 var7 = this.getItem(var6);
      double var8 = var7.computeExtent(var1, var2);
      var3 = var1 ? Math.min(var8, var3) : Math.max(var8, var3);
    }

    return var3;
  }

  /**
   * Only this group's items are folded, through computeOuterBound; AxisLayout uses this with var1
   * true for its minimum and false for its maximum.
   */
  final double computeBound(boolean var1, boolean var2)
  {
    double var3 = CopyUtil.initialExtreme(var1);
    int var5 = this.getItemCount();

    for (int var6 = 0; var6 < var5; ++var6)
    {
      ChartElement5 var7 = this.getItem(var6);
      double var8 = var7.computeOuterBound(var1, var2);
      var3 = var1 ? Math.min(var8, var3) : Math.max(var8, var3);
    }

    return CopyUtil.sanitize(var3);
  }

  final double computeMinMax(boolean var1)
  {
    double var2 = CopyUtil.initialExtreme(var1);
    int var4 = this.getItemCount();

    for (int var5 = 0; var5 < var4; ++var5)
    {
      ChartElement5 var6 = this.getItem(var5);
      double var7 = var6.computeLimit(var1);
      var2 = var1 ? Math.min(var7, var2) : Math.max(var7, var2);
    }

    return CopyUtil.sanitize(var2);
  }

  final void setFlag(boolean var1)
  {
    int var2 = this.getItemCount();

    for (int var3 = 0; var3 < var2; ++var3)
    {
      ChartElement5 var4 = this.getItem(var3);
      var4.refreshAll(var1);
    }
  }

  final void resetAll()
  {
    // The layouts are reset before the item list is flushed.
    this.axisLayout.resetLayout();

    if (this.isPrimary())
    {
      this.lineGroup.resetLayout();
      this.markerGroup.resetLayout();
    }

    this.items.flush2();
  }

  final boolean isReady()
  {
    // The group is ready when the axis layout's title offset is visible; the primary group also
    // needs both the line and marker title offsets to be visible.
    boolean var1 = this.axisLayout.title.offset.isVisible();

    if (var1 && this.isPrimary())
    {
      return this.lineGroup.title.offset.isVisible() && this.markerGroup.title.offset.isVisible();
    }

    return var1;
  }

  private final boolean isPrimary()
  {
    return this.index == 0;
  }

  final boolean hasSeparateAxis()
  {
    return this.getLineGroup().hasSeparateAxis();
  }

  final void removeEmptyItems()
  {
    int var1 = this.getItemCount();

    // Walking backward lets delete remove an entry without shifting the indexes still to be
    // visited; release2 runs once after the loop.
    while (var1-- > 0)
    {
      ChartElement5 var2 = this.getItem(var1);

      if (var2.isEmpty9())
      {
        this.items.delete(var1, 1);
      }
    }

    this.items.release2();
  }

  private final void removeItem(Series var1)
  {
    // Removal stops at the first item that reports it held the series.
    for (int var2 = 0; var2 < this.getItemCount(); ++var2)
    {
      ChartElement5 var3 = this.getItem(var2);

      if (var3.removeItem(var1))
      {
        break;
      }
    }
  }

  final void setAllFlags(boolean var1)
  {
    this.axisLayout.title.offset.setVisible(var1);

    if (this.isPrimary())
    {
      this.lineGroup.title.offset.setVisible(var1);
      this.markerGroup.title.offset.setVisible(var1);
    }
  }

  final void clearCache()
  {
    this.axisLayout.clearCache();

    if (this.isPrimary())
    {
      this.lineGroup.clearCache();
      this.markerGroup.clearCache();
    }
  }

  final void prepareRender()
  {
    // The contexts are reset before the titles are updated.
    this.prepareCore();
    this.axisLayout.title.update();

    if (this.isPrimary())
    {
      this.lineGroup.title.update();
      this.markerGroup.title.update();
    }
  }

  private void prepareCore()
  {
    this.prepareLineGroup();
    this.prepareMarkers();
    this.prepareArea();
  }

  private void prepareLineGroup()
  {
    // For the primary group the line context is reset here when the line group has no separate
    // axis, and in prepareArea when it has one and the chart is of the default type.
    if (this.isPrimary() && !this.hasSeparateAxis())
    {
      this.getLineContext().reset();
    }
  }

  private void prepareMarkers()
  {
    // Marker contexts are reset only for the primary group, only for the default chart type, and
    // only while the model is dirty.
    if (this.getChartCore().isDefaultType() && this.chartModel.isDirty())
    {
      if (this.isPrimary())
      {
        this.getMarkerContext().reset();
      }
    }
  }

  final void prepareArea()
  {
    if (this.getChartCore().isDefaultType())
    {
      this.getAreaContext().reset();

      if (this.isPrimary() && this.hasSeparateAxis())
      {
        this.getLineContext().reset();
      }
    }
  }

  final void updateVisibility(boolean var1)
  {
    if (this.isPrimary())
    {
      this.lineGroup.setVisible(var1);
      this.markerGroup.setVisible(var1);
    }

    this.axisLayout.setVisible(var1);
    this.refreshHeadItems();
    this.refreshItems();
  }

  /**
   * Changes the kind on the layouts, then reattaches each series of this group that has line data
   * and whose chart type differs from var2. With var4 set, items left empty are removed
   * afterwards.
   */
  final void changeItemType(short var1, short var2, boolean var3, boolean var4)
  {
    if (this.isPrimary())
    {
      this.lineGroup.changeItemType(var1, var2, var3);
      this.markerGroup.changeItemType(var1, var2, var3);
    }

    this.axisLayout.changeItemType(var1, var2, var3);
    this.refreshHeadItems();
    this.refreshItems();
    int var5 = this.chartModel.getSeriesListSize();

    for (int var6 = 0; var6 < var5; ++var6)
    {
      Series var7 = this.chartModel.getSeriesPoint(var6);

      if (var7.hasLineData() && var7.getGroupIndex() == this.index)
      {
        // Type 5 is resolved once, from the first matching series, and then applies to the rest
        if (var2 == 5)
        {
          var2 = var7.getChartType();

          if (!CopyUtil.isValidId(var2))
          {
            var2 = 0;
          }
        }

        // For example, with var2 resolved to 2, a series of chart type 0 is removed from its item
        // and attached to the kind-2 item, while a series already of type 2 stays where it is.
        if (var7.getChartType() != var2)
        {
          this.removeItem(var7);
          this.attachItem(var7, var2);
        }
      }
    }

    if (var4)
    {
      this.removeEmptyItems();
    }
  }

  final boolean hasPending()
  {
    // True as soon as any item has a visible label.
    int var1 = this.getItemCount();

    for (int var2 = 0; var2 < var1; ++var2)
    {
      ChartElement5 var3 = this.getItem(var2);

      if (var3.isLabelVisible())
      {
        return true;
      }
    }

    return false;
  }

  private ObjectList items;
  /**
   * markerGroup and lineGroup are created by the constructor only for index 0.
   */
  private NullLabelLayout markerGroup;
  private ChartSeries2 lineGroup;
  private AxisLayout axisLayout;
  private ChartModel3 chartModel;
  private int index;
  private Rectangle2 formats;

  /**
   * The axes are left out while no item of the group is plain (kinds 6, 7 and 10, the chart types
   * that ChartCore.isDefaultType excludes), since those kinds draw no standard axes.
   */
  final boolean hidesAxes()
  {
    int var1 = this.getItemCount();

    for (int var2 = 0; var2 < var1; ++var2)
    {
      if (this.getItem(var2).isPlain())
      {
        return false;
      }
    }

    // A group with no items also hides its axes.
    return true;
  }
}
