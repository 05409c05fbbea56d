/*
 * An abstract chart element keeps a list of groups, each an ObjectList of CellContext cells, with
 * group 0 as the primary group that gives the item count and the category values. The element
 * reaches its owner chart, data source, settings and label format through its SheetModel. reset
 * has the data source fill the groups, and appendValue and ensureSize grow a group with fresh
 * cells. Five public fields (empty, flagged, locked, ratio, ready) are recomputed by refresh and
 * copied by copy and assignFrom. The formatting methods hand a cell and an optional record to the
 * owner's applyPercentFormat.
 */
package com.mirafen.chart;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.TickLabelList;
import com.mirafen.util.TransientNode;

public abstract class ChartElement3 extends BaseValue implements ChartMetrics
{
   /**
    * The model behind this element; owner, data source, style, settings and tick data are all read
    * through it, and copy sets it from the source element's sheet through CopyUtil.copyOf.
    */
   SheetModel sheet;
   /**
    * Holds one ObjectList per group, each holding CellContext items; index 0 is the primary group.
    */
   private ObjectList groups;
   public boolean flagged;
   public boolean ready;
   public boolean locked;
   public boolean empty;
   /**
    * Filled by refresh from getOffset, an int widened to double.
    */
   public double ratio;
   
   ChartElement3(SheetModel sheet) {
      
      this.groups = new ObjectList();
      this.sheet = sheet;
   }

   protected ChartElement3(ChartElement3 element, Scope scope) {
      
      this.groups = new ObjectList();
   }

   public TransientNode copyWith(Scope scope) {
      throw new UnsupportedOperationException();
   }
   
   // *********************************************************
   // COPIER
   // *********************************************************
   public void copy(Copyable copyable, Scope scope) {
      
      // A copyable that is not a ChartElement3 makes this cast throw ClassCastException.
      ChartElement3 e = (ChartElement3)copyable;
      empty = e.empty;
      flagged = e.flagged;
      locked = e.locked;
      ratio = e.ratio;
      ready = e.ready;
      super.copy(copyable, scope);
      sheet = (SheetModel)CopyUtil.copyOf(e.sheet, scope);
   }
  
   // Interface ===================================================================

   public abstract boolean isVisible();

   public abstract boolean isSelected();

   public abstract int getSize();

   public abstract int getPosition(int i);

   public abstract int getMode();

   public abstract int getDepth(boolean flag);

   public abstract int getIndexOf(int i, boolean flag);

   public abstract short getKind();

   public abstract boolean isReversed();

   public void reset() {
      // Passes the sheet's style, its source count and the groups list to the data source, which
      // fills the groups.
      getLayout().fillRange(getStyle(), getSourceCount(), groups);
   }

   public abstract void update();

   public abstract void refreshView();

   public abstract FormulaWriter applyFormat(int point, int index, FormulaWriter fw);

   // Implementation ==============================================================

   public final boolean hasSheet()
   {
      return sheet.hasSheet();
   }

   public final short getStyle()
   {
      return sheet.getStyle();
   }

   public int getLevel() {
      return 0;
   }

   public final ObjectList getGroups() {
      return groups;
   }

   public final ObjectList getGroup(int index) {
      return (ObjectList)groups.get2(index);
   }

   /**
    * With 3 groups and an owner whose isSimpleSeries is false, the count drops to 1; with 0 or 1
    * groups the owner is not asked.
    */
   public int getSeriesCount() {
      
      int count = groupCount();
      
      if (count > 1)
         if (!getOwner().isSimpleSeries())
            count = 1;
      
      return count;
   }

   public final ObjectList getPrimaryGroup() {
      return getGroup(0);
   }

   public CellContext getCell(int groupIdx, int index) {
      ObjectList group = getGroup(groupIdx);
      // A missing group gives null instead of failing; getCellAt does no such check.
      return group == null ? null : (CellContext)group.get2(index);
   }

   public int getItemCount() {
      return itemCount();
   }

   public boolean isEmpty6() {
      return empty;
   }

   public boolean isMultiple() {
      return getSeriesCount() > 1;
   }

   public boolean isLocked() {
      return locked;
   }

   public final String toString() {
      return super.toString();
   }

   public boolean isSupported() throws CodeException {
      // Returns checkFailure from the base class.
      return checkFailure();
   }

   public void setFlagged(boolean flagged) throws CodeException {
      // Each of these setters ignores its arguments and calls throwDefault from the base class.
      throwDefault();
   }

   public void setReady(boolean ready) throws CodeException {
      throwDefault();
   }

   public void setEnabled(boolean enabled) throws CodeException {
      throwDefault();
   }

   public void setRange(double low, double high) throws CodeException {
      throwDefault();
   }

   public double getWidth() {
      return 0.0;
   }

   public TickLabelList getBorder() {
      return null;
   }

   public double measure(double x, boolean axis) {
      return 0.0;
   }

   final void appendValue(ObjectList list, double value)
   {
      // Adds one slot: from size 4, ensureSize resizes to 5 and puts a new CellContext at index 4,
      // which then takes the value.
      int oldSize = list.getSize();
      int newSize = oldSize + 1;
      ensureSize(list, newSize);
      CellContext cc = (CellContext)list.get2(oldSize);
      cc.setValue(value);
   }

   // resizes the list and fills every new empty slot with a fresh cell
   final void ensureSize(ObjectList list, int size)
   {
      int oldSize = list.getSize();
      
      if (oldSize != size)
      {
         list.resize(size, false);
         
         // Only slots past the old size are visited, so when the list shrinks the loop does not
         // run.
         for (int i=oldSize; i < size; i++)
            if (list.get2(i) == null)
               list.set(i, new CellContext());
      }
   }

   final FormulaWriter convertCell(int i, int j, FormulaWriter fw) {
      // Sends the cell with a null record, so the owner formats it without a stored format.
      return getOwner().applyPercentFormat(getCellAt(i, j), null, fw);
   }

   double toPosition(int i) {
      // Gives the 1-based position, so item 0 stands at 1.0.
      return (double)(i + 1);
   }

   int toIndex(int i) {
      return i;
   }

   final int getSourceCount() {
      return sheet.getSourceCount();
   }

   private final int groupCount() {
      return groups.getSize();
   }

   final CellContext getCellAt(int i, int j) {
      // Unlike getCell, a missing group here ends in a NullPointerException.
      return (CellContext)getGroup(i).get2(j);
   }

   final int itemCount() {
      // With no groups the count is 0; otherwise it is the size of group 0.
      return groupCount() <= 0 ? 0 : getPrimaryGroup().getSize();
   }

   final ChartCore getOwner() {
      return sheet.getChartCore();
   }

   final short getPrecision() {
      // Returns the owner's chart type as a short.
      return getOwner().getChartType();
   }

   final ChartDataSource getLayout() {
      return sheet.getDataSource();
   }

   final ThreadContext getFormatter() {
      return getOwner().getFormatContext();
   }

   CellRecord getFormatAt(int i) {
      // Goes through getCell, so a missing group 0 gives null rather than an exception.
      CellContext cc = getCell(0, i);
      return cc == null ? null : cc.getRecord();
   }

   final CellRecord getStoredFormat(int i) {
      // Goes through getCellAt, which expects group 0 to exist.
      CellContext cc = getCellAt(0, i);
      return cc == null ? null : cc.getRecord();
   }

   double getMinValue() {
      return Double.MAX_VALUE;
   }

   double getMaxValue() {
      return Double.MAX_VALUE;
   }

   final ChartGroup getSettings() {
      return sheet.group;
   }

   final ChartModel3 getTheme() {
      return getSettings().getChartModel();
   }

   CellContext resolveCell(int i, int j) {
      return getCell(i, j);
   }

   final CellContext getLastCell() {
      // Uses resolveCell, so a subclass that overrides resolveCell also changes which cell counts
      // as last.
      return resolveCell(0, itemCount() - 1);
   }

   public void refresh() {
      
      // Recomputes the five state fields: locked comes from the sheet, ratio from getOffset, and
      // the others from the private helpers below.
      empty = isHidden();
      flagged = isCollapsed();
      locked = isSheetLocked();
      ratio = getOffset();
      ready = isReadyDefault();
   }

   public final void assignFrom(ChartElement3 element)
   {
      // Copies the same five fields as copy, but leaves the sheet and base-class state as they
      // are.
      empty = element.empty;
      flagged = element.flagged;
      locked = element.locked;
      ratio = element.ratio;
      ready = element.ready;
   }

   int getOffset() {
      return 0;
   }

   private final boolean isReadyDefault() {
      return true;
   }

   private final boolean isHidden() {
      
      boolean flag = false;
      
      return flag;
   }

   private final boolean isCollapsed() {
      
      boolean flag = false;
      
      return flag;
   }

   private final boolean isSheetLocked() {
      return sheet.isLocked();
   }

   void updateSheet(boolean flag) {
      sheet.update(flag);
   }

   boolean isAvailable(int i) {
      return true;
   }

   /**
    * Set on the first initGroup call and reused after that.
    */
   static Class cellContextClass; // cached
   final void initGroup(int index)
   {
      Class cls = cellContextClass != null ? cellContextClass : (cellContextClass = com.mirafen.util.CellContext.class);
      // The index is a target count: with no groups, initGroup(2) adds two empty lists at indexes
      // 0 and 1.
      growList(groups, cls, index);
   }

   // grows the list to count groups, each a new empty list; ensureSize fills a group with cells
   private static final void growList(ObjectList list, Class cellClass, int count)
   {
      while (list.getSize() < count)
         list.addItem(new ObjectList());
   }

   private static final Class loadClass(String s)
   {
      try {
         return Class.forName(s);
      }
      catch (ClassNotFoundException ex) {
         // A missing class comes back as NoClassDefFoundError with the same message.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   final boolean isCalculated() {
      // True when the owner reports a pattern or contour chart.
      return getOwner().isPatternOrContour();
   }

   public final FormulaWriter formatCell(int cellIdx, int seriesIdx, FormulaWriter fw) {
      
      // cellIdx picks the group and seriesIdx the item; if no cell is found, the record stays null
      // and the owner gets two nulls.
      CellContext cc = resolveCell(cellIdx, seriesIdx);
      CellRecord cr = null;
      
      if (cc != null) {
         FormatBase formatBase = sheet.labelFormat;
         // The format is taken from group 0 at the requested item when the sheet format is set;
         // otherwise the sheet's pattern is used.
         cr = formatBase.isSet ? getFormatAt(seriesIdx) : formatBase.pattern;
      }
      
      return getOwner().applyPercentFormat(cc, cr, fw);
   }

   /**
    * The number in the category cell i of the first group, such as the date serial a date axis
    * places the category at; a category without a cell stands at its 1-based position.
    */
   double toValue(int i) {
      ObjectList group = groupCount() > 0 ? getPrimaryGroup() : null;
      // Indexes past group 0's size fall back to position: with 2 cells, toValue(2) gives 3.0.
      CellContext cell = group != null && i < group.getSize() ? (CellContext)group.get2(i) : null;
      return cell == null ? toPosition(i) : cell.getNumber();
   }

   /**
    * A scale without a spacing of its own (the value scale picks its units from the target count)
    * keeps the count for compute.
    */
   public void setSlotCount(int count) {
      slotTarget = count;
   }

   /**
    * Stays 10 until setSlotCount is called.
    */
   int slotTarget = 10;

   public void compute() {
      // Delegates to the subclass's update.
      update();
   }

   public boolean isSelf() {
      // True only when group 0 exists and holds at least one item.
      return itemCount() > 0;
   }

   /**
    * The axis shows tick labels unless their position (the major tick's style, as the tick record
    * gives it) is 0, none.
    */
   public final boolean hasLabels() {
      return sheet.majorTick.style != 0;
   }
}
