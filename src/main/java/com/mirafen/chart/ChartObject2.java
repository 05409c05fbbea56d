package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.CellRegion;
import app.format.Point2;
import app.format.Rectangle2;

/**
 * Base for chart objects whose pixel bounds are kept in step with a model region stored in 1/4000
 * units of the plot size.
 */
public abstract class ChartObject2
        extends NoCopyTransform
        implements ChartItem2,
        LayoutTarget {
    public ChartCanvas chart;
    protected int lineWidth;

    ChartObject2(ChartCanvas canvas) {
        this.chart = canvas;
    }

    /**
     * Only visible objects widen the bounds. The scratch rectangle is borrowed from the chart and
     * released right after the union.
     */
    public void fillBounds(Rectangle2 bounds) {
        if (this.isVisible()) {
            bounds.union(this.expandBounds(this.chart.obtainRect()));
            this.chart.releaseRect();
        }
    }

    public boolean isFillable() {
        return false;
    }

    public final void drawObject(Canvas canvas) {
        this.drawRegion(canvas, this);
    }

    public final void measureSize(Canvas canvas, Point2 size) {
        int w;
        int h;
        // Orientations 0 and 1 give 20x30, 2 and 3 give 30x20, and anything else 30x30, before
        // conversion to device units.
        switch (this.getFormat().getFill().getOrientation()) {
            case 0: 
            case 1: {
                w = 20;
                h = 30;
                break;
            }
            case 2: 
            case 3: {
                w = 30;
                h = 20;
                break;
            }
            default: {
                w = 30;
                h = 30;
            }
        }
        size.x = canvas.toDevice(w, false);
        size.y = canvas.toDevice(h, false);
    }

    public boolean isVisible() {
        return true;
    }

    public final void drawHandles(Canvas canvas) {
        this.chart.getSelection().drawHandles(canvas, this);
    }

    /**
     * Auto regions are loaded as they are. Others are recomputed from the plot size and written
     * back, so the model stays in step with the new pixel bounds.
     */
    public final void refresh() {
        ChartRegion region = this.getModelBounds();
        if (region.isAuto()) {
            this.loadFrom(region);
        } else {
            Point2 size = this.chart.obtainPoint();
            this.chart.getPlotSize(size);
            // The sizes are copied into locals so nothing reads the pooled point after it is
            // released.
            int x = size.x;
            int y = size.y;
            this.chart.releasePoint();
            this.computeBounds(region, x, y);
            this.applyScale(region, x, y);
            this.saveTo(region);
        }
        this.invalidate();
    }

    // Model bounds are kept in units of 1/4000 of the plot size.
    public final void computeBounds(ChartRegion region, int viewWidth, int viewHeight) {
        // Adding 2000 rounds to nearest: region.x 1000 on a plot 800 wide gives (800000+2000)/4000
        // = 200, plus the margin.
        this.x = this.chart.marginX + (region.x * viewWidth + 2000) / 4000;
        this.y = this.chart.marginY + (region.y * viewHeight + 2000) / 4000;
    }

    public void applyScale(ChartRegion region, int viewWidth, int viewHeight) {
        // Because isFixedSize returns true by default, width and height keep their current values
        // unless a subclass overrides it.
        if (!this.isFixedSize()) {
            this.width = (region.width * viewWidth + 2000) / 4000;
            this.height = (region.height * viewHeight + 2000) / 4000;
        }
    }

    public void loadFrom(ChartRegion region) {
    }

    public void update() {
        this.updateState(true);
    }

    /**
     * Converts the current pixel bounds back to model units and stores them in the model region.
     */
    public final void updateState(boolean redraw) {
        if (redraw) {
            this.invalidate();
        }
        ChartRegion region = this.getModelBounds();
        this.convertBounds(this, region);
        this.saveTo(region);
    }

    public void saveTo(ChartRegion region) {
    }

    void invalidate() {
        this.chart.repaint(this, true, true);
    }

    boolean hitTest(SelectionHandle handle) {
        if (this.contains(handle.owner, handle.anchorX)) {
            handle.setTarget((ChartItem2) this);
            return true;
        }
        return false;
    }

    final int getChartWidth() {
        return this.chart.shadowWidth;
    }

    final int getChartHeight() {
        return this.chart.shadowHeight;
    }

    private final void drawRegion(Canvas canvas, Rectangle2 rect) {
        this.drawBackground(canvas, rect);
        this.drawBorder(canvas, rect);
    }

    final void drawBackground(Canvas canvas, Rectangle2 rect) {
        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        FormatHolder holder = this.getStyle();
        if (this.chart != null && holder.getBorder().hasShadow()) {
            // Drop shadow along the right and bottom edges
            int chartWidth = this.getChartWidth();
            int chartHeight = this.getChartHeight();
            canvas.fillShadow(x + width, y + chartHeight, chartWidth, height);
            canvas.fillShadow(x + chartWidth, y + height, width, chartHeight);
        }
        canvas.resetFill();
        canvas.setFill(holder.getAxis().getPaint());
        ChartCanvas.drawBox(canvas, x, y, width, height, false);
    }

    final void drawBorder(Canvas canvas, Rectangle2 rect) {
        canvas.setPen(this.getStyle().getBorder());
        canvas.resetPen();
        ChartCanvas.drawBox(canvas, rect.x, rect.y, rect.width, rect.height, false);
    }

    final void drawRotated(Canvas canvas, int index) {
        this.drawObject(canvas);
        FormatStore format = this.getFormat();
        CellFormat3 cellFormat = format.getFill();
        // An index of -1 applies the format without a per-item index.
        if (index == -1) {
            this.chart.applyFormat(canvas, format);
        } else {
            this.chart.applyFormat(canvas, format, index);
        }
        canvas.drawText(this.getPaintContext(), this, cellFormat);
    }

    protected abstract FormatStore getFormat();

    protected abstract FormatHolder getStyle();

    protected abstract ChartRegion getModelBounds();

    final int getLineWidth() {
        return this.lineWidth;
    }

    Rectangle2 expandBounds(Rectangle2 rect) {
        rect.copy(this);
        int newWidth = 0;
        int newHeight = 0;
        BorderStyle border = this.getStyle().getBorder();
        if (!border.isNone()) {
            int style = border.getStyle();
            // Both sizes start at 0, so a negative inset is treated as 0.
            newWidth = Math.max(this.chart.getBorderInsetX(style), newHeight);
            newHeight = Math.max(this.chart.getBorderInsetY(style), newHeight);
        }
        // Fillable or shadowed objects reserve at least the chart margin on each side.
        if (this.isFillable() || border.hasShadow()) {
            newWidth = Math.max(newWidth, this.chart.marginX);
            newHeight = Math.max(newHeight, this.chart.marginY);
        }
        rect.inflate(newWidth, newHeight);
        return rect;
    }

    final void loadLineWidth() {
        this.lineWidth = this.getFormat().getPattern().lineWidth;
    }

    boolean isFixedSize() {
        return true;
    }

    private final void expandByMeasuredSize(Canvas canvas) {
        Point2 size = this.chart.obtainPoint();
        this.measureSize(canvas, size);
        this.inflate(size.x, size.y);
        this.chart.releasePoint();
    }

    /**
     * Shrinks by the same measured amount that expandByMeasuredSize grows by.
     */
    final void shrinkByMeasuredSize(Canvas canvas) {
        Point2 size = this.chart.obtainPoint();
        this.measureSize(canvas, size);
        this.inflate(-size.x, -size.y);
        this.chart.releasePoint();
    }

    final void setLineWidth(int width) {
        this.lineWidth = width;
    }

    final void convertBounds(Rectangle2 source, Rectangle2 target) {
        Point2 size = this.chart.obtainPoint();
        this.chart.getPlotSize(size);
        int x = size.x;
        int y = size.y;
        this.chart.releasePoint();
        // Inverse of computeBounds, with rounding: 200 px past the margin on an 800 px plot gives
        // (800000+400)/800 = 1000. A zero plot size throws ArithmeticException.
        target.x = ((source.x - this.chart.marginX) * 4000 + x / 2) / x;
        target.y = ((source.y - this.chart.marginY) * 4000 + y / 2) / y;
        target.width = (source.width * 4000 + x / 2) / x;
        target.height = (source.height * 4000 + y / 2) / y;
    }

    final void drawWithSpacing(Canvas canvas, int index, int start, int step, boolean horizontal, boolean reversed) {
        FormatStore format = this.getFormat();
        com.mirafen.util.FormulaWriter writer = this.getPaintContext();
        this.chart.drawLabel(canvas, format, this, writer, index, start, step, horizontal, reversed);
        // The bounds grow by the measured size after the label is drawn; shrinkByMeasuredSize
        // undoes this.
        this.expandByMeasuredSize(canvas);
    }

    com.mirafen.util.FormulaWriter getPaintContext() {
        return this.getFormat().createWriter(this.chart.getContext());
    }

    @Override
    public void delete() {
    }

    @Override
    public void fillPoints(int[] points) {
    }

    @Override
    public void visit(CellRegion region) {
        SelectionHandle.addItem(region, this);
    }

    @Override
    public boolean isDisplayed() {
        return this.isVisible();
    }

    public boolean drawsOverlay(Canvas canvas) {
        return false;
    }

    public int getCount() {
        return this.getFormat().getHeight();
    }

    public int getDefaultStep() {
        return 1;
    }

    public int getWidthAt(int index) {
        return this.lineWidth;
    }

    public int getMaxScale() {
        return 100;
    }

    public void prepare(Canvas canvas, int index) {
        this.loadLineWidth();
    }

    public boolean isClipped() {
        return false;
    }

    public void drawAfter(Canvas canvas) {
    }

    public void drawBefore(Canvas canvas) {
    }

    public void setWidthAt(int index, int width) {
        this.lineWidth = width;
    }
}
