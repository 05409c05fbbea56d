/*
 * Sums a run of values as complex numbers. iterate binds the evaluator and scratch range and hands
 * this accumulator to collect. Type 1 adds to the real part only, and type 2 adds both parts
 * parsed by parseComplex and ORs in its flags. Type 4 gives its number as the error code and any
 * other type gives 6, keeping only the first error. emit writes that error, or the total through
 * storeComplex, and leaves an output of type 4 as it is.
 */
package formula2;

import com.mirafen.util.CellContext;

class ComplexSumAccumulator extends StatAccumulator {
	double total;
	double totalImag;
	int orFlags;
	int count;
	short errorCode;
	CellRange scratch = new CellRange(null, null);
	FormulaEvaluator evaluator;

	/**
	 * The evaluator used by parseComplex is set only in iterate, which must run first.
	 */
	final void add(CellContext cb) {
		if (cb.type == 1) {
			total += cb.number;
			count++;
		} else if (cb.type == 2) {
			if (!FunctionRegistryB.parseComplex(evaluator, cb, scratch)) {
				if (errorCode == 0) errorCode = 6;
			} else {
				CellContext[] cbs = scratch.values.getRow(0);
				total += cbs[0].number;
				totalImag += cbs[1].number;
				orFlags |= (int)cbs[2].number;
				count++;
			}
		} else if (cb.type == 4) {
			if (errorCode == 0) errorCode = (short)cb.number;
		} else if (errorCode == 0) errorCode = 6;
	}
	final void calc(FormulaEvaluator u, CellRange y) {
		if (y.type == 1) {
			total += y.number;
			count++;
		} else if (y.type == 2) {
			if (!FunctionRegistryB.parseComplex(u, y, scratch)) {
				if (errorCode == 0) errorCode = 6;
			} else {
				CellContext[] cbs = scratch.values.getRow(0);
				total += cbs[0].number;
				totalImag += cbs[1].number;
				orFlags |= (int)cbs[2].number;
				count++;
			}
		} else if (y.type == 4) {
			if (errorCode == 0) errorCode = (short)y.number;
		} else if (errorCode == 0) errorCode = 6;
	}
	final void iterate(FormulaEvaluator u, int from, int to) {
		evaluator = u;
		scratch.context = u;
		scratch.pool = u.context.progress;
		u.collect(this, from, to, false);
	}
	final void emit(CellRange y) {
		if (y.type != 4) {
			if (errorCode != 0) y.setError(errorCode);
			else {
				CellContext[] cbs = scratch.valueAt(1, 3).getRow(0);
				cbs[0].type = 1;
				cbs[0].number = total;
				cbs[1].type = 1;
				cbs[1].number = totalImag;
				cbs[2].type = 1;
				cbs[2].number = orFlags;
				FunctionRegistryB.storeComplex(y, scratch, evaluator);
			}
		}
	}
	final void reset() {
		total = 0;
		totalImag = 0;
		orFlags = 0;
		count = 0;
		errorCode = 0;
	}
}
