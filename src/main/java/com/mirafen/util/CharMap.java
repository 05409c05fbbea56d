/*
 * Maps characters to 16-bit codes through two parallel tables of 64 rows of 1024 ints, one row per
 * 1024 characters, which together cover every char. Subclasses fill the tables from OnLoad with
 * setRange, setPrimary and setBaseFlags. load then copies the entries for chars 0 to 255 and for
 * the code-page range from CodePageUtil into flat arrays, so lookup can avoid the row tables for
 * those characters. A row that is never allocated reads exactly like a row filled with flagged
 * defaults.
 */
package com.mirafen.util;

public class CharMap
extends KeyedEntry
{
	/**
	 * Indexed as [c >>> 10][c & 1023]. A null row means every character in it keeps its default
	 * value.
	 */
	public int[][] entryBlocks;
	public int[][] mappingBlocks;
	public int[] primaryTable;
	public int[] baseFlags;
	public short byteMode;
	/**
	 * Caches chars 0 to 255. It is filled by load after OnLoad has run.
	 */
	public int[] lowEntries = new int[256];
	public int[] lowMappings = new int[256];
	public int[] rangeEntries;
	public int[] rangeMappings;
	/**
	 * rangeStart and rangeEnd come from the upper and lower 16 bits of codePageMask. A rangeEnd of
	 * 0 leaves the range arrays unbuilt.
	 */
	public char rangeStart;
	public char rangeEnd;
	private static int defaultKey = allocateId ();
	static RestrictedAccess restrictedAccess = new RestrictedAccess ( true, true, true, true);
	protected CharMap (int key, int variant) {
		super ( key, variant, variant );
	}
	protected CharMap (int variant) {
		this ( defaultKey, variant );
	}
	protected CharMap () {
		this ( 0 );
	}
	/**
	 * Only the low 11 bits of mapVariant choose byteMode. Any other value leaves byteMode as it
	 * was. Both row arrays are replaced, so tables from an earlier load are discarded.
	 */
	private void reset (int mapVariant) {
		group = mapVariant;
		type = mapVariant;
		switch (mapVariant & 2047) {
			case 210 :
				byteMode = 1;
				break;
			case 321 :
				byteMode = 2;
				break;
			default :
				break;
		}
		entryBlocks = new int[64][];
		mappingBlocks = new int[64][];
	}
	public final void load (int mapVariant) {
		// reset must run before OnLoad, because setRange writes into the row arrays that reset
		// allocates.
		reset ( mapVariant );
		// lets subclasses fill the tables
		OnLoad ();
		// Runs after OnLoad so the cache reflects the subclass's tables. setRange calls made after
		// load change the rows but not these caches.
		for (int i = 0; i < 256; i++) {
			lowEntries[i] = getEntry ( (char)i );
			lowMappings[i] = getMapping ( (char)i );
		}
		// For example, a mask of 0x00410043 gives a range of 0x41 to 0x43 and range arrays of
		// length 3. A rangeStart above rangeEnd + 1 would make a negative array size.
		int workValue = CodePageUtil.codePageMask ( mapVariant );
		rangeStart = (char)(workValue >>> 16);
		rangeEnd = (char)(workValue);
		if (rangeEnd > (char)0) {
			rangeEntries = new int[rangeEnd - rangeStart + 1];
			rangeMappings = new int[rangeEnd - rangeStart + 1];
			// cache the entries of the code page's range
			for (int w = rangeStart; w <= rangeEnd; w++) {
				rangeEntries[w - rangeStart] = getEntry ( (char)w );
				rangeMappings[w - rangeStart] = getMapping ( (char)w );
			}
		}
	}
	protected void OnLoad () {
	}
	// fills part of a row with default entries, optionally flagged with 0x10000
	private void fillRow (int rowIndex, int subIndex, int subLimit, boolean flag) {
		// Because (rowIndex << 10) | i is the character itself, row 2 index 5 gives mapping 0x805
		// and entry 0x8400000 | 0x805. With flag set, 0x10000 is added to the entry. This matches
		// getEntry's default for unallocated rows.
		int rowValue = 0x8400000 | (flag ? 65536 : 0);
		int[] entryRow = entryBlocks[rowIndex];
		int[] mappingRow = mappingBlocks[rowIndex];
		for (int i = subIndex; i < subLimit; i++) {
			entryRow[i] = rowValue | (rowIndex << 10) | i;
			mappingRow[i] = ((rowIndex << 10) | i) & 65535;
		}
	}
	/**
	 * Allocates every row touched by c1..c2. In a new row, the slots before c1 and after c2 get
	 * flagged defaults, and the slots inside the range get unflagged defaults only when flag is
	 * true; otherwise they stay 0 for setRange to overwrite. In a row that already exists, flag
	 * true clears bit 0x10000 across the range, and flag false changes nothing. For chars, >> and
	 * >>> agree because the value is never negative.
	 */
	private void mark (char c1, char c2, boolean flag) {
		int finalRowIndex = c2 >>> 10;
		for (int j = c1 >> 10; j <= finalRowIndex; j++) {
			// allocate the block if it is not prepared yet
			if (entryBlocks[j] == null) {
				entryBlocks[j] = new int[1024];
				mappingBlocks[j] = new int[1024];
				int startIndex = 0;
				if (j == (c1 >>> 10)) {
					fillRow ( j, 0, c1 & 1023, true );
					startIndex = c1 & 1023;
				}
				if (j == (c2 >> 10)) {
					int finalIndex = (c2 & 1023) + 1;
					if (flag) {
						fillRow ( j, startIndex, finalIndex, false );
					}
					fillRow ( j, finalIndex, 1024, true );
				}
				else {
					if (flag) {
						fillRow ( j, startIndex, 1024, false );
					}
				}
			}
			else {
				if (flag) {
					int startIndex = (j == (c1 >> 10)) ? (c1 & 1023) : 0;
					int finalIndex = (j == (c2 >> 10)) ? (c2 & 1023) + 1 : 1024;
					for (int k = startIndex; k < finalIndex; k++) {
						entryBlocks[j][k] &= ~65536;
					}
				}
			}
		}
	}
	/**
	 * inString needs four chars per character in the range. The first two form the entry and the
	 * next two the mapping, each with its low half first. For example, 'A'..'B' reads eight chars,
	 * and the existing values are overwritten.
	 */
	protected final void setRange (char startChar, char finalChar, String inString) {
		mark ( startChar, finalChar, false );
		// Set range and overwrite previous.
		int stringIndex = 0;
		for (int w = startChar; w <= finalChar; w++) {
			int rowIndex = w >>> 10;
			int subRowIndex = w & 1023;
			entryBlocks[rowIndex][subRowIndex] = ((int)inString.charAt ( stringIndex ) | ((int)inString.charAt ( stringIndex + 1 ) << 16));
			mappingBlocks[rowIndex][subRowIndex] = ((int)inString.charAt ( stringIndex + 2 ) | ((int)inString.charAt ( stringIndex + 3 ) << 16));
			stringIndex += 4;
		}
	}
	protected final void setPrimary (String table) {
		int[] tableInts = new int[table.length () / 2];
		int stringIndex = 0;
		for (int j = 0; j < tableInts.length; j++) {
			tableInts[j] = ((int)table.charAt ( stringIndex ) | ((int)table.charAt ( stringIndex + 1 ) << 16));
			stringIndex += 2;
		}
		this.primaryTable = tableInts;
	}
	/**
	 * Uses the same two-chars-per-int layout as setPrimary.
	 */
	protected final void setBaseFlags (String table) {
		int[] tableInts = new int[table.length () / 2];
		int stringIndex = 0;
		for (int j = 0; j < tableInts.length; j++) {
			tableInts[j] = ((int)table.charAt ( stringIndex ) | ((int)table.charAt ( stringIndex + 1 ) << 16));
			stringIndex += 2;
		}
		this.baseFlags = tableInts;
	}
	/**
	 * Chars below 'a' map to themselves. Chars below 256 come from lowMappings, chars in the
	 * cached range from rangeMappings, and the rest from their row. An unallocated row also maps a
	 * char to itself. The cast keeps only the low 16 bits of the stored mapping.
	 */
	public final short lookup (char inString) {
		int buildtimeFlags;
		if (inString < (char)'a') {
			return (short)inString;
		}
		if (inString < (char)'Ā') {
			buildtimeFlags = lowMappings[inString];
		}
		else {
			if (inString > rangeEnd || inString < rangeStart) {
				int[] blockTable2 = mappingBlocks[inString >>> 10];
				if (blockTable2 == null) {
					return (short)inString;
				}
				buildtimeFlags = blockTable2[inString & 1023];
			}
			else {
				buildtimeFlags = rangeMappings[inString - rangeStart];
			}
		}
		// the sign bit marks characters without a mapping
		if ((buildtimeFlags & 0x80000000) != 0) {
			return (short)inString;
		}
		else {
			return (short)buildtimeFlags;
		}
	}
	/**
	 * A null input gives null, and an empty array gives an empty result. The loop fills the result
	 * from the last index down.
	 */
	public final short[] mapChars (char[] count) {
		if (count == null) {
			return null;
		}
		short[] inString = new short[count.length];
		for (int j = count.length; --j >= 0;) {
			inString[j] = lookup ( count[j] );
		}
		return inString;
	}
	/**
	 * The default equals a flagged fillRow entry for that char: the char itself plus bits 0x10000,
	 * 0x400000 and 0x8000000.
	 */
	public final int getEntry (char inString) {
		int[] rowIndex = entryBlocks[inString >>> 10];
		if (rowIndex == null) {
			return inString | 0x10000 | 0x400000 | 0x8000000;
		}
		else {
			return rowIndex[inString & 1023];
		}
	}
	/**
	 * The default is the char itself, which is also what fillRow writes for the mapping.
	 */
	public final int getMapping (char inString) {
		int[] rowIndex = mappingBlocks[inString >>> 10];
		if (rowIndex == null) {
			return inString;
		}
		else {
			return rowIndex[inString & 1023];
		}
	}
	/**
	 * Set once from allocateId when the class initialises. Constructors that take no key use this
	 * value.
	 */
	public final static int getDefaultKey () {
		return defaultKey;
	}
}
