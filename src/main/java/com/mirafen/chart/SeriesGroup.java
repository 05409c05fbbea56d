/*
 * Binds a chart model's filtered points to a list of ChartItem children, each wrapping a drawing
 * object, and routes selection hits either to one of those drawings or back to the group. bind
 * sizes the child list to the model's filtered items and re-parents every child to its point view;
 * drawing, hit testing and visibility counts then walk that list through getItemAt. Layout host,
 * theme and chart core are all reached through the owning canvas, so owner must be set before
 * those are used. Several non-final methods are empty or give fixed answers (type 9, always
 * visible and displayed), which subtypes can override.
 */
package com.mirafen.chart;

import app.format.CellRegion;
import app.format.Canvas;
import app.format.PointList;
import app.format.Rectangle2;

public class SeriesGroup implements ChartItem2 {
    public ChartModel2 model;
    public ChartCanvas owner;
    /**
     * One ChartItem per filtered model item after bind; getItemAt reads each one's drawing and
     * gives null for a null slot.
     */
    private com.mirafen.util.ObjectArrayList items;

    /**
     * Keeps the ChartItem class in a static lazily loaded cache for the typed list; it is not
     * synchronized.
     */
    public SeriesGroup(ChartCanvas fb) {
        this.owner = fb;
        items = new com.mirafen.util.ObjectArrayList((itemClass == null) ? itemClass = ChartItem.class : itemClass);
    }

    /**
     * Leaves owner null, so the methods that go through owner cannot be used until it is assigned.
     */
    SeriesGroup() {
        this(null);
    }

    /**
     * These four hooks do nothing at this level.
     */
    void handleEvent(com.mirafen.chart.SelectionHandle rd) {
    }

    void onClick(com.mirafen.chart.SelectionHandle rd) {
    }

    void renderOverlay(Canvas p_) {
    }

    void renderHover(Canvas p_, com.mirafen.chart.SelectionHandle rd) {
    }

    final void setModel(ChartModel2 td) {
        model = td;
    }

    /**
     * Lays out every child drawing in the same rectangle, from the last child to the first.
     */
    public void drawChildren(Rectangle2 ha) {
        for (int i = childCount(); i-- > 0; ) {
            DrawingObject child = getItemAt(i);
            child.layoutIn(ha);
        }
    }

    public boolean acceptsModel(ChartModel2 td) {
        return true;
    }

    /**
     * A hit counts when the handle is confirmed or its target is the plot info of the model or of
     * any child's view; then the target becomes ri, which must also be a ChartItem2 for the cast.
     * Otherwise the layout host's dispatchTo gets the handle with this group.
     */
    public void dispatchToItem(SelectionHandle rd, DrawingObject ri) {
        boolean found = false;

        Object target = rd.getTargetData();
        if (rd.isConfirmed() || target == model.getPlotInfo()) {
            found = true;
        } else {
            for (int i = 0; i < childCount(); i++) {
                if (target == getValue(i).getPlotInfo()) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            rd.setTarget((ChartItem2) ri);
        } else {
            getLayoutHost().dispatchTo(rd, this);
        }
    }

    /**
     * Compares the target with the model and child views themselves rather than their plot info; a
     * null item never matches, so the group itself becomes the target.
     */
    public void dispatchToGroup(SelectionHandle rd, ChartItem yi) {
        boolean found = false;
        if (yi != null) {
            Object target = rd.getTargetData();
            if (rd.isConfirmed() || target == model) {
                found = true;
            } else {
                for (int i = 0; i < childCount(); i++) {
                    if (target == getValue(i)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            rd.setTarget(yi);
        } else {
            rd.setTarget(this);
        }
    }

    public ChartItem createChild() {
        return new ChartItem(this);
    }

    public DrawingObject createItem(ChartItem yi) {
        return new DrawingObject(owner, yi);
    }

    public void prepare(Canvas p_) {
    }

    public final ChartCore getDataModel() {
        return owner.getChartFormat();
    }

    public final SeriesView getValue(int index) {
        return getChildAt(index).view;
    }

    public final SeriesView getDataValue(int i) {
        return model.getPoint(i);
    }

    public final int indexOfSelf() {
        return getLayoutHost().indexOfItem(this);
    }

    public LabelLayout getParentBox() {
        return null;
    }

    public final ChartElement4 getTheme() {
        return owner.getStyle();
    }

    public final ChartDataView2 getSeriesCollection() {
        return model.getLineRef();
    }

    public final ChartElementGroup getLayoutHost() {
        return owner.getTextFormat();
    }

    public final FitResult getDataRange() {
        return model.getDefaultValues();
    }

    public final FitResult getDataRangeFor(boolean isLocal) {
        return model.getValues(isLocal);
    }

    public final int childCount() {
        return items.size();
    }

    public int countChildren() {
        return childCount();
    }

    public final com.mirafen.util.ObjectArrayList getChildList() {
        return items;
    }

    public final ChartItem getChildAt(int index) {
        return (ChartItem) items.getAt(index);
    }

    public DrawingObject getItemAt(int index) {
        ChartItem yi = getChildAt(index);
        return yi != null ? yi.drawing : null;
    }

    /**
     * Order shifted back by 90; order 0 gives -90, order 90 gives 0.
     */
    public int getStartAngle() {
        return getSeriesCollection().getOrder() - 90;
    }

    public void attachModel(ChartModel2 td) {
        bind(td, true);
    }

    /**
     * When the counts differ the list is resized to the filtered size, and only slots from the old
     * count upward get fresh children; every child is then re-parented to its point view. Example:
     * 3 children and 5 items give new children in slots 3 and 4, then all 5 are re-parented.
     */
    public void bind(ChartModel2 td, boolean z) {
        model = td;
        com.mirafen.util.ObjectList d_ = model.getFilteredItems(z);
        int count = childCount();
        int size = d_.getSize();
        if (count != size) {
            items.resize(size, true);
            for (int i = count; i < size; i++)
                items.set(i, createChild());
        }
        boolean vertical = getTheme().isLayoutValid();
        for (int i = 0; i < size; i++)
            getChildAt(i).setParent((SeriesView) d_.get2(i), vertical);
    }

    public final boolean isFirst() {
        return indexOfSelf() == 0;
    }

    public final boolean isLast() {
        return indexOfSelf() == getLayoutHost().size2() - 1;
    }


    public boolean isVisible() {
        return true;
    }

    /**
     * True when a rebind is needed because the child count differs from the model's point count.
     */
    public final boolean isCountStale() {
        return childCount() != model.getPointCount();
    }

    public void render(Canvas p_) {
    }

    public void invalidate() {
    }

    /**
     * Every visible child under the point is dispatched in index order, so several children can be
     * dispatched for one hit.
     */
    void hitTestAll(SelectionHandle rd) {
        for (int index = 0; index < childCount(); index++) {
            DrawingObject child = getItemAt(index);
            if (child.isVisible() && child.containsPoint(rd.owner, rd.anchorX))
                dispatchToItem(rd, child);
        }
    }

    final Rectangle2 getBounds() {
        return getLayoutHost().boundsFor(model);
    }

    int countVisibleChildren() {
        int result = 0;
        for (int index = childCount(); index-- > 0; )
            if (getItemAt(index).isVisible())
                result++;
        return result;
    }

    /**
     * Grows or shrinks the list to length; only newly added slots get a fresh PointList, existing
     * entries are kept.
     */
    final void ensureSize(com.mirafen.util.ObjectList d_, int length) {
        int n = d_.getSize();
        if (n != length) {
            d_.resize(length, true);
            for (int i = n; i < length; i++)
                d_.set(i, new PointList());

        }
    }

    /**
     * Pushes canvas state that finishRender pops, so the two must be called as a pair; a null
     * canvas skips both.
     */
    void applyLayout(Canvas p_) {
        if (p_ != null) {
            p_.pushState();
            p_.setBounds(getBounds());
        }
    }

    void finishRender(Canvas p_) {

        if (p_ != null) {
            p_.popState();
        }

    }

    /**
     * The stroke pattern is taken from the value's data axis at its level; smoothed values also
     * flush the canvas.
     */
    final void drawValue(Canvas p_, SeriesView wi) {

        p_.setStroke(wi.getData().getAxis().getPatternAt(wi.getLevel()));

        if (wi.isSmoothed()) {
            p_.flush();
        }
    }

    final void drawModelItem(Canvas p_, ChartModel2 td) {
        p_.setStroke(td.getFormatData().getAxis().getPatternAt(td.getFontType()));
    }

    final void paintValue(Canvas p_, SeriesView wi) {

        owner.drawFill(p_, wi.getData().getBorder(), wi.getLevel(), wi.getOrderIndex());
    }

    /**
     * The list is first sized to the visible count, then filled with the visible drawings in child
     * order, so it holds no hidden entries.
     */
    void collectChildren(ObjectList vd) {
        com.mirafen.util.ObjectArrayList uz = vd.getList();
        {
            uz.resize(countVisibleChildren(), true);
            int index = 0;
            for (int i = 0; i < childCount(); i++) {
                DrawingObject si = getItemAt(i);
                if (si.isVisible())
                    uz.set(index++, si);
            }
        }
    }

    /**
     * Removes the entry at the model's font index from the owner's host.
     */
    public void delete() {
        owner.getOwner().getHost().removeAt(model.getFont());
    }

    public void onChange(CellRegion hz) {
    }

    public void onChangeAt(CellRegion hz, int offset) {
    }

    /**
     * Writes only the first slot, so the array needs at least one element.
     */
    public void getIndexInto(int[] indices) {
        indices[0] = model.getFont();
    }

    /**
     * A series group is a chart item whose hit points are its series index (getIndexInto) and
     * whose selection marks are drawn by onChange, which each kind of group overrides.
     */
    public final void fillPoints(int[] points) {
        getIndexInto(points);
    }

    public final void visit(CellRegion region) {
        onChange(region);
    }

    public Object getTarget() {
        return model;
    }

    public short getType() {
        return 9;
    }

    public boolean isDisplayed() {
        return true;
    }

    /**
     * Class object for the typed child list, set on first construction and then shared by every
     * instance.
     */
    static Class itemClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError with the same message, so callers
     * need no checked exception handling.
     */
    private static final Class loadClass(String t_) {
        try {
            return Class.forName(t_);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}
