package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import N.XI;

/**
 * Series drawn as individual points, stored as XI entries in pointList.
 */
public class ChartPointSeries extends HitArea {

    ///////////////////////////////////////////////////
    // Factory
    ///////////////////////////////////////////////////

    static Class xiClass;

    public ChartPointSeries(ChartCanvas owner,
                            int length,
                            short type,
                            boolean transparent,
                            boolean direction) {

        // The XI class is looked up once and cached in a static field.
        super(owner,
              xiClass == null ?
              (xiClass =
                      loadClass("N.XI")) :
              xiClass,
              length, type, transparent, direction);
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    public final XI getPoint(int index) {
        return (XI)
                rects.getAt(index);
    }

    ///////////////////////////////////////////////////
    // Paint
    ///////////////////////////////////////////////////

    final void renderPoints(Canvas graphics,
                         SelectionHandle painter) {

        // A null canvas means an idle render pass or a hit test; the first hit point sets the
        // hover index and stops the search.
        if (graphics == null) {
            if (painter.isIdle()) {
                handleOwner(painter);
            }
            // Hit test
            else if (isEnabled()) {
                int count = size();

                for (int index = 0; index < count; index++) {
                    if (getPoint(index).hitTest(painter.owner,
                            painter.anchorX)) {
                        painter.setHoverIndex(getIndex());
                        return;
                    }
                }
                return;
            }
        }
        else if (isEnabled()) {
            // Prepare brush
            paint(graphics);

            // Draw points to graphics
            int count = size();

            for (int index = 0; index < count; index++) {
                XI point =
                        getPoint(index);

                graphics.drawPoint(point.x, point.y, point.size);
            }
        }
    }

    /**
     * Growing fills new slots with default points so getPoint never returns an empty entry.
     */
    final void setPointCount(int count) {
        int currentCount = size();

        if (currentCount != count) {
            // Resize
            rects.resize(count, true);

            // Append defaults
            for (int i = currentCount; i < count; i++)
                rects.set(i,
                        new XI());
        }
    }

    /**
     * Sized to the group count, but only non-null line shapes are stored, so trailing slots can
     * stay unfilled.
     */
    final void loadFromData(
            ChartElementGroup plotNode) {

        int groups = plotNode
                .totalChildCount();

        // Resize point list
        rects.resize(groups, true);

        if (groups > 0) {
            int index = 0;
            int buckets = plotNode.size2();
            int children;
            SeriesGroup bucket;
            XI point;

            for (int i = 0; i < buckets;
                 i++) {
                bucket = plotNode
                        .getItem(i);

                // Get children count
                children = bucket
                        .countChildren();

                for (int j = 0; j <
                                children; j++) {
                    // Extract XY value
                    point = bucket
                            .getItemAt(j)
                            .getLineShape();

                    // Add XY value
                    if (point != null) {
                        rects.set(
                                index++, point);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////

    // Draw points on graphics, last to first
    public final void paintAll(CellRegion hz) {
        // Drawn last to first so earlier points end up on top.
        int index = size();

        while (index-- > 0) {
            SelectionHandle
                    .drawPath(hz,
                            getPoint(
                                    index),
                            highlight, outline);
        }
    }

    static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException
                exception) {
            // A missing class is rethrown as an error because the series cannot exist without it.
            throw new NoClassDefFoundError(
                    exception.getMessage());
        }
    }
}
