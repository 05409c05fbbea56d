/*
 * Orders two cell values for matching: numbers within a relative tolerance count as equal, a blank
 * counts as zero or empty text, and text compares case-insensitively with this value's text read
 * as a pattern holding ? and *. Other pairs compare numbers within types 3 and 4, or else by type
 * code.
 */
package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

class PaintCache extends CellContext {
    // Numbers are compared with a relative tolerance of 2.5e-16 of this value, capped at 0.1.
    final int compare(Object value) {
        CellContext other = (CellContext)value;
        if (this.type == 1) {
            if (other.type == 1) {
                double a = this.number;
                double b = other.number;
                // For a of 1e10 the tolerance is 2.5e-6, so b of 1e10 plus 1e-6 compares as 0;
                // Math.abs keeps the tolerance positive for negative a.
                if (a < b) {
                    if (b - a > Math.abs(a < -3.9999999999999956E14 ? -0.0999999999999999
                            : a > 3.9999999999999956E14 ? 0.0999999999999999 : a * 2.5e-16)) return -1;
                } else if (a > b && a - b > Math.abs(a < -3.9999999999999956E14 ? -0.0999999999999999
                        : a > 3.9999999999999956E14 ? 0.0999999999999999 : a * 2.5e-16)) return 1;
                return 0;
            } else if (other.type == 0) {
                // Against a blank, the number is compared with zero under its own tolerance.
                double a = this.number;
                if (a < 0) {
                    if (0 - a > Math.abs(a < -3.9999999999999956E14 ? -0.0999999999999999
                            : a > 3.9999999999999956E14 ? 0.0999999999999999 : a * 2.5e-16)) return -1;
                } else if (a > 0 && a > Math.abs(a < -3.9999999999999956E14 ? -0.0999999999999999
                        : a > 3.9999999999999956E14 ? 0.0999999999999999 : a * 2.5e-16)) return 1;
                return 0;
            }
        } else if (other.type == 1) {
            if (this.type == 0) {
                // A blank against a number uses no tolerance: positive numbers rank it lower,
                // negative ones higher, and zero equal.
                double b = other.number;
                if (b > 0) {
                    if (b > 0) return -1;
                } else if (b < 0) {
                    if (0 - b > 0) return 1;
                }
                return 0;
            }
        } else if (this.type == 2) {
            if (other.type == 2) {
                // An empty pattern matches only empty text, and empty text is matched only by the
                // pattern '*'.
                if (this.text.length == 0) return (other.text.length == 0) ? 0 : -1;
                if (other.text.length == 0) return (this.text.length == 1 && this.text.buffer[0] == '*') ? 0 : 1;
                return wildcardMatch(this.text, other.text, 0, 0);
            } else if (other.type == 0) {
                // Non-empty text ranks above a blank; empty text equals it.
                return (this.text.length > 0) ? 1 : 0;
            }
        } else if (other.type == 2) {
            if (this.type == 0) {
                return (other.text.length > 0) ? -1 : 0;
            }
        } else if (this.type == 3 && other.type == 3 || this.type == 4 && other.type == 4) {
            return this.number < other.number ? -1 : this.number <= other.number ? 0 : 1;
        }
        // Any other pair, such as a number against text, is ordered by type code alone.
        return (this.type < other.type) ? -1 : this.type <= other.type ? 0 : 1;
    }

    /**
     * Both buffers must be non-empty, as their first characters are read before any length check.
     */
    private final int wildcardMatch(CharBuffer patternBuffer, CharBuffer stringBuffer, int patternIndex, int stringIndex) {
        char[] patternChars = patternBuffer.buffer;
        char[] stringChars = stringBuffer.buffer;
        int patternLen = patternBuffer.length;
        int stringLen = stringBuffer.length;
        for (;;) {
            char patternChar = Character.toUpperCase(patternChars[patternIndex]);
            char stringChar = Character.toUpperCase(stringChars[stringIndex]);
            if (patternChar == '?') {
                // single character match wildcard (match any single character)
                patternIndex++;
                stringIndex++;
            } else if (patternChar == '*') {
                // multi character match wildcard (match any sequence of characters)
                if (patternIndex == patternLen - 1) {
                    // asterisk at end of pattern means rest of string is ignored
                    return 0;
                } else {
                    char nextPatternChar = Character.toUpperCase(patternChars[patternIndex + 1]);
                    // Each string position where the next pattern character, or '?', fits starts a
                    // recursive match of the rest; for pattern A*C against abc, the scan stops at
                    // c and the rest matches.
                    for (; stringIndex < stringLen; stringIndex++) {
                        if (nextPatternChar == '?' || nextPatternChar == Character.toUpperCase(stringChars[stringIndex])) {
                            // If remainder of pattern matches remainder of string, then match
                            if (wildcardMatch(patternBuffer, stringBuffer, patternIndex + 1, stringIndex) == 0) {
                                return 0;
                            }
                        }
                    }
                    return 1;
                }
            } else if (patternChar == stringChar) {
                // same char, keep going
                patternIndex++;
                stringIndex++;
            } else {
                // doesn't match
                return (patternChar <= stringChar)? -1 : 1;
            }
            if (patternIndex == patternLen) {
                // at last index in pattern string
                return (stringIndex == stringLen)? 0 : -1;
            } else if (stringIndex == stringLen) {
                // at last index in lookup value string: only a last '*' still matches
                return (patternIndex == patternLen - 1 && patternChars[patternIndex] == '*') ? 0 : 1;
            }
        }
    }
}
