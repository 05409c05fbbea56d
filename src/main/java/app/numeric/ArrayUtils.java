/*
 * Static helpers over the primitive array types: range fills that forward to Arrays.fill, and
 * min/max lookups that return an index rather than a value. Each min or max overload wraps its
 * array in the matching PrimitiveArray subclass and passes it to one shared private scan that
 * compares elements through compareSelf, so ordering rules such as NaN handling live in those
 * wrappers. The whole-array overloads pass start 0 and the full length. copyOf and resizeArray are
 * used by the index-set classes for their slot and count arrays.
 */
package app.numeric;

import java.util.Arrays;

public class ArrayUtils {
    /**
     * The range is [start, start + length); Arrays.fill throws if it runs past either end of the
     * array and rejects a negative length.
     */
    public static final void fill(byte[] array, byte value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(byte[] array, byte value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    /**
     * Returns an index into the array, not the smallest value; for bytes {5, 2, 2} the result is
     * 1.
     */
    public static final int min(byte[] array, int start, int length) {
        return ArrayUtils.min(new ByteArray(array), start, length);
    }

    /**
     * An empty array gives 0 even though it has no element, because the scan reads nothing when
     * length is 0.
     */
    public static final int min(byte[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    public static final int max(byte[] array, int start, int length) {
        return ArrayUtils.max(new ByteArray(array), start, length);
    }

    public static final int max(byte[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    public static final void fill(short[] array, short value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(short[] array, short value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    public static final int min(short[] array, int start, int length) {
        return ArrayUtils.min(new ShortArray(array), start, length);
    }

    public static final int min(short[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    public static final int max(short[] array, int start, int length) {
        return ArrayUtils.max(new ShortArray(array), start, length);
    }

    public static final int max(short[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    /**
     * Null stays null; otherwise copyRange builds a new array of the same length through IntArray,
     * so the result does not share storage with the input.
     */
    public static final int[] copyOf(int[] array) {
        return (int[]) (array != null ? ArrayUtils.copyRange(new IntArray(array), 0, array.length) : null);
    }

    public static final void fill(int[] array, int value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(int[] array, int value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    public static final int min(int[] array, int start, int length) {
        return ArrayUtils.min(new IntArray(array), start, length);
    }

    public static final int min(int[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    public static final int max(int[] array, int start, int length) {
        return ArrayUtils.max(new IntArray(array), start, length);
    }

    public static final int max(int[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    /**
     * A null input yields a zero-filled array, and an equal size returns the same array object.
     * Otherwise the leading min(old, new) elements are kept and the rest is zero: {1, 2, 3} to
     * size 5 gives {1, 2, 3, 0, 0}, to size 2 gives {1, 2}.
     */
    public static final int[] resizeArray(int[] array, int size) {
        if (array == null) {
            return new int[size];
        }
        int[] resizedArray = array;
        if (size != array.length) {
            resizedArray = new int[size];
            System.arraycopy(array, 0, resizedArray, 0, Math.min(array.length, resizedArray.length));
        }
        return resizedArray;
    }

    public static final void fill(long[] array, long value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(long[] array, long value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    public static final int min(long[] array, int start, int length) {
        return ArrayUtils.min(new LongArray(array), start, length);
    }

    public static final int min(long[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    public static final int max(long[] array, int start, int length) {
        return ArrayUtils.max(new LongArray(array), start, length);
    }

    public static final int max(long[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    public static final void fill(float[] array, float value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(float[] array, float value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    public static final int min(float[] array, int start, int length) {
        return ArrayUtils.min(new FloatArray(array), start, length);
    }

    public static final int min(float[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    /**
     * FloatArray ranks NaN above every number, so a NaN in the range is picked as the maximum, the
     * first one if several.
     */
    public static final int max(float[] array, int start, int length) {
        return ArrayUtils.max(new FloatArray(array), start, length);
    }

    public static final int max(float[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    public static final void fill(double[] array, double value, int start, int length) {
        Arrays.fill(array, start, start + length, value);
    }

    public static final void fill(double[] array, double value) {
        ArrayUtils.fill(array, value, 0, array.length);
    }

    /**
     * NaN is only picked when every element in the range is NaN.
     */
    public static final int min(double[] array, int start, int length) {
        return ArrayUtils.min(new DoubleArray(array), start, length);
    }

    public static final int min(double[] array) {
        return ArrayUtils.min(array, 0, array.length);
    }

    public static final int max(double[] array, int start, int length) {
        return ArrayUtils.max(new DoubleArray(array), start, length);
    }

    public static final int max(double[] array) {
        return ArrayUtils.max(array, 0, array.length);
    }

    /**
     * newArray allocates an array of the source's element type, and toArray unwraps that new
     * array, so callers cast to the concrete array type.
     */
    private static Object copyRange(PrimitiveArray source, int sourceIndex, int length) {
        PrimitiveArray result = source.newArray(length);
        result.copy(0, source, sourceIndex, length);
        return result.toArray();
    }

    // Index of the smallest element in the range; the first one wins on ties.
    private static int min(PrimitiveArray array, int startIndex, int length) {
        // The first element is the initial best and startIndex becomes the moving cursor; the loop
        // runs length - 1 times, so length 0 or 1 returns start unchecked. For {3, 1, 1}: 3 > 1
        // moves best to 1, then 1 vs 1 is equal and best stays 1.
        int bestIndex = startIndex;
        ++startIndex;
        while (length-- > 1) {
            // Only a strictly greater best is replaced, which keeps the earliest index on ties.
            if (array.compareSelf(bestIndex, startIndex) > 0) {
                bestIndex = startIndex;
            }
            ++startIndex;
        }
        return bestIndex;
    }

    // Index of the largest element in the range; the first one wins on ties.
    private static int max(PrimitiveArray array, int startIndex, int length) {
        int bestIndex = startIndex;
        ++startIndex;
        while (length-- > 1) {
            // Mirror of min: best moves only when it compares strictly lower.
            if (array.compareSelf(bestIndex, startIndex) < 0) {
                bestIndex = startIndex;
            }
            ++startIndex;
        }
        return bestIndex;
    }
}
