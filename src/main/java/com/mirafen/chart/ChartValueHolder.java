/*
 * Keeps a numeric value for a cell context. setSource stores the context and recomputes number at
 * once. Null, error and empty sources count as blank and give 0.
 */
package com.mirafen.chart;

public class ChartValueHolder extends com.mirafen.util.BaseValue
{
	private com.mirafen.util.CellContext						valueSource;

	private double						number;

	ChartValueHolder()
	{
	}
	
	protected ChartValueHolder(ChartValueHolder v,com.mirafen.util.Scope scope){
		
	}

	public final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope scope)
	{
		return new ChartValueHolder(this,scope);
	}

	public final void copy(com.mirafen.util.Copyable old,com.mirafen.util.Scope scope)
	{
		super.copy(old,scope);
	}
	
	final double getNumber()
	{
		return number;
	}

	final void setNumber(double f)
	{
		number = f;
	}

	final com.mirafen.util.CellContext getSource()
	{
		return valueSource;
	}

	final boolean setSource(com.mirafen.util.CellContext source)
	{
		valueSource = source;
		return refreshValue();
	}

	final boolean isBlank()
	{
		return valueSource == null || valueSource.isError() || valueSource.isEmpty();
	}

	private boolean refreshValue()
	{
		boolean null_flag = !isBlank();

		if (null_flag)
		{
			// Only types 1 and 3 carry a number; any other type and any blank source give 0. The
			// return value tells whether the source was not blank.
			switch (valueSource.type)
			{
			case 1:
			case 3:
				number = valueSource.number;
				break;
			default:
				number = 0;
				break;
			}
		}
		else
		number = 0;

		return null_flag;
	}
}
