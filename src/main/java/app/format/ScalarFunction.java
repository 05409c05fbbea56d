/*
 * An abstract cell value that reports its argument count and volatility. Its copyWith throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

/**
 * Cell value function.
 */
public abstract class ScalarFunction extends BaseValue {
    public TransientNode copyWith(Scope scope) {
        throw new UnsupportedOperationException();
    }

    public abstract int arity();

    public abstract boolean isVolatile();
}
