/*
 * Keeps two item lists in step with a chart model: polyline items for its markers and hit areas
 * for its data labels. It turns their values into pixel geometry and paints them. attachModel must
 * run first; it sizes each list and binds every item to its model entry, or sets the list to null
 * when the model has none. The layout methods read the category and value axes from the layout
 * host and fill each item's areas. The paint methods then draw those areas between applyLayout and
 * finishRender.
 */
package com.mirafen.chart;

import com.mirafen.util.ObjectList;

import math.MathUtil;
import app.format.Canvas;

abstract class AbstractSeriesGroup extends SeriesGroup
{

    AbstractSeriesGroup(ChartCanvas canvas)
    {
        super(canvas);
    }

    /**
     * Returns the index of the child whose X equals pointValue, or -1. The downward scan starts at
     * index pointValue or at the last child, whichever is lower, and a negative value skips the
     * scan. Example: five children and pointValue 3 check indices 3, 2, 1 and 0, stopping at the
     * first X below 3.
     */
    public final int indexOfValue(int pointValue) {
        int limit = Math.min(childCount(), pointValue + 1);
        // values are ascending, so the search stops at the first smaller one
        while (limit-- > 0) {
            double val = getChildAt(limit).view.getFormat().getX();
            if (val == pointValue) return limit;
            if (val < pointValue) return -1;
        }
        return -1;
    }

    public void attachModel(ChartModel2 chartModel)
    {
        super.attachModel(chartModel);

        // Existing items are reused and new ones are made only for slots past the old size. Every
        // item is then rebound, so a model change with the same count still refreshes the
        // bindings.
        int pointCount = model.getMarkerCount();
        if (pointCount > 0) {
            if (markerList == null)
                markerList = new com.mirafen.util.ObjectArrayList(PolylineItem.class);
            int i = labelCount();
            if (i != pointCount) {
                markerList.resize(pointCount, true);
                while (i < pointCount)
                    markerList.set(i++, new PolylineItem(this));
            }
            for (i = 0; i < pointCount; i++)
                getLabel(i).setPathFormat(model.getMarkerInfo(i));
        }
        else if (markerList != null) {
            // With no markers the list becomes null, which labelCount reads as zero, so
            // layoutLabels and paintLabels do nothing.
            markerList.flush2();
            markerList = null;
        }


        // The model's data-label list drives the hit-area list the same way, and each item is
        // bound to its entry as a LinkedFormat.
        com.mirafen.util.ObjectList lineCount = model.getDataLabels();
        int i = lineCount.getSize();
        if (i > 0) {
            if (labelList == null)
                labelList = new com.mirafen.util.ObjectArrayList(LinkedHitArea.class);
            int j = labelSize();
            if (j != i) {
                labelList.resize(i, true);
                while (j < i)
                    labelList.set(j++, new LinkedHitArea(this));
            }
            for (j = 0; j < i; j++)
                getMarker(j).setOwner((LinkedFormat)lineCount.get2(j));
        }
        else if (labelList != null) {
            labelList.flush2();
            labelList = null;
        }
    }

    final void paintMarkers(Canvas g, SelectionHandle handle)
    {
        // Draws the hit areas placed by layoutMarkers. When the group is hidden or the list is
        // empty, neither applyLayout nor finishRender is called.
        if (isVisible()) {
            int count = labelSize();
            if (count > 0) {
                applyLayout(g);
                for (int i = 0; i < count; i++)
                    getMarker(i).renderItems(g, handle);
                finishRender(g);
            }
        }
    }

    final void paintLabels(Canvas g, SelectionHandle handle)
    {
        if (isVisible()) {
            int i = labelCount();
            if (i > 0) {
                applyLayout(g);
                for (int j = 0; j < i; j++)
                    getLabel(j).renderItems(g, handle);
                finishRender(g);
            }
        }
    }

    private final GroupedSeries getSettings() {return (GroupedSeries)getLayoutHost();}

    private final LinkedHitArea getMarker(int index) {return (LinkedHitArea)labelList.getAt(index);}

    private final int labelSize() {return labelList == null ? 0 : labelList.size();}

    /**
     * Places a point by its X alone. The method is not final, so a subclass can override it.
     */
    int valueToPosition(AxisLayout2 axis, ValueTriple point, int index) {return axis.valueToPosition(point.getX(), false);}

    final AxisLayout2 getCategoryAxis() {return getSettings().getStyleFor(model);}

    final AxisLayout2 getValueAxis() {return getSettings().getAltStyleFor(model);}

    private final PolylineItem getLabel(int index) {return (PolylineItem)markerList.getAt(index);}

    private final int labelCount() {return markerList == null ? 0 : markerList.size();}

    final void layoutMarkers(Canvas g)
    {
        if (isVisible()) {
            int count = labelSize();
            if (count > 0) {
                GroupedSeries sett = getSettings();
                AxisLayout2 catAx = sett.getStyleFor(model);
                AxisLayout2 valAx = sett.getAltStyleFor(model);
                boolean horizontal = sett.vertical;
                for (int i = 0; i < count; i++) {
                    LinkedHitArea lab = getMarker(i);
                    ErrorBarValues mark = (ErrorBarValues) lab.formatTarget;
                    // When isRelative holds, the end value Z is on the category axis and the bar
                    // runs along it; otherwise Z is on the value axis.
                    boolean orien = mark.isRelative();
                    int offset = 0;
                    boolean hasOffset = mark.isDefault();
                    // Caps are made only when isDefault holds. The canvas converts half of
                    // getMaxPercent into the cap's half-length in pixels.
                    if (hasOffset) offset = g.toPixelX(mark.getMaxPercent() / 2);
                    FitResult pl = mark.getComputedValues();
                    int j = pl.size();
                    lab.resize(j);
                    // each bar runs from the point to its end value, capped across the bar when requested
                    for (int k = 0; k < j; k++) {
                        ValueTriple p = pl.getPoint(k);
                        int p1 = valueToPosition(catAx, p, k);
                        int p2 = valAx.valueToPosition(p.getY(), false);
                        if (orien) {
                            int p3 = catAx.valueToPosition(p.getZ(), false);
                            if (horizontal) {
                                lab.setArea(k, p1, p2, p3, p2);
                                if (hasOffset)
                                    lab.setInnerArea(k, p3, p2 - offset, p3, p2 + offset);
                            }
                            else {
                                lab.setArea(k, p2, p1, p2, p3);
                                if (hasOffset)
                                    lab.setInnerArea(k, p2 - offset, p3, p2 + offset, p3);
                            }
                        }
                        else {
                            // Example with horizontal true: category pixel p1 100, value pixel p2
                            // 50 and end pixel p3 80 give a bar from (100,50) to (100,80). An
                            // offset of 4 adds a cap from (96,80) to (104,80). With horizontal
                            // false, each coordinate pair is swapped.
                            int p3 = valAx.valueToPosition(p.getZ(), false);
                            if (horizontal) {
                                lab.setArea(k, p1, p2, p1, p3);
                                if (hasOffset)
                                    lab.setInnerArea(k, p1 - offset, p3, p1 + offset, p3);
                            }
                            else {
                                lab.setArea(k, p2, p1, p3, p1);
                                if (hasOffset)
                                    lab.setInnerArea(k, p3, p1 - offset, p3, p1 + offset);
                            }
                        }
                    }
                }
            }
        }
    }

    final void layoutLabels(Canvas g)
    {
        if (isVisible()) {
            int count = labelCount();
            if (count > 0) {
                GroupedSeries sett = getSettings();
                AxisLayout2 catAx = sett.getStyleFor(model);
                AxisLayout2 valAx = sett.getAltStyleFor(model);
                boolean horizontal = sett.vertical;
                // Smoothed lines take a step count derived from the category axis length through
                // clampInt, while straight lines use 1. The same count goes to both getResult and
                // initStep.
                int i = MathUtil.clampInt(2, catAx.lengthInPixels(), 20);
                for (int j = 0; j < count; j++) {
                    PolylineItem lab = getLabel(j);
                    ChartSeriesSource feat = lab.pathFormat;
                    int k = feat.isSmooth() ? i : 1;
                    FitResult list = feat.getResult(k);
                    // A null result resets the item to zero segments.
                    if (list != null) {
                        int l = list.size();
                        // l points give l - 1 segments. With three points, segment 0 joins points
                        // 0 and 1, and segment 1 joins points 1 and 2.
                        lab.initStep(l - 1, k);
                        int prevX = 0;
                        int prevY = 0;
                        for (int n = 0; n < l; n++) {
                            ValueTriple p = list.getPoint(n);
                            int x = catAx.valueToPosition(p.getX(), false);
                            int y = valAx.valueToPosition(p.getY(), false);
                            // When horizontal is false, the category pixel becomes y and the value
                            // pixel becomes x.
                            if (!horizontal) {
                                int tmp = x;
                                x = y;
                                y = tmp;
                            }
                            if (n > 0)
                                lab.setArea(n - 1, prevX, prevY, x, y);
                            prevX = x;
                            prevY = y;
                        }
                    }
                    else
                        lab.initStep(0, 0);
                }
            }
        }
    }

    /**
     * Polyline items, read through getLabel and labelCount; null when the model has no markers.
     */
    private com.mirafen.util.ObjectArrayList markerList;
    /**
     * Hit areas, read through getMarker and labelSize; null when the model has no data labels.
     */
    private com.mirafen.util.ObjectArrayList labelList;
}
