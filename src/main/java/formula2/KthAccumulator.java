/*
 * Finds the k-th smallest number among the values collected from a range and writes it back into
 * the range operand. For k up to 5 it keeps a sorted list of the k smallest values in row 0 of the
 * range's values; for larger k it stores every value in a one-row grid and sorts once after
 * collection. result does nothing, and reset only clears count.
 */
package formula2;

import com.mirafen.util.CellContext;

class KthAccumulator extends CellFunction {
    int count;
    int capacity;
    CellRange rangeArg;
    CellRange kArg;
    CellContext[] values;

    int k;

    final void accumulate(double value) {
        // small k: keep only the k smallest values, sorted by insertion
        if (k <= 5) {
            if (++count == 1) {
                rangeArg.valueAt(1, k);
                values = rangeArg.values.getRow(0);
                // The row-0 array is taken once, on the first value, and reused for later
                // insertions.
                CellContext cb = values[count - 1];
                {
                    cb.type = 1;
                    cb.number = (double)(value);
                };
            } else if (count > k && value >= values[k - 1].number);
            else {
                // The new value goes into the last kept slot, replacing the largest once the list
                // is full, and is swapped down; with k 3, kept 1, 4, 6 and value 2, slot 2 becomes
                // 2 and one swap gives 1, 2, 4.
                int i = (((count > k) ? k : count) - 1) - 1;
                CellContext cb = values[i + 1];
                {
                    cb.type = 1;
                    cb.number = (double)(value);
                };
                for (; i >= 0; i--) {
                    if (value < values[i].number) {
                        CellContext swap = values[i];
                        values[i] = values[i + 1];
                        values[i + 1] = swap;
                    } else break;
                }
            }
        } else {
            if (++count > capacity) {
                if (capacity == 0) rangeArg.makeGrid();
                // New width is nine per eight values, at least 4 and at most 1024 past count;
                // count 100 gives 108.
                int i = 9 * (count / 8);
                if (i < 4) i = 4;
                if (i - count > 1024) i = count + 1024;
                rangeArg.values.resize(1, i);
            }
            rangeArg.values.resize(1, count);
            CellContext cb = rangeArg.values.getCell(0, (count) - 1);
            {
                cb.type = 1;
                cb.number = (double)(value);
            };
        }
    }

    public final void evaluate(FormulaEvaluator evaluator, CellRange[] operands, int i) {
        CellRange range, kCell;
        range = rangeArg = operands[i];
        kCell = kArg = operands[i + 1];
        if (kCell.evalInt(evaluator)) {
            k = (int)kCell.number;
            if (k <= 0) {
                range.setError((short)6);
                return;
            }
            capacity = range.isGrid() ? range.values.getColumnCount() : 0;
            evaluator.collectNumbers(this, 1, i);
            // An operand already of type 4 is kept, fewer than k numbers give error 6, otherwise
            // entry k-1 of the sorted row is the answer.
            if (range.type == 4) ;
            else if (count < k) range.setError((short)6);
            else {
                if (k > 5) sortValues(range.values.getRow(0), count, false);
                CellRange target = range;
                {
                    double d = range.values.getCell(0, (k) - 1).number;
                    target.type = 1;
                    target.number = (double)(d);
                };
            }
        } else evaluator.clearErrors(2, i);
    }

    final void result(CellRange operand) {
    }

    final void reset() {
        count = 0;
    }

    /**
     * Shell sort with a halving gap over the first i cells; z true inverts the comparison for
     * descending order.
     */
    private final void sortValues(CellContext[] cbs, int i, boolean z) {
        int gap = i;
        do {
            gap /= 2;
            for (int j = gap; j < i; j++) {
                CellContext cb = cbs[j];
                int m = j;
                while ((cbs[m - gap].number > cb.number) ^ z) {
                    cbs[m] = cbs[m - gap];
                    m -= gap;
                    if (m < gap) break;
                }
                cbs[m] = cb;
            }
        } while (gap > 1);
    }
}
