/*
 * Base for chart parts that keep their position in a model region measured in 1/4000 of the plot
 * size, and their on-screen bounds as a pixel rectangle on a ChartCanvas. computeBounds and
 * arrangeChild turn the model region into pixels during refresh, and convertBounds turns pixels
 * back into the region in updateState. Subclasses supply the format store and holder that drive
 * drawing, size measurement and text layout. Scratch points and rectangles are borrowed from the
 * canvas and handed back right after use, so each acquire is paired with a release in the same
 * method.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.CellFormat3;
import app.format.CellRegion;
import app.format.Point2;
import app.format.Rectangle2;

public abstract class CellRef
        extends NoCopyTransform
        implements ChartItem2 {
    /**
     * The owning canvas: it lends scratch objects, gives the plot size, the w72/h72 offsets and
     * shadow sizes, and repaints.
     */
    public ChartCanvas canvas;
    /**
     * The text size the part is drawn with: the format's size until a shrink-to-fit pass sets a
     * smaller one.
     */
    public int extent;

    CellRef(ChartCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Hidden parts add nothing; the grown bounds include border insets, and the scratch rectangle
     * goes back to the canvas as soon as the union is taken.
     */
    public void fillBounds(Rectangle2 bounds) {
        if (this.isVisible()) {
            bounds.union(this.boundsInto(this.canvas.newRect()));
            this.canvas.releaseRect();
        }
    }

    public boolean isFillable() {
        return false;
    }

    public final void drawFrame(Canvas canvas) {
        this.drawRegion(canvas, this);
    }

    /**
     * Pattern types 0 and 1 give 20x30, types 2 and 3 give 30x20, and any other type gives 30x30,
     * before the canvas converts them to pixels.
     */
    public final void measureSize(Canvas canvas, Point2 size) {
        int w;
        int h;
        switch (this.getFormatStore().getFill().getPatternType()) {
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
        size.x = canvas.toPixelX(w);
        size.y = canvas.toPixelY(h);
    }

    public boolean isVisible() {
        return true;
    }

    public final void drawHandles(Canvas canvas) {
        this.canvas.getCurrentSeries().drawHandles(canvas, this);
    }

    /**
     * A fixed region is only loaded through the subclass hook; otherwise the pixel bounds are
     * rebuilt from the current plot size and stored back.
     */
    public final void refresh() {
        ChartRegion region = this.getRegion();
        if (region.isFixed()) {
            this.loadFrom(region);
        } else {
            Point2 size = this.canvas.acquirePoint();
            // scalePoint fills the borrowed point with the plot size; the values are copied to
            // locals so the point can go back before use.
            this.canvas.scalePoint(size);
            int x = size.x;
            int y = size.y;
            this.canvas.releasePoint();
            this.computeBounds(region, x, y);
            this.arrangeChild(region, x, y);
            this.saveTo(region);
        }
        // Both branches end in a repaint of the part.
        this.invalidate();
    }

    // Model bounds are kept in units of 1/4000 of the plot size.
    public final void computeBounds(ChartRegion region, int viewWidth, int viewHeight) {
        // Adding 2000 before dividing by 4000 rounds to the nearest pixel for non-negative values:
        // region.x 10 on a 300-pixel plot gives (3000 + 2000) / 4000 = 1, plus the w72 offset.
        this.x = this.canvas.w72 + (region.x * viewWidth + 2000) / 4000;
        this.y = this.canvas.h72 + (region.y * viewHeight + 2000) / 4000;
    }

    public void arrangeChild(ChartRegion region, int viewWidth, int viewHeight) {
        // isFixedSize is true here, so the base class keeps its own width and height and only
        // subclasses that return false take the size from the region.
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
     * The part's own pixel rectangle is the source and the model region the target; getRegion must
     * not be null here, which updateBounds checks and commitBounds does not.
     */
    public final void updateState(boolean redraw) {
        if (redraw) {
            this.invalidate();
        }
        ChartRegion region = this.getRegion();
        this.convertBounds(this, region);
        this.saveTo(region);
    }

    public void saveTo(ChartRegion region) {
    }

    /** Stores the pixel bounds in the model region, in 1/4000 of the plot. */
    final void commitBounds() {
        this.updateState(false);
    }

    /** As commitBounds, with a repaint; a part without a region (the data table) keeps none. */
    void updateBounds() {
        if (this.getRegion() != null) {
            this.updateState(true);
        }
    }

    void invalidate() {
        this.canvas.repaint(this, true, true);
    }

    /**
     * The part becomes the handle's target only when it contains the handle's owner and anchor;
     * false lets the caller try another part.
     */
    boolean register(SelectionHandle handle) {
        if (this.containsPoint(handle.owner, handle.anchorX)) {
            handle.setTarget((ChartItem2) this);
            return true;
        }
        return false;
    }

    final int getShadowWidth() {
        return this.canvas.shadowWidth;
    }

    final int getShadowHeight() {
        return this.canvas.shadowHeight;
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
        FormatHolder holder = this.getFormatHolder();
        // The shadow is drawn only when the border is hidden: one strip along the right edge and
        // one along the bottom, each pushed out by the shadow size.
        if (this.canvas != null && holder.getBorder().isHidden()) {
            // Drop shadow along the right and bottom edges
            int chartWidth = this.getShadowWidth();
            int chartHeight = this.getShadowHeight();
            canvas.fillShadow(x + width, y + chartHeight, chartWidth, height);
            canvas.fillShadow(x + chartWidth, y + height, width, chartHeight);
        }
        // The fill is reset before the box is stroked with the axis pattern.
        canvas.resetFill();
        canvas.setStroke(holder.getAxis().getPattern());
        ChartCanvas.drawBox(canvas, x, y, width, height, false);
    }

    final void drawBorder(Canvas canvas, Rectangle2 rect) {
        canvas.setPen(this.getFormatHolder().getBorder());
        canvas.resetPen();
        ChartCanvas.drawBox(canvas, rect.x, rect.y, rect.width, rect.height, false);
    }

    /**
     * The frame goes down first so that the format and the text land on top; index -1 draws the
     * format without an index.
     */
    final void drawRotated(Canvas canvas, int index) {
        this.drawFrame(canvas);
        FormatStore format = this.getFormatStore();
        CellFormat3 cellFormat = format.getFill();
        if (index == -1) {
            this.canvas.drawFormat(canvas, format);
        } else {
            this.canvas.drawFormatAt(canvas, format, index);
        }
        canvas.drawText(this.getPaintContext(), this, cellFormat);
    }

    protected abstract FormatStore getFormatStore();

    protected abstract FormatHolder getFormatHolder();

    /** The model region of the part: its format's, as the labels keep it. */
    protected ChartRegion getRegion() {
        return this.getFormatStore().getBorder2();
    }

    final int getLineWidth() {
        return this.extent;
    }

    /**
     * Starts from the part's own bounds and grows them; both maxima begin at 0, so the insets
     * never shrink the rectangle.
     */
    Rectangle2 boundsInto(Rectangle2 rect) {
        rect.copy(this);
        int newWidth = 0;
        int newHeight = 0;
        BorderStyle border = this.getFormatHolder().getBorder();
        if (!border.isVolatile()) {
            int style = border.getStyle();
            newWidth = Math.max(this.canvas.getBorderInsetX(style), newHeight);
            newHeight = Math.max(this.canvas.getBorderInsetY(style), newHeight);
        }
        // Fillable parts and parts with a hidden border are grown by at least the canvas w72/h72
        // offsets.
        if (this.isFillable() || border.isHidden()) {
            newWidth = Math.max(newWidth, this.canvas.w72);
            newHeight = Math.max(newHeight, this.canvas.h72);
        }
        rect.inflate(newWidth, newHeight);
        return rect;
    }

    final void loadLineWidth() {
        // Resets the text size to the format's size, dropping any smaller value a shrink-to-fit
        // pass set; prepare calls this.
        this.extent = this.getFormatStore().getPattern().size;
    }

    boolean isFixedSize() {
        return true;
    }

    /**
     * Grows the bounds on every side by the measured size; shrinkByMeasuredSize takes the same
     * amount off again.
     */
    private final void expandByMeasuredSize(Canvas canvas) {
        Point2 size = this.canvas.acquirePoint();
        this.measureSize(canvas, size);
        this.inflate(size.x, size.y);
        this.canvas.releasePoint();
    }

    final void shrinkByMeasuredSize(Canvas canvas) {
        Point2 size = this.canvas.acquirePoint();
        this.measureSize(canvas, size);
        this.inflate(-size.x, -size.y);
        this.canvas.releasePoint();
    }

    final void setTextSize(int width) {
        this.extent = width;
    }

    final void convertBounds(Rectangle2 source, Rectangle2 target) {
        Point2 size = this.canvas.acquirePoint();
        this.canvas.scalePoint(size);
        int x = size.x;
        int y = size.y;
        this.canvas.releasePoint();
        // The inverse of computeBounds, rounding by half the divisor: x at w72 + 150 on a
        // 300-pixel plot gives (150 * 4000 + 150) / 300 = 2000. The scaled width and height are
        // divisors and must not be zero.
        target.x = ((source.x - this.canvas.w72) * 4000 + x / 2) / x;
        target.y = ((source.y - this.canvas.h72) * 4000 + y / 2) / y;
        target.width = (source.width * 4000 + x / 2) / x;
        target.height = (source.height * 4000 + y / 2) / y;
    }

    /**
     * After the text box is drawn the bounds grow by the measured size, so calling this twice
     * without shrinkByMeasuredSize in between grows them twice.
     */
    final void layoutText(Canvas canvas, int index, int start, int step, boolean horizontal, boolean reversed) {
        FormatStore format = this.getFormatStore();
        com.mirafen.util.FormulaWriter writer = this.getPaintContext();
        this.canvas.drawTextBox(canvas, format, this, writer, index, start, step, horizontal, reversed);
        this.expandByMeasuredSize(canvas);
    }

    com.mirafen.util.FormulaWriter getPaintContext() {
        // The format writes its text into the canvas's writer, which drawRotated and layoutText
        // then draw.
        return this.getFormatStore().formatTo(this.canvas.getWriter());
    }

    public void delete() {
    }

    public void fillPoints(int[] points) {
    }

    public void visit(CellRegion region) {
        SelectionHandle.drawAllHandles(region, this);
    }

    public boolean isDisplayed() {
        return this.isVisible();
    }

    public boolean drawsOverlay(Canvas canvas) {
        return false;
    }

    public int getCount() {
        return this.getFormatStore().getHeight();
    }

    public int getDefaultStep() {
        return 1;
    }

    /**
     * Every index shares the single extent, and setWidthAt likewise overwrites it whatever the
     * index.
     */
    public int getWidthAt(int index) {
        return this.extent;
    }

    public int getMaxScale() {
        return 100;
    }

    public void prepare(Canvas canvas) {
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
        this.extent = width;
    }

    /**
     * Set by hide while the chart is not drawn (ChartCanvas.layoutCanvas) and cleared by show.
     */
    boolean hidden;

    final void show() {
        this.hidden = false;
    }

    final void hide() {
        this.hidden = true;
    }

    /**
     * Repaints the part's area, border and shadow included, through the given scratch rectangle.
     * Returns the control's flag 2 while an item is selected, so that its handles are drawn again
     * over the repainted area.
     */
    int invalidate(Rectangle2 rect) {
        ChartControl control = this.canvas.getOwner();
        control.applyRect(this.boundsInto(rect));
        return control.getSeriesPainter().getState() != 0 ? 2 : 0;
    }

    /** Empties the bounds where they are, so that a part of a chart not drawn neither paints nor takes a hit. */
    final void clearBounds() {
        this.setSize(0, 0);
    }
}
