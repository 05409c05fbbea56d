/*
 * Places a chart element relative to an area and converts between moves and stored offsets.
 * layoutAgainst draws the element, puts it centered or outside the area, records that spot as the
 * start, moves it again by fill type when locked, and then clamps it to a point beside the area.
 * computeMove turns the distance from that start into thousandths of the plot size and stores it
 * in the region; applyMove adds such an offset back onto the position. Both swap the axes when the
 * bar series is not vertical and flip one axis by the reversed flag.
 */
package com.mirafen.chart;

public class MovableElement extends DrawingObject {

    public MovableElement(ChartCanvas canvas, ChartItem item) {
        super(canvas, item);
    }

    /**
     * A zero offset on both axes leaves the position untouched.
     */
    public final void applyMove(ChartRegion region) {
        app.format.Point2 offset = region.getOffset();
        int offsetX = offset.x;
        int offsetY = offset.y;
        if (offsetX != 0 || offsetY != 0) {
            // Offsets are kept in thousandths of the plot size, rounded half away from zero
            app.format.Rectangle2 plot = this.getDrawingStyle().getBounds();
            int plotWidth = plot.width;
            int plotHeight = plot.height;
            int deltaX;
            int deltaY;
            if (this.isHorizontal()) {
                // Example: offset 250 on a 400-wide plot gives (100000 + 500) / 1000 = 100; offset
                // -3 on width 500 gives (-1500 - 500) / 1000 = -2.
                deltaX = (offsetX * plotWidth + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
                deltaY = (offsetY * plotHeight + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
                if (this.isReversed()) {
                    deltaY = -deltaY;
                }
            } else {
                // Here offsetY drives x and offsetX drives a negated y, matching the swap in
                // computeMove.
                deltaX = (offsetY * plotWidth + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
                if (!this.isReversed()) {
                    deltaX = -deltaX;
                }

                deltaY = -((offsetX * plotHeight + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000);
            }

            this.x += deltaX;
            this.y += deltaY;
        }

    }

    /**
     * A fixed region, or an element still at its start, stores offset 0, 0.
     */
    public final void computeMove(ChartRegion region) {
        int offsetX = 0;
        int offsetY = 0;
        if (!region.isFixed()) {
            int movedX = this.x - this.startX;
            int movedY = this.y - this.startY;
            if (movedX != 0 || movedY != 0) {
                app.format.Rectangle2 plot = this.getDrawingStyle().getBounds();
                int plotWidth = plot.width;
                int plotHeight = plot.height;
                if (this.isHorizontal()) {
                    // Example: a move of 100 on width 400 gives (100000 + 200) / 400 = 250, which
                    // applyMove turns back into 100.
                    offsetX = (movedX * 1000 + (movedX >= 0 ? plotWidth : -plotWidth) / 2) / plotWidth;
                    offsetY = (movedY * 1000 + (movedY >= 0 ? plotHeight : -plotHeight) / 2) / plotHeight;
                    if (this.isReversed()) {
                        offsetY = -offsetY;
                    }
                } else {
                    offsetY = (movedX * 1000 + (movedX >= 0 ? plotWidth : -plotWidth) / 2) / plotWidth;
                    if (!this.isReversed()) {
                        offsetY = -offsetY;
                    }

                    offsetX = -((movedY * 1000 + (movedY >= 0 ? plotHeight : -plotHeight) / 2) / plotHeight);
                }
            }
        }

        region.setOffset(offsetX, offsetY);
    }

    /**
     * Does nothing for a hidden element; the canvas margins keep outside spots clear of the area's
     * edges.
     */
    final void layoutAgainst(app.format.Canvas canvas, app.format.Rectangle2 area, boolean horizontalAxis) {
        if (this.isVisible()) {
            boolean reversed = this.isReversed();
            int marginX = this.canvas.w72;
            int marginY = this.canvas.h72;
            // Draws before reading halfWidth and halfHeight, on which both centered positions
            // depend.
            this.draw(canvas);
            int centeredX = area.centerX() - this.halfWidth();
            int centeredY = area.centerY() - this.halfHeight();
            int outsideX;
            int outsideY;
            // Along a horizontal axis the outside spot is above the area, or below it when
            // reversed; otherwise it is right of the area, or left when reversed.
            if (horizontalAxis) {
                outsideX = centeredX;
                outsideY = reversed ? area.bottom() + marginY + 1 : area.y - this.height - marginY;
            } else {
                outsideX = reversed ? area.x - this.width - marginX : area.right() + marginX + 1;
                outsideY = centeredY;
            }

            // Default type 1 starts outside and any other type centered; this spot becomes the
            // start that computeMove measures from.
            if (this.getDefaultType() == 1) {
                this.x = outsideX;
                this.y = outsideY;
            } else {
                this.x = centeredX;
                this.y = centeredY;
            }

            this.startX = this.x;
            this.startY = this.y;
            // A locked element moves again by fill type: 1 outside, 2 inside on the outside spot's
            // side, 3 centered, 4 inside on the opposite side; other types keep the start.
            if (this.isLocked()) {
                switch (this.getFillType()) {
                    case 1:
                        this.x = outsideX;
                        this.y = outsideY;
                        break;
                    case 2:
                        if (horizontalAxis) {
                            this.x = centeredX;
                            this.y = reversed ? area.bottom() - this.height - marginY : area.y + marginY + 1;
                        } else {
                            this.x = reversed ? area.x + marginX + 1 : area.right() - this.width - marginX;
                            this.y = centeredY;
                        }
                        break;
                    case 3:
                        this.x = centeredX;
                        this.y = centeredY;
                        break;
                    case 4:
                        if (horizontalAxis) {
                            this.x = centeredX;
                            this.y = reversed ? area.y + marginY + 1 : area.bottom() - this.height - marginY;
                        } else {
                            this.x = reversed ? area.right() - this.width - marginX : area.x + marginX + 1;
                            this.y = centeredY;
                        }
                        break;
                    default:
                        break;
                }

                this.applyLocked();
            } else {
                this.applyUnlocked();
            }

            // The point passed to clampPoint lies 3 units beyond the middle of the edge that the
            // outside spot faces.
            if (horizontalAxis) {
                this.clampPoint(area.centerX(), reversed ? area.bottom() + 3 : area.y - 3);
            } else {
                this.clampPoint(reversed ? area.x - 3 : area.right() + 3, area.centerY());
            }

        }
    }

    /**
     * The direction of the item the element belongs to (a bar of its series, a DirectionalElement);
     * the owner is the element's label or point state.
     */
    private boolean isReversed() {
        return ((DirectionalElement) this.layer).reversed;
    }

    /**
     * The cast requires the layer's group to be a BarChartSeries.
     */
    private boolean isHorizontal() {
        return ((BarChartSeries) this.layer.group).isVertical();
    }
}
