/*
 * Holds a calendar date and time both as separate fields and as a day serial counted from 1900,
 * and converts between the two forms. calcSerial and setSerialFromFields turn the fields into the
 * serial. computeFields turns a serial back into fields, and parse fills the fields from text by
 * trying each pattern of the static parseTable in turn. Leap years follow the Gregorian rules, and
 * 1900 is also counted as leap wherever the test appears. parseTable is rewritten once, at class
 * load, to match the date order of the locale that ParserBase.current() returns at that time.
 */
package com.mirafen.util;

import java.util.Date;

public class DateTimeValue extends BaseValue {
    /** result fields */
    public short month, day, weekday, quarter,
    year, hour, hour12, minute, second, millisecond;
    /** day serial number counted from 1900; the time of day is the
    * fractional part */
    public double serial;
    /** days per month for non leap years */
    private static final byte[] daysInMonth =
    {00,31,28,31,30,31,30,31,31,30,31,30,31};
    /** day counts before the start of each month, starting from January */
    private static final short[] cumulativeDays =
    {0,31,59,90,120,151,181,212,243,273,304,334,365};

    /** constructors */
    public DateTimeValue() {}
    /**
     * Stores the serial without filling any field; call computeDate or computeDateTime to derive
     * them.
     */
    public DateTimeValue(double serial) { this.serial = serial; }

    /** Check if the members define a valid date or time */
    public final boolean isValid() {
        // All-zero month, day and year mean a time-only value: calcSerial is skipped and the
        // serial becomes just the time-of-day fraction.
        boolean noDate = month == 0 && day == 0 && year == 0;
        // calcSerial normalizes year and month and stores the whole-day serial, to which
        // setSerialFromFields then adds the time fraction.
        if (!noDate && !calcSerial()) return false;
        return setSerialFromFields(noDate);
    }
    public final boolean calcSerial() {
        // Two-digit years 0–99 are read as 1900–1999, so 5 becomes 1905; the year field itself is
        // rewritten.
        if (year >= 0 && year <= 99) year = (short) (year + 1900);
        if (year < 1900 || year > 9999) return false;
        // Months outside 1–12 roll into neighbouring years, changing the fields in place: month 14
        // of 2000 becomes month 2 of 2001. Rolling below 1900 or past 9999 fails.
        while (month > 12) {
            year ++;
            if (year > 9999) return false;
            month -= 12;
        }
        while (month < 1) {
            year --;
            if (year < 1900) return false;
            month += 12;
        }
        // Counts whole days since 1900. (year − 1897)/4 counts leap years from 1900 through the
        // previous year, and the next term removes century years after 2001 not divisible by 400.
        // One day is added after February in a leap year. Example: 1 March 2000 gives 36500 + 25 −
        // 0 + 59 + 1 + 1 = 36586.
        serial = (year - 1900) * 365 + (year - 1897)/4
            - (year <= 2001 ? 0 :
                (year - 2001)/100 - (year - 2001)/400 )
        + (int) cumulativeDays[month - 1]
            + ( (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0
                                    || year == 1900) && month > 2 ? 1 : 0 )
            + day;
        // Returns false when the result is outside the range isSerialValid accepts, though serial
        // keeps the out-of-range value.
        return isSerialInRange();
    }

    /** Set the current date and time */
    public final void setNow(ThreadContext tc) {
        // Fills the fields only; serial, weekday and quarter are left as they were.
        fillFromClock(tc);
    }

    /** Fill the date and time fields from the current date and time */
    public final void fillFromClock(ThreadContext tc) {
        // Reuses and overwrites the Date held by the thread context instead of allocating one.
        Date date = tc.created;
        long now = System.currentTimeMillis();
        date.setTime(now);
        // The Date getters use the default time zone. getMonth is zero-based and getYear counts
        // from 1900, hence the adjustments.
        month = (short) (date.getMonth() + 1);
        day = (short) date.getDate();
        year = (short) (date.getYear() + 1900);
        hour = (short) date.getHours();
        // Maps hour 0 to 12 and 13–23 to 1–11, so 15 gives 3.
        hour12 = (short) (hour == 0 ? 12 : hour <= 12 ? hour : hour - 12);
        minute = (short) date.getMinutes();
        second = (short) date.getSeconds();
        // Taken from the same clock reading that was set into the Date.
        millisecond = (short) (now % 1000);
    }

    /** Number of days in the current year before the current month */
    public final int dayOfYear() {
        int count = 0;
        // daysInMonth[0] is 0, so this sums months 1 through month − 1; March gives 31 + 28 = 59,
        // plus one below in a leap year.
        for (int i=0; i < month; i++) count += (int) daysInMonth[i];
        // January and February come before any leap day, so they need no correction.
        if (month <= 2) return count;
        if ( (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0
            || year == 1900) ) count ++;
        return count;
    }
    /**
     * month must be 1–12, and index 0 yields 0. February gets 29 in leap years, 1900 included.
     */
    public static final short daysInMonth(int month, int year) {
        if (month == 2 && (year & 3) == 0 &&
            (year % 100 != 0 || year % 400 == 0 || year == 1900) ) return 29;
        return (short) daysInMonth[month];
    }
    public final void setCurrentTime(ThreadContext tc) {
        fillFromClock(tc);
    }
    /**
     * The cast applies to serial alone, so only the whole-day part is scaled. The hour field is
     * added as stored and must already be filled, for instance by computeTime.
     */
    public final int totalHours() { return (int) serial * 24 + hour; }
    public final int totalMinutes() { return totalHours() * 60 + minute; }
    public final double totalSeconds() { return totalMinutes() * 60.0 + second; }
    /** whether the serial lies in the supported range */
    public final boolean isSerialInRange() {
        return isSerialValid(serial);
    }
    /**
     * Static form of the range test, for checking a candidate serial before storing it.
     */
    public static final boolean isSerialValid(double x) {
        return x >= 0 && x < 2958466;
    }
    /**
     * Same bounds as isSerialValid; computeFields uses this one for the time part.
     */
    public final boolean isSerialInBounds() {
        return serial >= 0 && serial < 2958466;
    }
    /**
     * The range test comes first, so a failing call leaves every field unchanged. decimals 1, 2 or
     * 3 keep tenths, hundredths or thousandths of a second, and any other value rounds to whole
     * seconds.
     */
    private boolean computeFields(boolean date, boolean time, int decimals) {
        if ((date && !isSerialInRange()) || (time && !isSerialInBounds())) return false;
        int fractionFactor = 1000;
        switch (decimals) {
            case 1: fractionFactor = 100; break;
            case 2: fractionFactor = 10; break;
            case 3: fractionFactor = 1; break;
        }
        int daysPart = (int) serial;
        // Time of day in milliseconds, rounded to the nearest one.
        int msInDay = (int) ((serial - daysPart) * 24 * 60 * 60 * 1000 + .5);
        int msPartial = msInDay % 1000;
        msInDay -= msPartial;
        // Rounds the sub-second part to the chosen precision and carries a full second. Example
        // with decimals 1 and 960 ms: (960 + 50)/100 = 10, which equals fractionUnit 10, so one
        // second is added and the fraction becomes 0.
        msPartial = (msPartial + fractionFactor / 2) / fractionFactor;
        int fractionUnit = 1000 / fractionFactor;
        if (msPartial >= fractionUnit) { msInDay += 1000; msPartial -= fractionUnit; }
        // Rounding up at the very end of a day moves to the next day, so the date part is derived
        // only after this.
        if (msInDay >= 24 * 60 * 60 * 1000) { daysPart ++; msInDay -= 24 * 60 * 60 * 1000; }
        if (date) {
            // Serial 1 gives weekday 1 and later serials cycle through 1–7. Serial 0 gives (−1 %
            // 7) + 1 = 0, which the next line turns into 7.
            weekday = (short) ((daysPart - 1) % 7 + 1);
            if (weekday <= 0) weekday = (short) (7 - weekday);
            // Serials up to 36525 lie in the 1900s. Above that, the century comes from 146097-day
            // four-century blocks, and the days before that century are removed so daysPart counts
            // from its start.
            int century = daysPart <= 36525 ? 19 : 20 + (daysPart - 36526)*4 / 146097;
            if (century > 19) daysPart -= 36525 + (century - 20)*36524 + (century - 17)/4;
            // Years within the century come from 1461-day four-year blocks. The first year of the
            // 1900s and of each century divisible by 4 is leap, so one day is taken off first.
            int cYear = (daysPart - (century % 4 == 0 || century == 19 ? 1 : 0)) * 4 / 1461;
            year = (short) (century * 100 + cYear);
            // Leaves daysPart as the day of the year, starting at 1.
            if (cYear > 0) daysPart -= 365 + (century % 4 == 0 || century == 19 ? 1 : 0)
                + (cYear - 1)*365 + (cYear - 1)/4;
            month = 1;
            int covered = 0;
            int addendum = (short) ((year & 3) == 0 && (year % 100 != 0 ||
                year % 400 == 0 || year == 1900) ? 1 : 0);
            // Walks cumulativeDays until the day of the year fits, adding the leap day from
            // February on. Example: day 61 of 2000 passes January (31) and February (60) and stops
            // in March, giving day 61 − 60 = 1.
            for (;;) {
                int limit = (int) cumulativeDays[month];
                if (month >= 2 && addendum == 1) limit ++;
                if (daysPart <= limit) break;
                month ++;
                covered = limit;
            }
            day = (short) (daysPart - covered);
        }
        if (time) {
            // Holds units of the chosen precision, such as tenths when decimals is 1, rather than
            // always milliseconds.
            millisecond = (short) msPartial;
            hour = (short) (msInDay / (1000 * 60 * 60));
            hour12 = (short) (hour == 0 ? 12 : hour <= 12 ? hour : hour - 12);
            minute = (short) (msInDay / (1000 * 60) % 60);
            second = (short) (msInDay / 1000 % 60);
        }
        return true;
    }
    /**
     * Stores x first and then fills the fields. If x is out of range, serial still holds x and the
     * false result leaves the fields unchanged; the same holds for the two setters below.
     */
    public final boolean setSerialAndDate(double x, int decimals) {
        serial = x;
        return computeDate(decimals);
    }
    public final boolean computeDate(int decimals) {
        return computeFields(true, false, decimals);
    }
    public final boolean setSerialAndDateTime(double x, int decimals) {
        serial = x;
        return computeDateTime(decimals);
    }
    public final boolean computeDateTime(int decimals) {
        return computeFields(true, true, decimals);
    }
    public final boolean setSerialAndTime(double x, int decimals) {
        serial = x;
        return computeTime(decimals);
    }
    public final boolean computeTime(int decimals) {
        return computeFields(false, true, decimals);
    }
    /**
     * Sets the fields only; serial stays as it was until calcSerial or isValid runs.
     */
    public final void setDate(int month, int day, int year) {
        this.month = (short) month; this.day = (short) day; this.year = (short) year;
    }
// attempt to read a date or time string and return the appropriate result
//state machine driven by parseTable
    public final boolean parse(ThreadContext tc,
        CharScanner scanner, short[] fmt) {
        // Start position, restored before each pattern is tried and again on overall failure.
        int entry = scanner.pos;
        for (int state = 0; state < parseTable.length; ) {
            // Each entry is a count, a format id, then count tokens. tran walks the tokens and
            // state moves to the next entry, so tran == state means this pattern's tokens are used
            // up.
            int tran = state + 2;
            short dbl = (short) parseTable[state + 1];
            state = tran + parseTable[state];
            scanner.pos = entry;
            boolean dateSeen = false;
            // Fields are reset before each pattern, and year −1 marks that no year token was read.
            day = 1;
            month = 1;
            year = -1;
            millisecond = 0;
            second = 0;
            minute = 0;
            hour12 = 0;
            hour = 0;
            tokens:
            for (;;) {
                char ch;
                scanner.skipSpaces();
                ch = scanner.peek();
                // A fully matched pattern succeeds only if nothing but spaces remains.
                if (tran == state) {
                    if ( ch == 0 ) {
                        // Rejects days past the month length, allowing 29 February only in leap
                        // years, 1900 included. month is still 1 here when a date had no month
                        // token.
                        if (day > (int) daysInMonth[month] &&
                            (day != 29 || (year & 3) != 0 ||
                            (year % 100 == 0 && year % 400 != 0 &&
                            year != 1900)) ) break;
                        // time only: no date part
                        if (!dateSeen) {
                            // No date tokens means a time-only result, marked by zero month, day
                            // and year, which isValid treats as time only.
                            year = day = month = 0;
                        }
                        // Reports which pattern matched through its format id.
                        if (fmt != null) fmt[0] = dbl;
                        // A date without a year takes the current year from the clock.
                        if (year == -1) {
                            Date date = tc.created;
                            date.setTime(System.currentTimeMillis());
                            year = (short) (date.getYear() + 1900);
                        }
                        return true;
                    }
                    break;
                }
                // A failed token check leaves the switch for the break below, which abandons this
                // pattern and tries the next; continue moves on to the next token.
                switch( parseTable[tran++] ) {
                case 0:
                    dateSeen = true;
                    if (!scanner.matchShort()) break;
                    month = scanner.shortValue;
                    if (month < 1 || month > 12) break;
                    continue;
                case 1:
                    dateSeen = true;
                    if (!Character.isLetter(ch)) break;
                    // Compares letters case-insensitively with the full month name. A word is
                    // accepted when it ends after at least as many letters as the short name has.
                    // So with full name September and short name Sep, both Sept and September
                    // match but Se does not.
                    sheet.format.ParserBase fr = sheet.format.ParserBase.current();
                    for (month = 1; month <= 12; month ++) {
                        String mns = fr.monthName(month);
                        int consume = fr.shortMonthName(month).length();
                        int compare = 0;
                        int len = mns.length();
                        int pos = scanner.pos;
                        for (;;) {
                            ch = scanner.peekAt(pos);
                            if (!Character.isLetter(ch)) {
                                if (compare >= consume) {
                                    scanner.pos = pos;
                                    continue tokens;
                                }
                            } else if (compare < len &&
                                Character.toUpperCase(ch) ==
                                Character.toUpperCase(
                                    mns.charAt(compare) ) ) {
                                pos ++;
                                compare ++;
                                continue;
                            }
                            break;
                        }
                    }
                    // No month name matched, so this pattern fails.
                    break;
                case 2:
                    dateSeen = true;
                    if (!scanner.matchShort()) break;
                    day = scanner.shortValue;
                    if (day < 1 || day > 31) break;
                    continue;
                case 3:
                    dateSeen = true;
                    if (!scanner.matchShort()) break;
                    // Two-digit years 30–99 become 1930–1999 and 0–29 become 2000–2029; other
                    // years must lie in 1900–9999.
                    year = scanner.shortValue;
                    if (year < 0) break;
                    if (year <= 99) {
                        if (year >= 30) year += 1900;
                        else if (year < 0) break;
                        else year += 2000;
                    } else if (year < 1900 || year > 9999) break;
                    continue;
                case 4:
                    if (!scanner.matchShort()) break;
                    hour = scanner.shortValue;
                    if (hour < 0 || hour > 23) break;
                    hour12 = (short) (hour == 0 ? 12 : hour <= 12 ? hour :
                        hour - 12);
                    continue;
                case 5:
                    if (!scanner.matchShort()) break;
                    minute = scanner.shortValue;
                    if (minute < 0 || minute > 59) break;
                    continue;
                case 6:
                    if (!scanner.matchShort()) break;
                    second = scanner.shortValue;
                    if (second < 0 || second > 59) break;
                    // An optional fraction after the locale's decimal separator is stored as the
                    // integer read, 0 to 999.
                    if ( scanner.matchChar(
                        sheet.format.ParserBase.current().decimalSeparator)) {
                        if (!scanner.matchShort()) break;
                        millisecond = scanner.shortValue;
                        if (millisecond < 0 || scanner.shortValue > 999)
                            break;
                    }
                    continue;
                case 7:
                    // Accepts A or P with an optional M and converts a 1–12 hour. 12 AM becomes 0
                    // and 1–11 PM gain 12, so 3 PM gives 15; hour12 keeps the hour as written.
                    if ( (ch = Character.toUpperCase(ch) ) != 'A' &&
                        ch != 'P' ) break;
                    scanner.pos ++;
                    if (Character.toUpperCase(scanner.peek() ) == 'M')
                        scanner.pos ++;
                    if (hour < 1 || hour > 12) break;
                    hour12 = hour;
                    if (ch == 'A') { //am
                        if (hour == 12) hour = 0;
                    } else { //pm
                        if (hour < 12) hour += 12;
                    }
                    continue;
                //Month day year separator------------------------
                case 8:
                    // Also accepts end of input when this separator is the last token of the
                    // pattern.
                    if (ch != '-' && ch != '/' &&
                        ch != sheet.format.ParserBase.current().dateSeparator &&
                        (ch != 0 || tran != state) ) break;
                    scanner.pos ++;
                    continue;
                //Time separator
                case 9:
                    if (ch != ':' &&
                        ch != sheet.format.ParserBase.current().timeSeparator) break;
                    scanner.pos ++;
                    continue;
                case 10:
                    if (ch != ',') break;
                    scanner.pos ++;
                    continue;
                }
                break;
            }
        }
        // No pattern matched, so the fields may hold values from the last pattern tried.
        scanner.pos = entry;
        return false;
    }
    /** compute serial number from date and time so that it measures an actual
    * date and time */
    public final boolean setSerialFromFields(boolean noPreSerial) {
        // Only negative values are rejected here.
        if (!(hour >= 0 && minute >= 0 && second >= 0 &&
            millisecond >= 0 )) return false;
        // Time of day as a fraction of a day: 18:00:00.000 gives 64,800,000 / 86,400,000 = 0.75.
        double newSerial =
            ((hour * 60.0 + minute) * 60 + second) * 1000 + millisecond;
        newSerial /= 1000 * 60 * 60 * 24;
        // When a date was set, the fraction is added to the whole-day serial that calcSerial
        // stored; otherwise it stands alone.
        if (!noPreSerial) newSerial += serial;
        // An out-of-range result leaves serial untouched.
        if (newSerial < 0 || newSerial >= 2958466) return false;
        serial = newSerial;
        return true;
    }
    /** Find and save the quarter of the year asociated with the date and time
    * and return the corresponding starting month */
    public final short setQuarter() {
        // Example: month 5 gives quarter 2, whose starting month is 4.
        quarter = (short) ((month - 1) / 3 + 1);
        return quarterStartMonth(quarter);
    }
    public static final short quarterStartMonth(int quarter) {
        return (short) ((quarter - 1) * 3 + 1);
    }
    /** Saturday or Sunday */
    public final boolean isWeekend() { return weekday == 1 || weekday == 7; }

//constants
    /** each entry: token count, format id, tokens
    * tokens: 0 month number, 1 month name, 2 day, 3 year, 4 hour, 5 minute,
    * 6 second, 7 am/pm, 8 date separator, 9 time separator, 10 comma */
    private static final byte[] parseTable = new byte[] {
    5, 8, 0, 8, 2, 8, 3,
    5, 10, 2, 8, 1, 8, 3,
    3, 11, 2, 8, 1,
    3, 12, 1, 8, 3,
    4, 9, 4, 9, 5, 7,
    6, 13, 4, 9, 5, 9, 6, 7,
    3, 14, 4, 9, 5,
    5, 15, 4, 9, 5, 9, 6,
    8, 16, 0, 8, 2, 8, 3, 4, 9, 5,
    10, 16, 0, 8, 2, 8, 3, 4, 9, 5, 9, 6,
    9, 16, 0, 8, 2, 8, 3, 4, 9, 5, 7,
    11, 16, 0, 8, 2, 8, 3, 4, 9, 5, 9, 6, 7,
    4, 17, 1, 2, 10, 3,
    3, 18, 0, 8, 2,
    3, 19, 0, 8, 3,
    2, 9, 4, 7
    };
// reorder the date tokens of the table for the locale's date order
static
{
    // Runs after parseTable's initializer because static initializers run in textual order. It
    // rewrites the table in place for the locale that is current when the class loads.
    sheet.format.ParserBase fr = sheet.format.ParserBase.current();
    int first, pairFirst, middle, pairLast, last;
    // first, middle and last fill token slots 0, 2 and 4 of the numeric three-part patterns (ids 8
    // and 16); pairFirst and pairLast fill the two-part pattern with id 18.
    switch (fr.dateOrder) {
        //day month year
        case 1: pairFirst = 2; first = 2; pairLast = 0; middle = 0; last = 3; break;
        //year month day
        case 2: first = 3; pairFirst = 0; middle = 0; pairLast = 2; last = 2; break;
        //month day year
        default: pairFirst = 0; first = 0; pairLast = 2; middle = 2; last = 3; break;
    }
    byte values[] = new byte[5];
    byte values2[] = new byte[3];
    byte values3[] = new byte[3];
    // values, values2 and values3 give token orders for the patterns with ids 10, 11 and 12.
    // Entries equal to 1 take the month token from the original entry.
    switch (fr.longDateStyle) {
        case 1: case 3: values[0] = values2[0] = 2; values[1] = values2[1] = 8;
            values[2] = values2[2] = values3[0] = 1;
            values[3] = values3[1] = 3;
            values[4] = values3[2] = 8;
            break;
        case 2: case 4: values[0] = values2[0] = 3; values[1] = values2[1] = 8;
            values[2] = values2[2] = values3[0] = 1;
            values[3] = values3[1] = 2;
            values[4] = values3[2] = 8;
            break;
        default: values[0] = values2[0] = 2; values[1] = values2[1] = 8;
            values[2] = values2[2] = values3[0] = 1;
            values[3] = values3[1] = 8;
            values[4] = values3[2] = 3;
            break;
    }
    // Walks the entries by their counts, and the separator slots between rewritten slots are kept.
    for (int i = 0; i < parseTable.length; ) {
        //number of tokens following the format id
        int count = parseTable[i++];
        byte check = parseTable[i++];
        switch (check) {
            case 8: case 16:
                parseTable[i] = (byte) first;
                parseTable[i + 2] = (byte) middle;
                parseTable[i + 4] = (byte) last;
                break;
            case 10: {
                byte monthToken = parseTable[i + 2];
                for (int j = 0; j < 5; j ++)
                    parseTable[i + j] = values[j] != 1 ?
                        values[j] : monthToken;
                break;
            }
            case 11: {
                byte monthToken = parseTable[i + 2];
                for (int j = 0; j < 3; j ++)
                    parseTable[i + j] = values2[j] != 1 ? values2[j]
                        : monthToken;
                break;
            }
            case 12: {
                byte monthToken = parseTable[i];
                for (int j = 0; j < 3; j ++)
                    parseTable[i + j] = values3[j] != 1 ? values3[j]
                        : monthToken;
                break;
            }
            case 18:
                parseTable[i] = (byte) pairFirst;
                parseTable[i + 2] = (byte) pairLast;
                break;
            default:
                break;
        }
        // Skips past this entry's tokens to the next entry.
        i += count;
    }
}
}
