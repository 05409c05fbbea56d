/*
 * Declares a cell number format. It gives the value formatted with the format code and with the
 * local format code, reports its format category, and keeps a sample cell context. The code
 * setters throw FormatException for codes they reject. Every constant is a field of an interface,
 * so each is implicitly public, static and final, and one object is shared by all implementers.
 */
package com.mirafen.util;

public interface CellFormat
extends Matcher2
{

	/**
	 * Both generators draw from IdGenerator's single static counter, so FORMAT_FLAG and
	 * LOCAL_FORMAT_FLAG hand out numbers from one sequence, not two.
	 */
	static IdGenerator FORMAT_FLAG = new IdGenerator ();

	static IdGenerator LOCAL_FORMAT_FLAG = new IdGenerator ();

	/**
	 * The category codes run 0 through 11 in declaration order.
	 */
	public static ShortValue DECIMAL = new ShortValue ((short) 0);

	public static ShortValue CURRENCY = new ShortValue ((short) 1);

	public static ShortValue PERCENT = new ShortValue ((short) 2);

	public static ShortValue SCIENTIFIC = new ShortValue ((short) 3);

	public static ShortValue FRACTION = new ShortValue ((short) 4);

	public static ShortValue GENERAL = new ShortValue ((short) 5);

	public static ShortValue DATE = new ShortValue ((short) 6);

	public static ShortValue TIME = new ShortValue ((short) 7);

	public static ShortValue TEXT = new ShortValue ((short) 8);

	public static ShortValue shortValue9 = new ShortValue ((short) 9);

	public static ShortValue shortValue10 = new ShortValue ((short) 10);

	public static ShortValue shortValue11 = new ShortValue ((short) 11);

	public static Rect rect1 = new Rect ();

	public static Rect rect2 = new Rect ();

	public static Rect rect3 = new Rect ();

	public static Rect rect4 = new Rect ();

	public static Slot slot1 = new Slot ();

	public static Slot slot2 = new Slot ();

	public static Slot slot3 = new Slot ();

	public static Slot slot4 = new Slot ();

	public static Slot slot5 = new Slot ();

	public static Slot slot6 = new Slot ();

	public static Slot slot7 = new Slot ();

	public static Slot slot8 = new Slot ();

	public static Slot slot9 = new Slot ();

	public abstract String getFormattedValue ();

	public abstract String getLocalFormattedValue ();

	public abstract ShortValue getFormatType ()
	throws StyleUnits;

	public abstract CellContext getSampleValue ();

	public abstract void setSample (CellContext cellContext);

	public abstract void setFormatCode (String string)
	throws FormatException;

	public abstract void setLocalFormatCode (String string)
	throws FormatException;

}
