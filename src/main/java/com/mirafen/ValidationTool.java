/*
 * Handles a press on a sheet view. It finds the row and column under the pointer, and sends the
 * press to handleTool when it falls inside selected whole rows or columns. Otherwise it updates
 * the selection and prepares the sheet's validation object for the pressed cell. For the eUser
 * type, the object receives the list items and the index of the one matching the cell's text;
 * other validation is written to the cell as a format rule. canFocus later extends the selection
 * while the pointer drags.
 */
package com.mirafen;

public class ValidationTool extends HeaderTextCommand
{

	CellArea region;
	GridPoint cellPoint;


	public final boolean applyChanges()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		CellEditor cellEditor = (CellEditor) sheetView.getController();

		boolean flag = sheetView.getSheet2().getHitTarget() instanceof ClippedTextField;

		String s = null;

		// During an edit whose hit target is a ClippedTextField, the press is left to that field:
		// nothing here changes and true is returned.
		if(cellEditor.isEditing() && flag);

		else
		{
			sheetView.requestFocus();

			Selection rangeList = sheetView.getSelection();

			CellGridView gridView = sheetView.getLayout();

			// Both flags are cleared below for a press in the all-columns or all-rows span;
			// canFocus hands them to setRangeSize.
			initial = true;

			deferred = true;

			int i = this.getX();

			int j = this.getY();

			if(sheetView.getSheet2().hasPopupMenus() && rangeList.getObjectCount() == 0 && rangeList.getRangeCount() > 0)
			{
				int rLeadCol = -1;
				int rLeadRow = -1;

				if(i < gridView.bounds.left || i > gridView.colAxis.endBeforeFirst)
				{
					if(!gridView.colAxis.lookupSegment(i, this.cellPoint, false))
						return true;

					rLeadCol = this.cellPoint.getColumn();
				}

				if(j > gridView.rowAxis.endBeforeFirst)
				{
					if(!gridView.rowAxis.lookupSegment(j, this.cellPoint, false))
						return true;

					rLeadRow = this.cellPoint.getRow();
				}


				boolean contextRows, contextCols;

				for(int k = 0; k < rangeList.getRangeCount();k++)
				{
					CellArea cellArea = rangeList.getRange(k);
					contextRows = cellArea.isWholeRows();
					contextCols = cellArea.isWholeColumns();

					// With both indexes known, only a range holding that cell counts; otherwise
					// only the known index is compared. Example: rLeadCol -1, rLeadRow 5 and a
					// whole-row range over rows 3 to 7 give eContextRows.
					if(rLeadCol > -1 && rLeadRow > -1)
					{
						if(rLeadCol >= cellArea.getFirstColumn() && rLeadCol <= cellArea.getLastColumn() && rLeadRow >= cellArea.getFirstRow() && rLeadRow <= cellArea.getLastRow())
						{
							if(contextRows && contextCols)
							{
								s = "eContextCells";
								break;
							} else
							if(contextRows)
							{
								s = "eContextRows";
								break;
							} else
							if(contextCols)
							{
								s = "eContextCols";
								break;
							} else
							{
								s = "eContextCells";
								break;
							}
						}

						continue;
					}

					if(contextRows && rLeadRow >= cellArea.getFirstRow() && rLeadRow <= cellArea.getLastRow())
					{
						s = "eContextRows";
						break;
					}

					if(contextCols && rLeadCol >= cellArea.getFirstColumn() && rLeadCol <= cellArea.getLastColumn())
					{
						s = "eContextCols";
						break;
					}
				}

				// Only whether s is set matters here; handleTool takes no argument.
				if(s != null)
					return this.handleTool();
			}


			// A press within bounds.left to colAxis.endBeforeFirst covers all columns, 0 to 32767,
			// puts the cursor in the first visible column and clears initial. Elsewhere, the
			// single column under x is used.
			if(!(i < gridView.bounds.left || i > gridView.colAxis.endBeforeFirst))
			{
				this.region.setColumns(0, 32767);
				this.cellPoint.setColumn(gridView.colAxis.getMinVisible());
				initial = false;
			} else
			{
				if(!gridView.colAxis.lookupSegment(i, this.cellPoint, false))
					return true;

				this.region.setColumns(this.cellPoint.getColumn(), this.cellPoint.getColumn());
			}

			// Likewise, a y at or before rowAxis.endBeforeFirst covers rows 0 to 1073741823 and
			// clears deferred.
			if(j <= gridView.rowAxis.endBeforeFirst)
			{
				this.region.setRows(0, 1073741823);
				this.cellPoint.setRow(gridView.rowAxis.getMinVisible());
				deferred = false;
			} else
			{
				if(!gridView.rowAxis.lookupSegment(j, this.cellPoint, false))
					return true;

				this.region.setRows(this.cellPoint.getRow(), this.cellPoint.getRow());
			}

			boolean contextRows = this.region.isWholeRows();
			boolean contextCols = this.region.isWholeColumns();

			if(this.isEditing() && this.isActive() && (contextRows || contextCols));
			else
			{
				boolean flag2 = true;
				// When neither editing nor active, the selection is cleared unless it is exactly
				// one range with no selected object. flag2 stays true, so the selection is then
				// set to region below.
				if(!this.isEditing() && !this.isActive())
				{
					if(rangeList.getRangeCount() != 1 || rangeList.firstSelectedObject() != null)
						rangeList.clear();
				} else
				if(rangeList.getRangeCount() > 0)
				{
					flag2 = false;
					if(this.isActive())
						rangeList.setCell(this.region.getFirstRow(), this.region.getFirstColumn());
					else
						rangeList.addRange(this.region);
				}
				// For a single cell in a merged range, the region is a copy of the merged range (the
				// next click sets the region's rows and columns) and the cursor its top-left cell.
				if(this.cellPoint.getRow() == this.region.getLastRow() && this.cellPoint.getColumn() == this.region.getLastColumn() && sheetView.isPointInSheet(this.cellPoint))
				{
					this.region = sheetView.getRangeAt(this.cellPoint);
					this.cellPoint = new GridPoint(this.region.getFirstRow(), this.region.getFirstColumn());
					this.region = new CellArea(this.region);
				}
				if(flag2)
				{
					// refreshed now, so an edit in progress takes the click (CellEditor.commitEdit)
					sheetView.setSelectionBounds(this.region.getFirstRow(), this.region.getFirstColumn(), this.region.getLastRow(), this.region.getLastColumn(), this.cellPoint.getRow(), this.cellPoint.getColumn(), false);

					AxisMetrics sheet = sheetView.getSheet();

					GRObject grobject = sheet.getValidationObject();

					try
					{
						// The validation object is reset with code 0 before the record is read, so
						// a cell without a record leaves it reset and at a zero position.
						grobject.setCell((short) 0, 0, 0);

						DVRecord dvrecord = sheet.getValidation(this.region.getFirstRow(), this.region.getFirstColumn());

						if(dvrecord != null)
						{
							if (dvrecord.getType() == DVRecord.eUser)
							{
								((GRObject) grobject).setPos(this.region.getFirstColumn(), this.region.getFirstRow(), this.region.getLastColumn() + 1, this.region.getLastRow() + 1);

								String s2 = dvrecord.getFormula1(this.region.getFirstRow(), this.region.getFirstColumn());

								try
								{

									// The first formula is tried as a cell reference. When it
									// names cells, the list becomes ' ;' followed by each cell's
									// text and ';', read row by row; cells holding x and y give '
									// ;x;y;'.
									Selection cellrange = sheetView.findCell(s2, 256);

									if (cellrange.getRangeCount() != 0)
									{

										CellArea cellarea = cellrange.getRange(0);

										int j2 = cellarea.getFirstRow();

										int j3 = cellarea.getLastRow();

										int k3 = cellarea.getFirstColumn();

										int l3 = cellarea.getLastColumn();

										String s3 = " ;";

										for (int k4 = j2; k4 <= j3; k4++)
											for (int l4 = k3; l4 <= l3; l4++)
												s3 = s3 + sheet.getCellText(k4, l4) + ";";

										s2 = s3;

									}

								} catch (CellException e) {
									// A formula that is not a reference is read as a literal list,
									// with quotes, NUL characters and commas turned into ';'
									// separators.
									s2 = s2.replaceAll("\"", ";").replaceAll("\0", ";").replaceAll(",", ";");
								}

								(((GRObject) grobject)).setCell((short) 2, this.region.getFirstRow(), this.region.getFirstColumn());

								String s6 = sheet.getCellText(this.region.getFirstRow(), this.region.getFirstColumn());

								// split drops the trailing empty item, so ' ;x;y;' gives ' ', 'x'
								// and 'y'. A cell text of 'Y' then selects index 2, and no match
								// selects 0.
								String as[] = s2.split(";");

								int k2;

								for(k2 = 0; k2 < as.length && !as[k2].equalsIgnoreCase(s6); k2++);

								if(k2 == as.length)
									k2 = 0;

								((GRDropDown) (grobject)).setItems(s2, k2);
							} else {
								((GRObject) grobject).setPos(0.0D, 0.0D, 0.0D, 0.0D);
								// Other validation types hide the object. When a validation
								// formula exists, it is written as a rule on the first cell. The
								// error text is attached only when present and not '\0', and the
								// title only along with the text.
								String s5 = dvrecord.getValidationFormula1(this.region.getFirstRow(), this.region.getFirstColumn());

								if (s5 != null) {
									CellFormat cellformat = new CellFormat(sheet, this.region.getFirstRow(), this.region.getFirstColumn(), this.region.getFirstRow(), this.region.getFirstColumn());

									cellformat.setValidationRule(sheet.getWorkbook(), s5, this.region.getFirstRow(), this.region.getFirstColumn());

									String s7 = dvrecord.getErrorBoxText();

									String s8 = dvrecord.getErrorBoxTitle();

									if (s7 != null && !s7.equalsIgnoreCase("\0")) {
										cellformat.setValidationText(s7);
										if (s8 != null && !s8.equalsIgnoreCase("\0"))
											cellformat.setValidationErrorTitle(s8);
									}

									cellformat.setCellFormats(sheet, this.region.getFirstRow(), this.region.getFirstColumn(), this.region.getFirstRow(), this.region.getFirstColumn());
								}
							}
						} else
						{
							((GRObject) grobject).setPos(0.0D, 0.0D, 0.0D, 0.0D);
						}
					} catch (CellException e) {
						e.printStackTrace();
					}

				}
			}
		}

	    if(s != null)
		return handleTool();
	    else
		return true;
	}

	public final boolean canFocus()
	{
		SheetView sheetView = (SheetView) this.getComponent();

		Selection rangeList = sheetView.getSelection();

		if(rangeList.getRangeCount() != 0 && sheetView.getSheet2().isDragging())
		{
			// Works on a copy of the selection cursor, which setRangeSize moves to the pointer
			// using the initial and deferred flags set by applyChanges.
			GridPoint gridPoint = new GridPoint(rangeList.cursor);

			CellGridView gridView = sheetView.getLayout();

			gridView.setRangeSize(this.getX(), this.getY(), gridPoint, deferred, initial);

			// Inside the sheet, the point snaps to the top-left cell of the range that getRangeAt
			// returns there.
			if(sheetView.isPointInSheet(gridPoint))
			{
				CellArea cellArea = sheetView.getRangeAt(gridPoint);

				if(cellArea != null)
					gridPoint = new GridPoint(cellArea.getFirstRow(), cellArea.getFirstColumn());
			}

			((CellEditor)controller).selectCell(gridPoint.getRow(), gridPoint.getColumn(), true, false);
		}

		sheetView.refreshSelection();

		return true;
	}

	ValidationTool(CellEditor cellEditor)
	{
		super(cellEditor, true);
		this.region = new CellArea();
		this.cellPoint = new GridPoint();
	}
}
