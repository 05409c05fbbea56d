/*
 * Splits a reference string into its bracketed part and the remaining plain text. It also keeps a
 * growable array of short offsets, counted by count.
 */
package com.mirafen;

public class ParsedReference extends com.mirafen.util.IndexedNode
{
	public short refType;
	public int count;
	public short[] offsets;
	public String bracketed;
	public String plain;
	public int startIndex;
	public int endIndex;

	ParsedReference()
	{
		plain = "";
		bracketed = "";
		offsets = new short[16];
		count = 0;
	}
	public final void grow()
	{
		count++;
		// Doubles the array once count reaches its length, so 16 slots become 32 when count hits
		// 16.
		if (count >= offsets.length)
		{
			short[] temp = new short[offsets.length * 2];
			System.arraycopy(offsets, 0, temp, 0, count);
			offsets = temp;
		}
	}
	final void parse(String reference, short refType)
	{
		com.mirafen.util.CharBuffer plainTemp = new com.mirafen.util.CharBuffer(reference.length());
		plain = "";
		bracketed = "";
		count = 0;
		int nlen = reference.length();
		for (int i = 0; i < nlen; i++)
		{
			char c = reference.charAt(i);
			if (c == '[')
			{
				plainTemp.flush2();
				while (++i != nlen)
				{
					char b = reference.charAt(i);
					if (b == ']')
					{
						bracketed = plainTemp.toString();
						break;
					}
					plainTemp.appendChar(b);
				}
				plainTemp.flush2();
			}
			else
			{
				plainTemp.appendChar(c);
			}
		}
		plain = plainTemp.toString();
		this.refType = refType;
		// except for type 3, text without brackets is kept as the bracketed part
		if (refType != 3)
		{
			// "Sheet1" parsed with refType 1 ends with bracketed "Sheet1" and plain empty.
			if (bracketed.length() == 0 && plain.length() != 0)
			{
				String temp = bracketed;
				bracketed = plain;
				plain = temp;
			}
		}
	}
}
