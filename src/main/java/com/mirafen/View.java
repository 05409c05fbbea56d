package com.mirafen;

import com.mirafen.zip.ZipPackageBuilder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JFrame;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The main spreadsheet view. It displays a workbook; if none is given, a new
 * workbook is created.
 */
public class View extends CellPanel implements Serializable {

  public static final long serialVersionUID = 1L;

  //
  // Button types
  //

  /**
   * Cancel button flag for message boxes.
   */
  public static final short CANCEL = 0x0002;

  /**
   * No button flag for message boxes.
   */
  public static final short NO     = 0x0008;

  /**
   * OK button flag for message boxes.
   */
  public static final short OK     = 0x0001;

  /**
   * Yes button flag for message boxes.
   */
  public static final short YES    = 0x0004;

  /**
   * the sheet view object
   */
  transient SheetView                              sheetView;
  /**
   * the cell editor object
   */
  transient CellEditor                    cellEditor;
  /**
   * the file name of the spreadsheet
   */
  transient String                  fileName;
  /**
   * the FormulaWriter object
   */
  transient com.mirafen.util.FormulaWriter        formulaWriter;
  /**
   * temporary CellRange object
   */
  transient CellArea                      cellRange;
  /**
   * The vector holding the start edit listeners
   */
  transient Vector                  startEditListeners;

  /**
   * The vector holding the end edit listeners
   */
  transient Vector                  endEditListeners;

  /**
   * The vector holding the cancel edit listeners
   */
  transient Vector                  cancelEditListeners;

  /**
   * The vector holding the validation failed listeners
   */
  transient Vector                  validationFailedListeners;
  
  /**
   * The vector holding the selection changed listeners
   */
  transient Vector                  selectionChangedListeners;

  /**
   * The vector holding the start recalc listeners
   */
  transient Vector                  startRecalcListeners;

  /**
   * The vector holding the end recalc listeners
   */
  transient Vector                  endRecalcListeners;

  /**
   * The vector holding the view changed listeners
   */
  transient Vector                  viewChangedListeners;

  /**
   * The vector holding the modified listeners
   */
  transient Vector                  modifiedListeners;

  /**
   * The vector holding the object listeners
   */
  transient Vector                  objectListeners;

  /**
   * The vector holding the update listeners
   */
  transient Vector                  updateListeners;


  /**
   * the view listener for the spreadsheet
   */
  transient ViewEventBridge            viewListener;

  //
  //Constructors
  //

  /**
   * Creates a new view with a new workbook.
   */
  public View() {
    this(null, null);
    // The edit bar is hidden both in the workbook's window settings and in the view, so a view
    // made with no arguments starts without it.
    getLock();
    try {
      sheetView.getWorkbook().getViewSettings().setShowEditBar(false);
      setShowEditBar(false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Creates a view for the given workbook.
   * 
   * @param book The Workbook object, or null for a new one.
   * @param tc The thread context used when a new workbook is created.
   */
  public View(Workbook book, com.mirafen.util.ThreadContext tc) {
    initView(book, tc, false);
  }

  /**
   * Creates a view on the workbook of another view.
   * 
   * @param view
   *          the view whose workbook is used
   */
  public View(View view) {
    // A null view gives a view on a new workbook rather than failing.
    this(view == null? null : view.getBook(), null);
  }


  //
  //View methods
  //

  /**
   * Adds the specified listener to receive cancel edit events.
   */
  public void addCancelEditListener(CancelEditListener listener) {
    getLock();
    try {
      cancelEditListeners = addToList(cancelEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts a column page break.
   * 
   * @param col
   *          The column.
   */
  public void addColPageBreak(int col) throws CellException {
    checkColumn(col);

    getLock();
    try {
      sheetView.getSheet().addColPageBreak(col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener to receive end edit events.
   */
  public void addEndEditListener(EndEditListener listener) {
    getLock();
    try {
      endEditListeners = addToList(endEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener to receive end recalc events.
   */
  public void addEndRecalcListener(EndRecalcListener listener) {
    getLock();
    try {
      endRecalcListeners = addToList(endRecalcListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a listener to a Vector, creating the Vector if needed.
   * 
   * @param list
   *          The original Vector of listeners, may be null.
   * @param listener
   *          The listener to add.
   * @return The Vector holding the listener.
   */
  private final Vector addToList(Vector list, EventListener listener) {
    // Locking is reentrant here: the callers already hold the lock, and this takes it one level
    // deeper.
    getLock();
    try {
      // Listener vectors are created on first use; until then the field stays null and
      // removeFromList treats null as empty.
      if (list == null) {
        list = new Vector(1);
      }
      // Duplicates are not checked, so adding the same listener twice stores it twice;
      // removeElement later drops only one copy.
      list.addElement(listener);
      return list;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener for modified events.
   */
  public void addModifiedListener(ModifiedListener listener) {
    getLock();
    try {
      // Pending modified events are delivered before the listener list changes, so a new listener
      // sees no events from before it was added.
      flushModifiedEvents();
      modifiedListeners = addToList(modifiedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds an object to the sheet.
   * 
   * @param objType
   *          The object type to create.
   * @param left
   *          The left coordinate.
   * @param top
   *          The top coordinate.
   * @param width
   *          The width of the object.
   * @param height
   *          The height of the object.
   * @return The new object.
   */
  public GRObject addObject(short objType, double left, double top, double width, double height)
          throws CellException {

    getLock();
    try {
      // Types 8 and 9 are refused here because pictures and polygons have their own methods,
      // addPicture and addPolygon, that set their content.
      if (!GRObject.isValidObjectType(objType)
              || objType == 9
              || objType == 8) {
        throw new CellException((short) 37);
      }
      return sheetView.getSheet().addObject(objType, left, top, width, height);
    } finally  {
      releaseLock();
    }
  }
  
  /**
   * Adds an object to the sheet.
   * 
   * @param objType
   *          The object type to create.
   * @param left
   *          The left coordinate.
   * @param top
   *          The top coordinate.
   * @param width
   *          The width of the object.
   * @param height
   *          The height of the object.
   * @return The new object.
   */
  public GRObject addObjectX(short objType, double left, double top, double width, double height)
          throws CellException {

    getLock();
    try {
      // Same restriction as addObject: types 8 and 9 must go through addPicture or addPolygon.
      if (!GRObject.isValidObjectType(objType) || objType == 9
              || objType == 8) {
        throw new CellException((short) 37);
      }
      return sheetView.getSheet().addObject(objType, left, top, width, height);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener to receive object events.
   */
  public void addObjectListener(ObjectListener listener) {
    getLock();
    try {
      objectListeners = addToList(objectListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts a page break at the active cell.
   */
  public void addPageBreak() throws CellException {
    getLock();
    try {
      checkSelection();
      // Add both row and col page breaks
      if (getActiveRow() > 0) {
        addRowPageBreak(getActiveRow());
      }

      if (getActiveCol() > 0) {
        addColPageBreak(getActiveCol());
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a picture loaded from a URL to the sheet.
   */
  public GRObject addPicture(double left, double top, double width, double height, URL url)
          throws CellException {

    getLock();
    try {
      GRObject object =
              sheetView.getSheet().addObject((short) 8, left, top, width, height);

      // A null url throws here after the picture object has already been added to the sheet.
      object.setImageURL(url.toString());

      return object;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a picture loaded from a file to the sheet.
   */
  public GRObject addPicture(double left, double top, double width, double height, String fileName)
          throws CellException {

    getLock();
    try {
      GRObject object =
              sheetView.getSheet().addObject((short) 8, left, top, width, height);

      object.setImageFileName(fileName);

      return object;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a picture from image bytes to the sheet.
   */
  public GRObject addPicture(double left, double top, double width, double height, byte[] image)
          throws CellException {

    getLock();
    try {
      GRObject object =
              sheetView.getSheet().addObject((short) 8, left, top, width, height);

      object.setImage(image);

      return object;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a polygon object to the sheet. The object is removed again if its
   * points cannot be set.
   * 
   * @param pointObjs
   *          An array of points.
   * @param closed
   *          Whether the polygon is closed.
   * @return The new polygon object.
   */
  public GRObject addPolygon(double left, double top, double width, double height,
          Point[] pointObjs, boolean closed) throws CellException {

    getLock();
    try {
      GRObject poly = sheetView.getSheet().addObject((short) 9, left, top, width, height);

      // The flag stays true when setPoints throws, so the finally block removes the half-made
      // polygon before the exception leaves; on success the object stays.
      boolean fail = true;
      try {
        poly.setPoints(pointObjs, closed);
        fail = false;
      } finally  {
        if (fail) {
          sheetView.getSheet().removeObject(poly);
        }
      }

      return poly;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts a row page break.
   * 
   * @param row
   *          The row.
   */
  public void addRowPageBreak(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      sheetView.getSheet().addRowPageBreak(row);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a cell range to the selection.
   */
  public void addSelection(int row1, int col1, int row2, int col2) throws CellException {
    checkRect(row1, col1, row2, col2);
    getLock();
    try {
      sheetView.getSelection().addRange(row1, col1, row2, col2);
      sheetView.markLayoutDirty();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds a GRObject object to the selection.
   */
  public void addSelection(GRObject object) {
    getLock();
    try {
      sheetView.getSelection().addObject(object);
      sheetView.markLayoutDirty();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener for selection change events.
   */
  public void addSelectionChangedListener(SelectionChangedListener listener) {
    getLock();
    try {
      selectionChangedListeners = addToList(selectionChangedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener to receive start edit events.
   */
  public void addStartEditListener(StartEditListener listener) {
    getLock();
    try {
      startEditListeners = addToList(startEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener to receive start recalc events.
   */
  public void addStartRecalcListener(StartRecalcListener listener) {
    getLock();
    try {
      startRecalcListeners = addToList(startRecalcListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener for update events.
   */
  public void addUpdateListener(UpdateListener listener) {
    getLock();
    try {
      updateListeners = addToList(updateListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener for validation failed events.
   */
  public void addValidationFailedListener(ValidationFailedListener listener) {
    getLock();
    try {
      validationFailedListeners = addToList(validationFailedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Adds the specified listener for view changed events.
   */
  public void addViewChangedListener(ViewChangedListener listener) {
    getLock();
    try {
      viewChangedListeners = addToList(viewChangedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Attaches this view to a Workbook object.
   */
  public void attach(Workbook book) {
    getLock();
    try {
      sheetView.commitBounds();
      sheetView.attachBook(book);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Attaches this view to the Workbook object of the specified view.
   */
  public void attach(View view) {
    getLock();
    try {
      sheetView.commitBounds();
      sheetView.attachBook(view.getBook());
    } finally  {
      releaseLock();
    }
  }
  
  /**
   * Attaches this view to the sheet with the given name.
   */
  public void attach(String sheetName) throws CellException {
    getLock();
    try {
      sheetView.setSheetByName(sheetName);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Attaches this view to a view of another workbook that has the given file
   * name.
   * 
   * @param fileName
   *          The file name.
   * @return true, if attached.
   */
  private final boolean attachByName(String fileName) throws CellException {
    Workbook currentBook = getBook();

    // find a view by fileName
    for (int i = 0; i < currentBook.books.getSize(); i++) {
      Workbook book =
              currentBook.books.getCell(i);
      if (book != currentBook) {

        for (int j = 0; j < book.getClientCount(); j++) {
          BookClient modifier =
                  book.getClient(j);
          if (modifier instanceof View) {
            View componentView = (View) modifier;
            // The first view whose file name equals the given one wins; views with no file name
            // never match.
            if ((componentView.fileName != null)
                    && componentView.fileName.equals(fileName)) {
              attach(componentView);
              return true;
            }
          }
        }

      }

    }
    return false;
  }

  /**
   * Cancels the cell edit in progress.
   */
  public void cancelEdit() {
    getLock();
    try {
      cellEditor.cancelEdit();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a column width in characters to twips.
   */
  public int charWidthToTwips(int width) throws CellException {
    getLock();
    try {
      return sheetView.getSheet().charWidthToTwips(width);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Ensures that there is a selected range on this spreadsheet.
   */
  private final void checkSelection() throws CellException {
    if (sheetView.getSelection().getRangeCount() == 0) {
      throw new CellException((short) 35);
    }
  }

  /**
   * Ensures that an index for auto-fill items is in a legal range.
   */
  private final void checkAutoFillIndex(int index) throws CellException {
    if (index < 0 || index >= getAutoFillItemsCount()) {
      throw new CellException((short) 2);
    }
  }

  /**
   * Ensures that a column is in a legal range.
   */
  private final void checkColumn(int column) throws CellException {
    // Columns run from 0 to 32767 and rows from 0 to 1073741823; these bounds recur in all the
    // range checks below.
    if (column < 0 || column > 32767) {
      throw new CellException((short) 7);
    }
  }

  /**
   * Ensures that a column span is in a legal range.
   */
  private final void checkColumnRange(int column1, int column2) throws CellException {
    // Only the lower bound of the first column and the upper bound of the second are tested;
    // together with column1 <= column2 that keeps both in range.
    if (column1 < 0 || column2 > 32767 || column1 > column2) {
      throw new CellException((short) 7);
    }
  }

  /**
   * Ensures that a write format is supported.
   */
  private final void checkWriteFormat(short format) throws CellException {
    // Only formats 3, 4, 5, 6, 11, 12, 13, 14 and 16 pass; every other number throws error 2.
    if (format != 5 && format != 12
            && format != 13 && format != 4
            && format != 11 && format != 16
            && format != 3 && format != 6
            && format != 14) {
      throw new CellException((short) 2);
    }
  }
  
  /**
   * Ensures that a display mode is between 0 and 2.
   */
  private final void checkScrollBarMode(short mode) throws CellException {
    // Also used by setShowSelections and setShowTabs, which share the 0 to 2 range.
    if (mode < 0 || mode > 2) {
      throw new CellException((short) 2);
    }
  }

  /**
   * Recalculates the workbook if needed.
   */
  public void checkRecalc() {
    getLock();
    try {
      sheetView.getWorkbook().checkRecalc(false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Ensures that a row is in a legal range.
   */
  private final void checkRow(int row) throws CellException {
    if (row < 0 || row > 1073741823) {
      throw new CellException((short) 7);
    }
  }

  /**
   * Ensures that a row and a column are in a legal range.
   */
  private final void checkRowRange(int row1, int row2) throws CellException {
    // The second argument is a column despite its name; callers pass (row, col).
    if (row1 < 0 || row1 > 1073741823 || row2 < 0 || row2 > 32767) {
      throw new CellException((short) 7);
    }
  }

  /**
   * Ensures that a row span is in a legal range.
   */
  private final void checkRowSpan(int row1, int row2) throws CellException {
    if (row1 < 0 || row2 > 1073741823 || row1 > row2) {
      throw new CellException((short) 7);
    }
  }

  private final void checkRect(int row1, int col1, int row2, int col2) throws CellException {
    // A rectangle must lie inside the grid and have its first corner at or above and left of the
    // second; a single cell is row1 == row2 and col1 == col2.
    if ((row1 < 0 || row2 > 1073741823 || 
          col1 < 0 || col2 > 32767)
      || (row1 > row2 || col1 > col2))
    {
      throw new CellException((short) 7);
    }
  }

  /**
   * Gets the specified sheet; the sheet index must be in a legal range.
   */
  final AxisMetrics getSheetAt(int sheetIndex) throws CellException {
    // Sheet indexes are 0 based; an index equal to the sheet count is out of range.
    if (sheetIndex < 0 || sheetIndex >= sheetView.getWorkbook().getSheetCount()) {
      throw new CellException((short) 2);
    }
    return sheetView.getWorkbook().getSheet(sheetIndex);
  }

  /**
   * Gets the specified sheet after checking the sheet index, row and column.
   */
  private final AxisMetrics getSheetRange(int sheetIndex, int rows, int cols)
          throws CellException {
    if (sheetIndex < 0 || sheetIndex >= sheetView.getWorkbook().getSheetCount()) {
      throw new CellException((short) 2);
    }

    // Checks the cell position as well so the setters on another sheet need no separate check.
    if (rows < 0 || rows > 1073741823 || cols < 0 || cols > 32767) {
      throw new CellException((short) 7);
    }

    return sheetView.getWorkbook().getSheet(sheetIndex);
  }

  private final void checkSheetRange(int sheet1, int sheet2) throws CellException {
    // Sheets sheet1 to sheet2 inclusive, with sheet1 <= sheet2.
    if (sheet1 < 0 || sheet2 >= sheetView.getWorkbook().getSheetCount() || sheet1 > sheet2) {
      throw new CellException((short) 2);
    }
  }

  private final void checkFindMode(short mode) throws CellException {
    // Shared by the find, insert and delete methods, whose modes all run from 1 to 4.
    if (mode < 1 || mode > 4) {
      throw new CellException((short) 2);
    }
  }

  /**
   * Lets the spreadsheet check for changes made from outside and fire the
   * matching events.
   */
  public void childIsActive() {
    getLock();
    try {
      sheetView.flushEvents();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Clears a range of cells.
   * 
   * @param how
   *          A value from 1 to 3.
   */
  public void clearRange(int row1, int col1, int row2, int col2, short how) throws CellException {
    checkRect(row1, col1, row2, col2);
    
    getLock();
    try {
      // The mode is checked after the lock is taken but before anything is cleared.
      if (how < 1 || how > 3) {
        throw new CellException((short) 2);
      }
      cellEditor.getActions().clearRange(row1, col1, row2, col2, false,
              (short) 6, how, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Creates a new view on the same workbook.
   * 
   * @return a new view.
   */
  public Object clone() {
    return new View(this);
  }

  /**
   * Converts the specified color to a 24 bit RGB value.
   */
  public static int color2RGB(Color color) {
    // Packs as 0xRRGGBB with alpha dropped; red 255, green 128, blue 0 gives 0xFF8000. rgb2Color
    // reverses it.
    return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
  }

  /**
   * Copies all information from the specified view to this view.
   */
  public void copyAll(View view) throws CellException {
    getLock();
    try {
      sheetView.copyFrom(view.sheetView);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies the contents and view settings of this view to the target workbook.
   * 
   * @param targetBook The target Workbook object.
   */
  public void copyAllToBook(Workbook targetBook) throws CellException {
    getLock();
    try {
      targetBook.copy(sheetView.getWorkbook());
      targetBook.getViewSettings().copy(windowSettings());
      targetBook.getSheet(getSheet()).getDesignSettings().copy(getSheetViewInfo());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies the values from the specified 2D array into a range of a sheet.
   */
  public void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2,
          double[][] dataArray) throws CellException {
    checkRect(row1, col1, row2, col2);
    getLock();
    try {
      getSheetAt(sheet).copyFromArray(row1, col1, row2, col2, dataArray);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies the values of a range of a sheet into a 2D array.
   */
  public void copyDataToArray(int sheet, int row1, int col1, int row2, int col2,
          double[][] dataArray) throws CellException {
    checkRect(row1, col1, row2, col2);
    getLock();
    try {
      getSheetAt(sheet).copyToArray(row1, col1, row2, col2, dataArray);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies a range of a sheet to a range of a sheet of another view.
   */
  public void copyRange(int sheetX, int row1, int col1, int row2, int col2, View viewY, int sheetY,
          int row3, int col3, int row4, int col4) throws CellException {
    copyRange(sheetX, row1, col1, row2, col2, viewY, sheetY , row3, col3, row4, col4, (short) 7);
  }

  /**
   * Copies a range of a sheet to a range of a sheet of another view.
   * 
   * @param how Copy type mask.
   */
  public void copyRange(int sheetSrc, int row1, int col1, int row2, int col2, View viewDst,
          int sheetDst, int row3, int col3, int row4, int col4, short how)
          throws CellException {
    getLock();
    try {
      // source view
      AxisMetrics srcSheet = getSheetAt(sheetSrc);
      // Both views are locked, this one first, for the whole copy so neither sheet changes midway.
      viewDst.getLock();
      try {
        // target view
        AxisMetrics dstSheet = viewDst.getSheetAt(sheetDst);
        CellArea srcRange = new CellArea();
        CellArea dstRange = new CellArea();
        srcRange.set(row1, col1, row2, col2);
        dstRange.set(row3, col3, row4, col4);

        // When the low two bits of the mask are exactly 2, the target sheet is marked as pending a
        // paste before the copy.
        if ((how & 3) == 2) {
          dstSheet.pasteState.setPending(true);
        }

        srcSheet.copy(srcRange, dstSheet, dstRange, null,
                (short) 6, false, how);
      } finally  {
        viewDst.releaseLock();
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies a range of the active sheet to a range of the active sheet of
   * another view.
   */
  public void copyRange(int row1, int col1, int row2, int col2, View viewDst, int row3, int col3,
          int row4, int col4) throws CellException {
    copyRange(row1, col1, row2, col2, viewDst, row3, col3,
            row4, col4, (short) 7);
  }

  /**
   * Copies a range of the active sheet to a range of the active sheet of
   * another view.
   * 
   * @param how
   *          Copy type mask.
   */
  public void copyRange(int row1, int col1, int row2, int col2, View viewDst, int row3, int col3,
          int row4, int col4, short how) throws CellException {
    getLock();
    try {
      CellArea srcRange = new CellArea();
      CellArea dstRange = new CellArea();
      srcRange.set(row1, col1, row2, col2);
      dstRange.set(row3, col3, row4, col4);

      // Copying inside one view goes through the editor actions; copying to another view works
      // directly on the two sheets with the other view also locked.
      if (this == viewDst) {
        cellEditor.getActions().copy(dstRange,
                srcRange, (short) 6, false, how);
      } else {

        viewDst.getLock();
        try {
          AxisMetrics dstSheet = viewDst.sheetView.getSheet();

          if ((how & 3) == 2) {
            dstSheet.pasteState.setPending(true);
          }

          sheetView.getSheet().copy(
                  srcRange, dstSheet, dstRange, null, (short) 7,
                  false, how);

        } finally  {
          viewDst.releaseLock();
        }
      }

    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes the specified AutoFill item.
   */
  public void deleteAutoFillItems(int index) throws CellException {
    getLock();
    try {
      checkAutoFillIndex(index);
      sheetView.getWorkbook().getAutoFillList().remove(index);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes the specified defined name from the Workbook object.
   */
  public void deleteDefinedName(String name) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().removeName(name);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes a range of cells and shifts the remaining cells.
   * 
   * @param how
   *          A shift mode from 1 to 4.
   */
  public void deleteRange(int row1, int col1, int row2, int col2, short how) throws CellException {
    checkRect(row1, col1, row2, col2);
    checkFindMode(how);
    getLock();
    try {
      cellEditor.getActions().deleteRange(row1, col1, row2, col2, how, null);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes one or more sheets starting at the specified sheet.
   */
  public void deleteSheets(int sheet, int count) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().deleteSheets(sheet, count);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Common initialization for the constructors and deserialization.
   * 
   * @param book
   *          The Workbook object, or null for a new one.
   * @param tc
   *          The thread context.
   * @param readInstance
   *          true when called during deserialization.
   */
  private void initView(Workbook book, com.mirafen.util.ThreadContext tc, boolean readInstance) {
    // Formatting helpers and the scratch range are created on every path, including
    // deserialization, because they are transient.
    formulaWriter = new com.mirafen.util.FormulaWriter();
    cellRange = new CellArea();

    if (book == null) {
      book = new Workbook(tc);
    }

    // The update bracket around setup is closed in the finally block even if building the sheet
    // view or editor fails.
    book.lock();

    try {
      if (readInstance) {
        // During deserialization the workbook is new and only the component container is restored;
        // otherwise an uninitialized workbook is initialized once, here.
        super.setContainer();
      } else if (!book.isInitialized()) {
        book.initialize();
        book.initViews();
      }

      // The order matters: the sheet view must exist before the editor that wraps it, and both
      // before the adapter connects them.
      SheetView sv = new SheetView(book, adapter);
      sheetView = sv;
      m_BaseView = sv;
      CellEditor editor = cellEditor = new CellEditor(sv);
      m_BaseView.attach(editor);

      // connect entry editor handler class with cell editor
      adapter.attachTo(this);
      adapter.attach(sv, editor);

      // attach listeners to view.
      sheetView.addListener(
              (ViewListener) (viewListener = new ViewEventBridge(this, this)));

      cellEditor.addListener(
              (EditListener) viewListener);

      sheetView.getWorkbook().addClient(
              (BookClient) viewListener);
      
    } finally  {
      book.unlock();
    }
  }

  /**
   * Disconnects this view from its workbook.
   */
  public void destroy() {
    getLock();
    // The thread context is read before teardown and released in finally, which takes the place of
    // releaseLock for the lock taken above.
    com.mirafen.util.ThreadContext tc = getBook().getLock();
    try {
      sheetView.removeListener(
              (ViewListener) viewListener);
      cellEditor.removeListener(
              (EditListener) viewListener);
      sheetView.getWorkbook().removeClient(
              (BookClient) viewListener);
      super.destroy();
    } finally  {
      tc.unlock();
    }
  }

  /**
   * Paints a range of cells to the given graphics context.
   * 
   * @param dc
   *          The graphics context.
   * @param row1
   *          The upper left row.
   * @param col1
   *          The upper left column.
   * @param row2
   *          The lower right row.
   * @param col2
   *          The lower right column.
   * @param x
   *          The horizontal offset.
   * @param y
   *          The vertical offset.
   * @param colHdr
   *          Column heading information.
   * @param rowHdr
   *          Row heading information.
   */
  public void draw(Graphics dc, int row1, int col1, int row2, int col2, int x, int y,
          int[] colHdr, int[] rowHdr, int fl, int footerHeight, int printColors,
          int printMarksType) throws CellException {
    getLock();
    try {
      app.format.Canvas ioc = adapter.createCanvas(dc);
      if (ioc == null) {
        throw new CellException((short) 1);
      }
      sheetView.drawRange(
              ioc, row1, col1, row2, col2, x, y, colHdr, rowHdr, fl,
              footerHeight, printColors, printMarksType, 
              true, true, sheetView.getSheet().getPrintSettings().isNoColor(),
              sheetView.getSheet().getPrintSettings().getScale(),
              sheetView.getSheet().getPrintSettings().isHCenter(),
              sheetView.getSheet().getPrintSettings().isVCenter(),
              sheetView.getSheet().getPrintSettings().isGridLines()
                      || sheetView.getSheet().getPrintSettings().isRowHeading()
                      || sheetView.getSheet().getPrintSettings().isColHeading());
      adapter.release(ioc);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Clears the selection.
   * 
   * @param mode
   *          0 asks the user first; otherwise a mask of bits 1 and 2.
   */
  public void editClear(short mode) throws CellException {
    clearSelectionItems(mode, true);
  }

  /**
   * Clears the selected cell(s) or object(s).
   * 
   * @param how
   *          0 asks the user what to clear; otherwise a mask of bits 1 and 2.
   * @param deleteFormats
   *          Whether to delete formats.
   */
  private final void clearSelectionItems(short how, boolean deleteFormats)
          throws CellException {
    getLock();
    try {
      // Mode 0 asks first: when cell ranges are selected only they are confirmed and cleared with
      // mode 3, and the method returns; otherwise selected objects are confirmed.
      if (how == 0) {
        if (sheetView.getSelection().getRangeCount() != 0) {
          // clear selected range
          if (messageBox("Are you sure you want to clear the selected cell(s)?",
                  "Clear", (short) 12) == 4) {
            clearSelectionItems((short) 3, deleteFormats);
          }
          return;
        }
        if (sheetView.getSelection().firstSelectedObject() == null
                || messageBox("Are you sure you want to clear the selected object(s)?",
                        "Clear", (short) 12) != 4) {
          return;
        }
        // After confirming object removal, mode 3 makes the code below remove the objects as well
        // as clearing cells.
        how = 3;
      }

      // Any bit other than 1 and 2 is refused, so valid modes are 1, 2 and 3.
      if ((how & ~3) != 0) {
        throw new CellException((short) 2);
      }

      cellEditor.getActions().setClearMode(deleteFormats ? (short) 7 : (short) 6);
      cellEditor.getActions().checkClear(sheetView.getSelection());

      if (how == 3) {
        //
        // Clear all objects
        //
        GRObject object;

        // Each removal drops the object from the selection, so the loop asks for the first
        // selected object again until none remain.
        while ((object = sheetView.getSelection().firstSelectedObject()) != null) {
          sheetView.getSheet().removeObject(object);
        }
      }

      //
      // Clear all cells
      //
      for (int i = 0; i < sheetView.getSelection().getRangeCount(); i++) {
        cellEditor.getActions().clearCells(sheetView.getSelection().getRange(i), false,
                (short) 6, how, true);
      }

    } finally  {
      releaseLock();
    }
  }

  /**
   * Copies the selection to the clipboard.
   */
  public void editCopy() throws CellException {
    getLock();
    try {
      app.ui.WorkbookTransferable.copy4(cellEditor);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fills the selection downwards.
   */
  public void editCopyDown() throws CellException {
    getLock();
    try {
      cellEditor.getActions().copyDown();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fills the selection to the right.
   */
  public void editCopyRight() throws CellException {
    getLock();
    try {
      cellEditor.getActions().copyRight();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Cuts the selection to the clipboard.
   */
  public void editCut() throws CellException {
    getLock();
    try {
      app.ui.WorkbookTransferable.cut2(cellEditor);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes the single selected range and shifts the remaining cells.
   * 
   * @param how
   *          A shift mode from 1 to 4.
   */
  public void editDelete(short how) throws CellException {
    checkFindMode(how);

    getLock();
    try {
      if (cellEditor.isEditing()) {
        throw new CellException((short) 30);
      }
      // Insert and delete by selection need exactly one range; several ranges or none throw error
      // 14.
      if (sheetView.getSelection().getRangeCount() != 1) {
        throw new CellException((short) 14);
      }
      // Only one selection
      CellArea range = sheetView.getSelection().getRange(0);

      cellEditor.getActions().deleteRange(range.getRow1(), range.getCol1(),
              range.getRow2(), range.getCol2(), how, null);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Deletes the selected sheets.
   */
  public void editDeleteSheets() throws CellException {
    getLock();
    try {
      // Possibly delete several sheets.
      int[] sheetRange = new int[2];
      cellEditor.getSelectedSheets(sheetRange);
      // The selected tabs give a first and last index; with tabs 2 to 4 selected, 3 sheets
      // starting at 2 are deleted.
      sheetView.getWorkbook().deleteSheets(sheetRange[0], sheetRange[1]
              - sheetRange[0] + 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts cells at the single selected range and shifts the remaining cells.
   * 
   * @param how
   *          A shift mode from 1 to 4.
   */
  public void editInsert(short how) throws CellException {
    checkFindMode(how);
    getLock();
    try {
      if (cellEditor.isEditing()) {
        throw new CellException((short) 30);
      }
      if (sheetView.getSelection().getRangeCount() != 1) {
        throw new CellException((short) 14);
      }
      // Only one selection
      CellArea range = sheetView.getSelection().getRange(0);

      cellEditor.getActions().insertRange(range.getRow1(), range.getCol1(),
              range.getRow2(), range.getCol2(), how, null);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts sheets at the selected sheets.
   */
  public void editInsertSheets() throws CellException {
    getLock();
    try {
      // Possibly insert several sheets.
      int[] sheetRange = new int[2];
      cellEditor.getSelectedSheets(sheetRange);
      // The first of the inserted sheets becomes active afterwards.
      sheetView.getWorkbook().insertSheets(sheetRange[0], sheetRange[1]
              - sheetRange[0] + 1);
      setSheet(sheetRange[0]);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Pastes the clipboard contents.
   */
  public void editPaste() throws CellException {
    editPaste((short) 7);
  }

  /**
   * Pastes the clipboard contents with the given mask.
   */
  public void editPaste(short mask) throws CellException {
    getLock();
    try {
      app.ui.WorkbookTransferable.paste2(mask, cellEditor);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Pastes the clipboard contents with a mask of bits 1, 2 and 4.
   */
  public void editPasteSpecial(short mask) throws CellException {
    // Only bits 1, 2 and 4 are allowed, so masks run from 0 to 7.
    if ((mask & ~7) != 0) {
      throw new CellException((short) 2);
    }

    editPaste(mask);
  }

  /**
   * Ends the cell edit in progress.
   */
  public void endEdit() throws CellException {
    getLock();
    try {
      cellEditor.endEdit(true, false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Retrieves the error text for a given number from 0 to 50.
   */
  public String errorNumberToText(short errorNumber) throws CellException {
    // Error numbers run from 0 to 50; the texts are shared by all views through one settings
    // instance.
    if (errorNumber < 0 || errorNumber > 50) {
      throw new CellException((short) 2);
    }
    return (sheet.format.ParserBase.current().getErrorMessage(errorNumber));
  }

  /**
   * Sets the text for an error number from 0 to 50.
   */
  public void SetErrorText(short errorNumber, String errorText) throws CellException {
    if (errorNumber < 0 || errorNumber > 50) {
      throw new CellException((short) 2);
    }
    sheet.format.ParserBase.current().setErrorMessage(errorNumber, errorText);
  }

  /**
   * Prints the workbook.
   * 
   * @param withDialog
   *          Whether to show a print dialog.
   */
  public void filePrint(boolean withDialog) throws CellException {
    PdfExporter printOptions = new PdfExporter(sheetView);
    printOptions.applyFlags(withDialog, false);
  }

  /**
   * Searches for the first occurrence of data in a range of sheets.
   */
  public FindReplaceInfo findFirst(int sheetStart, int rowStart, int colStart, int sheetEnd,
          int rowEnd, int colEnd, String what, int mask) throws CellException {

    checkRect(rowStart, colStart, rowEnd, colEnd);
    
    getLock();
    try {
      checkSheetRange(sheetStart, sheetEnd);
      return new FindReplaceInfo(sheetView.getWorkbook(), sheetStart,
              rowStart, colStart, sheetEnd, rowEnd, colEnd).find(what, mask, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Searches for the first occurrence of data on the active sheet.
   */
  public FindReplaceInfo findFirst(int rowStart, int colStart, int rowEnd, int colEnd,
          String what, int mask) throws CellException {
    getLock();
    try {
      return findFirst(getSheet(), rowStart, colStart, getSheet(), rowEnd,
              colEnd, what, mask);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Searches for the first occurrence of data in the selection.
   */
  public FindReplaceInfo findFirst(String what, int mask) throws CellException {
    getLock();
    try {
      checkSelection();
      sheetView.getSelection().sheet = sheetView.getSheet();
      return new FindReplaceInfo(sheetView.getSelection()).find(what, mask, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Searches for the next occurrence of data in the selection.
   */
  public FindReplaceInfo findNext(String what, int mask) throws CellException {
    getLock();
    try {
       checkSelection();
      sheetView.getSelection().sheet = sheetView.getSheet();
      return new FindReplaceInfo(sheetView.getSelection()).find(what, mask, false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Continues a previous search.
   * 
   * @return the search context, or null if nothing more is found.
   */
  public FindReplaceInfo findNext(String what, int mask, FindReplaceInfo findReplaceContext) {
    getLock();
    try {
      // The same context object is returned on a match so the caller can keep searching with it;
      // null ends the search.
      if (findReplaceContext.find(what, mask, false) != null) {
        return findReplaceContext;
      } else {
        return null;
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Flushes pending modified events.
   */
  public void flushModifiedEvents() {
    getLock();
    try {
      sheetView.flushEvents();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Formats a range of cells in 'A1' style.
   * 
   * @param preceedWithDollar
   *          Whether to precede both column and row with '$'
   * @return The formatted range.
   */
  public String formatRCNr(int row1, int col1, int row2, int col2,
          boolean preceedWithDollar) throws CellException {
    checkRect(row1, col1, row2, col2);
    
    getLock();
    try {
      // Two corners joined with a colon; for rows 0 to 4 and columns 0 to 2 without dollars this
      // gives "A1:C5".
      return (new StringBuffer()).append(formatRCNr(row1, col1,
              preceedWithDollar)).append(":").append(
              formatRCNr(row2, col2, preceedWithDollar)).toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Formats a cell address in 'A1' style.
   * 
   * @param preceedWithDollar
   *          Whether to precede both column and row with '$'
   * @return The formatted address.
   */
  public String formatRCNr(int row, int col, boolean preceedWithDollar) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      // The shared writer is reset before use; its text is copied out by toString before the lock
      // is released.
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w = formulaWriter;
      Workbook book = sheetView.getWorkbook();
      if (preceedWithDollar) {
        w.appendChar('$');
      }
      book.appendColumnName(col, w);
      if (preceedWithDollar) {
        w.appendChar('$');
      }
      // Rows are stored 0 based and shown 1 based, so row 0 prints as 1.
      w.appendInt(row + 1);
      return w.toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a formula that names a single range to a range reference.
   */
  public RangeRef formulaToRangeRef(String formula) throws CellException {
    getLock();
    try {
      Selection refs = sheetView.findCell(formula, 256);
      // The formula must name exactly one range; zero or several references throw error 14.
      if (refs.getRangeCount() != 1) {
        throw new CellException((short) 14);
      }
      return new RangeRef(refs.getRange(0));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a locale specific formula into a range reference.
   */
  public RangeRef formulaToRangeRefLocal(String formula) throws CellException {
    getLock();
    try {
      Selection refs = sheetView.findCell(formula, 1);
      if (refs.getRangeCount() != 1) {
        throw new CellException((short) 14);
      }
      return new RangeRef(refs.getRange(0));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the active cell.
   */
  public CellRef getActiveCell() throws CellException {
    getLock();
    try {
      checkSelection();
      return new CellRef(getActiveRow(), getActiveCol());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the column of the active cell.
   */
  public int getActiveCol() {
    getLock();
    try {
      return sheetView.getSelectedCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the row of the active cell.
   */
  public int getActiveRow() {
    getLock();
    try {
      return sheetView.getSelectedRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the specified AutoFill item.
   */
  public String getAutoFillItems(int index) throws CellException {
    getLock();
    try {
      checkAutoFillIndex(index);
      return sheetView.getWorkbook().getAutoFillList().get(index);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of AutoFill items.
   */
  public int getAutoFillItemsCount() {
    getLock();
    try {
      return sheetView.getWorkbook().getAutoFillList().count;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the background color of the view.
   */
  public Color getBackColor() {
    getLock();
    try {
      return colorFromIndex(sheetView.getContext().getBackColorIndex());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the Workbook object used by this View.
   */
  public Workbook getBook() {
    return sheetView.getWorkbook();
  }

  /**
   * @return The window settings of the view.
   */
  private WindowSettings windowSettings() {
    getLock();
    try {
      return sheetView.getViewState();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the cell format of the selection.
   */
  public CellFormat getCellFormat() {
    getLock();
    try {
      return new CellFormat(cellEditor.getActions());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the cell formats of a range of the active sheet.
   */
  public CellFormat getCellFormat(int row, int col, int rowTo, int colTo)
          throws CellException {
    getLock();
    try {
      return new CellFormat(sheetView.getSheet(), row, col, rowTo, colTo);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the cell formats of a range across sheets.
   */
  public CellFormat getCellFormat(int sheetStart, int rowStart, int colStart, int sheetEnd,
          int rowEnd, int colEnd) throws CellException {
    getLock();
    try {
      return new CellFormat(sheetView.getWorkbook(), sheetStart, rowStart, colStart, sheetEnd,
              rowEnd, colEnd);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fills the given cell format with the formats of the selection.
   */
  public void getCellFormat(CellFormat cellFormat) {
    getLock();
    try {
      cellFormat.getCellFormats(cellEditor.getActions());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fills the given cell format with the formats of a range of the active
   * sheet.
   */
  public void getCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2)
          throws CellException {
    getLock();
    try {
      cellFormat.getCellFormats(sheetView.getSheet(), row1, col1, row2,
              col2);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fills the given cell format with the formats of a range across sheets.
   */
  public void getCellFormat(CellFormat cellFormat, int sheetStart, int rowStart, int colStart,
          int sheetEnd, int rowEnd, int colEnd) throws CellException {
    getLock();
    try {
      cellFormat.getCellFormats(sheetView.getWorkbook(), sheetStart, rowStart, colStart,
              sheetEnd, rowEnd, colEnd);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the tab delimited text of the first selected range.
   */
  public String getClip() throws CellException {
    return getClipText(false);
  }

  /**
   * Returns the tab delimited text of the first selected range.
   * 
   * @param onlyValues
   *          Read only values.
   */
  private final String getClipText(boolean onlyValues) throws CellException {
    getLock();
    try {
      checkSelection();
      CellArea range = sheetView.getSelection().getRange(0);
      return getTabbedText(range.getRow1(), range.getCol1(), range.getRow2(), range
              .getCol2(), onlyValues);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the tab delimited values of the first selected range.
   */
  public String getClipValues() throws CellException {
    return getClipText(true);
  }

  /**
   * Returns the Clipboard object used by the views.
   */
  public static Clipboard getClipboard() {
    return app.ui.WorkbookTransferable.getClipboard();
  }

  /**
   * Returns the column of the active cell.
   */
  public int getCol() throws CellException {
    getLock();
    try {
      checkSelection();
      return getActiveCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the heading text of the specified column.
   */
  public String getColText(int col) throws CellException {
    checkColumn(col);
    getLock();
    try {
      return sheetView.getSheet().getColText(col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the width of the specified column.
   */
  public int getColWidth(int col) throws CellException {
    checkColumn(col);
    getLock();
    try {
      return sheetView.getSheet().getColumnWidth(col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the width of the specified column in twips.
   */
  public int getColWidthTwips(int colIndex) throws CellException {
    checkColumn(colIndex);
    getLock();
    try {
      int w = sheetView.getSheet().getColumnWidth(colIndex);
      // a twips book keeps a column's own width in twips; the default width is in characters
      if (w == sheetView.getSheet().getColumnWidthChars(colIndex)) {
        w = charWidthToTwips(w);
      }
      return w;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the column width unit.
   */
  public short getColWidthUnits() {
    getLock();
    try {
      return sheetView.getWorkbook().getColWidthUnits();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the default column width.
   */
  public int getDefaultColWidth() {
    getLock();
    try {
      return sheetView.getSheet().getDefaultColumnWidth();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the name of the default font.
   */
  public String getDefaultFontName() {
    getLock();
    try {
      return sheetView.getWorkbook().getFont(0).fontName;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the size of the default font.
   */
  public int getDefaultFontSize() {
    getLock();
    try {
      return sheetView.getWorkbook().getFont(0).size;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the default row height.
   */
  public int getDefaultRowHeight() {
    getLock();
    try {
      return sheetView.getSheet().getDefaultRowHeight();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the defined name at the 1 based index.
   */
  public String getDefinedName(int index) throws CellException {
    getLock();
    try {
      // Indexes are 1 based: 1 gives the first name, and an index equal to the count is still
      // valid.
      if (index > sheetView.getWorkbook().getNameCount()) {
        throw new CellException((short) 2);
      } else {
        // Converts to the 0 based index the workbook uses.
        return sheetView.getWorkbook().nameAt(index - 1)
                .getName();
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the formula of the specified defined name.
   */
  public String getDefinedName(String name) throws CellException {
    getLock();
    try {
      return sheetView.getWorkbook().getDefinedNameFormula(name, getActiveRow(),
              getActiveCol());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of defined names.
   */
  public int getDefinedNameCount() {
    getLock();
    try {
      return sheetView.getWorkbook().getNameCount();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the locale-specific formula of the specified defined name.
   */
  public String getDefinedNameLocal(String name) throws CellException {
    getLock();
    try {
      NameEntry e = sheetView.getWorkbook().findName(name);
      if (e != null) {
        return e.getFormula(sheetView.getWorkbook(), getActiveRow(), getActiveCol(),
                1);
      } else {
        throw new CellException((short) 6);
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the entry of the active cell.
   */
  public String getEntry() throws CellException {
    getLock();
    try {
      checkSelection();
      return getEntryAt(sheetView.getSheet(), getActiveRow(),
              getActiveCol());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the entry of the specified cell.
   */
  public String getEntry(int row, int col) throws CellException {
    getLock();
    try {
      return getEntryAt(sheetView.getSheet(), row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the entry of the specified cell of a sheet.
   */
  public String getEntry(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      return getEntryAt(sheet, row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the entry of a cell after checking its position.
   */
  private final String getEntryAt(AxisMetrics sheet, int row, int col)
          throws CellException {
    checkRowRange(row, col);
    return sheet.getEntry(row, col);
  }

  /**
   * Returns the entry of the cell at the given address.
   */
  public String getEntry(String address) throws CellException {
    getLock();
    try {
      return sheetView.getSheet().getEntryByAddress(address);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the extra color of the view.
   */
  public Color getExtraColor() {
    getLock();
    try {
      return colorFromIndex(sheetView.getContext().getExtraColorIndex());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the name of the file associated with this view.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Returns the first View of the workbook.
   */
  public View getFirstView() {
    getLock();
    try {
      Workbook book =
              sheetView.getWorkbook();
      int count = book.views.size;
      // The workbook's views are scanned in order; the first sheet view hosted in a component that is
      // a View is returned, or null if none is.
      for (int i = 0; i < count; i++) {
        Object modifier =
                book.views.items[i];
        if (modifier instanceof SheetView) {
          SheetView sv = (SheetView) modifier;
          sv.getSheet2();
          if (sv.getSheet2() instanceof app.ui.Palette)
          {
            CellPanel component = sv.getSheet2().getSheetComponent();

            if (component instanceof View) {
              return (View) component;
            }
          }
        }
      }
      return null;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Starts an iteration over the number formats.
   * 
   * @return The first number format, or <i>null</i> if there is none.
   */
  public NumberFormatInfo getFirstNumberFormat() throws CellException {
    // Iterating number formats is only allowed when the workbook's thread context is idle;
    // otherwise error 47.
    if (!sheetView.getWorkbook().getLock().isOwner()) {
      throw new CellException((short) 47);
    }
    // A new info object starts before the first format; getNextNumberFormat increments its index
    // first.
    return getNextNumberFormat(new NumberFormatInfo(sheetView));
  }

  /**
   * Returns the first object of the active sheet.
   */
  public GRObject getFirstObject() {
    getLock();
    try {
      return sheetView.getSheet().getFirstObject();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the leftmost fixed column.
   */
  public int getFixedCol() {
    getLock();
    try {
      return sheetView.getContext().getFixedCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of fixed columns.
   */
  public int getFixedCols() {
    getLock();
    try {
      return sheetView.getContext().getFixedCols();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the topmost fixed row.
   */
  public int getFixedRow() {
    getLock();
    try {
      return sheetView.getContext().getFixedRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of fixed rows.
   */
  public int getFixedRows() {
    getLock();
    try {
      return sheetView.getContext().getFixedRows();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formatted text of the active cell.
   */
  public String getFormattedText() throws CellException {
    getLock();
    try {
      checkSelection();
      return formattedTextAt(sheetView.getSheet(), getActiveRow(),
              getActiveCol());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formatted text of the specified cell.
   */
  public String getFormattedText(int row, int col) throws CellException {
    getLock();
    try {
      return formattedTextAt(sheetView.getSheet(), row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formatted text of the specified cell of a sheet.
   */
  public String getFormattedText(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      return formattedTextAt(sheet, row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formatted text of a cell after checking its position.
   */
  private final String formattedTextAt(AxisMetrics sheet, int row, int col)
          throws CellException {
    checkRowRange(row, col);
    return sheet.getFormattedText(row, col);
  }

  /**
   * Returns the formula of the active cell.
   */
  public String getFormula() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSheet().getFormula(getActiveRow(), getActiveCol(), 256);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formula of the specified cell.
   */
  public String getFormula(int row, int col) throws CellException {
    getLock();
    try {
      return formulaAt(sheetView.getSheet(), row, col,
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formula of the specified cell of a sheet.
   */
  public String getFormula(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      return formulaAt(sheet, row, col, 256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the formula of a cell after checking its position.
   * 
   * @param how
   *          The format of the addresses in the formula.
   */
  private final String formulaAt(AxisMetrics sheet, int row, int col, int how)
          throws CellException {
    checkRowRange(row, col);
    return sheet.getFormula(row, col, how);
  }

  /**
   * Returns the locale-specific formula of the active cell.
   */
  public String getFormulaLocal() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSheet().getFormula(getActiveRow(), getActiveCol(), 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the locale-specific formula of the specified cell.
   */
  public String getFormulaLocal(int row, int col) throws CellException {
    getLock();
    try {
      return formulaAt(sheetView.getSheet(), row, col, 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the locale-specific formula of the specified cell of a sheet.
   */
  public String getFormulaLocal(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      return formulaAt(sheet, row, col, 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the current group setting.
   */
  public String getGroup() {
    getLock();
    try {
      return sheetView.getWorkbook().getGroup();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the height of the column header.
   */
  public int getHeaderHeight() {
    getLock();
    try {
      return sheetView.getSheet().getHeaderHeight();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the width of the row header.
   */
  public int getHeaderWidth() {
    getLock();
    try {
      return sheetView.getSheet().getHeaderWidth();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the maximum number of iterations.
   */
  public int getIterationMax() {
    getLock();
    try {
      return sheetView.getWorkbook().getIterationMax();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the maximum change at which iteration ends.
   */
  public double getIterationMaxChange() {
    getLock();
    try {
      return sheetView.getWorkbook().getIterationMaxChange();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the last used column.
   */
  public int getLastCol() {
    getLock();
    try {
      return sheetView.getSheet().getLastCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the last used column of the given row.
   */
  public int getLastColForRow(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      return sheetView.getSheet().getLastColForRow(row);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the last used row.
   */
  public int getLastRow() {
    getLock();
    try {
      return sheetView.getSheet().getLastRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the first visible column.
   */
  public int getLeftCol() throws CellException {
    getLock();
    try {
      return sheetView.getColumnWidth();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Locks this view.
   */
  public void getLock() {
    sheetView.lock();
  }

  /**
   * Returns the maximum usable column.
   */
  public int getMaxCol() {
    getLock();
    try {
      return sheetView.getContext().getMaxCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the maximum usable row.
   */
  public int getMaxRow() {
    getLock();
    try {
      return sheetView.getContext().getMaxRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the minimum usable column.
   */
  public int getMinCol() {
    getLock();
    try {
      return sheetView.getContext().getMinCol();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the minimum usable row.
   */
  public int getMinRow() {
    getLock();
    try {
      return sheetView.getContext().getMinRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the edit mode.
   */
  public short getMode() {
    getLock();
    try {
      return cellEditor.getObjectType();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the next column page break from the given column.
   */
  public int getNextColPageBreak(int col) throws CellException {
    checkColumn(col);
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getColBreaks().next(
              col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the View following this one in the workbook.
   */
  public View getNextView() {
    getLock();
    try {
      Workbook book =
              sheetView.getWorkbook();
      int count = book.views.size;
      boolean found = false;
      // The view after this one in the workbook's view order is returned; null when this view is last
      // or not found.
      for (int i = 0; i < count; i++) {
        Object modifier =
                book.views.items[i];
        if (modifier instanceof SheetView) {
          SheetView sv = (SheetView) modifier;
          sv.getSheet2();
          if (sv.getSheet2() instanceof app.ui.Palette)
          {
            CellPanel component = sv.getSheet2().getSheetComponent();
            if (component instanceof View) {
              if (found) {
                return (View) component;
              } else if (component == this) {
                found = true;
              }
            }
          }
        }
      }
      return null;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the next number format that is not built in.
   * 
   * @param initialNumberFormat
   *          The iteration state.
   * @return The iteration state, or null if there are no more formats.
   */
  public NumberFormatInfo getNextNumberFormat(NumberFormatInfo initialNumberFormat)
          throws CellException {
    if (!sheetView.getWorkbook().getLock().isOwner()) {
      throw new CellException((short) 47);
    }
    // The index is advanced before the test, so each call moves past the format returned last
    // time.
    initialNumberFormat.index++;
    while (initialNumberFormat.index < sheetView.getWorkbook()
            .getNumberFormatCount()) {
      com.mirafen.util.CellRecord format =
              sheetView.getWorkbook().getValueFormat(initialNumberFormat.index);
      // Built in formats are skipped; only user formats are returned.
      if (!(sheetView.getWorkbook().getValueFormat(initialNumberFormat.index)
              .isBuiltIn())) {
        initialNumberFormat.format = format.getFormat();
        return initialNumberFormat;
      }
      initialNumberFormat.index++;
    }
    return null;
  }

  /**
   * Returns the next row page break from the given row.
   */
  public int getNextRowPageBreak(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getRowBreaks().next(row);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of sheets.
   */
  public int getNumSheets() {
    getLock();
    try {
      return sheetView.getWorkbook().getSheetCount();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number in the active cell.
   */
  public double getNumber() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSheet().getNumber(getActiveRow(), getActiveCol(),
              true);
    } finally  {
      releaseLock();
    }
  }
  
  /**
   * Returns the number in the specified cell.
   */
  public double getNumber(int row, int col) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      return sheetView.getSheet().getNumber(row, col, true);
    } finally  {
      releaseLock();
    }
  }
  
  /**
   * Returns the number in the specified cell of a sheet.
   */
  public double getNumber(int sheetIndex, int row, int col) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      return sheet.getNumber(row, col, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the object at the given index.
   */
  public GRObject getObject(int index) {
    getLock();
    try {
      return sheetView.getSheet().getObject(index);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the object with the given name.
   */
  public GRObject getObject(String name) {
    getLock();
    try {
      return sheetView.getSheet().findObject(name);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the palette entry at an index from 0 to 55.
   */
  public Color getPaletteEntry(int colorIndex) throws CellException {
    if (colorIndex < 0 || colorIndex > 55) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      // The 56 user entries start at palette index 8, so entry 0 reads palette index 8 and entry
      // 55 reads index 63.
      return colorFromIndex(colorIndex + 8);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the enclosing JFrame, if any.
   */
  public JFrame getParentFrame() {

    JFrame frame = null;
    if (frame == null) {
      Container component = this;
      // Walks up the parent chain and stops at the first JFrame; null if the view is not inside
      // one.
      while ((component = component.getParent()) != null) {
        if (component instanceof javax.swing.JFrame) {
          frame = (JFrame) component;
          break;
        }
      }
    }
    return frame;
  }

  /**
   * Returns the polygon edit mode.
   */
  public short getPolyEditMode() {
    getLock();
    try {
      return cellEditor.getColumnWidthCode();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the print area of the active sheet.
   */
  public String getPrintArea() throws CellException {
    getLock();
    try {
      return sheetView.getWorkbook().getPrintArea(sheetView.getSheet(),
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the locale-specific print area of the active sheet.
   */
  public String getPrintAreaLocal() throws CellException {
    getLock();
    try {
      return sheetView.getWorkbook().getPrintArea(sheetView.getSheet(),
              1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the bottom margin of the print page.
   */
  public double getPrintBottomMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getBottomMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the print footer.
   */
  public String getPrintFooter() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getFooter();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the footer margin of the print page.
   */
  public double getPrintFooterMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getFooterMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the print header.
   */
  public String getPrintHeader() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getHeader();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the header margin of the print page.
   */
  public double getPrintHeaderMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getHeaderMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the left margin of the print page.
   */
  public double getPrintLeftMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getLeftMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the right margin of the print page.
   */
  public double getPrintRightMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getRightMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the print scale in percent.
   */
  public int getPrintScale() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getScale();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of pages across used when printing.
   */
  public int getPrintScaleFitHPages() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getFitHPages();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of pages down used when printing.
   */
  public int getPrintScaleFitVPages() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getFitVPages();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the print titles of the active sheet.
   */
  public String getPrintTitles() throws CellException {
    getLock();
    try {
      return sheetView.getWorkbook().getPrintTitles(sheetView.getSheet(),
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the locale-specific print titles of the active sheet.
   */
  public String getPrintTitlesLocal() throws CellException {
    getLock();
    try {
      return sheetView.getWorkbook().getPrintTitles(sheetView.getSheet(),
              1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the top margin of the print page.
   */
  public double getPrintTopMargin() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().getTopMargin();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the row of the active cell.
   */
  public int getRow() throws CellException {
    getLock();
    try {
      checkSelection();
      return getActiveRow();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the height of the specified row.
   */
  public int getRowHeight(int rowNumber) throws CellException {
    checkRow(rowNumber);
    getLock();
    try {
      return sheetView.getSheet().getRowHeight(rowNumber);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the heading text of the specified row.
   */
  public String getRowText(int rowNumber) throws CellException {
    checkRow(rowNumber);
    getLock();
    try {
      return sheetView.getSheet().getRowText(rowNumber);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the cell editor of this view.
   */
  public CellEditor getSSController() {
    return cellEditor;
  }

  /**
   * Returns the sheet view of this view.
   */
  public SheetView getSSView() {
    return sheetView;
  }

  /**
   * Returns the end column of the first selected range.
   */
  public int getSelEndCol() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSelection().getRange(0).getCol2();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the end row of the first selected range.
   */
  public int getSelEndRow() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSelection().getRange(0).getRow2();
    } finally  {
      releaseLock();
    }
  }

  public int getSelStartCol() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSelection().getRange(0).getCol1();
    } finally  {
      releaseLock();
    }
  }

  public int getSelStartRow() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSelection().getRange(0).getRow1();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the specified selected object.
   */
  public GRObject getSelectedObject(int index) throws CellException {
    getLock();
    try {
      GRObject object = sheetView.getSelection().getObject(index);
      if (object == null) {
        throw new CellException((short) 38);
      }
      return object;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the number of selected objects.
   */
  public int getSelectedObjectCount() {
    getLock();
    try {
      return sheetView.getSelection().getObjectCount();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the selection as text.
   */
  public String getSelection() {
    getLock();
    try {
      return (sheetView.getSelection().toText(
              256)).toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the selected range at the given index.
   */
  public RangeRef getSelection(int index) throws CellException {
    getLock();
    try {
      if (index < 0 || index >= sheetView.getSelection().getRangeCount()) {
        throw new CellException((short) 2);
      }
      return new RangeRef(sheetView.getSelection().getRangeRef(index));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the number of selected ranges.
   */
  public int getSelectionCount() {
    getLock();
    try {
      return sheetView.getSelection().getRangeCount();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the selection as locale-specific text.
   */
  public String getSelectionLocal() {
    getLock();
    try {
      return (sheetView.getSelection().toText(
              1)).toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the index of the active sheet.
   */
  public int getSheet() {
    getLock();
    try {
      return sheetView.getSheet().getSheetIndex();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the name of a sheet.
   */
  public String getSheetName(int sheetIndex) throws CellException {
    getLock();
    try {
      return getSheetAt(sheetIndex).getName();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the hidden state of the active sheet.
   */
  public void setSheetHidden(boolean hidden) throws CellException {
    getLock();
    try {
      sheetView.getSheet().setHidden(
              hidden ? (short) 1 : (short) 0);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the sheet view information.
   */
  public ObjectProperties getSheetViewInfo() {
    getLock();
    try {
      return sheetView.getContext();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the horizontal scroll bar mode.
   */
  public short getShowHScrollBar() {
    getLock();
    try {
      return sheetView.getContext().getShowHScrollBar();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the object selection display mode.
   */
  public short getShowSelections() {
    getLock();
    try {
      return sheetView.getContext().getShowSelections();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the sheet tabs display mode.
   */
  public short getShowTabs() {
    getLock();
    try {
      return sheetView.getViewState().getShowTabs();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the vertical scroll bar mode.
   */
  public short getShowVScrollBar() {
    getLock();
    try {
      return sheetView.getContext().getShowVScrollBar();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the tab delimited text of a range.
   * 
   * @param data
   *          Set to <b>true</b> for values only.
   */
  public String getTabbedText(int row1, int col1, int row2, int col2, boolean data)
          throws CellException {
    getLock();
    try {
      checkRect(row1, col1, row2, col2);

      // Forces a recalculation first so formula cells give current values in the text.
      sheetView.getWorkbook().checkRecalc(true);
      return sheetView.getSheet().getTabbedText(row1, col1, row2, col2, data);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the text of the active cell.
   */
  public String getText() throws CellException {
    getLock();
    try {
      checkSelection();
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w = formulaWriter;
      sheetView.getSheet().appendText(getActiveRow(), getActiveCol(),
              true, w);
      return w.toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the text of the specified cell.
   */
  public String getText(int row, int col) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w = formulaWriter;
      sheetView.getSheet().appendText(row, col, true, w);
      return w.toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the text of the specified cell of a sheet.
   */
  public String getText(int sheetIndex, int row, int col) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w = formulaWriter;
      AxisMetrics sheet = getSheetAt(sheetIndex);
      sheet.appendText(row, col, true, w);
      return w.toString();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the top left header text.
   */
  public String getTopLeftText() {
    return sheetView.getSheet().getTopLeftText();
  }

  /**
   * Returns the first visible row.
   */
  public int getTopRow() throws CellException {
    getLock();
    try {
      return sheetView.getRowHeight();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the type of the active cell.
   */
  public short getType() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSheet().getType(getActiveRow(),
              getActiveCol());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the type of the specified cell.
   */
  public short getType(int row, int col) throws CellException {
    getLock();
    try {
      return sheetView.getSheet().getType(row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the type of the specified cell of a sheet.
   */
  public short getType(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      return getSheetAt(sheetIndex).getType(row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the version string.
   */
  public static String getVersionString() {
    return Workbook.getVersion();
  }

  /**
   * Returns the view scale.
   */
  public int getViewScale() {
    getLock();
    try {
      return sheetView.getContext().getViewScale();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Gets the workbook name.
   */
  public String getWorkbookName() {
    getLock();
    try {
      return sheetView.getWorkbook().getName();
    } finally  {
      releaseLock();
    }
  }
  // private methods

  private final Color colorFromIndex(int colorIndex) {
    // a value outside the palette, such as the -1 a sheet's colours start with, is the rgb value painted
    int rgb = app.format.Palette.isValidIndex(colorIndex) ? sheetView.getWorkbook().getPalette().getColor(colorIndex) : colorIndex;
    return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
  }

  /**
   * Resets the workbook contents.
   */
  public void initWorkbook() throws CellException, OutOfMemoryError {
    getLock();
    try {
      sheetView.getWorkbook().initWorkbook();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts a range of cells and shifts the remaining cells.
   * 
   * @param how
   *          A shift mode from 1 to 4.
   */
  public void insertRange(int row1, int col1, int row2, int col2, short how)
          throws CellException {
	checkRect(row1, col1, row2, col2);
    checkFindMode(how);
    getLock();
    try {
      cellEditor.getActions().insertRange(row1, col1, row2, col2, how, null);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Inserts sheets before the specified sheet and activates it.
   */
  public void insertSheets(int sheet, int count) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().insertSheets(sheet, count);
      setSheet(sheet);
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowArrows() {
    getLock();
    try {
      return sheetView.getContext().isAllowArrows();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowAutoFill() {
    getLock();
    try {
      return sheetView.getContext().isAllowAutoFill();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowDelete() {
    getLock();
    try {
      return sheetView.getContext().isAllowDelete();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowEditHeaders() {
    getLock();
    try {
      return sheetView.getContext().isAllowEditHeaders();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowFillRange() {
    getLock();
    try {
      return sheetView.getContext().isAllowFillRange();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowFormulas() {
    getLock();
    try {
      return sheetView.getContext().isAllowFormulas();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowInCellEditing() {
    getLock();
    try {
      return sheetView.getContext().isAllowInCellEditing();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowMoveRange() {
    getLock();
    try {
      return sheetView.getContext().isAllowMoveRange();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowObjSelections() {
    getLock();
    try {
      return sheetView.getContext().isAllowObjSelections();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowResize() {
    getLock();
    try {
      return sheetView.getContext().isAllowResize();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowSelections() {
    getLock();
    try {
      return sheetView.getContext().isAllowSelections();
    } finally  {
      releaseLock();
    }
  }

  public boolean isAllowTabs() {
    getLock();
    try {
      return sheetView.getContext().isAllowTabs();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether formulas are recalculated automatically.
   */
  public boolean isAutoRecalc() {
    getLock();
    try {
      return sheetView.getWorkbook().isAutoCalc();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the view has a border.
   */
  public boolean isBorder() {
    getLock();
    try {
      return sheetView.getViewState().isBorder();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Determines whether pasting is possible.
   */
  public boolean isCanEditPaste() {
    getLock();
    try {
      return app.ui.WorkbookTransferable.canPaste(cellEditor);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Determines whether paste special is possible.
   */
  public boolean isCanEditPasteSpecial() {
    getLock();
    try {
      return app.ui.WorkbookTransferable.canPasteWorkbook(cellEditor);
    } catch (Exception notAValidCliboardFormat) {
      return false;
    } finally  {
      releaseLock();
    }
  }

  public boolean isColHeaderSelected() {
    getLock();
    try {
      return sheetView.getSelection().isColHeaderSelected();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the specified column is hidden.
   */
  public boolean isColHidden(int column) throws CellException {
    checkColumn(column);
    getLock();
    try {
      return sheetView.getSheet().isColHidden(column);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the workbook is in compressed mode.
   */
  public boolean isCompressed() {
    getLock();
    try {
      return sheetView.getWorkbook().isCompressed();
    } finally  {
      releaseLock();
    }
  }

  public boolean isDefaultRowHeightAutomatic() {
    getLock();
    try {
      return sheetView.getSheet().isDefaultRowHeightAutomatic();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether protection is enabled for the active sheet.
   */
  public boolean isEnableProtection() {
    getLock();
    try {
      return sheetView.getSheet().isProtected();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether protection is enabled for the specified sheet.
   */
  public boolean isEnableProtection(int sheetIndex) throws CellException {
    getLock();
    try {
      return getSheetAt(sheetIndex).isProtected();
    } finally  {
      releaseLock();
    }
  }

  public boolean isEnterMovesDown() {
    getLock();
    try {
      return sheetView.getContext().isEnterMovesDown();
    } finally  {
      releaseLock();
    }
  }

  public boolean isFormatPaintMode() {
    getLock();
    try {
      return cellEditor.isFormatPaintMode();
    } finally  {
      releaseLock();
    }
  }

  public boolean isIterationEnabled() {
    getLock();
    try {
      return sheetView.getWorkbook().isIterationEnabled();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the logical value of the active cell.
   */
  public boolean isLogical() throws CellException {
    getLock();
    try {
      checkSelection();
      return sheetView.getSheet().getLogical(getActiveRow(), getActiveCol(),
              true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the logical value of the specified cell.
   */
  public boolean isLogical(int row, int col) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      return sheetView.getSheet().getLogical(row, col, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the logical value of the specified cell of a sheet.
   */
  public boolean isLogical(int sheetIndex, int row, int col) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetRange(sheetIndex, row, col);
      return sheet.getLogical(row, col, true);
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrecisionAsDisplayed() {
    getLock();
    try {
      return sheetView.getWorkbook().isPrecisionAsDisplayed();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintColHeading() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isColHeading();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintGridLines() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isGridLines();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintHCenter() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isHCenter();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintLandscape() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isLandscape();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintLeftToRight() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isLeftToRight();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintNoColor() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isNoColor();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintRowHeading() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isRowHeading();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintScaleFitToPage() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isFitToPage();
    } finally  {
      releaseLock();
    }
  }

  public boolean isPrintVCenter() {
    getLock();
    try {
      return sheetView.getSheet().getPrintSettings().isVCenter();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether repainting is enabled.
   */
  public boolean isRepaint() {
    getLock();
    try {
      return sheetView.isLocked();
    } finally  {
      releaseLock();
    }
  }

  public boolean isRowHeaderSelected() {
    getLock();
    try {
      return sheetView.getSelection().isRowHeaderSelected();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the height of the specified row is automatic.
   */
  public boolean isRowHeightAutomatic(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      return sheetView.getSheet().isRowHeightAutomatic(row);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the specified row is hidden.
   */
  public boolean isRowHidden(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      return sheetView.getSheet().isRowHidden(row);
    } finally  {
      releaseLock();
    }
  }

  public boolean isRowMode() {
    getLock();
    try {
      return sheetView.getContext().isRowMode();
    } finally  {
      releaseLock();
    }
  }

  public boolean isScrollToLastRC() {
    getLock();
    try {
      return sheetView.getViewState().isScrollToLastRC();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns whether the specified sheet tab is selected.
   */
  public boolean isSheetSelected(int sheetIdx) throws CellException {
    getLock();
    try {
      getSheetAt(sheetIdx);
      return sheetView.getViewState().isSelected(sheetIdx);
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowColHeading() {
    getLock();
    try {
      return sheetView.getContext().isShowColHeading();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowEditBar() {
    getLock();
    try {
      return sheetView.getViewState().isShowEditBar();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowEditBarCellRef() {
    getLock();
    try {
      return sheetView.getViewState().isShowEditBarCellRef();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowFormulas() {
    getLock();
    try {
      return sheetView.getContext().isShowFormulas();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowGridLines() {
    getLock();
    try {
      return sheetView.getContext().isShowGridLines();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowRowHeading() {
    getLock();
    try {
      return sheetView.getContext().isShowRowHeading();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowTypeMarkers() {
    getLock();
    try {
      return sheetView.getViewState().isShowTypeMarkers();
    } finally  {
      releaseLock();
    }
  }

  public boolean isShowZeroValues() {
    getLock();
    try {
      return sheetView.getContext().isShowZeroValues();
    } finally  {
      releaseLock();
    }
  }

  public boolean isTopLeftHeaderSelected() {
    getLock();
    try {
      return sheetView.getSelection().isTopLeftHeaderSelected();
    } finally  {
      releaseLock();
    }
  }

  private final boolean isValidMode(short mode) {
    // Valid edit modes are 0 to 9, plus 101 and 102.
    return (mode >= 0 && mode <= 9)
            || (mode == 102)
            || (mode == 101);
  }

  /**
   * Opens a message window.
   * 
   * @param message
   *          The message to display.
   * @param title
   *          The title of the message window.
   * @param how
   *          A combination of button and icon flags.
   * @return The button chosen.
   */
  public int messageBox(String message, String title, short how) {
    getLock();
    try {
      return getUiHandler().showMessage(message, title, how);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Moves a range by the given offsets.
   * 
   * @param rowOffset
   *          The row offset.
   * @param colOffset
   *          The column offset.
   */
  public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset)
          throws CellException {
	checkRect(row1, col1, row2, col2);
    // The range must still fit the grid after moving; moving rows 0 to 2 by -1 is refused with
    // error 2.
    if (row1 + rowOffset < 0 || row2 + rowOffset > 1073741823
            || col1 + colOffset < 0 || col2 + colOffset > 32767) {
      throw new CellException((short) 2);
    }

    getLock();
    try {
      cellEditor.getActions().moveRange(row1, col1, row2, col2, rowOffset,
              colOffset, false, false, null);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Brings the selected objects to the front.
   */
  public void objectBringToFront() {
    getLock();
    try {
      cellEditor.getActions().bringToFront();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts an object position to pixel bounds.
   */
  public short objectPosToPixels(double left, double top, double width, double height,
          Rectangle bounds) throws CellException {
    getLock();
    try {
      app.format.Margins margins = new app.format.Margins();

      short res = (short) sheetView.getCellBounds(left, top, width, height,
              margins);

      // The bounds rectangle is filled with the computed margins; the short result from the sheet
      // view is passed back unchanged.
      bounds.setBounds(margins.left, margins.top, margins
              .width(), margins.height());
      return res;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts an object position to twips bounds.
   */
  public short objectPosToTwips(double left, double top, double width, double height,
          Rectangle bounds) throws CellException {
    getLock();
    try {
      app.format.Margins margins = new app.format.Margins();

      short res = (short) sheetView.getCellBoundsMm(left, top, width, height,
              margins);

      bounds.setBounds(margins.left, margins.top, margins
              .width(), margins.height());

      return res;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sends the selected objects to the back.
   */
  public void objectSendToBack() {
    getLock();
    try {
      cellEditor.getActions().sendToBack();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a cell range to pixel bounds.
   */
  public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle bounds)
          throws CellException {

    getLock();
    try {
      app.format.Margins margins = new app.format.Margins();

      short res = (short) sheetView.computeRect(row1, col1, row2, col2,
              margins);

      bounds.setBounds(margins.left, margins.top, margins
              .width(), margins.height());
      return res;
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a cell range to twips bounds.
   */
  public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle bounds)
          throws CellException {

    getLock();
    try {
      app.format.Margins margins = new app.format.Margins();

      short res = (short) sheetView.computeRectMm(row1, col1, row2, col2,
              margins);
      bounds.setBounds(margins.left, margins.top, margins
              .width(), margins.height());

      return res;
    } finally  {
      releaseLock();
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  //
  // XLSX
  //
  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Reads an XLSX file.
   */
  public void readXLSX(String fileName) throws Exception {
    ZipPackageBuilder zip = new ZipPackageBuilder(fileName);
    XlsxReadDirector reader;

    // The workbook is put into reading state before the reader starts.
    getSSView().getWorkbook().setReading(true);
    try {
      reader = new XlsxReadDirector(zip, this);
      reader.read();
    } finally {
      getSSView().getWorkbook().setReading(false);
    }
  }

  /**
   * Reads XLSX content from a stream.
   */
  public void readXLSX(InputStream is) throws Exception {
    ZipPackageBuilder zip = new ZipPackageBuilder(is);
    XlsxReadDirector reader;

    getSSView().getWorkbook().setReading(true);
    try {
      reader = new XlsxReadDirector(zip, this);
      reader.read();
    } finally {
      getSSView().getWorkbook().setReading(false);
    }
  }

  /**
   * Writes an XLSX file.
   */
  public void writeXLSX(String fileName) throws Exception {
    FileOutputStream out = new FileOutputStream(fileName);
    try {
      writeXLSX(out);
    } finally {
      out.close();
    }
  }

  /**
   * Writes XLSX content to a stream.
   */
  public void writeXLSX(OutputStream os) throws Exception {
    ZipPackageBuilder zip = new ZipPackageBuilder(os);
    XlsxWriteDirector writer = new XlsxWriteDirector(zip, this);

    writer.write();
    zip.finish();
  }

  /**
   * Reads spreadsheet XML content from an InputStream.
   */
  public void readXML(InputStream inStream)
          throws IOException, CellException, ParserConfigurationException,
          SAXException {
    getLock();
    try {
      getSSView().getWorkbook().setReading(true);
      try {
        SpreadsheetXmlLoader reader = new SpreadsheetXmlLoader(this);
        reader.read(inStream);
      } finally {
        getSSView().getWorkbook().setReading(false);
      }
    } finally  {
      releaseLock();
    }

  }

  /**
   * Reads spreadsheet XML content from a file.
   */
  public void readXML(String fileName)
          throws IOException, CellException, ParserConfigurationException,
          SAXException {
    getLock();
    try {
      readXML(new FileInputStream(fileName));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a stream.
   */
  public short read(InputStream inStream) throws IOException,
          CellException {
    getLock();
    try {
      return sheetView.getWorkbook().readStream(inStream);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a stream with the given file extension.
   */
  public short read(InputStream inStream, String extension) throws IOException,
          CellException {
    getLock();
    try {
      return sheetView.getWorkbook().readStreamAs(inStream, extension);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a file, or from a URL starting with http:, https:
   * or file:.
   */
  public short read(String name) throws IOException,
          CellException {
    getLock();
    try {
      // Names that start with http:, https: or file: are read as URLs; everything else is a local
      // file path.
      if (name.startsWith("http:") || name.startsWith("https:")
              || name.startsWith("file:"))
      {
        // The extension is not passed on for URLs.
        return readURL(name);
      }
      return sheetView.getWorkbook().readFile(name);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a file with the given extension, or from a URL
   * starting with http:, https: or file:.
   */
  public short read(String name, String extension) throws IOException,
          CellException {
    getLock();
    try {
      if (name.startsWith("http:") || name.startsWith("https:")
              || name.startsWith("file:"))
      {
        return readURL(name);
      }
      return sheetView.getWorkbook().readFileAs(name, extension);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a byte array.
   */
  public short readFromBlob(byte[] bytes) throws CellException, IOException {
    getLock();
    try {
      return sheetView.getWorkbook().readBlob(bytes);
    } finally  {
      releaseLock();
    }
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    getLock();
    try {
    	// Window settings are stored into the workbook first so that the written data holds the
    	// current view state.
    	getSSView().commitBounds();
        // A view with no file name writes its workbook inline (tag 0); otherwise only the name
        // goes into the stream (tag 1) and the workbook is saved to that file, so readObject can
        // load it back from there.
        if ((fileName == null) || (fileName.length() == 0)) {
          stream.writeShort(0);
          sheetView.getWorkbook().writeStream(sheetView.getSheet(), stream,
                  (short) 11);
        } else {
          stream.writeShort(1);
          stream.writeUTF(fileName);
          sheetView.getWorkbook().writeFile(sheetView.getSheet(), fileName,
                  (short) 11);
        }
    } catch (CellException ex) {
      // ObjectOutputStream only allows IOException here, so the cell error is rewrapped keeping
      // only its message.
      throw new IOException(ex.getMessage());
    } finally  {
      releaseLock();
    }
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    // The transient fields are null after default deserialization, so child components are removed
    // and the view is rebuilt on a new workbook before any stream data is read.
    removeAll();
    // Passing true makes initView call setContainer instead of initializing the new workbook,
    // since its contents come from the stream.
    initView(null, null, true);
    getLock();
    InputStream inStream = new java.io.BufferedInputStream(
            s);
    
    // The first short in the stream picks the layout writeObject used: 0 means the workbook bytes
    // follow inline, 1 means a file name follows; any other value is rejected.
    short type = s.readShort();
    try {
      switch (type) {
      case 0:
        sheetView.getWorkbook().readStream(inStream);
        break;

      case 1:
        fileName = s.readUTF();
        // If another view of a different workbook already shows this file, that workbook is shared
        // instead of reading the file a second time.
        if (!attachByName(fileName)) {
          sheetView.getWorkbook().readFile(fileName);
        }
        break;

      default:
        throw new IOException("Unsupported format");
      }
     } catch (CellException e) {
       throw new IOException(e.getMessage());
     } finally  {
      releaseLock();
    }
  }

  /**
   * Reads the workbook from a URL.
   */
  public short readURL(String url) throws IOException, CellException {
    return readURL(new URL(url));
  }

  /**
   * Reads the workbook from an HTTP server.
   * 
   * @param serverName
   *          The server name
   * @param port
   *          The port number
   * @param fileName
   *          The file name
   */
  public short readURL(String serverName, int port, String fileName)
          throws MalformedURLException, IOException, CellException {
    return readURL(new URL("http", serverName, port, fileName));
  }

  public short readURL(URL url) throws IOException, CellException {
    getLock();
    try {
      return getBook().readStream(url.openStream());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Recalculates the workbook.
   */
  public void recalc() throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().recalc();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Unlocks this view.
   */
  public void releaseLock() {
    sheetView.unlock();
  }

  public void removeCancelEditListener(CancelEditListener listener) {
    getLock();
    try {
      removeFromList(cancelEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Removes the specified column page break.
   */
  public void removeColPageBreak(int col) throws CellException {
    checkColumn(col);
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().getColBreaks().remove(col);
    } finally  {
      releaseLock();
    }
  }

  public void removeEndEditListener(EndEditListener listener) {
    getLock();
    try {
      removeFromList(endEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeEndRecalcListener(EndRecalcListener listener) {
    getLock();
    try {
      removeFromList(endRecalcListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Removes a listener from a Vector of listeners.
   * 
   * @param list
   *          The Vector of listeners, may be null.
   * @param listener
   *          The listener to remove.
   */
  private final void removeFromList(Vector list, EventListener listener) {
	  getLock();
	  try {
		  if (list != null) {
			  list.removeElement(listener);
		  }
	  } finally {
		  releaseLock();
	  }
  }

  public void removeModifiedListener(ModifiedListener listener) {
    getLock();
    try {
      flushModifiedEvents();
      removeFromList(modifiedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Removes the specified object from the active sheet.
   */
  public void removeObject(GRObject object) throws CellException {
    getLock();
    try {
      sheetView.getSheet().removeObject(object);
    } finally  {
      releaseLock();
    }
  }

  public void removeObjectListener(ObjectListener listener) {
    getLock();
    try {
      removeFromList(objectListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Removes the page breaks at the active cell.
   */
  public void removePageBreak() throws CellException {
    getLock();
    try {
      checkSelection();
      sheetView.getSheet().getPrintSettings().getColBreaks().remove(
              getActiveCol());
      sheetView.getSheet().getPrintSettings().getRowBreaks().remove(
              getActiveRow());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Removes the specified row page break.
   */
  public void removeRowPageBreak(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().getRowBreaks().remove(row);
    } finally  {
      releaseLock();
    }
  }

  public void removeSelectionChangedListener(SelectionChangedListener listener) {
    getLock();
    try {
      removeFromList(selectionChangedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeStartEditListener(StartEditListener listener) {
    getLock();
    try {
      removeFromList(startEditListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeStartRecalcListener(StartRecalcListener listener) {
    getLock();
    try {
      removeFromList(startRecalcListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeUpdateListener(UpdateListener listener) {
    getLock();
    try {
      removeFromList(updateListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeValidationFailedListener(ValidationFailedListener listener) {
    getLock();
    try {
      removeFromList(validationFailedListeners, listener);
    } finally  {
      releaseLock();
    }
  }

  public void removeViewChangedListener(ViewChangedListener l) {
    getLock();
    try {
      removeFromList(viewChangedListeners, l);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Replaces found text within a previous search.
   */
  public boolean replace(String oldText, String newText, int command, FindReplaceInfo find)
          throws CellException {
    getLock();
    try {
      return find.replace(oldText, newText, command);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Restores the lock level.
   */
  public void rewindLock(int updated) {
    // Sets the lock level back to a value saved from unwindLock.
    getView().dispatch(updated);
  }

  /**
   * Converts a 24-bit RGB value to a Color object.
   */
  public static Color rgb2Color(int rgb) {
    // Unpacks 0xRRGGBB; bits above 24 are ignored, so 0xFF8000 gives red 255, green 128, blue 0.
    return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
  }

  /**
   * Stores the view options.
   */
  public void saveWindowInfo() {
    getLock();
    try {
      sheetView.commitBounds();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the active cell.
   */
  public void setActiveCell(int row, int col) throws CellException {

    checkRowRange(row, col);
    getLock();
    try {
      sheetView.getSelection().setActiveCell(row, col);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowArrows(boolean allowArrows) {
    getLock();
    try {
      sheetView.getContext().setAllowArrows(allowArrows);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowAutoFill(boolean allowAutoFill) {
    getLock();
    try {
      sheetView.getContext().setAllowAutoFill(allowAutoFill);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowDelete(boolean allowDelete) {
    getLock();
    try {
      sheetView.getContext().setAllowDelete(allowDelete);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowEditHeaders(boolean allowHeaderEditing) {
    getLock();
    try {
      sheetView.getContext().setAllowEditHeaders(allowHeaderEditing);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowFillRange(boolean allowFillRange) {
    getLock();
    try {
      sheetView.getContext().setAllowFillRange(allowFillRange);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowFormulas(boolean allowFormulas) {
    getLock();
    try {
      sheetView.getContext().setAllowFormulas(allowFormulas);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowInCellEditing(boolean allowInCellEditing) {
    getLock();
    try {
      sheetView.getContext().setAllowInCellEditing(allowInCellEditing);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowMoveRange(boolean allowMoveRange) {
    getLock();
    try {
      sheetView.getContext().setAllowMoveRange(allowMoveRange);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowObjectSelections(boolean allowObjSelections) {
    getLock();
    try {
      sheetView.getContext().setAllowObjSelections(allowObjSelections);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowResize(boolean allowResize) {
    getLock();
    try {
      sheetView.getContext().setAllowResize(allowResize);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowSelections(boolean allowSelections) {
    getLock();
    try {
      sheetView.getContext().setAllowSelections(allowSelections);
    } finally  {
      releaseLock();
    }
  }

  public void setAllowTabs(boolean allowTabs) {
    getLock();
    try {
      sheetView.getContext().setAllowTabs(allowTabs);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the AutoFill item at the given index; the index may equal the item
   * count.
   */
  public void setAutoFillItems(int index, String item) throws CellException {
    getLock();
    try {
      // Unlike the other autofill methods the index may equal the count, so an item can be
      // appended at the end.
      if (index < 0 || index > getAutoFillItemsCount()) {
        throw new CellException((short) 2);
      }

      sheetView.getWorkbook().getAutoFillList().set(index, item);
    } finally  {
      releaseLock();
    }
  }

  public void setAutoRecalc(boolean autoRecalc) {
    getLock();
    try {
      sheetView.getWorkbook().setAutoRecalc(autoRecalc);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the background color of the view.
   */
  public void setBackColor(Color backColor) {
    getLock();
    try{
    int backColorIndex =
            sheetView.getPainter().findClosestIndex(backColor.getRGB(), 1);
    sheetView.getContext().setBackColorIndex(backColorIndex);
    } finally {
      releaseLock();
    }
  }

  public void setBorder(boolean border) {
    getLock();
    try {
      sheetView.getViewState().setBorder(border);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the bounds of the view; the clipping arguments are ignored.
   */
  public void setBoundsWithClip(int left, int top, int width, int height, int clipL, int clipT,
          int clipW, int clipH) {
    setBounds(left, top, width, height);
  }

  /**
   * Applies a cell format to the selection.
   */
  public void setCellFormat(CellFormat rangeCellFormats) throws CellException {
    getLock();
    try {
      rangeCellFormats.setCellFormats(cellEditor.getActions());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Applies a cell format to a range of the active sheet.
   */
  public void setCellFormat(CellFormat rangeCellFormats, int row1, int col1, int row2, int col2)
          throws CellException {
    getLock();
    try {
      rangeCellFormats.setCellFormats(sheetView.getSheet(), row1,
              col1, row2, col2);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Applies a cell format to a range across sheets.
   */
  public void setCellFormat(CellFormat rangeCellFormats, int sheetStart, int rowStart,
          int colStart, int sheetEnd, int rowEnd, int colEnd) throws CellException {
    getLock();
    try {
      rangeCellFormats.setCellFormats(sheetView.getWorkbook(), sheetStart, rowStart,
              colStart, sheetEnd, rowEnd, colEnd);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Pastes tab delimited text at the active cell.
   */
  public void setClip(String clipboardText) throws CellException {
    pasteText(clipboardText, false);
  }

  /**
   * Pastes tab delimited text at the active cell and selects the pasted range.
   * 
   * @param clipboardText
   *          The text.
   * @param valuesOnly
   *          Paste values only.
   */
  private final void pasteText(String clipboardText, boolean valuesOnly)
          throws CellException {
    getLock();
    try {
      checkSelection();
      setSelection(setTabbedText(getActiveRow(), getActiveCol(), valuesOnly, clipboardText));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Pastes tab delimited values at the active cell.
   */
  public void setClipValues(String clipboardText) throws CellException {
    pasteText(clipboardText, true);
  }

  /**
   * Sets the Clipboard object used by the views.
   */
  public static void setClipboard(Clipboard clipboard) {
    app.ui.WorkbookTransferable.setClipboard(clipboard);
  }

  /**
   * Sets the column of the active cell. If <i>column</i> is -1, selects the
   * full rows of the first selected range.
   */
  public void setCol(int column) throws CellException {
    getLock();
    try {
      checkSelection();

      // Column -1 selects whole rows: the first range's rows across columns 0 to 32767, with the
      // active cell at its first row and column 0.
      if (column == -1) {
        CellArea range = sheetView.getSelection().getRange(0);
        applySelection(range.getRow1(), 0, range.getRow2(),
                32767, range.getRow1(), 0, true);

      } else {
        checkColumn(column);
        setActiveCell(getActiveRow(), column);
      }
    } finally  {
      releaseLock();
    }

  }

  public void setColHeaderSelected(boolean selected) {
    getLock();
    try {
      sheetView.getSelection().setColHeaderSelected(selected);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Hides or unhides a range of columns.
   */
  public void setColHidden(int column1, int column2, boolean hidden) throws CellException {
    checkColumnRange(column1, column2);
    getLock();
    try {
      cellEditor.getActions().setColHidden(column1, column2, hidden);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Hides or unhides a column.
   */
  public void setColHidden(int col, boolean hidden) throws CellException {
    setColHidden(col, col, hidden);
  }

  /**
   * Sets the heading text of a column; at most 255 characters.
   */
  public void setColText(int col, String colText) throws CellException {
    checkColumn(col);
    // Null is allowed and not length checked; longer than 255 characters throws error 25.
    if (colText != null && colText.length() > 255) {
      throw new CellException((short) 25);
    }
    getLock();
    try {
      cellEditor.getActions().setColText(col, colText);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the width of a column.
   */
  public void setColWidth(int column, int width) throws CellException {
    setColWidth(column, column, width, false);
  }

  /**
   * Sets the width of a range of columns.
   */
  public void setColWidth(int col1, int col2, int w, boolean mergable) throws CellException {
    checkColumnRange(col1, col2);
    getLock();
    try {
      cellEditor.getActions().setColWidth(col1, col2, w, mergable);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fits the widths of the given columns to their contents.
   */
  public void setColWidthAuto(int column1, int column2, int varCol, int varColPercent,
          boolean exclude) throws CellException {
    getLock();
    try {
      sheetView.getSheet().autoFitColumns(sheetView.getContext(), column1, column2,
              varCol, varColPercent, exclude);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the width of a column in twips.
   */
  public void setColWidthTwips(int col1, int w) throws CellException {
    setColWidthTwips(col1, col1, w, false);
  }

  /**
   * Sets the width of a range of columns in twips.
   */
  public void setColWidthTwips(int col1, int col2, int w, boolean mergable) throws CellException {
    checkColumnRange(col1, col2);
    getLock();
    try {
      cellEditor.getActions().setColWidthTwips(col1, col2, w, mergable);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the column width unit; 1 selects twips.
   */
  public void setColWidthUnits(short colWidthUnits) throws CellException {
    getLock();
    try {
      // 1 selects twips; any other value selects character units.
      sheetView.getWorkbook().setTwipsUnits((colWidthUnits) == 1);
    } finally  {
      releaseLock();
    }
  }

  public void setCompressed(boolean compressed) {
    getLock();
    try {
      sheetView.getWorkbook().setCompressed(compressed);
    } finally  {
      releaseLock();
    }
  }

  public void setDefaultColWidth(int w) throws CellException {
    getLock();
    try {
      cellEditor.getActions().setDefaultColWidth(w);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the default font.
   */
  public void setDefaultFont(String name, int size) {
    getLock();
    try {
      sheetView.getWorkbook().setDefaultFont(name, size);
    } finally  {
      releaseLock();
    }
  }

  public void setDefaultFontName(String name) {
    getLock();
    try {
      setDefaultFont(name, getDefaultFontSize());
    } finally  {
      releaseLock();
    }
  }

  public void setDefaultFontSize(int size) {
    getLock();
    try {
      setDefaultFont(getDefaultFontName(), size);
    } finally  {
      releaseLock();
    }
  }

  public void setDefaultRowHeight(int height) throws CellException {
    getLock();
    try {
      cellEditor.getActions().setDefaultRowHeight(height, false);
    } finally  {
      releaseLock();
    }
  }

  public void setDefaultRowHeightAutomatic(boolean automatic) throws CellException {
    getLock();
    try {
      // Height -1 leaves the height as is and only changes the automatic flag.
      cellEditor.getActions().setDefaultRowHeight(-1, automatic);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Defines a name for a formula.
   */
  public void setDefinedName(String name, String formula) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().addName(getActiveRow(), getActiveCol(), name, formula,
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Defines a name for a locale-specific formula.
   */
  public void setDefinedNameLocal(String name, String formula) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().addName(getActiveRow(), getActiveCol(),
              name, formula, 1);
    } finally  {
      releaseLock();
    }
  }

  public void setEnableProtection(boolean enableProtection) {
    getLock();
    try {
      cellEditor.getActions().setProtection(enableProtection);
    } finally  {
      releaseLock();
    }
  }

  public void setEnterMovesDown(boolean enterMovesDown) {
    getLock();
    try {
      sheetView.getContext().setEnterMovesDown(enterMovesDown);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a cell of a sheet from text, converting it to a value.
   */
  public void setTextAsValue(int sheetIndex, int row, int col, String formulaText)
          throws CellException {

    getLock();
    try {

      formulaWriter.reset();
      AxisMetrics sheet = getSheetRange(sheetIndex, row,
              col);
      sheet.setTextAsValue(sheetView, row, col, formulaWriter.set(formulaText));

    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a cell from text, converting it to a value.
   */
  public void setTextAsValue(int row, int col, String formulaText) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      formulaWriter.reset();
      cellEditor.getActions().setTextAsValue(sheetView, row, col, formulaWriter
              .set(formulaText));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the active cell from text, converting it to a value.
   */
  public void setTextAsValue(String formulaText) throws CellException {
    getLock();
    try {
      checkSelection();
      formulaWriter.reset();
      cellEditor.getActions().setTextAsValue(sheetView, getActiveRow(), getActiveCol(),
              formulaWriter.set(formulaText));
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the cell at the given address from text, converting it to a value.
   */
  public void setTextAsValue(String address, String formulaText) throws CellException {
    getLock();
    try {
      sheetView.getSheet().setTextAsValueAt(address, formulaText);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a range of cells from text, converting it to values.
   */
  public void setTextAsValue(int row, int col, int row2, int col2, String strItem)
          throws CellException {
    getLock();
    try {
      checkSelection();
      formulaWriter.reset();
      cellEditor.getActions().setTextAsValueRange(sheetView, row, col, row2, col2,
              formulaWriter.set(strItem));
    } finally  {
      releaseLock();
    }

  }
  
  /**
   * Sets the extra color of the view.
   */
  public void setExtraColor(Color extraColor) {
    getLock();
    try {
      int extraColorIndex =
              sheetView.getWorkbook().getPalette().findClosestIndex(extraColor.getRGB(), 2);
      sheetView.getContext().setExtraColorIndex(extraColorIndex);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the file name; unless a view with that file name exists, the file is
   * read.
   */
  public void setFileName(String fileName) throws IOException {
    getLock();
    try {
      this.fileName = fileName;
      if (fileName != null && fileName.length() > 0) {
        // The file is only read when no other workbook's view already has it open.
        if (!attachByName(fileName)) {
          read(fileName);
        }
      }
    } catch (CellException ex) {
      // read errors are ignored
    } finally  {
      releaseLock();
    }
  }

  public void setFixedCol(int col) throws CellException {
    setFixedCols(col, getFixedCols());
  }

  public void setFixedCols(int colCount) throws CellException {
    setFixedCols(getFixedCol(), colCount);
  }

  /**
   * Sets the leftmost fixed column and the number of fixed columns.
   */
  public void setFixedCols(int col, int colCount) throws CellException {
    getLock();
    try {
      // Fixed columns must end within the grid: column 32760 with 8 columns reaches 32768 and
      // passes, 9 fails.
      if (col < 0 || colCount < 0 || col + colCount > 32767 + 1) {
        throw new CellException((short) 7);
      }
      sheetView.getContext().setFixedCol(col);
      sheetView.getContext().setFixedCols(colCount);
    } finally  {
      releaseLock();
    }
  }

  public void setFixedRow(int row) throws CellException {
    setFixedRows(row, getFixedRows());
  }

  public void setFixedRows(int rowCount) throws CellException {
    setFixedRows(getFixedRow(), rowCount);
  }

  /**
   * Sets the topmost fixed row and the number of fixed rows.
   */
  public void setFixedRows(int row, int rowCount) throws CellException {
    getLock();
    try {
      // Same rule as for columns: row plus count may be at most one past the last row.
      if (row < 0 || rowCount < 0 || row + rowCount > 1073741824
              ) {
        throw new CellException((short) 7);
      }
      sheetView.getContext().setFixedRow(row);
      sheetView.getContext().setFixedRows(rowCount);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Turns format paint mode on or off.
   */
  public void setFormatPaintMode(boolean mode) throws CellException {
    getLock();
    try {
      if (mode) {
        cellEditor.startFormatPaint();
      } else {
        cellEditor.stopFormatPaint();
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the formula of a cell of a sheet.
   */
  public void setFormula(int sheetTodo, int row, int col, String formulaR1C1)
          throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetTodo);
      sheet.setFormula(row, col, formulaR1C1, 256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the formula of a cell.
   */
  public void setFormula(int row, int col, String formulaR1C1) throws CellException {
    checkRowRange(row, col);
    getLock();
    try{
    cellEditor.getActions().setFormula(row, col, false, formulaR1C1,
            256);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the formula of the active cell.
   */
  public void setFormula(String formulaR1C1) throws CellException {
    getLock();
    try {
      checkSelection();
      cellEditor.getActions().setFormula(getActiveRow(), getActiveCol(), false,
              formulaR1C1, 256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a locale-specific formula of a cell of a sheet.
   */
  public void setFormulaLocal(int sheetTodo, int row, int col, String formulaLocal)
          throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetTodo);
      sheet.setFormula(row, col, formulaLocal, 1);
    } finally  {
      releaseLock();
    }
  }
  
  /**
   * Sets a locale-specific formula of a cell.
   */
  public void setFormulaLocal(int row, int col, String formulaLocal) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      cellEditor.getActions().setFormula(row, col, false, formulaLocal,
              1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a locale-specific formula of the active cell.
   */
  public void setFormulaLocal(String formulaLocal) throws CellException {
    getLock();
    try {
      checkSelection();
      cellEditor.getActions().setFormula(getActiveRow(), getActiveCol(), false,
              formulaLocal, 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the group.
   */
  public void setGroup(String group) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setGroup(group);
    } finally  {
      releaseLock();
    }
  }

  public void setHeaderHeight(int height) throws CellException {
    getLock();
    try {
      cellEditor.getActions().setHeaderHeight(height);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets which headers are selected.
   */
  public void setHeaderSelection(boolean columnHeader, boolean rowHeader, boolean topLeftHeader) {
    getLock();
    try {
      sheetView.getSelection().setHeaderSelection(columnHeader, rowHeader, topLeftHeader);
    } finally  {
      releaseLock();
    }
  }

  public void setHeaderWidth(int width) throws CellException {
    getLock();
    try {
      cellEditor.getActions().setHeaderWidth(width);
    } finally  {
      releaseLock();
    }
  }

  public void setIterationEnabled(boolean iterationEnabled) {
    getLock();
    try {
      sheetView.getWorkbook().setIterationEnabled(iterationEnabled);
    } finally  {
      releaseLock();
    }
  }

  public void setIterationMax(int iterationMax) {
    getLock();
    try {
      sheetView.getWorkbook().setIterationMax(iterationMax);
    } finally  {
      releaseLock();
    }
  }

  public void setIterationMaxChange(double iterationMaxChange) {
    getLock();
    try {
      sheetView.getWorkbook().setIterationMaxChange(iterationMaxChange);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Scrolls so that the given column is the first visible one.
   */
  public void setLeftCol(int leftCol) throws CellException {
    checkColumn(leftCol);
    getLock();
    try {
      sheetView.scrollToCol(leftCol);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a logical value in a cell of a sheet.
   */
  public void setLogical(int sheetIndex, int row, int col, boolean value)
          throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetRange(sheetIndex, row, col);
      sheet.setLogical(row, col, value);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a logical value in a cell.
   */
  public void setLogical(int row, int col, boolean value) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      cellEditor.getActions().setLogical(row, col, value);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a logical value in the active cell.
   */
  public void setLogical(boolean value) throws CellException {
    getLock();
    try {
      checkSelection();
      cellEditor.getActions().setLogical(getActiveRow(), getActiveCol(), value);
    } finally  {
      releaseLock();
    }
  }
  

  /**
   * Sets the maximum usable column.
   */
  public void setMaxCol(int maxCol) throws CellException {
    // Max column must lie between the current minimum column and 32767.
    if (maxCol < getMinCol() || maxCol > 32767) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getContext().setMaxCol(maxCol);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the maximum usable row.
   */
  public void setMaxRow(int maxRow) throws CellException {
    if (maxRow < getMinRow() || maxRow > 1073741823) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getContext().setMaxRow(maxRow);
    } finally  {
      releaseLock();
    }
  }

  public void setMinCol(int minCol) throws CellException {
    getLock();
    try {
      sheetView.getContext().setMinCol(minCol);
    } finally  {
      releaseLock();
    }
  }

  public void setMinRow(int minRow) throws CellException {
    getLock();
    try {
      sheetView.getContext().setMinRow(minRow);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the edit mode.
   */
  public void setMode(short mode) throws CellException {
    getLock();
    try {
      if (!isValidMode(mode)) {
        throw new CellException((short) 2);
      }
      cellEditor.setMode(mode);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the number of sheets.
   */
  public void setNumSheets(int numSheets) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setSheetCount(numSheets);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a number in the active cell.
   */
  public void setNumber(double value) throws CellException {
    getLock();
    try {
      checkSelection();
      cellEditor.getActions().setNumber(getActiveRow(), getActiveCol(), value);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a number in a cell.
   */
  public void setNumber(int row, int col, double value) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      cellEditor.getActions().setNumber(row, col, value);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets a number in a cell of a sheet.
   */
  public void setNumber(int sheetIndex, int row, int col, double value)
          throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetRange(sheetIndex, row, col);
      sheet.setNumber(row, col, value);
      sheet.getWorkbook().checkRecalc(false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the palette entry at an index from 0 to 55.
   */
  public void setPaletteEntry(int colorIndex, Color color) throws CellException {
    if (colorIndex < 0 || colorIndex > 55) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      // Palette entries are offset by 8 as in getPaletteEntry.
      sheetView.getWorkbook().setPaletteEntry(colorIndex + 8, color.getRed(),
              color.getGreen(), color.getBlue());

    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the polygon edit mode, 0 or 1.
   */
  public void setPolyEditMode(short editMode) throws CellException {

    if (editMode != 0 && editMode != 1) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      cellEditor.setPolyEditMode(editMode);
    } finally  {
      releaseLock();
    }
  }

  public void setPrecisionAsDisplayed(boolean precisionAsDisplayed) {
    getLock();
    try {
      sheetView.getWorkbook().setPrecisionAsDisplayed(precisionAsDisplayed);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print area to the selected ranges.
   */
  public void setPrintArea() throws CellException {
    getLock();
    try {
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w =
              formulaWriter;
      AxisMetrics sheet = sheetView.getSheet();
      for (
              int ranges = 0; ranges < sheetView.getSelection().getRangeCount(); 
              ranges++) {
        CellArea range =
                sheetView.getSelection().getRange(ranges);
        // Each non empty range becomes "Sheet!$A$1:$C$5", with several joined by commas; with no
        // usable range the empty string is passed on.
        if (!range.isEmpty()) {
          if (w.length > 0) {
            w.appendChar(',');
          }
          Workbook book = sheetView.getWorkbook();
          w.appendString(sheet.getName() + "!");
          int row = range.getRow1();
          int col = range.getCol1();
          w.appendChar('$');
          book.appendColumnName(col, w);
          w.appendChar('$');
          w.appendInt(row + 1);
          w.appendChar(':');
          book = sheetView.getWorkbook();
          int row2 = range.getRow2();
          int col2 = range.getCol2();
          w.appendChar('$');
          book.appendColumnName(col2, w);
          w.appendChar('$');
          w.appendInt(row2 + 1);
        }
      }
      String formula = w.toString();
      setPrintArea(formula);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print area.
   */
  public void setPrintArea(String range) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setPrintArea(sheetView.getSheet(), range,
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print area from a locale-specific reference.
   */
  public void setPrintAreaLocal(String arg) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setPrintArea(sheetView.getSheet(), arg,
              1);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintBottomMargin(double bottomMargin) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setBottomMargin(bottomMargin);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintColHeading(boolean printColHeading) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setColHeading(printColHeading);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintFooter(String footer) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setFooter(footer);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintFooterMargin(double footerMargin) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setFooterMargin(footerMargin);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintGridLines(boolean printGridLines) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setGridLines(printGridLines);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintHCenter(boolean printHCenter) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setHCenter(printHCenter);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintHeader(String printHeader) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setHeader(printHeader);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintHeaderMargin(double headerMargin) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setHeaderMargin(headerMargin);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintLandscape(boolean printLandscape) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setLandscape(printLandscape);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintLeftMargin(double leftMargin) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setLeftMargin(leftMargin);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintLeftToRight(boolean printLeftToRight) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setLeftToRight(printLeftToRight);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintNoColor(boolean printNoColor) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setNoColor(printNoColor);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintRightMargin(double rightMargin) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setRightMargin(rightMargin);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintRowHeading(boolean printRowHeading) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setRowHeading(printRowHeading);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print scale, from 10 to 400 percent.
   */
  public void setPrintScale(int printScale) throws CellException {
    if (printScale < 10 || printScale > 400) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setScale(printScale);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print scale and the fit-to-page settings.
   * 
   * @param percent
   *          The print scale, from 10 to 400 percent.
   * @param isFitToPage
   *          Whether to fit to pages.
   * @param vPages
   *          The number of pages down.
   * @param hPages
   *          The number of pages across.
   */
  public void setPrintScale(int percent, boolean isFitToPage, int vPages,
          int hPages) throws CellException {
    if (percent < 10 || percent > 400) {
      throw new CellException((short) 2);
    }
    // Page counts are only checked when fit to page is on, but they are stored either way.
    if (isFitToPage && (vPages < 1 || hPages < 1)) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setScale(percent);

      sheetView.getSheet().getPrintSettings().setFitToPage(isFitToPage);
      sheetView.getSheet().getPrintSettings().setFitVPages(vPages);
      sheetView.getSheet().getPrintSettings().setFitHPages(hPages);

    } finally  {
      releaseLock();
    }
  }

  public void setPrintScaleFitHPages(int pagesAcross) throws CellException {
    if (pagesAcross < 1) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setFitHPages(pagesAcross);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintScaleFitToPage(boolean isFitToPage) throws CellException {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setFitToPage(isFitToPage);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintScaleFitVPages(int pagesVertically) throws CellException {
    if (pagesVertically < 1) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setFitVPages(pagesVertically);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print titles to the selected ranges that span full rows or full
   * columns.
   */
  public void setPrintTitles() throws CellException {
    getLock();
    try {
      formulaWriter.reset();
      com.mirafen.util.FormulaWriter w =
              formulaWriter;
      for (
              int ranges = 0; ranges < sheetView.getSelection().getRangeCount(); 
              ranges++) {
        CellArea range =
                sheetView.getSelection().getRange(ranges);
        boolean colPrinted = range.isFullColumns();
        boolean rowPrinted = range.isFullRows();
        // Only ranges that are full rows or full columns, but not both, count as titles; a range
        // that is neither or the whole sheet is skipped.
        if ((colPrinted || rowPrinted) && colPrinted != rowPrinted /* only row or col printed */) {
          if (w.length > 0) {
            w.appendChar(',');
          }
          Workbook book = sheetView.getWorkbook();
          int row = range.getRow1();
          int col = range.getCol1();
          w.appendChar('$');
          book.appendColumnName(col, w);
          w.appendChar('$');
          w.appendInt(row + 1);
          w.appendChar(':');
          book = sheetView.getWorkbook();
          int row2 = range.getRow2();
          int col2 = range.getCol2();
          w.appendChar('$');
          book.appendColumnName(col2, w);
          w.appendChar('$');
          w.appendInt(row2 + 1);
        }
      }
      String printTitles = w.toString();
      setPrintTitles(printTitles);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print titles.
   */
  public void setPrintTitles(String arg) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setPrintTitles(sheetView.getSheet(), arg,
              256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the print titles from a locale-specific reference.
   */
  public void setPrintTitlesLocal(String arg) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().setPrintTitles(sheetView.getSheet(), arg,
              1);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintTopMargin(double value) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setTopMargin(value);
    } finally  {
      releaseLock();
    }
  }

  public void setPrintVCenter(boolean printVCenter) {
    getLock();
    try {
      sheetView.getSheet().getPrintSettings().setVCenter(printVCenter);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Enables or disables repainting.
   */
  public void setRepaint(boolean repaint) {
    getLock();
    try {
      sheetView.setLocked(repaint);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the row of the active cell. If <i>row</i> is -1, selects the full
   * columns of the first selected range.
   */
  public void setRow(int row) throws CellException {
    getLock();
    try {
      checkSelection();

      if (row == -1) {
        CellArea range = sheetView.getSelection().getRange(0);
        // Row -1 selects whole columns: all rows of the first range's columns, with the active
        // cell in row 0.
        applySelection(0, range.getCol1(), 1073741823, range.getCol2(),
                0, range.getCol1(), true);
      } else {
        checkRow(row);
        setActiveCell(row, getActiveCol());
      }
    } finally  {
      releaseLock();
    }
  }

  public void setRowHeaderSelected(boolean selected) {
    getLock();
    try {
      sheetView.getSelection().setRowHeaderSelected(selected);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the height of a row.
   */
  public void setRowHeight(int row, int height) throws CellException {
    setRowHeight(row, row, height, false, false);
  }

  /**
   * Sets the height of a range of rows.
   */
  public void setRowHeight(int row1, int row2, int h, boolean mergable, boolean autoRowHeight)
          throws CellException {
    checkRowSpan(row1, row2);
    getLock();
    try {
      cellEditor.getActions().setRowHeight(row1, row2, h, mergable, autoRowHeight);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Fits the heights of the given rows to their contents.
   */
  public void setRowHeightAuto(int row1, int row2, int varRow, int varRowPercent,
          boolean includeHeader) throws CellException {
    getLock();
    try {
      sheetView.getWorkbook().checkRecalc(true);
      sheetView.getSheet().autoFitRows(row1, row2, varRow, varRowPercent,
              includeHeader);
    } finally  {
      releaseLock();
    }

  }

  /**
   * Sets whether the height of a row is automatic.
   */
  public void setRowHeightAutomatic(int row, boolean automatic) throws CellException {
    setRowHeight(row, row, -1, false, automatic);
  }

  /**
   * Hides or unhides a range of rows.
   */
  public void setRowHidden(int row1, int row2, boolean hidden) throws CellException {
    checkRowSpan(row1, row2);
    getLock();
    try {
      cellEditor.getActions().setRowHidden(row1, row2, hidden);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Hides or unhides a row.
   */
  public void setRowHidden(int row, boolean hidden) throws CellException {
    setRowHidden(row, row, hidden);
  }

  public void setRowMode(boolean rowMode) {
    getLock();
    try {
      sheetView.getContext().setRowMode(rowMode);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the heading text of a row; at most 255 characters.
   */
  public void setRowText(int row, String rowText) throws CellException {
    checkRow(row);
    if (rowText != null && rowText.length() > 255) {
      throw new CellException((short) 25);
    }
    getLock();
    try {
      cellEditor.getActions().setRowText(row, rowText);
    } finally  {
      releaseLock();
    }
  }

  public void setScrollToLastRC(boolean scrollToLastRC) {
    getLock();
    try {
      sheetView.getViewState().setScrollToLastRC(scrollToLastRC);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the end column of the first selected range.
   */
  public void setSelEndCol(int column) throws CellException {
    checkColumn(column);
    getLock();
    try {
      checkSelection();
      CellArea range = sheetView.getSelection().getRange(0);
      int newStartCol = range.getCol1();
      // Start col cannot be > endCol
      if (newStartCol > column) {
        newStartCol = column;
      }

      setSelection(range.getRow1(), newStartCol, range.getRow2(), column);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the end row of the first selected range.
   */
  public void setSelEndRow(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      checkSelection();

      CellArea range = sheetView.getSelection().getRange(0);

      // If the new end row is above the start, the start moves to it.
      int newStartRow = range.getRow1();
      // startRow cannot be > endRow
      if (newStartRow > row) {
        newStartRow = row;
      }

      setSelection(newStartRow, range.getCol1(), row, range.getCol2());

    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the start column of the first selected range.
   */
  public void setSelStartCol(int column) throws CellException {
    checkColumn(column);
    getLock();
    try {
      checkSelection();
      CellArea range = sheetView.getSelection().getRange(0);
      // If the new start column is right of the end, the end moves to it.
      int newEndCol = range.getCol2();
      // startColumn cannot be > endColumn
      if (newEndCol < column) {
        newEndCol = column;
      }

      setSelection(range.getRow1(), column, range.getRow2(), newEndCol);

    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the start row of the first selected range.
   */
  public void setSelStartRow(int row) throws CellException {
    checkRow(row);
    getLock();
    try {
      checkSelection();

      CellArea range = sheetView.getSelection().getRange(0);
      // If the new start row is below the end, the end moves to it.
      int newEndRow = range.getRow2();
      // startRow cannot be > endRow
      if (newEndRow < row) {
        newEndRow = row;
      }
      setSelection(row, range.getCol1(), newEndRow, range.getCol2());

    } finally  {
      releaseLock();
    }
  }

  /**
   * Selects a range of cells.
   */
  public void setSelection(int row1, int col1, int row2, int col2) throws CellException {
	checkRect(row1, col1, row2, col2);
	getLock();
    try {
      applySelection(row1, col1, row2, col2, row1, col1, true);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Selects cells and sets the active cell.
   * 
   * @param activeRow
   *          The active row
   * @param activeCol
   *          The active column.
   * @param repaint
   *          If false, the view scrolls to the active cell.
   */
  private final void applySelection(int row1, int col1, int row2, int col2, int activeRow,
          int activeCol, boolean repaint) {
    sheetView.getSelection().selectRange(row1, col1, row2, col2,
            activeRow, activeCol);
    // the selection is painted, and heard by the selection changed listeners, in the view's
    // next layout pass
    sheetView.markLayoutDirty();

    // With repaint false the view also scrolls to the active cell; all callers here pass true.
    if (!repaint) {
      sheetView.scrollToCell(getActiveRow(), getActiveCol());
    }
  }

  /**
   * Selects the given object.
   */
  public void setSelection(GRObject gro) {
    getLock();
    try {
      sheetView.getSelection().select(gro);
      sheetView.markLayoutDirty();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Selects the specified range.
   */
  public void setSelection(RangeRef range) throws CellException {
    getLock();
    try {
      setSelection(range.getRow1(), range.getCol1(), range.getRow2(),
              range.getCol2());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Selects the ranges given as text.
   */
  public void setSelection(String range) throws CellException {
    getLock();
    try {
      sheetView.setCellValue(range, 256);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Selects the ranges given as locale-specific text.
   */
  public void setSelectionLocal(String range) throws CellException {
    getLock();
    try {
      sheetView.setCellValue(range, 1);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the active sheet.
   */
  public void setSheet(int sheetIndex) throws CellException {
    getLock();
    try {
      sheetView.setActiveSheet(getSheetAt(sheetIndex).getSheetIndex());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the name of a sheet.
   */
  public void setSheetName(int sheetIndex, String sheetName) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      sheet.setName(sheetName);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the selected state of a sheet tab.
   */
  public void setSheetSelected(int sheetIdx, boolean isSelected) throws CellException {
    getLock();
    try {
      sheetView.getViewState().setSelected(sheetIdx, isSelected);
    } finally  {
      releaseLock();
    }
  }

  public void setShowColHeading(boolean showColHeading) {
    getLock();
    try {
      sheetView.getContext().setShowColHeading(showColHeading);
    } finally  {
      releaseLock();
    }
  }

  public void setShowEditBar(boolean showEditBar) {
    getLock();
    try {
      sheetView.getViewState().setShowEditBar(showEditBar);
    } finally  {
      releaseLock();
    }
  }

  public void setShowEditBarCellRef(boolean showEditBarCellRef) {
    getLock();
    try {
      sheetView.getViewState().setShowEditBarCellRef(showEditBarCellRef);
    } finally  {
      releaseLock();
    }
  }

  public void setShowFormulas(boolean showFormulas) {
    getLock();
    try {
      sheetView.getContext().setShowFormulas(showFormulas);
    } finally  {
      releaseLock();
    }
  }

  public void setShowGridLines(boolean showGridLines) {
    getLock();
    try {
      sheetView.getContext().setShowGridLines(showGridLines);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the horizontal scroll bar mode, from 0 to 2.
   */
  public void setShowHScrollBar(short showHScrollBar) throws CellException {
    checkScrollBarMode(showHScrollBar);
    getLock();
    try {
      sheetView.getContext().setShowHScrollBar(showHScrollBar);
    } finally  {
      releaseLock();
    }
  }

  public void setShowRowHeading(boolean showRowHeading) {
    getLock();
    try {
      sheetView.getContext().setShowRowHeading(showRowHeading);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the object selection display mode, from 0 to 2.
   */
  public void setShowSelections(short showSelections) throws CellException {
    checkScrollBarMode(showSelections);
    getLock();
    try {
      sheetView.getContext().setShowSelections(showSelections);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the sheet tabs display mode, from 0 to 2.
   */
  public void setShowTabs(short showTabs) throws CellException {
    checkScrollBarMode(showTabs);
    getLock();
    try {
      sheetView.getViewState().setShowTabs(showTabs);
    } finally  {
      releaseLock();
    }
  }

  public void setShowTypeMarkers(boolean show) {
    getLock();
    try {
      sheetView.getViewState().setShowTypeMarkers(show);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the vertical scroll bar mode, from 0 to 2.
   */
  public void setShowVScrollBar(short showVScrollBar) throws CellException {
    checkScrollBarMode(showVScrollBar);
    getLock();
    try {
      sheetView.getContext().setShowVScrollBar(showVScrollBar);
    } finally  {
      releaseLock();
    }
  }

  public void setShowZeroValues(boolean showZeroValues) {
    getLock();
    try {
      sheetView.getContext().setShowZeroValues(showZeroValues);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Pastes tab delimited text starting at the given cell.
   * 
   * @param valuesOnly
   *          Contains only values.
   * @param text
   *          The text.
   * @return The range that was filled.
   */
  public RangeRef setTabbedText(int row, int col, boolean valuesOnly, String text)
          throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      // Starts as a single cell and is grown by the paste to cover the filled range.
      RangeRef range = new RangeRef(row, col);
      sheetView.getSheet().pasteTabbedText(text, range, valuesOnly);
      return range;

    } finally  {
      releaseLock();
    }

  }

  /**
   * Sets the text of a cell of a sheet.
   */
  public void setText(int sheetIndex, int row, int col, String text)
          throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetRange(sheetIndex, row, col);
      sheet.setText(row, col, text);
      sheet.getWorkbook().checkRecalc(false);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the text of a cell.
   */
  public void setText(int row, int col, String text) throws CellException {
    checkRowRange(row, col);
    getLock();
    try {
      cellEditor.getActions().setText(row, col, text);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the text of the active cell.
   */
  public void setText(String text) throws CellException {
    getLock();
    try {
      checkSelection();
      cellEditor.getActions().setText(getActiveRow(), getActiveCol(), text);
    } finally  {
      releaseLock();
    }

  }

  public void setTopLeftHeaderSelected(boolean selected) {
    getLock();
    try {
      sheetView.getSelection().setTopLeftHeaderSelected(selected);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the top left header text; at most 255 characters.
   */
  public void setTopLeftText(String text) throws CellException {
    if (text != null && text.length() > 255) {
      throw new CellException((short) 25);
    }
    getLock();
    try {
      cellEditor.getActions().setTopLeftText(text);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Scrolls so that the given row is the first visible one.
   */
  public void setTopRow(int topRow) throws CellException {
    checkRow(topRow);
    getLock();
    try {
      sheetView.scrollToRow(topRow);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the view scale, from 10 to 400 percent.
   */
  public void setViewScale(int viewScale) throws CellException {
    if (viewScale < 10 || viewScale > 400) {
      throw new CellException((short) 2);
    }
    getLock();
    try {
      sheetView.getContext().setViewScale(viewScale);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sets the workbook name.
   */
  public void setWorkbookName(String workbookName) {
    getLock();
    try {
      sheetView.getWorkbook().setFileName(workbookName);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Scrolls the active cell into view.
   */
  public void showActiveCell() throws CellException {
    getLock();
    try {
      int row = getRow();
      int col = getCol();
      sheetView.scrollToCell(row, col);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Shows a modal error message.
   */
  public void showError(String message) {
    messageBox(message, "Cellworks", (short) 513);
  }

  /**
   * Shows the message of a throwable as an error.
   */
  public void showError(Throwable throwable) {
    showError(throwable.getMessage());
  }

  /**
   * Sorts a range by the given keys.
   * 
   * @param rowCol
   *          The sort direction flag.
   * @param keys
   *          The sort keys.
   */
  public void sort(int row1, int col1, int row2, int col2, boolean rowCol, int[] keys)
          throws CellException {
	checkRect(row1, col1, row2, col2);
	getLock();
    try {
      sheetView.getSheet().sort(row1, col1, row2, col2, rowCol,
              keys);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Sorts a range by up to three keys; only the leading non-negative keys are
   * used.
   */
  public void sort3(int row1, int col1, int row2, int col2, boolean rowCol, int key1, int key2,
          int key3) throws CellException {
	checkRect(row1, col1, row2, col2);
	getLock();
    try {
      int[] keys = new int[3];
      keys[0] = key1;
      keys[1] = key2;
      keys[2] = key3;
      int numKeys = 0;
      // Keys are counted up to the first negative one; keys 2, -1, 5 use only key 2, and a
      // negative first key gives zero keys.
      while (numKeys < 3) {
        if (keys[numKeys] >= 0) {
          numKeys++;
        } else {
          break;
        }

      }

      sheetView.getSheet().sortByKeys(row1, col1, row2, col2, rowCol,
              keys, numKeys);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Starts a cell edit.
   */
  public void startEdit(boolean changedFocus, boolean inCell, boolean inPlace) {
    getLock();
    try {
      cellEditor.startEdit(changedFocus, inCell, inPlace, 0,
              null);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Converts a width in twips to a column width in characters.
   */
  public int twipsToCharWidth(int width) throws CellException {
    getLock();
    try {
      return sheetView.getSheet().twipsToCharWidth(width);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Returns the cell at the given position.
   */
  public CellRef twipsToRC(int x, int y) {
    getLock();
    try {
      GridPoint location = new GridPoint();
      sheetView.locateCell(x, y, location);
      return new CellRef(location.getRow(), location.getColumn());
    } finally  {
      releaseLock();
    }
  }

  /**
   * Releases all lock levels.
   * 
   * @return The previous lock level.
   */
  public int unwindLock() {
    return getView().getBatchCount();
  }

  /**
   * Writes a range of cells of a range of sheets to a stream.
   * 
   * @param writeFormat
   *          3 or 6.
   */
  public void write(OutputStream outStream, int sheetFrom, int row1, int col1, int sheetTo, int row2,
          int col2, short writeFormat) throws IOException, CellException {
    if (writeFormat != 3
            && writeFormat != 6) {
      throw new CellException((short) 2);
    }
    checkRect(row1, col1, row2, col2);
    getLock();
    try {
      checkSheetRange(sheetFrom, sheetTo);
      java.io.Writer stream =
              new java.io.OutputStreamWriter(
              outStream);

      // Each sheet in the range writes the same cell rectangle to one shared stream, released once
      // at the end.
      for (int isheet = sheetFrom; isheet <= sheetTo; isheet++) {
        AxisMetrics sheet = sheetView.getWorkbook().getSheet(
                isheet);
        // Format 6 selects the first variant of the range writer; 3 the other.
        sheet.writeRange(row1, col1, row2, col2,
                writeFormat == 6, stream,
                null);
      }
      stream.flush();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Writes the workbook to a stream.
   */
  public void write(OutputStream outStream, short writeFormat) throws IOException,
          CellException {
    checkWriteFormat(writeFormat);
    getLock();
    try {
      if (writeFormat == 14) {
          System.out.println("#############################################");
          System.out.println("##### You  are using trial version.##########");
          System.out.println("##### Please go to http://www.vendor.example ####");
          System.out.println("##### get a licensed version ################");
          System.out.println("#############################################");
          new PdfExporter((SheetView) getView(), outStream).writePdf(false);
      } else {
        sheetView.getWorkbook().writeStream(sheetView.getSheet(), outStream,
                writeFormat);
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Writes a range of cells of a range of sheets to a file; the file is
   * deleted if writing fails.
   */
  public void write(String fileName, int sheetFrom, int row1, int col1, int sheetTo, int row2,
          int col2, short writeFormat)
          throws IOException, CellException {
    FileOutputStream outStream = new FileOutputStream(fileName);

    try {
      write(outStream, sheetFrom, row1, col1, sheetTo, row2, col2,
              writeFormat);
      outStream.close();
      // Clearing the stream marks success; if it is still set in finally, writing failed and the
      // partial file is closed and deleted.
      outStream = null;
    } finally  {
      if (outStream != null) {
        outStream.close();

        com.mirafen.util.BaseValue.deleteFile(fileName);
      }
    }

  }

  /**
   * Writes the workbook to a file.
   */
  public void write(String fileName, short writeFormat)
          throws IOException, CellException {
    checkWriteFormat(writeFormat);
    getLock();
    try {
      if (writeFormat == 14) {
          System.out.println("#############################################");
          System.out.println("##### You  are using trial version.##########");
          System.out.println("##### Please go to http://www.vendor.example ####");
          System.out.println("##### get a licensed version ################");
          System.out.println("#############################################");
          FileOutputStream pdfOut = new FileOutputStream(fileName);
          try {
            new PdfExporter((SheetView) getView(), pdfOut).writePdf(false);
          } finally {
            pdfOut.close();
          }
      }
      else if (writeFormat == 16)
      {
        // Errors from XLSX writing reach the caller as a write error.
        try {
          writeXLSX(fileName);
        } catch (Exception e) {
          throw new CellException(CellException.UNABLE_TO_WRITE_FILE, e.getMessage());
        }
      } else {
        sheetView.getWorkbook().writeFile(sheetView.getSheet(), fileName,
                writeFormat);
      }
    } finally  {
      releaseLock();
    }
  }

  /**
   * Writes the workbook into a byte array.
   */
  public byte[] writeToBlob() throws IOException, CellException {
    getLock();
    try {
      return sheetView.getWorkbook().writeBlob();
    } finally  {
      releaseLock();
    }
  }

  /**
   * Writes the workbook to a URL.
   */
  public void writeURL(URL url, short writeFormat) throws IOException, CellException {
    checkWriteFormat(writeFormat);
    getLock();
    try {
      sheetView.getWorkbook().writeUrl(sheetView.getSheet(), url,
              writeFormat);
    } finally  {
      releaseLock();
    }
  }

  /**
   * Paints the view and, for an evaluation version, a notice.
   */
  public void paint(Graphics dc) {
    super.paint(dc);

    if (!(sheetView.getWorkbook().isLicensed())
            && (sheetView.getWorkbook().isTrial())) {
      Dimension size = getSize();
      FontMetrics metrics = dc.getFontMetrics();
      // The metrics were taken before the font change, so width and ascent are measured with the
      // previous font.
      dc.setFont(new Font("SansSerif", Font.PLAIN, 20));
      dc.setColor(Color.CYAN);
      String text = "Evaluation Version.";
      int textWidth = metrics.stringWidth(text);
      // Centers the text horizontally and roughly vertically in the view.
      dc.drawString(text, (size.width - textWidth) / 2, size.height / 2
              + metrics.getAscent() / 2);
    }

  }

  /**
   * Sets the license information.
   */
  public void setLicenseInfo(String userName, String companyName) {
    sheetView.getWorkbook().register(userName, companyName);
  }

  /**
   * Sets the workbook password.
   */
  public void setPassword(String passWord) {
    sheetView.getWorkbook().setPassword(passWord);
  }
  /**
   * Adds a hyperlink to a cell and formats the cell as a link.
   */
  public void addHyperlink(HLinkRecord hyperlink){
	  try {
		RangeRef rangeref = hyperlink.getRange();
		  setActiveCell(rangeref.getRow1(), rangeref.getCol1());
		  String description = hyperlink.getDescription();
		  // The cell shows the description, or the address when there is none.
		  if (description==null)
			  setText(hyperlink.getAddress());
		  else
			  setText(description);
		  
		  CellFormat cellFormat=getCellFormat();
		  // The cell gets font color index 12 and underline before the link is added to the sheet.
		  cellFormat.setFontColorIndex(12);
		  cellFormat.setFontUnderline(true);
		  setCellFormat(cellFormat);
		  sheetView.getSheet().addHyperlink(hyperlink);
	} catch (CellException ex) {
		// the hyperlink is not added
	}
	 
	  
  }

  /**
   * Retrieves the hyperlink with the given address.
   * @param address The address to find.
   * @return The hyperlink, or null.
   */
  public HLinkRecord getHyperlink(String address)
  {
	  return sheetView.getSheet().getHyperlink(address);
  }
  
  /**
   * Applies conditional formats to the selection.
   */
  public void setConditionalFormats(ConditionFormatImpl[] requiredRight) throws CellException {
    Selection selection = sheetView.getSelection();
    getLock();
    try {
      sheetView.getSheet().setConditionalFormats(requiredRight, selection.getRanges());
    } finally  {
      releaseLock();
    }
  }

  public ConditionFormat CreateConditionFormat() {
    ConditionFormatImpl format = new ConditionFormatImpl(getBook().getSheet(getSheet()));
    return new ConditionFormat(format);
  }

  /**
   * Applies conditional formats to the selection.
   */
  public void setConditionalFormats(ConditionFormat[] cnds) throws Exception {
    ConditionFormatImpl[] res = new ConditionFormatImpl[cnds.length];
    for (int i = 0; i < cnds.length; i++) {
      res[i] = cnds[i].getHolder();
    }
    setConditionalFormats(res);
  }

  public boolean isCellMerge(int row, int col)
  {
	  return sheetView.isMerged(row,col);
  }
  public boolean isCellMerge()
  {
	  return sheetView.isSelectionMerged();
  }
  public void mergeCell()
  {
	  sheetView.mergeCell();
  }
  public void unMergeCell()
  {
	  sheetView.unmergeCells();
  }
  /**
   * Applies data validation to the selection.
   */
  public void setDataValidation(DVRecord requiredRight) throws CellException {
    Selection selection = sheetView.getSelection();
    getLock();
    try {
      sheetView.getSheet().setDataValidation(requiredRight, selection.getRanges());
    } finally  {
      releaseLock();
    }
  }

  public DVRecord CreateDataValidation() {
    return new DVRecord(getBook().getSheet(getSheet()));
  }

  public DVRecord getValidation(int row, int col) {
    return sheetView.getSheet().getValidation(row, col);
  }

  public void setTextFormat(TextWithFormat[] requiredTextFormat) throws CellException {
    app.format.FontRun[] res = new app.format.FontRun[requiredTextFormat.length];
    for (int i = 0; i < requiredTextFormat.length; i++) {
      res[i] = requiredTextFormat[i].getTextRun();
    }
    setTextFormatsAt(res);
  }

  /**
   * Sets formatted text runs in the active cell.
   */
  private void setTextFormatsAt(app.format.FontRun[] requiredTextFormat) throws CellException {
    getLock();
    try {
      sheetView.getSheet().setTextRuns(getActiveRow(), getActiveCol(), requiredTextFormat);
    } finally  {
      releaseLock();
    }
  }

  public void addUIListener(ContextMenu L) {
    getUiHandler().addContextMenu(L);
  }

  public void removeUIListener(ContextMenu L) {
    getUiHandler().removeContextMenu(L);
  }
 /**
  * Copies a sheet from another view into a sheet of this view.
  * @param source source View
  * @param indexSource source sheet
  * @param indexDistanation target sheet
  */
  public void CopySheetFromBook(View source, int indexSource, int indexDistanation) throws CellException {
    AxisMetrics sourcesheet = source.getSheetAt(indexSource);
    AxisMetrics target = getSheetAt(indexDistanation);
    // The target sheet is emptied and renamed before the source content is copied in.
    target.clear();
    target.setName(sourcesheet.getName());
    // Source trackers are marked and target trackers reset before the copy, so the copy starts
    // from a known tracking state on both sides.
    sourcesheet.getTrackers().objectTracker.mark(0);
    sourcesheet.getTrackers().cellTracker.mark(0);
    sourcesheet.getTrackers().rangeTracker.mark(0);
    sourcesheet.getTrackers().viewTracker.mark(0);
    
    target.getTrackers().objectTracker.reset(0);
    target.getTrackers().cellTracker.reset(0);
    target.getTrackers().rangeTracker.reset(0);
    target.getTrackers().viewTracker.reset(0);
    target.copy((AxisMetrics) sourcesheet,
            (CellSpan) new CellSpan(target, sourcesheet));
    // The copied formulas join the calculation chain, as Workbook.copySheet's do.
    target.getWorkbook().getCalc().clearRow(target.getWorkbook());
    target.getWorkbook().checkRecalc(false);
    // The rows from the target's last row to the last grid row get the default row properties.
    target.setRowProperties(target.getLastRow(), 1073741823, true, true, 0, 15, 0, false, false);
  }

  public void setTabFont(String name, int twipsFont, boolean bold, boolean italic) {
    app.format.Style result = new app.format.Style(name, twipsFont, bold, italic);
    // The tab font is copied into the existing style object, not replaced.
    sheetView.getLabelFont().copy(result);
  }
  public void setChartSheet(int sheetIndex) throws CellException {
    getLock();
    try {
      AxisMetrics sheet = getSheetAt(sheetIndex);
      sheet.makeChartSheet();
    } finally  {
      releaseLock();
    }
  }
  public Graphics getGraphics() {
    Graphics graphics = super.getGraphics();
    // When the component has no graphics, for example before it is shown, one is made by the
    // factory instead of returning null.
    if (graphics == null) {
      graphics = app.ui.RenderPool.getInstance().createGraphics(this);
    }
    return graphics;
  }
  public void moveSheet(int inde) throws com.mirafen.util.OperationException {
    getLock();
    try {
      sheetView.getWorkbook().moveSheet(inde,sheetView.getViewState());
    } finally  {
      releaseLock();
    }
  }
  
}
