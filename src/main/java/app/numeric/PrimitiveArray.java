/*
 * Type-neutral view of a primitive array that lets ArrayUtils scan and copy any element type
 * through one code path; compareSelf compares two elements of one array.
 */
package app.numeric;

public abstract class PrimitiveArray {
    public abstract int length();

    public abstract void copy(int destinationIndex, PrimitiveArray source, int sourceIndex, int length);

    public abstract Object toArray();

    public abstract PrimitiveArray newArray(int size);

    public final int compareSelf(int leftIndex, int rightIndex) {
        return this.compareElements(leftIndex, this, rightIndex);
    }

    public abstract int compareElements(int leftIndex, PrimitiveArray rightArray, int rightIndex);
}
