/*
 * Keeps one SeriesList child per model group and drives those children through layout, rendering
 * and drawing. update() resizes the child list to the model's group count and refreshes each child
 * from its model item, so it has to run before the loops that read children by index. renderItems
 * runs the child passes in a fixed order, and getVersion() decides whether children are positioned
 * before or after prepareAll. paintItems saves the current rectangle into sharedStyle. resetLayout
 * restores that rectangle and offsets it by the canvas margins, and fitToContent then trims it by
 * the largest item of the first series.
 */
package com.mirafen.chart;

import com.mirafen.util.ObjectList;
import app.format.Canvas;
import app.format.Rectangle2;

class AxisGroup extends ChartElementGroup {

    /**
     * Child SeriesList objects, stored by index. Its size is the child count that every loop in
     * this class iterates over.
     */
    private ObjectList items5 = new ObjectList();

    /**
     * Rectangle saved by paintItems and restored by resetLayout. Each reset therefore starts from
     * the same saved bounds before the margin offset is applied.
     */
    private Rectangle2 sharedStyle = new Rectangle2();

    AxisGroup(ChartCanvas canvas) {
        super(canvas);
    }

    public final void collectBounds(Rectangle2 r) {
        super.collectBounds(r);

        // Lays out the children from last to first into the same rectangle, after the superclass
        // has collected its own bounds.
        for (int i = childCount(); i-- > 0; )
            getChild(i).layout(r);

    }

    /**
     * Accepts only ids 11 and 12, the same two ids createItem can build.
     */
    public final boolean isSupported(short chartId) {
        return ((chartId == 11) || (chartId == 12));
    }

    /**
     * Returns a DataPointLayout for 11, a PointRenderer for 12 and null for any other id, which is
     * the set isSupported rejects.
     */
    public final SeriesGroup createItem(short id) {
        SeriesGroup object;

        switch (id) {
            case 11:
                object = new DataPointLayout(canvas);
                break;
            case 12:
                object = new PointRenderer(canvas);
                break;
            default:
                object = null;
        }

        return object;
    }

    public final void renderItems(Canvas draw, SelectionHandle rd) {

        // Version 11 decides whether children are positioned before or after prepareAll runs.
        boolean base = isBaseKind();

        // With no canvas the frame is skipped, but every child pass below still runs and receives
        // the null draw.
        if (draw != null) {
            drawFrame(draw);
        }

        {
            paintSelectedChildren(draw, rd);

            // Base kind: children get paintAll before prepareAll.
            if (base)
                positionChildren(draw, rd);

            prepareAll(draw, rd);

            // Every other kind: children are positioned only after prepareAll has run.
            if (!base)
                positionChildren(draw, rd);

            dispatchEvent(draw, rd);
            dispatchOverlay(draw, rd);
            renderHandler(draw, rd);
            drawAllChildren(draw, rd);
        }

    }

    public final void update() {

        super.update();

        ChartElement4 model = getModel();
        // The child count must follow the model's group count. For example, growing from 2 to 4
        // resizes the list and puts new SeriesList objects at indexes 2 and 3.
        int childrenExpected = model.getGroupCount();
        int childCount = childCount();

        if (childCount != childrenExpected) {
            items5.resize(childrenExpected, true);

            for (int i = childCount; i < childrenExpected; i++)
                items5.set(i, new SeriesList(canvas));

        }

        // Every child, old or new, is refreshed from the model item at its own index.
        for (int i = 0; i < childrenExpected; i++) {
            SeriesList child = getChild(i);
            ChartElement2 surrogate = model.getItem(i);
            child.update(surrogate);
        }

    }

    /**
     * Returns false at the first child without data and true when every child has data, including
     * when there are no children.
     */
    public final boolean needsUpdate() {
        int count = childCount();

        for (int i = 0; i < count; i++) {
            if (!getChild(i).hasData())
                return false;

        }

        return true;
    }

    public final void drawItems(Canvas draw) {
        prepareChildren(draw);

        // Labels are drawn for all children first; the background and the children are drawn only
        // when every child has data.
        if (needsUpdate()) {
            drawBackground(draw, this);
            int count = childCount();

            for (int i = 0; i < count; i++)
                getChild(i).draw(draw);

        }

    }

    public final void paintItems(Canvas draw) {
        // Saves the current rectangle before resetting from it, so later resetLayout calls restore
        // these bounds.
        sharedStyle.setFrom(this);
        resetLayout(true);
    }

    final void fitToContent(ChartGroupRenderer ed) {
        // Does nothing while the canvas is hidden.
        if (!canvas.visible)
            return;

        // A hidden or disabled renderer takes the else branch, which only restores the saved
        // bounds and requests a redraw.
        if (ed.visible && ed.enabled) {

            resetLayout(false);

            int ww = 0;
            int hh = 0;

            SeriesGroup2 groups = ed.firstSeries();

            // Takes the largest item width and the largest item height in the first series, each
            // with the canvas offset added.
            for (int i = 0, count = groups.itemCount(); i < count; i++) {
                DataPointCursor item = groups.itemAt(i);
                ww = Math.max(ww, item.width + canvas.offsetX);
                hh = Math.max(hh, item.height + canvas.offsetY);
            }

            // Caps the trim at 35% of the current size. For example, width 400 and a widest item
            // of 180 give min(180, 140) = 140.
            ww = Math.min(ww, width * 35 / 100);
            hh = Math.min(hh, height * 35 / 100);

            // The rectangle is moved and committed only when there is something to trim.
            if ((ww != 0) || (hh != 0)) {
                translate(-ww, -hh);
                commitBounds();
            }

            canvas.needsRedraw = true;
        } else {
            resetLayout(true);
        }

    }

    private final SeriesList getChild(int childId) {
        // The cast relies on items5 holding SeriesList objects, as update() stores them.
        return (SeriesList) items5.get2(childId);
    }

    final SeriesList getChildFor(ChartModel2 surrogate) {
        // Uses the value of surrogate.getFont() as the child index.
        return getChild(surrogate.getFont());
    }

    private final int childCount() {
        return items5.getSize();
    }

    private final SeriesList firstChild() {
        // Needs at least one child. isFirstChild compares against this child by identity.
        return getChild(0);
    }

    final boolean isFirstChild(SeriesList child) {
        return (child == firstChild());
    }

    private final boolean isBaseKind() {
        return (getVersion() == 11);
    }

    private void resetLayout(boolean initialize) {
        setFrom(sharedStyle);
        // Offsets the restored rectangle by minus twice the canvas w72 and minus twice its h72.
        // Only initializing resets set needsRedraw; fitToContent passes false and sets the flag
        // itself afterwards.
        translate(-(canvas.w72 + canvas.w72), -(canvas.h72 + canvas.h72));

        if (initialize)
            canvas.needsRedraw = true;

    }

    private void positionChildren(Canvas draw, SelectionHandle rd) {
        for (int i = 0, count = childCount(); i < count; i++)
            getChild(i).paintAll(draw, rd);

    }

    private void paintSelectedChildren(Canvas draw, SelectionHandle rd) {
        for (int i = 0, count = childCount(); i < count; i++)
            getChild(i).paintSelected(draw, rd);

    }

    private void drawAllChildren(Canvas draw, SelectionHandle rd) {
        for (int i = 0, count = childCount(); i < count; i++)
            getChild(i).drawAll(draw, rd);

    }

    private void prepareChildren(Canvas draw) {
        // Each child's drawLabels runs here, before drawItems decides whether to draw anything
        // more.
        for (int i = 0, count = childCount(); i < count; i++)
            getChild(i).drawLabels(draw);

    }

}
