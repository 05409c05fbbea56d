package com.mirafen;

import java.util.EventObject;

/**
 * The drawing object that was added to or removed from a View's sheet.
 */
public class ObjectEvent extends EventObject
{
	public static final long serialVersionUID = 1L;
	/**
	 * Whether it was added or removed is told by the listener method called.
	 */
	private final GRObject object;

	public ObjectEvent(View source, GRObject object)
	{
		super(source);
		this.object = object;
	}

	public final GRObject getObject()
	{
		return object;
	}
}
