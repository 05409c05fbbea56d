/*
 * Keeps the border style and color of every cell edge in row-major grids, along with diagonal
 * segments and the pixel position of each grid line, and paints them onto a Canvas. Callers size
 * the grids with resize first. They then fill them through applyBorder, setVertical,
 * setHorizontal, setRowBorders, setColumnBorders and setCorner, and set the line positions before
 * painting. paint works in three passes: vertical lines merged down each column, horizontal lines
 * merged across each row, then diagonals. Where lines meet, styleWeight and borderPriority decide
 * which line covers the junction, and borderPriority reads the palette that paint stores.
 */
package app.format;

/**
 * Border grids are indexed [row][column]. The vertical arrays hold the left edge of each cell
 * and are drawn at a fixed x down a column. The horizontal arrays hold the top edge and are drawn at
 * a fixed y across a row. Each style array has a color array of the same shape.
 */
public class BorderRenderer {

    public byte[][] verticalStyles;
    public byte[][] verticalColors;
    public byte[][] horizontalStyles;
    public byte[][] horizontalColors;
    /**
     * One EdgeSpec per grid corner, created on first use; its top and bottom fields each hold one
     * diagonal segment that starts at this corner and ends at the corner reached by adding its
     * offsets to the column and row.
     */
    public EdgeSpec[][] edges;
    /**
     * Right-most x of each vertical grid line: paint fills x from columnPositions[c] - unit + 1 up
     * to columnPositions[c], and horizontal runs begin at columnPositions[c] + 1.
     */
    public int[] columnPositions;
    /**
     * Bottom y of each horizontal grid line, used like columnPositions but with thickness instead
     * of unit.
     */
    public int[] rowPositions;
    /**
     * Assigned on each paint call; borderPriority reads it, so it is null before the first paint.
     */
    private Palette palette;
    /**
     * Canvas print height, read by paint; it sets how tall a horizontal line band is and how far
     * run ends move at junctions in drawHorizontalRun.
     */
    private int thickness;
    /**
     * Canvas print width, read by paint; it sets how wide a vertical line band is.
     */
    private int unit;

    /**
     * Grows the grids to at least rows by columns and never shrinks them. When the row count
     * grows, the old row arrays move over by reference and the new slots start null until the loop
     * below fills them. rowPositions and columnPositions are replaced by zero-filled arrays
     * whenever they grow, so earlier positions are not carried over.
     */
    public final void resize(int columns, int rows) {
        int existing = rowPositions == null ? 0 : rowPositions.length;
        if (existing < rows && existing < rows) {
            byte[][] hc = new byte[rows][];
            byte[][] hs = new byte[rows][];
            byte[][] vc = new byte[rows][];
            byte[][] vs = new byte[rows][];
            EdgeSpec[][] eg = new EdgeSpec[rows][];
            int[] rp = new int[rows];
            // Copying happens only when rows existed, because with no rows the old grid arrays may
            // still be null.
            if (existing > 0) {
                System.arraycopy(verticalColors, 0, hc, 0, existing);
                System.arraycopy(verticalStyles, 0, hs, 0, existing);
                System.arraycopy(horizontalColors, 0, vc, 0, existing);
                System.arraycopy(horizontalStyles, 0, vs, 0, existing);
                System.arraycopy(edges, 0, eg, 0, existing);
            }

            verticalColors = hc;
            verticalStyles = hs;
            horizontalColors = vc;
            horizontalStyles = vs;
            edges = eg;
            rowPositions = rp;
        }

        if (columnPositions == null || columnPositions.length < columns) {
            columnPositions = new int[columns];
        }

        // Only the length of horizontalStyles[i] decides this. When it is too short, all five arrays
        // of row i are replaced with zero-filled ones, which resets that row's styles, colors and
        // diagonals.
        for (int i = 0; i < rows; ++i) {
            if (horizontalStyles[i] == null || horizontalStyles[i].length < columns) {
                verticalColors[i] = new byte[columns];
                verticalStyles[i] = new byte[columns];
                horizontalColors[i] = new byte[columns];
                horizontalStyles[i] = new byte[columns];
                edges[i] = new EdgeSpec[columns];
            }
        }

    }

    /**
     * Left and right borders land in vertical slots column and column+1, and top and bottom in
     * horizontal slots row and row+1, so the grids need room for both. Each goes through the weight
     * rule, so a lighter style never replaces a heavier one already set by the neighbor cell.
     */
    public final void applyBorder(int column, int row, BorderSpec spec) {
        setVertical(column, row, spec.leftStyle, spec.leftColor);
        setHorizontal(column, row, spec.topStyle, spec.topColor);
        setVertical(column + 1, row, spec.rightStyle, spec.rightColor);
        setHorizontal(column, row + 1, spec.bottomStyle, spec.bottomColor);
        EdgeSpec edgeSpec;
        // A down diagonal is stored in the top slot of the cell's top-left corner with offset
        // (1,1), so paint draws it from corner (column,row) to corner (column+1,row+1).
        if (spec.diagonalDown) {
            if (edges[row][column] == null) {
                edges[row][column] = new EdgeSpec(this);
            }

            edgeSpec = edges[row][column];
            edgeSpec.topPattern = spec.pattern;
            // The weight stored here is later handed to drawSegment as its color argument.
            edgeSpec.topWeight = spec.weight;
            edgeSpec = edges[row][column];
            edgeSpec.topOffsetX = 1;
            edgeSpec.topOffsetY = 1;
        }
        // An up diagonal is stored in the bottom slot of corner (column,row+1) with offset (1,-1),
        // reaching corner (column+1,row). Using separate top and bottom slots keeps this diagonal
        // and the down diagonal of the cell below from overwriting each other at their shared
        // corner.
        if (spec.diagonalUp) {
            if (edges[row + 1][column] == null) {
                edges[row + 1][column] = new EdgeSpec(this);
            }

            edgeSpec = edges[row + 1][column];
            edgeSpec.bottomPattern = spec.pattern;
            edgeSpec.bottomWeight = spec.weight;
            edgeSpec = edges[row + 1][column];
            edgeSpec.bottomOffsetX = 1;
            edgeSpec.bottomOffsetY = -1;
        }

    }

    /**
     * Same storage as the diagonals in applyBorder, but with offsets chosen by the caller. When
     * top is true it writes the top slot of corner (column,row); otherwise it writes the bottom
     * slot of corner (column,row+1). paint adds the offsets to the corner indices, so they must
     * land inside columnPositions and rowPositions.
     */
    public final void setCorner(int row, int column, BorderSpec spec, int offsetX, int offsetY, boolean top) {
        if (top) {
            if (edges[row][column] == null) {
                edges[row][column] = new EdgeSpec(this);
            }

            edges[row][column].topPattern = spec.pattern;
            edges[row][column].topWeight = spec.weight;
            edges[row][column].topOffsetX = offsetX;
            edges[row][column].topOffsetY = offsetY;
        } else {
            if (edges[row + 1][column] == null) {
                edges[row + 1][column] = new EdgeSpec(this);
            }

            edges[row + 1][column].bottomPattern = spec.pattern;
            edges[row + 1][column].bottomWeight = spec.weight;
            edges[row + 1][column].bottomOffsetX = offsetX;
            edges[row + 1][column].bottomOffsetY = offsetY;
        }

    }

    /**
     * Turns off diagonals for rows startRow to endRow+1 and columns startColumn to endColumn, all
     * inclusive; the extra row reaches the up diagonals of the last row, which sit one row down.
     * EdgeSpec objects stay in place with pattern NONE, which paint skips, and the straight-border
     * grids are left untouched.
     */
    public final void clearRange(int startRow, int endRow, int startColumn, int endColumn) {
        for (int row = startRow; row <= endRow + 1; ++row) {
            for (int column = startColumn; column < endColumn + 1; ++column) {
                if (edges[row][column] != null) {
                    edges[row][column].topPattern = (byte) BorderSpec.NONE;
                    edges[row][column].bottomPattern = (byte) BorderSpec.NONE;
                }
            }
        }

    }

    /**
     * Stores the style, and its color with it, only when the new style is strictly heavier under
     * styleWeight; an equal weight keeps the existing style and color. Example: the slot holds
     * style 1 (weight 3); style 2 (weight 4) replaces it, but style 3 (weight 3) does not. Unknown
     * styles weigh 0 and so never replace anything.
     */
    public final void setVertical(int column, int row, byte style, byte color) {
        byte oldStyle = verticalStyles[row][column];
        if (styleWeight(style) > styleWeight(oldStyle)) {
            verticalStyles[row][column] = style;
            verticalColors[row][column] = color;
        }

    }

    /**
     * Same strict weight rule as setVertical, applied to the top-edge grid.
     */
    public final void setHorizontal(int column, int row, byte style, byte color) {
        byte oldStyle = horizontalStyles[row][column];
        if (styleWeight(style) > styleWeight(oldStyle)) {
            horizontalStyles[row][column] = style;
            horizontalColors[row][column] = color;
        }

    }

    /**
     * Turns a -1 style into 0 and leaves every other value, including the color, as it is.
     * Afterwards the slot weighs 0, so any weighted style set later replaces it, and
     * borderPriority ranks it as empty.
     */
    public final void inheritVertical(int column, int row) {
        if (verticalStyles[row][column] == -1) {
            verticalStyles[row][column] = 0;
        }

    }

    /**
     * Same -1 to 0 reset as inheritVertical, for the top-edge grid.
     */
    public final void inheritHorizontal(int column, int row) {
        if (horizontalStyles[row][column] == -1) {
            horizontalStyles[row][column] = 0;
        }

    }

    /**
     * endColumn and endRow are grid-line indices, not cells. Vertical lines startColumn..endColumn
     * are drawn over rows startRow..endRow-1, horizontal lines startRow..endRow over columns
     * startColumn..endColumn-1, and diagonals are read from corners in rows startRow..endRow and
     * columns startColumn..endColumn-1. Each scan stops only when it equals its end index, so
     * startRow must be below endRow and startColumn below endColumn.
     */
    public final void paint(Canvas canvas, Palette colorPalette, int startColumn, int startRow, int endColumn, int endRow) {
        // palette, unit and thickness must be set before any drawing, because borderPriority and
        // both run drawers read them.
        this.palette = colorPalette;
        this.unit = canvas.getPrintWidth();
        this.thickness = canvas.getPrintHeight();

        // borders along each column, merged over consecutive rows of equal style and color
        int column = startColumn;
        while (column <= endColumn) {
            // prevStyle is this column's line in the row just above the range, which continues the
            // run upward; at row 0 there is none, and a NONE style is paired with color 0.
            short prevStyle = startRow <= 0 ? BorderSpec.NONE : (short) verticalStyles[startRow - 1][column];
            byte prevColor = prevStyle == BorderSpec.NONE ? (byte) 0 : verticalColors[startRow - 1][column];
            // The top edges of the cells left and right of this line are the lines crossing it at
            // the run's starting junction; drawHorizontalRun checks them there.
            short startLeftStyle = column <= 0 ? BorderSpec.NONE : (short) horizontalStyles[startRow][column - 1];
            byte startLeftColor = startLeftStyle == BorderSpec.NONE ? (byte) 0 : horizontalColors[startRow][column - 1];
            byte startRightStyle = horizontalStyles[startRow][column];
            byte startRightColor = horizontalColors[startRow][column];
            byte style = verticalStyles[startRow][column];
            byte color = verticalColors[startRow][column];
            // A run covers y from one past its starting line's position down to the ending line's
            // position.
            int startY = rowPositions[startRow] + 1;
            int x = columnPositions[column] - this.unit + 1;
            int row = startRow + 1;
            while (true) {
                byte nextStyle = verticalStyles[row][column];
                byte nextColor = verticalColors[row][column];
                // A run ends at the range's last line or where style or color change; crossing
                // lines do not break it, unlike in the row pass.
                if (row == endRow || style != nextStyle || color != nextColor) {
                    short endLeftStyle = column <= 0 ? BorderSpec.NONE : (short) horizontalStyles[row][column - 1];
                    byte endLeftColor = endLeftStyle == BorderSpec.NONE ? (byte) 0 : horizontalColors[row][column - 1];
                    byte endRightStyle = horizontalStyles[row][column];
                    byte endRightColor = horizontalColors[row][column];
                    int endY = rowPositions[row];
                    // Runs of style NONE draw nothing but are still tracked, so the next run sees
                    // them as its prevStyle.
                    if (style != BorderSpec.NONE) {
                        this.drawHorizontalRun(canvas, x, startY, endY, style, color, prevStyle, prevColor, startLeftStyle, startLeftColor, startRightStyle, startRightColor, nextStyle, nextColor, endLeftStyle, endLeftColor, endRightStyle, endRightColor);
                    }

                    if (row == endRow) {
                        ++column;
                        break;
                    }

                    // The junction that ended this run starts the next one, so its crossing lines,
                    // and this run's style and color, become the next run's start context.
                    startY = endY + 1;
                    prevStyle = (short) style;
                    prevColor = color;
                    startLeftStyle = endLeftStyle;
                    startLeftColor = endLeftColor;
                    startRightStyle = endRightStyle;
                    startRightColor = endRightColor;
                    style = nextStyle;
                    color = nextColor;
                }
                ++row;
            }
        }

        // borders along each row, merged over consecutive columns where nothing crosses them
        int row = startRow;
        while (row <= endRow) {
            // rowHorizontalStyles is read from verticalStyles[row], the vertical lines below each
            // junction; rowVerticalStyles is read from horizontalStyles[row], the top edges drawn
            // in this pass; verticalStyles[row-1] gives the lines above.
            byte[] rowHorizontalStyles = verticalStyles[row];
            byte[] rowHorizontalColors = verticalColors[row];
            byte[] rowVerticalStyles = horizontalStyles[row];
            byte[] rowVerticalColors = horizontalColors[row];
            short prevStyle = startColumn <= 0 ? BorderSpec.NONE : (short) rowVerticalStyles[startColumn - 1];
            byte prevColor = prevStyle == BorderSpec.NONE ? (byte) 0 : rowVerticalColors[startColumn - 1];
            short startAboveStyle = row <= 0 ? BorderSpec.NONE : (short) verticalStyles[row - 1][startColumn];
            byte startAboveColor = startAboveStyle == BorderSpec.NONE ? (byte) 0 : verticalColors[row - 1][startColumn];
            byte startBelowStyle = rowHorizontalStyles[startColumn];
            byte startBelowColor = rowHorizontalColors[startColumn];
            byte style = rowVerticalStyles[startColumn];
            byte color = rowVerticalColors[startColumn];
            // The band is thickness tall and ends at rowPositions[row]; runs start one past the
            // column line's position.
            int y = rowPositions[row] - this.thickness + 1;
            int startX = columnPositions[startColumn] + 1;
            int nextColumn = startColumn + 1;
            while (true) {
                byte nextStyle = rowVerticalStyles[nextColumn];
                byte nextColor = rowVerticalColors[nextColumn];
                short endAboveStyle = row <= 0 ? BorderSpec.NONE : (short) verticalStyles[row - 1][nextColumn];
                byte endAboveColor = endAboveStyle == BorderSpec.NONE ? (byte) 0 : verticalColors[row - 1][nextColumn];
                byte endBelowStyle = rowHorizontalStyles[nextColumn];
                byte endBelowColor = rowHorizontalColors[nextColumn];
                // A run stays merged across a junction only when the next top edge and both
                // vertical lines crossing there, above and below, all share this run's exact style
                // and color; style 6 is always split. Example: a single line with nothing crossing
                // it still stops at every column, because the crossing style differs from its own.
                if (nextColumn == endColumn || style != nextStyle || color != nextColor || style != endAboveStyle || color != endAboveColor || style != endBelowStyle || color != endBelowColor || isDouble(style)) {
                    int endX = columnPositions[nextColumn];
                    if (style != BorderSpec.NONE) {
                        this.drawVerticalRun(canvas, y, startX, endX, style, color, prevStyle, prevColor, startAboveStyle, startAboveColor, startBelowStyle, startBelowColor, nextStyle, nextColor, endAboveStyle, endAboveColor, endBelowStyle, endBelowColor);
                    }

                    if (nextColumn == endColumn) {
                        ++row;
                        break;
                    }

                    startX = endX + 1;
                    prevStyle = (short) style;
                    prevColor = color;
                    startAboveStyle = endAboveStyle;
                    startAboveColor = endAboveColor;
                    startBelowStyle = endBelowStyle;
                    startBelowColor = endBelowColor;
                    style = nextStyle;
                    color = nextColor;
                }
                ++nextColumn;
            }
        }

        // Diagonals: each non-null EdgeSpec draws its top and bottom segments from the top-left
        // pixel where the lines at (edgeColumn, edgeRow) cross, to the same point at the corner
        // given by the offsets. endRow is included so that up diagonals of the last cell row,
        // stored one row down, are reached.
        for (int edgeRow = startRow; edgeRow <= endRow; ++edgeRow) {
            int edgeColumn = startColumn;

            // The do-while runs at least once and stops only when edgeColumn reaches endColumn.
            do {
                int x = columnPositions[edgeColumn] - this.unit + 1;
                int y = rowPositions[edgeRow] - this.thickness + 1;
                if (this.edges[edgeRow][edgeColumn] != null) {
                    if (this.edges[edgeRow][edgeColumn].topPattern != BorderSpec.NONE) {
                        int offsetX = this.edges[edgeRow][edgeColumn].topOffsetX;
                        int offsetY = this.edges[edgeRow][edgeColumn].topOffsetY;
                        // The pattern goes to drawSegment as its style, and the stored weight goes
                        // in as its color argument.
                        this.drawSegment(canvas, x, y, columnPositions[edgeColumn + offsetX] - this.unit + 1, rowPositions[edgeRow + offsetY] - this.thickness + 1, this.edges[edgeRow][edgeColumn].topPattern, this.edges[edgeRow][edgeColumn].topWeight);
                    }

                    if (this.edges[edgeRow][edgeColumn].bottomPattern != BorderSpec.NONE) {
                        int offsetX = this.edges[edgeRow][edgeColumn].bottomOffsetX;
                        int offsetY = this.edges[edgeRow][edgeColumn].bottomOffsetY;
                        this.drawSegment(canvas, x, y, columnPositions[edgeColumn + offsetX] - this.unit + 1, rowPositions[edgeRow + offsetY] - this.thickness + 1, this.edges[edgeRow][edgeColumn].bottomPattern, this.edges[edgeRow][edgeColumn].bottomWeight);
                    }
                }
            } while (++edgeColumn != endColumn);
        }

    }

    /**
     * Picks width and pen from the pattern and passes them, with color, to setPen. Patterns 1, 3,
     * 7, 9 and 11 give pen 10; 2, 4, 8, 10, 12 and 13 give 20; 5 and 6 give 30. Widths are 1 for
     * 1, 2, 5 and 6; 3 for 4 and 7; 4 for 3; 5 for 10 and 13; 7 for 8 and 9; and 8 for 11 and 12.
     * Any other pattern keeps width 1 and pen 1.
     */
    private void drawSegment(Canvas canvas, int startX, int startY, int endX, int endY, int style, int color) {
        int pen = 1;
        int width = 1;
        switch (style) {
            case 1:
                width = 1;
                pen = (int) (0.5D * 20.0D);
                break;
            case 2:
                width = 1;
                pen = (int) (0.5D * 2.0D * 20.0D);
                break;
            case 3:
                width = 4;
                pen = (int) (0.5D * 20.0D);
                break;
            case 4:
                width = 3;
                pen = (int) (0.5D * 2.0D * 20.0D);
                break;
            case 5:
            case 6:
                width = 1;
                pen = (int) (0.5D * 3.0D * 20.0D);
                break;
            case 7:
                width = 3;
                pen = (int) (0.5D * 20.0D);
                break;
            case 8:
                width = 7;
                pen = (int) (0.5D * 2.0D * 20.0D);
                break;
            case 9:
                width = 7;
                pen = (int) (0.5D * 20.0D);
                break;
            case 10:
            case 13:
                width = 5;
                pen = (int) (0.5D * 2.0D * 20.0D);
                break;
            case 11:
                width = 8;
                pen = (int) (0.5D * 20.0D);
                break;
            case 12:
                width = 8;
                pen = (int) (0.5D * 2.0D * 20.0D);
        }

        canvas.setPen(width, pen, color);
        canvas.moveTo(startX, startY);
        canvas.lineTo(endX, endY);
    }

    /**
     * Style 6 is the only style drawn as two outer strokes around a patterned middle, in both run
     * drawers.
     */
    private static final boolean isDouble(int style) {
        return style == 6;
    }

    /**
     * Delegates to BorderSpec.isDashed; only the style 6 branch of drawVerticalRun uses it, to
     * decide whether crossing lines at a junction move the strokes.
     */
    private static final boolean isVisible(int style) {
        return BorderSpec.isDashed(style);
    }

    /**
     * Styles 5 and 6 cover one unit past the line's own band (drawHorizontalRun fills them from x
     * - unit to x + 2*unit), so runs meeting them shift one unit further.
     */
    private static final boolean isThick(int style) {
        return style == 5 || style == 6;
    }

    /**
     * Each of these styles starts one unit before the line's own band, so a run that stops short
     * of it pulls back one more unit, and a run that covers the junction reaches one unit further.
     */
    private static final boolean isWide(int style) {
        return style == 2 || style == 5 || style == 6 || style == 8 || style == 10 || style == 12;
    }

    /**
     * Writes style and color straight into the vertical grid for rows startRow to endRow
     * inclusive, skipping the weight rule, and sets this column's line position. If startRow is
     * above endRow, nothing is written, not even the position.
     */
    public final void setRowBorders(int column, int startRow, int endRow, int position, short style, int color) {
        for (int i = startRow; i <= endRow; ++i) {
            columnPositions[column] = position;
            verticalStyles[i][column] = (byte) style;
            verticalColors[i][column] = (byte) color;
        }

    }

    /**
     * Mirror of setRowBorders for the top-edge grid and rowPositions[row], over columns
     * startColumn to endColumn inclusive.
     */
    public final void setColumnBorders(int row, int startColumn, int endColumn, int position, short style, int color) {
        for (int i = startColumn; i <= endColumn; ++i) {
            rowPositions[row] = position;
            horizontalStyles[row][i] = (byte) style;
            horizontalColors[row][i] = (byte) color;
        }

    }

    /**
     * Draws one run of a vertical line at x from startY to endY, first moving both ends by the
     * junction rules. leftAdjacent and rightAdjacent are the same column's lines before and after
     * the run; the above pair and the below pair are the horizontal lines crossing at the start
     * and end junctions.
     */
    private void drawHorizontalRun(Canvas canvas, int x, int startY, int endY, int associatedStyle, int associatedColor, int leftAdjacentStyle, int leftAdjacentColor, int leftAboveAdjacentStyle, int leftAboveAdjacentColor, int rightAboveAdjacentStyle, int rightAboveAdjacentColor, int rightAdjacentStyle, int rightAdjacentColor, int leftBelowAdjacentStyle, int leftBelowAdjacentColor, int rightBelowAdjacentStyle, int rightBelowAdjacentColor) {
        boolean horizontal = true;
        if (!this.selectPen(canvas, associatedStyle, associatedColor, horizontal)) {
            return;
        }
        int separatorW = this.unit;
        int separatorH = this.thickness;
        int associatedPriority = this.borderPriority(associatedStyle, associatedColor);
        int leftAdjacentPriority = this.borderPriority(leftAdjacentStyle, leftAdjacentColor);
        int rightAdjacentPriority = this.borderPriority(rightAdjacentStyle, rightAdjacentColor);
        int associatedWeight = styleWeight(associatedStyle);
        int leftAdjacentWeight = styleWeight(leftAdjacentStyle);
        int rightAdjacentWeight = styleWeight(rightAdjacentStyle);
        // The run loses the start junction when the line before it weighs more, or weighs the same
        // and ranks at least as high. It then begins below the junction, one more unit down past a
        // thick crossing; otherwise it reaches back over the junction, plus the extra unit a wide
        // crossing adds. Example: style 2 (weight 4) after style 1 (weight 3) wins, so startY
        // drops by one thickness.
        if ((associatedPriority <= leftAdjacentPriority || associatedWeight < leftAdjacentWeight) && associatedWeight <= leftAdjacentWeight) {
            if (isThick(leftAboveAdjacentStyle) || isThick(rightAboveAdjacentStyle)) {
                startY += separatorH;
            }
        } else {
            startY -= separatorH;
            if (isWide(leftAboveAdjacentStyle) || isWide(rightAboveAdjacentStyle)) {
                startY -= separatorH;
            }
        }

        // Same rule at the end junction, against the next line: losing pulls endY back off the
        // junction, and off a wide crossing's extra unit; winning keeps the junction and extends
        // past a thick crossing.
        if ((associatedPriority <= rightAdjacentPriority || associatedWeight < rightAdjacentWeight) && associatedWeight <= rightAdjacentWeight) {
            endY -= separatorH;
            if (isWide(leftBelowAdjacentStyle) || isWide(rightBelowAdjacentStyle)) {
                endY -= separatorH;
            }
        } else {
            if (isThick(leftBelowAdjacentStyle) || isThick(rightBelowAdjacentStyle)) {
                endY += separatorH;
            }
        }

        // Single-width styles fill one unit at x, and wide styles start one unit to the left.
        // Style 5 spans three units; style 6 fills both outer units solid and the middle with
        // pattern 1. Style 7 is half a unit wide (at least one pixel) and one pixel shorter, and
        // unlisted styles draw nothing.
        int hh = endY - startY + 1;
        switch (associatedStyle) {
            case -1:
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
            case 13:
                canvas.fillRect(x, startY, separatorW, hh);
                break;
            case 2:
            case 8:
            case 10:
            case 12:
                canvas.fillRect(x - separatorW, startY, 2 * separatorW, hh);
                break;
            case 5:
                canvas.fillRect(x - separatorW, startY, 3 * separatorW, hh);
                break;
            case 6:
                canvas.fillRect(x - separatorW, startY, separatorW, hh);
                canvas.fillRect(x + separatorW, startY, separatorW, hh);
                canvas.fillPattern(x, startY, separatorW, hh, 1);
                break;
            case 7:
                canvas.fillRect(x, startY, separatorW <= 2 ? 1 : separatorW / 2, endY - startY);
        }

    }

    /**
     * Chooses a pen resource from the style and direction and sets it on the canvas with the
     * color. It returns false when the color equals 1, and the caller then draws nothing. Style 7
     * keeps resource 1 on canvases whose horizontal dpi is above 120.
     */
    private boolean selectPen(Canvas canvas, int style, int color, boolean horizontal) {
        byte resource = 1;
        int line = 1;
        switch (style) {
            case 3:
            case 8:
                resource = (byte) (horizontal ? 5 : 6);
                break;
            case 4:
                resource = (byte) (horizontal ? 31 : 30);
                break;
            case 7:
                if (canvas.getDpiX() <= 120) {
                    resource = 2;
                }
                break;
            case 13:
                resource = (byte) (horizontal ? 34 : 35);
        }

        canvas.setPenColor(resource, color, line);
        return color != line;
    }

    /**
     * Heaviest first: 5 (6), 6 (5), 2/8/10/12 (4), 1/3/4/9/11/13 (3), 7 (2), -1 (1); any other
     * style, including 0, weighs 0. Weight decides which style a grid slot keeps and which run
     * owns a junction.
     */
    private static final int styleWeight(int style) {
        int weight = 0;
        switch (style) {
            case -1:
                weight = 1;
                break;
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
            case 13:
                weight = 3;
                break;
            case 2:
            case 8:
            case 10:
            case 12:
                weight = 4;
                break;
            case 5:
                weight = 6;
                break;
            case 6:
                weight = 5;
                break;
            case 7:
                weight = 2;
        }

        return weight;
    }

    // visible borders rank by palette index, negative styles above empty ones
    private final int borderPriority(int style, int color) {
        // Example: resolved indices 8 and 10 give -8 and -10, so the color at index 8 ranks
        // higher. Style 0 gets Integer.MIN_VALUE, and negative styles get -2^30.
        return style > 0 ? -this.palette.resolveColorIndex(color) : (style >= 0 ? Integer.MIN_VALUE : -1073741824);
    }

    /**
     * Horizontal-line counterpart of drawHorizontalRun: it draws the run along y from startX to
     * endX, with the same parameter roles. Style 6 gets its own layout, in which each of the three
     * strokes has its own start and end.
     */
    private void drawVerticalRun(Canvas canvas, int y, int startX, int endX, int associatedStyle, int associatedColor, int leftAdjacentStyle, int leftAdjacentColor, int leftAboveAdjacentStyle, int leftAboveAdjacentColor, int rightAboveAdjacentStyle, int rightAboveAdjacentColor, int rightAdjacentStyle, int rightAdjacentColor, int leftBelowAdjacentStyle, int leftBelowAdjacentColor, int rightBelowAdjacentStyle, int rightBelowAdjacentColor) {
        if (!this.selectPen(canvas, associatedStyle, associatedColor, false)) {
            return;
        }
        int separatorW = this.unit;
        int separatorH = this.thickness;
        int associatedPriority = this.borderPriority(associatedStyle, associatedColor);
        int leftAdjacentPriority = this.borderPriority(leftAdjacentStyle, leftAdjacentColor);
        int leftAboveAdjacentPriority = this.borderPriority(leftAboveAdjacentStyle, leftAboveAdjacentColor);
        int rightAboveAdjacentPriority = this.borderPriority(rightAboveAdjacentStyle, rightAboveAdjacentColor);
        int rightAdjacentPriority = this.borderPriority(rightAdjacentStyle, rightAdjacentColor);
        int leftBelowAdjacentPriority = this.borderPriority(leftBelowAdjacentStyle, leftBelowAdjacentColor);
        int rightBelowAdjacentPriority = this.borderPriority(rightBelowAdjacentStyle, rightBelowAdjacentColor);
        int associatedWeight = styleWeight(associatedStyle);
        int leftAdjacentWeight = styleWeight(leftAdjacentStyle);
        int rightAdjacentWeight = styleWeight(rightAdjacentStyle);
        // Upper stroke at y - thickness, lower at y + thickness, middle at y. At a junction, the
        // upper ends follow the crossing line on the left-above or left-below side, and the lower
        // ends follow the right side.
        if (associatedStyle == 6) {
            // double line: two solid strokes around a patterned middle
            int upperStart = startX;
            int middleStart = startX;
            int lowerStart = startX;
            int upperEnd = endX;
            int middleEnd = endX;
            int lowerEnd = endX;
            // When the line before is also double, each outer stroke meets its matching stroke
            // there. If its crossing line is double too, it moves in one unit only when that
            // crossing ranks higher. Otherwise it reaches back two units when this run outranks
            // the previous line, and starts one unit in when it does not.
            if (leftAdjacentStyle == 6) {
                if (leftAboveAdjacentStyle == 6) {
                    if (leftAboveAdjacentPriority > associatedPriority) {
                        upperStart += separatorW;
                    }
                } else if (associatedPriority > leftAdjacentPriority) {
                    upperStart -= 2 * separatorW;
                } else {
                    upperStart += separatorW;
                }

                if (rightAboveAdjacentStyle == 6) {
                    if (rightAboveAdjacentPriority > associatedPriority) {
                        lowerStart += separatorW;
                    }
                } else if (associatedPriority > leftAdjacentPriority) {
                    lowerStart -= 2 * separatorW;
                } else {
                    lowerStart += separatorW;
                }
            } else if (isVisible(leftAboveAdjacentStyle) || isVisible(rightAboveAdjacentStyle)) {
                boolean leftIsDouble = isDouble(leftAboveAdjacentStyle);
                boolean rightIsDouble = isDouble(rightAboveAdjacentStyle);
                if (leftIsDouble | rightIsDouble) {
                    if (!leftIsDouble) {
                        upperStart -= separatorW;
                        if (associatedPriority > rightAboveAdjacentPriority) {
                            upperStart -= separatorW;
                        }
                    } else if (!rightIsDouble) {
                        lowerStart -= separatorW;
                        if (associatedPriority > leftAboveAdjacentPriority) {
                            lowerStart -= separatorW;
                        }
                    } else {
                        if (associatedPriority < leftAboveAdjacentPriority) {
                            upperStart += separatorW;
                        }

                        if (associatedPriority < rightAboveAdjacentPriority) {
                            lowerStart += separatorW;
                        }
                    }
                } else {
                    upperStart += separatorW;
                    lowerStart += separatorW;
                    middleStart += separatorW;
                }
            }

            // When the next line is double, the outer stroke ends mirror the start rules. When no
            // crossing below is accepted by isDashed, any non-zero crossing style pulls all three
            // ends back one unit.
            if (rightAdjacentStyle == 6) {
                if (leftBelowAdjacentStyle == 6) {
                    upperEnd -= separatorW;
                    if (leftBelowAdjacentPriority > associatedPriority) {
                        upperEnd -= separatorW;
                    }
                } else if (associatedPriority >= rightAdjacentPriority) {
                    upperEnd += separatorW;
                } else {
                    upperEnd -= 2 * separatorW;
                }

                if (rightBelowAdjacentStyle == 6) {
                    lowerEnd -= separatorW;
                    if (rightBelowAdjacentPriority > associatedPriority) {
                        lowerEnd -= separatorW;
                    }
                } else if (associatedPriority >= rightAdjacentPriority) {
                    lowerEnd += separatorW;
                } else {
                    lowerEnd -= 2 * separatorW;
                }
            } else if (!isVisible(leftBelowAdjacentStyle) && !isVisible(rightBelowAdjacentStyle)) {
                if ((leftBelowAdjacentStyle | rightBelowAdjacentStyle) != 0) {
                    upperEnd -= separatorW;
                    lowerEnd -= separatorW;
                    middleEnd -= separatorW;
                }
            } else {
                boolean leftBorderIsDouble = isDouble(leftBelowAdjacentStyle);
                boolean rightBorderIsDouble = isDouble(rightBelowAdjacentStyle);
                // With one double crossing, the stroke on its side stops two units short, and both
                // outer strokes win back a unit when this run outranks it. With both double, each
                // outer stroke stops one unit short, or two behind a higher-ranking crossing; with
                // neither, all three stop two units short.
                if (leftBorderIsDouble | rightBorderIsDouble) {
                    if (!leftBorderIsDouble) {
                        lowerEnd -= 2 * separatorW;
                        if (associatedPriority > rightBelowAdjacentPriority) {
                            upperEnd += separatorW;
                            lowerEnd += separatorW;
                        }
                    } else if (!rightBorderIsDouble) {
                        upperEnd -= 2 * separatorW;
                        if (associatedPriority > leftBelowAdjacentPriority) {
                            upperEnd += separatorW;
                            lowerEnd += separatorW;
                        }
                    } else {
                        upperEnd -= separatorW;
                        lowerEnd -= separatorW;
                        if (associatedPriority < leftBelowAdjacentPriority) {
                            upperEnd -= separatorW;
                        }

                        if (associatedPriority < rightBelowAdjacentPriority) {
                            lowerEnd -= separatorW;
                        }
                    }
                } else {
                    upperEnd -= 2 * separatorW;
                    lowerEnd -= 2 * separatorW;
                    middleEnd -= 2 * separatorW;
                }
            }

            // Lengths are end minus start plus one, because both ends are inclusive pixels.
            canvas.fillRect(upperStart, y - separatorH, upperEnd - upperStart + 1, separatorH);
            canvas.fillRect(lowerStart, y + separatorH, lowerEnd - lowerStart + 1, separatorH);
            canvas.fillPattern(middleStart, y, middleEnd - middleStart + 1, separatorH, 1);
        } else {
            // startOut covers the start junction, plus a wide crossing's extra unit; startIn
            // begins past the junction, plus past a thick crossing. endIn and endOut are the same
            // two choices at the end junction.
            int startOut = startX - separatorW;
            if (isWide(leftAboveAdjacentStyle) || isWide(rightAboveAdjacentStyle)) {
                startOut -= separatorW;
            }

            int startIn = startX;
            if (isThick(leftAboveAdjacentStyle) || isThick(rightAboveAdjacentStyle)) {
                startIn += separatorW;
            }

            int endIn = endX - separatorW;
            if (isWide(leftBelowAdjacentStyle) || isWide(rightBelowAdjacentStyle)) {
                endIn -= separatorW;
            }

            int endOut = endX;
            if (isThick(leftBelowAdjacentStyle) || isThick(rightBelowAdjacentStyle)) {
                endOut += separatorW;
            }

            int runStart = startOut;
            // The run begins inside when the line before outweighs it or ties with higher
            // priority, when both crossings above are double, or when a non-double crossing above
            // ranks higher. The end uses the same test against the next line and the crossings
            // below.
            if (leftAdjacentWeight > associatedWeight || leftAdjacentWeight == associatedWeight && leftAdjacentPriority > associatedPriority || isDouble(leftAboveAdjacentStyle) && isDouble(rightAboveAdjacentStyle) || !isDouble(leftAboveAdjacentStyle) && leftAboveAdjacentPriority > associatedPriority || !isDouble(rightAboveAdjacentStyle) && rightAboveAdjacentPriority > associatedPriority) {
                runStart = startIn;
            }

            int runEnd = endOut;
            if (rightAdjacentWeight > associatedWeight || rightAdjacentWeight == associatedWeight && rightAdjacentPriority > associatedPriority || isDouble(leftBelowAdjacentStyle) && isDouble(rightBelowAdjacentStyle) || !isDouble(leftBelowAdjacentStyle) && leftBelowAdjacentPriority > associatedPriority || !isDouble(rightBelowAdjacentStyle) && rightBelowAdjacentPriority > associatedPriority) {
                runEnd = endIn;
            }

            int runLength = runEnd - runStart + 1;
            // Wide styles fill two units from y - thickness and style 5 fills three; style 7 is
            // half a unit tall, at least one pixel, and unlisted styles draw nothing.
            switch (associatedStyle) {
                case -1:
                case 1:
                case 3:
                case 4:
                case 9:
                case 11:
                case 13:
                    canvas.fillRect(runStart, y, runLength, separatorH);
                    break;
                case 2:
                case 8:
                case 10:
                case 12:
                    canvas.fillRect(runStart, y - separatorH, runLength, 2 * separatorH);
                    break;
                case 5:
                    canvas.fillRect(runStart, y - separatorH, runLength, 3 * separatorH);
                    break;
                case 7:
                    canvas.fillRect(runStart, y, runLength, separatorH <= 2 ? 1 : separatorH / 2);
            }
        }

    }
}
