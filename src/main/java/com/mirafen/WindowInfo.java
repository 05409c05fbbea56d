/*
 * Holds window settings stored as record 434: write emits the flags short, then left, top, active
 * sheet and width as ints, and read takes them back in that order. The three booleans mirror bits
 * 1, 2 and 4 of flags.
 */
package com.mirafen;

import java.io.IOException;

public class WindowInfo
	{
	private boolean flagBit4;
	private boolean flagBit2;
	private boolean flagBit1;

	private int windowLeft;
	private int windowTop;
	private int windowWidth;
	private int activeSheet;
	private short flags;

	public WindowInfo()
		{
		activeSheet = -1;
		}

	public final void write(BiffStreamWriter outp)
		{
		outp.beginRecord(434);
		// Bits are only ORed in, so a bit already set in flags by read or setFlags stays set even
		// when its boolean is false.
		if( flagBit1 ) flags|=1;
		if( flagBit2 ) flags|=2;
		if( flagBit4 ) flags|=4;

		outp.writeShort(flags);

		outp.writeInt(windowLeft);
		outp.writeInt(windowTop);
		outp.writeInt(activeSheet);
		outp.writeInt(windowWidth);

		outp.endRecord();
		}

	public final void read(SheetReader inp) throws IOException
		{
		flags = inp.readShort();
		flagBit1 = ( flags & 1) != 0;
		flagBit2 = ( flags & 2) != 0;
		flagBit4 = ( flags & 4) != 0;

		windowLeft = inp.readInt();
		windowTop  = inp.readInt();
		activeSheet = inp.readInt();
		windowWidth = inp.readInt();
		}

	public final void setFlagBit1(boolean bit)
		{ flagBit1 = bit; }

	public final void setWindowLeft(int val)
		{ windowLeft = val; }

	public final void setWindowTop(int val)
		{ windowTop = val; }

	public final void setWindowWidth(int val)
		{ windowWidth = val; }

	public final void setFlags(short val)
		{ flags = val; }
	}
