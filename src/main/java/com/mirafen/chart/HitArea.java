/*
 * Keeps the rectangles a chart item covers on the canvas, paints lines along them with the item's
 * format, and hit-tests a selection handle against them. resize sizes the rectangle list and
 * setArea fills it. When a LineShape is enabled, setArea also appends corner points to a polyline
 * that renderItems draws in place of one line per rectangle. renderItems paints when given a
 * Canvas and hit-tests when given null, reporting owner(), which falls back to this area.
 */
package com.mirafen.chart;

import app.format.CellRegion;
import app.format.Canvas;
import app.format.Rect;
import app.format.LineShape;
import com.mirafen.util.ObjectArrayList;

public class HitArea
    implements ChartItem2
{

    public ChartCanvas canvas;
    protected ObjectArrayList rects;
    protected boolean highlight;
    protected boolean outline;
    private Formattable format;
    private ChartItem2 parent;
    private ChartItem2 owner;
    private short kind;
    private int index;
    private LineShape lineShape;
    static Class cls;

    public HitArea(ChartCanvas canvas)
    {
        // The rectangle class is loaded by name once and cached in a static field, so every list
        // built here holds Rect items, which rectAt casts to.
        this(canvas, cls == null ? (cls = Rect.class) : cls);
    }

    public HitArea(ChartCanvas canvas, Class rectClass)
    {
        this.canvas = canvas;
        rects = new ObjectArrayList(rectClass);
    }

    public HitArea(ChartCanvas canvas, int index, short kind, boolean highlight, boolean outline)
    {
        this(canvas, cls == null ? (cls = Rect.class) : cls, index, kind, highlight, outline);
    }

    public HitArea(ChartCanvas canvas, Class rectClass, int index, short kind, boolean highlight, boolean outline)
    {
        this(canvas, rectClass);
        this.index = index;
        this.kind = kind;
        this.highlight = highlight;
        this.outline = outline;
    }

    private final boolean hasLineShape()
    {
        return lineShape != null;
    }

    /**
     * Enabling keeps any existing shape and its points; disabling drops the shape entirely.
     */
    protected final void setLineShape(boolean enabled)
    {
        if(enabled)
        {
            if(lineShape == null)
                lineShape = new LineShape();
        } else
        {
            lineShape = null;
        }
    }

    public final Rect rectAt(int i)
    {
        return (Rect)rects.getAt(i);
    }

    public void paint(Canvas painter)
    {
        painter.setPen(getFormat().getFormatSet());
    }

    public final int size()
    {
        return rects.size();
    }

    public final void clear()
    {
        rects.flush2();
    }

    final void handleOwner(SelectionHandle handle)
    {
        handle.hitTest(owner());
    }

    // Without a painter the call is a hit test at the handle's position.
    void renderItems(Canvas painter, SelectionHandle handle)
    {
        if(painter == null)
        {
            // A confirmed handle skips the rectangle test and passes the owner straight to
            // hitTest.
            if(handle.isConfirmed())
            {
                handleOwner(handle);
            } else
            if(isEnabled())
            {
                // The first rectangle containing the handle's point sets the target and ends the
                // search.
                int count = size();
                for(int i = 0; i < count; i++)
                    if(rectAt(i).containsPoint(handle.owner, handle.anchorX))
                    {
                        handle.setTarget(owner());
                        return;
                    }

            }
        } else
        if(isEnabled())
        {
            paint(painter);
            // The polyline, when present, replaces drawing each rectangle separately.
            if(hasLineShape())
                painter.drawPolyline(lineShape.xs, lineShape.ys, lineShape.count);
            else
            {
                int count = size();
                for(int i = 0; i < count; i++)
                    painter.drawLineFromRect(rectAt(i));

            }
        }
    }

    final boolean isEnabled()
    {
        return getFormat().isEnabled();
    }

    Formattable getFormat()
    {
        return format;
    }

    /**
     * Unless keepOwner is true, the parent also becomes the owner whose type and hit target this
     * area reports.
     */
    final void setParent(ChartItem2 parent, boolean keepOwner)
    {
        this.parent = parent;
        if(!keepOwner)
            owner = parent;
    }

    final void setFormat(Formattable format)
    {
        this.format = format;
    }

    /**
     * New slots get fresh Rect rectangles; the polyline is emptied even when the size is unchanged,
     * so setArea must refill it.
     */
    void resize(int count)
    {
        int oldSize = size();
        if(oldSize != count)
        {
            // When shrinking, the loop does not run; only slots from the old size upward get new
            // rectangles.
            rects.resize(count, true);
            for(int i = oldSize; i < count; i++)
                rects.set(i, new Rect());

        }
        if(hasLineShape())
            lineShape.count = 0;
    }

    /**
     * Points chain across calls: setArea(0, 0,0, 10,5) adds (0,0) and (10,5), then setArea(1,
     * 10,5, 20,8) adds only (20,8).
     */
    final void setArea(int i, int x1, int y1, int x2, int y2)
    {
        rectAt(i).set(x1, y1, x2, y2);
        if(hasLineShape())
        {
            if(i == 0)
                lineShape.addPoint(x1, y1);
            lineShape.addPoint(x2, y2);
        }
    }

    protected final ChartItem2 owner()
    {
        return owner != null ? owner : this;
    }

    public void delete()
    {
        getFormat().delete();
    }

    /**
     * Without a parent the array is left untouched.
     */
    public void fillPoints(int indexes[])
    {
        if(parent != null)
            parent.fillPoints(indexes);
    }

    public void visit(CellRegion region)
    {
        for(int i = size(); i-- > 0;)
            SelectionHandle.drawBounds(region, rectAt(i), highlight, outline);

    }

    public Object getTarget()
    {
        return getFormat();
    }

    public short getType()
    {
        // The owner's type takes precedence over the kind given at construction.
        return owner != null ? owner.getType() : kind;
    }

    public boolean isDisplayed()
    {
        return isEnabled();
    }

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
