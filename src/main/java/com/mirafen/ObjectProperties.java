package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * Serves cell properties
 */

public class ObjectProperties extends BaseValue
   implements PropertyHolder
{

   /**
    * Cell value can be automatically reduced to fit in cell.
    */
   public boolean shrinkToFit;

   /**
    * Cell text can be wrapped.
    */
   public boolean wrapText;

   /**
    * Cell text can automatically fit column widths.
    */
   public boolean fitText;

   /**
    * The group index.
    */
   public short group;

   /**
    * The cell will issue recalculations on changes.
    */
   public boolean recalc;

   /**
    * The cell value may overflow into neighbouring cells.
    */
   public boolean overflow;

   /**
    * Flag indicating the cell data are dirty.
    */
   public boolean dirty;

   /**
    * Cell protection is on.
    */
   public boolean protectedCells;

   /**
    * The cells can be selected/deselected with mouse.
    */
   public boolean selectable;

   /**
    * Drawings within the cell are locked.
    */
   public boolean shapeLocked;

   /**
    * The cell can be printed.
    */
   public boolean printable;

   /**
    * The cell is visible.
    */
   public boolean visible;

   /**
    * The cell is frozen.
    */
   public boolean frozen;

   /**
    * Drawing object is locked
    */
   public boolean locked;

   /**
    * Row height adjusts automatically.
    */
   public boolean autoHeight;

   /**
    * Text is in italics.
    */
   public boolean italic;

   /**
    * The cell is merged.
    */
   public boolean merged;

   /**
    * Text is bold.
    */
   public boolean bold;

   /**
    * Text is underlined.
    */
   public boolean underline;

   /**
    * Text is struck through.
    */
   public boolean strike;

   /**
    * Indicates whether the drawings within the cell are enabled
    */
   public boolean enabled;

   /**
    * Indicates whether printing of the gridlines are allowed.
    */
   public boolean printGrid;

   /**
    * Indicates whether gridlines will display
    */
   public boolean showGridLines;

   /**
    * The left padding
    */
   public int leftPad;

   /**
    * The preferred text alignment
    */
   public short styleA;

   /**
    * The bottom padding
    */
   public int bottomPad;

   /**
    * The preferred row alignment
    */
   public short styleB;

   /**
    * The right padding
    */
   public int rightPad;

   /**
    * The top padding
    */
   public int topPad;

   /**
    * The preferred column alignment
    */
   public short styleC;

   /**
    * The text indentation.
    */
   public int indent;

   public int top;

   /**
    * The starting row within the merged area
    */
   public int minRow;

   /**
    * The ending row within the merged area
    */
   public int maxRow;

   /**
    * The starting column within the merged area
    */
   public int minCol;

   /**
    * The ending column within the merged area
    */
   public int maxCol;

   /**
    * The line width of cell drawing objects
    */
   public int lineWeight;

   /**
    * Drawing attributes.
    */
   public DrawAttributes drawAttributes;

   /**
    * Spare value.
    */
   public int spare;

   AxisMetrics sheet;
   BookView observer;

   private int flags;
   private int layer;

   /**
    * Per-cell property bag. Setters report changes through notifyChanged; direct field writes do
    * not.
    */
   public ObjectProperties()
   {
      this(null);
   }

   public ObjectProperties(AxisMetrics sheet)
   {
      this(sheet, null);
   }

   public ObjectProperties(AxisMetrics sheet, BookView observer)
   {
      this.sheet = sheet;
      this.observer = observer;

      this.drawAttributes = new DrawAttributes(this);
   }

   public final void flush2()
   {
      drawAttributes.reset();
   }

   /**
    * Copies every field including flags and layer; drawAttributes is copied into this object's own
    * instance, not shared.
    */
   public final void copy(ObjectProperties cell)
   {

      overflow = cell.overflow;
      recalc = cell.recalc;
      printGrid = cell.printGrid;
      frozen = cell.frozen;
      dirty = cell.dirty;
      showGridLines = cell.showGridLines;
      protectedCells = cell.protectedCells;
      locked = cell.locked;
      bold = cell.bold;
      visible = cell.visible;
      selectable = cell.selectable;
      underline = cell.underline;
      printable = cell.printable;
      shapeLocked = cell.shapeLocked;
      fitText = cell.fitText;
      strike = cell.strike;
      shrinkToFit = cell.shrinkToFit;
      italic = cell.italic;
      enabled = cell.enabled;
      wrapText = cell.wrapText;
      merged = cell.merged;
      autoHeight = cell.autoHeight;
      styleB = cell.styleB;
      styleA = cell.styleA;
      styleC = cell.styleC;
      minRow = cell.minRow;
      minCol = cell.minCol;
      maxRow = cell.maxRow;
      maxCol = cell.maxCol;
      bottomPad = cell.bottomPad;
      spare = cell.spare;
      top = cell.top;
      topPad = cell.topPad;
      leftPad = cell.leftPad;
      rightPad = cell.rightPad;
      group = cell.group;
      lineWeight = cell.lineWeight;
      indent = cell.indent;

      drawAttributes.copy(cell.drawAttributes);
      selection.copy(cell.selection);
      scrollTop = cell.scrollTop;
      scrollLeft = cell.scrollLeft;
      drawMode = cell.drawMode;
      doubleSize = cell.doubleSize;
      showOutline = cell.showOutline;

      flags = cell.flags;
      layer = cell.layer;
   }

   /**
    * Gets the line weight.
    */
   public final int getLineWeight()
   {
      return lineWeight;
   }

   /**
    * Gets the text indentation.
    */

   public final int getIndent()
   {
      return indent;
   }

   public final int getFixedRow()
   {
      return top;
   }

   public final int getFixedRows()
   {
      return leftPad;
   }

   public final int getFixedCol()
   {
      return topPad;
   }

   public final int getFixedCols()
   {
      return rightPad;
   }

   public final int getMaxRow()
   {
      return maxRow;
   }

   public final int getMaxCol()
   {
      return maxCol;
   }

   public final int getMinRow()
   {
      return minRow;
   }

   public final int getMinCol()
   {
      return minCol;
   }

   /**
    * Gets the group index.
    */
   public final int getViewScale()
   {
      return group;
   }

   /**
    * Raises minRow to top + leftPad when leftPad is non-zero, then caps the result at maxRow.
    * Example: minRow 0, top 5, leftPad 3, maxRow 6 gives 6.
    */
   final public int effectiveMinRow()
   {
      int startRow = minRow;
      if (leftPad != 0 && startRow < top + leftPad) {
         startRow = top + leftPad;
      }
      if (startRow > maxRow) {
         startRow = maxRow;
      }
      return startRow;
   }

   /**
    * Same rule for columns using topPad + rightPad, capped at maxCol.
    */
   final public int effectiveMinCol()
   {
      int minCol = this.minCol;
      if (rightPad != 0 && minCol < topPad + rightPad) {
         minCol = topPad + rightPad;
      }
      if (minCol > maxCol) {
         minCol = maxCol;
      }
      return minCol;
   }

   /**
    * The preferred text alignment.
    */
   public final short getShowSelections()
   {
      return styleA;
   }

   /**
    * The preferred row alignment.
    */
   public final short getShowHScrollBar()
   {
      return styleB;
   }

   /**
    * The preferred col alignment.
    */
   public final short getShowVScrollBar()
   {
      return styleC;
   }

   /**
    * Drawing attributes.
    */
   public final DrawAttributes getDrawAttributes()
   {
      return drawAttributes;
   }

   /**
    * Restores the properties to their default values.
    */

   public final void setDefaults()
   {

      flush2();

      overflow = false;
      recalc = true;
      printGrid = true;
      frozen = true;
      dirty = true;
      showGridLines = true;
      protectedCells = false;
      locked = false;
      bold = true;
      visible = true;
      selectable = true;
      underline = true;
      printable = true;
      shapeLocked = true;
      fitText = true;
      strike = true;
      shrinkToFit = true;
      italic = false;
      enabled = true;
      wrapText = true;
      merged = false;
      autoHeight = true;
      styleB = 2;
      styleA = 2;
      styleC = 2;

      minRow = 0;
      minCol = 0;
      maxRow = 255;
      maxCol = 65535;

      bottomPad = 0;
      spare = 0;
      top = 0;
      topPad = 0;
      leftPad = 0;
      rightPad = 0;

      group = 100;
      lineWeight = 1;
      indent = 2;

      flags = -1;
      layer = -1;
   }

   /**
    * Retrieves whether the cell contents are to be auto-sized by fitting text within the cell.   
    */
   public final boolean isAllowResize()
   {
      return fitText;
   }

   /**
    * Retrieves whether the cell contents are to be wrapped within the cell.
    */
   public final boolean isAllowInCellEditing()
   {
      return wrapText;
   }

   /**
    * Retrieves whether the cell contents shall be auto-fitted within the cell.
    */
   public final boolean isAllowTabs()
   {
      return shrinkToFit;
   }

   /**
    * Returns true if text is displayed in italics.
    */
   public final boolean isShowFormulas()
   {
      return italic;
   }

   /**
    * Retrieves whether the cell is visible.
    */
   public final boolean isShowRowHeading()
   {
      return visible;
   }

   /**
    * Retrieves whether the cell is printable.
    */
   public final boolean isShowColHeading()
   {
      return printable;
   }

   /**
    * Retrieves whether the drawings within this cell are locked.
    */
   public final boolean isAllowEditHeaders()
   {
      return shapeLocked;
   }

   /**
    * Retrieves whether this cell can be selected by mouse.
    */
   public final boolean isAllowSelections()
   {
      return selectable;
   }

   /**
    * Retrieve whether drawings within this cell are enabled. 
    */
   public final boolean isAllowObjSelections()
   {
      return enabled;
   }

   /**
    * Returns true if text in this cell is displayed in boldface.
    */
   public final boolean isAllowArrows()
   {
      return bold;
   }

   /**
    * Returns true if the cell text is underlined.
    */
   public final boolean isAllowAutoFill()
   {
      return underline;
   }

   /**
    * Returns true if the cell text is struck through.
    */
   public final boolean isAllowDelete()
   {
      return strike;
   }

   /**
    * Returns true if auto-height is enabled.
    */
   public final boolean isAllowFillRange()
   {
      return autoHeight;
   }

   /**
    * Returns whether the cell is merged.
    */
   public final boolean isRowMode()
   {
      return merged;
   }

   /**
    * Retrieves whether the cell is frozen.
    */
   public final boolean isAllowMoveRange()
   {
      return frozen;
   }

   /**
    * Gets the value defining whether the cell value may overflow into another cell.
    */
   public final boolean isOverflow()
   {
      return overflow;
   }

   /**
    * Retrieves whether the cell will be recalculated upon data changes.
    */
   public final boolean isAllowFormulas()
   {
      return recalc;
   }

   /**
    * Gets whether gridlines may be printed.
    */
   public final boolean isShowZeroValues()
   {
      return printGrid;
   }

   /**
    * Retrieves whether the cell's values are dirty.
    */
   public final boolean isEnterMovesDown()
   {
      return dirty;
   }

   /**
    * Does nothing without an observer; with one, it also marks the workbook unsaved when a sheet
    * is set.
    */
   private void notifyChanged()
   {
      if (observer != null) {
         if (sheet != null) {
            sheet.getWorkbook().setModified(true);
         }

         observer.scrollTo(8, 0);
      }

   }

   /**
    * Defines whether the cell contents are to be auto-sized by fitting text within the cell.
    */
   public final void setAllowResize(boolean value)
   {
      this.fitText = value;

      notifyChanged();
   }

   /**
    * Defines whether the cell contents are to be wrapped within the cell.
    */
   public final void setAllowInCellEditing(boolean value)
   {
      this.wrapText = value;

      notifyChanged();
   }

   /**
    * Defines whether the cell contents shall be auto-fitted within the cell.
    */
   public final void setAllowTabs(boolean value)
   {
      this.shrinkToFit = value;

      notifyChanged();
   }

   /**
    * Sets whether text is displayed in italics.
    */
   public final void setShowFormulas(boolean value)
   {
      this.italic = value;

      notifyChanged();
   }

   /**
    * Sets whether the cell is visible.
    */
   public final void setShowRowHeading(boolean value)
   {
      this.visible = value;

      notifyChanged();
   }

   /**
    * Sets whether the cell is printable.
    */
   public final void setShowColHeading(boolean value)
   {
      this.printable = value;

      notifyChanged();
   }

   /**
    * Sets whether drawings within the cell are locked.
    */
   public final void setAllowEditHeaders(boolean value)
   {
      this.shapeLocked = value;

      notifyChanged();
   }

   /**
    * Sets whether this cell can be selected by mouse.
    */
   public final void setAllowSelections(boolean value)
   {
      this.selectable = value;

      notifyChanged();
   }

   /**
    * Sets whether drawings within this cell are enabled.
    */
   public final void setAllowObjSelections(boolean value)
   {
      this.enabled = value;

      notifyChanged();
   }

   /**
    * Sets whether text is displayed in boldface.
    */
   public final void setAllowArrows(boolean value)
   {
      this.bold = value;

      notifyChanged();
   }

   /**
    * Sets whether the content is underlined.
    */
   public final void setAllowAutoFill(boolean value)
   {
      this.underline = value;

      notifyChanged();
   }

   /**
    * Sets whether the content is struck through.
    */
   public final void setAllowDelete(boolean value)
   {
      this.strike = value;

      notifyChanged();
   }

   /**
    * Defines the line weight.
    */
   public final void setLineWeight(int value)
   {
      lineWeight = value;

      notifyChanged();
   }

   /**
    * Sets whether automatic resizing of rows is allowed.
    */
   public final void setAllowFillRange(boolean value)
   {
      this.autoHeight = value;

      notifyChanged();
   }

   /**
    * Sets the text indentation.
    */
   public final void setIndent(int value)
   {
      this.indent = value;

      notifyChanged();
   }

   public final void setFixedRow(int value)
   {
      this.top = value;

      notifyChanged();
   }

   /**
    * Sets the left padding for this cell.
    */
   public final void setFixedRows(int value)
   {
      this.leftPad = value;

      notifyChanged();
   }

   /**
    * Sets the top padding for this cell.
    */
   public final void setFixedCol(int value)
   {
      this.topPad = value;

      notifyChanged();
   }

   /**
    * Sets the right padding for this cell.
    */
   public final void setFixedCols(int value)
   {
      this.rightPad = value;

      notifyChanged();
   }

   /**
    * Defines the maximum row for a merged cell.
    */
   public final void setMaxRow(int value)
   {
      this.maxRow = value;

      notifyChanged();
   }

   /**
    * Defines the maximum column for a merged cell.
    */
   public final void setMaxCol(int value)
   {
      this.maxCol = value;

      notifyChanged();
   }
   /**
    * Defines the minimum row for a merged cell.
    */
   public final void setMinRow(int value)
   {
      this.minRow = value;

      notifyChanged();
   }
   /**
    * Defines the minimum column for a merged cell.
    */

   public final void setMinCol(int value)
   {
      this.minCol = value;

      notifyChanged();
   }
   /**
    * Defines whether this cell is merged.
    */

   public final void setRowMode(boolean value)
   {
      if (merged != value) {
         merged = value;
         if (value) {
            drawAttributes.clearFill();
         }

         notifyChanged();
      }
   }

   /**
    * Defines the group index.
    */
   public final void setViewScale(int group)
   {
      this.group = (short) group;

      notifyChanged();
   }

   /**
    * Defines whether the cell is frozen.
    */
   public final void setAllowMoveRange(boolean value)
   {
      this.frozen = value;

      notifyChanged();
   }

   /**
    * Defines whether the cell value may overflow into another cell.
    */
   public final void setOverflow(boolean value)
   {
      this.overflow = value;

      notifyChanged();
   }

   /**
    * Specifies whether the cell is to be recalculated upon data changes. 
    */
   public final void setAllowFormulas(boolean value)
   {
      this.recalc = value;

      notifyChanged();
   }

   /**
    * Sets the text alignment.
    */
   public final void setShowSelections(short value)
   {
      this.styleA = value;

      notifyChanged();
   }

   /**
    * Defines whether gridlines may be printed.
    */
   public final void setShowZeroValues(boolean value)
   {
      this.printGrid = value;

      notifyChanged();
   }

   /**
    * Sets the row alignment.
    */
   public final void setShowHScrollBar(short value)
   {
      this.styleB = value;

      notifyChanged();
   }

   /**
    * Sets the column alignment.
    */
   public final void setShowVScrollBar(short value)
   {
      this.styleC = value;

      notifyChanged();
   }

   /**
    * Sets the value defining whether the cells data are dirty. 
    */
   public final void setEnterMovesDown(boolean value)
   {
      this.dirty = value;

      notifyChanged();
   }

   /**
    * Resets only group, flags and layer, and sends no change notification.
    */
   final void resetDefaults()
   {
      group = 100;
      flags = 0;
      layer = 0;
   }

   /**
    * Get flags
    */

   public final int getBackColorIndex()
   {
      return flags;
   }

   /**
    * Get layer
    */

   public final int getExtraColorIndex()
   {
      return layer;
   }

   /**
    * Set group, package method only
    */
   final void setGroup(short group)
   {
      this.group = group;
   }

   /**
    * Set flags
    */
   public final void setFlags(int flags, boolean deep)
   {
      this.flags = flags;
   }

   /**
    * Set layer
    */
   public final void setExtraColorIndex(int value)
   {
      this.layer = value;
   }

   /**
    * Gets whether the properties were set to be locked
    */
   public final boolean isLocked()
   {
      return locked;
   }


   /**
    * The selected ranges and objects, with the active cell.
    */
   public Selection selection = new Selection(0, 0);

   /**
    * The first row and column scrolled into view.
    */
   public int scrollTop;
   public int scrollLeft;

   public final boolean isShowGridLines()
   {
      return showGridLines;
   }

   public final void setShowGridLines(boolean value)
   {
      this.showGridLines = value;
      notifyChanged();
   }

   public final void setBackColorIndex(int value)
   {
      this.flags = value;
      notifyChanged();
   }

   /**
    * The canvas draw mode a hit object is painted in (SheetView.paintHit): 0 paints normally.
    */
   int drawMode;

   public final int getDrawMode()
   {
      return drawMode;
   }

   /**
    * Whether the view shows columns at twice their width: a width dragged on screen is then
    * halved before it is stored (AutoFitCommand).
    */
   boolean doubleSize;

   public final boolean isDoubleSize()
   {
      return doubleSize;
   }

   /**
    * Whether the outline symbols (the gutter beside the headers) are shown when rows or columns
    * are grouped.
    */
   boolean showOutline = true;

   public final boolean isEnabled()
   {
      return showOutline;
   }
}
