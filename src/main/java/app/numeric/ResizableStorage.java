/*
 * Storage contract for GrowableIndexSet: toArray exposes the backing array, resize replaces it,
 * and length reports its capacity.
 */
package app.numeric;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;

public abstract class ResizableStorage extends BaseValue {
    protected abstract Object toArray();

    protected abstract void resize(int size);

    public abstract int length();

    public ResizableStorage() {
    }

    /**
     * Both arguments are ignored; copying is left to subclasses.
     */
    public ResizableStorage(ResizableStorage source, Scope scopeParam) {
    }
}
