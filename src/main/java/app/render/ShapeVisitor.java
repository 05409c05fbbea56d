/*
 * Callbacks for a shape changing, a shape being removed, or content being added from storage
 * through a factory.
 */
package app.render;

import events.EventContext;

public interface ShapeVisitor {
    void onShapeChanged(EventContext context, Object key, CellContent shape);

    void onAddShape(EventContext context, Object key, CellStorage storage, ObjectFactory factory);

    void onShapeRemoved(EventContext context, Object key, CellContent shape);
}
