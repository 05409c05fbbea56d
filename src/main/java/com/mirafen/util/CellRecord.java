/*
 * Holds a number format as four CellNumberFormat sections plus an error text, a span and hidden
 * and overflow flags. parse fills the sections from ';'-separated text and then adjusts their
 * condition operators. emit writes the sections back as text, and format and resolve pick one
 * section for a cell value. A non-null errorText takes over: format writes "#FMT!", emit writes
 * the error text and resolve does nothing.
 */
package com.mirafen.util;

public class CellRecord extends IndexedNode implements Copyable2 {
    public CellNumberFormat[] parts;
    public CharBuffer errorText;
    public int span;
    public boolean hidden;
    public boolean overflow;


    public final Copyable duplicate2(Scope ctx) {
        CellRecord r = new CellRecord();
        r.copy(this, ctx);
        return r;
    }

    /**
     * This is an equality test, not an ordering. It returns 0 only when the hidden flags, the
     * error texts and all four sections match. Otherwise it returns 1, or the error-text
     * comparison when both records have errors. span and overflow are not compared.
     */
    public final int compareValue(BaseValue other, Scope ctx) {
        CellRecord m = (CellRecord) other;

        if (hidden != m.hidden)
            return 1;
        if (errorText != null) {
            if (m.errorText == null)
                return 1;
            return errorText.compareText(m.errorText);
        }
        if (m.errorText != null)
            return 1;

        for (int i = 0; i < 4; ++i)
            if (!parts[i].matchesFormat(m.parts[i]))
                return 1;
        return 0;
    }

    /**
     * The error text is copied into a new CharBuffer, while the sections are copied into this
     * record's own four objects.
     */
    public final void copy(BaseValue src, Scope ctx) {
        CellRecord m = (CellRecord) src;

        hidden = m.hidden;
        span = m.span;
        overflow = m.overflow;
        errorText = m.errorText != null ? new CharBuffer(m.errorText) : null;

        for (int i = 0; i < 4; ++i)
            parts[i].copy(m.parts[i]);
    }

    public final short getType() {
        if (errorText != null)
            return 0;
        else if (overflow)
            return 2;
        else
            return parts[0].kind;
    }    

    public final void flush2() {
        for (int i = 0; i < 4; ++i) parts[i].flush2();
        errorText = null;
    }


    public final boolean isSpecial() {
        return errorText == null && (parts[0].hasDateToken || parts[0].hasTimeToken);
    }

    public final boolean isHidden() {
        return hidden;
    }
    
    public final boolean isMarked() {
        return errorText == null && parts[0].hasTimeToken;
    }

    /**
     * Parses the text held in errbuf into this record, using a scanner borrowed from the thread
     * context and handed back afterwards.
     */
    public final boolean writeTo(ThreadContext st, CharBuffer errbuf, int chkfmt) {
        CharScanner sc = st.obtainFrom(errbuf);
        boolean r = parse(sc, chkfmt);
        st.release(sc);
        return r;
    }

    /**
     * Returns false when a section fails to parse, when text follows a section of kind 8, or when
     * a fifth section would start; the record is then left cleared and partly filled.
     */
    public final boolean parse(CharScanner sc, int chkfmt) {
        flush2();

        int opos = 0;
        // When the loop ends, opos is the index of the last section read, from 0 to 3.
        for (;; ++opos) {
            if (opos > 1) parts[opos].conditionOp = 6;

            if (!parts[opos].parsePattern(sc, chkfmt)) return false;

            if (sc.atEnd()) break;

            if (parts[opos].kind == 8) return false;

            if (opos + 1 == 4) return false;

            sc.matchChar(';');
        }

        // wt asks for one extra section, parsed from the General pattern, after the last one read.
        boolean wt = false;

        // the checks for later sections fall through to those for earlier ones
        switch (opos) {
        case 0:
            // A single section with operator 7 gets operator 6 and nothing is appended; any other
            // single section gets a General section at index 1.
            if (parts[0].conditionOp == 7) {
                parts[0].conditionOp = 6;
                break;
            }
            wt = true;
            break;
        // With four sections, the last must end as kind 8 or kind 0 (kind 9 is turned into 8), or
        // parsing fails.
        case 3:
            if (parts[3].kind == 9)
                parts[3].kind = 8;
            else if (parts[3].kind != 8 && parts[3].kind != 0)
                return false;
        // If section 2 is not kind 8, operator 7 becomes 5 in section 0 and 3 in section 1; a
        // kind-8 section 2 goes on to the two-section rules.
        case 2:
            if (parts[2].kind != 8) {
                if (parts[0].conditionOp == 7) parts[0].conditionOp = 5;
                if (parts[1].conditionOp == 7) parts[1].conditionOp = 3;
                break;
            }
        // Example: two sections that both have operator 7 become 1 and 3. If only section 0 has 7,
        // it becomes 5 and section 1 is then checked on its own.
        case 1:
            if (parts[0].conditionOp == 7) {
                if (parts[1].conditionOp == 7) {
                    parts[0].conditionOp = 1;
                    parts[1].conditionOp = 3;
                    break;
                } else
                    parts[0].conditionOp = 5;
            }
            // Section 1 with operator 7 becomes 3 only when section 0 has operator 1 and value
            // 0.0; otherwise it becomes 6. Failing that, if the last section read has an operator
            // other than 6, a General section is appended.
            if (parts[1].conditionOp == 7) {
                if (parts[0].conditionOp == 1 && parts[0].conditionValue == 0.0)
                    parts[1].conditionOp = 3;
                else
                    parts[1].conditionOp = 6;
            } else if (parts[opos].conditionOp != 6) {
                wt = true;
                break;
            }
            break;
        default:
            break;
        }
        if (wt) {
            sc.setText(CellNumberFormat.generalText);
            parts[opos + 1].conditionOp = 6;
            parts[opos + 1].parsePattern(sc, chkfmt);
        }

        // Kind 9 becomes 1 in the sections read, 0 to opos; the appended section is not touched.
        for (int i = opos; i >= 0; --i)
            if (parts[i].kind == 9) parts[i].kind = 1;

        errorText = null;
        return true;
    }

    /**
     * Uses the first section whose condition matches and stops at a section of kind 8; if nothing
     * matches, nothing is rounded.
     */
    public final void resolve(ThreadContext st, CellContext ctx) {
        if (errorText != null) return;

        int i = 0;
        while (i < 4 && parts[i].kind != 8)
        {
            if (parts[i].matchesCondition(ctx)) {
                parts[i].roundValue(st, ctx);
                return;
            }
            ++i;
        }
    }

    public final boolean format(ThreadContext st, CellContext ctx, FormulaWriter fx) {
        if (errorText != null) {
            fx.set("#FMT!");
            return true;
        }

        fx.reset();
        if (ctx.type == 1 && parts[0].kind != 8) {
            int i = 0;
            while (i < 4 && parts[i].kind != 8) {
                if (parts[i].matchesCondition(ctx))
                    return parts[i].format(st, ctx, this, fx);
                ++i;
            }
        } else {
            // Otherwise the first section of kind 8 is used, or a kind-0 section that is last or
            // is followed by kind 9. The i == 3 test comes first, so parts[i + 1] is never read
            // past the array.
            int i = 0;
            while (i < 4) {
                if (parts[i].kind == 8 || (i == 3 || parts[i + 1].kind == 9)
                        && parts[i].kind == 0)
                    return parts[i].format(st, ctx, this, fx);
                ++i;
            }
        }
    
        // If no section was chosen, the context renders itself into the cleared writer.
        ctx.render((CharBuffer) fx, st);
        return true;
    }

    /**
     * Example: if section 2 is kind 9, the output is section 0, then ';', then section 1.
     */
    public final void emit(ThreadContext st, int flags, CharBuffer buffer2) {
        if (errorText != null) {
            buffer2.assign(errorText);
            return;
        }

        buffer2.flush2();
        int i = 0;
        for (;;) {
            parts[i].writePattern(st, buffer2, flags);
            ++i;
            if (i == 4)
                return;
            if (parts[i].kind == 9)
                return;
            buffer2.appendChar(';');
        }
    }

    public CellRecord() {
        parts = new CellNumberFormat[4];
        for (int i = 0; i < 4; ++i)
            parts[i] = new CellNumberFormat();
    }

    public CellRecord(int spn, boolean hide) {
        this();
        span = spn;
        hidden = hide;
    }

    /**
     * Whether this is the built-in General format, the one a book starts its table with; every
     * other format in the table is the user's (View.getNextNumberFormat).
     */
    public final boolean isBuiltIn() {
        // Compares the emitted text, not the section contents, with generalText.
        return getFormat().equals(CellNumberFormat.generalText);
    }

    /** The format's pattern as text, as the .xls writer writes it. */
    public final String getFormat() {
        CharBuffer text = new CharBuffer();
        emit(new ThreadContext(), 0, text);
        return text.toString();
    }
}
