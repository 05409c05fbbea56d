/*
 * Pointer state for the sheet grid that either edits header text or starts in-cell editing.
 * canEdit finds the cell under the pointer. For a row header, a column header or the top-left
 * corner, it prompts for new text and stores it through the editor's actions. For an ordinary cell
 * it starts an edit, and canDestroy ends that edit and reports any failure.
 */
package com.mirafen;

class HeaderTextCommand extends report.ViewState
{
	HeaderTextCommand(CellEditor cedit, boolean canSelect)
	{
		super(cedit, (short) 0, canSelect);
	}

	public final boolean canEdit()
	{
		GridPoint headerCell = new GridPoint(-1, -1);
		SheetView view = (SheetView) getComponent();
		CellEditor cedit = (CellEditor) view.getController();
		ObjectProperties ppt = view.getContext();
		CellGridView cellSurface = view.getLayout();
		AxisMetrics ln = view.getSheet();
		cellSurface.setRangeSize(getX(), getY(), headerCell, false, false);
		// Points past the grid's last column or row are ignored.
		boolean isInside = getX() <= cellSurface.colAxis.endOffset
				&& getY() <= cellSurface.rowAxis.endOffset;
		boolean inLeftHeader = getX() < cellSurface.colAxis.endBeforeFirst;
		boolean inTopHeader = getY() < cellSurface.rowAxis.endBeforeFirst;
		if (ppt.isAllowEditHeaders() && (inLeftHeader | inTopHeader) && isInside)
		{
			if (ln.isProtected())
			{
				view.showMessageId((short) 30);
			}
			else
			{
				try
				{
					String oldHeader;
					// A column above -1 selects column text, otherwise a row above -1 selects row
					// text, otherwise the top-left text is used.
					if (headerCell.getColumn() > -1)
					{
						oldHeader = ln.getColText(headerCell.getColumn());
					}
					else
					{
						if (headerCell.getRow() > -1)
						{
							oldHeader = ln.getRowText(headerCell.getRow());
						}
						else
						{
							oldHeader = ln.getTopLeftText();
						}
					}
					String headerText = view.getSheet2().promptText("Header Text", oldHeader, 4, 50,
							-1, -1);
					// A null reply changes nothing; an empty reply is stored as null to clear the
					// header.
					if (headerText != null)
					{
						if (headerText.length() == 0)
						{
							headerText = null;
						}
						GridCell formatPainter = cedit.getActions();
						if (headerCell.getColumn() > -1)
						{
							formatPainter.setColText(headerCell.getColumn(),
									headerText);
						}
						else
						{
							if (headerCell.getRow() > -1)
							{
								formatPainter.setRowText(headerCell.getRow(),
										headerText);
							}
							else
							{
								formatPainter.setTopLeftText(headerText);
							}
						}
					}
				}
				catch (CellException cex)
				{
					view.showError(cex);
				}
			}
		}
		else
		{
			// Cells outside both header bands start an in-cell edit when that is allowed.
			if (ppt.isAllowInCellEditing() && isInside && !inLeftHeader && !inTopHeader)
			{
				cedit.startEdit(false, true, false, 0, null);
			}
		}
		return true;
	}

	public final boolean canSelect()
	{
		SheetView view = (SheetView) getComponent();
		return getX() <= view.getLayout().colAxis.endOffset
				&& getY() <= view.getLayout().rowAxis.endOffset;
	}

	public final boolean canDestroy()
	{
		try
		{
			CellEditor cedit = (CellEditor) controller;
			cedit.endEdit(true);
			return true;
		}
		catch (OutOfMemoryError oom)
		{
			getComponent().showError(
					new CellException((short) 3));
			return false;
		}
		catch (CellException cex)
		{
			getComponent().showError(cex);
			return false;
		}
	}
}
