/*
 * Builds format tables and number-format sections for a thread context and cell position. It also
 * exposes indexed numeric and text values, their count, and a default code.
 */
package com.mirafen.util;

public interface FormatProvider
{

	public abstract FormatTable createFormat (ThreadContext group, int row, int column);

	public abstract NumberFormatSection createOperand (ThreadContext group, int row, int column);

	public abstract double valueAt (int index);

	public abstract String textAt (int index);

	public abstract int count ();

	public abstract int getDefaultCode ();

}
