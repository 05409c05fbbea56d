/*
 * Converts a sheet's rows, columns, cells and drawing objects into drawing calls on a Canvas. Two
 * AxisLayout objects map sheet indices to pixel segments, and a BorderRenderer grid gathers border
 * lines before they are painted. A caller runs init, then setPainter and setBounds, then
 * paintRegion. paintRegion brings the axes and shapes up to date through refreshPending, then
 * draws gutters, headers and four cell blocks for the frozen and scrolling panes, each painted row
 * by row by paintCellRange. The same axes convert cell positions with fractional offsets to and
 * from pixels for shapes and range queries, and shape components live in a ShapeNode list that is
 * rebuilt and partly reused.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellRecord;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.FormulaWriter;
import app.format.BorderRenderer;
import app.format.BorderSpec;
import app.format.Margins;
import app.format.Canvas;
import app.format.CellFormat;
import app.format.Fill;
import app.format.FontTable;
import app.format.LongRange;
import app.format.Palette;
import app.format.Point2;
import app.format.Rectangle2;
import app.format.Style;

/*
 * Renders the visible part of a sheet: headers, outline gutters,
 * grid lines, cell backgrounds, borders, cell text and shapes.
 */
class CellGridView extends BaseValue {
	int resolutionX;
	int resolutionY;
	/**
	 * updateMetrics sets headerWidth and headerHeight to the horizontal and vertical resolution
	 * scaled by the zoom percent, rounded half up. For example, 96 dpi at 150 % gives
	 * (96*150+50)/100 = 144. init resets headerWidth to 0, and setPainter treats 0 as "metrics not
	 * computed yet".
	 */
	int headerWidth;
	int headerHeight;
	/**
	 * Line and padding units in pixels. All four are 1 unless isCompact, in which case
	 * updateMetrics derives them from the scaled resolution. For example, 192 gives unit
	 * (192+36)/72 = 3 and minimum unit (192+72)/144 = 1, and 96 gives 1 and 1.
	 */
	int unitWidth;
	int unitHeight;
	int minUnitWidth;
	int minUnitHeight;
	Workbook book;
	AxisMetrics sheet;
	ObjectProperties renderConfig;
	WindowSettings viewOptions;
	SheetView host;
	Palette layoutMetrics;
	ShapeNode shapes;
	/**
	 * When true, cell and header fills are skipped and header and cell text colours are forced to
	 * colour index 4.
	 */
	boolean suppressText;
	/**
	 * Set by markShapesDirty and cleared at the end of updateShapes and layoutShapes. In the
	 * non-editable mode, refreshPending uses it to decide whether the shape list is rebuilt.
	 */
	boolean shapesDirty;
	boolean extendGridLines;
	boolean showColumnHeaders;
	boolean showRowHeaders;
	boolean designMode;
	/**
	 * Polled inside the painting loops. Once set, paintRegion, paintBlock and paintCellRange
	 * return early and leave the region partly drawn.
	 */
	boolean cancelled;
	boolean visible = true;
	/**
	 * Zoom percent read from renderConfig in init. It drives the header metrics, the font size
	 * passed to the canvas and the scale given to each shape node.
	 */
	int scale;
	/**
	 * Pixel rectangle of the view as set by setBounds. updateShapes also hands it to each object's
	 * updateSS and reads it back as that object's rectangle.
	 */
	Margins bounds;
	SizeTable rowLayout;
	SizeTable colLayout;
	/**
	 * In these axes, each segment's firstCol holds the sheet index, and firstRow and lastRow hold
	 * its first and last pixel, for both rows and columns.
	 */
	AxisLayout rowAxis;
	AxisLayout colAxis;
	Canvas painter;
	/**
	 * Shared scratch buffer for header labels, outline level numbers and cell text. Every user
	 * resets or clears it before filling it, because the previous caller's content is still
	 * inside.
	 */
	FormulaWriter textBuffer;
	/**
	 * Output of AxisLayout.prepareRange: the first and last visible segment and the pixel extent
	 * they span.
	 */
	RangeBounds drawState;
	ObjectCursor shapeIterator;
	/**
	 * Reusable list of PoolNodes. poolHead is the first node, poolTail the last one filled in the
	 * current pass, and poolCursor the next node to overwrite. paintOverflowText rewinds
	 * poolCursor to poolHead so the nodes are refilled without new allocation.
	 */
	PoolNode poolHead;
	PoolNode poolTail;
	PoolNode poolCursor;
	private app.ui.Palette hostObserver;
	/**
	 * Scratch rectangles and sizes that the painting methods overwrite on every call. Their
	 * contents carry no meaning from one call to the next.
	 */
	private Margins tmpRect = new Margins();
	private Margins cellRect = new Margins();
	private LongRange textMetrics = new LongRange();
	private LongRange textSize = new LongRange();
	private Margins spanRect = new Margins();
	private Margins textRect = new Margins();
	Margins shapeBounds = new Margins();
	Margins shapeClip = new Margins();
	Margins cellBounds = new Margins();
	private Margins labelRect = new Margins();
	BorderRenderer borders;
	FontTable measurer;
	ShapeOverlay shapeOverlay;
	/**
	 * Font for the outline level numbers. paintHeaders divides its size by the zoom for any scale
	 * other than 100.
	 */
	static Style DEFAULT_FONT = new Style((ThreadContext) null, "SansSerif", 140, false, false);

	/**
	 * Only helper objects are created here. sheet, book and painter stay null until init and
	 * setPainter run, and both must precede painting.
	 */
	CellGridView() {
		rowLayout = new SizeTable();
		colLayout = new SizeTable();
		rowAxis = new AxisLayout();
		colAxis = new AxisLayout();
		bounds = new Margins();
		textBuffer = new FormulaWriter();
		drawState = new RangeBounds();
		shapeIterator = new ObjectCursor();
		borders = new BorderRenderer();
		shapeOverlay = new ShapeOverlay(this);
	}

	/**
	 * Moves from a segment's start pixel into the segment by offset/scaleFactor of its size,
	 * rounded half up. For example, size 20, offset 128 and scale 256 give (2560+128)/256 = 10, so
	 * the result is start+10.
	 */
	private final int scaleCoord(AxisLayout axis, int index, short offset, int start, short scaleFactor) {
		return start + (axis.getSizes().sizeAt(index) * offset + scaleFactor / 2) / scaleFactor;
	}

	/**
	 * Has two modes. In the editing mode, stale axes are laid out and their frozen edge cleared,
	 * the overlay reports whether to render, and shapes are rebuilt with updateShapes on every
	 * call. Otherwise, any axis that needed layout makes the result true, and shapes are rebuilt
	 * only when marked dirty.
	 */
	final boolean refreshPending() {
		boolean requireRender = false;
		if (isEditable()) {
			if (rowAxis.needsUpdate()) {
				rowAxis.layout();
				// With frozenEnd at 0, range checks against the frozen edge, such as those in
				// computeVisibleRect, start from pixel 0.
				rowAxis.frozenEnd = 0;
			}
			if (colAxis.needsUpdate()) {
				colAxis.layout();
				colAxis.frozenEnd = 0;
			}
			requireRender = shapeOverlay.refreshPending();
			updateShapes();
		} else {
			if (rowAxis.needsUpdate()) {
				rowAxis.layout();
				requireRender = true;
			}
			if (colAxis.needsUpdate()) {
				colAxis.layout();
				requireRender = true;
			}
			redrawIfFrozen();
		}
		return requireRender;
	}

	private final void redrawIfFrozen() {
		if (isShapesDirty()) {
			layoutShapes();
		}
	}

	/*
	 * When ignoreFrozenColumns is false, formula cells are only collected into the pool;
	 * otherwise the areas covered by text that spills across cells are filled on the view.
	 */
	final void paintOverflowText(SheetView view, boolean ignoreFrozenColumns, boolean ignoreFrozenRows, boolean drawClippedColumns) {
		if (isEditable()) {
			return;
		}
		// setBounds copies the view's left and top into initialIndex and its right and bottom into
		// pixelLimit. An empty view therefore skips the whole walk.
		if (rowAxis.initialIndex < rowAxis.pixelLimit && colAxis.initialIndex < colAxis.pixelLimit) {
			PoolNode node = poolHead;
			poolCursor = poolHead;
			poolTail = null;
			// prepareRange fills drawState with the visible segments of each axis. The upper index
			// passed is the same limit that init gives the row axis.
			rowAxis.prepareRange(drawState, 0, 1073741823, ignoreFrozenRows);
			int startRow = drawState.firstItem;
			int endRow = drawState.lastItem;
			int lastRowIndex = sheet.size - 1;
			colAxis.prepareRange(drawState, 0, 1073741823, drawClippedColumns);
			int startX = drawState.startPos;
			int endX = drawState.endPos;
			int startCol = drawState.firstItem;
			int endCol = drawState.lastItem;
			// The same row walk serves both passes. It must visit cells in the same order in both,
			// because the compare pass steps node along the pool as the collect pass filled it.
			for (int row = startRow; row <= endRow; row++) {
				int r = rowAxis.segments[row].firstCol;
				// Ends the walk at the first segment whose sheet row lies beyond the last stored
				// row.
				if (r > lastRowIndex) {
					break;
				}
				CellRowRange rowRange = r >= sheet.size ? null : sheet.rows[r];
				if (rowRange != null) {
					int lastCell = rowRange.size - 1;
					if (lastCell >= 0) {
						boolean draw = false;
						boolean spanning = false;
						int left = startX;
						int right = 0;
						for (int col = startCol; col <= endCol; col++) {
							int c = colAxis.segments[col].firstCol;
							int textCol = c;
							CellRef2 cell = c >= rowRange.size ? null : rowRange.cells[c];
							scanLeft: {
								// At the first visible column, an empty cell (null, or type 0
								// without the 0x1000 bit) may be covered by text from further
								// left. The scan steps left over empty and zero-width columns to
								// the nearest filled cell and takes it only if its format spills
								// right. The start is capped at lastCell+1: with c = 50 and
								// lastCell = 10, the first cell checked is 10.
								if ((cell == null || cell.type == 0 && (cell.styleIndex & 0x1000) == 0) && col == startCol) {
									cell = null;
									if (textCol > lastCell + 1) {
										textCol = lastCell + 1;
									}
									CellRef2 other;
									do {
										if (--textCol < 0) {
											break scanLeft;
										}
										other = textCol >= rowRange.size ? null : rowRange.cells[textCol];
									} while (other == null || other.type == 0 && (other.styleIndex & 0x1000) == 0 || colLayout.sizeAt(textCol) == 0);
									if (book.formatOf(other).spillsRight()) {
										cell = other;
									}
								}
							}
							scanRight: {
								// Mirrors the left scan at the last visible column, taking the
								// nearest filled cell to the right when its format spills left.
								if ((cell == null || cell.type == 0 && (cell.styleIndex & 0x1000) == 0) && col == endCol) {
									cell = null;
									textCol = c;
									CellRef2 other;
									do {
										if (++textCol > lastCell) {
											break scanRight;
										}
										other = textCol >= rowRange.size ? null : rowRange.cells[textCol];
									} while (other == null || other.type == 0 && (other.styleIndex & 0x1000) == 0 || colLayout.sizeAt(textCol) == 0);
									if (book.formatOf(other).spillsLeft()) {
										cell = other;
									}
								}
							}
							if (cell != null) {
								CellRef2 formulaCell = (cell.styleIndex & 0x1000) == 0 ? null : cell;
								// In the collect pass, cells with the 0x1000 bit, including ones
								// found by the scans, are stored in pool order, and no area is
								// marked.
								if (!ignoreFrozenColumns) {
									if (formulaCell != null) {
										addToPool(formulaCell);
									}
								} else {
									CellFormatRecord format = book.formatOf(cell);
									boolean test = false;
									if (formulaCell != null) {
										// In the compare pass, the stored node is compared with
										// the current cell. Where they differ and neither is type
										// 2 nor alignment 6, only the cell's own column is marked.
										// Otherwise the change is treated as spanning and keeps
										// extending the region until a format that does not spill
										// right.
										if (!node.item.sameAs(formulaCell)) {
											if (node.item.type != 2 && formulaCell.type != 2 && format.horizontalAlignment != 6) {
												if (textCol == c) {
													test = true;
													spanning = false;
												}
											} else {
												spanning = true;
												test = true;
											}
										}
										node = node.next;
									}
									if (test) {
										if (spanning) {
											if (!draw && !format.spillsLeft()) {
												left = colAxis.segments[col].firstRow;
											}
											if (!format.spillsRight()) {
												right = colAxis.segments[col].lastRow + 1;
												spanning = false;
											}
										} else {
											if (!draw) {
												left = colAxis.segments[col].firstRow;
											}
											right = colAxis.segments[col].lastRow + 1;
										}
										draw = true;
									} else if (cell.type != 0) {
										if (spanning) {
											right = colAxis.segments[col].firstRow;
											spanning = false;
										} else if (!draw) {
											left = colAxis.segments[col].lastRow + 1;
										}
									}
								}
							}
							if (c >= lastCell) {
								break;
							}
						}
						// A span still open at the last column runs to the right edge of the
						// visible columns.
						if (spanning) {
							right = endX + 1;
						}
						if (draw) {
							int top = rowAxis.segments[row].firstRow;
							// Segment pixels are inclusive, so the width adds one. The height
							// spans from the row's top to one past its last pixel plus one more.
							view.setRect(left, top, right - left + 1, rowAxis.segments[row].lastRow - top + 2);
						}
					}
				}
			}
		}
	}

	final void clearShapes() {
		disposeShapes(shapes);
		shapes = null;
	}

	/**
	 * next is read first so the walk can go on after the node is detached and removed from its
	 * object.
	 */
	private final void disposeShapes(ShapeNode node) {
		ShapeNode next;
		for (; node != null; node = next) {
			next = node.next;
			node.detach();
			node.object.removeHandle(node);
		}
	}

	/**
	 * Shared by the corner cell, header cells, outline level boxes and marker buttons. A patterned
	 * format gets fillSolid. Otherwise, outside compact mode, it draws a one-pixel line along the
	 * bottom and right edges (index 74 when state is nonzero, else 72) and fills the rest (77 or
	 * 2). Then come the borders and the label.
	 */
	private final void fillCellBackground(CellFormatRecord format, CharBuffer text, int startX, int startY, int endX1, int endY1, int state) {
		boolean active = state != 0;
		if (format.patternType != 0) {
			fillSolid(startX, startY, endX1, endY1, format);
		} else if (!isCompact()) {
			byte color = (byte) (active ? 74 : 72);
			painter.fillRect(startX, endY1, endX1 - startX + 1, 1, color);
			painter.fillRect(endX1, startY, 1, endY1 - startY, color);
			// The edge lines take the last row and column, so the inner fill, borders and label
			// stop one pixel short. For example, a box from 10,5 to 20,15 gets lines at y = 15 and
			// x = 20, then an inner fill from 10,5 to 19,14.
			endX1--;
			endY1--;
			painter.fillRect(startX, startY, endX1 - startX + 1, endY1 - startY + 1, active ? 77 : 2);
		}
		format.borders.drawBorders(painter, startX, startY, endX1, endY1, true, true);
		if (text.length() > 0) {
			int align = 1;
			// Horizontal codes 0, 2, 4 and 6 map to flag 2, code 3 to flag 4, and anything else to
			// 1. Vertical code 1 adds 0x20, code 2 adds 0x40, and others add 0x10. The same
			// vertical flags are used for wrapped cell text in paintCellRange.
			switch (format.horizontalAlignment) {
				case 0:
				case 2:
				case 4:
				case 6:
					align = 2;
					break;
				case 3:
					align = 4;
					break;
				default:
					break;
			}
			int flags;
			switch (format.verticalAlignment) {
				case 1:
					flags = align | 0x20;
					break;
				case 2:
					flags = align | 0x40;
					break;
				default:
					flags = align | 0x10;
					break;
			}
			// Word wrap, or any newline in the label, sets 0x100, the same flag paintCellRange
			// sets for wrapped cell text.
			if (format.wordWrap || text.indexOf(0, '\n') != -1) {
				flags |= 0x100;
			}
			// The label has the whole height inside the box, as a cell's text has; a pixel kept off its
			// top and bottom would not shrink with the zoom and would cut the label at 50 %.
			labelRect.set(startX + 1, startY, endX1, endY1 + 1);
			painter.drawText(text, labelRect, flags);
		}
	}

	/**
	 * Both corners are inclusive, so width and height add one. For example, 10..19 gives a width
	 * of 10.
	 */
	private final void fillSolid(int startX, int startY, int endX1, int endY1, CellFormatRecord format) {
		int width = endX1 - startX + 1;
		int height = endY1 - startY + 1;
		if (format.patternType != 0) {
			painter.setPenColor(format.patternType, format.patternColor, format.patternBackground);
			painter.fillRect(startX, startY, width, height);
		} else {
			painter.fillRect(startX, startY, width, height, renderConfig.getBackColorIndex());
		}
	}

	private final ShapeNode findShapeFor(ShapeNode node, GRObject object) {
		for (; node != null && node.object != object; node = node.next) {}
		return node;
	}

	final ShapeNode findShape(GRObject object) {
		return findShapeFor(shapes, object);
	}

	/**
	 * Matches by reference identity, not equals, so only the exact object given to the node is
	 * found.
	 */
	final ShapeNode findShapeByRef(Object format) {
		ShapeNode node;
		for (node = shapes; node != null && node.ref != format; node = node.next) {}
		return node;
	}

	public final app.ui.Palette getHostObserver() {
		return hostObserver;
	}

	/**
	 * A hidden column axis reports its maxIndex, and a shown one reports frozenStart.
	 */
	final int getColAxisExtent() {
		if (colAxis.hidden) {
			return colAxis.maxIndex;
		}
		return colAxis.frozenStart;
	}

	private final boolean isShapesDirty() {
		return shapesDirty;
	}

	/**
	 * The column axis is adjusted only if the row axis accepts its range. On failure, out keeps
	 * its old values and the method returns false.
	 */
	final boolean computeRangeRect(int firstRow, int firstCol, int lastRow, int lastCol, Margins out, boolean includeHidden, boolean includeLocked) {
		if (rowAxis.adjustRange(firstRow, lastRow, includeHidden) && colAxis.adjustRange(firstCol, lastCol, includeLocked)) {
			out.set(colAxis.rangeStart, rowAxis.rangeStart, colAxis.rangeEnd, rowAxis.rangeEnd);
			return true;
		}
		return false;
	}

	private final boolean isExtendGridLines() {
		return extendGridLines;
	}

	/**
	 * Returns the top-left box that paintRegion fills with the corner cell: columns and rows from
	 * startOffset to endBeforeFirst. The result is true only when that box has positive width and
	 * height.
	 */
	final boolean getVisibleBounds(Margins out) {
		out.left = colAxis.startOffset;
		out.right = colAxis.endBeforeFirst;
		out.top = rowAxis.startOffset;
		out.bottom = rowAxis.endBeforeFirst;
		return out.right > out.left && out.bottom > out.top;
	}

	/**
	 * Returns the strip where paintRegion draws row headers: columns in the header range, rows
	 * from endBeforeFirst to the end of the rows.
	 */
	final boolean getFrozenBounds(Margins out) {
		out.left = colAxis.startOffset;
		out.right = colAxis.endBeforeFirst;
		out.top = rowAxis.endBeforeFirst;
		out.bottom = rowAxis.endOffset;
		return out.right > out.left && out.bottom > out.top;
	}

	/**
	 * Returns the strip where paintRegion draws column headers: columns after the row-header area,
	 * rows in the header range.
	 */
	final boolean getHeaderBounds(Margins out) {
		out.left = colAxis.endBeforeFirst;
		out.right = colAxis.endOffset;
		out.top = rowAxis.startOffset;
		out.bottom = rowAxis.endBeforeFirst;
		return out.right > out.left && out.bottom > out.top;
	}

	/**
	 * Each axis writes its part of pt. Note that col goes to the column axis although it is the
	 * first parameter.
	 */
	final void setRangeSize(int col, int row, GridPoint pt, boolean ignoreHiddenRows, boolean ignoreHiddenCols) {
		rowAxis.lookupSegment(row, pt, ignoreHiddenRows);
		colAxis.lookupSegment(col, pt, ignoreHiddenCols);
	}

	final int getRowAxisExtent() {
		if (rowAxis.hidden) {
			return rowAxis.maxIndex;
		}
		return rowAxis.frozenStart;
	}

	final void markDirty() {
		colAxis.unbounded = true;
		rowAxis.unbounded = true;
	}

	/**
	 * Design mode reads the grid and heading switches from the sheet's design settings, and
	 * otherwise from renderConfig. The first painter after init triggers updateMetrics, which
	 * needs the painter's resolution.
	 */
	final void setPainter(Canvas canvas) {
		BaseValue source = designMode ? sheet.getDesignSettings() : renderConfig;
		extendGridLines = ((ObjectProperties) source).isShowGridLines();
		showRowHeaders = ((ObjectProperties) source).isShowRowHeading();
		showColumnHeaders = ((ObjectProperties) source).isShowColHeading();
		painter = canvas;
		if (headerWidth == 0) {
			updateMetrics();
		}
	}

	/**
	 * The axes must be initialised before setSpan and requestRefresh use them. The row limit
	 * 1073741823 and the column limit 32767 set here reappear as scan limits in fillBorderRowNext,
	 * fillBorderColumnNext and the alignment-6 search. Without a painter yet, headerWidth stays 0,
	 * so setPainter computes the metrics later.
	 */
	final void init(AxisMetrics table, WindowSettings options, ObjectProperties config, SheetView view, app.ui.Palette observer, boolean scrollable, boolean design) {
		sheet = table;
		book = table.getWorkbook();
		viewOptions = options;
		renderConfig = config;
		host = view;
		hostObserver = observer;
		layoutMetrics = book.getPalette();
		rowAxis.init(this, true, scrollable, 1073741823, design);
		colAxis.init(this, false, scrollable, 32767, design);
		unitWidth = 1;
		unitHeight = 1;
		minUnitWidth = 1;
		minUnitHeight = 1;
		designMode = design;
		shapesDirty = false;
		suppressText = false;
		colAxis.setSpan(renderConfig.getFixedCol(), renderConfig.getFixedCols());
		rowAxis.setSpan(renderConfig.getFixedRow(), renderConfig.getFixedRows());
		colAxis.requestRefresh(renderConfig.scrollLeft);
		rowAxis.requestRefresh(renderConfig.scrollTop);
		scale = renderConfig.getViewScale();
		headerWidth = 0;
		if (painter != null) {
			updateMetrics();
		}
	}

	final void resetLayout() {
		shapeOverlay.reset();
		rowAxis.refreshIfNeeded();
		colAxis.refreshIfNeeded();
	}

	final void markShapesDirty() {
		shapesDirty = true;
	}

	/**
	 * Compact mode is taken from the row axis alone. It changes the unit sizes, the clipping
	 * margins, the edge lines of header cells, the grid pen and where shapes are drawn.
	 */
	final boolean isCompact() {
		return rowAxis.isHidden();
	}

	private final boolean isColumnHeadersShown() {
		return showColumnHeaders;
	}

	private final boolean isRowHeadersShown() {
		return showRowHeaders;
	}

	/**
	 * Pixel positions outside ±32000 make layoutShapes drop the shape.
	 */
	private final boolean isInRange(int x) {
		return x >= -32000 && x <= 32000;
	}

	private final boolean hasContent(CellRef2 cell) {
		return cell != null && cell.type != 0;
	}

	/**
	 * Used in the editing mode. Each visible, undrawn object not named "delete" (any case) gets a
	 * node sized by updateSS. The new list is built by prepending, so it ends up in reverse object
	 * order. An old node is reused only when it is the tail of the remaining old list and belongs
	 * to the same object. With an unchanged order, every node is reused. At the first mismatch,
	 * all remaining old nodes are disposed.
	 */
	private final void updateShapes() {
		ShapeNode oldObj = shapes;
		shapes = null;
		try {
			if (shapeIterator.begin(sheet.objects)) {
				do {
					if (shapeIterator.current.visible && !shapeIterator.current.isDrawn()) {
						String name = shapeIterator.current.getName();
						if (name == null || !name.equalsIgnoreCase("delete")) {
							shapeIterator.current.updateSS(this, bounds);
							ShapeNode prev = null;
							ShapeNode current = oldObj;
							while (current != null) {
								if (current.object != shapeIterator.current || current.next != null) {
									prev = current;
									current = current.next;
									continue;
								}
								/* unlink the reused node so it is not disposed below */
								if (prev != null) {
									prev.next = null;
								} else {
									oldObj = null;
								}
								break;
							}
							if (current != null) {
								current.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
							} else {
								// From here on no old node can match, so the rest of the old list
								// is disposed at once, and each following object gets a new
								// handle.
								if (oldObj != null) {
									disposeShapes(oldObj);
									oldObj = null;
								}
								current = shapeIterator.current.newHandle(this, bounds.left, bounds.top, bounds.right, bounds.bottom);
							}
							current.setScale(scale);
							current.bounds.copy(bounds);
							current.next = shapes;
							shapes = current;
						}
					}
				} while (shapeIterator.next());
			}
		} catch (OutOfMemoryError err) {
		}
		// An OutOfMemoryError ends the walk early. Nodes already built stay in shapes, and
		// unreused old nodes are still disposed before restacking.
		disposeShapes(oldObj);
		stackShapes();
		if (host != null) {
			host.markLayoutDirty();
		}
		shapesDirty = false;
	}

	/**
	 * Used outside editing. Each shape's cell anchor becomes a pixel rectangle, and it is kept
	 * only if its scaled rectangle meets the area right of and below the frozen edges. Nodes are
	 * reused exactly as in updateShapes. The method also reports the last row the host should
	 * cover: at least the sheet size or vertical scroll plus 40, raised to the lowest shape row,
	 * and capped at the axis maximum.
	 */
	final void layoutShapes() {
		ShapeNode oldObj = shapes;
		shapes = null;
		int maxRow = sheet.size;
		if (host != null && maxRow < host.getVerticalScroll()) {
			maxRow = host.getVerticalScroll();
		}
		// For example, sheet.size 100 with a vertical scroll of 130 gives 170, and a shape ending
		// at row 200 then raises it to 200.
		maxRow += 40;
		try {
			if (shapeIterator.begin(sheet.objects)) {
				/* region where shapes can be drawn */
				Margins visibleArea = new Margins(colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1, colAxis.endOffset + 1, rowAxis.endOffset + 1);
				Margins pixelRect = new Margins();
				Margins scaledRect = new Margins();
				do {
					if (shapeIterator.current.visible && !shapeIterator.current.isDrawn()) {
						CellBounds shapeRect = shapeIterator.current.m_pos;
						if (shapeRect.getLastRow() > maxRow) {
							maxRow = shapeRect.getLastRow();
						}
						computeShapeRect(shapeRect.getFirstRow(), shapeRect.leftFrac, shapeRect.getFirstColumn(), shapeRect.topFrac, shapeRect.getLastRow(), shapeRect.rightFrac, shapeRect.getLastColumn(), shapeRect.bottomFrac, pixelRect);
						if (isInRange(pixelRect.left) && isInRange(pixelRect.top) && isInRange(pixelRect.right) && isInRange(pixelRect.bottom)) {
							// computeShapeRect returns inclusive corners, and from here on right
							// and bottom are exclusive.
							pixelRect.right++;
							pixelRect.bottom++;
							/* a shape without visible rows or columns collapses */
							if (pixelRect.height() <= 1 && !rowAxis.hasVisible(shapeRect.getFirstRow(), shapeRect.leftFrac, shapeRect.getLastRow(), shapeRect.rightFrac)) {
								pixelRect.bottom = pixelRect.top;
							}
							if (pixelRect.width() <= 1 && !colAxis.hasVisible(shapeRect.getFirstColumn(), shapeRect.topFrac, shapeRect.getLastColumn(), shapeRect.bottomFrac)) {
								pixelRect.right = pixelRect.left;
							}
							shapeIterator.current.scaleBounds(this, pixelRect, scaledRect);
							if (scaledRect.intersects(visibleArea)) {
								ShapeNode prev = null;
								ShapeNode current = oldObj;
								while (current != null) {
									if (current.object != shapeIterator.current || current.next != null) {
										prev = current;
										current = current.next;
										continue;
									}
									/* unlink the reused node so it is not disposed below */
									if (prev != null) {
										prev.next = null;
									} else {
										oldObj = null;
									}
									break;
								}
								if (current != null) {
									current.setBounds(pixelRect.left, pixelRect.top, pixelRect.right, pixelRect.bottom);
								} else {
									if (oldObj != null) {
										disposeShapes(oldObj);
										oldObj = null;
									}
									current = shapeIterator.current.newHandle(this, pixelRect.left, pixelRect.top, pixelRect.right, pixelRect.bottom);
								}
								current.setScale(scale);
								current.bounds.copy(scaledRect);
								current.next = shapes;
								shapes = current;
							}
						}
					}
				} while (shapeIterator.next());
			}
		} catch (OutOfMemoryError err) {
		}
		disposeShapes(oldObj);
		stackShapes();
		if (host != null) {
			if (maxRow > rowAxis.getMaxIndex()) {
				maxRow = rowAxis.getMaxIndex();
			}
			host.markLayoutDirty();
			// The host is marked dirty only when the row count it should cover actually changed.
			if (host.lastValue != maxRow) {
				host.lastValue = maxRow;
				host.markDirty(false);
			}
		}
		shapesDirty = false;
	}

	/**
	 * Stacks the components of the objects as the sheet orders its objects, the last in front
	 * (bringToFront and sendToBack move an object to the end or the start): Swing paints the later
	 * children of a container first, so each goes to the end in turn, from the front one, under
	 * the view's other children.
	 */
	private final void stackShapes() {
		for (ShapeNode sn = shapes; sn != null; sn = sn.next) {
			java.awt.Container parent = sn.component == null ? null : sn.component.getParent();
			if (parent != null) {
				parent.setComponentZOrder(sn.component, parent.getComponentCount() - 1);
			}
		}
	}

	/**
	 * True when either axis needs layout or the shape list is marked dirty, which are the
	 * conditions refreshPending acts on.
	 */
	final boolean hasPendingChanges() {
		return rowAxis.needsUpdate() || colAxis.needsUpdate() || isShapesDirty();
	}

	final void paintRegion(int startX, int startY, int width, int height) {
		// In the editing mode, the overlay paints the whole area after the refresh, and none of
		// the grid drawing below runs.
		if (isEditable()) {
			refreshPending();
			shapeOverlay.paint(startX, startY, width, height);
		} else {
			refreshPending();
			int endX = startX + width;
			int endY = startY + height;
			// Outside compact mode, the space right of the last column and below the last row is
			// filled with the extra colour before anything else.
			if (!isCompact()) {
				if (colAxis.endOffset + 1 < bounds.right) {
					painter.fillRect(colAxis.endOffset + 1, bounds.top, bounds.right - colAxis.endOffset, bounds.bottom - bounds.top + 1, renderConfig.getExtraColorIndex());
				}
				if (rowAxis.endOffset + 1 < bounds.bottom) {
					painter.fillRect(bounds.left, rowAxis.endOffset + 1, colAxis.endOffset - bounds.left + 3, bounds.bottom - rowAxis.endOffset, renderConfig.getExtraColorIndex());
				}
			}
			// Each gutter and header strip is drawn only when the dirty area reaches it. For
			// example, row headers only when startX is at or left of the header's right edge.
			boolean leftOutlineVisible = colAxis.outlineLevels > 0 && startX < colAxis.outlineEnd;
			boolean topOutlineVisible = rowAxis.outlineLevels > 0 && startY < rowAxis.outlineEnd;
			boolean rowHeadersVisible = isRowHeadersShown() && startX <= colAxis.endBeforeFirst;
			boolean columnHeadersVisible = isColumnHeadersShown() && startY <= rowAxis.endBeforeFirst;
			int startRow = 0;
			int startCol = 0;
			int endRow = rowAxis.segmentTotal - 1;
			int endCol = colAxis.segmentTotal - 1;
			// The border grid needs one more entry than segments in each direction, for the right
			// and bottom edges at endCol+1 and endRow+1.
			borders.resize(endCol + 2, endRow + 2);
			/* find the range of rows and columns touched by the area */
			for (; startRow <= endRow && startY > rowAxis.segments[startRow].lastRow; startRow++) {}
			for (; endRow >= startRow && endY <= rowAxis.segments[endRow].firstRow; endRow--) {}
			for (; startCol <= endCol && startX > colAxis.segments[startCol].lastRow; startCol++) {}
			for (; endCol >= startCol && endX <= colAxis.segments[endCol].firstRow; endCol--) {}
			int lineWidth = unitWidth;
			int lineHeight = unitHeight;
			int topMax = rowAxis.endBeforeFirst;
			int sideMax = colAxis.endBeforeFirst;
			if (leftOutlineVisible) {
				painter.fillRect(colAxis.outlineStart, rowAxis.outlineStart, colAxis.outlineEnd - colAxis.outlineStart - 1, rowAxis.pixelLimit - rowAxis.outlineStart + 1, 2);
				painter.fillRect(colAxis.outlineEnd - 1, rowAxis.outlineStart, 1, rowAxis.pixelLimit - rowAxis.outlineStart + 1, 72);
				painter.fillRect(colAxis.outlineStart, rowAxis.endBeforeFirst, colAxis.outlineEnd - colAxis.outlineStart, 1, 72);
			}
			if (topOutlineVisible) {
				painter.fillRect(colAxis.outlineEnd, rowAxis.outlineStart, colAxis.pixelLimit - colAxis.outlineEnd + 1, rowAxis.outlineEnd - rowAxis.outlineStart - 1, 2);
				painter.fillRect(colAxis.outlineStart, rowAxis.outlineEnd - 1, colAxis.pixelLimit - colAxis.outlineStart + 1, 1, 72);
				painter.fillRect(colAxis.endBeforeFirst, rowAxis.outlineStart, 1, rowAxis.outlineEnd - rowAxis.outlineStart, 72);
			}
			if (columnHeadersVisible) {
				painter.fillRect(colAxis.initialIndex, topMax, colAxis.endOffset + 1 - colAxis.initialIndex, lineHeight, 72);
			}
			if (rowHeadersVisible) {
				painter.fillRect(sideMax, rowAxis.initialIndex, lineWidth, rowAxis.endOffset + 1 - rowAxis.initialIndex, 72);
			}
			if (columnHeadersVisible && rowHeadersVisible) {
				textBuffer.reset();
				CellFormatRecord format = book.getRecord(sheet.cornerStyle);
				String text = sheet.getTopLeftText();
				if (text != null) {
					textBuffer.append(text);
					Style fg = book.getFontFor(format);
					setFont(fg);
					painter.setColor(suppressText ? 4 : fg.colorIndex);
				}
				fillCellBackground(format, textBuffer, colAxis.startOffset, rowAxis.startOffset, sideMax, topMax, 0);
			}
			// Centres thin lines within thick units. Outside compact mode both units are 1, so the
			// margins are 0.
			int colHeaderTLMargin = (lineWidth - minUnitWidth) / 2;
			int rowHeaderTLMargin = (lineHeight - minUnitHeight) / 2;
			// Column brackets go in the top gutter, and row brackets in the left gutter. Level
			// numbers are drawn only where the matching header strip exists.
			if (topOutlineVisible) {
				paintHeaders(false, rowHeadersVisible, startCol, endCol);
			}
			if (leftOutlineVisible) {
				paintHeaders(true, columnHeadersVisible, startRow, endRow);
			}
			// Column headers show the sheet's column text if set, otherwise the name from
			// Workbook.appendColumnName. The background state comes from colSelectionState on the
			// sheet column.
			if (columnHeadersVisible | topOutlineVisible) {
				CellFormatRecord format = book.getRecord(sheet.colHeaderStyle);
				Style fg = book.getFontFor(format);
				setFont(fg);
				painter.setColor(suppressText ? 4 : fg.colorIndex);
				for (int k = startCol; k <= endCol; k++) {
					boolean stateSelected = rowSelectionState(k) != 0;
					CellSpan2 segment = colAxis.segments[k];
					cellBounds.set(segment.firstRow, rowAxis.startOffset, segment.lastRow, rowAxis.endBeforeFirst);
					// The header box ends at the segment's last pixel plus the margin, so
					// neighbouring header boxes share edges.
					int cx = segment.lastRow + colHeaderTLMargin;
					if (k != 0) {
						cellBounds.left += colHeaderTLMargin;
					}
					// Custom header text, like the column's name, replaces what the buffer held.
					textBuffer.reset();
					String text = sheet.getColText(segment.firstCol);
					if (text != null) {
						textBuffer.append(text);
					} else {
						textBuffer.reset();
						Workbook.appendColumnName(segment.firstCol, textBuffer);
					}
					if (k != 0) {
						cellBounds.left += colHeaderTLMargin;
					}
					fillCellBackground(format, textBuffer, cellBounds.left, cellBounds.top, cx, topMax, colSelectionState(segment.firstCol));
					if (topOutlineVisible) {
						paintMarker((cellBounds.left + cellBounds.right) / 2 - 6, rowAxis.outlineStart + 2 + segment.level * 13, segment, format);
					}
				}
			}
			// Row headers show the row text if set, otherwise the sheet index plus one, so sheet
			// row 0 is labelled 1.
			if (rowHeadersVisible) {
				CellFormatRecord format = book.getRecord(sheet.rowHeaderStyle);
				Style fg = book.getFontFor(format);
				setFont(fg);
				painter.setColor(suppressText ? 4 : fg.colorIndex);
				for (int k = startRow; k <= endRow; k++) {
					if (cancelled) {
						return;
					}
					boolean stateSelected = rowSelectionState(k) != 0;
					CellSpan2 segment = rowAxis.segments[k];
					cellBounds.set(colAxis.startOffset, segment.firstRow, colAxis.endBeforeFirst, segment.lastRow);
					int cy = segment.lastRow + rowHeaderTLMargin;
					String text = sheet.getRowText(segment.firstCol);
					if (text != null) {
						textBuffer.reset();
						textBuffer.append(text);
					} else {
						textBuffer.reset();
						textBuffer.appendInt(segment.firstCol + 1);
					}
					if (k != 0) {
						cellBounds.top += rowHeaderTLMargin;
					}
					fillCellBackground(format, textBuffer, cellBounds.left, cellBounds.top, sideMax, cy, rowSelectionState(segment.firstCol));
					if (leftOutlineVisible) {
						paintMarker(colAxis.outlineStart + 2 + segment.level * 13, (cellBounds.top + cellBounds.bottom) / 2 - 6, segment, format);
					}
				}
			}
			if (startCol <= endCol && startRow <= endRow) {
				int left = colAxis.segments[startCol].firstRow;
				int right = colAxis.segments[endCol].lastRow;
				int top = rowAxis.segments[startRow].firstRow;
				int bottom = rowAxis.segments[endRow].lastRow;
				// In compact mode, the cell background is skipped when suppressText is on or the
				// back colour index is 1. Otherwise the covered cells are cleared to the back
				// colour.
				if (!isCompact() || !suppressText && renderConfig.getBackColorIndex() != 1) {
					painter.fillRect(left, top, right - left + 1, bottom - top + 1, renderConfig.getBackColorIndex());
				}
				int borderMax = isExtendGridLines() ? -1 : 0;
				int borderWidth = minUnitWidth;
				int borderHeight = minUnitHeight;
				int colOffset = 0;
				int rowOffset = 0;
				/* grid lines between columns */
				for (int k = startCol; k <= endCol + 1; k++) {
					CellSpan2 segment = k <= 0 ? null : colAxis.segments[k - 1];
					byte baseStyle = (byte) (isCompact() ? 65 : 66);
					byte pen = (byte) (colAxis.segments[k > 1 ? k - 1 : 0].flag ? -16777216 : (int) baseStyle);
					borders.setRowBorders(k, startRow, endRow, k != 0 ? segment.lastRow : colAxis.segments[0].firstRow - 1, (short) borderMax, pen);
					if (cancelled) {
						return;
					}
					if (k <= endCol) {
						colOffset = colAxis.segments[k].lastRow - borderWidth + 1;
					}
				}
				/* grid lines between rows */
				for (int k = startRow; k <= endRow + 1; k++) {
					byte baseStyle = (byte) (isCompact() ? 65 : 66);
					byte pen = (byte) (rowAxis.segments[k > 1 ? k - 1 : 0].flag ? -16777216 : (int) baseStyle);
					CellSpan2 segment = k <= 0 ? null : rowAxis.segments[k - 1];
					borders.setColumnBorders(k, startCol, endCol, k != 0 ? segment.lastRow : rowAxis.segments[0].firstRow - 1, (short) borderMax, pen);
					if (cancelled) {
						return;
					}
					if (k <= endRow) {
						rowOffset = rowAxis.segments[k].lastRow - borderHeight + 1;
					}
				}
				// colOffset and rowOffset hold the last positions set in the loops above. This
				// small square is drawn in colour 0 only when the last column segment is flagged
				// and the last row segment is not.
				if (colAxis.segments[endCol].flag && !rowAxis.segments[endRow].flag) {
					painter.fillRect(colOffset, rowOffset, borderWidth, borderHeight, 0);
				}
				/* frozen corner, frozen rows, frozen columns, scrolling area */
				paintBlock(colAxis.endBeforeFirst + 1, rowAxis.endBeforeFirst + 1, colAxis.frozenEnd, rowAxis.frozenEnd, startRow, endRow, startCol, endCol, false, false);
				paintBlock(colAxis.frozenEnd + 1, rowAxis.endBeforeFirst + 1, colAxis.endOffset, rowAxis.frozenEnd, startRow, endRow, startCol, endCol, false, true);
				paintBlock(colAxis.endBeforeFirst + 1, rowAxis.frozenEnd + 1, colAxis.frozenEnd, rowAxis.endOffset, startRow, endRow, startCol, endCol, true, false);
				paintBlock(colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1, colAxis.endOffset, rowAxis.endOffset, startRow, endRow, startCol, endCol, true, true);
				// In compact mode, shapes are painted here, clipped to the scrolling pane. Each
				// node is drawn in its own coordinates at the view's zoom. Translation, clip
				// offset and zoom are restored in reverse order, so the next node starts from the
				// same state.
				if (isCompact() && shapes != null) {
					painter.pushState();
					painter.clipRect(colAxis.frozenEnd + 1, rowAxis.frozenEnd + 1, colAxis.endOffset - colAxis.frozenEnd, rowAxis.endOffset - rowAxis.frozenEnd);
					for (ShapeNode sn = shapes; sn != null && !cancelled; sn = sn.next) {
						painter.translate(sn.offset.left, sn.offset.top);
						shapeClip.offset(-sn.offset.left, -sn.offset.top);
						int oldScale = painter.getZoom();
						painter.setZoom(scale);
						sn.object.layoutHandle(this, sn, sn.originX(), sn.originY(), shapeClip);
						painter.setZoom(oldScale);
						shapeClip.offset(sn.offset.left, sn.offset.top);
						painter.translate(-sn.offset.left, -sn.offset.top);
					}
					painter.popState();
				}
			}
		}
	}

	/**
	 * Works like computeVisibleRect, but lets the caller choose the hidden-row and hidden-column
	 * flags. It returns 0, 1 or 2 with the same meaning and also moves top and left one pixel up
	 * and left.
	 */
	private final int computeCellRect(int firstRow, int firstCol, int lastRow, int lastCol, Margins rect, boolean includeHidden, boolean includeLocked) {
		rowAxis.setRange(firstRow, lastRow, includeHidden);
		rect.top = rowAxis.getSpanStart();
		rect.bottom = rowAxis.getSpanEnd();
		colAxis.setRange(firstCol, lastCol, includeLocked);
		rect.left = colAxis.getSpanStart();
		rect.right = colAxis.getSpanEnd();
		int status = 1;
		if (rect.left < colAxis.frozenEnd || rect.right > colAxis.endOffset || rect.right >= colAxis.pixelLimit
				|| rect.top < rowAxis.frozenEnd || rect.bottom > rowAxis.endOffset || rect.bottom >= rowAxis.pixelLimit) {
			status = 2;
		}
		if (rect.right <= colAxis.frozenEnd || rect.left > colAxis.endOffset || rect.bottom <= rowAxis.frozenEnd || rect.top > rowAxis.endOffset) {
			status = 0;
		}
		rect.top--;
		rect.left--;
		return status;
	}

	/* takes the line above the row from the bottom border of the previous visible row */
	private final void fillBorderRow(int row, int startCol, int endCol, boolean includeHidden) {
		int prevRow;
		// Inside a block, the previous segment gives the neighbour. At a block's first segment,
		// the neighbour is the previous sheet row, found by stepping back over zero-height rows.
		// Row 0 has none, so nothing is taken.
		if (row > (includeHidden ? rowAxis.baseSegment : 0)) {
			prevRow = rowAxis.segments[row - 1].firstCol;
		} else {
			prevRow = rowAxis.segments[row].firstCol;
			do {
				if (prevRow == 0) {
					return;
				}
			} while (rowLayout.sizeAt(--prevRow) == 0);
		}
		for (; startCol <= endCol; startCol++) {
			BorderSpec gb = cellStyleAt(prevRow, colAxis.segments[startCol].firstCol).borders;
			if (gb.bottomStyle != 0) {
				borders.horizontalStyles[row][startCol] = gb.bottomStyle;
				borders.horizontalColors[row][startCol] = gb.bottomColor;
			}
		}
	}

	/* takes the line below the row from the top border of the next visible row */
	private final void fillBorderRowNext(int row, int startCol, int endCol, boolean includeHidden) {
		int nextRow;
		// At the end of the block, the next sheet row is found by stepping forward over
		// zero-height rows, up to the row limit set in init.
		if (row + 1 < (includeHidden ? rowAxis.segmentTotal : rowAxis.baseSegment)) {
			nextRow = rowAxis.segments[row + 1].firstCol;
		} else {
			nextRow = rowAxis.segments[row].firstCol;
			do {
				if (nextRow == 1073741823) {
					return;
				}
			} while (rowLayout.sizeAt(++nextRow) == 0);
		}
		for (; startCol <= endCol; startCol++) {
			BorderSpec gb = cellStyleAt(nextRow, colAxis.segments[startCol].firstCol).borders;
			if (gb.topStyle != 0) {
				borders.horizontalStyles[row + 1][startCol] = gb.topStyle;
				borders.horizontalColors[row + 1][startCol] = gb.topColor;
			}
		}
	}

	/* takes the line left of the column from the right border of the previous visible column */
	private final void fillBorderColumn(int row, int rowIndex, int col, boolean includeHidden) {
		int prevCol;
		// Same scheme as fillBorderRow, for the column left of a block's first column, with
		// zero-width columns skipped.
		if (col > (includeHidden ? colAxis.baseSegment : 0)) {
			prevCol = colAxis.segments[col - 1].firstCol;
		} else {
			prevCol = colAxis.segments[col].firstCol;
			do {
				if (prevCol == 0) {
					return;
				}
			} while (colLayout.sizeAt(--prevCol) == 0);
		}
		BorderSpec gb = cellStyleAt(rowIndex, prevCol).borders;
		if (gb.rightStyle != 0) {
			borders.verticalStyles[row][col] = gb.rightStyle;
			borders.verticalColors[row][col] = gb.rightColor;
		}
	}

	/* takes the line right of the column from the left border of the next visible column */
	private final void fillBorderColumnNext(int row, int rowIndex, int col, boolean includeHidden) {
		int nextCol;
		// Steps right over zero-width columns up to the column limit set in init when the block
		// ends at this column.
		if (col + 1 < (includeHidden ? colAxis.segmentTotal : colAxis.baseSegment)) {
			nextCol = colAxis.segments[col + 1].firstCol;
		} else {
			nextCol = colAxis.segments[col].firstCol;
			do {
				if (nextCol == 32767) {
					return;
				}
			} while (colLayout.sizeAt(++nextCol) == 0);
		}
		BorderSpec gb = cellStyleAt(rowIndex, nextCol).borders;
		if (gb.leftStyle != 0) {
			borders.verticalStyles[row][col + 1] = gb.leftStyle;
			borders.verticalColors[row][col + 1] = gb.leftColor;
		}
	}

	/**
	 * A position without a stored cell falls back to the sheet's style for that row and column.
	 */
	private final CellFormatRecord cellStyleAt(int row, int col) {
		CellRef2 cell;
		return (cell = sheet.cellAt(row, col)) == null ? sheet.styleAt(row, col, 0) : book.formatOf(cell);
	}

	/* paints the fills, borders and text of one row of a block */
	private final void paintCellRange(int row, int lastRow, int startCol, int endCol, boolean includeHidden, boolean symbolic) {
		int unitW = unitWidth;
		int lineW = minUnitWidth;
		int lineH = minUnitHeight;
		tmpRect.top = rowAxis.segments[row].firstRow;
		tmpRect.bottom = rowAxis.segments[row].lastRow;
		int side = rowAxis.segments[row].firstCol;
		CellRowRange rowRange = side >= sheet.size ? null : sheet.rows[side];
		int lastCellCol = rowRange == null ? -1 : rowRange.size - 1;
		// Text may spill no further than lastCol. In the frozen-column block this is the last
		// frozen column, and in the scrolling block the axis maximum.
		int lastCol = symbolic ? colAxis.getMaxIndex() : colAxis.frozenStart + colAxis.frozenCount - 1;
		boolean leftTextFound = false;
		// When renderConfig.isLocked() is true, cells show raw content (formula text or the
		// general format), and the spill-in scans are skipped.
		boolean showFormulas = renderConfig.isLocked();
		// Holds the last column index read from rowRange. The right scan uses it to test for
		// merges at the cell just read.
		int lastLookup = 0;
		cells: for (int col = startCol; col <= endCol; col++) {
			if (cancelled) {
				return;
			}
			tmpRect.top = rowAxis.segments[row].firstRow;
			tmpRect.bottom = rowAxis.segments[row].lastRow;
			tmpRect.left = colAxis.segments[col].firstRow;
			tmpRect.right = colAxis.segments[col].lastRow;
			int colIndex = colAxis.segments[col].firstCol;
			int textCol = colIndex;
			boolean applyBorders = true;
			CellRef2 cell;
			if (rowRange == null) {
				cell = null;
			} else if (colIndex >= rowRange.size) {
				cell = null;
			} else {
				lastLookup = colIndex;
				cell = rowRange.cells[colIndex];
			}
			CellRef2 originCell = cell;
			CellRef2 destCell = cell;
			// Merged areas are handled only through their visible edges. The loops trim hidden
			// rows and columns from each side, and the merge format decides the outer lines. A
			// filled merge without its own line takes the neighbour's line through inherit.
			if (sheet.hasMerge(side, colIndex)) {
				CellArea range = sheet.mergeAt(side, colIndex);
				CellFormatRecord mergeFormat = book.formatOf(sheet.cellAt(side, colIndex));
				BorderSpec gb = mergeFormat.borders;
				int firstRow;
				for (firstRow = range.getFirstRow(); firstRow < range.getLastRow() && !rowAxis.visible(firstRow); firstRow++) {}
				int lastMergeRow;
				for (lastMergeRow = range.getLastRow(); lastMergeRow > firstRow && !rowAxis.visible(lastMergeRow); lastMergeRow--) {}
				int firstMergeCol;
				for (firstMergeCol = range.getFirstCol(); firstMergeCol < range.getLastCol() && !colAxis.visible(firstMergeCol); firstMergeCol++) {}
				int lastMergeCol;
				for (lastMergeCol = range.getLastCol(); lastMergeCol > firstMergeCol && !colAxis.visible(lastMergeCol); lastMergeCol--) {}
				boolean filled = mergeFormat.patternType != 0;
				/* inner lines of a merged area are removed, outer ones take the merge borders */
				if (colIndex > firstMergeCol) {
					borders.verticalStyles[row][col] = 0;
				} else if (gb.leftStyle != 0) {
					borders.setVertical(col, row, gb.leftStyle, gb.leftColor);
				} else if (filled) {
					borders.inheritVertical(col, row);
				}
				if (side > firstRow) {
					borders.horizontalStyles[row][col] = 0;
				} else if (gb.topStyle != 0) {
					borders.setHorizontal(col, row, gb.topStyle, gb.topColor);
				} else if (filled) {
					borders.inheritHorizontal(col, row);
				}
				if (colIndex < lastMergeCol) {
					borders.verticalStyles[row][col + 1] = 0;
				} else if (gb.rightStyle != 0) {
					borders.setVertical(col + 1, row, gb.rightStyle, gb.rightColor);
				} else if (filled) {
					borders.inheritVertical(col + 1, row);
				}
				if (side < lastMergeRow) {
					borders.horizontalStyles[row + 1][col] = 0;
				} else if (gb.bottomStyle != 0) {
					borders.setHorizontal(col, row + 1, gb.bottomStyle, gb.bottomColor);
				} else if (filled) {
					borders.inheritHorizontal(col, row + 1);
				}
				// Diagonals are set once at the first visible column: downward from the first
				// visible row, upward from the last visible row with a negative height.
				if (colIndex == firstMergeCol) {
					if (gb.diagonalDown && side == firstRow) {
						borders.setCorner(row, col, gb, range.spanWidth(), range.spanHeight(), true);
					}
					if (gb.diagonalUp && side == lastMergeRow) {
						borders.setCorner(row, col, gb, range.spanWidth(), -range.spanHeight(), false);
					}
				}
				/* the merged content is drawn once, at its last visible cell */
				if (lastMergeRow != side && row != lastRow || lastMergeCol != colIndex && col != endCol) {
					continue;
				}
				// The anchor cell supplies the text, and the rectangle grows to the whole merge.
				// computeCellRect moved top and left one pixel out, and the minimum units move
				// them back in. applyBorders stays false because the merge lines were set above.
				destCell = sheet.anchorAt(side, colIndex);
				computeCellRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), tmpRect, includeHidden, symbolic);
				tmpRect.left += minUnitWidth;
				tmpRect.top += minUnitHeight;
				applyBorders = false;
			}
			cellRect.copy(tmpRect);
			// Only the first column of a row can receive text from cells left of the block, and
			// leftTextFound limits this to one hit per row.
			if (col == startCol) {
				scanLeft: {
					if (!hasContent(destCell)) {
						destCell = null;
						if (!leftTextFound && !showFormulas) {
							/* look for text left of the area that spills into it */
							int k = textCol;
							if (k > lastCellCol + 1) {
								k = lastCellCol + 1;
							}
							CellRef2 other;
							do {
								if (k <= 0) {
									break scanLeft;
								}
								k--;
								if (k >= rowRange.size) {
									other = null;
								} else {
									lastLookup = k;
									other = rowRange.cells[k];
								}
							} while (!hasContent(other) || colLayout.sizeAt(k) == 0);
							CellFormatRecord otherFormat = book.formatOf(other);
							// A type 2 cell reaches in when its format spills right. Any other
							// filled cell reaches in only with horizontal alignment 6.
							if (other.type != 2 ? otherFormat.horizontalAlignment == 6 : otherFormat.spillsRight()) {
								colAxis.setRange(k, k, symbolic);
								// The spill source is used only if its start lies no more than
								// 30000 pixels left, matching the range used elsewhere for pixel
								// positions.
								if (colAxis.getSpanStart() >= -30000) {
									cellRect.left = colAxis.getSpanStart();
									cellRect.right = colAxis.getSpanEnd();
									destCell = other;
									textCol = k;
									leftTextFound = true;
								}
							}
						}
					}
				}
				fillBorderColumn(row, side, col, symbolic);
			}
			// fmt is the resolved style of the column's own cell or position. It sets this
			// column's fill and borders even when the text comes from elsewhere.
			CellFormatRecord fmt = safeGetStyle(originCell, side, colIndex, originCell == null ? sheet.styleAt(side, colIndex, 0) : book.formatOf(originCell));
			if (!hasContent(destCell) && !showFormulas) {
				destCell = null;
				/* look for text to the right that spills back into this cell */
				scanRight: while (true) {
					if (textCol >= lastCellCol) {
						if (textCol > lastCellCol) {
							paintRowBorders(row, side, tmpRect.top, tmpRect.bottom, col, endCol);
							break cells;
						}
						break;
					}
					textCol++;
					CellRef2 other;
					if (textCol >= rowRange.size) {
						other = null;
					} else {
						lastLookup = textCol;
						other = rowRange.cells[textCol];
					}
					boolean merged = sheet.hasMerge(side, lastLookup);
					if (!merged && !hasContent(other) || colLayout.sizeAt(textCol) == 0) {
						continue;
					}
					CellFormatRecord otherFormat = book.formatOf(other);
					if (!merged && (other.type != 2 ? otherFormat.horizontalAlignment == 6 : otherFormat.spillsLeft())) {
						colAxis.setRange(textCol, textCol, symbolic);
						if (colAxis.getSpanEnd() <= 30000) {
							cellRect.left = colAxis.getSpanStart();
							cellRect.right = colAxis.getSpanEnd();
							destCell = other;
						}
					}
					do {
						if (destCell != null) {
							break scanRight;
						}
						if (fmt.patternType != 0 && !suppressText) {
							fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
						}
						if (applyBorders) {
							borders.applyBorder(col, row, fmt.borders);
						}
						if (col == endCol) {
							break cells;
						}
						col++;
						tmpRect.left = colAxis.segments[col].firstRow;
						tmpRect.right = colAxis.segments[col].lastRow;
						colIndex = colAxis.segments[col].firstCol;
						CellRef2 next = rowRange == null ? null : colIndex >= rowRange.size ? null : rowRange.cells[colIndex];
						fmt = safeGetStyle(next, side, colIndex, next == null ? sheet.styleAt(side, colIndex, 0) : book.formatOf(next));
						if (colIndex == textCol) {
							cellRect.left = tmpRect.left;
							cellRect.right = tmpRect.right;
							destCell = next;
						}
					} while (!sheet.hasMerge(side, colIndex));
					// A merged column was reached. col is stepped back so the cells loop handles
					// the merged column in full.
					col--;
					continue cells;
				}
			}
			boolean isBoolean = false;
			CellFormatRecord textFormat;
			boolean hasOwnFormat;
			boolean isText;
			boolean isNumber;
			if (destCell != null) {
				// Raw mode uses format record 0. Cells with the 0x1000 bit show '=' plus the
				// sheet's formula, and others are formatted with value format 0.
				if (showFormulas) {
					textFormat = book.getRecord(0);
					hasOwnFormat = false;
					isText = true;
					isNumber = false;
					if ((destCell.styleIndex & 0x1000) != 0) {
						textBuffer.clear();
						textBuffer.appendChar('=');
						textBuffer.append(sheet.getFormula(side, colIndex, 1));
					} else {
						CellRecord cr = book.getValueFormat(0);
						isBoolean = cr.getType() == 8;
						cr.format(book.getFormat(), destCell, textBuffer);
					}
				} else {
					textFormat = safeGetStyle(destCell, side, colIndex, book.formatOf(destCell));
					hasOwnFormat = true;
					isText = destCell.type == 2;
					// Type 1, or type 3 while sheet.calculating, counts as a number. A number
					// equal to 0.0 with zero display off becomes empty text.
					isNumber = destCell.type == 1 || destCell.type == 3 && sheet.calculating;
					if (isNumber && !renderConfig.isShowZeroValues() && destCell.number == 0.0) {
						isText = true;
						isNumber = false;
						textBuffer.clear();
					} else {
						CellRecord cr = book.getDataBlockForRecord(textFormat);
						isBoolean = cr.getType() == 8;
						cr.format(book.getFormat(), destCell, textBuffer);
					}
				}
			} else {
				textFormat = fmt;
				hasOwnFormat = false;
				isText = true;
				isNumber = false;
				textBuffer.clear();
			}
			// A pad character alone is enough to draw, since padding can fill an otherwise empty
			// buffer.
			if (textBuffer.length() != 0 || textBuffer.pad != '\0') {
				Style fg = book.getFontFor(textFormat);
				setFont(fg);
				long oldState = 0L;
				int textLeft = cellRect.left;
				int textRight = cellRect.right;
				short textAngle = textFormat.rotation;
				Fill backPatternFill = destCell.text instanceof CellFormat ? ((CellFormat) destCell.text).fill : null;
				/* horizontal alignment bits */
				switch (textFormat.getAlignment()) {
					case 0:
						if (!isText && !isBoolean) {
							if (isNumber) {
								oldState |= 4L;
								break;
							}
							oldState |= 2L;
							break;
						}
						switch (textFormat.textDirection) {
							case 0: {
								char startChar = textBuffer.buffer[0];
								oldState |= startChar <= '9' && startChar >= '0' || startChar <= 'Z' && startChar >= 'A' || startChar <= 'z' && startChar >= 'a'
										|| startChar <= '\u00ff' && startChar >= '\u00c0' && startChar != '\u00f7' || getMeasurer().getCharKindOf(textBuffer) != 2
										? 1L : 4L;
								break;
							}
							case 1:
								oldState |= 1L;
								break;
							case 2:
								oldState |= 4L;
								break;
							default:
								break;
						}
						break;
					case 1:
						oldState |= 1L | Canvas.indentFlags(textFormat.getIndent());
						break;
					case 2:
						oldState |= 2L;
						break;
					case 3:
						oldState |= 4L | Canvas.indentFlags(textFormat.getIndent());
						break;
					case 4:
						oldState |= 2L;
						break;
					case 5:
						oldState |= 8L;
						break;
					case 6: {
						/* centre across the following empty cells with the same alignment */
						int spanEnd;
						// For example, textCol 3 followed by empty cells at 4 and 5 with alignment
						// 6 and a filled cell at 6 stops at spanEnd 5. The text is then centred
						// over columns 3 to 5.
						for (spanEnd = textCol; spanEnd < 32767; spanEnd++) {
							CellRef2 next = rowRange == null ? null : spanEnd + 1 >= rowRange.size ? null : rowRange.cells[spanEnd + 1];
							if (hasContent(next) || (next == null ? sheet.styleAt(side, spanEnd + 1, 1) : book.formatOf(next)).horizontalAlignment != 6) {
								break;
							}
						}
						if (spanEnd > textCol) {
							colAxis.setRange(textCol, spanEnd, symbolic);
							textLeft = colAxis.getSpanStart();
							textRight = colAxis.getSpanEnd();
						}
						oldState |= 2L;
						break;
					}
					default:
						break;
				}
				switch (textFormat.textDirection) {
					case 1:
						oldState |= 0x10000000L;
						break;
					case 2:
						oldState |= 0x20000000L;
						break;
					default:
						break;
				}
				if (textAngle != 0) {
					oldState |= Canvas.rotationFlags(textAngle);
				}
				// Usable width is the text span capped at 30000, plus one, minus four units and
				// one space. For example, a span of 0..99 with unit 1 and a space 6 wide gives 90.
				int clipWidth = (textRight - textLeft <= 30000 ? textRight - textLeft : 30000) + 1 - unitW * 4 - painter.charWidth(' ');
				int initialLength = textBuffer.length();
				int initialMarks = textBuffer.count;
				int fillWidth = -1;
				boolean resetTextBuffer = textBuffer.bracketed;
				/* measure the text, shrinking, padding or repeating it to fit the width */
				while (true) {
					int prevEnd = 0;
					textMetrics.height = 0;
					textMetrics.width = 0;
					if (textAngle == 0 && backPatternFill == null) {
						for (int m = 0; m < textBuffer.count; m++) {
							int position = textBuffer.entries[m].length;
							if (position > prevEnd) {
								painter.measureRange(textBuffer, prevEnd, position - prevEnd, textSize);
								textBuffer.entries[m].start = textSize.width;
								textMetrics.width += textSize.width;
								textMetrics.height = textSize.height;
							} else {
								textBuffer.entries[m].start = 0;
							}
							textMetrics.width += textBuffer.entries[m].flags = painter.charWidth(textBuffer.entries[m].symbol);
							prevEnd = textBuffer.entries[m].length;
						}
						if (textBuffer.length() > prevEnd) {
							painter.measureRange(textBuffer, prevEnd, textBuffer.length() - prevEnd, textSize);
							textMetrics.height = textSize.height;
							textMetrics.width += textSize.width;
						}
						if (textMetrics.width > clipWidth) {
							if (resetTextBuffer && textBuffer.compact()) {
								continue;
							}
						} else {
							resetTextBuffer = false;
							if (backPatternFill == null && textFormat.textDirection == 0) {
								int padCount;
								if (textBuffer.pad != '\0' && textBuffer.length() < 255 && (padCount = (clipWidth - textMetrics.width) / painter.charWidth(textBuffer.pad)) > 0) {
									textBuffer.insertPadding(padCount);
									continue;
								}
								// Alignment 4 repeats the original text while another copy fits,
								// within 255 characters. For example, with width 90 and text 20,
								// the copies reach 40, 60 and 80, and stop before 100, leaving
								// four copies.
								if (textFormat.horizontalAlignment == 4 && textBuffer.length() != 0 && textBuffer.length() + initialLength <= 255) {
									if (fillWidth == -1) {
										fillWidth = textMetrics.width;
									}
									if (textMetrics.width + fillWidth <= clipWidth) {
										textBuffer.appendRange(0, initialLength);
										for (int m = 0; m < initialMarks; m++) {
											textBuffer.addEntry(textBuffer.entries[m].symbol, textBuffer.entries[m].length + (textBuffer.length() - initialLength));
										}
										continue;
									}
								}
							}
						}
					} else {
						// Rotated text and text with a pattern fill are measured by drawText with
						// extra flags 0x200 and 0x800. The size is then read back from textRect.
						painter.drawText(textBuffer, textRect, oldState | 0x200L | 0x800L, backPatternFill);
						textMetrics.width = textRect.width();
						textMetrics.height = textRect.height();
						if ((textMetrics.height >= tmpRect.height() || textMetrics.width > clipWidth) && resetTextBuffer && textBuffer.compact()) {
							continue;
						}
					}
					break;
				}
				// Vertical code 1 centres the text height on the cell, code 2 aligns it to the
				// bottom, and others to the top. For example, a cell at 10..29 with text 12 high
				// and code 1 gets a top of 19-6 = 13.
				switch (textFormat.verticalAlignment) {
					case 1:
						cellRect.top = (tmpRect.top + tmpRect.bottom) / 2 - textMetrics.height / 2;
						cellRect.bottom = cellRect.top + textMetrics.height;
						break;
					case 2:
						cellRect.top = cellRect.bottom - textMetrics.height;
						break;
					default:
						cellRect.bottom = cellRect.top + textMetrics.height;
						break;
				}
				int drawLeft;
				int drawRight;
				// cellRect becomes the text's own extent. drawLeft and drawRight are the pixels
				// the drawing may touch: the whole span for alignment 6, the whole cell for
				// alignment 4. Right-aligned text ends two units before the cell edge, and
				// left-aligned text starts two units after it.
				switch ((int) oldState & 7) {
					case 2:
						if (textFormat.horizontalAlignment == 6) {
							drawLeft = textLeft;
							drawRight = textRight;
							int centered = textLeft + ((textRight - textLeft + 1) / 2 - textMetrics.width / 2);
							cellRect.left = centered;
							cellRect.right = centered + textMetrics.width - 1;
							if (cellRect.left < drawLeft) {
								drawLeft = cellRect.left;
							}
							if (cellRect.right > drawRight) {
								drawRight = cellRect.right;
							}
							break;
						}
						drawLeft = cellRect.left = cellRect.left + (cellRect.right - cellRect.left + 1) / 2 - textMetrics.width / 2;
						drawRight = cellRect.right = cellRect.left + textMetrics.width - 1;
						if (textFormat.horizontalAlignment == 4) {
							drawLeft = tmpRect.left;
							drawRight = tmpRect.right;
						}
						break;
					case 4:
						drawLeft = cellRect.left = cellRect.right - textMetrics.width - unitW * 2;
						drawRight = cellRect.right = cellRect.left + textMetrics.width - 1;
						break;
					default:
						drawLeft = cellRect.left += unitW * 2;
						drawRight = cellRect.right = cellRect.left + textMetrics.width - 1;
						break;
				}
				// Colour index 4 under suppressText, the buffer's mark colour when the format
				// produced one, else the font colour.
				int fillColor = suppressText ? 4 : textBuffer.escaped ? textBuffer.mark : fg.colorIndex;
				/* skip cells that lie completely left of the text */
				while (drawLeft > tmpRect.right) {
					if (fmt.patternType != 0 && !suppressText) {
						fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
					}
					if (applyBorders) {
						borders.applyBorder(col, row, fmt.borders);
					}
					if (col == endCol) {
						break cells;
					}
					col++;
					tmpRect.left = colAxis.segments[col].firstRow;
					tmpRect.right = colAxis.segments[col].lastRow;
					colIndex = colAxis.segments[col].firstCol;
					CellRef2 next;
					if (rowRange == null) {
						next = null;
					} else if (colIndex >= rowRange.size) {
						next = null;
					} else {
						lastLookup = colIndex;
						next = rowRange.cells[colIndex];
					}
					fmt = safeGetStyle(next, side, colIndex, next == null ? sheet.styleAt(side, colIndex, 0) : book.formatOf(next));
				}
				boolean multiline = isText && textBuffer.indexOf(0, '\n') >= 0;
				// Multi-line text is drawn only at its own column. A column that the text does not
				// reach falls to the last branch.
				if (drawRight >= tmpRect.left && (!multiline || textCol == colIndex)) {
					// Single-line, unrotated text without a pattern fill is drawn clipped to this
					// one cell. It takes this path when it fits, or when it has no own format (raw
					// mode or empty).
					if ((drawLeft >= tmpRect.left && drawRight <= tmpRect.right || !hasOwnFormat) && !multiline && textAngle == 0 && fmt.textDirection == 0
							&& backPatternFill == null) {
						/* the text fits the cell */
						if (fmt.patternType != 0 && !suppressText) {
							fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
						}
						painter.setColor(fillColor);
						textRect.set(tmpRect.left, tmpRect.top, tmpRect.right - lineW + 1, tmpRect.bottom - lineH + 1);
						painter.drawClipped(textBuffer, cellRect, textRect);
					} else if (!isText && (drawLeft < textLeft || drawRight > textRight)) {
						/* values that do not fit are shown as a row of '#' */
						textBuffer.clear();
						while (true) {
							textBuffer.appendChar('#');
							if (textBuffer.length() == 255) {
								break;
							}
							int hashWidth = painter.measureText(textBuffer);
							if (hashWidth + 4 < tmpRect.right - tmpRect.left) {
								continue;
							}
							if (hashWidth - 4 >= tmpRect.right - tmpRect.left) {
								textBuffer.dropLast();
							}
							break;
						}
						if (fmt.patternType != 0 && !suppressText) {
							fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
						}
						painter.setColor(fillColor);
						painter.drawChars((tmpRect.left + tmpRect.right) / 2 - painter.measureText(textBuffer) / 2, cellRect.top, true, tmpRect, textBuffer, 0, textBuffer.length());
					} else {
						boolean wrap = textFormat.wordWrap || multiline || textFormat.horizontalAlignment == 5;
						if (!wrap && textAngle == 0) {
							/* let the text run over the following empty cells */
							spanRect.set(tmpRect.left, tmpRect.top, tmpRect.right - lineW + 1, tmpRect.bottom - lineH + 1);
							int spanCol = colIndex;
							CellSpan2 nextSegment = null;
							int nextCol = col + 1;
							// Each column crossed widens spanRect and clears the vertical grid
							// line the text covers. The walk stops when the text no longer reaches
							// past this column, at lastCol, or at a filled neighbour. Beyond the
							// block, neighbours are read straight from the sheet, skipping
							// zero-width columns.
							while (true) {
								if (fmt.patternType != 0 && !suppressText) {
									fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
								}
								CellRef2 neighbour = null;
								boolean stop = drawRight > tmpRect.right && spanCol != lastCol ? false : true;
								if (!stop) {
									lookup: {
										if (nextCol > endCol) {
											do {
												if (spanCol >= lastCellCol) {
													break lookup;
												}
											} while (colLayout.sizeAt(++spanCol) == 0);
											if (rowRange == null) {
												neighbour = null;
											} else if (spanCol >= rowRange.size) {
												neighbour = null;
											} else {
												lastLookup = spanCol;
												neighbour = rowRange.cells[spanCol];
											}
										} else {
											nextSegment = colAxis.segments[nextCol];
											if (rowRange == null) {
												neighbour = null;
											} else if (nextSegment.firstCol >= rowRange.size) {
												neighbour = null;
											} else {
												lastLookup = nextSegment.firstCol;
												neighbour = rowRange.cells[nextSegment.firstCol];
											}
										}
									}
									if (neighbour != null && neighbour != destCell && neighbour.type != 0) {
										stop = true;
									}
								}
								if (!stop) {
									spanRect.right += minUnitWidth;
									borders.verticalStyles[row][nextCol] = 0;
								}
								if (applyBorders) {
									borders.applyBorder(nextCol - 1, row, fmt.borders);
								}
								if (drawLeft < tmpRect.left) {
									borders.verticalStyles[row][nextCol - 1] = 0;
								}
								if (stop || nextCol > endCol) {
									break;
								}
								tmpRect.left = nextSegment.firstRow;
								spanRect.right = (tmpRect.right = nextSegment.lastRow) - lineW + 1;
								CellFormatRecord neighbourFormat = neighbour == null ? sheet.styleAt(side, nextSegment.firstCol, 0) : book.formatOf(neighbour);
								fmt = safeGetStyle(neighbour, side, nextSegment.firstCol, neighbourFormat);
								spanCol = nextSegment.firstCol;
								nextCol++;
							}
							painter.setColor(fillColor);
							if (fmt.textDirection == 0) {
								painter.drawClipped(textBuffer, cellRect, spanRect, backPatternFill);
							} else {
								painter.drawClipped(textBuffer, cellRect, spanRect);
							}
							// col is left on the last column the text covered. The cells loop
							// resumes after it, or the row ends when the span reached the block's
							// end.
							col = nextCol - 1;
							if (nextCol <= endCol) {
								continue cells;
							}
							if (drawRight > tmpRect.right) {
								return;
							}
							break cells;
						}
						if (fmt.patternType != 0 && !suppressText) {
							fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
						}
						// Wrapped, rotated, multi-line or patterned text is drawn inside the cell,
						// two units in from the left and one from the right, with the vertical
						// flag chosen as in fillCellBackground.
						long drawFlags;
						switch (textFormat.verticalAlignment) {
							case 1:
								drawFlags = oldState | 0x20L;
								break;
							case 2:
								drawFlags = oldState | 0x40L;
								break;
							default:
								drawFlags = oldState | 0x10L;
								break;
						}
						painter.setColor(fillColor);
						cellRect.copy(tmpRect);
						cellRect.left += unitW * 2;
						cellRect.right -= unitW;
						if (wrap) {
							drawFlags |= 0x100L;
						}
						painter.drawText(textBuffer, cellRect, drawFlags, backPatternFill);
					}
				} else {
					// The text lies entirely left of this column and came from a cell further
					// left. Stepping col back makes the loop process this column again with its
					// own cell.
					if (textCol < colIndex) {
						col--;
						continue;
					}
					if (fmt.patternType != 0 && !suppressText) {
						fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
					}
				}
			} else if (fmt.patternType != 0 && !suppressText) {
				fillSolid(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, fmt);
			}
			if (applyBorders) {
				borders.applyBorder(col, row, fmt.borders);
			}
		}
		// The last column's right edge takes the left border of the next visible column.
		fillBorderColumnNext(row, side, endCol, symbolic);
		// Each stored cell gets a one-pixel outline inset from its cell. Colour 6 marks cells with
		// the 0x1000 bit, 7 other filled cells, and 64 empty stored cells.
		if (viewOptions.isShowTypeMarkers()) {
			/* outline every stored cell, coloured by its kind */
			tmpRect.top++;
			tmpRect.bottom--;
			for (int col = startCol; col <= endCol; col++) {
				tmpRect.left = colAxis.segments[col].firstRow + 1;
				tmpRect.right = colAxis.segments[col].lastRow - 1;
				int colIndex = colAxis.segments[col].firstCol;
				CellRef2 cell = rowRange == null ? null : colIndex >= rowRange.size ? null : rowRange.cells[colIndex];
				if (cell != null) {
					int lineColor = 64;
					if ((cell.styleIndex & 0x1000) != 0) {
						lineColor = 6;
					} else if (cell.type != 0) {
						lineColor = 7;
					}
					painter.setLine(1, lineColor);
					painter.moveTo(tmpRect.left, tmpRect.top);
					painter.lineTo(tmpRect.right, tmpRect.top);
					painter.lineTo(tmpRect.right, tmpRect.bottom);
					painter.lineTo(tmpRect.left, tmpRect.bottom);
					painter.lineTo(tmpRect.left, tmpRect.top);
				}
			}
		}
	}

	/**
	 * Rows and columns are split at each axis's baseSegment. symbolic keeps row segments from
	 * baseSegment on, and false keeps those before it. includeLocked does the same for columns.
	 * The four calls in paintRegion thus cover each pane once. Borders for the block are cleared,
	 * then collected row by row, and painted in one pass.
	 */
	private final void paintBlock(int col, int row, int col2, int row2, int startRow, int endRow, int startCol, int endCol, boolean symbolic, boolean includeLocked) {
		if (symbolic) {
			if (startRow < rowAxis.baseSegment) {
				startRow = rowAxis.baseSegment;
			}
		} else if (endRow > rowAxis.baseSegment - 1) {
			endRow = rowAxis.baseSegment - 1;
		}
		if (includeLocked) {
			if (startCol < colAxis.baseSegment) {
				startCol = colAxis.baseSegment;
			}
		} else if (endCol > colAxis.baseSegment - 1) {
			endCol = colAxis.baseSegment - 1;
		}
		if (startRow <= endRow && startCol <= endCol) {
			// The pixel corners are inclusive, so the clip adds one. In compact mode it widens
			// past the block. For example, unit 3 and minimum 1 move left by 5 and right by 4,
			// leaving room for thick lines at the block edges.
			shapeBounds.set(col, row, col2 + 1, row2 + 1);
			if (isCompact()) {
				int adjustedUnitWidth = unitWidth;
				int adjustedUnitHeight = unitHeight;
				shapeBounds.left = shapeBounds.left - adjustedUnitWidth + (adjustedUnitWidth - minUnitWidth) / 2 - adjustedUnitWidth;
				shapeBounds.top = shapeBounds.top - adjustedUnitHeight + (adjustedUnitHeight - minUnitHeight) / 2 - adjustedUnitHeight;
				shapeBounds.right = shapeBounds.right - adjustedUnitWidth + (adjustedUnitWidth - minUnitWidth) / 2 + adjustedUnitWidth * 2;
				shapeBounds.bottom = shapeBounds.bottom - adjustedUnitHeight + (adjustedUnitHeight - minUnitHeight) / 2 + adjustedUnitHeight * 2;
			}
			painter.pushState();
			// The block is skipped entirely when setBoundsStatus returns 2. The state pushed above
			// is popped in both cases.
			if (painter.setBoundsStatus(shapeBounds) != 2) {
				borders.clearRange(startRow, endRow, startCol, endCol);
				fillBorderRow(startRow, startCol, endCol, symbolic);
				int k = startRow;
				do {
					paintCellRange(k, endRow, startCol, endCol, symbolic, includeLocked);
				} while (!cancelled && ++k <= endRow);
				borders.paint(painter, layoutMetrics, startCol, startRow, endCol + 1, endRow + 1);
				fillBorderRowNext(endRow, startCol, endCol, symbolic);
			}
			painter.popState();
		}
	}

	/**
	 * The fraction scales 256 for rows and 1024 for columns are the same ones used by
	 * setShapeBounds and computeShapeRect.
	 */
	final void extendTo(Point2 point) {
		point.y = rowAxis.clamp(point.y, (short) 256);
		point.x = colAxis.clamp(point.x, (short) 1024);
	}

	/**
	 * Each pixel edge becomes a cell index plus a fraction of that cell: rows in 256ths, columns
	 * in 1024ths. The row edges go into setLeftCell and leftFrac and setRightCell and rightFrac,
	 * and the column edges into the top and bottom setters. computeShapeRectFor reads them back
	 * with the same pairing, so both sides must change together.
	 */
	final void setShapeBounds(CellBounds rect, int left, int top, int right, int bottom) {
		rowAxis.locatePosition((long) top, (short) 256);
		rect.setLeftCell((short) rowAxis.getIndexOffset());
		rect.leftFrac = rowAxis.getSubOffset();
		rowAxis.locatePosition((long) bottom, (short) 256);
		rect.setRightCell((short) rowAxis.getIndexOffset());
		rect.rightFrac = rowAxis.getSubOffset();
		colAxis.locatePosition((long) left, (short) 1024);
		rect.setTopCell((short) colAxis.getIndexOffset());
		rect.topFrac = colAxis.getSubOffset();
		colAxis.locatePosition((long) right, (short) 1024);
		rect.setBottomCell((short) colAxis.getIndexOffset());
		rect.bottomFrac = colAxis.getSubOffset();
	}

	final void setShapeBoundsRect(CellBounds rect, Margins bounds) {
		// Margins are exclusive at right and bottom, and setShapeBounds needs the last pixel
		// included.
		setShapeBounds(rect, bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1);
	}

	/**
	 * Computes the pixel bounds of a cell range.
	 *
	 * @return 0 if the range is not visible, 2 if it is only partly visible, 1 otherwise
	 */
	final int computeVisibleRect(int firstRow, int firstCol, int lastRow, int lastCol, Margins rect) {
		rowAxis.setRange(firstRow, lastRow, true);
		rect.top = rowAxis.getSpanStart();
		rect.bottom = rowAxis.getSpanEnd();
		colAxis.setRange(firstCol, lastCol, true);
		rect.left = colAxis.getSpanStart();
		rect.right = colAxis.getSpanEnd();
		// For example, with frozenEnd 50 and endOffset 400, a range from 30 to 80 crosses the
		// frozen edge and returns 2, one from 420 to 500 returns 0, and one from 60 to 90 returns
		// 1.
		int result = 1;
		if (rect.left < colAxis.frozenEnd || rect.right > colAxis.endOffset || rect.right >= colAxis.pixelLimit
				|| rect.top < rowAxis.frozenEnd || rect.bottom > rowAxis.endOffset || rect.bottom >= rowAxis.pixelLimit) {
			result = 2;
		}
		if (rect.right <= colAxis.frozenEnd || rect.left > colAxis.endOffset || rect.bottom <= rowAxis.frozenEnd || rect.top > rowAxis.endOffset) {
			result = 0;
		}
		rect.top--;
		rect.left--;
		return result;
	}

	/**
	 * The start edges move into the first cell by their fraction, and the end edges move back from
	 * the last cell's end. The visibility result comes from the whole-cell rectangle before this
	 * adjustment.
	 */
	final int computeShapeRect(int startRow, short startRowPart, int startCol, short startColPart, int endRow, short endRowPart, int endCol, short endColPart, Margins rect) {
		int result = computeVisibleRect(startRow, startCol, endRow, endCol, rect);
		rect.top = scaleCoord(rowAxis, startRow, startRowPart, rect.top, (short) 256);
		rect.bottom = unscaleCoord(rowAxis, endRow, endRowPart, rect.bottom, (short) 256);
		rect.left = scaleCoord(colAxis, startCol, startColPart, rect.left, (short) 1024);
		rect.right = unscaleCoord(colAxis, endCol, endColPart, rect.right, (short) 1024);
		return result;
	}

	final int computeShapeRectFor(CellBounds shapeRect, Margins rect) {
		return computeShapeRect(shapeRect.getFirstRow(), shapeRect.leftFrac, shapeRect.getFirstColumn(), shapeRect.topFrac, shapeRect.getLastRow(), shapeRect.rightFrac, shapeRect.getLastColumn(), shapeRect.bottomFrac, rect);
	}

	private final void addToPool(CellRef2 obj) {
		// At the end of the list, a new node is created and appended. Otherwise the node at the
		// cursor is overwritten, so nodes left from a longer earlier pass stay allocated past
		// poolTail.
		if (poolCursor == null) {
			poolCursor = new PoolNode();
			if (poolTail != null) {
				poolTail.next = poolCursor;
			} else {
				poolHead = poolCursor;
			}
		}
		poolCursor.item.assign(obj);
		poolTail = poolCursor;
		poolCursor = poolCursor.next;
	}

	final void setFont(Style fg) {
		// Fonts are set with the view's zoom and the scaled vertical resolution, so text size
		// follows the zoom.
		painter.setFont(fg, scale, headerHeight);
	}

	final void setBounds(Rectangle2 r) {
		int right = r.x + r.width;
		int bottom = r.y + r.height;
		// Layout is reset only when an edge actually moved. The axes take their first pixel and
		// pixel limit from the new rectangle.
		if (bounds.left != r.x || bounds.right != right || bounds.top != r.y || bounds.bottom != bottom) {
			colAxis.initialIndex = bounds.left = r.x;
			bounds.right = right;
			colAxis.pixelLimit = right;
			rowAxis.initialIndex = bounds.top = r.y;
			bounds.bottom = bottom;
			rowAxis.pixelLimit = bottom;
			resetLayout();
		}
	}

	/**
	 * The shapes' components are hidden while the view copies its pixels for a scroll
	 * (prepareScroll) and shown again once it has settled.
	 */
	final void prepareScroll() {
		setSettled(false);
	}

	/**
	 * Stores the flag and passes it to each shape node. prepareScroll uses it with false.
	 */
	final void setSettled(boolean flag) {
		visible = flag;
		for (ShapeNode current = shapes; current != null; current = current.next) {
			current.setVisible(flag);
		}
	}

	final void updateMetrics() {
		resolutionX = painter.getDpiX();
		resolutionY = painter.getDpiY();
		// Rounded half up. For example, 96 dpi at 75 % gives (7200+50)/100 = 72.
		headerWidth = (resolutionX * scale + 50) / 100;
		headerHeight = (resolutionY * scale + 50) / 100;
		minUnitHeight = 1;
		minUnitWidth = 1;
		unitHeight = 1;
		unitWidth = 1;
		if (isCompact()) {
			if ((unitWidth = (headerWidth + 36) / 72) == 0) {
				unitWidth++;
			}
			if ((unitHeight = (headerHeight + 36) / 72) == 0) {
				unitHeight++;
			}
			if ((minUnitWidth = (headerWidth + 72) / 144) == 0) {
				minUnitWidth++;
			}
			if ((minUnitHeight = (headerHeight + 72) / 144) == 0) {
				minUnitHeight++;
			}
		}
		// the digit at 100 %, which SizeTable scales the columns by
		painter.setFont(book.getFontFor(book.getRecord(0)), 100, resolutionY);
		int maxCharWidth = painter.charWidth('0');
		// Compact mode sizes rows and columns from the sheet's style source, and otherwise from
		// renderConfig. Both tables use the digit width measured just above.
		BaseValue source = isCompact() ? sheet.styleSource : renderConfig;
		rowLayout.init(sheet, scale, (ObjectProperties) source, headerWidth, headerHeight, maxCharWidth, true);
		colLayout.init(sheet, scale, (ObjectProperties) source, headerWidth, headerHeight, maxCharWidth, false);
	}

	/**
	 * If resolveStyle throws a CellException, the trace is printed and the format passed in is
	 * returned, so painting continues with the unresolved style.
	 */
	private CellFormatRecord safeGetStyle(CellRef2 aCell, int row, int col, CellFormatRecord format) {
		try {
			format = sheet.resolveStyle(aCell, row, col, format);
		} catch (CellException exc) {
			exc.printStackTrace();
		}
		return format;
	}

	/* fills the backgrounds and applies the borders of empty cells from the given column onward */
	private final void paintRowBorders(int row, int rowIndex, int top, int bottom, int startCol, int endCol) {
		boolean isActive = suppressText;
		AxisEntry rowEntry = sheet.secondaryBorder.entry(rowIndex);
		CellFormatRecord rowFormat = book.getRecord(rowEntry.styleIndex);
		// When the row style has neither fill nor borders, whole runs of columns whose column
		// style also has neither are skipped, jumping past each style entry's endIndex. If the row
		// ends in such a run, the method returns without painting.
		if (rowFormat.patternType == 0 && !rowFormat.borders.hasBorders()) {
			/* skip column ranges without fill or borders */
			while (true) {
				CellSpan2 segment = colAxis.segments[startCol];
				AxisEntry colEntry = sheet.primaryBorder.entry(segment.firstCol);
				int lastIndex = colEntry.endIndex;
				CellFormatRecord colFormat = safeGetStyle(null, rowIndex, startCol, book.getRecord(colEntry.styleIndex));
				if (colFormat.patternType != 0 || colFormat.borders.hasBorders()) {
					break;
				}
				do {
					if (startCol >= endCol) {
						return;
					}
					startCol++;
				} while (colAxis.segments[startCol].firstCol <= lastIndex);
			}
		}
		for (; startCol <= endCol; startCol++) {
			CellSpan2 segment = colAxis.segments[startCol];
			int colIndex = segment.firstCol;
			int left;
			int right;
			if (sheet.hasMerge(rowIndex, colIndex)) {
				CellArea range = sheet.mergeAt(rowIndex, colIndex);
				// A merged cell is painted once, at a merge edge or at the last column, over the
				// whole merge rectangle moved in by the minimum units.
				if (!(sheet.isMergeEdge(rowIndex, colIndex) | startCol == endCol)) {
					continue;
				}
				computeVisibleRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), tmpRect);
				tmpRect.left += minUnitWidth;
				tmpRect.top += minUnitHeight;
				left = tmpRect.left;
				right = tmpRect.right;
			} else {
				left = segment.firstRow;
				right = segment.lastRow;
			}
			CellFormatRecord format = safeGetStyle(null, rowIndex, colIndex, sheet.styleAt(rowIndex, colIndex, 0));
			if (format.patternType != 0 && !isActive) {
				fillSolid(left, top, right, bottom, format);
			}
			borders.applyBorder(startCol, row, format.borders);
		}
	}

	/**
	 * Pulls back from a segment's end pixel to the fractional position. For example, end 100, size
	 * 20 and offset 64 of 256 give 100-20+(1280+128)/256 = 80+5 = 85.
	 */
	private final int unscaleCoord(AxisLayout axis, int index, short offset, int end, short scaleFactor) {
		int size = axis.getSizes().sizeAt(index);
		return end - size + (size * offset + scaleFactor / 2) / scaleFactor;
	}

	final void releasePainter() {
		painter.setFont((Style) null);
		painter = null;
	}

	/**
	 * Reassigned on every call: the host's renderer when there is a host, otherwise a new
	 * FontTable for the workbook's format.
	 */
	private final FontTable getMeasurer() {
		measurer = host != null ? host.getRenderer() : FontTable.create(book.getFormat());
		return measurer;
	}

	final boolean isEditable() {
		return sheet.isEditing();
	}

	/* draws the outline brackets of one axis and, if asked, the level numbers */
	private final void paintHeaders(boolean isRow, boolean drawHeader, int startRow, int max) {
		CellFormatRecord format = isRow ? book.getRecord(sheet.rowHeaderStyle) : book.getRecord(sheet.colHeaderStyle);
		AxisLayout axis = isRow ? rowAxis : colAxis;
		Border cb = isRow ? sheet.secondaryBorder : sheet.primaryBorder;
		Style fg = DEFAULT_FONT;
		if (scale != 100) {
			// The font size is divided by the zoom and rounded. For example, at 200 % a size of
			// 140 becomes (14000+100)/200 = 70.
			fg = new Style(book.getFormat(), fg.fontName, (fg.size * 100 + scale / 2) / scale, fg.bold, fg.italic);
		}
		setFont(fg);
		painter.setColor(3);
		int clipy1 = (rowAxis.startOffset + rowAxis.endBeforeFirst) / 2 - 6;
		int clipx1 = (colAxis.startOffset + colAxis.endBeforeFirst) / 2 - 6;
		int level = isRow ? colAxis.outlineLevels : rowAxis.outlineLevels;
		while (--level >= 0) {
			if (isRow) {
				clipx1 = colAxis.outlineStart + 2 + level * 13;
			} else {
				clipy1 = rowAxis.outlineStart + 2 + level * 13;
			}
			if (startRow <= max) {
				CellSpan2 first = axis.segments[startRow];
				if (cb.summaryAfter) {
					boolean hasStart = false;
					int markerStart = first.firstRow;
					if (first.level > level) {
						int index1;
						AxisEntry entry;
						// A group that began above the first visible segment has its start found
						// by walking up the parent entries. The bracket then starts at the first
						// visible pixel instead of at a summary segment.
						for (int key = first.firstCol; (index1 = cb.findParent(key)) >= 0; key = entry.startIndex) {
							entry = cb.entry(index1);
							if (entry.level <= level) {
								if (entry.level == level) {
									hasStart = true;
								}
								break;
							}
						}
					}
					for (int j = startRow; j <= max; j++) {
						CellSpan2 segment = axis.segments[j];
						int nextLevel = segment.level;
						int index1 = cb.findIndex(segment.firstCol);
						if (index1 <= cb.lastIndex) {
							nextLevel = cb.levelAt(index1);
						}
						if (!hasStart && segment.level == level && nextLevel > level) {
							hasStart = true;
							markerStart = (segment.firstRow + segment.lastRow) / 2;
						}
						if ((nextLevel <= level || j == max) && hasStart) {
							int w = 0;
							int h = 0;
							int x = clipx1 + 2;
							int y = clipy1 + 2;
							if (isRow) {
								y = markerStart;
								int markerEnd = segment.lastRow;
								if (nextLevel <= level) {
									w = 8;
									markerEnd = segment.lastRow - 2;
								}
								h = markerEnd - y + 1;
							} else {
								x = markerStart;
								int markerEnd = segment.lastRow;
								if (nextLevel <= level) {
									h = 8;
									markerEnd = segment.lastRow - 2;
								}
								w = markerEnd - x + 1;
							}
							drawHeaderLine(x, y, w, h, true);
							hasStart = false;
						}
					}
				} else {
					boolean hasStart = first.level > level;
					int parent = cb.findParent(first.firstCol);
					boolean hasMarker = parent >= 0 && cb.levelAt(parent) <= level;
					int markerStart = first.firstRow;
					for (int j = startRow; j <= max; j++) {
						CellSpan2 segment = axis.segments[j];
						if (!hasStart && segment.level > level) {
							hasStart = true;
							hasMarker = true;
							markerStart = segment.firstRow;
						}
						if ((segment.level == level || j == max) && hasStart) {
							int w = 0;
							int h = 0;
							int x = clipx1 + 2;
							int y = clipy1 + 2;
							int entryLevel = segment.level;
							int key = segment.firstCol;
							int index1;
							AxisEntry entry;
							// Follows the border entries down from this segment until reaching
							// this level. A bracket end is drawn only if the chain lands exactly
							// on it.
							for (; entryLevel > level && (index1 = cb.findIndex(key)) <= cb.lastIndex; entryLevel = entry.level, key = entry.endIndex) {
								entry = cb.entry(index1);
							}
							if (entryLevel == level) {
								if (isRow) {
									y = markerStart;
									if (hasMarker) {
										w = 8;
									}
									h = (segment.level != level ? segment.lastRow : (segment.firstRow + segment.lastRow) / 2) - y + 1;
								} else {
									x = markerStart;
									if (hasMarker) {
										h = 8;
									}
									w = (segment.level != level ? segment.lastRow : (segment.firstRow + segment.lastRow) / 2) - x + 1;
								}
								drawHeaderLine(x, y, w, h, false);
							}
							hasStart = false;
						}
					}
				}
			}
			if (drawHeader) {
				textBuffer.reset();
				textBuffer.appendInt(level + 1);
				fillCellBackground(format, textBuffer, clipx1, clipy1, clipx1 + 13 - 2, clipy1 + 13 - 2, 0);
			}
		}
	}

	/**
	 * Each stroke is a pair of one-pixel lines in colours 67 and 71. With noShadow, a
	 * wider-than-tall shape gets a top stroke then one at its right end, and a narrower one gets a
	 * bottom stroke and a left one. Without it, both the top and the left stroke are drawn. A
	 * stroke along the width is drawn only when the width exceeds 2.
	 */
	private final void drawHeaderLine(int x, int y, int w, int h, boolean noShadow) {
		if (noShadow) {
			if (w > h) {
				if (w > 2) {
					painter.fillRect(x, y, w, 1, 67);
					painter.fillRect(x, y + 1, w, 1, 71);
					y++;
					h--;
				}
				if (h > 0) {
					painter.fillRect(x + w - 1, y, 1, h, 67);
					painter.fillRect(x + w - 2, y, 1, h, 71);
				}
			} else {
				if (w > 2) {
					painter.fillRect(x, y + h - 1, w, 1, 67);
					painter.fillRect(x, y + h - 2, w, 1, 71);
					h--;
				}
				if (h > 0) {
					painter.fillRect(x, y, 1, h, 67);
					painter.fillRect(x + 1, y, 1, h, 71);
				}
			}
		} else {
			if (w > 2) {
				painter.fillRect(x, y, w, 1, 67);
				painter.fillRect(x, y + 1, w, 1, 71);
				y++;
				h--;
			}
			if (h > 0) {
				painter.fillRect(x, y, 1, h, 67);
				painter.fillRect(x + 1, y, 1, h, 71);
			}
		}
	}

	/* draws the outline dot or the expand/collapse button of a header */
	private final void paintMarker(int x, int y, CellSpan2 params, CellFormatRecord format) {
		// The centre sits 5 pixels into a 13-pixel box. State 0 draws a small dot for levels above
		// 0. Any other state draws a box, then state 1 adds a horizontal 6x2 bar and state 2 also
		// a vertical 2x6 bar. Other states leave the box empty.
		int cx = x + 6 - 1;
		int cy = y + 6 - 1;
		if (params.buttonState == 0) {
			if (params.level > 0) {
				painter.fillRect(cx - 1, cy - 1, 3, 3, 67);
				painter.fillRect(cx, cy, 2, 2, 71);
			}
		} else {
			textBuffer.reset();
			fillCellBackground(format, textBuffer, x, y, x + 13 - 1, y + 13 - 1, 0);
			switch (params.buttonState) {
				case 1:
					break;
				case 2:
					painter.fillRect(cx, cy - 2, 2, 6, 3);
					break;
				default:
					return;
			}
			painter.fillRect(cx - 2, cy, 6, 2, 3);
		}
	}

	/**
	 * Returns the state of the first selection range covering the row: 2 when that range is
	 * single, 1 otherwise, and 0 when no range covers it.
	 */
	private final int rowSelectionState(int row) {
		Selection selection = host.getSelection();
		int size = selection.getRangeCount();
		for (int k = 0; k < size; k++) {
			CellArea range = selection.getRange(k);
			if (range.getFirstRow() <= row && row <= range.getLastRow()) {
				if (range.isSingle()) {
					return 2;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Same scheme as rowSelectionState for columns, returning 2 only when the covering range is
	 * one cell.
	 */
	private final int colSelectionState(int col) {
		Selection selection = host.getSelection();
		int size = selection.getRangeCount();
		for (int k = 0; k < size; k++) {
			CellArea range = selection.getRange(k);
			if (range.getFirstCol() <= col && col <= range.getLastCol()) {
				if (range.isCell()) {
					return 2;
				}
				return 1;
			}
		}
		return 0;
	}
}
