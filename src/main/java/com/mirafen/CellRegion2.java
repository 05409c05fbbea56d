/*
 * Keeps a list of CellArea ranges for one sheet and offers adding, merging, subtracting, searching
 * and text output over that list. Every add goes through addCellWith, which places the bounds in
 * the shared probe and lets mergeRegion absorb them according to a Direction. Direction.NONE
 * always appends a new range, while the other modes merge enclosing or touching ranges. When sheet
 * is set, getCell and getCellRaw widen a range to the sheet's merged area at its top-left corner.
 * Because probe is shared scratch state, overlapping calls on one instance interfere with each
 * other.
 */
package com.mirafen;

import java.util.Iterator;
import sheet.format.ParserBase;

 /**
  * This class provides support for working with non-contiguous cell selections on one sheet.
  * <p>
  *	A {@link CellRegion2} holds the addresses of several {@link CellArea} objects.
  */
 public class CellRegion2 extends com.mirafen.util.BaseValue implements com.mirafen.util.Copyable2 {
	   /**
	    * The list is owned by this region, but getRanges hands it out directly, so callers can
	    * change it without any merging.
	    */
	   private final RegionList ranges; 
	   /**
	    * When this field is null, getCell and getCellRaw skip the merged-area lookup.
	    */
	   public AxisMetrics sheet;
	   
	   /**Конструктор по умолчанию
	    */
	   public CellRegion2() {
		  ranges = new RegionList();
	      probe = new CellArea();
	   }
	 
	   /**Конструктор копирования
	    */
	   public CellRegion2(final CellRegion2 other) {
		   ranges = new RegionList();
		   probe = new CellArea();
		   // The fields are created first because copy clears and fills them.
		   copy(other);
	   }
	   
	   private final transient CellArea probe;

	   /**Присоединить дополнительный диапазон ячеек к существующему набору диапазонов.
	    */
	   public void addRange(final int par1, final int par2, final int par3, final int par4) {
	      // NONE mode appends the range even when it overlaps or encloses existing ones.
	      addCellWith(par1, par2, par3, par4, Direction.NONE);
	   }

	   /**Присоединить диапазоны ячеек из дополнительного набора диапазонов к существующему набору диапазонов.
	    * Смежные диапазоны не объединяются в одно простраство. 
	     */
	   public final void addAll(final CellRegion2 avaluecellref) {
	      addAllMode(avaluecellref, Direction.NONE);
	   }

	   public final void addAllMode(final CellRegion2 cellrefvalue, final Direction i) {
		  // Ranges are read raw with getRange, so merged-area widening does not apply here. The
		  // count is read once, before any range is added.
		  int count = cellrefvalue.cellCount();
		  for (int j = 0; j < count; j++)
		    addGd(cellrefvalue.getRange(j), i);
	   }
	   
	   public final CellArea addGd(final CellArea gridbounds, final Direction comparemode) {
	      // Returns null when the area was merged into an existing range instead of being stored.
	      return addCellWith(gridbounds.getFirstRow(), gridbounds.getFirstCol(), gridbounds.getLastRow(), gridbounds.getLastCol(), comparemode);
	   }

	   public final void addSpan(final GridPoint gridpoint, final GridPoint gridpoint1) {
	      addCellWith(gridpoint.getRow(), gridpoint.getColumn(), gridpoint1.getRow(), gridpoint1.getColumn(), Direction.NONE);
	   }

	   public void clear() {
		   ranges.clear();
	   }

	   public final void copy(final CellRegion2 range) {
		  // The stored ranges become new objects with the other region's bounds, added in NONE
		  // mode.
		  clear();
	      sheet = range.sheet;
	      addAll(range);
	   }

	   /**Количество диапазонов в ссылке на область ячейки.
	     */
	   public final int size() {
	      return ranges.getSize();
	   }

	   /**Количество диапазонов в ссылке на область ячейки.
	     * @see #size
	     * @see #getCell
	     * @see #getCellFor(CellArea)
	     */
	   public final int cellCount() {
	      return ranges.getSize();
	   }

	   /**Get the <code>n'th</code> contiguous range in this CellArea.
	    * A merged area of the sheet that differs from the range is returned instead.
	    * @see #cellCount
	    */
	   public final CellArea getCell(final int par1) {
	      final CellArea range;
		  // An empty region returns null for any index. Otherwise, an index out of range is
		  // handled by RegionList.get.
		  if(ranges.getSize() == 0)
		    return null;

	      range = ranges.get(par1);

	      CellArea copyRange = new CellArea(range);
	      if (sheet != null) {
	    	  CellArea merged = sheet.getMergedRange(copyRange.getFirstRow(), copyRange.getFirstCol());
	    	  // If the sheet has a merged area at the range's top-left whose bounds differ from
	    	  // the range, that merged area is returned. For example, a single cell at row 0,
	    	  // column 0 inside a merged block of rows 0 to 1 and columns 0 to 1 yields that whole
	    	  // block.
	    	  if (merged != null && !merged.hasBounds(copyRange.getFirstRow(), copyRange.getFirstCol(), copyRange.getLastRow(), copyRange.getLastCol()))
	    		  return merged;
	      }

	      // Otherwise the stored object itself is returned, not the copy, so changes made by the
	      // caller alter the region.
	      return range;
	   }

	   
	   /**
	    * Performs the same lookup as getCell, but without the empty-region check.
	    */
	   public CellArea getCellRaw(final int par1) {
		 CellArea range;
		 range = ranges.get(par1);

	      CellArea copyRange = new CellArea(range);
	      if (sheet != null) {
	    	  CellArea merged = sheet.getMergedRange(copyRange.getFirstRow(), copyRange.getFirstCol());
	    	  if (merged != null && !merged.hasBounds(copyRange.getFirstRow(), copyRange.getFirstCol(), copyRange.getLastRow(), copyRange.getLastCol()))
	    		  return merged;
	      }

	      return range;
	   }

	   /**Возвращает ссылку на ячейку в естественном формате текстовой строки.
	    * @see #addAll(CellRegion2)
	    * @see #normalizeAll()
	    * @param sa if its low byte is zero, ranges are separated by a comma, else by the platform list separator.
	     */
	   public final com.mirafen.util.CharBuffer toText(final int sa) {
	      int i = this.size();
	      com.mirafen.util.CharBuffer charbuffer = new com.mirafen.util.CharBuffer();
	      writeRefs(i, this, charbuffer, false, null, sa);
	      return charbuffer;
	   }

	   public static final void writeRefs(final int i, final CellRegion2 region, final com.mirafen.util.CharBuffer charbuffer, final boolean flag, final AxisMetrics axismetrics, final int j) {
	      // Only the low byte of j is tested: 0x100 still gives a comma, while 1 gives the current
	      // parser's list separator.
	      char c = (j & 0xff) == 0?',':ParserBase.current().listSeparator;
	      // Any earlier content of the buffer is discarded.
	      charbuffer.clear();
	      for (int l = 0; l < i; l++) {
	         // getCell is used, so merged areas are written in place of the stored ranges.
	         CellArea range = region.getCell(l);
	         if (charbuffer.length != 0)
	        	 charbuffer.appendChar(c);

	         // With a sheet given, each range is prefixed with that sheet's name and '!'.
	         if (axismetrics != null ) {
	        	 charbuffer.appendString(axismetrics.getName());
	        	 charbuffer.appendChar('!');
	         }

	         int i0 = range.getFirstRow();
	         int i1 = range.getFirstCol();
	         if (flag)
	        	 charbuffer.appendChar('$');
	         Workbook.appendColumnName(i1, charbuffer);
	         if (flag)
	        	 charbuffer.appendChar('$');
	         // Rows are written 1-based, so row index 4 appears as 5. With flag set, '$' is placed
	         // before both the column name and the row.
	         charbuffer.appendInt(i0 + 1);
	         // A single cell is written without a ':' part.
	         if (!range.isSingleCell()) {
	            charbuffer.appendChar(':');
	            int i2 = range.getLastRow();
	            int i3 = range.getLastCol();
	            if (flag)
	               charbuffer.appendChar('$');
	            Workbook.appendColumnName(i3, charbuffer);
	            if (flag)
	            	charbuffer.appendChar('$');
	            charbuffer.appendInt(i2 + 1);
	         }
	      }

	   }

	   public final void setSheetRange(final AxisMetrics axis2, final int row1, final int col1, final int row2, final int col2) {
	      sheet = axis2;
	      ranges.clear();
	      // Whatever was stored before is replaced by exactly one range.
	      allocateCell().setBounds(row1, col1, row2, col2);
	   }

	   public final String toString() {
	      StringBuffer stringbuffer = new StringBuffer();
	      int i = cellCount();

	      for (int j = 0; j < i; j++) {
	         if (j > 0)
	        	 stringbuffer.append(";");
	         stringbuffer.append(getCell(j));
	      }

	      // A fixed placeholder is written when there are no ranges.
	      if (stringbuffer.length() == 0)
	    	  stringbuffer.append("EMPTY REGION");

	      return stringbuffer.toString();
	   }

	   public final boolean containsCell(final int row, final int col) {
	      // The cell is checked as a one-cell area against every range.
	      return overlapsBounds(row, col,  row, col);
	   }

	   /**Объединяет все смежные диапазоны ссылок на ячейки, если возможно.
	     */
	   public final void normalizeAll() {
	      applyModeToAll(Direction.ADJACENT);
	   }

	   public final void applyModeToAll(final Direction comparemode) {
	      if (cellCount() > 1 && comparemode != Direction.NONE) {
	         // cellCount is re-read on every pass because merges remove ranges during the loop.
	         for (int i = 0; i < cellCount(); i++)
	            mergeRegion(getCell(i), comparemode);

	      }
	   }
	   

	   /**Merges the range into the ranges of this region where the mode allows it.
	    * Returns true if the range was absorbed by an existing range.
	     */
	   public final boolean mergeRegion(final CellArea range, final Direction mode) {
	      // Scans for another range related to the current one. If that range encloses current,
	      // current is dropped from the list and the result becomes null. If current encloses it,
	      // or the mode is not NESTED and the two are adjacent, the other range grows to their
	      // union, current is removed, and the scan restarts from the merged range. Example with
	      // ADJACENT: a stored range of rows 0-4 and columns 0-2 plus a probe of rows 5-9 and
	      // columns 0-2 grows to rows 0-9, and the method returns true. NONE mode and an empty
	      // list both return false.
	      boolean flag = false;
	      if (cellCount() > 0 && mode != Direction.NONE) {
	         CellArea current = range;
	         boolean changed = true;

	         while (changed) {
	            changed = false;
	            Iterator iterator = ranges.iterator();

	            while (iterator.hasNext()) {
	               CellArea other = (CellArea) iterator.next();
	               if (other != current) {
	                  if (!other.encloses(current)) {
	                     if (!current.encloses(other) && (mode == Direction.NESTED || !adjacentHorizontally(current, other) && !adjacentVertically(current, other)))
	                        continue;

	                     other.union(current);
	                     if (ranges.contains(current))
	                        removeCell(current);

	                     current = other;
	                     changed = true;
	                     break;
	                  }

	                  if (ranges.contains(current))
	                     removeCell(current);

	                  current = null;
	                  break;
	               }
	            }
	         }

	         // True whenever the original range was absorbed or merged, that is, when current no
	         // longer refers to it.
	         return current != range;
	      }

	      return flag;
	   }

	   protected void removeCell(final CellArea avaluecellrange) {
		   ranges.remove(avaluecellrange);
	   }

	   private static boolean adjacentHorizontally(final CellArea avaluecellrange, final CellArea second) {
	      // Requires the same column span and an intersection with this range extended by one row
	      // above and one row below, clamped to 0 to 1073741823. Overlapping ranges therefore also
	      // count.
	      return avaluecellrange.getFirstCol() == second.getFirstCol() && avaluecellrange.getLastCol() == second.getLastCol() && second.intersects(Math.max(0, avaluecellrange.getFirstRow() - 1), avaluecellrange.getFirstCol(), Math.min(avaluecellrange.getLastRow() + 1, 1073741823), avaluecellrange.getLastCol());
	   }

	   private static boolean adjacentVertically(final CellArea gridbounds, final CellArea second) {
	      // Requires the same row span and an intersection with this range extended by one column
	      // on each side, clamped to 0 to 32767.
	      return gridbounds.getFirstRow() == second.getFirstRow() && gridbounds.getLastRow() == second.getLastRow() && second.intersects(gridbounds.getFirstRow(), Math.max(0, gridbounds.getFirstCol() - 1), gridbounds.getLastRow(), Math.min(gridbounds.getLastCol() + 1, 32767));
	   }

	   public final boolean containsGd(final CellArea avaluecellref) {
	      // Relies on the list's indexOf, so the match follows CellArea equality, not overlap.
	      return ranges.indexOf(avaluecellref) >= 0;
	   }

	   /**Удаление всех ссылок на ячейки в диапазоне указанных координат из этого набора диапазонов.
	    * <p>
	    * This effectively leaves holes in the region.
	     */
	   public final void subtract(final CellArea gridbounds) {
	      // With flag false, every intersecting range is clipped, not only exact matches.
	      this.clipAgainst(gridbounds, false);
	   }

	   /**Removes the area from the ranges of this region; with flag set, only a range equal to the area is removed.
	    */
	   protected final void clipAgainst(final CellArea gridbounds, final boolean flag) {
	      CellArea range = new CellArea();

	      for (int i = 0; i < this.cellCount(); i++) {
	         CellArea item = this.getRange(i);
	         // An exact match is removed and the scan stops there.
	         if (gridbounds.sameAs(item)) {
	            this.removeCell(item);
	            break;
	         }

			// With flag set, only exact matches are removed and partial overlaps stay.
			if (!flag && range.setIntersection(gridbounds, item)) {
	            this.removeCell(item);
	            // A range fully inside the area is simply dropped. Otherwise the parts returned by
	            // item.subtract are appended in NONE mode, skipping any part equal to the
	            // intersection.
	            if (!gridbounds.encloses(item)) {
	               RegionList regionlist = item.subtract(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	               
	               
	               int end = regionlist.getSize();
	               for (int j = 0; j < end; j++) {
	                  CellArea piece = regionlist.get(j);
	                  if (!piece.sameAs(range))
	                	  getCellFor(piece);
	               }
	            }
	            // Stepping back one index compensates for the removal, so the range that moved
	            // into this slot is checked too.
	            i--;
	         }
	      }
	   }

	   public CellArea getCellFor(final CellArea gd) {
	      return addCellWith(gd.getFirstRow(), gd.getFirstCol(), gd.getLastRow(), gd.getLastCol(), Direction.NONE);
	   }

	   public final CellArea addCellWith(final int row1, final int col1, final int row2, final int col2, final Direction mode) {
		  CellArea range;
	      // The probe is never stored itself. On a merge the method returns null; otherwise a new
	      // range receives the bounds.
	      this.probe.setBounds(row1, col1, row2, col2);

	      if (this.mergeRegion(this.probe, mode)) {
	         range = null;
	      } else {
	    	  range = allocateCell();
	    	  range.setBounds(row1, col1, row2, col2);
	      }
	      return range;
	   }

	   private CellArea allocateCell() {
	      final CellArea range;

	      // createCell is protected, so subclasses decide which CellArea type is stored.
	      range = createCell();
	      ranges.add(range);

	      return range;
	   }

	   protected CellArea createCell() {
		   return new CellArea();
	   }

	   public final RegionList getRanges() {
	      return ranges;
	   }

	   public final void appendGd(final CellArea gd) {
	      // The caller's object is stored as it is, with no copy and no merge.
	      ranges.add(gd);
	   }

	   public final CellArea getRange(final int par1) {
	      return  ranges.get(par1);
	   }


	  public final CellArea selectRange(final int par1, final int par2, final int par3, final int par4) {
	      // Keeps the current sheet and replaces every range with one.
	      return selectRangeOn(sheet, par1, par2, par3, par4);
	   }

	   public final CellArea selectRangeOn(final AxisMetrics axis, final int par1, final int par2, final int par3, final int par4) {
		// Replaces both the sheet and all ranges, and returns the stored range, so edits to it
		// change the region.
		sheet = axis;
		ranges.clear();
	    CellArea range;

	    range = allocateCell();
	    range.setBounds(par1, par2, par3, par4);
	      return range;
	   }

	   public final boolean containsAnyGd(final CellArea gridbounds) {
	      return overlapsBounds(gridbounds.getFirstRow(), gridbounds.getFirstCol(), gridbounds.getLastRow(), gridbounds.getLastCol());
	   }

	   /**
	    * True as soon as one range covers the given bounds; an empty region gives false.
	    */
	   public final boolean overlapsBounds(final int row1, final int col1, final int row2, final int col2) {
	      int i = cellCount();
	      for (int j = 0; j < i; j++) {
	         if (ranges.get(j).covers(row1, col1, row2, col2))
	            return true;
	      }
	      return false;
	   }

	   /**
	    * True as soon as any single range intersects the given bounds; an empty region gives
	    * false.
	    */
	   public final boolean containsAllCells(final int row1, final int col1, final int row2, final int col2) {
	      int i = cellCount();
	      for (int j = 0; j < i; j++) {
	         if (ranges.get(j).intersects(row1, col1, row2, col2))
	            return true;
	      }
	      return false;
	   }

	   public final CellArea unionGd()
	   {
	      // An empty region yields the single cell at row 0, column 0. The result is the shared
	      // probe, which the next add or union call overwrites.
	      probe.setCell(0, 0);
	      int i = cellCount();
	      for (int j = 0; j < i; j++)
	      {
	         CellArea gridbounds = this.getRange(j);
	         if (j == 0)
	        	 probe.copy(gridbounds);
	         else
	        	 probe.union(gridbounds);
	      }
	      return probe;
	   }

	   public final void copy(final com.mirafen.util.BaseValue basevalue, final com.mirafen.util.Scope scope) {
	      // Unlike copy(CellRegion2), this keeps the current sheet when the other has none, and it
	      // copies each range with the given scope into a new createCell object, without merging.
	      super.copy(basevalue, scope);
	      CellRegion2 other = (CellRegion2) basevalue;
	      
	      clear();
	      
	      if (other.sheet != null)
	         sheet = other.sheet;
	      int i = other.cellCount();
	      for (int j = 0; j < i; j++) {
	         CellArea range2 = other.ranges.get(j);
	         CellArea range = this.createCell();
	         range.copy((com.mirafen.util.Copyable) range2, scope);
	         this.ranges.add(range);
	      }
	   }

	 }
