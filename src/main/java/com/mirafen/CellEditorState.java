package com.mirafen;

/**
 * Holds the in-progress cell edit: which editor is active, its saved text and selection, and the
 * anchor cell.
 */
class CellEditorState extends com.mirafen.util.BaseValue
	{
	boolean textChanged;

	boolean editing;
	boolean selecting;
	boolean formulaMode;

	EditBuffer editorBuffer;

	CellTextField inlineEditor;
	CellTextField popupEditor;

	CellTextField activeEditor;

	int editStart;
	int editEnd;

	int anchorRow;
	int anchorCol;

	CellEditor owner;

	boolean marked[];
	
	int markCount;

	com.mirafen.util.CharBuffer editText;

	CellEditorState(CellEditor owner)
		{
		this.owner = owner;

		editorBuffer = new EditBuffer(owner.getBookState());
		editText = new com.mirafen.util.CharBuffer();
		}

	// remember the text and selection of the visible editor
	final void saveEditorText()
		{
		// Saves only while the active editor is on screen; otherwise the previously saved text is
		// kept.
		if( activeEditor != null && activeEditor.isShowing())
			{
			editText.set(activeEditor.getText());

			editStart = activeEditor.getSelectionStart();
			editEnd = activeEditor.getSelectionEnd();
			}
		}

	final SheetView getDocumentFormat()
		{ return owner.owner; }

	final boolean isEditingActive()
		{ return editing && activeEditor != null; }

	/**
	 * True only while editing and the editor's text starts with '='.
	 */
	final boolean isFormulaEdit()
		{ return editing && activeEditor != null && activeEditor.charAt(0) == '='; }

	public final String toString()
		{ return super.toString(); }

	// put the saved text and selection back into the given editor
	final void restoreEditorText(CellTextField editor)
		{
		// A null editor is ignored; otherwise the saved text and selection are applied.
		if( editor != null )
			{
			editor.setContent(editText.toString());
			editor.select(editStart,editEnd);
			}
		}
	}
