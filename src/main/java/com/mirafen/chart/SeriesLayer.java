/*
 * Places the points of one axis layer, measured from the centre of the owning SeriesList's bounds.
 * applyScale fixes that centre and the projected end of the spoke from the list's half width and
 * the given scale. computePoint then maps a value to a distance along that spoke and clamps it
 * into the bounds. Paired layouts take their second point from the neighbouring layer returned by
 * owner.next.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rect;
import app.format.Rectangle2;
import math.MathUtil;

/**
 * Axis group whose points are placed from the center of the owning
 * series list's bounds.
 */
class SeriesLayer extends ChartGroupBase {
	/**
	 * Scale handed to LabelGeometry's projections; applyScale sets it together with the bounds
	 * that computePoint relies on.
	 */
	double scale;
	private SeriesList owner;

	SeriesLayer(SeriesList list) {
		super(list.chart);
		this.owner = list;
	}
	
	/**
	 * Extends the given rectangle with the graphical extents of this
	 * plot.
	 */
	public final void paintGraphics(Rectangle2 extents) {
		super.paintGraphics(extents);

		// Only a visible layer adds the rectangle of its last data layer, padded by the context's
		// padding.
		if (visible) {
			Rect lastRect = currentFormat();
			if (lastRect != null) {
				Rectangle2 rectangle = context.newRect();
				lastRect.copyTo(rectangle);
				rectangle.inflate(context.padX, context.padY);

				extents.union(rectangle);
				// The scratch rectangle from newRect is handed back once the union is done.
				context.releaseRect();
			}
		}
	}
	
	/**
	 * Computes the point for the given value.
	 */
	final void computePoint(Point2 point, double value, boolean clamp) {
		// The measured fraction scales the half width: 0.5 of 80 gives (int)(40.5) = 40 pixels
		// from the centre.
		int offset = (int) (metrics.measure(value, clamp) * getTotal() + 0.5);
	    int x = cellOffset(offset);
	    int y = cellOffsetY(offset);
		// Clamping keeps the point inside the layer's bounds.
		if (clamp) {
			x = MathUtil.clampInt(bounds.minX(), x, bounds.maxX());
			y = MathUtil.clampInt(bounds.minY(), y, bounds.maxY());			
		}
		
		point.x = x;
		point.y = y;
	}
	
	private final Rect currentFormat() {
		int count = dataLayerCount();
	    // The last data layer, or null when there is none.
	    return (count <= 0) ? null : dataLayer(count - 1);
	}

	final void applyScale(double newScale) {
		scale = newScale;

		Rectangle2 listBounds = owner.bounds;
		int span = listBounds.halfWidth();
		bounds.x1 = listBounds.centerX();
		bounds.y1 = listBounds.centerY();
	    // The end of the spoke is the list's half width projected from the centre at the new
	    // scale.
	    bounds.x2 = cellOffset(span);
	    bounds.y2 = cellOffsetY(span);
	}

	final boolean isLayoutReady() {
		return false;
	}

	public final boolean acceptsFlag(short flag) {
		return flag == 1;
	}

	public final void layoutAtValue(Point2 p1, Point2 p2,
			double endcap2, boolean clamp) {
		computePoint(p1, endcap2, true);
		// The second point comes from the next layer in the list, at the same value.
		owner.next(this).computePoint(p2, endcap2, true);
	}

	public final void layoutAtIndex(Point2 p1, Point2 p2, int index,
			boolean endcap1, boolean endcap2) {
		computePointAt(p1, index, endcap2);
		owner.next(this).computePointAt(p2, index, endcap2);
	}

	public final void setAnchor(Point2 targetPoint, int index, int endcap) {
		computePointAt(targetPoint, index, true);
	}

	public final int paddingFor(Canvas canvas) {
		return paddingFor(canvas, true) + context.padX;
	}

	public final int getTotal() {
		return owner.bounds.halfWidth();
	}
	
	/**
	 * Computes the points used by the range with the given index.
	 */
	public final void layoutLabel(Point2 origin, Point2 target2, int index, int size, short span, boolean interior2) {
		computePointAt(origin, index, interior2);

		// At index 0 or with no span, the target collapses onto the origin.
		if ((index <= 0) || (span == 0)) {
			target2.set(origin.x, origin.y);
		} else {
			LabelGeometry.setLineEndpoints(origin.x, origin.y, size, scale, origin, target2);
		}
	}

	private void computePointAt(Point2 point, int index, boolean interior) {
		// Interior points read the first cell's value at the index; all others read the border
		// value.
		computePoint(point, interior ? metrics.getCell(0, index).getValue() : metrics.getBorder().valueAt(index), true);
	}

	private int cellOffsetY(int i) {
		// Adding .5 before the cast rounds positive coordinates to the nearest pixel.
		return (int) (bounds.y1 + LabelGeometry.projectY(i, scale) + 0.5);
	}

	private int cellOffset(int i) {
		return (int) (bounds.x1 + LabelGeometry.projectX(i, scale) + 0.5);
	}

	public final void computeOffset(Canvas canvas, Point2 point) { }
	public final boolean isHorizontal() { return false; }
	public final boolean isStacked() { return isFilled(); }
	public final boolean isFilled() { return !owner.isSelected(); }
	public final boolean isRemovableFlag() { return super.isRemovableFlag() && owner.isSelectedSeries(this); }
	public final boolean hasLabels() { return false; }
	public final boolean isVisibleFlag(boolean xAxis) {
		Formattable format = xAxis ? model.getPrimaryLabels() : model.getSecondaryLabels();
		return super.isVisibleFlag(xAxis) && !format.isEnabled();
	}
	
	public final boolean hasAxisTitle() { return false; }
	public final boolean hasMarkersFlag() { return true; }
	public final boolean isVertical() { return true; }
	public final boolean isVisibleFlag() { return model.isEnabled(); }
	
	public final ChartElement createAxis() {
		return new AutoFitRenderer(this);
	}
	
	public final Rect createBounds() {
		return new Rect();
	}

	public final OperandCombiner createOverlay() {
		return null;
	}

	/**
	 * Only the first spoke shows the value labels (SeriesList.drawLabels): every label set of the
	 * other spokes is bound to no points, so they lay out and draw none.
	 */
	final void clearLabels() {
		for (int i = seriesCount(); i-- > 0;)
			getSeriesAt(i).setIndex(i, 0);
	}
}
