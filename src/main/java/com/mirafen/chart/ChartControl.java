/*
 * A report component that hosts a ChartCore and draws it through a ChartCanvas created on first
 * use, with a SelectionHandle overlay painted on top. When built with a non-null listener it
 * registers itself as the chart's ChartListener and queues every change event into the canvas with
 * addChange. Layout refits the canvas and rescales the chart model when its bounds change.
 * addFlags records pending selection and renderer work, which onShow applies once and then clears.
 * flushBatch and flushMessages lock and unlock the batch around listener removal and zoom changes,
 * and destroy drops the model and helpers.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Palette;
import app.format.Point2;
import app.format.Rectangle2;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.Scope;
import app.render.CountedGroup;
import app.render.PaintOptions;
import report.ReportComponent;

public class ChartControl extends ReportComponent
        implements ChartListener {

    ///////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////

    private ChartCore chartModel;

    /**
     * Created on first use by getRenderer2; every chart change event is queued into it.
     */
    private ChartCanvas canvas;

    /**
     * Created on first use by getSeriesPainter; paints the selection above the chart.
     */
    private SelectionHandle seriesPainter;

    /**
     * Created by hasSeries the first time the chart has series, then attached to or detached from
     * each series.
     */
    private ChartEvent layoutHelper;

    /**
     * Records whether the constructor registered this control as a chart listener, so destroy
     * removes it only in that case.
     */
    private boolean hasListener;

    ///////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////

    private IndexListener selectionHandler;

    ///////////////////////////////////////////////////
    // Graphics
    ///////////////////////////////////////////////////

    Canvas currentContext;

    ///////////////////////////////////////////////////
    // Batches
    ///////////////////////////////////////////////////

    private int pendingFlags;

    /**
     * Set while onShow applies the pending work, so a nested onShow call does nothing.
     */
    private boolean updating;

    ///////////////////////////////////////////////////
    // Factory
    ///////////////////////////////////////////////////

    public ChartControl(ChartCore owner,
                        app.ui.Palette listener) {

        super(owner, listener);

        this.hasListener = listener != null;

        chartModel = owner;

        if (hasListener)
            chartModel.addListener((ChartListener) this);
    }

    ///////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////

    public final void copy3(Copyable from,
                            Scope context) {
        // Copying is not supported, in line with supportsCopy returning false.
        throw new UnsupportedOperationException();
    }

    /**
     * The listener is removed between flushBatch and flushMessages, which lock and unlock the
     * batch; the references are then dropped before the base destroy.
     */
    public final void destroy() {
        // Remove from chart
        if ((chartModel != null) && hasListener) {
            flushBatch();
            chartModel.removeListener((ChartListener) this);
            flushMessages();
        }

        // Cleanup
        chartModel = null;
        canvas = null;
        seriesPainter = null;
        layoutHelper = null;

        super.destroy();
    }

    ///////////////////////////////////////////////////
    // Renderer
    ///////////////////////////////////////////////////

    final ChartCanvas getRenderer2() {
        if (canvas == null)
            canvas = new ChartCanvas(chartModel, this);

        return canvas;
    }

    public final Palette createPainter() {
        return getPlotCore().getPalette();
    }

    ///////////////////////////////////////////////////
    // Layout
    ///////////////////////////////////////////////////

    public final int getFrameIndex() {
        return getRenderer2().getZoom();
    }

    /**
     * Runs inside a batch lock; only a changed zoom marks the canvas dirty, updates the view and
     * refreshes the plot model.
     */
    public final void setFrameIndex(int index) {
        flushBatch();

        ChartCanvas renderer =
                getRenderer2();

        if (renderer.getZoom() != index) {
            renderer.setZoom(index);

            // Update image
            updateView(true);
        }

        flushMessages();
    }

    private void clearPending() {}

    public final IndexListener getSelectionHandler() {
        return selectionHandler;
    }

    /**
     * Reads the canvas's scaled point size before fillRect resizes it and again after, then
     * rescales the chart by the ratio (a width going from 400 to 600 scales by 1.5). The pooled
     * point and rect are released at the end.
     */
    public final void onLayout2() {
        super.onLayout2();

        onPrepare();

        ChartCanvas canvas = getRenderer2();
        Point2 viewBounds = canvas.acquirePoint();
        canvas.scalePoint(viewBounds);
        int oldWidth = viewBounds.x;
        int oldHeight = viewBounds.y;
        Rectangle2 bounds = canvas.newRectFrom(canvas);
        fillRect(canvas);
        if (!bounds.sameBounds(canvas)) {
            canvas.markAllDirty();

            // Rescale the chart to the new size
            if (isChartReady() && !bounds.isEmpty()) {
                canvas.scalePoint(viewBounds);

                int newWidth = viewBounds.x;
                int newHeight = viewBounds.y;

                chartModel.applyScale(
                        (double) newWidth / oldWidth,
                        (double) newHeight / oldHeight);
            }
        }

        canvas.releaseRect();
        canvas.releasePoint();
    }

    public final void drawAt(
            Canvas drawingCanvas,
            int drawingWidth,
            int drawingHeight)

    {
        // Resizes and resets the same renderer the screen uses to the target's size before
        // painting.
        ChartCanvas fb = getRenderer2();

        // Resize
        fb.setSize(drawingWidth, drawingHeight);

        // Transform
        fb.reset();
        // at the zoom the canvas is set to (a printed page's scale), not the chart's own
        fb.setZoom(drawingCanvas.getZoom());

        // Draw
        fb.paint(drawingCanvas);
    }

    public final void paintBorder(
            Canvas drawingCanvas,
            int width,
            int height,
            int anchorX,
            int anchorY)

    {
        // Painting order is the chart, then the base border, then the selection overlay on top.
        SelectionHandle selectionHandler = getSeriesPainter();

        // When painting into a clipped canvas, a renderer with no width or height units is first
        // given bounds by fillRect.
        if (drawingCanvas.isClipped() &&
            getRenderer2().getHeightUnits() == 0 &&
            getRenderer2().getWidthUnits() == 0)
        {
            fillRect(getRenderer2());
        }

        // Chart
        getRenderer2().paintWithHandle(drawingCanvas,
              selectionHandler);

        super.paintBorder(drawingCanvas, width, height,
                anchorX, anchorY);

        // Selection
        selectionHandler.paint(drawingCanvas);
    }

    public final SelectionHandle getSeriesPainter() {
        if (seriesPainter == null)
            seriesPainter =
                    new SelectionHandle(this);

        return seriesPainter;
    }

    ///////////////////////////////////////////////////
    // Batch prep
    ///////////////////////////////////////////////////

    final void prepareLayout() {
        // Attach helper to series
        if (hasSeries()) {
            int count = chartModel
                    .getSeriesCount();

            for (int index = 0;
                 index < count; index++) {
                // Attach
                chartModel
                        .getSeries(index)
                        .onAdded(layoutHelper);
            }
        }

        clearPending();
    }

    private final void refreshChildren() {
        // Remove helper from series
        if (hasSeries()) {
            int count = chartModel
                    .getSeriesCount();

            for (int index = 0;
                 index < count; index++) {
                // Detach
                chartModel
                        .getSeries(index)
                        .onRemoved(layoutHelper);
            }
        }
    }

    /**
     * Returns whether the chart has series, creating layoutHelper the first time it does;
     * prepareLayout attaches the helper to each series and refreshChildren detaches it.
     */
    private boolean hasSeries() {
        if (chartModel
                .getSeriesCount() > 0) {
            // Create helper lazily
            if (layoutHelper == null) {
                layoutHelper =
                        new ChartEvent(this);
            }

            return true;
        }

        return false;
    }

    ///////////////////////////////////////////////////
    // Internals
    ///////////////////////////////////////////////////

    private void onPrepare() {}

    private ChartModelView getPlotCore() {
        return chartModel.getModel();
    }

    ///////////////////////////////////////////////////
    // Recalc
    ///////////////////////////////////////////////////

    private void updateView(boolean forceUpdate) {
        // A forced update also marks everything dirty and calls update before the helper is
        // detached from the series and the plot model is updated.
        if (forceUpdate) {
            // Clear image
            getRenderer2().markAllDirty();

            // Update for size
            update();
        }

        refreshChildren();

        // Update view
        getPlotCore().update();
    }

    final void releaseCache() {
        if (currentContext != null) {
            release(currentContext);
            currentContext = null;
        }
    }

    /**
     * Fetches graphics once and sets its zoom to the renderer's; returns false when none is
     * available. releaseCache gives it back.
     */
    final boolean acquire() {
        if (currentContext == null) {
            currentContext = getGraphics();

            if (currentContext != null)
                currentContext.setZoom(getFrameIndex());
        }
        return currentContext != null;
    }

    /**
     * Applies the bits collected by addFlags once: bit 1 commits the selection, bit 2 flushes its
     * buffer and bit 4 flushes the renderer's queued changes. The bits are then cleared.
     */
    public final void onShow() {
        if (!updating) {
            updating = true;

            super.onShow();

            if ((pendingFlags & 1) != 0) {
                getSeriesPainter()
                        .commit(true);
            }

            if ((pendingFlags & 2) != 0) {
                getSeriesPainter()
                        .flushBuffer();
            }

            if ((pendingFlags & 4) != 0)
                getRenderer2().flushChanges();

            updating = false;
            pendingFlags = 0;
        }
    }

    /**
     * Bits accumulate across calls until onShow consumes them; the view is invalidated on each
     * call.
     */
    final void addFlags(int flags) {
        pendingFlags |= flags;

        super.invalidateView();
    }

    public final PaintOptions getOwnerSheet() {
        return (PaintOptions)
                chartModel.getChartProperties();
    }

    public final CountedGroup getPainter() {
        return getSeriesPainter()
                .getHighlight();
    }

    /**
     * Locks the batch; destroy and setFrameIndex pair each call with flushMessages.
     */
    public final void flushBatch() {
        getBatch().lock();
    }

    public final boolean isChartReady() {
        return chartModel
                .isChartAreaCreated();
    }

    public final void releaseCanvas(
            Canvas event) {}

    public final void flushMessages() {
        getBatch().unlock();
    }

    /**
     * Every change notification except changeFinished is queued on the renderer; changeFinished
     * only calls clearPending.
     */
    public final void formatChanged(ChangeBatch event) {
        this.getRenderer2()
                .addChange(event);
    }

    public final void chartChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void chartDirty(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void dataChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void labelChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void changeFinished() {
        clearPending();
    }

    public final void rangeChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void positionChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final void scaleChanged(ChangeBatch event) {
        getRenderer2()
                .addChange(event);
    }

    public final boolean supportsCopy(Scope context) {
        return false;
    }

    public final Handle captureState(Scope context) {
        return null;
    }

    public final void restoreState(Handle state,
                                   Scope context) {}

    /**
     * The shown chart, which a deleted series leaves (SeriesGroup.delete).
     */
    final ChartCore getHost() {
        return chartModel;
    }
}
