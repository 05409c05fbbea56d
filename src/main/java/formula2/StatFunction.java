/*
 * Runs twelve table statistics over the rows that match a criteria area. The range and criteria
 * must each resolve to one area. They feed a shared Formula on the evaluator, which builds,
 * collects and aggregates the matching values. The variant then picks which aggregate is written
 * into the first stack slot, as a number or an error.
 */
package formula2;

import com.mirafen.CellException;

/**
Statistical functions that take a range, an optional field argument and a
criteria range, and return either a single result or an error value.
**/
class StatFunction extends FormulaFunction {
	byte variant;

	/**
	 * Builds one instance for each variant number, from 0 to 11, pairing it with a function index
	 * and setting flags 0x1020 on each.
	 */
	StatFunction() {
		(new StatFunction( (short)42, (byte)0 )).flags = 0x1020;
		(new StatFunction( (short)40, (byte)1 )).flags = 0x1020;
		(new StatFunction( (short)199, (byte)2 )).flags = 0x1020;
		(new StatFunction( (short)235, (byte)3 )).flags = 0x1020;
		(new StatFunction( (short)44, (byte)4 )).flags = 0x1020;
		(new StatFunction( (short)43, (byte)5 )).flags = 0x1020;
		(new StatFunction( (short)189, (byte)6 )).flags = 0x1020;
		(new StatFunction( (short)45, (byte)7 )).flags = 0x1020;
		(new StatFunction( (short)195, (byte)8 )).flags = 0x1020;
		(new StatFunction( (short)41, (byte)9 )).flags = 0x1020;
		(new StatFunction( (short)47, (byte)10 )).flags = 0x1020;
		(new StatFunction( (short)196, (byte)11 )).flags = 0x1020;
	}

	StatFunction(short functionIndex, byte iCase) {
		super(functionIndex);

		variant = iCase;
	}

	public final void evaluateIn(FormulaEvaluator evaluator, CellRange[] formulaArr, int i) {
		// The Formula is created once and then reused by later calls on the same evaluator.
		if ( evaluator.formulaRef == null )
			evaluator.formulaRef = new Formula();

		CellRange x;
		CellRange y = formulaArr[i];
		CellRange y1 = formulaArr[ i + 1 ];
		CellRange z = formulaArr[ i + 2 ];

		// y and z must each resolve to exactly one area
		if (
			! y.copyInto( evaluator.truthValue ) || ! z.copyInto( evaluator.pendingFlags ) ||
			evaluator.truthValue.cellCount() != 1 || evaluator.pendingFlags.cellCount() != 1 ) {
			y.setError( (short)4 );
			return;
		}

		// the field argument may only be left empty for variants 1 and 2
		if ( ( variant != 2 && variant != 1 || y1.type != 0 ) && y1.type != 1 && ! y1.evalString( evaluator ) ) {
			y.setError( (short)3 );
			return;
		}

		// An empty field is passed as null to aggregate.
		if ( y1.type == 0 )
			x = null;
		else
			x = y1;

		// The order matters: set source and target, build cells, collect matches, then aggregate
		// into y.
		evaluator.formulaRef.setSourceRange( evaluator.truthValue );
		evaluator.formulaRef.setTargetRange( evaluator.pendingFlags );

		try {
			evaluator.formulaRef.buildCells();
		}
		catch ( CellException e ) {
			y.setError( (short)3 );
			return;
		}

		evaluator.formulaRef.collectMatches();
		evaluator.formulaRef.aggregate(evaluator, y, x);
		// An error from aggregate ends the call, except for variants 1 and 2, whose counts are
		// written over y.
		if ( y.type == 4 && variant != 2 && variant != 1 )
			return;

		double result;
		Formula std = evaluator.formulaRef;

		switch ( variant ) {
			// Average; no collected rows gives error 2. In the non-sample mode, division by
			// numericCount is not guarded separately.
			case 0:
				if ( std.countAll <= 0 ) {
					y.setError( (short)2 );
					break;
				}

				// While the sheet is calculating, sum over countAll is used; otherwise sumCopy
				// over numericCount.
				if ( evaluator.sheet.calculating )
					result = std.sum / std.countAll;
				else
					result = std.sumCopy / std.numericCount;

				y.type = 1;
				y.number = result;
				break;

			case 1:
				result = std.numericCount;

				y.type = 1;
				y.number = result;
				break;

			case 2:
				result = std.countNonBlank;

				y.type = 1;
				y.number = result;
				break;

			case 3:

				if ( std.countNonBlank == 1d && std.cellValue.type != 0 ) {
					// exactly one matching value: return it.
					y.copyFrom( std.cellValue );
				}
				else {
					// Error 6 when countAll is above 1, else error 3.
					if ( std.countAll > 1 )
						y.setError( (short)6 );
					else
						y.setError( (short)3 );
					return;
				}
				break;

			case 4:
				// zero when nothing was collected.
				result = ( std.countAll <= 0 ) ? 0d : std.minimum;

				y.type = 1;
				y.number = result;
				break;

			case 5:
				result = ( std.countAll <= 0 ) ? 0d : std.maximum;

				y.type = 1;
				y.number = result;
				break;

			case 6:
				result = ( std.countAll <= 0 ) ? 0d : std.product;

				y.type = 1;
				y.number = result;
				break;

			case 7:
				// standard deviation of a sample.
				if ( std.numericCount > 1 ) {
					// This computes (n·Σx² − (Σx)²)/(n(n−1)) and then its root. For values 1 and
					// 3, n = 2, Σx² = 10 and Σx = 4: (20 − 16)/2 = 2, and the root is about 1.414.
					result = std.numericCount * std.sumOfSquares - std.sumCopy * std.sumCopy;
					result = Math.sqrt( result / ( std.numericCount * ( std.numericCount - 1d ) ) );

					y.type = 1;
					y.number = result;
				}
				else
					y.setError( (short)2 );
				break;

			case 8:
				// standard deviation of a population.
				if ( std.numericCount > 0 ) {
					result = std.numericCount * std.sumOfSquares - std.sumCopy * std.sumCopy;
					// Dividing by n² instead gives 4/4 = 1 for the same values, so the result is
					// 1.
					result = Math.sqrt( result / ( std.numericCount * std.numericCount ) );

					y.type = 1;
					y.number = result;
				}
				else
					y.setError( (short)2 );
				break;

			case 9:
				// Same choice between sum and sumCopy as variant 0.
				if ( evaluator.sheet.calculating )
					result = std.sum;
				else
					result = std.sumCopy;

				y.type = 1;
				y.number = result;
				break;

			case 10:
				// variance of a sample.
				if ( std.numericCount > 1 ) {
					result = std.numericCount * std.sumOfSquares - std.sumCopy * std.sumCopy;
					// For values 1 and 3 this gives 4/2 = 2.
					result = result / ( std.numericCount * ( std.numericCount - 1d ) );

					y.type = 1;
					y.number = result;
				}
				else
					y.setError( (short)2 );
				break;

			case 11:
				// variance of a population.
				if ( std.numericCount > 0 ) {
					result = std.numericCount * std.sumOfSquares - std.sumCopy * std.sumCopy;
					// For values 1 and 3 this gives 4/4 = 1.
					result = result / ( std.numericCount * std.numericCount );

					y.type = 1;
					y.number = result;
				}
				else
					y.setError( (short)2 );
				break;
		}
	}
}
