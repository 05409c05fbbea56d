/*
 * Chart data holder for one view that keeps ChartDataGrid rows in xValues, along with lists of
 * values, category entries, grid rows and extra values, and three cell ranges. fillRange copies
 * one source list into a caller-supplied list of rows, and getValues and getAllValues return
 * stored ranges. The grid-row accessors grow xValues on demand, and every size change marks the
 * whole chart dirty. flush2 empties every list and drops the ranges. createCopy throws, so
 * copyFrom only works into an existing instance.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class SeriesDataStore extends ObjectBase implements ChartDataSource
{
  public SeriesDataStore(ChartModelView var1)
  {
    this.view = var1;
    this.xValues = new ObjectList();
    this.yValues = new ObjectList();
    this.categories = new ObjectList();
    this.gridRows = new ObjectList();
    this.extraValues = new ObjectList();
  }

  public final TransientNode createCopy(Scope var1)
  {
    throw new UnsupportedOperationException();
  }

  public final void copyFrom(Copyable var1, Scope var2)
  {
    SeriesDataStore var3 = (SeriesDataStore)var1;
    this.xValues = (ObjectList)CopyUtil.copyOf(var3.xValues, var2);
    this.yValues = (ObjectList)CopyUtil.copyOf(var3.yValues, var2);
    this.gridRows = (ObjectList)CopyUtil.copyOf(var3.gridRows, var2);
    this.categories = (ObjectList)CopyUtil.copyOf(var3.categories, var2);
    this.extraValues = (ObjectList)CopyUtil.copyOf(var3.extraValues, var2);
    this.primaryRange = (CellContext)CopyUtil.copyOf(var3.primaryRange, var2);
    this.secondaryRange = (CellContext)CopyUtil.copyOf(var3.secondaryRange, var2);
    this.tertiaryRange = (CellContext)CopyUtil.copyOf(var3.tertiaryRange, var2);
    super.copyFrom(var1, var2);
    this.view = (ChartModelView)CopyUtil.copyHandle(var3.view, var2);
  }

  public final void flush2()
  {
    this.xValues.flush2();
    this.yValues.flush2();
    this.gridRows.flush2();
    this.categories.flush2();
    this.extraValues.flush2();
    this.primaryRange = null;
    this.secondaryRange = null;
    this.tertiaryRange = null;
  }

  /**
   * var1 selects the source: 0 for yValues, 1 for gridRows entry var2, and 2 for categories. Any
   * other value leaves var3 unchanged, and the same list var3 is always returned.
   */
  public final ObjectList fillRange(short var1, int var2, ObjectList var3)
  {
    switch (var1)
    {
      case 0:
      {
        int var4;
        boolean var5;

        // With varying colors the count is the size of yValues, and no row is filled when it is
        // empty. Otherwise one row of getTotalItemCount entries is always filled.
        if (this.getChartCore().hasVaryingColors())
        {
          var4 = this.yValues.getSize();
          var5 = var4 > 0;
        }
        else
        {
          var4 = this.getChartCore().getTotalItemCount();
          var5 = true;
        }

        this.fillGrid(var3, this.yValues, var5 ? 1 : 0, var4);
        break;
      }

      case 1:
      {
        ObjectList var6 = (ObjectList)this.gridRows.get2(var2);
        // A missing grid row counts as size zero, so no row is filled.
        int var7 = var6 != null ? var6.getSize() : 0;
        this.fillGrid(var3, var6, var7 > 0 ? 1 : 0, var7);
        break;
      }

      case 2:
      {
        // The category row takes as many entries as xValues holds grid rows, not the category
        // list's own size.
        int var8 = this.getSize();
        this.fillGrid(var3, this.categories, 1, var8);
      }
    }

    return var3;
  }

  public final CellContext getValues(short var1, int var2)
  {
    // 0 returns secondaryRange, 1 returns extraValues entry var2, and every other selector returns
    // null.
    switch (var1)
    {
      case 0:
        return this.secondaryRange;

      case 1:
        return (CellContext)this.extraValues.get2(var2);

      case 2:
        return null;

      default:
        return null;
    }
  }

  public final CellContext getSlice(int var1, int var2, int var3)
  {
    return this.getGridRow(var1).getValue(var2, var3);
  }

  public final int getCountAt(int var1)
  {
    return this.getGridRow(var1).size();
  }

  public final int getSize()
  {
    return this.xValues.getSize();
  }

  public final CellContext getColumn(int var1)
  {
    return this.getGridRow(var1).getDefaultValue();
  }

  public final CellContext getAllValues()
  {
    return this.primaryRange;
  }

  public final boolean isVisibleAt(int var1)
  {
    // Every index counts as visible.
    return true;
  }

  public final void ensureSize(int var1)
  {
    int var2 = this.getSize();

    // Existing rows are kept and only the new slots get fresh ChartDataGrid rows; a shrink only
    // resizes. For example, growing from 2 to 5 adds rows at 2, 3 and 4, and any change marks the
    // chart dirty.
    if (var2 != var1)
    {
      this.xValues.resize(var1, true);

      for (int var3 = var2; var3 < var1; ++var3)
      {
        this.xValues.set(var3, new ChartDataGrid(this));
      }

      this.refreshSeries();
    }
  }

  public final void clearAll()
  {
  }

  private final void refreshSeries()
  {
    this.getChartCore().markAllDirty();
  }

  private ChartCore getChartCore()
  {
    return this.view.getChart();
  }

  private void fillGrid(ObjectList var1, ObjectList var2, int var3, int var4)
  {
    // Ensures var1 holds var3 rows, with the CellContext class reference looked up once and cached
    // in classRef.
    com.mirafen.util.BaseValue.ensureSize(var1, classRef == null ? (classRef = com.mirafen.util.CellContext.class) : classRef, var3);

    // Each of the var3 rows is resized to var4 and receives the same first var4 entries of var2;
    // with var3 0 nothing is copied.
    for (int var5 = 0; var5 < var3; ++var5)
    {
      ObjectList var6 = (ObjectList)var1.get2(var5);
      var6.resize(var4, true);

      for (int var7 = 0; var7 < var4; ++var7)
      {
        var6.set(var7, var2.get2(var7));
      }
    }
  }

  private ChartDataGrid getGridRow(int var1)
  {
    // An index past the end grows xValues to index + 1 instead of failing; for example, size 3 and
    // index 5 give size 6, which also marks the chart dirty.
    if (var1 >= this.getSize())
    {
      this.ensureSize(var1 + 1);
    }

    return (ChartDataGrid)this.xValues.get2(var1);
  }

  private ObjectList xValues;
  private ObjectList yValues;
  private ObjectList gridRows;
  private ObjectList categories;
  private ObjectList extraValues;
  private CellContext primaryRange;
  private CellContext secondaryRange;
  private CellContext tertiaryRange;
  private ChartModelView view;
  static Class classRef;

  static final Class loadClass(String var0)
  {
    try
    {
      return Class.forName(var0);
    }
    catch (ClassNotFoundException var2)
    {
      // A failed lookup is rethrown as NoClassDefFoundError carrying the same message.
      throw new NoClassDefFoundError(var2.getMessage());
    }
  }
}
