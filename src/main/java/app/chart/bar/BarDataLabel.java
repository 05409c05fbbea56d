package app.chart.bar;

import app.format.LineShape;

import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.ChartItem;

import drawing.Painter;
import drawing.Pickable;
import drawing.Vector3;

/**
 * Data label of a 3D bar chart that is drawn at a projected position.
 */
public class BarDataLabel extends DrawingObject
	implements Pickable
{
	/**
	 * The depth value for this label.
	 */
	private float value;

	/**
	 * Constructor.
	 * @param Chart the chart.
	 * @param Destination the labelled item.
	 */
	public BarDataLabel(ChartCanvas Chart, ChartItem Destination)
	{
		super(Chart, Destination);
	}

	/**
	 * Creates the bounds object for this label.
	 * @return the bounds object for this label.
	 */
	public final LineShape createBounds()
	{
		return new EmptyChartItem(this);
	}

	/**
	 * Computes the depth value of the label from the given point.
	 * @param p the paint object.
	 */
	public final void setValue(Painter p, float dx, float dy, float dz)
	{
		// The depth is the value that the painter computes for the point, and getDepth returns it.
		value = p.depthAt(dx, dy, dz);
	}

	/**
	 * Draws the label unless the owning chart is visible.
	 * @param p the paint object.
	 */
	public void paint(Painter p)
	{
		if(!isOwnerVisible())
			super.draw(p.getCanvas());
	}

	public void paintOverlay(Painter p)
	{
		if(isOwnerVisible())
			super.draw(p.getCanvas());
	}

	public float getDepth()
	{
		return value;
	}

	/**
	 * Places the label at the projected position of the given point.
	 * @param p the paint object.
	 */
	public final void placeLabel(Painter p, float x, float y, float z)
	{
		Vector3 ptDepth = p.project(x, y, z);
		// The projected coordinates are truncated toward zero, not rounded.
		super.drawAt(p.getCanvas(), (int)ptDepth.x, (int)ptDepth.y);
	}

	final void setValueRaw(float f)
	{
		value = f;
	}

	final EmptyChartItem getPeer()
	{
		return(EmptyChartItem)bounds;
	}

	/**
	 * Returns the parent chart.
	 * @return the parent chart.
	 */
	final AbstractPlotGroup getOwnerChart()
	{
		return(AbstractPlotGroup)layer.group.getLayoutHost();
	}

	/**
	 * Returns true if the owning chart for this label is visible.
	 * @return true if the owning chart for this label is visible.
	 */
	private final boolean isOwnerVisible()
	{
		AbstractPlotGroup pLine = getOwnerChart();
		return pLine.hasOverlay;
	}
}
