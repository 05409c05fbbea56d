/*
 * Multiplies a run of values as complex numbers. reset starts the product at 1+0i. iterate binds
 * the evaluator and scratch range, then passes this accumulator to collect. add and calc fold in
 * one value each: type 1 scales both parts, type 2 is parsed by parseComplex, type 4 gives its
 * number as the error code, and other types give error 6. Only the first error is kept, and emit
 * writes either that error or the product.
 */
package formula2;

import com.mirafen.util.CellContext;

class ComplexProductAccumulator extends StatAccumulator {
	double real;
	double imag;
	int flags;
	int count;
	short errorCode;
	CellRange scratch = new CellRange(null, null);
  FormulaEvaluator evaluator;

	/**
	 * add reads evaluator, which only iterate sets, so iterate has to run first.
	 */
	final void add(CellContext cb) {
		if (cb.type == 1) {
			real *= cb.number;
			imag *= cb.number;
			count++;
		} else if (cb.type == 2) {
			if (!FunctionRegistryB.parseComplex(evaluator, cb, scratch)) {
				if (errorCode == 0) errorCode = 6;
			} else {
				CellContext[] cbs = scratch.values.getRow(0);
				// (a+bi)(c+di) = (ac-bd) + (ad+bc)i. d holds the new real part because imag still
				// needs the old one, so (1+2i)(3+4i) gives -5+10i.
				double d = (real * cbs[0].number)-(imag * cbs[1].number);
				imag = (real * cbs[1].number)+(imag * cbs[0].number);
				real = d;
				flags |= (int)cbs[2].number;
				count++;
			}
		} else if (cb.type == 4) {
			if (errorCode == 0) errorCode = (short)cb.number;
		} else if (errorCode == 0) errorCode = 6;
	}
	final void calc(FormulaEvaluator u, CellRange y) {
		if (y.type == 1) {
			real *= y.number;
			imag *= y.number;
			count++;
		} else if (y.type == 2) {
			if (!FunctionRegistryB.parseComplex(u, y, scratch)) {
				if (errorCode == 0) errorCode = 6;
			} else {
				CellContext[] cbs = scratch.values.getRow(0);
				double d = (real * cbs[0].number)-(imag * cbs[1].number);
				imag = (real * cbs[1].number)+(imag * cbs[0].number);
				real = d;
				flags |= (int)cbs[2].number;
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
			else if (y.context.incomplete) y.setText("0");
			else {
				// Fills a one-row, three-cell value with real, imaginary and flags for
				// storeComplex.
				CellContext[] cbs = scratch.valueAt(1, 3).getRow(0);
				cbs[0].type = 1;
				cbs[0].number = real;
				cbs[1].type = 1;
				cbs[1].number = imag;
				cbs[2].type = 1;
				cbs[2].number = flags;
				FunctionRegistryB.storeComplex(y, scratch, evaluator);
			}
		}
	}
	final void reset() {
		real = 1;
		imag = 0;
		flags = 0;
		count = 0;
		errorCode = 0;
	}
}
