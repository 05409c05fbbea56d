package com.mirafen;

/**
 * Shape object drawn as one quarter of an ellipse inside its bounding box.
 * The quadrant follows the direction of the position given to
 * {@link com.mirafen.ShapeObject#setPos setPos}.
 */
public class ShapeObject extends GRObject
{
    app.format.PatternStyle brush = new app.format.PatternStyle();

    app.format.Fill2 pen = new app.format.Fill2();

    short quadrant = 1;

    /**
     * quadrant after flipping for a negative width or height
     */
    short posCode;

    /**
     * rectangle passed to the ellipse drawing
     */
    app.format.Margins shapeBounds = new app.format.Margins();

    /**
     * clip rectangle used while drawing
     */
    app.format.Margins penBounds = new app.format.Margins();


    private app.format.Margins hitRect;


    /**
     * quadrant after a horizontal flip
     */
    static final short[] flipX = {1,0,3,2};
    /**
     * quadrant after a vertical flip
     */
    static final short[] flipY = {3,2,1,0};




    /**
     * Construct a ShapeObject for the given sheet.
     */
    public	ShapeObject(AxisMetrics axisMetrics)
    {
	super(axisMetrics);
    }

    /**
     * Creates a copy of this object for the given sheet.
     */
    final GRObject createCopy(AxisMetrics sheet, com.mirafen.util.Scope map)
    {
        ShapeObject rc = new ShapeObject(sheet);

	rc.copy(this, map);
	return rc;
    }

    final void copy(GRObject grobject, com.mirafen.util.Scope copyMap)
    {
	super.copy(grobject, copyMap);
	ShapeObject shapeobject = (ShapeObject)grobject;
	this.brush.copy(shapeobject.brush);
	this.pen.copy(shapeobject.pen);
	// posCode is not copied; layoutRects recomputes it from quadrant and the size.
	this.quadrant = shapeobject.quadrant;
    }

    final void layoutHandle(CellGridView gridview, ShapeNode shapehandle, int x, int y, app.format.Margins colBounds)
    {
	gridview.painter.setPenPattern(this.brush);
	gridview.painter.setPen(this.pen);
	// Must run before setClip, since it fills penBounds and shapeBounds for this size.
	layoutRects(x, y);
	gridview.painter.clipTo(this.penBounds);
	gridview.painter.drawOval(this.shapeBounds.left, this.shapeBounds.top, this.shapeBounds.width(), this.shapeBounds.height());
	gridview.painter.clearBuffer();
    }

    /**
	Returns the interior brush style used to fill a shape.
	@return
		the interior brush used to fill a shape.
    */
    public final app.format.PatternStyle getBrush()
    {
	return this.brush;
    }

    /**
     * Sets every margin to half the scaled pen weight.
     */
    final void clearBounds(app.format.Canvas canvas, app.format.Margins margins)
    {
	int weight = this.getPen().getWeight();
	// Rounds half the scaled weight to nearest, e.g. a scaled weight of 5 gives 2.5 + 0.5,
	// truncated to 3.
	int rectWidth = (int)(canvas.scaleX(weight)/2D + 0.5D);
	int rectHeight = (int)(canvas.scaleY(weight)/2D + 0.5D);
	margins.left = rectWidth;
	margins.top = rectHeight;
	margins.right = rectWidth;
	margins.bottom = rectHeight;
    }

    /**
     * Returns the pen margins, or null when they are all zero.
     */
    final app.format.Margins getBoundsAt(app.format.Canvas canvas, int x, int y)
    {
        if(hitRect == null)
            hitRect = new app.format.Margins();
        clearBounds(canvas, hitRect);
        // All-zero margins mean the pen adds nothing beyond the box, so callers get null.
        if(hitRect.left == 0 && hitRect.top == 0 && hitRect.right == 0 && hitRect.bottom == 0)
            return null;
        else
            return hitRect;
    }

    /**
	Returns the line style used to draw the shape.
	@return
		line style of the shape.
    */
    public final app.format.Fill2 getPen()
    {
	return this.pen;
    }

    /**
     * Returns the position, flipped to match the quadrant.
     */
    public final GRObjectPos getPos()
    {
	lock();
	try
	{
	GRObjectPos objectpos = super.getPos();
	switch(this.quadrant)
	{
	default:
	    break;

	// Case 3 falls through to case 0, so quadrant 3 gets both flips; 0 only horizontal, 2 only
	// vertical, 1 none.
	case 3: // '\003'
	    objectpos.flipVertical();

	case 0: // '\0'
	    objectpos.flipHorizontal();
	    break;

	case 2: // '\002'
	    objectpos.flipVertical();
	    break;
	}
	return objectpos;
	}
	finally
	{
	    unlock();
	}
    }

    /**
     * Computes posCode and the drawing and clip rectangles for the given size.
     */
    private final void layoutRects(int width, int height)
    {
	// A negative size means the box extends left or up from the origin. E.g. width -10 gives left
	// -9, right 0, width 10, and flipX swaps quadrants 1 and 0 (3 and 2).
	this.posCode = this.quadrant;
	app.format.Margins margins = new app.format.Margins(0, 0, width - 1, height - 1);
	if(width < 0)
	{
	    margins.left = width + 1;
	    margins.right = 0;
	    width = -width;
	    this.posCode = flipX[this.posCode];
	}
	if(height < 0)
	{
	    margins.top = height + 1;
	    margins.bottom = 0;
	    height = -height;
	    this.posCode = flipY[this.posCode];
	}
	// The clip is exclusive at right and bottom, hence the +1.
	this.penBounds.set(margins.left, margins.top, margins.right + 1, margins.bottom + 1);
	switch(this.posCode)
	{
	default:
	    break;

	case 0: // '\0'
	    // shapeBounds is twice the box, placed so only one quarter of the ellipse lies in the box.
	    // The clip stays at the box edge on the two sides that cut the ellipse and is widened by
	    // 1000 on the two sides the curve touches, so the pen stroke there is not clipped.
	    this.shapeBounds.set(margins.left - width + 1, margins.top, margins.right + 1, margins.bottom + height);
	    this.penBounds.right += 1000;
	    this.penBounds.top -= 1000;
	    break;

	case 1: // '\001'
	    this.shapeBounds.set(margins.left, margins.top, margins.right + width, margins.bottom + height);
	    this.penBounds.left -= 1000;
	    this.penBounds.top -= 1000;
	    break;

	case 2: // '\002'
	    this.shapeBounds.set(margins.left, margins.top - height + 1, margins.right + width, margins.bottom + 1);
	    this.penBounds.left -= 1000;
	    this.penBounds.bottom += 1000;
	    break;

	case 3: // '\003'
	    this.shapeBounds.set(margins.left - width + 1, margins.top - height + 1, margins.right + 1, margins.bottom + 1);
	    this.penBounds.right += 1000;
	    this.penBounds.bottom += 1000;
	    break;
	}
    }

    /**
	Returns the type of this object.
	@return
		4.
    */
    public final short getType()
    {
	return 4;
    }

    final boolean hitTest(CellEditor cellEditor, int width, int height, int x, int y, boolean hitHandles, report.ViewState viewState)
    {
        // hitType is set before testing; hitHandle may change it.
        hitKind = 8;
        boolean hitResult = hitHandles && hitHandle(cellEditor, width, height, x, y, viewState);
        // Allows a 3-pixel margin around the box before the exact ellipse test.
        if(!hitResult && x >= -3 && x < width + 3 && y >= -3 && y < height + 3)
        {
            layoutRects(width, height);
            hitResult = GRObject.hitEllipse(shapeBounds.width(), shapeBounds.height(), x-shapeBounds.left, y-shapeBounds.top, brush.isGlobalFlag());
	}
	return hitResult;
    }

    final void setClipRect(CellEditor editor, app.format.Canvas canvas, int width, int height)
    {
	layoutRects(width, height);
	canvas.clipTo(this.penBounds);
	canvas.drawOval(this.shapeBounds.left, this.shapeBounds.top, this.shapeBounds.width(), this.shapeBounds.height());
    }

    final void finishDrag(CellEditor editor, int x, int y)
    {
        this.updateDrag(editor, x, y);
        if(this.painted)
        {
            this.paint(editor);
            this.painted = false;
            app.format.Margins margins = new app.format.Margins();
            if(this.moveHandle(editor, this.isLocked(editor), margins, x, y))
            {
                this.invalidate(editor, margins);
                // The quadrant changes only when moveHandle succeeds; it takes the posCode from
                // the last layoutRects.
                this.quadrant = this.posCode;
            }
        }
    }

    /**
     * Sets the position and derives the quadrant from its direction.
     */
    public final void setPos(double dbLeft, double dbTop, double dbRight, double dbBottom) throws CellException
    {
        // unlock runs in finally, so a failing super.setPos still releases the lock.
        lock();
	try
	{
            super.setPos(dbLeft, dbTop, dbRight, dbBottom);
	    this.quadrant = 1;

	    // Left > right gives 0, both reversed give 3, only top > bottom gives 2; equal coordinates
	    // count as not reversed and keep 1.
	    if(dbLeft > dbRight)
	    {
		this.quadrant = 0;

		if(dbTop > dbBottom)
		    this.quadrant = 3;
	    }else
	    if(dbTop > dbBottom)
		this.quadrant = 2;
	}
        finally
        {
            unlock();
        }
    }
}
