/*
 * Abstract base for statistics that take cells through add and write their result into a range.
 */
package formula2;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CellContext;

abstract class StatAccumulator extends BaseValue {
	abstract void add(CellContext cell);

	abstract void calc(FormulaEvaluator evaluator, CellRange r);

	abstract void emit(CellRange r);

	abstract void reset();
}
