/*
 * Lays out a chart group's points as pie sectors, one ScaledBounds per child kept in sectors and
 * sized by syncModel. layoutBars walks the children in order, turns each point's share of
 * formatter.scale into a sweep angle, builds the sector shape with computeSector and places its
 * rotated label, then has the LabelLayout lay out all labels. The sector shapes are reused
 * afterwards for painting in prepare, hit-testing in handleEvent, selection outlines and extents.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.PointList;
import app.format.Rectangle2;
import com.mirafen.util.ObjectList;
import math.MathUtil;

/**
 * Plot group that lays out its points as pie sectors.
 */
class BarPlot extends SeriesGroup {
	LabelLayout formatter;
	/**
	 * One ScaledBounds per child, indexed like the children, with ensureSectorCount keeping the
	 * size in step. Each entry's width and height carry the start and sweep angles in degrees, not
	 * a size.
	 */
	private ObjectList sectors;
	/**
	 * Holds the canvas only while layoutBars runs and is null otherwise, and invalidate passes it
	 * on to drawSector.
	 */
	private Canvas currentFormat;
	
	BarPlot(ChartCanvas canvas, boolean bar) {
		super(canvas);
		this.sectors = new ObjectList();
		this.formatter = new LabelLayout(this, bar);
	}
	
	BarPlot(ChartCanvas canvas) {
		this(canvas, true);
	}
	
	/**
	 * Extends the given rectangle with the graphical extents of this
	 * plot.
	 */
	public void drawChildren(Rectangle2 extents) {
		super.drawChildren(extents);
		
		int count = childCount();
		
		for (; count-- > 0;) {
			Rectangle2 rectangle = getSector(count).origin;
			// The sector rectangle is inflated by the owner's padding for the union and deflated
			// right after, because it is the live sector shape and not a copy.
			rectangle.inflate(owner.pad, owner.pad);
			extents.union(rectangle);
			rectangle.inflate(-owner.pad, -owner.pad);
		}
	}

	public boolean acceptsModel(ChartModel2 model) {
		return model.getType() == 6;
	}
	
	public final DrawingObject createItem(ChartItem chartItem)
	{
		return new RotatedLabel(owner, chartItem);
	}

	public void prepare(Canvas canvas) {
		for (int i = 0; i < childCount(); i++) {
			SeriesView view = getValue(i);
			canvas.setStroke(view.getData().getAxis().getPattern());

			drawValue(canvas, view);
			
			if (!hasVaryingColors())
				ChartCanvas.drawBounds(canvas, getSector(i));
			else
				ChartCanvas.drawBounds(canvas, (PointList) getSector(i));
		}
	}
	
	public final PointList pointAt(int i) {
		return getSector(i);
	}
	
	public final LabelLayout getParentBox() {
		return formatter;
	}
	
	public void attachModel(ChartModel2 spec) {		
		syncModel(spec, true);
	}
	
	public final void syncModel(ChartModel2 spec, boolean partial) {
		super.bind(spec, partial);
		
		formatter.setScale(partial);
		// Binding may change the child count, so the sector store is resized to match before
		// anything indexes it.
		ensureSectorCount(sectors, childCount());
	}
	
	public final boolean isVisible() {
		return formatter.hasScale();
	}
	
	public void render(Canvas canvas) {
		formatter.paintLabels(canvas);
		getSpec().applyLayout(formatter, canvas);
		layoutBars(canvas, true);
	}
	
	public final void invalidate() {
		for (int i = 0; i < childCount(); i++) {
			RotatedLabel label = getSeriesPoint(i);
			ScaledBounds sector = getSector(i);
			
			drawSector(currentFormat, label, sector, label.getAngle());
		}
	}

	protected final boolean hasVaryingColors() {
		return getDataModel().hasVaryingColors();
	}
	
	void handleEvent(SelectionHandle handle) {
		for (int i = 0; i < childCount(); i++) {
			// Only the first sector containing the point receives the event.
			if (getSector(i).containsPoint(handle.owner, handle.anchorX)) {
				dispatchToGroup(handle, getChildAt(i));
				break;
			}
		}
	}

	
	void drawSector(Canvas canvas, RotatedLabel label, ScaledBounds sector, double sweep) {
		label.drawRotated(canvas, sector.origin, sweep);
	}

	public void onChange(CellRegion region) {
		for (int i = childCount(); i-- > 0;) {
			SelectionHandle.drawMidPoint(region, pointAt(i));
		}
	}
	
	public void onChangeAt(CellRegion region, int startIdx) {		
		SelectionHandle.drawOutline(region, pointAt(startIdx));
	}
	
	final RenderState getSpec()
	{
		return ((SeriesCollection) getLayoutHost()).helper;
	}
	
	final RotatedLabel getSeriesPoint(int i) { return (RotatedLabel) getItemAt(i); }
	final ScaledBounds getSector(int i) { return (ScaledBounds) sectors.get2(i); }

	/**
	 * Ensures that the store will hold the expected number of sectors.
	 */
	private final void ensureSectorCount(ObjectList store, int size) {
		int current = store.getSize();
		if (current != size) {
			store.resize(size, true);
			
			// Only the new slots get fresh ScaledBounds; existing entries are kept and reused.
			for (int i = current; i < size; ++i) {
				store.set(i, new ScaledBounds());
			}
		}
	}

	final void applyLayout(Canvas canvas) {}
	final void finishRender(Canvas canvas) {}

	final void layoutBars(Canvas canvas, boolean first) {
		ChartElement4 segment = getTheme();
		double sweep = getStartAngle();
		int expansion = segment.getGap();
		FitResult range = getDataRangeFor(first);
		Rectangle2 target = formatter.bounds;
		formatter.leftCount = target.centerX();
		formatter.rightCount = target.centerY();
		formatter.topCount = formatter.bottomCount = target.halfWidth();
		double limit = formatter.scale;
		RotatedLabel label;
		// arc1 is true only when there is a first point and its fill type is 11; it selects the
		// bounded label layout below.
		boolean arc1 = childCount() > 0 && ((label = getSeriesPoint(0)).getFillType() == 11);
		int overlap = 0;

		// The largest point type is gathered only when labels are arc-bound or some layout bounds
		// exist; otherwise overlap stays 0.
		if (arc1
				|| !getSpec().isEmpty()
				|| !segment.getGroupBounds(model.getGroupIndex()).isEmpty()) 
		{
			for (int i = 0; i < childCount(); ++i) {
				overlap = Math.max(overlap, getValue(i).getType());
			}			
		}
			
		this.currentFormat = canvas;

		for (int i = 0; i < childCount(); ++i) {
			// Each point's share of the scale becomes degrees: with scale 200 and a y value of 50
			// the sector sweeps 90. A scale of 0 or less gives every point a full circle.
			double examiningRow = (limit > 0) ? 360 * (range.getPoint(i).getY() / limit) : 360;
			ScaledBounds pointSet = getSector(i);
			int neighborCount = getValue(i).getType();

			pointSet.width = sweep;
			pointSet.height = examiningRow;
			pointSet.origin.copy(target);
			
			computeSector(pointSet, expansion, neighborCount, overlap);
			label = getSeriesPoint(i);
			// The label goes at the sector's middle angle, so a start of 90 and a sweep of 90 give
			// 135.
			drawSector(canvas, label, pointSet, sweep + examiningRow / 2);
			
			if (arc1)
				formatter.linkNeighborsChecked(label, i, false, false);
			else 
				formatter.linkNeighbors(label, i, (label.getFillType() != 9) || neighborCount > 0 || expansion > 0);
			
			// Sectors follow each other, so the next one starts where this one ended.
			sweep += examiningRow;
		}

		if (arc1)
			formatter.layoutLabelsWithin(getSpec().getBounds(), canvas);
		else
			formatter.layoutLabels();
		
		currentFormat = null;
	}
	
	void computeSector(ScaledBounds pie, int expansion, int neighborCount, int neighborCount2) {
		computeSector(pie, expansion, neighborCount, 0, neighborCount2, true, true);
	}

	final void computeSector(ScaledBounds sector, int pullDelta, int nValue, int pullInset, int neighborCount2, boolean firstPass, boolean clockwise) {
		Rectangle2 target = sector.origin;
		double startAngle = sector.width;
		double sweepAngle = sector.height;
		int origCx = 0, origCy = 0;

		boolean explode = false;
		
		// The rectangle is changed only when there is a gap, a pull or an overlap; otherwise the
		// sector fills the target rectangle.
		if (pullDelta > 0 || nValue > 0 || neighborCount2 > 0) {
			origCx = target.centerX();
			origCy = target.centerY();
			explode = (nValue > -1) && (nValue != pullDelta);
			int radius = target.halfWidth();
			
			// With a gap of 1000 the rule changes: the sector explodes when its value is below
			// 1000 rather than when it differs from the gap.
			if (pullDelta == 1000) {
				explode = (nValue > -1) && (nValue < pullDelta);
			}

			// The rectangle shrinks so that pulled sectors still fit: radius 100 and a gap of 25
			// give an indent of 2500 / 125 = 20 on each side.
			int indent = radius * pullDelta / (100 + pullDelta);
			
			if (!explode || pullDelta != 0)
				target.inflate(-indent, -indent);
			
			if (neighborCount2 != 0 && pullDelta == 0) {
				indent = radius * neighborCount2 / (100 + neighborCount2);
				
				target.inflate(-indent, -indent);
				firstPass = firstPass && (explode || pullDelta > 0);
			}

			// pull the sector outwards along its middle angle
			if (firstPass) {
				if (explode) {
					if (neighborCount2 == 0)
						indent = radius * nValue / 100;
					else
						indent = radius * nValue / (100 + nValue);
				}
				
				double angle = startAngle + sweepAngle / 2.0;
				// Adding .5 before the int cast rounds positive offsets to the nearest pixel.
				int explodeX = (int) (indent * MathUtil.cosDegrees(angle) + .5);
				int explodeY = (int) (indent * MathUtil.sinDegrees(angle) + .5);
				target.translate(explodeX, explodeY);
			}
		}
		
		target.inflate(-pullInset, -pullInset);
		LabelGeometry.appendArcPoints(sector, target, startAngle, sweepAngle, clockwise);
		
		if (explode) {		
			int cx = target.centerX();
			int cy = target.centerY();
			// The slope of the move away from the original centre lets the owner refit the moved
			// sector into the original rectangle, and the arc is rebuilt only when fitSector
			// returns true.
			double slope2 = (origCy - cy) / (double) (origCx - cx);
			
			if (owner.fitSector(slope2, sector.origin, target)) {
				LabelGeometry.appendArcPoints(sector, target, startAngle, sweepAngle, clockwise);
			}
		}
	}
}
