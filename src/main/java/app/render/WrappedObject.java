/*
 * An edit handle over a LayoutBox that also keeps that box as its source.
 */
package app.render;

public class WrappedObject extends EditHandleImpl implements RecordMarker {
    private final LayoutBox source;

    public WrappedObject(LayoutBox box) {
        super(box);
        source = box;
    }
}
