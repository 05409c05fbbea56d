package com.mirafen.util;

/**
 * Marker interface of the values that copy themselves.
 */
public interface Copyable2
{
}
