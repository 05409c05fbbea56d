package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.CellRegion2;
import com.mirafen.util.CellMatrix;
import com.mirafen.util.CellContext;

/**
	 Represents a formula operand that refers to a single cell, a rectangular range, a
	 multi-area region, a sheet range or a grid of values. It must be explicitly initialized
	 with one of the set functions.

	 Kinds held in N: 0 unset, 1 number, 2 string, 3 Boolean, 4 error, 5 single cell,
	 6 rectangle, 7 multi-area region, 8 sheet range, 9 and 10 grids.*/
public class CellRange extends CellContext implements com.mirafen.util.Copyable2
{
	/** Returns the number of rows in the range (bottom-top+1).*/
	public final int rowCount()
	{
		return bottom - top + 1;
	}
	final public boolean isValid()
	{
		return ( type == 3 || evalBool( context ) ) && isTrue();
	}

	/** Returns true if the CellRange object references a grid of values.*/
	final public boolean isGrid()
	{
		return type == 9;
	}

	/** Returns true if the CellRange object references a single cell.*/
	final public boolean isSingleCell()
	{
		return type == 5;
	}

	/** Returns true if the CellRange object references a range of cells.*/
	final public boolean isRangeRef()
	{
		return type == 6;
	}

	/** Returns true if the CellRange object references a rectangular range of cells.*/
		final public boolean isRectangle()
		{
			return type == 6;
		}

	/** Returns true if the CellRange object references a range across sheets.*/
	final public boolean isSheetRange()
	{
		return type == 8;
	}

       final public boolean isSnapshot()
       {
           return type == 7;
       }

	/** Returns true if the CellRange object references cells: a single cell, a rectangle, a
		multi-area region or a sheet range.*/
	final public boolean isReference()
	{
		return type >= 5 && type <= 8;
	}

	/** Returns true if the CellRange object references a cell or range of cells.

		This is the same as performing:

		cellrange.isSingleCell() || cellrange.isRectangle()*/
	final public boolean isCellOrRange()
	{
		return isSingleCell() || isRectangle();
	}

	/** Returns true if the CellRange object holds a grid of values (kinds 9 and 10).*/
	final public boolean isMatrix()
	{
		return type >= 9 && type <= 10;
	}

	/** Gets the underlying grid of values if its type is isGrid is true.
		@return The underlying grid of values, or null.*/
	final public com.mirafen.util.CellMatrix getValues()
	{
		return values;
	}

	/** Gets the range represented as a rectangle.
		@param rect An CellArea object to receive the range as a rectangle.
		@return true if range was converted to a rectangle successfully.*/
	final public boolean toRectOnly( CellArea rect )
	{
		boolean success = true;

		if ( isSingleCell() )
		{
			rect.set( left, top, left, top );
		}
		else if ( isRectangle() )
		{
			rect.set( left, top, right, bottom );
		}
		else
		{
			success = false;
		}

		return success;
	}

	public final boolean toRect( CellArea rect )
	{
		boolean success = true;

		if ( isSingleCell() )
		{
			rect.set( left, top, left, top );
		}
		else if ( isRangeRef() )
		{
			rect.set( left, top, right, bottom );
		}
		else
		{
			success = false;
		}

		return success;
	}

	/** Pushes the cell range value onto a cell.
		@param cell The cell to push the range value to.*/
	public final void pushTo( CellContext cell )
	{
		resolve( null );
		cell.assign( this );  // store here as a range.
	}

	/** Copies the CellRange to a CellRegion2 region object. Works for single cells, rectangles
		and multi-area regions.
		@param region A CellRegion2 object to receive the range.
		@return true if the CellRange was converted to a region.*/
	final public boolean copyInto( CellRegion2 region )
	{
		boolean success = true;

		if ( isSingleCell() )
		{
			region.setSheetRange( model, left, top, left, top );
		}
		else if ( isRectangle() )
		{
			region.setSheetRange( model, left, top, right, bottom );
		}
		else
		{
			if ( isSnapshot() )
			{
				region.copy( snapshot );
			}
			else
			{
				success = false;
			}
		}

		return success;
	}

	/**
		Resolves a grid operand to the element matching the position of the current cell
		within an array formula, or to the single element of a one-row or one-column grid.
		@param zcontext The evaluation context; may be null.*/
	public final void relocate( FormulaEvaluator zcontext )
	{
		int row = 0;
		int column = 0;
		CellNode2 task = null;

		if ( zcontext != null )
		{
			task = zcontext.currentTask;

			if ( task != null )
			{
				Formula2 formula = task.formula;

				// Only row-array formulas position by the current cell; otherwise element (0, 0)
				// is used.
				if ( formula.isRowArray() )
				{
					row = task.row - formula.getHeadRow();
					column = task.col - formula.getHeadColumn();
				}
			}
		}

		int vrows = values.getRowCount();

		// A one-row or one-column grid is broadcast along that axis, so any position maps onto
		// index 0.
		if ( vrows == 1 )
			row = 0;

		int vcols = values.getColumnCount();

		if ( vcols == 1 )
			column = 0;

		// A position outside the grid yields error 7, not an exception.
		if ( row < vrows && column < vcols )
			assign( values.getCell( row, column ) );
		else
			setError( (short) 7 );
	}

	/**
		Resolves a rectangular range to a single cell: inside an array formula the cell at the
		matching offset, otherwise the cell intersecting the current row or column.
		@param cc The evaluation context; may be null.*/
	public final void moveRange( FormulaEvaluator cc )
	{
		int column = 0;
		int row = 0;
		CellNode2 task = null;

		if ( cc != null )
		{
			// column runs along left..right, which hold the sheet rows, and row along top..bottom
			column = cc.baseRow;
			row = cc.baseCol;
			task = cc.currentTask;
		}

		Formula2 formula = null;

		if ( task != null && ( formula = task.formula ).isRowArray() )
		{
			// Inside a row-array formula the offset uses the task's row for the column and its col
			// for the row. Each axis moves only when the range spans more than one cell along it.
			column = left != right ? left + ( task.row - formula.getHeadRow() ) : left;
			row = top != bottom ? top + ( task.col - formula.getHeadColumn() ) : top;
		}
		else if ( top == bottom && column >= left && column <= right )
		{
			row = top;
		}
		else if ( left == right && row >= top && row <= bottom )
		{
			column = left;
		}
		else if ( left == right && top == bottom )
		{
			column = left;
			row = top;
		}

		// When no cell lies in the range or there is no model, the operand becomes error code 7
		// inside an array formula and 3 otherwise.
		if ( model != null && column >= left && column <= right && row >= top && row <= bottom )
			model.fillCell( column, row, this );
		else
			setError( formula != null && formula.isRowArray() ? 7 : 3 );
	}

	public final void setRangeFrom( AxisMetrics sheetModel, CellArea rect )
	{
		setRange( sheetModel, rect.getFirstRow(), rect.getFirstColumn(), rect.getLastRow(), rect.getLastColumn() );
	}

	/** Sets the range, ordering the corners so that left <= right and top <= bottom.
		@param c1 The first column.
		@param r1 The first row.
		@param c2 The second column.
		@param r2 The second row.*/
	public final void setRange( AxisMetrics sheetModel, int c1, int r1, int c2, int r2 )
	{
		this.model = sheetModel;

		// Corners are normalised so that left <= right and top <= bottom, which rowCount and
		// columnCount rely on.
		if ( c1 <= c2 )
		{
			left = c1;
			right = c2;
		}
		else
		{
			left = c2;
			right = c1;
		}

		if ( r1 <= r2 )
		{
			top = r1;
			bottom = r2;
		}
		else
		{
			top = r2;
			bottom = r1;
		}

		type = 6;
	}

	public final void setCell( AxisMetrics sheetModel, int c, int r )
	{
		this.model = sheetModel;

		// Only left and top are set; right and bottom keep earlier values until prepareResize.
		this.left = c;
		this.top = r;

		type = 5;
	}

	public final void setSheetRange( com.mirafen.Workbook sheet2, int first, int c1, int r1, int last, int c2, int r2 )
	{
		this.sheet = sheet2;

		if ( first <= last )
		{
			firstSheet = first;
			lastSheet = last;
		}
		else
		{
			firstSheet = last;
			lastSheet = first;
		}

		if ( c1 <= c2 )
		{
			left = c1;
			right = c2;
		}
		else
		{
			left = c2;
			right = c1;
		}

		if ( r1 <= r2 )
		{
			top = r1;
			bottom = r2;
		}
		else
		{
			top = r2;
			bottom = r1;
		}

		type = 8;
	}

    public final void setSnapshot(CellRegion2 shot)
    {
        try
        {
            // When the existing region is on shot's sheet, shot's areas are added in place.
            // Otherwise the current range is copied first, and it must be on shot's sheet.
            if (type == 7 && this.snapshot.sheet == shot.sheet)
            {
                this.snapshot.addAll(shot);
            }
            else
            {
                CellRegion2 newshot = new CellRegion2();

                if (!copyInto(newshot) || newshot.sheet != shot.sheet)
                {
                    // A non-region operand, or one on another sheet than shot, becomes error 3
                    // and is left otherwise unchanged.
                    setError( (short) 3 );
                    return;
                }

                newshot.addAll(shot);
                this.type = 7;
                this.snapshot = newshot;
            }
        }
        catch (OutOfMemoryError ex)
        {
            setError( (short) 7 );
        }
    }
	CellRange( FormulaEvaluator context, com.mirafen.util.ThreadContext pool )
	{
		this.context = context;
		this.pool = pool;
	}

	final public int measure( com.mirafen.util.BaseValue adaptedInstance, com.mirafen.util.Scope str )
	{
		return super.compareValues( adaptedInstance );
	}

	final public void negate()
	{
		this.number = -number;
	}

	/** Returns the number the operand holds, as the function classes read it.*/
	final public double numberValue()
	{
		return number;
	}

	/** Returns the number of columns in the range (right-left+1).*/
	final public int columnCount()
	{
		return right - left + 1;
	}

	public final int getLeft()
	{
		return left;
	}

	public final int getRight()
	{
		return right;
	}

	public final int getTop()
	{
		return top;
	}

	public final int getBottom()
	{
		return bottom;
	}

	public final AxisMetrics getModel()
	{
		return model;
	}

	/** Evaluates the operand as a Boolean value.
		@return true if successful.*/
	final public boolean evalBool( FormulaEvaluator cc )
	{
		if ( type == 3 )
			return true;

		boolean success = evalCore( cc, false );

		if ( success )
		{
			// Any non-zero value becomes 1.0, so later Boolean comparisons see only 0 or 1.
			number = number == 0.0 ? 0.0 : 1.0;
			type = 3;
		}

		return success;
	}

	/** Evaluates the operand towards a Boolean kind.

		@param cc The current evaluation context. This parameter can be null.
		@param keepRange If true, values are not converted to Boolean.
		@return true if successful.*/
	final public boolean evalCore( FormulaEvaluator cc, boolean keepRange )
	{
		if ( this.type == 3 )
			return true;

		// Unless keepRange is set, a number becomes Boolean, with O normalised to 0 or 1 as in evalBool.
		if ( type == 1 && !keepRange )
		{
			number = number == 0.0 ? 0.0 : 1.0;
			type = 3;
			return true;
		}

		resolve( cc );

		boolean done = false;

		while ( true )
		{
			switch ( this.type )
			{
			case 1:
				if ( !keepRange )
				{
					number = number == 0.0 ? 0.0 : 1.0;
					type = 3;
					done = true;
				}

				break;

			case 3:
				done = true;
				break;

			default:
				// Non-error values are turned into numbers and the switch is re-entered. With
				// keepRange, or on an error, the loop returns false.
				if ( this.type != 4 && !keepRange )
				{
					evalValue( cc );
					continue;
				}

				break;
			}

			return done;
		}
	}

	final public boolean assignBool( FormulaEvaluator cc, boolean value, boolean keepRange )
	{
		// An operand that is already set is evaluated; only an unset one takes the given default.
		if ( type != 0 )
			return evalCore( cc, keepRange );

		type = 3;
		number = value ? 1.0 : 0.0;
		return true;
	}

	private int spanCount( boolean horizontal, boolean ignoreHidden )
	{
		return spanLength( horizontal, ignoreHidden, horizontal ? left : top, horizontal ? right : bottom );
	}

	public final boolean isMultiCell( boolean ignoreHiddenCells )
	{
		switch ( type )
		{
		case 6:
			if ( ignoreHiddenCells )
			{
				int visColumns = spanCount( true, ignoreHiddenCells );
				int visRows = spanCount( false, ignoreHiddenCells );
				return columnCount() > 1 && rowCount() > 1 && visColumns != 0 && visRows != 0;
			}

			return columnCount() > 1 && rowCount() > 1;

		case 7:
			{
				int cellCount = snapshot.cellCount();

				// Only the first area is inspected.
				if ( cellCount > 0 )
				{
					if ( ignoreHiddenCells )
					{
						CellArea rect = snapshot.getCell( 0 );
						int columns = spanLength( true, ignoreHiddenCells, rect.getFirstRow(), rect.getLastRow() );
						int rows = spanLength( false, ignoreHiddenCells, rect.getFirstColumn(), rect.getLastColumn() );

						return !rect.isEmpty() && columns != 0 && rows != 0;
					}

					return !snapshot.getCell( 0 ).isEmpty();
				}

				return false;
			}

		case 9:
		case 10:
			CellMatrix block = getBlock();
			return block.getRowCount() > 1 && block.getColumnCount() > 1;

		default:
			return false;
		}
	}

	/** Returns the cell at a given position along the range.
		@param offset The index of the cell along the range.
		@param ignoreHiddenCells True to skip hidden rows and columns.
		@param filterHidden If false, a range taller than it is wide is walked down its rows.
		@return The cell at a position offset from the start of the range, or null.*/
	final public CellContext cellAt( int offset, boolean ignoreHiddenCells, boolean filterHidden )
	{
		CellContext cell = null;

		switch ( type )
		{
		case 1:
		case 2:
			if ( offset == 0 )
				cell = this;

			break;

		case 4:
			if ( offset == 0 )
			{
				CellContext errCell = new CellContext();
				errCell.beginText( 1 );
				return errCell;
			}

			break;

		case 5:
			if ( model != null && offset == 0 )
			{
				if ( ignoreHiddenCells )
				{
					if ( model.isRowHidden( left ) )
						cell = null;
					else if ( model.isColHidden( top ) )
						cell = null;
					else
						cell = model.cellAt( left, top );
				}
				else
					cell = model.cellAt( left, top );
			}

			break;

		case 6:
			{
				if ( model == null )
					break;

				int column2, row2;

				// Without filterHidden, a range taller than wide is walked down its right column;
				// otherwise the walk runs along the bottom row.
				if ( !filterHidden && columnCount() < rowCount() )
				{
					// A hidden span crossing the fixed axis makes the whole line invisible, so no
					// cell is returned.
					if ( ( ignoreHiddenCells ? skippedCount( true, offset ) : 0 ) > 0 )
						break;

					int r = ignoreHiddenCells ? skippedCount( false, offset ) : 0;
					row2 = top + r + offset;
					column2 = right;
				}
				else
				{
					if ( ( ignoreHiddenCells ? skippedCount( false, offset ) : 0 ) > 0 )
						break;

					int c = ignoreHiddenCells ? skippedCount( true, offset ) : 0;
					column2 = left + c + offset;
					row2 = bottom;
				}

				cell = cellOrNull( column2, row2 );
				break;
			}

		case 7:
			{
				if ( model == null )
					break;

				int cc = snapshot.cellCount();
				int hiIndex = 0;

				for ( int i = 0; i < cc; i++ )
				{
					CellArea rect = snapshot.getCell( i );
					int cols2 = rect.width();
					int rows3 = rect.height();
					int columns = spanLength( true, ignoreHiddenCells, rect.getFirstRow(), rect.getLastRow() );
					int rows2 = spanLength( false, ignoreHiddenCells, rect.getFirstColumn(), rect.getLastColumn() );
					int tmp = Math.max( columns, rows2 );

					// Offsets run across the areas in order. Each area contributes the longer of
					// its visible width and height, so hiIndex is the end of the current area's
					// slice.
					if ( offset < ( hiIndex += tmp ) )
					{
						int index = offset - ( hiIndex - tmp );
						int ncol = rect.getFirstRow();
						int nrow = rect.getFirstColumn();

						if ( !filterHidden && cols2 < rows3 )
							nrow += index + ( ignoreHiddenCells ? countSkipped( false, index, nrow, rect.getLastColumn() ) : 0 );
						else
							ncol += index + ( ignoreHiddenCells ? countSkipped( true, index, ncol, rect.getLastRow() ) : 0 );

						cell = cellFromRect( rect, ncol, nrow );
						return cell;
					}
				}

				return cell;
			}

		case 9:
		case 10:
			{
				int row = 0;
				int column = 0;
				CellMatrix block = getBlock();
				int rows = block.getRowCount();
				int cols = block.getColumnCount();

				// A grid is walked along its columns only when it is wider than tall and
				// filterHidden is false.
				if ( !filterHidden && rows < cols )
					column += offset;
				else
					row += offset;

				if ( row >= 0 && row < rows && column >= 0 && column < cols )
					cell = block.getCell( row, column );

				break;
			}

		default:
			break;
		}

		return cell;
	}

	/** Returns false if the cell at the given position lies in a hidden row or column.*/
	public final boolean isVisibleAt( int offset )
	{
		switch ( type )
		{
		case 1:
		case 2:
			return true;

		case 5:
			if ( model != null && offset == 0 )
			{
				if ( model.isRowHidden( left ) )
					return false;

				if ( model.isColHidden( top ) )
					return false;
			}

			break;

		case 6:
			if ( model == null )
				break;

			if ( columnCount() >= rowCount() )
			{
				if ( model.isColHidden( top ) )
					return false;

				break;
			}

			if ( model.isRowHidden( left ) )
				return false;

			break;

		case 7:
			{
				if ( model == null )
					break;

				int cc = snapshot.cellCount();
				int hiIndex = 0;

				for ( int i = 0; i < cc; i++ )
				{
					CellArea rect = snapshot.getCell( i );
					int cols = rect.width();
					int rows = rect.height();
					int tmp = Math.max( cols, rows );

					if ( offset < ( hiIndex += tmp ) )
					{
						int index = offset - ( hiIndex - tmp );

						// Visibility is checked at the cell's own position within the area.
						if ( cols >= rows )
						{
							if ( model.isColHidden( rect.getFirstColumn() ) || model.isRowHidden( rect.getFirstRow() + index ) )
								return false;

							return true;
						}

						if ( model.isRowHidden( rect.getFirstRow() ) || model.isColHidden( rect.getFirstColumn() + index ) )
							return false;

						return true;
					}
				}

				return true;
			}

		default:
			break;
		}

		return true;
	}

	// Counts hidden columns (horizontal) or rows met while stepping offset visible entries from start, up to end.
	private int countSkipped( boolean horizontal, int offset, int start, int end )
	{
		int pos = start;
		int skipped = 0;
		// The stop bound grows as hidden entries are met, so offset counts visible positions. The
		// loop also stops at end, so it terminates even if offset runs past the range.
		for ( ; pos <= start + skipped + offset && pos <= end; pos++ )
			if ( horizontal ? model.isRowHidden( pos ) : model.isColHidden( pos ) )
				skipped++;

		return skipped;
	}

	private int skippedCount( boolean horizontal, int offset )
	{
		return countSkipped( horizontal, offset, horizontal ? left : top, horizontal ? right : bottom );
	}

	private final CellContext cellOrNull( int column, int row )
	{
		return contains( column, row ) ? model.cellAt( column, row ) : null;
	}

	public final boolean contains( int column, int row )
	{
		return column >= left && column <= right && row >= top && row <= bottom;
	}

	private int spanLength( boolean horizontal, boolean ignoreHidden, int start, int end )
	{
		int length = end - start + 1;

		if ( ignoreHidden )
			length -= countSkipped( horizontal, end - start, start, end );

		return length;
	}

	private final CellContext cellFromRect( CellArea rect, int column, int row )
	{
		return rect.contains( column, row ) ? model.cellAt( column, row ) : null;
	}

	public final CellMatrix getBlock()
	{
		return values;
	}

	final public boolean prepareResize()
	{
		switch ( this.type )
		{
		case 5:
			right = left;
			bottom = top;
			this.type = 6;
			break;

		case 6:
			break;

		default:
			if ( type != 4 )
			{
				setError( (short) 7 );
			}

			return false;
		}

		if ( model != null )
			return true;

		setError( (short) 4 );
		return false;
	}

	final public boolean evalInt( FormulaEvaluator cc )
	{
		boolean success = evalValue( cc );

		// A value outside int range gives error 3, not a wrapped value.
		if ( success && ( number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ) )
		{
			setError( (short) 3 );
			success = false;
		}

		return success;
	}

	final public boolean assignInt( FormulaEvaluator cc, int value )
	{
		if ( type != 0 )
			return evalInt( cc );

		setInt( value );
		return true;
	}

	final public boolean evalShort( FormulaEvaluator cc )
	{
		boolean success = evalValue( cc );

		if ( success && ( number < -32768.0 || number > 32767.0 ) )
		{
			setError( (short) 3 );
			success = false;
		}

		return success;
	}

	final public boolean evalString( FormulaEvaluator cc )
	{
		if ( this.type == 2 )
			return true;

		resolve( cc );

		if ( this.type == 2 )
			return true;

		if ( cc.sheet.calculating )
		{
			setError( (short) 3 );
		}
		else if ( this.type != 4 )
		{
			try
			{
				if ( text == null )
				{
					text = new com.mirafen.util.CharBuffer();
				}

				text.flush2(); render( text, pool );
				type = 2;
				return true;
			}
			catch ( OutOfMemoryError ex )
			{
				setError( (short) 7 );
			}
		}

		return false;
	}

	final public boolean assignString( FormulaEvaluator cc, String str )
	{
		if ( type != 0 )
			return evalString( cc );

		setText( str );
		return true;
	}
	
	public final void resolve( FormulaEvaluator cc )
	{
		switch ( type )
		{
		case 5:
			if ( model != null )
			{
				model.fillCell( left, top, this );
			}
			else
			{
				setError( (short) 4 );
			}

			break;

		case 6:
			moveRange( cc );
			break;

		case 9:
			relocate( cc );
			break;

		case 1:
			// Infinite numbers become error 6.
			if ( number <= Double.NEGATIVE_INFINITY || number >= Double.POSITIVE_INFINITY )
				setError( (short) 6 );

			break;

		case 8:
		case 7:
			// Sheet ranges and multi-area regions cannot reduce to one value, so they become error
			// 3.
			setError( (short) 3 );
			break;

		default:
			break;
		}
	}

	public final boolean evalValue( FormulaEvaluator cc )
	{
		if ( this.type == 1 )
		{
			return true;
		}

		if ( isSingleCell() )
		{
			if ( model == null )
			{
				setError( (short) 4 );
				return false;
			}

			if ( model.fillEmpty( left, top, this ) )
				return true;

			assign( model.cellAt( left, top ) );
		}
		else if ( isRectangle() )
			moveRange( cc );
		else if ( isGrid() )
			relocate( cc );

		if ( this.type == 1 )
			return true;

		// Booleans and unset values become numbers directly.
		if ( this.type == 3 || this.type == 0 )
		{
			type = 1;
			return true;
		}

		if ( this.type == 2 )
		{
			// In the same flag mode a string counts as 0 rather than being parsed as a number.
			if ( cc.sheet.calculating )
			{
				type = 1;
				number = 0.;
				return true;
			}
			else
			{
				if ( parse( pool, pool.obtainFrom( text ), null ) )
					return true;
			}
		}

		if ( this.type != 4 )
		{
			// A conversion that fails keeps an existing error code and sets error 3 otherwise.
			setError( (short) 3 );
		}

		return false;
	}

	final public boolean evalChar( FormulaEvaluator cc )
	{
		boolean success = evalValue( cc );

		if ( success && ( number < 0 || number > 65535 ) )
		{
			setError( (short) 3 );
			success = false;
		}

		return success;
	}

	final public boolean assignChar( FormulaEvaluator cc, int value )
	{
		if ( type != 0 )
			return evalChar( cc );

		setInt( value );
		return true;
	}

	/** Returns the longest of the range's width and height.
	@return The longest of the range's width and height. */
	public final int spanSize()
	{
		int size;

		switch ( type )
		{
		case 6:
			size = 0;
			if ( model != null )
				size = Math.max( columnCount(), rowCount() );

			break;

		case 9:
			int m = values.getRowCount();
			int n = values.getColumnCount();
			size = Math.max( m, n );
			break;

		case 1:
		case 2:
		case 5:
			size = 1;
			break;

		default:
			size = 0;
			break;
		}

		return size;
	}

	/** Returns the cell range to the initial undefined state. */
	public final void clearValue()
	{
		super.clearValue(); // Clear base class
		sheet = null;
		model = null;
		snapshot = null;
		values = null;
	}

	final public int compareValue( CellContext cb, FormulaEvaluator cc )
	{
		if ( this.type == cb.type )
		{
			if ( type == 1 )
			{
				double val1 = number;
				double val2 = cb.number;

				if ( val1 < val2 )
				{
					// Two numbers within the tolerance of val1 compare equal. The tolerance comes
					// from val1, not val2, so compare(a, b) and compare(b, a) can disagree near
					// the threshold.
					if ( ( val2 - val1 ) <= tolerance( val1 ) )
						return 0;

					return -1;
				}
				else if ( val1 > val2 )
				{
					if ( ( val1 - val2 ) <= tolerance( val1 ) )
						return 0;

					return 1;
				}

				return 0;
			}
			else if ( type == 2 )
			{
				return text.compareTo( cb.text );
			}
			else if ( type == 3 )
			{
				// Booleans are held as 0.0 or 1.0, so this returns -1, 0 or 1.
				return (int)number - (int)cb.number;
			}
			else if ( type == 4 )
			{
				int error1 = (int)number;
				int error2 = (int)cb.number;

				if ( error1 < error2 )
					return -1;
				else if ( error1 > error2 )
					return 1;
			}

			return 0;
		}
		else if ( cc.sheet.calculating )
		{
			// Strings and unset values compare as zero; other kinds are ordered by kind below.
			boolean thisNumeric = this.type == 1 || this.type == 3;
			boolean cbNumeric = cb.type == 1 || cb.type == 3;

			if ( ( thisNumeric || this.type == 2 || this.type == 0 ) && ( cbNumeric || cb.type == 2 || cb.type == 0 ) )
			{
				double a = thisNumeric ? this.number : 0.;
				double b = cbNumeric ? cb.number : 0.;

				if ( a < b )
				{
					if ( ( b - a ) <= tolerance( a ) )
						return 0;

					return -1;
				}
				else if ( a > b )
				{
					if ( ( a - b ) <= tolerance( a ) )
						return 0;

					return 1;
				}

				return 0;
			}
		}
		else if ( cb.type == 0 )
		{
			if ( this.type == 1 )
			{
				double a = this.number;

				if ( a < 0 )
				{
					if ( ( 0.0 - a ) <= tolerance( a ) )
						return 0;

					return -1;
				}
				else if ( a > 0 )
				{
					if ( a <= tolerance( a ) )
						return 0;

					return 1;
				}

				return 0;
			}
			else if ( this.type == 2 )
			{
				if ( text.length == 0 )
					return 0;
			}
		}
		else if ( this.type == 0 )
		{
			if ( cb.type == 1 )
			{
				double a = cb.number;

				// Unlike the mirrored branch above, no tolerance is applied, so a tiny positive cb
				// still ranks this unset value below it.
				if ( a > 0 )
					return -1;
				else if ( a < 0 )
					return 1;

				return 0;
			}
			else if ( cb.type == 2 )
			{
				if ( cb.text.length == 0 )
					return 0;
			}
		}

		// Operands of different kinds that no branch above settles are ordered by kind code, for
		// example numbers (1) before strings (2) before Booleans (3).
		if ( this.type < cb.type )
			return -1;

		if ( this.type > cb.type )
			return 1;

		return 0;
	}

	// Relative tolerance used when comparing numbers, capped for large magnitudes.
	private static double tolerance( double value )
	{
		// Beyond a magnitude of about 4E14 the tolerance is fixed at 0.0999999999999999; below it,
		// it scales as value * 2.5e-16, so 1.0 gets 2.5e-16 and 1E12 gets 2.5e-4.
		double t = value < -3.9999999999999956E14 ? -0.0999999999999999
				: value > 3.9999999999999956E14 ? 0.0999999999999999 : value * 2.5e-16;
		// The tolerance is returned as a positive number, so the callers' comparisons work for
		// negative values too.
		return t >= 0.0 ? t : -t;
	}

	final public void copy( com.mirafen.util.Copyable2 zsrc )
	{
		copyFrom( (CellRange) zsrc );
	}

	public final void copyFrom( CellRange range )
	{
		sheet = range.sheet;
		model = range.model;
		firstSheet = range.firstSheet;
		left = range.left;
		top = range.top;
		lastSheet = range.lastSheet;
		right = range.right;
		bottom = range.bottom;

		if ( range.isSnapshot() )
		{
			if ( snapshot != null )
				snapshot.copy( range.snapshot );
			else
				snapshot = new CellRegion2( range.snapshot );
		}
		else if ( range.isGrid() )
		{
			if ( values == null )
				values = new com.mirafen.util.CellMatrix();

			values.copy( range.values );
		}

		// Copying the base value last keeps N and O consistent with the copied geometry.
		super.assign( range );
	}

	public final void copy( CellRange range )
	{
		copyFrom( range );
	}

	public final void getText( com.mirafen.util.CharBuffer buffer )
	{
		super.render( buffer, pool );
	}

	public final void appendTo( com.mirafen.util.CharBuffer buffer )
	{
		super.render( buffer, pool );
	}

	/** Turns the operand into a grid, creating the grid if needed.*/
	public final com.mirafen.util.CellMatrix makeGrid()
	{
		if ( values == null )
			values = new com.mirafen.util.CellMatrix();

		type = 9;
		return values;
	}

	public final com.mirafen.util.CellMatrix valueAt( int columns, int rows )
	{
		makeGrid().resize( columns, rows );
		return values;
	}

	/** Converts the operand into a grid: a rectangle is loaded cell by cell, any other
		value becomes a one-element grid.*/
	public final boolean render()
	{
		if ( type != 9 )
		{
			if ( isRectangle() && model != null )
			{
				model.fillCells( left, top, right, bottom, valueAt( columnCount(), rowCount() ) );
			}
			else
			{
				// Any other operand is first reduced to a single value, which becomes the grid's
				// one element.
				resolve( null );
				// makeGrid sets N to 9. The saved kind is restored before B(this) so the element
				// copies the scalar's real kind, and only then is N set to 9.
				short savedKind = (short) type;
				com.mirafen.util.CellMatrix grid = valueAt( 1, 1 );
				type = (byte) savedKind;
				grid.getCell( 0, 0 ).assign( this );
				type = 9;
			}
		}

		return true;
	}

	/** Fills lines with the cells of the range, one line per column or row.
		@param lines The array of lines to fill.
		@param count The number of cells per line.
		@param byColumn True to produce one line per column.
		@param ignoreHidden True to skip hidden rows and columns.*/
	public final void toMatrix( com.mirafen.util.ObjectList lines, int count, boolean byColumn, boolean ignoreHidden )
	{
		switch ( type )
		{
		case 6:
			if ( model != null )
			{
				int columns = columnCount();
				int rows = rowCount();

				if ( byColumn )
				{
					// The class is looked up once and cached in the static field.
					ensureSize( lines, cellContextClass == null ? ( cellContextClass = classForName( "com.mirafen.util.CellContext" ) ) : cellContextClass, columns );

					for ( int c = 0; c < columns; c++ )
					{
						com.mirafen.util.ObjectList line = (com.mirafen.util.ObjectList) lines.get2( c );
						line.resize( count, true );

						for ( int k = 0; k < count; k++ )
						{
							line.set( k,
									cellOrNull( right - c + ( ignoreHidden ? skippedCount( true, right - left + c ) : 0 ),
									top + k + ( ignoreHidden ? skippedCount( false, k ) : 0 ) ) );
						}
					}

					break;
				}

				ensureSize( lines, cellContextClass == null ? ( cellContextClass = classForName( "com.mirafen.util.CellContext" ) ) : cellContextClass, rows );

				for ( int r = 0; r < rows; r++ )
				{
					com.mirafen.util.ObjectList line = (com.mirafen.util.ObjectList) lines.get2( r );
					line.resize( count, true );

					for ( int k = 0; k < count; k++ )
					{
						line.set( k,
								cellOrNull( left + k + ( ignoreHidden ? skippedCount( true, k ) : 0 ),
								bottom - r + ( ignoreHidden ? skippedCount( false, bottom - top + r ) : 0 ) ) );
					}
				}
			}

			break;

		case 7:
			{
				if ( model == null )
					break;

				int areaCount = snapshot.cellCount();
				int maxColumns = 0;
				int maxRows = 0;

				for ( int a = 0; a < areaCount; a++ )
				{
					CellArea rect = snapshot.getCell( a );
					maxColumns = Math.max( maxColumns, rect.width() );
					maxRows = Math.max( maxRows, rect.height() );
				}

				int lineCount = byColumn ? maxColumns : maxRows;
				ensureSize( lines, cellContextClass == null ? ( cellContextClass = classForName( "com.mirafen.util.CellContext" ) ) : cellContextClass, lineCount );

				for ( int n = 0; n < lineCount; n++ )
				{
					com.mirafen.util.ObjectList line = (com.mirafen.util.ObjectList) lines.get2( n );
					line.resize( count, true );

					for ( int k = 0; k < count; k++ )
					{
						line.set( k, null );
					}
				}

				int area = 0;
				CellArea rect;

				// The next area's slots begin after the previous area's visible length along the
				// line direction.
				for ( int start = 0; area < areaCount && start < count; start += byColumn ? spanLength( false, ignoreHidden, rect.getFirstColumn(), rect.getLastColumn() )
						: spanLength( true, ignoreHidden, rect.getFirstRow(), rect.getLastRow() ), area++ )
				{
					rect = snapshot.getCell( area );
					int cols = rect.width();
					int rows = rect.height();

					for ( int n = 0; n < lineCount; n++ )
					{
						com.mirafen.util.ObjectList line = (com.mirafen.util.ObjectList) lines.get2( n );

						if ( byColumn )
						{
							for ( int k = 0; k < rows; k++ )
							{
								int pos = start + k;

								if ( pos < count )
								{
									line.set( pos,
											cellFromRect( rect,
											rect.getLastRow() - n + ( ignoreHidden ? countSkipped( true, rect.getLastRow() - rect.getFirstRow() + n, rect.getFirstRow(), rect.getLastRow() ) : 0 ),
											rect.getFirstColumn() + k + ( ignoreHidden ? countSkipped( false, k, rect.getFirstColumn(), rect.getLastColumn() ) : 0 ) ) );
								}
							}
						}
						else
						{
							for ( int k = 0; k < cols; k++ )
							{
								int pos = start + k;

								if ( pos < count )
								{
									line.set( pos,
											cellFromRect( rect, rect.getFirstRow() + k + ( ignoreHidden ? countSkipped( true, k, rect.getFirstRow(), rect.getLastRow() ) : 0 ),
											rect.getLastColumn() - n + ( ignoreHidden ? countSkipped( false, rect.getLastColumn() - rect.getFirstColumn() + n, rect.getFirstColumn(), rect.getLastColumn() ) : 0 ) ) );
								}
							}
						}
					}
				}

				break;
			}

		default:
			break;
		}
	}

	private static final Class classForName( String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException e )
		{
			// A missing class is raised as an Error, which callers cannot treat as a checked
			// failure.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	public int firstSheet;
	public int left;
	public int top;
	public int lastSheet;
	public int right;
	public int bottom;
	public short kind;
	public AxisMetrics model;
	public CellRegion2 snapshot;
	public com.mirafen.util.CellMatrix values;
	public com.mirafen.Workbook sheet;
	public FormulaFunction layout;
	public CellRange next;
	public CellRange prev;

	FormulaEvaluator context;
	com.mirafen.util.ThreadContext pool;

	static Class cellContextClass;
}
