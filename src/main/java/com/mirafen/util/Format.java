package com.mirafen.util;

import com.mirafen.CellException;

import java.awt.Color;

/**
 * Base set of font, pattern, line and number format attributes.
 */
public abstract class Format extends BaseValue {
    /**
     * Identifier for the font name attribute.
     */
    public static final short eFontName = 0;

    /**
     * Identifier for the font size attribute.
     */
    public static final short eFontSize = 1;

    /**
     * Identifier for the bold font attribute.
     */
    public static final short eFontBold = 2;

    /**
     * Identifier for the italic font attribute.
     */
    public static final short eFontItalic = 3;

    /**
     * Identifier for the underline font attribute.
     */
    public static final short eFontUnderline = 4;

    /**
     * Identifier for the strikeout font attribute.
     */
    public static final short eFontStrikeout = 5;

    /**
     * Identifier for the font color attribute.
     */
    public static final short eFontColor = 6;

    /**
     * Identifier for the outline font attribute.
     */
    public static final short eFontOutline = 7;

    /**
     * Identifier for the shadow font attribute.
     */
    public static final short eFontShadow = 8;

    /**
     * Identifier for the pattern attribute.
     */
    public static final short ePattern = 13;

    /**
     * Identifier for the pattern foreground color attribute.
     */
    public static final short ePatternFG = 14;

    /**
     * Identifier for the pattern background color attribute.
     */
    public static final short ePatternBG = 15;

    /**
     * Identifier for the number format attribute.
     */
    public static final short eValueFormat = 16;

    /**
     * Identifier for the number format type attribute.
     */
    public static final short eValueFormatType = 17;

    /**
     * Identifier for general number format type.
     */
    public static final short eGeneral = 0;

    /**
     * Identifier for number format type.
     */
    public static final short eNumber = 1;

    /**
     * Identifier for currency number format type.
     */
    public static final short eCurrency = 2;

    /**
     * Identifier for date number format type.
     */
    public static final short eDate = 3;

    /**
     * Identifier for date and time number format type.
     */
    public static final short eDateTime = 4;

    /**
     * Identifier for percent number format type.
     */
    public static final short ePercent = 5;

    /**
     * Identifier for fraction number format type.
     */
    public static final short eFraction = 6;

    /**
     * Identifier for scientific number format type.
     */
    public static final short eScientific = 7;

    /**
     * Identifier for string number format type.
     */
    public static final short eString = 8;

    /**
     * Identifier for Accounting number format type.
     */
    public static final short eAccounting = 9;

    /**
     * Identifier for special purpose number format type.
     */
    public static final short eSpecial = 10;

    /**
     * Identifier for custom number format type.
     */
    public static final short eCustom = 11;

    /**
     * Identifier for the line style attribute.
     */
    public static final short eLineStyle = 34;

    /**
     * Identifier for the line color attribute.
     */
    public static final short eLineColor = 35;

    /**
     * Identifier for the line weight attribute.
     */
    public static final short eLineWeight = 36;

    /**
     * Identifier for the automatic line attribute.
     */
    public static final short eLineAuto = 37;

    /**
     * Identifier for the automatic pattern attribute.
     */
    public static final short ePatternAuto = 38;

    /**
     * Line style for no line.
     */
    static public final short eLineNull = (short) 255;

    /**
     * Solid line style.
     */
    public static final short eLineSolid = 1;

    /**
     * Round dot line style.
     */
    public static final short eLineRoundDot = 2;

    /**
     * Square dot line style.
     */
    public static final short eLineSquareDot = 3;

    /**
     * Dash line style.
     */
    public static final short eLineDash = 4;

    /**
     * Dash dot line style.
     */
    public static final short eLineDashDot = 5;

    /**
     * Long dash line style.
     */
    public static final short eLineLongDash = 6;

    /**
     * Long dash dot line style.
     */
    public static final short eLineLongDashDot = 7;

    /**
     * Long dash dot dot line style.
     */
    public static final short eLineLongDashDotDot = 8;

    /**
     * Dash dot dot line style.
     */
    public static final short eLineDashDotDot = 9;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontNameDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontSizeDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontBoldDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontItalicDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontUnderlineDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontStrikeoutDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontColorDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontOutlineDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean fontShadowDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean patternDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean patternFGDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean patternBGDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean valueFormatDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean valueFormatTypeDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean m_bLineStyleDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean m_bLineColorDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean m_bLineWeightDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean m_bLineAutoDefined;

    /**
     * Format indicates if default value is defined.
     */
    public boolean patternAutoDefined;

    /**
     * If true, the font color was set as an RGB value and needs an index
     */
    private boolean fontColorIsValue;

    /**
     * If true, the font definition attributes are to be used
     */
    public boolean m_buseFont;

    /**
     * If true, the line color was set as an RGB value and needs an index
     */
    private boolean lineColorIsValue;

    /**
     * If true, the line definition attributes are to be used
     */
    public boolean m_bUseLine;

    /**
     * If true, the pattern background was set as an RGB value and needs an index
     */
    private boolean patternBGIsValue;

    /**
     * If true, the value format attributes are to be used
     */
    public boolean m_buseFormat;

    /**
     * If true, the pattern foreground was set as an RGB value and needs an index
     */
    private boolean patternFGIsValue;

    /**
     * If true, the pattern definition attributes are to be used
     */
    public boolean m_busePattern;

    /**
     * pattern color index for foreground color
     */
    public int patternFGIndex;

    /**
     * pattern color index for background color
     */
    public int patternBGIndex;

    /**
     * pattern foreground color
     */
    public int patternFG;

    /**
     * pattern background color
     */
    public int patternBG;

    /**
     * pattern properties
     */
    public short pattern;

    public boolean patternAuto;

    /**
     * font color index
     */
    public int fontColorIndex;

    /**
     * font color
     */
    public int fontColor;

    /**
     * font properties
     */
    public String fontName;

    public int fontSize;

    public boolean fontBold;

    public boolean fontItalic;

    public boolean fontUnderline;

    public boolean fontStrikeout;

    public boolean fontOutline;

    public boolean fontShadow;

    /**
     * line color index
     */
    public int m_nLineColorIndex;

    /**
     * line color
     */
    public int m_nLineColor;

    /**
     * line properties
     */
    public int m_nLineStyle;

    public int m_nLineWeight;

    public boolean m_bLineAuto;

    /**
     * The number format.
     */
    public CellRecord m_valFormat;

    /**
     * The mode is passed unchanged to the palette's findClosestIndex.
     */
    public final int color2Index(final int color, final int mode) {
        return this.getPalette().findClosestIndex(color, mode);
    }

    /**
     * Returns the font color.
     * 
     * @return
     */
    public final int getFontColor() {
        return this.fontColor;
    }

    /**
     * Returns the palette index of the font color.
     * 
     * @return
     */
    public final int getFontColorIndex() {
        return this.fontColorIndex;
    }

    /**
     * Returns the name of the font.
     * 
     * @return
     */
    public final String getFontName() {
        return this.fontName;
    }

    /**
     * Returns the font size, in twips.
     * 
     * @return
     */
    public final int getFontSize() {
        return this.fontSize;
    }

    /**
     * Gets the font size, as a floating point points value.
     * 
     * @return
     */
    public final double getFontSizeInPoints() {
        // A twip is a twentieth of a point, so 240 twips gives 12.0.
        return getFontSize() / 20.0d;
    }

    /**
     * Returns the group used for parsing and emitting number formats.
     * 
     * @return
     */
    public abstract ThreadContext getGroup();

    public final int getLineColor() {
        return this.m_nLineColor;
    }

    public final int getLineColorIndex() {
        return this.m_nLineColorIndex;
    }

    /**
     * Returns the line style.
     * 
     * @return
     */
    public final int getLineStyle() {
        return this.m_nLineStyle;
    }

    public final int getLineWeight() {
        return this.m_nLineWeight;
    }

    /**
     * Returns the color palette.
     */
    public abstract app.format.Palette getPalette();

    public final short getPattern() {
        return this.pattern;
    }

    public final int getPatternBG() {
        return this.patternBG;
    }

    /**
     * Returns the palette index of the pattern background color.
     * 
     * @return
     */
    public final int getPatternBGIndex() {
        return this.patternBGIndex;
    }

    public final int getPatternFG() {
        return this.patternFG;
    }

    /**
     * Returns the palette index of the pattern foreground color.
     * 
     * @return
     */
    public final int getPatternFGIndex() {
        return this.patternFGIndex;
    }

    /**
     * Returns the number format.
     * 
     * @return
     */
    public final String getNumberFormat() {
        final CharBuffer sb = new CharBuffer();
        // Flag 0x0100 writes the standard form and 0x0001 the localized form. These are the same
        // values setNumberFormat parses with. m_valFormat must already be set, or this call
        // throws.
        this.m_valFormat.emit(getGroup(), 0x0100, sb);
        return sb.toString();
    }

    /**
     * Returns the number format in its localized form.
     * 
     * @return
     */
    public final String getNumberFormatLocal() {
        final CharBuffer sb = new CharBuffer();
        this.m_valFormat.emit(getGroup(), 0x0001, sb);
        return sb.toString();
    }

    /**
     * Returns the type of the number format.
     * 
     * @return
     */
    public final short getNumberFormatType() {
        // m_valFormat must be set before this is called.
        return this.m_valFormat.getType();
    }

    /**
     * Returns the color for the given palette index.
     * 
     * @param index
     * @return
     */
    public final int index2Color(final int index) {
        return getPalette().getColor(index);
    }

    /**
     * All four RGB values are overwritten from their indexes, whatever the value flags say, and
     * the flags are left as they were. A color set by RGB is lost unless values2Indexes ran first
     * and stored an index for it.
     */
    public void indexes2Values() {
        this.fontColor = index2Color(this.fontColorIndex);
        this.patternFG = index2Color(this.patternFGIndex);
        this.patternBG = index2Color(this.patternBGIndex);
        this.m_nLineColor = index2Color(this.m_nLineColorIndex);
    }

    /**
     * Marks all attributes as undefined and all attribute groups as unused.
     */
    public void init() {
        // Only the flags are cleared. The attribute values stay as they were, so a later setter or
        // setAllDefined(true) exposes them again.
        setAllDefined(false);
        this.m_bUseLine = this.m_busePattern = this.m_buseFont = this.m_buseFormat = false;
    }

    /**
     * This determines whether the font is bold.
     * 
     * @return
     */
    public final boolean isFontBold() {
        return this.fontBold;
    }

    /**
     * This determines whether the font is written in italics.
     * 
     * @return
     */
    public final boolean isFontItalic() {
        return this.fontItalic;
    }

    /**
     * This determines whether the font is an outline font.
     * 
     * @return
     */
    public final boolean isFontOutline() {
        return this.fontOutline;
    }

    /**
     * This determines whether the font is shaded.
     * 
     * @return
     */
    public final boolean isFontShadow() {
        return this.fontShadow;
    }

    /**
     * This determines whether the font is struck out.
     * 
     * @return
     */
    public final boolean isFontStrikeout() {
        return this.fontStrikeout;
    }

    /**
     * This determines whether the font is underlined.
     * 
     * @return
     */
    public final boolean isFontUnderline() {
        return this.fontUnderline;
    }

    /**
     * Determines if line properties are automatic.
     * 
     * @return
     */
    public final boolean isLineAuto() {
        return this.m_bLineAuto;
    }

    public final boolean isPatternAuto() {
        return this.patternAuto;
    }

    /**
     * This determines whether the specified attribute is undefined.
     * 
     * @throws CellException
     *             if the attribute identifier is invalid.
     */
    public boolean isUndefined(final short format) throws CellException {
        // The starting value is never returned for an unknown identifier, because the default case
        // throws. The gaps 9 to 12 and 18 to 33 have no attribute and throw like any other
        // unlisted value. The result is the inverse of the stored defined flag.
        boolean isDefined = true;
        switch (format) {
        default:
            throw new CellException((short) 2);

        case Format.eFontName:
            isDefined = this.fontNameDefined;
            break;

        case Format.eFontSize:
            isDefined = this.fontSizeDefined;
            break;

        case Format.eFontBold:
            isDefined = this.fontBoldDefined;
            break;

        case Format.eFontItalic:
            isDefined = this.fontItalicDefined;
            break;

        case Format.eFontUnderline:
            isDefined = this.fontUnderlineDefined;
            break;

        case Format.eFontStrikeout:
            isDefined = this.fontStrikeoutDefined;
            break;

        case Format.eFontColor:
            isDefined = this.fontColorDefined;
            break;

        case Format.eFontOutline:
            isDefined = this.fontOutlineDefined;
            break;

        case Format.eFontShadow:
            isDefined = this.fontShadowDefined;
            break;

        case Format.ePattern:
            isDefined = this.patternDefined;
            break;

        case Format.ePatternFG:
            isDefined = this.patternFGDefined;
            break;

        case Format.ePatternBG:
            isDefined = this.patternBGDefined;
            break;

        case Format.eValueFormat:
            isDefined = this.valueFormatDefined;
            break;

        case Format.eValueFormatType:
            isDefined = this.valueFormatTypeDefined;
            break;

        case Format.eLineStyle:
            isDefined = this.m_bLineStyleDefined;
            break;

        case Format.eLineColor:
            isDefined = this.m_bLineColorDefined;
            break;

        case Format.eLineWeight:
            isDefined = this.m_bLineWeightDefined;
            break;

        case Format.eLineAuto:
            isDefined = this.m_bLineAutoDefined;
            break;

        case Format.ePatternAuto:
            isDefined = this.patternAutoDefined;
            break;
        }
        return !isDefined;
    }

    /**
     * Sets the defined flag of all the attributes in this object.
     * @param def
     */
    public void setAllDefined(final boolean def) {
        // These are the nineteen flags that isUndefined and setUndefined switch on. Any new
        // attribute needs a line here as well as a case in both switches.
        this.m_bLineAutoDefined = def;
        this.m_bLineWeightDefined = def;
        this.m_bLineColorDefined = def;
        this.m_bLineStyleDefined = def;
        this.patternFGDefined = def;
        this.patternBGDefined = def;
        this.patternAutoDefined = def;
        this.patternDefined = def;
        this.valueFormatTypeDefined = def;
        this.valueFormatDefined = def;
        this.fontShadowDefined = def;
        this.fontOutlineDefined = def;
        this.fontColorDefined = def;
        this.fontStrikeoutDefined = def;
        this.fontUnderlineDefined = def;
        this.fontItalicDefined = def;
        this.fontBoldDefined = def;
        this.fontSizeDefined = def;
        this.fontNameDefined = def;
    }

    /**
     * Sets whether the font is bold.
     * 
     * @param bold
     */
    public final void setFontBold(final boolean bold) {
        this.fontBold = bold;
        // Every setter marks both its group as used and its attribute as defined. The group flag
        // stays set until init, even if the attribute is later marked undefined.
        this.m_buseFont = true;
        this.fontBoldDefined = true;
    }

    /**
     * Sets the font color as an RGB value.
     * 
     * @param color
     */
    public final void setFontColor(final int color) {
        this.fontColor = color;
        this.m_buseFont = true;
        // Setting a color by value or by index flips this flag, so whichever setter ran last
        // decides what values2Indexes converts.
        this.fontColorIsValue = true;
        this.fontColorDefined = true;
    }

    /**
     * Sets the font color as a palette index.
     * 
     * @param color
     */
    public final void setFontColorIndex(final int color) {
        this.fontColorIndex = color;
        this.fontColorIsValue = false;
        this.m_buseFont = true;
        this.fontColorDefined = true;
    }

    /**
     * Sets whether the font is italic.
     * 
     * @param italic
     */
    public final void setFontItalic(final boolean italic) {
        this.fontItalic = italic;
        this.m_buseFont = true;
        this.fontItalicDefined = true;
    }

    /**
     * Sets the name of the font.
     * 
     * @param name
     */
    public final void setFontName(final String name) {
        this.fontName = name;
        this.m_buseFont = true;
        this.fontNameDefined = true;
    }

    /**
     * Sets whether the font is an outline font.
     * 
     * @param outline
     */
    public final void setFontOutline(final boolean outline) {
        this.fontOutline = outline;
        this.m_buseFont = true;
        this.fontOutlineDefined = true;
    }

    /**
     * Sets whether the font is shaded.
     * 
     * @param shadow
     */
    public final void setFontShadow(final boolean shadow) {
        this.fontShadow = shadow;
        this.m_buseFont = true;
        this.fontShadowDefined = true;
    }

    /**
     * This sets the font size, in twips.
     * 
     * @param win32Size
     * @throws CellException
     *             if the size is negative.
     */
    public final void setFontSize(final int win32Size) throws CellException {
        // Zero is accepted. Only negative sizes throw.
        if (win32Size < 0) {
            throw new CellException((short) 2);
        }
        this.fontSize = win32Size;
        this.m_buseFont = true;
        this.fontSizeDefined = true;
    }

    /**
     * This sets the font size, using a float of points.
     * 
     * @param value
     * @throws CellException
     *             if the size is negative.
     */
    public final void setFontSizeInPoints(final double value) throws CellException {
        // Adding 0.5 before the cast rounds positive sizes to the nearest twip: 10.52 points gives
        // 210.9, stored as 210. The cast truncates toward zero, so a small negative such as -0.05
        // gives -0.5, becomes 0, and is accepted rather than rejected.
        setFontSize((int) (value * 20.0d + 0.5));
    }

    /**
     * Sets whether the font is struck out.
     * 
     * @param strike
     */
    public final void setFontStrikeout(final boolean strike) {
        this.fontStrikeout = strike;
        this.m_buseFont = true;
        this.fontStrikeoutDefined = true;
    }

    /**
     * Sets whether the font is underlined.
     * 
     * @param underline
     */
    public final void setFontUnderline(final boolean underline) {
        this.fontUnderline = underline;
        this.m_buseFont = true;
        this.fontUnderlineDefined = true;
    }

    /**
     * Sets whether the line properties are automatic.
     * 
     * @param u
     */
    public final void setLineAuto(final boolean u) {
        this.m_bLineAuto = u;
        this.m_bUseLine = true;
        this.m_bLineAutoDefined = true;
    }

    /**
     * Sets the line color as an RGB value.
     * 
     * @param color
     */
    public final void setLineColor(final int color) {
        this.m_nLineColor = color;
        this.m_bUseLine = true;
        this.lineColorIsValue = true;
        this.m_bLineColorDefined = true;
    }

    /**
     * Sets the line color as a palette index.
     * 
     * @param index
     *            color index
     */
    public final void setLineColorIndex(final int index) {
        this.m_nLineColorIndex = index;
        this.lineColorIsValue = false;
        this.m_bUseLine = true;
        this.m_bLineColorDefined = true;
    }

    /**
     * This sets the line style, one of the eLine&lt;Style&gt; constants
     * (0 to 9, or eLineNull).
     * 
     * @param style
     *            the style
     * @throws CellException
     *             if the style is not legal
     */
    public final void setLineStyle(final int style) throws CellException {
        // The && binds tighter than ||, so the accepted values are 0 to 9 and 255 (eLineNull).
        // Everything else throws, including the values 10 to 254.
        if (style < 0 || style > 9 && style != 255) {
            throw new CellException((short) 2);
        }
        this.m_nLineStyle = style;
        this.m_bUseLine = true;
        this.m_bLineStyleDefined = true;
    }

    /**
     * Sets the line weight.
     * 
     * @param weight
     *            the new line weight.
     */
    public final void setLineWeight(final int weight) {
        // The weight is not range-checked.
        this.m_nLineWeight = weight;
        this.m_bUseLine = true;
        this.m_bLineWeightDefined = true;
    }

    /**
     * This sets the pattern, from 0 to 64.
     * 
     * @param pattern
     * @throws CellException
     *             if the pattern is out of range
     */
    public final void setPattern(final short pattern) throws CellException {
        // Both ends of the range are inclusive: 0 and 64 are accepted.
        if (pattern < 0 || pattern > 64) {
            throw new CellException((short) 2);
        }
        this.pattern = pattern;
        this.m_busePattern = true;
        this.patternDefined = true;
    }

    /**
     * This determines whether the pattern color is automatic.
     * 
     * @param u
     */
    public final void setPatternAuto(final boolean u) {
        this.patternAuto = u;
        this.m_busePattern = true;
        this.patternAutoDefined = true;
    }

    /**
     * Sets the pattern background color as an RGB value.
     * 
     * @param bgColor
     */
    public final void setPatternBG(final int bgColor) {
        this.patternBG = bgColor;
        this.m_busePattern = true;
        this.patternBGIsValue = true;
        this.patternBGDefined = true;
    }

    /**
     * Sets the pattern background color as a palette index.
     * 
     * @param index
     *            the new background color
     */
    public final void setPatternBGIndex(final int index) {
        this.patternBGIndex = index;
        this.patternBGIsValue = false;
        this.m_busePattern = true;
        this.patternBGDefined = true;
    }

    /**
     * Sets the pattern foreground color as an RGB value.
     * 
     * @param c
     *            the pattern foreground color
     */
    public final void setPatternFG(final int c) {
        this.patternFG = c;
        this.m_busePattern = true;
        this.patternFGIsValue = true;
        this.patternFGDefined = true;
    }

    /**
     * Sets the pattern foreground color as a palette index.
     * 
     * @param index
     *            color index
     */
    public final void setPatternFGIndex(final int index) {
        this.patternFGIndex = index;
        this.patternFGIsValue = false;
        this.m_busePattern = true;
        this.patternFGDefined = true;
    }

    /**
     * Marks the specified attribute as undefined or defined.
     * 
     * @throws CellException
     *             if the attribute identifier is invalid.
     */
    public void setUndefined(final short format, final boolean undefined) throws CellException {
        // This only touches the defined flag. Unlike the setters, it never changes the group's use
        // flag.
        final boolean isDefined = undefined ? false : true;
        switch (format) {
        default:
            throw new CellException((short) 2);

        case Format.eFontName:
            this.fontNameDefined = isDefined;
            break;

        case Format.eFontSize:
            this.fontSizeDefined = isDefined;
            break;

        case Format.eFontBold:
            this.fontBoldDefined = isDefined;
            break;

        case Format.eFontItalic:
            this.fontItalicDefined = isDefined;
            break;

        case Format.eFontUnderline:
            this.fontUnderlineDefined = isDefined;
            break;

        case Format.eFontStrikeout:
            this.fontStrikeoutDefined = isDefined;
            break;

        case Format.eFontColor:
            this.fontColorDefined = isDefined;
            break;

        case Format.eFontOutline:
            this.fontOutlineDefined = isDefined;
            break;

        case Format.eFontShadow:
            this.fontShadowDefined = isDefined;
            break;

        case Format.ePattern:
            this.patternDefined = isDefined;
            break;

        case Format.ePatternFG:
            this.patternFGDefined = isDefined;
            break;

        case Format.ePatternBG:
            this.patternBGDefined = isDefined;
            break;

        case Format.eValueFormat:
            this.valueFormatDefined = isDefined;
            break;

        case Format.eValueFormatType:
            this.valueFormatTypeDefined = isDefined;
            break;

        case Format.eLineStyle:
            this.m_bLineStyleDefined = isDefined;
            break;

        case Format.eLineColor:
            this.m_bLineColorDefined = isDefined;
            break;

        case Format.eLineWeight:
            this.m_bLineWeightDefined = isDefined;
            break;

        case Format.eLineAuto:
            this.m_bLineAutoDefined = isDefined;
            break;

        case Format.ePatternAuto:
            this.patternAutoDefined = isDefined;
            break;
        }
    }

    /**
     * This sets the number format, in standard form.
     * 
     * @param format
     * @throws CellException
     *             if the format is invalid,
     */
    public final void setNumberFormat(final String format) throws CellException {
        // This uses the same 0x0100 flag that getNumberFormat emits with, so a standard string
        // read back is parsed in the same form.
        setNumberFormat(format, 0x0100);
    }

    /**
     * This sets the number format, parsed in standard or localized form
     * depending on the flag.
     * 
     * @param format
     * @param flag
     * @throws CellException
     */
    protected final void setNumberFormat(final String format, final int flag) throws CellException {
        final CellRecord val = new CellRecord(0, false);
        final ThreadContext group = getGroup();
        final CharScanner scan = group.obtainText(format);
        // The record and all flags change only after a successful parse. A rejected string leaves
        // the previous format and its defined flags in place.
        if (!val.parse(scan, flag)) {
            throw new CellException((short) 16);
        }
        // The scanner is obtained from the group and handed back to the same group.
        group.release(scan);
        this.m_valFormat = val;
        this.m_buseFormat = true;
        this.valueFormatTypeDefined = true;
        this.valueFormatDefined = true;
    }

    /**
     * This sets the number format, in localized form.
     * 
     * @param format
     * @throws CellException
     */
    public final void setNumberFormatLocal(final String format) throws CellException {
        // This uses the same 0x0001 flag as getNumberFormatLocal.
        setNumberFormat(format, 0x0001);
    }

    /**
     * Marks all attribute groups as used.
     */
    public void useAllFormats() {
        this.m_bUseLine = true;
        this.m_busePattern = true;
        this.m_buseFont = true;
        this.m_buseFormat = true;
    }

    /**
     * Converts the colors that were set as RGB values into palette indexes.
     * 
     * @throws CellException
     */
    public void values2Indexes() throws CellException {
        // Only colors last set as RGB values are converted. Colors set by index keep their index.
        // The pattern foreground passes mode 1 to the palette lookup, while the other colors pass
        // 0.
        if (this.fontColorIsValue) {
            this.fontColorIndex = color2Index(this.fontColor, 0);
        }

        if (this.patternFGIsValue) {
            this.patternFGIndex = color2Index(this.patternFG, 1);
        }

        if (this.patternBGIsValue) {
            this.patternBGIndex = color2Index(this.patternBG, 0);
        }

        if (this.lineColorIsValue) {
            this.m_nLineColorIndex = color2Index(this.m_nLineColor, 0);
        }
    }

    /**
     * Sets the pattern foreground color.
     */
    public final void setPatternFG(final Color value) {
        // Color.getRGB includes the alpha channel in the top 8 bits, so opaque red is passed as
        // 0xFFFF0000. This also holds for the font color and the pattern background overloads.
        setPatternFG(value.getRGB());
    }

    public final void setFontColor(final Color value) {
        setFontColor(value.getRGB());
    }

    public final void setPatternBG(final Color value) {
        setPatternBG(value.getRGB());
    }

    public final boolean isFontUsed() {
        return this.m_buseFont;
    }

    /**
     * This reports the pattern group's use flag.
     */
    public final boolean isBrushUsed() {
        return this.m_busePattern;
    }

    /**
     * Only the record is replaced. Unlike setNumberFormat, this leaves the format's use flag and
     * both value-format defined flags unchanged.
     */
    public final void setValueFormat(final CellRecord valueFormat) {
        this.m_valFormat = valueFormat;
    }
}
