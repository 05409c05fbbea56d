package com.mirafen.util;

/**
 * A locale's key character (a separator, a sign, a message's key), taken in the character ranges
 * it belongs to.
 */
public final class Token
{
    public final CharacterRanges ranges;
    public final char key;

    public Token(CharacterRanges ranges, char key)
    {
        this.ranges = ranges;
        this.key = key;
    }

    public final boolean matches(Token other)
    {
        // The ranges are compared by identity, so equal keys under different range objects do not
        // match.
        return key == other.key && ranges == other.ranges;
    }

    public final int hashCode()
    {
        // Only the key is hashed, which stays consistent with equals, since equal tokens share a
        // key.
        return key;
    }

    public final boolean equals(Object other)
    {
        return other instanceof Token && matches((Token) other);
    }
}
