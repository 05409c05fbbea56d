package com.mirafen;

import java.awt.Rectangle;

/**
 * A text field that edits a cell's text (ClippedTextField): the editor (CellEditor) works on its
 * text and selection, the clipboard commands on its selection, and the controller hears when its
 * text changes.
 */
public interface EditControl
{
	String getText();

	int getSelectionStart();

	int getSelectionEnd();

	/**
	 * start and end are character offsets into getText().
	 */
	void select(int start, int end);

	void replaceSelection(String content);

	void setCaretPosition(int position);

	void requestFocus();

	Rectangle getBounds();

	void copy();

	void cut();

	void paste();

	boolean isShowing();

	char charAt(int offset);

	/**
	 * Unlike replaceSelection, this sets the whole text.
	 */
	void setContent(String text);

	boolean isFocus();

	void setCreateEtchedBorder(boolean drawBorder);

	java.awt.Dimension getPreferredSize();

	void setBounds(int x, int y, int width, int height);
}
