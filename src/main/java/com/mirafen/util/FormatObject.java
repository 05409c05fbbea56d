package com.mirafen.util;

import app.format.Palette;
import app.format.PaletteProvider;
import java.util.Hashtable;

/**
 * Base of the format objects: a number, line, marker or label format that belongs to an owner.
 * Each property is marked by a shared FormatSetter key; a key once set counts as defined, and as
 * set while its mark is on. A format whose values come from several sources keeps a key defined but
 * turns its mark off where the sources disagree. The owner may also mark all keys at once.
 */
public abstract class FormatObject extends BaseValue implements Matcher2
{
    protected final GroupedFormat owner;
    /**
     * Keys map to Boolean.TRUE or FALSE as made by Boolean.valueOf. The == tests in isRepeatable
     * rely on these canonical instances.
     */
    private Hashtable marks = new Hashtable();
    private boolean allUsed;
    private boolean allDefined;

    protected FormatObject( GroupedFormat owner )
    {
        this.owner = owner;
    }

    protected FormatObject( FormatObject that, Scope scope )
    {
        // Only the owner is taken; the marks and flags start empty until copy() fills them.
        this( that.owner );
    }

    public final ThreadContext getGroup()
    {
        return owner.getGroup();
    }

    /**
     * The palette of an owner that has one, for the formats that keep colors.
     */
    public final Palette getPalette()
    {
        // Throws ClassCastException when the owner is not a PaletteProvider.
        return ( (PaletteProvider) owner ).getPalette();
    }

    /**
     * A stored color is a palette index 0..85 or an rgb value with its alpha bits set; this gives
     * the color itself.
     */
    public final int resolveColor( int color )
    {
        return Palette.isValidIndex( color ) ? getPalette().getColor( color ) : color;
    }

    /**
     * Throws StyleUnits for a key that is not one of this format's.
     */
    public abstract void checkSpec( FormatSetter key ) throws StyleUnits;

    public final void setChanged( FormatSetter key, boolean on )
    {
        // Unchecked: use this only for keys known to be this format's. An explicit mark overrides
        // the allUsed default in isSet.
        marks.put( key, Boolean.valueOf( on ) );
    }

    /**
     * The checked form, for keys that come from outside the format.
     */
    public final void setUsed( FormatSetter key, boolean on ) throws StyleUnits
    {
        checkSpec( key );
        setChanged( key, on );
    }

    public final boolean isSet( FormatSetter key )
    {
        Boolean mark = (Boolean) marks.get( key );
        // A key with no explicit mark follows the all-keys default.
        return mark != null ? mark.booleanValue() : allUsed;
    }

    public final boolean isDefined( FormatSetter key )
    {
        return allDefined || marks.containsKey( key );
    }

    /**
     * Turns every mark on or off, those of keys not yet set included.
     */
    public final void setUsed( boolean on )
    {
        for( java.util.Enumeration e = marks.keys(); e.hasMoreElements(); )
            marks.put( e.nextElement(), Boolean.valueOf( on ) );
        allUsed = on;
    }

    /**
     * All keys count as defined, or none does: then every key is unset again.
     */
    public final void setDefined( boolean on )
    {
        if( !on )
            marks.clear();
        allDefined = on;
    }

    public final boolean isDefined()
    {
        return allDefined || !marks.isEmpty();
    }

    public boolean matches( FormatSetter key )
    {
        return isSet( key );
    }

    /**
     * The format is optional, and not in use, while none of its marks is on.
     */
    public boolean isOptional()
    {
        // Hashtable.contains looks at values, so this asks whether any mark is TRUE.
        return !allUsed && !marks.contains( Boolean.TRUE );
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
        for( java.util.Enumeration e = marks.elements(); e.hasMoreElements(); )
            if( e.nextElement() == Boolean.TRUE )
                count++;
        // Only explicit marks are counted; allUsed alone does not make a format repeatable.
        return count > 1;
    }

    public void reset()
    {
        marks.clear();
        allUsed = false;
        allDefined = false;
    }

    public void copy( Copyable source, Scope scope )
    {
        FormatObject that = (FormatObject) source;
        // A shallow clone is enough because the Boolean values are immutable. The two formats'
        // marks then change apart from each other.
        marks = (Hashtable) that.marks.clone();
        allUsed = that.allUsed;
        allDefined = that.allDefined;
    }
}
