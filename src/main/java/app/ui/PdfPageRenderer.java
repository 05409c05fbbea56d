package app.ui;

import app.format.Canvas;
import app.format.Margins;
import app.format.Rectangle2;
import app.format.ShapePath;
import app.format.Style;
import app.render.ImageLoader;
import com.mirafen.util.ThreadContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;

/**
 * The canvas that paints through java.awt.Graphics2D: on screen, into images, and into PDF pages
 * through iText's Graphics2D. Fills use the pen's fill colour, lines and text the line colour and
 * weight.
 */
public class PdfPageRenderer extends Canvas {

    private Graphics2D g;
    private Component component;
    private Font cachedFont;
    private Shape savedClip;
    // Whether setClipRect narrowed the clip since it was last given back (the saved clip may be
    // null: none).
    private boolean clipNarrowed;
    private short alignment;
    // The metrics of the font that configure selected, which TextHost measures with.
    FontMetrics metrics;

    public void init(Object target, Object context, Palette_Accessor accessor, boolean printing, ThreadContext metrics) {
        super.init(target, context, accessor, printing, metrics);
        // the screen's resolution; a page (PdfExporter, CellPrintJob) sets its own after init
        setScale(screenDpiX, screenDpiY);
        component = (Component) target;
        g = (Graphics2D) context;
        // Cleared so that getCachedFont answers null until configure runs for this context.
        cachedFont = null;
    }

    public final Font getCachedFont() {
        return cachedFont;
    }

    // Selects the style's font at the zoom and resolution given.
    public final void configure(Style style, int zoom, int dpi) {
        // The size is kept in tenths, then rounded half up: size 200 at dpi 96 and zoom 100 gives
        // 133 tenths, so 13.
        int size = (style.size * dpi * zoom * 10 / 144000 + 5) / 10;
        cachedFont = new Font(style.getFontName(), (style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0),
                Math.max(size, 1));
        if (g != null)
            g.setFont(cachedFont);
        // With no Graphics the metrics come from the toolkit, so text can be measured before
        // painting starts.
        metrics = g != null ? g.getFontMetrics(cachedFont) : Toolkit.getDefaultToolkit().getFontMetrics(cachedFont);
    }

    private FontMetrics metrics() {
        // Before configure has run, the Graphics' current font is the one measured.
        return metrics != null ? metrics : g.getFontMetrics();
    }

    // Colours are indexes into the workbook's palette; a value outside it is 0xRRGGBB.
    private Color colorOf(int color) {
        // Only the low 24 bits of an RGB value count; Color(int) ignores alpha, so the colour is
        // opaque.
        return new Color(app.format.Palette.isValidIndex(color) ? getCurrentFontMetricsOwner().getColor(color) : color & 0xFFFFFF);
    }

    private void useFill() {
        g.setColor(colorOf(pen.getFillColor()));
    }

    private void useLine() {
        g.setColor(colorOf(ui.arity()));
        // At least 1 pixel wide, so a weight that scales to 0 still shows.
        g.setStroke(new BasicStroke(Math.max(toPixelX(ui.getWeight()), 1)));
    }

    public void drawShape(int x1, int y1, int x2, int y2, int x3, int y3) {
        useLine();
        g.drawPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    public void fillShape(int x1, int y1, int x2, int y2, int x3, int y3) {
        useFill();
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    // A drawn shape (an oval or a rectangle object, a chart's round marker) is filled when the
    // fill pen has a pattern, then outlined when the line pen is not style 255 (none), as
    // drawRectChecked and drawPolygon do; the outline stays inside the width and height given.
    public void drawOval(int x, int y, int width, int height) {
        if (!getPen().isGlobalFlag())
            fillEllipse(x, y, width - 1, height - 1);
        if (!currentFill().isVolatile()) {
            useLine();
            g.drawOval(x, y, width - 1, height - 1);
        }
    }

    public boolean canDrawEllipse() {
        return true;
    }

    public void fillEllipse(int x, int y, int width, int height) {
        useFill();
        g.fillOval(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        useLine();
        g.drawLine(x1, y1, x2, y2);
    }

    public void line(int x1, int y1, int x2, int y2) {
        drawLine(x1, y1, x2, y2);
    }

    public void drawChars(char[] chars, int offset, int count, int x, int y) {
        useLine();
        g.drawChars(chars, offset, count, x, y);
    }

    public void drawCharsRotated(char[] chars, int offset, int count, int x, int y, double angle) {
        // A copy of the Graphics takes the rotation, so g's transform stays as it was; the copy is
        // disposed after use.
        Graphics2D rotated = (Graphics2D) g.create();
        // The angle is negated: y grows downwards, so a positive angle turns the text
        // counter-clockwise on screen.
        rotated.rotate(-Math.toRadians(angle), x, y);
        rotated.setColor(colorOf(ui.arity()));
        rotated.drawChars(chars, offset, count, x, y);
        rotated.dispose();
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int count) {
        useFill();
        g.fillPolygon(xPoints, yPoints, count);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int count) {
        useLine();
        g.drawPolyline(xPoints, yPoints, count);
    }

    public void drawRect(int x, int y, int width, int height) {
        if (!getPen().isGlobalFlag())
            fillRect(x, y, width, height);
        if (!currentFill().isVolatile())
            drawBorder(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        useFill();
        g.fillRect(x, y, width, height);
    }

    public void drawBorder(int x, int y, int width, int height) {
        useLine();
        // Graphics.drawRect covers width + 1 pixels, so 1 is taken off to stay inside width x
        // height.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public void drawFrameRect(int x, int y, int width, int height) {
        drawBorder(x, y, width, height);
    }

    public void fillPath(ShapePath path) {
        useFill();
        g.fill(path);
    }

    public void drawPath(ShapePath path) {
        useLine();
        g.draw(path);
    }

    public void drawImage(ImageLoader image, Margins rect) {
        // Nothing is drawn when the loader holds no image; component is the observer told as the
        // image loads.
        if (image.hasImage())
            g.drawImage(image.getImage(), rect.left, rect.top, rect.width(), rect.height(), component);
    }

    public Rectangle2 getClipBounds() {
        Rectangle clip = g.getClipBounds();
        // No clip means the whole surface, so an unbounded rectangle is returned in place of null.
        if (clip == null)
            clip = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return new Rectangle2(clip.x, clip.y, clip.width, clip.height);
    }

    public void setClipRect(int x, int y, int width, int height) {
        // Call clearBuffer before narrowing again; only the clip from before the latest call is
        // kept.
        savedClip = g.getClip();
        clipNarrowed = true;
        g.clipRect(x, y, width, height);
    }

    // Gives back the clip that setClipRect narrowed.
    public void clearBuffer() {
        if (clipNarrowed)
            g.setClip(savedClip);
        savedClip = null;
        clipNarrowed = false;
    }

    protected Object getDeviceClip() {
        return g.getClip();
    }

    protected void setDeviceClip(Object clip) {
        g.setClip((Shape) clip);
        // A clip set directly replaces whatever setClipRect saved, so a later clearBuffer does not
        // undo it.
        savedClip = null;
        clipNarrowed = false;
    }

    public void offset(int dx, int dy) {
        g.translate(dx, dy);
    }

    // size is the resolution at the zoom (Canvas.getScaledHeight, CellGridView's headerHeight), which
    // scale names, so the zoom is not applied again.
    public void applyStyleRaw(Style style, int scale, int size) {
        configure(style, 100, size);
    }

    public int getAscent() {
        return metrics().getAscent();
    }

    public int getDescent() {
        return metrics().getDescent();
    }

    public int getBaseline() {
        // The baseline lies ascent pixels below the top of the line.
        return metrics().getAscent();
    }

    public int getLeading() {
        return metrics().getLeading();
    }

    public int getLineHeight() {
        return metrics().getHeight();
    }

    public int charWidth(char c) {
        return metrics().charWidth(c);
    }

    public int measureText(char[] chars, int offset, int count) {
        return metrics().charsWidth(chars, offset, count);
    }

    // Width of the characters in the text orientation given: stacked text (1) is as wide as its
    // widest character, any other runs them side by side.
    public int measureCharsAt(char[] chars, int offset, int count, int orientation) {
        if (orientation != 1)
            return measureText(chars, offset, count);
        FontMetrics fm = metrics();
        int width = 0;
        for (int i = 0; i < count; i++)
            width = Math.max(width, fm.charWidth(chars[offset + i]));
        return width;
    }

    public short getAlignment() {
        return alignment;
    }

    public short setAlignment(short value) {
        // Returns the old value so that the caller can put it back.
        short previous = alignment;
        alignment = value;
        return previous;
    }

    public Canvas create() {
        PdfPageRenderer copy = new PdfPageRenderer();
        // The copy draws through its own Graphics from g.create(), so its clip and translation
        // leave this canvas alone.
        copy.init(component, g.create(), theme, printMode, getFontMetrics());
        return copy;
    }

    public void beginPaint() {
        syncOrigin();
    }

    public void endDrawing() {
        clearBuffer();
    }

    // Ends a clipped drawing (Canvas.endPaint after clipTo): the clip is given back.
    public void flush() {
        clearBuffer();
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        g.copyArea(x, y, width, height, dx, dy);
    }

    protected void setDrawMode(boolean xor) {
        if (xor)
            g.setXORMode(Color.white);
        else
            g.setPaintMode();
    }
}
