/*
 * Defines the contract for a pattern fill: foreground and background colors, a pattern, whether a
 * fill exists, and an auto-format flag. It also holds shared constants used by implementations.
 * The OperandCombiner constants name which property changed, the PatternDef constants wrap pattern
 * ids 2 through 18, and the FillKind constants tell a pattern fill from no fill. SheetEngine
 * implements this interface, maps numeric ids to the PatternDef constants in patternForId and
 * flags each change with one of the OperandCombiner constants.
 */
package app.format;

import com.mirafen.util.Matcher2;

public abstract interface PatternProperties extends Matcher2
{
  /**
   * Change flags; SheetEngine passes these to setChanged, and its checkSpec rejects any change
   * spec that is not an OperandCombiner.
   */
  public static final OperandCombiner changeAll = new OperandCombiner();
  public static final OperandCombiner foreChanged = new OperandCombiner();
  public static final OperandCombiner backChanged = new OperandCombiner();
  public static final OperandCombiner patternChanged = new OperandCombiner();
  public static final OperandCombiner autoChanged = new OperandCombiner();

  /**
   * Each constant wraps a distinct id from 2 to 18, declared out of numeric order; ids 0 and 1
   * have no constant and are handled separately by SheetEngine.setPatternId.
   */
  public static final PatternDef patternThinDiagonalUp = new PatternDef((short)18);
  public static final PatternDef patternThinDiagonalDown = new PatternDef((short)17);
  public static final PatternDef patternGray50 = new PatternDef((short)4);
  public static final PatternDef patternThinVertical = new PatternDef((short)16);
  public static final PatternDef patternSolid = new PatternDef((short)2);
  public static final PatternDef patternGray75 = new PatternDef((short)3);
  public static final PatternDef patternGray0625 = new PatternDef((short)7);
  public static final PatternDef patternGray25 = new PatternDef((short)5);
  public static final PatternDef patternHorizontal = new PatternDef((short)8);
  public static final PatternDef patternGray125 = new PatternDef((short)6);
  public static final PatternDef patternCrossDiagonal = new PatternDef((short)13);
  public static final PatternDef patternDiagonalUp = new PatternDef((short)11);
  public static final PatternDef patternThickDiagonal = new PatternDef((short)14);
  public static final PatternDef patternGrid = new PatternDef((short)12);
  public static final PatternDef patternVertical = new PatternDef((short)9);
  public static final PatternDef patternThinHorizontal = new PatternDef((short)15);
  public static final PatternDef patternDiagonalDown = new PatternDef((short)10);

  /**
   * isNoFill is true exactly when the pattern type is fillNone.
   */
  public static final FillKind fillPattern = new FillKind();
  public static final FillKind fillNone = new FillKind();

  /**
   * The plain getters resolve the stored color, while the getDefault variants return a palette
   * index.
   */
  public abstract int getForeColor();

  public abstract int getDefaultForeColor();

  public abstract int getBackColor();

  public abstract int getDefaultBackColor();

  public abstract PatternDef getPattern();

  public abstract FillKind getPatternType();

  public abstract boolean isNoFill();

  public abstract boolean isAutoFormat();

  public abstract void setForeColor(int paramInt);

  public abstract void setBackColor(int paramInt);

  public abstract void setPattern(PatternDef paramPattern);

  /**
   * Removes the pattern and marks the fill as none, rather than choosing a different pattern.
   */
  public abstract void clearPattern();

  public abstract void setAutoFormat(boolean paramBoolean);
}
