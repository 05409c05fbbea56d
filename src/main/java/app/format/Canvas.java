/*
 * Provides an abstract drawing surface. Subclasses supply the device primitives: lines,
 * rectangles, characters, clip, font application, flushing. On top of those primitives the class
 * builds composite operations: wrapped, aligned and justified text, bevels, polygons, arcs, region
 * inversion and rotated or decorated text runs. It also keeps the shared drawing state. That state
 * is a line pen (ui, mirrored in fillTarget), a fill pen (pen, mirrored in strokeTarget), a cached
 * font, an origin built from translate and shift offsets, and scale and zoom values that convert
 * between twips and device pixels. Composite shapes fill unless the fill pen's isGlobalFlag is
 * set, and outline unless the line pen's isVolatile is set. init must run before drawing, because
 * it creates the pens and the font; clearState drops them again.
 */
package app.format;

import app.render.ImageLoader;
import app.ui.Palette_Accessor;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharSpec;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ThreadContext;
import math.MathUtil;

/**
 * Holds the scratch rectangles, point buffers and line tables that its text and polygon methods
 * reuse between calls, so an instance is meant for one drawing sequence at a time.
 */
public abstract class Canvas extends BaseValue
{
    /**
     * Returns the ThreadContext passed to init; getLayout also hands it to the TextLayout it
     * creates lazily.
     */
    public final ThreadContext getFontMetrics()
    {
        return fontMetrics;
    }

    public Canvas parent;

    /**
     * Points at ui once any line-pen setter has run; paintPath, paintCurve and paintShape test its
     * isVolatile flag to decide whether to draw the outline.
     */
    protected ScalarFunction fillTarget;

    /**
     * init sets it to false and markDirty sets it to true.
     */
    protected boolean dirty;

    private boolean ready;

    protected Palette_Accessor theme;

    /**
     * Fills with pen style 4 through fillPattern, which puts the caller's fill pen back
     * afterwards.
     */
    public final void drawBox(int x, int y, int width, int height)
    {
        fillPattern(x, y, width, height, 4);
    }

    /**
     * Returns true only when it has narrowed the clip, and the caller must then call endPaint. A
     * null clip, or text whose full width and one line height fit inside it, leaves the clip
     * alone.
     */
    private boolean clipIfOverflow(CharBuffer text, int x, int y, Margins clip)
    {
        if(clip == null)
            return false;
        if(clip.encloses(x, y, x + measureText(text), y + getLineHeight()))
        {
            return false;
        } else
        {
            clipTo(clip);
            return true;
        }
    }

    /**
     * Converts corners to width and height; if right is less than left, the negative width is
     * passed on unchanged.
     */
    public final void setBoundsByCorners(int left, int top, int right, int bottom)
    {
        setClipRect(left, top, right - left, bottom - top);
    }

    public final void setBounds(Margins rect)
    {
        setBoundsByCorners(rect.left, rect.top, rect.right, rect.bottom);
    }

    public final void setBounds(Rectangle2 box)
    {
        setClipRect(box.x, box.y, box.width, box.height);
    }

    /**
     * Reads the clip back after setting it, so the result reflects the clip the subclass ended up
     * with. It returns 2 when that clip is empty in either direction and 3 otherwise; for example,
     * corners 10,10,10,50 give a width of 0 and so 2.
     */
    public final int setBoundsStatus(int left, int top, int right, int bottom)
    {
        setClipRect(left, top, right - left, bottom - top);
        Rectangle2 clip = getClipBounds();
        if(clip.width <= 0 || clip.height <= 0)
            return 2;
        else
            return 3;
    }

    public final int setBoundsStatus(Margins rect)
    {
        return setBoundsStatus(rect.left, rect.top, rect.right, rect.bottom);
    }

    public abstract void drawShape(int x1, int y1, int x2, int y2, int x3, int y3);

    /**
     * After this, any method that reaches ui, pen or font throws NullPointerException until init
     * runs again.
     */
    public void clearState()
    {
        ui = null;
        pen = null;
        font = null;
    }

    /**
     * The line is drawn only when the line pen is not volatile, but the current position always
     * moves to the end point, so chained lineTo calls stay consistent even when nothing is drawn.
     */
    public final void drawLineFrom(int x1, int y1, int x2, int y2)
    {
        if(!ui.isVolatile())
            drawLine(x1, y1, x2, y2);

        lastX = x2;
        lastY = y2;
    }

    /**
     * flags: 0x100 wraps into lines, 0x200 only measures, 0x800 (with 0x200) also sets the width,
     * 0x70 picks the vertical placement (32 centre, 64 bottom, otherwise top), 7 picks the
     * horizontal placement (2 centre, 4 right, otherwise left), and 8 justifies every line except
     * the last. Line bounds go into lineStarts, lineEnds and lineWidths; line ends as the index of
     * the last line.
     */
    public final void drawText(CharBuffer text, Margins rect, int flags)
    {
        int maxWidth = 0;
        int line = 0;
        int boxWidth = rect.width();
        int length = text.size();
        if((flags & 0x100) != 0)
        {
            // word wrap: split the text into lines that fit the box width
            int start = 0;
        label0:
            do
            {
label1:
                {
                    // The hard line ends at a '\r' when one follows start; '\n' is searched only
                    // when there is no '\r', and without either the line runs to the end of the
                    // text.
                    int end = length;
                    int lineBreak = text.indexOf(start, '\r');
                    if(lineBreak == -1)
                        lineBreak = text.indexOf(start, '\n');
                    if(lineBreak >= 0)
                        end = lineBreak;
                    int width = measureSpan(text, start, end - start);
                    if(width > boxWidth)
                    {
                        int prevEnd = end;
                        int prevWidth = width;
                        // First guess in proportion to the overflow: a 20-character span 200 wide
                        // in a 100-wide box starts the search at start + 10.
                        int fitEnd = start + (int)((end - start) * ((double)boxWidth / (double)width));
                        if(fitEnd > end)
                            fitEnd = end;
                        int overflow;
                        // step one character at a time towards the widest span that still fits
                        do
                        {
                            width = measureSpan(text, start, fitEnd - start);
                            overflow = width - boxWidth;
                            if(overflow > 0)
                            {
                                if(prevEnd == fitEnd - 1 && prevWidth < boxWidth)
                                {
                                    fitEnd = prevEnd;
                                    width = prevWidth;
                                    break;
                                }
                            } else
                            if(overflow >= 0 || prevEnd == fitEnd + 1 && prevWidth > boxWidth)
                                break;
                            prevEnd = fitEnd;
                            prevWidth = width;
                            fitEnd += overflow <= 0 ? 1 : -1;
                        } while(fitEnd > start);

                        // If not even one character fits, the line still takes one character, so
                        // every pass advances start and the outer loop ends.
                        if(fitEnd == start)
                        {
                            fitEnd = start + 1;
                            width = measureSpan(text, start, 1);
                        }
                        // move the break back to the end of the last whole word
                        boolean nextIsSpace = Character.isWhitespace(text.charAt2(fitEnd));
                        for(int pos = fitEnd - 1; pos >= start; pos--)
                        {
                            boolean isSpace = Character.isWhitespace(text.charAt2(pos));
                            if(!isSpace && nextIsSpace)
                            {
                                if(fitEnd > pos + 1)
                                {
                                    fitEnd = pos + 1;
                                    width = measureSpan(text, start, fitEnd - start);
                                }
                                break;
                            }
                            nextIsSpace = isSpace;
                        }

                        end = fitEnd;
                    }
                    // The tables start with 3 slots from the constructor; when line reaches that
                    // length, copyInts is called with line * 2, so the requested sizes go 3, 6,
                    // 12.
                    if(line == lineWidths.length)
                    {
                        lineStarts = BaseValue.copyInts(lineStarts, line * 2);
                        lineEnds = BaseValue.copyInts(lineEnds, line * 2);
                        lineWidths = BaseValue.copyInts(lineWidths, line * 2);
                    }
                    lineWidths[line] = width;
                    if(width > maxWidth)
                        maxWidth = width;
                    lineStarts[line] = start;
                    lineEnds[line] = end;
                    // skip the line break and the whitespace that follows it
                    for(start = end; ; start++)
                    {
                        char c = text.charAt2(start);
                        if(c == '\r')
                        {
                            start++;
                            if(text.charAt2(start) == '\n')
                                start++;
                            break;
                        }
                        if(c == '\n')
                        {
                            start++;
                            break;
                        }
                        if(!Character.isWhitespace(c))
                            break;
                    }

                    // Wrapping goes on until start reaches the end of the text; the empty-text
                    // case still records one line.
                    if(start != length)
                        break label1;
                    break label0;
                }
                line++;
            } while(true);
        } else
        {
            // Without wrapping, the whole text is one line, and any breaks inside it are not
            // split.
            lineWidths[0] = maxWidth = measureText(text);
            lineStarts[0] = 0;
            lineEnds[0] = length;
        }
        // line is the index of the last line, hence the + 1: three lines at a height of 16 give
        // 48.
        int totalHeight = getLineHeight() * (line + 1);
        if((flags & 0x200) != 0)
        {
            // measure only: fit the rectangle to the text
            rect.bottom = rect.top + totalHeight;
            if((flags & 0x800) != 0)
                rect.right = rect.left + maxWidth;
            return;
        }
        int top = rect.top;
        switch(flags & 0x70)
        {
        case 32:
            // Example: top 0, bottom 100 and a total height of 48 give a first line top of 50 - 24
            // = 26.
            top = (rect.top + rect.bottom) / 2 - totalHeight / 2;
            break;

        case 64:
            top = rect.bottom - totalHeight;
            break;
        }
        int baseline = top + getAscent();
        // The clip is narrowed only when the text overflows the box; the matching endPaint runs
        // after the last line.
        boolean clipped = totalHeight > rect.height() || maxWidth > boxWidth;
        if(clipped)
            clipTo(rect);
        int index = 0;
        do
        {
            int lineWidth = lineWidths[index];
            int x = rect.left;
            switch(flags & 7)
            {
            default:
                break;

            case 2:
                x = (rect.left + rect.right) / 2 - lineWidth / 2;
                break;

            case 4:
                x = rect.right - lineWidth;
                break;
            }
            int lineStart = lineStarts[index];
            int lineEnd = lineEnds[index];
            int count = lineEnd - lineStart;
            // The last line (index == line), and any line when bit 8 is clear, is drawn as one
            // run.
            if(index >= line || (flags & 8) == 0)
            {
                drawTextRun(text, lineStart, count, x, baseline);
            } else
            {
                // justify: spread the free space over the gaps between words
                int gaps = 0;
                int wordsWidth = 0;
                int wordStart = lineStart;
                int pos = lineStart;
                do
                {
                    if(pos == lineEnd)
                    {
                        int used = wordsWidth + measureSpan(text, wordStart, pos - wordStart);
                        double gap = gaps == 0 ? 0.0D : (double)(boxWidth - used) / (double)gaps;
                        double penX = x;
                        int runStart = lineStart;
                        int runEnd;
                        for(runEnd = lineStart; runEnd != lineEnd; runEnd++)
                            if(text.buffer[runEnd] == ' ')
                            {
                                int runLength = runEnd - runStart;
                                drawTextRun(text, runStart, runLength, (int)(penX + 0.5D), baseline);
                                int runWidth = measureSpan(text, runStart, runLength);
                                runStart = runEnd + 1;
                                penX += runWidth;
                                penX += gap;
                            }

                        drawTextRun(text, runStart, runEnd - runStart, (int)(penX + 0.5D), baseline);
                        break;
                    }
                    if(text.buffer[pos] == ' ')
                    {
                        gaps++;
                        wordsWidth += measureSpan(text, wordStart, pos - wordStart);
                        wordStart = pos + 1;
                    }
                    pos++;
                } while(true);
            }
            index++;
            if(index > line)
            {
                if(clipped)
                    endPaint();
                return;
            }
            baseline += getLineHeight();
        } while(true);
    }

    /**
     * drawText works on rectTemp, so in measure mode the result lands in rectTemp and box is left
     * as it was.
     */
    public final void drawString(CharBuffer text, Rectangle2 box, int flags)
    {
        rectTemp.setFromRect(box);
        drawText(text, rectTemp, flags);
    }

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawChars(char chars[], int offset, int count, int x, int y);

    public abstract void drawCharsRotated(char chars[], int offset, int count, int x, int y, double angle);

    public abstract void fillPolygon(int xPoints[], int yPoints[], int count);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void fillRect(int x, int y, int width, int height);

    /**
     * Copies the fill pen before changing its style and restores the copy afterwards, so callers
     * keep their fill pen; strokeTarget is left pointing at pen.
     */
    public final void fillPattern(int x, int y, int width, int height, int style)
    {
        PatternStyle saved = new PatternStyle();
        saved.copy(pen);
        setPenStyle(style);
        fillRect(x, y, width, height);
        setPenPattern(saved);
    }

    public abstract void drawBorder(int x, int y, int width, int height);

    public abstract void drawPolyline(int xPoints[], int yPoints[], int count);

    public abstract void drawFrameRect(int x, int y, int width, int height);

    public final Palette_Accessor getTheme()
    {
        return theme;
    }

    public abstract Rectangle2 getClipBounds();

    public final PatternStyle getPen()
    {
        return pen;
    }

    public final Fill2 currentFill()
    {
        return ui;
    }

    /**
     * Returns scaleX * zoom / 100 rounded to nearest: the extra factor of 10 keeps one decimal
     * digit for the + 5 rounding. Example: 96 at zoom 125 gives (120000 / 100 + 5) / 10 = 120.
     */
    public final int getScaledWidth()
    {
        return ((scaleX * zoom * 10) / 100 + 5) / 10;
    }

    public final int getScaledHeight()
    {
        return ((scaleY * zoom * 10) / 100 + 5) / 10;
    }

    /**
     * Returns scaleX * zoom / 1440 rounded the same way: 96 at zoom 100 gives 96000 / 14400 = 6
     * (that is, 0.6), then (6 + 5) / 10 = 1.
     */
    public final int getPrintWidth()
    {
        return ((scaleX * zoom * 10) / 14400 + 5) / 10;
    }

    public final int getPrintHeight()
    {
        return ((scaleY * zoom * 10) / 14400 + 5) / 10;
    }

    /**
     * Returns scaleX * zoom / 720 rounded; 96 at zoom 100 gives (13 + 5) / 10 = 1.
     */
    public final int getScreenWidth()
    {
        return ((scaleX * zoom * 10) / 7200 + 5) / 10;
    }

    public final int getScreenHeight()
    {
        return ((scaleY * zoom * 10) / 7200 + 5) / 10;
    }

    /**
     * Reuses xs and ys unless they are too short, and always reallocates them together, so
     * checking ys is enough. When close is true, pointCount includes one extra point that repeats
     * the first.
     */
    private void copyPoints(Point2 points[], int count, boolean close)
    {
        pointCount = count + (close ? 1 : 0);
        if(ys == null || pointCount > ys.length)
        {
            xs = new int[pointCount];
            ys = new int[pointCount];
        }
        for(; count-- > 0; ys[count] = points[count].y)
        {
            xs[count] = points[count].x;
        }

        if(close)
        {
            xs[pointCount - 1] = xs[0];
            ys[pointCount - 1] = ys[0];
        }
    }

    public final int getZoom()
    {
        return zoom;
    }

    public abstract int getAscent();

    public abstract int getDescent();

    public abstract int getLeading();

    // The resolution that screen text is measured at; a canvas at this resolution and zoom 100
    // takes the style's font as it is.
    public int getScreenDpi()
    {
        return 96;
    }

    /**
     * Returns the width of the span and the height of one line.
     */
    public final void measureRange(CharBuffer text, int offset, int count, LongRange size)
    {
        size.width = measureSpan(text, offset, count);
        size.height = getLineHeight();
    }

    public final int measureChar(char c)
    {
        return charWidth(c);
    }

    public final int measureText(CharBuffer text)
    {
        return measureText(text.buffer, 0, text.length);
    }

    /**
     * offset counts from the start of the CharBuffer's backing array.
     */
    public final int measureSpan(CharBuffer text, int offset, int count)
    {
        return measureText(text.buffer, offset, count);
    }

    public abstract int getBaseline();

    public abstract int getLineHeight();

    public abstract int charWidth(char c);

    public abstract int measureText(char chars[], int offset, int count);

    /**
     * Sets the scales to -1 (unset until setScale or setBaseScale) and the zoom to 100. It zeroes
     * all origin offsets without calling offset, so the device origin itself does not move.
     */
    public void init(Object target, Object context, Palette_Accessor accessor, boolean printing, ThreadContext metrics)
    {
        printMode = printing;
        theme = accessor;
        dirty = false;
        ui = new Fill2();
        pen = new PatternStyle();
        font = new Style();
        zoom = 100;
        scaleX = scaleY = -1;
        lastY = lastX = 0;
        shiftY = translateY = shiftX = translateX = 0;
        baseY = baseX = 0;
        cachedFontSize = -1;
        cachedFontScale = -1;
        fontMetrics = metrics;
    }

    /**
     * Keeps drawPlanned inside one beginPaint and endDrawing pair.
     */
    public void clearAll(int x, int y, int width, int height)
    {
        beginPaint();
        drawPlanned(x, y, width, height);
        endDrawing();
    }

    /**
     * The default bounds are a 200000-unit square centred on 0, so only very large regions get
     * cut.
     */
    public final void drawRegion(CellRegion region)
    {
        drawRegion(region, -100000, -100000, 200000, 200000);
    }

    /**
     * rectScratch is reset on each pass because intersectWith leaves the intersection in it. Each
     * overlapping piece is inverted, and an empty region returns before beginPaint.
     */
    public final void drawRegion(CellRegion region, int x, int y, int width, int height)
    {
        int count = region.size();
        if(count == 0)
            return;
        beginPaint();
        for(int i = 0; i < count; i++)
        {
            rectScratch.set(x, y, x + width, y + height);
            if(rectScratch.intersectWith(region.rectAt(i)))
                invertRect(rectScratch.left, rectScratch.top, rectScratch.width(), rectScratch.height());
        }

        endDrawing();
    }

    public final void drawRegionIn(CellRegion region, Margins rect)
    {
        drawRegion(region, rect.left, rect.top, rect.width(), rect.height());
    }

    public final void drawRectBatch(int x, int y, int width, int height)
    {
        beginPaint();
        drawRectChecked(x, y, width, height);
        endDrawing();
    }

    /**
     * The fill-pen flag suppresses drawRect and the line-pen flag suppresses drawBorder; each is
     * tested on its own.
     */
    public void drawRectChecked(int x, int y, int width, int height)
    {
        if(!pen.isGlobalFlag())
            drawRect(x, y, width, height);
        if(!ui.isVolatile())
            drawBorder(x, y, width, height);
    }

    /**
     * Draws the top and left edges, then the interior in style 2, then the bottom and right edges.
     * The fill pen is left at the last style used, not restored.
     */
    public final void drawBevel(int x, int y, int width, int height, boolean raised)
    {
        // the light and dark edges swap with the bevel direction
        setPenStyle(raised ? 67 : 71);
        fillRect(x, y, width, 1);
        fillRect(x, y + 1, 1, height - 1);
        setPenStyle(2);
        fillRect(x + 1, y + 1, width - 2, height - 2);
        setPenStyle(raised ? 71 : 67);
        fillRect(x + 1, (y + height) - 1, width - 1, 1);
        fillRect((x + width) - 1, y + 1, 1, height - 2);
    }

    public final void fillRectWithPen(int x, int y, int width, int height)
    {
        if(!pen.isGlobalFlag())
            fillRect(x, y, width, height);
    }

    public final void fillRectBatch(int x, int y, int width, int height)
    {
        beginPaint();
        fillRect(x, y, width, height);
        endDrawing();
    }

    public final void drawScaledPointsBatch(Point2 points[], int count, boolean close, int numeratorX, int numeratorY, int denominatorX, int denominatorY)
    {
        beginPaint();
        drawScaledPoints(points, count, close, numeratorX, numeratorY, denominatorX, denominatorY);
        endDrawing();
    }

    /**
     * Starts at the current position, which drawLineFrom then moves to x, y.
     */
    public final void lineTo(int x, int y)
    {
        drawLineFrom(lastX, lastY, x, y);
    }

    public final void lineTo(Point2 point)
    {
        drawLineFrom(lastX, lastY, point.x, point.y);
    }

    public final void setPosition(int x, int y)
    {
        lastX = x;
        lastY = y;
    }

    public final void setPosition(Point2 point)
    {
        setPosition(point.x, point.y);
    }

    /**
     * Accumulates the offset; syncOrigin sends only the change to the device.
     */
    public final void translate(int dx, int dy)
    {
        translateX += dx;
        translateY += dy;
        syncOrigin();
    }

    /**
     * Counts against translate in syncOrigin: after a sync, shiftBy(4, 0) leads to offset(-4, 0).
     */
    public final void shiftBy(int dx, int dy)
    {
        shiftX += dx;
        shiftY += dy;
        syncOrigin();
    }

    /**
     * Skips copying the points when neither a fill nor an outline would be drawn.
     */
    public final void drawPolygon(Point2 points[], int count, boolean close)
    {
        if(!pen.isGlobalFlag() || !ui.isVolatile())
        {
            copyPoints(points, count, close);
            drawPointArray();
        }
    }

    /**
     * Each coordinate becomes value * numerator / denominator, rounded half up for non-negative
     * values: x = 10 at 3/4 gives (30 + 2) / 4 = 8. The closing point is scaled too, and a zero
     * denominator throws ArithmeticException.
     */
    public final void drawScaledPoints(Point2 points[], int count, boolean close, int numeratorX, int numeratorY, int denominatorX, int denominatorY)
    {
        copyPoints(points, count, close);
        for(int i = 0; i < pointCount; i++)
        {
            xs[i] = (xs[i] * numeratorX + denominatorX / 2) / denominatorX;
            ys[i] = (ys[i] * numeratorY + denominatorY / 2) / denominatorY;
        }

        if(!pen.isGlobalFlag())
            fillPolygon(xs, ys, pointCount);
        if(!ui.isVolatile())
            drawPolyline(xs, ys, pointCount);
    }

    public final void drawPolygon(PointList points)
    {
        // The outline is closed by repeating the first point, as drawPolygon(points, count, true).
        int count = points.count;
        // Returning on an empty list keeps index 0 valid for the closing point.
        if(count == 0)
            return;
        int closedX[] = BaseValue.copyInts(points.xs, count + 1);
        int closedY[] = BaseValue.copyInts(points.ys, count + 1);
        closedX[count] = closedX[0];
        closedY[count] = closedY[0];
        if(!pen.isGlobalFlag())
            fillPolygon(closedX, closedY, count);
        if(!ui.isVolatile())
            drawPolyline(closedX, closedY, count + 1);
    }

    private void drawPointArray()
    {
        if(!pen.isGlobalFlag())
            fillPolygon(xs, ys, pointCount);
        if(!ui.isVolatile())
            drawPolyline(xs, ys, pointCount);
    }

    /**
     * Tests strokeTarget, which any fill-pen setter makes the same object as pen.
     */
    public void drawPlanned(int x, int y, int width, int height)
    {
        if(!strokeTarget.isGlobalFlag())
            fillRect(x, y, width, height);
        if(!ui.isVolatile())
            drawFrameRect(x, y, width, height);
    }

    /**
     * Ends the narrowed clip that the text methods open with clipTo.
     */
    public final void endPaint()
    {
        flush();
    }

    public abstract void flush();

    public final void flushPaint()
    {
        clearBuffer();
    }

    public final void setClip(int x, int y, int width, int height)
    {
        clearBuffer();
        setClipRect(x, y, width, height);
    }

    /**
     * Converts the margins' corners into the width and height that setClip takes.
     */
    public final void clipTo(Margins rect)
    {
        setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }

    public abstract void clearBuffer();

    public abstract void setClipRect(int x, int y, int width, int height);

    /**
     * Sets pattern 1 with style as the fill colour and a pattern colour of 0.
     */
    public final void setPenStyle(int style)
    {
        pen.setAll(1, style, 0, false);
        strokeTarget = pen;
    }

    public final void setPenColor(int pattern, int fillColor, int patternColor)
    {
        pen.setAll(pattern, fillColor, patternColor, false);
        strokeTarget = pen;
    }

    public final void setPenPattern(PatternStyle style)
    {
        pen.setAll(style.getPattern(), style.getFillColor(), style.getPatternColor(), false);
        strokeTarget = pen;
    }

    public final void resetPen()
    {
        pen.setAll(0, 0, 0, false);
        strokeTarget = pen;
    }

    /**
     * Sets the line pen to style 255 with colour and weight 0.
     */
    public final void resetFill()
    {
        ui.update(255, 0, 0, false);
        fillTarget = ui;
    }

    // moves the device origin by the pending offset and rebases the stored coordinates
    protected final void syncOrigin()
    {
        // After every sync, baseX equals shiftX - translateX, so offset always receives only the
        // change since the last sync. For example, translateBy(10, 0) and then translateBy(5, 0)
        // call offset(10, 0) and then offset(5, 0).
        int dx = baseX - shiftX + translateX;
        int dy = baseY - shiftY + translateY;
        offset(dx, dy);
        baseX -= dx;
        baseY -= dy;
        // The current position is rebased by the same delta, so it still names the same device
        // point after the origin moves.
        lastX -= dx;
        lastY -= dy;
    }

    public abstract void endDrawing();

    /**
     * Sets the line pen to style 1 with colour color and weight 0.
     */
    public final void setColor(int color)
    {
        ui.update(1, color, 0, false);
        fillTarget = ui;
    }

    public final void setLine(int weight, int color)
    {
        ui.update(1, color, weight, false);
        fillTarget = ui;
    }

    public final void setPen(int style, int weight, int color)
    {
        ui.update(style, color, weight, false);
        fillTarget = ui;
    }

    /**
     * Copies fill's style, arity (used as the colour) and weight into ui, not the object itself.
     */
    public final void setPen(Fill2 fill)
    {
        ui.update(fill.getStyle(), fill.arity(), fill.getWeight(), false);
        fillTarget = ui;
    }

    /**
     * Sets the device scale directly, with no zoom applied; setBaseScale applies the zoom instead.
     */
    public final void setScale(int x, int y)
    {
        scaleX = x;
        scaleY = y;
    }

    public final void markDirty()
    {
        dirty = true;
    }

    /**
     * scaleX and scaleY are recomputed from zoom only in setBaseScale, so a zoom change reaches
     * the pixel conversions only after setBaseScale runs again.
     */
    public void setZoom(int value)
    {
        zoom = value;
    }

    /**
     * Sets the translation absolutely, unlike translate, which adds to it.
     */
    public final void setOrigin(int x, int y)
    {
        translateX = x;
        translateY = y;
        syncOrigin();
    }

    public abstract void beginPaint();

    /**
     * y is the top of the line; the run is drawn at y + getAscent(), its baseline.
     */
    public final void drawChars(int x, int y, boolean clip, Margins clipRect, CharBuffer text, int offset, int count)
    {
        if(count <= 0)
            return;
        boolean clipped = false;
        if(clip)
            clipped = clipIfOverflow(text, x, y, clipRect);
        drawTextRun(text, offset, count, x, y + getAscent());
        if(clipped)
            endPaint();
    }

    /**
     * Draws the text in pieces that end at each entry's length. After each piece x advances by the
     * sum of the entry's flags and start fields, and the rest after the last entry is drawn last.
     */
    public final void drawClipped(FormulaWriter formatted, Margins rect, Margins clipRect)
    {
        int start = 0;
        int x = rect.left;
        for(int i = 0; i < formatted.count; i++)
        {
            CharSpec spec = formatted.entries[i];
            int end = spec.length;
            drawChars(x, rect.top, true, clipRect, formatted, start, end - start);
            start = end;
            x += spec.flags + spec.start;
        }

        drawChars(x, rect.top, true, clipRect, formatted, start, formatted.length - start);
    }

    public abstract void offset(int dx, int dy);

    /**
     * Converts twips to device units as value * scaleX * zoom / 144000, using long arithmetic and
     * the same one-digit rounding. Example: 1440 twips at 96 and zoom 100 give (960 + 5) / 10 =
     * 96.
     */
    public final int toScaledX(int value)
    {
        return (int)((((long)value * scaleX * zoom * 10) / 144000 + 5) / 10);
    }

    public final int toScaledY(int value)
    {
        return (int)((((long)value * scaleY * zoom * 10) / 144000 + 5) / 10);
    }

    // angle in degrees, clamped to -90..90 (91 passes unchanged), stored offset by 91 from bit 32
    public static final long rotationFlags(int angle)
    {
        if(angle != 91)
        {
            if(angle < -90)
                angle = -90;
            else
            if(angle > 90)
                angle = 90;
        }
        // Example: 45 becomes 136 << 32 and -90 becomes 1 << 32; values from 1 to 182 fill the
        // byte from bit 32 up.
        return (long)(angle + 91) << 32;
    }

    public static final long indentFlags(int value)
    {
        // Starts at bit 40, just above the byte that rotationFlags uses.
        return (long)value << 40;
    }

    public void setFont(Style style)
    {
        // Uses a scale of 100 and the size from getScaledHeight.
        setFont(style, 100, getScaledHeight());
    }

    public abstract void applyStyleRaw(Style style, int scale, int size);

    public final void setFont(Style style, int scale, int size)
    {
        if(style == null)
        {
            // Clearing the cache and marking the font charset -1 makes the next call reapply
            // whatever style comes.
            cachedFontScale = cachedFontSize = cachedZoomState = -1;
            font.charset = -1;
            return;
        }
        charset = style.charset;
        // sameFontState runs first and copies style into font even when the scale, size or zoom
        // test then fails. The device font is reapplied only when one of the four tests differs.
        if(sameFontState(style) && scale == cachedFontScale && size == cachedFontSize && getZoom() == cachedZoomState)
        {
            return;
        } else
        {
            cachedFontScale = scale;
            cachedFontSize = size;
            cachedZoomState = getZoom();
            applyStyleRaw(style, scale, size);
            return;
        }
    }

    public final int getFontSizeOverride()
    {
        // Falls back to getScaledHeight until setFont has stored a size.
        return cachedFontSize != -1 ? cachedFontSize : getScaledHeight();
    }

    public final int getFontScaleOverride()
    {
        return cachedFontScale != -1 ? cachedFontScale : 100;
    }

    public final void setCharsetValue(int value)
    {
        charset = value;
        font.charset = charset;
    }

    /**
     * A font charset of -1 always reports a change, and a null fontName on the current font counts
     * as a match. Either way the style is copied in, so the next comparison is against it.
     */
    protected final boolean sameFontState(Style style)
    {
        boolean same = font.charset != -1 && font.size == style.size && font.bold == style.bold && font.italic == style.italic && (font.fontName == null || font.fontName.equals(style.fontName));
        font.copy(style);
        return same;
    }

    /**
     * Example: 720 twips at a scaleX of 96 give 720 / 1440 * 96 = 48 pixels.
     */
    public int toPixelX(int twips)
    {
        return roundPixels(scaleX((double)twips));
    }

    public int toPixelY(int twips)
    {
        return roundPixels(scaleY((double)twips));
    }

    public final double scaleX(double twips)
    {
        return scaleTwips(twips, scaleX);
    }

    public final double scaleY(double twips)
    {
        return scaleTwips(twips, scaleY);
    }

    public static final int roundPixels(double value)
    {
        return MathUtil.roundToInt(value);
    }

    private static double scaleTwips(double twips, double scale)
    {
        return (twips / 1440D) * scale;
    }

    public abstract int measureCharsAt(char chars[], int offset, int count, int limit);

    /**
     * y is the baseline. The underline goes descent / 2 below it and the strike line ascent / 3
     * above it, both drawn through drawLineFrom. They use the line pen that this method sets,
     * which stays set afterwards, and they move the current position.
     */
    public final void drawTextRun(CharBuffer text, int offset, int count, int x, int y)
    {
        if(count == 0)
            return;
        drawChars(text.buffer, offset, count, x, y);
        if(font.strikethrough || font.underline)
        {
            setPen(1, 1, charset);
            int endX = x + measureSpan(text, offset, count);
            if(font.underline)
                drawLineFrom(x, y + getDescent() / 2, endX, y + getDescent() / 2);
            if(font.strikethrough)
                drawLineFrom(x, y - getAscent() / 3, endX, y - getAscent() / 3);
        }
    }

    public final void drawRotatedText(CharBuffer text, int offset, int count, int x, int y, double angle)
    {
        // Falls back to an unrotated run when angle is 0 or smoothing is off; angle is in radians,
        // as Math.sin takes it.
        if(angle == 0.0D || !isSmoothed())
        {
            drawTextRun(text, offset, count, x, y);
            return;
        }
        if(count == 0)
            return;
        drawCharsRotated(text.buffer, offset, count, x, y, angle);
        if(font.strikethrough || font.underline)
        {
            setPen(1, 20, charset);
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            int width = measureSpan(text, offset, count);
            if(font.underline)
                drawLineFrom(x, y, (int)((double)x + (double)width * cos + 0.5D), (int)((double)y + (double)width * sin + 0.5D));
            if(font.strikethrough)
            {
                // Shifts the strike line's start perpendicular to the baseline by half a line
                // height minus the descent, so it runs parallel to the underline.
                int startX = (int)((double)x - sin * (double)getDescent() + sin * (double)(getLineHeight() / 2) + 0.5D);
                int startY = (int)((double)y + cos * (double)getDescent() - cos * (double)(getLineHeight() / 2) + 0.5D);
                drawLineFrom(startX, startY, (int)((double)startX + (double)width * cos + 0.5D), (int)((double)startY + (double)width * sin + 0.5D));
            }
        }
    }

    public final void setSmoothed(boolean smoothed)
    {
        // Bit value 2 holds smoothing; -3 clears only that bit.
        if(smoothed)
            flags |= 2;
        else
            flags &= -3;
    }

    public boolean isSmoothed()
    {
        return (flags & 2) != 0;
    }

    final void incrementDepth()
    {
        depth++;
    }

    final void decrementDepth()
    {
        depth--;
    }

    /**
     * Returns 0 unless the run contains an ASCII digit. With a digit it returns 0x20000000 when
     * the font table reports char kind 2 for the run, and 0x10000000 otherwise.
     */
    protected final long layoutFlags(char chars[], int offset, int count)
    {
        long result = 0x10000000L;
        if(getLayout().fontTable().getCharKindAt(chars, offset, count) == 2)
            result = 0x20000000L;
        int end = offset + count;
        for(int i = offset; i < end; i++)
        {
            char c = chars[i];
            if(c <= '9' && c >= '0')
                return result;
        }

        return 0L;
    }

    /**
     * Creates the TextLayout on first use, from the ThreadContext given to init.
     */
    protected final TextLayout getLayout()
    {
        if(textMeasurer == null)
            textMeasurer = new TextLayout(null, fontMetrics);
        return textMeasurer;
    }

    public final Style getFont()
    {
        return font;
    }

    public final void layoutCell(CellFormat2 format, Margins rect, long options)
    {
        getLayout().layoutContext(this, format, rect, options);
    }

    public final void layoutTextWithFlags(CharBuffer text, Margins rect, long options)
    {
        drawText(text, rect, options, null);
    }

    public final void drawText(CharBuffer text, Margins rect, long options, Fill fill)
    {
        getLayout().layoutRuns(this, text, rect, options, fill);
    }

    public final void drawClipped(CharBuffer text, Margins rect, Margins clipRect, Fill fill)
    {
        layoutPlain(rect.left, rect.top, true, clipRect, text, fill);
    }

    public final void layoutPlain(int x, int y, boolean clip, Margins clipRect, CharBuffer text, Fill fill)
    {
        layoutPlainRange(x, y, clip, clipRect, text, 0, text.length, fill);
    }

    public final void layoutPlainRange(int x, int y, boolean clip, Margins clipRect, CharBuffer text, int offset, int count, Fill fill)
    {
        layoutRange(x, y, clip, clipRect, text, offset, count, fill, 0L);
    }

    /**
     * With no fill and no options the run is drawn directly at its baseline; otherwise TextLayout
     * draws it, and it gets y as the top.
     */
    public final void layoutRange(int x, int y, boolean clip, Margins clipRect, CharBuffer text, int offset, int count, Fill fill, long options)
    {
        if(count <= 0)
            return;
        boolean clipped = false;
        if(clip)
            clipped = clipIfSpanOverflows(text, offset, count, x, y, clipRect);
        if(fill == null && options == 0L)
            drawTextRun(text, offset, count, x, y + getAscent());
        else
            getLayout().drawRuns(this, x, y, text, offset, count, fill, options);
        if(clipped)
            endPaint();
    }

    private boolean clipIfSpanOverflows(CharBuffer text, int offset, int count, int x, int y, Margins clip)
    {
        if(clip == null)
            return false;
        if(clip.encloses(x, y, x + measureSpan(text, offset, count), y + getLineHeight()))
        {
            return false;
        } else
        {
            clipTo(clip);
            return true;
        }
    }

    public abstract short getAlignment();

    public abstract short setAlignment(short alignment);

    public boolean hasBaseFlag()
    {
        return (flags & 1) != 0;
    }

    public abstract void drawOval(int x, int y, int width, int height);

    // Whether fillEllipse paints the ellipse itself; otherwise callers fill a polygon.
    public abstract boolean canDrawEllipse();

    public abstract void fillEllipse(int x, int y, int width, int height);

    /**
     * Stores the unzoomed scale and derives scaleX and scaleY from it: 96 at zoom 150 gives 144,
     * truncated to an int.
     */
    public final void setBaseScale(double x, double y)
    {
        zoomX = x;
        zoomY = y;
        updateScale();
    }

    private void updateScale()
    {
        scaleX = (int)applyZoom(zoomX, zoom);
        scaleY = (int)applyZoom(zoomY, zoom);
    }

    private static double applyZoom(double value, int percent)
    {
        return percent != 100 ? value * (percent / 100.0D) : value;
    }

    /**
     * At 100 percent the value passes through; otherwise it is rounded or truncated, and
     * truncation gives 15 at 50 percent = 750 / 100 = 7.
     */
    protected static final int scaleWith(int value, int percent, boolean round)
    {
        if(percent == 100)
            return value;
        return round ? zoomRounded(value, percent) : zoomTruncated(value, percent);
    }

    private static int zoomRounded(double value, int percent)
    {
        return roundPixels(applyZoom(value, percent));
    }

    private static int zoomTruncated(int value, int percent)
    {
        return (int)(((long)value * (long)percent) / 100L);
    }

    public final int getBaseScaleX()
    {
        return roundPixels(zoomX);
    }

    public final int getBaseScaleY()
    {
        return roundPixels(zoomY);
    }

    /**
     * Throws ClassCastException for any FormatFlags that is not a PatternStyle.
     */
    public void setStroke(FormatFlags stroke)
    {
        setPenPattern((PatternStyle)stroke);
    }

    public void setFill(ScalarFunction fill)
    {
        setPen((Fill2)fill);
    }

    public abstract Canvas create();

    /**
     * Returns pixels / scaleX * 1440 rounded: 48 pixels at 96 give 720. The result is meaningful
     * only once a scale has been set, because init leaves it at -1.
     */
    public int toTwipsX(int pixels)
    {
        return roundPixels(pixelsToTwipsX(pixels));
    }

    public int toTwipsY(int pixels)
    {
        return roundPixels(pixelsToTwipsY(pixels));
    }

    private static double toTwips(double pixels, double scale)
    {
        return (pixels / scale) * 1440D;
    }

    public final double pixelsToTwipsX(double pixels)
    {
        return toTwips(pixels, (double)scaleX);
    }

    public final double pixelsToTwipsY(double pixels)
    {
        return toTwips(pixels, (double)scaleY);
    }

    public final int getDpiX()
    {
        return scaleX;
    }

    public final int getDpiY()
    {
        return scaleY;
    }

    public abstract void fillShape(int x1, int y1, int x2, int y2, int x3, int y3);

    public final boolean isReady()
    {
        return ready;
    }

    public abstract void fillPath(ShapePath path);

    public abstract void drawPath(ShapePath path);

    /**
     * Fills unless strokeTarget's flag is set, and outlines unless fillTarget's flag is set.
     */
    public void paintPath(ShapePath path)
    {
        if(!strokeTarget.isGlobalFlag())
            fillPath(path);
        if(!fillTarget.isVolatile())
            drawPath(path);
    }

    public abstract void line(int x1, int y1, int x2, int y2);

    /**
     * The base class supports no curves, so a subclass that accepts them must override both
     * fillCurve and drawCurve.
     */
    public void fillCurve(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        throw new AssertionError();
    }

    public void drawCurve(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        throw new AssertionError();
    }

    public void paintCurve(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        if(!strokeTarget.isGlobalFlag())
            fillCurve(x1, y1, x2, y2, x3, y3);
        if(!fillTarget.isVolatile())
            drawCurve(x1, y1, x2, y2, x3, y3);
    }

    public int mapX(int value)
    {
        return value;
    }

    public int mapY(int value)
    {
        return value;
    }

    /**
     * Lays the text out in scratchRect and writes the resulting width and height back into box.
     */
    public final void drawText(CharBuffer text, Rectangle2 box, CellFormat3 runs, long options)
    {
        scratchRect.setFromRect(box);
        layoutTextArea(text, scratchRect, runs, options);
        box.width = scratchRect.width();
        box.height = scratchRect.height();
    }

    public final void layoutTextArea(CharBuffer text, Margins rect, CellFormat3 runs, long options)
    {
        getLayout().layoutFormatted(this, text, rect, runs, options);
    }

    /**
     * The outline is an oval in the box spanned by the first two points; only fillShape receives
     * the third point.
     */
    public final void paintShape(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if(!strokeTarget.isGlobalFlag())
            fillShape(x1, y1, x2, y2, x3, y3);
        if(!fillTarget.isVolatile())
            drawOval(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public final boolean isDeferred()
    {
        return false;
    }

    public final void drawPlanned(Rectangle2 box)
    {
        drawPlanned(box.x, box.y, box.width, box.height);
    }

    public final void drawText(CharBuffer text, Rectangle2 box, CellFormat3 runs)
    {
        scratchRect.setFromRect(box);
        layoutTextFit(text, scratchRect, runs);
        box.width = scratchRect.width();
        box.height = scratchRect.height();
    }

    public final void layoutTextFit(CharBuffer text, Margins rect, CellFormat3 runs)
    {
        getLayout().layoutFormatted(this, text, rect, runs, 0L);
    }

    /**
     * Returns 0 for a line whose width in pixels is positive and even, and 1 otherwise (odd, zero
     * or negative): a weight of 2 pixels gives 0.
     */
    public int fillIndex(Fill2 fill)
    {
        int width = toPixelX(fill.getWeight());
        if(width > 0 && width % 2 == 0)
            return 0;
        else
            return 1;
    }

    public int fillIndexY(Fill2 fill)
    {
        int height = toPixelY(fill.getWeight());
        if(height > 0 && height % 2 == 0)
            return 0;
        else
            return 1;
    }

    public final void drawLineFromRect(Rect rect)
    {
        drawLineFrom(rect.x1, rect.y1, rect.x2, rect.y2);
    }

    /**
     * With round false, the half is taken by integer division, so a size of 5 subtracts 2.
     */
    public int subtractHalf(int value, int size, boolean round)
    {
        return value - (round ? roundPixels(size / 2D) : size / 2);
    }

    public int subtractHalfScaled(int value, int size, boolean round)
    {
        return value - (round ? roundPixels(size / 2D) : size / 2);
    }

    public final boolean isLeftAligned()
    {
        return getAlignment() == 1;
    }

    public int addHalf(int value, int size, boolean round)
    {
        return value + (round ? roundPixels(size / 2D) : size / 2);
    }

    public int addHalfScaled(int value, int size, boolean round)
    {
        return value + (round ? roundPixels(size / 2D) : size / 2);
    }

    /**
     * Scales the line height, while scaleYWith scales the ascent.
     */
    public int scaleXWith(int percent, boolean round)
    {
        return scaleWith(getLineHeight(), percent, round);
    }

    public int scaleYWith(int percent, boolean round)
    {
        return scaleWith(getAscent(), percent, round);
    }

    public int pixelX(int twips)
    {
        return toPixelX(twips);
    }

    public int mapWidth(int value)
    {
        return value;
    }

    public final FormatFlags getStrokeTarget()
    {
        return strokeTarget;
    }

    public abstract void drawImage(ImageLoader image, Margins rect);

    /**
     * Returns the palette only when theme, its sheet handler and its palette are all present, and
     * throws AssertionError otherwise.
     */
    public final Palette getCurrentFontMetricsOwner()
    {
        if(theme != null && theme.getSheetHandler() != null && theme.getPalette() != null)
            return theme.getPalette();
        else
            throw new AssertionError();
    }

    protected boolean printMode;

    /**
     * The part of the origin already sent to the device through offset; kept equal to shiftX -
     * translateX after each syncOrigin.
     */
    private int baseX;

    private int baseY;

    private int shiftX;

    private int shiftY;

    private int translateX;

    private int translateY;

    /**
     * The current position that lineTo starts from, in the current coordinate space.
     */
    private int lastX;

    private int lastY;

    /**
     * The line pen, whose isVolatile flag suppresses outlines and lines.
     */
    public Fill2 ui;

    /**
     * The fill pen, whose isGlobalFlag suppresses fills.
     */
    public PatternStyle pen;

    /**
     * The last style applied or compared by sameFontState; a charset of -1 marks it stale.
     */
    protected Style font;

    protected int charset;

    private int zoom;

    /**
     * Device resolution; -1 until setScale or setBaseScale sets it.
     */
    private int scaleX;

    private int scaleY;

    /**
     * Number of valid entries in xs and ys, including any closing point.
     */
    private int pointCount;

    private int xs[];

    private int ys[];

    private Margins rectScratch;

    private Margins rectTemp;

    /**
     * Start index, end index and width of each wrapped line in drawText, all indexed by line
     * number.
     */
    private int lineStarts[];

    private int lineEnds[];

    private int lineWidths[];

    private int cachedFontSize;

    private int cachedZoomState;

    /**
     * Bit value 1 is the text mode that hasBaseFlag reads and setTextMode sets; bit value 2 is
     * smoothing.
     */
    protected int flags;

    protected int depth;

    private TextLayout textMeasurer;

    /**
     * Points at pen once any fill-pen setter has run; drawPlanned, paintPath, paintCurve and
     * paintShape test it.
     */
    protected FormatFlags strokeTarget;

    private Margins scratchRect;

    private ThreadContext fontMetrics;

    /**
     * ui, pen and font stay null here; init creates them.
     */
    public Canvas()
    {
        dirty = false;
        zoom = 100;
        scaleX = scaleY = -1;
        rectScratch = new Margins();
        rectTemp = new Margins();
        lineStarts = new int[3];
        lineEnds = new int[3];
        lineWidths = new int[3];
        cachedFontSize = -1;
        cachedFontScale = -1;
        cachedZoomState = -1;
        flags = 0;
        depth = 0;
        textMeasurer = null;
        zoomX = -1D;
        zoomY = -1D;
        scratchRect = new Margins();
    }

    /**
     * Unzoomed scale kept by setBaseScale; -1 until it is first called.
     */
    private double zoomX;

    private double zoomY;

    private int cachedFontScale;

    // The device clip, which pushState saves with the font, line and fill.
    protected abstract Object getDeviceClip();

    protected abstract void setDeviceClip(Object clip);

    // Saved font, line, fill and clip of pushState, most recent last.
    private final java.util.ArrayList<Object> savedStates = new java.util.ArrayList<Object>();

    public final void pushState()
    {
        // Saves copies, so later changes to the live pens and font leave the saved state
        // untouched.
        Style savedFont = new Style();
        savedFont.copy(font);
        Fill2 savedLine = new Fill2();
        savedLine.copy(ui);
        PatternStyle savedFill = new PatternStyle();
        savedFill.copy(pen);
        savedStates.add(new Object[] {savedFont, savedLine, savedFill, getDeviceClip()});
    }

    public final void popState()
    {
        // Restores states in last-in, first-out order; calling this with nothing saved throws
        // IndexOutOfBoundsException.
        Object[] state = (Object[]) savedStates.remove(savedStates.size() - 1);
        ui.copy((Fill2) state[1]);
        pen.copy((PatternStyle) state[2]);
        setDeviceClip(state[3]);
        // sameFontState takes the saved font over; the device font changes only when it differs.
        if(!sameFontState((Style) state[0]))
        {
            font.charset = -1;
            setFont((Style) state[0]);
        }
    }

    public final void clipRect(int x, int y, int width, int height)
    {
        // Unlike setClip, this does not call clearBuffer first.
        setClipRect(x, y, width, height);
    }

    public final void restoreClip()
    {
        clearBuffer();
    }

    public final void moveTo(Point2 point)
    {
        setPosition(point);
    }

    public final void moveTo(int x, int y)
    {
        setPosition(x, y);
    }

    /**
     * Fills the rectangle in the palette colour color (the grid's name for fillPattern).
     */
    public final void fillRect(int x, int y, int width, int height, int color)
    {
        fillPattern(x, y, width, height, color);
    }

    /**
     * The outline of an object being dragged is drawn in xor mode, so that drawing it a second
     * time erases it; setPaintMode goes back to plain drawing.
     */
    public final void setXorMode()
    {
        setDrawMode(1);
    }

    public final void setPaintMode()
    {
        setDrawMode(0);
    }

    /**
     * A canvas that cannot combine colours (a page, a file) draws plainly in either mode.
     */
    protected void setDrawMode(boolean xor)
    {
    }

    public final void setLineStyle(int style)
    {
        ui.setStyle(style);
        fillTarget = ui;
    }

    public final void setFillMode(int pattern)
    {
        pen.setPattern(pattern);
        strokeTarget = pen;
    }

    /**
     * Draws the slice of the ellipse inside x, y, width, height that starts at start degrees and
     * runs sweep degrees counterclockwise, 0 being three o'clock (as Graphics.fillArc): the centre,
     * the points of the arc a few degrees apart, filled and outlined as drawPolygon. A whole turn
     * leaves the centre out, so the outline is the ellipse alone.
     */
    public final void drawArc(int x, int y, int width, int height, double start, double sweep)
    {
        double radiusX = width / 2.0D;
        double radiusY = height / 2.0D;
        double centreX = x + radiusX;
        double centreY = y + radiusY;
        // Uses one step per 5 degrees, with at least 2: a sweep of 90 gives 18 steps, so 19 arc
        // points plus the centre. The y term is subtracted so that a positive sweep turns
        // counterclockwise on a y-down device.
        int steps = Math.max(2, (int)Math.ceil(Math.abs(sweep) / 5.0D));
        PointList slice = new PointList();
        if(Math.abs(sweep) < 360.0D)
            slice.addPoint((int)Math.round(centreX), (int)Math.round(centreY));
        for(int i = 0; i <= steps; i++)
        {
            double angle = Math.toRadians(start + sweep * i / steps);
            slice.addPoint((int)Math.round(centreX + radiusX * Math.cos(angle)), (int)Math.round(centreY - radiusY * Math.sin(angle)));
        }
        drawPolygon(slice);
    }

    /** The draw mode last set: 0 paints plainly, 1 in xor (SheetView keeps it around a drag outline). */
    private int drawMode;

    public final int getDrawMode()
    {
        return drawMode;
    }

    /**
     * Records the mode for getDrawMode, then passes the subclass only whether it is nonzero.
     */
    public final void setDrawMode(int mode)
    {
        drawMode = mode;
        setDrawMode(mode != 0);
    }

    /**
     * Moves the pixels of a rectangle by dx, dy, as a view scrolls (SheetView.paintScrolled). Only a
     * canvas over a screen's Graphics has pixels to move; a page or a file is never scrolled.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
    }

    /**
     * Inverts the pixels of a rectangle, the line a header edge is dragged with: a fill in xor mode,
     * so that a second call at the same place puts them back.
     */
    public final void invertRect(int x, int y, int width, int height)
    {
        // Puts the previous draw mode back after filling with style 0.
        int mode = getDrawMode();
        setDrawMode(1);
        fillPattern(x, y, width, height, 0);
        setDrawMode(mode);
    }

    /**
     * Sets the colour that text is drawn in, the line pen's, as setColor does (ChartCanvas.fillFormat
     * gives a chart format's font colour index after its font, so a label takes its own colour).
     */
    public final void setStrokeWidth(int color)
    {
        setColor(color);
    }

    /**
     * Whether drawing is limited to a clip rectangle.
     */
    public final boolean isClipped()
    {
        // Counts as clipped whenever getClipBounds returns a rectangle, whatever its size.
        return getClipBounds() != null;
    }

    /**
     * Fills the rectangle with the fill pen, as fillRectWithPen (a chart marker's square).
     */
    public final void fillRect(Rectangle2 box)
    {
        fillRectWithPen(box.x, box.y, box.width, box.height);
    }

    /**
     * Device units covered by the given number of screen pixels, for one-pixel lines and edges. A
     * plain canvas draws in pixels; a zoomed view (ZoomedSheetView) converts.
     */
    public int unitWidth(int pixels)
    {
        return pixels;
    }

    public int unitHeight(int pixels)
    {
        return pixels;
    }

    /**
     * True for a canvas that already wraps another at a target resolution (ZoomedSheetView), so
     * that it is not wrapped again.
     */
    public boolean isScaled()
    {
        return false;
    }

    /**
     * Sets the text mode bit that hasBaseFlag reads: 1 sets it, 0 clears it.
     */
    public void setTextMode(int mode)
    {
        // -2 clears bit 0 and mode & 1 sets it, so only the lowest bit of mode matters: 3 sets the
        // bit and 2 clears it.
        flags = (flags & -2) | (mode & 1);
    }

    /**
     * Fills a strip of a drop shadow in black (colour 0), keeping the caller's pen (CellRef draws
     * a chart part's shadow along its right and bottom edges).
     */
    public final void fillShadow(int x, int y, int width, int height)
    {
        // Goes through fillPattern, so the caller's fill pen is restored afterwards.
        fillPattern(x, y, width, height, 0);
    }
}
