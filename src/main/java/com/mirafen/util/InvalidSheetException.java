package com.mirafen.util;

/**
 * Thrown when a sheet index names no sheet of the workbook.
 */
public class InvalidSheetException extends CodeException
{
	public InvalidSheetException (short code)
	{
		super (code);
	}
}
