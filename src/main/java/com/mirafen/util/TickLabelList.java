package com.mirafen.util;

/**
 * Growable list of double values.
 */
public class TickLabelList extends BaseValue {
	private int    size;
	private double[] values;

	/**
	 * Appends value.
	 * @return Index of appended value.
	 */
	public final int append(double value) {
		final int position = size;

		// ensureCapacity also sets size, so this raises size by one.
		ensureCapacity(position + 1, false);

		values[position] = value;

		return position;
	}

	/**
	 * Creates an empty list.
	 */
	public TransientNode copyWith(Scope mapper) {
		// The new list is empty; values are not carried over.
		return new TickLabelList();
	}

	/**
	 * Copies values of passed list.
	 */
	public void copy(Copyable source, Scope map) {
		final TickLabelList list = (TickLabelList)source;

		setSize(list.size);

		// setSize leaves size at 0, so the source size is set again before copying.
		size = list.size;

		if (size > 0) {
			// Skipped for empty lists, whose array may be null.
			System.arraycopy(
					list.values,
					0,
					values,
					0,
					size
					);
		}
	}

	/**
	 * Compares values; NaN equals NaN.
	 */
	public boolean equalsValue(Copyable other) {
		final TickLabelList list = (TickLabelList)other;

		if (!(size == list.size)) return false;
		// NaN never equals NaN with ==, so lists holding NaN at the same index need this extra
		// check to compare equal.
		for (int n=size;n-->0;)
			if (!((values[n] == list.values[n])
				|| (Double.isNaN(values[n])
				&& Double.isNaN(list.values[n]))
			)) return false;

		return true;
	}

	public final int getSize() {
		return size;
	}

	public final double valueAt(int index) {
		return values[index];
	}

	/**
	 * Reserves room for the given count of values and empties the list.
	 */
	public final void setSize(int size2) {
		ensureCapacity(
					size2,
					false
					);

		// With exactly false, a smaller request never shrinks storage; this only resets size to 0.
		ensureCapacity(0, false);
	}

	/**
	 * Obtains size of incremental growth of value list.
	 * 
	 * @return Size of growth step.
	 */
	public final int growthStep() {
		// A sixth of the current size, kept within 4 to 1024: size 12 gives 4, 60 gives 10, 12000
		// gives 1024.
		return Math.min(
				1024,
				Math.max(
					4,
					(size / 6)
					));
	}

	/**
	 * Resize list of values.
	 * @param size2 New size of list.
	 * @param exactly true To make the storage fit the size exactly.
	 */
	public final void ensureCapacity(
					int size2,
					boolean   exactly
					)
	{
		final int oldSize = (values != null) ? values.length : 0;
		final int finalSize;

		if ((oldSize < size2) || (exactly && (oldSize != size2))) {
			// Growth is at least one step: capacity 8, size 8 and a request of 9 give max(8 + 4,
			// 9) = 12.
			finalSize = (exactly ? size2 :
								(size2 > oldSize) ? 
									Math.max(
										oldSize + growthStep(),
										size2
										) :
									oldSize 
							);

			if (finalSize != oldSize) {
				if (finalSize > oldSize) {
					double[] larger = new double[finalSize];

					if (oldSize > 0) {
						System.arraycopy(
								values,
								0,
								larger,
								0,
								oldSize
								);
					}

					values = larger;
				} else if (finalSize > 0) {
					// If the smaller array cannot be allocated, the larger one stays and no value
					// is lost.
					try {
						double[] reduced =
										new double[finalSize];

						System.arraycopy(
								values,
								0,
								reduced,
								0,
								finalSize
								);

						values = reduced;
					} catch (OutOfMemoryError exception) {
											// keep old size
					}
				} else
					values = null;
			}
		}

		// Size changes even when storage does not. Slots uncovered by a larger size show whatever
		// they held before.
		size = size2;
	}

	public final void setValue(int index, double value) {
		values[index] = value;
	}
}
