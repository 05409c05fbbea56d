/*
 * Wraps a target Canvas so that callers draw in sheet coordinates while the target receives its
 * own pixel coordinates, and text metrics come from a 96 dpi ruler copy of the target scaled by
 * the current zoom. attach must run first: it stores the target, creates the ruler and copies the
 * target's scale and zoom, after which setZoom and setSize keep the target, the ruler and the
 * cached zoom factors in step. Drawing calls shift coordinates by the accumulated column and row
 * offset, convert them, push the pen state to the target and forward. drawChars and
 * drawCharsRotated re-space text character by character so the drawn width matches the zoomed
 * ruler width.
 */
package app.render;

import app.format.Canvas;
import app.format.FontTable;
import app.format.Fill2;
import app.format.Margins;
import app.format.ShapePath;
import app.format.Rectangle2;
import app.format.Style;
import com.mirafen.util.CharBuffer;
import java.awt.geom.PathIterator;

public class ZoomedSheetView extends Canvas
{
    private Canvas m_target;            // canvas to paint on
    /**
     * Created from the target in attach and released in release; its base scale is pinned to 96 by
     * 96, so its measurements do not follow the target's scale.
     */
    private Canvas m_ruler;             // 96 dpi copy used for measurements
    /**
     * Ratio of this view's base scale to 96, set by recomputeScale; toZoomedX and toZoomedY
     * multiply ruler results by these factors.
     */
    private double m_zoomX = 1;
    private double m_zoomY = 1;
    /**
     * Cached unit values for a single pixel, returned by toUnitsX and toUnitsYInt when asked for
     * exactly 1, and by fillIndex and fillIndexY.
     */
    private int m_pixelX = 1;
    private int m_pixelY = 1;
    /**
     * Running sum of all offset calls, added to every sheet coordinate before it is converted to
     * target pixels.
     */
    private int m_columnOffset = 0;
    private int m_rowOffset = 0;
    /**
     * Reusable width buffer that only grows, so it may be longer than the text currently being
     * spaced.
     */
    private int[] m_widths = null;
    /**
     * Font table cached together with the code page it was loaded for; fontTable reloads it when
     * the code page changes.
     */
    private FontTable m_font;
    private int m_fontKey = -1;
    /**
     * Filled by scanFlags with one flag word per character; null when no character carries either
     * of the counted flags.
     */
    private int[] m_flags = null;
    private int m_numSpaces = 0;

    /**
     * Must precede every other call, because the drawing, measuring and zoom methods dereference
     * m_target or m_ruler. The ruler gets the target's theme and font metrics through init, and
     * this view copies the target's base scale and zoom so both start out equal.
     */
    public final void attach(Canvas canvas) {
        m_target = canvas;
        if (canvas != null) {
            m_ruler = canvas.create();
            m_ruler.setBaseScale(96.0, 96.0);
            init(null, null, canvas.getTheme(), true, canvas.getFontMetrics());
        }

        super.setBaseScale((double) canvas.getBaseScaleX(), (double) canvas.getBaseScaleY());
        super.setZoom(canvas.getZoom());
    }

    /**
     * Converts with the 96 dpi ruler, then applies the zoom factor; for example, with m_zoomX 1.5
     * a ruler result of 100 becomes 150.
     */
    public final int toPixelX(int column) {
        return toZoomedX(m_ruler.toPixelX(column));
    }

    public final int toPixelY(int row) {
        return toZoomedY(m_ruler.toPixelY(row));
    }

    public final int toTwipsX(int column) {
        return toZoomedX(m_ruler.toTwipsX(column));
    }

    public final int toTwipsY(int row) {
        return toZoomedY(m_ruler.toTwipsY(row));
    }

    /**
     * Canvas creation and buffer handling go straight to the target, untouched by offset or zoom.
     */
    public final Canvas create() {
        return m_target.create();
    }

    public final void flush() {
        m_target.flush();
    }

    public final void clearBuffer() {
        m_target.clearBuffer();
    }

    /**
     * All three canvases get the same zoom, and recomputeScale runs last so the cached factors are
     * derived from the new scale.
     */
    public final void setZoom(int zoom) {
        super.setZoom(zoom);
        m_target.setZoom(zoom);
        m_ruler.setZoom(zoom);
        recomputeScale();
    }

    /**
     * The width and height are stored as this view's base scale, not as a size; the cached factors
     * are then recomputed from them.
     */
    public final void setSize(int width, int height) {
        super.setBaseScale((double) width, (double) height);
        recomputeScale();
    }

    /**
     * For example, a base scale of 144 gives m_zoomX = 144 / 96 = 1.5.
     */
    private void recomputeScale() {
        m_zoomX = getBaseScaleX() / 96.0;
        m_zoomY = getBaseScaleY() / 96.0;
        m_pixelX = roundPixels(sheetToScreenY(1.0));
        m_pixelY = roundPixels(toUnitsY(1.0));
    }

    /**
     * Pushes the inherited pen pattern to the target; fill calls use this, outline calls use
     * syncHeight, and calls that do both invoke both, so the target's pen matches this view before
     * each draw.
     */
    private void syncWidth() {
        m_target.setPenPattern(pen);
    }

    private void syncHeight() {
        m_target.setPen(ui);
    }

    /**
     * Adds the column offset, converts the result to twips, scales it with the target and rounds
     * to whole pixels.
     */
    public final int pixelX(int sheetX) {
        return roundPixels(sheetToPixelX((double) sheetX));
    }

    private int pixelY(int sheetY) {
        return roundPixels(sheetToPixelY((double) sheetY));
    }

    private double sheetToPixelX(double sheetX) {
        return m_target.scaleX(pixelsToTwipsX(sheetX + m_columnOffset));
    }

    private double sheetToPixelY(double sheetY) {
        return m_target.scaleY(pixelsToTwipsX(sheetY + m_rowOffset));
    }

    /**
     * Taken as the difference of two converted endpoints, so the length picks up the same offset
     * and scaling as the start point.
     */
    private double spanXDouble(double start, double length) {
        return sheetToPixelX(start + length) - sheetToPixelX(start);
    }

    private double spanYDouble(double start, double length) {
        return sheetToPixelY(start + length) - sheetToPixelY(start);
    }

    /**
     * Both endpoints are rounded separately before subtracting, so shapes sharing an edge meet on
     * the same pixel. A positive length never collapses: if pixelX(10) and pixelX(12) both give 3,
     * the span of 0 becomes 1; zero and negative lengths pass through as computed.
     */
    private int spanXInt(int start, int length) {
        int span = pixelX(start + length) - pixelX(start);
        if (length > 0 && span < 1) {
            return 1;
        }
        return span;
    }

    private int spanYInt(int start, int length) {
        int span = pixelY(start + length) - pixelY(start);
        if (length > 0 && span < 1) {
            return 1;
        }
        return span;
    }

    public final void drawRect(int x, int y, int w, int h) {
        syncWidth();
        m_target.drawRect(
            pixelX(x),
            pixelY(y),
            spanXInt(x, w),
            spanYInt(y, h));
    }

    /**
     * Both corners are converted as points, while dx and dy are forwarded without scaling.
     */
    public final void fillShape(int x1, int y1, int x2, int y2, int dx, int dy) {
        syncWidth();
        m_target.fillShape(
            pixelX(x1), pixelY(y1),
            pixelX(x2), pixelY(y2),
            dx, dy);
    }

    public final void drawOval(int x, int y, int w, int h) {
        syncHeight();
        m_target.drawOval(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    public final void drawRectChecked(int x, int y, int w, int h) {
        syncWidth();
        syncHeight();
        m_target.drawRectChecked(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    /**
     * Offsets accumulate and nothing in this class resets them, so a caller undoes a shift by
     * passing the negated values.
     */
    public final void offset(int x, int y) {
        m_columnOffset += x;
        m_rowOffset += y;
    }

    public final void fillRect(int x, int y, int w, int h) {
        syncWidth();
        m_target.fillRect(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    public final void drawPlanned(int x, int y, int w, int h) {
        syncWidth();
        syncHeight();
        m_target.drawPlanned(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    /**
     * No pen sync here because nothing is drawn; only the clip is converted and set on the target.
     */
    public final void setClipRect(int x, int y, int w, int h) {
        m_target.setClipRect(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    /**
     * Maps a rectangle in target pixels back into this view's space; x and y have the converted
     * row and column offset subtracted, while width and height, being sizes, do not.
     */
    private Rectangle2 toCanvasRect(Rectangle2 bounds) {
        Rectangle2 result = new Rectangle2();
        result.x = super.toPixelX(m_target.toTwipsX(bounds.x)) - super.toPixelX(m_columnOffset);
        result.y = super.toPixelY(m_target.toTwipsX(bounds.y)) - super.toPixelY(m_rowOffset);
        result.width = super.toPixelX(m_target.toTwipsX(bounds.width));
        result.height = super.toPixelY(m_target.toTwipsX(bounds.height));
        return result;
    }

    public final Rectangle2 getClipBounds() {
        return toCanvasRect(m_target.getClipBounds());
    }

    public final void beginPaint() {
        m_target.beginPaint();
    }

    public final void endDrawing() {
        m_target.endDrawing();
    }

    /**
     * Returns a new array and leaves the input untouched; every entry is converted, not only the
     * first n that drawPolyline uses.
     */
    private int[] pixelXs(int[] xs) {
        int[] result = new int[xs.length];
        for (int i = 0; i < xs.length; ++i) {
            result[i] = pixelX(xs[i]);
        }
        return result;
    }

    private int[] pixelYs(int[] ys) {
        int[] result = new int[ys.length];
        for (int i = 0; i < ys.length; ++i) {
            result[i] = pixelY(ys[i]);
        }
        return result;
    }

    public final void drawPolyline(int[] xs, int[] ys, int n) {
        syncHeight();
        m_target.drawPolyline(pixelXs(xs), pixelYs(ys), n);
    }

    /**
     * currentSegment fills up to six coordinates; all three pairs are converted whatever the
     * segment type, and only the ones the segment uses are read. The winding rule is copied so the
     * converted path keeps the same interior, and SEG_CLOSE falls through to the final branch.
     */
    private ShapePath toCanvasShape(ShapePath shape) {
        ShapePath result = new ShapePath();
        result.setWindingRule(shape.getWindingRule());
        double[] points = new double[6];
        for (PathIterator segments = shape.getPathIterator(null); !segments.isDone(); segments.next()) {
            int type = segments.currentSegment(points);
            for (int i = 0; i < points.length; i += 2) {
                points[i] = sheetToPixelX(points[i]);
                points[i + 1] = sheetToPixelY(points[i + 1]);
            }
            if (type == PathIterator.SEG_MOVETO) {
                result.moveTo(points[0], points[1]);
            } else if (type == PathIterator.SEG_LINETO) {
                result.lineTo(points[0], points[1]);
            } else if (type == PathIterator.SEG_QUADTO) {
                result.quadTo(points[0], points[1], points[2], points[3]);
            } else if (type == PathIterator.SEG_CUBICTO) {
                result.curveTo(points[0], points[1], points[2], points[3], points[4], points[5]);
            } else {
                result.closePath();
            }
        }
        return result;
    }

    public final void fillPath(ShapePath shape) {
        syncWidth();
        m_target.fillPath(toCanvasShape(shape));
    }

    public final void drawPath(ShapePath shape) {
        syncHeight();
        m_target.drawPath(toCanvasShape(shape));
    }

    public final void paintPath(ShapePath shape) {
        syncWidth();
        syncHeight();
        m_target.paintPath(toCanvasShape(shape));
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        syncHeight();
        m_target.drawLine(pixelX(x1), pixelY(y1), pixelX(x2), pixelY(y2));
    }

    /**
     * The rotation point is converted as a position, not as a span, and no pen state is pushed
     * before drawing.
     */
    public final void drawShape(int x, int y, int w, int h, int rotX, int rotY) {
        m_target.drawShape(
            pixelX(x), pixelY(y),
            spanXInt(x, w), spanYInt(y, h),
            pixelX(rotX), pixelY(rotY));
    }

    /**
     * Only the first `required` entries belong to the current text; entries from earlier calls
     * stay in the buffer until overwritten.
     */
    private int[] ensureCharWidths(int required) {
        if (m_widths == null || m_widths.length < required) {
            m_widths = new int[required];
        }
        return m_widths;
    }

    /**
     * Reloads whenever the code page of the current font metrics differs from the cached key, so a
     * font change reaches the next scan.
     */
    private final FontTable fontTable() {
        if (m_font == null || m_fontKey != getFontMetrics().getCodePage()) {
            m_fontKey = getFontMetrics().getCodePage();
            m_font = FontTable.getInstanceById(m_fontKey);
        }
        return m_font;
    }

    // Collects per-character flags; returns false when the text cannot be spaced character by character.
    private boolean scanFlags(char[] text, int start, int length) {
        if (length <= 1) {
            return false;
        }
        CharBuffer chars = new CharBuffer(text, start, length);
        m_flags = fontTable().indicesFor(null, chars);
        m_numSpaces = 0;
        for (int i = 0; i < m_flags.length; ++i) {
            // A single character with this bit cancels per-character spacing for the whole run:
            // flags and count are cleared and false is returned.
            if ((m_flags[i] & 0x10000000) != 0) {
                m_flags = null;
                m_numSpaces = 0;
                return false;
            }
            // A character with either bit counts once toward m_numSpaces, even when both bits are
            // set.
            if ((m_flags[i] & 0x200000) != 0) {
                ++m_numSpaces;
            } else if ((m_flags[i] & 0x400000) != 0) {
                ++m_numSpaces;
            }
        }
        // With nothing counted, m_flags becomes null, so hasWideFlag and hasNarrowFlag answer
        // false for every index and all characters are spaced; the scan still succeeds.
        if (m_numSpaces == 0) {
            m_flags = null;
        }
        return true;
    }

    private boolean hasWideFlag(int i) {
        return m_flags != null && (m_flags[i] & 0x200000) != 0;
    }

    private boolean hasNarrowFlag(int i) {
        return m_flags != null && (m_flags[i] & 0x400000) != 0;
    }

    // Draws the text so that its width matches the zoomed ruler measurement,
    // spreading the difference over the single characters.
    public final void drawChars(char[] text, int start, int length, int x, int y) {
        int x1 = pixelX(x);
        int y1 = pixelY(y);
        if (length <= 1) {
            m_target.drawChars(text, start, length, x1, y1);
            return;
        }
        // The ruler width scaled by the zoom is converted to target pixels; when the target's own
        // measurement already agrees, the text is drawn in one call.
        int width = widthOfUnits(measureText(text, start, length));
        if (width == m_target.measureText(text, start, length)) {
            m_target.drawChars(text, start, length, x1, y1);
            return;
        }
        if (scanFlags(text, start, length)) {
            // Wide-flagged characters get zero width and no share of the difference.
            int numChars = length - m_numSpaces - 1;
            // Requires at least two characters outside m_numSpaces, which also keeps the divisor
            // below at two or more.
            if (numChars > 0) {
                int[] widths = ensureCharWidths(length);
                int sum = 0;
                for (int i = 0; i < length; ++i) {
                    widths[i] = hasWideFlag(i) ? 0 : m_target.charWidth(text[start + i]);
                    sum += widths[i];
                }
                int diff = width - sum;
                // Integer division truncates toward zero and leaves the rest in diff. Example:
                // length 5, no flags, natural sum 50, target width 57 gives diff 7 and delta 1;
                // the sum becomes 55 and diff 2.
                int delta = diff / (length - m_numSpaces);
                if (delta != 0) {
                    sum = 0;
                    for (int i = 0; i < length; ++i) {
                        widths[i] += hasWideFlag(i) ? 0 : delta;
                        sum += widths[i];
                    }
                    diff = width - sum;
                }
                if (diff != 0) {
                    // Spreads the remaining pixels evenly from the start; in the example, step =
                    // max(1, 4 / 2) = 2, so characters 0 and 2 each gain one pixel and diff
                    // reaches 0.
                    int step = Math.max(1, (length - m_numSpaces - 1) / Math.abs(diff));
                    for (int i = 0; i < length; i += step) {
                        if (!hasWideFlag(i)) {
                            if (diff < 0) {
                                --widths[i];
                                ++diff;
                            } else {
                                ++widths[i];
                                --diff;
                            }
                            if (diff == 0) {
                                break;
                            }
                        }
                    }
                    // A second pass from the end takes whatever the first pass could not place,
                    // for instance when wide-flagged characters were skipped.
                    if (diff != 0) {
                        for (int i = length - 1; i >= 0; --i) {
                            if (!hasWideFlag(i)) {
                                if (diff < 0) {
                                    --widths[i];
                                    ++diff;
                                } else {
                                    ++widths[i];
                                    --diff;
                                }
                                if (diff == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // A character followed one or two places later by a narrow-flagged character is
                // drawn in one call together with those that follow it; x advances by the widths
                // of every grouped character except the last, and then drawing continues after the
                // group.
                int i = 0;
                while (i < length) {
                    if (m_numSpaces > 0 && i < length - 2 && hasNarrowFlag(i + 2)) {
                        m_target.drawChars(text, start, 3, x1, y1);
                        start += 3;
                        x1 += widths[i] + widths[i + 1];
                        i += 3;
                    } else if (m_numSpaces > 0 && i < length - 1 && hasNarrowFlag(i + 1)) {
                        m_target.drawChars(text, start, 2, x1, y1);
                        start += 2;
                        x1 += widths[i];
                        i += 2;
                    } else {
                        m_target.drawChars(text, start, 1, x1, y1);
                        ++start;
                        x1 += widths[i];
                        ++i;
                    }
                }
            } else {
                m_target.drawChars(text, start, length, x1, y1);
            }
        } else {
            m_target.drawChars(text, start, length, x1, y1);
        }
    }

    // Vertical variant of paintJustified; only right angles are spaced per character.
    public final void drawCharsRotated(char[] text, int start, int length, int x, int y, double angle) {
        int x1 = pixelX(x);
        int y1 = pixelY(y);
        // The angle must be exactly plus or minus pi/2 under !=; any other angle, or a single
        // character, is drawn in one call without re-spacing.
        if (length <= 1 || Math.PI / 2 != Math.abs(angle)) {
            m_target.drawCharsRotated(text, start, length, x1, y1, angle);
            return;
        }

        // Direction 3 for a positive angle and 2 for a negative one; the same value is passed to
        // both the ruler and the target measurements so they compare like with like.
        int direction = (byte) (angle >= 0 ? 3 : 2);
        int width = widthOfUnits(measureCharsAt(text, start, length, direction));
        if (width == m_target.measureCharsAt(text, start, length, direction)) {
            m_target.drawCharsRotated(text, start, length, x1, y1, angle);
            return;
        }
        if (scanFlags(text, start, length)) {
            int numChars = length - m_numSpaces - 1;
            if (numChars > 0) {
                int[] widths = ensureCharWidths(length);
                int sum = 0;
                for (int i = 0; i < length; ++i) {
                    widths[i] = hasWideFlag(i) ? 0 : m_target.charWidth(text[start + i]);
                    sum += widths[i];
                }
                int diff = width - sum;
                // Unlike drawChars, the divisor leaves one more character out and delta is added
                // only before the last character, which keeps its target width; diff is then
                // recomputed with that last width included.
                int delta = diff / (length - m_numSpaces - 1);
                if (delta != 0) {
                    sum = 0;
                    for (int i = 0; i < length - 1; ++i) {
                        widths[i] += hasWideFlag(i) ? 0 : delta;
                        sum += widths[i];
                    }
                    diff = width - (sum + widths[length - 1]);
                }
                if (diff != 0) {
                    int step = Math.max(1, (length - m_numSpaces - 1) / Math.abs(diff));
                    for (int i = 0; i < length; i += step) {
                        if (!hasWideFlag(i)) {
                            if (diff < 0) {
                                --widths[i];
                                ++diff;
                            } else {
                                ++widths[i];
                                --diff;
                            }
                            if (diff == 0) {
                                break;
                            }
                        }
                    }
                    if (diff != 0) {
                        for (int i = length - 1; i >= 0; --i) {
                            if (!hasWideFlag(i)) {
                                if (diff < 0) {
                                    --widths[i];
                                    ++diff;
                                } else {
                                    ++widths[i];
                                    --diff;
                                }
                                if (diff == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
                int i = 0;
                // Characters advance along y, downward for direction 3 and upward for direction 2,
                // while x1 stays fixed.
                byte increment = (byte) (direction == 2 ? -1 : 1);
                while (i < length) {
                    if (m_numSpaces > 0 && i < length - 2 && hasNarrowFlag(i + 2)) {
                        m_target.drawCharsRotated(text, start, 3, x1, y1, angle);
                        start += 3;
                        y1 += increment * (widths[i] + widths[i + 1]);
                        i += 3;
                    } else if (m_numSpaces > 0 && i < length - 1 && hasNarrowFlag(i + 1)) {
                        m_target.drawCharsRotated(text, start, 2, x1, y1, angle);
                        start += 2;
                        y1 += increment * widths[i];
                        i += 2;
                    } else {
                        m_target.drawCharsRotated(text, start, 1, x1, y1, angle);
                        ++start;
                        y1 += increment * widths[i];
                        ++i;
                    }
                }
            } else {
                m_target.drawCharsRotated(text, start, length, x1, y1, angle);
            }
        } else {
            m_target.drawCharsRotated(text, start, length, x1, y1, angle);
        }
    }

    /**
     * The ruler's measurement is multiplied by m_zoomX and rounded; with a zoom of 2, a ruler
     * width of 37 becomes 74.
     */
    public final int measureText(char[] text, int offset, int length) {
        return toZoomedX(m_ruler.measureText(text, offset, length));
    }

    public final int charWidth(char ch) {
        return toZoomedX(m_ruler.charWidth(ch));
    }

    /**
     * Vertical metrics use m_zoomY, so they follow a vertical scale that differs from the
     * horizontal one.
     */
    public final int getAscent() {
        return toZoomedY(m_ruler.getAscent());
    }

    public final int getDescent() {
        return toZoomedY(m_ruler.getDescent());
    }

    public final int getLeading() {
        return toZoomedY(m_ruler.getLeading());
    }

    public final int getBaseline() {
        return toZoomedY(m_ruler.getBaseline());
    }

    public final int getLineHeight() {
        return toZoomedY(m_ruler.getLineHeight());
    }

    /**
     * The style reaches this view, the target and the ruler, so drawn and measured text use the
     * same font.
     */
    public final void setFont(Style style) {
        super.setFont(style);
        m_target.setFont(style);
        m_ruler.setFont(style);
    }

    public final void applyStyleRaw(Style style, int column, int row) {
        // no-op
    }

    private int toZoomedX(int ruler) {
        return roundPixels(m_zoomX * ruler);
    }

    private int toZoomedY(int ruler) {
        return roundPixels(m_zoomY * ruler);
    }

    public final int measureCharsAt(char[] text, int offset, int length, int direction) {
        return toZoomedX(m_ruler.measureCharsAt(text, offset, length, direction));
    }

    /**
     * This view and the ruler it created are released, while the target is only dropped because it
     * came from the caller; the ruler is null-checked for the case where attach never created one.
     */
    public final void release() {
        super.release2();
        m_target = null;
        if (m_ruler != null) {
            m_ruler.release2();
            m_ruler = null;
        }
    }

    /**
     * State queries and alignment changes are forwarded to the target unchanged.
     */
    public final boolean hasBaseFlag() {
        return m_target.hasBaseFlag();
    }

    public final boolean isSmoothed() {
        return m_target.isSmoothed();
    }

    public final short getAlignment() {
        return m_target.getAlignment();
    }

    public final short setAlignment(short baseIndex) {
        return m_target.setAlignment(baseIndex);
    }

    /**
     * Position and size stay in doubles without rounding; dx and dy are forwarded unscaled.
     */
    public final void fillCurve(double x, double y, double w, double h, double dx, double dy) {
        syncWidth();
        m_target.fillCurve(
            sheetToPixelX(x),
            sheetToPixelY(y),
            spanXDouble(x, w),
            spanYDouble(y, h),
            dx, dy);
    }

    public final void drawCurve(double x, double y, double w, double h, double dx, double dy) {
        syncHeight();
        m_target.drawCurve(
            sheetToPixelX(x),
            sheetToPixelY(y),
            spanXDouble(x, w),
            spanYDouble(y, h),
            dx, dy);
    }

    public final void paintCurve(double x, double y, double w, double h, double dx, double dy) {
        syncWidth();
        syncHeight();
        m_target.paintCurve(
            sheetToPixelX(x),
            sheetToPixelY(y),
            spanXDouble(x, w),
            spanYDouble(y, h),
            dx, dy);
    }

    public final boolean canDrawEllipse() {
        return m_target.canDrawEllipse();
    }

    public final void fillEllipse(int x, int y, int w, int h) {
        syncWidth();
        m_target.fillEllipse(pixelX(x), pixelY(y), spanXInt(x, w), spanYInt(y, h));
    }

    /**
     * The clip saved by pushState is the target's own, in its pixels, and goes back to it as it was.
     */
    protected final Object getDeviceClip() {
        return m_target.getClipBounds();
    }

    /**
     * Expects a Rectangle2 as returned by getDeviceClip, and any other object throws
     * ClassCastException; the values are already target pixels, so they are applied without
     * conversion.
     */
    protected final void setDeviceClip(Object clip) {
        Rectangle2 bounds = (Rectangle2) clip;
        m_target.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void drawImage(ImageLoader blitter, Margins margins) {
        // no-op
    }

    /**
     * Returns 0 when the weight converts to a positive even pixel width and m_pixelX otherwise;
     * for example, 2 pixels gives 0, while 3 or 0 pixels give m_pixelX.
     */
    public final int fillIndex(Fill2 fill) {
        final int w = widthOfColumn(fill.getWeight());
        return (w > 0 && w % 2 == 0) ? 0 : m_pixelX;
    }

    public final int fillIndexY(Fill2 fill) {
        final int h = heightOfRow(fill.getWeight());
        return (h > 0 && h % 2 == 0) ? 0 : m_pixelY;
    }

    /**
     * The ruler's ascent and the length go through scaleWith, and the result is then zoomed.
     */
    public final int scaleYWith(int length, boolean aligned) {
        return toZoomedY(scaleWith(m_ruler.getAscent(), length, aligned));
    }

    public final int scaleXWith(int length, boolean aligned) {
        return toZoomedY(scaleWith(m_ruler.getDescent(), length, aligned));
    }

    /**
     * Converts the coordinate to target pixels and back to units, then removes the column offset,
     * which snaps the value to the pixel grid.
     */
    private int offsetToSheetX(int pixel) {
        return toUnitsX(pixelX(pixel)) - m_columnOffset;
    }

    private int offsetToSheetY(int pixel) {
        return toUnitsYInt(pixelY(pixel)) - m_rowOffset;
    }

    /**
     * Takes half the pixel span, rounded when adjust is set and truncated otherwise, and moves the
     * snapped x by that half in the direction of sign; for a span of 5 without adjust, half is 2
     * and the result is offsetToSheetX(x) + sign * toUnitsX(2).
     */
    public final int alignSpanX(int x, int w, boolean adjust, int sign) {
        final int span = spanXInt(x, w);
        final int half = adjust ? roundPixels(span / 2.0) : span / 2;
        return offsetToSheetX(x) + sign * toUnitsX(half);
    }

    public final int alignSpanY(int y, int h, boolean adjust, int sign) {
        final int span = spanYInt(y, h);
        final int half = adjust ? roundPixels(span / 2.0) : span / 2;
        return offsetToSheetY(y) + sign * toUnitsYInt(half);
    }

    /**
     * These four wrappers fix sign at +1 or -1 for the horizontal and vertical cases.
     */
    public final int addHalf(int x, int w, boolean adjust) {
        return alignSpanX(x, w, adjust, 1);
    }

    public final int addHalfScaled(int y, int h, boolean adjust) {
        return alignSpanY(y, h, adjust, 1);
    }

    public final int subtractHalf(int x, int w, boolean adjust) {
        return alignSpanX(x, w, adjust, -1);
    }

    public final int subtractHalfScaled(int y, int h, boolean adjust) {
        return alignSpanY(y, h, adjust, -1);
    }

    /**
     * Uses the target's own conversion directly, with no ruler, zoom factor or offset.
     */
    public final int widthOfColumn(int column) {
        return m_target.toPixelX(column);
    }

    public final int heightOfRow(int row) {
        return m_target.toPixelY(row);
    }

    /**
     * Same conversion as sheetToPixelX but without the column offset, so it fits lengths rather
     * than positions.
     */
    public final double sheetToScreenX(double sheetX) {
        return m_target.scaleX(pixelsToTwipsX(sheetX));
    }

    /**
     * drawChars and drawCharsRotated use this to turn zoomed ruler widths into target pixels.
     */
    public final int widthOfUnits(int units) {
        return roundPixels(sheetToScreenX((double) units));
    }

    public final double sheetToScreenY(double sheetY) {
        return scaleY(m_target.pixelsToTwipsX(sheetY));
    }

    /**
     * Exactly one pixel returns the cached m_pixelX, and every other count is converted and
     * rounded.
     */
    public final int toUnitsX(int pixels) {
        return pixels != 1 ? roundPixels(sheetToScreenY((double) pixels)) : m_pixelX;
    }

    public final double toUnitsY(double pixels) {
        return scaleX(m_target.pixelsToTwipsY(pixels));
    }

    public final int toUnitsYInt(int pixels) {
        return pixels != 1 ? roundPixels(toUnitsY((double) pixels)) : m_pixelY;
    }

    /**
     * These calls pass coordinates to the target without the offset or zoom conversion that the
     * other drawing calls apply.
     */
    public final void line(int x, int y, int w, int h) {
        m_target.line(x, y, w, h);
    }

    public final void fillPolygon(int[] x, int[] y, int shift) {
        m_target.fillPolygon(x, y, shift);
    }

    public final void drawBorder(int x, int y, int w, int h) {
        m_target.drawBorder(x, y, w, h);
    }

    public final void drawFrameRect(int x, int y, int w, int h) {
        m_target.drawFrameRect(x, y, w, h);
    }

    public final int unitWidth(int pixels) {
        return toUnitsX(pixels);
    }

    public final int unitHeight(int pixels) {
        return toUnitsYInt(pixels);
    }

    public final boolean isScaled() {
        return true;
    }

    public final void setTextMode(int mode) {
        m_target.setTextMode(mode);
    }
}
