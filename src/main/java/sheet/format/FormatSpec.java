package sheet.format;

import com.mirafen.util.CharBuffer;

/**
 * The locale settings by which numbers, dates, times, currencies, lists and array constants are
 * written and read; ParserBase fills them and adds the built-in formats and names.
 */
public abstract class FormatSpec {

    public String localeName;
    public char listSeparator;
    public String listSeparatorText;
    public char unionSeparator;
    public char arrayColumnSeparator;
    public char arrayRowSeparator;
    public CharBuffer currencySymbol;
    public boolean[] currencyOptions = new boolean[2];
    public boolean[] negativeOptions = new boolean[2];
    public boolean currencyTrailing;
    public boolean negativeTrailing;
    public boolean leadingZero;
    public int currencyDigits;
    public char decimalSeparator;
    public char thousandsSeparator;
    public char dateSeparator;
    public char timeSeparator;
    /** 0 month day year, 1 day month year, 2 year month day */
    public int dateOrder;
    /** order of the long date's parts, 0 to 4 */
    public int longDateStyle;
    public String amSymbol;
    public String pmSymbol;
    public String yearPattern;
    public int dayDigits;
    public int monthDigits;
    public int hourDigits;
    public int yearDigits;
    public boolean hourLeadingZero;
    public boolean twelveHourClock;
    public boolean localeModified;
    public boolean localeLocked;

    public abstract String getNumberFormat(int id);

    /**
     * The built-in format id as an entry that can be matched against a pattern.
     */
    public final Entry getFormatEntry(int id) {
        // The pattern is taken as getNumberFormat gives it; null is allowed.
        return new Entry(getNumberFormat(id));
    }

    public static final class Entry {
        final String pattern;

        Entry(String pattern) {
            this.pattern = pattern;
        }

        public boolean hasPattern(String text) {
            // A null pattern never matches, not even null text; otherwise matching is exact and
            // case-sensitive.
            return pattern != null && pattern.equals(text);
        }
    }
}
