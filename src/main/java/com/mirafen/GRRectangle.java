package com.mirafen;

/**
 * Rectangle drawn over its whole box with a fill and an outline. The oval (PenObject) and the
 * polygon (PolyLineShape) keep the same fill and outline and draw another outline.
 */
public class GRRectangle extends GRObject
{
    app.format.PatternStyle fillStyle = new app.format.PatternStyle();

    app.format.Fill2 lineStyle = new app.format.Fill2();

    private app.format.Margins penMargins;

    public GRRectangle(AxisMetrics axisMetrics)
    {
	super(axisMetrics);
    }

    GRObject createCopy(AxisMetrics sheet, com.mirafen.util.Scope map)
    {
	GRRectangle rc = new GRRectangle(sheet);
	rc.copy(this, map);
	return rc;
    }

    void copy(GRObject grobject, com.mirafen.util.Scope copyMap)
    {
	super.copy(grobject, copyMap);
	GRRectangle rectangle = (GRRectangle)grobject;
	this.fillStyle.copy(rectangle.fillStyle);
	this.lineStyle.copy(rectangle.lineStyle);
    }

    void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, app.format.Margins bounds)
    {
	view.painter.setPen(lineStyle);
	view.painter.setPenPattern(fillStyle);
	view.painter.drawRect(0, 0, width, height);
    }

    public final app.format.PatternStyle getBrush()
    {
	return fillStyle;
    }

    public final app.format.Fill2 getPen()
    {
	return lineStyle;
    }

    /**
     * Sets every margin to half the pen weight in device units, rounded half up.
     */
    void clearBounds(app.format.Canvas canvas, app.format.Margins margins)
    {
	int weight = lineStyle.getWeight();
	// Half the pen's width in pixels, rounded half up: a pen 3 pixels wide gives 2, one pixel
	// gives 1.
	int penWidth = (int)(canvas.toPixelX(weight) / 2.0 + 0.5);
	int penHeight = (int)(canvas.toPixelY(weight) / 2.0 + 0.5);
	margins.left = penWidth;
	margins.top = penHeight;
	margins.right = penWidth;
	margins.bottom = penHeight;
    }

    /**
     * Returns the pen margins, or null when the pen adds nothing around the box.
     */
    app.format.Margins getBoundsAt(app.format.Canvas canvas, int x, int y)
    {
	// One Margins object is reused, so the value returned is overwritten by the next call.
	if (penMargins == null)
	    penMargins = new app.format.Margins();
	clearBounds(canvas, penMargins);
	// A pen that rounds to 0 on every side adds no bounds.
	if (penMargins.left == 0 && penMargins.top == 0 && penMargins.right == 0 && penMargins.bottom == 0)
	    return null;
	return penMargins;
    }

    public short getType()
    {
	return eRectangle;
    }

    /**
     * A rectangle without a fill is hit on its outline only.
     */
    boolean hitTest(CellEditor editor, int width, int height, int x, int y, boolean checkHandles, report.ViewState state)
    {
	// hitKind is set before the test, whether or not anything is hit; handles are tested first,
	// and only when checkHandles is set.
	hitKind = 8;
	return checkHandles && hitHandle(editor, width, height, x, y, state)
	    || hitRect(x, y, width, height, fillStyle.getPattern() == 0);
    }
}
