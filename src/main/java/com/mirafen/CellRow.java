package com.mirafen;

import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;

class CellRow extends ObjectList {

	public final Copyable duplicate2(Scope context)
	{
		CellRow dst = new CellRow();
		dst.copy(this,context);
		return dst;
	}

	/**
	 * Fills columns startcolumn..endcolumn from n source cells at srccolumn, repeating every n
	 * columns; e.g. a 6-column range with n=3 reads source offsets 0,1,2,0,1,2.
	 */
	final void copyRange(int startcolumn, int endcolumn, CellRow srcrow, int srccolumn, int n)
	{
		int rangeSize=(endcolumn-startcolumn+1);
		int srcSize=srcrow.size;
		// A source starting at or past the source row's used size has only nulls, so the whole
		// range is cleared.
		if(srccolumn>=srcSize)
		{
			clearRange(startcolumn,rangeSize);
		}
		else
		{
			{
				// if copying from region with same size..
				if(rangeSize==n)
				{
					// if any cells copied to past used region of source..
					int dif=srccolumn+n-1-srcSize;
					if(dif>0)
					{
						clearRange(endcolumn-dif+1,dif);
						endcolumn-=dif;
						n-=dif;
					}
				}
			}
			// if copying forwards and source and destination are overlapping...
			if(this==srcrow && startcolumn<srccolumn && endcolumn>=srccolumn)
			{
				// copy in forward order
				for(int column=startcolumn;column<=endcolumn;column++)
				{
					setText(column,srcrow.getText(srccolumn+(column-startcolumn)%n));
				}
			}
			else
			{

				// copy area in reverse order

				for(int column=endcolumn;column>=startcolumn;column--)
				{
					setText(column,srcrow.getText(srccolumn+(column-startcolumn)%n));
				}
			}
		}
	}


	/**
	 * Columns past the used size read as null, the same as an empty cell.
	 */
	final String getText(int i)
	{
		CellText st=(CellText)((i<size)?items[i]:null);
		if(st==null) return null;
		return st.text;
	}

	final void setText(int column, String text)
	{
		try
		{

			if(text!=null)
			{
				// The row is grown first so that items[column] is addressable.
				ensureSize(column+1);
				CellText st=(CellText)((column<size)?items[column]:null);
				if(st==null)
				{
					st=new CellText();
					items[column]=st;
				}
				st.setText(text);
			}
			else
			{
				// A null text clears the cell instead of storing a null.
				clearRange(column,1);
				release2();
			}
		}
		catch(OutOfMemoryError t)
		{
			release2();
		}

	}



}
