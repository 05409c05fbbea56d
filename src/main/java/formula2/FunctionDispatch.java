/*
 * Implements a family of statistical and matrix spreadsheet functions inside one FormulaFunction
 * subclass. Each instance holds an id, which it passes to the superclass, and a variant byte that
 * picks a case in evaluateIn or evaluateArgs. Arguments arrive as an array of CellRange slots plus
 * a start index, and the cases coded here write their result, or an error code, back into the
 * first slot. Many cases create a helper object the first time they need it and keep it on the
 * shared FormulaEvaluator for reuse. The regression cases solve least squares through svdDecompose
 * and applyReflectors, keeping intermediate data as extra rows of the matrices they work on, and
 * the determinant and inverse cases share Gauss-Jordan code whose pivot indices live in scratch
 * buffers on the evaluator.
 */
package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellMatrix;

class FunctionDispatch extends FormulaFunction {

    /**
     * Selects the computation. The same value means different things in evaluateIn, whose cases
     * run from 0 to 20, and in evaluateArgs, whose cases run from 0 to 21, so changing a number in
     * the constructor below changes which computation a function id reaches.
     */
    byte variant;

    // Creates the function instances handled by this class.
    FunctionDispatch() {
        // Each statement builds one instance from a function id and a variant and then sets its
        // flags. The objects are not stored here; fn only lets the following statement reach the
        // instance just created. Several variant numbers appear with more than one id, such as
        // variant 0 with ids 311 and 49, and the entries after id 252 reuse variant numbers
        // already used above.
        FunctionDispatch fn;
        (fn = new FunctionDispatch((short) 49, (byte) 0)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 311, (byte) 0)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 315, (byte) 1)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 309, (byte) 2)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 314, (byte) 3)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 307, (byte) 4)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 308, (byte) 5)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 312, (byte) 6)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 313, (byte) 7)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 325, (byte) 8)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 326, (byte) 9)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 331, (byte) 10)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 328, (byte) 11)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 329, (byte) 21)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 327, (byte) 12)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 252, (byte) 13)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 50, (byte) 1)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 51, (byte) 2)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 52, (byte) 3)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 216, (byte) 4)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 317, (byte) 5)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 330, (byte) 6)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 319, (byte) 7)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 320, (byte) 8)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 322, (byte) 9)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 323, (byte) 10)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 227, (byte) 11)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 362, (byte) 12)).flags = 0x1030;
        // Seven instances get flags 0x1030 and, through fn, extraFlags 0x10; all the others get
        // 0x1020 and no extraFlags here.
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 363, (byte) 13)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 269, (byte) 14)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 318, (byte) 15)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 361, (byte) 16)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 364, (byte) 17)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 366, (byte) 18)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 365, (byte) 19)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 367, (byte) 20)).flags = 0x1030;
        fn.extraFlags = 0x10;
        (fn = new FunctionDispatch((short) 83, (byte) 14)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 163, (byte) 15)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 164, (byte) 16)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 165, (byte) 17)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 303, (byte) 20)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 304, (byte) 19)).flags = 0x1020;
        (fn = new FunctionDispatch((short) 305, (byte) 18)).flags = 0x1020;
    }

    /**
     * Keeps the variant that both evaluation methods switch on; the id goes only to the
     * FormulaFunction constructor.
     */
    public FunctionDispatch(short id, byte v) {
        super(id);
        this.variant = v;
    }

    @Override
    public final void evaluateIn(FormulaEvaluator e, CellRange[] s, int a) {
        // s[a] is the first argument and also the slot that receives the result, and s[a + 1] is
        // the second argument where a case needs one. Delegating cases create their helper on the
        // evaluator when the field is still null and reuse it afterwards, so any state a helper
        // keeps is shared by every call made through the same FormulaEvaluator.
        switch (this.variant) {
            case 0:
                if (e.interceptAccumulator == null) e.interceptAccumulator = new InterceptAccumulator();
                e.interceptAccumulator.evaluate(e, s, a); break;
            case 1:
                if (e.slopeAccumulator == null) e.slopeAccumulator = new SlopeAccumulator();
                e.slopeAccumulator.evaluate(e, s, a); break;
            case 2:
                if (e.forecastAccumulator == null) e.forecastAccumulator = new ForecastAccumulator();
                e.forecastAccumulator.evaluate(e, s, a); break;
            case 3:
                if (e.stdErrEstimateFunc == null) e.stdErrEstimateFunc = new StdErrEstimateFunc();
                e.stdErrEstimateFunc.evaluate(e, s, a); break;
            case 4:
            // Variants 4 and 6 run the same helper, so the function ids mapped to them give
            // identical results.
            case 6:
                if (e.correlationAccumulator == null) e.correlationAccumulator = new CorrelationAccumulator();
                e.correlationAccumulator.evaluate(e, s, a); break;
            case 5:
                if (e.covarianceAccumulator == null) e.covarianceAccumulator = new CovarianceAccumulator();
                e.covarianceAccumulator.evaluate(e, s, a); break;
            case 7:
                if (e.rSquaredAccumulator == null) e.rSquaredAccumulator = new RSquaredAccumulator();
                e.rSquaredAccumulator.evaluate(e, s, a); break;
            case 8:
                if (e.kthLargestAccumulator == null) e.kthLargestAccumulator = new KthLargestAccumulator();
                ((KthLargestAccumulator) e.kthLargestAccumulator).evaluate(e, s, a); break;
            case 9:
                if (e.kthAccumulator == null) e.kthAccumulator = new KthAccumulator();
                ((KthAccumulator) e.kthAccumulator).evaluate(e, s, a); break;
            // Trimmed mean. The collector gathers the numbers of the first argument into row 0 of
            // r.values, and the second argument gives the fraction alpha of values to drop, split
            // evenly between the two ends of the sorted row.
            case 10: {
                if (e.collector == null) e.collector = new Collector();
                CellRange r = s[a];
                CellRange p = s[a + 1];
                ((Collector) e.collector).evaluate(e, s, a, 1);
                // When r already holds an error (type 4), that error stands as the result.
                if (r.type != (byte) 4) {
                    // If the fraction argument cannot be evaluated, clearErrors is called with 2
                    // and a instead of a result being written here.
                    if (p.evalValue(e)) {
                        double alpha = p.number;
                        int n = r.values.getColumnCount();
                        if (alpha < 0.0 || alpha > 1.0) { r.setError((short) 6); break; }
                        if (n > 0) {
                            FormulaFunction.sortByKey(r.values.getRow(0), n, false);
                            // The cast truncates. With n = 10 and alpha = 0.25, g1 = (int) 1.25 =
                            // 1 and g2 = 9, so the mean covers the eight sorted values at indices
                            // 1 to 8.
                            int g1 = (int) (alpha / 2.0 * n);
                            int g2 = n - g1;
                            double v = 0.0;
                            CellContext[] row = r.values.getRow(0);
                            for (int idx = g1; idx < g2; idx++) v += row[idx].number;
                            int cnt = g2 - g1;
                            // With alpha = 1 and n = 10, g1 = g2 = 5 and cnt is 0, so error 2 is
                            // set instead of dividing by zero.
                            if (cnt <= 0) { r.setError((short) 2); break; }
                            v /= cnt;
                            r.type = (byte) 1;
                            r.number = v; break;
                        }
                        // Reached when the collector found no values, that is, when n is 0.
                        r.setError((short) 2); break;
                    }
                    e.clearErrors(2, a); break;
                } else if (r.type != (byte) 4) { r.setError((short) 6); }
                break;
            }
            // Interpolated percentile. The percentile helper reads the fraction from s[a + 1].
            case 11:
                if (e.collector == null) e.collector = new Collector();
                percentile(e, s, a); break;
            case 12: {
                if (e.collector == null) e.collector = new Collector();
                // Quartile. The number in s[a + 1] is floored and scaled by 0.25 in place before
                // percentile reads it, so 3.7 becomes 0.75 and the values 0 to 4 map to 0, 0.25,
                // 0.5, 0.75 and 1. A value such as 5 becomes 1.25, which percentile rejects with
                // error 6.
                CellRange p = s[a + 1];
                if (p.evalValue(e)) {
                    p.number = Math.floor(p.number) * 0.25;
                    percentile(e, s, a);
                } else {
                    e.clearErrors(2, a);
                }
                break;
            }
            case 13:
                if (e.frequencyFunc == null) e.frequencyFunc = new FrequencyFunc();
                ((FrequencyFunc) e.frequencyFunc).evaluate(e, s, a); break;
            // Transposes in place. resize first gives the matrix the swapped shape of cols rows by
            // rows columns, and then cells are exchanged across the main diagonal over a block of
            // side maxDim. With 2 rows and 3 columns the matrix becomes 3 by 2, minDim is 2 and
            // maxDim is 3, and the pairs (0,1)-(1,0), (0,2)-(2,0) and (1,2)-(2,1) are swapped. The
            // value from row 0, column 2 therefore ends at row 2, column 0.
            case 14: {
                CellRange r = s[a];
                if (!r.render()) break;
                CellMatrix m1 = r.values;
                int rows = m1.getRowCount();
                int cols = m1.getColumnCount();
                m1.resize(cols, rows);
                int maxDim = (cols <= rows) ? rows : cols;
                int minDim = (cols <= rows) ? cols : rows;
                for (int i = 0; i < minDim; i++) {
                    CellContext[] ci = m1.getRow(i);
                    for (int j = i + 1; j < maxDim; j++) {
                        CellContext tmp = ci[j];
                        CellContext[] cj = m1.getRow(j);
                        ci[j] = cj[i];
                        cj[i] = tmp;
                    }
                }
                break;
            }
            // Determinant. The matrix must be square (else error 3), and every cell must be a
            // number. The first non-number cell ends the case, passing on its own code when it is
            // an error (type 4) and error 3 otherwise.
            case 15: {
                CellRange r = s[a];
                if (!r.render()) break;
                int cols2 = r.values.getColumnCount();
                int rows2 = r.values.getRowCount();
                if (rows2 != cols2) { r.setError((short) 3); break; }
                for (int i = 0; i < rows2; i++) {
                    CellContext[] row = r.values.getRow(i);
                    for (int j = 0; j < cols2; j++) {
                        if (row[j].type != (byte) 1) {
                            if (row[j].type == (byte) 4) { r.setError((short) row[j].number); } 
                            else { r.setError((short) 3); }
                            return;
                        }
                    }
                }
                // Mode -2 computes only the determinant. A pivot smaller than 1e-12 makes the
                // result 0 rather than an error, and the elimination overwrites r.values, which
                // the numeric result then replaces.
                double det = determinantAndInverse(e, r.values, null, 1e-12, -2);
                r.type = (byte) 1;
                r.number = det; break;
            }
            // Matrix inverse, computed in place in r.values by mode -1. The same checks as for the
            // determinant apply, but each error goes into cell (0, 0) after valueAt(1, 1), so the
            // result is a one-by-one grid holding the error.
            case 16: {
                CellRange r = s[a];
                if (!r.render()) break;
                int cols3 = r.values.getColumnCount();
                int rows3 = r.values.getRowCount();
                if (rows3 != cols3) { r.setError((short) 3); break; }
                for (int i = 0; i < rows3; i++) {
                    CellContext[] row = r.values.getRow(i);
                    for (int j = 0; j < cols3; j++) {
                        if (row[j].type != (byte) 1) {
                            if (row[j].type == (byte) 4) {
                                short err = (short) row[j].number;
                                r.valueAt(1, 1);
                                r.values.getCell(0, 0);
                                r.values.getCell(0, 0).setError(err);
                            } else {
                                r.valueAt(1, 1);
                                CellContext c3 = r.values.getCell(0, 0);
                                c3.setError(3);
                            }
                            return;
                        }
                    }
                }
                // A return of 0, as from a pivot below 1e-12, means the elimination stopped early
                // with r.values only partly transformed, so the top-left cell gets error 6
                // instead.
                double det2 = determinantAndInverse(e, r.values, null, 1e-12, -1);
                if (det2 == 0.0) {
                    r.valueAt(1, 1);
                    CellContext c2 = r.values.getCell(0, 0);
                    c2.setError(6);
                }
                break;
            }
            // Matrix product A x B, written over A in ra. A's column count must equal B's row
            // count, otherwise error 3 goes into a one-cell result. Every cell of B, and of each
            // row of A, must be a number.
            case 17: {
                CellRange ra = s[a];
                CellRange rb = s[a + 1];
                if (!ra.render() || !rb.render()) { e.clearErrors(2, a); break; }
                CellMatrix ma = ra.values;
                int la = ma.getRowCount();
                int ca = ma.getColumnCount();
                CellMatrix mb = rb.values;
                if (ca != mb.getRowCount()) {
                    ra.valueAt(1, 1);
                    CellContext c1 = ra.values.getCell(0, 0);
                    c1.setError(3);
                    return;
                }
                int cb = mb.getColumnCount();
                // A is reshaped to la rows by cb columns, the shape of the product. Growing to la
                // + 1 rows and shrinking back leaves row la reachable through getRow, and that row
                // serves as the scratch row ra2, zeroed below.
                ma.resize(la + 1, cb);
                ma.resize(la, cb);
                CellContext[] ra2 = ma.getRow(la);
                for (int i = 0; i < cb; i++) {
                    CellContext c = ra2[i];
                    c.type = (byte) 1;
                    c.number = 0.0;
                }
                for (int i = 0; i < ca; i++) {
                    CellContext[] rb2 = mb.getRow(i);
                    for (int j = 0; j < cb; j++) {
                        if (rb2[j].type != (byte) 1) {
                            if (rb2[j].type == (byte) 4) {
                                short err = (short) rb2[j].number;
                                ra.valueAt(1, 1);
                                ra.values.getCell(0, 0);
                                ra.values.getCell(0, 0).setError(err);
                            } else {
                                ra.valueAt(1, 1);
                                CellContext c2 = ra.values.getCell(0, 0);
                                c2.setError(3);
                            }
                            return;
                        }
                    }
                }
                // Each row of A is checked just before use. Its full product row is then built in
                // ra2 and only afterwards copied over rowA, because every entry j needs all of the
                // original rowA[0..ca-1]. For example, A = [[1, 2]] and B = [[3], [4]] give ra2[0]
                // = 1*3 + 2*4 = 11, and row 0 of A becomes [11].
                for (int k = 0; k < la; k++) {
                    CellContext[] rowA = ma.getRow(k);
                    for (int i = 0; i < ca; i++) {
                        if (rowA[i].type != (byte) 1) {
                            if (rowA[i].type == (byte) 4) {
                                short err = (short) rowA[i].number;
                                ra.valueAt(1, 1);
                                ra.values.getCell(0, 0);
                                ra.values.getCell(0, 0).setError(err);
                            } else {
                                ra.valueAt(1, 1);
                                CellContext c2 = ra.values.getCell(0, 0);
                                c2.setError(3);
                            }
                            return;
                        }
                    }
                    for (int j = 0; j < cb; j++) {
                        double sum = 0.0;
                        for (int i = 0; i < ca; i++) sum += rowA[i].number * mb.getCell(i, j).number;
                        ra2[j].number = sum;
                    }
                    for (int j = 0; j < cb; j++) rowA[j].number = ra2[j].number;
                }
                break;
            }
            // Cases 18 to 20 only delegate, in the same way as cases 0 to 9.
            case 18:
                if (e.sumSquaresAccumulator == null) e.sumSquaresAccumulator = new SumSquaresAccumulator();
                e.sumSquaresAccumulator.evaluate(e, s, a); break;
            case 19:
                if (e.diffSquaresAccumulator == null) e.diffSquaresAccumulator = new DiffSquaresAccumulator();
                e.diffSquaresAccumulator.evaluate(e, s, a); break;
            case 20:
                if (e.squaredErrorAccumulator == null) e.squaredErrorAccumulator = new SquaredErrorAccumulator();
                e.squaredErrorAccumulator.evaluate(e, s, a); break;
        }
    }

    /**
     * Evaluates the variants that take a variable number of arguments. a[b] is the first argument
     * and receives the result, and c is how many arguments were given. Slots up to a[b + 3] are
     * fetched in several cases regardless of c, so a must have room for them, but they are read as
     * arguments only when c reaches their position.
     */
    public final void evaluateArgs(FormulaEvaluator e, CellRange[] a, int b, int c) {
        boolean logFlag = false;
        switch (variant) {
            // Variant 2 sets logFlag and falls through into case 0. The same least-squares fit is
            // then run on ln(y), and the coefficients are mapped back through exp, giving a model
            // of the form y = b * m^x for each predictor.
            case 2: logFlag = true;
            // Least-squares fit of y (first argument) on x (second, optional), with an optional
            // intercept switch (third) and statistics switch (fourth). The coefficients end in row
            // 0 of y's matrix, last predictor first and the constant last. With statistics on, row
            // 1 gets standard errors, row 2 R squared and the residual standard error, row 3 the F
            // value and degrees of freedom, and row 4 the regression and residual sums of squares.
            case 0: {
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                CellRange r3 = a[b + 2];
                CellRange r4 = a[b + 3];
                if (!r.render()) break;
                // The third and fourth arguments go through assignBool, first with true flags and
                // then with false flags. If both calls fail, the case stops without writing
                // anything further.
                if (c >= 3 && !r3.assignBool(e, true, true) && !r3.assignBool(e, false, false)) break;
                if (c >= 4 && !r4.assignBool(e, true, true) && !r4.assignBool(e, false, false)) break;
                CellMatrix m1 = r.values;
                int rows = m1.getRowCount();
                int cols = m1.getColumnCount();
                // y is laid out as one row of n = rows * cols values. For a grid, cell (j, i) goes
                // to index i + j * cols, so a 2 by 3 grid is read row by row into indices 0 to 5.
                // Rows 0 and 2 are then exchanged so that the y vector sits in row 2, which
                // applyReflectors reads.
                m1.resize(3, cols * rows);
                int dim2 = rows;
                if (dim2 > 1) {
                    m1.resize(3, cols * dim2);
                    CellContext[] r0 = m1.getRow(0);
                    for (int i = 0; i < cols; i++) {
                        for (int j = 0; j < dim2; j++) {
                            r0[i + j * cols].copyFrom(m1.getCell(j, i));
                        }
                    }
                } else {
                    // A single-row y already lies in row 0, and dim2 becomes the column count, so
                    // n below still equals the number of y values.
                    dim2 = cols;
                }
                CellContext[] tmp = m1.cells[0];
                m1.cells[0] = m1.cells[2];
                m1.cells[2] = tmp;
                int nCols;
                // A given x (type 0 is treated as absent) must match y. It needs the same total
                // count when y is a grid, the same row count when y is a column (each x column is
                // then a predictor), and the same column count when y is a row. A mismatch gives
                // error 4 in a one-cell result.
                if (c >= 2 && r2.type != (byte) 0) {
                    if (!r2.render()) { r.valueAt(1, 1); r.values.getCell(0, 0).setError(3); return; }
                    CellMatrix m2 = r2.values;
                    int h2 = m2.getRowCount();
                    nCols = m2.getColumnCount();
                    if ((cols > 1 && rows > 1 && nCols * h2 != cols * rows) || (cols == 1 && rows != h2) || (rows == 1 && cols != nCols)) {
                        r.valueAt(1, 1);
                        r.values.getCell(0, 0).setError(4);
                        return;
                    }
                    // A grid y with multi-column x, or a row y with a single-row x, has one
                    // predictor, so x is flattened row by row into one column of h2 * nCols cells.
                    // Working backwards from the last cell, each destination cell (r, 0) with r =
                    // j + i * nCols is read as a source before it is overwritten, because r is
                    // never below i.
                    if ((cols > 1 && rows > 1 && nCols > 1) || (cols > 1 && rows == 1 && h2 == 1)) {
                        m2.resize(h2 * nCols, 1);
                        for (int i = h2 - 1; i >= 0; i--) {
                            for (int j = nCols - 1; j >= 0; j--) {
                                m2.getCell(j + i * nCols, 0).copyFrom(m2.getCell(i, j));
                            }
                        }
                        nCols = 1;
                    }
                } else {
                    // With no x, the predictor defaults to 1, 2, 3, ... in a single column, so the
                    // first n rows give x = 1 to n.
                    nCols = 1;
                    r2.valueAt(dim2 * cols, 1);
                    CellContext[][] cr = r2.values.cells;
                    for (int i = dim2 * cols; i > 0; i--) {
                        CellContext cc = cr[i - 1][0];
                        cc.type = (byte) 1;
                        cc.number = i;
                    }
                }
                CellMatrix m2 = r2.values;
                int n = (rows > 1) ? dim2 * cols : dim2;
                boolean hasIntercept = true;
                // Only a third argument exactly equal to 1 keeps the intercept; any other value
                // fits through the origin. Statistics are produced only when the fourth argument
                // is exactly 1.
                if (c >= 3 && r3.number != 1.0) hasIntercept = false;
                boolean computeAll = false;
                if (c >= 4 && r4.number == 1.0) computeAll = true;
                // The intercept is a column of ones appended after the predictors, so its
                // coefficient comes out last; nCols now counts it.
                if (hasIntercept) {
                    m2.resize(n, nCols + 1);
                    for (int i = 0; i < n; i++) {
                        CellContext con1 = m2.getCell(i, nCols);
                        con1.type = (byte) 1;
                        con1.number = 1.0;
                    }
                    nCols++;
                }
                // n2 is the first row of a copy of the design matrix, placed just past the rows
                // that svdDecompose adds. With n = 5 and nCols = 2: rows 0-4 hold the data (later
                // U), row 5 the singular values, rows 6-7 V, row 8 the superdiagonal scratch, and
                // rows 9-13 the copy. The matrix is grown to hold the copy, and its visible size
                // is then set back to n rows before the decomposition extends it again.
                int n2 = n + nCols + 2;
                m2.resize(n + n2, nCols);
                m2.resize(n, nCols);
                // Every y must be a number (error 3). For the log fit it must also be positive
                // (error 6), and it is replaced in place by its natural log, which the statistics
                // below also use. Every design cell must be a number as well.
                for (int i = 0; i < n; i++) {
                    CellContext cell = m1.getCell(2, i);
                    if (cell.type != (byte) 1) { r.valueAt(1, 1); r.values.getCell(0, 0).setError(3); return; }
                    if (logFlag) {
                        if (cell.number <= 0.0) { r.valueAt(1, 1); r.values.getCell(0, 0).setError(6); return; }
                        cell.number = Math.log(cell.number);
                    }
                    CellContext[] mr = m2.getRow(i);
                    CellContext[] mr2 = m2.getRow(i + n2);
                    for (int j = 0; j < nCols; j++) {
                        if (mr[j].type != (byte) 1) { r.valueAt(1, 1); r.values.getCell(0, 0).setError(3); return; }
                        mr2[j].copyFrom(mr[j]);
                    }
                }
                // A value that fails to converge in svdDecompose gives error 6.
                if (svdDecompose(m2) != 0) { r.valueAt(1, 1); r.values.getCell(0, 0).setError(6); break; }
                double max = 0.0;
                CellContext[] wRow = m2.getRow(n);
                for (int i = 0; i < nCols; i++) {
                    double d = Math.abs(wRow[i].number);
                    if (d > max) max = d;
                }
                // Singular values below 1e-12 of the largest are set to zero so that
                // applyReflectors skips them instead of dividing by a tiny number. With a largest
                // value of 5, the cutoff is 5e-12.
                max *= 1e-12;
                for (int i = 0; i < nCols; i++) {
                    if (Math.abs(wRow[i].number) < max) wRow[i].number = 0.0;
                }
                // Writes the coefficient vector, in design-column order, into row 0 of m1.
                applyReflectors(m2, m1);
                // Without statistics the result is a single row. A zero constant is appended when
                // there is no intercept, the predictor coefficients are reversed, and exp is
                // applied for the log fit.
                if (!computeAll) {
                    if (!hasIntercept) nCols++;
                    m1.resize(1, nCols);
                    if (!hasIntercept) {
                        CellContext con2 = m1.getCell(0, nCols - 1);
                        con2.type = (byte) 1;
                        con2.number = 0.0;
                    }
                    CellContext[] rr0 = m1.getRow(0);
                    int idx = 0;
                    // Reverses indices 0 to nCols - 2 and leaves the last entry, the constant, in
                    // place: [b1, b2, c] becomes [b2, b1, c].
                    for (int i = nCols - 2; idx < i; idx++, i--) {
                        CellContext tmpc = rr0[i];
                        rr0[i] = rr0[idx];
                        rr0[idx] = tmpc;
                    }
                    if (logFlag) {
                        for (int i = 0; i < nCols; i++) {
                            CellContext c6 = m1.getCell(0, i);
                            c6.number = Math.exp(c6.number);
                        }
                    }
                    break;
                }
                double sxy = 0.0;
                double sdxy = 0.0;
                double sdx = 0.0;
                double sdx2 = 0.0;
                double sdy2 = 0.0;
                double ssDiff = 0.0;
                CellContext[] mc = m1.getRow(2);
                CellContext[] mc1 = m1.getRow(0);
                // sdx, sdx2 and ssDiff accumulate the sum of y, the sum of y squared and the
                // residual sum of squares. Each fitted value dy is the design row kept at i + n2
                // times the coefficients still in row 0 of m1.
                for (int i = 0; i < n; i++) {
                    double dy = 0.0;
                    double d2 = mc[i].number;
                    CellContext[] row = m2.getRow(i + n2);
                    for (int j = 0; j < nCols; j++) dy += row[j].number * mc1[j].number;
                    sxy += d2 * dy;
                    sdx += d2;
                    sdx2 += d2 * d2;
                    sdxy += dy;
                    sdy2 += dy * dy;
                    double diff = d2 - dy;
                    ssDiff += diff * diff;
                }
                m1.resize(5, nCols);
                // The coefficient covariance factor V * diag(1/w^2) * V^T, the inverse of X^T X,
                // is built from the V rows starting at n + 1, skipping singular values that were
                // zeroed. It is stored symmetrically in the top-left nCols by nCols block of m2,
                // whose U rows applyReflectors has already consumed.
                for (int i = 0; i < nCols; i++) {
                    int ii = i + n + 1;
                    for (int j = 0; j <= i; j++) {
                        double cov = 0.0;
                        for (int j2 = 0; j2 < nCols; j2++) {
                            if (wRow[j2].number != 0.0) {
                                cov += m2.getCell(ii, j2).number * m2.getCell(j + n + 1, j2).number / (wRow[j2].number * wRow[j2].number);
                            }
                        }
                        CellContext cb = m2.getCell(i, j);
                        m2.getCell(j, i).number = cov;
                        cb.number = cov;
                    }
                }
                // The statistics rows need at least two columns, so a one-coefficient fit is
                // widened to 2.
                if (nCols < 2) m1.resize(5, 2);
                // The residual standard error is sqrt(SSres / (n - nCols)); for example, SSres = 6
                // with n = 5 and nCols = 2 puts sqrt(2) in cell (2, 1). Each coefficient's
                // standard error is this value times the square root of its diagonal covariance
                // factor.
                double sigma = Math.sqrt(ssDiff / (n - nCols));
                CellContext sig = m1.getCell(2, 1);
                sig.type = (byte) 1;
                sig.number = sigma;
                for (int i = 0; i < nCols; i++) {
                    CellContext se = m1.getCell(1, i);
                    double v = Math.sqrt(m2.getCell(i, i).number) * sigma;
                    se.type = (byte) 1;
                    se.number = v;
                }
                // Cell (3, 1) gets the residual degrees of freedom, n - nCols.
                m1.getCell(3, 1).setInt(n - nCols);
                // sst is the total sum of squares about the mean of y, computed as the sum of y
                // squared minus (sum of y) squared over n, with or without an intercept. Cell (4,
                // 0) gets the regression sum of squares, sst minus SSres, and (4, 1) gets SSres.
                double sst = sdx2 - sdx * sdx / n;
                CellContext sr = m1.getCell(4, 0);
                double regDiff = sst - ssDiff;
                sr.type = (byte) 1;
                sr.number = regDiff;
                CellContext rs = m1.getCell(4, 1);
                rs.type = (byte) 1;
                rs.number = ssDiff;
                // R squared goes in cell (2, 0).
                double r2val = 1.0 - ssDiff / sst;
                CellContext rw = m1.getCell(2, 0);
                rw.type = (byte) 1;
                rw.number = r2val;
                double d4 = 1.0 - r2val;
                // The F value in (3, 0) is (R2 / k) / ((1 - R2) / (n - nCols)), where k is nCols
                // minus one when there is an intercept. With R2 = 0.9, k = 1, n = 5 and nCols = 2,
                // it is 0.9 / (0.1 / 3) = 27. When 1 - R2 is within 1e-12 of zero, the cell gets
                // error 6 instead.
                if (Math.abs(d4) > 1e-12) {
                    CellContext fw = m1.getCell(3, 0);
                    double fv = r2val / (nCols - (hasIntercept ? 1 : 0));
                    double fv2 = d4 / (n - nCols);
                    fw.type = (byte) 1;
                    fw.number = fv / fv2;
                } else {
                    m1.getCell(3, 0).setError((short) 6);
                }
                // Without an intercept, a zero constant is appended as the last coefficient and
                // its standard error becomes error 7.
                if (!hasIntercept) {
                    nCols++;
                    m1.resize(5, nCols);
                    CellContext ic = m1.getCell(0, nCols - 1);
                    ic.type = (byte) 1;
                    ic.number = 0.0;
                    m1.getCell(1, nCols - 1).setError((short) 7);
                }
                // Rows 0 and 1 are reversed together, as in the short result, so each standard
                // error stays under its coefficient.
                CellContext[] rr0 = m1.getRow(0);
                CellContext[] rr1 = m1.getRow(1);
                int idx = 0;
                for (int i = nCols - 2; idx < i; idx++, i--) {
                    CellContext tmpc = rr0[i];
                    rr0[i] = rr0[idx];
                    rr0[idx] = tmpc;
                    CellContext tmpd = rr1[i];
                    rr1[i] = rr1[idx];
                    rr1[idx] = tmpd;
                }
                // For the log fit only the coefficients in row 0 go through exp; the standard
                // errors stay on the log scale.
                if (logFlag) {
                    for (int i = 0; i < nCols; i++) {
                        CellContext log = m1.getCell(0, i);
                        log.number = Math.exp(log.number);
                    }
                }
                // Rows 2 to 4 carry values only in columns 0 and 1, and every further cell in
                // those rows is filled with error 7.
                for (int i = 2; i < nCols; i++) {
                    m1.getCell(2, i).setError((short) 7);
                    m1.getCell(3, i).setError((short) 7);
                    m1.getCell(4, i).setError((short) 7);
                }
                break;
            }
            // Variant 3 sets logFlag and falls through. Both variants build predictions from a
            // fit, linear for variant 1 and exponential for variant 3.
            case 3: logFlag = true;
            // The arguments are known y, known x, new x and a constant switch. The fit comes from
            // calling this method again with the variant set to 0 or 2, and each new x is then put
            // through the fitted coefficients.
            case 1: {
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                CellRange r3 = a[b + 2];
                CellRange r4 = a[b + 3];
                if (!r.render()) break;
                // Only the fourth argument goes through assignBool here, because the third is a
                // range of new x values.
                if (c >= 4 && !r4.assignBool(e, true, true) && !r4.assignBool(e, false, false)) break;
                CellMatrix vm = r.values;
                int rows = vm.getRowCount();
                int cols = vm.getColumnCount();
                int rx = 0, cx = 0, ex = 0, ec = 0;
                if (c >= 2 && r2.type != (byte) 0) {
                    if (!r2.render()) break;
                    rx = r2.values.getRowCount();
                    cx = r2.values.getColumnCount();
                }
                CellMatrix xm = r2.values;
                // Without x, the default is 1, 2, 3, ... laid out row by row in y's shape; a 2 by
                // 2 y gets [[1, 2], [3, 4]].
                if (rx == 0) {
                    xm = r2.valueAt(rows, cols);
                    for (int i = 0; i < rows; i++) {
                        CellContext[] xia = xm.getRow(i);
                        for (int j = 0; j < cols; j++) {
                            CellContext ccc = xia[j];
                            double v = i * cols + j + 1;
                            ccc.type = (byte) 1;
                            ccc.number = v;
                        }
                    }
                    rx = rows;
                    cx = cols;
                }
                if (c >= 3 && r3.type != (byte) 0) {
                    if (!r3.render()) break;
                    ex = r3.values.getRowCount();
                    ec = r3.values.getColumnCount();
                }
                CellMatrix em = r3.values;
                // Without new x values, predictions are made at the known x, copied cell by cell.
                if (ex == 0) {
                    CellMatrix m4 = r3.valueAt(rx, cx);
                    for (int i = 0; i < rx; i++) {
                        CellContext[] v4 = m4.getRow(i);
                        CellContext[] x4 = xm.getRow(i);
                        for (int j = 0; j < cx; j++) v4[j].copyFrom(x4[j]);
                    }
                    ex = rx;
                    ec = cx;
                }
                em = r3.values;
                // The shapes must agree. For a row y, new x needs as many rows as x, and x as many
                // columns as y. For a column y, new x needs as many columns as x, and x as many
                // rows as y. For a grid y, x must hold the same number of cells. Any other
                // combination gives error 4.
                if ((rows == 1 && (ex != rx || cx != cols)) || (cols == 1 && (ec != cx || rx != rows)) || (rows > 1 && cols > 1 && cols * rows != cx * rx)) {
                    r.valueAt(1, 1);
                    r.values.getCell(0, 0).setError(4);
                    return;
                }
                // Any new x that is not a number gives error 6.
                for (int i = 0; i < ex; i++) {
                    CellContext[] emr = em.getRow(i);
                    for (int j = 0; j < ec; j++) {
                        if (emr[j].type != (byte) 1) {
                            r.valueAt(1, 1);
                            r.values.getCell(0, 0).setError(6);
                            return;
                        }
                    }
                }
                // The third slot is reused as the intercept switch for the nested fit. Its range
                // values are dropped, and it becomes type 3 with number 1 or 0 taken from the
                // fourth argument. c drops by one, so the nested call sees y, x and at most the
                // switch, never a statistics flag. em still refers to the new x matrix read before
                // the slot was cleared.
                r3.values = null;
                r3.clearValue();
                if (c == 4) {
                    boolean onOff = (r4.number != 0.0);
                    r3.type = (byte) 3;
                    r3.number = onOff ? 1.0 : 0.0;
                    c = 3;
                } else if (c == 3) {
                    c = 2;
                }
                // variant is an instance field, so it is changed for the nested call and restored
                // right after it.
                byte oldV = variant;
                variant = (byte) (logFlag ? 2 : 0);
                evaluateArgs(e, a, b, c);
                variant = oldV;
                // Predictions are made only when the fit left no error in r or in its first cell.
                // The fit's coefficient matrix is swapped out of r into swap, and r gets a fresh
                // result of rr by cc cells, shaped like new x along y's direction.
                if (!(r.type == (byte) 4 || (r.isGrid() && r.values.getCell(0, 0).type == (byte) 4))) {
                    CellMatrix swap = r.values;
                    r.values = r2.values;
                    r2.values = swap;
                    int rr = (rows == 1) ? 1 : ex;
                    int cc = (cols == 1) ? 1 : ec;
                    CellMatrix res = r.valueAt(rr, cc);
                    boolean both2D = (rows > 1 && cols > 1);
                    // params is in fit order: predictor coefficients last predictor first, then
                    // the constant at lastParam, so params[lastParam - (k + 1)] belongs to
                    // predictor k. With two predictors stored as [b2, b1, c], k = 0 uses params[1]
                    // = b1 and k = 1 uses params[0] = b2.
                    CellContext[] params = swap.getRow(0);
                    int lastParam = swap.getColumnCount() - 1;
                    for (int i = 0; i < rr; i++) {
                        for (int j = 0; j < cc; j++) {
                            double sum = 0.0;
                            double res2;
                            // The log fit multiplies powers of the coefficients; for one
                            // predictor, m = 2, b = 3 and x = 4 give 2^4 * 3 = 48. The linear fit
                            // instead sums coefficient times x plus the constant, for example 2 *
                            // 4 + 3 = 11.
                            if (logFlag) {
                                double res3 = 1.0;
                                // A grid y has one predictor, so params[0] is its coefficient and
                                // params[1] the constant. For a column y, predictor k is column k
                                // of new x row i; for a row y, it is row k of column j.
                                if (both2D) {
                                    res2 = Math.pow(params[0].number, em.getCell(i, j).number) * params[1].number;
                                } else {
                                    if (cols == 1) {
                                        for (int k = 0; k < lastParam; k++) {
                                            res3 *= Math.pow(params[lastParam - (k + 1)].number, em.getCell(i, k).number);
                                        }
                                    } else {
                                        for (int k = 0; k < lastParam; k++) {
                                            res3 *= Math.pow(params[lastParam - (k + 1)].number, em.getCell(k, j).number);
                                        }
                                    }
                                    res2 = res3 * params[lastParam].number;
                                }
                            } else {
                                if (both2D) {
                                    res2 = params[0].number * em.getCell(i, j).number + params[1].number;
                                } else {
                                    if (cols == 1) {
                                        for (int k = 0; k < lastParam; k++) {
                                            sum += params[lastParam - (k + 1)].number * em.getCell(i, k).number;
                                        }
                                    } else {
                                        for (int k = 0; k < lastParam; k++) {
                                            sum += params[lastParam - (k + 1)].number * em.getCell(k, j).number;
                                        }
                                    }
                                    res2 = sum + params[lastParam].number;
                                }
                            }
                            CellContext cr = res.getCell(i, j);
                            cr.type = (byte) 1;
                            cr.number = res2;
                        }
                    }
                }
                break;
            }
            // Rank of a number (first argument) within a list (second), with an optional order
            // flag (third). The list is collected into row 0 of the second slot's matrix and
            // sorted, and the rank is one plus the first index holding an equal value, so tied
            // values share the better rank. With the list sorted as [5, 3, 3, 1] and number 3, the
            // first match is at index 1 and the rank is 2.
            case 4: {
                if (e.collector == null) e.collector = new Collector();
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                CellRange r3 = a[b + 2];
                boolean desc = false;
                if (c == 3) {
                    // When the order flag, the list or the number cannot be evaluated,
                    // propagateError is called with the argument count.
                    if (!r3.evalValue(e)) { e.propagateError(c); return; }
                    desc = (r3.number != 0.0);
                }
                if (!r2.render() || !r.evalValue(e)) { e.propagateError(c); return; }
                ((Collector) e.collector).evaluate(e, a, b + 1, 1);
                if (r2.type == (byte) 4) { r.setError((short) r2.number); return; }
                int n = ((Collector) e.collector).count;
                if (n > 0) {
                    CellContext[] rc = r2.values.getRow(0);
                    // A number that is not type 1, or one absent from the list, gives error 7. An
                    // empty list gives error 3 unless the collector left an error in the list
                    // slot.
                    if (r.type != (byte) 1) { r.setError((short) 7); return; }
                    // The direction passed is the opposite of the flag. A zero or absent flag
                    // passes true; a nonzero flag passes false, the value the median, percentile
                    // and percent rank cases in this class also pass.
                    FormulaFunction.sortByKey(rc, n, !desc);
                    double d = r.number;
                    int i = 0;
                    while (i < n && rc[i].number != d) i++;
                    if (i >= n) { r.setError((short) 7); return; }
                    double idx = (i + 1);
                    r.type = (byte) 1;
                    r.number = idx; return;
                }
                if (r2.type == (byte) 4) { r.setError((short) r2.number); return; }
                r.setError((short) 3);
                break;
            }
            // Probability that a value lies in [from, to]. Values (first argument) and their
            // probabilities (second) are walked together in row-major order with separate indices,
            // because the two ranges may differ in shape but must hold the same number of cells
            // (else error 7). With values [1, 2, 3], probabilities [0.2, 0.5, 0.3], from 2 and to
            // 3, the result is 0.8.
            case 5: {
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                CellRange r3 = a[b + 2];
                CellRange r4 = a[b + 3];
                // If any argument fails to evaluate, clearErrors is called with c and b.
                if (!r.render() || !r2.render() || !r3.evalValue(e) || (c >= 4 && !r4.evalValue(e))) { e.clearErrors(c, b); return; }
                CellMatrix m1 = r.values;
                CellMatrix m2 = r2.values;
                int rows = m1.getRowCount();
                int rows2 = m2.getRowCount();
                int cols = m1.getColumnCount();
                int cols2 = m2.getColumnCount();
                if (rows * cols != rows2 * cols2) { r.setError((short) 7); return; }
                double from = r3.number;
                // Without an upper bound, to equals from, so only values equal to from count.
                double to = (c != 4) ? r3.number : r4.number;
                int i1 = 0, j1 = 0, i2 = 0, j2 = 0;
                double total = 0.0;
                double subtotal = 0.0;
                while (true) {
                    CellContext cc = m1.getCell(i1, j1);
                    CellContext cb = m2.getCell(i2, j2);
                    // Each pair must be two numbers with the probability in (0, 1]; anything else
                    // ends the case with error 6. The loop stops once the value indices pass the
                    // last cell, and the probability indices advance in step with them.
                    if (cc.type == (byte) 1 && cb.type == (byte) 1 && !(cb.number <= 0.0) && !(cb.number > 1.0)) {
                        double prob = m2.getCell(i2, j2).number;
                        total += prob;
                        double l = cc.number;
                        if (l >= from && l <= to) subtotal += prob;
                        if (++j1 >= cols) {
                            j1 = 0;
                            if (++i1 >= rows) break;
                        }
                        if (++j2 >= cols2) {
                            j2 = 0;
                            i2++;
                        }
                    } else {
                        r.setError((short) 6); return;
                    }
                }
                // The probabilities must sum to 1 within about 1e-14 on either side, otherwise the
                // result is error 6.
                if (total < 0.9999999999999901 || total > 1.0000000000000102) { r.setError((short) 6); return; }
                r.type = (byte) 1;
                r.number = subtotal;
                break;
            }
            // Most frequent value. CollectingFunction fills r with the numbers from all arguments,
            // r2 gets a copy that is sorted, and r keeps the original order for breaking ties.
            case 6: {
                if (e.collectingFunction == null) e.collectingFunction = new CollectingFunction();
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                ((CollectingFunction) e.collectingFunction).evaluate(e, a, b, c);
                if (r.type == (byte) 4) break;
                int n = r.values.getColumnCount();
                if (n > 0) {
                    r2.copyFrom(r);
                    CellContext[] rc = r2.values.getRow(0);
                    FormulaFunction.sortByKey(rc, n, false);
                    // Run counting over the sorted copy: t is the length of the current run, rep
                    // the longest run so far, and modes how many runs have reached rep. For sorted
                    // [1, 2, 2, 3, 3, 5]: at index 2, t = 2 exceeds rep = 1, so rep = 2, modes = 1
                    // and res0 = 2; at index 4, t reaches 2 again and modes becomes 2.
                    int modes = 0;
                    int t = 0;
                    int rep = 1;
                    double res0 = 0.0;
                    for (int i = 0; i < n; i++) {
                        if (i != 0 && rc[i].number == rc[i - 1].number) {
                            if (++t == rep) {
                                modes++;
                            } else if (t > rep) {
                                rep = t;
                                modes = 1;
                                res0 = rc[i].number;
                            }
                        } else {
                            t = 1;
                        }
                    }
                    // If no value repeats, rep stays 1 and the result is error 7, as it is for an
                    // empty list.
                    if (rep > 1) {
                        if (modes == 1) {
                            r.type = (byte) 1;
                            r.number = res0;
                        } else {
                            // several values share the highest count: take the earliest in the original order
                            double matchVal = res0;
                            CellContext[] origRow = r.values.getRow(0);
                            // Each sorted run that reaches rep looks up the first position of its
                            // value in the original row, and the smallest such position wins.
                            // Original [3, 3, 2, 2] sorts to [2, 2, 3, 3]; value 2 first appears
                            // at position 2 and value 3 at position 0, so the result is 3.
                            int foundIdx = n - 1;
                            for (int i = 0; i < n; i++) {
                                if (i != 0 && rc[i].number == matchVal) {
                                    if (++t == rep) {
                                        for (int j = 0; j < n; j++) {
                                            if (origRow[j].number == matchVal) {
                                                if (j < foundIdx) foundIdx = j;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    matchVal = rc[i].number;
                                    t = 1;
                                }
                            }
                            double res = r.values.getCell(0, foundIdx).number;
                            r.type = (byte) 1;
                            r.number = res;
                        }
                        return;
                    }
                }
                r.setError((short) 7);
                break;
            }
            // Cases 7 to 10 and 12 to 20 delegate to helpers created on the evaluator when first
            // needed, passing all c arguments starting at b.
            case 7:
                if (e.geoMeanFunc == null) e.geoMeanFunc = new GeoMeanFunc();
                ((GeoMeanFunc) e.geoMeanFunc).accumulateRange(e, a, b, c); break;
            case 8:
                if (e.harmonicMeanFunc == null) e.harmonicMeanFunc = new HarmonicMeanFunc();
                ((HarmonicMeanFunc) e.harmonicMeanFunc).accumulateRange(e, a, b, c); break;
            case 9:
                if (e.kurtosisStat == null) e.kurtosisStat = new KurtosisStat();
                ((KurtosisStat) e.kurtosisStat).accumulate(e, a, b, c); break;
            case 10:
                if (e.skewnessAccumulator == null) e.skewnessAccumulator = new SkewnessAccumulator();
                ((SkewnessAccumulator) e.skewnessAccumulator).evaluate(e, a, b, c); break;
            // Median of the collected numbers after sorting: the middle value for odd n, the mean
            // of the two middle values for even n, so [1, 3, 5, 7] gives (3 + 5) / 2 = 4. An empty
            // collection gives error 6 unless the collector already set an error.
            case 11: {
                if (e.collector == null) e.collector = new Collector();
                CellRange r = a[b];
                ((Collector) e.collector).evaluate(e, a, b, c);
                if (r.type == (byte) 4) break;
                int n = r.values.getColumnCount();
                if (n > 0) {
                    FormulaFunction.sortByKey(r.values.getRow(0), n, false);
                    if ((n & 1) == 1) {
                        double md = r.values.getCell(0, n / 2).number;
                        r.type = (byte) 1;
                        r.number = md; break;
                    } else {
                        int idx2 = n / 2;
                        double md = (r.values.getCell(0, idx2).number + r.values.getCell(0, idx2 - 1).number) / 2.0;
                        r.type = (byte) 1;
                        r.number = md; break;
                    }
                }
                if (r.type == (byte) 4) break;
                r.setError((short) 6);
                break;
            }
            case 12:
                if (e.maxAFunc == null) e.maxAFunc = new MaxAFunc();
                ((MaxAFunc) e.maxAFunc).collect(e, a, b, c); break;
            case 13:
                if (e.minAFunc == null) e.minAFunc = new MinAFunc();
                ((MinAFunc) e.minAFunc).accumulateRange(e, a, b, c); break;
            case 14:
                if (e.aveDevFunc == null) e.aveDevFunc = new AveDevFunc();
                ((AveDevFunc) e.aveDevFunc).accumulateRange(e, a, b, c); break;
            case 15:
                if (e.devSqFunc == null) e.devSqFunc = new DevSqFunc();
                ((DevSqFunc) e.devSqFunc).evaluate(e, a, b, c); break;
            case 16:
                if (e.averageFunction == null) e.averageFunction = new AverageFunction();
                ((AverageFunction) e.averageFunction).evaluate(e, a, b, c); break;
            case 17:
                if (e.stdDevPopFunc == null) e.stdDevPopFunc = new StdDevPopFunc();
                ((StdDevPopFunc) e.stdDevPopFunc).accumulateRange(e, a, b, c); break;
            case 18:
                if (e.stdDevSampleFunc == null) e.stdDevSampleFunc = new StdDevSampleFunc();
                ((StdDevSampleFunc) e.stdDevSampleFunc).accumulateRange(e, a, b, c); break;
            case 19:
                if (e.varianceFunction == null) e.varianceFunction = new VarianceFunction();
                ((VarianceFunction) e.varianceFunction).evaluate(e, a, b, c); break;
            case 20:
                if (e.varianceSampleFunc == null) e.varianceSampleFunc = new VarianceSampleFunc();
                ((VarianceSampleFunc) e.varianceSampleFunc).aggregateRange(e, a, b, c); break;
            // Percent rank of a value (second argument) within a data set (first), truncated to a
            // number of decimal places. The default is 3, replaced by an optional third argument
            // once resolve shows it is not type 0; if that argument then fails to evaluate, the
            // result is error 3.
            case 21: {
                if (e.collector == null) e.collector = new Collector();
                CellRange r = a[b];
                CellRange r2 = a[b + 1];
                CellRange r3 = a[b + 2];
                int digits = 3;
                if (c == 3) {
                    r3.resolve(e);
                    if (r3.type != (byte) 0) {
                        if (!r3.evalValue(e)) { r.setError((short) 3); break; }
                        digits = (int) r3.number;
                    }
                }
                // If the data set or the value cannot be evaluated, an error already in r is kept;
                // otherwise error 3 is set.
                if (!r.render() || !r2.evalValue(e)) {
                    if (r.type != (byte) 4) { r.setError((short) 3); }
                    break;
                }
                ((Collector) e.collector).evaluate(e, a, b, 1);
                if (r.type == (byte) 4) break;
                int n = r.values.getColumnCount();
                if (n > 0) {
                    CellContext[] rc = r.values.getRow(0);
                    FormulaFunction.sortByKey(rc, n, false);
                    double lookup = r2.number;
                    int i = 0;
                    while (i < n && !(rc[i].number >= lookup)) i++;
                    if (i >= n || (i == 0 && rc[i].number > lookup)) { r.setError((short) 7); break; }
                    double found = i;
                    // Between two data points the position is interpolated linearly. Data [1, 2,
                    // 4, 5] with lookup 3 stops at i = 2, found = 2 - (3 - 4) / (2 - 4) = 1.5 and
                    // rank = 1.5 / 3 = 0.5, and three digits give floor(500 + 1e-9) / 1000 = 0.5.
                    if (rc[i].number != lookup) {
                        found -= (lookup - rc[i].number) / (rc[i - 1].number - rc[i].number);
                    }
                    // A single data point can only match lookup exactly, and it ranks as 1. A
                    // digit count of zero or less gives error 6.
                    double rank = (n == 1) ? 1.0 : found / (n - 1);
                    if (digits <= 0) { r.setError((short) 6); break; }
                    // 10^309 exceeds the double range, so such digit counts give error 2, and
                    // counts above 15 are capped. floor truncates the non-negative rank; the 1e-9
                    // keeps a product such as 0.29 * 100 = 28.999999999999996 at 29.
                    if (digits >= 309) { r.setError((short) 2); break; }
                    if (digits > 15) digits = 15;
                    double div = Math.pow(10.0, digits);
                    double fl = Math.floor(rank * div + 1e-9) / div;
                    r.type = (byte) 1;
                    r.number = fl; break;
                }
                // An empty data set gives error 3 unless r already holds an error.
                if (r.type != (byte) 4) { r.setError((short) 3); }
                break;
            }
        }
    }

    /**
     * Linear-interpolation percentile: a[b] is the data and a[b + 1] the fraction p, which must
     * lie in [0, 1] (else error 6). The position p * (n - 1) is split into an index and a
     * fraction; sorted [10, 20, 30, 40] with p = 0.4 gives rank 1.2, i = 1, f = 0.2 and 20 + 0.2 *
     * 10 = 22. At p = 1 the fraction is 0, so rc[i + 1] past the end is never read.
     */
    private static void percentile(FormulaEvaluator e, CellRange[] a, int b) {
        CellRange r = a[b];
        CellRange r2 = a[b + 1];
        // The data is rendered before the fraction is evaluated. A render failure gives error 3, a
        // failed fraction passes 2 and b to clearErrors, and an empty data set gives error 6.
        if (!r.render()) { r.setError((short) 3); return; }
        if (r2.evalValue(e)) {
            if (r2.number < 0.0 || r2.number > 1.0) { r.setError((short) 6); return; }
            ((Collector) e.collector).evaluate(e, a, b, 1);
            if (r.type == (byte) 4) return;
            int n = r.values.getColumnCount();
            if (n > 0) {
                CellContext[] rc = r.values.getRow(0);
                FormulaFunction.sortByKey(rc, n, false);
                double rank = r2.number * (n - 1);
                int i = (int) rank;
                double f = rank - i;
                double per = rc[i].number + ((f <= 0.0) ? 0 : (f * (rc[i + 1].number - rc[i].number)));
                r.type = (byte) 1;
                r.number = per;
            } else {
                r.setError((short) 6);
            }
        } else {
            e.clearErrors(2, b);
        }
    }

    // Gauss-Jordan elimination with full pivoting; returns the determinant and,
    // for modes 0 and -1, leaves the inverse in the matrix.
    private static double determinantAndInverse(FormulaEvaluator e, CellMatrix m, CellMatrix n, double eps, int mode) {
        int dim = m.getRowCount();
        int hdim = m.getColumnCount();
        // Non-negative modes expect an augmented dim by dim + 1 matrix whose last column is the
        // right-hand side; negative modes expect a square one. A shape mismatch returns 0 with
        // nothing changed.
        if ((mode >= 0 && hdim != dim + 1) || (mode < 0 && hdim != dim)) return 0.0;
        // intBufA and intBufB record each step's pivot row and pivot column, and intBufC maps
        // pivot rows to columns. They live on the evaluator and are reallocated only when dim
        // exceeds bufLength, so they may be longer than dim and hold values from earlier calls,
        // but only indices below dim are read.
        if (dim > e.bufLength) {
            e.intBufA = new int[dim];
            e.intBufB = new int[dim];
            e.intBufC = new int[dim];
            e.bufLength = dim;
        }
        // Mode 0 writes the solution into the separate one-row matrix n instead of into m.
        if (mode == 0) n.resize(1, dim);
        CellContext[][] matrix = m.cells;
        double det = 1.0;
        int i, j, k;
        int ii, kk;
        // Full pivoting: each step searches every row and column not yet used as a pivot for the
        // entry of largest magnitude. The loops over ii and kk skip an entry whose row matches any
        // earlier pivot row or whose column matches any earlier pivot column.
        for (i = 0; i < dim; i++) {
            double val = 0.0;
            for (j = 0; j < dim; j++) {
                nextColumn:
                for (k = 0; k < dim; k++) {
                    if (i != 0) {
                        for (ii = 0; ii < i; ii++) {
                            for (kk = 0; kk < i; kk++) {
                                if (j == e.intBufA[ii] || k == e.intBufB[kk]) continue nextColumn;
                            }
                        }
                    }
                    if (Math.abs(matrix[j][k].number) > Math.abs(val)) {
                        val = matrix[j][k].number;
                        e.intBufA[i] = j;
                        e.intBufB[i] = k;
                    }
                }
            }
            // A best pivot below eps makes the matrix count as singular: 0 is returned and m is
            // left partly eliminated.
            if (Math.abs(val) < eps) return 0.0;
            int srcRow = e.intBufA[i];
            int det1 = e.intBufB[i];
            // The determinant is the product of the pivots; its sign is fixed after the loop from
            // the order of the pivot columns.
            det *= val;
            // Elimination works in place. The pivot row is divided by the pivot, and the pivot
            // entry then becomes 1 / val. In every other row, the pivot column becomes -factor /
            // val and the other columns lose factor times the scaled pivot row. After all steps
            // this leaves the inverse, with rows and columns permuted by the pivot choices.
            for (k = 0; k < hdim; k++) {
                matrix[srcRow][k].number /= val;
            }
            matrix[srcRow][det1].number = 1.0 / val;
            for (j = 0; j < dim; j++) {
                double factor = matrix[j][det1].number;
                if (j == srcRow) continue;
                double invZ = -factor / val;
                matrix[j][det1].number = invZ;
                for (k = 0; k < hdim; k++) {
                    if (k == det1) continue;
                    matrix[j][k].number -= factor * matrix[srcRow][k].number;
                }
            }
        }
        // intBufC[row] = column records the permutation. For modes 0 and 1, the unknown belonging
        // to pivot column intBufB[i] is found in the last column of pivot row intBufA[i].
        for (i = 0; i < dim; i++) {
            e.intBufC[e.intBufA[i]] = e.intBufB[i];
            if (mode == 0) {
                n.getCell(0, e.intBufB[i]).number = matrix[e.intBufA[i]][hdim - 1].number;
                continue;
            }
            if (mode != 1) continue;
            matrix[0][e.intBufB[i]].number = matrix[e.intBufA[i]][hdim - 1].number;
        }
        // Sorting intBufC by exchanges counts them, and an odd count flips the sign of det. For
        // [[0, 2], [3, 0]] the pivots are 3 at (1, 0) and then 2 at (0, 1), so det = 6; intBufC =
        // [1, 0] needs one exchange, giving -6, which equals 0 * 0 - 2 * 3.
        int swaps = 0;
        for (i = 0; i < dim - 1; i++) {
            for (j = i + 1; j < dim; j++) {
                if (e.intBufC[j] >= e.intBufC[i]) continue;
                int tmp = e.intBufC[j];
                e.intBufC[j] = e.intBufC[i];
                e.intBufC[i] = tmp;
                ++swaps;
            }
        }
        if ((swaps & 1) == 1) det *= -1.0;
        // To undo the pivot permutation, an extra column dim holds one vector at a time. The first
        // pass moves each column's entries from row intBufA[j] to row intBufB[j], and the second
        // moves each row's entries from column intBufB[j] to column intBufA[j]. The matrix is then
        // cut back to dim by dim.
        if (mode == 0 || mode == -1) {
            m.resize(dim, dim + 1);
            for (i = 0; i < dim; ++i) {
                for (j = 0; j < dim; ++j) {
                    matrix[e.intBufB[j]][dim].number = matrix[e.intBufA[j]][i].number;
                }
                for (j = 0; j < dim; ++j) {
                    matrix[j][i].number = matrix[j][dim].number;
                }
            }
            for (i = 0; i < dim; ++i) {
                for (j = 0; j < dim; ++j) {
                    matrix[e.intBufA[j]][dim].number = matrix[i][e.intBufB[j]].number;
                }
                for (j = 0; j < dim; ++j) {
                    matrix[i][j].number = matrix[j][dim].number;
                }
            }
            m.resize(dim, dim);
        }
        return det;
    }

    /**
     * Returns sqrt(d^2 + d2^2) by factoring out the larger magnitude, so the squared ratio is at
     * most 1 and the squares cannot overflow. hypot(3, 4) is 4 * sqrt(1 + 0.5625) = 5, and two
     * zeros give 0.
     */
    private static double hypot(double d, double d2) {
        double d3 = Math.abs(d);
        double d4 = Math.abs(d2);
        if (d3 > d4) {
            return d3 * Math.sqrt(1.0 + d2 / d * (d2 / d));
        }
        if (d4 > 0.0) {
            return d4 * Math.sqrt(1.0 + d / d2 * (d / d2));
        }
        return 0.0;
    }

    /**
     * Solves the least-squares system from the decomposition in matrix (U in the first n rows,
     * singular values in row n, V from row n + 1 onward) against the y vector in row 2 of matrix2.
     * Row 1 gets U^T y divided by each singular value, or 0 where that value was zeroed, and row 0
     * gets V times that vector, which is the coefficient vector. Here n is the number of
     * observations, taken from matrix2's column count, and m the number of coefficients.
     */
    private static void applyReflectors(CellMatrix matrix, CellMatrix matrix2) {
        int n = matrix2.getColumnCount();
        int m = matrix.getColumnCount();
        // matrix2 is set to two visible rows of m cells, but row 2, which holds y, is still read
        // through getRow afterwards.
        matrix2.resize(2, m);
        CellContext[][] matrixCellContextCell = matrix.cells;
        CellContext[] cellContextW = matrix.getRow(n);
        int nn = n + 1;
        CellContext[] cellContextT = matrix2.getRow(2);
        CellContext[] cellContextA = matrix2.getRow(0);
        CellContext[] cellContextB = matrix2.getRow(1);
        for (int j = 0; j < m; ++j) {
            double sum = 0.0;
            if (cellContextW[j].number != 0.0) {
                for (int i = 0; i < n; ++i) {
                    sum += matrixCellContextCell[i][j].number * cellContextT[i].number;
                }
                sum /= cellContextW[j].number;
            }
            CellContext cellContext = cellContextB[j];
            cellContext.type = (byte)1;
            cellContext.number = sum;
        }
        for (int i = 0; i < m; ++i) {
            double sum = 0.0;
            for (int j = 0; j < m; ++j) {
                sum += matrixCellContextCell[nn + i][j].number * cellContextB[j].number;
            }
            CellContext cellContext = cellContextA[i];
            cellContext.type = (byte)1;
            cellContext.number = sum;
        }
    }

    // Singular value decomposition: Householder bidiagonalization followed by QR iteration.
    // Returns 0 on success, otherwise the index (plus one) of a value that did not converge.
    private static int svdDecompose(CellMatrix matrix) {
        int l = 0;
        int nm = 0;
        int rows = matrix.getRowCount();
        int columns = matrix.getColumnCount();
        // The matrix grows by columns + 2 rows. Row rows holds the singular values w, rows rows +
        // 1 to rows + columns hold the columns by columns matrix V, and the last row is the
        // scratch vector rv1 for the superdiagonal. The original rows become U in place. With 5
        // rows and 2 columns the matrix becomes 9 rows: w in row 5, V in rows 6-7 and rv1 in row
        // 8.
        matrix.resize(rows + columns + 2, columns);
        CellContext[][] cellCtx = matrix.cells;
        CellContext[] w = matrix.getRow(rows);
        int colOffset = rows + 1;
        CellContext[] rv1 = matrix.getRow(rows + columns + 1);
        double g = 0.0;
        double scale = 0.0;
        double anorm = 0.0;
        // First stage, Householder bidiagonalization. For each i, a left reflection clears column
        // i below the diagonal and leaves the diagonal value in w[i], and a right reflection
        // clears row i past the superdiagonal, whose value goes into rv1[i + 1] on the next pass.
        // Each part is first divided by scale, the sum of absolute values, to keep the squares in
        // range, and multiplied back afterwards.
        for (int i = 0; i < columns; ++i) {
            l = i + 1;
            // rv1[0] is set to 0 here, since scale and g both start at 0. It is changed later only
            // inside a sweep that starts at l = 0, which resets it to 0 at its end, so the split
            // search in the last stage always stops at l = 0 at the latest.
            CellContext cellContext = rv1[i];
            cellContext.type = (byte)1;
            cellContext.number = scale * g;
            g = 0.0;
            double s = 0.0;
            scale = 0.0;
            double f;
            int j;
            double h = 0.0;
            if (i < rows) {
                for (j = i; j < rows; ++j) {
                    f = cellCtx[j][i].number;
                    scale += Math.abs((double)f);
                }
                if (scale != 0.0) {
                    for (j = i; j < rows; ++j) {
                        CellContext cellContext2 = cellCtx[j][i];
                        cellContext2.number = cellContext2.number / scale;
                        f = cellCtx[j][i].number;
                        s += f * f;
                    }
                    f = cellCtx[i][i].number;
                    g = Math.sqrt(s);
                    // g takes the sign opposite to f, so f - g adds magnitudes instead of
                    // cancelling them.
                    if (f >= 0.0) {
                        g = -g;
                    }
                    h = f * g - s;
                    cellCtx[i][i].number = f - g;
                    for (j = l; j < columns; ++j) {
                        s = 0.0;
                        for (int k = i; k < rows; ++k) {
                            s += cellCtx[k][i].number * cellCtx[k][j].number;
                        }
                        f = s / h;
                        for (int k = i; k < rows; ++k) {
                            CellContext cellContext3 = cellCtx[k][j];
                            cellContext3.number = cellContext3.number + f * cellCtx[k][i].number;
                        }
                    }
                    for (j = i; j < rows; ++j) {
                        CellContext cellContext4 = cellCtx[j][i];
                        cellContext4.number = cellContext4.number * scale;
                    }
                }
            }
            CellContext cellContext5 = w[i];
            cellContext5.number = scale * g;
            g = 0.0;
            s = 0.0;
            scale = 0.0;
            if (i < rows && i != columns - 1) {
                for (j = l; j < columns; ++j) {
                    f = cellCtx[i][j].number;
                    scale += Math.abs((double)f);
                }
                if (scale != 0.0) {
                    for (j = l; j < columns; ++j) {
                        CellContext cellContext6 = cellCtx[i][j];
                        cellContext6.number = cellContext6.number / scale;
                        f = cellCtx[i][j].number;
                        s += f * f;
                    }
                    f = cellCtx[i][l].number;
                    g = Math.sqrt(s);
                    if (f >= 0.0) {
                        g = -g;
                    }
                    h = f * g - s;
                    cellCtx[i][l].number = f - g;
                    for (j = l; j < columns; ++j) {
                        rv1[j].number = cellCtx[i][j].number / h;
                    }
                    for (j = l; j < rows; ++j) {
                        s = 0.0;
                        for (int k = l; k < columns; ++k) {
                            s += cellCtx[j][k].number * cellCtx[i][k].number;
                        }
                        for (int k = l; k < columns; ++k) {
                            CellContext cellContext7 = cellCtx[j][k];
                            cellContext7.number = cellContext7.number + s * rv1[k].number;
                        }
                    }
                    for (j = l; j < columns; ++j) {
                        CellContext cellContext8 = cellCtx[i][j];
                        cellContext8.number = cellContext8.number * scale;
                    }
                }
            }
            // anorm is the largest |w[i]| + |rv1[i]|, the yardstick the last stage uses to judge
            // whether an entry is negligible.
            anorm = Math.max(anorm, Math.abs((double)w[i].number) + Math.abs((double)rv1[i].number));
        }
        // Second stage: the right reflections, whose vectors were left in the upper rows, are
        // accumulated into V from the last column back, starting from the identity. g and l carry
        // rv1 and the column index from the previous pass.
        for (int i = columns - 1; i >= 0; --i) {
            if (i != columns - 1) {
                if (g != 0.0) {
                    for (int j = l; j < columns; ++j) {
                        cellCtx[colOffset + j][i].number = cellCtx[i][j].number / cellCtx[i][l].number / g;
                    }
                    for (int j = l; j < columns; ++j) {
                        double s = 0.0;
                        for (int k = l; k < columns; ++k) {
                            s += cellCtx[i][k].number * cellCtx[colOffset + k][j].number;
                        }
                        for (int k = l; k < columns; ++k) {
                            CellContext cellContext9 = cellCtx[colOffset + k][j];
                            cellContext9.number = cellContext9.number + s * cellCtx[colOffset + k][i].number;
                        }
                    }
                }
                for (int j = l; j < columns; ++j) {
                    cellCtx[colOffset + i][j].number = 0.0;
                    cellCtx[colOffset + j][i].number = 0.0;
                }
            }
            cellCtx[colOffset + i][i].number = 1.0;
            g = rv1[i].number;
            l = i;
        }
        // Third stage: the left reflections stored in the columns of the first rows are
        // accumulated into U in place, working upward from the last diagonal position. A zero w[i]
        // only zeroes the column below it before the diagonal gets 1 added.
        for (int i = Math.min(rows, columns) - 1; i >= 0; --i) {
            l = i + 1;
            double g2 = w[i].number;
            for (int j = l; j < columns; ++j) {
                cellCtx[i][j].number = 0.0;
            }
            if (g2 != 0.0) {
                for (int j = l; j < columns; ++j) {
                    double s = 0.0;
                    for (int k = l; k < rows; ++k) {
                        s += cellCtx[k][i].number * cellCtx[k][j].number;
                    }
                    double f = s / cellCtx[i][i].number / g2;
                    for (int k = i; k < rows; ++k) {
                        CellContext cellContext10 = cellCtx[k][j];
                        cellContext10.number = cellContext10.number + f * cellCtx[k][i].number;
                    }
                }
                for (int j = i; j < rows; ++j) {
                    CellContext cellContext11 = cellCtx[j][i];
                    cellContext11.number = cellContext11.number / g2;
                }
            } else {
                for (int j = i; j < rows; ++j) {
                    cellCtx[j][i].number = 0.0;
                }
            }
            CellContext cellContext12 = cellCtx[i][i];
            cellContext12.number = cellContext12.number + 1.0;
        }
        // Last stage: the bidiagonal form held in w and rv1 is diagonalized one singular value at
        // a time from the bottom, using implicitly shifted QR sweeps whose Givens rotations are
        // also applied to U and V. If w[k] has still not converged at the check with its = 30, k +
        // 1 is returned; otherwise 0 is returned after all values.
        for (int k = columns - 1; k >= 0; --k) {
            int iter = k - 1;
            for (int its = 0; its <= 30; ++its) {
                // look for a negligible superdiagonal or diagonal entry to split at
                boolean flag = true;
                // An entry x counts as negligible when anorm + |x| == anorm in floating point. The
                // search moves up from k to the first negligible rv1[l], which splits the problem,
                // or to a negligible w[l - 1]; in the second case flag stays true and rv1[l..k] is
                // cancelled first.
                for (l = k; l >= 0; --l) {
                    nm = l - 1;
                    if (anorm + Math.abs((double)rv1[l].number) == anorm) {
                        flag = false;
                        break;
                    }
                    if (anorm + Math.abs((double)w[nm].number) == anorm) break;
                }
                // Cancellation: Givens rotations on w[i] and f, the part of rv1[i] still left,
                // clear rv1 from l to k, and each rotation is also applied to columns nm and i of
                // U.
                if (flag) {
                    double c = 0.0;
                    double s = 1.0;
                    for (int i = l; i <= k; ++i) {
                        double f = s * rv1[i].number;
                        CellContext cellContext13 = rv1[i];
                        cellContext13.number = cellContext13.number * c;
                        if (anorm + Math.abs((double)f) == anorm) break;
                        double g1 = w[i].number;
                        double h = hypot(f, g1);
                        w[i].number = h;
                        c = g1 / h;
                        s = -f / h;
                        for (int j = 0; j < rows; ++j) {
                            double y = cellCtx[j][nm].number;
                            double z2 = cellCtx[j][i].number;
                            cellCtx[j][nm].number = y * c + z2 * s;
                            cellCtx[j][i].number = -y * s + z2 * c;
                        }
                    }
                }
                double z = w[k].number;
                // l == k means w[k] has converged. A negative value is made positive, and column k
                // of V is negated as well, so the decomposition still holds.
                if (l == k) {
                    if (z < 0.0) {
                        w[k].number = -z;
                        for (int j = 0; j < columns; ++j) {
                            cellCtx[colOffset + j][k].number = -cellCtx[colOffset + j][k].number;
                        }
                    }
                    break;
                }
                if (its == 30) {
                    return k + 1;
                }
                // The shift comes from the trailing 2 by 2 block of the bidiagonal formed by
                // w[iter], w[k], rv1[iter] and rv1[k], and f is the first entry of the shifted
                // column that starts the sweep.
                double x = w[l].number;
                double y = w[iter].number;
                double g1 = rv1[iter].number;
                double h = rv1[k].number;
                double f = 0.5 * ((g1 + z) / h * ((g1 - z) / y) + y / h - h / y);
                g1 = hypot(f, 1.0);
                f = x - z / x * z + h / x * (y / (f + (f < 0.0 ? -Math.abs((double)g1) : Math.abs((double)g1))) - h);
                double c = 1.0;
                double s = 1.0;
                // Each step rotates columns i and j of V, then chases the entry created below the
                // diagonal with a second rotation applied to columns i and j of U. When z is 0 the
                // rotation angle is arbitrary, and the previous c and s are kept.
                for (int j = l + 1; j <= k; ++j) {
                    int i = j - 1;
                    double g3 = rv1[j].number;
                    double y2 = w[j].number;
                    double h2 = s * g3;
                    g3 *= c;
                    z = hypot(f, h2);
                    rv1[i].number = z;
                    c = f / z;
                    s = h2 / z;
                    f = x * c + g3 * s;
                    g3 = -x * s + g3 * c;
                    h2 = y2 * s;
                    y2 *= c;
                    for (int j2 = 0; j2 < columns; ++j2) {
                        double x2 = cellCtx[colOffset + j2][i].number;
                        double z2 = cellCtx[colOffset + j2][j].number;
                        cellCtx[colOffset + j2][i].number = x2 * c + z2 * s;
                        cellCtx[colOffset + j2][j].number = -x2 * s + z2 * c;
                    }
                    z = hypot(f, h2);
                    w[i].number = z;
                    if (z != 0.0) {
                        c = f / z;
                        s = h2 / z;
                    }
                    f = c * g3 + s * y2;
                    x = -s * g3 + c * y2;
                    for (int j2 = 0; j2 < rows; ++j2) {
                        double y3 = cellCtx[j2][i].number;
                        double z3 = cellCtx[j2][j].number;
                        cellCtx[j2][i].number = y3 * c + z3 * s;
                        cellCtx[j2][j].number = -y3 * s + z3 * c;
                    }
                }
                // After the sweep, rv1[l] is zero again, rv1[k] holds the new superdiagonal value
                // and w[k] the new diagonal value.
                rv1[l].number = 0.0;
                rv1[k].number = f;
                w[k].number = x;
            }
        }
        return 0;
    }

}
