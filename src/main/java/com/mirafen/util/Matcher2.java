/*
 * Matcher that tests a FormatSetter and reports whether it is optional or repeatable.
 */
package com.mirafen.util;

public interface Matcher2
{
	boolean isOptional();
	boolean isRepeatable();
	
	boolean matches(FormatSetter setter);
}
