package com.mirafen.util;

public class FormatFlags
extends CharScanner
{
	public boolean visible;
	public boolean enabled;
	public int level;
}
