package com.mirafen;

import com.mirafen.util.CodeException;

/*
	Shifts the cell ranges affected by moving a block of cells.
*/
class RangeShifter
{
	private int			left, top, right, bottom, dy, dx, options;
	final private HitList			hits;
	private boolean				noShift, stretchBelow, colsFirst, stretchRight, rowsFirst;
	private CellRangeView		insideShift, dropped, rightEdge,
								hitList, growList, bottomEdge, moveList, leftOverflow,
								topEdge;
	// Cached variable
	private CellRangeSpec				spec;
	private final AxisMetrics			metrics;
	/*
		Returns whether the move is in the row or column direction.
	*/
	private ObjectKind kind()
	{
		// Any move with no horizontal offset is treated as a row move.
		return (dx == 0) ? ObjectKind.ROWS : ObjectKind.COLUMNS;
	}
	private void releaseViews()
	{
		if (insideShift != null)
		{
			insideShift.dispose();
			insideShift = null;
		}
		if (leftOverflow != null)
		{
			leftOverflow.dispose();
			leftOverflow = null;
		}
		if (topEdge != null)
		{
			topEdge.dispose();
			topEdge = null;
		}
		if (bottomEdge != null)
		{
			bottomEdge.dispose();
			bottomEdge = null;
		}
		if (dropped != null)
		{
			dropped.dispose();
			dropped = null;
		}
		if (rightEdge != null)
		{
			rightEdge.dispose();
			rightEdge = null;
		}
		if (hitList != null)
		{
			hitList.dispose();
			hitList = null;
		}
		if (growList != null)
		{
			growList.dispose();
			growList = null;
		}
		if (moveList != null)
		{
			moveList.dispose();
			moveList = null;
		}
	}
	/**
	 * The range is queued for later handling only if the update leaves it empty.
	 */
	private void fixHit(CellRangeView list)
	{
		list.updateOutside(spec);
		if (list.isEmpty())
			hits.add(list);
	}
		// Add a range to the hit space
	private void hitRange(CellRangeView list)throws CodeException
	{
		list.updateHit(spec);
		if (list.isEmpty())
			hits.add(list);
	}
	/*
		Apply all the settings.
	*/
	final void apply()
	{
		// A move with zero offsets was never collected in the constructor, so there is nothing to
		// apply.
		if (noShift)
			return;
			// Validate
		if (left > right || top > bottom)
			return;
		boolean moveInColumns = (dx != 0);
		boolean moveInRows = (dy != 0);
		// These are computed from the left and top as the clamping below leaves them.
		int oldRight = Math.max(left, 0) + dx;
		int oldBottom = Math.max(top, 0) + dy;
			// Ensure the bounds are valid
		if (left < 0)
			left = 0;
		// These limits are the highest column and row indices the sheet allows. The constructor
		// uses the same limits.
		if (right > 1073741823)
			right = 1073741823;
		if (top < 0)
			top = 0;
		if (bottom > 32767)
			bottom = 32767;
		CellArea				selectionRange = new CellArea(left, top, right, bottom);
		CellRangeView list;
		int						rowCount;
		rowCount = metrics.getRowCount();
		// All moves are prepared before any range is removed or changed, so each preparation sees
		// the layout as it was before the shift.
		try
		{
				// 1. Prepare the moving ranges
			for (list = moveList; list != null; list = list.next())
				list.prepareMove(moveInColumns, moveInRows, (dx >= 0) ? left : left + dx, (dy >= 0) ? top : top + dy);
				// 2. Prepare the hit ranges
			for (list = hitList; list != null; list = list.next())
				if (list.isShiftable())
					list.prepareMove(moveInColumns, moveInRows, left + dx, top + dy);
				// 3. Prepare the inside ranges
			for (list = insideShift; list != null; list = list.next())
				if (list.isShiftable() && ((moveInColumns && !list.spansAll(false)) ||
					(moveInRows && !list.spansAll(true))))
				{
					list.prepareMove(moveInColumns, moveInRows, left, top);
				}
			if (selectionRange.getLastRow() >= rowCount)
				selectionRange.setLastRow(rowCount - 1);
			selectionRange.set(left, top, right, bottom);
			// Each range is removed before it is changed and added back afterwards, so the range
			// index never holds stale bounds. The later loops follow the same pattern.
			for (list = insideShift; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				list.offset(dx, dy);
				if (list.isShiftable() && ((moveInColumns && !list.spansAll(false)) ||
					(moveInRows && !list.spansAll(true))))
				{
					list.moveTo(moveInColumns, moveInRows, oldRight, oldBottom);
				}
				list.addTo(metrics, true);
			}
				// 4. Trim or extend the left overflow ranges
			for (list = leftOverflow; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				if ((moveInRows) ? (list.getBottom() < top) : (list.getRight() < left))
				{
					if (moveInRows)
						list.setBottom(oldBottom - 1);
					else
						list.setRight(oldRight - 1);
				}
				else
					list.scrollTo(dx, dy);
				list.addTo(metrics, true);
			}
				// 5. Add the top edge rows
			for (list = topEdge; list != null; list = list.next())
				for (int count = (moveInRows) ? dy : dx;
					count > 0;
					count--)
				{
					// Runs only for a positive offset. With dy = 2, it adds copies offset by 2 and
					// by 1.
					CellRangeView newRange = list.copyEdge(kind(), false);
					newRange.offset((moveInRows) ? 0 : count, (moveInRows) ? count : 0);
					newRange.addTo(metrics, false);
				}
				// 6. Move the bottom edge rows and add the copies
			for (list = bottomEdge; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				list.offset(dx, dy);
				list.addTo(metrics, true);
				// Counts from minus the offset up to -1, so it also runs only for a positive
				// offset. With dy = 2, the copies are offset by -2 and -1.
				for (int count = (moveInRows) ? -dy : -dx;
					count < 0;
					count++)
				{
					CellRangeView newRange = list.copyEdge(kind(), true);
					newRange.offset((moveInRows) ? 0 : count, (moveInRows) ? count : 0);
					newRange.addTo(metrics, false);
				}
			}
			/*
				Collapse the right edge ranges.
			*/
			for (list = rightEdge; list != null; list = list.next())
			{
				// The right or bottom is set one before the new start, which leaves the range with
				// zero extent in the move direction.
				list.removeFrom(metrics, true);
				if (moveInRows)
				{
					list.setTop(oldBottom);
					list.setBottom(oldBottom - 1);
				}
				else
				{
					list.setLeft(oldRight);
					list.setRight(oldRight - 1);
				}
				list.addTo(metrics, true);
			}
			/*
				Shift the hit list
			*/
			for (list = hitList; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				if (moveInRows)
					list.setTop(oldBottom);
				else
					list.setLeft(oldRight);
				if (list.isShiftable())
					list.moveTo(moveInColumns, moveInRows, oldRight, oldBottom);
				list.addTo(metrics, true);
			}
			/*
				Move the potential growing edge
			*/
			for (list = growList; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				list.offset(dx, dy);
				if (moveInRows)
					list.setTop(oldBottom);
				else
					list.setLeft(oldRight);
				list.addTo(metrics, true);
			}
			/*
				Move the moving cell ranges
			*/
			for (list = moveList; list != null; list = list.next())
			{
				list.removeFrom(metrics, true);
				list.moveTo(moveInColumns, moveInRows, oldRight, oldBottom);
				list.addTo(metrics, true);
			}
			/*
				Remove the dropped ranges.
			*/
			for (list = dropped; list != null; list = list.next())
				list.removeFrom(metrics, false);
		}
		finally
		{
			// This runs even if a step above throws. The selection is cleared, the lists are
			// released and the workbook changes are applied.
			hits.clearSelection();
			clearLists();
			metrics.getWorkbook().notifyChanged();
		}
	}
	/*
		Clear all the lists
	*/
	final void clearLists()
	{
		// Dropping spec as well means apply cannot be run again with stale lists.
		ChartAxis.releaseChain(insideShift);
		ChartAxis.releaseChain(leftOverflow);
		ChartAxis.releaseChain(topEdge);
		ChartAxis.releaseChain(bottomEdge);
		ChartAxis.releaseChain(dropped);
		ChartAxis.releaseChain(rightEdge);
		ChartAxis.releaseChain(hitList);
		ChartAxis.releaseChain(growList);
		ChartAxis.releaseChain(moveList);
		spec = null;
	}
	/*
		Collects the ranges affected by shifting the given block by dx and dy.
		@param options bit 0x10 moves whole rows, bit 0x20 moves whole columns
	*/
	RangeShifter(AxisMetrics metrics,int left, int top, int right, int bottom, int dx, int dy,
		boolean rowFirst, boolean colsFirst, boolean stretchRight, boolean stretchBelow,
		int options)throws CodeException
	{
		// Flag as to whether an error occured
		boolean					error = true;
		// Any nonzero offset is collected here. apply later performs the move with the same bounds
		// and offsets.
		this.metrics = metrics;
		hits = new DefaultHitList(metrics,null);
		noShift = (dx == 0 && dy == 0);
		if (noShift)
			return;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.dx = dx;
		this.dy = dy;
		this.rowsFirst = rowFirst;
		this.colsFirst = colsFirst;
		this.stretchRight = stretchRight;
		this.stretchBelow = stretchBelow;
		this.options = options;
		/*
			Boolean whether to move the rows or columns.
		*/
		boolean moveRows = ((options & 0x10) != 0),
			moveCols = ((options & 0x20) != 0);
		boolean moveInRows = (dy != 0);
		// These clamps change only the local copies. The fields keep the values as passed, and
		// apply clamps them again.
		if (left < 0)
			left = 0;
		if (right > 1073741823)
			right = 1073741823;
		if (top < 0)
			top = 0;
		if (bottom > 32767)
			bottom = 32767;
		if (left > right || top > bottom)
		{
			if (error)
				clearLists();
			return;
		}
		/*
			The destination left, right, top and bottom. These values
			indicate the end position of the shifted cells.
		*/
		int						oldRight = left + dx,
								newRight = right + dx,
								oldBottom = top + dy,
								newBottom = bottom + dy;
		/*
			The left, right, top and bottom of the origin range.
			These values are the bounds of where the cells are moved
			from.
		*/
		CellArea				origin = new CellArea(left, top, right, bottom);
		/*
			The left, right, top and bottom of the target range.
			These values are the bounds of where the cells are expect
			to move to.
		*/
		CellArea				target = new CellArea(oldRight, oldBottom, newRight, newBottom);
		CellRangeView list;
		// One spec is shared by every bind and update call during collection. clearLists drops it.
		spec = CellRangeSpec.create(metrics, left, top, right, bottom, metrics, oldRight, oldBottom, rowFirst, colsFirst);
		// Collection is repeated in full while hitRects reports more work. releaseViews empties
		// the lists at the start of each pass, so only the last pass's classification is kept.
		do
		{
			releaseViews();
			app.format.ObjectIterator iter = metrics.objectIndex.query(null, Math.min(left, oldRight), Math.min(top, oldBottom),
				Math.max(right, newRight), Math.max(bottom, newBottom));
			while (iter.hasNext())
			{
				list = (CellRangeView)iter.next();
				boolean hitsOrigin = list.overlaps(left, top, right, bottom);
				boolean hitsTarget = list.overlaps(oldRight, oldBottom, newRight, newBottom);
				if (rowFirst)
				{
					if (!hitsOrigin && !hitsTarget)
					{
						/*
							First handle the special cases.
							Cells to the left of the selection range and
							there range overflows.
						*/
						if ((moveInRows) ? (list.getTop() >= top) : (list.getLeft() >= left))
							fixHit(list);
						else if ((moveInRows) ? (list.getTop() < top &&
							list.getLeft() >= left &&
							list.getRight() <= right) : (list.getLeft() < left &&
							list.getTop() >= top &&
							list.getBottom() <= bottom))
						{
							if (list.spansAll(moveInRows))
							{
								if (list.isEmpty())
									hits.add(list);
								else
								{
									list.bindOverflow(spec);
									// Lists are singly linked and new entries are added at the
									// head, so apply visits them in reverse order of discovery.
									list.setNext(leftOverflow);
									leftOverflow = list;
								}
							}
							else
							{
								hitRange(list);
								if (list.isShiftable())
								{
									list.setNext(moveList);
									moveList = list;
								}
							}
						}
						else
							hitRange(list);
					}
					else if (list.overlaps(
						left,
						top,
						(moveInRows) ? newRight : 1073741823,
						(moveInRows) ? 32767 : newBottom))
					{
						// should the edge range be expanded?
						boolean adjustEdge = (!moveCols && list.isEdgeExpandable(moveInRows));
							// Should this row and column range be expanded?
						boolean expand = (moveRows || adjustEdge);
							// Expand this range edge?
						boolean expandEdge = (moveInRows) ? (list.getTop() == top) : (list.getLeft() == left);
						if (expandEdge && expand && list.isKind(kind()))
						{
							list.bindEdge(spec);
							list.setNext(bottomEdge);
							bottomEdge = list;
						}
						else if (expandEdge && expand && list.canMoveAlong(moveInRows))
						{
							list.bindOverflow(spec);
							list.setNext(leftOverflow);
							leftOverflow = list;
						}
						else if (list.isInsideMovable())
						{
							list.bindInside(spec);
							list.setNext(insideShift);
							insideShift = list;
						}
						else if (list.isShiftable())
						{
							list.setNext(moveList);
							moveList = list;
						}
					}
					/*
						A shifted range that would be pushed past the
						sheet limits is an error.
					*/
					if ((insideShift == list || leftOverflow == list) &&
						((moveInRows) ? ((32767 - dy) < list.getBottom()) : ((1073741823 - dx) < list.getRight())))
					{
						// The check relies on a just-queued range being the head of its list. For
						// example, with dy = 10 and a range ending at row 32760, 32767 - 10 =
						// 32757 is less than 32760, so the shift fails.
						throw new CellStyleKeys(CellStyleKeys.KEY_FONT);
					}
				}
				else if (colsFirst)
				{
					if (!hitsOrigin && !hitsTarget)
					{
						if ((moveInRows) ? (list.getTop() >= oldBottom) : (list.getLeft() >= oldRight))
							fixHit(list);
						else if ((moveInRows) ? (list.getTop() < oldBottom &&
							list.getLeft() >= oldRight &&
							list.getRight() <= newRight) : (list.getLeft() < oldRight &&
							list.getTop() >= oldBottom &&
							list.getBottom() <= newBottom))
						{
							if (list.spansAll(moveInRows))
							{
								list.bindOverflow(spec);
								list.setNext(leftOverflow);
								leftOverflow = list;
							}
							else
							{
								hitRange(list);
								if (list.isShiftable())
								{
									list.setNext(moveList);
									moveList = list;
								}
							}
						}
						else
							hitRange(list);
					}
					else if (hitsOrigin)
					{
						if (list.isInsideMovable())
						{
							list.bindInside(spec);
							list.setNext(insideShift);
							insideShift = list;
						}
						else if (list.isShiftable())
						{
							list.setNext(moveList);
							moveList = list;
						}
					}
					// Only the target is hit, the range reaches into the shifted area
					else if ((moveInRows) ? (list.getBottom() >= top) : (list.getRight() >= left))
					{
						if (list.spansAll(moveInRows))
						{
							list.bindOverflow(spec);
							list.bindInside(spec);
							list.setNext(growList);
							growList = list;
						}
						else if (!list.isShiftable())
							hitRange(list);
						else if (list.isInsideMovable())
						{
							list.bindInside(spec);
							list.setNext(hitList);
							hitList = list;
						}
						else
						{
							list.setNext(moveList);
							moveList = list;
						}
					}
					else if (list.isKind(kind()))
					{
						list.bindDropped(spec);
						list.setNext(dropped);
						dropped = list;
					}
					else if (list.isOfType((short)7))
					{
						list.bindDropped(spec);
						list.setNext(dropped);
						dropped = list;
					}
					else if (list.spansAll(moveInRows))
					{
						list.bindInside(spec);
						list.bindOverflow(spec);
						list.setNext(rightEdge);
						rightEdge = list;
					}
					else if (list.isInsideMovable())
					{
						list.bindInside(spec);
						list.setNext(hitList);
						hitList = list;
					}
					else if (list.isShiftable())
					{
						list.setNext(moveList);
						moveList = list;
					}
				}
				// A range that begins before the moved or deleted cells keeps its beginning, its end
				// moving with the cells or stopping before the deleted ones; one that begins in the
				// deleted cells begins where they were.
				else if ((hitsOrigin || hitsTarget) && !list.isFixed() &&
					((moveInRows) ? (list.getTop() < Math.min(top, oldBottom)) : (list.getLeft() < Math.min(left, oldRight))))
				{
					list.bindOverflow(spec);
					list.setNext(leftOverflow);
					leftOverflow = list;
				}
				else if (hitsOrigin && !list.isFixed() && ((moveInRows) ? (list.getTop() < top) : (list.getLeft() < left)))
				{
					list.bindInside(spec);
					list.setNext(growList);
					growList = list;
				}
				else if (hitsOrigin)
				{
					if (!list.isFixed() && list.isInsideMovable())
					{
						list.bindInside(spec);
						list.setNext(insideShift);
						insideShift = list;
					}
				}
				// The potential outside range, check for deletion...
				else if (hitsTarget)
				{
					if (!list.isFixed() && list.isOfType((short)7))
					{
						/*
							Delete the range and then add back at
							a later stage if something is still valid.
						*/
						list.bindDropped(spec);
						list.setNext(dropped);
						dropped = list;
					}
				}
				else
					hitRange(list);
			}
			iter.release();
			if (rowFirst)
			{
				// Searches only the row just above the block, or the column just left of it, for
				// ranges that end against the block and may grow with it.
				iter = (moveInRows) ? metrics.objectIndex.query(null,left, top - 1, right, top - 1) :
					metrics.objectIndex.query(null,left - 1, top, left - 1, bottom);
				while (iter.hasNext())
				{
					list = (CellRangeView)iter.next();
					if ((moveInRows) ? list.overlaps(left, 0, right, top - 1) :
						list.overlaps(0, top, left - 1, bottom))
					{
						boolean rangeExpand = (!moveRows && list.isLeadingExpandable(moveInRows));
							// Should this row and column range be expanded?
						boolean colsOrRowsExpand = (moveCols || rangeExpand);
						if (colsOrRowsExpand && list.isKind(kind()))
						{
							list.bindEdge(spec);
							list.setNext(topEdge);
							topEdge = list;
						}
						else if (colsOrRowsExpand && list.canFollow(moveInRows))
						{
							list.bindOverflow(spec);
							list.setNext(leftOverflow);
							leftOverflow = list;
						}
					}
				}
				iter.release();
			}
		}
		while (hits.hitRects(origin, target));
		error = false;
		if (error)
			clearLists();
	}
}
