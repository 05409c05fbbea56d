/*
 * The title item of an axis: it is shown only while the axis model's title layout says so and the
 * axis agrees through hasAxisTitle. measure widens the plot margin on the side the axis sits,
 * chosen by its compact and reversed flags, and place or dragTo size and draw it, then
 * updateBounds pins it to the anchor given by the axis' computeOffset. A user drag is kept as a
 * scale-free offset: adjustTo turns the pixel move from the recorded origin into thousandths of
 * the plot size, and moveBy2 turns such an offset back into pixels.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.LongRange;
import app.format.Margins;
import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.Copyable;

public class OperandCombiner extends ChartLayoutItem {

    public ChartGroupBase series;

    public OperandCombiner(ChartGroupBase group) {
        super(group.context);
        this.series = group;
    }

    /**
     * Gives 0 only when other is this very instance and 1 otherwise; an argument of another class
     * fails the cast with a ClassCastException.
     */
    public int isSameItem(Copyable other) {
        OperandCombiner combiner = (OperandCombiner) other;
        return combiner == this ? 0 : 1;
    }

    public short getItemType() {
        return 6;
    }

    public void layoutBounds(Canvas canvas, LongRange range) {
        int start;
        int size;
        if (this.series.compact) {
            // The compact and non-compact cases use the same two numbers with start and size
            // swapped, and the canvas then scales the range.
            start = 18;
            size = 78;
        } else {
            start = 78;
            size = 18;
        }

        range.set(start, size);
        this.canvas.scaleRange(range);
    }

    public void delete() {
    }

    public boolean isVisible() {
        return !this.canvas.hidden;
    }

    public void getRange(int[] out) {
        this.series.fillPoints(out);
    }

    // Converts the pixel offset from the origin into thousandths of the plot size.
    public void adjustTo(ChartRegion axis) {
        // Displacement from the origin that updateBounds recorded when it last placed the item.
        int dxa = this.x - originX;
        int dya = this.y - originY;
        int dx;
        int dy;
        dx = dy = 0;

        // A fixed axis, or an item still at its origin, stores a zero offset.
        if (!axis.isFixed() && (dxa != 0 || dya != 0)) {
            Rectangle2 axisBounds = this.canvas.getPlotBounds();
            int size = this.getSeriesSize();
            int xRes, yRes;
            if (this.series.compact) {
                xRes = axisBounds.width;
                // Adding half the divisor, with the numerator's sign, rounds half away from zero
                // before the truncating division: dxa 3 on a 400-pixel plot gives (3000 + 200) /
                // 400 = 8.
                dx = dxa * 1000 + (dxa >= 0 ? xRes : -xRes) / 2;
                dx /= xRes;
                if (this.series.reversed) {
                    dx = -dx;
                }

                dy = dya * 1000 + (dya >= 0 ? size : -size) / 2;
                dy /= size;
                dy = -dy;
            } else {
                // Here the two components swap: the x move is measured against the series size and
                // stored as dy, the y move against plot height and stored as dx, which is negated
                // unless reversed.
                dy = dxa * 1000 + (dxa >= 0 ? size : -size) / 2;
                dy /= size;
                yRes = axisBounds.height;
                dx = dya * 1000 + (dya >= 0 ? yRes : -yRes) / 2;
                dx /= yRes;
                if (!this.series.reversed) {
                    dx = -dx;
                }
            }
        }

        // Called even when both are zero, so an old offset is overwritten.
        axis.setOffset(dx, dy);
    }

    public int measureExtent(Canvas canvas) {
        // The gap counts only while the chart's style shows a border: gapX for a compact axis,
        // otherwise gapY.
        return this.canvas.getChartFormat().getStyleSettings().isShowBorder() ? (this.series.compact ? this.canvas.gapX : this.canvas.gapY) : 0;
    }

    public final TitleLayout getState() {
        return this.series.model.getTitleLayout();
    }

    public final boolean isActive() {
        return this.getState().isShown() && this.series.hasAxisTitle();
    }

    public final void measure(Canvas canvas, Margins m) {
        // Math.max keeps a margin already made larger by another item; a compact title claims the
        // left or, when reversed, right margin, otherwise the bottom or top.
        if (this.isActive()) {
            this.measureIfActive(canvas);
            int n;
            if (this.series.compact) {
                n = this.width + this.measureExtent(canvas);
                if (this.series.reversed) {
                    m.right = Math.max(m.right, n);
                } else {
                    m.left = Math.max(m.left, n);
                }
            } else {
                n = this.height + this.measureExtent(canvas);
                if (this.series.reversed) {
                    m.top = Math.max(m.top, n);
                } else {
                    m.bottom = Math.max(m.bottom, n);
                }
            }
        }

    }

    public final void measureIfActive(Canvas canvas) {
        if (this.isActive()) {
            // measure reads width and height right after this draw.
            this.draw(canvas);
        }
    }

    // Converts an offset in thousandths of the plot size into pixels.
    public void moveBy2(ChartRegion axis) {
        // Reverses adjustTo with the same half-away rounding: a stored 8 on a 400-pixel plot gives
        // (3200 + 500) / 1000 = 3 pixels.
        Point2 adjust = axis.getOffset();
        int dx = adjust.x;
        int dy = adjust.y;
        if (dx != 0 || dy != 0) {
            Rectangle2 axisBounds = this.canvas.getPlotBounds();
            int size = this.getSeriesSize();
            int newdx;
            int newdy = newdx = 0;
            int tmp;
            int res;
            if (this.series.compact) {
                res = axisBounds.width;
                tmp = dx * res + (dx >= 0 ? 1000 : -1000) / 2;
                newdx = tmp / 1000;
                if (this.series.reversed) {
                    newdx = -newdx;
                }

                tmp = dy * size + (dy >= 0 ? 1000 : -1000) / 2;
                newdy = tmp / 1000;
                newdy = -newdy;
            } else {
                // Mirrors the swap in adjustTo: stored dy becomes the x move through the series
                // size, stored dx the y move through plot height.
                tmp = dy * size + (dy >= 0 ? 1000 : -1000) / 2;
                newdx = tmp / 1000;
                res = axisBounds.height;
                tmp = dx * res + (dx >= 0 ? 1000 : -1000) / 2;
                newdy = tmp / 1000;
                if (!this.series.reversed) {
                    newdy = -newdy;
                }
            }

            // Shifts the current position rather than setting it from the origin.
            this.x += newdx;
            this.y += newdy;
        }

    }

    final void dragTo(Canvas canvas, Point2 location) {
        // A drag to the origin point changes nothing.
        if (!location.isOrigin()) {
            this.canvas.drawFormat(canvas, this.getState());
            this.refresh(canvas);
            this.translate(-location.x, -location.y);
            // savedBounds holds the current size only while draw and updateBounds run, and is set
            // back to -1, -1 afterwards.
            this.savedBounds.set(this.width, this.height);
            this.draw(canvas);
            this.updateBounds(canvas);
            this.savedBounds.set(-1, -1);
        }
    }

    final void place(Canvas canvas) {
        // The title spans the axis' full total length along the axis, starting at zero.
        if (this.series.compact) {
            this.y = 0;
            this.height = this.getSeriesSize();
        } else {
            this.x = 0;
            this.width = this.getSeriesSize();
        }

        this.savedBounds.set(this.width, this.height);
        this.draw(canvas);
        this.updateBounds(canvas);
        this.savedBounds.set(-1, -1);
    }

    final void updateBounds(Canvas canvas) {
        // The anchor comes from a point borrowed from the canvas; its coordinates are copied out
        // before it is released.
        Point2 anchor = this.canvas.acquirePoint();
        this.series.computeOffset(canvas, anchor);
        int x = anchor.x;
        int y = anchor.y;
        this.canvas.releasePoint();
        boolean xZero = this.getFormatHolder().getBorder().isHidden();
        if (this.series.compact) {
            // A compact title that is not reversed sits left of the anchor, so its width, plus the
            // shadow width when the border is hidden, is subtracted; it is then centred vertically
            // on the anchor.
            if (!this.series.reversed) {
                x -= this.width;
                if (xZero) {
                    x -= this.getShadowWidth();
                }
            }

            y -= this.halfHeight();
        } else {
            x -= this.halfWidth();
            if (this.series.reversed) {
                y -= this.height;
                if (xZero) {
                    y -= this.getShadowHeight();
                }
            }
        }

        // Setting the origin here is what later adjustTo calls measure a drag from.
        this.x = this.originX = x;
        this.y = this.originY = y;
        // On a hidden canvas the bounds are cleared instead of committed.
        if (this.canvas.hidden) {
            this.clearBounds();
        } else {
            this.commitBounds();
        }

    }

    public final int getSeriesSize() {
        return this.series.getTotal();
    }
}
