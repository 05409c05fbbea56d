/*
 * Fills ARGB pixels for a linear gradient whose angle in degrees, colour table and longHue flag
 * come from a HueBlendPaint. Each pixel's table index is its distance from a start line, divided
 * by the far point's distance from that line, times the table length. getRaster reuses one raster
 * while it is large enough and picks a row fill, a column fill or a run-length scan by angle.
 * dispose clears the lines, so getRaster cannot follow it.
 */
package app.sheet;

import java.awt.PaintContext;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class GradientPaintContext implements PaintContext {

    Point2D startPoint, endPoint;
    Line2D startLine, endLine;
    double length;

    WritableRaster raster;

    private final HueBlendPaint paint;

    @Override
    public final void dispose() {
        endPoint = null;
        startPoint = null;
        endLine = null;
        startLine = null;
        raster = null;
    }

    @Override
    public final ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * A reused raster may be larger than w by h; rows are reached through sample-model offsets.
     */
    public final Raster getRaster(int x, int y, int w, int h) {

        if (raster == null ||
                raster.getWidth() < w ||
                raster.getHeight() < h) {
            raster = getColorModel().createCompatibleWritableRaster(w, h);
        }

        DataBufferInt t = (DataBufferInt) raster.getDataBuffer();
        int[] data = t.getData();
        SinglePixelPackedSampleModel t1 = (SinglePixelPackedSampleModel) raster.getSampleModel();

        // At multiples of 180 degrees the start line is horizontal, so colour depends only on y;
        // at 90 modulo 180 it is vertical, so colour depends only on x.
        if (paint.hue % 180 == 0.0)
            fillColumns(t1, data, x, y, w, h);
        else if (paint.hue % 180 == 90.0)
            fillRows(t1, data, x, y, w, h);
        else {

            int p, color, dest, start;
            for (int j = 0; j < h; j++) {

                int offset = t1.getOffset(0, j);
                // Each pass paints one run of pixels that share a table index and moves i to the
                // end of that run.
                for (int i = 0; i < w; i = dest) {

                    // index into the colour table for this pixel
                    p = (int) (startLine.ptLineDist(x + i, y + j) / length * paint.lut.length);
                    start = i;
                    // find how many the same
                    for (dest = i + 1; dest < w && (int) (startLine.ptLineDist(x + dest, y + j) / length * paint.lut.length) == p; ++dest)
                        ;

                    // this is the color
                    color = paint.lut[p >= paint.lut.length ? paint.lut.length - 1 : p];

                    // fill to destination range
                    if (dest - start == 1)
                        data[offset + start] = color;
                    else
                        Arrays.fill(data, offset + start, offset + dest, color);
                }
            }
        }

        return raster;
    }

    public final void fillColumns(SinglePixelPackedSampleModel model1, int[] data,
                                  int x, int y, int w, int h) {

        int xx, offset, j;
        for (int i = 0; i < h; i++) {

            // For example, with length 200 and 256 entries, distance 50 gives index 64, and
            // distance 200 gives 256, which is clamped to 255.
            xx = (int) (startLine.ptLineDist(x, y + i) / length * paint.lut.length);

            offset = model1.getOffset(0, i);
            Arrays.fill(data, offset, offset + w, paint.lut[xx >= paint.lut.length ? paint.lut.length
                    - 1 : xx]);
        }
    }

    public final void fillRows(SinglePixelPackedSampleModel model1, int[] data,
                               int x, int y, int w, int h) {

        int i = 0, v;
        // One row is computed and then copied down, since a vertical start line makes all rows
        // equal.
        int offset = model1.getOffset(0, 0);

        for (int j = i; j < w; j++) {
            v = (int) (startLine.ptLineDist(x + j, y) / length * paint.lut.length);
            data[offset + j] = paint.lut[v >= paint.lut.length ? paint.lut.length - 1 : v];
        }

        // copy the first row into the remaining rows
        for (int j = i + 1; j < h; j++) {
            System.arraycopy(data, offset, data, model1.getOffset(0, j), w);
        }
    }

    public GradientPaintContext(HueBlendPaint paint, Point2D start, Point2D end) {

        this.paint = paint;

        startPoint = start;
        endPoint = end;

        double x = start.getX(), y = start.getY(), x1 = end.getX(), y1 = end.getY();

        // The other quadrants swap coordinates so that the start line passes through a different
        // corner.
        if (paint.hue >= 90.0) {
            if (paint.hue < 180.0) { // bottom-left to top-right
                x = start.getX();
                y = end.getY();
                x1 = end.getX();
                y1 = start.getY();
            } else if (paint.hue < 270.0) { // bottom-right to top-left
                x = end.getX();
                y = end.getY();
                x1 = start.getX();
                y1 = start.getY();
            } else {  // top-right to bottom-left
                x = end.getX();
                y = start.getY();
                x1 = start.getX();
                y1 = end.getY();
            }
        }

        // Direction vector of length 500, with y negated because device y grows downward; hue 45
        // gives about (353.6, -353.6), and longHue on a 200-wide, 100-tall box makes dy about
        // -176.8.
        double dx = Math.cos(paint.hue * Math.PI / 180.0) * 500;
        double dy = Math.sin(paint.hue * Math.PI / 180.0) * -500;
        if (paint.longHue)
            dy = dy * Math.abs(y1 - y) / Math.abs(x1 - x);

        startLine = new java.awt.geom.Line2D.Double(x, y, x + dx, y + dy);
        endLine = new java.awt.geom.Line2D.Double(x1, y1, x1 + dx, y1 + dy);
        // This distance maps to the last entry of the colour table.
        length = startLine.ptLineDist(x1, y1);
    }
}
