/*
 * Holds a locale's format patterns and tables as public fields that callers fill in. formatFor
 * picks a date or time pattern from the requested kind and the inherited rightPadding. It either
 * builds a literal from yearDigits, useLocalized, ampmFirst and exponentPart, or picks an index
 * into formatStrings. So formatStrings must be set before formatFor is asked for any kind that
 * reads it.
 */
package com.mirafen.util;

/**
 * Locale-dependent format strings and tables.
 */
public class FormatTable extends NumberFormatSection {
	/**
	 * Format strings, looked up by index in <code>formatFor</code>.
	 */
	public String[] formatStrings;
	public boolean[] boolFlags;
	public int[] intTable;
	public boolean[] boolTable;
	public byte[] byteTable;
	public CharArrayKey[] primaryRules;
	public CharArrayKey[] secondaryRules;
	public CharArrayKey[] tertiaryRules;
	public CharArrayKey[] quaternaryRules;
	public CharArrayKey[] quinaryRules;
	public CharArrayKey[] senaryRules;

	public String shortDatePattern;
	public String longDatePattern;
	public String monthPattern;
	public String dayPattern;
	public String yearPattern;
	public String hourPattern;
	public String minutePattern;
	public String secondPattern;
	public String amPmPattern;
	public String eraPattern;
	public String weekdayPattern;
	public String quarterPattern;

	public String prefixPattern;
	public String suffixPattern;
	public String separatorPattern;
	public String timePattern;
	public String dateTimePattern;
	public String currencyPattern;
	public int hourDigits;
	public int minuteDigits;
	/**
	 * Count of year digits; 4 selects "yyyy", anything else "yy".
	 */
	public int yearDigits;
	public String hourSuffix;
	public String minuteSuffix;
	public String secondSuffix;
	public String ampmSuffix;
	public String yearSuffix;
	public String dayOfWeekPattern;

	public int localeIndex;
	/**
	 * Whether hour formats include <code>exponentPart</code>.
	 */
	public boolean useLocalized;
	/**
	 * Whether <code>exponentPart</code> precedes the hour.
	 */
	public boolean ampmFirst;
	public char[][] escapeChars;
	public char[][] quoteChars;
	public short[][] indexTable;
	public int[] charWidthTable = new int[257];

	/**
	 * Base value passed to every section built.
	 */
	private static int defaultBase = allocateId();

	/**
	 * Create format table.
	 */
	public FormatTable(
					int idx,
					int fontMetrics
					)
	{
		// Every table gets the same base value, because defaultBase is allocated only once, when
		// the class is initialized.
		super(
				FormatTable.defaultBase,
				idx,
				fontMetrics
				);
	}

	/**
	 * Fetches pattern for passed format kind.
	 */
	public final String formatFor(short format) {
		// Kinds that return no literal leave an index here. Kinds not listed keep 0 and so return
		// formatStrings[0].
		byte keyIdx = 0;

		// The label lets the inner switches of kinds 4 and 5 leave the outer switch with keyIdx
		// already set, skipping the later assignment of 32 or 33.
		select:
		switch (format)
		{
		case 0:
			switch (rightPadding)
			{
			case 5:
			case 6:
			case 8:
				// Only a yearDigits of exactly 4 gives the four-letter year; for example, 2 or 3
				// both give "yy".
				return yearDigits != 4 ? "yy\"\u5e74\"" : "yyyy\"\u5e74\"";
			case 9:
				return yearDigits != 4 ? "yy\"?\"" : "yyyy\"?\"";
			default:
				return yearDigits != 4 ? "yy" : "yyyy";
			}
		case 1:
			switch (rightPadding)
			{
			case 5:
				keyIdx = 57;
				break;
			case 6:
				return yearDigits != 4 ? "yy\"\u5e74\"m\"\u6708\"" : "yyyy\"\u5e74\"m\"\u6708\"";
			case 8:
				keyIdx = 55;
				break;
			case 9:
				keyIdx = 17;
				break;
			default:
				keyIdx = 17;
				break;
			}
			break;
		case 2:
			switch (rightPadding)
			{
			case 5:
			case 6:
			case 8:
			case 9:
				keyIdx = 31;
				break;
			default:
				keyIdx = 14;
				break;
			}
			break;
		case 3:
		case 12:
			switch (rightPadding)
			{
			case 3:
				// Without useLocalized, padding 3 breaks to the shared code below, which then
				// returns plain "h".
				if (useLocalized)
					return "h\\." + exponentPart.toString();
				break;
			case 6:
				if (useLocalized)
					return exponentPart.toString() + "h\"\u6642\"";
				// fall through
			case 5:
			case 8:
				return "h\"\u6642\"";
			case 9:
				return "h\"?\"";
			default:
				break;
			}
			// With useLocalized, ampmFirst puts exponentPart before the hour, followed by "\\ h";
			// otherwise "h\\ " comes first, followed by exponentPart.
			if (useLocalized)
				if (ampmFirst)
					return exponentPart.toString() + "\\ h";
				else
					return "h\\ " + exponentPart;
			else
				return "h";
		// Kinds 4 and 5 mirror each other. Paddings 5, 8 and 9, and padding 6 without
		// useLocalized, give index 32 or 33. Padding 6 with useLocalized gives 55 or 56. Other
		// paddings give 18 or 20, or 19 or 21.
		case 4:
			switch (rightPadding)
			{
			case 5:
			case 8:
			case 9:
				break;
			case 6:
				if (useLocalized) {
					keyIdx = 55;
					break select;
				}
				break;
			default:
				keyIdx = (byte)(useLocalized ? 18 : 20);
				break select;
			}
			keyIdx = 32;
			break;
		case 5:
			switch (rightPadding)
			{
			case 5:
			case 8:
			case 9:
				break;
			case 6:
				if (useLocalized) {
					keyIdx = 56;
					break select;
				}
				break;
			default:
				keyIdx = (byte)(useLocalized ? 19 : 21);
				break select;
			}
			keyIdx = 33;
			break;
		case 13:
			switch (rightPadding)
			{
			case 5:
			case 6:
				return "m\"\u6708\"d\"\u65e5\"";
			case 8:
				keyIdx = 56;
				break;
			case 9:
				return "m\"?\"d\"?\"";
			default:
				keyIdx = 16;
				break;
			}
			break;
		case 14:
			switch (rightPadding)
			{
			case 5:
			case 6:
			case 8:
				return "m\"\u6708\"";
			case 9:
				return "m\"?\"";
			default:
				return "mmm";
			}
		case 16:
			switch (rightPadding)
			{
			case 5:
			case 6:
			case 8:
			case 9:
				// Kinds 16 and 17 put "<" or ">" in front of the same stored pattern that kind 2
				// selects, at index 31 or 14.
				return "<" + formatStrings[31];
			default:
				return "<" + formatStrings[14];
			}
		case 17:
			switch (rightPadding)
			{
			case 5:
			case 6:
			case 8:
			case 9:
				return ">" + formatStrings[31];
			default:
				return ">" + formatStrings[14];
			}
		default:
			break;
		}

		// Reached by kinds 1, 2, 4, 5 and 13 and by unlisted kinds. formatStrings needs at least
		// 58 entries, since the highest index used is 57.
		return formatStrings[keyIdx];
	}

	/**
	 * @return defaultBase
	 */
	public static final int getDefaultBase() {
		return defaultBase;
	}
}
