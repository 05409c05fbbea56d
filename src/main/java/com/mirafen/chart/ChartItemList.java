package com.mirafen.chart;

/**
 * ChartItemList holds the rectangles that make up a chart item, internal use only.
 *
 */
class ChartItemList implements ChartItem2 {

    /**
     * the format holder.
     */
    private FormatHolder holder;

    /**
     * the owning series layout.
     */
    private SeriesLayout label;

    /**
     * the type.
     */
    private short type;

    /**
     * the rectangle list.
     */
    private com.mirafen.util.ObjectArrayList list;

    /**
     * the rectangle class.
     */
    static Class rectangleClass;

    /**
     * Construct the chart item list with the specified layout and type.
     *
     * @param d the owning series layout.
     * @param type the chart type.
     */
    ChartItemList(SeriesLayout d, short type) {
        // The element class is looked up by name on first use and cached in the static field, so
        // later lists skip the lookup. A missing class surfaces as NoClassDefFoundError.
        label = d;
        this.type = type;
        list = new com.mirafen.util.ObjectArrayList((rectangleClass == null ?
                (rectangleClass = app.format.Rectangle2.class) : rectangleClass));
    }

    /**
     * Add a rectangle to the list with specified x,y,w,h.
     *
     * @param x the x value.
     * @param y the y value.
     * @param w the w value.
     * @param h the h vallue.
     * @return the added rectangle.
     */
    final app.format.Rectangle2 addItem(int x, int y, int w, int h) {
        // Grows the list by one and then fills the new last slot. setCount creates an element only
        // where the slot is null, so a reused slot keeps its old object and gets overwritten here.
        int count = count();
        setCount(count + 1);
        app.format.Rectangle2 t = getItem(count);
        t.setBounds(x, y, w, h);
        return t;
    }

    /**
     * Flush the chart list.
     */
    public final void clear() {
        list.flush2();
    }

    /**
     * Draws the rectangles on the canvas, or hit-tests them when no canvas is
     * given.
     *
     * @param canvas the canvas to be rendered, or null.
     * @param rd the hit test.
     */
    final void render(app.format.Canvas canvas, SelectionHandle rd) {
        // There are three modes. With a canvas, every rectangle is drawn. With no canvas and an
        // idle hit test, the list registers itself as a target. Otherwise, the first rectangle
        // holding the start point makes this the target and the scan stops.
        if (canvas != null) {
            canvas.setStroke(holder.getAxis().getPattern());
            canvas.setPen(holder.getBorder());
            int count = count();
            for (int i = 0; i < count; ++i) {
                app.format.Rectangle2 t = getItem(i);
                ChartCanvas.drawBounds(canvas, t, true);
            }
        } else if (rd.isIdle()) {
            rd.hitTest(this);
        } else {
            int count = count();
            for (int i = 0; i < count; ++i) {
                app.format.Rectangle2 t = getItem(i);
                if (t.containsPoint(rd.owner, rd.anchorX)) {
                    rd.setTarget(this);
                    break;
                }
            }
        }
    }

    private final int count() {
        return list.size();
    }

    private final app.format.Rectangle2 getItem(int index) {
        return (app.format.Rectangle2) list.getAt(index);
    }

    /**
     * Replacing the holder also empties the list. getTarget and delete rely on the holder being
     * set here first.
     */
    final void setOwner(FormatHolder holder) {
        this.holder = holder;
        setCount(0);
    }

    final void reset() {
        setCount(0);
    }

    /**
     * Shrinking only resizes. Growing creates an element for each null slot from the old count up
     * to the new size.
     */
    private void setCount(int size) {
        int count = count();
        if (count != size) {
            list.resize(size, false);
            for (int i = count; i < size; ++i) {
                if (list.getAt(i) == null) {
                    list.set(i, new app.format.Rectangle2());
                }
            }
        }
    }

    private boolean isFlagged() {
        return (type == 17);
    }

    public final void delete() {
        holder.delete();
    }

    public final void fillPoints(int[] arg0) {
    }

    public final void visit(app.format.CellRegion region) {
        // Walks the rectangles from last to first, marking the centre of each.
        for (int i = count(); --i >= 0; ) {
            SelectionHandle.drawCenter(region, getItem(i));
        }
    }

    /**
     * Returns the target object of chart list.
     *
     * @return target object.
     */
    public final Object getTarget() {
        return this.holder;
    }

    /**
     * Returns the type of the chart list.
     *
     * @return the type.
     */
    public final short getType() {
        return this.type;
    }

    public final boolean isDisplayed() {
        return label.getModel().isDisplayed();
    }

    private static final Class loadClass(String loader) {
        try {
            return Class.forName(loader);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
