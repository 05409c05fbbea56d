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
 * being visible tells that the axis is drawn. Its parts, one name each: the axis line, the major
 * and minor tick marks (a tick's type is its mark, its style where the labels stand), the major and
 * minor gridlines and the tick labels' text format.
 */
public abstract class SheetModel extends ObjectBase implements ChartElement2
{
    ChartGroup group;
    ChartElement3 context;
    short scaleType;
    public AxisLayer title;
    public BorderStyle axisLine;
    public PatternFormat2 majorTick;
    public PatternFormat2 minorTick;
    public ChartContainer majorGrid;
    public ChartContainer minorGrid;
    public AxisLayer labelFormat;

    SheetModel(ChartGroup group)
    {
        this.group = group;
        title = new AxisLayer(group.getChartCore());
        labelFormat = new AxisLayer(group.getChartCore());
        axisLine = new BorderStyle();
        majorTick = new PatternFormat2(this);
        minorTick = new PatternFormat2(this);
        majorGrid = new ChartContainer(group.getChartModel());
        minorGrid = new ChartContainer(group.getChartModel());
        // resetLayout calls the abstract ensureStyle, which then runs before a subclass's own
        // constructor and field initialisers.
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
        labelFormat = new AxisLayer(that.labelFormat.chart);
        labelFormat.copyFrom(that.labelFormat, scope);
        axisLine = new BorderStyle();
        axisLine.copyFrom(that.axisLine);
        // The ticks are built with this copy as their owner, then take the source's values.
        majorTick = new PatternFormat2(this);
        majorTick.assignFrom(that.majorTick);
        minorTick = new PatternFormat2(this);
        minorTick.assignFrom(that.minorTick);
        majorGrid = (ChartContainer) CopyUtil.copyOf(that.majorGrid, scope);
        minorGrid = (ChartContainer) CopyUtil.copyOf(that.minorGrid, scope);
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
        // A missing scale is never compatible, so setScaleType then always makes one.
        return context != null && context.getKind() == scaleType;
    }

    /**
     * Back to the axis' default scale, with its default settings.
     */
    void resetLayout()
    {
        title.initialize(true, true);
        labelFormat.initialize(true, true);
        axisLine.reset(false);
        majorTick.resetToDefault();
        minorTick.resetToDefault();
        majorGrid.setEnabled(false);
        minorGrid.setEnabled(false);
        // Cleared so that ensureStyle makes a fresh default. ensureStyle must leave a scale, since
        // the next lines read it.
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
        // Set first, so the compatibility check compares against the new type.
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
                // Other types, category and series among them, leave the scale to ensureStyle,
                // which must set one before refresh.
                default:
                    context = null;
                    ensureStyle();
            }
            // Refreshed only when the scale was replaced.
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

    public final boolean isRealAxisMode()
    {
        return scaleType == 2;
    }

    public final ChartElement3 getScale()
    {
        return context;
    }

    public final AxisScale2 getValueScale()
    {
        // These casts throw when the scale is of another kind; check the kind first, as with
        // isCategory or isRealAxisMode.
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
    public final short getStyle()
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
        // Model-wide: every axis gets the same value.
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

    /**
     * The axis is drawn while its title's region is visible (see setVisible).
     */
    public boolean isVisible()
    {
        return title.offset.isVisible();
    }

    /**
     * An axis has no reference lines of its own: the lines a chart group draws across it come from
     * the group's other elements.
     */
    public int getLineCount()
    {
        return 0;
    }

    public ChartMetrics2 getLine(int i)
    {
        // Always throws, since getLineCount is 0.
        throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    /**
     * What a selection of the axis holds: its kind and its group, as ChartCore.findSubItem finds it.
     */
    public int getStart()
    {
        // Together with getEnd, the axis kind and group index that identify it.
        return getKind();
    }

    public int getEnd()
    {
        return group.getIndex();
    }

    public FormatStore getFormat()
    {
        return labelFormat;
    }

    public Formattable getPrimaryLabels()
    {
        return majorGrid;
    }

    public MarkerSource getPrimaryInfo()
    {
        return majorTick;
    }

    public Formattable getSecondaryLabels()
    {
        return minorGrid;
    }

    public MarkerSource getSecondaryInfo()
    {
        return minorTick;
    }

    public ChartMetrics getMetrics()
    {
        return context;
    }

    public TitleLayout getTitleLayout()
    {
        return title;
    }

    /**
     * The axis runs up the plot: the value axis, but the category axis of a bar chart (type 4),
     * whose bars lie along it.
     */
    public boolean isVertical()
    {
        // The value axis of a chart not of type 4 is vertical, the category axis of a type 4 chart
        // is vertical, and the value axis of a type 4 chart is not.
        return (getKind() == 1) != group.getChartCore().isType4();
    }

    /**
     * The axis runs the other way: a value scale read with its reversed flag.
     */
    public boolean isReversed()
    {
        // False while there is no scale.
        return context instanceof AxisScale2 && ((AxisScale2) context).reversed;
    }

    /**
     * A second axis of the pair is drawn only while the first one shows its line.
     */
    public boolean isSharedEnabled()
    {
        return !axisLine.isHidden();
    }

    /**
     * The tick labels are turned when their text format has a rotation.
     */
    public boolean isRotated()
    {
        return labelFormat.borders.getRotationCode() != 0;
    }

    /**
     * The axis line is the axis' own format; showing the axis shows its line.
     */
    public BorderStyle getFormatSet()
    {
        return axisLine;
    }

    public boolean isEnabled()
    {
        return !axisLine.isHidden();
    }

    public void setEnabled(boolean enabled)
    {
        // An unchanged state sends no update, so the chart does not lay out again.
        if (isEnabled() != enabled)
        {
            axisLine.setHidden(!enabled);
            update(false);
        }
    }

    public void delete()
    {
        // Only the line is hidden; the axis keeps its scale, title and other parts.
        setEnabled(false);
    }

    public ChartFormat getChartFormat()
    {
        // A snapshot, as for the other chart formats: edits take effect through setChartFormat.
        FormatImpl fmt = new FormatImpl(getChartCore());
        // readFrom marks every key changed, so writing the snapshot back writes the full line
        // state.
        fmt.lineFormat.readFrom(axisLine);
        return fmt;
    }

    /**
     * The format must be a FormatImpl, as getChartFormat returns; any other kind fails the cast.
     */
    public void setChartFormat(ChartFormat format)
    {
        ((FormatImpl) format).lineFormat.writeTo(axisLine);
        update(false);
    }

    /**
     * A value scale, as the category axis has in scatter and bubble charts: each point carries its
     * own x value, so a trend line is fitted against those and not against category positions.
     */
    public final boolean isIgnoreHidden()
    {
        return scaleType == 1;
    }

    /**
     * Whether the axis belongs to a secondary axis group.
     */
    final boolean hasSheet()
    {
        // Group index 0 is the primary group.
        return getSourceCount() != 0;
    }

    /**
     * An axis that is not drawn keeps its scale as it stands.
     */
    final boolean isLocked()
    {
        return !isVisible();
    }

    /**
     * The scale changed its range or units: the tick labels' text style is refreshed, so that they
     * are measured again when the chart lays out anew.
     */
    final void invalidate()
    {
        labelFormat.refreshMax();
    }

    /**
     * The title takes over the given set's format, as applyOutline, clearGroup and flushGroup
     * hand on to the title.
     */
    final void applyStyle(ChartFormatSet style)
    {
        title.assign(style);
    }
}
