package formula2;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;
import com.mirafen.util.CellMatrix;

/**
Abstract class encapsulating a matrix operation which uses two range arguments
and treats them as though they were arrays.
**/
abstract class MatrixPairOp extends BaseValue {
	int pairCount;
	CellRange firstCell;
	CellRange secondCell;
	CellMatrix firstMatrix;
	CellMatrix secondMatrix;
	int firstRows;
	int secondRows;
	int firstCols;
	int secondCols;

	abstract void accumulatePair( double x, double y );

	public void evaluate(FormulaEvaluator evaluator, CellRange[] stackArr, int offset) {
		firstCell = stackArr[ offset ];
		secondCell = stackArr[ offset + 1 ];

		if (
			( firstCell.type == 1 ||
				firstCell.isCellOrRange() || firstCell.isGrid() ) &&
			( secondCell.type == 1 ||
				secondCell.isCellOrRange() || secondCell.isGrid() ) && firstCell.render() && secondCell.render() ) {
			firstMatrix = firstCell.values;
			secondMatrix = secondCell.values;
			firstRows = firstMatrix.getRowCount();
			secondRows = secondMatrix.getRowCount();
			firstCols = firstMatrix.getColumnCount();
			secondCols = secondMatrix.getColumnCount();

			// The two grids may differ in shape but must hold the same number of cells, otherwise
			// error 7.
			if ( firstRows * firstCols != secondRows * secondCols ) {
				firstCell.setError( (short)7 );
				return;
			}

			iterate();

			// An error that is already set is kept; with no numeric pairs the result is error 2.
			if ( firstCell.type != 4 && pairCount <= 0 )
				firstCell.setError( (short)2 );
		}
		else
			firstCell.setError( (short)3 );
	}

	public final void iterate() {
		pairCount = 0;

		double rc1;
		double rc2;

		// start before the first row of each grid so that the first step loads it
		int m = -1;
		// Column indices start at the last column so that the first increment wraps to column 0
		// and loads row 0.
		int m1 = firstCols;
		int n = -1;
		int n1 = secondCols;
		CellContext[] cd1 = null;
		CellContext[] cd2 = null;

		CellContext cb1;
		CellContext cb2;

		reset();

		while ( true ) {
			// iterate range 1 and range 2 independently.  they may differ in shape.
			m1++;

			if ( m1 >= firstCols ) {
				m1 = 0;
				m++;

				// The walk stops as soon as either grid runs out, which only happens together
				// because sizes are equal.
				if ( m >= firstRows )
					break;

				cd1 = firstMatrix.getRow( m );
			}

			n1++;

			if ( n1 >= secondCols ) {
				n1 = 0;
				n++;

				if ( n >= secondRows )
					break;

				cd2 = secondMatrix.getRow( n );
			}

			// only pairs where both values are numbers are used.
			cb1 = cd1[ m1 ];

			// A pair counts only when both cells hold numbers; other pairs are skipped without
			// error.
			if ( cb1.type == 1 ) {
				rc1 = cb1.number;
				cb2 = cd2[ n1 ];

				if ( cb2.type == 1 ) {
					rc2 = cb2.number;
					accumulatePair( rc1, rc2 );
					pairCount++;
				}
			}
		}

		result( firstCell );
	}

	abstract void result( CellRange r );

	abstract void reset();
}
