/*
 * Maps the generic SheetOperation callbacks onto ObjectBase. Each method casts its handle or
 * target to ObjectBase and forwards to the matching protected hook, such as createCopy, onAttach,
 * applyTo, canDelete, resolveTarget, copyFrom or touchBase. Subclasses of ObjectBase therefore
 * change these steps by overriding the hooks. Any argument that is not an ObjectBase throws
 * ClassCastException at the cast.
 */
package com.mirafen.util;

class DefaultDelegate extends SheetOperation
{
    public final TransientNode getRange(Handle handle, Scope scope) {
        return ((ObjectBase) handle).createCopy(scope);
    }

    public final void evaluate(Handle handle, Handle2 target, Scope scope, boolean topLevel) {
        ((ObjectBase) handle).onAttach(target, scope, topLevel);
    }

    public final void applyTo(Copyable source, Handle2 target, Scope scope) {
        ((ObjectBase) target).applyTo(source, scope);
    }

    /**
     * No new object is built: the target itself serves as the result.
     */
    public final ChainedCell createResult(Handle2 target) {
        return (ObjectBase) target;
    }

    public final boolean isValid(Handle handle, Scope scope) {
        return ((ObjectBase) handle).canDelete(scope);
    }

    public final Handle2 getPosition(Handle handle, Scope scope) {
        return ((ObjectBase) handle).resolveTarget(scope);
    }

    public final void restore(Copyable source, Handle2 target, Scope scope) {
        ((ObjectBase) target).copyFrom(source, scope);
    }

    public final void prepare(Handle handle) {
        ((ObjectBase) handle).touchBase();
    }
}
