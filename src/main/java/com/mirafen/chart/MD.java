/*
 * Shares one instance of a message bundle per code page and maps ids to entries of a label table.
 * getInstanceFor looks first in the caller's thread context under sharedId and the code page. It
 * then looks in a static pool, guarded by that pool's lock. Only when both miss does it create an
 * instance, falling back to the plain constructor if creation fails. The result is stored in the
 * pool and in the thread context.
 */
package com.mirafen.chart;

import com.mirafen.util.KeyedEntryList;
import com.mirafen.util.KeyedEntry;
import com.mirafen.util.ThreadContext;

public class MD extends com.mirafen.util.MessageBundle
  implements com.mirafen.util.MessageSource
{
  protected static final String[] resourceKeys = { "rscSeriesFormat", "rscPointFormat", "rscPointValueFormat", "rscMoveFormat", "rscResizeFormat", "rscDataLabelFormat", "rscTrendLineFormat", "rscTrendLineTipFormat", "rscErrorBarsFormat", "rscChart", "", "rscChartTitle", "rscLegend", "rscLegendItem", "rscDataLabel", "rscDropLines", "rscSeriesLines", "rscHighLowLines", "rscMajorGridLines", "rscMinorGridLines", "rscDataLabelLines", "rscValueAxis", "rscCategoryAxis", "rscCategoryLabels", "rscSeriesAxis", "rscTimeAxis", "rscAxisTitle", "", "rscDownBars", "rscInvalidData", "", "rscLinear", "rscPolynomial", "rscExponential", "rscLogarithmic", "rscPower", "rscMovingAverage", "", "rscFloor", "rscWalls", "rscOther", "", "rscPTFieldData", "rscPTFieldPage", "rscPTFieldSeries", "rscUndoFormatChart", "rscUndoClear", "rscUndoAddTrendLine", "rscUndoRemoveTrendLine", "rscUndoUnExplode", "rscUndoChangePosition", "rscUndoAutoLayout", "rscUndoReset", "rscCustomText0", "rscCustomText1", "rscCustomText2", "rscCustomText3", "rscCustomText4", "rscCustomText5", "rscCustomText6", "rscCustomText7", "rscCustomText8", "rscCustomText9", "rscCustomText10", "rscCustomText11", "rscCustomXML0", "rscCustomXML1", "rscCustomXML2", "rscCustomXML3", "rscCustomXML4", "rscCustomXML5", "rscCustomXML6", "rscCustomXML7", "rscCustomXML8", "rscCustomXML9", "rscCustomXML10", "rscCustomXML11" };
  protected static final String[] emptyKeys = new String[0];
  private static final String[] labels = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

  public final String lookup(int id)
  {
    // A negative index from findIndex means no match and yields null; any other index selects the
    // matching entry of labels.
    int i = findIndex(id, 1073741824);
    return i >= 0 ? labels[i] : null;
  }

  public MD()
  {
    // Every instance passes the same class-wide id to the superclass.
    super(sharedId);
  }
  /**
   * Allocated once when the class initializes; getInstanceFor also uses it as the key for
   * thread-context lookups.
   */
  private static int sharedId = allocateId();

  // shared instances, one per code page
  private static KeyedEntryList pool = new KeyedEntryList(4);

  public static final MD getInstance(ThreadContext thread)
  {
    // A null thread passes 0, which getInstanceFor replaces with the default code page.
    return getInstanceFor(thread, thread != null ? thread.getCodePage() : 0);
  }

  public static final MD getInstanceFor(ThreadContext thread, int version)
  {
    if (version == 0) {
      version = com.mirafen.util.CodePageUtil.getDefaultCode();
    }
    MD e = null;
    // The thread-context cache is read without locking, so a hit never contends on the pool.
    KeyedEntry be = thread != null ? thread.findExact(sharedId, 0, version) : null;
    if (be == null) {
      synchronized (pool)
      {
        be = pool.findByPair(0, version);
        if (be == null) {
          try {
            e = (MD)secondaryBundle.instantiate(mdClass == null ? MD.mdClass  = MD.class : mdClass, version);
          }
          catch (Throwable t) {
            // Any Throwable from instantiate, errors included, falls back to the plain
            // constructor, so a bundle is always returned.
            e = new MD();
          }
          e.type = version;
          pool.add(e);
        }
        else
          e = (MD)be;
      }
      // Registering the instance here lets later calls on the same thread return at the
      // thread-context lookup above.
      if (thread != null) thread.add(e);
    }
    else
      e = (MD)be;
    return e;
  }

  static final Class loadClass(String name) {
    try {
      return Class.forName(name); } catch (ClassNotFoundException ex) {
      // The checked exception becomes an unchecked error that keeps the original message.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Filled with MD.class the first time a pool miss needs to create an instance.
   */
  static Class mdClass;
}
