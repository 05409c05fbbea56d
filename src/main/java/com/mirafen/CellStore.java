package com.mirafen;

/**
 * The pages of one axis of a print area, in order: for each, the first and last index it shows
 * (IndexPair's row and col).
 */
class CellStore
{
	int count;
	private IndexPair[] spans = new IndexPair[4];

	final void add(int first, int last)
	{
		if (count == spans.length) {
			// The array doubles when full: 4, 8, 16 slots.
			IndexPair[] grown = new IndexPair[count * 2];
			System.arraycopy(spans, 0, grown, 0, count);
			spans = grown;
		}
		spans[count++] = new IndexPair(first, last);
	}

	/**
	 * index has to be below count; later slots are empty.
	 */
	final IndexPair get(int index)
	{
		return spans[index];
	}
}
