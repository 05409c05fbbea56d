package com.mirafen.util;

/**
 * FormatX provides methods to read and change the formatting attributes
 * of a cell or range.
 */

public interface FormatX
{
	/**
	 * Returns the name of the font.
	 *
	 * @return the font name.
	 */
	public String getFontName ();

	/**
	 * Returns whether the font should be bolded.
	 *
	 * @return <code>true</code> if bolded, false otherwise.
	 */
	public boolean isFontBold ();

	/**
	 * Returns whether the font should be italicized.
	 *
	 * @return <code>true</code> if italicized, false otherwise.
	 */
	public boolean isFontItalic ();

	/**
	 * Returns whether the font is underlined.
	 *
	 * @return <code>true</code> if underlined, false otherwise.
	 */
	public boolean isFontUnderline ();

	/**
	 * Returns whether the font should have strikeout styling.
	 *
	 * @return <code>true</code> if strikeout styled, false otherwise.
	 */
	public boolean isFontStrikeout ();

	/**
	 * Returns the color to be used by the font.
	 *
	 * @return the font color.
	 */
	public int getFontColor ();

	/**
	 * Returns the color index to be used by the font.
	 *
	 * @return the font color index.
	 */
	public int getFontColorIndex ();

	/**
	 * Returns the size of the font.
	 *
	 * @return the font size.
	 */
	public int getFontSize ();

	/**
	 * Returns the size of the font in points.
	 *
	 * @return the font size in points.
	 */
	public double getFontSizeInPoints ();

	/**
	 * Returns whether the font is outlined.
	 *
	 * @return <code>true</code> if outlined, false otherwise.
	 */
	public boolean isFontOutline ();

	/**
	 * Returns whether the font is shadowed.
	 *
	 * @return <code>true</code> if shadowed, false otherwise.
	 */
	public boolean isFontShadow ();

	/**
	 * Returns the horizontal alignment to be used by the cell.
	 *
	 * @return the horizontal alignment, one of the eHorizontalAlignment values.
	 */
	public short getHorizontalAlignment ();

	/**
	 * Returns the vertical alignment to be used by the cell.
	 *
	 * @return the vertical alignment, one of the eVerticalAlignment values.
	 */
	public short getVerticalAlignment ();

	/**
	 * Returns whether the cell should wrap text.
	 *
	 * @return <code>true</code> if text should wrap, false otherwise.
	 */
	public boolean isWordWrap ();

	/**
	 * Returns the orientation to be used by the cell.
	 *
	 * @return the cell orientation, one of the eOrientation values.
	 */
	public short getOrientation ();

	/**
	 * Returns the pattern to be used by the background of the cell.
	 *
	 * @return the pattern, one of the ePattern values.
	 */
	public short getPattern ();

	/**
	 * Returns the URL for the background of the cell.
	 *
	 * @return the pattern URL.
	 */
	public String getPatternURL ();

	/**
	 * Returns whether the pattern should be automatically displayed.
	 *
	 * @return <code>true</code> if the pattern is automatically
	 * displayed, <code>false</code> otherwise.
	 */
	public boolean isPatternAuto ();

	/**
	 * Returns the background color index to be used by the cell.
	 *
	 * @return the background color index for the cell.
	 */
	public int getPatternBGIndex ();

	/**
	 * Returns the foreground color to be used by the cell.
	 *
	 * @return the foreground color for the cell.
	 */
	public int getPatternFG ();

	/**
	 * Returns the background color to be used by the cell.
	 *
	 * @return the background color for the cell.
	 */
	public int getPatternBG ();

	/**
	 * Returns the foreground color index to be used by the cell.
	 *
	 * @return the foreground color index for the cell.
	 */
	public int getPatternFGIndex ();

	/**
	 * Returns whether the line should be automatically displayed.
	 *
	 * @return <code>true</code> if the line is automatically
	 * displayed, <code>false</code> otherwise.
	 */
	public boolean isLineAuto ();

	/**
	 * Returns the style of the line to be used by the cell.
	 *
	 * @return the line style, one of the eLine values.
	 */
	public short getLineStyle ();

	/**
	 * Returns the weight of the line to be used by the cell.
	 *
	 * @return the line weight.
	 */
	public int getLineWeight ();

	/**
	 * Returns the color index of the line to be used by the cell.
	 *
	 * @return the line color index.
	 */
	public int getLineColorIndex ();

	/**
	 * Returns the color of the line to be used by the cell.
	 *
	 * @return the line color.
	 */
	public int getLineColor ();

	/**
	 * Returns the format string that defines the format of the value.
	 *
	 * @return the format string.
	 */
	public String getValueFormat ();

	/**
	 * Returns the local format string used to define the format of the value.
	 *
	 * @return the format string.
	 */
	public String getValueFormatLocal ();

	/**
	 * Returns a sample value for the value format.
	 *
	 * @return the sample value.
	 */
	public CellContext getValueFormatSampleValue ();

	/**
	 * Returns the format type of the value in the cell.
	 *
	 * @return the format type, one of the eValueFormatType values.
	 */
	public short getValueFormatType ();

	/**
	 * Returns the reading order of the text.
	 *
	 * @return the reading order, one of the eReadingOrder values.
	 */
	public short getReadingOrder ();

	/**
	 * Sets the name of the font.
	 */
	public void setFontName (String value);

	/**
	 * Sets whether the font is bolded.
	 */
	public void setFontBold (boolean value);

	/**
	 * Sets whether the font is italicized.
	 */
	public void setFontItalic (boolean value);

	/**
	 * Sets whether the font is underlined.
	 */
	public void setFontUnderline (boolean value);

	/**
	 * Sets whether the font has strikeout styling.
	 */
	public void setFontStrikeout (boolean value);

	/**
	 * Sets the color of the font.
	 */
	public void setFontColor (int value);

	/**
	 * Sets the color index of the font.
	 */
	public void setFontColorIndex (int value);

	/**
	 * Sets the size of the font.
	 */
	public void setFontSize (int value) throws FormatException;

	/**
	 * Sets the size of the font in points.
	 */
	public void setFontSizeInPoints (double value) throws FormatException;

	/**
	 * Sets whether the font is outlined.
	 */
	public void setFontOutline (boolean value);

	/**
	 * Sets whether the font is shadowed.
	 */
	public void setFontShadow (boolean value);

	/**
	 * Sets the horizontal alignment.
	 */
	public void setHorizontalAlignment (short value) throws FormatException;

	/**
	 * Sets the vertical alignment.
	 */
	public void setVerticalAlignment (short value) throws FormatException;

	/**
	 * Sets whether text wraps.
	 */
	public void setWordWrap (boolean value);

	/**
	 * Sets the orientation.
	 */
	public void setOrientation (short value) throws FormatException;

	/**
	 * Sets the background pattern.
	 */
	public void setPattern (short value);

	/**
	 * Sets the URL for the background.
	 */
	public void setPatternURL (String value);

	/**
	 * Sets whether the pattern is automatically displayed.
	 */
	public void setPatternAuto (boolean value);

	/**
	 * Sets the background color index.
	 */
	public void setPatternBGIndex (int value);

	/**
	 * Sets the foreground color index.
	 */
	public void setPatternFGIndex (int value);

	/**
	 * Sets the background color.
	 */
	public void setPatternBG (int value);

	/**
	 * Sets the foreground color.
	 */
	public void setPatternFG (int value);

	/**
	 * Sets whether the line is automatically displayed.
	 */
	public void setLineAuto (boolean value);

	/**
	 * Sets the line style.
	 */
	public void setLineStyle (short value) throws FormatException;

	/**
	 * Sets the line weight.
	 */
	public void setLineWeight (int value) throws FormatException;

	/**
	 * Sets the line color index.
	 */
	public void setLineColorIndex (int value);

	/**
	 * Sets the line color.
	 */
	public void setLineColor (int value);

	/**
	 * Sets the format string of the value.
	 */
	public void setValueFormat (String value) throws FormatException;

	/**
	 * Sets the local format string of the value.
	 */
	public void setValueFormatLocal (String value) throws FormatException;

	/**
	 * Sets the reading order.
	 */
	public void setReadingOrder (short value) throws FormatException;

	/**
	 * Returns whether the given attribute is undefined.
	 */
	public boolean isUndefined (short property) throws FormatException;

	/**
	 * Sets whether the given attribute is undefined.
	 */
	public void setUndefined (short property, boolean value) throws FormatException;

	/**
	 * Returns whether the given attribute is used.
	 */
	public boolean isUsed (short property) throws FormatException;

	/**
	 * Marks all format attributes as used.
	 */
	public void useAllFormats ();

	/**
	 * Initializes the format.
	 */
	public void init ();

	/**
	 * Returns whether attributes may always be left undefined.
	 *
	 * @return <code>true</code> if undefined attributes are always
	 * allowed, <code>false</code> otherwise.
	 */
	public boolean isUndefinedAlwaysAllowed ();

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentGeneral = 0;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentLeft = 1;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentCenter = 2;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentRight = 3;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentFill = 4;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentJustify = 5;

	/**
	 * Values for HorizontalAlignment
	 */
	public static final short eHorizontalAlignmentCenterAcrossCells = 6;

	/**
	 * Values for VerticalAlignment
	 */
	public static final short eVerticalAlignmentTop = 0;

	/**
	 * Values for VerticalAlignment
	 */
	public static final short eVerticalAlignmentCenter = 1;

	/**
	 * Values for VerticalAlignment
	 */
	public static final short eVerticalAlignmentBottom = 2;

	/**
	 * Values for VerticalAlignment
	 */
	public static final short eVerticalAlignmentJustify = 3;

	/**
	 * Values for Orientation
	 */
	public static final short eOrientationNone = 0;

	/**
	 * Values for Orientation
	 */
	public static final short eOrientationTopToBottom = 91;

	/**
	 * Values for Orientation
	 */
	public static final short eOrientationCounterClockwise = 90;

	/**
	 * Values for Orientation
	 */
	public static final short eOrientationClockwise = -90;

	/**
	 * Values for Orientation
	 */
	public static final short eOrientationAuto = 92;

	/**
	 * Values for ReadingOrder
	 */
	public final static short eReadingOrderContext = 0;

	/**
	 * Values for ReadingOrder
	 */
	public final static short eReadingOrderLeftToRight = 1;

	/**
	 * Values for ReadingOrder
	 */
	public final static short eReadingOrderRightToLeft = 2;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineNull = 255;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineSolid = 1;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineRoundDot = 2;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineSquareDot = 3;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineDash = 4;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineDashDot = 5;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineLongDash = 6;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineLongDashDot = 7;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineLongDashDotDot = 8;

	/**
	 * Values for LineStyle
	 */
	public final static short eLineDashDotDot = 9;

	/**
	 * Values for Pattern
	 */
	public final static short ePatternNull = 0;
	/**
	 * Pattern codes are not in name order: the dark diagonals are 7 and 8, while the wide
	 * diagonals are 34 and 35. Setters and getters pass these codes as they are, so a caller must
	 * use the constant and never assume a contiguous or sorted range.
	 */
	public final static short ePatternSolid = 1;
	public final static short ePattern50Percent = 2;
	public final static short ePattern70Percent = 3;
	public final static short ePattern25Percent = 4;
	public final static short ePatternDarkHorizontal = 5;
	public final static short ePatternDarkVertical = 6;
	/**
	 * These two codes follow the dashed patterns numerically. They do not follow the dark
	 * patterns, even though they are declared next to them.
	 */
	public final static short ePatternWideDownwardDiagonal = 34;
	public final static short ePatternWideUpwardDiagonal = 35;
	public final static short ePatternSmallCheckerBoard = 9;
	public final static short ePatternTrellis = 10;
	public final static short ePatternLightHorizontal = 11;
	public final static short ePatternLightVertical = 12;
	public final static short ePatternLightDownwardDiagonal = 13;
	public final static short ePatternLightUpwardDiagonal = 14;
	public final static short ePatternSmallGrid = 15;
	public final static short ePattern30Percent = 16;
	public final static short ePattern20Percent = 17;
	public final static short ePattern10Percent = 18;
	public final static short ePattern5Percent = 19;
	public final static short ePattern40Percent = 20;
	public final static short ePattern60Percent = 21;
	public final static short ePattern75Percent = 22;
	public final static short ePattern80Percent = 23;
	public final static short ePattern90Percent = 24;
	public final static short ePatternLargeCheckerBoard = 25;
	public final static short ePatternLargeGrid = 26;
	public final static short ePatternDottedGrid = 27;
	public final static short ePatternHorizontalBrick = 28;
	public final static short ePatternDiagonalBrick = 29;
	public final static short ePatternNarrowVertical = 30;
	public final static short ePatternNarrowHorizontal = 31;
	public final static short ePatternDashedVertical = 32;
	public final static short ePatternDashedHorizontal = 33;
	/**
	 * These two codes fill the gap left at 7 and 8 between ePatternDarkVertical and
	 * ePatternSmallCheckerBoard.
	 */
	public final static short ePatternDarkDownwardDiagonal = 7;
	public final static short ePatternDarkUpwardDiagonal = 8;
	public final static short ePatternDashedDownwardDiagonal = 36;
	public final static short ePatternDashedUpwardDiagonal = 37;
	public final static short ePatternSolidDiamond = 38;
	public final static short ePatternOutlinedDiamond = 39;
	public final static short ePatternDottedDiamond = 40;
	public final static short ePatternLargeConfetti = 41;
	public final static short ePatternSmallConfetti = 42;
	public final static short ePatternZigZag = 43;
	public final static short ePatternDivot = 44;
	public final static short ePatternWave = 45;
	public final static short ePatternShingle = 46;
	public final static short ePatternWeave = 47;
	public final static short ePatternPlaid = 48;
	public final static short ePatternSphere = 49;
	/**
	 * No constant here takes the value 50, so the gradient codes start at 51.
	 */
	public final static short ePatternHorzGradient = 51;
	public final static short ePatternVertGradient = 52;
	public final static short ePatternDiagGradient = 53;
	public final static short ePatternRevDiagGradient = 54;
	public final static short ePatternMidHorzGradient = 55;
	public final static short ePatternMidVertGradient = 56;
	public final static short ePatternMidDiagGradient = 57;
	public final static short ePatternMidRevDiagGradient = 58;
	public final static short ePatternHorzVertGradient = 59;
	public final static short ePatternVertHorzGradient = 60;
	public final static short ePatternRevHorzVertGradient = 61;
	public final static short ePatternRevVertHorzGradient = 62;
	public final static short ePatternCenterGradient = 63;
	public final static short ePatternMidGradient = 64;
	public final static short ePatternNewsPrint = 65;
	public final static short ePatternRecycledPaper = 66;
	public final static short ePatternParchment = 67;
	public final static short ePatternStationary = 68;
	public final static short ePatternGreenMarble = 69;
	public final static short ePatternWhiteMarble = 70;
	public final static short ePatternBrownMarble = 71;
	public final static short ePatternGranite = 72;
	public final static short ePatternBlueTissuePaper = 73;
	public final static short ePatternPinkTissuePaper = 74;
	public final static short ePatternPurpleMesh = 75;
	public final static short ePatternBouquet = 76;
	public final static short ePatternPapyrus = 77;
	public final static short ePatternCanvas = 78;
	public final static short ePatternDenim = 79;
	public final static short ePatternWovenMat = 80;
	public final static short ePatternWaterDroplets = 81;
	public final static short ePatternPaperBag = 82;
	public final static short ePatternFishFossil = 83;
	public final static short ePatternSand = 84;
	public final static short ePatternCork = 85;
	public final static short ePatternWalnut = 86;
	public final static short ePatternOak = 87;
	public final static short ePatternMediumWood = 88;
	public final static short ePatternName = 89;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeGeneral = 0;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeNumber = 1;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeCurrency = 2;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeDate = 3;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeDateTime = 4;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypePercent = 5;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeFraction = 6;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeScientific = 7;

	/**
	 * Values for ValueFormatType
	 */
	public final static short eValueFormatTypeString = 8;

	/**
	 * Attribute identifiers.
	 */
	public static final short eFontName = 0;
	/**
	 * Attribute identifiers are the keys passed to isUndefined, setUndefined and isUsed. Codes 20
	 * to 33 are not assigned here, so the line attributes start at 34.
	 */
	public static final short eFontSize = 1;
	public static final short eFontBold = 2;
	public static final short eFontItalic = 3;
	public static final short eFontUnderline = 4;
	public static final short eFontStrikeout = 5;
	public static final short eFontColor = 6;
	public static final short eFontOutline = 7;
	public static final short eFontShadow = 8;
	public static final short eHorizontalAlignment = 9;
	public static final short eVerticalAlignment = 10;
	public static final short eWordWrap = 11;
	public static final short eOrientation = 12;
	public static final short ePattern = 13;
	public static final short ePatternFG = 14;
	public static final short ePatternBG = 15;
	public static final short eValueFormat = 16;
	public static final short eValueFormatType = 17;
	public static final short ePatternURL = 18;
	/**
	 * eFontCharSet has no getter or setter in this interface. It can only be reached through the
	 * identifier-based methods.
	 */
	public static final short eFontCharSet = 19;
	public static final short eLineStyle = 34;
	public static final short eLineColor = 35;
	public static final short eLineWeight = 36;
	public static final short eLineAuto = 37;
	public static final short ePatternAuto = 38;
	public static final short eReadingOrder = 39;
	public static final short eIndent = 40;

	public ThreadContext getGroup ();
}
