/*
 * Abstract plot group that owns its formats (container, title, two group formats, two trend
 * holders), a list of M objects and an options element chosen by setType. getModelAt grows the
 * list on demand, filling new slots through newModel, which activates each one. Changes are
 * reported by invalidating the ChartCore with a flag mask, with 0x800 added for immediate ones.
 * activate resets every owned format, empties the list and rebuilds the options element with init
 * and setDefaults.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectArrayList;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.OrderMap;
import com.mirafen.util.Scope;

public abstract class PlotGroup extends FormattedElement
    implements ChartElement2
{

    ChartGroup group;
    private ObjectArrayList models;
    public TitleFormat title;
    public FormatBase format;
    public GroupFormat primaryGroup;
    public GroupFormat secondaryGroup;
    public TrendLineHolder firstTrend;
    public TrendLineHolder secondTrend;
    public ChartElement3 element;
    boolean enabled;
    /**
     * The list's element class, loaded by name once through loadClass and then reused.
     */
    static Class modelClass;

    PlotGroup(ChartGroup group)
    {
        this.group = group;
        init();
        format = new PlotContainer(getChartCore());
        title = new TitleFormat(this);
        primaryGroup = new GroupFormat(this);
        secondaryGroup = new GroupFormat(this);
        firstTrend = new TrendLineHolder(this);
        secondTrend = new TrendLineHolder(this);
        models = new ObjectArrayList(PlotGroup.modelClass == null ? (PlotGroup.modelClass = loadClass("com.mirafen.chart.M")) : PlotGroup.modelClass);
    }

    /**
     * Only the superclass is initialised here; the fields are filled by copyFrom.
     */
    protected PlotGroup(PlotGroup source, Scope scope)
    {
        super(source, scope);
    }

    public abstract void init();

    public abstract boolean isPrimary();

    public abstract int getType();

    public abstract double minFor(boolean secondary);

    public abstract double maxFor(boolean secondary);

    public abstract short getCode();

    public boolean hasPending()
    {
        return group.hasPending();
    }

    public ChartItem getItem(int i)
    {
        return getModelAt(i);
    }

    public abstract boolean supportsLabels();

    public final boolean isSeparateAxis()
    {
        return getModel().isChanged();
    }

    /**
     * Reading past the end grows the list: with size 2, getModelAt(4) resizes to 5, adding new
     * activated objects at 2, 3 and 4.
     */
    public final M getModelAt(int i)
    {
        if(i >= size())
            resizeModels(i + 1);
        return (M)models.getAt(i);
    }

    public int size()
    {
        return models.size();
    }

    /**
     * When shrinking, resize drops the tail and the loop adds nothing.
     */
    public final void resizeModels(int count)
    {
        int oldSize = size();
        if(oldSize != count)
        {
            models.resize(count, true);
            for(int i = oldSize; i < count; i++)
                models.set(i, newModel());

        }
    }

    private M newModel()
    {
        M model = new M(this);
        model.activate();
        return model;
    }

    public FormatStore getFormatStore()
    {
        return format;
    }

    public int getDepth()
    {
        return 1;
    }

    public Formattable getTrendA()
    {
        return firstTrend;
    }

    public Formattable getTrendB()
    {
        return secondTrend;
    }

    public GroupFormatView getGroupA()
    {
        return primaryGroup;
    }

    public GroupFormatView getGroupB()
    {
        return secondaryGroup;
    }

    public TypeOptions getMetrics()
    {
        return element;
    }

    public short getGroupKind()
    {
        return element.getKind();
    }

    final PlotDataSource getDataSource()
    {
        return getChartCore().dataSource();
    }

    final ChartCore getChartCore()
    {
        return getModel().core;
    }

    final ChartDocument getModel()
    {
        return group.getDocument();
    }

    /**
     * Each of these casts throws ClassCastException unless setType or copyFrom put an element of
     * that class in place.
     */
    public final AxisOptions axisOptions()
    {
        return (AxisOptions)element;
    }

    public final BarOptions barOptions()
    {
        return (BarOptions)element;
    }

    public final AxisScale axisScale()
    {
        return (AxisScale)element;
    }

    public final ScaleOptions axisScale2()
    {
        return (ScaleOptions)element;
    }

    public TitleLayout getTitleLayout()
    {
        return title;
    }

    public final boolean isSeriesEnabled()
    {
        return isEnabled() && frameFormat.isShown();
    }

    public boolean allowsReverse()
    {
        return true;
    }

    public final boolean isTypeA()
    {
        return getGroupKind() == 0;
    }

    public final boolean isTypeB()
    {
        return getGroupKind() == 3;
    }

    public final boolean isTypeC()
    {
        return getGroupKind() == 2;
    }

    public boolean isTypeD()
    {
        return getGroupKind() == 1;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Nothing happens when the value is unchanged; enabling an automatic frame applies its
     * defaults before the immediate type invalidation.
     */
    public void setEnabled(boolean value)
    {
        if(enabled != value)
        {
            enabled = value;
            if(value && frameFormat.isAutomatic())
                frameFormat.applyDefaults();
            setTypeFlag(true);
        }
    }

    public final void setType(short kind)
    {
        // When the kind already matches, neither a new element nor setDefaults is applied.
        if(getGroupKind() != kind)
        {
            // Any unknown kind creates nothing, so setDefaults then runs on the old
            // element.
            switch(kind)
            {
            case 0:
                element = new AxisOptions(this);
                break;

            case 1:
                element = new ScaleOptions(this);
                break;

            case 2:
                element = new AxisScale(this);
                break;

            case 3:
                element = new BarOptions(this);
                break;

            default:
                break;
            }
            element.setDefaults();
        }
    }

    /**
     * Indices stay below size, so getModelAt never grows the list here.
     */
    final void collectModels(ReferenceCollector collector)
    {
        int count = size();
        for(int i = 0; i < count; i++)
            collector.add(getModelAt(i).reference);

    }

    /**
     * Owned objects are copied through CopyUtil with the scope; the group is taken through
     * copyHandle, after the superclass copy.
     */
    public void copyFrom(Copyable source, Scope scope)
    {
        PlotGroup other = (PlotGroup)source;
        models = (ObjectArrayList)CopyUtil.copyOf(other.models, scope);
        primaryGroup = (GroupFormat)CopyUtil.copyOf(other.primaryGroup, scope);
        secondaryGroup = (GroupFormat)CopyUtil.copyOf(other.secondaryGroup, scope);
        firstTrend = (TrendLineHolder)CopyUtil.copyOf((Copyable)other.firstTrend, scope);
        secondTrend = (TrendLineHolder)CopyUtil.copyOf((Copyable)other.secondTrend, scope);
        title = (TitleFormat)CopyUtil.copyOf((Copyable)other.title, scope);
        format = (PlotContainer)CopyUtil.copyOf((Copyable)other.format, scope);
        element = (ChartElement3)CopyUtil.copyOf(other.element, scope);
        enabled = other.enabled;
        super.copyFrom((Copyable)other, scope);
        group = (ChartGroup)CopyUtil.copyHandle((ObjectBase)other.group, scope);
    }

    final void applyOrder(OrderMap order)
    {
        format.remap(order);
        title.remap(order);
    }

    final void resetAll()
    {
        format.clearCache();
        title.clearCache();
    }

    /**
     * setTypeFlag(true) invalidates with 3 | 0x800 = 2051; setDirtyFlag uses mask 1536 the same
     * way.
     */
    final void setTypeFlag(boolean immediate)
    {
        setFlags(3, immediate);
    }

    final void setDirtyFlag(boolean immediate)
    {
        setFlags(1536, immediate);
    }

    private final void setFlags(int flags, boolean immediate)
    {
        if(immediate)
            flags |= 0x800;
        getChartCore().invalidate(flags);
    }

    final void flushAll()
    {
        format.flush();
        title.flush();
    }

    final void releaseAll()
    {
        format.release();
        title.release();
    }

    /**
     * init runs before setDefaults, so the element it sets up is the one that receives defaults;
     * the frame is hidden and the list is emptied.
     */
    void activate()
    {
        enabled = true;
        frameFormat.setShown(false);
        format.initialize(true, true);
        format.lineFormat.setAutomatic(true);
        firstTrend.initialize();
        secondTrend.initialize();
        primaryGroup.initialize();
        secondaryGroup.initialize();
        models.resize(0, true);
        title.initialize(true, true);
        init();
        element.setDefaults();
    }

    final void deactivate()
    {
        setTypeFlag(false);
    }

    /**
     * The container is written first, then the header is disabled, then the element's type record
     * and record 0 are added before the superclass's records.
     */
    final void applyFormat(FormatImpl impl)
    {
        format.writeTo(impl);
        impl.header.setEnabled(false);
        impl.addTypeRecord(element.typeRecord());
        impl.addRecord(element.record(0));
        super.applyFormat(impl);
    }

    final void readFormat(FormatImpl impl)
    {
        format.readFrom(impl);
        super.readFormat(impl);
    }

    /**
     * Only a forced update acts, resetting the primary group's spacing when kind 1 has a custom
     * overlap or any other kind has a custom gap.
     */
    final void update(boolean force)
    {
        if(force)
        {
            if(isTypeD())
            {
                if(primaryGroup.hasCustomOverlap())
                    primaryGroup.resetSpacing();
            } else
            if(primaryGroup.hasCustomGap())
                primaryGroup.resetSpacing();
        }
    }

    void onTypeChange(short oldType, short newType, boolean immediate)
    {
        // Only new types 11 and 12 act: a custom overlap on the primary group is reset and extras
        // on both groups are removed.
        switch(newType)
        {
        case 11:
        case 12:
            if(primaryGroup.hasCustomOverlap())
                primaryGroup.resetSpacing();
            if(primaryGroup.hasExtras())
                primaryGroup.removeExtras();
            if(secondaryGroup.hasExtras())
                secondaryGroup.removeExtras();
            break;
        }
    }

    /**
     * A missing class surfaces as NoClassDefFoundError carrying the original message.
     */
    static final Class loadClass(String name)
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
