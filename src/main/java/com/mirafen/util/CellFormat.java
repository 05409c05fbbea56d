package com.mirafen.util;

public interface CellFormat
extends Matcher2
{

	/**
	 * Both generators share the static counter in IdGenerator, so their ids never repeat between
	 * them.
	 */
	static IdGenerator idGenerator = new IdGenerator ();

	static IdGenerator secondIdGenerator = new IdGenerator ();

	public static ShortValue shortValue0 = new ShortValue ((short) 0);

	public static ShortValue shortValue1 = new ShortValue ((short) 1);

	public static ShortValue shortValue2 = new ShortValue ((short) 2);

	public static ShortValue shortValue3 = new ShortValue ((short) 3);

	public static ShortValue shortValue4 = new ShortValue ((short) 4);

	public static ShortValue shortValue5 = new ShortValue ((short) 5);

	public static ShortValue shortValue6 = new ShortValue ((short) 6);

	public static ShortValue shortValue7 = new ShortValue ((short) 7);

	public static ShortValue shortValue8 = new ShortValue ((short) 8);

	public static ShortValue shortValue9 = new ShortValue ((short) 9);

	public static ShortValue shortValue10 = new ShortValue ((short) 10);

	public static ShortValue shortValue11 = new ShortValue ((short) 11);

	/**
	 * These fields are shared static instances. Interface fields are implicitly final, so the
	 * references are fixed, but the objects themselves are shared by every user.
	 */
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

	public abstract String getName ();

	public abstract String getKey ();

	public abstract ShortValue getStyleValue ()
	throws StyleUnits;

	public abstract CellContext getContext ();

	public abstract void setContext (CellContext cellContext);

	public abstract void setName (String string)
	throws FormatException;

	public abstract void setKey (String string)
	throws FormatException;

}
