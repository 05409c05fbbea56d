package com.mirafen.chart;

import app.format.CellFormat3;
import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.ObjectArrayList;

/**
 * Container of series points originating from the same source data.
 */
public class SeriesGroup2 {	
	int sourceIndex;
	int layoutOffset;
	ChartCanvas lineSpec;
	ChartGroupBase owner;
	Point2 size;
	private TextBlock formats;
	private ObjectArrayList items;
	static Class<?> itemClass;
	
	SeriesGroup2(ChartGroupBase group) {
		owner = group;
		lineSpec = group.context;
		// The element class is loaded once and kept in the static field for later groups.
		items = new ObjectArrayList(itemClass == null
			? (itemClass = DataPointCursor.class) : itemClass);
		size = new Point2();
		formats = new TextBlock();
	}
	
	/**
	 * Expands the given bounds to include the graphic extents of all points.
	 */
	public final void unionBounds(Rectangle2 bounds) {
		int count = itemCount();
		// Goes back to front; with no items the bounds stay unchanged.
		for (; count-- > 0;)
			bounds.union(itemAt(count));
	}
	
	/**
	 * Tests whether any point of this series contains the given point.
	 */
	public final boolean containsPoint(int x, int y) {
		int count = itemCount();
		
		for (;count-- > 0;)
			if (itemAt(count).containsPoint(x, y))
				return true;
		
		return false;
	}

	/**
	 * Renders these series points, or without a canvas tests whether they are hit by the given handle.
	 */
	public final void render(Canvas canvas, SelectionHandle handle) {
		// A null canvas means hit-testing: an idle handle never sets a target, and
		// handle.owner/anchorX serve as x/y.
		if (canvas == null) {
			if (!handle.isIdle()
				&& containsPoint(handle.owner, handle.anchorX)) {
				handle.setTarget(owner);
			}
		} else {
			lineSpec.drawFormat(canvas, owner.getPlotInfo());
			
			int count = itemCount();
			for (int i = 0; i < count; ++i)
				itemAt(i).paint(canvas, formats);
		}
	}
	
	/**
	 * Retrieves the series point with the given index.
	 */
	public final DataPointCursor itemAt(int i) {
		return (DataPointCursor) items.getAt(i);
	}

	/**
	 * Returns the number of series points.
	 */
	public final int itemCount() {
		return items.size();
	}
	
	/**
	 * Moves the edge of the given points by this group's layout offset.
	 */
	final void placeLabel(Point2 linePoint, Point2 edge, int counterCoord, int totalCount, boolean initial) {
		// Compact groups move x, others move y; initial picks which point moves. With offset 10+5
		// and coord 100, edge.x is 115, otherwise linePoint.x is 85.
		if (owner.compact) {
			int offset = layoutOffset + size.x; 
				
			if (initial) {
				edge.x = counterCoord + offset;
			} else {
				linePoint.x = counterCoord - offset;
			}
		} else {
			int offset = layoutOffset + size.y; 
				
			if (initial) {
				linePoint.y = totalCount - offset;
			} else {
				edge.y = totalCount + offset;
			}
		}
	}
	
	final int computeMinGap() {
		int minGap = Integer.MAX_VALUE;
		boolean horizontal = owner.compact;
		
		// Compares neighbours (count, count+1) from the end; fewer than two items returns
		// Integer.MAX_VALUE.
		for (int count = itemCount() - 1; count-- > 0;) {
			DataPointCursor cursor1 = itemAt(count);
			DataPointCursor cursor2 = itemAt(count + 1);
			int gap = horizontal
				? cursor1.verticalGap(cursor2)
			  	: cursor1.horizontalGap(cursor2);
			
			minGap = Math.min(minGap, gap);
		}

		return minGap;
	}

	/**
	 * Binds these points to a data source along with its index in the responsible
	 * group. 
	 */
	final void setIndex(int sourceIdx, int size) {
		this.sourceIndex = sourceIdx;
		CellFormat3 formatter = owner.getPlotInfo().getFill();
		CellFormat3 format;

	    // Only the root level (source 0) takes the theme as-is; deeper levels derive from it and
	    // set pattern 2 when compact, else 0.
	    if (isRootLevel()) {
			formats.setFormat(formatter);
		} else {
			format = formats.copyFormat(formatter);
			format.setFormulaHidden(false);
			format.setPatternType((byte) (owner.compact
				? 2 : 0));
		}
		
		// Items must exist before each is bound to (sourceIndex, i).
		resizeItems(size);
		int count = itemCount();
		for (int i = 0; i < count; ++i)
			itemAt(i).setPoint(sourceIndex, i);
	}
	
	/**
	 * Advances every point to this group's source index.
	 */
	final void updateSlices() {
		int count = itemCount();
		
		for (int i = 0; i < count; ++i)
			itemAt(i).advance(sourceIndex);
	}
	
	/**
	 * Lays out the points; when measuring, steps the rotation until the points
	 * are far enough apart.
	 */
	final void refresh(Canvas canvas, boolean measuring) {
	    CellFormat3 format = formats.getFormat();

	    // When measuring with formula hidden and overlay-only, rotation steps until the minimum
	    // gap reaches lineSpec.limit or rotation is 90; step 15 gives at most seven passes
	    // (0..90).
	    if (!measuring || !format.isFormulaHidden()) {
			layoutItems(canvas, measuring);		
	    } else if (owner.isOverlayOnly())	{
			int targetGap = lineSpec.limit;
			int rotation = 0;
			int step = lineSpec.getChartFormat().getAxis().getStep();

			for (;;) {
				format.setRotationCode(rotation);
				layoutItems(canvas, measuring);

				if ((rotation == 90)
						|| (computeMinGap() >= targetGap))
					break;
				
				rotation += step;
			}
		} else {
			format.setRotationCode(0);
			layoutItems(canvas, measuring);
		}
	}
	
	private void layoutItems(Canvas canvas, boolean first) {
		// Offsets accumulate down the levels, so the parent (sourceIndex - 1) must be laid out
		// first. Parent 20, parent size 5 and width 30 give 55.
		int diff = owner.paddingFor(canvas);

		if (isRootLevel()) {
			layoutOffset = diff;
		} else {
			SeriesGroup2 parent = parentGroup();
			Point2 parentPoint = parent.size;
			int stepOffset = owner.compact ? parentPoint.x : parentPoint.y;
			layoutOffset = parent.layoutOffset + stepOffset + diff;
		}
		
		int count = itemCount();
		if (first) {
			if (isRootLevel()) {
				// At the root, every point copies the first point's extent; at deeper levels, each
				// point refreshes on its own.
				if (count > 0) {
					DataPointCursor rootPoint = itemAt(0);
					rootPoint.refresh();
					
					for (int i = 1; i < count; ++i)
						itemAt(i).matchExtent(rootPoint.refWidth, rootPoint.refHeight);					
				}
			} else {
				for (int i = 0; i < count; ++i) {
					itemAt(i).refresh();
				}
			}
			
			Point2 point = size;
			// The size is reset before measuring, so it holds only this pass.
			size.y = 0;
			point.x = 0;
	
			owner.axis.apply(formats);
			
			for (int i = 0; i < count; ++i)
				itemAt(i).measure(canvas, formats);
		}

		for (int i = 0; i < count; ++i)
			itemAt(i).layout(canvas);
	}

	private SeriesGroup2 parentGroup() {
		return owner.getSeriesAt(sourceIndex - 1);
	}
	
	private boolean isRootLevel() {
		return sourceIndex == 0;
	}
	
	/**
	 * Ensures that the store will hold the given number of series points.
	 */
	private void resizeItems(int size) {
		int current = itemCount();
		if (current != size) {
			items.resize(size, true);
			
			// New slots from the old size up get fresh cursors; shrinking creates none.
			for (int i = current; i < size; ++i)
				items.set(i, new DataPointCursor(this));
		}
	}
	
	private static final Class<?> loadClass(String name) {
		try { 
		    return Class.forName(name);
		} catch (ClassNotFoundException exception) {
		    // A missing class becomes an unchecked error that carries the original message.
		    throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
