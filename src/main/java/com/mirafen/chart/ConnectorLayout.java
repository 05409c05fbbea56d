/*
 * Places a label (the owner DrawingObject) and builds the leader line to it as a point list in
 * owner.bounds. placeLabel puts the label at 75% or 50% of a box. routeConnector rebuilds the line
 * as three or five points: the start, a bend, an optional edge and corner pair, and the label's
 * edge. routeSegment can later collapse the line to a single point. updateAngle and rotateLabel
 * work in polar form around owner.startX/startY: updateAngle stores the label's angle and scaled
 * distance as an offset on a ChartRegion, and rotateLabel places the label again from such an
 * offset.
 */
package com.mirafen.chart;

import app.format.LineShape;
import app.format.Point2;

public class ConnectorLayout
{

	DrawingObject owner;

	public double angle;

	public ConnectorLayout(DrawingObject owner)
	{
		this.owner = owner;
	}

	/**
	 * Type 2 centers the label at 75% across and down the box, type 3 centers it in the middle,
	 * and any other type leaves it where it is. For example, left 0, right 200 and halfWidth 20
	 * give type 2 an x of 150 - 20 = 130.
	 */
	public final void placeLabel(short type, int left, int top, int right, int bottom)
	{
		switch (type)
		{
			case 2:
				owner.x = left + (right - left) * 75 / 100 - owner.halfWidth();
				owner.y = top + (bottom - top) * 75 / 100 - owner.halfHeight();
				break;
			case 3:
				owner.x = left + (right - left) * 50 / 100 - owner.halfWidth();
				owner.y = top + (bottom - top) * 50 / 100 - owner.halfHeight();
		}
	}

	public final void drawConnector(int segmentLength, int xOnCircle, boolean isRightSide)
	{

		// Without bounds there is no line to update.
		if (!owner.hasBounds())
		{
			return;
		}

		// The line ends at the label's left edge when the label is on the right side, otherwise at
		// its right edge, at the label's vertical center.
		int x = (isRightSide ? owner.x : owner.right());
		int y = owner.centerY();
		owner.bounds.setSegment(segmentLength, xOnCircle, x, y);

	}

	/**
	 * segmentLength and xOnCircle are handed to addPoint as the first point, in x, y order.
	 * yOnCircle and minDistanceFromLabelToCircle limit how far the bend may move up or down.
	 */
	public final void routeConnector(int segmentLength, int xOnCircle, boolean isRightSide,
			int yOnCircle, int minDistanceFromLabelToCircle, LabelLayout labelGroup,
			LineShape leaderLine)
	{

		if (!owner.hasBounds())
		{
			return;
		}

		// The canvas pad is the minimum gap kept between parts of the line; step is the 2-unit
		// search increment.
		int minGap = owner.canvas.pad;
		int step = 2;
		// The label group's leftCount and rightCount serve as the x and y of the center point that
		// the start is compared with.
		int xCircle = labelGroup.leftCount;
		int yCircle = labelGroup.rightCount;
		// The start counts as the upper side when its y is not greater than the center's y.
		boolean upperSide = (xOnCircle <= yCircle);
		int xLable = (isRightSide ? owner.x : owner.right());
		int yLable = owner.centerY();

		// Clears the point list so the route is rebuilt from nothing.
		owner.bounds.count = 0;
		owner.bounds.addPoint(segmentLength, xOnCircle);

		int deltaY = 0, yNew = 0, xNew = 0;

		// find other slices left-and-below (or right-and-above) of the connecting y value

		DrawingObject nextLabel = null;

		// Side and half together decide whether the neighbour search follows next or prev links.
		if (isRightSide)
		{
			nextLabel = (upperSide ? owner.next : owner.prev);
		}
		else
		{
			nextLabel = (upperSide ? owner.prev : owner.next);
		}

		// While a neighbour's height offset is within 2 of the start y, deltaY grows by 2, clamped
		// at the yOnCircle or minDistanceFromLabelToCircle limit. Every neighbour reached by the
		// links must be non-null.
		while (Math.abs(nextLabel.getHeightOffset() - xOnCircle) <= step)
		{

			deltaY = deltaY + step;

			if (upperSide)
			{
				
				yNew = xOnCircle - minGap - deltaY;

				if (yNew < yOnCircle)
				{
					// Clamps the bend to yOnCircle. For example, start 100, pad 4 and yOnCircle 80
					// give deltaY = 16.
					deltaY = Math.abs(xOnCircle - minGap - yOnCircle);
					break;
				}

			}
			else
			{

				yNew = xOnCircle + minGap + deltaY;

				if (yNew > minDistanceFromLabelToCircle)
				{
					deltaY = Math.abs(minDistanceFromLabelToCircle - xOnCircle - minGap);
					break;
				}

			}

			if (isRightSide)
			{
				nextLabel = (upperSide ? nextLabel.next : nextLabel.prev);
			}
			else
			{
				nextLabel = (upperSide ? nextLabel.prev : nextLabel.next);
			}

		}

		// The pad is always added, so the bend sits at least one pad from the start even when no
		// neighbour was close.
		deltaY = deltaY + minGap;

		DrawingObject nextSlice = null;

		if (isRightSide)
		{
			nextSlice = (upperSide ? owner.next : owner.prev);
		}
		else
		{
			nextSlice = (upperSide ? owner.prev : owner.next);
		}

		int edgeRight = 0;

		// if leaderline shape exist, use them

		boolean hasLeaderLine = (leaderLine == null ? false : true);

		if (!hasLeaderLine)
		{
			// a direct line to the label is only tried when the label lies outward of the circle point
			edgeRight = (upperSide ? (xOnCircle >= yLable ? 1 : 0) : (xOnCircle <= yLable ? 1 : 0));
		}

		if (hasLeaderLine)
		{
			// A given leader shape supplies the bend directly from its second point, and edgeRight
			// stays 0.
			xNew = leaderLine.xs[1];
			yNew = leaderLine.ys[1];
		}
		else
		{

			if (segmentLength == xCircle)
			{

				// leader line vertical
				edgeRight = (edgeRight == 1
						&& (yLable - xOnCircle) * (yLable - xOnCircle) >= minGap * minGap
						&& (segmentLength - xLable) * (segmentLength - xLable) >= minGap * minGap ? 1 : 0);

				// The bend stays on the start's vertical. It is level with the label when both
				// squared distances reach pad squared, otherwise deltaY from the start.
				xNew = segmentLength;

				if (edgeRight == 1)
				{
					yNew = yLable;
				}
				else
				{
					yNew = (upperSide ? xOnCircle - deltaY : xOnCircle + deltaY);
				}

			}
			else if (xOnCircle == yCircle)
			{

				// leader line horizontal
				edgeRight = (edgeRight == 1
						&& (xLable - segmentLength) * (xLable - segmentLength) >= minGap * minGap
						&& (xOnCircle - yLable) * (xOnCircle - yLable) >= minGap * minGap ? 1 : 0);
				// The bend goes to the label's x when that is far enough, otherwise deltaY from
				// the start, away from the center's x.
				xNew = (edgeRight == 1 ? xLable
						: (segmentLength <= xCircle ? segmentLength - deltaY : segmentLength + deltaY));

				yNew = xOnCircle;

			}
			else
			{

				// Slope of the line from the center through the start. Equal x values were handled
				// above, and equal y values are handled by the horizontal case, so the slope here
				// is finite and nonzero.
				double centerTangent = (double)(xOnCircle - yCircle) / (segmentLength - xCircle);

				yNew = yLable;
				// Where that line meets the label's y, rounded.
				xNew = (int)(((yLable - xOnCircle) / centerTangent) + segmentLength + 0.5);

				// Squared distances are compared with pad squared, so no square roots are needed.
				int distanceLabelToCircle = (yNew - xOnCircle) * (yNew - xOnCircle)
						+ (xNew - segmentLength) * (xNew - segmentLength);
				int distanceLableToLabel = (yNew - yLable) * (yNew - yLable)
						+ (xNew - xLable) * (xNew - xLable);

				edgeRight = (edgeRight == 1 && distanceLabelToCircle >= minGap * minGap
						&& distanceLableToLabel >= minGap * minGap ? 1 : 0);

				if (edgeRight == 1)
				{
					// If that point lands at or beyond the label, the bend is pulled back to the
					// label group's outer edge plus pad on the same line, and edgeRight is set to
					// 0 so the corner points are added.
					if (isRightSide && (xNew >= xLable) || !isRightSide && (xNew <= xLable))
					{
						xNew = (isRightSide ? labelGroup.bounds.right() + owner.canvas.pad
								: labelGroup.bounds.x - owner.canvas.pad);
						edgeRight = 0;
						yNew = (int)(centerTangent * (xNew - segmentLength) + xOnCircle + 0.5);
					}
				}
				else
				{
					if (isRightSide)
					{
						// Moves the bend deltaY along the center line. The x step is
						// deltaY/sqrt(m²+1): slope 0.75 with deltaY 10 gives x +8 and y +6 on the
						// right side.
						xNew = (int)((deltaY / Math.sqrt(centerTangent * centerTangent + 1)) + segmentLength + 0.5);
						yNew = (int)((centerTangent * deltaY / Math.sqrt(centerTangent * centerTangent + 1)) + xOnCircle + 0.5);
					}
					else
					{
						xNew = (int)((-deltaY / Math.sqrt(centerTangent * centerTangent + 1)) + segmentLength + 0.5);
						yNew = (int)((centerTangent * (-deltaY) / Math.sqrt(centerTangent * centerTangent + 1)) + xOnCircle + 0.5);
					}
				}

			}

		}

		owner.bounds.addPoint(xNew, yNew);

		// Without a direct line, one point goes to the label group's outer edge at the bend's y,
		// never back inside the bend. A second point goes to a corner one pad outside the label,
		// at the label's y.
		if (edgeRight == 0)
		{

			int xNew1 = xNew;

			if (isRightSide)
			{
				xNew = labelGroup.bounds.right() + owner.canvas.pad;
			}
			else
			{
				xNew = labelGroup.bounds.x - owner.canvas.pad;
			}

			if ((isRightSide && xNew < xNew1) || (!isRightSide && xNew > xNew1))
			{
				xNew = xNew1;
			}

			owner.bounds.addPoint(xNew, yNew);

			int xEndCorner = (isRightSide ? owner.x - minGap : owner.right() + minGap);
			owner.bounds.addPoint(xEndCorner, yLable);

		}

		// The last point is always the label's edge at its center y.
		owner.bounds.addPoint(xLable, yLable);

	}

	/**
	 * Uses the second stored point as the start. When the target differs, a locked owner always
	 * collapses the line to the single point tox, toy; otherwise it collapses only if
	 * segmentVisible reports false for the box.
	 */
	public final void routeSegment(int tox, int toy, int minx, int miny, int maxx, int maxy)
	{

		if (!owner.hasBounds())
		{
			return;
		}

		int fromx = owner.bounds.xs[1];

		int fromy = owner.bounds.ys[1];

		if ((tox != fromx) || (toy != fromy))
		{

			boolean keepSegment = (owner.isLocked() ? false : LabelGeometry.segmentVisible(tox,
					toy, fromx, fromy, minx, miny, maxx, maxy));
			
			if (!keepSegment)
			{
				owner.bounds.setSegment(tox, toy, tox, toy);
			}

		}

	}

	public final void rotateLabel(ChartRegion tag, int x, int y, int yTarget)
	{

		Point2 loc = tag.getOffset();

		placeFromPolar(loc.x, loc.y, x, y, yTarget);

	}

	/**
	 * Compares the label's center with (x, y) relative to the start point. The angle difference
	 * and the distance difference (in thousandths of yTarget) are each rounded half away from
	 * zero. A fixed tag stores 0, 0 and does not move the label.
	 */
	public final void updateAngle(ChartRegion tag, int x, int y, int yTarget)
	{

		int rotateRad = 0, rotateAngle = 0;

		if (!tag.isFixed())
		{

			int cx = owner.centerX();
			int cy = owner.centerY();

			double rotateAngle_Double = angleBetween(cx, cy, x, y) - centerAngle(x, y);

			if (rotateAngle_Double >= 0)
			{
				rotateAngle = (int)(rotateAngle_Double + 0.5);
			}
			else
			{
				rotateAngle = (int)(rotateAngle_Double - 0.5);
			}

			// For example, a distance gain of 15 with yTarget 300 gives 1000 * 15 / 300 = 50.
			double rotateRad_Double = 1000 * (LabelGeometry.distance(x, y, cx, cy) - centerDistance(x,
					y))
					/ yTarget;

			if (rotateRad_Double >= 0)
			{
				rotateRad = (int)(rotateRad_Double + 0.5);
			}
			else
			{
				rotateRad = (int)(rotateRad_Double - 0.5);
			}

			placeFromPolar(rotateAngle, rotateRad, x, y, yTarget);

		}

		tag.setOffset(rotateAngle, rotateRad);

	}

	private static double angleBetween(int x1, int y1, int x2, int y2)
	{
		double deltaX = (x1 - x2);
		double deltaY = (y1 - y2);
		// Angle in degrees from point 2 to point 1, from atan2, so within -180..180.
		return (Math.atan2(deltaY, deltaX) * (180.0) / Math.PI);
	}

	private int centerAngle(int x, int y)
	{
		return (int)angleBetween(owner.startX, owner.startY, x, y);
	}

	private int centerDistance(int x, int y)
	{
		return (int)LabelGeometry.distance(x, y, owner.startX, owner.startY);
	}

	private void placeFromPolar(int inAngle, int inDistance, int x, int y, int yTarget)
	{
		// A zero offset leaves the label untouched. Otherwise it is centered at the projected
		// angle and distance from (x, y), where inDistance is in thousandths of yTarget.
		if (inAngle != 0 || inDistance != 0)
		{
			int cx = x;
			int cy = y;
			int rotateAngle = centerAngle(cx, cy) + inAngle;

			int rotateRad = centerDistance(cx, cy) + yTarget * inDistance / 1000;

			owner.x = cx + (int)(LabelGeometry.projectX(rotateRad, rotateAngle) + 0.5)
					- owner.halfWidth();

			owner.y = cy + (int)((LabelGeometry.projectY(rotateRad, rotateAngle) + 0.5))
					- owner.halfHeight();

		}
	
	}

}
