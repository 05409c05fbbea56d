package com.mirafen.util;

/**
 * The set of characters that a message's key character belongs to (see MessageBundle.toToken).
 */
public interface CharacterRanges
{
}
