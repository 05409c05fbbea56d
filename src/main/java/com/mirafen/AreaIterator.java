package com.mirafen;

/**
 * Walks the ranges of a data validation record, first to last.
 */
final class AreaIterator
{
	private DVRecord record;
	/**
	 * Starts before the first range, so advance must be called before current.
	 */
	private int index = -1;

	AreaIterator(DVRecord record)
	{
		this.record = record;
	}

	/**
	 * Moves to the next range; false when there is none.
	 */
	final boolean advance()
	{
		return ++index < record.getAreaCount();
	}

	final RecordCopy current()
	{
		return (RecordCopy) record.getArea(index);
	}

	final void release()
	{
		// After release, advance and current throw NullPointerException.
		record = null;
	}
}
