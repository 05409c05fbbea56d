/*
 * Holds the state of a cell edit in progress: the editor in use, its owner, status flags, and a
 * copy of the editor's text and selection. update() copies text and selection out of the visible
 * editor, and restoreEditorText() writes that copy into any editor given, so an edit can carry
 * over from one editor to another.
 */
package com.mirafen;

class CellEditorState extends com.mirafen.util.BaseValue
	{
	boolean textChanged;

	boolean inProgress;
	boolean selecting;
	boolean formulaFocused;
	boolean updating;

	EditControl cellEditor;
	EditControl formulaEditor;

	EditControl editor;

	int caretStart;
	int editEnd;

	int refStart;
	int refEnd;

	int sheetIndex;
	boolean[] savedValue;
	Selection anchor;

	CellEditor owner;

	boolean marked[];
	
	int markCount;

	com.mirafen.util.CharBuffer editText;

	CellEditorState(CellEditor owner)
		{
		this.owner = owner;

		anchor = new Selection();
		editText = new com.mirafen.util.CharBuffer();
		}

	// remember the text and selection of the visible editor
	final void update()
		{
		// A hidden or absent editor leaves the last saved text and selection untouched.
		if( editor != null && editor.isShowing())
			{
			editText.set(editor.getText());

			caretStart = editor.getSelectionStart();
			editEnd = editor.getSelectionEnd();
			}
		}

	final SheetView getSheet()
		{ return owner.owner; }

	final boolean isEditing()
		{ return inProgress && editor != null; }

	final boolean isFormulaEdit()
		{ return inProgress && editor != null && editor.charAt(0) == '='; }

	public final String toString()
		{ return super.toString(); }

	// put the saved text and selection back into the given editor
	final void restoreEditorText(EditControl editor)
		{
		if( editor != null )
			{
			editor.setContent(editText.toString());
			editor.select(caretStart,editEnd);
			}
		}
	}
