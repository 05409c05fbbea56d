package formula2;

/**
Evaluates the base operation and then replaces the operand with a linear
function of its value built from the operation's coefficients.
**/
class ForecastAccumulator extends SlopeAccumulator {
	/**
	 * Runs the base operation one slot higher, then rewrites this slot with intercept + slope *
	 * value, keeping errors.
	 */
	public final void evaluate(FormulaEvaluator evaluator, CellRange[] stackArr, int depth) {
		CellRange y = stackArr[ depth ];

		// When y is not a value, the base operation is not run.
		if ( y.evalValue( evaluator ) ) {
			// The base operation reads the slots above depth, leaving y to hold the x to forecast.
			super.evaluate( evaluator, stackArr, depth + 1 );

			// if the operation produced an error, pass it on.
			if ( firstCell.type != 4 ) {
				// Example: intercept 1 and slope 2 at x = 3 give 7.
				double result = intercept + slope * y.number;

				y.type = 1;
				y.number = result;
			}
			else
				y.setError( (short)firstCell.number );
		}
	}
}
