/*
 * Wraps a double[] for the type-neutral scans and copies in ArrayUtils, holding the array by
 * reference. Its comparison gives a total order even with NaN present, so a min or max scan never
 * stalls on NaN.
 */
package app.numeric;

public class DoubleArray extends PrimitiveArray {
    private final double[] values;

    @Override
    public final int length() {
        return this.values.length;
    }

    // NaN sorts after every other value and equals another NaN.
    private static int compareValues(double first, double second) {
        // -0.0 and 0.0 reach the <= test and compare equal; compare(NaN, 5.0) gives 1 and
        // compare(5.0, NaN) gives -1.
        return Double.isNaN(first) ?
                (Double.isNaN(second) ? 0 : 1) :
                (Double.isNaN(second) ? -1 :
                        (first < second ? -1 : first <= second ? 0 : 1));
    }

    @Override
    public final int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex) {
        // Both operands must be DoubleArray; another subclass makes the cast throw.
        return DoubleArray.compareValues(this.values[leftIndex], ((DoubleArray) rightArray).values[rightIndex]);
    }

    @Override
    public final void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length) {
        System.arraycopy(((DoubleArray) source).values, sourceIndex, this.values, destinationIndex, length);
    }

    @Override
    public final Object toArray() {
        return this.values;
    }

    @Override
    public final PrimitiveArray newArray(int size) {
        return new DoubleArray(size);
    }

    public DoubleArray(double[] values) {
        this.values = values;
    }

    public DoubleArray(int size) {
        this(new double[size]);
    }
}
