package com.mirafen;

/**
 * What a grid shows of a sheet in editing mode (AxisMetrics.isEditing): no cells, only the
 * sheet's drawing objects over its background, each laid out again whenever the grid changes.
 */
class ShapeOverlay
{
	private final CellGridView grid;
	private boolean changed = true;

	ShapeOverlay(CellGridView grid)
	{
		this.grid = grid;
	}

	/** The next refresh paints everything again. */
	final void reset()
	{
		changed = true;
	}

	/** True once after reset: the caller has to paint again. */
	final boolean refreshPending()
	{
		// Reading clears the flag, so only the first caller after a reset is told.
		boolean result = changed;
		changed = false;
		return result;
	}

	final void paint(int x, int y, int width, int height)
	{
		app.format.Canvas painter = grid.painter;
		painter.fillRect(x, y, width, height, grid.renderConfig.getBackColorIndex());
		painter.pushState();
		painter.clipRect(x, y, width, height);
		// at the grid's zoom (the view's, or the page's in print), as CellGridView.paintRegion draws
		// the shapes of a printed sheet
		int savedZoom = painter.getZoom();
		painter.setZoom(grid.scale);
		// The loop stops early when the grid is cancelled; the zoom and state after it are
		// restored either way.
		for (ShapeNode sn = grid.shapes; sn != null && !grid.cancelled; sn = sn.next) {
			// The painter and the shared shapeClip move to the node's own origin and back
			// afterwards, so offsets never add up from node to node.
			painter.translate(-sn.offset.left, -sn.offset.top);
			grid.shapeClip.offset(-sn.offset.left, -sn.offset.top);
			sn.object.layoutHandle(grid, sn, sn.originX(), sn.originY(), grid.shapeClip);
			grid.shapeClip.offset(sn.offset.left, sn.offset.top);
			painter.translate(sn.offset.left, sn.offset.top);
		}
		// The zoom is restored separately from popState.
		painter.setZoom(savedZoom);
		painter.popState();
	}
}
