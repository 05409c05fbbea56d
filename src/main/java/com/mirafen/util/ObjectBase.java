/*
 * Default ChainedCell node that routes wrapping, flag checks, attaching, copying and clearing
 * through inherited helpers, passing the one shared DefaultDelegate each time. That delegate calls
 * back into the protected hooks declared here, so subclasses change behaviour by overriding hooks
 * rather than the final public methods. isBlocked lets a subclass stop copying for a scope:
 * copyWith then returns this object itself, and copy from a blocked source does nothing.
 */
package com.mirafen.util;

public class ObjectBase extends ChainedCell implements Container2
{
    /**
     * Has no fields and is shared by every instance; its methods only cast and forward back to the
     * hooks of this class.
     */
    private static SheetOperation defaultDelegate = new DefaultDelegate();

    public ObjectBase()
    {}

    protected ObjectBase( ObjectBase that, Scope scope )
    {
        super( that, scope );
        // After the superclass copy, the source attaches the new copy to itself with topLevel
        // false.
        that.attachIfNeeded( this, scope, false );
    }

    public Handle wrapFor( Scope scope )
    {
        return wrapWith( this, scope, defaultDelegate );
    }


    public final boolean isFlagged( Scope scope )
    {
        return ( checkWith( this, scope, defaultDelegate ) );
    }


    public final void attachTo( Handle handle, Scope scope )
    {
        attachIfNeeded( handle, scope, true );
    }


    protected final void attachIfNeeded( Handle handle, Scope scope, boolean topLevel )
    {
        // A null handle is skipped only when this object is blocked for the scope; otherwise it is
        // passed on to attachWith.
        if( handle == null && this.isBlocked( scope ) )
        {
            return;
        }
        attachWith( this, (Handle2) handle, scope, topLevel, defaultDelegate );
    }

    protected TransientNode createCopy( Scope scope )
    {
        // Calls the superclass copyWith directly, bypassing the final override below, so the
        // delegate gets a plain copy without re-entering isBlocked or the delegate.
        return super.copyWith( scope );
    }

    public final TransientNode copyWith( Scope scope )
    {
        // A blocked object stands for itself in the scope instead of being duplicated.
        return this.isBlocked( scope ) ? (TransientNode) this : duplicateWith( this, scope, defaultDelegate );
    }


    public final void clearValue()
    {
        clearWith( this, defaultDelegate );
    }


    public final void copy( Copyable source, Scope scope )
    {
        ObjectBase that = (ObjectBase) source;
        // Copying from a blocked source is skipped, leaving this object unchanged.
        if( !that.isBlocked( scope ) )
        {
            copy( that, this, that, scope, defaultDelegate );
        }
    }


    public final Handle attach( Handle handle, Scope scope )
    {
        return attachChildWith( this, handle, scope, defaultDelegate );
    }


    protected void onAttach( Handle handle, Scope scope, boolean topLevel )
    {}


    protected boolean isBlocked( Scope scope )
    {
        return false;
    }


    protected void applyTo( Copyable source, Scope scope )
    {}


    public void reset()
    {}


    protected void touchBase()
    {
        // Calls the ChainedCell clearValue directly, because this class's own clearValue goes back
        // through the delegate.
        super.clearValue();
    }


    protected void copyFrom( Copyable source, Scope scope )
    {
        // Calls the superclass copy directly, because this class's own copy goes back through the
        // delegate.
        super.copy( source, scope );
    }


    protected boolean canDelete( Scope scope )
    {
        // By default nothing can be deleted and no target is resolved; subclasses override these
        // hooks.
        return false;
    }


    protected Handle2 resolveTarget( Scope scope )
    {
        return null;
    }


    public Handle getChildCell()
    {
        return null;
    }

}
