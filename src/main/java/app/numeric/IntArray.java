/*
 * Wraps an int[] so ArrayUtils can compare and copy it generically; copyOf relies on newArray here
 * to get a fresh int[].
 */
package app.numeric;

public class IntArray extends PrimitiveArray {
    private final int[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    private static int compareValues(int first, int second) {
        // Uses comparisons rather than subtraction, so extreme values such as Integer.MIN_VALUE
        // against 1 cannot overflow.
        return first < second ? -1 : first <= second ? 0 : 1;
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        // Both operands must be IntArray, otherwise the cast throws.
        return IntArray.compareValues(this.values[leftIndex], ((IntArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        System.arraycopy(((IntArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new IntArray(size);
    }

    public IntArray(int[] values) {
        this.values = values;
    }

    public IntArray(int size) {
        this(new int[size]);
    }
}
