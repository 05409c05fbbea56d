/*
 * Adapts four sub-format objects supplied by a subclass (font, alignment, fill and number format)
 * to a flat set of cell-format getters and setters, each of which fetches the relevant object
 * through an abstract getter and delegates to it. Failures from the sub-formats are rethrown
 * wrapped in CodeException. Line settings have no backing object: their getters return fixed
 * values and their setters either ignore the input or throw. Numeric property codes are routed by
 * getFormatObject to the sub-format that owns them and by getEProperty to the flag inside it, so
 * the used and defined queries depend on both switches grouping codes the same way.
 */
package app.format;

public abstract class CellFormatAdapter extends com.mirafen.util.ValueFormatCell {

   private boolean undefinedAllowed;

   protected CellFormatAdapter() {
   }

   public int getFontColor() {
      return getFontFormat().getColor();
   }

   public int getFontColorIndex() {
      return getFontFormat().getColorIndex();
   }

   public String getFontName() {
      return getFontFormat().getName();
   }

   public int getFontSize() {
      return getFontFormat().getSize();
   }

   public double getFontSizeInPoints() {
      return getFontFormat().getSizeInPoints();
   }

   public short getHorizontalAlignment() {
      return getAlignFormat().getHorizontalAlignment().getCode();
   }

   /**
    * No sub-format backs the line properties, so the getters report fixed values (style 255, the
    * rest 0 or false) whatever was passed to the line setters further down.
    */
   public int getLineColor() {
      return 0;
   }

   public int getLineColorIndex() {
      return 0;
   }

   public short getLineStyle() {
      return 255;
   }

   public int getLineWeight() {
      return 0;
   }

   public short getOrientation() {
      BaseSlider stacked = getAlignFormat().getOrientation();
      // a custom orientation is reported as its rotation value
      return stacked == ChartAxis.CUSTOM_ORIENTATION ? getAlignFormat().getRotation() : stacked.getCode();
   }

   /**
    * The checks run in order. A fill that is not auto-format gives 0, an auto-format fill with no
    * fill gives 1, and otherwise the pattern's own code is returned, or 0 when there is no pattern
    * object. For example, an auto-format fill whose isNoFill is true returns 1 before getPattern
    * is ever consulted.
    */
   public short getPattern() {
      if (!getFillFormat().isAutoFormat()) {
         return 0;
      }
      if (getFillFormat().isNoFill()) {
         return 1;
      }
      PatternDef pattern = getFillFormat().getPattern();
      if (pattern == null) {
         return 0;
      }
      return pattern.getCode();
   }

   public int getPatternBG() {
      return getFillFormat().getBackColor();
   }

   public int getPatternBGIndex() {
      return getFillFormat().getDefaultBackColor();
   }

   public int getPatternFG() {
      return getFillFormat().getForeColor();
   }

   public int getPatternFGIndex() {
      return getFillFormat().getDefaultForeColor();
   }

   public String getPatternURL() {
      return "";
   }

   public short getReadingOrder() {
      return getAlignFormat().getReadingOrder().getCode();
   }

   public short getVerticalAlignment() {
      return getAlignFormat().getVerticalAlignment().getCode();
   }

   public boolean isFontBold() {
      return getFontFormat().isBold();
   }

   public boolean isFontItalic() {
      return getFontFormat().isItalic();
   }

   public boolean isFontOutline() {
      return getFontFormat().isOutline();
   }

   public boolean isFontShadow() {
      return getFontFormat().isShadow();
   }

   public boolean isFontStrikeout() {
      return getFontFormat().isStrikeout();
   }

   /**
    * Any underline kind other than NO_UNDERLINE counts as underlined. Because
    * setFontUnderline(true) always writes SINGLE_UNDERLINE, reading true and writing it back
    * replaces any other underline kind with SINGLE_UNDERLINE.
    */
   public boolean isFontUnderline() {
      return getFontFormat().getUnderline() != TextFormat.NO_UNDERLINE;
   }

   public boolean isLineAuto() {
      return false;
   }

   public boolean isPatternAuto() {
      return false;
   }

   public boolean isWordWrap() {
      return getAlignFormat().isWordWrap();
   }

   public void setFontBold(boolean bold) {
      getFontFormat().setBold(bold);
   }

   public void setFontColor(int color) {
      getFontFormat().setColor(color);
   }

   public void setFontColorIndex(int colorIndex) {
      getFontFormat().setColorIndex(colorIndex);
   }

   public void setFontItalic(boolean italic) {
      getFontFormat().setItalic(italic);
   }

   public void setFontName(String name) {
      getFontFormat().setName(name);
   }

   public void setFontOutline(boolean enabled) {
      getFontFormat().setOutline(enabled);
   }

   public void setFontShadow(boolean enabled) {
      getFontFormat().setShadow(enabled);
   }

   /**
    * Any exception from the font format, checked or unchecked, is rethrown as a CodeException
    * built from it; the other wrapping setters below follow the same pattern.
    */
   public void setFontSize(int sizeIn20th) throws com.mirafen.util.CodeException {
      try {
         getFontFormat().setSize(sizeIn20th);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   public void setFontSizeInPoints(double size) throws com.mirafen.util.CodeException {
      try {
         getFontFormat().setSizeInPoints(size);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   public void setFontStrikeout(boolean enabled) {
      getFontFormat().setStrikeout(enabled);
   }

   public void setFontUnderline(boolean enabled) {
      getFontFormat().setUnderline(enabled ? TextFormat.SINGLE_UNDERLINE : TextFormat.NO_UNDERLINE);
   }

   public void setHorizontalAlignment(short value) throws com.mirafen.util.CodeException {
      try {
         getAlignFormat().setHorizontalAlignment(value);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   public void setLineAuto(boolean isAuto) {
   }

   public void setLineColor(int color) {
   }

   public void setLineColorIndex(int index) {
   }

   /**
    * The other line setters accept any value and do nothing, but style and weight always throw a
    * CodeException built with code 2, whatever the argument.
    */
   public void setLineStyle(short style) throws com.mirafen.util.CodeException {
      throw new com.mirafen.util.CodeException((short)2);
   }

   public void setLineWeight(int weight) throws com.mirafen.util.CodeException {
      throw new com.mirafen.util.CodeException((short)2);
   }

   public void setOrientation(short orientation) throws com.mirafen.util.CodeException {
      try {
         getAlignFormat().setOrientation(orientation);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   /**
    * A StyleUnits thrown by setPatternId is caught and dropped, so this setter reports no failure
    * for it; other runtime exceptions still propagate.
    */
   public void setPattern(short pattern) {
      try {
         getFillFormat().setPatternId(pattern);
      } catch (com.mirafen.util.StyleUnits e) {
      }
   }

   public void setPatternAuto(boolean value) {
   }

   public void setPatternBG(int val) {
      getFillFormat().setBackColorRgb(val);
   }

   public void setPatternBGIndex(int index) {
      getFillFormat().setBackColor(index);
   }

   public void setPatternFG(int fg) {
      getFillFormat().setForeColorRgb(fg);
   }

   public void setPatternFGIndex(int index) {
      getFillFormat().setForeColor(index);
   }

   public void setPatternURL(String url) {
   }

   public void setReadingOrder(short readingOrder) throws com.mirafen.util.CodeException {
      try {
         getAlignFormat().setReadingOrder(readingOrder);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   public void setVerticalAlignment(short alignment) throws com.mirafen.util.CodeException {
      try {
         getAlignFormat().setVerticalAlignment(alignment);
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   public void setWordWrap(boolean wrap) {
      getAlignFormat().setWordWrap(wrap);
   }

   /**
    * Every accessor above re-fetches its sub-format through one of these four methods on each
    * call. State written by a setter is only seen by later getters if these methods return the
    * same objects each time.
    */
   protected abstract com.mirafen.chart.TextBase getAlignFormat();

   protected abstract SheetEngine getFillFormat();

   protected abstract com.mirafen.chart.FlagFormatBase getFontFormat();

   protected abstract com.mirafen.util.NumberFormatter getNumberFormat();

   /**
    * Clears the used flags before the defined flags, and both passes cover all four sub-formats.
    */
   public void init() {
      setAllUsed(false);
      setAllDefined(false);
   }

   /**
    * Short-circuits in the order fill, alignment, font, number, so the first sub-format that
    * reports used ends the check; isAnythingDefined works the same way on the defined flags.
    */
   public boolean isAnythingUsed() {
      return getFillFormat().isUsed() || getAlignFormat().isUsed() || getFontFormat().isUsed() || getNumberFormat().isUsed();
   }

   public boolean isAnythingDefined() {
      return getFillFormat().isDefined() || getAlignFormat().isDefined() || getFontFormat().isDefined() || getNumberFormat().isDefined();
   }

   public void setAllDefined(boolean defined) {
      getFillFormat().setDefined(defined);
      getAlignFormat().setDefined(defined);
      getFontFormat().setDefined(defined);
      getNumberFormat().setDefined(defined);
   }

   public void setAllUsed(boolean used) {
      getFillFormat().setUsed(used);
      getAlignFormat().setUsed(used);
      getFontFormat().setUsed(used);
      getNumberFormat().setUsed(used);
   }

   public final boolean isFontDefined() {
      return getFontFormat().isDefined();
   }

   public final void applyFont(Style font) {
      getFontFormat().applyStyle(font);
   }

   /**
    * The fill resolves its colors before the font converts its values to indexes; the alignment
    * and number formats are not touched.
    */
   public void values2Indexes() {
      getFillFormat().resolveColors();
      getFontFormat().valuesToIndexes();
   }

   /**
    * For an unmapped code such as 18, getEProperty throws StyleUnits, which arrives here wrapped
    * in a CodeException like any other failure.
    */
   public boolean isUsed(short property) throws com.mirafen.util.CodeException {
      try {
         return getFormatObject(property).isSet(getEProperty(property));
      } catch (Exception e) {
         throw new com.mirafen.util.CodeException(e);
      }
   }

   /**
    * Java evaluates arguments before checking the receiver, so for an unmapped code getEProperty
    * throws StyleUnits before the null from getFormatObject is dereferenced.
    */
   public final void setUsedFlag(short property, boolean flag) throws com.mirafen.util.StyleUnits {
      getFormatObject(property).setUsed(getEProperty(property), flag);
   }

   /**
    * Undefined is mapped onto the used flag, not the defined flag. setUndefined(p, true) clears
    * p's used flag, while isUndefined below reads the defined flag.
    */
   public void setUndefined(short property, boolean undef) throws com.mirafen.util.StyleUnits {
      setUsedFlag(property, !undef);
   }

   /**
    * An unmapped code returns false instead of throwing, so isUndefined reports true for it;
    * property 18, for example, is always undefined here.
    */
   public final boolean isDefinedFor(short property) {
      try {
         return getFormatObject(property).isDefined(getEProperty(property));
      } catch (com.mirafen.util.StyleUnits e) {
         return false;
      }
   }

   public boolean isUndefined(short property) {
      return !isDefinedFor(property);
   }

   public boolean isUndefinedAlwaysAllowed() {
      return this.undefinedAllowed;
   }

   public void useAllFormats() {
      setAllUsed(true);
   }

   /**
    * Maps a property code to the flag tested inside its sub-format. Any code not listed, including
    * 18, throws StyleUnits.
    */
   protected com.mirafen.util.FormatSetter getEProperty(short property) throws com.mirafen.util.StyleUnits {
      switch (property) {
         case 0: return TextFormat.PROPERTY_0;
         case 1: return TextFormat.PROPERTY_1;
         case 2: return TextFormat.PROPERTY_2;
         case 3: return TextFormat.PROPERTY_3;
         case 4: return TextFormat.PROPERTY_4;
         case 5: return TextFormat.PROPERTY_5;
         case 6: return TextFormat.PROPERTY_6;
         case 7: return TextFormat.PROPERTY_7;
         case 8: return TextFormat.PROPERTY_8;
         case 9: return ChartAxis.PROPERTY_9;
         case 10: return ChartAxis.PROPERTY_10;
         case 11: return ChartAxis.PROPERTY_11;
         case 12: return ChartAxis.PROPERTY_12;
         case 13: return PatternProperties.patternChanged;
         case 14: return PatternProperties.foreChanged;
         case 15: return PatternProperties.backChanged;
         case 16: return com.mirafen.util.CellFormat.FORMAT_FLAG;
         case 17: return com.mirafen.util.CellFormat.LOCAL_FORMAT_FLAG;
         case 19: return TextFormat.PROPERTY_19;
         case 39: return ChartAxis.PROPERTY_39;
         default: throw new com.mirafen.util.StyleUnits();
      }
   }

   /**
    * Codes 0–8 and 19 belong to the font format, 9–12 and 39 to the alignment format, 13–15 to the
    * fill and 16–17 to the number format. Unmapped codes give null, but every caller in this class
    * also calls getEProperty, which rejects those codes first. The two switches must keep the same
    * grouping.
    */
   protected com.mirafen.util.FormatObject getFormatObject(short property) {
      switch (property) {
         case 0: case 1: case 2: case 3:
         case 4: case 5: case 6: case 7:
         case 8: case 19:
            return getFontFormat();
         case 9: case 10: case 11: case 12:
         case 39:
            return getAlignFormat();
         case 13: case 14: case 15:
            return getFillFormat();
         case 16: case 17:
            return getNumberFormat();
         default:
            return null;
      }
   }

   public final String toString() {
      return super.toString();
   }

   protected void copyFrom(com.mirafen.util.Copyable other, com.mirafen.util.Scope scope) {
      super.copyFrom(other, scope);
   }
}
