package com.mirafen.util;

public interface FormatProvider
{

	public abstract FormatHandle createFormat (ThreadContext group, int row, int column);

	public abstract Operand createOperand (ThreadContext group, int row, int column);

	public abstract double valueAt (int index);

	public abstract String textAt (int index);

	public abstract int count ();

}
