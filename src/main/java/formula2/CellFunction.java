/*
 * Aggregate with steps to accumulate a number, write a result and reset.
 */
package formula2;

import com.mirafen.util.BaseValue;

abstract class CellFunction extends BaseValue {
    abstract void accumulate(double value);

    abstract void result(CellRange operand);

    abstract void reset();
}
