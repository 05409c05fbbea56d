/*
 * Sums dx*dx + dy*dy over the given pairs; result writes the total unless the output is type 4.
 */
package formula2;

class SumSquaresAccumulator extends MatrixPairOp {
	double sum;

	final void accumulatePair(double dx, double dy) {
		sum += (dx * dx)+(dy * dy);
	}
	final void result(CellRange y) {
		if (y.type != 4) {
			y.type = 1;
			y.number = sum;
		}
	}
	final void reset() {
		sum = 0;
	}
}
