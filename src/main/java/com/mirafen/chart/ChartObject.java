/*
 * Gives access to a ChartCore by reading or writing one property at a time on one of its parts: a
 * group (row), a data point (cell), a sub-item found by type and index, the overlay, the active
 * groups or the title layout. Each accessor calls lock (the core's beginUpdate), looks up the part
 * through a private find method, touches one property and then calls unlock (endUpdate). Some
 * setters check the value with CopyUtil before locking and throw through ReflectBase when it
 * fails. Deletion goes through a ChartControl that is created on first use.
 */
package com.mirafen.chart;

import com.mirafen.util.CodeException;
import com.mirafen.util.ReflectBase;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.ThreadContext;

public class ChartObject
  implements ChartFormatSheet
{
  private ChartCore model;
  private ChartControl deleter;

  /**
   * A given core is only wrapped. With no core, a new one is built, given an adapter on the
   * supplied ThreadContext (or a new one), and reinitialized.
   */
  public ChartObject(ChartCore core, ThreadContext context)
  {
    this.model = core;
    if (core != null)
      return;
    // No core given: create and initialize a standalone one
    ChartCore newCore;
    this.model = (newCore = new ChartCore());
    if (context == null)
      context = new ThreadContext();
    newCore.setModel(new ChartDocumentAdapter(newCore, context));
    // reinitialize runs inside an update bracket, the same as every other call into the core.
    lock();
    newCore.reinitialize(true);
    unlock();
  }

  public final void delete()
    throws CodeException
  {
    // The try/finally makes sure the update is closed even when obtainDeletable throws because
    // nothing is selected.
    lock();
    try
    {
      obtainDeletable().delete();
    }
    finally
    {
      unlock();
    }
  }

  public final ChartFormat getFormatAt(short type, int index)
    throws StyleUnits
  {
    lock();
    ChartFormat format = findFormat(type, index).getFormat();
    unlock();
    return format;
  }

  public final ChartFormat getChartFormat()
  {
    lock();
    ChartFormat format = this.model.createFormat();
    unlock();
    return format;
  }

  public final ChartFormat getDefaultFormat()
  {
    lock();
    ChartFormat format = findSeries().getFormat();
    unlock();
    return format;
  }

  public final short getFirstIndex()
  {
    lock();
    // Returns the core's chart type.
    short value = this.model.getChartType();
    unlock();
    return value;
  }

  public final ChartControl getDeleter()
  {
    // Created once and kept. It is built on the same core with a null second argument, and it is
    // not wrapped in lock/unlock.
    if (this.deleter == null)
      this.deleter = new ChartControl(this.model, null);
    return this.deleter;
  }

  public final ChartFormat getFormatByIndex(int index)
    throws StyleUnits
  {
    lock();
    ChartFormat format = findRowFormat(index).getFormat();
    unlock();
    return format;
  }

  public final ChartFormat getFormatAtCell(int seriesIndex, int pointIndex)
    throws StyleUnits
  {
    lock();
    ChartFormat format = findCellFormat(seriesIndex, pointIndex).getFormat();
    unlock();
    return format;
  }

  public final int getValueAt(int index)
    throws StyleUnits
  {
    lock();
    int value = findRow(index).getValue();
    unlock();
    return value;
  }

  public final int getFlagAt(int seriesIndex, int pointIndex)
    throws StyleUnits
  {
    lock();
    // Reads the font id of the data point at the given series and point index.
    int value = findCell(seriesIndex, pointIndex).getFontId();
    unlock();
    return value;
  }

  public final void lock()
  {
    // Every lock in this class is paired with an unlock on the same path, and new accessors must
    // keep that pairing.
    this.model.beginUpdate();
  }

  public final ChartFormat getMainFormat()
  {
    lock();
    ChartFormat format = findMain().getFormat();
    unlock();
    return format;
  }

  public final short getMainIndex()
  {
    lock();
    short value = findMain().getType();
    unlock();
    return value;
  }

  /**
   * Reads the format through the sub-item's handle, while getFormatAt reads the sub-item's own
   * format.
   */
  public final ChartFormat getSubFormat(short type, int index)
    throws StyleUnits
  {
    lock();
    ChartFormat format = findFormat(type, index).getHandle().getFormat();
    unlock();
    return format;
  }

  public final ChartFormat getActiveFormat()
  {
    lock();
    ChartFormat format = findActive().getFormat();
    unlock();
    return format;
  }

  public final int getActiveIndex()
  {
    lock();
    // The active groups' size is returned as the active index.
    int value = findActive().getSize();
    unlock();
    return value;
  }

  public final ChartFormat getRowFormat(int index)
    throws StyleUnits
  {
    lock();
    ChartFormat format = findRow(index).getFormat();
    unlock();
    return format;
  }

  public final short getRowIndex(int index)
    throws StyleUnits
  {
    lock();
    short value = findRow(index).getIndex();
    unlock();
    return value;
  }

  public final boolean isMainSet()
  {
    lock();
    boolean result = findMain().isSet();
    unlock();
    return result;
  }

  public final boolean isFlagSet(short type, int index)
    throws CodeException
  {
    lock();
    boolean result = findSubFormat(type, index).isSupported();
    unlock();
    return result;
  }

  public final void unlock()
  {
    this.model.endUpdate();
  }

  /**
   * Uses the boolean overload of setFlag. setActiveIndex uses the int overload, and both pass true
   * as the second argument.
   */
  public final void setActive(boolean value)
  {
    lock();
    findActive().setFlag(value, true);
    unlock();
  }

  public final void setFormat(short type, int index, ChartFormat format)
    throws StyleUnits
  {
    lock();
    findFormat(type, index).setFormat(format);
    unlock();
  }

  public final void setRange(short type, int index, double min, double max)
    throws CodeException
  {
    lock();
    findSubFormat(type, index).setRange(min, max);
    unlock();
  }

  public final void setFlag(short type, int index, boolean value)
    throws CodeException
  {
    lock();
    findSubFormat(type, index).setEnabled(value);
    unlock();
  }

  public final void setEnabled(short type, int index, boolean value)
    throws CodeException
  {
    lock();
    findSubFormat(type, index).setReady(value);
    unlock();
  }

  /**
   * The check runs before locking, so an invalid index throws without opening an update.
   */
  public final void setIndex(int index)
    throws StyleUnits
  {
    if (!CopyUtil.isValidIndex(index))
      throwInvalidValue();
    lock();
    findActive().setIndex(index);
    unlock();
  }

  public final void setDefaultFormat(ChartFormat format)
  {
    lock();
    this.model.applyFormat(format);
    unlock();
  }

  public final void setSeriesFormat(ChartFormat format)
  {
    lock();
    findSeries().setFormat(format);
    unlock();
  }

  public final void setIndexShort(short type)
    throws StyleUnits
  {
    if (!CopyUtil.isValidShort(type))
      throwInvalidValue();
    lock();
    // changeType gets both trailing flags set to true.
    this.model.changeType(type, true, true);
    unlock();
  }

  public final void setFormatAt(int index, ChartFormat format)
    throws StyleUnits
  {
    lock();
    findRowFormat(index).setFormat(format);
    unlock();
  }

  public final void setFormatAtCell(int seriesIndex, int pointIndex, ChartFormat format)
    throws StyleUnits
  {
    lock();
    findCellFormat(seriesIndex, pointIndex).setFormat(format);
    unlock();
  }

  public final void setValueAt(int seriesIndex, int pointIndex, int value)
    throws StyleUnits
  {
    // The check runs before the data point is looked up, so an out-of-range value never reaches
    // the core.
    if (!CopyUtil.isValidCode(value))
      throwInvalidValue();
    lock();
    findCell(seriesIndex, pointIndex).setValue(value);
    unlock();
  }

  public final void setMainFormatObj(ChartFormat format)
  {
    lock();
    findMain().setFormat(format);
    unlock();
  }

  public final void setMainIndex(short value)
    throws StyleUnits
  {
    // The short widens to int for the same CopyUtil.isValidCode check that setValueAt uses.
    if (!CopyUtil.isValidCode(value))
      throwInvalidValue();
    lock();
    findMain().setIndex(value);
    unlock();
  }

  public final void setMainFlag(boolean value)
  {
    lock();
    findMain().setEnabled(value);
    unlock();
  }

  public final void setFlagAt(short type, int index, boolean value)
    throws CodeException
  {
    lock();
    findSubFormat(type, index).setFlagged(value);
    unlock();
  }

  public final void setSubFormat(short type, int index, ChartFormat format)
    throws StyleUnits
  {
    lock();
    findFormat(type, index).getHandle().setFormat(format);
    unlock();
  }

  public final void setActiveFlag(boolean value)
  {
    lock();
    findActive().setAuto(value);
    unlock();
  }

  public final void setActiveFormat(ChartFormat format)
  {
    lock();
    findActive().setFormat(format);
    unlock();
  }

  public final void setActiveBorder(boolean value)
  {
    lock();
    findActive().setBorder(value);
    unlock();
  }

  public final void setRowFormat(int index, ChartFormat format)
    throws StyleUnits
  {
    lock();
    findRow(index).setFormat(format);
    unlock();
  }

  /**
   * Here validation depends on the row, so it happens after lock; an invalid value throws once the
   * update is closed again.
   */
  public final void setRowIndex(int index, short value)
    throws StyleUnits
  {
    lock();
    try
    {
      ChartModel2 row = findRow(index);
      if (!row.isValid(value))
        throwInvalidValue();
      row.setIndex(value);
    }
    finally
    {
      unlock();
    }
  }

  public final void setRowValue(int index, int value)
    throws StyleUnits
  {
    lock();
    findRow(index).setValue(value);
    unlock();
  }

  public final void setActiveIndex(int value)
    throws StyleUnits
  {
    if (!CopyUtil.isValidFlag(value))
      throwInvalidValue();
    lock();
    findActive().setFlag(value, true);
    unlock();
  }

  public final void setMainEnabled(boolean value)
  {
    lock();
    // Works on the active groups, like the other setActive methods. Enabling the overlay goes
    // through setMainFlag.
    findActive().setEnabled(value);
    unlock();
  }

  /**
   * Returns the deleter's series painter only when its state is nonzero. A state of 0 throws
   * CodeException through ReflectBase.throwDefault.
   */
  private SelectionHandle obtainDeletable()
    throws CodeException
  {
    SelectionHandle handle = findDeletable();
    if (handle.getState() == 0)
      throwNoSelection();
    return handle;
  }

  private ChartElement2 findFormat(short type, int index)
    throws StyleUnits
  {
    // StyleUnits comes from the core when type and index find no sub-item. Every sub-format
    // accessor and metrics accessor passes through here.
    return this.model.findSubItem(type, index);
  }

  private PointStateSet findRowFormat(int index)
    throws StyleUnits
  {
    // The format of a row is the state set of its group. The format of a cell is the plot info of
    // its data point.
    return findRow(index).getStates();
  }

  private PointStateSet findCellFormat(int seriesIndex, int pointIndex)
    throws StyleUnits
  {
    return findCell(seriesIndex, pointIndex).getPlotInfo();
  }

  private SeriesView findCell(int seriesIndex, int pointIndex)
    throws StyleUnits
  {
    return this.model.getDataPoint(seriesIndex, pointIndex);
  }

  private ChartSeriesSet findMain()
  {
    return this.model.getOverlayUpdated();
  }

  private ChartElement4 findActive()
  {
    return this.model.getActiveGroups();
  }

  private ChartMetrics findSubFormat(short type, int index)
    throws StyleUnits
  {
    // The flag, range and ready setters all work on the metrics of the sub-item.
    return findFormat(type, index).getMetrics();
  }

  private SelectionHandle findDeletable()
  {
    return getDeleter().getSeriesPainter();
  }

  private ChartModel2 findRow(int index)
    throws StyleUnits
  {
    return this.model.getGroup(index);
  }

  private TitleLayout findSeries()
  {
    return this.model.getTitleLayoutUpdated();
  }

  private static void throwInvalidValue()
    throws StyleUnits
  {
    ReflectBase.throwUnsupported();
  }

  private static void throwNoSelection()
    throws CodeException
  {
    ReflectBase.throwDefault();
  }
}
