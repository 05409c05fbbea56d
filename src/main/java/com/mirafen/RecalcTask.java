package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * Base for tasks that apply a format change to the cells of a range.
 * <p>
 * Each affected format record is copied, changed by the "applyTo" hook and
 * interned again; the resulting index replaces the cell's style. Whole rows
 * and columns are handled through the table's row and column indexes.
 */
abstract class RecalcTask extends BaseValue {

    /**
     * Host workbook.
     */
    Workbook workbook;

    /**
     * Host cell table.
     */
    AxisMetrics table;

    /**
     * If true, records are transformed even when unchanged.
     */
    boolean forceUpdate;

    /**
     * If true, the fixed value is used for all style indices.
     */
    boolean useFixed;

    /**
     * True while the cells of the region are being walked.
     */
    boolean running;

    /**
     * Holds the fixed value when the use is specified.
     */
    int fixedValue;

    /**
     * The range being recalculated.
     */
    Rect rect;

    /**
     * Current cell position during recalculation.
     */
    int curRow, curCol;

    /**
     * True to walk the region with CellWalker rather than OperandCombiner.
     */
    boolean dirty;

    /**
     * If true, style 15 is left unchanged.
     */
    boolean skipDefault;

    /**
     * Optional holder used to compute the style of a single cell.
     *
     * Holds the cell's style index on entry and the computed index on return.
     */
    int[] resultHolder;

    /**
     * Constructs a task for the given table and range.
     */
    RecalcTask(AxisMetrics scope, Rect rect) {
        // The range is copied, so later changes to the caller's Rect do not affect the task.
        this.rect = new Rect(rect);
        this.table = scope;
        this.workbook = scope.getWorkbook();
        this.dirty = true;
    }

    /**
     * Creates a recalc task without a range.
     */
    RecalcTask() {
        this.rect = new Rect();
    }

    /**
     * Applies the job action to a destination format record.
     */
    abstract void applyTo(CellFormatRecord record);

    /**
     * Restyles the areas where the runs of one index cross the runs of the
     * other, when the combined style after the job differs from the one
     * computed from the run's new style.
     */
    private final void fillBorderRange(int start, int end, Border primary,
            Border secondary, boolean sideways) {
        Rect recorded = new Rect();
        int runEnd;

        // The loop moves run by run; each run is cut at end so that nothing past the range is
        // restyled.
        for (int pos = start; pos <= end; pos = runEnd + 1) {
            // get the run at this position, capped at the range end
            AxisEntry run = primary.entry(pos);
            runEnd = Math.min(end, run.endIndex);

            // style of this run before and after the job
            int oldStyle = run.styleIndex;
            // The style after the job for this run alone; it is compared below with the job
            // applied to the combined style.
            int newStyle = styleIndex(oldStyle);

            for (AxisEntry cross = secondary.first(); cross != null; cross = secondary.next(cross)) {
                int crossStyle = cross.styleIndex;
                int combined;
                int expected;

                // The sideways flag swaps the operand order of combineStyles and the axes of the
                // area that is set, so rows and columns stay the right way round.
                if (sideways) {
                    combined = styleIndex(this.table.combineStyles(crossStyle,
                            oldStyle, Workbook.sharedPool));
                    expected = this.table.combineStyles(crossStyle, newStyle,
                            Workbook.sharedPool);
                } else {
                    combined = styleIndex(this.table.combineStyles(oldStyle,
                            crossStyle, Workbook.sharedPool));
                    expected = this.table.combineStyles(newStyle, crossStyle,
                            Workbook.sharedPool);
                }

                // if records differ...
                if (combined != expected) {
                    if (sideways) {
                        recorded.set(cross.startIndex, pos, cross.endIndex, runEnd);
                    } else {
                        recorded.set(pos, cross.startIndex, runEnd, cross.endIndex);
                    }

                    // The record is marked dirty before it is applied to the area.
                    this.workbook.getRecord(combined).markDirty();
                    this.table.applyStyleRange(recorded.getLeft(),
                            recorded.getTop(), recorded.getRight(),
                            recorded.getBottom(), combined);
                }
            }
        }
    }

    /**
     * Recalculates the given range of a table.
     *
     * \param tbl The table.
     * \param pend Passed on to recalcRegion.
     */
    final void recalcRange(AxisMetrics tbl, int lt, int tp, int rt, int bm,
            boolean pend) {
        // Configure recalculation.
        this.rect.set(lt, tp, rt, bm);
        this.table = tbl;
        this.workbook = tbl.getWorkbook();
        this.dirty = true;

        // Pass control to master routine.
        this.recalcRegion(pend);
    }

    /**
     * Recalculates and returns the style for a single cell.
     *
     * \param tbl The table.
     * \param key Style index to recalculate.
     * \param dirty Passed on to recalcRegion.
     *
     * \return Style corresponding to key.
     */
    final int recalcSingle(AxisMetrics tbl, int key, boolean dirty) {
        // Configure recalculation.
        this.table = tbl;
        this.workbook = tbl.getWorkbook();
        // A non-null holder switches recalcRegion into single cell mode; the finally block below
        // clears it even when an exception is thrown.
        this.resultHolder = new int[1];
        this.resultHolder[0] = key;
        this.dirty = true;

        // Routine will set the value.
        int result = 0;

        try {
            // Pass control to regional recalculation.
            result = this.recalcRegion(dirty);
        } finally {
            this.resultHolder = null;
        }

        return result;
    }

    /**
     * Recalculates the styles in the region of the table.
     *
     * With a result holder set, only the style index it holds is computed.
     * Otherwise whole rows and columns in the region are processed through
     * the row and column indexes, and the cells of the region are walked.
     *
     * \return Style computed for the single cell, or 0 for regional
     * recalculation.
     */
    final int recalcRegion(boolean dirty) {
        boolean incomplete = true;
        try {
            // The recalculation runs inside a workbook state; finishRecalc is called only when it
            // ends with an exception.
            this.workbook.cellFormats.begin();

            // a single cell: compute its format index for the caller
            if (this.resultHolder != null) {
                // Single cell mode: only the given index is transformed, and no cells are walked.
                this.resultHolder[0] = styleIndex(this.resultHolder[0]);
            } else {
                OperandCombiner clk;

                // walk choice; cleared when whole rows or columns are handled
                boolean baseDirty = this.dirty;

                boolean colsIncluded = this.rect.isColsFull();
                boolean rowsIncluded = this.rect.isRowsFull();

                // whole sheet of a single-sheet workbook: apply the job to
                // every format record from index 21 but the table's own
                if (colsIncluded && rowsIncluded
                        && this.workbook.getSheetCount() == 1) {
                    this.curRow = this.curCol = 1;

                    // Index 21 is the lowest index changed here; the three base styles of the
                    // table are skipped.
                    for (int n = 21; n < this.workbook
                            .cellFormats.getSize(); n++) {
                        if (n != this.table.baseStyle && n != this.table.rowBaseStyle
                                && n != this.table.colBaseStyle) {
                            applyTo(this.workbook.getRecord(n));
                        }
                    }
                }

                // handle the row index
                if (rowsIncluded) {
                    // A full row band that is not the whole sheet also restyles where it crosses
                    // the column runs.
                    if (!colsIncluded) {
                        fillBorderRange(this.rect.getTop(),
                                this.rect.getBottom(),
                                this.table.secondaryBorder, this.table.primaryBorder, true);
                    }

                    // Once full rows or columns are handled through the indexes, the cells are
                    // walked with OperandCombiner and not CellWalker.
                    baseDirty = false;

                    // Coordinates are stored swapped in this branch: curRow takes a left value and
                    // curCol takes row numbers. The row index is processed in up to three calls:
                    // first, middle and last.
                    this.curRow = this.rect.getLeft() + 1;
                    this.curCol = this.rect.getTop();
                    int shapeHeight = this.rect.getHeight();

                    // first entry
                    this.table.secondaryBorder.recalcRows(this.curCol, this.curCol,
                            this);

                    // middle entries if more than 2
                    if (shapeHeight > 2)
                        this.table.secondaryBorder.recalcRows(++this.curCol,
                                this.rect.getBottom() - 1, this);

                    // last entry if more than 1
                    if (shapeHeight > 1)
                        this.table.secondaryBorder.recalcRows(
                                this.curCol = this.rect.getBottom(),
                                this.rect.getBottom(), this);
                }

                // handle the column index
                if (colsIncluded) {
                    if (!rowsIncluded) {
                        fillBorderRange(this.rect.getLeft(),
                                this.rect.getRight(),
                                this.table.primaryBorder, this.table.secondaryBorder, false);
                    }

                    baseDirty = false;

                    this.curRow = this.rect.getLeft();
                    this.curCol = this.rect.getTop() + 1;
                    int shapeWidth = this.rect.getWidth();

                    // first entry
                    this.skipDefault = rowsIncluded;
                    this.table.primaryBorder.recalcRows(this.curRow, this.curRow,
                            this);

                    // middle entries if more than 2
                    if (shapeWidth > 2)
                        this.table.primaryBorder.recalcRows(++this.curRow,
                                this.rect.getRight() - 1, this);

                    // last entry if more than 1
                    if (shapeWidth > 1)
                        this.table.primaryBorder.recalcRows(
                                this.curRow = this.rect.getRight(),
                                this.rect.getRight(), this);
                    this.skipDefault = false;
                }

                this.running = true;
                boolean purge = false;

                if (baseDirty) {
                    CellWalker wlk = new CellWalker(this.table,
                            this.rect);

                    if (wlk.start()) {
                        for (;;) {
                            // set current position
                            this.curRow = wlk.row;
                            this.curCol = wlk.col;

                            // compute the style of this cell
                            wlk.record.setStyle(styleIndex(wlk.record.styleIndex
                                    & 0xfff));

                            // drop cells left with only the default style
                            if ((wlk.record.styleIndex & 0x1000) == 0
                                    && (wlk.record.type == 0)
                                    && (wlk.record.styleIndex & 0xfff) == 15) {
                                wlk.walkList.clearAt(this.curCol);
                                purge = true;
                            }

                            if (!wlk.next()) {
                                break;
                            }
                        }
                    }
                } else {
                    clk = new OperandCombiner(this.table,
                            this.rect);
                    if (clk.start()) {
                        for (;;) {
                            // set current position
                            this.curRow = clk.row;
                            this.curCol = clk.col;

                            // compute the style of this cell
                            clk.record.setStyle(styleIndex(clk.record.styleIndex
                                    & 0xfff));

                            // drop cells left with only the default style
                            if ((clk.record.styleIndex & 0x1000) == 0
                                    && (clk.record.type == 0)
                                    && (clk.record.styleIndex & 0xfff) == 15) {
                                clk.list.clearAt(this.curCol);
                                purge = true;
                            }

                            if (!clk.next()) {
                                break;
                            }
                        }
                    }
                }
                // clear run
                this.running = false;

                // clean up dropped cells, if any
                if (purge) {
                    // Dropped cells are cleaned up once after the walk, not during it, so the
                    // walker's list stays valid while it runs.
                    this.table.refreshRange(this.rect.getLeft(),
                            this.rect.getRight());
                }
            }

            incomplete = false;
        } finally {
            // clear run flag
            this.running = false;
            // Only the failure path calls finishRecalc.
            if (incomplete) {
                this.workbook.finishRecalc();
            }
            if (this.resultHolder != null) {
                // Single cell mode always sends the views flags 144 (a repaint of rows) and does
                // not mark the range.
                this.workbook.updateViews(144, 0);
            } else {
                this.table.markRange(this.rect.getLeft(),
                        this.rect.getRight(), false, dirty);
            }
        }

        // return the styleIndex of the cell record, or 0
        return (this.resultHolder != null) ? this.resultHolder[0] : 0;
    }

    /**
     * Obtains the format index that results from applying the job to a given
     * format index.
     *
     * With useFixed set, the fixed value is returned. Otherwise the record is
     * transformed through applyTo when it has changed or forceUpdate is set.
     *
     * \param style Format index.
     *
     * \return Format index that represents the job on style.
     */
    final int styleIndex(int style) {
        // With useFixed set, every index maps to fixedValue, and the skipDefault and record checks
        // below are skipped.
        if (this.useFixed)
            // return the fixed value
            return this.fixedValue;

        // keep style 15 when asked to
        if (style == 15 && this.skipDefault)
            return 15;

        // get the existing record
        CellFormatRecord rec = (CellFormatRecord) this.workbook
                .getRecord(style);

        // duplicate and transform style, if required
        if (rec.isChanged() || this.forceUpdate) {
            // apply transform, indirectly calling local override
            CellFormatRecord copy = (CellFormatRecord) rec.duplicate2(Workbook.sharedPool);
            applyTo(copy);

            rec.setStyle(this.workbook.cellFormats.addFormat(copy));
        }

        // If the record has not changed and forceUpdate is not set, the cached style is returned
        // as it is.
        return rec.getStyle();
    }

}
