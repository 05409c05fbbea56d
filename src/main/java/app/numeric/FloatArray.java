/*
 * Wraps a float[] for the type-neutral scans and copies in ArrayUtils, holding the array by
 * reference and handing it back unchanged from toArray.
 */
package app.numeric;

public class FloatArray extends PrimitiveArray {
    private final float[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    // NaN sorts after every other value and equals another NaN.
    private static int compareValues(float first, float second) {
        // -0.0f and 0.0f compare equal here; compare(NaN, 1f) gives 1 and compare(1f, NaN) gives
        // -1, so NaN lands last.
        return Float.isNaN(first) ?
                (Float.isNaN(second) ? 0 : 1) :
                (Float.isNaN(second) ? -1 :
                        (first < second ? -1 : first <= second ? 0 : 1));
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        return FloatArray.compareValues(this.values[leftIndex], ((FloatArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        // System.arraycopy copies correctly even when source and destination are the same array
        // with overlapping ranges.
        System.arraycopy(((FloatArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new FloatArray(size);
    }

    public FloatArray(float[] values) {
        this.values = values;
    }

    public FloatArray(int size) {
        this(new float[size]);
    }
}
