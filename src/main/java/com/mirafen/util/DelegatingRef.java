/*
 * Wraps a BaseValue and forwards release, flush and copy to it. copyWith copies the delegate and
 * lets the subclass turn that copy back into its own wrapper type through convert.
 */
package com.mirafen.util;

public abstract class DelegatingRef implements TransientNode
{
    private final BaseValue delegate;


    protected DelegatingRef( BaseValue delegate )
    {
        this.delegate = delegate;
    }


    private BaseValue getDelegate()
    {
        return delegate;
    }


    public TransientNode copyWith( Scope scope )
    {
        return (TransientNode) convert( delegate.copyWith( scope ) );
    }


    /**
     * Must return a TransientNode, because copyWith casts the converted value to one.
     */
    protected abstract Object convert( Object that );


    public void release2()
    {
        delegate.release2();
    }


    public void copy( Copyable source, Scope scope )
    {
        // The source must be another DelegatingRef, and its delegate rather than the wrapper is
        // passed on; a null source is forwarded as null.
        delegate.copy( source != null ? ( ( (DelegatingRef) source ).getDelegate() ) : null, scope );
    }


    public void flush2()
    {
        delegate.flush2();
    }
}
