package com.mirafen.util;

public class DefaultStyle
extends StyleBase
{

	public static final CellRecordRef DEFAULT_INFO = new CellRecordRef (1073741828, (short) 35);

	public DefaultStyle  (CellRecordRef info)
	{
		super (info);
	}

	public DefaultStyle  ()
	{
		this (DEFAULT_INFO);
	}

}
