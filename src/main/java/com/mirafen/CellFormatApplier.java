/*
 * Reads a common format out of blocks of cells into a CellFormat and writes a prepared CellFormat
 * back into the cell records of one or more sheets. On the reading side, applyPlan, fillRows and
 * fillSheetRange validate or collect the blocks, call fillBlock for each one, and finish with
 * indexes2Values. On the writing side, applyPlanValues, fillRowValues and fillSheetValues call
 * values2Indexes and then fillAround. fillAround runs RecalcTask.recalcRange over the block and
 * then over each bordering strip, and applyTo writes a single record using the inherited curRow,
 * curCol and rect. The format's start, end and current fields, its spare bits and the inherited
 * forceUpdate carry state between these steps, so the methods must not run concurrently on one
 * instance.
 */
package com.mirafen;

/**
 * Transfers formats between a {@link CellFormat} and the cell records of a sheet.
 */
class CellFormatApplier extends RecalcTask {

	private final CellFormat format;

	CellFormatApplier(CellFormat cellformat) {
		this.format = cellformat;
	}

	
	/**
	 * Writes the prepared format into one cell record. A nonzero format.spare switches to
	 * neighbour mode, which only clears border sides. Otherwise each group flag enables its own
	 * section, and inside a group only attributes whose Defined flag is set overwrite the record.
	 */
	final void applyTo(CellFormatRecord xrecord) {

		  // apply prepared format indexes to cell record 

	      if (format.spare != 0) 
	        {
	        // apply only one border from fillAround()
	        if ((format.spare & 1) != 0) 
	          xrecord.borders.topStyle = 0;
	        // The bits are 1 for top, 2 for left, 4 for bottom and 8 for right. For example,
	        // fillAround sets 4 while writing the row above the block, so that row loses its
	        // bottom border, the side that faces the block.
	        if ((format.spare & 2) != 0) 
	          xrecord.borders.leftStyle = 0;
	        if ((format.spare & 4) != 0) 
	          xrecord.borders.bottomStyle = 0;
	        if ((format.spare & 8) != 0) 
	          xrecord.borders.rightStyle = 0;
	        // Returning here leaves the neighbour's font, fill, alignment and other settings
	        // untouched.
	        return;
	        }


	      // apply font style

	      if (format.m_buseFont) 
	        {
	        // get old index
	    	app.format.Style xstyle = format.workbook.styleFor(xrecord.fontIndex);

	        // The style is looked up by the cell's current font index. When it already has an
	        // assigned index, the merge is skipped and that index is written to the record
	        // directly.
	        if (!xstyle.isAssigned()) 
	          {
	          // prepare Style record 

	          if (format.style == null){
	        	  format.style = new app.format.Style();
	          }
	          // Copying the old style first keeps every font attribute that the format does not
	          // define at the cell's current value.
	          format.style.copy(xstyle);

	          if (format.fontNameDefined)
	            format.style.fontName = format.fontName;
	          if (format.fontSizeDefined)
	            format.style.size = format.fontSize;
	          if (format.fontBoldDefined)
	            format.style.bold = format.fontBold;
	          if (format.fontItalicDefined)
	            format.style.italic = format.fontItalic;
	          if (format.fontUnderlineDefined)
	            format.style.underline = format.fontUnderline;
	          if (format.fontStrikeoutDefined)
	            format.style.strikethrough = format.fontStrikeout;
	          if (format.fontColorDefined)
	            format.style.colorIndex = format.fontColorIndex;
	          if (format.fontOutlineDefined)
	            format.style.outline = format.fontOutline;
	          if (format.fontShadowDefined)
	            format.style.shadow = format.fontShadow;

	          // The count is read before addStyle so the result can be classified. If there are 12
	          // styles and addStyle returns 12, a new entry was appended; if it returns 5, an
	          // equal existing entry was matched and the scratch Style can be reused for the next
	          // cell.
	          int punDefaultIndex = format.workbook.styleCount();
	          // add new Style
	          int punNewIndex = format.workbook.addStyle(format.style);

	          xstyle.setIndex(punNewIndex);

	          if (punNewIndex >= punDefaultIndex)
	            {
	            // the Style became a new table entry, so it is not reused for other cells
	        	 format.style.setIndex(punNewIndex);
	            // Clearing the reference makes the next unassigned cell allocate a fresh Style
	            // instead of changing the object now stored in the table.
	            format.style = null;
	            }
	          }

	        // The style index is narrowed to the record's short field.
	        xrecord.fontIndex = (short)xstyle.getIndex();
	        xrecord.hasFont = true;
	        }

	      // apply alignment options 

	      if (format.alignmentChanged) 
	        {
	        if (format.horizontalAlignmentDefined)
	          xrecord.horizontalAlignment = format.horizontalAlignment;
	        if (format.verticalAlignmentDefined)
	          xrecord.verticalAlignment = format.verticalAlignment;
	        if (format.wordWrapDefined)
	          xrecord.wordWrap = format.wordWrap;
	        // Rotation is copied whenever alignment changed, with no Defined flag of its own,
	        // unlike the other alignment fields.
	        xrecord.rotation = format.orientation;
	        xrecord.hasAlignment = true;
	        }

	      // apply pattern options 

	      if (format.m_busePattern) 
	        {
	        // Pattern type and colour indexes are narrowed to the record's byte fields.
	        if (format.patternDefined)
	          xrecord.patternType = (byte)format.pattern;
	        if (format.patternFGDefined)
	          xrecord.patternColor = (byte)format.patternFGIndex;
	        if (format.patternBGDefined)
	          xrecord.patternBackground = (byte)format.patternBGIndex;
	        xrecord.hasBackground = true;
	        }

	      // apply value format option 

	      if (format.m_buseFormat) 
	        {
	        // hasNumberFormat is set even when no value format is defined, which keeps the
	        // record's existing valueFormat.
	        if (format.valueFormatDefined)
	          xrecord.valueFormat = (short)format.valueFormatIndex;
	        xrecord.hasNumberFormat = true;
	        }
	      
	      if (format.validationChanged) 
	        {
	        // Validation uses the same interning scheme as fonts: it looks up the entry for the
	        // cell's current validation index, merges into a scratch record, interns it, and maps
	        // the old entry to the result.
	        ValidationRecord validation = format.workbook.validationAt(xrecord.validationIndex);
	        if (!validation.isAssigned()) 
	          {
	          if (format.validationRecord==null)
	        	  format.validationRecord = new ValidationRecord();
	          format.validationRecord.formula = (format.validationRuleDefined)?format.validationRule:validation.formula;
	          format.validationRecord.text = (format.validationTextDefined)?format.validationText:validation.text;
	          // The error title follows validationTextDefined, together with the text.
	          format.validationRecord.errorTitle = (format.validationTextDefined)?format.validationErrorTitle:validation.errorTitle;

	          // As with styles, a result at or past this old size means internValidation appended
	          // a new entry.
	          int nOldSize = format.workbook.validationCount();

	          int punValidationIndex = format.workbook.internValidation(format.validationRecord);
	          validation.setIndex(punValidationIndex);

	          // a new table entry is not reused for other cells
	          if (punValidationIndex >= nOldSize)
	        	  format.validationRecord = null;
	          }

	        xrecord.validationIndex = (short)validation.getIndex();
	        }
	      
	      // apply border options
	      if (format.bordersChanged) 
	        {
	        // up and down border  
	        if (curRow == rect.getTop()) 
	          {
	          // outside border
	          if (format.topBorderDefined)
	            xrecord.borders.topStyle = (byte) format.topBorder;
	          if (format.topBorderColorDefined)
	            xrecord.borders.topColor = (byte) format.topBorderColorIndex;
	          }
	        else
	          if (format.horizontalInsideBorderDefined)
	            xrecord.borders.topStyle = 0;
	        // For a block covering rows 3 to 5, row 3 gets the outer top border and the inside
	        // border as its bottom, row 4 gets top cleared and the inside border as its bottom,
	        // and row 5 gets top cleared and the outer bottom border. Top is only cleared when an
	        // inside horizontal border is defined.
	        if (curRow < rect.getBottom()) 
	          {
	          // horizontal internal border
	          if (format.horizontalInsideBorderDefined)
	            xrecord.borders.bottomStyle = (byte) format.horizontalInsideBorder;
	          if (format.horizontalInsideBorderColorDefined)
	            xrecord.borders.bottomColor = (byte) format.horizontalInsideBorderColorIndex;
	          }
	        else 
	          {
	          // bottom border (outside)
	          if (format.bottomBorderDefined)
	            xrecord.borders.bottomStyle = (byte) format.bottomBorder;
	          if (format.bottomBorderColorDefined)
	            xrecord.borders.bottomColor = (byte) format.bottomBorderColorIndex;
	          }
	        // left and right border
	        if (curCol == rect.getLeft()) 
	          {
	          // outside border
	          if (format.leftBorderDefined)
	            xrecord.borders.leftStyle = (byte) format.leftBorder;
	          if (format.leftBorderColorDefined)
	            xrecord.borders.leftColor = (byte) format.leftBorderColorIndex;
	          }
	        else
	          if (format.verticalInsideBorderDefined)
	            xrecord.borders.leftStyle = 0;
	        // Columns follow the same scheme as rows. Only the left edge keeps an outer left
	        // border, inner cells draw the vertical inside line on their right side, and the right
	        // edge takes the outer right border.
	        if (curCol < rect.getRight()) 
	          {
	          // vertical internal border
	          if (format.verticalInsideBorderDefined)
	            xrecord.borders.rightStyle = (byte) format.verticalInsideBorder;
	          if (format.verticalInsideBorderColorDefined)
	            xrecord.borders.rightColor = (byte) format.verticalInsideBorderColorIndex;
	          }
	        else 
	          {
	          // right border (outside)
	          if (format.rightBorderDefined)
	            xrecord.borders.rightStyle = (byte) format.rightBorder;
	          if (format.rightBorderColorDefined)
	            xrecord.borders.rightColor = (byte) format.rightBorderColorIndex;
	          }
	        // hasBorders is set once bordersChanged is true, even if no single side was defined.
	        xrecord.hasBorders = true;
	        }
	      
	      // apply additional options

	      if (format.protectionChanged) 
	        {
	        if (format.hiddenDefined)
	          xrecord.hidden = format.hidden;
	        if (format.lockedDefined)
	          xrecord.locked = format.locked;
	        // hasProtection marks the group as present, whichever of hidden or locked was defined.
	        xrecord.hasProtection = true;
	        }      
	      
		return;
	}

	/**
	 * Reads the formats of one block into the shared format. The format's Column fields receive
	 * the row arguments and its Row fields the column arguments, and the walk below keeps that
	 * pairing: currentColumn steps through rows and currentRow through columns. A true flag seeds
	 * the format; blocks with flag false skip seeding and only go through the row passes.
	 */
	final void fillBlock(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol, boolean flag) {

		format.workbook.beginUpdate();
		format.startColumn = firstRow;
		format.startRow = firstCol;
		format.endColumn = lastRow;
		format.endRow = lastCol;
		format.spareA = activeRow;
		format.spareB = activeCol;

		if (flag) 
		  {
		  // active cell first, then the top left and bottom right corners of the block
		  format.setCurrentColumn(activeRow);
		  format.setCurrentRow(activeCol);
		  format.loadFromRecord();
		  format.setCurrentColumn(firstRow);
		  format.setCurrentRow(firstCol);
		  format.loadInsideBorders();
		  format.setCurrentColumn(lastRow);
		  format.setCurrentRow(lastCol);
		  format.loadBorderNeighbours();
		  }

		// The first row is handled by applyRow. The pre-increment then steps currentColumn to the
		// next row, so the middle loop covers the rows strictly between the first and the last.
		format.applyRow(firstRow);

		// rows between the top and the bottom row of the block
		if (++format.currentColumn < lastRow)
		  {
		  format.setCurrentColumn(format.currentColumn);
		  format.currentRow = firstCol;
		  if (lastCol > firstCol)
		    {
		    do
		      {
		      // A row without a rowRange has no cells to visit here and simply advances to the
		      // next row.
		      if (format.rowRange != null)
		        {
		        // Stored cells are visited one by one up to the smaller of the row's last stored
		        // index and lastCol.
		        int end = format.rowRange.size - 1;
		        if (end > lastCol)
		          end = lastCol;
		        while (true)
		          {
		          // Past the stored cells, the walk jumps over whole column spans: currentRow
		          // becomes span.endIndex + 1, clamped to lastCol. For a span covering columns 10
		          // to 19 with lastCol 50, the next stop is 20. The clamp guarantees that lastCol
		          // is reached and ends the loop.
		          if (format.currentRow > end)
		            {
		            // behind the row's own cells: step over whole column spans
		            while (true)
		              {
		              format.setCurrentRow(format.currentRow);
		              if (format.currentRow == lastCol)
		                {
		                format.updateDefinedFlags();
		                break;
		                }
		              // The used flag makes each record merge only once. The cell at lastCol is
		              // merged unconditionally before the loop ends.
		              if (!format.currentRecord.used)
		                {
		                format.updateDefinedFlags();
		                format.currentRecord.used = true;
		                }
		              AxisEntry span = format.metrics.primaryBorder.entry(format.currentRow);
		              format.currentRow = span.endIndex + 1;
		              if (format.currentRow > lastCol)
		                format.currentRow = lastCol;
		              }
		            break;
		            }
		          format.setCurrentRow(format.currentRow);
		          if (format.currentRow == lastCol)
		            {
		            format.updateDefinedFlags();
		            break;
		            }
		          if (!format.currentRecord.used)
		            {
		            format.updateDefinedFlags();
		            format.currentRecord.used = true;
		            }
		          format.currentRow++;
		          }
		        }
		      }
		    while (format.advanceToNextCell());
		    }
		  else
		    {
		    // A one-column block merges only firstCol in every middle row.
		    do
		      {
		      format.setCurrentRow(firstCol);
		      format.updateDefinedFlags();
		      }
		    while (format.advanceToNextCell());
		    }
		  }

		// The last row is applied only when the walk ended exactly on it, which prevents a one-row
		// block from being applied twice.
		if (format.currentColumn == lastRow)
		  format.applyRow(lastRow);
	}

	/**
	 * Loads the format of the selected ranges on every sheet of the reference.
	 */
	final void applyPlan(GridCell cellrefvalue) {
		Selection selectionset;
		CellArea g;
		// The reference is reset so that next() starts again from its first sheet.
		cellrefvalue.reset();
		format.workbook = cellrefvalue.workbook;
		format.init();
		format.workbook.beginUpdate();

		selectionset = cellrefvalue.selection;
		// The active cell is read once from the selection and passed to every block on every
		// sheet.
		format.spareA = selectionset.getActiveRow();
		format.spareB = selectionset.getActiveCol();

		{
		  // flag stays true only until the first block or header style is loaded, so the format is
		  // seeded exactly once and everything after it merges into that seed.
		  boolean flag = true;
		  while (cellrefvalue.next()) 
		    {
		    format.bindCellTable(cellrefvalue.sheet);

		    for (int j1=0; j1<selectionset.getRangeCount(); j1++)
		      {
		      g = selectionset.getRange(j1);
		      fillBlock(g.getFirstRow(), g.getFirstColumn(), g.getLastRow(), g.getLastColumn(), format.spareA, format.spareB, flag);
		      flag = false;
		      }
		    format.currentColumn = 0;
		    format.startColumn = 0;
		    format.endColumn = 0;
		    format.currentRow = 0;
		    format.startRow = 0;
		    format.endRow = 0;

		    if (selectionset.isTopLeftHeaderSelected()) 
		      {
		      // Selected header base styles join the same merge. If no range was visited, the
		      // first of them seeds the format.
		      format.loadFormat(format.metrics.baseStyle, flag);
		      flag = false;
		      }
		    if (selectionset.isColHeaderSelected()) 
		      {
		      format.loadFormat(format.metrics.colBaseStyle, flag);
		      flag = false;
		      }
		    if (selectionset.isRowHeaderSelected()) 
		      {
		      format.loadFormat(format.metrics.rowBaseStyle, flag);
		      flag = false;
		      }
		    }
		  // Indexes are converted to values once, after every sheet has been merged.
		  format.indexes2Values();
		  }
		
		return;
	}

	/**
	 * Loads the format of the block on the sheets i to l.
	 */
	final void fillRows(Workbook Workbook, int i, int j, int k, int l, int i1, int j1) throws CellException {
		// Rejects a negative first row or column, a last row above 0x3fffffff, a last column above
		// 32767, and reversed bounds, with CellException code 7.
		if (j < 0 || i1 > 0x3fffffff
		|| k < 0 || j1 > 32767
		|| j > i1
		|| k > j1) {
		  throw new CellException((short)7);
		}
		// Sheets i through l are selected before any of them is read.
		Workbook.selectSheets(i, l);

		format.bindCellTable(Workbook.getSheet(i));
		format.init();
		Workbook.beginUpdate();

		{
		  for (int k1 = i; k1 <= l; k1++)
		    {
		    format.bindCellTable(Workbook.getSheet(k1));
		    // The block's top-left cell serves as the active cell, and only the first sheet i
		    // seeds the format.
		    fillBlock(j, k, i1, j1, j, k, (k1 == i));
		    }
		  }
		
		format.indexes2Values();
	}

	/**
	 * Loads the format of the block on one sheet.
	 */
	final void fillSheetRange(AxisMetrics atributematrix, int l, int k, int i1, int j1) throws CellException {

		// Binding happens before validation, so a rejected call still leaves the format bound to
		// atributematrix.
		format.bindCellTable(atributematrix);
		if (l < 0 || i1 > 0x3fffffff
		|| k < 0 || j1 > 32767
		|| l > i1
		|| k > j1) {
			throw new CellException((short)7);
		}

		format.init();
		format.workbook.beginUpdate();

		{
			// The top-left cell serves as the active cell and seeds the format.
			fillBlock(l, k, i1, j1, l, k, true);
		}
		
		format.indexes2Values();
	}

	/**
	 * Writes the format to the block; with borders in use, the facing borders
	 * of the neighbouring cells are cleared as well.
	 */
	private final void fillAround(int i, int j, int k, int l) {
		try
		{
			// While the block itself is written, forceUpdate (each cell for its place) follows bordersChanged and is reset
			// before the neighbours are written.
			forceUpdate =
			  format.bordersChanged;

			// The format's Column fields take the rows i and k, and its Row fields the columns j
			// and l.
			format.startColumn = i;
			format.startRow  = j;
			format.endColumn = k;
			format.endRow  = l;
			// RecalcTask's block is (left, top, right, bottom): the columns come first.
			recalcRange(format.metrics, j, i, l, k, format.fontNeeded);

			// Neighbour passes run with forceUpdate false and fontNeeded false, since they only
			// clear borders.
			forceUpdate = false;

			if (format.bordersChanged) 
			  {
			  // A row above exists only when i > 0; it is written with spare 4, which clears its
			  // bottom side. The other three neighbours follow the same pattern, limited by the
			  // row maximum 0x3fffffff and the column maximum 32767.
			  if (i > 0 && format.topBorderDefined) 
			    {
			    format.spare = 4;
			    recalcRange(format.metrics, j, i-1, l, i-1, false);
			    }
			  if (j > 0 && format.leftBorderDefined)
			    {
				format.spare = 8;
			    recalcRange(format.metrics, j-1, i, j-1, k, false);
			    }
			  if (k < 0x3fffffff && format.bottomBorderDefined)
			    {
				format.spare = 1;
			    recalcRange(format.metrics, j, k+1, l, k+1, false);
			    }
			  if (l < 32767 &&  format.rightBorderDefined)
			    {
				format.spare = 2;
			    recalcRange(format.metrics, l+1, i, l+1, k, false);
			    }
			  }
		}
		finally
		{
			// Resetting spare in finally keeps a failed neighbour pass from leaving applyTo stuck
			// in neighbour-only mode.
			format.spare = 0;
		}
		
		return;
	}

	/**
	 * copy values from objects of the Format in the cell values
	 */
	final void applyPlanValues(GridCell cellref) throws CellException {

		cellref.reset();
		while (cellref.next()){
			boolean flag = true;
			Selection atributeselection = cellref.selection;
			format.bindCellTable(cellref.sheet);

			// values2Indexes runs again on each sheet after that sheet is bound.
			if (flag) 
		    format.values2Indexes();

			for (int j=0; j<atributeselection.getRangeCount(); j++){
				CellArea g = atributeselection.getRange(j);
				// Each range is written together with the borders of its neighbouring cells.
				fillAround(g.getFirstRow(), g.getFirstColumn(), g.getLastRow(), g.getLastColumn());
			}

			format.currentColumn = 0;
			format.startColumn = 0;
			format.endColumn = 0;
			format.currentRow = 0;
			format.startRow = 0;
			format.endRow = 0;

		  boolean flag2 = false;

		  if (atributeselection.isTopLeftHeaderSelected()) 
		    {
		    // Header base styles are replaced by the result of recalcSingle instead of being
		    // edited in place.
		    format.metrics.baseStyle = recalcSingle(format.metrics, format.metrics.baseStyle, format.fontNeeded);
		    flag2 = true;
		    }
		  if (atributeselection.isColHeaderSelected())
		    {
		    format.metrics.colBaseStyle = recalcSingle(format.metrics, format.metrics.colBaseStyle, format.fontNeeded);
		    flag2 = true;
		    }
		  if (atributeselection.isRowHeaderSelected()) 
		    {
		    format.metrics.rowBaseStyle = recalcSingle(format.metrics, format.metrics.rowBaseStyle, format.fontNeeded);
		    flag2 = true;
		    }
		  // The metrics are refreshed only when at least one header style was rewritten.
		  if (flag2) 
		    format.metrics.refresh(false, false, false);
		}
	}

	/**
	 * Writes the format to the block on the sheets i to l.
	 */
	final void fillRowValues(Workbook workbook, int i, int j, int k, int l, int i1, int j1) throws CellException{

		// The bounds rules are the same as in fillRows: rows run 0 to 0x3fffffff and columns 0 to
		// 32767, and first must not exceed last.
		if (j < 0 || i1 > 0x3fffffff
		|| k < 0 || j1 > 32767
		|| j > i1
		|| k > j1) {
		  throw new CellException((short)7);
		}
		for (int k1 = i; k1 <= l; k1++){
			format.bindCellTable(workbook.getSheet(k1));
			// Values are converted to indexes only on the first sheet, and those indexes are then
			// reused for every later sheet.
			if (k1 == i)
			  format.values2Indexes();
			fillAround(j, k, i1, j1);
		}

		return;
	}

	final void fillSheetValues(AxisMetrics atributematrix, int i, int j, int k, int l) throws CellException{
		// As in fillSheetRange, binding happens before the bounds check.
		format.bindCellTable(atributematrix);
		if (i < 0 || k > 0x3fffffff
		|| j < 0 || l > 32767
		|| i > k
		|| j > l) {
			throw new CellException((short)7);
		}

		format.values2Indexes();
		fillAround(i, j, k, l);

	}

}
