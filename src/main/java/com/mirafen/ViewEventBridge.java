package com.mirafen;

import java.util.EventObject;
import java.util.Vector;

import com.mirafen.util.CharBuffer;

/**
 * Made by View to hear its sheet view, its cell editor and its workbook, and to hand each event
 * on to the listeners added to the View.
 */
class ViewEventBridge implements ViewListener, EditListener, BookClient
{
	private final View view;
	private final View source;

	ViewEventBridge(View view, View source)
	{
		this.view = view;
		this.source = source;
	}

	private static Object[] listeners(Vector list)
	{
		// A copy of the list, so listeners added or removed during a call do not disturb the loop.
		// No Vector means no listener has been added yet.
		return list == null ? new Object[0] : list.toArray();
	}

	public void bookChanged()
	{
		// Each listener gets its own event, with the View as source.
		Object[] list = listeners(view.modifiedListeners);
		for (int i = 0; i < list.length; i++)
			((ModifiedListener) list[i]).modified(new ModifiedEvent(source));
	}

	public void contentChanged()
	{
		Object[] list = listeners(view.updateListeners);
		for (int i = 0; i < list.length; i++)
			((UpdateListener) list[i]).update(new EventObject(source));
	}

	public void shown()
	{
		// A view first shown counts as a layout pass, and its selection is compared with the
		// initial A1.
		validated();
	}

	/** The selection as the last layout pass found it, at first the new view's A1. */
	private final Selection heard = new Selection(0, 0);

	// after each layout pass; a selection that is not what the last pass found, by mouse, keys
	// or setSelection, is told to the selection changed listeners
	public void validated()
	{
		Object[] list = listeners(view.viewChangedListeners);
		for (int i = 0; i < list.length; i++)
			((ViewChangedListener) list[i]).viewChanged(new EventObject(source));
		Selection selection = view.sheetView.getSelection();
		// Only a change from the last pass is told, so passes with the same selection stay silent.
		if (heard.sameAs(selection))
			return;
		// Stored before the listeners run, so a listener that moves the selection again is heard
		// at the next pass.
		heard.copy(selection);
		list = listeners(view.selectionChangedListeners);
		for (int i = 0; i < list.length; i++)
			((SelectionChangedListener) list[i]).selectionChanged(new EventObject(source));
	}

	public void objectAdded(GRObject object)
	{
		Object[] list = listeners(view.objectListeners);
		for (int i = 0; i < list.length; i++)
			((ObjectListener) list[i]).objectAdded(new ObjectEvent(source, object));
	}

	public void objectRemoved(GRObject object)
	{
		Object[] list = listeners(view.objectListeners);
		for (int i = 0; i < list.length; i++)
			((ObjectListener) list[i]).objectRemoved(new ObjectEvent(source, object));
	}

	// asked before an edit starts: true keeps it from starting
	public boolean afterSet(CharBuffer text, boolean isFormula)
	{
		// All start edit listeners share one event, so a cancel by one is seen by the rest.
		EditEvent event = new EditEvent(source, text.toString());
		Object[] list = listeners(view.startEditListeners);
		// Stops at the first listener that cancels.
		for (int i = 0; i < list.length && !event.isCancelled(); i++)
			((StartEditListener) list[i]).startEdit(event);
		return event.isCancelled();
	}

	// asked before the edited text is written: true keeps it from being written. An entry that the
	// cell's data validation refuses is heard by the validation failed listeners, and a stop rule
	// keeps it out.
	public boolean beforeSet(CharBuffer text, boolean isFormula)
	{
		int row = view.getActiveRow(), col = view.getActiveCol();
		DVRecord rule = view.getValidation(row, col);
		if (rule != null && !rule.accepts(text.toString(), row, col))
		{
			Object[] list = listeners(view.validationFailedListeners);
			for (int i = 0; i < list.length; i++)
				((ValidationFailedListener) list[i]).validationFailed(new EventObject(source));
			// A rule of another error style lets the entry go on to the end edit listeners after
			// the failure was told.
			if (rule.getErrorStyle() == DVRecord.eStop)
				return true;
		}
		EditEvent event = new EditEvent(source, text.toString());
		Object[] list = listeners(view.endEditListeners);
		for (int i = 0; i < list.length && !event.isCancelled(); i++)
			((EndEditListener) list[i]).endEdit(event);
		return event.isCancelled();
	}

	public void onCommit()
	{
		// The cancel edit listeners get an event without text.
		Object[] list = listeners(view.cancelEditListeners);
		for (int i = 0; i < list.length; i++)
			((CancelEditListener) list[i]).cancelEdit(new EditEvent(source, null));
	}

	/**
	 * Started and ended come from Workbook.recalcPending, around each run.
	 */
	public void recalcStarted()
	{
		Object[] list = listeners(view.startRecalcListeners);
		for (int i = 0; i < list.length; i++)
			((StartRecalcListener) list[i]).startRecalc(new EventObject(source));
	}

	public void recalcEnded()
	{
		Object[] list = listeners(view.endRecalcListeners);
		for (int i = 0; i < list.length; i++)
			((EndRecalcListener) list[i]).endRecalc(new EventObject(source));
	}
}
