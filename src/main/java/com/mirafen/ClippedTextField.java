/*
 * Text field with an etched border that can paint only the part lying inside a separate clip
 * rectangle. It also tracks its own focus state from focus events and caches its preferred size.
 * setBoundsWithClip sets the bounds and the clip in the parent's coordinates, and paint converts
 * the clip into the field's own coordinates.
 */
package com.mirafen;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

public class ClippedTextField extends JTextField implements FocusAware, EditControl
{
	public static final long serialVersionUID = 1L;
	private transient boolean focused;
	private boolean etchedBorder;
	private transient Dimension preferredSize;
	private transient Rectangle clipBounds;

	public ClippedTextField()
	{
		clipBounds = new Rectangle();
		etchedBorder = true;
		setBorder(BorderFactory.createEtchedBorder());
	}

	public ClippedTextField(ClippedTextField field)
	{
		this();
		// Shares the other field's document, so edits show in both fields.
		setDocument(field.getDocument());
	}

	public final char charAt(int offset)
	{
		// Returns '\0' when offset is outside the document.
		char c = '\0';
		try
		{
			c = getDocument().getText(offset, 1).charAt(0);
		}
		catch (BadLocationException bex)
		{
		}
		return c;
	}
	
	public final void destroy()
	{
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public final Dimension getPreferredSize()
	{
		// Computed once and kept, so later changes to the text or font do not alter it.
		if (preferredSize == null)
		{
			preferredSize = super.getPreferredSize();
		}
		return preferredSize;
	}

	public final boolean isFocus()
	{
		return focused;
	}

	public final boolean isManagingFocus()
	{
		return true;
	}

	public final void paint(Graphics gfx)
	{
		Shape clip = null;
		// Clips only when a non-empty clip is set and the field lies partly outside it; a clip at
		// (10,10) with the field at (0,0) clips from (10,10) locally.
		if (clipBounds.width != 0 && clipBounds.height != 0)
		{
			Rectangle rect = getBounds();
			if (rect.intersects(clipBounds) && !(rect.intersection(clipBounds)).equals(rect))
			{
				clip = gfx.getClip();
				gfx.setClip(clipBounds.x - rect.x, clipBounds.y - rect.y, clipBounds.width, clipBounds.height);
			}
		}
		super.paint(gfx);
		if (clip != null)
		{
			// Restores the caller's clip after painting.
			gfx.setClip(clip);
		}
	}

	protected final void processEvent(AWTEvent evt)
	{
		switch (evt.getID())
		{
			case FocusEvent.FOCUS_GAINED:
				focused = true;
				break;
			case FocusEvent.FOCUS_LOST:
				focused = false;
				break;
		}
		super.processEvent(evt);
	}

	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#replaceSelection(java.lang.String)
	 */
	public final void replaceSelection(String content)
	{
		super.replaceSelection(content);
		// Leaves the caret after the inserted text.
		setCaretPosition(getSelectionEnd());
	}

	public final void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		clipBounds.setBounds(cx, cy, cw, ch);
		setBounds(x, y, w, h);
	}

	public final void setContent(String text)
	{
		// Skips setText when the text is unchanged, which avoids replacing the document content
		// and firing its events.
		if (!getText().equals(text))
		{
			setText(text);
		}
	}

	public final void setCreateEtchedBorder(boolean drawBorder)
	{
		etchedBorder = drawBorder;
	}

	public final boolean getCreateEtchedBorder()
	{
		return etchedBorder;
	}
}
