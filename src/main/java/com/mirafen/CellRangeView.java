package com.mirafen;

/**
 * An area on a spreadsheet.
 */
public interface CellRangeView extends CellSource,SheetState,com.mirafen.util.Copyable
	{
	// groups of styles
	app.format.NodeType STYLE_NONE =  new app.format.NodeType(false);
	/**
	 * The second argument groups these styles: true for the text and alignment styles, false for
	 * the rest.
	 */
	app.format.NodeType STYLE_PLAIN =  new app.format.NodeType(false);
	app.format.NodeType STYLE_BOLD = new app.format.NodeType(true);
	app.format.NodeType STYLE_ITALIC = new app.format.NodeType(true);
	app.format.NodeType STYLE_UNDERLINE = new app.format.NodeType(true);
	app.format.NodeType STYLE_STRIKE =  new app.format.NodeType(true);
	app.format.NodeType STYLE_WRAP =  new app.format.NodeType(true);
	app.format.NodeType STYLE_LOCKED =  new app.format.NodeType(false);
	app.format.NodeType STYLE_HIDDEN =  new app.format.NodeType(false);
	app.format.NodeType STYLE_MERGED =  new app.format.NodeType(false);
	app.format.NodeType STYLE_FILLED =  new app.format.NodeType(false);
	app.format.NodeType STYLE_LEFT = new app.format.NodeType(true);
	app.format.NodeType STYLE_RIGHT =  new app.format.NodeType(true);

	app.format.NodeType getRange();

	boolean coversBounds(int row,int col,int numRows,int numCols);
	/**
	 * RangeShifter and HitList pass their block row first, as for coversBounds.
	 */
	boolean overlaps(int col, int row,int numCols,int numRows);

	boolean prepareMove(boolean returnRanges,boolean allRanges,int sheet,int mask);
	void moveTo(boolean returnRanges,boolean allRanges,int sheet,int mask);

	/**
	 * Returns a view for the given sheet and format, resolved in the given scope.
	 */
	CellRangeView bindTo(com.mirafen.util.Scope globalScope,int sheet,int fmt);
	CellRangeView copyEdge(ObjectKind token,boolean createAddress);

	int getLeft();
	int getTop();
	int getRight();
	int getBottom();

	void offset(int row,int col);
	void scrollTo(int row,int column);

	void setTop(int zcol);
	void setLeft(int zrow);
	void setRight(int nrows);
	void setBottom(int incols);
	void clipTo(int col,int row,int numCols,int numRows);
	void refreshView();

	boolean isVisible();

	// permissions
	boolean spansAll(boolean mask);
	boolean isEdgeExpandable(boolean mask);
	boolean canMoveAlong(boolean mask);
	boolean isLeadingExpandable(boolean mask);
	boolean canFollow(boolean mask);

	// styles
	boolean isOfType(short style);
	boolean isShiftable();
	boolean hasFlags(short style);

	boolean isEmpty();

	boolean isKind(ObjectKind token);

	boolean isMerged();

	// modification
	void updateOutside(CellRangeSpec objects);
	void bindOverflow(CellRangeSpec items);
	void bindEdge(CellRangeSpec items);
	void bindInside(CellRangeSpec params);
	void updateHit(CellRangeSpec params) throws com.mirafen.util.CodeException;
	void bindDropped(CellRangeSpec control);
	void mergeItems(CellRangeSpec objects);

	void dispose();

	CellRangeView next();
	void setNext(CellRangeView src);

	void addTo(AxisMetrics binding,boolean cutPaste);

	void removeFrom(AxisMetrics binding,boolean cutPaste);
	
	/**
	 * Whether the range keeps its place when the cells under it move: RangeShifter neither moves
	 * nor drops it.
	 */
	boolean isFixed();
	/**
	 * Whether the range is moved with the cells when it lies in the block that moves.
	 */
	boolean isInsideMovable();
	/**
	 * Whether the area holds every cell of the range.
	 */
	boolean isCoveredBy(CellArea area);
	

	// a fill or copy of cells (FillOperation), with the same spec as the copy
	void bindSource(CellRangeSpec spec);
	void bindDest(CellRangeSpec spec);
	void setSpanContext(CellRangeSpec spec);
	}
