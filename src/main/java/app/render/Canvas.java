/*
 * Ties a control to copied workbook content, a renderer and four slot objects held in a fixed
 * array, so their state can be committed and begun in one pass. Copies are made through the
 * scope-taking constructor. When the scope does not retain, copying into a canvas flushes it,
 * refreshes both slot phases and unbinds it afterwards. Shapes released to the canvas either go
 * back to the renderer or join a linked list headed by head.
 */
package app.render;

import report.BaseControl;
import format.DrawSurface;
import app.format.RectDouble;
import format.Style;

/**
 * Control holding drawing content, a renderer and four slots whose state
 * is refreshed together.
 */
public class Canvas extends BaseControl
        implements Resettable, OperandCombiner, ChartSeriesCopier, CellHolder {

    /**
     * Field initializers have already run when this body executes, so the four slot fields exist
     * and can be gathered into the array; content and renderer are taken from the source and
     * duplicated for the given scope.
     */
    protected Canvas( Canvas source, com.mirafen.util.Scope scope ) {
        super( source, scope);
        retain = scope.isRetaining();
        // This order fixes the index each slot has in refreshSlots and updateSlots.
        slots = new Slot[] { listener, events, focus, hits };
        content = (WorkbookState) IndexedNode.duplicateOf( source.content, scope);
        renderer = (Renderer) source.renderer.cloneFor( scope);
    }

    final protected com.mirafen.util.TransientNode duplicate( com.mirafen.util.Scope scope ) {
        return new Canvas( this, scope);
    }

    protected final void copyFrom( com.mirafen.util.BaseValue src, com.mirafen.util.Scope scope ){
        Canvas other = (Canvas) src;
        content = (WorkbookState) IndexedNode.copyOf( other.content,
                scope);

        renderer.copyFrom((com.mirafen.util.BaseValue) other.renderer, scope);

        // When the scope was not retaining at construction, the canvas releases its resources
        // right after taking the other canvas's state.
        if (!retain)
            releaseResources();
    }

    final public void destroy() {
        // Detaches this canvas as a listener before the base teardown; the step is skipped when no
        // content is set.
        if (content != null)
            content.removeListener((OperandCombiner) this);

        super.destroy();
    }

    public final RenderState getRenderState(){
        return renderer.getState();
    }

    /**
     * Commits all four slots first, then refreshes the renderer's state; a null render state skips
     * that step.
     */
    public final void refreshSlots() {
        for (int i = 0; i < 4; i++)
            slots[i].commitState();

        RenderState ctx = getRenderState();
        if (ctx != null)
            ctx.refresh();
    }

    public final void updateSlots(){
        for (int i = 0; i < 4; i++)
            slots[i].beginState();
    }

    /**
     * Marks the canvas dirty before the commit and begin passes, so the refresh runs on a canvas
     * flagged as changed.
     */
    public final void onLoad() {
        markDirty();
        refreshSlots();
        updateSlots();
    }

    private void releaseResources() {

        flush();
        markDirty();
        refreshSlots();
        updateSlots();
        unbind();

    }

    private final void markDirty() {
        dirty = true;
    }

    /**
     * Shapes whose renderer kind is 2 go back to the renderer. Any other shape is pushed onto the
     * front of the head list, and the old head is linked back to it; tail is not touched.
     */
    private final void releaseShape( ShapeState g ) {

        if (g.getRenderer().kind == 2)
            renderer.release( g );
        else {
            g.setNext( head );
            if (g.getNext() != null)
                g.getNext().setPrevious( g );

            head = g;
        }

    }

    DrawSurface canvas = null;
    boolean active = false;
    /**
     * Fixed at construction from the scope; copyFrom reads it to decide whether to release
     * resources.
     */
    final boolean retain;

    int pending = 0;

    private Slot[] slots = new Slot[4];
    boolean dirty = true;
    WorkbookState content;
    final Renderer renderer;

    public ShapeState head = null;
    public ShapeState tail = null;

    PropertyHolder listener = new PropertyHolder( this);
    GradientSpec events = new GradientSpec( this);
    FocusHandler focus = new FocusHandler( this );
    ConditionFormatImpl hits = new ConditionFormatImpl( this);

    RectDouble layout = new RectDouble();
    Style style = new Style();
}
