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
	 * Copies the prepared format into one cell record; only the parts whose use flag is set are
	 * touched, and each touched part raises its changed flag.
	 */
	final void applyStyle(CellFormatRecord xrecord) {

		  // apply prepared format indexes to cell record 

	      if (format.borderClearMask != 0) 
	        {
	        // apply only one border from fillAround()
	        if ((format.borderClearMask & 1) != 0) 
	          xrecord.borders.topStyle = 0;
	        if ((format.borderClearMask & 2) != 0) 
	          xrecord.borders.leftStyle = 0;
	        if ((format.borderClearMask & 4) != 0) 
	          xrecord.borders.bottomStyle = 0;
	        if ((format.borderClearMask & 8) != 0) 
	          xrecord.borders.rightStyle = 0;
	        return;
	        }


	      // apply font style

	      if (format.m_buseFont) 
	        {
	        // get old index
	    	Records.Style xstyle = format.workbook.styleFor(xrecord.fontIndex);

	        // A new style is built only when the looked-up style reports isDefault(); otherwise
	        // the cell keeps its existing font index.
	        if (xstyle.isDefault()) 
	          {
	          // prepare Style record 

	          if (format.fontStyle == null){
	        	  format.fontStyle = new Records.Style();
	          }
	          format.fontStyle.copy(xstyle);

	          if (format.fontNameDefined)
	            format.fontStyle.name = format.fontName;
	          if (format.fontSizeDefined)
	            format.fontStyle.size = format.fontSize;
	          if (format.fontBoldDefined)
	            format.fontStyle.bold = format.fontBold;
	          if (format.fontItalicDefined)
	            format.fontStyle.italic = format.fontItalic;
	          if (format.fontUnderlineDefined)
	            format.fontStyle.underline = format.fontUnderline;
	          if (format.fontStrikeoutDefined)
	            format.fontStyle.strikeout = format.fontStrikeout;
	          if (format.fontColorDefined)
	            format.fontStyle.color = format.fontColorIndex;
	          if (format.fontOutlineDefined)
	            format.fontStyle.outline = format.fontOutline;
	          if (format.fontShadowDefined)
	            format.fontStyle.shadow = format.fontShadow;

	          // The count before the add tells a new entry from a reused one. If add returns an
	          // index at or past the old count, the entry was appended.
	          int punDefaultIndex = format.workbook.styleCount();
	          // add new Style
	          int punNewIndex = format.workbook.styleTable.add(format.fontStyle);

	          xstyle.setIndex(punNewIndex);

	          // A style object that went into the table must not be changed for the next cell, so
	          // the cached one is dropped and a fresh one is built next time.
	          if (punNewIndex >= punDefaultIndex)
	            {
	            // the Style became a new table entry, so it is not reused for other cells
	        	 format.fontStyle.setIndex(punNewIndex);
	            format.fontStyle = null;
	            }
	          }

	        xrecord.fontIndex = (short)xstyle.getIndex();
	        xrecord.hasFont = true;
	        }

	      // apply alignment options 

	      if (format.useAlignment) 
	        {
	        if (format.horizontalAlignmentDefined)
	          xrecord.horizontalAlignment = format.horizontalAlignment;
	        if (format.verticalAlignmentDefined)
	          xrecord.verticalAlignment = format.verticalAlignment;
	        if (format.wordWrapDefined)
	          xrecord.wordWrap = format.wordWrap;
	        // Orientation is always copied when alignment is in use, because it has no defined
	        // flag.
	        xrecord.rotation = format.orientation;
	        xrecord.hasAlignment = true;
	        }

	      // apply pattern options 

	      if (format.m_busePattern) 
	        {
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
	        if (format.valueFormatDefined)
	          xrecord.valueFormat = (short)format.valueFormatIndex;
	        xrecord.hasNumberFormat = true;
	        }
	      
	      if (format.validationDefined) 
	        {
	        ValidationRecord validation = format.workbook.validationAt(xrecord.validationIndex);
	        // Validation is rebuilt only for a default entry, the same way as the font style.
	        // Title and text both follow validationMessageDefined.
	        if (validation.isDefault()) 
	          {
	          if (format.validation==null)
	        	  format.validation = new ValidationRecord();
	          format.validation.rule = (format.validationRuleDefined)?format.validationRule:validation.rule;
	          format.validation.text = (format.validationMessageDefined)?format.validationText:validation.text;
	          format.validation.errorTitle = (format.validationMessageDefined)?format.validationErrorTitle:validation.errorTitle;

	          // As with styles, an index at or past the old size marks a newly appended entry,
	          // which must not be changed afterwards.
	          int nOldSize = format.workbook.validationCount();

	          int punValidationIndex = format.workbook.validationTable.add(format.validation);
	          validation.setIndex(punValidationIndex);

	          // a new table entry is not reused for other cells
	          if (punValidationIndex >= nOldSize)
	        	  format.validation = null;
	          }

	        xrecord.validationIndex = (short)validation.getIndex();
	        }
	      
	      // apply border options
	      if (format.useBorder) 
	        {
	        // up and down border  
	        if (row == range.getFirstRow()) 
	          {
	          // outside border
	          if (format.topBorderDefined)
	            xrecord.borders.topStyle = (byte) format.topBorder;
	          if (format.topBorderColorDefined)
	            xrecord.borders.topColor = (byte) format.topBorderColor;
	          }
	        else
	          if (format.horizontalInsideBorderDefined)
	            xrecord.borders.topStyle = 0;
	        if (row < range.getLastRow()) 
	          {
	          // horizontal internal border
	          if (format.horizontalInsideBorderDefined)
	            xrecord.borders.bottomStyle = (byte) format.horizontalInsideBorder;
	          if (format.horizontalInsideBorderColorDefined)
	            xrecord.borders.bottomColor = (byte) format.horizontalInsideBorderColor;
	          }
	        else 
	          {
	          // bottom border (outside)
	          if (format.bottomBorderDefined)
	            xrecord.borders.bottomStyle = (byte) format.bottomBorder;
	          if (format.bottomBorderColorDefined)
	            xrecord.borders.bottomColor = (byte) format.bottomBorderColor;
	          }
	        // left and right border
	        if (column == range.getFirstCol()) 
	          {
	          // outside border
	          if (format.leftBorderDefined)
	            xrecord.borders.leftStyle = (byte) format.leftBorder;
	          if (format.leftBorderColorDefined)
	            xrecord.borders.leftColor = (byte) format.leftBorderColor;
	          }
	        else
	          if (format.verticalInsideBorderDefined)
	            xrecord.borders.leftStyle = 0;
	        if (column < range.getLastCol()) 
	          {
	          // vertical internal border
	          if (format.verticalInsideBorderDefined)
	            xrecord.borders.rightStyle = (byte) format.verticalInsideBorder;
	          if (format.verticalInsideBorderColorDefined)
	            xrecord.borders.rightColor = (byte) format.verticalInsideBorderColor;
	          }
	        else 
	          {
	          // right border (outside)
	          if (format.rightBorderDefined)
	            xrecord.borders.rightStyle = (byte) format.rightBorder;
	          if (format.rightBorderColorDefined)
	            xrecord.borders.rightColor = (byte) format.rightBorderColor;
	          }
	        xrecord.hasBorders = true;
	        }
	      
	      // apply additional options

	      if (format.useTextOptions) 
	        {
	        if (format.indentDefined)
	          xrecord.indent = format.indent;
	        if (format.readingOrderDefined)
	          xrecord.textDirection = format.readingOrder;
	        xrecord.hasAlignment = true;
	        }      
	      
		return;
	}

	/**
	 * Collects the format of the block into the prepared format. With flag set, the active cell is
	 * loaded first, then the corner cells, so the active cell sets the starting values.
	 */
	final void fillBlock(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol, boolean flag) {

		format.workbook.prepare();
		format.firstRow = firstRow;
		format.firstCol = firstCol;
		format.lastRow = lastRow;
		format.lastCol = lastCol;
		format.activeRow = activeRow;
		format.activeCol = activeCol;

		if (flag) 
		  {
		  // active cell first, then the top left and bottom right corners of the block
		  format.moveToRow(activeRow);
		  format.moveToColumn(activeCol);
		  format.loadFromRecord();
		  format.moveToRow(firstRow);
		  format.moveToColumn(firstCol);
		  format.loadInsideBorders();
		  format.moveToRow(lastRow);
		  format.moveToColumn(lastCol);
		  format.loadBorderNeighbours();
		  }

		// collectRow leaves currentRow on the first row; the increment below moves on to the rows
		// in between.
		format.collectRow(firstRow);

		// rows between the top and the bottom row of the block
		if (++format.currentRow < lastRow)
		  {
		  format.moveToRow(format.currentRow);
		  format.currentCol = firstCol;
		  if (lastCol > firstCol)
		    {
		    do
		      {
		      if (format.rowRecord != null)
		        {
		        // columnEnd is exclusive, so the row's last stored cell is columnEnd - 1, limited
		        // to the block.
		        int end = format.rowRecord.columnEnd - 1;
		        if (end > lastCol)
		          end = lastCol;
		        while (true)
		          {
		          // Past the stored cells, each column span is treated as one unit, so wide empty
		          // spans cost one step each.
		          if (format.currentCol > end)
		            {
		            // behind the row's own cells: step over whole column spans
		            while (true)
		              {
		              format.moveToColumn(format.currentCol);
		              // The last column is always collected and stops the loop. The visited mark
		              // keeps a cell from being collected twice.
		              if (format.currentCol == lastCol)
		                {
		                format.collectCell();
		                break;
		                }
		              if (!format.cellRecord.visited)
		                {
		                format.collectCell();
		                format.cellRecord.markVisited();
		                }
		              ColumnSpan span = format.sheet.columnSpanAt(format.currentCol);
		              format.currentCol = span.lastColumn + 1;
		              // Clamping to lastCol makes sure the last column is still reached, so the
		              // loop ends.
		              if (format.currentCol > lastCol)
		                format.currentCol = lastCol;
		              }
		            break;
		            }
		          format.moveToColumn(format.currentCol);
		          if (format.currentCol == lastCol)
		            {
		            format.collectCell();
		            break;
		            }
		          if (!format.cellRecord.visited)
		            {
		            format.collectCell();
		            format.cellRecord.markVisited();
		            }
		          format.currentCol++;
		          }
		        }
		      }
		    while (format.nextRow());
		    }
		  else
		    {
		    do
		      {
		      format.moveToColumn(firstCol);
		      format.collectCell();
		      }
		    while (format.nextRow());
		    }
		  }

		// The bottom row is collected separately, only when the walk ends on it. A single-row
		// block is covered by the first collectRow.
		if (format.currentRow == lastRow)
		  format.collectRow(lastRow);
	}

	/**
	 * Loads the format of the selected ranges on every sheet of the reference.
	 */
	final void applyPlan(CellRef cellrefvalue) {
		SelectionSet selectionset;
		CellArea g;
		cellrefvalue.reset();
		format.workbook = cellrefvalue.workbook;
		format.init();
		format.workbook.beginUpdate();

		selectionset = cellrefvalue.selection;
		format.activeRow = selectionset.getActiveRow();
		format.activeCol = selectionset.getActiveColumn();

		{
		  boolean flag = true;
		  while (cellrefvalue.next()) 
		    {
		    format.bindCellTable(cellrefvalue.sheet);

		    for (int j1=0; j1<selectionset.getRangeCount(); j1++)
		      {
		      g = selectionset.getRange(j1);
		      fillBlock(g.getFirstRow(), g.getFirstCol(), g.getLastRow(), g.getLastCol(), format.activeRow, format.activeCol, flag);
		      // Only the first range on the first sheet loads with flag true, so later ranges
		      // merge into values that are already loaded.
		      flag = false;
		      }
		    // These counters are zeroed so the whole-sheet, column and row formats below are not
		    // read at a leftover position.
		    format.currentRow = 0;
		    format.firstRow = 0;
		    format.lastRow = 0;
		    format.currentCol = 0;
		    format.firstCol = 0;
		    format.lastCol = 0;

		    if (selectionset.isWholeSheet()) 
		      {
		      format.loadFormat(format.sheet.sheetFormat, flag);
		      flag = false;
		      }
		    if (selectionset.hasWholeColumns()) 
		      {
		      format.loadFormat(format.sheet.columnFormats, flag);
		      flag = false;
		      }
		    if (selectionset.hasWholeRows()) 
		      {
		      format.loadFormat(format.sheet.rowFormats, flag);
		      flag = false;
		      }
		    }
		  format.indexes2Values();
		  }
		
		return;
	}

	/**
	 * Loads the format of the block on the sheets i to l.
	 */
	final void fillRows(Workbook Workbook, int i, int j, int k, int l, int i1, int j1) throws CellException {
		// Rows are checked against 0x3fffffff and columns against 32767, and first must not exceed
		// last. A failure throws error code 7.
		if (j < 0 || i1 > 0x3fffffff
		|| k < 0 || j1 > 32767
		|| j > i1
		|| k > j1) {
		  throw new CellException((short)7);
		}
		Workbook.selectSheets(i, l);

		format.bindCellTable(Workbook.getSheet(i));
		format.init();
		Workbook.beginUpdate();

		{
		  for (int k1 = i; k1 <= l; k1++)
		    {
		    format.bindCellTable(Workbook.getSheet(k1));
		    // Only the first sheet loads the active cell and corners; the other sheets only merge.
		    fillBlock(j, k, i1, j1, j, k, (k1 == i));
		    }
		  }
		
		format.indexes2Values();
	}

	/**
	 * Loads the format of the block on one sheet.
	 */
	final void fillSheetRange(AxisMetrics atributematrix, int l, int k, int i1, int j1) throws CellException {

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
			// While the block itself is written, the recursing flag follows useBorder and is reset
			// before the neighbours are written.
			recursing =
			  format.useBorder;

			format.firstRow = i;
			format.firstCol  = j;
			format.lastRow = k;
			format.lastCol  = l;
			applyToRange(format.sheet, i, j, k, l, format.allCells);

			recursing = false;

			if (format.useBorder) 
			  {
			  // A border on an edge clears the facing border of the neighbour just outside. Sheet
			  // limits are skipped. Example: top border set, so the row above gets mask 4 and its
			  // bottom border is cleared.
			  if (i > 0 && format.topBorderDefined) 
			    {
			    format.borderClearMask = 4;
			    applyToRange(format.sheet, i-1, j, i-1, l, false);
			    }
			  if (j > 0 && format.leftBorderDefined)
			    {
				format.borderClearMask = 8;
			    applyToRange(format.sheet, i , j-1, k, j-1, false);
			    }
			  if (k < 0x3fffffff && format.bottomBorderDefined)
			    {
				format.borderClearMask = 1;
			    applyToRange(format.sheet, k+1, j, k+1, l, false);
			    }
			  if (l < 32767 &&  format.rightBorderDefined)
			    {
				format.borderClearMask = 2;
			    applyToRange(format.sheet, i, l+1, k, l+1, false);
			    }
			  }
		}
		finally
		{
			// The mask is reset in finally; a leftover mask would make every later applyStyle only
			// clear borders.
			format.borderClearMask = 0;
		}
		
		return;
	}

	/**
	 * copy values from objects of the Format in the cell values
	 */
	final void applyPlanValues(CellRef cellref) throws CellException {

		cellref.reset();
		while (cellref.next()){
			// flag is set inside the loop, so values2Indexes runs for every sheet.
			boolean flag = true;
			SelectionSet atributeselection = cellref.selection;
			format.bindCellTable(cellref.sheet);

			if (flag) 
		    format.values2Indexes();

			for (int j=0; j<atributeselection.getRangeCount(); j++){
				CellArea g = atributeselection.getRange(j);
				fillAround(g.getFirstRow(), g.getFirstCol(), g.getLastRow(), g.getLastCol());
			}

			format.currentRow = 0;
			format.firstRow = 0;
			format.lastRow = 0;
			format.currentCol = 0;
			format.firstCol = 0;
			format.lastCol = 0;

		  boolean flag2 = false;

		  if (atributeselection.isWholeSheet()) 
		    {
		    format.sheet.sheetFormat = fillBlockValues(format.sheet, format.sheet.sheetFormat, format.allCells);
		    flag2 = true;
		    }
		  if (atributeselection.hasWholeColumns())
		    {
		    format.sheet.columnFormats = fillBlockValues(format.sheet, format.sheet.columnFormats, format.allCells);
		    flag2 = true;
		    }
		  if (atributeselection.hasWholeRows()) 
		    {
		    format.sheet.rowFormats = fillBlockValues(format.sheet, format.sheet.rowFormats, format.allCells);
		    flag2 = true;
		    }
		  // The sheet is refreshed only when a whole-sheet, column or row format was rewritten.
		  if (flag2) 
		    format.sheet.refresh(false, false);
		}
	}

	/**
	 * Writes the format to the block on the sheets i to l.
	 */
	final void fillRowValues(Workbook workbook, int i, int j, int k, int l, int i1, int j1) throws CellException{

		if (j < 0 || i1 > 0x3fffffff
		|| k < 0 || j1 > 32767
		|| j > i1
		|| k > j1) {
		  throw new CellException((short)7);
		}
		for (int k1 = i; k1 <= l; k1++){
			format.bindCellTable(workbook.getSheet(k1));
			// Values are turned into indexes once, on the first sheet, and reused for the rest.
			if (k1 == i)
			  format.values2Indexes();
			fillAround(j, k, i1, j1);
		}

		return;
	}

	final void fillSheetValues(AxisMetrics atributematrix, int i, int j, int k, int l) throws CellException{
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
