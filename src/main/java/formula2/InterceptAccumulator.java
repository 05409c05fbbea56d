package formula2;

/**
 * SlopeAccumulator whose result is the number kept in intercept.
 */
class InterceptAccumulator extends SlopeAccumulator {
	public final void evaluate(FormulaEvaluator u, CellRange[] ys, int i) {
		// The base evaluation must run first so that intercept and firstCell hold its outcome.
		super.evaluate(u, ys, i);
		// An error result is kept; otherwise the output becomes the number intercept.
		if (firstCell.type != 4) {
			firstCell.type = 1;
			firstCell.number = intercept;
		}
	}
}
