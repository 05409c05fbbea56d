package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A format's marks, as its owner reads them back: a number format with a record has both its
 * format marks set; marks turned off keep their keys defined until the owner undefines them all.
 */
class FormatMarksTest
{
    @Test
    void marksFollowTheRecordAndTheOwner()
    {
        // A supplier that returns null is enough here. A new formatter is optional and has no
        // defined format mark.
        NumberFormatter format = new NumberFormatter( () -> null );
        assertTrue( format.isOptional() );
        assertFalse( format.isDefined( CellFormat.FORMAT_FLAG ) );

        format.setFormatInfo( new CellRecord( 0, false ) );
        assertTrue( format.matches( CellFormat.FORMAT_FLAG ) && format.isSet( CellFormat.LOCAL_FORMAT_FLAG ) );
        assertTrue( format.isRepeatable() );

        // Clearing the record unsets the format mark but leaves it defined.
        format.setFormatInfo( null );
        assertFalse( format.isSet( CellFormat.FORMAT_FLAG ) );
        assertTrue( format.isDefined( CellFormat.FORMAT_FLAG ) );

        format.setUsed( true );
        assertTrue( format.isSet( CellFormat.LOCAL_FORMAT_FLAG ) );
        // Only setDefined(false) undefines the marks; setUsed(false) then clears the use.
        format.setDefined( false );
        format.setUsed( false );
        assertFalse( format.isDefined( CellFormat.FORMAT_FLAG ) || format.isUsed() );
    }
}
