/*
 * A Handle that also reports the ThreadContext group it belongs to.
 */
package com.mirafen.util;

public interface GroupedFormat
extends Handle
{

	public abstract ThreadContext getGroup ();

}
