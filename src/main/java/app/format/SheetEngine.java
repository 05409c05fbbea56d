/*
 * Holds a pattern fill's state: the pattern, the fill type, foreground and background colors, and
 * an auto-format flag. Colors are stored either as palette indices 0..85 or as RGB with the top
 * byte forced to 0xFF, which Palette.resolveIndex tells apart. Each public setter first calls
 * setAutoFormat(true) and then flags its change with setChanged and the matching OperandCombiner.
 * patternForId maps numeric ids to the shared PatternDef constants, and copyWith/copy duplicate
 * the fields within a Scope.
 */
package app.format;

import com.mirafen.util.Copyable;
import com.mirafen.util.FormatObject;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

public class SheetEngine extends FormatObject
  implements PatternProperties, Markable
{
  protected PatternDef pattern;

  protected FillKind patternType;

  /**
   * Either a palette index in 0..85 or an RGB value with 0xFF in the top byte, which is negative
   * and so never read as an index.
   */
  protected int foreColor;

  protected int backColor;

  protected boolean autoFormat;

  protected SheetEngine(SheetEngine patterned, Scope scope)
  {
    super(patterned, scope);
  }

  public SheetEngine(PaletteProvider provider)
  {
    super(provider);
  }

  /**
   * Starts with palette indices 4 and 5 for foreground and background, no fill and auto-format
   * off; pattern itself is not touched here.
   */
  public void reset()
  {
    super.reset();

    autoFormat = false;
    patternType = fillNone;
    foreColor = 4;
    backColor = 5;
  }

  public int getForeColor()
  {
    return resolveColor(foreColor);
  }

  /**
   * An index in 0..85 comes back as is; an RGB value is mapped to the nearest standard entry
   * 8..63, because resolveColorIndex passes -1 as the preferred index.
   */
  public int getDefaultForeColor()
  {
    return getPalette().resolveColorIndex(foreColor);
  }

  public int getBackColor()
  {
    return resolveColor(backColor);
  }

  public int getDefaultBackColor()
  {
    return getPalette().resolveColorIndex(backColor);
  }

  public PatternDef getPattern()
  {
    return pattern;
  }

  public FillKind getPatternType()
  {
    return patternType;
  }

  public boolean isNoFill()
  {
    return patternType == fillNone;
  }

  public boolean isAutoFormat()
  {
    return autoFormat;
  }

  /**
   * setAutoFormat runs first, so any conversion it does to the old foreground is then overwritten
   * by the new value.
   */
  public void setForeColor(int paramInt)
  {
    setAutoFormat(true);

    setForeColorRaw(paramInt);
  }

  public void setBackColor(int paramInt)
  {
    setAutoFormat(true);

    backColor = paramInt;

    setChanged(backChanged, true);
  }

  public void setPattern(PatternDef paramPatternDef)
  {
    setAutoFormat(true);

    pattern = paramPatternDef;
    patternType = fillPattern;

    setChanged(patternChanged, true);
  }

  public void clearPattern()
  {
    setAutoFormat(true);

    pattern = null;
    patternType = fillNone;

    setChanged(patternChanged, true);
  }

  /**
   * Turning auto off stores palette index 1 as the foreground. Turning it on from off converts the
   * foreground's index to that entry's RGB value, unless the index is 0 or 1. For example, index
   * 12 becomes getColor(12) with 0xFF in the top byte. Turning it on when it is already on changes
   * no color.
   */
  public void setAutoFormat(boolean paramBoolean)
  {
    if (!paramBoolean)
    {
      setForeColorRaw(1);
    }
    else if (!autoFormat)
    {
      int i = getDefaultForeColor();

      if (!Palette.isSystemColor(i))
      {
        i = getPalette().getColor(i);

        setForeColorRgb(i);
      }
    }

    autoFormat = paramBoolean;

    setChanged(autoChanged, true);
  }

  /**
   * OR-ing in 0xFF000000 keeps the value outside 0..85, so 0x00FF00 becomes 0xFF00FF00 and is
   * later treated as RGB.
   */
  public void setForeColorRgb(int paramInt)
  {
    foreColor = (paramInt | 0xFF000000);

    setChanged(foreChanged, true);
  }

  /**
   * Stored as given, so 0..85 is read later as a palette index and anything else as RGB.
   */
  public void setForeColorRaw(int paramInt)
  {
    foreColor = paramInt;

    setChanged(foreChanged, true);
  }

  public void setBackColorRgb(int paramInt)
  {
    backColor = (paramInt | 0xFF000000);

    setChanged(backChanged, true);
  }

  public void setBackColorRaw(int paramInt)
  {
    backColor = paramInt;

    setChanged(backChanged, true);
  }

  /**
   * Id 0 turns auto-format off and flags the pattern as changed, but leaves pattern and type as
   * they were. Id 1 clears the pattern. Any other id goes through patternForId: an id that
   * PatternStyle.isValid rejects throws StyleUnits, and a valid id with no PatternDef clears the
   * pattern.
   */
  public void setPatternId(short paramShort)
    throws StyleUnits
  {
    if (paramShort == 0)
    {
      setAutoFormat(false);

      setChanged(patternChanged, true);
    }
    else
    {
      PatternDef localPatternDef = null;

      if (paramShort != 1)
        localPatternDef = patternForId(paramShort);

      if (localPatternDef == null)
        clearPattern();
      else
        setPattern(localPatternDef);
    }
  }

  /**
   * Clears the pattern first, so the colors apply to a no-fill state.
   */
  public final void setColors(int paramInt1, int paramInt2)
  {
    clearPattern();

    applyColors(paramInt1, paramInt2);
  }

  protected final void applyColors(int paramInt1, int paramInt2)
  {
    // Background is set before foreground, so the last change flag raised is foreChanged.
    setBackColor(paramInt1);
    setForeColor(paramInt2);
  }

  /**
   * Replaces both stored colors with palette indices. The background prefers index 1 and the
   * foreground index 0, each kept only when that entry matches the RGB exactly; otherwise the
   * nearest standard entry 8..63 is used.
   */
  public final void resolveColors()
  {
    backColor = getPalette().resolveIndex(backColor, 1);
    foreColor = getPalette().resolveIndex(foreColor, 0);
  }

  public void checkSpec(FormatSetter paramChange)
    throws StyleUnits
  {
    if (!(paramChange instanceof OperandCombiner))
      throw new StyleUnits();
  }

  public final String toString()
  {
    return super.toString();
  }

  /**
   * Ids 2 through 18 return the constant with that id. Any other id that isValid accepts returns
   * null, which setPatternId turns into clearPattern.
   */
  public PatternDef patternForId(short paramShort)
    throws StyleUnits
  {
    if (!PatternStyle.isValid(paramShort))
      throw new StyleUnits();

    PatternDef localPatternDef;

    switch (paramShort)
    {
    case 2:
      localPatternDef = patternSolid;
      break;
    case 3:
      localPatternDef = patternGray75;
      break;
    case 4:
      localPatternDef = patternGray50;
      break;
    case 5:
      localPatternDef = patternGray25;
      break;
    case 6:
      localPatternDef = patternGray125;
      break;
    case 7:
      localPatternDef = patternGray0625;
      break;
    case 8:
      localPatternDef = patternHorizontal;
      break;
    case 9:
      localPatternDef = patternVertical;
      break;
    case 11:
      localPatternDef = patternDiagonalUp;
      break;
    case 10:
      localPatternDef = patternDiagonalDown;
      break;
    case 12:
      localPatternDef = patternGrid;
      break;
    case 13:
      localPatternDef = patternCrossDiagonal;
      break;
    case 14:
      localPatternDef = patternThickDiagonal;
      break;
    case 15:
      localPatternDef = patternThinHorizontal;
      break;
    case 16:
      localPatternDef = patternThinVertical;
      break;
    case 17:
      localPatternDef = patternThinDiagonalDown;
      break;
    case 18:
      localPatternDef = patternThinDiagonalUp;
      break;
    default:
      localPatternDef = null;
    }

    return localPatternDef;
  }

  public TransientNode copyWith(Scope scope)
  {
    return new SheetEngine(this, scope);
  }

  /**
   * Copies this class's fields before super.copy; pattern is shared by reference, as PatternDef
   * values are shared constants.
   */
  public void copy(Copyable paramCopyableValue, Scope scope)
  {
    SheetEngine localSheetEngine = (SheetEngine)paramCopyableValue;

    patternType = localSheetEngine.patternType;
    backColor = localSheetEngine.backColor;
    foreColor = localSheetEngine.foreColor;
    pattern = localSheetEngine.pattern;
    autoFormat = localSheetEngine.autoFormat;

    super.copy(paramCopyableValue, scope);
  }
}
