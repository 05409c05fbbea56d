package app.render;

/**
 * The wrapper of one sheet drawing: the handle the program holds it by.
 */
public class ViewAdapter implements ViewAccess {

    /**
     * The drawing this wrapper stands for; it is fixed for the wrapper's life.
     */
    protected final PaintOptions drawing;

    public ViewAdapter( PaintOptions drawing ) {
        this.drawing = drawing;
    }
}
