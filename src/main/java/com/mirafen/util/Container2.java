/*
 * Extends Handle2 with a child-cell lookup, scoped attachment, a scoped flag check and scoped
 * wrapping into a Handle.
 */
package com.mirafen.util;

public interface Container2 extends Handle2
{
    Handle getChildCell();
    Handle attach( Handle handle, Scope scope );
    boolean isFlagged( Scope scope );
    Handle wrapFor( Scope scope );
}
