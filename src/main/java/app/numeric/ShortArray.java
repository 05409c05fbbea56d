/*
 * Wraps a short[] so ArrayUtils can compare and copy it through PrimitiveArray; toArray returns
 * the wrapped array itself rather than a copy.
 */
package app.numeric;

public class ShortArray extends PrimitiveArray {
    private final short[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    private static int compareValues(short first, short second) {
        // Three-way compare returning -1, 0 or 1; shorts are signed, so -5 ranks below 3.
        return first < second ? -1 : first <= second ? 0 : 1;
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        // Both operands must be ShortArray or the cast throws ClassCastException.
        return ShortArray.compareValues(this.values[leftIndex], ((ShortArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        System.arraycopy(((ShortArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new ShortArray(size);
    }

    public ShortArray(short[] values) {
        this.values = values;
    }

    public ShortArray(int size) {
        this(new short[size]);
    }
}
