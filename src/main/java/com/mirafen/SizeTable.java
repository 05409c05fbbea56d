package com.mirafen;

/**
 * The pixel sizes of the rows (or the columns) of a sheet as a view shows them at its zoom: a
 * hidden one is 0. The header band before the first index is as high as a default row (or as
 * wide as five digits), or 0 when the view hides it.
 */
class SizeTable
{
    /**
     * sizeAt reads heights from this for rows and widths for columns; the rows flag picks which.
     */
    AxisMetrics sheet;
    boolean rows;
    /** The resolution at the zoom (CellGridView's headerHeight) and the digit's width at 100 %. */
    int dpi;
    int charWidth;
    int scale = 100;
    int headerSize;
    /** The last index an axis can show. */
    int lastIndex;
    /**
     * getRun hands back this one object each time, so a caller keeping two runs must copy first
     * and last.
     */
    private final Run run = new Run();

    /** A stretch of indices of one size: first to last. */
    static final class Run
    {
        int first;
        int last;
    }

    final void init(AxisMetrics sheet, int scale, ObjectProperties source, int dpiX, int dpiY, int charWidth, boolean rows)
    {
        this.sheet = sheet;
        this.rows = rows;
        this.dpi = rows ? dpiY : dpiX;
        this.charWidth = charWidth;
        this.scale = scale;
        // The last row is 2^30 - 1 and the last column is 2^15 - 1.
        this.lastIndex = rows ? 1073741823 : 32767;
        boolean shown = rows ? source.isShowColHeading() : source.isShowRowHeading();
        // A column header is five digits wide plus 6 pixels: digit width 7 at 150 % gives 5 * 7 *
        // 150 / 100 + 6 = 58. A row header of 255 twips at 96 dpi gives 17.
        headerSize = !shown ? 0 : rows ? twipsToPixels(sheet.getDefaultRowHeight()) : 5 * charWidth * scale / 100 + 6;
    }

    private final int twipsToPixels(int twips)
    {
        // 1440 twips to the inch; integer division truncates, so 255 twips at 96 dpi gives 17, not
        // 17.0.
        return twips * dpi / 1440;
    }

    private final int stored(int index)
    {
        return rows ? sheet.getRowHeight(index) : sheet.getColumnWidthChars(index);
    }

    public final int sizeAt(int index)
    {
        int size = stored(index);
        if (size == 0) {
            return 0;
        }
        // Widths are in 1/256 of a digit, plus 5 pixels of padding: 2304 at digit width 7 is 2304
        // * 7 / 256 + 5 = 68 at 100 %. Math.max keeps a size that is not hidden from showing as 0.
        return rows ? Math.max(twipsToPixels(size), 1) : Math.max((size * charWidth / 256 + 5) * scale / 100, 1);
    }

    public final int getHeaderSize()
    {
        return headerSize;
    }

    /**
     * The stretch of indices around index that have its size; past the sizes the sheet keeps, all
     * indices have the default size.
     */
    public final Run getRun(int index)
    {
        int kept = rows ? Math.max(sheet.rowHeights.length, sheet.hiddenRows.length) : Math.max(sheet.colWidths.length, sheet.hiddenCols.length);
        int size = stored(index);
        int first = index;
        int last = index;
        // Past what the sheet keeps, the run starts at kept and runs to the axis end. With kept
        // 10, index 500 gives the run 10 to lastIndex.
        if (index >= kept) {
            first = kept;
            last = lastIndex;
        } else {
            while (first > 0 && stored(first - 1) == size) {
                first--;
            }
            while (last + 1 < kept && stored(last + 1) == size) {
                last++;
            }
            // A run that reaches the last kept index and has the default size (stored(kept)) joins
            // the default tail up to lastIndex.
            if (last + 1 == kept && stored(kept) == size) {
                last = lastIndex;
            }
        }
        run.first = first;
        run.last = last;
        return run;
    }
}
