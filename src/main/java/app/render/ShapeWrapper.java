/*
 * A ContainerBase over a canvas that holds a Rectangle2 created at construction.
 */
package app.render;

import app.format.Rectangle2;

class ShapeWrapper extends ContainerBase {
    private Rectangle2 stateCache;

    ShapeWrapper(Canvas canvas) {
        super(canvas);
        stateCache = new Rectangle2();
    }
}
