/*
 * Wraps a char array as a hash key whose identity comes from the shorts a CharMap maps the chars
 * to, so keys with different raw chars are equal when their mapped shorts match. The hash is
 * computed once in the constructor and reused by hashCode; equals and equalsValue compare the hash
 * first, then the shorts element by element.
 */
package com.mirafen.util;

public final class CharArrayKey extends BaseValue 
{
	public final char[] chars;
	public final short[] shorts;
	
	protected final int hash;

	/**
	 * Shares the source's arrays and hash instead of copying them; p_scope is not used.
	 */
	protected CharArrayKey(CharArrayKey p_value, Scope p_scope)
	{
		this.chars = p_value.chars;
		this.shorts = p_value.shorts;
		this.hash = p_value.hash;
	}
	
	public CharArrayKey(CharMap p_map, String p_string)
	{
		this(p_map, p_string!=null ? p_string.toCharArray() : null);
	}
	
	public CharArrayKey(CharMap p_map, char[] p_chars)
	{
		this.chars = p_chars;
		this.shorts = p_map.mapChars(p_chars);
		this.hash = hashShorts(this.shorts);
	}
	
	public CharArrayKey(CharMap p_map, String p_string, int p_offset, int p_length)
	{
		// The slice is trimmed before mapping, so a slice " ab " at offset 0 with length 4 yields
		// the key "ab".
		this(p_map, p_string!=null ? p_string.substring(p_offset, p_offset+p_length).trim().toCharArray() : null);
	}
	
	public final Copyable duplicate2(Scope p_scope)
	{
		return new CharArrayKey(this, p_scope);
	}

	public final boolean sameAs(CharArrayKey p_other)
	{
		return equalsValue(p_other);
	}

	public final boolean sameShorts(short[] p_shorts)
	{
		if (shorts.length!=p_shorts.length) return false;
		for (int i=shorts.length; i-->0;)
			if (shorts[i] != p_shorts[i]) return false;
		return true;
	}
		

	private static int hashShorts(short[] p_shorts)
	{
		int result = 0;
		if (p_shorts!=null)
		{
			// Walks from last to first, rotating left by 4 bits before each xor; for shorts {1,2}
			// the result goes 0, then 2, then (2<<4)^1 = 33.
			for (int i=p_shorts.length; i-->0;)
			{
				// note: mask b/c might be negative and not desired to ripple up
				result = (result<<4 | result>>>28) ^ (p_shorts[i] & 0xffff);
			}
		}
		return result;
	}

	public final int hashCode()
	{
		return hash;
	}
	
	public final boolean equals(Object p_object)
	{
		// Null or any other type yields false; equality rests on the mapped
		// shorts, not on the raw chars.
		if (!(p_object instanceof CharArrayKey)) return false;
		CharArrayKey other = (CharArrayKey)p_object;
		return other==this || hash==other.hash && sameShorts(other.shorts);
	}

	public final boolean equalsValue(Copyable p_object)
	{
		// The cast throws ClassCastException for any other Copyable type, unlike equals, which
		// returns false.
		CharArrayKey other = (CharArrayKey) p_object;
		return other==this || hash==other.hash && sameShorts(other.shorts);
	}

	public final int length()
	{
		return chars.length;
	}
	
	public final String toString()
	{
		return new String(chars);
	}
}
