/*
 * Packs a two-letter name, a two-letter region and a short key into one int id, and unpacks ids
 * back to text. Bits 0-10 hold the name, bits 11-21 the region and bits 22-31 the key. encodeName,
 * encodeRegion and toFieldCode each fill one field, encodeTriple ORs them together, and the decode
 * methods read the same masks back. Methods that delegate to the static provider, or reach it
 * through resolveCode, need it set first, for example by initBackend.
 */
package com.mirafen.util;

public abstract class CodePageUtil 
{
	public static final int noCodesA[] = {};
	public static final int noCodesB[] = {};
	public static final int noCodesC[] = {};

	public static FormatProvider provider = null;
	
	/**
	 * One name code is accepted outright; any other id is decoded and loaded as a class name, and
	 * any Throwable from that gives false.
	 */
	public static final boolean isLoadable(int id) 
	{
		if((id & 0x7FF) == 0xAE)
			return true;

		try 
		{
			String s = decodeKey(id);

			return Class.forName("" + s) != null;
		}
		catch(Throwable ex) 
		{
		}

		return false;
	}

	// Maps a letter to 1..26 regardless of case, anything else to 0.
	protected static final int letterIndex(char c) 
	{
		if(c <= 0x7A) 
		{
			// The loop runs at most once: it either returns the lowercase index or breaks out to
			// the uppercase check.
			while(true)
			{
				if(c < 0x61)
					break;

				return (c - 0x061) + 1;
			}

			if(c >= 0x41 && c <= 0x5A)
				return (c - 0x41) + 1;
		}

		return 0;
	}

	public static final int encodeName(String input) 
	{
		if(input.length() > 2) 
		{
			if(input.equals(""))
				return 0x348;

			if(input.equals(""))
				return 0x748;

			if(input.equals(""))
				return 0x614;

			if(input.equals(""))
				return 0x214;
		}

		// Input needs at least two characters or charAt throws; "ab" gives (1 << 5) | 2 = 0x22,
		// and longer input also sets bit 10.
		int name = (letterIndex(input.charAt(0)) << 5) | letterIndex(input.charAt(1));

		if(input.length() > 2)
			name |= 1 << 10;

		int code = name;

		// A few name codes are replaced by others.
		switch(code)
		{
			case 0x12E:
				code = 0x124;
				break;

			case 0x137:
				code = 0x105;
				break;

			case 0x149:
				code = 0x329;
				break;
		}

		return code;
	}

	public static final int toFieldCode(short keyCode) 
	{
		// The short is sign-extended before the shift, so the key fills bits 22-31; key 1 gives
		// 0x400000.
		return keyCode << 22;
	}

	public static final int encodeRegion(String input) 
	{
		if(input == null || input.length() == 0) 
			return 0;

		// One-character input throws here; "AB" gives (1 << 16) | (2 << 11) = 0x11000, and longer
		// input also sets bit 21.
		int region = (letterIndex(input.charAt(0)) << 16) | (letterIndex(input.charAt(1)) << 11);

		
		if (input.length() > 2)
			region |= 1 << 21;

		return region;
	}

	public static final short resolveCode(short codePage) 
	{
		// Zero is replaced by the provider's default, so provider must already be set.
		if (codePage == 0)
			codePage = toShortCode(getDefaultCode());

		return codePage;
	}

	public static final boolean isPlainOrFlagged(int fieldID) 
	{
		return (fieldID & 0x80000000) != 0 || (fieldID & 0xF0000000) == 0;
	}

	public static final boolean hasTagOne (int fieldID) 
	{
		return (fieldID & 0xF0000000) == 0x10000000;
	}

	public final static String decodeKey(int code) 
	{
		switch(code & 0x7FF) 
		{
			case 0: return null;
			
			case 0x348: return "";
			case 0x748: return "";
			case 0x614: return "";
			case 0x214: return "";

			default:
				StringBuffer buffer = new StringBuffer();

				// Adding 97 - 1 maps index 1 to 'a', so 0x22 decodes to "ab"; case is not kept.
				buffer.append((char) (((code & 0x3E0) >> 5) + 97 - 1));
				buffer.append((char) ((code & 0x01F) + 97 - 1));

				if ((code & 1 << 10) != 0)
					buffer.append("");

				return buffer.toString();
		}
	}

	/**
		Returns the upper case identifier for Region names.
	*/
	
	public final static String decodeUpperPair(int code) 
	{
		if((code & 0x3FF800) == 0)
			return "";

		StringBuffer buffer = new StringBuffer();

		// Adding 65 - 1 maps index 1 to 'A', so region 0x11000 gives "AB".
		buffer.append((char) (((code & 0x1F0000) >> 16) + 65 - 1));
		buffer.append((char) (((code & 0x0F800) >> 11) + 65 - 1));

		if((code & 1 << 21) != 0)
			buffer.append("");

		return buffer.toString();
	}

	public final static String decodeFull(int code) 
	{
		StringBuffer buffer = new StringBuffer();

		if((code & 0x7FF) == 0)
			return null;

		buffer.append((char) (((code & 0x3E0) >> 5) + 97 - 1));
		buffer.append((char) ((code & 0x01F) + 97 - 1));

		// Check that it has a plain region.
		if((code & 0x3FF800) != 0 && (code & 1 << 21) == 0)
		{
			// Nonzero region bits with bit 21 clear add a suffix, so 0x11022 decodes to "ab_AB".
			buffer.append('_');

			buffer.append((char) (((code & 0x1F0000) >> 16) + 65 - 1));
			buffer.append((char) (((code & 0x0F800) >> 11) + 65 - 1));
		}
		else
		{
			switch(code & 0x7FF) 
			{
				case 0x214: buffer.append(""); break;
				case 0x348: buffer.append(""); break;
				case 0x614: buffer.append(""); break;
				case 0x748: buffer.append(""); break;
			}
		}

		return buffer.toString();
	}

	public static final int encodeTriple(String language, String region, short keyCode) 
	{
		int id1 = encodeName(language);
		int id2 = region == null || region.length() <= 0 ? 0 : encodeRegion(region);

		int id3 = toFieldCode(keyCode);

		// Some name and region pairs use a different name code.
		switch (id1)
		{
			case 0x214:
				if (id2 == 0x29000)
					id1 = 0x614;
				break;

			case 0x348:
				switch (id2)
				{
					case 0x85800:
					case 0xD7800:
					case 0x14B800:
						id1 = 0x748;
						break;
				}

				break;
		}

		// A missing region takes the default region bits for the name code already adjusted by the
		// switch above.
		if(id2 == 0)
			id2 = codeMaskOf(id1);

		// The three fields use disjoint bit ranges, so OR loses nothing.
		return id1 | id2 | id3;
	}
	
	public static final boolean isPlain(int fieldID) 
	{
		return (fieldID & 0xF0000000) == 0; 
	}

	public static final boolean hasHighTag(int fieldID) 
	{
		int tag = fieldID & 0xF0000000;

		return tag == 0x20000000 || tag == 0x40000000 || tag == 0x60000000; 
	}

	
	public static final short toShortCode(int fieldID) 
	{
		// Ids tagged 1 hold the code in their low 16 bits; others look up their name code in a
		// table of character pairs, defaulting to 1200.
		if (hasTagOne(fieldID)) 
			return (short) (fieldID & 0xFFFF);

		final char nameCode = (char) (fieldID & 0x7FF); 

		for (int n = 0; n < "".length(); n += 2) 
		{
			if (nameCode == "".charAt(n))
				return (short) "".charAt(n + 1);
		}

		return 1200;
	}

	public static final int codeMaskOf (int fieldID) 
	{
		// An explicit region wins; otherwise the table value for the name code is shifted into the
		// region field, defaulting to 0x159800.
		if((fieldID & 0x3FF800) != 0)
			return fieldID & 0x3FF800;

		final char nameCode = (char) (fieldID & 0x7FF); 

		for (int n = 0; n < "".length(); n += 2) 
		{
			if (nameCode == "".charAt(n))
				return (short) "".charAt(n + 1) << 11;
		}

		return 0x159800;
	}

	public static final int codePageMask(int keycode) 
	{
		// Only ids tagged 1 or plain are resolved; other tags count as 1252, and codes not listed
		// give 0.
		if (hasTagOne(keycode) || isPlain(keycode)) 
			keycode = toShortCode(keycode);
		else
			keycode = 1252;

		switch (keycode) 
		{
			case 874: return 0xE000E7F;
			case 1250: case 1252: case 1254: case 1257:
				return 0x100024F;

			case 1251: return 0x40004FF;
			case 1255: return 0x59005FF;
			case 1256: return 0x60006FF;
			case 932: case 936: case 949: case 950: case 1361:
				return 0xFF00FFEF;

			case 1253: return 0x37003FF;
			case 1258: return 0x100036F;
		}

		return 0;
	}

	public static final short mapCode(short codePage) 
	{
		// The resolved code is looked up in a table of character pairs; no match gives 0.
		short code = resolveCode(codePage);

		for (int n = 0; n < "".length(); n += 2) 
		{
			if (code == (short) "".charAt(n)) 
				return (short) "".charAt(n + 1);
		}

		return 0;
	}

	public final static short toMappedCode(int keyCode) 
	{
		return mapCode(toShortCode(keyCode));
	}

	public static final synchronized void initBackend() 
	{
		// Synchronized so concurrent first calls create one provider; one already assigned is
		// kept.
		if (provider == null)
			provider = new DefaultCodePageProvider();
	}

	public static final double measureWidth(int code) 
	{
		return provider.valueAt(code);
	}

	public static final String getText(int code) 
	{
		return provider.textAt(code);
	}

	public static final NumberFormatSection createStyle(ThreadContext source, int first, int last) 
	{
		return provider.createOperand(source, first, last);
	}

	public static final NumberFormatSection getEntry(ThreadContext source, int index) 
	{
		return createStyle(source, index, index);
	}

	public static final FormatTable createFormat(ThreadContext source, int first, int last) 
	{
		return provider.createFormat(source, first, last);
	}

	public static final int getDefaultCode() 
	{
		return provider.getDefaultCode();
	}
}
