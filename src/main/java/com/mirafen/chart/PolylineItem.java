/*
 * Marks a series path as a hit area: it paints with its source group's owner, reports its format's
 * count and index, and draws selection points on the starts of every stride-th segment and on the
 * end of the last one. Its type code is 19.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.Rect;

class PolylineItem extends HitArea {
    ChartSeriesSource pathFormat;
    private SeriesGroup source;
    /**
     * Set by initStep as visit's step; it must be positive for visit to move forward.
     */
    private short stride;

    PolylineItem(SeriesGroup group) {
        super(group.owner);
        this.source = group;
        this.setLineShape(true);
    }

    public final void draw(Canvas canvas) {
        this.renderItems(canvas, null);
    }

    /**
     * The path is drawn as its series' own line is (SeriesGroup.paintValue): an automatic line
     * takes the series' colour and weight.
     */
    @Override
    public final void paint(Canvas canvas) {
        this.source.owner.drawFill(canvas, this.pathFormat.getFormatSet(), this.source.model.getFontType(), this.source.model.getMaxCount());
    }

    final Formattable getFormat() {
        return this.pathFormat;
    }

    final void initStep(int index, int step) {
        super.resize(index);
        this.stride = (short) step;
    }

    final void setPathFormat(ChartSeriesSource format) {
        this.pathFormat = format;
    }

    @Override
    public final void fillPoints(int[] points) {
        // The array needs at least two slots.
        points[0] = this.pathFormat.getCount();
        points[1] = this.pathFormat.getIndex();
    }

    @Override
    public final void visit(CellRegion region) {
        int count = this.size();
        if (count > 0) {
            // With 7 rects and a stride of 3, points go at the starts of rects 0, 3 and 6, plus
            // the end of rect 6.
            for (int index = 0; index < count; index += this.stride) {
                Rect rect = this.rectAt(index);
                SelectionHandle.drawPoint(region, rect.x1, rect.y1);
            }
            Rect rect = this.rectAt(count - 1);
            SelectionHandle.drawPoint(region, rect.x2, rect.y2);
        }
    }

    public final short getType() {
        return 19;
    }
}
