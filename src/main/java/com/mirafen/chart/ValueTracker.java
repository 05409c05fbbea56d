/*
 * Holds a current and a previous value; push shifts current into previous, and reset zeroes the
 * values and count.
 */
package com.mirafen.chart;

class ValueTracker
{
	double current, previous, accumulated;
	int count;
	int reverseIndex, forwardIndex;
	
	boolean reversed;
	
	/**
	 * reset leaves both indices unchanged.
	 */
	final int getIndex()
	{
		return reversed ? forwardIndex : reverseIndex;
	}
	
	final void reset(boolean reversed)
	{
		this.reversed = reversed;
		current = 0.0;
		previous = 0.0;
		accumulated = 0.0;
		count = 0;
	}

	final boolean isUnchanged()
	{
		return previous == current;
	}

	final void push(double v)
	{
		previous = current;
		current = v;
	}



}
