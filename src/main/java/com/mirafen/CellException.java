package com.mirafen;

/**
 * Exceptions thrown by workbook methods use this class.
 */
public class CellException extends Exception {
    /**
     * Builds the message from the code through the shared ErrorMessages settings, so the text
     * follows whatever message table that instance holds; getError still returns the raw code.
     */
    public CellException(short error) {
        super(sheet.format.ParserBase.current().getErrorMessage(error));
        m_error = error;
    }

    /**
     * Uses the caller's text as the message instead of looking it up, so getMessage and getError
     * can disagree; callers comparing errors should test the code, not the text.
     */
    public CellException(short error, String msg) {
        super(msg);
        m_error = error;
    }

    /**
     * Gets the error code.
     * 
     * @see #getMessage
     */
    public final short getError() {
        // Compare this against the constants below; the codes are plain shorts and are not checked
        // against them, so any value passed to a constructor comes back unchanged.
        return m_error;
    }

    /**
     * Codes run from 1 to 50 with no gaps; a new code should take the next free number so existing
     * values keep their meaning for callers that store or compare them.
     */
    public static final short GENERAL = 1;

    /** The caller passed a bad argument. */
    public static final short BAD_ARGUMENT = 2;
    /** A memory allocation failed. */
    public static final short NO_MEMORY = 3;
    public static final short BAD_FORMULA = 4;
    public static final short BUF_TOO_SHORT = 5;
    public static final short NOT_FOUND = 6;
    /** Invalid row/column coordinate or cell range. */
    public static final short BAD_RC = 7;
    public static final short BAD_HSS = 8;
    public static final short TOO_MANY_HSS = 9;
    public static final short NO_WORKBOOK = 10;
    public static final short UNABLE_TO_OPEN_FILE = 11;
    /** File is corrupt or an invalid Excel file. */
    public static final short INVALID_FILE = 12;
    public static final short INSERT_SHIFT_OFF_WORKBOOK = 13;
    /** Only one range can be selected for this command. */
    public static final short ONLY_ONE_RANGE = 14;
    /** Clipboard does not have data in an understandable format. */
    public static final short NOTHING_TO_PASTE = 15;
    public static final short BAD_NUMBER_FORMAT = 16;
    /** Too many different fonts cannot be created. */
    public static final short TOO_MANY_FONTS = 17;
    public static final short TOO_MANY_SELECTED_RANGES = 18;
    public static final short UNABLE_TO_WRITE_FILE = 19;
    public static final short NO_TRANSACTION = 20;
    public static final short NOTHING_TO_PRINT = 21;
    public static final short PRINT_MARGINS_DONT_FIT = 22;
    public static final short CANCEL = 23;
    public static final short UNABLE_TO_INITIALIZE_PRINTER = 24;
    public static final short STRING_TOO_LONG = 25;
    public static final short FORMULA_TOO_LONG = 26;
    public static final short UNABLE_TO_OPEN_CLIPBOARD = 27;
    public static final short PASTE_WOULD_OVERFLOW_SHEET = 28;
    /** Locked cells cannot currently be modified. */
    public static final short LOCKED_CELLS_CANNOT_BE_MODIFIED = 29;
    public static final short LOCKED_DOCUMENT_CANNOT_BE_MODIFIED = 30;
    public static final short INVALID_NAME = 31;
    public static final short CANT_DELETE_NAME_IN_USE = 32;
    public static final short UNABLE_TO_FIND_NAME = 33;
    /**
     * The requested worksheet or chart is not currently active, or there is no active worksheet or chart window in the
     * workbook.
     */
    public static final short NO_WINDOW = 34;
    public static final short SELECTION = 35;
    public static final short TOO_MANY_OBJECTS = 36;
    public static final short INVALID_OBJECT_TYPE = 37;
    public static final short OBJECT_NOT_FOUND = 38;
    /** The requested action is not valid from the current location. */
    public static final short INVALID_REQUEST = 39;
    public static final short BAD_VALIDATIONRULE = 40;
    public static final short BAD_INPUTMASK = 41;
    public static final short VALIDATION_FAILED = 42;
    public static final short NO_ODBC_CONNECTION = 43;
    public static final short UNABLE_TO_LOAD_ODBC = 44;
    public static final short UNSUPPORTED_FEATURE = 45;
    public static final short ARRAY_OVERFLOW = 46;
    public static final short MUST_HAVE_LOCK = 47;
    public static final short UNSUPPORTED_SQL_TYPE = 48;
    /**
     * Part of an array formula cannot be modified.
     */
    public static final short PARTIAL_ARRAY_FORMULA_CANNOT_BE_MODIFIED = 49;

    /**
     * Currently the highest code; the message lookup in the single-argument constructor needs a
     * text for any code added after it.
     */
    public static final short DUPLICATE_SHEET_NAME = 50;

    /** The actual numeric error code. */
    private short m_error;
}
