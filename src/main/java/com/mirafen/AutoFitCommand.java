/*
 * Handles resizing and auto-fitting columns by dragging a column edge in the column header.
 * canSelect tests the pointer against each column's right edge and records the column, the edge
 * position and the current width. canFocus then moves an inverted drag line with the pointer, and
 * canDestroy turns the final line position into a width and applies it. canEdit auto-fits columns
 * instead of setting a width. Both paths act on the hit column alone unless that column lies
 * inside a whole-column selection, in which case every whole-column range is changed.
 */
package com.mirafen;

class AutoFitCommand extends report.ViewState
{
	/**
	 * Column whose edge was hit; -1 means the row header edge, which sets the default column width
	 * instead.
	 */
	int column;
	/**
	 * X position of the hit edge when the drag began; the drag distance is measured from it.
	 */
	int startRow;
	/**
	 * Column width when the drag began, taken as the segment's lastRow + 1 minus firstRow; zero
	 * when a hidden column was picked.
	 */
	int startOffset;
	/**
	 * X position where the drag line is drawn now; refreshRows inverts at this position.
	 */
	int currentRow;

	AutoFitCommand(CellEditor cedit)
	{
		super(cedit, (short) 11, false);
	}

	public final boolean canEdit()
	{
		SheetView view = (SheetView) getComponent();
		Selection rects = view.getSelection();
		try
		{
			// Auto-fits only the hit column when it lies outside every whole-column range; column
			// -1 has nothing to fit.
			if (isColumnUnselected())
			{
				if (column >= 0)
				{
					view.getSheet().autoFitColumns(
							view.getContext(), 0, column, 1073741823, column,
							true);
				}
			}
			else
			{
				for (int i = 0; i < rects.getRangeCount(); i++)
				{
					if (rects.getRange(i).isWholeColumns())
					{
						int column1 = rects.getRange(i).getFirstColumn();
						int column2 = rects.getRange(i).getLastColumn();
						view.getSheet().autoFitColumns(view.getContext(), 0,
								column1, 1073741823, column2, true);
					}
				}
			}
		}
		catch (CellException cex)
		{
			view.showError(cex);
		}
		return true;
	}

	public final boolean applyChanges()
	{
		refreshRows();
		return true;
	}

	public final boolean canSelect()
	{
		SheetView view = (SheetView) getComponent();
		Selection rects = view.getSelection();
		boolean isSelected = false;
		// Hit-tests only while no cell is being edited and the pointer is inside the column header
		// band above rowAxis.endBeforeFirst.
		if (!((CellEditor) controller).isEditing() && getY() >= 0
				&& getY() < view.getLayout().rowAxis.endBeforeFirst)
		{
			AxisLayout colAxis = view.getLayout().colAxis;
			// Index -1 tests the row header's right edge before any column segment is tested.
			for (int i = -1; i < colAxis.segmentTotal; i++)
			{
				if (i == -1)
				{
					column = -1;
					int x = colAxis.endBeforeFirst;
					startRow = x;
					currentRow = x;
					startOffset = x;
				}
				else
				{
					column = colAxis.segments[i].firstCol;
					startRow = colAxis.segments[i].lastRow + 1;
					currentRow = startRow;
					startOffset = colAxis.segments[i].lastRow + 1 - colAxis.segments[i].firstRow;
				}
				int offset = getX() - currentRow;
				// A hit needs the pointer within 4 units either side of the edge, so an edge at
				// 120 accepts X from 116 to 124.
				if (offset >= -4 && offset <= 4)
				{
					// skip hidden columns to the right of the edge
					while (offset > 0 && column < 32767
							&& column >= colAxis.frozenStart
							&& !colAxis.visible(column + 1))
					{
						column++;
						// A hidden column starts the drag from zero width.
						startOffset = 0;
					}
					return true;
				}
			}
		}
		return isSelected;
	}

	// draws the drag line at the current position
	private final void refreshRows()
	{
		// Inverting a 1-wide strip toggles it, so a second call at the same position erases the
		// line.
		if (getComponent().getSheet2().isDragging())
		{
			app.format.Canvas canvas = getComponent().getGraphics();
			canvas.invertRect(currentRow, 0, 1, 32000);
			getComponent().release(canvas);
		}
	}

	/**
	 * True when column lies inside none of the selection's whole-column ranges.
	 */
	private final boolean isColumnUnselected()
	{
		Selection rects = ((SheetView) getComponent()).getSelection();
		boolean isUnselected = true;
		for (int i = 0; i < rects.getRangeCount(); i++)
		{
			if (rects.getRange(i).isWholeColumns())
			{
				int column1 = rects.getRange(i).getFirstColumn();
				int column2 = rects.getRange(i).getLastColumn();
				if (column1 <= column && column2 >= column)
				{
					isUnselected = false;
					break;
				}
			}
		}
		return isUnselected;
	}

	public final boolean canFocus()
	{
		// Acts only when the pointer has moved; the first refreshRows erases the old line and the
		// second draws the new one.
		if (!isFrozen() && getX() != currentRow)
		{
			refreshRows();
			currentRow = getX();
			refreshRows();
			// Outside a drag the width is committed at once.
			if (!getComponent().getSheet2().isDragging())
			{
				canDestroy();
			}
		}
		return true;
	}

	public final boolean canDestroy()
	{
		SheetView view = (SheetView) getComponent();
		CellEditor cedit = (CellEditor) controller;
		Selection rects = view.getSelection();
		// Erases the drag line before the width is applied.
		refreshRows();
		int w;
		if (view.getWorkbook().isTwipsUnits())
		{
			// Twips are pixels times 1440 over screen dpi, rounded; at 96 dpi a 100-pixel width
			// gives (144000 + 48) / 96 = 1500.
			w = currentRow - startRow;
			w = startOffset + w;
			w = (w * 1440 + com.mirafen.util.BaseValue.screenDpiX / 2)
					/ com.mirafen.util.BaseValue.screenDpiX;
		}
		else
		{
			// Character width in pixels, scaled by the zoom percent.
			int charWidth = view.getLayout().colLayout.charWidth * view.getLayout().colLayout.scale / 100;
			w = currentRow - startRow;
			w = startOffset + w;
			// Width in 1/256 of a character, rounded; 70 pixels with a 7-pixel character gives
			// (17920 + 3) / 7 = 2560.
			w = (w * 256 + charWidth / 2) / charWidth;
		}
		// Clamps the width to the range 0 to 65280.
		if (w > 65280)
		{
			w = 65280;
		}
		else
		{
			w = w < 0 ? 0 : w;
		}
		GridCell formatPainter = cedit.getActions();
		if (column == -1)
		{
			formatPainter.setDefaultColWidth(w);
		}
		else
		{
			try
			{
				if (view.getContext().isDoubleSize())
				{
					w /= 2;
				}
				UndoableCellEdit undo = null;
				// The undo record is built before any width changes and registered only after all
				// of them succeed.
				if (cedit.isUndoEnabled())
				{
					undo = new UndoableCellEdit(cedit, 75497475);
				}
				if (isColumnUnselected())
				{
					formatPainter.setColWidth(column, column, w, false);
				}
				else
				{
					for (int i = 0; i < rects.getRangeCount(); i++)
					{
						if (rects.getRange(i).isWholeColumns())
						{
							formatPainter.setColWidth(rects.getRange(i).getFirstColumn(),
									rects.getRange(i).getLastColumn(), w, false);
						}
					}
				}
				if (undo != null)
				{
					cedit.addListenerCommand((report.Command) undo);
				}
			}
			catch (CellException cex)
			{
				view.showError(cex);
			}
		}
		return true;
	}
}
