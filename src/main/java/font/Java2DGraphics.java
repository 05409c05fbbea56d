/*
 * A Graphics2D facade over the graphics object iText draws a PDF page with, so code written for
 * Java 2D can paint a page unchanged. The constructor makes that delegate once, and each method
 * passes its arguments, in the same order, to the method of the same name on it, returning
 * whatever it returns. The class keeps no state of its own: colour, font, paint, stroke, clip,
 * transform and rendering hints all live in the delegate, so a value set through one method is
 * what the matching getter reads back.
 */
package font;

import com.lowagie.text.pdf.PdfContentByte;

/**
 * A Graphics2D that paints into a PDF page: every call goes to the graphics iText makes for the
 * page's content (PdfContentByte.createGraphics), with fonts mapped by a FontRegistry. Disposing
 * it writes what was painted into the page.
 */
public class Java2DGraphics extends java.awt.Graphics2D
{
    /**
     * Final and set only in the constructor, so every call on this object reaches the same iText
     * graphics.
     */
    private final java.awt.Graphics2D g;

    public Java2DGraphics(PdfContentByte content, float width, float height, FontRegistry fonts)
    {
        // width and height give the size of the drawing area handed to iText. fonts goes in as the
        // font mapper, so text drawn here finds its PDF font through FontRegistry.awtToPdf, which
        // answers with FontRegistry.defaultFont for a font no folder holds once that default is
        // set.
        g = content.createGraphics(width, height, fonts);
    }

    public void addRenderingHints(java.util.Map map)
    {
        g.addRenderingHints(map);
    }

    public void clearRect(int x, int y, int width, int height)
    {
        g.clearRect(x, y, width, height);
    }

    public void clip(java.awt.Shape shape)
    {
        g.clip(shape);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
    }

    /**
     * By the Graphics contract the last two ints are the horizontal and vertical distance the area
     * is copied by.
     */
    public void copyArea(int x, int y, int width, int height, int arg4, int arg5)
    {
        g.copyArea(x, y, width, height, arg4, arg5);
    }

    /**
     * Returns the delegate's own copy, not a Java2DGraphics, so drawing on the copy goes straight
     * to iText's object without passing through this class.
     */
    public java.awt.Graphics create()
    {
        return g.create();
    }

    /**
     * Nothing here needs releasing besides the delegate, since this class holds no other resource.
     */
    public void dispose()
    {
        g.dispose();
    }

    public void draw(java.awt.Shape shape)
    {
        g.draw(shape);
    }

    /**
     * By the Graphics contract arg4 is the start angle and arg5 the extent of the arc, both in
     * degrees.
     */
    public void drawArc(int x, int y, int width, int height, int arg4, int arg5)
    {
        g.drawArc(x, y, width, height, arg4, arg5);
    }

    public void drawGlyphVector(java.awt.font.GlyphVector glyphVector, float x, float y)
    {
        g.drawGlyphVector(glyphVector, x, y);
    }

    /**
     * By the Graphics contract the eight ints are the destination corners (x1, y1, x2, y2) and
     * then the source corners, whatever the parameter names suggest; the colour fills any
     * transparent pixels.
     */
    public boolean drawImage(java.awt.Image image, int x, int y, int width, int height, int arg4, int arg5, int arg6, int arg7, java.awt.Color color, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, width, height, arg4, arg5, arg6, arg7, color, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, int x, int y, int width, int height, int arg4, int arg5, int arg6, int arg7, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, width, height, arg4, arg5, arg6, arg7, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, int x, int y, int width, int height, java.awt.Color color, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, width, height, color, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, int x, int y, int width, int height, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, width, height, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, int x, int y, java.awt.Color color, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, color, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, int x, int y, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, x, y, imageObserver);
    }

    public boolean drawImage(java.awt.Image image, java.awt.geom.AffineTransform affineTransform, java.awt.image.ImageObserver imageObserver)
    {
        return g.drawImage(image, affineTransform, imageObserver);
    }

    public void drawImage(java.awt.image.BufferedImage bufferedImage, java.awt.image.BufferedImageOp bufferedImageOp, int x, int y)
    {
        g.drawImage(bufferedImage, bufferedImageOp, x, y);
    }

    /**
     * By the Graphics contract the four ints are the two end points of the line, x1, y1 and x2,
     * y2, not a width and a height.
     */
    public void drawLine(int x, int y, int width, int height)
    {
        g.drawLine(x, y, width, height);
    }

    public void drawOval(int x, int y, int width, int height)
    {
        g.drawOval(x, y, width, height);
    }

    /**
     * Only the first count entries of each array are used as points; the polygon is closed back to
     * the first point.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int count)
    {
        g.drawPolygon(xPoints, yPoints, count);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int count)
    {
        g.drawPolyline(xPoints, yPoints, count);
    }

    public void drawRenderableImage(java.awt.image.renderable.RenderableImage renderableImage, java.awt.geom.AffineTransform affineTransform)
    {
        g.drawRenderableImage(renderableImage, affineTransform);
    }

    public void drawRenderedImage(java.awt.image.RenderedImage renderedImage, java.awt.geom.AffineTransform affineTransform)
    {
        g.drawRenderedImage(renderedImage, affineTransform);
    }

    /**
     * arg4 and arg5 are the width and height of the arcs at the corners, as Graphics defines them.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arg4, int arg5)
    {
        g.drawRoundRect(x, y, width, height, arg4, arg5);
    }

    public void drawString(String text, float x, float y)
    {
        g.drawString(text, x, y);
    }

    public void drawString(String text, int x, int y)
    {
        g.drawString(text, x, y);
    }

    public void drawString(java.text.AttributedCharacterIterator attributedCharacterIterator, float x, float y)
    {
        g.drawString(attributedCharacterIterator, x, y);
    }

    public void drawString(java.text.AttributedCharacterIterator attributedCharacterIterator, int x, int y)
    {
        g.drawString(attributedCharacterIterator, x, y);
    }

    public void fill(java.awt.Shape shape)
    {
        g.fill(shape);
    }

    public void fillArc(int x, int y, int width, int height, int arg4, int arg5)
    {
        g.fillArc(x, y, width, height, arg4, arg5);
    }

    public void fillOval(int x, int y, int width, int height)
    {
        g.fillOval(x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int count)
    {
        g.fillPolygon(xPoints, yPoints, count);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arg4, int arg5)
    {
        g.fillRoundRect(x, y, width, height, arg4, arg5);
    }

    public java.awt.Color getBackground()
    {
        return g.getBackground();
    }

    public java.awt.Shape getClip()
    {
        return g.getClip();
    }

    public java.awt.Rectangle getClipBounds()
    {
        return g.getClipBounds();
    }

    public java.awt.Color getColor()
    {
        return g.getColor();
    }

    public java.awt.Composite getComposite()
    {
        return g.getComposite();
    }

    public java.awt.GraphicsConfiguration getDeviceConfiguration()
    {
        return g.getDeviceConfiguration();
    }

    public java.awt.Font getFont()
    {
        return g.getFont();
    }

    /**
     * Measures with the delegate's metrics, so text widths match how the delegate will draw the
     * string.
     */
    public java.awt.FontMetrics getFontMetrics(java.awt.Font font)
    {
        return g.getFontMetrics(font);
    }

    public java.awt.font.FontRenderContext getFontRenderContext()
    {
        return g.getFontRenderContext();
    }

    public java.awt.Paint getPaint()
    {
        return g.getPaint();
    }

    public Object getRenderingHint(java.awt.RenderingHints.Key key)
    {
        return g.getRenderingHint(key);
    }

    public java.awt.RenderingHints getRenderingHints()
    {
        return g.getRenderingHints();
    }

    public java.awt.Stroke getStroke()
    {
        return g.getStroke();
    }

    public java.awt.geom.AffineTransform getTransform()
    {
        return g.getTransform();
    }

    /**
     * Per Graphics2D, flag true tests the outline the current stroke would draw rather than the
     * shape's inside, in device space.
     */
    public boolean hit(java.awt.Rectangle rectangle, java.awt.Shape shape, boolean flag)
    {
        return g.hit(rectangle, shape, flag);
    }

    public void rotate(double theta)
    {
        g.rotate(theta);
    }

    public void rotate(double theta, double x, double y)
    {
        g.rotate(theta, x, y);
    }

    public void scale(double x, double y)
    {
        g.scale(x, y);
    }

    /**
     * The background colour is what clearRect fills with; it does not change the colour used by
     * draw and fill calls.
     */
    public void setBackground(java.awt.Color color)
    {
        g.setBackground(color);
    }

    public void setClip(int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public void setClip(java.awt.Shape shape)
    {
        g.setClip(shape);
    }

    public void setColor(java.awt.Color color)
    {
        g.setColor(color);
    }

    public void setComposite(java.awt.Composite composite)
    {
        g.setComposite(composite);
    }

    public void setFont(java.awt.Font font)
    {
        g.setFont(font);
    }

    public void setPaint(java.awt.Paint paint)
    {
        g.setPaint(paint);
    }

    /**
     * Switches the delegate back from XOR mode to plain painting with the current colour.
     */
    public void setPaintMode()
    {
        g.setPaintMode();
    }

    public void setRenderingHint(java.awt.RenderingHints.Key key, Object object)
    {
        g.setRenderingHint(key, object);
    }

    public void setRenderingHints(java.util.Map map)
    {
        g.setRenderingHints(map);
    }

    public void setStroke(java.awt.Stroke stroke)
    {
        g.setStroke(stroke);
    }

    /**
     * Replaces the delegate's whole transform, whereas transform, rotate, scale, shear and
     * translate combine with the one already set.
     */
    public void setTransform(java.awt.geom.AffineTransform affineTransform)
    {
        g.setTransform(affineTransform);
    }

    public void setXORMode(java.awt.Color color)
    {
        g.setXORMode(color);
    }

    public void shear(double x, double y)
    {
        g.shear(x, y);
    }

    public void transform(java.awt.geom.AffineTransform affineTransform)
    {
        g.transform(affineTransform);
    }

    public void translate(double x, double y)
    {
        g.translate(x, y);
    }

    /**
     * Both translate overloads shift the origin; the int form is the one the Graphics base class
     * declares.
     */
    public void translate(int x, int y)
    {
        g.translate(x, y);
    }
}
