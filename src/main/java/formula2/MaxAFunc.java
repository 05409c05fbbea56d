/*
 * Tracks a maximum over mixed input. calc handles formula operands and add handles cell values;
 * both count each accepted value and keep only the first error code seen. emit writes that error,
 * the maximum, or 0 when nothing was counted, and reset must run before each new series.
 */
package formula2;

import com.mirafen.util.CellContext;

/**
 * Accumulates the largest value (MAXA).
 */
class MaxAFunc extends StatAccumulator {
    double max;
    int count;
    short errorCode;

    final void calc(FormulaEvaluator ctx, CellRange operand) {
        // Types 2 and 3 are evaluated in place and then used as numbers; type 0 counts as 0; type
        // 4 and failed evaluations record an error; any other type is skipped.
        if (operand.type != 1) {
            if (operand.type == 2 || operand.type == 3) {
                if (!operand.evalValue(ctx)) {
                    if (errorCode == 0) {
                        errorCode = (short) operand.number;
                    }
                    return;
                }
            } else if (operand.type != 4) {
                if (operand.type != 0) {
                    return;
                }
                operand.number = 0.0;
            } else {
                if (errorCode == 0) {
                    errorCode = (short) operand.number;
                }
                return;
            }
        }
        if (operand.number > max) {
            max = operand.number;
        }
        count++;
    }

    final void add(CellContext cell) {
        if (cell.type == 1) {
            if (cell.number > max) {
                max = cell.number;
            }
            count++;
        } else if (cell.type == 2) {
            if (max < 0.0) {
                max = 0.0;
            }
            count++;
        } else if (cell.type == 3) {
            if (cell.number > max) {
                max = cell.number;
            }
            count++;
        } else if (cell.type == 4 && errorCode == 0) {
            errorCode = (short) cell.number;
        }
    }

    public final void collect(FormulaEvaluator ctx, CellRange[] args, int index, int argCount) {
        ctx.collect(this, argCount, index, true);
    }

    final void emit(CellRange dest) {
        if (dest.type == 4) {
            return;
        }
        if (errorCode != 0) {
            dest.setError(errorCode);
            return;
        }
        // With no counted values the sentinel from reset is never returned; the result is 0
        // instead.
        if (count == 0) {
            dest.type = 1;
            dest.number = 0.0;
        } else {
            dest.type = 1;
            dest.number = max;
        }
    }

    final void reset() {
        // Starts at -Double.MAX_VALUE so any real counted value replaces it.
        max = -1.7976931348623157E308;
        count = 0;
        errorCode = 0;
    }
}
