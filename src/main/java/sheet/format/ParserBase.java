/*
 * Holds default locale settings and lookup tables for number formats, error texts and day and
 * month names, shared through one lazily created instance. Construction runs the instance
 * initializer that fills builtinFormats, then the constructor calls initDefaults to set the
 * inherited FormatSpec fields. getNumberFormat reads builtinFormats, swapping in fixed date
 * patterns for ids 15 to 17 when longDateStyle is 1 to 4, and sending null entries through
 * resolveFormatId. resolveFormatId and isReservedFormat read twelveHourClock and dateOrder, which
 * initDefaults sets. Error codes index errorMessages directly, while getErrorText maps them
 * through a switch.
 */
package sheet.format;

import com.mirafen.util.CharBuffer;

public class ParserBase extends FormatSpec  {

    /**
     * One slot per format id, so valid ids run from 0 to 63 and formatCount reports 64; a larger
     * id passed to getNumberFormat throws ArrayIndexOutOfBoundsException.
     */
    String[] builtinFormats = new String[64];

    {   // built-in format patterns by id; null entries fall back through resolveFormatId
        builtinFormats[0]  = "";
        builtinFormats[1]  = "0";
        builtinFormats[2]  = "0.00";
        builtinFormats[3]  = "#,##0";
        builtinFormats[4]  = "#,##0.00";
        builtinFormats[5]  = "";
        builtinFormats[6]  = "";
        builtinFormats[7]  = "";
        builtinFormats[8]  = "";
        builtinFormats[9]  = "0%";
        builtinFormats[10] = "0.00%";
        builtinFormats[11] = "";
        builtinFormats[12] = "";
        builtinFormats[13] = "";
        builtinFormats[14] = "";
        builtinFormats[15] = "";
        builtinFormats[16] = "";
        builtinFormats[17] = "";
        builtinFormats[18] = "";
        builtinFormats[19] = "";
        builtinFormats[20] = "";
        builtinFormats[21] = "";
        builtinFormats[22] = "";
        builtinFormats[23] = "";
        builtinFormats[24] = "";
        builtinFormats[25] = "";
        builtinFormats[26] = "";
        // Every null slot has an id that resolveFormatId maps to a non-null slot, so the fallback
        // in getNumberFormat never returns null. For example, 27 maps to 0, 31 maps to 14, and 32
        // maps to 18 or 20.
        builtinFormats[27] = null;
        builtinFormats[28] = null;
        builtinFormats[29] = null;
        builtinFormats[30] = "";
        builtinFormats[31] = null;
        builtinFormats[32] = null;
        builtinFormats[33] = null;
        builtinFormats[34] = null;
        builtinFormats[35] = null;
        builtinFormats[36] = null;
        builtinFormats[37] = "";
        builtinFormats[38] = "";
        builtinFormats[39] = "";
        builtinFormats[40] = "";
        builtinFormats[41] = "";
        builtinFormats[42] = "";
        builtinFormats[43] = "";
        builtinFormats[44] = "";
        builtinFormats[45] = "";
        builtinFormats[46] = "";
        builtinFormats[47] = "";
        builtinFormats[48] = "";
        builtinFormats[49] = "@";
        // Ids 50 to 54 and 59 to 63 resolve to 0, and 55 to 58 resolve to 14.
        builtinFormats[50] = null;
        builtinFormats[51] = null;
        builtinFormats[52] = null;
        builtinFormats[53] = null;
        builtinFormats[54] = null;
        builtinFormats[55] = null;
        builtinFormats[56] = null;
        builtinFormats[57] = null;
        builtinFormats[58] = null;
        builtinFormats[59] = null;
        builtinFormats[60] = null;
        builtinFormats[61] = null;
        builtinFormats[62] = null;
        builtinFormats[63] = null;

    }

    ParserBase() {
        // Instance initializers run before this body, so the format table is already filled when
        // the defaults are set.
        initDefaults();
    }

    public final int formatCount() {
        return builtinFormats.length;
    }

    /**
     * Ids 23 to 26 depend on whether format entries 5 or 7 hold a given pattern, and 30 depends on
     * dateOrder. Every other id in 27 to 36 or 50 to 63 is reserved. For example, 55 gives true
     * and 40 gives false.
     */
    public final boolean isReservedFormat(int token) {
        switch(token)
        {
            case 23: return getFormatEntry(5).hasPattern("");
            case 24: return getFormatEntry(5).hasPattern("");
            case 25: return getFormatEntry(7).hasPattern("");
            case 26: return getFormatEntry(7).hasPattern("");
            case 30: return dateOrder == 0;
            default:
                if ((token >= 23 && token <= 36) || (token >= 50 && token <= 63))
                    return true;
                break;
        }
        return false;
    }

    /**
     * Indexes the static array directly, so a code outside its bounds throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getErrorMessage(short code) {
        return errorMessages[code];
    }

    /**
     * The array is static, so a replaced message is seen by every instance and by later calls to
     * getErrorMessage.
     */
    public final void setErrorMessage(short code, String message) {
        errorMessages[code] = message;
    }

    /**
     * Ids outside the listed ranges come back unchanged, so only null table slots are redirected.
     * The time ids follow the clock setting: with twelveHourClock true, 32 gives 18 and 33 gives
     * 19; when it is false they give 20 and 21.
     */
    public final int resolveFormatId(int id) {
        if ((id >= 27 && id <= 29) || (id >= 34 && id <= 36) || (id >= 50 && id <= 54) || (id >= 59 && id <= 63)) {
            return 0;
        }
        if (id == 31 || (id >= 55 && id <= 58)) {
            return 14;
        } else if (id == 32) {
            return (!twelveHourClock) ? 20 : 18;
        } else if (id == 33) {
            return (!twelveHourClock) ? 21 : 19;
        } else
            return id;
    }

    /**
     * One shared zero-length array, handed out on every call.
     */
    static final byte[] emptyBytes = {};
    public final byte[] getEmptyBytes() {
        return emptyBytes;
    }

    /**
     * Can be called again to reset every setting listed here, which also clears localeModified and
     * localeLocked. The values dateOrder 0 and twelveHourClock true decide what isReservedFormat
     * and resolveFormatId return until they are changed.
     */
    protected final void initDefaults() {
        localeName = "";
        listSeparator = ';';
        currencySymbol = new CharBuffer("$");
        currencyOptions[1] = false;
        currencyOptions[0] = false;
        negativeOptions[1] = false;
        negativeOptions[0] = false;
        currencyTrailing = false;
        negativeTrailing = false;
        leadingZero = true;
        currencyDigits = 2;
        dateSeparator = '/';
        dateOrder = 0;
        amSymbol = "";
        pmSymbol = "";
        yearPattern = "yy";
        dayDigits = 1;
        monthDigits = 1;
        hourDigits = 1;
        yearDigits = 2;
        hourLeadingZero = false;
        twelveHourClock = true;
        decimalSeparator = '.';
        thousandsSeparator = ',';
        timeSeparator = ':';
        arrayColumnSeparator = ',';
        listSeparatorText = ",";
        unionSeparator = ',';
        arrayRowSeparator = ';';
        longDateStyle = 0;
        localeModified = false;
        localeLocked = false;
    }

    /**
     * dayName indexes this array from 0, so day 0 gives Sunday and day 6 gives Saturday.
     */
    protected static String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    protected static String[] dayAbbreviations = {"", "", "", "", "", "", ""};

    /**
     * monthName subtracts one, so month 1 gives January and month 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August","September", "October", "November", "December"};
    protected static String[] monthAbbreviations = {"", "", "", "", "", "", "", "", "", "", "", ""};

    public final String dayName(int day) {
        return dayNames[day];
    }

    public final String monthName(int month) {
        return monthNames[month-1];
    }

    /**
     * Each inner switch returns on every path, so one style never falls through into the next. For
     * example, longDateStyle 3 with id 16 gives "d\\.\\ mmm", and id 15 takes the default
     * full-date branch. Any other style, including the default 0, falls through to the table
     * lookup.
     */
    public final String getNumberFormat(int id) {
        if (id >= 15 && id <= 17) {
            switch (longDateStyle) {
                case 1: switch (id) {
                    case 16: return "d/\\ mmm";
                    case 17: return "mmm\\ yyyy";
                    default: return "d/\\ mmm\\ yyyy";
                }
                case 2: switch(id) {
                    case 16: return "mmm\\ d/";
                    case 17: return "yyyy/\\ mmm";
                    default: return "yyyy/\\ mmm\\ d/";
                }
                case 3: switch(id) {
                    case 16: return "d\\.\\ mmm";
                    case 17: return "mmm\\ yyyy";
                    default: return "d\\.\\ mmm\\ yyyy";
                }
                case 4: switch(id) {
                    case 16: return "mmm\\ d\\.";
                    case 17: return "yyyy\\.\\ mmm";
                    default: return "yyyy\\.\\ mmm\\ d\\.";
                }
            }
        }
        // A null slot is replaced by the slot its resolved id points to, so id 55 returns
        // builtinFormats[14].
        return (builtinFormats[id] == null) ? builtinFormats[resolveFormatId(id)] : builtinFormats[id];
    }

    public final String shortDayName(int day) {
        return dayAbbreviations[day];
    }

    public final String shortMonthName(int month) {
        return monthAbbreviations[month-1];
    }

    /**
     * Only codes 1 to 8 have their own text; 0, negative codes and codes above 8 all give
     * "#ERROR!".
     */
    public final String getErrorText(short code) {
        switch (code) {
            case 1: return "#NULL!";
            case 2: return "#DIV/0!";
            case 3: return "#VALUE!";
            case 4: return "#REF!";
            case 5: return "#NAME?";
            case 6: return "#NUM!";
            case 7: return "";
            case 8: return "#FORMULA!";
            default: return "#ERROR!";
        }
    }

    public final boolean isCurrencyFormat(int formatId) {
        // For example, 24 and 40 count as currency and 45 does not.
        return ((formatId >= 5 && formatId <= 8) || (formatId >= 23 && formatId <= 26) || (formatId >= 37 && formatId <= 44));
    }

    /**
     * The position of each message is its code for getErrorMessage and setErrorMessage, so
     * inserting an entry shifts every later code.
     */
    protected static final String[] errorMessages = {
        "No error.", "General error.", "Invalid argument.", "Insufficient memory.",
        "Invalid formula syntax.", "Buffer too small.", "Not found.", "Invalid cell reference.",
        "Invalid HSS.", "Too many tables.", "Attempted to perform operation without an attached table.",
        "Unable to open file.", "Invalid file.", "Insert would shift cells off table.",
        "Invalid selection - one range must be selected for this command.",
        "Attempted paste with no valid data on clipboard.",
        "Invalid number format.", "Too many font styles.", "Too many selected ranges.",
        "Error while writing file.", "Attempted commit or rollback with no transaction.",
        "Nothing to print.", "Print margins don't fit on page.", "Operation canceled.",
        "Unable to initialize printer.", "String too long.", "Formula too long.",
        "Unable to open clipboard.", "Pasting from clipboard would overflow sheet.",
        "Locked cells cannot be modified.", "Sheet with protection enabled\n"
                + "cannot be modified by this command.", "Invalid name.", "Cannot delete name which is in use.", "Unable to find name.",
        "View is not attached to a window.", "Current selection is inappropriate.",
        "Too many objects.", "Invalid object type.",
        "Object not found.", "Invalid request.",
        "Invalid formula syntax for validation rule.", "Invalid input mask.", "Validation failed.",
        "", "", "This version of Mirafen does not support the requested feature.", "Array overflow",
        "Must have lock (see View.getLock()).", "", "Partial array entered formula cannot be modified.",
        "Duplicate sheet names are not allowed."
    };

    /**
     * Only current() reads or writes this field, and it does so while synchronized.
     */
    private static ParserBase current;

    /**
     * The locale settings in use, made with the defaults on first use.
     */
    public static synchronized ParserBase current() {
        // The check and the creation happen inside the synchronized method, so concurrent first
        // calls share a single instance.
        if (current == null)
            current = new ParserBase();
        return current;
    }

    /**
     * The token by which a format pattern shows the locale's AM and PM.
     */
    public final String ampmToken() {
        // The token is built on each call, so later changes to amSymbol or pmSymbol show up in the
        // next call.
        return amSymbol + "/" + pmSymbol;
    }
}
