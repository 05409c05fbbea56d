/*
 * Formats values through number-format patterns and parses typed text into cell values, with one
 * ThreadContext for every call. The format helper parses a pattern into a CellRecord through a
 * CharScanner, fails the test if parsing is refused, then formats the value into a FormulaWriter
 * whose text, escaped flag and mark the tests read back. The last test checks that a rejected
 * pattern leaves the earlier format in place, both on Format and on NumberFormatter.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.*;

import com.mirafen.CellException;
import org.junit.jupiter.api.Test;

class NumberFormatTest {
    private final ThreadContext context = new ThreadContext();

    private FormulaWriter format(String pattern, CellContext value) {
        CellRecord record = new CellRecord();
        CharScanner scanner = new CharScanner();
        scanner.setText(pattern);
        // The pattern is also the failure message, so a refused pattern is named in the report.
        assertTrue(record.parse(scanner, 0), pattern);
        FormulaWriter out = new FormulaWriter();
        record.format(context, value, out);
        return out;
    }

    private String text(String pattern, double value) {
        return format(pattern, new CellContext(value)).toString();
    }

    @Test
    void numbersFollowEachKindOfPattern() {
        assertEquals("1,234,568", text("#,##0", 1234567.891));
        assertEquals("0.13", text("0.00", 0.125));
        assertEquals("12.50%", text("0.00%", 0.125));
        assertEquals("1.23E+06", text("0.00E+00", 1234567.891));
        // The whole part 1234567 is shown, and the remainder .891 is written with a one-digit
        // denominator as 8/9, which is about .889.
        assertEquals("1234567 8/9", text("# ?/?", 1234567.891));
        // a trailing comma scales by a thousand
        assertEquals("1234.6", text("0.0,", 1234567.891));
    }

    @Test
    void aFixedDenominatorWithoutAWholePartKeepsTheWholeInTheNumerator() {
        // With no # section the whole stays in the fraction: 2.5 times 8 gives the numerator 20.
        assertEquals("20/8", text("?/8", 2.5));
    }

    @Test
    void sectionsAreChosenBySignOrConditionAndCarryTheirColours() {
        FormulaWriter positive = format("[Red]0.00;[Blue]-0.00", new CellContext(99.5));
        FormulaWriter negative = format("[Red]0.00;[Blue]-0.00", new CellContext(-5));
        assertEquals("99.50", positive.toString());
        assertEquals("-5.00", negative.toString());
        // The writer's mark differs between the two sections, so it carries which section's colour
        // was chosen.
        assertTrue(positive.escaped && negative.escaped);
        assertEquals(6, positive.mark);
        assertEquals(64, negative.mark);

        // The negative section supplies its own parentheses, so -5 shows without a minus sign.
        assertEquals("(5.00)", text("0.00;(0.00);\"zero\"", -5));
        assertEquals("zero", text("0.00;(0.00);\"zero\"", 0));
        String conditions = "[>1000]\"big\";[<0]\"neg\";0";
        // 45000.75 passes the first condition; 99.5 passes neither, falls to the plain 0 section
        // and rounds to 100.
        assertEquals("big", text(conditions, 45000.75));
        assertEquals("neg", text(conditions, -5));
        assertEquals("100", text(conditions, 99.5));
    }

    @Test
    void datesTimesAndTextSections() {
        assertEquals("2023-03-15 18:00:00", text("yyyy-mm-dd hh:mm:ss", 45000.75));
        // Elapsed hours do not wrap at a day: 45000 days times 24 is 1080000, plus the 18 hours of
        // .75 of a day.
        assertEquals("1080018:00", text("[h]:mm", 45000.75));
        // The fraction .891 of a day is 76982.4 seconds, that is 21 hours, 23 minutes and 2.4
        // seconds; the hours are dropped.
        assertEquals("23:02.4", text("mm:ss.0", 1234567.891));
        assertEquals("abc text", format("@\" text\"", new CellContext("abc")).toString());
    }

    @Test
    void elapsedSecondsShowTheSecondsAlone() {
        // 0.01 of a day times 86400 seconds gives 864.
        assertEquals("864", text("[ss]", 0.01));
    }

    @Test
    void aSingleMAfterHoursShowsTheMinutes() {
        // 0.6 of a day is 14.4 hours, so 14 hours and 24 minutes.
        assertEquals("14:24", text("h:m", 0.6));
    }

    @Test
    void typedTextBecomesAValue() {
        CellContext cell = new CellContext();
        short[] builtIn = new short[1];
        assertTrue(cell.parse(context, scan("50%"), builtIn));
        assertEquals(0.5, cell.number);
        assertEquals(9, builtIn[0]);
        assertTrue(cell.parse(context, scan("1e3"), builtIn));
        assertEquals(1000.0, cell.number);
        assertEquals(11, builtIn[0]);
        assertTrue(cell.parse(context, scan("3/14/2023"), builtIn));
        // One day before 45000, which formats above as 2023-03-15.
        assertEquals(44999.0, cell.number);
        assertTrue(cell.parse(context, scan("true"), null));
        assertEquals(3, cell.type);
        assertFalse(cell.parse(context, scan("abc"), null));
    }

    @Test
    void typedTrueAfterSpacesIsTrue() {
        CellContext cell = new CellContext();
        // Leading spaces are skipped and the word is matched regardless of case; TRUE is stored as
        // the number 1.
        assertTrue(cell.parse(context, scan("  TRUE"), null));
        assertEquals(3, cell.type);
        assertEquals(1.0, cell.number);
    }

    @Test
    void invalidFormatsAreRejectedAndTheOldFormatKept() throws Exception {
        // An unknown bracket name, an unclosed quote and too many sections are each refused.
        for (String bad : new String[] {"[Bogus]0", "\"open", "0;0;0;0;0"})
            assertFalse(new CellRecord().parse(scan(bad), 0), bad);

        Format cellFormat = new Format() {
            public ThreadContext getGroup() {
                return context;
            }

            public app.format.Palette getPalette() {
                return null;
            }
        };
        cellFormat.setNumberFormat("0.00%");
        // Format reports a refused pattern as a CellException and keeps the format it had.
        CellException rejected = assertThrows(CellException.class, () -> cellFormat.setNumberFormat("[Bogus]0"));
        assertEquals(16, rejected.getError());
        assertEquals("0.00%", cellFormat.getNumberFormat());

        NumberFormatter chartFormat = new NumberFormatter(() -> context);
        chartFormat.setFormatCode("#,##0");
        assertTrue(chartFormat.matches(CellFormat.FORMAT_FLAG));
        // NumberFormatter reports it as a FormatException instead, keeping its earlier code too.
        assertThrows(FormatException.class, () -> chartFormat.setFormatCode("\"open"));
        assertEquals("#,##0", chartFormat.getFormattedValue());
    }

    private static CharScanner scan(String text) {
        CharScanner scanner = new CharScanner();
        scanner.setText(text);
        return scanner;
    }
}
