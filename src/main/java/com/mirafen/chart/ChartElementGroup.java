/*
 * Keeps one SeriesGroup per series of the chart model and lays out, paints and hit-tests them
 * inside the canvas. update rebuilds the items from the model's series list, and flushPending runs
 * it only after markNeedsRefresh, then reloads or clears the point handler. Each dispatch method
 * does two jobs: with a Canvas it draws, and with a null Canvas it sends a SelectionHandle through
 * the visible groups for selection or hit testing. Bounds are measured into one shared scratch
 * rectangle, which boundsInto copies out.
 */
package com.mirafen.chart;

import com.mirafen.util.ObjectList;

import app.format.Canvas;
import app.format.Rectangle2;

public abstract class ChartElementGroup extends CellRef
{
	/**
	 * Copied from the model's isDirty on each update.
	 */
	public boolean									dirty;

	/**
	 * Index k holds the group for series k of the model's series list, once update has run.
	 */
	public com.mirafen.util.ObjectArrayList									items		= new com.mirafen.util.ObjectArrayList(
																						SeriesGroup.class);

	/**
	 * Loaded from this group when the model's layout is valid and cleared otherwise (syncHandler).
	 */
	public ChartPointSeries												handler;

	/**
	 * Reused for every hit test: it is initialized with a group and then filled with that group's
	 * children.
	 */
	private com.mirafen.chart.ObjectList										pending;

	/**
	 * Scratch rectangle returned by prepareBounds. Each measurement overwrites it, so callers must
	 * copy it out.
	 */
	private Rectangle2														bounds		= new Rectangle2();

	/**
	 * Set by the constructor and markNeedsRefresh, and cleared only after flushPending has run
	 * update.
	 */
	private boolean															needsRefresh;

	public ChartElementGroup(ChartCanvas newrd)
	{
		super(newrd);
		pending = new com.mirafen.chart.ObjectList();
		handler = new ChartPointSeries(canvas,0x40000014,(short)13,true,false);
		// Marking here makes the first flushPending build the items.
		markNeedsRefresh();
	}

	public abstract boolean isSupported(short i);

	public abstract SeriesGroup createItem(short i);

	public abstract void renderItems(Canvas g,SelectionHandle selection_context);

	public abstract boolean needsUpdate();

	public abstract void drawItems(Canvas g);

	public void collectBounds(Rectangle2 bounds)
	{
		// Each item adds its children's extent to the same rectangle, in reverse order.
		for (int i = size2();i-->0;)
		{
			getItem(i).drawChildren(bounds);
		}
	}

	public final void flushPending()
	{
		// update runs before syncHandler so the handler loads from items that match the current
		// model.
		if (needsRefresh)
		{
			update();
			needsRefresh = false;
		}
		syncHandler();
	}

	public final void processRecord(SelectionHandle record)
	{
		// Kind 10 collects the hit group's children into pending, and kind 12 hit-tests a single
		// point's drawing.
		switch (record.getKind())
		{
		case 10:
			SeriesGroup chartobjectgroup = findItem(record);

			pending.initialize(chartobjectgroup);

			if (record.hitTest(pending))
			{
				chartobjectgroup.collectChildren(pending);
			}
			break;
		case 12:
			ChartItem chartitem = resolveItem(record);

			record.hitTest((ChartItem2) chartitem.drawing);
			break;
		}
	}

	public final void dispatch(SelectionHandle record)
	{
		handler.handleOwner(record);
	}

	public final void readRecord(SelectionHandle record)
	{
		// Kind 11 selects a single point and kind 9 a whole group.
		switch (record.getKind())
		{
		case 11:
			ChartItem chartitem = resolveItem(record);

			record.setTarget(chartitem);
			break;
		case 9:
			SeriesGroup chartobjectgroup = findItem(record);

			record.setTarget(chartobjectgroup);
			break;
		}
	}

	public final boolean hasFrame()
	{
		return !getFormatHolder().getBorder().isVolatile();
	}

	public final boolean isEnabled()
	{
		return true;
	}

	public final ChartCore getWorkbook()
	{
		return canvas.getChartFormat();
	}

	public final short getVersion()
	{
		return getWorkbook().getChartType();
	}

	public final ChartElement4 getModel()
	{
		return canvas.getStyle();
	}

	public final LayoutFlags getStyleInfo()
	{
		return getModel().getLayoutFlags();
	}

	public final int size2()
	{
		return items.size();
	}

	public final ChartControl getControl()
	{
		return canvas.getOwner();
	}

	public void update()
	{
		// Groups are reused while they accept their model. When one is replaced and a kind-9
		// selection exists, the canvas is flagged as changed.
		ChartElement4 vb = getModel();
		dirty = vb.isDirty();
		vertical = !canvas.getChartFormat().isType4();
		handler.setFormat(vb.getFormattable());

		com.mirafen.util.ObjectList aobj = vb.getSeriesList();
		Object cached = canvas.getSelectedData((short)9);

		int len = aobj.getSize();
		// The items list is resized to the series count before the loop fills or replaces each
		// slot.
		items.resize(len,true);

		for (int index2 = 0; index2 < len; ++index2)
		{
			ChartModel2 model = (ChartModel2) aobj.get2(index2);
			SeriesGroup part2 = getItem(index2);

			if (part2 == null || !part2.acceptsModel(model))
			{
				if (cached != null)
				{
					canvas.changed = true;
				}
				part2 = createItem(model.getChartType());
				items.set(index2,part2);
			}
			part2.attachModel(model);
		}
	}

	public final void layoutItems(Canvas g)
	{
		// The plot area starts as the canvas rectangle shrunk by its margins plus padding. With a
		// legend, entries 2 and 1 are then trimmed via trimTop and entry 0's height is taken off
		// the height.
		int innerLeft = canvas.w72 + canvas.paddingLeft;
		int innerTop = canvas.h72 + canvas.paddingTop;
		setFrom(canvas);
		inflate(-innerLeft,-innerTop);
		if (canvas.hasLegend())
		{
			ChartSeriesList titlecollection = canvas.getLegendFormat();
			titlecollection.layoutAll(g);

			ChartLabel title0 = titlecollection.getEntry(2);

			ChartLabel title1 = titlecollection.getEntry(0);
			ChartLabel title2 = titlecollection.getEntry(1);
			trimTop(title0.height);
			trimTop(title2.height);
			height -= title1.height;
		}
	}

	public void paintItems(Canvas g)
	{
	}

	public final void updateBounds()
	{
		ChartElement4 vb = getModel();
		// A visible canvas resets the scale to 1. Otherwise the scale is multiplied by the size
		// ratio; for example, width 200 becoming 300 turns scale 1.0 into 1.5. A zero old size
		// gives no ratio and leaves the scale as it is.
		if (canvas.visible)
		{
			vb.setOffset(1.0D,1.0D);
			super.updateBounds();
		}
		else
		{
			ChartRegion adjuster = getRegion();
			// The size is read before and after the base updateBounds, which changes the region,
			// so the resize ratio can be measured.
			double oldwidth = adjuster.width;
			double oldheight = adjuster.height;
			super.updateBounds();
			double newwidth = adjuster.width;
			double newheight = adjuster.height;

			if ((oldwidth != newwidth || oldheight != newheight) && oldwidth != 0 && oldheight != 0)
			{
				vb.setOffset(newwidth / oldwidth * vb.getOffsetX(),newheight / oldheight * vb.getOffsetY());
			}
		}
	}

	private final void syncHandler()
	{
		// When the layout is not valid the handler is emptied, so no stale points remain.
		if (getModel().isLayoutValid())
		{
			handler.loadFromData(this);
		}
		else
		{
			handler.clear();
		}
	}

	private final void refreshLayout(Canvas g)
	{
		// Drawing happens only while the canvas needs a redraw, and the flag is cleared so it runs
		// once per redraw.
		flushPending();

		if (canvas.needsRedraw)
		{
			drawItems(g);
			convertBounds(boundsFor((ChartModel2) null),getModel().getGroupBounds(0));
			canvas.needsRedraw = false;
		}
	}

	final void dispatchRender(Canvas g,SelectionHandle selection_context)
	{
		// A null canvas means a selection pass. An idle handle renders only when nothing here was
		// hit, while a busy one registers only if the canvas meets the bounds.
		if (g == null)
		{
			if (selection_context.isIdle())
			{
				if (!selection_context.hitTest((ChartItem2) this))
				{
					flushPending();
					renderItems(g,selection_context);
				}
			}
			else
				if (canvas.intersects(prepareBounds((Canvas) null)))
				{
					register(selection_context);
					if (needsUpdate())
					{
						renderItems(g,selection_context);
					}
				}
		}
		else
		{
			refreshLayout(g);

			if (needsUpdate() && canvas.intersects(prepareBounds((Canvas) null)))
			{
				renderItems(g,selection_context);
			}
		}
	}

	void dispatchEvent(Canvas g,SelectionHandle record)
	{
		// Without a canvas, an idle handle is matched against the recorded selection and a busy
		// one is passed to every visible group; with a canvas, each child of every visible group
		// draws itself.
		if (g == null)
		{
			if (record.isIdle())
			{
				processRecord(record);
			}
			else
			{
				int i = size2();

				for (int k = 0; k < i; k++)
				{
					SeriesGroup group = getItem(k);

					if (group.isVisible())
					{
						group.hitTestAll(record);
					}
				}
			}
		}
		else
		{
			int i = size2();

			for (int k = 0; k < i; k++)
			{
				SeriesGroup group = getItem(k);

				if (group.isVisible())
				{
					for (int j = 0, n = group.childCount(); j < n; j++)
					{
						DrawingObject item = group.getItemAt(j);

						item.drawIfVisible(g);
					}
				}
			}
		}
	}

	final void renderHandler(Canvas g,SelectionHandle selection_context)
	{
		handler.renderPoints(g,selection_context);
	}

	final void dispatchOverlay(Canvas g,SelectionHandle selection_context)
	{
		// Without a canvas an idle handle does nothing; only a busy one reaches the visible
		// groups' onClick.
		if (g == null)
		{
			if (!selection_context.isIdle())
			{
				int i = size2();

				for (int k = 0; k < i; k++)
				{
					SeriesGroup group = getItem(k);

					if (group.isVisible())
					{
						group.onClick(selection_context);
					}
				}
			}
		}
		else
		{
			int i = size2();

			for (int k = 0; k < i; k++)
			{
				SeriesGroup group = getItem(k);

				if (group.isVisible())
				{
					group.renderOverlay(g);
				}
			}
		}
	}

	final void prepareAll(Canvas g,SelectionHandle selection_context)
	{
		if (g == null)
		{
			if (selection_context.isIdle())
			{
				readRecord(selection_context);
			}
			else
			{
				int i = size2();

				for (int k = 0; k < i; k++)
				{
					SeriesGroup group = getItem(k);

					if (group.isVisible())
					{
						group.handleEvent(selection_context);
					}
				}
			}
		}
		else
		{
			int i = size2();

			for (int k = 0; k < i; k++)
			{
				SeriesGroup group = getItem(k);

				if (group.isVisible())
				{
					// The layout, prepare and finishRender steps run in that order for each
					// visible group.
					group.applyLayout(g);
					group.prepare(g);
					group.finishRender(g);
				}
			}
		}
	}

	final void hoverAll(Canvas g,SelectionHandle record)
	{
		// Unlike the other passes, this one reaches every group, visible or not.
		int i = size2();

		for (int k = 0; k < i; k++)
		{
			SeriesGroup group = getItem(k);

			group.renderHover(g,record);
		}
	}

	final int indexOfItem(SeriesGroup part2)
	{
		return items.indexOf(part2);
	}

	protected final FormatHolder getFormatHolder()
	{
		return getModel().getFormatHolder();
	}

	protected final FormatStore getFormatStore()
	{
		return null;
	}

	protected final ChartRegion getRegion()
	{
		return getModel().getRegion();
	}

	final Rectangle2 boundsInto(Rectangle2 retval)
	{
		// While a redraw is pending and the control can be acquired, bounds are measured with the
		// control's canvas, which may lay out again, and the cache is released afterwards.
		// Otherwise they are measured without a canvas. Both results are copied out of the scratch
		// rectangle.
		boolean outofdate = true;

		if (canvas.needsRedraw)
		{
			ChartControl control = getControl();

			if (control.acquire())
			{
				retval.copy(prepareBounds(control.currentContext));
				control.releaseCache();
				outofdate = false;
			}
		}

		if (outofdate)
		{
			retval.copy(prepareBounds((Canvas) null));
		}
		return retval;
	}

	Rectangle2 asBounds()
	{
		return this;
	}

	Rectangle2 boundsFor(ChartModel2 td)
	{
		return this;
	}

	final SeriesGroup getItem(int i)
	{
		return (SeriesGroup) items.getAt(i);
	}

	final SeriesGroup itemForModel(ChartModel2 td)
	{
		// Matches by identity and returns null when no group holds the model.
		for (int i = size2();i-- > 0;)
		{
			SeriesGroup part2 = getItem(i);

			if (part2.model == td)
			{
				return part2;
			}
		}
		return null;
	}

	final int totalChildCount()
	{
		int count = 0;

		for (int i = size2();i-- > 0;)
		{
			SeriesGroup part2 = getItem(i);
			count += part2.childCount();
		}
		return count;
	}

	final void markNeedsRefresh()
	{
		needsRefresh = true;
	}

	final boolean isPendingRefresh()
	{
		// Always false, whatever needsRefresh holds.
		return false;
	}

	final void renderAll(Canvas g)
	{
		int i = size2();

		for (int k = 0; k < i; k++)
		{
			SeriesGroup group = getItem(k);

			if (group.isVisible())
			{
				group.render(g);
			}
		}
	}

	final void dispatchTo(SelectionHandle record,SeriesGroup part2)
	{
		// Targets the whole group: pending is filled with its children and becomes the handle's
		// target.
		pending.initialize(part2);
		part2.collectChildren(pending);
		record.setTarget(pending);
	}

	/**
	 * Cached points reuse the group's child; otherwise a fresh unbound-to-group ChartItem is
	 * built and bound, so callers must not expect it to be in the group.
	 */
	private ChartItem resolveItem(SelectionHandle record)
	{
		SeriesGroup group = findItem(record);
		// Anchor Y is the point index, and findItem uses anchor X to choose the group.
		int i = record.getAnchorY();
		SeriesView point = group.model.getPoint(i);
		ChartItem point2;
		if (point.isStacked())
		{
			point2 = group.getChildAt(i);
		}
		else
		{
			point2 = new ChartItem();

			point2.bind(group,point);
		}
		return point2;
	}

	private Rectangle2 prepareBounds(Canvas g)
	{
		// Starts from this group's own bounds and widens them by the children. With a canvas and a
		// refresh state of 1, it lays out again and widens them once more.
		super.boundsInto(bounds);
		collectBounds(bounds);

		if (g != null)
		{
			if (getWorkbook().refreshState() == 1)
			{
				refreshLayout(g);

				collectBounds(bounds);
			}
		}
		return bounds;
	}

	private SeriesGroup findItem(SelectionHandle record)
	{
		int i = size2();
		// Anchor X is compared with each group's model font. When none matches, a new group is
		// built on the model's axis at that index and is not added to items.
		int key = record.getAnchorX();

		for (int j = 0; j < i; ++j)
		{
			SeriesGroup group = getItem(j);

			if (group.model.getFont() == key)
			{
				return group;
			}
		}
		SeriesGroup group = new SeriesGroup();

		group.setModel(getModel().getAxisByIndex(key));
		return group;
	}
	
	public void delete()
    {
        getModel().delete ();
    }


    public Object getTarget()
    {
        return getModel();
    }

    public short getType()
    {
        // Always 3 for this group.
        return 3;
    }

	/**
	 * The bars run up the plot and the categories along its bottom: every type but the bar chart
	 * (4), whose category axis stands upright (SheetModel.isVertical).
	 */
	public boolean vertical;
}
