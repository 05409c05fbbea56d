/*
 * Reads messages out of resource strings returned by a subclass's lookup. Each string is a run of
 * tagged entries: one char for the code, two chars for the length (low 16 bits first), then the
 * text. Entry 1 is read as a label or a ';'-separated list, entry 2 as one Token character, and
 * entry 10 as bytes stored two per char. mapCode translates codes between planes taken from bits
 * 16 to 29 of the code.
 */
package com.mirafen.util;

public abstract class MessageBundle extends KeyedEntry {
    protected MessageBundle(int ui) {
        super(ui, 0, 0);
    }

    /**
     * tableFor needs both planes to be in 0 to 3 so that plane * 4 + plane stays within the 16
     * tables.
     */
    private static int planeOf(int ti) {
        return (ti & 0x3fff0000) >>> 16;
    }

    private int[] tableFor(int aTI1, int aTI2) {
        return tables[planeOf(aTI1) * 4 + planeOf(aTI2)];
    }

    /**
     * Negative codes, and codes already in the bundle's plane (bits 16 to 30 equal), are returned
     * unchanged. Any other code is replaced by the entry at its low 16 bits in the table for that
     * pair of planes.
     */
    public final int mapCode(int dictCode, int bundleCode) {
        int bundleMask = bundleCode & 0x7fff0000;
        if (dictCode < 0 || (dictCode & 0x7fff0000) == bundleMask)
            return dictCode;
        else {
            int[] tbl = tableFor(dictCode & 0x7fff0000, bundleMask);
            return tbl[dictCode & 0xffff];
        }
    }

    /**
     * Returns the low 16 bits only when the mapped code falls in aTypeCode's plane; for the test
     * to match, aTypeCode may have only bits 16 to 30 set.
     */
    protected final int findIndex(int aActionCode, int aTypeCode) {
        if (aActionCode >= 0) {
            int code = mapCode(aActionCode, aTypeCode);
            if ((code & 0x7fff0000) == aTypeCode)
                return code & 0xffff;
        }

        return -1;
    }

    public abstract String lookup(int id);

    /** Looks up the first substring tagged with the given code
     * and returns it; returns null if no such substring is present. */
    public final String getMessage(short ind, String str) {
        if (str != null) {
            int l = str.length();
            int i = 0;
            while (i + 2 < l) {
                short code = (short) str.charAt(i++);
                int len = str.charAt(i++);
                len = len | str.charAt(i++) << 16;
                if (code == ind)
                    return str.substring(i, i + len);
                i += len;
            }
        }
        return null;
    }

    public final String findMessage(short index, int id) {
        return getMessage(index, lookup(id));
    }

    /** Looks up the first substring with index 1. */
    public final String getFirstPart(String str) {
        return getMessage((short) 1, str);
    }

    /** Returns the first substring indexed 1 in the resource string
     * with id i. */
    public final String getLabelAt(int i) {
        return getFirstPart(lookup(i));
    }

    /**
     * Looks up the first substring with index 1 in a string
     * and interprets it as a list of substrings separated by
     * the delimiter character <code>;</code>
     */
    public final String[] splitList(String str) {
        // The string must contain an entry 1. Example: "a;b;" gives three parts: "a", "b" and "".
        String list = getMessage((short) 1, str);
        int n = 1;
        for (int i = 0; i < list.length(); ++i)
            if (list.charAt(i) == ';')
                ++n;

        String[] r = new String[n];
        int j = 0;
        for (int i = 0; i < n; ++i) {
            int k = list.indexOf(";", j);
            r[i] = k >= 0 ? list.substring(j, k) : list.substring(j);
            j = k + 1;
        }
        return r;
    }

    public final String[] getList(int id) {
        return splitList(lookup(id));
    }

    /** Looks up the first substring with index 2
     * and converts it to a token in a catalog. */
    public final Token toToken(CharacterRanges cat, String str) {
        str = getMessage((short) 2, str);
        if (str != null && str.length() >= 1)
            return new Token(cat, str.charAt(0));
        else
            return null;
    }

    public final Token getToken(CharacterRanges cat, int id) {
        return toToken(cat, lookup(id));
    }

    public static final byte[] toBytes(String string) {
        return stringToBytes(string, 0);
    }

    /**
     * Each char becomes two bytes, low byte first, so 'A' gives 0x41, 0x00. Chars before startAt
     * are skipped.
     */
    public static final byte[] stringToBytes(String string, int startAt) {
        byte[] r = new byte[(string.length() - startAt) * 2];

        for (int i = 0; i < r.length; i += 2) {
            int c = string.charAt(startAt + i / 2);
            r[i] = (byte) (c & 0xff);
            r[i + 1] = (byte) ((c & 0xff00) >> 8);
        }
        return r;
    }

    // General substring replacement functions

    public static final String substitute(String expr, String param1,
            String param2, String param3) {
        CharBuffer buf = new CharBuffer();

        for (int i = 0, l = expr.length(); i < l; ++i) {
            char c = expr.charAt(i);
            // %1, %2 and %3 insert the parameters, and %% gives one %. A % followed by any other
            // char drops both chars, and a % at the very end is kept as is.
            if (c != '%' || !(i < l - 1))
                buf.appendChar(c);
            else
                switch (expr.charAt(++i)) {
                case '1':
                    buf.appendString(param1);
                    break;
                case '2':
                    buf.appendString(param2);
                    break;
                case '3':
                    buf.appendString(param3);
                    break;
                case '%':
                    buf.appendChar('%');
                    break;
                }
        }
        return buf.toString();
    }

    public final String getMessage(int index, String param1, String param2,
            String param3) {
        // The chart labels are blank in this build (no entry 1): a blank label gives a blank text.
        String label = getLabelAt(index);
        return label == null ? "" : substitute(label, param1, param2, param3);
    }

    public final String getFormatted3(int i, String a, String b) {
        return getMessage(i, a, b, null);
    }

    public final String getFormatted(int i, String a) {
        return getMessage(i, a, null, null);
    }

    public final byte[] getBytes(int id) {
        // The bytes are stored as chars: we reverse the
        // conversion here.
        String str = findMessage((short) 10, id);
        if (str != null && str.length() >= 1)
            return toBytes(str);
        else
            return null;
    }

    private int[][] tables = new int[16][];
    private static int[] planeBases = { 0x40000000, 0x40000000,
            0x40020000, 0x40020000 };

    static Class ccClassCache;
    static Class bcClassCache;

    /**
     * The cache fields are still null when these initializers run, so both classes are loaded by
     * name. A missing class shows up as NoClassDefFoundError while this class is being
     * initialized.
     */
    protected static ClassAccess primaryBundle = new ClassAccess(ccClassCache == null ? ccClassCache = loadClass("com.mirafen.util.MessageSource") : ccClassCache);
    protected static ClassAccess secondaryBundle = new ClassAccess(bcClassCache == null ? bcClassCache = loadClass("com.mirafen.util.MessageBundle") : bcClassCache);
    private static ClassAccess[] bundles = { primaryBundle, secondaryBundle };

    static Class loadClass(String aName) {
        try {
            return Class.forName(aName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
