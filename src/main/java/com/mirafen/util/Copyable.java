/*
 * Value contract for clearing, comparing, duplicating into a scope and testing for emptiness.
 */
package com.mirafen.util;

public interface Copyable
{
    void clearValue();
    boolean equalsValue( Copyable that );
    int compareValue( Copyable that );
    int compareWith( Copyable that, ItemState state );
    Copyable duplicate2( Scope scope );
    boolean isEmpty();
}
