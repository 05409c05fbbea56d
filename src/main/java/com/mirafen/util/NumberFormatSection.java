package com.mirafen.util;

import java.util.Arrays;

/**
 * Class NumberFormatSection represents one section of a number format.
 */
public class NumberFormatSection extends KeyedEntry {

    /**
     * Creates a section with an explicit base value.
     */
    protected NumberFormatSection(int i, int j, int k) {
        super(i, j, k);
    }

    /**
     * Creates a section with the default base value.
     */
    public NumberFormatSection(int i, int j) {
        super(getDefaultBase(), i, j);
    }

    /**
     * Compares this object with the specified object for equality.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            // shortcut
            return true;
        }
        // instanceof also admits subclasses. Both equals and hashCode are final, so a subclass
        // cannot make the comparison asymmetric.
        if (!(obj instanceof NumberFormatSection)) {
            return false;
        }
        NumberFormatSection other = (NumberFormatSection) obj;
        // Every Token and CharCodes field is dereferenced here, so none may be null. omitted,
        // escaped and fillChars are compared by content. The superclass state is checked first.
        return super.equals(obj) && lowCondition.matches(other.lowCondition) && leftPadding == other.leftPadding && rightPadding == other.rightPadding &&
          scaled == other.scaled && digitsInt.sameAs(other.digitsInt) && digitsFrac.sameAs(other.digitsFrac) && exponentPart.sameAs(other.exponentPart) &&
          wholePart.matches(other.wholePart) && literalText.sameAs(other.literalText) && decimalPart.matches(other.decimalPart) && groupingPart.matches(other.groupingPart) &&
          decimalPlaces == other.decimalPlaces && Arrays.equals(omitted, other.omitted) && Arrays.equals(escaped, other.escaped) && fillRepeat ==
          other.fillRepeat && negativeSign == other.negativeSign &&
          parenthesized == other.parenthesized && scientific == other.scientific && currencyIndex == other.currencyIndex && prefixPart.matches(other.prefixPart) &&
          suffixPart.matches(other.suffixPart) && textPart.matches(other.textPart) && Arrays.equals(fillChars, other.fillChars) && integerSuffix.matches(other.integerSuffix) &&
          fractionSuffix.matches(other.fractionSuffix) && hasText == other.hasText && hasCondition == other.hasCondition;
    }

    /**
     * Calculate a hash code for this object.
     */
    public final int hashCode() {
        // Any field added to equals should also be mixed in here. fillChars is compared in equals
        // but not hashed, which is allowed because equal sections still hash alike. leftPadding
        // and rightPadding are XORed directly, so equal paddings cancel out: 3 ^ 3 gives 0.
        int h0 = super.hashCode() ^ lowCondition.hashCode() ^ leftPadding ^ rightPadding ^ flagBit(scaled, 0) ^ digitsInt.hashCode() ^ digitsFrac.hashCode() ^ exponentPart.hashCode() ^
          wholePart.hashCode() ^ literalText.hashCode() ^ decimalPart.hashCode() ^ groupingPart.hashCode() ^ decimalPlaces ^ flagHash(omitted, 1) ^ flagHash(escaped, 2) ^
          flagBit(fillRepeat, 3) ^ flagBit(negativeSign, 4) ^ flagBit(parenthesized, 5) ^ flagBit(scientific, 6) ^ currencyIndex ^ prefixPart.hashCode() ^ suffixPart.hashCode() ^
          textPart.hashCode() ^
          integerSuffix.hashCode() ^ fractionSuffix.hashCode() ^ flagBit(hasText, 7) ^ flagBit(hasCondition, 8);
        return h0;
    }

    /**
     * Each boolean gets its own bit (shifts 0 to 8), so two set flags cannot cancel each other.
     * For example, shift 5 gives 32.
     */
    private int flagBit(boolean flag, int shift) {
        return flag ? 1 << shift : 0;
    }

    /**
     * Starts from the length, so arrays of different sizes tend to differ. The remainder binds
     * tighter than the shift, so each bit lands at position (i + shift) mod 32. For {false, true}
     * with shift 2: 2 ^ (1 << 3) = 10. A null array throws here.
     */
    private int flagHash(boolean[] flags, int shift) {
        int h0 = flags.length;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                h0 ^= 1 << (i + shift) % 32;
            }
        }
        return h0;
    }

    /**
     * Returns the codes of the specified key, each preceded by an '_'.
     */
    protected final CharBuffer keyText(CharArrayKey key) {
        CharBuffer s = new CharBuffer();
        // A key with two codes yields "_", code, "_", code. An empty code array yields an empty
        // buffer.
        for (int i = 0; i < key.shorts.length; ++i) {
            s.append('_');
            s.append(key.shorts[i]);
        }

        return s;
    }

    /**
     * Append the currency to the specified buffer. The format is one of the
     * following:
     * <p>
     * <ul>
     * <li>"<I>prefix</I>" {for generic currency} <li>[$<I>prefix</I>-<I>index</I>] {for
     * localized currency}
     * </ul>
     */
    protected final void appendCurrency(CharBuffer result) {
        // A negative index gives a quoted literal, zero gives "[$" literal "]", and a positive
        // index n adds "-n" before the bracket. With index 3 the result ends in "-3]".
        if (this.currencyIndex < 0) {
            result.append('"');
        } else {
            result.appendText("[$");
        }
        result.append(this.literalText);
        if (this.currencyIndex < 0) {
            result.append('"');
        } else {
            if (this.currencyIndex > 0) {
                result.append('-');
                result.append(this.currencyIndex);
            }
            result.append(']');
        }
    }

    /**
     * Returns a string to use to pad on the left side The resulting code is an
     * '_' followed by a '(', a '-' or a space
     */
    public final CharBuffer leadingPadding() {
        String ret;
        // This must stay in step with trailingPadding so the left and right padding form a pair.
        // omitted needs an index 1, so it must hold at least two entries.
        if (this.parenthesized && !this.omitted[1]) {
            ret = "_(";
        } else if (this.fillRepeat && this.negativeSign == this.omitted[1] || this.parenthesized) {
            ret = "_ ";
        } else {
            ret = "_-";
        }

        return new CharBuffer(ret);
    }

    /**
     * Returns a string to use to pad on the right side The resulting code is an
     * '_' followed by a ')', the '-' or a space
     */
    public final CharBuffer trailingPadding() {
        String ret;
        if (this.parenthesized && !this.omitted[1]) {
            ret = "_)";
        } else if (this.fillRepeat && this.negativeSign == this.omitted[1] || this.parenthesized) {
            ret = "_ ";
        } else {
            ret = "_-";
        }

        return new CharBuffer(ret);
    }

    /**
     * Returns the currency text for the given part, unless that part omits it,
     * followed by an escaped space if that part is escaped.
     */
    public final CharBuffer sectionPrefix(int i) {
        CharBuffer s = new CharBuffer();
        // The part index is 0 or 1. It selects entries of both omitted and escaped.
        if (!this.omitted[i]) {
            appendCurrency(s);
            if (this.escaped[i]) {
                s.appendText("\\ ");
            }
        }

        return s;
    }

    /**
     * Returns the text standing in for an omitted currency part. For an omitted
     * part this is the currency itself, or its key codes when requested; when
     * padding and the other part is omitted, the key codes are emitted as
     * padding instead.
     */
    public final CharBuffer conditionalPart(int which, boolean isLast, boolean nonLocalizedText) {
        CharBuffer result = new CharBuffer();
        if (this.omitted[which]) {
            if (this.escaped[which]) {
                result.appendText("\\ ");
            }
            if (nonLocalizedText) {
                result.appendBuffer(keyText(this.literalText));
            } else {
                appendCurrency(result);
            }
        } else if (isLast) {
            // The + binds tighter than &, so this maps 0 to 1 and 1 to 0.
            int other = which + 1 & 1;
            if (this.omitted[other]) {
                if (this.escaped[other]) {
                    // When padding stands in for the other part, its escaped space becomes padding
                    // rather than literal text.
                    result.appendText("_ ");
                }
                result.appendBuffer(keyText(this.literalText));
            }
        }
        return result;
    }

    /**
     * Returns the text placed before the number: padding or sign, the currency
     * of part 1 if requested, and a fill when padding.
     */
    public final CharBuffer numberPrefix(boolean hasPadding, boolean hasNumber) {
        CharBuffer s = new CharBuffer();
        // This is the same condition as in leadingPadding, widened to include parenthesized when
        // padding. The other three builders compute it identically and must stay in sync.
        final boolean sub2 = this.fillRepeat && (this.negativeSign == this.omitted[1]) || hasPadding && this.parenthesized;
        if (sub2) {
            if (hasPadding) {
                s.appendText(this.parenthesized && !this.omitted[1] ? "_(" : "_ ");
            }
        } else if (this.parenthesized) {
            s.appendText("\\(");
        } else if (!this.negativeSign) {
            s.appendText("\\-");
        } else if (hasPadding) {
            s.appendText("_-");
        }
        // The order is: leading padding or sign, the part 1 currency, the "* " fill, then the sign
        // when sub2 holds. This keeps the sign next to the number, after the fill.
        if (hasNumber) {
            s.appendBuffer(sectionPrefix(1));
        }
        if (hasPadding) {
            s.appendText("* ");
        }
        if (sub2) {
            if (this.parenthesized) {
                s.appendText("\\(");
            } else if (!this.negativeSign) {
                s.appendText("\\-");
            }
        }
        return s;
    }

    /**
     * Returns the text placed after the number: closing sign, the conditional
     * part of part 1, and the right padding.
     */
    public final CharBuffer numberSuffix(boolean hasPadding, boolean hasNumber) {
        CharBuffer s = new CharBuffer();
        final boolean sub2 = this.fillRepeat && this.negativeSign == this.omitted[1] || hasPadding && this.parenthesized;
        if (sub2) {
            if (this.parenthesized) {
                s.appendText("\\)");
            } else if (this.negativeSign) {
                s.appendText("\\-");
            }
        }
        // With no number, the omitted currency is written as key codes instead of the currency
        // text.
        s.appendBuffer(conditionalPart(1, hasPadding, !hasNumber));
        if (sub2) {
            if (hasPadding && (this.omitted[1] || !this.parenthesized)) {
                s.appendText("_ ");
            }
        } else if (this.parenthesized) {
            s.appendText("\\)");
        } else if (this.negativeSign) {
            s.appendText("\\-");
        } else if (hasPadding) {
            s.appendText("_-");
        }
        return s;
    }

    /**
     * Returns the text placed before the fill: left padding, the currency of
     * part 0 if requested, and a fill when padding.
     */
    public final CharBuffer fillPrefix(boolean hasPadding, boolean hasNumber) {
        CharBuffer s = new CharBuffer();
        final boolean sub2 = this.fillRepeat && this.negativeSign == this.omitted[1] || hasPadding && this.parenthesized;
        if (hasPadding) {
            // When parenthesized, an omitted part 1 gives a space and otherwise "_(". When not
            // parenthesized, sub2 chooses between a space and "_-".
            s.appendText(this.parenthesized ? this.omitted[1] ? "_ " : "_(" : sub2 ? "_ " : "_-");
        }
        if (hasNumber) {
            s.appendBuffer(sectionPrefix(0));
        }
        if (hasPadding) {
            s.appendText("* ");
        }
        return s;
    }

    /**
     * Returns the text placed after the fill: padding, the conditional part of
     * part 0, and the right padding.
     */
    public final CharBuffer fillSuffix(boolean hasPadding, boolean hasNumber) {
        CharBuffer s = new CharBuffer();
        final boolean sub2 = this.fillRepeat && (this.negativeSign == this.omitted[1]) || hasPadding && this.parenthesized;
        if (sub2) {
            if (this.parenthesized) {
                s.appendText("_)");
            } else if (this.negativeSign) {
                s.appendText("_-");
            }
        }
        s.appendBuffer(conditionalPart(0, hasPadding, !hasNumber));
        if (sub2) {
            if (hasPadding && (this.omitted[1] || !this.parenthesized)) {
                s.appendText("_ ");
            }
        } else if (this.parenthesized) {
            s.appendText("_)");
        } else if (this.negativeSign || hasPadding) {
            s.appendText("_-");
        }
        return s;
    }

    /**
     * Returns the default base value used by the two-argument constructor.
     */
    public static int getDefaultBase() {
        return defaultBase;
    }

    /**
     * This is computed once, when the class loads. Every section built with the two-argument
     * constructor gets this base.
     */
    private static int defaultBase = allocateId();

    public Token lowCondition;

    public short leftPadding;

    public short rightPadding;

    public boolean scaled;

    public CharArrayKey digitsInt;

    public CharArrayKey digitsFrac;

    public CharArrayKey exponentPart;

    public Token wholePart;

    public CharArrayKey literalText;

    public Token decimalPart;

    public Token groupingPart;

    public int decimalPlaces;

    /**
     * This array is not allocated here. Before any padding, prefix, equals or hashCode call, it
     * must be non-null with at least two entries, one for part 0 and one for part 1. escaped has
     * the same requirement.
     */
    public boolean[] omitted;

    public boolean[] escaped;

    public boolean fillRepeat;

    public boolean negativeSign;

    public boolean parenthesized;

    public boolean scientific;

    /**
     * Negative for a quoted currency string; otherwise the currency is written
     * as [$...], with this index after a '-' when positive.
     */
    protected int currencyIndex = -1;

    public Token prefixPart;

    public Token suffixPart;

    public Token textPart;

    /**
     * This starts with a single entry.
     */
    public char[] fillChars = new char[1];

    public Token integerSuffix;

    public Token fractionSuffix;

    public boolean hasText;

    public boolean hasCondition;
}
