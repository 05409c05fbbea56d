package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellRegion;
import app.format.LineShape;

/**
 * Series drawn as individual points, stored as LineShape entries in rects.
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

        // The LineShape class is cached in a static field.
        super(owner,
              xiClass == null ?
              (xiClass =
                      LineShape.class) :
              xiClass,
              length, type, transparent, direction);
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    public final LineShape getPoint(int index) {
        return (LineShape)
                rects.getAt(index);
    }

    ///////////////////////////////////////////////////
    // Paint
    ///////////////////////////////////////////////////

    final void renderPoints(Canvas graphics,
                         SelectionHandle painter) {

        // A null canvas means an idle render pass or a hit test; the first hit point makes this the
        // target and stops the search.
        if (graphics == null) {
            if (painter.isIdle()) {
                handleOwner(painter);
            }
            // Hit test
            else if (isEnabled()) {
                int count = size();

                for (int index = 0; index < count; index++) {
                    if (getPoint(index).isNear(painter.owner,
                            painter.anchorX)) {
                        painter.setTarget(owner());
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
                LineShape point =
                        getPoint(index);

                graphics.drawPolyline(point.xs, point.ys, point.count);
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
                        new LineShape());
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
            LineShape point;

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
                            .getBoundsIfVisible();

                    // Add XY value
                    if (point != null) {
                        rects.set(
                                index++, point);
                    }
                }
            }
            // Only the shapes stored count: the list ends after the last one.
            rects.resize(index, true);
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
