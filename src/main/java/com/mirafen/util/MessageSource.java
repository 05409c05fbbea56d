package com.mirafen.util;

/**
 * A bundle of messages looked up by id; the class MessageBundle's primary access is made for.
 */
public interface MessageSource
{
}
