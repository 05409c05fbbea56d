/*
 * Appends numbers to a one-row grid held by the target range. Each evaluate overload picks the
 * target, evaluates it if its type is 0, and, if it renders, has the evaluator feed numbers back
 * through accumulate. The grid grows ahead of need.
 */
package formula2;

import com.mirafen.util.CellContext;

/**
Collects the numbers found in a range into a single row of the target's grid.
**/
class Collector extends CellFunction {
	int count;
	int capacity;
	CellRange target;

	final void accumulate( double value ) {
		int i;

		// Example: the first value with capacity 0 gives i = 0, raised to 4, so the row is resized
		// to 1 + 4 = 5 columns.
		if ( ++count > capacity ) {
			// grow in chunks rather than one cell at a time.
			i = 9 * ( count / 8 );

			if ( i < 4 )
				i = 4;

			if ( i - count > 1024 )
				i = count + 1024;

			i = count + i;

			target.values.resize( 1, i );
			capacity = target.values.getColumnCount();

			// If the resize did not reach count columns, the value is dropped and count restored.
			if ( count > capacity ) {
				count--;
				return;
			}
		}

		// The row is trimmed to exactly count columns, so the value lands in the last one.
		target.values.resize( 1, count );

		CellContext td = target.values.getCell( 0, count - 1 );

		td.type = 1;
		td.number = value;
	}

	public final void evaluate(FormulaEvaluator evaluator, CellRange y, int offset, int count_) {
		target = y;

		if ( target.type == 0 )
			target.evalValue( evaluator );

		if ( target.render() ) {
			capacity = target.values.getColumnCount();
			evaluator.collectNumbers(this, count_, offset);
		}
	}

	public final void evaluate(FormulaEvaluator evaluator, CellRange[] stackArr, int offset, int count_) {
		target = stackArr[ offset ];

		if ( target.type == 0 )
			target.evalValue( evaluator );

		if ( target.render() ) {
			capacity = target.values.getColumnCount();
			evaluator.collectNumbers(this, count_, offset);
		}
	}

	final void result(CellRange r) {
	}

	final void reset() {
		count = 0;
	}
}
