package com.mirafen;

import java.util.EventObject;

/**
 * Tells a ModifiedListener that the cells of a View were changed.
 */
public class ModifiedEvent extends EventObject
{
	/**
	 * Serialized form identifier; the class adds no fields to EventObject.
	 */
	public static final long serialVersionUID = 1L;

	public ModifiedEvent(View source)
	{
		super(source);
	}
}
