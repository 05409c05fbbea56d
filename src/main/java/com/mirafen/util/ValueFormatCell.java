/*
 * Base for cells whose number format lives in a NumberFormatter supplied by the subclass through
 * getNumberFormat. Each value-format getter and setter fetches that formatter and forwards to it,
 * so the subclass must return a non-null formatter before these methods are used.
 */
package com.mirafen.util;

public abstract class ValueFormatCell extends ObjectBase
{
    protected ValueFormatCell()
    {}

    public short getValueFormatType() {
        // Any CodeException raised while reading the type is reported as type 0.
        try
        {
            return this.getNumberFormat().getFormatType().value;
        }
        catch (CodeException ex)
        {
            return 0;
        }
    }

    public CellContext getValueFormatSampleValue() {
        return this.getNumberFormat().getSampleValue();
    }

    protected void copyFrom( Copyable source, Scope scope ) {
        super.copyFrom( source, scope );
    }

    protected abstract NumberFormatter getNumberFormat();

    public void setValueFormatLocal( String arg ) throws CodeException
    {
        // Any exception from the formatter, including FormatException or a runtime failure, is
        // wrapped in a CodeException.
        try
        {
            getNumberFormat().setLocalFormatCode( arg );
        }
        catch (Exception ex)
        {
            throw new CodeException( ex );
        }
    }

    public void setValueFormat( String arg ) throws FormatException
    {
        // Unlike the local variant, FormatException propagates unwrapped, and the formatter
        // rejects a null code.
        getNumberFormat().setFormatCode( arg );
    }

    public String getValueFormatLocal()
    {
        return( getNumberFormat().getLocalFormattedValue() );
    }

    public String getValueFormat()
    {
        return( getNumberFormat().getFormattedValue() );
    }

    public final CellRecord getFormatData()
    {
        return getNumberFormat().getFormatInfo();
    }

    public final void setSampleValue( CellContext cb )
    {
        getNumberFormat().setSample( cb );
    }

    public String toString()
    {
        return super.toString();
    }
}
