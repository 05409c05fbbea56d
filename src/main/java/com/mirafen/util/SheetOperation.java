/*
 * Declares, without implementing, an operation on a Handle parent within a Scope: it gets a range
 * and a position, applies or restores at that position, prepares, validates, evaluates (possibly
 * delayed), and creates a ChainedCell result.
 */
package com.mirafen.util;

public abstract class SheetOperation {
    public abstract TransientNode getRange(Handle aParent, Scope ctx);

    public abstract Handle2 getPosition(Handle aParent, Scope ctx);

    public abstract void applyTo(Copyable aRange, Handle2 ind, Scope ctx);

    public abstract void restore(Copyable aRange, Handle2 ind, Scope ctx);

    public abstract void prepare(Handle aParent);

    public abstract boolean isValid(Handle aParent, Scope ctx);

    public abstract void evaluate(Handle aParent, Handle2 ind, Scope ctx, boolean delayed);

    public abstract ChainedCell createResult(Handle2 aIndex);
}
