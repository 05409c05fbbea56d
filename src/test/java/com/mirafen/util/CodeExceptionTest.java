/*
 * Checks that coded exceptions keep the code they were built with and that a wrapped cause gets
 * code 1, then that KeyedEntryList answers a lookup by pair with the entry added last while an
 * exact lookup needs all three values to match.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CodeExceptionTest {
    @Test
    void exceptionsCarryTheirErrorCodes() {
        assertEquals(37, new CodeException((short) 37).getCode());
        assertSame(ParseException.SYNTAX_ERROR_CODE, new ParseException().errorCode);
        assertSame(StyleUnits.SMALL_UNIT, new StyleUnits().errorCode);

        IllegalStateException cause = new IllegalStateException();
        CodeException wrapped = new CodeException(cause);
        assertSame(cause, wrapped.getCause());
        // A CodeException built from a cause carries code 1 rather than a code of its own.
        assertEquals(1, wrapped.getCode());
        // Every coded exception is caught as the format exception the interfaces declare.
        assertTrue(wrapped instanceof FormatException);

        // A workbook error carries its code and takes its message from the locale settings.
        com.mirafen.CellException notFound = new com.mirafen.CellException(com.mirafen.CellException.NOT_FOUND);
        assertEquals(6, notFound.getError());
        assertEquals("Not found.", notFound.getMessage());
    }

    @Test
    void keyedEntryListFindsTheNewestMatch() {
        KeyedEntryList list = new KeyedEntryList(0);
        // Both entries share the pair 2, 3 and differ only in their first value, so the pair
        // lookup has two candidates and must return the one added later.
        KeyedEntry first = new KeyedEntry(1, 2, 3), second = new KeyedEntry(4, 2, 3);
        list.add(first);
        list.add(second);
        assertSame(second, list.findByPair(2, 3));
        assertSame(first, list.findExact(1, 2, 3));
        // A mismatch in any one of the three values gives null, not the nearest entry.
        assertNull(list.findExact(1, 2, 4));
    }
}
