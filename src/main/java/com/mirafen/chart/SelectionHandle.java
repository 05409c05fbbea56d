package com.mirafen.chart;

import app.render.CountedGroup;
import app.render.PaintOptions;
import app.render.GroupOwner;
import app.format.Canvas;
import app.format.CellRegion;
import app.format.LineShape;
import app.format.PointList;
import app.format.Rect;
import app.format.Rectangle2;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

/**
 * Tracks the current selection and renders its resize handles.
 */
public class SelectionHandle extends ObjectBase implements GroupOwner {
	/**
	 * Set to the x argument of setState; execute always resets it to 0.
	 */
	public int owner;
	/**
	 * Set to the y argument of setState; unlike getAnchorX, this is not the click point.
	 */
	public int anchorX;

	private ChartControl host;
	private ChartItem2 target;
	private ChartItem2 pending;
	private Object targetData; // value of the committed record

	private CellRegion drawBuffer;
	private CellRegion overlayBuffer;

	// 0 while idle, 1 once confirmed
	private short mode;
	private boolean confirmed;
	private CountedGroup highlight;

	// hit points filled in by the records
	private int[] hitPoints = new int[2];

	// where the user has clicked initially
	private int startX, startY;

	// record type this handle accepts
	private short kind;

	/**
	 * Starts confirmed, so a committed target is drawn as soon as one is set.
	 */
	SelectionHandle(ChartControl parent) {
		super();
		host = parent;
		drawBuffer = new CellRegion();
		overlayBuffer = new CellRegion();
		confirmed = true;
	}

	/**
	 * Copying a handle is not supported; this always throws.
	 */
	public final TransientNode createRecord(Scope s) {
		throw new UnsupportedOperationException("Need to implement this?");
	}

	public final void restoreFrom(Copyable into, Scope s) {
		throw new UnsupportedOperationException("Need to implement this?");
	}

	// Accepts the record if it has the requested kind and its first hit point
	// is the point where the user has clicked.
	public final boolean hitTest(ChartItem2 w) {
		if( w.getType() == kind ) {
			fetchPoints(w);

			// A record with no points leaves -1 in both slots, so it matches only when the start
			// point is also -1,-1.
			if( hitPoints[0] == startX && hitPoints[1] == startY ) {
				setTarget(w);
				return true;
			}
		}
		return false;
	}

	public final void setSelected(boolean status) {
		// Clears the pending record, so commit removes the current target unless none is
		// committed.
		setTarget((ChartItem2)null);
		commit(status);
	}

	public final void delete() {
		if( hasTarget() ) {
			target.delete();
			// Must run after delete so the handle stops pointing at the removed record.
			reset();
		}
	}

	// Returns the type code of the committed record or 0 if there is none.
	public final short getState() {
		return this.hasTarget() ? this.target.getType() : 0;
	}

	public final void reset() {
		try {
			// Code 1 with start point -1,-1 and commit false: a pending record set by the attach
			// pass is committed; with none, execute throws. Any exception is dropped so reset never
			// throws.
			execute((short)1, -1,-1, false);
		} catch(Throwable e) {}
	}

	public final boolean isIdle() {
		return mode == 0;
	}

	// Sets the pending record without committing or repainting anything.
	public final void setTarget(ChartItem2 record) {
		this.pending = record;
	}

	// Commits the pending record unless it is the one already committed;
	// then either repaints the changes or schedules a layout.
	final void commit(boolean paint) {
		// Both the record and its value must match; the same record with a changed value is
		// committed again.
		if( this.target == this.pending && targetData == targetData() ) {
			this.pending = null;
			return;
		}

		confirmed = true;
		commitTarget();
		if( paint ) {
			flushBuffer();
		}	else {
			// Without a repaint, the host is only flagged so the handles are redrawn later.
			host.addFlags(2);
		}

		host.prepareLayout();
	}

	final void paint(Canvas canvas) {
		if( this.hasTarget() ) {
			if( this.confirmed && this.target.isDisplayed() ) {
				this.flushDrawBuffer();

				Rectangle2 bounds = getHost().getBounds();
				canvas.drawRegion(this.drawBuffer, bounds.x, bounds.y, bounds.width, bounds.height);

			}	else {
			  // Editing is unavailable, so old handles are dropped instead of drawn.
			  this.drawBuffer.flush2();
			}
		}
	}

	final Object getTargetData() { return this.hasTarget() ? this.target.getTarget() : null; }

	/**
	 * Reuses the shared hitPoints array; a later hit test overwrites the returned values.
	 */
	final int[] getHitPoints() {	return fetchPoints(this.target); }

	final CountedGroup getHighlight() {
		if( highlight == null ) {
			highlight = new CountedGroup(this);
		}
		return highlight;
	}

	private final Object targetData() {
		return hasPending() ? this.pending.getTarget() : null;
	}

	private final void setState(int x, int y, short state) {
		this.owner = x;
		this.anchorX = y;
		this.mode = state;
		// Any pending record chosen before this call is discarded.
		this.pending = null;
	}

	final boolean isEditing() {
		short state = this.getState();
		// Only the record type codes 4 and 22 count as editing.
		return state == 4 || state == 22;
	}

	final boolean isConfirmed() {
		return this.mode == 1;
	}

	private final void commitTarget() {
		target = pending;
		// Must read the value before pending is cleared, since targetData reads pending.
		targetData = targetData();
		pending = null;
	}

	// repaints the area where the old and the new handles differ
	final void flushBuffer() {
		// Keeps the old handles so the area that changed can be found.
		this.overlayBuffer.copy(this.drawBuffer);
		this.flushDrawBuffer();

		// The XOR leaves only cells covered by the old or the new handles but not both, so
		// unchanged handles are not repainted.
		this.overlayBuffer.xorRegion(drawBuffer);

		this.flushHint(this.overlayBuffer);
		this.overlayBuffer.flush2();
	}

	public final void execute(short code, int anchorX, int anchorY, boolean commit) throws StyleUnits {
		switch (code) {
			case 0:
				setSelected(false);
				return;

			default:
				this.kind = code;
				this.startX = anchorX;
				this.startY = anchorY;

				// Resets mode and drops any stale pending record before the new hit-test pass.
				setState(0, 0, (short)0);

				// lets the records hit-test against the start point
				getHost().paintWithHandle(null, this);

				if( commit ) {
					// Commits whatever the pass found, possibly null, without repainting or
					// layout.
					commitTarget();
				}	else if( hasPending() ) {
					commit(false);
				}	else {
					// No record matched the click, so the selection is left unchanged and the
					// caller gets an exception.
					throw new StyleUnits();
				}
		}
	}

	/**
	 * Selects the record under the point where the user has clicked: in mode 2 the records test
	 * the point (owner, anchorX) while the chart is walked without a canvas, and the one found is
	 * committed; a click on no record clears the selection.
	 */
	public final void select(int x, int y) {
		setState(x, y, (short)2);
		getHost().paintWithHandle(null, this);
		commit(false);
	}

	final int getAnchorX() { return this.startX; }

	final int getAnchorY() { return this.startY; }

	final short getKind() { return this.kind; }

	// --------------------------------------------------------------
	// Utilities for drawing handles

	// handle at the middle of the point list
	public static final void drawMidPoint(CellRegion r, PointList p) {
		// Integer division picks the upper middle for an even count; an empty list fails on index
		// 0.
		int mid = p.count / 2;
		drawPoint(r, p.xs[mid], p.ys[mid]);
	}

	// handles at the first segment, the last point, halfway between the
	// first and the last point, and the middle of the list
	public static final void drawOutline(CellRegion r, PointList p) {
		// Needs at least two points; both ends of the first segment plus its midpoint are marked.
		int i = 0;
		int fromX = p.xs[i];
		int fromY = p.ys[i];

		i = 1;
		int toX = p.xs[i];
		int toY = p.ys[i];

		int x = fromX, y = fromY;
		drawRectHandles(r, x,y, toX,toY, true,true);

		i = p.count - 1;
		x = p.xs[i];
		y = p.ys[i];
		drawPoint(r, x,y);
		// Halfway uses integer division, e.g. from 0 to 7 gives 3.
		drawPoint(r, fromX + (x - fromX) / 2, fromY + (y - fromY) / 2);

		drawMidPoint(r, p);
	}

	// handles at every point of the list
	public static final void drawAllPoints(CellRegion r, PointList p) {
		int i = p.count;
		while( i-- > 0 ) {
			drawPoint(r, p.xs[i], p.ys[i]);
		}
	}

	// a 5x5 handle square around the point
	static final void drawPoint(CellRegion r, int x, int y) {
		// Shifts by 2 and spans 5, so the square covers x-2 through x+3 as an exclusive-end
		// rectangle.
		x -= 2;
		y -= 2;
		r.addRect(x,y,x+5,y+5);
	}

	static final void drawBounds(CellRegion r, Rect b, boolean middle, boolean poly) {
		drawRectHandles(r, b.x1, b.y1, b.x2, b.y2, middle, poly);
	}

	// handles at both ends and optionally at the middle of a segment
	private static final void drawRectHandles(CellRegion r, int x, int y, int toX, int toY, boolean midPoint, boolean corners) {
		if (corners) {
			drawPoint(r, x, y);
			drawPoint(r, toX, toY);
		}

		if( midPoint ) {
			drawPoint(r, x + (toX - x) / 2, y + (toY - y) / 2);
		}
	}

	// handles for the first and the last segment of a line
	static final void drawPath(CellRegion r, LineShape poly, boolean closed, boolean markMid) {
		int[] x = poly.xs, y = poly.ys;

		// Argument order passes closed as the midpoint flag and markMid as the corner flag.
		drawRectHandles(r, x[0], y[0], x[1], y[1], closed, markMid);
		// With exactly two points the last segment is the first one, so it is not drawn twice.
		if (poly.count > 2) {
			drawRectHandles(r, x[poly.count - 2], y[poly.count - 2], x[poly.count - 1], y[poly.count - 1], closed, markMid);
		}
	}

	// handle at a quarter of the point list
	static final void drawQuarterPoint(CellRegion r, PointList p) {
		// Index is count*25/100 rounded down, e.g. 10 points give index 2.
		int mi = p.count * 25 / 100;
		drawPoint(r, p.xs[mi], p.ys[mi]);
	}

	// the eight resize handles: corners and the middles of the edges
	static final void drawAllHandles(CellRegion r, Rectangle2 b) {
		drawCornerHandles(r, b);
		drawLeftEdge(r, b);
		drawTopBottom(r, b);
	}

	static final void drawCenter(CellRegion r, Rectangle2 b) {
		drawPoint(r, b.centerX(), b.centerY());
	}

	static final void drawCornerHandles(CellRegion r, Rectangle2 b) {
		int x = b.x, y = b.y;
		// Right and bottom are exclusive, so 1 is subtracted to land on the last pixel.
		int x2 = b.right()-1, y2 = b.bottom()-1;

		drawPoint(r, x, y);
		drawPoint(r, x2, y);
		drawPoint(r, x, y2);
		drawPoint(r, x2, y2);
	}

	// handles at the middle of the top and the bottom edge
	private static final void drawLeftEdge(CellRegion r, Rectangle2 b) {
		int x = b.centerX();

		drawPoint(r, x, b.y);
		drawPoint(r, x, b.bottom() - 1);
	}

	// all handles of the rectangle shrunk by 3 on each side
	static final void drawSelectionFrame(CellRegion r, Rectangle2 b) {
		int SELECT = 3;
		// The rectangle is shrunk in place and restored afterwards; the caller's object is changed
		// while this runs.
		b.inflate(-SELECT, -SELECT);
		drawAllHandles(r, b);
		b.inflate(SELECT, SELECT);
	}

	// handles at the middle of the left and the right edge
	static final void drawTopBottom(CellRegion r, Rectangle2 b) {
		int y = b.centerY();

		drawPoint(r, b.x, y);
		drawPoint(r, b.right() - 1, y);
	}

	static final void drawItems(CellRegion r, ObjectList a) {
		int i = a.getSize();
		while( i-- > 0 ) {
			drawCenter(r, (Rectangle2)a.get2(i));
		}
	}

	// rebuilds the handles of the committed record
	private void flushDrawBuffer() {
		this.drawBuffer.flush2();

		if( confirmed && this.hasTarget() ) {
			this.target.visit(this.drawBuffer);
		}
	}

	private int[] fetchPoints(ChartItem2 w) {
		// Preset to -1 so a record that writes no points cannot match a leftover click.
		hitPoints[0] = hitPoints[1] = -1;
		if( w != null ) w.fillPoints(hitPoints);

		return hitPoints;
	}

	private ChartCanvas getHost() { return host.getRenderer2(); }

	private void flushHint(CellRegion bounds) {
		// Empty regions and an unavailable host skip the write; the cache is released only when
		// acquired.
		if (bounds.size() != 0 && host.acquire()) {
			host.currentContext.drawRegion(bounds);
			host.releaseCache();
		}
	}

	private boolean hasTarget() {
		return target != null;
	}

	private boolean hasPending() {
		return pending != null;
	}

	public final void commitChanges() {}

	public final PaintOptions getDocument() {
		return host.getOwnerSheet();
	}

	// draws the handles only when the item is the committed record
	final void drawHandles(Canvas canvas, ChartItem2 item) {
		if( this.target == item ) {
			this.paint(canvas);
		}
	}
}
