/*
 * Arranges the labels of a series group by their angles so that overlapping labels are moved apart
 * or hidden. Labels form a ring through their prev and next fields, built by linkNeighborsChecked,
 * which skips labels that fail the visibility or movability test. Both layout passes start at the
 * linked label with the smallest angle, walk the ring once to find the boundary labels of each
 * run, and then work on those runs. layoutLabelsWithin measures each run against a client
 * rectangle, may enlarge the labels and repeat, hides labels until a run fits, and then pushes
 * labels apart, aligns them in a column beside bounds and places them. The side pass hands
 * overlapping runs to adjustPairs, which shifts or hides them through shiftRun, showRun and
 * hideRun.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rectangle2;

public class LabelLayout
{
	
	SeriesGroup 		group;
	public Rectangle2 bounds;
	public int	leftCount;
	public int rightCount;
	public int topCount;
	public int bottomCount;
	/**
	 * Stays 0 until setScale runs, so hasScale is false before then.
	 */
	public double scale;
	private boolean visibleOnly; 

	public LabelLayout(SeriesGroup owner)
	{
		this(owner, true);
	}

	public LabelLayout(SeriesGroup owner, boolean visibleOnly)
	{
		group = owner; 
		bounds = new Rectangle2();
		leftCount = 0;
		rightCount = 0;
		topCount = 0;
		bottomCount = 0;
		this.visibleOnly = visibleOnly; 
	}


	public final void layoutLabels()
	{
		layoutLabelsSide(false);
	}


	/*
	 * Overlapping labels are pushed up or down depending on their side and position.
	 * The runs are searched starting at the movable label with the smallest angle.
	 */
	public final void layoutLabelsSide(boolean expand)
	{
		// The value 360 is above any angle the search accepts, so the first movable linked label
		// replaces it.
		double firstAngle = 360d;
		DrawingObject visibleSide;
		DrawingObject centerArc = null;
		DrawingObject maxArc = null;
		DrawingObject minArc = null;
		DrawingObject minSide = null;
		DrawingObject maxSide = null;
		DrawingObject minSidePrev = null;
		DrawingObject minInit = null;
		DrawingObject maxInit = null;
		DrawingObject maxSidePrev = null;

		//find the movable label with the smallest angle
		for (int i = 0; i < group.childCount(); i ++)
		{
			visibleSide = group.getItemAt(i);
			if ((isMovable(visibleSide, i))&&(visibleSide.prev != null))
			{				
				double angle =  visibleSide.getAngle();
				if (angle < firstAngle)
				{
					firstAngle = angle;
					centerArc = visibleSide;
				}
			}
		}
		if (centerArc != null)
		{
			// The do-while walks the whole ring exactly once, stopping when it returns to the
			// starting label.
			visibleSide = centerArc;
			do
			{
				double angle =  visibleSide.getAngle();

				if (angle >= 0 && maxArc == null && firstAngle < 90)
				{
					maxArc = visibleSide; 
					if (visibleSide.prev.getAngle() < 0 && maxSidePrev == null && firstAngle < 0)
						maxSidePrev = visibleSide.prev;
				}
				else if (angle >= 90 && minArc == null && firstAngle < 180)
				{
					minArc = visibleSide;
					if (visibleSide.prev.getAngle() < 90 && minSidePrev == null && firstAngle < 90)
						minSidePrev = visibleSide.prev;
				}
				else if (angle >= 180 && minInit == null)
				{
					minInit = visibleSide;
					if (visibleSide.prev.getAngle() < 180 && maxInit == null && firstAngle < 180)
						maxInit = visibleSide.prev;
				}
				else if (angle >= -90 && minSide == null)
				{
					if (firstAngle < 0)
						minSide = visibleSide;
					if (visibleSide.prev.getAngle() < 270 && maxSide == null)
						maxSide = visibleSide.prev;
				}	
				else if (visibleSide.getAngle() <= 180 && visibleSide.getAngle() >= 90)
					if (maxInit == null)
					{
						maxInit = visibleSide;
					}
				visibleSide = visibleSide.next;
			}
			while (visibleSide != centerArc);
			// In expand mode only the first two runs are adjusted, and the last child can take the
			// place of minSidePrev.
			if (expand)
			{
				//the last item is used when its angle is positive
				visibleSide = group.getItemAt(group.childCount() - 1);
				if (visibleSide.getAngle() > 0)
					minSidePrev = visibleSide;
			}
			// Each call gets a start and end pair picked by the walk; a pair with a null end is
			// skipped inside adjustPairs.
			adjustPairs(minSide, maxSidePrev, true, true);
			adjustPairs(minSidePrev, maxArc, false, true);
			if (!expand)
			{
				adjustPairs(minArc, maxInit, false, false);
				adjustPairs(maxSide, minInit, true, false);
			}
		}
	}

	/*
	 * Fits the visible labels into r. When they do not fit, the label sizes may be
	 * reduced through fitsCanvas; labels that still do not fit are hidden.
	 */
	public final void layoutLabelsWithin(Rectangle2 r, Canvas canvas)
	{
		// Both results start at 1 so that the measuring loop runs at least once.
		short leftResult = 1;
		short rightResult = 1;
		double firstAngle = 360d;
		DrawingObject label;
		DrawingObject minArc = null;
		DrawingObject maxArc = null;
		DrawingObject minSide = null;
		DrawingObject maxSide = null;
		DrawingObject maxSidePrev = null;
		//find the visible label with the smallest angle
		for (int i = 0; i < group.childCount(); i ++)
		{
			label = group.getItemAt(i);
			if (label.isVisible() && (label.prev != null))
			{
				double angle =  label.getAngle();
				if (angle < firstAngle)
				{
					firstAngle = angle;
					minArc = label;
				}
			}
		}
		if (minArc != null)
		{
			label = minArc;
			do
			{
				double angle =  label.getAngle();
				if (angle >= 90 && maxArc == null && firstAngle < 180)
				{
					maxArc = label;
					if (label.prev.getAngle() < 90 && maxSidePrev == null && firstAngle < 90)
						maxSidePrev = label.prev;
				}
				else 
				{
					if (angle >= -90 && minSide == null)
					{
						if (firstAngle < 0)
							minSide = label;
						if (label.prev.getAngle() < 270 && maxSide == null)
							maxSide = label.prev;
					}
				}
				label = label.next;
			}
			while (label != minArc);

			// When no label qualified as minSide but maxSide was found, the left run starts at the
			// label after maxSide.
			if ((minSide == null) && (maxSide != null))
				minSide = maxSide.next;
			boolean showLabels = false;
			// Each pass measures both runs; a run that does not fit triggers fitsCanvas, and the
			// loop ends when both fit or no further enlargement is possible.
			while (leftResult != 0 || rightResult != 0)
			{
				leftResult = measureRun(minSide, maxSidePrev, true, r);
				rightResult = measureRun(maxSide, maxArc, false, r);

				if (leftResult != 0 || rightResult != 0)
				{
					if (!fitsCanvas(canvas))
						break;
					showLabels = true;
				}
			}
			
			if (showLabels)
				group.invalidate(); 
			try 
			{
				applyFit(leftResult, minSide, maxSidePrev, true, r);
				applyFit(rightResult, maxSide, maxArc, false, r);				
			}
			catch (Exception e)
			{	
			}
		}
	}


	public final void linkNeighbors(DrawingObject label, int index, boolean removing)
	{
		linkNeighborsChecked(label, index, removing, true); 
	}

	public final void linkNeighborsChecked(DrawingObject label, int index, boolean removing, boolean checkVisible)
	{
		// Removing a label only clears its own links; neighbours that point to it are left as they
		// are.
		if (removing)
		{
			label.next = null;
			label.prev = null;
		}
		else
		{
			if (group.childCount() > 1)
			{
				// Indices wrap around the group: with four children and index 0, the forward scan
				// checks 1, 2, 3 and the backward scan checks 3, 2, 1.
				int neighbor;
				if (index != 0)
					neighbor = index - 1;
				else
					neighbor = group.childCount() - 1;
				int visibleIndex;
				if (index != group.childCount() - 1)
					visibleIndex = index + 1;
				else
					visibleIndex = 0;				
				DrawingObject nextVisible;
				
				// The forward scan stops at the first accepted label or after reaching the label
				// just before index; the label itself is never checked.
				while (true)
				{
					nextVisible = group.getItemAt(visibleIndex);
					if (checkVisible ? isMovable(nextVisible, visibleIndex) : nextVisible.isVisible())
					{
						label.next = nextVisible; 
						break;
					}					
					if (visibleIndex == neighbor) 
						break;
					if (visibleIndex != group.childCount() - 1)
						visibleIndex++;
					else
						visibleIndex = 0;					
				}
				if (index != group.childCount() - 1)
					visibleIndex = index + 1;
				else
					visibleIndex = 0;				
				if (index != 0)
					neighbor = index - 1;
				else
					neighbor = group.childCount() - 1;				
				// If no accepted label is found, prev keeps whatever value it had before.
				while (true)
				{					
					nextVisible = group.getItemAt(neighbor);					
					if (checkVisible ? isMovable(nextVisible, neighbor) : nextVisible.isVisible())
					{
						label.prev = nextVisible;
						return;
					}
					if (neighbor == visibleIndex) 
						return;
					if (neighbor != 0)
						neighbor--;
					else
						neighbor = group.childCount() - 1;					
				}
			}
		}
	}



	public final int labelCount()
	{
		return group.childCount();
	}


	public final int chartWidth()
	{
		return group.indexOfSelf();
	}


	public final void setScale(boolean absolute)
	{
		scale = group.model.getExtremeValue(absolute);
	}


	public final boolean hasScale()
	{
		return scale > 0;
	}


	public final void paintLabels(Canvas canvas)
	{
		paintLabelsFiltered(canvas, false); 
	}


	/*Draws every visible label; each label receives the inverse of pivot
	 */
	public final void paintLabelsFiltered(Canvas canvas, boolean pivot)
	{
		int count = labelCount();
		DrawingObject light;
		for (int i = 0; i < count; i ++)
		{
			light = group.getItemAt(i);
			if (light.isVisible())
				light.drawOptional(canvas, !pivot);
		}
	}


	private boolean shiftRun(DrawingObject start, DrawingObject end, boolean backwards, boolean up)
	{
		// A run of one label needs no move; start itself is never moved.
		if (start == end)
			return true;
		if (!group.owner.isInside(start))
			return false;
		DrawingObject source = backwards ? start.prev : start.next;		
		// The offset is taken from start and its first neighbour: up with start.y 100 and
		// neighbour bottom 110 gives -11, so the neighbour ends one pixel clear above start.
		int offset = up ? -(Math.abs(source.bottom() - start.y) + 1) : Math.abs(source.y - start.bottom()) + 1;
		while (source != end)
		{
			source.y += offset; 
			// The walk stops at the first label outside the owner, and the labels already moved
			// keep their new positions.
			if (!group.owner.isInside(source))
				return false;
			source = backwards ? source.prev : source.next;
		}
		end.y += offset; 
		return group.owner.isInside(end);
	}


	private void pushRun(DrawingObject start, DrawingObject end, boolean reverse, Rectangle2 client)
	{
		DrawingObject successor;
		DrawingObject dest = reverse ? end.next : end.prev;
		DrawingObject stop;
		int gap;
		DrawingObject source;
		int offset;
		for (DrawingObject current = start; current != end; current = reverse ? current.next : current.prev)
		{			
			successor = reverse ? current.next : current.prev;
			// Overlap includes touching: with current.bottom() 62 and successor.y 60 the offset is
			// 3, which moves the successor to 63.
			if (current.bottom() >= successor.y - 1)
			{
				offset = current.bottom() - successor.y + 1;				
				// fitsAt decides the direction: either the overlapping labels go back towards
				// start, or the following labels go forward towards dest.
				if (!fitsAt(start, end, current, offset, client))
				{
					//push the overlapping labels back towards the start
					stop = reverse ? start.prev : start.next;
					for (source = current; source != stop; source = successor)
					{
						source.y -= offset; 
						successor = reverse ? source.prev : source.next;
						if (source.y >= successor.bottom() + 1)
							break;
						offset = successor.bottom() - source.y + 1;
					}
				}
				else
				{					
					//push the following labels ahead until one no longer overlaps
					DrawingObject candidate = successor;
					while (candidate != dest)
					{
						candidate.y += offset;
						successor = reverse ? candidate.next : candidate.prev;
						if (candidate.bottom() <= successor.y - 1)
							break;
						offset = candidate.bottom() - successor.y + 1;
						candidate = successor;
					}
				}				
			}
		}
		// If the end spills below the client, the run is pulled up from the end until a label
		// clears its neighbour.
		if (end.bottom() >= client.bottom() - 1)
		{
			gap = end.bottom() - client.bottom() + 1;
			stop = reverse ? start.prev : start.next;
			for (source = end; source != stop; source = successor)
			{
				source.y -= gap; 
				successor = reverse ? source.prev : source.next;
				if (source.y >= successor.bottom() + 1)
					break;
				gap = successor.bottom() - source.y + 1;
			}
		}
		// If the start reaches the client top, the run is pushed down from the start in the same
		// way.
		if (start.y <= client.y + 1)
		{
			gap = client.y - start.y + 1;
			for (source = start; source != dest; source = successor)
			{
				source.y += gap;
				successor = reverse ? source.next : source.prev;				
				if (source.bottom() <= successor.y - 1)
					break;
				gap = source.bottom() - successor.y + 1;
			}
		}
		// Labels on the reverse side start just right of bounds; labels on the other side end just
		// left of it, so their x is the border minus their width.
		int borderX;
		if (reverse)
			borderX = bounds.right() + group.owner.spacing;
		else
			borderX = bounds.x - group.owner.spacing;
		source = start;
		while (source != dest)
		{
			source.x = (reverse ? borderX : borderX - source.width);
			source = reverse ? source.next : source.prev;
		}
		placeRun(start, end, reverse, client);
	}


	private short measureRun(DrawingObject start, DrawingObject end, boolean reverse, Rectangle2 client)
	{
		// The codes are 0 for fits, 1 for too tall and 2 for too wide, and a missing run counts as
		// fitting.
		if (start == null || end == null)
			return 0;
		if (client.width < 0)
			return 2;
		if (client.height < 0)
			return 1;
		int gap = group.owner.spacing;
		DrawingObject dest = reverse ? end.next : end.prev; 
		int right;
		if (reverse)
			right = bounds.right() + gap;
		else
			right = bounds.x - gap;
		// A column that would start left of zero can never fit horizontally.
		if (right < 0)
			return 2;
		DrawingObject cand = start;
		//Horizontal space that is occupied
		while (cand != dest)
		{
			if ((reverse && right + cand.width > client.right()) 
					|| (!reverse && right - cand.width < client.x))
				return 2;
			cand = reverse ? cand.next : cand.prev;
		}
		int requiredHeight = 0;
		DrawingObject domino = start;
		while (domino != dest)
		{
			// Each label takes its height plus one pixel of gap: three labels of height 14 need
			// 45, which does not fit a client whose bottom is 40 below its y, so the result is 1.
			requiredHeight += ((domino.height + 1));
			domino = reverse ? domino.next : domino.prev;
		}
		if (requiredHeight <= client.bottom() - client.y)
			return 0;
		else
			return 1;
	}


	private void applyFit(short resultCode, DrawingObject start, DrawingObject end, boolean reverse, Rectangle2 client)
	{
		if (start == null || end == null) 
			return;
		DrawingObject dest = reverse ? end.next : end.prev;
		// With a negative client size, every label in the run is hidden by setting its line type
		// to 0.
		if (client.width < 0 || client.height < 0)
		{
			DrawingObject svm = start;
			while (svm != dest)
			{	
				svm.owner.getFormatInfo().setLineType((short) 0); 
				svm = reverse ? svm.next : svm.prev;
			}
			return;
		}		
		boolean doneResult = false;
		DrawingObject dancer;
		while (!doneResult)
		{
			switch (resultCode)
			{
			case 1:
				//remove the labels with the smallest value until it all fits
				while (resultCode == 1)
				{
					// Finds the label with the smallest value in the run, hides it, unlinks it
					// from the ring and measures again until the code changes.
					DrawingObject spoc = start;
					dancer = reverse ? start.next : start.prev;
					double c2v = spoc.layer.view.getValue();
					while (dancer != dest)
					{
						double zap = dancer.layer.view.getValue();
						if (zap < c2v)
						{
							c2v = zap;
							spoc = dancer;
						}
						dancer = reverse ? dancer.next : dancer.prev; 
					}
					spoc.owner.getFormatInfo().setLineType((short) 0);
					// A single remaining label is hidden and ends the fitting.
					if (start == end)
						return;
					// Unlinking keeps the ring closed; start or end moves inward when the removed
					// label was one of them.
					spoc.prev.next = spoc.next;
					spoc.next.prev = spoc.prev;
					if (spoc == start)
					{
						start = reverse ? spoc.next : spoc.prev;
					}
					if (spoc == end)
					{
						end = reverse ? spoc.prev : spoc.next;
					}
					resultCode = measureRun(start, end, reverse, client);
				}
				break;
			case 2:
				//remove the labels that don't fit horizontally
				int horzOffset = reverse ? bounds.right() + group.owner.spacing : bounds.x - group.owner.spacing;
				// A label removed here keeps its own prev and next, so the walk can go on from it.
				dancer = start;
				while (dancer != dest)
				{
					if ((horzOffset < 0)
							|| (reverse && horzOffset + dancer.width > client.right())
							|| (!reverse && horzOffset - dancer.width < client.x))
					{
						dancer.owner.getFormatInfo().setLineType((short) 0);
						if (start == end)
							return;
						dancer.prev.next = dancer.next;
						dancer.next.prev = dancer.prev;						
						if (dancer == start)
						{
							start = reverse ? dancer.next : dancer.prev;
						}
						if (dancer == end)
						{
							end = reverse ? dancer.prev : dancer.next;
						}
					}
					dancer = reverse ? dancer.next : dancer.prev;
					// The code is measured again after each label, and the outer loop dispatches
					// on the latest code once this case breaks.
					resultCode = measureRun(start, end, reverse, client);
				}
				break;
			case 0:
				// Only a fitting run gets pushed apart, aligned and placed, which ends the loop.
				pushRun(start, end, reverse, client);
				doneResult = true;
				break;
			}
		}
	}


	/*we place the labels in a run only once that run has been properly adjusted
	 *a run is a contiguous segment of labels
	 */
	private void placeRun(DrawingObject start, DrawingObject end, boolean reverse, Rectangle2 client)
	{
		DrawingObject marker;
		DrawingObject dancer =  start;
		DrawingObject successor; 
		DrawingObject dest = reverse ? end.next : end.prev; 
		boolean labelsMoved;
		do 
		{
			// Labels next to each other that share width and height offsets form a group whose
			// members are laid out against one reference label.
			labelsMoved = false;
			// At or below rightCount, the group's last label is the reference; otherwise the first
			// label is the reference for the rest.
			if (dancer.getHeightOffset() <= rightCount)
			{
				marker = reverse ? dancer.next : dancer.prev;
				DrawingObject zip = null;
				while (dancer.getWidthOffset() == marker.getWidthOffset() && dancer.getHeightOffset() == marker.getHeightOffset())
				{
					zip = marker;
					marker = reverse ? marker.next : marker.prev;
					// The scan stops if it wraps around to dancer, so a ring where every label
					// matches cannot loop forever.
					if (dancer == marker)
					{
						zip = dancer;
						break;
					}
				}
				if (zip != null)
				{
					zip.onLayoutChanged(reverse, client.y, client.bottom(), null); 
					while (dancer != zip)
					{
						dancer.onLayoutChanged(reverse, client.y, client.bottom(), zip.bounds); 
						dancer = reverse ? dancer.next : dancer.prev; 
						labelsMoved = true;
					}
					dancer = reverse ? dancer.next : dancer.prev;
				}
			}
			else
			{
				marker = reverse ? dancer.next : dancer.prev;
				DrawingObject zip = null;
				while (dancer.getWidthOffset() == marker.getWidthOffset() && dancer.getHeightOffset() == marker.getHeightOffset())
				{
					zip = marker;
					marker = reverse ? marker.next : marker.prev;
					if (dancer == marker)
						break;
				}
				if (zip != null)
				{
					dancer.onLayoutChanged(reverse, client.y, client.bottom(), null);
					successor = dancer;
					dancer = reverse ? dancer.next : dancer.prev;
					DrawingObject zipNext = reverse ? zip.next : zip.prev;
					while (dancer != zipNext)
					{
						dancer.onLayoutChanged(reverse, client.y, client.bottom(), successor.bounds); 
						dancer = reverse ? dancer.next : dancer.prev;
						labelsMoved = true;
					}
				}
			}
			// A label with no matching neighbour is laid out alone with no reference bounds.
			if (!labelsMoved)
			{
				dancer.onLayoutChanged(reverse, client.y, client.bottom(), null);
				dancer = reverse ? dancer.next : dancer.prev;
			}
		} while (dancer != start && dancer != dest);
	}

	
	private boolean fitsAt(DrawingObject dont, DrawingObject stop, DrawingObject who, int y, Rectangle2 client)
	{
		// For angles outside the bottom half, the test is whether moving dont up by y would go
		// above the client top; for the bottom half, whether stop can move down by y and still
		// stay inside the client.
		boolean canFit = !LabelGeometry.isBottomHalfAngle(who.getAngle());
		if (canFit)
			return dont.y - y < client.y;
		return stop.bottom() + y <= client.bottom();
	}
	

	private void adjustPairs(DrawingObject start, DrawingObject end, boolean reverse, boolean activating)
	{
		if (start == null || end == null)
			return;
		boolean moved;
		DrawingObject cur; 
		DrawingObject stop; 
		// The walk goes through next when reverse and activating are equal, and through prev
		// otherwise.
		boolean upper = reverse && activating || !reverse && !activating;
		for (DrawingObject iterator = start; iterator != (upper ? end.next : end.prev); iterator = upper ? iterator.next : iterator.prev)
		{
			// Each pass collects a run of fill-type-9 labels that touch a neighbour and marks
			// them, leaving cur at the run's last touching label.
			DrawingObject runStart = iterator;
			cur = null;
			//collect the run of overlapping labels
			for (; iterator.getFillType() == 9 && iterator != end && (iterator.touches(iterator.next) || iterator.touches(iterator.prev)); iterator = stop)
			{
				iterator.onBoundsChanged(bounds, activating);
				iterator.onSelectionChanged(activating);
				stop = upper ? iterator.next : iterator.prev;
				if (!stop.touches(stop.prev) && !stop.touches(stop.next))
					break;
				cur = stop;
			}
			if (iterator == end && end.getFillType() == 9 && (end.touches(end.prev) || end.touches(end.next)))
				cur = end;
			if (cur != null)
			{
				cur.onBoundsChanged(bounds, activating);
				// cur is first moved clear of its neighbour by its overlap plus one pixel and is
				// then unselected if it is inside the owner, or shown again if it is not.
				stop = upper ? cur.next : cur.prev;
				if (cur.touches(stop))
				{
					int adj = 0;
					if (reverse)
						adj = cur.y - (cur.bottom() - stop.y + 1);
					else
						adj = cur.y + (stop.bottom() - cur.y + 1);
					cur.y = adj; 					
					if (group.owner.isInside(cur))
						cur.onSelectionChanged(false);
					else
						cur.onBoundsUpdated(bounds);						
				}				
				DrawingObject shifting = cur;
				moved = false;
				// The body runs once per label; each continue restarts it for the next label back
				// towards runStart, and break dont ends it.
				dont: do //We attempt to shift the label down or up
				{
					// When a shift fails, the run is shown again; when it succeeds and the move is
					// not undone, the run is hidden.
					if (shiftRun(shifting, runStart, upper, reverse))
					{
						shifting.onSelectionChanged(activating);
						shifting = upper ? shifting.prev : shifting.next;
						moved = true;						
						if (shifting != (upper ? runStart.prev : runStart.next))
							continue;						
						if (runStart.touches(shifting))
						{
							// If the label reached past runStart is also fill type 9, the run
							// grows by one and shifting goes on.
							if (shifting.getFillType() == 9) 
							{
								shifting = runStart;
								runStart = upper ? runStart.prev : runStart.next;
								runStart.onBoundsChanged(bounds, activating);
								continue; //continue as long as labels still overlap
							}
							else
							{								
								showRun(runStart, cur, !upper);
								moved = false;
							}
						}
					}
					else //we could not shift label up or down, so show the run again
						showRun(runStart, cur, !upper);
					if (moved)
						hideRun(runStart, cur, !upper); 
					break dont;
				}
				while (true);		
			}			
		}
		// Only for the two remaining combinations of reverse and activating is start separated
		// from its prev neighbour.
		if ((reverse && !activating || !reverse && activating) && start.getFillType() == 9 && start.touches(start.next))
		{
			start.onBoundsChanged(bounds, activating);
			if (start.touches(start.prev))
			{
				if (!activating)
					start.y = start.y - (start.bottom() - start.prev.y + 1);
				else
					start.y = start.y + (start.prev.bottom() - start.y + 1);
			}
			start.onSelectionChanged(activating);
			if (group.owner.isInside(start))
				start.onSelectionChanged(false);
			else
				start.onBoundsUpdated(bounds);				
		}
	}


	private boolean isMovable(DrawingObject label, int index)
	{
		// Movable means visible, fill type 9, and a group value whose type is not positive.
		if (!label.isVisible())
			return false;
		if (label.getFillType() != 9)
			return false;
		if (group.getValue(index).getType() > 0)
			return false;
		return true;
	}


	private boolean fitsCanvas(Canvas canvas)
	{
		// Enlargement is tried only when the first label's formatting has auto scale on; after
		// resizing, the labels are redrawn.
		boolean enlarged = group.getItemAt(0).owner.getFormatting().isAutoScale();
		if (enlarged)
		{
			if (this.enlargeLabels())
			{
				this.paintLabelsFiltered(canvas, true);
				return true;
			}
		}
		return false;
	}


	private void showRun(DrawingObject start, DrawingObject end, boolean reverse)
	{
		DrawingObject d = start;
		do
		{
			d.onBoundsUpdated(bounds);
			d = reverse ? d.prev : d.next;
		}
		while (d != (reverse ? end.prev : end.next));
	}

	private void hideRun(DrawingObject start, DrawingObject end, boolean reverse)
	{
		DrawingObject d = start;
		do
		{
			d.onSelectionChanged(false);
			d = reverse ? d.prev : d.next;
		}
		while (d != (reverse ? end.prev : end.next));
	}


	public final CellRef getLabel(int index)
	{
		return group.getItemAt(index);
	}


	public final int childCount()
	{
		return group.countChildren();
	}

	public final int minLabelSize()
	{
		// An empty group gives 0 instead of Integer.MAX_VALUE.
		int count = childCount();
		int size;
		if (count > 0)
		{
			size = Integer.MAX_VALUE;
			for (int i = 0; i < count; i++)
			{
				size = Math.min(size, getLabel(i).getLineWidth());
			}
			return size;
		}
		return 0;
	}

	private boolean enlargeLabels()
	{
		//resize the labels only when the rounded smallest size reaches the model's minimum
		int minSize = minLabelSize();
		int minSize2 = group.model.getMinPosition(); 
		if (roundedSize(minSize) >= minSize2)
		{
			int count = childCount();
			for (int i = 0; i < count; i++)
			{
				CellRef label = getLabel(i);
				// No label is set below the model's minimum, since each size is the larger of its
				// rounded width and that minimum.
				label.setTextSize(Math.max(this.roundedSize(label.getLineWidth()), minSize2));
			}
			return true;
		}
		return false;
	}
	
	private int roundedSize(int size)
	{
		return math.MathUtil.roundToMultipleOfFive(size - 5);
	}

}
