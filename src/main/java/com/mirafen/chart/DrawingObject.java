package com.mirafen.chart;

import app.format.Canvas;
import app.format.LineShape;
import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.FormulaWriter;

/**
 * Drawing object placed on a chart, positioned relative to a cell or a
 * rotated frame.
 */
public class DrawingObject extends CellRef {
	public PointStateSet owner;
	public int startX, startY;
	public ChartItem layer;
	public LineShape bounds;

	public DrawingObject prev;
	public DrawingObject next;

	public DrawingObject(ChartCanvas doc, ChartItem owner) {
		super(doc);
		this.layer = owner;
	}

	public final void draw(Canvas c) {
		drawOptional(c, true);
	}

	/**
	 * Draws the shape, refreshing its geometry first when requested.
	 */
	public final void drawOptional(Canvas c, boolean frozen) {
		if(frozen ) {
			loadLineWidth();
		}

		// Passes are fixed: code 0x12, value 50, with both final flags set.
		layoutText(c, 0x12, 50, extent, true, true);
	}

	public LineShape createBounds() {
		return new LineShape();
	}

	public final void drawIfVisible(Canvas c) {
		if( isVisible() ) {
			drawRotated(c, extent);
		}
	}

	/**
	 * @return object rotation in degrees.
	 */
	public double getAngle() { return 0; }

	/**
	 * Returns the fill type, or the default type when none is set.
	 */
	public final short getFillType() {
		short type = owner.getFormatInfoOrDefault().getLeftType();
		return type != 0 ? type : getDefaultType();
	}

	public final short getDefaultType() {
		return owner.getFormatInfoOrDefault().getAlignment();
	}

	public int getWidthOffset() {
		return 0;
	}

	public int getHeightOffset() {
		return 0;
	}

	public final SeriesGroup getDrawingStyle() {
		return layer.group;
	}

	public final boolean isLocked() {
		return getRegion().isFixed();
	}

	public final boolean hasBounds() {
		return bounds != null;
	}

	public final boolean isVisible() {
		// Hidden when the label shows nothing or its point has no valid value.
		return owner.hasFormatting() && !layer.view.isEmpty();
	}

	public void onBoundsChanged(Rectangle2 prev, boolean scale) {}

	/**
	 * Draws the object centered horizontally on the given point, above it.
	 */
	public final void drawAt(Canvas c, int left, int top) {
		if( isVisible() ) {
			draw(c);

			// Both the current position and the move origin are set, so computeMove measures from
			// here.
			startX = x = left - halfWidth();
			startY = y = top - halfHeight();

			if( isLocked() ) {
				applyLocked();
			} else {
				applyUnlocked();
			}

			clampPoint(left, top);
		}
	}

	/**
	 * Connects the given point to the nearest edge of the object.
	 */
	public void clampPoint(int x, int y) {
		if (hasBounds()) {
			int midX = centerX(), midY = centerY();

			// The horizontal sides are tested first; a point beside the object and also above it
			// still joins a side edge.
			if (x < this.x) {
				midX = this.x;
			}
			else if (x > this.right()) {
				midX = this.right();
			}
			else if( y < this.y ) {
				midY = this.y;
			}	else if(y > this.bottom() ) {
				midY = this.bottom();
			}	else {
				// A point inside the object gives a line of zero length.
				midX = x;
				midY = y;
			}
			this.bounds.setSegment(x, y, midX, midY);
		}
	}

	public void onSelectionChanged(boolean selection) {}

	public void onLayoutChanged(boolean dimensions, int pivotX, int pivotY, LineShape bounds) {}

	/**
	 * Moves the object by the region offset, given in thousandths of the
	 * drawing bounds.
	 */
	public void applyMove(ChartRegion back) {
		Point2 peek = back.getOffset();

		int movedX = peek.x, movedY = peek.y;

		if( movedX != 0 || movedY != 0 ) {
			Rectangle2 frame = this.getDrawingStyle().getBounds();
			int cellW = frame.width, cellH = frame.height;

			int deltaX = movedX, deltaY = movedY;
			int whole = 1000;

			// rounded to the nearest pixel
			this.x += (deltaX * cellW + (deltaX >= 0 ? whole : -whole) / 2) / whole;
			this.y += (deltaY * cellH + (deltaY >= 0 ? whole : -whole) / 2) / whole;
		}
	}

	public void onBoundsUpdated(Rectangle2 prev) {}

	/**
	 * Stores the distance moved since drawing into the region, in thousandths
	 * of the drawing bounds; zero when the region has a fixed position.
	 */
	public void computeMove(ChartRegion into) {
		int deltaX = 0;
		int deltaY = 0;

		if( !into.isFixed() ) {
			deltaX = x - this.startX;
			int movedY = y - this.startY;
			if( deltaX != 0 || movedY != 0 ) {
				Rectangle2 frame = this.getDrawingStyle().getBounds();

				int x = 1000;
				int cellW = frame.width;
				int cellH = frame.height;

				// rounded to the nearest unit
				deltaX = (deltaX * x + (deltaX >= 0 ? cellW : -cellW) / 2) / cellW;
				deltaY = (movedY * x + (movedY >= 0 ? cellH : -cellH) / 2) / cellH;
			}
		}
		// A fixed-position region always receives 0,0.
		into.setOffset(deltaX, deltaY);
	}

	final void setOwner(PointStateSet owner, boolean shape) {
		this.owner = owner;
		if(shape ) {
			if(! hasBounds() ) {
				// Existing bounds are kept, so the connector is not rebuilt.
				this.bounds = createBounds();
			}
		}	else {
			this.bounds = null;
		}
	}

	// --------------------------------------------------------------------------
	// Internal implementation

	DrawingObject() {
		super(null);

		// Places the object off screen with zero size until it is drawn.
		this.setBounds(-1000,-1000,0,0);
	}

	/**
	 * True when this label overlaps the given neighbour (LabelLayout's prev and next links); a
	 * label with no neighbour there (null) touches none.
	 */
	final boolean touches(DrawingObject other) {
		return other != null && intersects(other);
	}

	/**
	 * Widens the extents of a plot by this label while it is shown (SeriesGroup.drawChildren).
	 */
	final void layoutIn(Rectangle2 extents) {
		if( isVisible() ) {
			extents.union(this);
		}
	}

	/**
	 * After placing: a label at its fixed place keeps no offset, so its region is given (0, 0)
	 * (computeMove on a fixed region).
	 */
	protected final void applyLocked() {
		computeMove(getRegion());
	}

	/**
	 * After placing: a label the user has moved goes by the offset its region keeps.
	 */
	protected final void applyUnlocked() {
		applyMove(getRegion());
	}

	final void attach(ChartItem owner, PointStateSet drawing) {
		this.layer = owner;
		this.owner = drawing;
	}

	protected final FormatHolder getFormatHolder() {
		return this.getFormatStore();
	}

	protected final FormatStore getFormatStore() {
		return owner.getFormatting();
	}

	// The text a label shows: its point's or series' value, name or category, as the label's flags ask.
	final FormulaWriter getPaintContext() {
		return owner.appendText(CellMetrics.getFormatter());
	}

	/**
	 * Returns the bounds if the object is visible, otherwise null.
	 */
	final LineShape getBoundsIfVisible() {
		return isVisible() ? this.bounds : null;
	}

	protected final ChartRegion getRegion() {
		return getFormatStore().getBorder2();
	}

	/**
	 * Draws the object next to a cell point, placed according to its fill type
	 * when locked.
	 */
	final void drawInCell(Canvas canvas, int right, int bottom, int extraMargin) {
		if( isVisible() ) {
			draw(canvas);

			startX = x = right + CellMetrics.marginX + extraMargin;
			startY = y = bottom - halfHeight();

			if( isLocked() ) {
				int margin;
				switch( getFillType() )	{
					default:
						break;
					case 3:
						x = right - halfWidth();
						y = bottom - halfHeight();
						break;

					case 5:
						margin = CellMetrics.marginY + extraMargin;
						x = right - halfWidth();
						y = bottom - height - margin;
						break;

					case 6:
						margin = CellMetrics.marginY + extraMargin;
						x = right - halfWidth();
						y = bottom + margin;
						break;

					case 7:
						margin =  CellMetrics.marginX + extraMargin;
						x = (right - width) - margin;
						y = bottom - halfHeight();
						break;
				}

				applyLocked();
			}	else {
				applyUnlocked();
			}

			// Without an extra margin, the connector end is raised by 3 px.
			if( extraMargin <= 0 ) {
				bottom -= 3;
			}

			clampPoint(right, bottom);
		}
	}

	/**
	 * Draws the object placed in a rotated frame.
	 */
	final void drawRotated(Canvas canvas, int x, int y, int anchorX, int anchorY, double angle) {
		if( isVisible() ) {
			draw(canvas);

			LabelGeometry.positionLabel(this, x, y, anchorX, anchorY, angle);
			startX = this.x;
			startY = this.y;

			if( isLocked() ) {
				applyLocked();
			}	else {
				applyUnlocked();
			}

			// Joins the anchor point to the object's nearest edge.
			clampPoint(anchorX, anchorY);
		}
	}

	public void delete() {
		owner.delete();
	}

	public void fillPoints(int[] indexes)	{
		layer.fillPoints(indexes);
	}

	public Object getTarget() { return owner; }

	/**
	 * Type 12 is the kind a SelectionHandle must ask for to accept these objects.
	 */
	public  short getType() { return 12; }
}
