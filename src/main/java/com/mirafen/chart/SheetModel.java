package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.SortedArray;

/**
 * Base of the axes of a chart group: the category axis (kind 0), the value axis (kind 1) and the
 * series axis (kind 2). An axis holds one scale, whose kind follows the scale type: 0 category
 * options, 1 value scale, 2 date scale, 3 series options. Each axis makes its own default scale in
 * ensureStyle. Its title is a title format whose text can come from a cell; the title's region
 * being visible tells that the axis is drawn.
 */
public abstract class SheetModel extends ObjectBase
{
    ChartGroup group;
    ChartElement3 context;
    short scaleType;
    public AxisLayer title;

    SheetModel(ChartGroup group)
    {
        this.group = group;
        title = new AxisLayer(group.getChartCore());
        resetLayout();
    }

    protected SheetModel(SheetModel source, Scope scope)
    {
        super(source, scope);
    }

    protected void copyFrom(Copyable source, Scope scope)
    {
        SheetModel that = (SheetModel) source;
        scaleType = that.scaleType;
        context = (ChartElement3) CopyUtil.copyOf(that.context, scope);
        super.copyFrom(source, scope);
        group = (ChartGroup) CopyUtil.copyHandle(that.group, scope);
        // A title is not copied on its own: a new one takes the source's settings.
        title = new AxisLayer(that.title.chart);
        title.copyFrom(that.title, scope);
    }

    public abstract short getKind();

    public abstract boolean isHidden();

    /**
     * The smallest and largest data value the axis must show.
     */
    public abstract double getDataMinimum(boolean logarithmic);

    public abstract double getDataMaximum(boolean logarithmic);

    /**
     * Makes the axis' default scale when it has none or one of another kind.
     */
    abstract void ensureStyle();

    final boolean isStyleCompatible()
    {
        return context != null && context.getKind() == scaleType;
    }

    /**
     * Back to the axis' default scale, with its default settings.
     */
    void resetLayout()
    {
        title.initialize(true, true);
        context = null;
        ensureStyle();
        scaleType = context.getKind();
        context.refresh();
    }

    /**
     * A new type replaces the scale by a fresh one of that kind; the same type keeps it.
     */
    public final void setScaleType(short type)
    {
        scaleType = type;
        if (!isStyleCompatible())
        {
            switch (type)
            {
                case 1:
                    context = new AxisScale2(this);
                    break;
                case 2:
                    context = new AxisScale(this);
                    break;
                default:
                    context = null;
                    ensureStyle();
            }
            context.refresh();
        }
    }

    /**
     * The chart type changes from oldType to newType. Only an axis whose scale follows the type
     * (the category axis, which is a value axis in scatter and bubble charts) overrides it.
     */
    void changeItemType(short oldType, short newType, boolean immediate)
    {
    }

    /**
     * Shows or hides the axis: its title's region is the axis' visible flag (as ChartGroup sets it).
     */
    final void setVisible(boolean visible)
    {
        title.offset.setVisible(visible);
    }

    public final boolean isCategory()
    {
        return scaleType == 0;
    }

    public final boolean isDate()
    {
        return scaleType == 2;
    }

    public final ChartElement3 getScale()
    {
        return context;
    }

    public final AxisScale2 getValueScale()
    {
        return (AxisScale2) context;
    }

    public final AxisScale getDateScale()
    {
        return (AxisScale) context;
    }

    public final ChartBarOptions getCategoryScale()
    {
        return (ChartBarOptions) context;
    }

    public final AxisOptions getCategoryOptions()
    {
        return (AxisOptions) context;
    }

    final ChartCore getChartCore()
    {
        return group.getChartCore();
    }

    final ChartGroup getParentGroup()
    {
        return group;
    }

    final ChartDataSource getDataSource()
    {
        return getChartCore().getDataModel();
    }

    /**
     * The kind of data the scale's values are filled from, and the row for it.
     */
    final short getStyle()
    {
        return getKind();
    }

    final int getSourceCount()
    {
        return group.getIndex();
    }

    /**
     * The room the trend lines ask for past the data, in axis units: the largest forward (true)
     * or backward (false) extension over all series.
     */
    final double getPadding(boolean forward)
    {
        return group.getChartModel().getMaxValue(forward);
    }

    /**
     * The axis' part of the model-wide passes over the text formats (ChartModel3 runs the same
     * pass on the chart's own format first): the title's custom style into the serializer, its
     * font scaled again, its style back to the default, its style refreshed.
     */
    final void applyOutline(SortedArray sorted)
    {
        title.addItems(sorted);
    }

    final void clearGroup()
    {
        title.normalizeFont();
    }

    final void flushGroup()
    {
        title.resetToDefault();
    }

    final void clearCache()
    {
        title.refreshMax();
    }

    /**
     * A scale that changed tells the chart, which lays out again and repaints.
     */
    void update(boolean full)
    {
        getChartCore().refresh(full);
    }
}
