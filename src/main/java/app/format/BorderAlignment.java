/*
 * Defines the contract for a cell's border style, text orientation, vertical and horizontal
 * alignment, indent and text wrapping, each as a getter/setter pair. It also holds shared constant
 * instances of the value types those methods take and return. Implementations hold the state, and
 * this interface fixes only the methods and the constant values.
 */
package app.format;

import com.mirafen.util.Matcher2;
import com.mirafen.util.StyleUnits;

public abstract interface BorderAlignment extends Matcher2
{
  /**
   * Five BorderSide instances built with no arguments, so the shown code tells them apart only by
   * which field holds them.
   */
  public static final BorderSide borderLeft = new BorderSide();
  public static final BorderSide borderTop = new BorderSide();
  public static final BorderSide borderRight = new BorderSide();
  public static final BorderSide borderBottom = new BorderSide();
  public static final BorderSide borderDiagonal = new BorderSide();

  /**
   * Line-style constants wrapping the short codes 1, 2, 3 and 5, with no constant for code 4.
   */
  public static final WorkbookContext lineThin = new WorkbookContext((short)1);
  public static final WorkbookContext lineMedium = new WorkbookContext((short)2);
  public static final WorkbookContext lineThick = new WorkbookContext((short)3);
  public static final WorkbookContext lineDouble = new WorkbookContext((short)5);

  public static final PaintCache alignGeneral = new PaintCache((short)0);
  public static final PaintCache alignLeft = new PaintCache((short)1);
  public static final PaintCache alignCenter = new PaintCache((short)2);
  public static final PaintCache alignRight = new PaintCache((short)3);

  /**
   * Orientation constants wrapping the codes 0, 91, 90, -90 and 93; the field names, not numeric
   * order, identify each one.
   */
  public static final BaseSlider angleZero = new BaseSlider((short)0);
  public static final BaseSlider angleVertical = new BaseSlider((short)91);
  public static final BaseSlider angleUp = new BaseSlider((short)90);
  public static final BaseSlider angleDown = new BaseSlider((short)-90);
  public static final BaseSlider angleStacked = new BaseSlider((short)93);

  public static final FormatHandle vAlignTop = new FormatHandle((short)0);
  public static final FormatHandle vAlignMiddle = new FormatHandle((short)1);
  public static final FormatHandle vAlignBottom = new FormatHandle((short)2);

  /**
   * Returns the same WorkbookContext type as the line-style constants above, so results can be
   * compared against them.
   */
  public abstract WorkbookContext getBorderStyle();

  public abstract BaseSlider getOrientation();

  public abstract FormatHandle getVerticalAlignment();

  public abstract short getIndent();

  public abstract PaintCache getHorizontalAlignment();

  public abstract boolean isWrapText();

  public abstract void setBorderStyle(WorkbookContext paramWorkbookContext);

  public abstract void setOrientation(BaseSlider paramAlignTextOrientation);

  public abstract void setVerticalAlignment(FormatHandle paramVerticalAlignment);

  /**
   * The only setter declared to throw StyleUnits, so callers must handle it; which indent values
   * trigger it is left to implementations.
   */
  public abstract void setIndent(short paramShort)
    throws StyleUnits;

  public abstract void setHorizontalAlignment(PaintCache paramHorizontalAlignment);

  public abstract void setWrapText(boolean paramBoolean);
}
