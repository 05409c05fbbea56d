package app.chart.bar;

import drawing.Face;
import drawing.Painter;
import drawing.Segment3;
import drawing.Vector3;

/**
 * Bar peer that places its values along x or y depending on the orientation
 * flag of the series.
 */
class OrientedBarLayout extends AreaSeries
{
	OrientedBarLayout(BarChartRenderer renChart)
	{
		super(renChart);
	}

	/**
	 * Accepts series types 0 and 2, the same types that the renderer maps to this class when it
	 * creates the primary peer.
	 */
	public final boolean acceptsFlag(short nFlags)
	{
		return nFlags == 0 || nFlags == 2;
	}

	public final boolean isVertical()
	{
		return model.isReversed();
	}

	final void setCoordinate(Vector3 v, float fVal)
	{
		// compact (the axis runs up) selects the coordinate it carries: y when set, x otherwise.
		if(compact)
			v.y = fVal;
		else
			v.x = fVal;
	}

	final void updateVisibility(boolean fResize)
	{
		if(fResize)
		{
			if(isWide())
			{
				if(updateOverlap())
				{
					short nCorner = getCorner(true);
					// Only these four view corners set reversed and horizontal; every other corner clears them.
					reversed = nCorner == 3 || nCorner == 4 || nCorner == 7 || nCorner == 8;
					horizontal = reversed;
				}
				if(!owner.usesHighlightStyle())
					labelled = false;
			}
			else if(hasOverlay() < 0)
				labelled = false;
		}
	}

	final void applyOffset(Painter p)
	{
		// Align both ends of the bounds with the size of the secondary peer.
		float fSize = owner.getSecondaryPeer().getSize();
		Segment3 lnBounds = getBounds();
		Vector3 v1 = lnBounds.getStart();
		Vector3 v2 = lnBounds.getEnd();

		if(compact)
			v1.x = v2.x = fSize;
		else
			v1.y = v2.y = fSize;

		lnBounds.draw(p);
	}

	final Vector3 pickPoint(Face b, boolean fHoriz)
	{
		return !fHoriz && compact ? b.getPoint(1) : b.getPoint(3);
	}

	/**
	 * This reads the end point of the bounds, and getEndCoord reads the start point, so the names
	 * are crossed relative to the points.
	 */
	final float getStartCoord()
	{
		Vector3 v = getEndPoint();
		return compact ? v.y : v.x;
	}

	final float getEndCoord()
	{
		Vector3 v = getStartPoint();
		return compact ? v.y : v.x;
	}

	final float computeEndPoint(double dValue)
	{
		float fValue = scaleExtent(dValue);
		// When reversed is set the bar grows back from the end coordinate; otherwise it grows forward
		// from the start coordinate.
		if(reversed)
			return getStartCoord() - fValue;
		else
			return getEndCoord() + fValue;
	}
}
