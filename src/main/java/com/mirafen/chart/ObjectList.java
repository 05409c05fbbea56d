package com.mirafen.chart;

/**
 * Keeps the selection items of a series group; initialize must run before any method that reads
 * owner.
 */
class ObjectList implements ChartItem2 {

    SeriesGroup owner;

    private com.mirafen.util.ObjectArrayList items;

    static Class itemClass;

    ObjectList() {
        // The item class is loaded lazily once and cached in a static field shared by all
        // instances.
        this.items = new com.mirafen.util.ObjectArrayList(itemClass == null ? (itemClass = DrawingObject.class) : itemClass);
    }

    private final int size() {
        return this.items.size();
    }

    final com.mirafen.util.ObjectArrayList getList() {
        return this.items;
    }

    private final DrawingObject itemAt(int index) {
        return (DrawingObject) this.items.getAt(index);
    }

    final void initialize(SeriesGroup owner) {
        this.owner = owner;
    }

    private PointStateSet pointStates() {
        return this.owner.model.getPlotInfo();
    }

    public final void delete() {
        this.pointStates().delete();
    }

    public final void fillPoints(int[] indexes) {
        this.owner.getIndexInto(indexes);
    }

    /**
     * Marks the series' own shapes (its group's selection marks), then walks the items from last
     * to first; an empty list adds no more to the region.
     */
    public final void visit(app.format.CellRegion region) {
        this.owner.onChange(region);
        int remaining = this.size();

        while (true) {
            int current = remaining--;
            if (current <= 0) {
                return;
            }

            SelectionHandle.drawAllHandles(region, this.itemAt(remaining));
        }
    }

    public final Object getTarget() {
        return this.pointStates();
    }

    public final short getType() {
        return 10;
    }

    /**
     * Shown while the owner group is: its shapes carry the handles, its labels too where shown.
     */
    public final boolean isDisplayed() {
        return this.owner.isVisible();
    }

    /**
     * A missing class is rethrown as an Error, so the list cannot be built without it.
     */
    private static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
