/*
 * Holds a parsed number-format record and an optional sample value for a cell whose group is a
 * ThreadContext. A format code is parsed into a new CellRecord and installed through
 * setFormatInfo, which also sets or clears both format flags. Reading the code back emits the
 * stored record as text. The public get and set methods take the group's reentrant lock around the
 * work and pass the group's format table along. The local and non-local variants perform the same
 * steps, except that setFormatCode rejects null.
 */
package com.mirafen.util;

public class NumberFormatter extends FormatObject implements CellFormat
{
    /**
     * Null means no format is set: getFormatType then reports DECIMAL and formatValue returns an
     * empty string.
     */
    private CellRecord info;
    private CellContext sample;

    protected NumberFormatter( NumberFormatter that, Scope scope )
    {
        super( that, scope );
    }

    public NumberFormatter( GroupedFormat parent )
    {
        super( parent );
    }

    public ShortValue getFormatType() throws StyleUnits
    {
        if( info != null )
        {
            // Maps the record's numeric type through formatTypeFor, which throws StyleUnits for
            // any value outside 0-8.
            return this.formatTypeFor( info.getType() );
        }
        return CellFormat.DECIMAL;
    }


    public void checkSpec( FormatSetter setter ) throws StyleUnits
    {
        // Only IdGenerator setters are accepted; any other setter, including null, throws
        // StyleUnits.
        if( !( setter instanceof IdGenerator ) )
            throw new StyleUnits();
    }


    public void setFormatInfo( CellRecord info )
    {
        this.info = info;

        // Both flags follow whether a record is present, so passing null clears them.
        setChanged( CellFormat.FORMAT_FLAG, info != null );
        setChanged( CellFormat.LOCAL_FORMAT_FLAG, info != null );
    }


    public final void setFormatInfoRaw( CellRecord info )
    {
        // Stores the record without touching the change flags, unlike setFormatInfo.
        this.info = info;
    }


    public void setSample( CellContext sample )
    {
        this.sample = sample;
    }


    // ***************************************************************
    //  Formatting operations
    // ***************************************************************
    public final String formatValue( FormatTable handle )
    {
        // Yields an empty string when no record is set; 768 is passed to emit, the same value that
        // parseFormatCode passes to parse.
        CharBuffer buffer = new CharBuffer();
        if( info != null )
        {
            info.emit( getGroup(), 768, buffer );
        }
        return buffer.toString();
    }


    public final CellRecord getFormatInfo()
    {
        return info;
    }


    public String getFormattedValue()
    {
        // Formatting runs while holding the group's reentrant lock, and the group's format table
        // is passed as the handle.
        ThreadContext group = getGroup();
        group.lock();
        String result = formatValue( group.getLock() );
        group.unlock();

        return result;
    }


    public String getLocalFormattedValue()
    {
        ThreadContext group = getGroup();
        group.lock();
        String result = formatValue( group.getLock() );
        group.unlock();

        return result;
    }


    public void setFormatCode( String arg ) throws FormatException
    {
        // Null is rejected here, before locking; setLocalFormatCode has no such check and hands
        // the argument straight to the parser.
        if( arg == null )
            throw new FormatException();
        ThreadContext group = getGroup();
        group.lock();
        try
        {
            parseFormatCode( arg, group.getLock() );
        }
        finally
        {
            group.unlock();
        }
    }


    public void setLocalFormatCode( String arg ) throws FormatException
    {
        ThreadContext group = getGroup();
        group.lock();
        try
        {
            parseFormatCode( arg, group.getLock() );
        }
        finally
        {
            group.unlock();
        }
    }


    public final void parseFormatCode( String fmt, FormatTable handle ) throws FormatException
    {
        // The record is built on its own and installed only after a successful parse, so a bad
        // code throws FormatException and leaves the current format unchanged.
        CellRecord info = new CellRecord( 0, false );
        ThreadContext group = getGroup();
        // The scanner comes from the group's pool and is handed back with release once parsing
        // succeeds.
        CharScanner qc = group.obtainText( fmt );
        int[] errorOffset = new int[ 1 ];
        if( !info.parse( qc, 768 ) )
            throw new FormatException();

        group.release( qc );
        // Because the record is non-null, this also sets both format flags.
        setFormatInfo( info );
    }


    public CellContext getSampleValue()
    {
        return sample;
    }


    public final String toString()
    {
        // Any exception from the superclass toString is swallowed, and null is returned instead.
        try
        {
            return super.toString();
        }
        catch( Exception ex )
        {}
        return null;
    }


    final protected ShortValue formatTypeFor( short record ) throws StyleUnits
    {
        // Example: a record type of 2 yields PERCENT; 9 or a negative value throws StyleUnits.
        switch( record )
        {
            case 0:
                return CellFormat.DECIMAL;

            case 1:
                return CellFormat.CURRENCY;

            case 2:
                return CellFormat.PERCENT;

            case 3:
                return CellFormat.SCIENTIFIC;

            case 4:
                return CellFormat.FRACTION;

            case 5:
                return CellFormat.GENERAL;

            case 6:
                return CellFormat.DATE;

            case 7:
                return CellFormat.TIME;

            case 8:
                return CellFormat.TEXT;

            default:
                throw new StyleUnits();
        }
    }


    public TransientNode copyWith( Scope scope )
    {
        return new NumberFormatter( this, scope );
    }


    public void copy( Copyable source, Scope scope )
    {
        // Throws ClassCastException for a source that is not a NumberFormatter. The record
        // reference is shared rather than cloned, and the sample is not copied.
        NumberFormatter that = (NumberFormatter) source;

        this.info = that.info;

        super.copy( source, scope );
    }
}
