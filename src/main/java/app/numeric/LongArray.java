/*
 * Wraps a long[] so the generic scans and copies in ArrayUtils can work on it; the wrapped array
 * is shared, not copied, and toArray returns it.
 */
package app.numeric;

public class LongArray extends PrimitiveArray {
    private final long[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    private static int compareValues(long first, long second) {
        // Three-way compare with -1, 0 or 1 only, avoiding the overflow a subtraction of two longs
        // could cause.
        return first < second ? -1 : first <= second ? 0 : 1;
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        // Both operands must be LongArray or the cast throws.
        return LongArray.compareValues(this.values[leftIndex], ((LongArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        System.arraycopy(((LongArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new LongArray(size);
    }

    public LongArray(long[] values) {
        this.values = values;
    }

    public LongArray(int size) {
        this(new long[size]);
    }
}
