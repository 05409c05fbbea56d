package com.mirafen;

class ObjectDragTool extends report.ViewState
{

	GRObject hitObject;


	/**
	 * canEdit, applyChanges, canFocus and canDestroy share one rule. A hit object that is selected,
	 * or any while editing, is ignored with true, a read-only one returns false, and otherwise the
	 * method selects it, or
	 * follows a press on it: begins it, tracks the pointer, ends it on release.
	 */
	public final boolean canEdit()
	{
		if(this.hitObject != null)
		{
			if(!this.hitObject.isNeither(((SheetView) this.getComponent()).getSelection().getSelectionState(this.hitObject), this.isEditing()))
				return true;

			if(this.hitObject.isReadOnly())
				return false;

			CellEditor cellEditor = (CellEditor) this.getController();

			cellEditor.selectObject(this.hitObject);
		}

		return true;
	}

	public final boolean applyChanges()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		CellEditor cellEditor = (CellEditor) sheetView.getController();

		// A press on an object gives the view the keyboard focus, as one on a cell does
		// (ValidationTool): the view shows its selection, the object's handles, while it has it.
		sheetView.requestFocus();

		if(this.hitObject != null)
		{
			CellGridView gridView = sheetView.getLayout();

			ShapeNode shapeHandle = gridView.findShape(this.hitObject);

			if(shapeHandle != null)
			{
				if(!this.hitObject.isNeither(sheetView.getSelection().getSelectionState(this.hitObject), this.isEditing()))
					return true;

				if(this.hitObject.isReadOnly())
					return false;

				this.hitObject.beginDrag(cellEditor, shapeHandle.bounds, this.getX(), this.getY());
			}
		}

		return true;
	}

	/**
	 * While type stays 12, later hits overwrite earlier ones, so the last matching shape in the
	 * list wins.
	 */
	public final boolean canSelect()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		CellEditor cellEditor = (CellEditor) sheetView.getController();

		this.hitObject = null;

		this.type = 12;
		for(ShapeNode shapeHandle = sheetView.getLayout().shapes; shapeHandle != null && this.type == 12; shapeHandle = shapeHandle.next)
		{
			GRObject grObject = shapeHandle.object;
			int i = shapeHandle.getWidth();
			int j = shapeHandle.getHeight();
			// Type 1 objects are tested at any size, others only with positive width and height;
			// coordinates are relative to the shape's top-left corner.
			if((grObject.getType() == 1 || (i > 0 && j > 0)) && grObject.isNeither(sheetView.getSelection().getSelectionState(grObject), this.isEditing()) && shapeHandle.clip.contains(this.getX(), this.getY()) && grObject.hitTest(cellEditor, i, j, this.getX() - shapeHandle.bounds.left, this.getY() - shapeHandle.bounds.top, false, this))
				this.hitObject = grObject;
		}

		return this.hitObject != null;
	}

	public final boolean canFocus()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		if(this.hitObject != null)
		{
			if(!this.hitObject.isNeither(sheetView.getSelection().getSelectionState(this.hitObject), this.isEditing()))
				return true;

			if(this.hitObject.isReadOnly())
				return false;

			CellEditor cellEditor = (CellEditor) this.getController();
			this.hitObject.dragTo(cellEditor, this.getX(), this.getY());
		}

		return true;
	}


	public final boolean canDestroy()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		if(this.hitObject != null)
		{
			if(!this.hitObject.isNeither(sheetView.getSelection().getSelectionState(this.hitObject), this.isEditing()))
				return true;

			if(this.hitObject.isReadOnly())
				return false;

			CellEditor cellEditor = (CellEditor) this.getController();
			this.hitObject.endDrag(cellEditor, this.getX(), this.getY());
		}

		return true;
	}


	ObjectDragTool(CellEditor cellEditor)
	{
		// Mode 12 is the type canSelect's scan checks for.
		super(cellEditor, (short) 12, false);
	}
}
