package com.mirafen;

import java.util.EventObject;

/**
 * An edit of a View's active cell and its text. A start or end edit listener may cancel it: the
 * edit does not start, or its text is not written.
 */
public class EditEvent extends EventObject
{
	public static final long serialVersionUID = 1L;
	private final String text;
	private boolean cancelled;

	public EditEvent(View source, String text)
	{
		super(source);
		this.text = text;
	}

	public final String getText()
	{
		return text;
	}

	public final void cancel()
	{
		// Once set, the flag is never cleared, so one listener's cancel holds for the later ones.
		cancelled = true;
	}

	public final boolean isCancelled()
	{
		return cancelled;
	}
}
