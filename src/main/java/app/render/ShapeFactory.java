/*
 * Produces a new CellRegistry for the given thread context whenever CachedValue asks for one.
 */
package app.render;

import com.mirafen.util.CachedValue;
import com.mirafen.util.ThreadContext;

class ShapeFactory extends CachedValue {
    protected final Object create(ThreadContext context) {
        return new CellRegistry(context, null);
    }
}
