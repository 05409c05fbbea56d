package com.mirafen.util;

/**Abstract base for code page converters between bytes and CharBuffer text. */
public abstract class CharsetDecoder
{
	protected int pending = 0;
	/**
	 * Three bytes of state kept between calls, along with pending.
	 */
	public CharsetDecoder() { buffer = new byte[3]; }
	protected byte[] buffer;

	public final int decodeWithReplacement(byte[] p_in, CharBuffer p_out, int p_offset, int p_length, byte p_replacement)
	{	
		return decodeRaw(p_in, p_out, p_offset, p_length, p_replacement);
	}
	
	// p_replacement stands in for characters that cannot be converted
	public abstract int decodeRaw(byte[] p_in, CharBuffer p_out, int p_offset, int p_length, byte p_replacement);
	
	// p_replacement stands in for bytes that cannot be converted
	public abstract CharBuffer encodeRaw(CharBuffer p_out, byte[] p_in, int p_offset, int p_length, char p_replacement);
	
	// Characters that cannot be converted become '?'
	public final int decodeBytes(byte[] p_in, CharBuffer p_out, int p_offset, int p_length) 
	{ return decodeWithReplacement(p_in, p_out, p_offset, p_length, (byte)'?'); }
	
	// Clears the pending state first; bytes that cannot be converted become U+FFFD
	public final CharBuffer encodeChars(CharBuffer p_out, byte[] p_in, int p_offset, int p_length) 
	{pending=0; return encodeRaw(p_out, p_in, p_offset, p_length, '\ufffd');}
	
	// Keeps the pending state; bytes that cannot be converted become U+FFFD
	public final CharBuffer encodeAppend(CharBuffer p_out, byte[] p_in, int p_offset, int p_length) 
	{ return encodeRaw(p_out, p_in, p_offset, p_length, '\ufffd'); }
	
	// Always returns a converter for code page 1252
	public static final CharsetDecoder forCodePage(short p_page) 
	{ 
		CodePageDecoder result = new CodePageDecoder();
		result.setCodePage((short)1252);
		return result; 
	}

}
