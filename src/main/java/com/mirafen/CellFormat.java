package com.mirafen;

import com.mirafen.util.Format;
import com.mirafen.util.ThreadContext;

import java.awt.Color;

/**
 *   a CellFormat describes the formatting to be applied to one
 *   or more cells in a Spreadsheet. A CellFormat covers alignment,
 *   borders, fill pattern, fonts, protection and validation.
 *   </p>
 *   Like its base class, a CellFormat supports the concept of
 *   undefined properties: a property is undefined when the cells
 *   it was read from do not all share the same value.
 */
public class CellFormat extends Format {
    /**
     * No cell border.
     */
    public final static short eBorderNone
            = 0x0000;

    /**
     * Cell border is thin.
     */
    public final static short eBorderThin
            = 0x0001;

    /**
     * Cell border is medium.
     */
    public final static short eBorderMedium
            = 0x0002;

    /**
     * Cell border is dashed.
     */
    public final static short eBorderDashed
            = 0x0003;

    /**
     * Cell border is dotted.
     */
    public final static short eBorderDotted
            = 0x0004;

    /**
     * Cell border is thick.
     */
    public final static short eBorderThick
            = 0x0005;

    /**
     * Cell border is double.
     */
    public final static short eBorderDouble
            = 0x0006;

    /**
     * Cell border is hairline.
     */
    public final static short eBorderHair
            = 0x0007;

    /**
     * Cell border is medium dashed.
     */
    public final static short eBorderMediumDash
            = 0x0008;

    /**
     * Cell border is dash dot.
     */
    public final static short eBorderDashDot
            = 0x0009;

    /**
     * Cell border is medium dash dot.
     */
    public final static short eBorderMediumDashDot
            = 0x000A;

    /**
     * Cell border is dash dot dot.
     */
    public final static short eBorderDashDotDot
            = 0x000B;

    /**
     * Cell border is medium dash dot dot.
     */
    public final static short eBorderMediumDashDotDot
            = 0x000C;

    /**
     * Cell border is slanted dash dot.
     */
    public final static short eBorderSlantedDashDot
            = 0x000D;


    /**
     * The highest border style.
     */
    public final static short eBorderLast
            = eBorderSlantedDashDot;

    /**
     * Cell alignment is general.
     */
    public final static short eHorizontalAlignmentGeneral
            = 0x0000;

    /**
     * Cell alignment is left.
     */
    public final static short eHorizontalAlignmentLeft
            = 0x0001;

    /**
     * Cell alignment is center.
     */
    public final static short eHorizontalAlignmentCenter
            = 0x0002;

    /**
     * Cell alignment is right.
     */
    public final static short eHorizontalAlignmentRight
            = 0x0003;

    /**
     * Cell alignment is fill the cell's width.
     */
    public final static short eHorizontalAlignmentFill
            = 0x0004;

    /**
     * Cell alignment is justify the cell's width.
     */
    public final static short eHorizontalAlignmentJustify
            = 0x0005;

    /**
     * Cell alignment is center across cells.
     */
    public final static short eHorizontalAlignmentCenterAcrossCells
            = 0x0006;

    /**
     * Cell is aligned to top.
     */
    public final static short eVerticalAlignmentTop
            = 0;

    /**
     * Cell is vertically centred.
     */
    public final static short eVerticalAlignmentCenter
            = 1;

    /**
     * Cell is aligned to bottom.
     */
    public final static short eVerticalAlignmentBottom
            = 2;

    /**
     * Identifies the horizontal alignment property.
     */
    public final static short eHorizontalAlignment
            = 9;

    /**
     * Identifies the vertical alignment property.
     */
    public final static short eVerticalAlignment
            = 10;

    /**
     * Identifies the word wrap alignment property.
     */
    public final static short eWordWrap
            = 11;

    /**
     * Identifies the validation rule property.
     */
    public final static short eValidationRule
            = 18;

    /**
     * Identifies the validation text property.
     */
    public final static short eValidationText
            = 19;

    /**
     * Identifies the top border property.
     */
    public final static short eTopBorder
            = 20;

    /**
     * Identifies the left border property.
     */
    public final static short eLeftBorder
            = 21;

    /**
     * Identifies the bottom border property.
     */
    public final static short eBottomBorder
            = 22;

    /**
     * Identifies the right border property.
     */
    public final static short eRightBorder
            = 23;

    /**
     * Identifies the vertical inside border property.
     */
    public final static short eVerticalInsideBorder
            = 24;

    /**
     * Identifies the horizontal inside border property.
     */
    public final static short eHorizontalInsideBorder
            = 25;

    /**
     * Identifies the top border color property.
     */
    public final static short eTopBorderColor
            = 26;

    /**
     * Identifies the left border color property.
     */
    public final static short eLeftBorderColor
            = 27;

    /**
     * Identifies the bottom border color property.
     */
    public final static short eBottomBorderColor
            = 28;

    /**
     * Identifies the right border color property.
     */
    public final static short eRightBorderColor
            = 29;

    /**
     * Identifies the vertical inside border color property.
     */
    public final static short eVerticalInsideBorderColor
            = 30;

    /**
     * Identifies the horizontal inside border color property.
     */
    public final static short eHorizontalInsideBorderColor
            = 31;

    /**
     * Identifies the cell format hidden property.
     **/
    public final static short eHidden
            = 32;

    /**
     * Identifies the cell format locked property.
     **/
    public final static short eLocked
            = 33;

    short horizontalAlignment;

    short verticalAlignment;

    boolean wordWrap;
    short orientation;

    formula2.Formula2 validationRule;

    String validationText;

    String validationErrorTitle;

    short topBorder;

    short leftBorder;

    short bottomBorder;

    short rightBorder;

    short verticalInsideBorder;

    short horizontalInsideBorder;

    int topBorderColor;

    int leftBorderColor;

    int bottomBorderColor;

    int rightBorderColor;

    int verticalInsideBorderColor;

    int horizontalInsideBorderColor;

    boolean hidden;

    boolean locked;

    boolean horizontalAlignmentDefined;

    boolean verticalAlignmentDefined;

    boolean wordWrapDefined;

    boolean validationRuleDefined;

    boolean validationTextDefined;

    boolean topBorderDefined;

    boolean leftBorderDefined;

    boolean bottomBorderDefined;

    boolean rightBorderDefined;

    boolean verticalInsideBorderDefined;

    boolean horizontalInsideBorderDefined;

    boolean topBorderColorDefined;

    boolean leftBorderColorDefined;

    boolean bottomBorderColorDefined;

    boolean rightBorderColorDefined;

    boolean verticalInsideBorderColorDefined;

    boolean horizontalInsideBorderColorDefined;

    // protection
    boolean hiddenDefined;

    boolean lockedDefined;

    Workbook workbook;

    AxisMetrics metrics;

    int spareA;

    int spareB;

    int startColumn;

    int startRow;
    int endColumn;
    int endRow;

    int currentColumn;

    int currentRow;

    CellRowRange rowRange;

    CellRef2 currentRecordRef;

    CellFormatRecord currentRecord;

    app.format.Style style;

    ValidationRecord validationRecord;
    int valueFormatIndex;
    int validationColumn;
    int validationRow;
    int topBorderColorIndex;

    int leftBorderColorIndex;

    int bottomBorderColorIndex;

    int rightBorderColorIndex;

    int verticalInsideBorderColorIndex;

    int horizontalInsideBorderColorIndex;

    boolean validationChanged;
    boolean alignmentChanged;
    boolean bordersChanged;
    boolean protectionChanged;

    boolean fontNeeded;

    int spare;

    CellFormatApplier applier = new CellFormatApplier(this);

    /**
     * create a CellFormat describing the formatting of the supplied
     * cell.
     */
    public CellFormat(GridCell cell) {
        getCellFormats(cell);
    }

    /**
     * create a CellFormat describing the formatting of a range of
     * cells in a workbook.
     *
     * @param workbook        a reference to the parent Workbook object
     */
    public CellFormat(Workbook workbook, int topRow, int leftColumn,
                      int bottomRow, int rightColumn, int keepEntireRange, int flags)
            throws CellException {
        getCellFormats(workbook, topRow, leftColumn, bottomRow, rightColumn, keepEntireRange, flags);
    }

    /**
     * create a CellFormat describing the formatting of a range of
     * cells in a sheet.
     *
     * @param sheetView   sheet view
     */
    public CellFormat(AxisMetrics sheetView, int beginCol, int beginRow,
                      int numberCols, int beginCol2)
            throws CellException {
        getCellFormats(sheetView, beginCol, beginRow, numberCols, beginCol2);
    }

    /**
     * Narrows the defined flags to what the current cell shares with the values already loaded. A
     * flag that has been cleared is never set again here, so after every cell in a range has been
     * visited, a property stays defined only if all the cells agree on it.
     */
    final void updateDefinedFlags() {
        int topBo, leftBo, bottomBo, rightBo;

        app.format.Style s = workbook.getFont(currentRecord.fontIndex);

        // The font name is compared only while it is still defined, so equals is never called once
        // the name has been cleared. The other font values are plain fields, so they are compared
        // every time.
        if (fontNameDefined && !fontName.equals(s.fontName)) {
            fontNameDefined = false;
        }
        if (fontSize != s.size) {
            fontSizeDefined = false;
        }
        if (fontBold != s.bold) {
            fontBoldDefined = false;
        }
        if (fontItalic != s.italic) {
            fontItalicDefined = false;
        }
        if (fontUnderline != s.underline) {
            fontUnderlineDefined = false;
        }
        if (fontStrikeout != s.strikethrough) {
            fontStrikeoutDefined = false;
        }
        if (fontColorIndex != s.colorIndex) {
            fontColorDefined = false;
        }
        if (fontOutline != s.outline) {
            fontOutlineDefined = false;
        }
        if (fontShadow != s.shadow) {
            fontShadowDefined = false;
        }
        if (horizontalAlignment != currentRecord.horizontalAlignment) {
            horizontalAlignmentDefined = false;
        }
        if (verticalAlignment != currentRecord.verticalAlignment) {
            verticalAlignmentDefined = false;
        }
        if (wordWrap != currentRecord.wordWrap) {
            wordWrapDefined = false;
        }
        if (pattern != currentRecord.patternType) {
            patternDefined = false;
        }
        if (patternFGIndex != currentRecord.patternColor) {
            patternFGDefined = false;
        }
        if (patternBGIndex != currentRecord.patternBackground) {
            patternBGDefined = false;
        }
        if (valueFormatIndex != currentRecord.valueFormat) {
            valueFormatDefined = false;
        }
        ValidationRecord validationRecord = workbook.getValidation(currentRecord.validationIndex);
        // Two rules differ if exactly one of them is null, or if both are present and equalTo
        // reports a mismatch. Two null rules count as equal.
        if (validationRuleDefined && ((validationRule != null) != (validationRecord.formula != null) || validationRule != null && !validationRule.equalTo(validationRecord.formula))) {
            validationRuleDefined = false;
        }
        // The same comparison as for the rule: a null text only matches a null text.
        if (validationTextDefined && ((validationText != null) != (validationRecord.text != null) || validationText != null && !validationText.equals(validationRecord.text))) {
            validationTextDefined = false;
        }
        if (hidden != currentRecord.hidden) {
            hiddenDefined = false;
        }
        if (locked != currentRecord.locked) {
            lockedDefined = false;
        }

        app.format.BorderSpec b = currentRecord.borders;
        short c;

        // top border
        if (currentColumn == startColumn) {
            topBo = (short) b.topStyle;
            c = (short) b.topColor;
            if (topBo == 0 && currentColumn > 0) {
                CellFormatRecord ref = cellFormatAt(currentColumn - 1,
                        currentRow);
                topBo = (short) ref.borders.bottomStyle;
                c = (short) ref.borders.bottomColor;
            }
            if (topBorder != topBo) {
                topBorderDefined = false;
            }
            if (topBorderColorIndex != c) {
                topBorderColorDefined = false;
            }
        } else if (b.topStyle != 0) {
            if (horizontalInsideBorder != b.topStyle) {
                horizontalInsideBorderDefined = false;
            }
            if (horizontalInsideBorderColorIndex != b.topColor) {
                horizontalInsideBorderColorDefined = false;
            }
        }
        // bottom border
        if (currentColumn < endColumn) {
            if (horizontalInsideBorder != b.bottomStyle) {
                horizontalInsideBorderDefined = false;
            }
            if (horizontalInsideBorderColorIndex != b.bottomColor) {
                horizontalInsideBorderColorDefined = false;
            }
        } else {
            bottomBo = (short) b.bottomStyle;
            c = (short) b.bottomColor;
            // The neighbour is looked up only below the column limit, so the lookup at
            // currentColumn + 1 never goes past 1073741823.
            if (bottomBo == 0 && currentColumn < 1073741823) {
                CellFormatRecord ref = cellFormatAt(currentColumn + 1,
                        currentRow);
                bottomBo = (short) ref.borders.topStyle;
                c = (short) ref.borders.topColor;
            }
            if (bottomBorder != bottomBo) {
                bottomBorderDefined = false;
            }
            if (bottomBorderColorIndex != c) {
                bottomBorderColorDefined = false;
            }
        }

        // left border
        if (currentRow == startRow) {
            leftBo = (short) b.leftStyle;
            c = (short) b.leftColor;
            if (leftBo == 0 && currentRow > 0) {
                CellFormatRecord ref = cellFormatAt(currentColumn,
                        currentRow - 1);
                leftBo = (short) ref.borders.rightStyle;
                c = (short) ref.borders.rightColor;
            }
            if (leftBorder != leftBo) {
                leftBorderDefined = false;
            }
            if (leftBorderColorIndex != c) {
                leftBorderColorDefined = false;
            }
        } else if (b.leftStyle != 0) {
            if (verticalInsideBorder != b.leftStyle) {
                verticalInsideBorderDefined = false;
            }
            if (verticalInsideBorderColorIndex != b.leftColor) {
                verticalInsideBorderColorDefined = false;
            }
        }
        // right border
        if (currentRow < endRow) {
            if (verticalInsideBorder != b.rightStyle) {
                verticalInsideBorderDefined = false;
            }
            if (verticalInsideBorderColorIndex != b.rightColor) {
                verticalInsideBorderColorDefined = false;
            }
        } else {
            rightBo = (short) b.rightStyle;
            c = (short) b.rightColor;
            // The neighbour lookup stops at row 32767, so currentRow + 1 stays within the row
            // limit.
            if (rightBo == 0 && currentRow < 32767) {
                CellFormatRecord ref = cellFormatAt(currentColumn,
                        currentRow + 1);
                rightBo = (short) ref.borders.leftStyle;
                c = (short) ref.borders.leftColor;
            }
            if (rightBorder != rightBo) {
                rightBorderDefined = false;
            }
            if (rightBorderColorIndex != c) {
                rightBorderColorDefined = false;
            }
        }
    }

    /**
     * Visits every row of one column between startRow and endRow, updating the defined flags once
     * per visited row. Rows that have their own stored records are walked one by one. After those,
     * the code jumps from span to span, using one representative row per span.
     */
    final void applyRow(int column) {
        setCurrentColumn(column);
        int n = startRow;
        currentRow = n;
        if (rowRange != null) {
            // Only rows below rowRange.size have stored references. The walk is capped at endRow
            // so it never goes outside the range.
            int m = rowRange.size - 1;
            if (m > endRow) {
                m = endRow;
            }
            while (currentRow <= m) {
                setCurrentRow(currentRow);
                updateDefinedFlags();
                currentRow++;
            }
        }
        if (currentRow <= endRow) {
            int end;
            for (; ; ) {
                setCurrentRow(currentRow);
                updateDefinedFlags();
                if (currentRow != endRow) {
                    // Skips to the end of the span that holds this row. Every row in that span is
                    // assumed to share one format, so checking one row is enough.
                    end = metrics.primaryBorder.entry(currentRow).endIndex;
                    currentRow = end;
                    // A span can end past the range. The row is clamped just before endRow so
                    // that endRow is still visited. The loop then stops on the next pass, when
                    // currentRow equals endRow.
                    if (currentRow >= endRow) {
                        currentRow = endRow - 1;
                    }
                } else {
                    break;
                }
                currentRow++;
                if (currentRow > endRow) {
                    break;
                }
            }
        }
    }


    /**
     * queries the bottom border of the CellFormat.
     *
     * @return a short containing the bottom border.
     * @see #setBottomBorder
     */
    public final short getBottomBorder() {
        return bottomBorder;
    }


    /**
     * queries the bottom border color of the CellFormat.
     *
     * @return an int containing the bottom border color.
     * @see #setBottomBorderColor
     */
    public final int getBottomBorderColor() {
        return bottomBorderColor;
    }

    /**
     * Loads the bottom and right borders of the current record. A side whose style is zero takes
     * its style and colour from the neighbouring cell's facing edge. The lookups use the same
     * limits as updateDefinedFlags.
     */
    final void loadBorderNeighbours() {
        bottomBorder = (short) currentRecord.borders.bottomStyle;
        bottomBorderColorIndex = currentRecord.borders.bottomColor;
        rightBorder = (short) currentRecord.borders.rightStyle;
        rightBorderColorIndex = currentRecord.borders.rightColor;
        CellFormatRecord ref;
        if (bottomBorder == 0 && currentColumn < 1073741823) {
            ref = cellFormatAt(currentColumn + 1, currentRow);
            bottomBorder = (short) ref.borders.topStyle;
            bottomBorderColorIndex = ref.borders.topColor;
        }
        if (rightBorder == 0 && currentRow < 32767) {
            ref = cellFormatAt(currentColumn, currentRow + 1);
            rightBorder = (short) ref.borders.leftStyle;
            rightBorderColorIndex = ref.borders.leftColor;
        }
    }

    /**
     * Copies every font, alignment, pattern, value format, validation and protection value from
     * the current record and its style. All properties are first marked defined, so this must run
     * before any updateDefinedFlags pass.
     */
    final void loadFromRecord() {
        setAllDefined(true);
        app.format.Style s = workbook.getFont(currentRecord.fontIndex);
        fontName = s.fontName;
        fontSize = s.size;
        fontBold = s.bold;
        fontItalic = s.italic;
        fontUnderline = s.underline;
        fontStrikeout = s.strikethrough;
        fontColorIndex = s.colorIndex;
        fontOutline = s.outline;
        fontShadow = s.shadow;
        horizontalAlignment = currentRecord.horizontalAlignment;
        verticalAlignment = currentRecord.verticalAlignment;
        wordWrap = currentRecord.wordWrap;
        pattern = (short) currentRecord.patternType;
        patternFGIndex = currentRecord.patternColor;
        patternBGIndex = currentRecord.patternBackground;
        valueFormatIndex = currentRecord.valueFormat;
        ValidationRecord validationRecord = workbook.getValidation(currentRecord.validationIndex);
        validationRule = validationRecord.formula;
        // The rule's cell position is stored alongside it. The validation rule getters format the
        // formula relative to this cell.
        validationColumn = currentColumn;
        validationRow = currentRow;
        validationText = validationRecord.text;
        hidden = currentRecord.hidden;
        locked = currentRecord.locked;
    }


    /**
     * reads the formatting data of a block of cells.
     */
    public final void getCellFormats(int startColumn, int startRow, int endColumn, int endRow,
                                     int keepEntireRange, int flags,
                                     boolean calculatedOnly) {
        applier.fillBlock(startColumn, startRow, endColumn, endRow, keepEntireRange, flags, calculatedOnly);
    }


    /**
     * reads the formatting data from the supplied GridCell object.
     *
     * @param cell the GridCell object from which the formatting data
     *             will be taken.
     */
    public final void getCellFormats(GridCell cell) {
        applier.applyPlan(cell);
    }


    /**
     * reads the formatting data of a range of cells in a workbook.
     *
     * @param workbook        a reference to the parent Workbook object
     * @throws CellException in the event of an error.
     */
    public final void getCellFormats(Workbook workbook, int topRow, int leftColumn,
                                     int bottomRow, int rightColumn, int keepEntireRange, int flags) throws CellException {
        applier.fillRows(workbook, topRow, leftColumn, bottomRow, rightColumn, keepEntireRange, flags);
    }


    /**
     * reads the formatting data of a range of cells in a sheet.
     *
     * @param metrics     sheet view object
     * @throws CellException in the event of an error.
     */
    public final void getCellFormats(AxisMetrics metrics, int startColumn, int startRow,
                                     int endColumn, int endRow)
            throws CellException {
        applier.fillSheetRange(metrics, startColumn, startRow, endColumn, endRow);
    }

    /**
     * loads the format record with the given index, either taking all of its
     * values or only clearing the flags of values that differ.
     */
    final void loadFormat(int index, boolean loadAll) {
        currentRecord = workbook.getRecord(index);
        if (loadAll) {
            loadFromRecord();
            loadInsideBorders();
            loadBorderNeighbours();
        } else {
            updateDefinedFlags();
        }
    }

    public final ThreadContext getGroup() {
        return workbook.getFormat();
    }

    /**
     * queries the horizontal alignment of the CellFormat.
     *
     * @return a short containing the specified horizontal alignment.
     * @see #setHorizontalAlignment
     */
    public final short getHorizontalAlignment() {
        return horizontalAlignment;
    }


    /**
     * queries the horizontal inside border of the CellFormat. The horizontal
     * inside border consists of all internal horizontal borders between cells.
     *
     * @return a short containing the horizontal inside border
     * @see #setHorizontalInsideBorder
     */
    public final short getHorizontalInsideBorder() {
        return horizontalInsideBorder;
    }


    /**
     * Queries the horizontal inside border color of the CellFormat.
     *
     * @return an int containing the horizontal border color
     * @see #setHorizontalInsideBorderColor
     */
    public final int getHorizontalInsideBorderColor() {
        return horizontalInsideBorderColor;
    }

    /**
     * queries the left border of the CellFormat.
     *
     * @return a short containing the left border.
     * @see #setLeftBorder
     */
    public final short getLeftBorder() {
        return leftBorder;
    }


    /**
     * queries the left border color of the CellFormat.
     *
     * @return an int containing the left border color.
     * @see #setLeftBorderColor
     */
    public final int getLeftBorderColor() {
        return leftBorderColor;
    }


    public final app.format.Palette getPalette() {
        return workbook.getPalette();
    }


    /**
     * queries the right border of the CellFormat.
     *
     * @return a short containing the right border.
     * @see #setRightBorder
     */
    public final short getRightBorder() {
        return rightBorder;
    }


    /**
     * queries the right border color of the CellFormat.
     *
     * @return an int containing the right border color.
     * @see #setRightBorderColor
     */
    public final int getRightBorderColor() {
        return rightBorderColor;
    }

    /**
     * Returns the format record of any cell. If no stored record exists, one is produced through
     * styleAt with the flag 1. Callers can therefore read its borders without checking
     * for null.
     */
    private final CellFormatRecord cellFormatAt(int column, int row) {
        CellRef2 ref = metrics.cellAt(column, row);
        return ref != null ? workbook.formatOf(ref) :
                metrics.styleAt(column, row, 1);
    }


    /**
     * queries the top border of the CellFormat.
     *
     * @return a short containing the top border.
     * @see #setTopBorder
     */
    public final short getTopBorder() {
        return topBorder;
    }


    /**
     * queries the top border color of the CellFormat.
     *
     * @return an int containing the top border color.
     * @see #setTopBorderColor
     */
    public final int getTopBorderColor() {
        return topBorderColor;
    }

    /**
     * loads the top and left borders of the current record and, for ranges
     * of more than one cell, its inside borders.
     */
    final void loadInsideBorders() {
        topBorder = (short) currentRecord.borders.topStyle;
        topBorderColorIndex = currentRecord.borders.topColor;
        leftBorder = (short) currentRecord.borders.leftStyle;
        leftBorderColorIndex = currentRecord.borders.leftColor;
        CellFormatRecord ref;
        if (topBorder == 0 && currentColumn > 0) {
            ref = cellFormatAt(currentColumn - 1, currentRow);
            topBorder = (short) ref.borders.bottomStyle;
            topBorderColorIndex = ref.borders.bottomColor;
        }
        if (leftBorder == 0 && currentRow > 0) {
            ref = cellFormatAt(currentColumn, currentRow - 1);
            leftBorder = (short) ref.borders.rightStyle;
            leftBorderColorIndex = ref.borders.rightColor;
        }
        verticalInsideBorder = 0;
        horizontalInsideBorder = 0;
        verticalInsideBorderColorIndex = 0;
        horizontalInsideBorderColorIndex = 0;
        // Each assignment sets the flag and tests it at once. Inside borders are defined only when
        // the range spans more than one column or row. For a single cell they stay zero and
        // undefined.
        if (horizontalInsideBorderDefined = endColumn > startColumn) {
            horizontalInsideBorder = (short) currentRecord.borders.bottomStyle;
            horizontalInsideBorderColorIndex = currentRecord.borders.bottomColor;
        }
        if (verticalInsideBorderDefined = endRow > startRow) {
            verticalInsideBorder = (short) currentRecord.borders.rightStyle;
            verticalInsideBorderColorIndex = currentRecord.borders.rightColor;
        }
    }


    /**
     * queries the validation rule of the CellFormat.
     *
     * @return a String containing the validation rule.
     * @see #setValidationRule
     */
    public final String getValidationRule() {
        if (validationRule == null) {
            return null;
        }
        Workbook workbook = this.workbook;
        formula2.Formula2 formula = validationRule;
        int column = this.validationColumn;
        int row = this.validationRow;
        // The flag 256 selects the form produced here. getValidationRuleLocal uses 1, and the
        // setters compile with the same pair of values.
        return formula != null ? workbook.getCalc().formatRef(formula, workbook,
                null, column, row, 256).toString() : null;
    }


    /**
     * queries the validation rule of the CellFormat in its local form.
     *
     * @return a String containing the validation rule.
     * @see #setValidationRuleLocal
     */
    public final String getValidationRuleLocal() {
        if (validationRule == null) {
            return null;
        }
        Workbook workbook = this.workbook;
        formula2.Formula2 formula = validationRule;
        int column = this.validationColumn;
        int row = this.validationRow;
        return formula != null ? workbook.getCalc().formatRef(formula, workbook,
                null, column, row, 1).toString() : null;
    }


    /**
     * queries the validation text of the CellFormat.
     *
     * @return a String containing the validation text.
     * @see #setValidationText
     */
    public final String getValidationText() {
        return validationText;
    }


    /**
     * queries the vertical alignment of the CellFormat.<br>
     * Valid alignment values are: <ul> <li><code>eVerticalAlignmentTop</code>
     * top vertical</li> <li><code>eVerticalAlignmentCenter</code> center
     * vertical</li> <li><code>eVerticalAlignmentBottom</code> bottom
     * vertical</li> </ul>
     *
     * @return a short containing the specified vertical alignment.
     * @see #setVerticalAlignment
     */
    public final short getVerticalAlignment() {
        return verticalAlignment;
    }


    /**
     * queries the vertical inside border of the CellFormat. The vertical
     * inside border consists of all internal vertical borders between cells.
     *
     * @return a short containing the vertical inside border
     * @see #setVerticalInsideBorder
     */
    public final short getVerticalInsideBorder() {
        return verticalInsideBorder;
    }


    /**
     * queries the vertical inside border color of the CellFormat.
     *
     * @return an int containing the vertical border color
     * @see #setVerticalInsideBorderColor
     */
    public final int getVerticalInsideBorderColor() {
        return verticalInsideBorderColor;
    }

    /**
     * Turns the stored palette indexes into colours. The value format has to be resolved before
     * the base class runs.
     */
    public final void indexes2Values() {
        m_valFormat = workbook.getValueFormat(valueFormatIndex);
        super.indexes2Values();
        topBorderColor = index2Color(topBorderColorIndex);
        leftBorderColor = index2Color(leftBorderColorIndex);
        bottomBorderColor = index2Color(bottomBorderColorIndex);
        rightBorderColor = index2Color(rightBorderColorIndex);
        verticalInsideBorderColor = index2Color(verticalInsideBorderColorIndex);
        horizontalInsideBorderColor = index2Color(horizontalInsideBorderColorIndex);
    }

    public final void init() {
        super.init();
        alignmentChanged = protectionChanged = bordersChanged =
                validationChanged = false;
    }


    /**
     * queries the hidden status of the CellFormat.
     *
     * @return <code>true</code> if the CellFormat is hidden
     * @see #setHidden
     */
    public final boolean isHidden() {
        return hidden;
    }


    /**
     * queries the locked status of the CellFormat.
     *
     * @return <code>true</code> if the CellFormat is locked
     * @see #setLocked
     */
    public final boolean isLocked() {
        return locked;
    }


    /**
     * is used to determine is a property of this CellFormat is undefined (not
     * set) or not. IDs not handled here are passed to the base class.
     *
     * @param propID a short containing the property ID to query.
     * @return <code>true</code> if the specified CellFormat property
     *         is undefined (not set), otherwise <code>false</code>
     */
    public final boolean isUndefined(short propID)
            throws CellException {
        boolean flag;
        switch (propID) {
            case eHorizontalAlignment:
                flag = horizontalAlignmentDefined;
                break;
            case eVerticalAlignment:
                flag = verticalAlignmentDefined;
                break;
            case eWordWrap:
                flag = wordWrapDefined;
                break;
            case eValidationRule:
                flag = validationRuleDefined;
                break;
            case eValidationText:
                flag = validationTextDefined;
                break;
            case eTopBorder:
                flag = topBorderDefined;
                break;
            case eLeftBorder:
                flag = leftBorderDefined;
                break;
            case eBottomBorder:
                flag = bottomBorderDefined;
                break;
            case eRightBorder:
                flag = rightBorderDefined;
                break;
            case eVerticalInsideBorder:
                flag = verticalInsideBorderDefined;
                break;
            case eHorizontalInsideBorder:
                flag = horizontalInsideBorderDefined;
                break;
            case eTopBorderColor:
                flag = topBorderColorDefined;
                break;
            case eLeftBorderColor:
                flag = leftBorderColorDefined;
                break;
            case eBottomBorderColor:
                flag = bottomBorderColorDefined;
                break;
            case eRightBorderColor:
                flag = rightBorderColorDefined;
                break;
            case eVerticalInsideBorderColor:
                flag = verticalInsideBorderColorDefined;
                break;
            case eHorizontalInsideBorderColor:
                flag = horizontalInsideBorderColorDefined;
                break;
            case eHidden:
                flag = hiddenDefined;
                break;
            case eLocked:
                flag = lockedDefined;
                break;
            default:
                return super.isUndefined(propID);
        }
        // The switch reads the defined flag, so it is inverted here. Unknown ids are answered by
        // the base class, which applies its own inversion.
        return !flag;
    }


    /**
     * queries the word wrap of the CellFormat.
     *
     * @return <code>true</code> if the CellFormat will wrap its contents
     * @see #setWordWrap
     */
    public final boolean isWordWrap() {
        return wordWrap;
    }

    public final void setAllDefined(boolean yes) {
        super.setAllDefined(yes);
        horizontalAlignmentDefined = wordWrapDefined = verticalAlignmentDefined =
                topBorderDefined = leftBorderDefined = bottomBorderDefined =
                        rightBorderDefined = verticalInsideBorderDefined =
                                horizontalInsideBorderDefined = topBorderColorDefined =
                                        leftBorderColorDefined = bottomBorderColorDefined =
                                                rightBorderColorDefined = verticalInsideBorderColorDefined =
                                                        horizontalInsideBorderColorDefined =
                                                                hiddenDefined = lockedDefined =
                                                                        validationRuleDefined = validationTextDefined = yes;
    }


    /**
     * is used to set the bottom border of the CellFormat. See eBorder* static
     * variables for the border styles.
     *
     * @param border a short indicating the bottom border.
     * @throws CellException if the border style is out of range.
     */
    public final void setBottomBorder(short border)
            throws CellException {
        // Only 0 to eBorderLast (0x000D) is accepted. For example, 14 throws CellException with
        // code 2.
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        bottomBorder = border;
        bordersChanged = true;
        bottomBorderDefined = true;
    }


    /**
     * is used to set the bottom border color of the CellFormat.
     *
     * @param color an int indicating the bottom border color.
     * @throws CellException in the event of an error.
     */
    public final void setBottomBorderColor(int color)
            throws CellException {
        bottomBorderColor = color;
        bordersChanged = true;
        bottomBorderColorDefined = true;
    }


    /**
     * is used to set the CellFormat format.
     *
     * @param cell the GridCell object to which the formatting data
     *             will be set.
     * @throws CellException in the event of an error.
     */
    public final void setCellFormats(GridCell cell)
            throws CellException {
        applier.applyPlanValues(cell);
    }


    /**
     * is used to set the CellFormat for a range of cells in a workbook.
     *
     * @param workbook        a reference to the parent Workbook object
     * @throws CellException in the event of an error.
     */
    public final void setCellFormats(Workbook workbook, int topRow, int leftColumn,
                                     int bottomRow, int rightColumn, int keepEntireRange, int flags)
            throws CellException {
        applier.fillRowValues(workbook, topRow, leftColumn, bottomRow, rightColumn, keepEntireRange, flags);
    }


    /**
     * is used to set the CellFormat for a range of cells in a sheet.
     *
     * @param metrics     sheet view object
     * @throws CellException in the event of an error.
     */
    public final void setCellFormats(AxisMetrics metrics, int startColumn, int startRow,
                                     int endColumn, int endRow)
            throws CellException {
        applier.fillSheetValues(metrics, startColumn, startRow, endColumn, endRow);
    }

    /**
     * Picks the record for this row. A stored reference is used when the column has one for this
     * row. Otherwise a record is produced through createCellRecord with the flag 0, and
     * currentRecordRef is left null for rows past rowRange.size or without a column range.
     */
    final void setCurrentRow(int row) {
        currentRow = row;
        if (rowRange != null) {
            if ((currentRecordRef = currentRow >= rowRange.size ?
                    null : rowRange.cells[currentRow]) != null) {
                currentRecord = workbook.formatOf(currentRecordRef);
                return;
            }
        } else {
            currentRecordRef = null;
        }
        currentRecord = metrics.styleAt(currentColumn, currentRow, 0);
    }


    /**
     * is used to set the hidden property of this CellFormat.
     *
     * @param hidden <code>true</code> if the CellFormat is hidden
     * @see #isHidden
     */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
        protectionChanged = true;
        hiddenDefined = true;
    }


    /**
     * is used to set the horizontal alignment of the CellFormat. Valid values
     * are:
     * <ul>
     * <li><code>eHorizontalAlignmentGeneral</code> general alignment
     * <li><code>eHorizontalAlignmentLeft</code> left alignment
     * <li><code>eHorizontalAlignmentCenter</code> center alignment
     * <li><code>eHorizontalAlignmentRight</code> right alignment
     * <li><code>eHorizontalAlignmentFill</code> fill cell
     * <li><code>eHorizontalAlignmentJustify</code> justify cell contents
     * <li><code>eHorizontalAlignmentCenterAcrossCells</code> center
     * across cells
     * </ul>
     *
     * @param alignment a short indicating the horizontal alignment.
     * @throws CellException if the alignment is out of range.
     */
    public final void setHorizontalAlignment(short alignment)
            throws CellException {
        if (alignment < 0 || alignment > eHorizontalAlignmentCenterAcrossCells) {
            throw new CellException((short) 2);
        }
        horizontalAlignment = alignment;
        alignmentChanged = true;
        horizontalAlignmentDefined = true;
    }


    /**
     * is used to set the horizontal inside border of the CellFormat. The
     * horizontal inside border consists of all internal horizontal borders
     * between cells. See eBorder* static variables for the border styles.
     *
     * @param border a short indicating the horizontal border.
     * @throws CellException if the border style is out of range.
     */
    public final void
    setHorizontalInsideBorder(short border)
            throws CellException {
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        horizontalInsideBorder = border;
        bordersChanged = true;
        horizontalInsideBorderDefined = true;
    }


    /**
     * is used to set the horizontal inside border color of the CellFormat.
     *
     * @param color an int indicating the horizontal inside border color.
     */
    public final void
    setHorizontalInsideBorderColor(int color) {
        horizontalInsideBorderColor = color;
        bordersChanged = true;
        horizontalInsideBorderColorDefined = true;
    }


    /**
     * is used to set the left border of the CellFormat. See eBorder* static
     * variables for the border styles.
     *
     * @param border a short indicating the left border.
     * @throws CellException if the border style is out of range.
     */
    public final void
    setLeftBorder(short border)
            throws CellException {
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        leftBorder = border;
        bordersChanged = true;
        leftBorderDefined = true;
    }


    /**
     * is used to set the left border color of the CellFormat.
     *
     * @param color an int indicating the left border color.
     */
    public final void
    setLeftBorderColor(int color) {
        leftBorderColor = color;
        bordersChanged = true;
        leftBorderColorDefined = true;
    }


    /**
     * is used to set the locked property of this CellFormat.
     *
     * @param locked <code>true</code> if the CellFormat is locked
     * @see #isLocked
     */
    public final void
    setLocked(boolean locked) {
        this.locked = locked;
        protectionChanged = true;
        lockedDefined = true;
    }

    /**
     * Moves currentColumn forward to the next column before endColumn that needs a visit. It
     * returns true when it stops at a column whose stored rows overlap the range, or at a column
     * whose format record is not used. It returns false when no column is left.
     */
    final boolean advanceToNextCell() {
        if (rowRange == null || !rowRange.overlaps(startRow, endRow)) {
            // Refreshes the record of the column just left, but only when that column had no
            // overlapping stored rows. currentColumn must therefore be at least 1 here.
            workbook.getRecord(metrics.secondaryBorder.entry(currentColumn - 1).styleIndex).refresh();
        }
        while (++currentColumn < endColumn) {
            setCurrentColumn(currentColumn);
            // stop at a column whose rows overlap the range
            if (rowRange != null && rowRange.overlaps(startRow, endRow)) {
                return true;
            }

            int column = currentColumn;
            AxisEntry entry = metrics.secondaryBorder.entry(column);
            CellFormatRecord ref = workbook.getRecord(entry.styleIndex);
            if (!ref.used) {
                return true;
            }
            // walk the columns covered by this entry
            int end = entry.endIndex;
            // Never walks past the last column of the range.
            if (end > endColumn - 1) {
                end = endColumn - 1;
            }
            int numCols = metrics.size;
            while (currentColumn < end) {

                currentColumn++;
                // Past the stored columns there is no rows array. The walk jumps to the end of the
                // entry and continues from there.
                if (currentColumn >= numCols) {
                    currentColumn = end;
                    break;
                }
                rowRange = metrics.rows[currentColumn];
                if (rowRange != null && rowRange.overlaps(startRow, endRow)) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * is used to set the right border of the CellFormat. See eBorder* static
     * variables for the border styles.
     *
     * @param border a short indicating the right border.
     * @throws CellException if the border style is out of range.
     */
    public final void
    setRightBorder(short border)
            throws CellException {
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        rightBorder = border;
        bordersChanged = true;
        rightBorderDefined = true;
    }


    /**
     * is used to set the right border color of the CellFormat.
     *
     * @param color an int indicating the right border color.
     */
    public final void
    setRightBorderColor(int color)
            throws CellException {
        rightBorderColor = color;
        bordersChanged = true;
        rightBorderColorDefined = true;
    }

    final void setCurrentColumn(int column) {
        AxisMetrics metrics = this.metrics;
        this.currentColumn = column;
        // Columns at or past metrics.size have no row table, and rowRange becomes null.
        rowRange = column >= metrics.size ? null : metrics.rows[column];
    }

    /**
     * This must be called before any read or write, because the record and neighbour lookups all
     * go through metrics and workbook.
     */
    final void bindCellTable(AxisMetrics metrics) {
        this.metrics = metrics;
        this.workbook = metrics.workbook;
    }

    /**
     * is used to set the top border of the CellFormat. See eBorder* static
     * variables for the border styles.
     *
     * @param border a short indicating the top border.
     * @throws CellException if the border style is out of range.
     */
    public final void
    setTopBorder(short border)
            throws CellException {
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        topBorder = border;
        bordersChanged = true;
        topBorderDefined = true;
    }


    /**
     * is used to set the top border color of the CellFormat.
     *
     * @param color an int indicating the top border color.
     */
    public final void
    setTopBorderColor(int color)
            throws CellException {
        topBorderColor = color;
        bordersChanged = true;
        topBorderColorDefined = true;
    }


    /**
     * is used to set if a property of this CellFormat is undefined (not set)
     * or not. IDs not handled here are passed to the base class.
     *
     * @param propID    a short containing the property ID to set.
     * @param undefined <code>true</code> if the specified CellFormat property
     *                  is undefined (not set), otherwise <code>false</code>
     * @throws CellException in the event of an error.
     */
    public final void
    setUndefined(short propID, boolean undefined)
            throws CellException {
        // Ids handled here return early. Every other id goes to the base class.
        boolean defined = !undefined;
        switch (propID) {
            case eHorizontalAlignment:
                horizontalAlignmentDefined = defined;
                return;
            case eVerticalAlignment:
                verticalAlignmentDefined = defined;
                return;
            case eWordWrap:
                wordWrapDefined = defined;
                return;
            case eValidationRule:
                validationRuleDefined = defined;
                return;
            case eValidationText:
                validationTextDefined = defined;
                return;
            case eTopBorder:
                topBorderDefined = defined;
                return;
            case eLeftBorder:
                leftBorderDefined = defined;
                return;
            case eBottomBorder:
                bottomBorderDefined = defined;
                return;
            case eRightBorder:
                rightBorderDefined = defined;
                return;
            case eVerticalInsideBorder:
                verticalInsideBorderDefined = defined;
                return;
            case eHorizontalInsideBorder:
                horizontalInsideBorderDefined = defined;
                return;
            case eTopBorderColor:
                topBorderColorDefined = defined;
                return;
            case eLeftBorderColor:
                leftBorderColorDefined = defined;
                return;
            case eBottomBorderColor:
                bottomBorderColorDefined = defined;
                return;
            case eRightBorderColor:
                rightBorderColorDefined = defined;
                return;
            case eVerticalInsideBorderColor:
                verticalInsideBorderColorDefined = defined;
                return;
            case eHorizontalInsideBorderColor:
                horizontalInsideBorderColorDefined = defined;
                return;
            case eHidden:
                hiddenDefined = defined;
                return;
            case eLocked:
                lockedDefined = defined;
                return;
        }
        super.setUndefined(propID, undefined);
    }

    /**
     * is used to set the validation rule of the CellFormat.
     *
     * @param validateRule a String containing the validate rule, or
     *                     <code>null</code> to clear it.
     * @throws CellException in the event of an error.
     */
    public final void
    setValidationRule(Workbook workbook, String validateRule, int column, int row)
            throws CellException {
        // A null string clears the rule without compiling anything. A rule that does not compile
        // throws before any field is changed.
        validationRule = validateRule == null ? null :
                workbook.getCalc().compileText(validateRule,
                        workbook, null,
                        column, row, 1, 256);
        validationColumn = column;
        validationRow = row;
        validationChanged = true;
        validationRuleDefined = true;
    }


    /**
     * is used to set the validation error title of the CellFormat.
     *
     * @param validationErrorTitle a String containing the error title.
     */
    public final void
    setValidationErrorTitle(String validationErrorTitle)
            throws CellException {
        this.validationErrorTitle = validationErrorTitle;
    }


    /**
     * is used to set the validation rule given in its local form.
     *
     * @param validateRule a String containing the validate rule, or
     *                     <code>null</code> to clear it.
     * @throws CellException in the event of an error.
     */
    public final void
    setValidationRuleLocal(Workbook workbook, String validateRule, int column, int row)
            throws CellException {
        validationRule = validateRule == null ? null :
                workbook.getCalc().compileText(validateRule,
                        workbook, null,
                        column, row, 1, 1);
        validationColumn = column;
        validationRow = row;
        validationChanged = true;
        validationRuleDefined = true;
    }


    /**
     * is used to set the validation message text of the CellFormat.
     *
     * @param validationText a String containing the error/warning text.
     */
    public final void
    setValidationText(String validationText) {
        this.validationText = validationText;
        validationChanged = true;
        validationTextDefined = true;
    }


    /**
     * is used to set the vertical alignment of the CellFormat.
     * Valid alignment values are:
     * <ul>
     * <li><code>eVerticalAlignmentTop</code> top vertical
     * <li><code>eVerticalAlignmentCenter</code> center vertical
     * <li><code>eVerticalAlignmentBottom</code> bottom vertical
     * </ul>
     *
     * @param alignment a short indicating the vertical alignment.
     * @throws CellException if the alignment is out of range.
     */
    public final void
    setVerticalAlignment(short alignment)
            throws CellException {
        if (alignment < 0 || alignment > eVerticalAlignmentBottom) {
            throw new CellException((short) 2);
        }
        verticalAlignment = alignment;
        alignmentChanged = true;
        verticalAlignmentDefined = true;
    }


    /**
     * is used to set the vertical inside border of the CellFormat. The
     * vertical inside border consists of all internal vertical borders
     * between cells. See eBorder* static variables for the border styles.
     *
     * @param border a short indicating the vertical border.
     * @throws CellException if the border style is out of range.
     */
    public final void
    setVerticalInsideBorder(short border)
            throws CellException {
        if (border < 0 || border > eBorderLast) {
            throw new CellException((short) 2);
        }
        verticalInsideBorder = border;
        bordersChanged = true;
        verticalInsideBorderDefined = true;
    }


    /**
     * sets the vertical inside border color of the CellFormat.
     *
     * @param color an int containing the vertical inside border color.
     * @throws CellException in the event of an error.
     * @see #setVerticalInsideBorder
     */
    public final void
    setVerticalInsideBorderColor(int color)
            throws CellException {

        verticalInsideBorderColor = color;
        bordersChanged = true;
        verticalInsideBorderColorDefined = true;
    }


    /**
     * is used to set the word wrap property of this CellFormat.
     *
     * @param wrap <code>true</code> if the CellFormat will wrap
     *             its contents.
     * @see #isWordWrap
     */
    public final void
    setWordWrap(boolean wrap) {
        this.wordWrap = wrap;
        alignmentChanged = true;
        wordWrapDefined = true;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        return buf.toString();
    }

    public final void useAllFormats() {
        super.useAllFormats();
        alignmentChanged = protectionChanged = bordersChanged =
                validationChanged = true;
    }

    /**
     * Turns colours back into palette indexes before the format is written. An undefined value
     * format maps to index 0.
     */
    public final void values2Indexes()
            throws CellException {
        valueFormatIndex = valueFormatDefined ?
                workbook.addFormat(m_valFormat).getIndex() : 0;
        super.values2Indexes();
        // A font entry is needed when the font is used, when alignment changed, or when protection
        // changed while hidden is defined.
        fontNeeded = m_buseFont | alignmentChanged |
                (protectionChanged & hiddenDefined);
        topBorderColorIndex = color2Index(topBorderColor, 0);
        leftBorderColorIndex = color2Index(leftBorderColor, 0);
        bottomBorderColorIndex = color2Index(bottomBorderColor, 0);
        rightBorderColorIndex = color2Index(rightBorderColor, 0);
        verticalInsideBorderColorIndex = color2Index(verticalInsideBorderColor, 0);
        horizontalInsideBorderColorIndex = color2Index(horizontalInsideBorderColor, 0);
        if (m_buseFont) {
            // Cached font and validation lookups are cleared whenever those tables may have
            // changed.
            workbook.fontCache.clear();
        }
        if (validationChanged) {
            workbook.validationCache.clear();
        }
    }

    /**
     * is used to set the bottom border color of the CellFormat.
     * See <code>Color.getRGB</code>.<br>
     *
     * @param color the Color object reference to use for the
     *              bottom border.
     */
    public final void
    setBottomBorderColor(Color color)
            throws CellException {

        setBottomBorderColor(color.getRGB());
    }


    /**
     * is used to set the left border color of the CellFormat.
     * See <code>Color.getRGB</code>.<br>
     *
     * @param color the Color object reference to use for the
     *              left border.
     */
    public final void
    setLeftBorderColor(Color color) {

        setLeftBorderColor(color.getRGB());
    }


    /**
     * is used to set the right border color of the CellFormat.
     * See <code>Color.getRGB</code>.<br>
     *
     * @param color the Color object reference to use for the
     *              right border.
     */
    public final void
    setRightBorderColor(Color color)
            throws CellException {

        setRightBorderColor(color.getRGB());
    }


    /**
     * is used to set the top border color of the CellFormat.
     * See <code>Color.getRGB</code>.<br>
     *
     * @param color the Color object reference to use for the
     *              top border.
     */
    public final void
    setTopBorderColor(Color color)
            throws CellException {
        setTopBorderColor(color.getRGB());
    }

    /**
     * Any failure of the query is reported as false.
     */
    protected final boolean isDefineProp(short propID) {
        try {
            return isUndefined(propID);
        } catch (Exception e) {
            return false;
        }
    }

    protected final void setUsed(short propID, boolean used)
            throws Exception {
        // Passes used straight through as the undefined argument.
        setUndefined(propID, used);
    }

    public final short getOrientation() {
        return orientation;
    }

    /**
     * There is no defined flag for orientation, and its value is not checked. Setting it only
     * marks alignment as changed.
     */
    public final void setOrientation(short newOrientation) {
        orientation = newOrientation;
        alignmentChanged = true;
    }
}
