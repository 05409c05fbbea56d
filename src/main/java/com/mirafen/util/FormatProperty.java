package com.mirafen.util;

import java.util.Hashtable;

/**
 * One group of format properties of a GroupedFormat, such as its number format. Each property is
 * marked by a shared IdGenerator key of CellFormat; the group keeps which marks are on and reads its
 * thread context from the format it belongs to.
 */
public abstract class FormatProperty extends BaseValue implements Matcher2
{
    private final GroupedFormat parent;
    private Hashtable flags = new Hashtable();

    protected FormatProperty( GroupedFormat parent )
    {
        this.parent = parent;
    }

    protected FormatProperty( FormatProperty that, Scope scope )
    {
        this( that.parent );
    }

    public final ThreadContext getGroup()
    {
        return parent.getGroup();
    }

    public final void setFlag( IdGenerator key, boolean on )
    {
        // Hashtable rejects a null key with NullPointerException.
        flags.put( key, Boolean.valueOf( on ) );
    }

    /**
     * True when the key's mark is on.
     */
    public boolean matches( FormatSetter setter )
    {
        // A key never flagged counts as off. Unlike FormatObject, there is no all-keys default.
        return Boolean.TRUE.equals( flags.get( setter ) );
    }

    /**
     * The group is optional, and not in use, while none of its marks is on.
     */
    public boolean isOptional()
    {
        // Hashtable.contains checks the values, not the keys.
        return !flags.contains( Boolean.TRUE );
    }

    public final boolean isUsed()
    {
        return !isOptional();
    }

    /**
     * True when more than one mark is on, as when a format sets both its standard and local code.
     */
    public boolean isRepeatable()
    {
        int count = 0;
        for( java.util.Enumeration e = flags.elements(); e.hasMoreElements(); )
            if( e.nextElement() == Boolean.TRUE )
                count++;
        return count > 1;
    }

    public void reset()
    {
        flags.clear();
    }

    public void copy( Copyable source, Scope scope )
    {
        // Shallow clone of immutable Booleans; later flag changes on either side do not reach the
        // other.
        flags = (Hashtable) ( (FormatProperty) source ).flags.clone();
    }
}
