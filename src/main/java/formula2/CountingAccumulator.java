/*
 * Counting aggregate whose integer counter is written by emit and cleared to zero by reset.
 */
package formula2;

abstract class CountingAccumulator extends StatAccumulator {
    int counter;

    final void emit(CellRange operand) {
        operand.setInt(counter);
    }

    final void reset() {
        counter = 0;
    }
}
