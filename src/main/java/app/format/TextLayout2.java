/*
 * Base for laying out text into a cell format. layoutBox fills every unset (negative) geometry and
 * style value on the sheet from its arguments. It then checks that the box leaves room, asks the
 * subclass to measure, and records rangeEnd and maxLines. Subclasses supply measure, reportError
 * and update, and reportError decides whether a reported code stops the layout.
 */
package app.format;

import com.mirafen.CellException;
import com.mirafen.util.BaseValue;
import com.mirafen.util.ThreadContext;

public abstract class TextLayout2 extends BaseValue
{
  public CellFormat4 sheet;
  public app.ui.Palette style;
  public ThreadContext metrics;
  /**
   * rangeStart, rangeEnd and maxLines stay at -1 until a layout sets them.
   */
  public int rangeStart = -1;

  public int rangeEnd = -1;

  public int maxLines = -1;

  protected Canvas layout;

  protected int anchorRow = -1;

  protected int anchorCol = -1;

  public TextLayout2(CellFormat4 paramFormatOwner, app.ui.Palette paramControl, ThreadContext paramThreadContext)
  {
    sheet = paramFormatOwner;
    style = paramControl;
    metrics = paramThreadContext;
  }

  protected abstract void reportError(int paramInt) throws CellException;

  public abstract void update(boolean paramBoolean1, boolean paramBoolean2)
    throws CellException;

  protected abstract int measure() throws CellException;

  /**
   * A value already set on the sheet wins, and each argument fills only its own field when that
   * field is negative. The arguments map in order to left edge, top edge, row height, indent
   * width, border width, font weight, color index, rotation, border style and alignment code.
   */
  protected final void layoutBox(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, double paramDouble5, double paramDouble6, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    throws CellException
  {
    // Remembers the wrap state on entry; the end of the method switches wrap back off if it was
    // off here and something in between turned it on.
    boolean bool = sheet.isWrapEnabled();

    if (sheet.getLeftEdge() < 0.0D)
      sheet.setLeftEdge(paramDouble1);

    if (sheet.getTopEdge() < 0.0D)
      sheet.setTopEdge(paramDouble2);

    if (sheet.getRowHeight() < 0.0D)
      sheet.setRowHeight(paramDouble3);

    if (sheet.getIndentWidth() < 0.0D)
      sheet.setIndentWidth(paramDouble4);

    if (sheet.getBorderWidth() < 0.0D)
      sheet.setBorderWidth(paramDouble5);

    if (sheet.getFontWeight() < 0.0D)
      sheet.setFontWeight(paramDouble6);

    if (sheet.getColorIndex() < 0)
      sheet.setColorIndex(paramInt1);

    if (sheet.getRotation() < 0)
      sheet.setRotation(paramInt2);

    if (sheet.getBorderStyle() < 0)
      sheet.setBorderStyle(paramInt3);

    if (sheet.getAlignCode() < 0)
      sheet.setAlignCode(paramInt4);

    // Code 22 is reported when row height plus border width reaches the left edge, or indent width
    // plus font weight reaches the top edge. For example, row height 5, border 1 and left edge 6
    // report it, because 6 >= 6.
    if ((sheet.getRowHeight() + sheet.getBorderWidth() >= sheet.getLeftEdge()) || (sheet.getIndentWidth() + sheet.getFontWeight() >= sheet.getTopEdge()))
    {
      reportError(22);
    }

    try
    {
      // If measure throws, its code goes to reportError and rangeEnd keeps its earlier value.
      rangeEnd = measure();
    }
    catch (CellException localCellException)
    {
      reportError(localCellException.getError());
    }

    // This also catches the -1 still held when measure threw on a first layout.
    if (rangeEnd <= 0)
    {
      reportError(21);
    }

    maxLines = sheet.getBorderStyle();

    // Any border style of 0 or below, such as -3, gives one line.
    if (maxLines <= 0)
    {
      maxLines = 1;
    }

    if ((!bool) && (sheet.isWrapEnabled()))
    {
      sheet.setWrapEnabled(false);
    }
  }
}
