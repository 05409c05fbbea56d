/*
 * Declares an empty interface with no methods.
 */
package com.mirafen.util;

public interface Marker
{
}
