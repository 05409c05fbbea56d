package app.chart.bar;

import app.format.Canvas;
import app.format.Margins;
import app.format.Point2;
import app.format.Rect;
import app.format.Rectangle2;

import com.mirafen.chart.LabelGeometry;

import drawing.Face;
import drawing.Painter;
import drawing.Segment3;
import drawing.Vector3;

/**
 * Base class for all bar peers.
 */
public abstract class BarSeriesBase extends com.mirafen.chart.ChartGroupBase
{
	BarChartRenderer owner;

	BarSeriesBase(BarChartRenderer owner)
	{
		super(owner.canvas);
		this.owner = owner;
	}

	public final Rect createBounds()
	{
		return new Segment3();
	}

	public final com.mirafen.chart.OperandCombiner createOverlay()
	{
		return new PieLegendLayout(this);
	}

	abstract void setCoordinate(Vector3 v, float fVal);

	abstract void updateVisibility(boolean fResize);

	abstract void applyOffset(Painter p);

	abstract Vector3 pickPoint(Face b, boolean fHoriz);

	abstract float toPixels(double d);

	abstract float toPixelsFlipped(double d, boolean b);

	abstract float computeExtent(int i1, int i2);

	/**
	 * Returns the coordinate of the start point of the bounds along the value
	 * axis.
	 * @return the coordinate.
	 */
	abstract float getEndCoord();

	/**
	 * Returns the coordinate of the end point of the bounds along the value
	 * axis.
	 * @return the coordinate.
	 */
	abstract float getStartCoord();

	/**
	 * Computes the end coordinate for the given value.
	 * @param dValue the value.
	 * @return the end coordinate.
	 */
	abstract float computeEndPoint(double dValue);

	abstract float computeOffset(int iRow, boolean fSecondary);
	abstract float scaleValue(double d);

	/**
	 * Returns the dimension of the series.
	 */
	abstract float getSize();

	/**
	 * Updates the overlap flag from the span of the bounds.
	 * @return the new overlap flag.
	 */
	final boolean updateOverlap()
	{
		// The span is rounded to the nearest whole number before the overlap test, and its sign is
		// dropped.
		int iSpan = (int)Math.abs(LabelGeometry.angleDegrees(bounds.x2, bounds.y2, bounds.x1, bounds.y1) + 0.5);
		// The range is exclusive at both ends, so spans of exactly 33 or 147 leave compact false.
		compact = iSpan > 33 && iSpan < 147;
		return compact;
	}

	final int hasOverlay()
	{
		return owner.segmentCount();
	}

	final int getInset(Canvas Canvas)
	{
		// Compute the inset from the font height.
		int iSize = getPadding();
		// Integer math: with a size of 45, the inset is 9 when compact is set and 13 otherwise.
		iSize = compact ? iSize * 20 / 100 : iSize * 30 / 100;

		// Return the scaled inset.
		return Canvas.toPixelX(iSize);
	}

	public final int paddingFor(Canvas Canvas)
	{
		return measureMax(Canvas) + getInset(Canvas);
	}

	/**
	 * Returns the maximum padding of the primary and secondary sides.
	 * @param Canvas rendering context.
	 * @return the maximum padding.
	 */
	private int measureMax(Canvas Canvas)
	{
		boolean fPrimaryVer = isVisibleFlag(true);
		int iPadding = fPrimaryVer ? paddingFor(Canvas, true) : 0;
		boolean fSecVer = isVisibleFlag(false);
		int iPad2 = fSecVer ? paddingFor(Canvas, false) : 0;
		// A side that isVisibleFlag reports false adds 0, so the result is never negative when the
		// other side's padding is at least 0.
		return Math.max(iPadding, iPad2);
	}

	public final int paddingFor(Canvas Canvas, boolean fHoriz)
	{
		return Canvas.toPixelX(50);
	}

	/**
	 * Computes the center point of the series label next to the plot area.
	 * @param Canvas rendering context.
	 * @param ptCenter receives the center point.
	 */
	public final void computeOffset(Canvas Canvas, Point2 ptCenter)
	{
		Margins ptOffset = context.newMargins();
		Rectangle2 rcPlot = context.newRect();
		super.measure(Canvas, ptOffset);
		owner.fitBounds(rcPlot);
		int iGap = overlay.measureExtent(Canvas);

		if(compact)
		{
			// When compact is set the label sits beside the plot and is centered on the y range;
			// otherwise it sits above or below the plot and is centered on the x range.
			ptCenter.x = reversed ? rcPlot.right() + iGap + ptOffset.right : rcPlot.x - iGap - ptOffset.left;
			ptCenter.y = (bounds.y1 + bounds.y2) / 2;
		}
		else
		{
			ptCenter.x = (bounds.x1 + bounds.x2) / 2;
			ptCenter.y = reversed ? rcPlot.y - iGap - ptOffset.top : rcPlot.bottom() + iGap + ptOffset.bottom;
		}

		// The margins and the rectangle borrowed from the context above are released here.
		context.releaseMargin();
		context.releaseRect();
	}

	public final boolean hasMarkersFlag()
	{
		return model.isVertical();
	}

	public final int getTotal()
	{
		return Math.abs(super.getTotal());
	}

	public final int slotCount()
	{
		return 2;
	}

	public final boolean isVisibleFlag()
	{
		return metrics.isSelf();
	}

	public final boolean isFilled()
	{
		return owner.isEmphasized(this);
	}

	public final boolean hasLabels()
	{
		return metrics.hasLabels();
	}

	public final boolean isStacked()
	{
		return owner.isEmphasizedPeer(this);
	}

	public final boolean isHorizontal()
	{
		return model.isRotated();
	}

	/**
	 * Returns the distance between the start and end coordinates.
	 * @return the distance.
	 */
	final float getCoordSpan()
	{
		return Math.abs(getStartCoord() - getEndCoord());
	}

	/**
	 * Returns the start point of the bounds.
	 * @return the start point of the bounds.
	 */
	final Vector3 getStartPoint()
	{
		return getBounds().getStart();
	}

	/**
	 * Returns the end point of the bounds.
	 * @return the end point of the bounds.
	 */
	final Vector3 getEndPoint()
	{
		return getBounds().getEnd();
	}

	private final CellSeriesPoint style()
	{
		return owner.getStyle(this);
	}

	final short getCorner(boolean v)
	{
		return owner.quadrant(v);
	}

	private final CellSeriesPoint labelStyle()
	{
		return owner.getLabelStyle(this);
	}

	/**
	 * Returns the bounds of this bar series.
	 * @return the bounds of this bar series.
	 */
	final Segment3 getBounds()
	{
		// bounds must hold a Segment3, which is the type createBounds creates; any other type
		// throws ClassCastException.
		return (Segment3)bounds;
	}

	final boolean isWide()
	{
		return owner.isVisibleState();
	}

	public final void layoutAtValue(Point2 topLeft, Point2 botRight, double dValue, boolean v)
	{
		float fValue = scaleValue(dValue);
		placeBetween(topLeft, botRight, fValue, v);
	}

	public final void layoutAtIndex(Point2 topLeft, Point2 botRight, int iRow, boolean tertiary, boolean v)
	{
		float fValue = computeOffset(iRow, tertiary);
		placeBetween(topLeft, botRight, fValue, v);
	}

	private void placeBetween(Point2 topLeft, Point2 botRight, float fUnit, boolean v)
	{
		Vector3 vOrigin = owner.getOriginPoint();
		Face b = v ? style().getRightFace() : labelStyle().getBottomFace();
		// Both corners start from face points and take the same value coordinate, so they differ
		// only in the point that pickPoint chooses.
		vOrigin.set(b.getFirstPoint());
		positionPoint(vOrigin, topLeft, fUnit);
		vOrigin.set(pickPoint(b, v));
		positionPoint(vOrigin, botRight, fUnit);
	}

	public final void setAnchor(Point2 pt, int iRow, int iCnt)
	{
		float fValue = computeExtent(iRow, iCnt);
		Vector3 v = createHandle();
		// The axis is synced only when getOrientation() returns 1; otherwise the handle keeps the
		// coordinate copied from the start point.
		if(getOrientation() == 1)
			syncAxis(v);
		positionPoint(v, pt, fValue);
	}

	public final void setPosition(Point2 pt)
	{
		Point2 m = context.acquirePoint();
		Vector3 v = createHandle();
		syncAxis(v);
		convertPoint(v, m);
		if(compact)
			pt.x = m.x;
		else
			pt.y = m.y;
		// This releases the point borrowed from the context above.
		context.releasePoint();
	}

	public final void layoutLabel(Point2 pt1, Point2 pt2, int iRow1, int iRow2, short nCorner, boolean v)
	{
		Vector3 vOrigin = createHandle();
		float fValue = computeOffset(iRow1, v);
		positionPoint(vOrigin, pt1, fValue);
		// The first point is positioned before the general overload runs, so that overload sees
		// pt1 already placed.
		layoutBox(pt1, pt2, iRow1, iRow2, nCorner);
	}

	/**
	 * Sets the bar bounds from the plot corners for the current view corner.
	 * @param p the paint object.
	 * @param fPrepare passed on to the visibility update.
	 */
	final void layoutBars(Painter p, boolean fPrepare)
	{
		Vector3 ptMin = owner.getMinCorner();
		Vector3 ptMax = owner.getMaxCorner();
		short nCorner = getCorner(true);
		float x1;
		float x2;
		float y2;
		float y1;
		float z1;
		float z2;
		if(owner.isTertiary(this))
		{
			if(owner.vertical)
			{
				// Corners 1 to 4 take the max x and corners 5 to 8 take the min x, which matches
				// layoutStyles in the renderer.
				float xCur = nCorner <= 4 ? ptMax.x : ptMin.x;
				x1 = xCur;
				x2 = xCur;
				y1 = y2 = ptMin.y;
			}
			else
			{
				x1 = x2 = ptMin.x;
				y1 = y2 = ptMin.y;
			}
			z1 = ptMin.z;
			z2 = ptMax.z;
		}
		else if(compact)
		{
			y1 = ptMin.y;
			y2 = ptMax.y;
			switch(nCorner)
			{
			case 1:
			case 6:
				x1 = x2 = ptMin.x;
				z1 = z2 = ptMax.z;
				break;
			case 2:
			case 5:
				x1 = x2 = ptMax.x;
				z1 = z2 = ptMin.z;
				break;
			case 3:
			case 8:
				x1 = x2 = ptMax.x;
				z1 = z2 = ptMax.z;
				break;
			default:
				x1 = x2 = ptMin.x;
				z1 = z2 = ptMin.z;
				break;
			}
		}
		else
		{
			x1 = ptMin.x;
			x2 = ptMax.x;
			y1 = y2 = ptMin.y;
			// Corners 3 to 6 take the min z and the other corners take the max z, which matches
			// the negative style.
			z1 = z2 = nCorner >= 3 && nCorner <= 6 ? ptMin.z : ptMax.z;
		}
		Segment3 lnBounds = getBounds();
		lnBounds.setEndpoints(x1, y1, z1, x2, y2, z2);
		lnBounds.draw(p);
		// This runs after draw, so updateVisibility sees bounds that have already been placed.
		updateVisibility(fPrepare);
	}

	private Vector3 createHandle()
	{
		return owner.originInto(getStartPoint());
	}

	private void syncAxis(Vector3 v)
	{
		Vector3 vOrigin = owner.getMinCorner();
		if(compact)
			v.x = vOrigin.x;
		else
			v.y = vOrigin.y;
	}

	private void convertPoint(Vector3 v, Point2 m)
	{
		owner.addStyledPoint(v, m);
	}

	private void positionPoint(Vector3 v, Point2 pt, float fValue)
	{
		setCoordinate(v, fValue);
		convertPoint(v, pt);
	}
}
