/*
 * Base for bar-chart series groups that keeps one Shape per point alongside the inherited labels
 * and children. attachModel resizes the shape list to the point count. It then copies each point's
 * fill, visibility and border into its shape's appearance. Subclasses supply createShape and
 * layoutSeries. Picking checks shapes first and labels second. The layout host is cast to
 * AbstractPlotGroup, and axis corners, quadrant and fixed-layout state are read from it.
 */
package app.chart.bar;

import com.mirafen.chart.BorderStyle;
import com.mirafen.chart.ChartCanvas;
import com.mirafen.chart.ChartItem;
import com.mirafen.chart.ChartModel2;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.FillSettings;
import com.mirafen.chart.FormatHolder;
import com.mirafen.chart.LayoutFlags;
import com.mirafen.chart.SelectionHandle;
import com.mirafen.chart.SeriesGroup;
import com.mirafen.chart.SeriesView;
import com.mirafen.util.ObjectList;
import drawing.Appearance;
import drawing.Painter;
import drawing.Pickable;
import drawing.Shape;
import drawing.Vector3;
import app.format.FormatFlags;

abstract class SeriesContainer extends SeriesGroup {
    /**
     * Shapes indexed like the points, filled by syncItems.
     */
    private ObjectList seriesItems;

    SeriesContainer(ChartCanvas canvas) {
        super(canvas);
        seriesItems = new ObjectList();
    }

    public DrawingObject createItem(ChartItem item) {
        return new BarDataLabel(owner, item);
    }

    public void attachModel(ChartModel2 model) {
        super.attachModel(model);
        // syncItems must run first so appearanceAt finds a shape for every index.
        syncItems();
        updateSeriesStates();
    }

    public void layoutSeries(Painter painter) {
    }

    /**
     * Matches by identity; a shape that belongs to no series point falls through to the labels.
     */
    boolean pickSeriesItem(SelectionHandle handle, Pickable shape) {
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (getShape(i) != shape)
                continue;
            selectItem(handle, i);
            return true;
        }

        return pickElement(handle, shape);
    }

    final boolean pickElement(SelectionHandle handle, Pickable shape) {
        for (int i = 0; i < childCount(); i++) {
            BarDataLabel item = getElement(i);
            if (!item.isVisible())
                continue;
            if (item == shape) {
                dispatchToItem(handle, (DrawingObject) item);
                return true;
            }
            // A hit on a label's bounds object also counts; it targets the layout host's handler
            // rather than the label.
            if (item.bounds == shape) {
                handle.setTarget(getLayoutHost().handler);
                return true;
            }
        }

        return false;
    }

    void selectItem(SelectionHandle handle, int i) {
        dispatchToGroup(handle, findChildItem(i));
    }

    abstract Shape createShape();

    final int getSeriesCount() {
        return getGroup().segmentCount();
    }

    int getPointCount() {
        return childCount();
    }

    Appearance appearanceAt(int i) {
        return getShape(i).getAppearance();
    }

    int getTotalCount() {
        return getItemCount();
    }

    /**
     * The cast fails if the host is not an AbstractPlotGroup.
     */
    private final AbstractPlotGroup getGroup() {
        return (AbstractPlotGroup) getLayoutHost();
    }

    ChartItem getChildItem(int i) {
        return getChildAt(i);
    }

    ChartItem findChildItem(int i) {
        return getChildAt(i);
    }

    final BarDataLabel getElement(int i) {
        return (BarDataLabel) super.getItemAt(i);
    }

    final short quadrant(boolean useValueAxis) {
        return getGroup().quadrant(useValueAxis);
    }

    final Shape getShape(int i) {
        return (Shape) seriesItems.get2(i);
    }

    final int getItemCount() {
        return seriesItems.getSize();
    }

    final LayoutFlags getPlotArea() {
        return getTheme().getLayoutFlags();
    }

    final Vector3 getMaxCorner() {
        return getGroup().getMaxCorner();
    }

    final Vector3 getMinCorner() {
        return getGroup().getMinCorner();
    }

    void updateSeriesStates() {
        // Uses getChildItem(i) for each shape index, so the group needs at least as many children
        // as getTotalCount reports.
        int totalCount = getTotalCount();
        for (int i = 0; i < totalCount; i++) {
            SeriesView view = getChildItem(i).view;
            FormatHolder holder = view.getData();
            FillSettings fill = holder.getAxis();
            BorderStyle borderRec = holder.getBorder();
            FormatFlags flags = fill.getPatternAt(view.getLevel());
            boolean visible = view.isVisible();
            // The pattern's none or end flags hide a point only in compound models.
            boolean hidden = (flags.isNoneFlag() || flags.isEndFlag()) && model.isCompound();
            Appearance appearance = appearanceAt(i);
            appearance.setState(flags, visible, hidden, flags.getLeftFlag());
            appearance.setBorder(borderRec);
        }

    }

    final boolean isFixedLayout() {
        return getGroup().isVisibleState();
    }

    void syncItems() {
        int pointCount = getPointCount();
        int oldCount = getItemCount();
        // Existing shapes at lower indices are kept, and only new slots get createShape(); nothing
        // happens when the counts already match.
        if (oldCount != pointCount) {
            seriesItems.resize(pointCount, true);
            for (int i = oldCount; i < pointCount; i++)
                seriesItems.set(i, createShape());

        }
    }
}
