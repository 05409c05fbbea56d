package com.mirafen;

/**
 * View state for a click in the sheet: inside a header it edits the header text, and elsewhere it
 * starts a cell edit.
 */
class HeaderTextCommand extends report.ViewState
{
	HeaderTextCommand(CellEditor cedit, boolean canSelect)
	{
		super(cedit, (short) 0, canSelect);
	}

	public final boolean canEdit()
	{
		// setRangeSize fills this point. Column > -1 means a column header, row > -1 means a row
		// header, and neither means the default header text.
		GridPoint headerCell = new GridPoint(-1, -1);
		SheetView view = (SheetView) getComponent();
		CellEditor cedit = (CellEditor) view.getController();
		ObjectProperties ppt = view.getContext();
		CellGridView cellSurface = view.getLayout();
		AxisMetrics ln = view.getSheet();
		cellSurface.setRangeSize(getX(), getY(), headerCell, false, false);
		boolean isInside = getX() <= cellSurface.colAxis.extent
				&& getY() <= cellSurface.rowAxis.extent;
		boolean inLeftHeader = getX() < cellSurface.colAxis.endBeforeFirst;
		boolean inTopHeader = getY() < cellSurface.rowAxis.endBeforeFirst;
		if (ppt.allowsHeaderEdit() && (inLeftHeader | inTopHeader) && isInside)
		{
			if (ln.isProtected())
			{
				// A protected sheet shows error 30 instead of prompting.
				view.showErrorCode((short) 30);
			}
			else
			{
				try
				{
					String oldHeader;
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
					String headerText = view.getPane().promptText("Header Text", oldHeader, 4, 50,
							-1, -1);
					// A null result leaves the header unchanged. An empty string is stored as
					// null.
					if (headerText != null)
					{
						if (headerText.length() == 0)
						{
							headerText = null;
						}
						CellRef formatPainter = cedit.getFormatPainter();
						if (headerCell.getColumn() > -1)
						{
							formatPainter.setColumnHeaderText(headerCell.getColumn(),
									headerText);
						}
						else
						{
							if (headerCell.getRow() > -1)
							{
								formatPainter.setRowHeaderText(headerCell.getRow(),
										headerText);
							}
							else
							{
								formatPainter.setDefaultHeaderText(headerText);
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
			if (ppt.allowsCellEdit() && isInside && !inLeftHeader && !inTopHeader)
			{
				cedit.startEdit(false, true, false, 0, null);
			}
		}
		return true;
	}

	public final boolean canSelect()
	{
		SheetView view = (SheetView) getComponent();
		return getX() <= view.getLayout().colAxis.extent
				&& getY() <= view.getLayout().rowAxis.extent;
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
