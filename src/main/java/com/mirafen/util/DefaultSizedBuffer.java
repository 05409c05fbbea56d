/*
 * A SizedBuffer whose no-argument constructor passes one shared ErrorCode built from 35.
 */
package com.mirafen.util;

public class DefaultSizedBuffer extends SizedBuffer
{
	public static final ErrorCode defaultConfig = new ErrorCode(35);
	public DefaultSizedBuffer() {this(defaultConfig);}
	public DefaultSizedBuffer(ErrorCode p_config) {super(p_config);}
}
