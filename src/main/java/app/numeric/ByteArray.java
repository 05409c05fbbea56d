/*
 * Wraps a byte[] so the generic scans in ArrayUtils can compare and copy its elements; the array
 * is held by reference and toArray returns that same array.
 */
package app.numeric;

public class ByteArray extends PrimitiveArray {
    private final byte[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    private static int compareValues(byte first, byte second) {
        // Three-way compare giving only -1, 0 or 1; bytes are signed, so -1 ranks below 1.
        return first < second ? -1 : first <= second ? 0 : 1;
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        // The right array must also be a ByteArray or the cast throws ClassCastException.
        return ByteArray.compareValues(this.values[leftIndex], ((ByteArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        System.arraycopy(((ByteArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new ByteArray(size);
    }

    public ByteArray(byte[] values) {
        this.values = values;
    }

    public ByteArray(int size) {
        this(new byte[size]);
    }
}
