package formula2;

import com.mirafen.util.CellContext;

/**
Counts how many collected numbers fall at or below each of a list of bounds,
with one more count for the numbers above the largest bound.
**/
class FrequencyFunc extends CellFunction {
	Collector collector = new Collector();
	int count;
	int n;
	CellRange xCell;
	CellRange yCell;

	// rows of the bounds grid: counts, sorted bounds, bounds in original order,
	// and the counts in original order.
	CellContext[] counts;
	CellContext[] bounds;
	CellContext[] orderedBounds;
	CellContext[] sums;

	final void accumulate(double value) {
		// all we need here is to bucket the value.
		count++;
		int i = 0;

		while ( i < n ) {
			// Bounds are sorted ascending, so the first bound not below the value gets it; equal
			// values count at that bound.
			if ( ! ( value > bounds[ i ].number ) ) {
				// Example: bounds 2 and 5 with values 1, 2, 3, 9 give counts 2, 1, 1.
				counts[ i ].number++;
				break;
			}

			i++;
		}

		// put it at the top if there was nothing to beat!
		if ( i == n )
			counts[ i ].number++;
	}

	public final void evaluate(FormulaEvaluator evaluator, CellRange[] stackArr, int offset) {
		xCell = stackArr[ offset ];
		yCell = stackArr[ offset + 1 ];

		// When the bounds argument cannot be rendered, error 3 goes to the result slot and nothing
		// is counted.
		if ( ! yCell.render() ) {
			xCell.setError( (short)3 );
			return;
		}
		else
			collector.evaluate( evaluator, stackArr, offset + 1, 1 );

		// The number of bounds is the column count of the bounds array.
		n = yCell.values.getColumnCount();

		if ( n > 0 ) {
			// one extra slot holds the count above the largest bound
			yCell.values.resize( 4, n + 1 );
			yCell.values.resize( 2, n + 1 );
			counts = yCell.values.getRow( 0 );
			bounds = yCell.values.getRow( 1 );
			orderedBounds = yCell.values.getRow( 2 );
			sums = yCell.values.getRow( 3 );

			for ( int i = 0; i < n; i++ ) {
				// The bounds are read from row 0 first, because row 0 is then reused for the
				// counts.
				bounds[ i ].number = counts[ i ].number;
				orderedBounds[ i ].number = counts[ i ].number;
				counts[ i ].number = 0d;
				sums[ i ].number = 0d;
			}

			// The slot at n counts the values above the largest bound.
			counts[ n ].number = 0d;
			sums[ n ].number = 0d;

			// sort the bounds ascending; orderedBounds keeps the original order.
			shellSort( yCell.values.getRow( 1 ), n, false );
			// One argument at offset: the data numbers pass through accumulate.
			evaluator.collectNumbers( this, 1, offset );
		}
	}

	final void result(CellRange r) {
		if ( r.type != 4 ) {
			int m;
			double d;

			// With no numbers collected the result is error 6.
			if ( count <= 0 ) {
				r.setError( (short)6 );
				return;
			}

			// move each bucket's count to the position of its bound in the
			// original order.
			for ( int i = 0; i < n; i++ ) {
				if ( counts[ i ].number > 0d ) {
					d = bounds[ i ].number;

					for ( m = 0; m < n; m++ ) {
						// Duplicate bounds map to the first match only, so later duplicates keep
						// zero.
						if ( orderedBounds[ m ].number == d ) {
							sums[ m ].number = counts[ i ].number;
							break;
						}
					}
				}
			}

			// The count above the largest bound has no bound to map to, so it always goes last.
			sums[ n ].number = counts[ n ].number;

			// one column with n + 1 entries
			r.valueAt( n + 1, 1 );

			// One column of n + 1 rows; the last row holds the count above the largest bound.
			for ( int k = 0; k <= n; k++ ) {
				CellContext cb = r.values.getCell( k, 0 );

				d = sums[ k ].number;
				cb.type = 1;
				cb.number = d;
			}
		}
	}

	final void reset() {
		// Only the number total is cleared here; the per-bound counts are zeroed in evaluate.
		count = 0;
	}

	// shell sort of the first i entries; ascending unless flag is set.
	private final void shellSort(CellContext[] l, int i, boolean flag) {
		int i1 = i;

		do {
			// Gaps halve each round; for example, n = 5 runs gap 2 and then gap 1.
			i1 /= 2;

			for ( int j = i1; j < i; j++ ) {
				CellContext cb = l[ j ];
				int j1 = j;

				// The flag inverts the comparison, which gives a descending order.
				while ( l[ j1 - i1 ].number > cb.number ^ flag ) {
					l[ j1 ] = l[ j1 - i1 ];
					j1 -= i1;

					// Stops before j1 - i1 would fall below zero.
					if ( j1 < i1 )
						break;
				}

				l[ j1 ] = cb;
			}
		}
		while ( i1 > 1 );
	}
}
