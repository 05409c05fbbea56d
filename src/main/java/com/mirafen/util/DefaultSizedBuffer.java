package com.mirafen.util;

/**
 * Sized buffer that uses configuration 35 by default.
 */
public class DefaultSizedBuffer extends SizedBuffer
{
	public static final CellRecordRef defaultConfig = new CellRecordRef(35);
	public DefaultSizedBuffer() {this(defaultConfig);}
	public DefaultSizedBuffer(CellRecordRef p_config) {super(p_config);}
}
