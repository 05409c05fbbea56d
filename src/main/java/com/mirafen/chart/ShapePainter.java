/*
 * Draws a marker shape, chosen by a short style code, into a rectangle on a Canvas, and computes
 * the rectangle a marker of a given style takes around a point. paintShape and layoutCell take
 * style, pattern and colour either from a PatternFormat or, when the format is dirty, from
 * CopyUtil defaults keyed by a number passed in, then hand off to paintShapeStyle or layoutStyle.
 * Polygon shapes reuse one PointList held by the instance, while the layout methods are static.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.PointList;
import app.format.Rectangle2;

/**
 * Marker shape drawing and sizing helper.
 */
public class ShapePainter {
    /**
     * Reused for each polygon; its count is set per shape, and xs and ys must hold at least four
     * points for the diamond.
     */
    private PointList pathBuffer = new PointList();


    public final void paintShape(Canvas p_, PatternFormat qc, Rectangle2 gz, int size) {

        // A dirty format ignores its own values and takes all three from CopyUtil defaults keyed
        // by size.
        short lineStyle = qc.dirty ? CopyUtil.mapKind(size) : qc.lineStyle;
        int pattern = qc.dirty ? CopyUtil.getDefaultValue(size) : qc.patternIndex;
        int weight = qc.dirty ? CopyUtil.getValueFor(size) : qc.weight;


        paintShapeStyle(p_, gz, lineStyle, pattern, weight);

    }

    /**
     * Style 0 and any code without a case draw nothing.
     */
    public final void paintShapeStyle(Canvas p_, Rectangle2 gz, short style, int pattern, int c) {
        switch (style) {
            case 0:
                break;

            case 1:
                applyPenColors(p_, pattern, c);
                p_.fillRect(gz);
                break;

            case 2:
                applyPenColors(p_, pattern, c);

                pathBuffer.count = 4;
                // Diamond vertices in order: top centre, left middle, bottom centre, right middle.
                pathBuffer.xs[0] = pathBuffer.xs[2] = gz.centerX();
                pathBuffer.xs[1] = gz.x;
                pathBuffer.xs[3] = gz.right();
                pathBuffer.ys[0] = gz.y;
                pathBuffer.ys[1] = pathBuffer.ys[3] = gz.centerY();
                pathBuffer.ys[2] = gz.bottom();

                p_.drawPolygon(pathBuffer);
                break;

            case 3:
            case 10:
                applyPenColors(p_, pattern, c);
                // style 3 points the triangle down, style 10 points it up
                pathBuffer.count = 3;
                pathBuffer.xs[0] = gz.centerX();
                pathBuffer.xs[1] = gz.x;
                pathBuffer.xs[2] = gz.right();
                pathBuffer.ys[0] = (style != 3) ? gz.bottom() : gz.y;
                pathBuffer.ys[1] = pathBuffer.ys[2] = (style != 3) ? gz.y : gz.y + gz.height;
                p_.drawPolygon(pathBuffer);
                break;

            case 4:
            case 5:
            case 9:
                applyPenColors(p_, pattern, c);

                // The rectangle is filled first and the pen reset before the strokes: style 4
                // draws only the two diagonals, style 5 the diagonals plus a vertical line, style
                // 9 a vertical and a horizontal line. Strokes start one unit in from the top or
                // left and end two units short of the bottom or right.
                p_.pushState();
                p_.fillRect(gz);
                applyPenColors(p_, pattern, c);

                int delta = p_.toPixelX(1);
                int dx = p_.toPixelY(2);


                if (style != 9) {

                    p_.drawLine(gz.x + delta, gz.y + delta, gz.right() - dx, gz.bottom() - dx);
                    p_.drawLine(gz.x + delta, gz.bottom() - dx, gz.right() - dx, gz.y + delta);
                }

                if (style == 4) {
                    break;
                }

                p_.drawLine(gz.centerX(), gz.y + delta, gz.centerX(), gz.bottom() - dx);

                if (style != 5)
                    p_.drawLine(gz.x + delta, gz.centerY(), gz.right() - dx, gz.centerY());

                break;

            case 6:
                // Style 6 fills the right half, style 11 a rectangle of the same half width from
                // the left edge, and style 7 the whole rectangle; each passes -1 as foreground so
                // only the background pattern is applied.
                applyPenColors(p_, -1, pattern);

                p_.fillRectWithPen(gz.centerX(), gz.y, gz.right() - gz.centerX(), gz.height);
                break;

            case 11:
                applyPenColors(p_, -1, pattern);

                p_.fillRectWithPen(gz.x, gz.y, gz.right() - gz.centerX(), gz.height);
                break;

            case 7:
                applyPenColors(p_, -1, pattern);

                p_.fillRect(gz);
                break;

            case 8:
                applyPenColors(p_, pattern, c);
                p_.drawOval(gz.x, gz.y, gz.width, gz.height);
                break;
            default:
        }
    }

    /**
     * A dirty format takes its style from CopyUtil.mapKind(index) and its pattern from CopyUtil's
     * default limit.
     */
    public static final void layoutCell(Canvas p_, PatternFormat qc, Rectangle2 gz, int index, int x, int y, int size) {
        layoutStyle(p_, gz, qc.dirty ? CopyUtil.mapKind(index) : qc.lineStyle, qc.dirty ? CopyUtil.getDefaultLimit() : qc.colorIndex, x, y, size);

    }

    public static final void layoutStyle(Canvas p_, Rectangle2 gz, short lineStyle, int pattern, int x, int y, int size) {
        int dx, dy;

        // Style 0 has no extent, so the bounds collapse to a zero-size rectangle at the point.
        if (lineStyle == 0) {
            setBounds(gz, x, y);
        } else {
            int dim = p_.mapWidth(pattern);
            // A size of -1 means no cap; otherwise the width is capped at size converted to twips.
            if (size != -1)
                dim = Math.min(p_.toTwipsX(size), dim);
            switch (lineStyle) {
                case 2:
                case 3:
                case 10:
                    // Diamonds and triangles get an even width, other shapes an odd one: 9 becomes
                    // 8 for style 2, and 8 becomes 9 for style 1.
                    dim &= ~1;
                    break;

                default:
                    dim |= 1;
                    break;

            }
            dx = p_.toPixelX(dim);

            switch (lineStyle) {
                case 6:
                case 7:
                case 11:
                    // half-bar shapes are flat: height is a tenth of the width, at least 3 units
                    dy = p_.toPixelX(Math.max(dim * 10 / 100 | 1, 3));
                    break;

                default:
                    dy = dx;
                    break;
            }
            // Offsetting by half the width and height centres the shape on (x, y).
            gz.setBounds(p_.subtractHalf(x, dx, false), p_.subtractHalfScaled(y, dy, false), dx, dy);
        }
    }

    public static final void setBounds(Rectangle2 gz, int x, int y) {

        gz.setBounds(x, y, 0, 0);

    }

    /**
     * A background of -1 resets the pen instead of setting a style, and a foreground of -1 pushes
     * canvas state instead of setting a line colour.
     */
    private void applyPenColors(Canvas p_, int foreground, int background) {

        if (background == -1)
            p_.resetPen();
        else
            p_.setPenStyle(background);

        if (foreground == -1)
            p_.pushState();
        else
            p_.setLine(15, foreground);
    }
}
