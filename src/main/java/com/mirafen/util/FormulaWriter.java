package com.mirafen.util;

/**
 * Extends CharBuffer with position bookkeeping: a growable list of CharSpec entries, each holding
 * a symbol and a position, plus startPos, endPos and insertPos. writeDigits shifts every stored
 * position at or after an index by a delta. insertPadding and compact call it after editing the
 * text, so the positions keep pointing at the same characters. reset clears the text, the entries,
 * the pad and the flags.
 */
public class FormulaWriter extends CharBuffer {
    public final void addEntry(char sym, int ltr) {
        int m = entries != null ? entries.length : 0;

        // Capacity grows 0, 1, 3, 7, 15 and so on. New slots get CharSpec objects up front, so
        // entries are reused after reset rather than reallocated.
        if (count == m) {
            int m2 = m * 2 + 1;

            CharSpec[] tmp = new CharSpec[m2];
            if (m > 0)
                System.arraycopy(entries, 0, tmp, 0, m);
            int j = m;
            while (j < m2)
                tmp[j++] = new CharSpec();
            entries = tmp;
        }

        entries[count].length = ltr;
        entries[count++].symbol = sym;
    }

    public final void writeDigits(int index, int delta) {
        for (int i = 0; i < count; ++i)
            if (entries[i].length >= index)
                entries[i].length += delta;

        if (startPos >= index)
            startPos += delta;
        if (endPos >= index)
            endPos += delta;

        if (insertPos >= index)
            insertPos += delta;
    }

    /**
     * Inserts orPrecision copies of pad at insertPos, then shifts the positions from insertPos on,
     * including insertPos itself.
     */
    public final void insertPadding(int orPrecision) {
        insertRepeated(pad, insertPos, orPrecision);
        writeDigits(insertPos, orPrecision);
    }

    public final void reset() {
        pad = '\0';

        escaped = bracketed = false;

        count = 0;
        flush2();
    }

    public final void finish() {
        finished = true;
    }

    public boolean escaped;
    public char pad;
    public CharSpec[] entries;
    public RoundedValue sorter;
    public CharBuffer buffer2;
    public boolean bracketed;
    public double key;
    public int count;
    public int insertPos;
    public int startPos;
    public int endPos;
    public int remaining;
    public boolean finished;
    public int mark;

    /* ensure that the significance fits within the given # of digits */
    public final boolean compact() {
        // Tries fewer and fewer digits of key until the formatted text is shorter than the
        // startPos..endPos range, then splices it in and shifts later positions. Example: range
        // 2..10 with a 6-character result gives extras 2, so endPos moves to 8. Returns false once
        // remaining reaches 1.
        while (remaining > 1) {
            remaining--;
            if (sorter == null) {
                buffer2 = new CharBuffer();
                sorter = new RoundedValue();
            }
            buffer2.flush2();
            sorter.format(key, remaining, remaining, true, 0);
            sorter.writeTo(buffer2, 1);

            int extras = endPos - startPos - buffer2.length;
            if (extras > 0) {
                replaceRange(buffer2.buffer, 0, buffer2.length, startPos, endPos
                        - startPos);

                writeDigits(endPos, -extras);

                return true;
            }
        }

        return false;
    }

}
