package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.Scope;
import com.mirafen.util.Copyable;

/**
 * Container for a single conditional format rule.
 *
 * Each instance holds a condition type, an operator and two formulas that
 * decide whether the rule applies to a cell, together with the style that
 * is applied when it does: font, borders and pattern.
 */
public class ConditionFormatImpl extends CellStyle {

    /**
     * Condition type. 1 compares the cell value with the formulas, 2
     * evaluates the first formula as a boolean.
     *
     * Default value is 1.
     */
    private short conditionType = 1;

    /**
     * Operator used when the condition type is 1: 1 between, 2 not between,
     * 3 equal, 4 not equal, 5 greater, 6 less, 7 greater or equal, 8 less or
     * equal. Other condition types use 0.
     *
     * Default value is 1.
     */
    private short operator = 1;

    /**
     * Formula for the first value. Can be null.
     */
    public formula2.Formula2 firstFormula;

    /**
     * Formula for the second value. Can be null.
     */
    public formula2.Formula2 secondFormula;

    /**
     * Cached value of the first formula.
     *
     * This value is not preserved across duplications or copies.
     */
    transient CellContext firstContext;

    /**
     * Cached value of the second formula.
     *
     * This value is not preserved across duplications or copies.
     */
    transient CellContext secondContext;

    /**
     * Creates an empty rule for the given table.
     */
    public ConditionFormatImpl(AxisMetrics scope) {
        super(scope);
    }

    /**
     * Two rules are equal only when type, operator and style match and both formulas are the same
     * objects; formulas that are equal but separately parsed make the rules differ.
     */
    public final boolean equalsValue(BaseValue rec) {
        if (!(rec instanceof ConditionFormatImpl))
            return false;

        ConditionFormatImpl obj = (ConditionFormatImpl) rec;
        return this.conditionType == obj.conditionType
                && this.operator == obj.operator
                && this.firstFormula == obj.firstFormula
                && this.secondFormula == obj.secondFormula
                && super.equalsValue(obj);
    }

    /**
     * Gives only 0 for equal and 1 otherwise, so this serves as an equality test and not as an
     * ordering; the copy state is ignored.
     */
    public final int compareWith(BaseValue value, Scope state) {
        return this.equalsValue(value) ? 0 : 1;
    }

    /**
     * Sets the operator for this object. The operator is used during condition
     * evaluation to determine if the formatting applies.
     *
     * When the condition type is not 1, the operator is set to 0 instead.
     */
    public final void setOperator(short operator) {
        // bail if the operator is the same
        if (operator == this.operator) {
            return;
        }

        // The operator is checked against the current type, so call setConditionType before
        // setOperator, or the operator is forced to 0.
        switch (this.conditionType) {
        // cell value comparison takes the operator
        case 1:
            this.operator = operator;
            break;

        // other condition types take no operator
        default:
            // For any type other than 1 the stored operator is always 0, whatever value was
            // passed.
            this.operator = 0;
            break;
        }
    }

    /**
     * Sets the condition type for this object. The condition type decides how
     * the formulas are interpreted.
     *
     * 1 ... The two formulas are evaluated, and compared to the cell value.
     * 2 ... The first formula only is evaluated. If its value is true, the
     * formatting is applied.
     *
     * Changing the type resets the operator: to 0 for type 2, to 1 otherwise.
     */
    public final void setConditionType(short conditionType) {
        // bail if the condition type is the same
        if (conditionType == this.conditionType) {
            return;
        }

        // The type is stored before the switch so that the operator reset below follows the new
        // type.
        this.conditionType = conditionType;

        switch (this.conditionType) {
        // a boolean formula takes no operator
        case 2:
            this.operator = 0;
            break;

        // otherwise default to between
        default:
            // Every type other than 2, including values that are not defined, falls back to
            // operator 1, between.
            this.operator = 1;
            break;
        }
    }

    /**
     * Gets the text of the first value. The role of the first value may depend
     * on the condition type and operator.
     */
    public final String getFirstText(int row, int col) {
        // Get application lock.
        Workbook workbook = getContext();
        // The lock is released only on the normal path; an exception from evaluate leaves the
        // workbook locked.
        workbook.lock();

        // Obtain text by syntax
        String str = (this.firstFormula == null) ? null
                : workbook.getCalc()
                        .formatRef(this.firstFormula, workbook, null, row, col, 0)
                        .toString();

        // Release lock.
        workbook.unlock();
        return str;
    }

    /**
     * Sets the first formula from its text.
     *
     * @param text Null to clear, or formula text to use.
     *
     * @throws CellException
     */
    public final void setFirstFormula(String text, int row, int col)
            throws CellException {
        // Get application lock.
        Workbook workbook = getContext();
        workbook.lock();
        try {
            // Null text clears the formula; parseFormula takes its own lock again inside this one, so
            // the workbook lock must be reentrant.
            this.firstFormula = parseFormula(text, row, col);
        } finally {
            // Release lock.
            workbook.unlock();
        }
    }

    /**
     * Gets the text of the second value. The role of the second value may
     * depend on the condition type and operator.
     */
    public final String getSecondText(int row, int col) {
        // Get application lock.
        Workbook workbook = getContext();
        // Same locking pattern as getFirstText; an exception thrown while evaluating skips the
        // unlock.
        workbook.lock();

        // Obtain text by syntax
        String str = (this.secondFormula == null) ? null
                : workbook.getCalc()
                        .formatRef(this.secondFormula, workbook, null, row, col, 0)
                        .toString();

        // Release lock.
        workbook.unlock();
        return str;
    }

    /**
     * Sets the second formula from its text.
     *
     * @param text Null to clear, or formula text to use.
     *
     * @throws CellException
     */
    public final void setSecondFormula(String text, int row, int col)
            throws CellException {
        // Get application lock.
        Workbook workbook = getContext();
        workbook.lock();
        try {
            // Null text clears the second formula; a parse failure throws before the field is
            // assigned, so the previous formula is kept.
            this.secondFormula = parseFormula(text, row, col);
        } finally {
            // Release lock.
            workbook.unlock();
        }
    }

    /**
     * Returns the condition type for this object. See the condition type for
     * details.
     */
    public final short getConditionType() {
        return this.conditionType;
    }

    /**
     * Returns the operator for this object. The operator is used by the
     * condition type to determine if the condition is met. See the operator for
     * details.
     */
    public final short getOperator() {
        return this.operator;
    }

    /**
     * Reregister all formulas in the specification.
     */
    public final void refreshFormulas() {
        // Either formula may be null, so each one is checked on its own.
        if (this.firstFormula != null)
            this.firstFormula.markStale();

        if (this.secondFormula != null)
            this.secondFormula.markStale();
    }

    public final Copyable duplicate2(Scope state) {
        // The copy state must be a CellSpan here; any other Scope makes the cast throw
        // ClassCastException.
        CellSpan bounds = (CellSpan) state;

        // The new rule is built for the span's start cell, and copy then fills in type, operator,
        // formulas and style.
        ConditionFormatImpl copy = new ConditionFormatImpl(bounds.startCell);
        copy.copy(this, state);
        return copy;
    }

    public final void copy(BaseValue base, Scope state) {
        // chain to superclass
        super.copy(base, state);

        // The base must be a ConditionFormatImpl and the state a CellSpan, or the casts throw.
        ConditionFormatImpl src = (ConditionFormatImpl) base;
        CellSpan bounds = (CellSpan) state;

        // The cached contexts are not copied, so the copy evaluates its formulas again on first
        // use.
        this.conditionType = src.conditionType;
        this.operator = src.operator;
        // Formulas are copied against the span, so references can shift with the target, and a
        // null formula stays null.
        this.firstFormula = (src.firstFormula == null) ? null
                : src.firstFormula.copy(bounds);
        this.secondFormula = (src.secondFormula == null) ? null
                : src.secondFormula.copy(bounds);
    }

    /**
     * Initializes the style fields from a CellFormat.
     */
    public final void readFormat(CellFormat format) throws CellException {
        // Get application lock.
        Workbook workbook = getContext();
        workbook.lock();
        try {
        // The format values are turned into indexes first, because the steps below read palette
        // indexes such as the font colour.
        format.values2Indexes();

        // This flag and the two prebuilt flags below are cleared first; each is set again only if
        // its section of the format is used.
        this.setTopBorderColor (false);
        // clear prebuilt flags
        this.setShrinkEnabled(false);

        this.setOutlineEnabled(false);

        // process font properties
        if (format.isFontUsed()) {
            // copy bool values set in style if not defined in format
            this.setValueFormat(!format.isDefineProp((short) 2)
                    | !format.isDefineProp((short) 3));

            if (this.getValueFormat()) {
                // Italic is stored through the word wrap flag and bold through the bold value;
                // writeFormat and applyTo read them back the same way.
                this.setWordWrap(format.isFontItalic()
                        && !format.isDefineProp((short) 3));
                this.setBoldValue(format.isFontBold()
                        && !format.isDefineProp((short) 2));
            }

            this.setStrikeoutEnabled(!format.isDefineProp((short) 5));

            if (this.isStrikeoutEnabled())
                this.setUnderlineEnabled(format.isFontStrikeout());

            this.setColorEnabled(!format.isDefineProp((short) 4));

            if (this.isColorEnabled())
                this.setBorderStyle((short) (format.isFontUnderline() ? 1 : 0));

            this.setWrapEnabled(!format.isDefineProp((short) 6));

            if (this.isWrapEnabled()) {
                // The font colour index is stored in the indent level slot.
                this.setIndentLevel(format.getFontColorIndex());
            }
            // Summary flag: set when any font property group above is enabled.
            this.setTopBorderColor(this.getValueFormat()|this.isStrikeoutEnabled()|this.isColorEnabled()|this.isWrapEnabled());
        }

        // copy border options only if defined
        if (format.bordersChanged) {
            // The four side flags are mapped in this order: protected is top, hidden is left,
            // print is bottom and shadow is right, as applyTo and writeFormat read them.
            this.setProtectedEnabled(format.topBorderDefined);
            this.setHiddenEnabled(format.leftBorderDefined);
            this.setPrintEnabled(format.bottomBorderDefined);
            this.setShadowEnabled(format.rightBorderDefined);

            // set when any side is enabled
            this.setShrinkEnabled(this.isProtectedEnabled() || this.isHiddenEnabled() || this.isPrintEnabled() || this.isShadowEnabled());

            // The border values are kept in the object returned by getBottomBorderColor; the zero
            // and false arguments fill the slots this rule does not use.
            this.getBottomBorderColor().setBorders(format.getLeftBorder(),
                    format.getTopBorder(),
                    format.getRightBorder(),
                    format.getBottomBorder(),
                    0,
                    format.verticalInsideBorder,
                    format.horizontalInsideBorder,
                    format.orientation,
                    format.verticalAlignment,
                    0,
                    false,
                    false);
        }

        // process brush and other inferred pattern stuff
        if (format.isBrushUsed()) {
            // process pattern style and colors
            this.setBgEnabled(!format.isDefineProp((short) 13));

            if (this.isBgEnabled())
                this.setHorizontalMode((byte) format.getPattern());

            this.setGridEnabled(!format.isDefineProp((short) 14));

            if (this.isGridEnabled())
                this.setVerticalMode((byte) format.getPatternFGIndex());

            this.setDataEnabled(!format.isDefineProp((short) 15));

            if (this.isDataEnabled())
                this.setOrientation((byte) format.getPatternBGIndex());

            // Summary flag for the pattern: set when any of the three pattern parts is enabled.
            this.setOutlineEnabled(this.isBgEnabled() || this.isGridEnabled() || this.isDataEnabled());
        }
        } finally {
            // Release lock.
            workbook.unlock();
        }
    }

    /**
     * Parses a formula.
     *
     * \param top Top row.
     * \param left Left column.
     *
     * \return Parsed formula, or null for null text.
     *
     * @throws CellException
     */
    protected final formula2.Formula2 parseFormula(String text, int top, int left)
            throws CellException {
        // Get application lock.
        Workbook workbook = getContext();
        workbook.lock();
        formula2.Formula2 result;
        try {
            // The parse is done at the given top left position; the trailing 3 and 256 are passed to
            // the factory unchanged.
            result = (text == null) ? null
                    : workbook.getCalc()
                            .compileText(text, workbook, null, top, left, 3, 256);
        } finally {
            // Release lock.
            workbook.unlock();
        }

        return result;
    }

    /**
     * Creates a matching CellFormat from this CellStyle.
     */
    public final CellFormat toCellFormat() {
        // Get application lock.
        Workbook workbook = getContext();
        workbook.lock();
        try {
        // get base format for this format
        CellFormat result = super.toCellFormat();

        // Any failure while marking properties is swallowed, so the caller may get a format with
        // only part of its properties marked.
        try {
            // Marks every style property used by this rule as defined; this is the reverse of the
            // isDefineProp tests in readFormat.
            result.setAllDefined(true);

            result.setUsed((short) 2, true);
            result.setUsed((short) 3, true);

            result.setUsed((short) 5, true);
            result.setUsed((short) 4, true);

            result.setUsed((short) 6, true);

            result.setUsed((short) 13, true);
            result.setUsed((short) 14, true);
            result.setUsed((short) 15, true);

        } catch (Throwable tr) {
        }

        // return the format to the caller
        return result;
        } finally {
            // Release lock.
            workbook.unlock();
        }
    }

    /**
     * \return Whether this rule is currently met for a particular cell record
     * and position.
     */
    final boolean matchesCell(CellRef2 rec, int row, int col) {
        boolean result = false;
        // With no formula factory the rule never matches and the result stays false.
        CalcEngine factory = getContext().getCalc();

        if (factory != null) {
            // The context is created once and then refilled on each call; a null first formula
            // leaves the previous value or an empty one in it.
            if (this.firstContext == null)
                this.firstContext = factory.newCellRange();

            if (this.firstFormula != null)
                ((formula2.CellRange) this.firstContext).copy(factory.calcFormula(
                        this.firstFormula, this.getBottomBorder(), row, col,
                        true));

            switch (this.conditionType) {
            case 1:
                // A value comparison needs a cell record, so a null record gives false.
                if (rec == null) {
                    break;
                }

                // The sign of diff1 orders the cell value against the first value: negative is
                // less, zero is equal, positive is greater.
                int diff1 = rec.compareWith(this.firstContext, (Scope) null);

                switch (this.operator) {
                case 1:
                case 2:
                    // The second value is evaluated only for between and not between.
                    if (this.secondContext == null)
                        this.secondContext = factory.newCellRange();

                    if (this.secondFormula != null)
                        ((formula2.CellRange) this.secondContext).copy(factory.calcFormula(
                                this.secondFormula, this.getBottomBorder(), row,
                                col, true));

                    int diff2 = rec.compareWith(this.secondContext, (Scope) null);
                    // Between accepts the bounds in either order and includes both ends; for
                    // example, bounds 5 and 1 still match a cell holding 3.
                    result = (diff1 >= 0 && diff2 <= 0)
                            || (diff2 >= 0 && diff1 <= 0);

                    // Not between is the exact negation of between, so values on the bounds do not
                    // match it.
                    if (this.operator == 2)
                        result = !(result);
                    break;

                case 3:
                    if (!(diff1 != 0))
                        result = true;
                    break;

                case 4:
                    if (!(diff1 == 0))
                        result = true;
                    break;

                // Operators 5 to 8 compare only with the first value; for example, 5 matches only
                // when diff1 is above 0.
                case 5:
                    if (!(diff1 <= 0))
                        result = true;
                    break;

                case 6:
                    if (!(diff1 >= 0))
                        result = true;
                    break;

                case 7:
                    if (!(diff1 < 0))
                        result = true;
                    break;

                case 8:
                    if (!(diff1 > 0))
                        result = true;
                    break;
                }
                break;

            case 2:
                // Type 2 tests the first value as a boolean; the cell record is not used.
                result = this.firstContext.isTrue();
                break;
            }
        }

        return result;
    }

    /**
     * Applies this style to a cell format record.
     */
    final void applyTo(CellFormatRecord record) {
        if (this.getTopBorderColor()) {
            // The cell's font style is duplicated before it is changed, so the shared style that
            // is already interned is left as it is.
            app.format.Style style = (app.format.Style) this.getContext().getFontFor(record)
                    .cloneFor(new Scope());

            if (this.getValueFormat()) {
                style.bold = this.isBoldValue();
                style.italic = this.getWordWrap();
            }

            if (this.isStrikeoutEnabled()) style.strikethrough = this.isUnderlineEnabled();

            if (this.isColorEnabled()) style.underline = this.getBorderStyle() != 0;

            if (this.isWrapEnabled()) style.colorIndex = this.getIndentLevel();

            // The changed style is interned, so equal styles share a single index.
            record.setFontIndex(this.getContext().addStyle(style));
            record.hasFont = true;
        }

        // add cell borders if set
        if (this.isShrinkEnabled()) {
            // Each side is copied only when its flag is set, so the cell keeps its own border on
            // the other sides.
            if (this.isProtectedEnabled()) {
                record.borders.topStyle = this.getBottomBorderColor().topStyle;
                record.borders.topColor = this.getBottomBorderColor().topColor;
            }

            if (this.isHiddenEnabled()) {
                record.borders.leftStyle = this.getBottomBorderColor().leftStyle;
                record.borders.leftColor = this.getBottomBorderColor().leftColor;
            }

            if (this.isPrintEnabled()) {
                record.borders.bottomStyle = this.getBottomBorderColor().bottomStyle;
                record.borders.bottomColor = this.getBottomBorderColor().bottomColor;
            }

            if (this.isShadowEnabled()) {
                record.borders.rightStyle = this.getBottomBorderColor().rightStyle;
                record.borders.rightColor = this.getBottomBorderColor().rightColor;
            }

            record.hasBorders = true;
        }

        // add pattern if set
        if (this.isOutlineEnabled() && this.getHorizontalMode() != 0) {
            if (this.isBgEnabled())
                record.patternType = this.getHorizontalMode();

            if (this.isGridEnabled())
                record.patternColor = this.getVerticalMode();

            if (this.isDataEnabled())
                record.patternBackground = this.getOrientation();

            record.hasBackground = true;
        }
    }

    /**
     * Maps a palette index to a color.
     */
    private int paletteColor(int index) {
        return this.getContext().getPalette().getColor(index);
    }

    /**
     * Writes field values into a cell format object.
     *
     * \param format Format object to append.
     */
    public final void writeFormat(CellFormat format) {
        if (this.getTopBorderColor()) {
            format.setFontBold(this.isBoldValue());
            format.setFontItalic(this.getWordWrap());
            format.setFontStrikeout(this.isUnderlineEnabled());
            format.setFontUnderline(this.getBorderStyle() != 0);
            // Colour slots hold palette indexes, which are turned into colours only here.
            format.setFontColor(paletteColor(this.getIndentLevel()));
        }

        try {
            if (this.isShrinkEnabled()) {
                if (this.isProtectedEnabled()) {
                    format.setTopBorder((short) this.getBottomBorderColor().topStyle);
                    format.setTopBorderColor(paletteColor(this.getBottomBorderColor().topColor));
                }

                if (this.isHiddenEnabled()) {
                    format.setLeftBorder((short) this.getBottomBorderColor().leftStyle);
                    format.setLeftBorderColor(paletteColor(this.getBottomBorderColor().leftColor));
                }

                if (this.isPrintEnabled()) {
                    format.setBottomBorder((short) this.getBottomBorderColor().bottomStyle);
                    format.setBottomBorderColor(paletteColor(this.getBottomBorderColor().bottomColor));
                }

                if (this.isShadowEnabled()) {
                    format.setRightBorder((short) this.getBottomBorderColor().rightStyle);
                    format.setRightBorderColor(paletteColor(this.getBottomBorderColor().rightColor));
                }

            }

            if (this.isOutlineEnabled() && this.getHorizontalMode() != 0) {
                format.setPattern((short) this.getHorizontalMode());
                format.setPatternFG(paletteColor(this.getVerticalMode()));
                format.setPatternBG(paletteColor(this.getOrientation()));
            }

        } catch (CellException ex) {
            // A border or pattern failure is printed and dropped; the font settings written above
            // remain.
            ex.printStackTrace();
        }
    }
    /**
     * Creates a rule initialized from a style.
     */
    public ConditionFormatImpl(AxisMetrics scope, CellStyle style) {
        this(scope);
        // The rule starts with the default type and operator and takes only the style from the
        // given source.
        this.copyFrom(style);
    }

}
