package com.mirafen.util;

/**
 * Thrown by an operation that the object does not support.
 */
public class NotSupportedException extends UnsupportedOperationException
{
}
